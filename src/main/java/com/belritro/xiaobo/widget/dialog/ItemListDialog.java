/*
 * Builds the sheet's content in code: onCreateView stacks a title, a ListView over the items array
 * and a cancel row inside a vertical LinearLayout. Title visibility and the item listener are kept
 * in fields, so they can be set before or after the view exists. The list's click handler reads
 * itemClickListener at the moment of each click, and setTitleVisible updates titleView directly
 * when it has already been built.
 */
package com.belritro.xiaobo.widget.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belritro.xiaobo.widget.animation.BottomSheetDialog;
import com.belritro.xiaobo.widget.listener.ItemClickListener;

/**
 * Bottom sheet with an optional title, one row per item and a cancel row. Item clicks go to the
 * listener set last; the sheet stays open unless that listener dismisses it.
 */
public class ItemListDialog extends BottomSheetDialog<ItemListDialog> {
    private final String[] items;
    private boolean titleVisible = true;
    private TextView titleView;
    private ItemClickListener itemClickListener;

    public ItemListDialog(Context context, String[] items, View animateView) {
        super(context, animateView);
        this.items = items;
    }

    @Override
    public View onCreateView() {
        // One padding value is reused for both the title row and the cancel row.
        int padding = dp(14);
        LinearLayout sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(Color.WHITE);

        titleView = new TextView(context);
        titleView.setText("请选择");
        titleView.setTextColor(Color.GRAY);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(padding, padding, padding, padding);
        // Applies any visibility chosen through setTitleVisible before the view was built.
        titleView.setVisibility(titleVisible ? View.VISIBLE : View.GONE);
        sheet.addView(titleView);

        ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click with no listener set does nothing and leaves the sheet open.
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
        sheet.addView(listView);

        TextView cancelView = new TextView(context);
        cancelView.setText("取消");
        cancelView.setTextColor(Color.BLACK);
        cancelView.setGravity(Gravity.CENTER);
        cancelView.setPadding(padding, padding, padding, padding);
        cancelView.setBackgroundColor(Color.LTGRAY);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() comes from the dialog base class; the cancel row is the only place
                // here that closes the sheet.
                dismiss();
            }
        });
        sheet.addView(cancelView);
        return sheet;
    }

    public ItemListDialog setTitleVisible(boolean visible) {
        titleVisible = visible;
        if (titleView != null) {
            titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 14 dp at density 2.75 is 38.5 + 0.5 = 39 px, where a plain
        // cast would give 38.
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
