/*
 * Feeds a list of TimeLineItem objects to a RecyclerView. getItemViewType classifies each position
 * as sole, first, last or middle. onCreateViewHolder passes that type into a new
 * TimeLineViewHolder, which trims its marker lines once, and onBindViewHolder only sets the row
 * text. The constructor keeps the caller's list by reference.
 */
package com.belritro.xiaobo.widget.timer;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belritro.xiaobo.R;

import java.util.List;

public class TimeLineAdapter extends RecyclerView.Adapter{
    private List<TimeLineItem> items;

    public TimeLineAdapter(List<TimeLineItem>items){
        this.items=items;
    }

    public TimeLineViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_time_line, null);
        return new TimeLineViewHolder(view, parent.getContext(),viewType);
    }

    public void bindHolder(TimeLineViewHolder holder, int position) {
        TimeLineItem item = items.get(position);
        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With 20 items lastPosition is 19, so position 0 gives 1, position 19 gives 2 and
        // position 5 gives 3; with a single item, position 0 gives 0.
        final int lastPosition = items.size() - 1;
        // 0: only one item, 1: first, 2: last, 3: in between
        return (lastPosition==0)?0:(position == 0) ? 1
                : (position == lastPosition) ? 2
                : 3;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((TimeLineViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
