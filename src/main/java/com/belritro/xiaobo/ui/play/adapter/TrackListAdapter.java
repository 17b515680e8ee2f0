/*
 * Lists track selections, each with a cover image loaded by Picasso and passed through
 * AvatarTransform, a title and a play-animation icon. Rows are reused through a ViewHolder kept in
 * the view's tag. addTracks appends more tracks and refreshes the list, and getCount tolerates a
 * null list. The playing row comes from the saved play_position preference, read here as
 * one-based: a saved 3 marks the row at position 2.
 */
package com.belritro.xiaobo.ui.play.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.model.TrackSelection;
import com.belritro.xiaobo.util.AvatarTransform;
import com.belritro.xiaobo.util.PreferenceStore;
import com.belritro.xiaobo.util.XimalayaUtils;
import com.squareup.picasso.Picasso;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.util.ArrayList;
import java.util.List;

public class TrackListAdapter extends BaseAdapter {

    private Context context;
    private List<TrackSelection> trackList;

    public TrackListAdapter(Context context, List<TrackSelection> trackList) {
        this.context = context;
        this.trackList = trackList;
    }

    public TrackSelection getTrack(int position) {
        return trackList.get(position);
    }

    public List<TrackSelection> getTrackList() {
        return trackList;
    }

    /**
     * The list is created on demand, so appending works even when the adapter was built with null.
     * A null argument leaves the list as it is and skips the refresh.
     */
    public void addTracks(List<TrackSelection> tracks) {
        if (trackList == null) {
            trackList = new ArrayList<>();
        }
        if (tracks != null) {
            trackList.addAll(tracks);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // Returning 0 for a null list means the list view never asks getView for a row of an
        // absent list.
        if (trackList != null && !trackList.isEmpty()) {
            return trackList.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return getTrack(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id does not stay with its track when more tracks are
        // added.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_play_list, null);
            viewHolder = new ViewHolder();
            viewHolder.animImage = (ImageView) convertView.findViewById(R.id.img_play_anim);
            viewHolder.coverImage = (ImageView) convertView.findViewById(R.id.img_cover);
            viewHolder.titleText = (TextView) convertView.findViewById(R.id.tv_title);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // getTrack indexes the list directly, so position must be below getCount.
        Track track = getTrack(position).getTrack();
        String trackCover = XimalayaUtils.getTrackCover(track);
        // Rows without a cover URL hide the image view. Because views are reused, the other branch
        // has to make it visible again. Picasso's into() on the same view replaces any load still
        // pending from the row it showed before.
        if (!TextUtils.isEmpty(trackCover) && trackCover.length() > 0) {
            viewHolder.coverImage.setVisibility(View.VISIBLE);
            // The same drawable serves as placeholder and error image, so a failed load looks like
            // a load still in progress.
            Picasso.with(context).load(trackCover)
                    .transform(new AvatarTransform())
                    .placeholder(R.drawable.hading)
                    .error(R.drawable.hading)
                    .into(viewHolder.coverImage);
        } else {
            viewHolder.coverImage.setVisibility(View.GONE);
        }
        viewHolder.titleText.setText(track.getTrackTitle());
        viewHolder.animImage.setBackgroundResource(R.drawable.play_animation_list);
        final AnimationDrawable frameAnimation = (AnimationDrawable) viewHolder.animImage.getBackground();

        int savedPosition = (int) PreferenceStore.getPreference("play_position", 0);
        // One-based match: a saved 1 marks position 0, and the default 0 marks no row. Unlike the
        // play list adapter, the title colour is never changed here.
        if (savedPosition == position + 1) {
            viewHolder.animImage.setVisibility(View.VISIBLE);
            frameAnimation.start();
        } else {
            viewHolder.animImage.setVisibility(View.GONE);
            frameAnimation.stop();
        }
        return convertView;
    }

    class ViewHolder {
        ImageView animImage, coverImage;
        TextView titleText;
    }
}
