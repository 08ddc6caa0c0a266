/*
 * Draws a row of numbered index buttons, one per quiz. Each button is labelled with its 1-based
 * position and uses the selected background when that quiz already has selections. Tapping a
 * button other than the last one reported redraws every index and passes the tapped position to
 * the OnIndexChangedListener.
 */
package com.velvatro.com.classnote.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.entity.chapter.Quiz;

import java.util.List;

public class QuizAdapter extends RecyclerView.Adapter<QuizAdapter.Holder> {
    protected List<Quiz> quizzes = null;

    /**
     * Inner rather than static, so the click handler can read the enclosing adapter's previous,
     * quizzes and listener.
     */
    public class Holder extends RecyclerView.ViewHolder{
        TextView index;

        public Holder(View view){
            super(view);
            this.index = (TextView)view.findViewById(R.id.id);
            this.index.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the holder's current position even after items
                    // move, unlike the position it was bound with.
                    int position = getAdapterPosition();
                    if (position == previous)
                        // The item you clicked is the item you selected
                        return;

                    // Set the properties of all items
                    notifyItemRangeChanged(0, quizzes.size());
                    if (listener == null)
                        return;
                    listener.onChanged(position);
                    // previous changes only after a listener has been called, so with no listener
                    // every tap redraws the row again.
                    previous = position;
                }
            });
        }
    }

    protected LayoutInflater li;
    /**
     * -1 matches no position, so the first tap on any index always goes through.
     */
    private int previous = -1;
    public QuizAdapter(Context context, List<Quiz> quizzes){
        this.li = LayoutInflater.from(context);
        this.quizzes = quizzes;
    }

    @Override
    public QuizAdapter.Holder onCreateViewHolder(ViewGroup parent, int position) {
        View view = li.inflate(R.layout.item_index, parent, false);
        Holder holder = new Holder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        if (position < 0)
            return;

        // Labels are 1-based: position 0 shows "1".
        holder.index.setText(String.valueOf(position + 1));
        // The background shows whether the quiz has selections, not which index was last tapped.
        if (this.quizzes.get(position).selections.size() > 0)
            holder.index.setBackgroundResource(R.drawable.shape_index_selected);
        else
            holder.index.setBackgroundResource(R.drawable.shape_index_unselect);
    }

    @Override
    public int getItemCount() {
        return this.quizzes.size();
    }


    /// Event for Index changed
    private OnIndexChangedListener listener;

    public interface OnIndexChangedListener {
        void onChanged(int position);
    }


    public void setOnIndexChangedListener(OnIndexChangedListener listener){
        this.listener = listener;
    }
}
