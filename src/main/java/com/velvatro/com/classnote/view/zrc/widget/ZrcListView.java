package com.velvatro.com.classnote.view.zrc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * A ListView with pull-to-refresh and load-more (see ZrcAbsListView). Rows that a scroll brings in
 * play the animation set for their side: setItemAnimForTopIn for rows coming in at the top,
 * setItemAnimForBottomIn for rows coming in at the bottom.
 */
public class ZrcListView extends ZrcAbsListView {

    private int topInAnim;
    private int bottomInAnim;
    /**
     * -1 until the first report, which only records positions and never animates.
     */
    private int lastFirstVisible = -1;
    private int lastLastVisible = -1;

    public ZrcListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemAnimForTopIn(int animRes) {
        topInAnim = animRes;
    }

    public void setItemAnimForBottomIn(int animRes) {
        bottomInAnim = animRes;
    }

    @Override
    protected void onRowsScrolled(int firstVisible, int lastVisible, boolean byUser) {
        if (byUser && lastFirstVisible >= 0) {
            // getCount includes header and footer views. Leaving out the footer keeps it from
            // animating.
            int rows = getCount() - getFooterViewsCount();
            if (topInAnim != 0) {
                // Positions above the previous first visible row have come in at the top.
                for (int position = firstVisible; position < lastFirstVisible && position < rows; position++) {
                    animateRow(position, firstVisible, topInAnim);
                }
            }
            if (bottomInAnim != 0) {
                // Positions after the previous last visible row have come in at the bottom. The
                // max keeps a long jump from naming rows that are no longer shown.
                for (int position = Math.max(lastLastVisible + 1, firstVisible); position <= lastVisible && position < rows; position++) {
                    animateRow(position, firstVisible, bottomInAnim);
                }
            }
        }
        lastFirstVisible = firstVisible;
        lastLastVisible = lastVisible;
    }

    private void animateRow(int position, int firstVisible, int animRes) {
        // The child index is the position minus the first visible position. A position off screen
        // gives null.
        View row = getChildAt(position - firstVisible);
        if (row != null) {
            row.startAnimation(AnimationUtils.loadAnimation(getContext(), animRes));
        }
    }
}
