package com.zallador.xuebacamera.LargeImageView;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * A View that watches which part of it is visible on screen, in its own coordinates, and calls
 * onUpdateWindow with that part whenever it changes: after layout, scrolling of any ancestor
 * (a ViewPager paging), or a move or resize of the view itself.
 */
public abstract class UpdateView extends View {

    // The visible part last reported; empty while detached, so attaching always reports.
    private final Rect lastVisibleRect = new Rect();
    private ViewTreeObserver observer;

    private final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            checkVisibleRect();
            return true;
        }
    };

    private final ViewTreeObserver.OnScrollChangedListener scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            checkVisibleRect();
        }
    };

    public UpdateView(Context context) {
        super(context);
    }

    public UpdateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UpdateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public UpdateView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Called on the main thread with the visible part of the view, in view coordinates, each time
     * that part changes. The rect is the caller's own copy.
     */
    protected abstract void onUpdateWindow(Rect visiableRect);

    /**
     * A new rect holding the part of the view currently visible on screen, in view coordinates;
     * empty when no part is visible.
     */
    public Rect getVisiableRect() {
        Rect rect = new Rect();
        if (!getLocalVisibleRect(rect)) {
            rect.setEmpty();
        }
        return rect;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        observer = getViewTreeObserver();
        observer.addOnPreDrawListener(preDrawListener);
        observer.addOnScrollChangedListener(scrollChangedListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (observer != null && observer.isAlive()) {
            observer.removeOnPreDrawListener(preDrawListener);
            observer.removeOnScrollChangedListener(scrollChangedListener);
        }
        observer = null;
        lastVisibleRect.setEmpty();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        checkVisibleRect();
    }

    private void checkVisibleRect() {
        Rect rect = getVisiableRect();
        if (!rect.equals(lastVisibleRect)) {
            lastVisibleRect.set(rect);
            onUpdateWindow(rect);
        }
    }
}
