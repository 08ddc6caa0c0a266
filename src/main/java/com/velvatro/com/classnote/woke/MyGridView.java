/*
 * A GridView that measures itself to the full height of its content instead of a bounded,
 * scrolling height.
 */
package com.velvatro.com.classnote.woke;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridView extends GridView {
    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyGridView(Context context) {
        super(context);
    }

    public MyGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // 让高度随内容展开，不再滚动
        int expandSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // An AT_MOST spec with a huge size lets every row be measured. The shift keeps the value
        // within the 30 bits that MeasureSpec reserves for size.
        super.onMeasure(widthSpec, expandSpec);
    }
}
