/*
 * Shows the unicode value of each `EmojiEntity` in a RecyclerView cell and reports taps to one
 * listener. The list given to the constructor is held by reference and drives both the item count
 * and binding.
 */
package com.velvatro.com.classnote.emoji;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvatro.com.classnote.R;

import java.util.List;

public class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.MyViewHolder> {
    private List<EmojiEntity> emojiEntityList;
    /**
     * Must be assigned before any emoji is tapped, because the click lambda calls it with no null
     * check.
     */
    public OnItemClickListener onItemClickListener;

    public  EmojiAdapter(List<EmojiEntity> emojiEntityList) {
        this.emojiEntityList = emojiEntityList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Passing `attachToRoot` as false leaves attaching the inflated view to the RecyclerView.
        return new MyViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_emoji, parent, false));
    }


    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        holder.tvEmoji.setText(emojiEntityList.get(position).getUnicode());
        // Uses the `position` captured when this holder was bound, and passes the same
        // `getUnicode()` value that the cell shows.
        holder.tvEmoji.setOnClickListener(view ->
                onItemClickListener.onItemClick(emojiEntityList.get(position).getUnicode()));
    }

    @Override
    public int getItemCount() {
        return emojiEntityList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvEmoji;

        public MyViewHolder(View view) {
            super(view);
            tvEmoji = view.findViewById(R.id.tv_emoji);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(String unicode);
    }
}
