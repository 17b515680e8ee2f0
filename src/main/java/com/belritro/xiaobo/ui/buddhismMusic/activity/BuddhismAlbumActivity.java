/*
 * Lists the albums whose IDs arrive in the albumIDArray extra. onCreate looks up the views and
 * attaches the adapter before loadAlbums issues one track request per ID. Each successful response
 * becomes an AlbumItem appended to albumItems, the list the adapter reads, so rows appear in the
 * order responses arrive. The loading view is hidden by the first success or by any failure or
 * empty result, and those last two cases also show the reminder text. Tapping a row opens
 * TracksActivity with the same extra keys that BuddhismActivity uses.
 */
package com.belritro.xiaobo.ui.buddhismMusic.activity;

import android.content.Context;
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

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.util.Logger;
import com.belritro.xiaobo.util.ToastUtils;
import com.belritro.xiaobo.base.activity.BaseActivity;
import com.belritro.xiaobo.ui.ximalaya.activity.TracksActivity;
import com.squareup.picasso.Picasso;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuddhismAlbumActivity extends BaseActivity {

    private ListView albumListView;
    private AlbumAdapter albumAdapter;
    /**
     * Shared by reference with AlbumAdapter; loadAlbum appends to it and then notifies the
     * adapter, so both must keep pointing at the same list.
     */
    private List<AlbumItem> albumItems = new ArrayList<>();
    private View loadingView;
    private TextView remindView;

    private int page = 1;   // 页码，从1开始
    /**
     * Replaced in onCreate by the extra, so it is null when the extra is absent; loadAlbums checks
     * for that.
     */
    private String[] albumIds = new String[]{};

    /**
     * Requests page `page` of one album's tracks in ascending order and appends one AlbumItem
     * built from the result. albumId must parse as a long.
     */
    private void loadAlbum(final String albumId) {
        final Map<String, String> map = new HashMap<>();
        map.put("album_id", albumId);
        map.put("sort", "asc");
        map.put("page", page + "");

        CommonRequest.getTracks(map, new IDataCallBack<TrackList>() {
            @Override
            public void onSuccess(TrackList trackList) {
                handleTrackList(trackList);
            }

            @Override
            public void onError(int code, String message) {
                Logger.logError("onError", "onError: " + code + "," + message);
                // A failure, like an empty result, hides the spinner and shows the reminder.
                loadingView.setVisibility(View.GONE);
                remindView.setVisibility(View.VISIBLE);
                // The decrement never takes page below 1.
                if (page > 1) {
                    page--;
                }
            }

            private void handleTrackList(TrackList trackList) {

                if (trackList == null || trackList.getTracks().size() == 0) {
                    loadingView.setVisibility(View.GONE);
                    remindView.setVisibility(View.VISIBLE);
                    return;
                }

                // Album-level fields come from the TrackList; tags and announcer come from this
                // first track only.
                Track track = trackList.getTracks().get(0);
                AlbumItem albumItem = new AlbumItem();
                albumItem.setAlbumId(Long.parseLong(albumId));

                // Cover preference is middle, then large, then small, else null, which getView
                // replaces with the placeholder drawable.
                if (trackList.getCoverUrlMiddle() != null) {
                    albumItem.setCoverUrl(trackList.getCoverUrlMiddle());
                } else if (trackList.getCoverUrlLarge() != null) {
                    albumItem.setCoverUrl(trackList.getCoverUrlLarge());
                } else if (trackList.getCoverUrlSmall() != null) {
                    albumItem.setCoverUrl(trackList.getCoverUrlSmall());
                } else {
                    albumItem.setCoverUrl(null);
                }

                albumItem.setAlbumTitle(trackList.getAlbumTitle());
                albumItem.setTrackTags(track.getTrackTags());
                albumItem.setTrackCount(trackList.getTotalCount());
                albumItem.setAlbumIntro(trackList.getAlbumIntro());
                albumItem.setAnnouncerNick(track.getAnnouncer().getNickname());
                albumItem.setAnnouncerAvatarUrl(track.getAnnouncer().getAvatarUrl());

                // One row per successful ID: with IDs {"203", "296705"} both answering, the list
                // ends with two rows in whichever order the callbacks ran; a repeated ID gives a
                // repeated row.
                albumItems.add(albumItem);
                albumAdapter.notifyDataSetChanged();
                // The reminder is not hidden here, so a reminder shown by an earlier failed ID
                // stays visible beside the loaded rows.
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Order matters: the adapter and the listener need the list view that findViews sets.
     */
    private void initAll() {
        findViews();
        setupAdapter();
        setupListeners();
    }

    private void findViews() {
        albumListView = (ListView) contentView.findViewById(R.id.listView);
        loadingView = findViewById(R.id.loading);
        remindView = (TextView) findViewById(R.id.tv_remind);
    }

    private void setupAdapter() {
        albumAdapter = new AlbumAdapter(this, albumItems);
        albumListView.setAdapter(albumAdapter);
    }

    private void setupListeners() {
        albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter returns the AlbumItem at that index of albumItems.
                Object obj = parent.getAdapter().getItem(position);
                if (obj instanceof AlbumItem) {
                    AlbumItem albumItem = (AlbumItem) obj;
                    Intent intent = new Intent(BuddhismAlbumActivity.this, TracksActivity.class);
                    intent.putExtra("album_id", albumItem.getAlbumId());
                    intent.putExtra("album_intro", albumItem.getAlbumIntro());
                    intent.putExtra("album_title", albumItem.getAlbumTitle());
                    intent.putExtra("include_track_count", albumItem.getTrackCount());
                    intent.putExtra("coverUrlMiddle", albumItem.getCoverUrl());
                    intent.putExtra("announcer_nick", albumItem.getAnnouncerNick());
                    intent.putExtra("announcer_avatar_url", albumItem.getAnnouncerAvatarUrl());
                    intent.putExtra("album_tags", albumItem.getTrackTags());
                    startActivity(intent);
                }
            }
        });
    }

    private void loadAlbums() {
        // A null or empty array shows a short toast and hides the loading view; the reminder stays
        // hidden and no request is made.
        if (albumIds != null && albumIds.length > 0) {
            for (String anAlbumId : albumIds) {
                loadAlbum(anAlbumId);
                com.orhanobut.logger.Logger.d("anAlbumId: " + anAlbumId);
            }
        } else {
            ToastUtils.showShortToast(this, "专辑ID为空");
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_buddhism_album);

        Bundle extras = getIntent().getExtras();
        // getStringArray returns null when the extra is missing or of another type.
        albumIds = extras.getStringArray("albumIDArray");

        // Must come before loadAlbums, because the album callbacks use the adapter,
        // loadingView and remindView.
        initAll();
        loadAlbums();
    }

    /**
     * Row views found once when a row is inflated and stored in its tag, so a recycled row skips
     * the lookups.
     */
    private class AlbumViewHolder {
        ViewGroup root;
        ImageView coverView;
        TextView nameView;
        TextView introView;
        ImageView playCountIcon;
        TextView playCountView;
        TextView trackCountView;
    }

    /**
     * Reads the list it was given directly, so changes to albumItems appear after
     * notifyDataSetChanged; item IDs are just positions.
     */
    private class AlbumAdapter extends BaseAdapter {

        private Context context;
        private List<AlbumItem> albums;

        AlbumAdapter(Context context, List<AlbumItem> albums) {
            this.context = context;
            this.albums = albums;
        }

        @Override
        public int getCount() {
            return albums.size();
        }

        @Override
        public Object getItem(int position) {
            return albums.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AlbumViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_album_content, null);
                holder = new AlbumViewHolder();
                holder.root = (ViewGroup) convertView;
                holder.coverView = (ImageView) convertView.findViewById(R.id.image_album_cover);
                holder.nameView = (TextView) convertView.findViewById(R.id.album_name);
                holder.introView = (TextView) convertView.findViewById(R.id.album_intro);
                holder.playCountIcon = (ImageView) convertView.findViewById(R.id.img_play_count);
                holder.playCountView = (TextView) convertView.findViewById(R.id.tv_play_count);
                holder.trackCountView = (TextView) convertView.findViewById(R.id.tv_play_all_time);
                // The holder rides on the row view, and the else branch below recovers it when the
                // list hands back a recycled row.
                convertView.setTag(holder);
            } else {
                holder = (AlbumViewHolder) convertView.getTag();
            }

            AlbumItem item = (AlbumItem) getItem(position);
            holder.nameView.setText(item.getAlbumTitle());
            holder.introView.setText(item.getAlbumIntro());
            // Play count is hidden on every row, recycled or new.
            holder.playCountIcon.setVisibility(View.GONE);
            holder.playCountView.setVisibility(View.GONE);
            // The count and the suffix are joined as text, so 12 tracks show as "12期".
            holder.trackCountView.setText(String.valueOf(item.getTrackCount() + "期"));

            String coverUrl = item.getCoverUrl();
            // A non-empty URL loads through Picasso, showing the same drawable while loading and
            // on failure.
            if (!TextUtils.isEmpty(coverUrl)) {
                Picasso.with(holder.coverView.getContext()).load(coverUrl).placeholder(R.drawable.hading).error(R.drawable.hading).into(holder.coverView);
            } else {
                // A recycled row drops the previous album's cover and any load still running for it.
                Picasso.with(holder.coverView.getContext()).cancelRequest(holder.coverView);
                holder.coverView.setImageResource(R.drawable.hading);
            }
            return convertView;
        }
    }

    /**
     * Same fields as BuddhismActivity.AlbumInfo; one instance per successfully loaded album, read
     * by getView and by the row click listener.
     */
    public class AlbumItem {
        private long albumId;
        private String albumTitle;
        private String trackTags;
        private long trackCount;
        private String albumIntro;
        private String coverUrl;
        private String announcerNick;
        private String announcerAvatarUrl;

        public long getAlbumId() {
            return albumId;
        }

        public void setAlbumId(long albumId) {
            this.albumId = albumId;
        }

        public void setAlbumTitle(String albumTitle) {
            this.albumTitle = albumTitle;
        }

        public String getAlbumTitle() {
            return albumTitle;
        }

        public void setTrackCount(long trackCount) {
            this.trackCount = trackCount;
        }

        public void setTrackTags(String trackTags) {
            this.trackTags = trackTags;
        }

        public String getTrackTags() {
            return trackTags;
        }

        public void setAlbumIntro(String albumIntro) {
            this.albumIntro = albumIntro;
        }

        public String getAlbumIntro() {
            return albumIntro;
        }

        public void setAnnouncerNick(String announcerNick) {
            this.announcerNick = announcerNick;
        }

        public long getTrackCount() {
            return trackCount;
        }

        public void setAnnouncerAvatarUrl(String announcerAvatarUrl) {
            this.announcerAvatarUrl = announcerAvatarUrl;
        }

        public String getAnnouncerNick() {
            return announcerNick;
        }

        public void setCoverUrl(String coverUrl) {
            this.coverUrl = coverUrl;
        }

        public String getAnnouncerAvatarUrl() {
            return announcerAvatarUrl;
        }

        public String getCoverUrl() {
            return coverUrl;
        }

    }

}
