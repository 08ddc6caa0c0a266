// Stand-in for flexbox (com.google.android.flexbox), whose support-library build is not served
// here. A small RecyclerView.LayoutManager for the one arrangement the app asks for
// (FlexDirection.ROW, JustifyContent.FLEX_START): items keep their own size and go left to right,
// and an item that does not fit in the rest of the line starts a new line below the tallest item
// of the line before. The lines scroll vertically when they are taller than the RecyclerView, and
// a wrap_content RecyclerView takes the height of its lines. Every item is laid out; the lists it
// serves (tags, categories) are short.
package com.google.android.flexbox;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class FlexboxLayoutManager extends RecyclerView.LayoutManager {

    private int flexDirection = FlexDirection.ROW;
    private int justifyContent = JustifyContent.FLEX_START;
    private int scrollOffset;
    private int contentHeight;

    public FlexboxLayoutManager(Context context) {
        // RecyclerView 27.0 reads the flag, not isAutoMeasureEnabled(): a wrap_content RecyclerView
        // is then measured by laying out its items.
        setAutoMeasureEnabled(true);
    }

    /**
     * The value is only stored here: onLayoutChildren always lays out as ROW with FLEX_START,
     * while the library's manager arranges items by what is set.
     */
    public void setFlexDirection(int flexDirection) {
        if (this.flexDirection != flexDirection) {
            this.flexDirection = flexDirection;
            requestLayout();
        }
    }

    public void setJustifyContent(int justifyContent) {
        if (this.justifyContent != justifyContent) {
            this.justifyContent = justifyContent;
            requestLayout();
        }
    }

    /**
     * Plain RecyclerView.LayoutParams here; the library gives its own
     * FlexboxLayoutManager.LayoutParams with the flex attributes.
     */
    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        if (state.getItemCount() == 0) {
            scrollOffset = 0;
            contentHeight = 0;
            return;
        }
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int x = left;
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < state.getItemCount(); i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int width = getDecoratedMeasuredWidth(child);
            int height = getDecoratedMeasuredHeight(child);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int itemWidth = width + params.leftMargin + params.rightMargin;
            int itemHeight = height + params.topMargin + params.bottomMargin;
            // An item that would cross the right edge opens a new line, unless it is the line's first.
            if (x > left && x + itemWidth > right) {
                x = left;
                y += lineHeight;
                lineHeight = 0;
            }
            layoutDecoratedWithMargins(child, x, y - scrollOffset, x + itemWidth, y - scrollOffset + itemHeight);
            x += itemWidth;
            lineHeight = Math.max(lineHeight, itemHeight);
        }
        contentHeight = y + lineHeight + getPaddingBottom();
        // Keep the offset valid when the content got shorter.
        int maxOffset = Math.max(0, contentHeight - getHeight());
        if (scrollOffset > maxOffset) {
            offsetChildrenVertical(scrollOffset - maxOffset);
            scrollOffset = maxOffset;
        }
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int maxOffset = Math.max(0, contentHeight - getHeight());
        int target = Math.max(0, Math.min(maxOffset, scrollOffset + dy));
        int consumed = target - scrollOffset;
        scrollOffset = target;
        offsetChildrenVertical(-consumed);
        return consumed;
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return scrollOffset;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getHeight();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return Math.max(contentHeight, getHeight());
    }
}
