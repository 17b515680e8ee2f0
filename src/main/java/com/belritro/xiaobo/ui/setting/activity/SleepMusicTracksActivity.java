/*
 * Shows one album's header and its tracks in a page-loaded list, and returns the track the user
 * confirms as the result of the screen. onCreate copies the album details from the launching
 * Intent into fields, initAll fills the header and sets up the list, and loadTracks fetches pages
 * through CommonRequest.getTracks in ascending order into the list TrackAdapter reads. Tapping a
 * track asks for confirmation in a dialog, then sets RESULT_OK with the track's details and
 * closes, and the album and tag screens each pass that result further up. The album cover URL read
 * here also serves TrackAdapter as a fallback image for tracks without their own cover.
 */
package com.belritro.xiaobo.ui.setting.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belritro.xiaobo.R;
import com.belritro.xiaobo.util.AvatarTransform;
import com.belritro.xiaobo.util.CommonUtils;
import com.belritro.xiaobo.util.TimeUtils;
import com.belritro.xiaobo.util.XimalayaUtils;
import com.belritro.xiaobo.base.activity.BaseActivity;
import com.belritro.xiaobo.ui.ximalaya.activity.HimalayaIntroActivity;
import com.belritro.xiaobo.widget.blurring.BlurringView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.gujun.android.taggroup.TagGroup;

public class SleepMusicTracksActivity extends BaseActivity {

    private TrackAdapter adapter;
    private ImageView backButton;
    private TextView titleView;
    private PullToRefreshListView listView;
    /**
     * The activity itself, used as the Context for the dialog and by the listeners.
     */
    private Context context = this;
    /**
     * Shared with TrackAdapter, which is built on this same list, so appended tracks show after
     * notifyDataSetChanged.
     */
    private List<Track> tracks = new ArrayList<>();
    /**
     * One-based page number for the track request; raised before a pull-up load and stepped back
     * on error when above 1.
     */
    private int page = 1;
    private TagGroup tagGroup;
    private TextView nickNameView;
    private TextView trackCountView;
    private TextView introView;
    private ImageView avatarView;
    private String avatarUrl;
    private String coverUrl;
    private String announcerNick;
    private String intro;
    private long trackCount;
    private String tagsText;
    private String albumTitle;
    /**
     * Kept as text because the request parameters map holds only strings.
     */
    private String albumId;
    private ImageView coverView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sleep_music_tracks);

        Bundle bundle = getIntent().getExtras();
        // The id arrives as a long extra and is turned into text for the request; a missing key
        // gives 0.
        albumId = String.valueOf(bundle.getLong("album_id"));
        coverUrl = bundle.getString("coverUrlMiddle");
        albumTitle = bundle.getString("album_title");
        tagsText = bundle.getString("album_tags");
        trackCount = bundle.getLong("include_track_count");
        intro = bundle.getString("album_intro");
        announcerNick = bundle.getString("announcer_nick");
        avatarUrl = bundle.getString("announcer_avatar_url");
        titleBar.setTitle(albumTitle);
        // The shared title bar is hidden; this layout has its own title text and back button, set
        // up in initAll.
        titleBar.setVisibility(View.GONE);
        initAll();

        loadTracks();
    }

    private void initAll() {
        backButton = (ImageView) contentView.findViewById(R.id.back_btn);
        titleView = (TextView) contentView.findViewById(R.id.title);
        coverView = (ImageView) contentView.findViewById(R.id.sound_cover);
        avatarView = (ImageView) contentView.findViewById(R.id.cover_author);
        nickNameView = (TextView) contentView.findViewById(R.id.nick_name);
        trackCountView = (TextView) contentView.findViewById(R.id.tv_include_trackCount);
        introView = (TextView) contentView.findViewById(R.id.intro);
        tagGroup = (TagGroup) contentView.findViewById(R.id.tag_group);
        listView = (PullToRefreshListView) contentView.findViewById(R.id.listView);
        titleView.setText(albumTitle);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The cover is loaded into this image first, and only once the load succeeds is it handed
        // to the BlurringView as its source and redrawn; on failure no blur source is set.
        final ImageView coverImage = (ImageView) contentView.findViewById(R.id.cover_image);
        final BlurringView blurringView= (BlurringView) contentView.findViewById(R.id.blurringView);

        if (!TextUtils.isEmpty(coverUrl)) {
            Picasso.with(this)
                    .load(coverUrl)
                    .into(coverImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            blurringView.setBlurredView(coverImage);
                            blurringView.invalidate();
                        }

                        @Override
                        public void onError() {

                        }
                    });
        }
        // The same cover URL is loaded a second time into the visible cover view, with the hading
        // drawable as placeholder and error image.
        if (!TextUtils.isEmpty(coverUrl)) {
            Picasso.with(this)
                    .load(coverUrl)
                    .placeholder(R.drawable.hading)
                    .error(R.drawable.hading)
                    .into(coverView);
        }
        // With an avatar URL the image goes through AvatarTransform; without one the hading
        // drawable itself is loaded so the view is never left empty.
        if (!TextUtils.isEmpty(avatarUrl)) {
            Picasso.with(this)
                    .load(avatarUrl)
                    .transform(new AvatarTransform())
                    .placeholder(R.drawable.hading)
                    .error(R.drawable.hading)
                    .into(avatarView);
        }else {
            Picasso.with(this)
                    .load(R.drawable.hading)
                    .placeholder(R.drawable.hading)
                    .error(R.drawable.hading)
                    .into(avatarView);
        }
        nickNameView.setText(announcerNick);
        introView.setText(intro);
        if (!TextUtils.isEmpty(tagsText)) {
            // The tag text is split on commas, so "a,b,c" gives three tags in the group; a null or
            // empty text leaves the group untouched.
            final String[] tags = tagsText.split(",");
            tagGroup.setTags(tags);
        }
        // The track count is shown between two fixed labels, so 12 gives "共12集".
        trackCountView.setText("共" + trackCount + "集");
        introView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent(SleepMusicTracksActivity.this,HimalayaIntroActivity.class);
                // The intro screen opens only when an album title was passed in; otherwise the tap
                // does nothing.
                if(!TextUtils.isEmpty(albumTitle)){
                    intent.putExtra("album_title",albumTitle);
                    intent.putExtra("announcer_nick",announcerNick);
                    intent.putExtra("album_tags",tagsText);
                    intent.putExtra("album_intro", intro);
                    SleepMusicTracksActivity.this.startActivity(intent);
                }
            }
        });

        // As on the album screen, only a pull at the end of the list loads more, and the pull-down
        // handler is empty.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is raised before the request, and onError steps it back on failure.
                page++;
                loadTracks();
            }

        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Object itemAtPosition = parent.getAdapter().getItem(position);
                if (itemAtPosition instanceof Track) {
                    //创建对话框
                    final Track track =(Track)itemAtPosition;
                    // The dialog names the track's album, and only the positive button builds a
                    // result; the negative button just dismisses.
                    new AlertDialog.Builder(context).setMessage("设置：\n\n"+track.getAlbum().getAlbumTitle()+"\t为睡前专辑？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //把选中的音乐信息返回给上一个界面
                                    Intent intent = new Intent();
                                    // The album id goes back as a String, not the long it arrived
                                    // as; the album title comes from this screen's extras while
                                    // the name and play URL come from the tapped track.
                                    intent.putExtra("album_id",albumId);
                                    intent.putExtra("album",albumTitle);
                                    intent.putExtra("name",track.getTrackTitle());
                                    intent.putExtra("trackUrl",track.getPlayUrl64M4a());
                                    // The page id is derived from the tapped list position by
                                    // XimalayaUtils.getPageCount.
                                    intent.putExtra("pageId", XimalayaUtils.getPageCount(position));
                                    // RESULT_OK is what the album and tag screens check before
                                    // forwarding, so this intent travels back through them to the
                                    // screen that started the chain.
                                    SleepMusicTracksActivity.this.setResult(RESULT_OK,intent);
                                    finish();
                                }
                            }).setNegativeButton("取消",null).show();
                }
            }
        });
        // Built on the shared tracks list so loadTracks only has to append and notify.
        adapter = new TrackAdapter(this, tracks);

        listView.setAdapter(adapter);
    }

    private void loadTracks() {
        Map<String, String> params = new HashMap<>();
        params.put("album_id", albumId);
        // Tracks are asked for in ascending order, one page at a time; unlike the album request no
        // count is sent.
        params.put("sort", "asc");
        params.put("page", page + "");

        CommonRequest.getTracks(params, new IDataCallBack<TrackList>() {
            @Override
            public void onSuccess(TrackList trackList) {
                // The pull-up footer is reset first in both callbacks so the list can be pulled
                // again.
                listView.onRefreshComplete();

                if (trackList != null && trackList.getTracks().size() != 0) {

                    // Pulling is switched off once the fetched page reaches the total page count,
                    // so with a total of 5 no page 6 is ever asked for.
                    if (page >= trackList.getTotalPage()) {
                        listView.setMode(PullToRefreshBase.Mode.DISABLED);
                    }

                    trackList.getTracks();
                    if (tracks == null) {
                        tracks = new ArrayList<>();
                    }

                    // Every track of the page is appended as returned, with no filtering, unlike
                    // the album list.
                    tracks.addAll(trackList.getTracks());
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(int code, String message) {
                listView.onRefreshComplete();

                // Page 1 stays 1; on later pages the number drops back so the next pull retries
                // the same page, and no message is shown for the failure.
                if (page > 1) {
                    page--;
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Renders track rows from the list it was given by reference, and reads the activity's
     * coverUrl as a fallback image; an item's id is its position.
     */
    class TrackAdapter extends BaseAdapter {
        private Context context;
        private List<Track> tracks;

        public TrackAdapter(Context context, List<Track> tracks) {
            this.context = context;
            this.tracks = tracks;
        }

        @Override
        public int getCount() {
            return tracks.size();
        }

        @Override
        public Object getItem(int position) {
            return tracks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            TrackViewHolder holder;
            // A row is inflated and its child views cached in a TrackViewHolder only when no
            // recycled view is supplied.
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_track_content, null);
                holder = new TrackViewHolder();
                holder.rootView = (ViewGroup) view;
                holder.coverView = (ImageView) view.findViewById(R.id.sound_cover);
                holder.nameView = (TextView) view.findViewById(R.id.sound_name);
                holder.playCountView = (TextView) view.findViewById(R.id.tv_play_count);
                holder.durationView = (TextView) view.findViewById(R.id.tv_play_all_time);
                holder.likeView = (TextView) view.findViewById(R.id.play_like);
                holder.commentView = (TextView) view.findViewById(R.id.play_comments);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (TrackViewHolder) view.getTag();
            }
            Track track = (Track) getItem(position);
            String imageUrl;
            // The image is picked in order: the track's own middle cover, then the album cover
            // passed in, then the hading drawable; each branch starts a Picasso load, so a reused
            // row never keeps an earlier row's image.
            if (!TextUtils.isEmpty(track.getCoverUrlMiddle())) {
                imageUrl = track.getCoverUrlMiddle();
                Picasso.with(holder.coverView.getContext())
                        .load(imageUrl)
                        .placeholder(R.drawable.hading)
                        .error(R.drawable.hading)
                        .into(holder.coverView);
            } else if (!TextUtils.isEmpty(coverUrl)) {
                imageUrl = coverUrl;
                Picasso.with(holder.coverView.getContext())
                        .load(imageUrl)
                        .placeholder(R.drawable.hading)
                        .error(R.drawable.hading)
                        .into(holder.coverView);
            }else {
                Picasso.with(holder.coverView.getContext())
                        .load(R.drawable.hading)
                        .placeholder(R.drawable.hading)
                        .error(R.drawable.hading)
                        .into(holder.coverView);
            }

            holder.nameView.setText(track.getTrackTitle());
            holder.playCountView.setText(CommonUtils.formatPlayCount(track.getPlayCount()));
            // The track's duration is passed to TimeUtils.formatSecondsClock for display, and the
            // favourite and comment counts are shown as plain numbers.
            holder.durationView.setText(TimeUtils.formatSecondsClock(track.getDuration()));
            holder.likeView.setText(String.valueOf(track.getFavoriteCount()));
            holder.commentView.setText(String.valueOf(track.getCommentCount()));
            return view;
        }
    }

    /**
     * Caches the child views of one track row so getView does not look them up again when a row is
     * reused.
     */
    private class TrackViewHolder {
        public ViewGroup rootView;
        public ImageView coverView;
        public TextView nameView;
        public TextView playCountView;
        public TextView durationView;
        public TextView likeView;
        public TextView commentView;
    }

}
