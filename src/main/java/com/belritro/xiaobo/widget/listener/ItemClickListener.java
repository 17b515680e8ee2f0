package com.belritro.xiaobo.widget.listener;

import android.view.View;
import android.widget.AdapterView;

/**
 * Same signature as the AdapterView click callback, so a click can be forwarded straight through.
 */
public interface ItemClickListener {

    /**
     * Called when an item in an AdapterView has been clicked.
     *
     * @param parent   The AdapterView where the click happened.
     * @param view     The view within the AdapterView that was clicked.
     * @param position The position of the view in the adapter.
     * @param id       The row id of the item that was clicked.
     */
    void onItemClick(AdapterView<?> parent, View view, int position, long id);
}
