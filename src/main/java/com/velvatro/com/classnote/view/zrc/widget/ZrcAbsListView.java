package com.velvatro.com.classnote.view.zrc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * The pull-to-refresh and load-more part of ZrcListView, on top of ListView.
 * <p>
 * Pull to refresh: dragging the list down while its first row shows opens a header above the
 * rows. Let go once the header is at least its full height and the refresh listener is called,
 * the header staying open ("正在刷新...") until setRefreshSuccess shows its message and closes it;
 * let go earlier and it just closes.
 * <p>
 * Load more: once startLoadMore has turned it on, the footer is shown, and when the end of the list
 * comes into view the footer spins and the load-more listener is called; setLoadMoreSuccess ends
 * that load. A load that brought no new rows is not repeated until the user scrolls again.
 * <p>
 * Neither adds a row to the adapter's positions: item clicks report the adapter's own positions.
 */
public abstract class ZrcAbsListView extends ListView {

    private static final int HEADER_HEIGHT_DP = 56;
    private static final int DONE_SHOW_MS = 800;

    /**
     * The refresh states run IDLE → PULLING → RUNNING → DONE → IDLE, or PULLING → IDLE when the
     * finger lets go early.
     */
    private static final int REFRESH_IDLE = 0;
    private static final int REFRESH_PULLING = 1;
    private static final int REFRESH_RUNNING = 2;
    private static final int REFRESH_DONE = 3;

    private final int touchSlop;
    private final int headerFullHeight;
    /**
     * The header is extra top padding on top of this base value, so the padding set at inflation
     * is kept.
     */
    private final int basePaddingTop;
    private final Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int refreshState = REFRESH_IDLE;
    private int headerHeight;
    private String doneMessage;
    private float downY;
    private float pullStartY;
    private boolean pulling;
    private OnStartListener onRefreshStartListener;

    private SimpleFooter footer;
    private boolean loadMoreEnabled;
    private boolean loadingMore;
    // Rows in the adapter when the last load started; -1 when none started since startLoadMore.
    private int countAtLoadStart = -1;
    // Set by each new user drag, so a load that found nothing can be asked for again.
    private boolean userScrolled;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private OnStartListener onLoadMoreStartListener;

    /**
     * This runs DONE_SHOW_MS after setRefreshSuccess, so the message stays visible for 800 ms.
     */
    private final Runnable closeHeader = new Runnable() {
        @Override
        public void run() {
            refreshState = REFRESH_IDLE;
            setHeaderHeight(0);
        }
    };

    private final Runnable checkLoadMoreTask = new Runnable() {
        @Override
        public void run() {
            checkLoadMore();
        }
    };

    public ZrcAbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerFullHeight = (int) (HEADER_HEIGHT_DP * density);
        basePaddingTop = getPaddingTop();
        headerPaint.setColor(Color.GRAY);
        headerPaint.setTextSize(14 * density);
        headerPaint.setTextAlign(Paint.Align.CENTER);
        // Load-more and the row animations both depend on this listener. A later
        // setOnScrollListener call on this view replaces it.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                scrollState = state;
                // Each new drag allows a load that brought nothing to be asked for again.
                if (state == SCROLL_STATE_TOUCH_SCROLL) {
                    userScrolled = true;
                    checkLoadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This is the last visible position, counted like firstVisibleItem and including
                // header and footer views.
                onRowsScrolled(firstVisibleItem, firstVisibleItem + visibleItemCount - 1,
                        scrollState != SCROLL_STATE_IDLE);
                checkLoadMore();
            }
        });
    }

    /**
     * Called whenever the visible rows may have changed (a scroll or a layout); byUser tells whether
     * a scroll is under way.
     */
    protected abstract void onRowsScrolled(int firstVisible, int lastVisible, boolean byUser);

    public void setOnRefreshStartListener(OnStartListener listener) {
        onRefreshStartListener = listener;
    }

    /**
     * Ends a running refresh: the header shows the message for a moment, then closes.
     */
    public void setRefreshSuccess(String message) {
        // The call is ignored unless a refresh is running, so a late or repeated call does
        // nothing.
        if (refreshState != REFRESH_RUNNING) {
            return;
        }
        refreshState = REFRESH_DONE;
        doneMessage = message;
        invalidate();
        postDelayed(closeHeader, DONE_SHOW_MS);
    }

    public void setFootable(SimpleFooter footable) {
        if (footer != null) {
            removeFooterView(footer);
        }
        footer = footable;
        // The footer is added as not selectable, so taps on it report no item click.
        addFooterView(footer, null, false);
        showFooterState();
    }

    public void setOnLoadMoreStartListener(OnStartListener listener) {
        onLoadMoreStartListener = listener;
        // The check is posted so it runs after the current layout, when child views and positions
        // are known.
        post(checkLoadMoreTask);
    }

    /**
     * Turns load-more on (again) and ends any load still marked as running.
     */
    public void startLoadMore() {
        loadMoreEnabled = true;
        loadingMore = false;
        // The last load's row count is forgotten, so the next end of the list loads even with the
        // same number of rows.
        countAtLoadStart = -1;
        showFooterState();
        post(checkLoadMoreTask);
    }

    /**
     * Ends the running load; load-more stays on for the next end of the list.
     */
    public void setLoadMoreSuccess() {
        loadingMore = false;
        showFooterState();
        post(checkLoadMoreTask);
    }

    private void checkLoadMore() {
        if (!loadMoreEnabled || loadingMore || onLoadMoreStartListener == null || getAdapter() == null) {
            return;
        }
        int count = adapterCount();
        // Only the end of rows that show counts: a list emptied for a new query asks for nothing,
        // and the rows it gets next are not those of an earlier load.
        if (count == 0) {
            countAtLoadStart = -1;
        }
        if (count == 0 || getChildCount() == 0) {
            return;
        }
        // Positions count header views: with 1 header and 20 rows, position 20 must be visible.
        // The footer lies beyond that.
        if (getLastVisiblePosition() < getHeaderViewsCount() + count - 1) {
            return;
        }
        // Without this, a load that added no rows would start again at once, because the end of
        // the list is still in view.
        if (count == countAtLoadStart && !userScrolled) {
            return;
        }
        loadingMore = true;
        userScrolled = false;
        countAtLoadStart = count;
        showFooterState();
        // The listener may change the adapter, so it runs after the current layout pass.
        post(new Runnable() {
            @Override
            public void run() {
                // startLoadMore or setLoadMoreSuccess may run before this post, so the flag is
                // checked again.
                if (loadingMore && onLoadMoreStartListener != null) {
                    onLoadMoreStartListener.onStart();
                }
            }
        });
    }

    private int adapterCount() {
        ListAdapter adapter = getAdapter();
        // ListView wraps the adapter once headers or footers are added, so the wrapped count
        // leaves the footer out.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter == null ? 0 : adapter.getCount();
    }

    private void showFooterState() {
        if (footer != null) {
            footer.setState(!loadMoreEnabled ? SimpleFooter.STATE_HIDDEN
                    : loadingMore ? SimpleFooter.STATE_LOADING : SimpleFooter.STATE_READY);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A pull starts only from idle, past the touch slop and with the list at its top.
                // A running refresh or a showing message cannot be pulled again.
                if (!pulling && refreshState == REFRESH_IDLE && ev.getY() - downY > touchSlop && isAtTop()) {
                    pulling = true;
                    // Measuring from where the slop was crossed makes the header grow from 0
                    // without a jump.
                    pullStartY = ev.getY();
                    refreshState = REFRESH_PULLING;
                    // The rows and the list's own scrolling give up this gesture.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (pulling) {
                    // The header follows the finger at half its speed.
                    setHeaderHeight((int) Math.max(0, (ev.getY() - pullStartY) / 2));
                    // Returning true keeps the event from the list, so the list does not scroll
                    // while the header grows.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    releaseHeader();
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    private void releaseHeader() {
        // Without a refresh listener the header never enters RUNNING, because nothing would end
        // it.
        if (headerHeight >= headerFullHeight && onRefreshStartListener != null) {
            refreshState = REFRESH_RUNNING;
            setHeaderHeight(headerFullHeight);
            onRefreshStartListener.onStart();
        } else {
            refreshState = REFRESH_IDLE;
            setHeaderHeight(0);
        }
    }

    private void setHeaderHeight(int height) {
        headerHeight = height;
        // Top padding pushes the rows down and leaves the space above them for the text drawn in
        // dispatchDraw.
        setPadding(getPaddingLeft(), basePaddingTop + height, getPaddingRight(), getPaddingBottom());
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerHeight <= 0) {
            return;
        }
        String text;
        if (refreshState == REFRESH_RUNNING) {
            text = "正在刷新...";
        } else if (refreshState == REFRESH_DONE) {
            text = doneMessage;
        } else {
            text = headerHeight >= headerFullHeight ? "松开刷新" : "下拉刷新";
        }
        // A null message from setRefreshSuccess leaves the header blank while it closes.
        if (text != null) {
            // The baseline is set so the text's middle sits at the header's centre. ascent is
            // negative, so this shifts it down.
            float y = basePaddingTop + headerHeight / 2f - (headerPaint.descent() + headerPaint.ascent()) / 2;
            canvas.drawText(text, getWidth() / 2f, y, headerPaint);
        }
    }

    public interface OnStartListener {
        void onStart();
    }

    /**
     * Row layout params for the list's adapters.
     */
    public static class LayoutParams extends AbsListView.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
