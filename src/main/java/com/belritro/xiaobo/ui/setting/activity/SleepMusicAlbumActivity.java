/*
 * Shows one page-loaded list of albums for a fixed category and tag, and hands the chosen album on
 * to SleepMusicTracksActivity. onCreate sets the query values, builds the list in initAll and
 * fetches page 1 through CommonRequest.getAlbums. Pulling up at the end of the list raises page
 * and fetches again, and each result is appended to the albums list that AlbumAdapter also reads.
 * Tapping an album opens the track screen for a result, and a RESULT_OK from it is passed straight
 * back to this screen's own caller.
 */
package com.belritro.xiaobo.ui.setting.activity;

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

import com.orhanobut.logger.Logger;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belritro.xiaobo.R;
import com.belritro.xiaobo.util.CommonUtils;
import com.belritro.xiaobo.base.activity.BaseActivity;
import com.squareup.picasso.Picasso;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.album.AlbumList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SleepMusicAlbumActivity extends BaseActivity {

    private View loadingView;
    private TextView tipView;
    private PullToRefreshListView listView;
    private AlbumAdapter adapter;
    /**
     * Holds the activity itself so the anonymous listeners and the adapter can use it as their
     * Context without writing SleepMusicAlbumActivity.this.
     */
    private Context context = this;
    /**
     * The adapter is built on this same list object in initAll, so new rows appear by adding to it
     * and then calling notifyDataSetChanged.
     */
    private List<Album> albums = new ArrayList<>();
    /**
     * One-based page number sent with each request; it is raised before a pull-up load and stepped
     * back in onError when above 1.
     */
    private int page = 1;
    private String categoryId;
    private String tagName;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one used to open the track screen; a RESULT_OK from it is handed
        // up unchanged and this screen closes, so the picked track's data reaches whoever started
        // this screen, while any other result only goes to super.
        if(resultCode==RESULT_OK&&requestCode==1){
            setResult(resultCode,data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        // The query is fixed to category "2" and this tag; the same tag becomes the title and is
        // passed on to the track screen.
        categoryId = "2";
        tagName = "睡前";
        Logger.d("category_id: " + categoryId + "\ntag_name: " + tagName);

        titleBar.setTitle(tagName);
        // initAll has to run before loadAlbums, because the request callback uses listView,
        // adapter, loadingView and tipView, which are only set there.
        initAll();

        loadAlbums();
    }
    private void initAll() {
        loadingView=findViewById(R.id.loading);
        tipView= (TextView) findViewById(R.id.tv_remind);

        listView = (PullToRefreshListView) contentView.findViewById(R.id.listView);

        // Only a pull at the bottom of the list triggers a load; the pull-down handler below is
        // empty.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is raised before the request, so onError has to step it back for the
                // next pull to ask for the same page again.
                page++;
                loadAlbums();
            }

        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is looked up through the parent's adapter rather than the albums list,
                // and the instanceof check ignores any position that does not hold an Album.
                Object itemAtPosition = parent.getAdapter().getItem(position);
                if (itemAtPosition instanceof Album) {
                    Album album = (Album) itemAtPosition;
                    Intent intent = new Intent(context, SleepMusicTracksActivity.class);
                    intent.putExtra("album_id", album.getId());
                    intent.putExtra("tag_name", tagName);
                    intent.putExtra("album_intro", album.getAlbumIntro());
                    intent.putExtra("album_title", album.getAlbumTitle());
                    intent.putExtra("include_track_count", album.getIncludeTrackCount());
                    intent.putExtra("coverUrlMiddle", album.getCoverUrlMiddle());
                    intent.putExtra("announcer_nick", album.getAnnouncer().getNickname());
                    intent.putExtra("announcer_avatar_url", album.getAnnouncer().getAvatarUrl());
                    intent.putExtra("album_tags", album.getAlbumTags());
                    intent.putExtra("favoriteCount", album.getFavoriteCount());
                    intent.putExtra("createdAt", album.getCreatedAt());
                    intent.putExtra("soundLastListenId", album.getSoundLastListenId());
                    intent.putExtra("album_tags", album.getAlbumTags());
                    intent.putExtra("basedRelativeAlbumId", album.getBasedRelativeAlbumId());
                    // Request code 1 is what onActivityResult checks before passing a picked track
                    // back.
                    SleepMusicAlbumActivity.this.startActivityForResult(intent, 1);
                }
            }
        });
        // Built after the listeners and on the shared albums list, so this adapter shows whatever
        // loadAlbums appends.
        adapter = new AlbumAdapter(context, albums);
        listView.setAdapter(adapter);
    }

    private void loadAlbums() {
        Map<String, String> params = new HashMap<>();
        params.put("category_id", categoryId);
        params.put("tag_name", tagName);
        // Each request asks for up to 20 albums; for example page 3 sends page "3" with count
        // "20".
        params.put("count", "20");
        params.put("page", page + "");

        CommonRequest.getAlbums(params, new IDataCallBack<AlbumList>() {
            @Override
            public void onSuccess(final AlbumList albumList) {
                // The pull-up footer is reset first on both success and error, so the list can be
                // pulled again whatever the outcome.
                listView.onRefreshComplete();

                if (albumList != null && albumList.getAlbums().size() != 0) {
                    // Once the page just fetched reaches the total page count, pulling is switched
                    // off; with a total of 3, loading page 3 disables it and no page 4 is
                    // requested.
                    if (page >= albumList.getTotalPage()) {
                        listView.setMode(PullToRefreshBase.Mode.DISABLED);
                    }

                    if (albums == null) {
                        albums = new ArrayList<>();
                    }

                    // albums without plays are dropped from the list
                    for (Album album : albumList.getAlbums()) {
                        // Filtering happens after paging, so a full page of 20 can add fewer rows,
                        // even none, while still counting toward the total pages.
                        if (album.getPlayCount() > 0L) {
                            albums.add(album);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    loadingView.setVisibility(View.GONE);
                    tipView.setVisibility(View.GONE);
                } else {
                    // A null result or an empty album list, on any page number, hides the loading
                    // view and shows the no-data text; the page is not stepped back here.
                    loadingView.setVisibility(View.GONE);
                    tipView.setVisibility(View.VISIBLE);
                    tipView.setText("暂无数据");
                }
            }

            @Override
            public void onError(int code, String message) {
                listView.onRefreshComplete();

                Logger.e("code: " + code + "\nmessage: " + message);
                // On page 1 there is nothing to step back to, so the page stays 1 and the failure
                // replaces the loading view.
                if (page > 1) {
                    // On later pages only the tip text changes, and the page drops back; a failure
                    // while loading page 4 leaves page at 3, so the next pull asks for page 4
                    // again.
                    tipView.setText("获取失败");
                    page--;
                } else {
                    loadingView.setVisibility(View.GONE);
                    tipView.setVisibility(View.VISIBLE);
                    tipView.setText("获取失败");
                }
            }
        });
    }
    /**
     * Renders album rows from the list it was given by reference; an item's id is simply its
     * position.
     */
    class AlbumAdapter extends BaseAdapter {
        private Context context;
        private List<Album> albums;

        public AlbumAdapter(Context context, List<Album> albums) {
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
            View view;
            AlbumViewHolder holder;
            // A new row is inflated and its child views cached in a holder only when there is no
            // recycled view; a recycled view gets its holder back from the tag.
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_album_content, null);
                holder = new AlbumViewHolder();
                holder.rootView = (ViewGroup) view;
                holder.coverView = (ImageView) view.findViewById(R.id.image_album_cover);
                holder.nameView = (TextView) view.findViewById(R.id.album_name);
                holder.introView = (TextView) view.findViewById(R.id.album_intro);
                holder.playCountView = (TextView) view.findViewById(R.id.tv_play_count);
                holder.playAllTimeView=(TextView)view.findViewById(R.id.tv_play_all_time);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (AlbumViewHolder) view.getTag();
            }
            Album album = (Album) getItem(position);
            holder.nameView .setText(album.getAlbumTitle());
            holder.introView.setText(album.getAlbumIntro());
            // The raw play count goes through CommonUtils.formatPlayCount before display.
            holder.playCountView .setText(CommonUtils.formatPlayCount(album.getPlayCount()));
            holder.playAllTimeView.setText(album.getIncludeTrackCount()+"期");
            String imageUrl;
            // A cover load starts only when the album has a middle-size cover URL, with the hading
            // drawable shown while it loads and if it fails.
            if (!TextUtils.isEmpty(album.getCoverUrlMiddle())) {
                imageUrl = album.getCoverUrlMiddle();
                Picasso.with(holder.coverView.getContext())
                        .load(imageUrl)
                        .placeholder(R.drawable.hading)
                        .error(R.drawable.hading)
                        .into(holder.coverView);
            }
            return view;
        }
    }

    /**
     * Caches the child views of one album row so getView does not look them up again when a row is
     * reused.
     */
    class AlbumViewHolder {
        public ViewGroup rootView;
        public ImageView coverView;
        public TextView nameView;
        public TextView introView;
        public TextView playCountView;
        public TextView playAllTimeView;
    }
}
