package com.zallador.xuebacamera.ImageListView;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView with a pinned header: a view (not a list child) drawn over the top of the list that
 * shows the title of the section the first visible row belongs to. When the last row of a section
 * scrolls up, the next section's title line pushes the header up and out.
 *
 * The adapter decides through HeaderAdapter. If it is also an OnScrollListener, setAdapter
 * registers it so that its onScroll can call updateHeader as the list moves.
 */
public class ImageListView extends ListView {

    /**
     * Supplies the pinned header's state and content for the first visible position.
     */
    public interface HeaderAdapter {
        /**
         * Returns 0 (no header), 1 (header shown at the top) or 2 (the first visible row ends a
         * section, so the header is being pushed up by the next one) for position, the first
         * visible row.
         */
        int getHeaderState(int position);

        /**
         * Fills header with the section title of position. alpha runs from 255 (fully shown) down
         * towards 0 as the header is pushed out.
         */
        void setHeaderContent(View header, int position, int alpha);
    }

    /** getHeaderState values. */
    private static final int HEADER_VISIBLE = 1;
    private static final int HEADER_PUSHED_UP = 2;
    private static final int MAX_ALPHA = 255;

    private HeaderAdapter headerAdapter;
    private View headerView;
    private boolean headerVisible;
    private int headerWidth;
    private int headerHeight;

    public ImageListView(Context context) {
        super(context);
    }

    public ImageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the view pinned at the top. It is measured, laid out and drawn by this list, but is not
     * one of its children.
     */
    public void setHeaderView(View view) {
        headerView = view;
        if (headerView != null) {
            // A fading edge would draw over the pinned header.
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        headerAdapter = adapter instanceof HeaderAdapter ? (HeaderAdapter) adapter : null;
        if (adapter instanceof OnScrollListener) {
            setOnScrollListener((OnScrollListener) adapter);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            // As wide as the list; as tall as its layout asks, or as its content needs.
            int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
            ViewGroup.LayoutParams lp = headerView.getLayoutParams();
            int heightSpec = (lp != null && lp.height > 0)
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            headerView.measure(widthSpec, heightSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (headerView != null) {
            headerView.layout(0, 0, headerWidth, headerHeight);
            updateHeader(getFirstVisiblePosition());
        }
    }

    /**
     * Places and fills the header for firstVisiblePosition: at the top when the adapter says 1,
     * moved up by the part of the section's last row that has already scrolled away when it says
     * 2, hidden when it says 0.
     */
    public void updateHeader(int firstVisiblePosition) {
        if (headerView == null || headerAdapter == null) {
            return;
        }
        int state = headerAdapter.getHeaderState(firstVisiblePosition);
        switch (state) {
            case HEADER_VISIBLE:
                headerAdapter.setHeaderContent(headerView, firstVisiblePosition, MAX_ALPHA);
                if (headerView.getTop() != 0) {
                    headerView.layout(0, 0, headerWidth, headerHeight);
                }
                headerVisible = true;
                break;
            case HEADER_PUSHED_UP:
                // The first visible row is the last of its section; the next section's title
                // line starts at its bottom. Once that line reaches the header, it pushes the
                // header up by the overlap.
                View firstRow = getChildAt(0);
                int y = 0;
                int alpha = MAX_ALPHA;
                if (firstRow != null && headerHeight > 0) {
                    int bottom = firstRow.getBottom();
                    if (bottom < headerHeight) {
                        y = bottom - headerHeight;
                        alpha = MAX_ALPHA * (headerHeight + y) / headerHeight;
                    }
                }
                headerAdapter.setHeaderContent(headerView, firstVisiblePosition, alpha);
                if (headerView.getTop() != y) {
                    headerView.layout(0, y, headerWidth, headerHeight + y);
                }
                headerVisible = true;
                break;
            default:
                // 0: no header.
                headerVisible = false;
                break;
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible) {
            canvas.save();
            canvas.translate(headerView.getLeft(), headerView.getTop());
            headerView.draw(canvas);
            canvas.restore();
        }
    }
}
