/*
 * Shows the albums of one category split into tabs, one per tag. onCreate reads the category id
 * and name, then loadTags asks the Ximalaya open SDK for the category's tags. handleTags turns the
 * tags into a title array for TagPagerAdapter, which builds one AlbumListFragment for each tag.
 * Each fragment loads its albums 20 per page, adds the next page when the user pulls up from the
 * end of the list, and opens TracksActivity for a tapped album. The fragment's album list and
 * adapter share a single list instance, so adding to it and calling notifyDataSetChanged is how
 * new pages appear.
 */
package com.belritro.xiaobo.ui.ximalaya.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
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
import com.ximalaya.ting.android.opensdk.model.tag.TagList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagsActivity extends BaseActivity {

    private Context activityContext = this;

    private View loadingView;
    private TextView remindText;

    private ViewPager pager;
    private PagerTabStrip indicator;
    private PagerAdapter pagerAdapter;

    private String categoryId;
    private String categoryName;

    /**
     * A new adapter is created for each result, with one page per tag name, in the order the SDK
     * returned them.
     */
    private void showTabs(String[] tags) {
        pagerAdapter = new TagPagerAdapter(getSupportFragmentManager(), tags);
        pager.setAdapter(pagerAdapter);
    }

    /**
     * loadTags runs before this in onCreate; its callbacks use loadingView, remindText and pager,
     * which are assigned here.
     */
    private void initAll() {
        loadingView = findViewById(R.id.loading);
        remindText = (TextView) findViewById(R.id.tv_remind);

        pager = (ViewPager) findViewById(R.id.pager);
        indicator = (PagerTabStrip) findViewById(R.id.indicator);

        // Keeps two pages on each side of the current one alive, so neighbouring tags do not
        // reload their albums on every swipe.
        pager.setOffscreenPageLimit(2);
        indicator.setTabIndicatorColor(Color.RED);
        indicator.setTextColor(Color.RED);
        indicator.setTextSpacing(50);
    }

    private void loadTags() {
        Map<String, String> map = new HashMap<>();
        map.put("category_id", categoryId);
        // The category id is sent as text because the SDK takes a map of string parameters.
        map.put("type", "0");

        CommonRequest.getTags(map, new IDataCallBack<TagList>() {

            @Override
            public void onSuccess(TagList tagList) {
                handleTags(tagList);
            }

            @Override
            public void onError(int code, String message) {
                // On failure the spinner is hidden and the error code is shown to the user, for
                // example "获取失败 404"; the tag list is not requested again.
                Logger.e("onError: \ncode:" + code + ",\nmessage" + message);
                loadingView.setVisibility(View.GONE);
                remindText.setText("获取失败 " + code);
                remindText.setVisibility(View.VISIBLE);
            }
        });
    }

    private void handleTags(TagList tagList) {
        // With no tags, both the spinner and the pager are hidden and no reminder text is shown.
        if (tagList.getTagList().size() != 0) {
            Logger.d(tagList.toString());

            String[] tags = new String[tagList.getTagList().size()];
            for (int i = 0; i < tagList.getTagList().size(); i++) {
                tags[i] = tagList.getTagList().get(i).getTagName();
            }
            showTabs(tags);
            loadingView.setVisibility(View.GONE);
        } else {
            loadingView.setVisibility(View.GONE);
            pager.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);
        Bundle extras = getIntent().getExtras();

        // getInt returns 0 when the key is missing, so the request then uses "0" as the category
        // id.
        categoryId = String.valueOf(extras.getInt("category_id"));
        categoryName = extras.getString("category_name");

        // titleBar is not declared in this class, so it comes from BaseActivity and must be ready
        // once setContentView returns.
        titleBar.setTitle(categoryName);

        loadTags();
        initAll();
    }

    class TagPagerAdapter extends FragmentStatePagerAdapter {
        private String[] titles;

        public TagPagerAdapter(FragmentManager fm, String[] titles) {
            super(fm);
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        /**
         * A fresh fragment is built for each call. The pager adapter saves and restores its state,
         * and the fragment rebuilds its fields from the arguments bundle.
         */
        @Override
        public Fragment getItem(int position) {
            String tag = titles[position];
            return AlbumListFragment.newInstance(categoryId, tag);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions are always below titles.length, so the modulo returns the position itself;
            // with 3 tags, position 2 gives titles[2].
            return titles[position % titles.length];
        }
    }
    
    /**
     * The class is static and receives its category and tag only through arguments, so the
     * framework can recreate it without an activity reference.
     */
    public static class AlbumListFragment extends Fragment {

        private String categoryId;
        private String tag;
        private PullToRefreshListView listView;
        private View loadingView;
        private TextView remindText;
        /**
         * The same instance is handed to AlbumAdapter, so adding to this list is what makes new
         * rows visible.
         */
        private List<Album> albums = new ArrayList<>();

        private AlbumAdapter adapter;

        /**
         * One-based page number of the last page requested; it is raised before a load and rolled
         * back when that load fails.
         */
        private int page = 1;

        public static AlbumListFragment newInstance(String categoryId, String tag) {
            AlbumListFragment fragment = new AlbumListFragment();

            Bundle arguments = new Bundle();
            arguments.putString("categoryId", categoryId);
            arguments.putString("tag", tag);

            fragment.setArguments(arguments);

            return fragment;
        }

        private void initListView() {
            // Only pulling up from the end of the list triggers a load, which is why the pull-down
            // callback is left empty.
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {

                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                    // The counter is raised before the request so that loadAlbums asks for the
                    // next page; onError lowers it again on failure.
                    page ++;
                    loadAlbums();
                }
            });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item is read through the parent's adapter, so the position is resolved
                    // by whatever adapter the list holds; the instanceof check skips anything that
                    // is not an Album, null included.
                    Object obj = parent.getAdapter().getItem(position);

                    if (obj instanceof Album) {
                        Album album = (Album) obj;
                        // The keys album_intro, album_title, announcer_nick and album_tags match
                        // those HimalayaIntroActivity reads from its extras.
                        Intent intent = new Intent(getActivity(), TracksActivity.class);
                        intent.putExtra("album_id", album.getId());
                        intent.putExtra("album_intro", album.getAlbumIntro());
                        intent.putExtra("album_title", album.getAlbumTitle());
                        intent.putExtra("include_track_count", album.getIncludeTrackCount());
                        intent.putExtra("coverUrlMiddle", album.getCoverUrlMiddle());
                        intent.putExtra("announcer_nick", album.getAnnouncer().getNickname());
                        intent.putExtra("announcer_avatar_url", album.getAnnouncer().getAvatarUrl());
                        intent.putExtra("album_tags", album.getAlbumTags());

                        startActivity(intent);
                    }
                }
            });
            adapter = new AlbumAdapter(getActivity(), albums);
            listView.setAdapter(adapter);
        }

        /**
         * Requests 20 albums of this fragment's category and tag for the current page; the reply
         * goes to handleAlbums or to onError.
         */
        private void loadAlbums() {
            Map<String, String> albumsMap = new HashMap<>();
            albumsMap.put("category_id", categoryId);
            albumsMap.put("tag_name", tag);
            albumsMap.put("count", "20");
            albumsMap.put("page", page + "");

            CommonRequest.getAlbums(albumsMap, new IDataCallBack<AlbumList>() {
                @Override
                public void onSuccess(AlbumList albumList) {
                    handleAlbums(albumList);
                }

                @Override
                public void onError(int code, String message) {
                    // The pull indicator must be released in the error path too, or the list stays
                    // stuck in its refreshing state.
                    listView.onRefreshComplete();
                    loadingView.setVisibility(View.GONE);

                    Logger.e("onError: \ncode:" + code + ",\nmessage" + message);
                    // The counter is rolled back so the next pull asks for the same page again. If
                    // page 2 fails, page returns to 1, and the next pull raises it to 2 again.
                    // Page 1 is never lowered.
                    if (page > 1) {
                        page -= 1;
                    }
                }
            });
        }

        private void handleAlbums(AlbumList albumList) {
            listView.onRefreshComplete();
            if (albumList.getAlbums().size() != 0) {
                Logger.d("loadAlbumsList:\n" + albumList.toString());

                // Once the last page has arrived, pulling is turned off. With getTotalPage() = 3,
                // it is disabled after page 3 is appended.
                if (page >= albumList.getTotalPage()) {
                    listView.setMode(PullToRefreshBase.Mode.DISABLED);
                }
                if (albums == null) {
                    albums = new ArrayList<>();
                }
                albums.addAll(albumList.getAlbums());
                adapter.notifyDataSetChanged();
                loadingView.setVisibility(View.GONE);
            } else {
                // An empty page shows the reminder text whether it is the first page or a later
                // one.
                loadingView.setVisibility(View.GONE);
                remindText.setVisibility(View.VISIBLE);
            }
        }

        private class AlbumViewHolder {
            public ViewGroup container;
            public ImageView coverImage;

            public TextView titleText;
            public TextView introText;
            public TextView playCountText;
            public TextView trackCountText;
        }

        /**
         * Holds the fragment's own album list rather than a copy, so getCount and getItem always
         * reflect the latest appended pages.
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
            public View getView(int position, View view, ViewGroup viewGroup) {
                // Recycled rows reuse the holder stored in the view's tag, so findViewById runs
                // only when a row is first inflated.
                AlbumViewHolder holder = null;
                if (null == view) {
                    view = LayoutInflater.from(context).inflate(R.layout.item_album_content, null);
                    holder = new AlbumViewHolder();
                    holder.container = (ViewGroup) view;
                    holder.coverImage =(ImageView) view.findViewById(R.id.image_album_cover);
                    holder.titleText = (TextView) view.findViewById(R.id.album_name);
                    holder.introText = (TextView) view.findViewById(R.id.album_intro);
                    holder.playCountText = (TextView) view.findViewById(R.id.tv_play_count);
                    holder.trackCountText = (TextView) view.findViewById(R.id.tv_play_all_time);
                    view.setTag(holder);
                } else {
                    holder = (AlbumViewHolder) view.getTag();
                }

                Album album = (Album) getItem(position);
                holder.titleText.setText(album.getAlbumTitle());
                holder.introText.setText(album.getAlbumIntro());
                holder.playCountText.setText(CommonUtils.formatPlayCount(album.getPlayCount()));
                // The track count gets a "期" suffix; 12 tracks is shown as "12期".
                holder.trackCountText.setText(String.valueOf(album.getIncludeTrackCount() + "期"));

                // The placeholder is shown while the cover loads and also replaces it if loading
                // fails.
                if (!TextUtils.isEmpty(album.getCoverUrlMiddle())) {
                    Picasso.with(holder.coverImage.getContext())
                            .load(album.getCoverUrlMiddle())
                            .placeholder(R.drawable.hading)
                            .error(R.drawable.hading)
                            .into(holder.coverImage);
                } else {
                    // A recycled row drops the previous album's cover and any load still running
                    // for it.
                    Picasso.with(holder.coverImage.getContext()).cancelRequest(holder.coverImage);
                    holder.coverImage.setImageResource(R.drawable.hading);
                }

                return view;
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle arguments = getArguments();
            // The fields come from the arguments that newInstance stored, so they are also
            // available after the fragment is recreated.
            categoryId = arguments.getString("categoryId");
            tag = arguments.getString("tag");
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.activity_album, container, false);
            listView = (PullToRefreshListView)view.findViewById(R.id.listView);
            loadingView = view.findViewById(R.id.loading);
            remindText = (TextView) view.findViewById(R.id.tv_remind);

            // The adapter must exist before loadAlbums, because handleAlbums calls
            // notifyDataSetChanged on it.
            initListView();
            loadAlbums();

            return view;
        }
    }
}
