/*
 * ArrayAdapter for a spinner that lists Unit names. The base class is built with no items, so
 * count, items and row text all come from the list passed to the constructor. That list is kept by
 * reference, and getCount and getItem read it each time they are called. Rows reuse convertView
 * and cache their TextView in a ViewHolder tag.
 */
package com.velvatro.com.classnote.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.entity.course.Unit;

import java.util.List;

public class SpinerAdapter extends ArrayAdapter<Unit> {
    private LayoutInflater mInflater;
    private List<Unit> mObjects;
	/**
	 * objects must not be null, because getCount reads it directly.
	 */
	public SpinerAdapter(Context context, List<Unit> objects) {
		super(context, 0);
		mObjects = objects;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return mObjects.size();
	}

	public Unit getItem(int position) {
		return mObjects.get(position);
	}

	/**
	 * The item id is simply the row position.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated only when there is nothing to recycle; the holder stored as its
		// tag saves the view lookup when the row is reused.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.layout_spinner_window_item, null);
			holder = new ViewHolder();
			holder.mTextView = (TextView) convertView
					.findViewById(R.id.text_spinner_window_item_course_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.mTextView.setText(mObjects.get(position).name);

		return convertView;
	}
	public static class ViewHolder {
		public TextView mTextView;
	}

	//接口对象
	public interface IOnItemSelectListener{
		public void onItemClick(int pos);
	}

}
