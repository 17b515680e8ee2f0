// Stand-in for the swipe-menu list (com.handmark.pulltorefresh.library.SwipeMenuListView): one row, its content with its menu to the right, revealed by scrolling.
package com.handmark.pulltorefresh.library.SwipeMenuListView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

class SwipeMenuLayout extends ViewGroup {
    interface OnItemClickListener {
        void onItemClick(SwipeMenuLayout row, int index);
    }

    private final SwipeMenu menu;
    private final LinearLayout menuView;
    private View content;
    private int position;

    SwipeMenuLayout(Context context, SwipeMenu menu, final OnItemClickListener listener) {
        super(context);
        this.menu = menu;
        menuView = new LinearLayout(context);
        menuView.setOrientation(LinearLayout.HORIZONTAL);
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            View itemView = items.get(i).createView();
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(SwipeMenuLayout.this, index);
                }
            });
            menuView.addView(itemView, new LinearLayout.LayoutParams(items.get(i).getWidth(),
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        addView(menuView);
    }

    SwipeMenu getMenu() {
        return menu;
    }

    View getContent() {
        return content;
    }

    /** Shows content as the row at position, with the menu closed. */
    void bind(View content, int position) {
        if (content != this.content) {
            if (this.content != null) {
                removeView(this.content);
            }
            this.content = content;
            addView(content, 0);
        }
        this.position = position;
        setOffset(0);
    }

    int getPosition() {
        return position;
    }

    int getMenuWidth() {
        return menuView.getMeasuredWidth();
    }

    /** Scrolls the row left by offset pixels, 0 (closed) to the menu's width (open). */
    void setOffset(int offset) {
        // Jumps straight to the clamped offset, whereas the library's row slides its menu open or
        // shut.
        scrollTo(Math.max(0, Math.min(offset, getMenuWidth())), 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        LayoutParams lp = content.getLayoutParams();
        content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                getChildMeasureSpec(heightMeasureSpec, 0, lp == null ? LayoutParams.WRAP_CONTENT : lp.height));
        int height = content.getMeasuredHeight();
        menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        content.layout(0, 0, width, height);
        menuView.layout(width, 0, width + menuView.getMeasuredWidth(), height);
    }
}
