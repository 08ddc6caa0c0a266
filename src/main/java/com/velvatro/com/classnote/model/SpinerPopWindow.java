package com.velvatro.com.classnote.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.velvatro.com.classnote.R;

/**
 * Drop-down list under a spinner label. The caller sets its width and shows it with
 * showAsDropDown; a tapped row closes it and is reported by position to the item listener.
 */
public class SpinerPopWindow extends PopupWindow implements AdapterView.OnItemClickListener {
    private Context mContext;
    private ListView mListView;
    private SpinerAdapter mAdapter;
    private SpinerAdapter.IOnItemSelectListener mItemSelectListener;

    public SpinerPopWindow(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public void setItemListener(SpinerAdapter.IOnItemSelectListener listener) {
        mItemSelectListener = listener;
    }

    public void setAdatper(SpinerAdapter adapter) {
        mAdapter = adapter;
        mListView.setAdapter(mAdapter);
    }

    private void init() {
        // There is no parent, so the root's layout params are dropped and the size comes only from
        // setWidth and setHeight.
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_spiner_window, null);
        setContentView(view);
        // The width is set by the caller to match the label; the height follows the rows.
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable, so the window takes the touches and the back key instead of the screen
        // beneath it.
        setFocusable(true);
        setOutsideTouchable(true);
        // A background is needed for a tap outside to close the window.
        setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));

        mListView = (ListView) view.findViewById(R.id.listview_spiner);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // Dismissed before the listener runs, so the listener can update the label or open another
        // window without this list still showing.
        dismiss();
        // With no listener set, a tap only closes the list.
        if (mItemSelectListener != null) {
            mItemSelectListener.onItemClick(pos);
        }
    }
}
