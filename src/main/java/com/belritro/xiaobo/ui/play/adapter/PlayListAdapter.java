/*
 * Supplies the rows of a list of timed tasks, each with a title and a frame-animation icon.
 * getView reuses row views through a ViewHolder kept in the view's tag. It then reads two saved
 * preferences and checks them against MyApplication.localTracks to decide whether the row is the
 * one now playing. The playing row shows the running animation and a highlight colour. Every other
 * row hides the icon, stops its animation and resets the colour, so a reused view never keeps
 * another row's highlight.
 */
package com.belritro.xiaobo.ui.play.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.belritro.xiaobo.R;
import com.belritro.xiaobo.app.MyApplication;
import com.belritro.xiaobo.model.TimedTask;
import com.belritro.xiaobo.util.PreferenceStore;

import java.util.List;

public class PlayListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Stored by reference as the only data source for getCount, getItem and getView. Nothing here
     * calls notifyDataSetChanged, so whoever changes this list through getPlayList must refresh
     * the list view.
     */
    private List<TimedTask> playList;

    public PlayListAdapter (Context context, List<TimedTask> playList) {
        this.context = context;
        this.playList = playList;
    }

    public List<TimedTask> getPlayList() {
        return playList;
    }

    @Override
    public int getCount() {
        return playList.size();
    }

    @Override
    public Object getItem(int position) {
        return playList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id does not stay with its item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // A view is inflated only when no reused one is offered; the holder set as its tag
            // saves the findViewById lookups on every later bind.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_play_list, null);
            viewHolder = new ViewHolder();
            viewHolder.animImage = (ImageView) convertView.findViewById(R.id.img_play_anim);
            viewHolder.titleText = (TextView) convertView.findViewById(R.id.tv_title);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        TimedTask track = (TimedTask) getItem(position);
        viewHolder.titleText.setText(track.getTitle());

        // The background is set again on each bind, so the cast below always gets the
        // animation-list drawable, whatever a reused view showed before.
        viewHolder.animImage.setBackgroundResource(R.drawable.play_animation_list);
        final AnimationDrawable frameAnimation = (AnimationDrawable) viewHolder.animImage.getBackground();
        // A row is highlighted only if the stored play_position equals this row and the stored
        // track title matches the name at that index in MyApplication.localTracks. For example, with
        // play_position 2 and a matching name, row 2 animates and every other row is reset.
        int savedPosition = (int) PreferenceStore.getPreference("play_position", 0);
        // Both casts rely on the preferences having been saved as an int and a String; a value of
        // another type makes them throw ClassCastException.
        String savedTitle = (String) PreferenceStore.getPreference("play_track_title", "");

        // If the stored index is not below localTracks.size(), no row is highlighted.
        if (savedPosition < MyApplication.localTracks.size()) {
            String titleName = MyApplication.localTracks.get(savedPosition).getTitle();
            Logger.d("adapter title:"+savedTitle+"\nadapter titleName: "+titleName);
            // TextUtils.equals is null-safe, so a missing title on either side gives false instead
            // of an exception. A saved index whose track title differs from the saved one
            // therefore marks nothing.
            if (TextUtils.equals(savedTitle, titleName)) {
                if (savedPosition == position) {
                    viewHolder.animImage.setVisibility(View.VISIBLE);
                    viewHolder.titleText.setTextColor(ContextCompat.getColor(context, R.color.red_light));
                    frameAnimation.start();
                } else {
                    viewHolder.animImage.setVisibility(View.GONE);
                    viewHolder.titleText.setTextColor(ContextCompat.getColor(context, R.color.defaultTextColor));
                    frameAnimation.stop();
                }
            } else {
                viewHolder.animImage.setVisibility(View.GONE);
                viewHolder.titleText.setTextColor(ContextCompat.getColor(context, R.color.defaultTextColor));
                frameAnimation.stop();
            }
        } else {
            viewHolder.animImage.setVisibility(View.GONE);
            viewHolder.titleText.setTextColor(ContextCompat.getColor(context, R.color.defaultTextColor));
            frameAnimation.stop();
        }
        return convertView;
    }

    class ViewHolder {
        ImageView animImage;
        TextView titleText;
    }
}
