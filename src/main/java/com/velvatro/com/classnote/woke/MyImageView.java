/*
 * An AppCompatImageView that is measured as a square, sized by the width its parent allows.
 */
package com.velvatro.com.classnote.woke;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class MyImageView extends android.support.v7.widget.AppCompatImageView {

    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Passing the width spec for both dimensions gives the height the same constraint as the
     * width, so the view comes out square.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        /**
         * 使控件为正方形
         */
        super.onMeasure(widthSpec, widthSpec);
    }
}
