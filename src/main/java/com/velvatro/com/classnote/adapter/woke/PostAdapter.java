/*
 * Supplies a RecyclerView with its row count and view holders; because the count is zero, the list
 * shows no rows.
 */
package com.velvatro.com.classnote.adapter.woke;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class PostAdapter extends RecyclerView.Adapter<PostAdapter.Holder> {


    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int i) {

    }

    /**
     * With zero items, RecyclerView never asks this adapter to create or bind a holder.
     */
    @Override
    public int getItemCount() {
        return 0;
    }




    /**
     * This is a non-static inner class, so each holder keeps a reference to its enclosing adapter.
     */
    public class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }
}
