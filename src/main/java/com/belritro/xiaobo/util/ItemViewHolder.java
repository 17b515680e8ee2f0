/*
 * Plain holder pairing a list row's container view with its title TextView.
 */
package com.belritro.xiaobo.util;

import android.view.ViewGroup;
import android.widget.TextView;

/**
 * ViewHolder
 */

public class ItemViewHolder {
    public ViewGroup container;
    public TextView title;
}
