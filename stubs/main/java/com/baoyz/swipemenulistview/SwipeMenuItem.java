/*
 * A small stand-in replacement for the SwipeMenuListView library's
 * com.baoyz.swipemenulistview.SwipeMenuItem, written for this project from its callers.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One item of a swipe menu, shown as a TextView of the given width with its title centred.
 */
public class SwipeMenuItem {
    private final Context context;
    private String title;
    private int width;
    private Drawable background;
    private int titleSize;
    private int titleColor;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    /**
     * @param resId a drawable or colour resource
     */
    public void setBackground(int resId) {
        background = context.getResources().getDrawable(resId);
    }

    /**
     * @param width in pixels
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @param titleSize in sp
     */
    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    String getTitle() {
        return title;
    }

    int getWidth() {
        return width;
    }

    Drawable getBackground() {
        return background;
    }

    int getTitleSize() {
        return titleSize;
    }

    int getTitleColor() {
        return titleColor;
    }
}
