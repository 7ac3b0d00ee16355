/*
 * A small stand-in replacement for the SwipeMenuListView library's
 * com.baoyz.swipemenulistview.SwipeMenuCreator, written for this project from its callers.
 */
package com.baoyz.swipemenulistview;

/**
 * Fills the menu of a row of a SwipeMenuListView with SwipeMenuItems; called once for each row
 * view the list makes.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
