// Stand-in for the swipe-menu list (com.handmark.pulltorefresh.library.SwipeMenuListView): one item of a row's menu.
package com.handmark.pulltorefresh.library.SwipeMenuListView;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SwipeMenuItem {
    private final Context context;
    private Drawable background;
    private int width;
    private String title;
    private int titleSize;
    private int titleColor;
    private int icon;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    /** Width in pixels. */
    public void setWidth(int width) {
        this.width = width;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Size in sp. */
    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    int getWidth() {
        return width;
    }

    /** The item's view: its icon above its title, centred on its background. */
    View createView() {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER);
        view.setBackground(background);
        if (icon != 0) {
            ImageView iconView = new ImageView(context);
            iconView.setImageResource(icon);
            view.addView(iconView);
        }
        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setGravity(Gravity.CENTER);
            // A color of 0 or a size of 0 or less leaves the TextView's own default here, whereas
            // the swipe-menu library's view applies both values as set, and an empty title still
            // gets a TextView.
            if (titleColor != 0) {
                titleView.setTextColor(titleColor);
            }
            if (titleSize > 0) {
                titleView.setTextSize(titleSize);
            }
            view.addView(titleView);
        }
        return view;
    }
}
