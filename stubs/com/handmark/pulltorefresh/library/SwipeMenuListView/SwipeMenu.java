// Stand-in for the swipe-menu list (com.handmark.pulltorefresh.library.SwipeMenuListView): the items of one row's menu.
package com.handmark.pulltorefresh.library.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {
    private final List<SwipeMenuItem> items = new ArrayList<>();

    /** Items show from left to right in the order they are added; the first has index 0. */
    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    List<SwipeMenuItem> getMenuItems() {
        return items;
    }
}
