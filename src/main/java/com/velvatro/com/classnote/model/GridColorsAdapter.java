/*
 * Supplies the views for a grid of colour swatches. Each item is a drawable resource id set as an
 * image background. The item at colorSelectedIndex also gets a selection frame on its container.
 * resetColorSelected moves that highlight and refreshes the grid.
 */
package com.velvatro.com.classnote.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velvatro.com.classnote.R;

import java.util.List;

public class GridColorsAdapter extends BaseAdapter {
    Context context;
    List<Integer> data;
    /**
     * Position to highlight. -1, or any value outside the list, highlights nothing.
     */
    int colorSelectedIndex;

    public GridColorsAdapter(List<Integer> data, Context context, int colorSelectedIndex) {
        this.data = data;
        this.context = context;
        this.colorSelectedIndex = colorSelectedIndex;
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
        // Item ids are just positions.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Holder holder;
        // A new row is inflated only when there is no recycled view; the holder is stored as the
        // tag so later calls skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_having_class_color_item, null);
            holder = new Holder();
            holder.img = (ImageView)convertView.findViewById(R.id.text_having_class_color);
            holder.container = (FrameLayout)convertView.findViewById(R.id.color_container);
            convertView.setTag(holder);
        } else {
            holder = (Holder)convertView.getTag();
        }
        holder.img.setBackgroundResource(data.get(position));
        // Both branches set the container background because a recycled view may still carry the
        // frame from another position; resource 0 clears it.
        if (position == colorSelectedIndex) {
            holder.container.setBackgroundResource(R.drawable.shape_having_class_color_selected);
        } else {
            holder.container.setBackgroundResource(0);
        }
        return convertView;
    }

    static class Holder {
        FrameLayout container;
        ImageView img;
    }

    /**
     * notifyDataSetChanged makes getView run again, so the frame moves to the new index.
     */
    public void resetColorSelected(int index) {
        colorSelectedIndex = index;
        notifyDataSetChanged();
    }
}
