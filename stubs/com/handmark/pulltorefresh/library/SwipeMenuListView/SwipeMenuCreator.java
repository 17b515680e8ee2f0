// Stand-in for the swipe-menu list (com.handmark.pulltorefresh.library.SwipeMenuListView): fills the menu of each row.
package com.handmark.pulltorefresh.library.SwipeMenuListView;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
