/*
 * Feeds Ximalaya tracks to a list with cover, title, play count, clock-style duration, favorite
 * and comment counts, a play view, and a wxPay view that opens WXShoppingCartActivity. Like the
 * album adapter, it holds a caller's list that clear and addTracks change in place, and each calls
 * notifyDataSetChanged afterward. maxCount caps the rows getCount reports. Each bind sets every
 * shown field, cover and visibility again, so a recycled row shows only the current track.
 */
package com.belritro.xiaobo.ui.ximalaya.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.util.CommonUtils;
import com.belritro.xiaobo.util.TimeUtils;
import com.belritro.xiaobo.ui.wxapi.WXShoppingCartActivity;
import com.squareup.picasso.Picasso;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.util.ArrayList;
import java.util.List;

public class TrackAdapter extends BaseAdapter {


    private List<Track> tracks;
    private Context context;
    private int maxCount;

    /**
     * Kept by reference, so clear and addTracks edit the caller's list; a maxCount of 0 means no
     * cap.
     */
    public TrackAdapter(Context context, List<Track> tracks, int maxCount) {
        this.context = context;
        this.tracks = tracks;
        this.maxCount = maxCount;
    }

    /**
     * Does nothing, and sends no change notice, when no list is held.
     */
    public void clear() {
        if (tracks != null) {
            tracks.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Creates a list when none is held, and a null argument adds nothing and skips the notice. New
     * tracks go after existing ones, so 10 then 10 gives 20 items, still capped by maxCount.
     */
    public void addTracks(List<Track> tracks) {
        if (this.tracks == null) {
            this.tracks = new ArrayList<>();
        }
        if (tracks != null) {
            this.tracks.addAll(tracks);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // 0 rows for a null or empty list. Otherwise all tracks when maxCount is 0, or at most
        // maxCount rows: 30 tracks with maxCount 10 gives 10, 5 tracks give 5.
        return tracks == null || tracks.isEmpty() ? 0 : maxCount == 0? tracks.size() : Math.min(maxCount, tracks.size());
    }

    @Override
    public Object getItem(int position) {
        // Only indexes below getCount are requested, which is at most maxCount when a cap is set.
        return tracks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_track_content, null);
            holder = new ViewHolder();
            holder.root = (ViewGroup) view;
            holder.cover = view.findViewById(R.id.sound_cover);
            holder.titleView = view.findViewById(R.id.sound_name);
            holder.playCountView = view.findViewById(R.id.tv_play_count);
            holder.durationView = view.findViewById(R.id.tv_play_all_time);
            holder.likeView = view.findViewById(R.id.play_like);
            holder.commentView = view.findViewById(R.id.play_comments);
            holder.wxPayView = view.findViewById(R.id.tv_wx_pay);
            holder.playView = view.findViewById(R.id.view_ply);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Track track = (Track) getItem(position);
        // 显示声音封面，这里使用了第三方开源库picasso，大家可以根据喜好选择一些框架
        String coverUrl = track.getCoverUrlMiddle();
        // An empty URL loads the placeholder drawable itself, so a recycled row's earlier cover is
        // replaced rather than kept.
        if (!TextUtils.isEmpty(coverUrl)) {
            Picasso.with(holder.cover.getContext())
                    .load(coverUrl)
                    .placeholder(R.drawable.hading)
                    .error(R.drawable.hading)
                    .into(holder.cover);
        } else {
            Picasso.with(holder.cover.getContext())
                    .load(R.drawable.hading)
                    .placeholder(R.drawable.hading)
                    .error(R.drawable.hading)
                    .into(holder.cover);
        }

        holder.titleView.setText(track.getTrackTitle());
        holder.playCountView.setText(CommonUtils.formatPlayCount(track.getPlayCount()));
        holder.durationView.setText(String.valueOf(TimeUtils.formatSecondsClock(track.getDuration())));
        // Favorite and comment counts are shown as plain numbers, unlike the play count, which
        // goes through formatPlayCount.
        holder.likeView.setText(String.valueOf(track.getFavoriteCount()));
        holder.commentView.setText(String.valueOf(track.getCommentCount()));
        // The play view shows only when the device type string equals "0002"; both branches set
        // visibility, so a recycled row never keeps the other state.
        if (CommonUtils.getDeviceType().equals("0002")) {
            holder.playView.setVisibility(View.VISIBLE);
        }else {
            holder.playView.setVisibility(View.GONE);
        }
        // A new click listener is set on each bind; it starts WXShoppingCartActivity from the
        // adapter's context and passes no track data, so every row opens the same screen.
        holder.wxPayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WXShoppingCartActivity.class);
                context.startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Holds the row's views, found once at inflation and stored as the view tag for reuse.
     */
    class ViewHolder {
        ViewGroup root;
        ImageView cover;
        TextView titleView;
        TextView playCountView;
        TextView durationView;
        TextView likeView;
        TextView commentView;
        TextView wxPayView;

        View playView;
    }

}
