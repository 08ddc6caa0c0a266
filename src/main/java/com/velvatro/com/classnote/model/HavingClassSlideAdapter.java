/*
 * Builds slide-menu rows from maps holding a "text" string and an "img" drawable id. A
 * question-count badge shows only on the row whose text is "答题", and only while the count is above
 * zero. setData and setQuestionCount replace the state and refresh the list. redPoint exposes the
 * last badge view made visible.
 */
package com.velvatro.com.classnote.model;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvatro.com.classnote.R;

import java.util.List;
import java.util.Map;

public class HavingClassSlideAdapter extends BaseAdapter {
    Context context;
    Handler handler;
    List<Map<String, Object>> data;
    private int questionCount;
    /**
     * Set only when a badge is shown; it keeps its old value when the count drops to zero.
     */
    public TextView redPoint;

    public HavingClassSlideAdapter(Context context, Handler handler, List<Map<String, Object>> data) {
        this.context = context;
        this.handler = handler;
        this.data = data;
        questionCount = 0;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call; convertView is not reused.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_having_class_slide_item, null);
        ImageView img = (ImageView)view.findViewById(R.id.img_having_class_slide_item);
        TextView text = (TextView)view.findViewById(R.id.text_having_class_slide_item);
        TextView questionCountView = (TextView)view.findViewById(R.id.text_having_class_slide_item_question);
        Map<String, Object> tmp = data.get(position);
        // "text" must be a String and "img" an Integer; another type throws ClassCastException. A
        // null "img" fails when unboxed, and a null "text" fails at equals.
        String string = (String)tmp.get("text");
        text.setText(string);
        img.setImageResource((int)tmp.get("img"));
        questionCountView.setText(String.valueOf(questionCount));
        // Example: count 3 shows "3" on the 答题 row and hides the badge on every other row; count 0
        // hides it everywhere.
        if (string.equals("答题") && questionCount > 0) {
            questionCountView.setVisibility(View.VISIBLE);
            redPoint = questionCountView;
        } else {
            questionCountView.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    public void setData(List<Map<String, Object>> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Refreshing makes each row rebuild with the new count.
     */
    public void setQuestionCount(int questionCount) {
        this.questionCount = questionCount;
        notifyDataSetChanged();
    }
}
