/*
 * RelativeLayout that forces itself to be square, using the larger of the offered width and height
 * for both sides and measuring its children with exact specs of that size.
 */
package com.velvatro.com.classnote.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class SquareLayout extends RelativeLayout {

    public SquareLayout(Context context) {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        //Snap to width
        if (width < (int) (height * 1 + 0.5)) {
            width = (int) (height * 1 + 0.5);
        }
        //Snap to height
        else {
            height = (int) (width / 1 + 0.5);
        }
        // Example: offered 300 by 500, both specs become EXACTLY 500; offered 600 by 400, both
        // become 600.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
