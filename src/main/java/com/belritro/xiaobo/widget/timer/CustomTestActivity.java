/*
 * Shows a demo timeline. The activity inflates its layout and gives the recycler view a vertical
 * LinearLayoutManager. It then builds twenty TimeLineItem objects and hands them to a
 * TimeLineAdapter, which picks each row's line style from its position.
 */
package com.belritro.xiaobo.widget.timer;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.base.activity.BaseNoUpdateActivity;

import java.util.ArrayList;
import java.util.List;

public class CustomTestActivity extends BaseNoUpdateActivity {
    RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom);
        recyclerView = (RecyclerView) findViewById(R.id.time_line_recycler);

        LinearLayoutManager lineLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(lineLayoutManager);

        List<TimeLineItem> items = new ArrayList<>();
        // Item i gets "Medi" and the string form of i, so the second values run from "0" to "19".
        for (int i = 0; i < 20; i++) {
            items.add(new TimeLineItem("Medi", ""+i));
        }

        TimeLineAdapter adapter = new TimeLineAdapter(items);
        recyclerView.setAdapter(adapter);
    }
}
