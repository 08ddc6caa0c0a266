/*
 * Shows temporary category tags as selectable chips labelled with the name and use count, and lets
 * at most one be selected. Selection lives in two places: each Category's selected field (0 or 1),
 * which drives the chip's style, and chooseList, which backs getChoose. The Holder's click handler
 * keeps the two in step and redraws the row. resetChoose empties only chooseList.
 */
package com.velvatro.com.classnote.adapter.woke;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.entity.woke.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * 临时分类标签列表的适配器
 * 最多只能选中一项
 */
public class TempTagAdapter extends RecyclerView.Adapter<TempTagAdapter.Holder> {

    boolean isClass;
    protected LayoutInflater li;
    protected final List<Category> categoryList;
    Context context;
    /**
     * A single-selection list, because the click handler refuses to add while it is non-empty.
     */
    private List<Category> chooseList = new ArrayList<>(); //存放选中的分类

    public TempTagAdapter(Context context, List<Category> categoryList, boolean isClass, List<Category> choosed) {
        this.context = context;
        this.isClass = isClass;
        li = LayoutInflater.from(context);
        this.categoryList = categoryList;

        float mDensity = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Joins the chosen ids with commas, so ids 3 and 7 give "3,7"; with nothing chosen the result
     * is "".
     */
    public String getChoose() {
        String choose = "";
        for (Category category : chooseList) {
            if (choose.length() > 0) {
                choose += (",");
            }
            choose += category.id;
        }
        return choose;
    }

    /**
     * The categories' selected flags are left as they are, so chips can still render as selected
     * after this.
     */
    public void resetChoose() {
        chooseList.clear();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        view = li.inflate(R.layout.woke_item_tag, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
            // The label is the name followed by the use count in parentheses, for example
            // "math(5)".
            holder.t.setText(categoryList.get(position).name + "(" + categoryList.get(position).use_num + ")");
        // Both the background and the text colour follow selected; 0 means the unselected style.
        holder.t.setBackgroundResource(categoryList.get(position).selected == 0?R.drawable.shape_woke_tag_unselected:R.drawable.shape_woke_tag_selected);
        holder.t.setTextColor(Color.parseColor(categoryList.get(position).selected == 0? "#01A5A6" : "#ffffff"));
    }

    @Override
    public int getItemCount() {
        return categoryList.size();
    }

    public class Holder extends RecyclerView.ViewHolder {
        TextView t;


        public Holder(View v) {
            super(v);
            // The inflated root view must itself be a TextView.
            t = (TextView) v;
            t.setOnClickListener((View view) -> {
                int p = getAdapterPosition();
                Category c = outerAdapter().categoryList.get(p);
                // Selecting a second tag is blocked with a toast. Deselecting the chosen tag
                // always passes because its selected is 1.
                if (outerAdapter().chooseList.size() >= 1 && c.selected == 0) {
                    Toast.makeText(outerAdapter().context, "仅可选择一项临时分类", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Flips the flag first, then adds the tag to or removes it from chooseList to
                // match.
                c.selected = c.selected == 1 ? 0 : 1;
                if (c.selected == 1)
                    outerAdapter().chooseList.add(c);
                else
                    outerAdapter().chooseList.remove(c);
                // Redraws only the clicked chip.
                outerAdapter().notifyItemChanged(p);
            });
        }

        private TempTagAdapter outerAdapter() {
            return TempTagAdapter.this;
        }
    }
}
