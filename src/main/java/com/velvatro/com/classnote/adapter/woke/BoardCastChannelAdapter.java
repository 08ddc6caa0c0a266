/*
 * Lists the Category entries that are both selected and of kind 1, each with a switch that flips
 * its push flag in place. Rows come only from filtedList, which stays null and shows no rows until
 * getFilter().filter(...) has run and published; the query text is not used. getList returns that
 * same filtered list, so callers read the switched is_push values from the Category objects it
 * holds.
 */
package com.velvatro.com.classnote.adapter.woke;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.entity.woke.Category;

import java.util.ArrayList;
import java.util.List;

public class BoardCastChannelAdapter extends RecyclerView.Adapter<BoardCastChannelAdapter.Holder> implements Filterable {

    private List<Category> pushingList, filtedList;
    private ItemFilter filter = new ItemFilter();
    protected LayoutInflater li;

    Context context;

    public BoardCastChannelAdapter(Context context, List<Category> pushingList) {
        this.context = context;
        this.pushingList = pushingList;
        li = LayoutInflater.from(context);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }


    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            // pushingList is read on each run, so a later filter call picks up changes made to it.
            final List<Category> list = BoardCastChannelAdapter.this.pushingList;

            int count = list.size();
            final ArrayList<Category> nlist = new ArrayList<Category>(count);
            Category filterableString ;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i);
                // Only entries with selected == 1 and kind == 1 are kept.
                if (filterableString.selected == 1 && filterableString.kind == 1) {
                    nlist.add(list.get(i));
                }
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filtedList = (ArrayList<Category>) results.values;
            notifyDataSetChanged();
        }
    }
    @NonNull
    @Override
    public BoardCastChannelAdapter.Holder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = li.inflate(R.layout.woke_item_push_setting, viewGroup, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BoardCastChannelAdapter.Holder holder, int i) {
        holder.nameText.setText(filtedList.get(i).name);
        // The switch shows on only when is_push is exactly 1.
        holder.pushStatus.setChecked(filtedList.get(i).is_push == 1);
        holder.pushStatus.setOnClickListener(v -> {
            // Flips is_push between 1 and 0: 1 - 1 gives 0 and 1 - 0 gives 1; only the object
            // changes, no redraw is requested.
            filtedList.get(i).is_push = 1 - filtedList.get(i).is_push;
        });
    }

    @Override
    public int getItemCount() {
        // Returns 0 before the first filter publish, when filtedList is still null.
        return null == filtedList ? 0 : filtedList.size();
    }

    public List<Category> getList() {
        return filtedList;
    }

    public class Holder extends RecyclerView.ViewHolder {
        TextView nameText;
        SwitchCompat pushStatus;

        public Holder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tag);
            pushStatus = (SwitchCompat) itemView.findViewById(R.id.push_setting);
        }
    }
}
