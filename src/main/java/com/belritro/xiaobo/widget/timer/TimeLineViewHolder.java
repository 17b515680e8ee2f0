/*
 * Wraps one timeline row: the constructor caches its text view and removes marker lines by view
 * type, and bind later writes only the text.
 */
package com.belritro.xiaobo.widget.timer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belritro.xiaobo.R;

public class TimeLineViewHolder extends RecyclerView.ViewHolder{
    private TextView contentText;

    public TimeLineViewHolder(View itemView, Context context,int viewType) {
        super(itemView);
        contentText=(TextView)itemView.findViewById(R.id.item_time_line_txt);
        // Lines are trimmed here rather than in bind, so a recycled holder keeps its trimming and
        // relies on RecyclerView reusing it only for the same view type; type 3 keeps both lines.
        TimerView timerView=(TimerView)itemView.findViewById(R.id.item_time_line_maker);
        // only one item: no lines on either side
        if(viewType== 0){
            timerView.setStartLine(null);
            timerView.setEndLine(null);
        }

        // first item: no line above
        if(viewType==1){
            timerView.setStartLine(null);
        }

        // last item: no line below
        if(viewType==2){
            timerView.setEndLine(null);
        }
    }

    public void bind(TimeLineItem item){
        contentText.setText("      name:"+item.getName()+", age:"+item.getAge());
    }
}
