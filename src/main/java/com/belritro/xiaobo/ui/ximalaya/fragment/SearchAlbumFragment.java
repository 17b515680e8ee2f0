/*
 * Lists albums that match the host XimalayaSearchActivity's search text, twenty per page, and
 * opens TracksActivity with the chosen album's details. onActivityCreated loads page 1. Pulling up
 * from the end of the list increments page and loads the next page, which the adapter appends. A
 * "key_word" broadcast, received from onAttach until onDestroy, clears the list, resets page and
 * turns pulling back on before searching again. Pulling is disabled once page reaches a response's
 * total page count, and a failed load steps page back so the next pull asks for that page again.
 */
package com.belritro.xiaobo.ui.ximalaya.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.orhanobut.logger.Logger;
import com.belritro.xiaobo.R;
import com.belritro.xiaobo.base.fragment.BaseFragment;
import com.belritro.xiaobo.ui.ximalaya.activity.TracksActivity;
import com.belritro.xiaobo.ui.ximalaya.activity.XimalayaSearchActivity;
import com.belritro.xiaobo.ui.ximalaya.adapter.AlbumAdapter;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.album.SearchAlbumList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchAlbumFragment extends BaseFragment {

    /**
     * The host activity. Its searchEdit text is the query for every load.
     */
    private XimalayaSearchActivity activity;
    private ImageView noDataView;
    private AlbumAdapter adapter;
    private View loadingView;
    private PullToRefreshListView listView;
    /**
     * The 1-based page for the current request. It rises before a pull-up load and falls back on
     * error, and it never goes below 1.
     */
    private int page = 1;
    /**
     * Null when initView builds the adapter. handleAlbums sets it to an empty list the first time
     * a response arrives.
     */
    private List<Album> albums;


    /**
     * Acts only on the "key_word" action. The search reads the activity's searchEdit text, and the
     * extra is only printed.
     */
    private BroadcastReceiver keywordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "key_word")) {
                String keyword = intent.getStringExtra("key_word");
                System.out.println("SearchFindAlbumFragment:" + keyword);

                // The old keyword's results are dropped, so the new keyword's first page is not
                // appended after them.
                adapter.clear();

                // The no-data image reflects the count right after clearing, before the new
                // request answers. handleAlbums hides it again if albums arrive.
                if (adapter.getCount() > 0){
                    noDataView.setVisibility(View.GONE);
                }else {
                    noDataView.setVisibility(View.VISIBLE);
                }

                // A new keyword pages again from its first page.
                page = 1;
                // Turns pulling back on, because handleAlbums may have disabled it after the last
                // page of the previous keyword.
                listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                loadAlbums(activity.searchEdit.getText().toString());
            }

        }
    };


    private View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.ximalaya_search_find_album, container, false);

        noDataView = view.findViewById(R.id.img_no_data);
        loadingView = view.findViewById(R.id.view_loading);

        listView = view.findViewById(R.id.list_search_find_album);

        // Only pull-up from the end of the list is enabled, and it is what drives paging.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // page is advanced before the request so that the request carries the next page.
                // If that page fails, onError moves it back, so a failed page 3 returns page to 2.
                page++;
                loadAlbums(activity.searchEdit.getText().toString());
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The instanceof check ignores any row whose item is not an Album.
                Object obj = parent.getAdapter().getItem(position);
                if (obj instanceof Album) {
                    Album album = (Album) obj;

                    Intent intent = new Intent(getActivity(), TracksActivity.class);
                    intent.putExtra("album_id", album.getId());
                    intent.putExtra("tag_name", album.getAlbumTags());
                    intent.putExtra("album_intro", album.getAlbumIntro());
                    intent.putExtra("album_title", album.getAlbumTitle());
                    intent.putExtra("include_track_count", album.getIncludeTrackCount());
                    intent.putExtra("coverUrlMiddle", album.getCoverUrlMiddle());
                    // Both announcer values are read from getAnnouncer(), so the album must carry
                    // an announcer.
                    intent.putExtra("announcer_nick", album.getAnnouncer().getNickname());
                    intent.putExtra("announcer_avatar_url", album.getAnnouncer().getAvatarUrl());
                    intent.putExtra("album_tags", album.getAlbumTags());
                    intent.putExtra("favoriteCount", album.getFavoriteCount());
                    intent.putExtra("createdAt", album.getCreatedAt());
                    intent.putExtra("soundLastListenId", album.getSoundLastListenId());
                    intent.putExtra("album_tags", album.getAlbumTags());
                    intent.putExtra("basedRelativeAlbumId", album.getBasedRelativeAlbumId());



                    startActivity(intent);
                }
            }
        });

        // Search results reach the adapter through addAlbums and clear, not through the albums
        // field.
        adapter = new AlbumAdapter(getContext(), albums, 0);

        listView.setAdapter(adapter);

        return view;
    }

    /**
     * Requests one page of albums for keyword, with 20 per page, the current page field and an
     * empty category_id. The loading view is shown first. Both callbacks hide it again and call
     * onRefreshComplete so that the list's pull indicator stops.
     */
    public void loadAlbums(String keyword) {

        loadingView.setVisibility(View.VISIBLE);

        Map<String, String> map = new HashMap<>();
        map.put("q", keyword);
        map.put("category_id", "");
        map.put("count", "20");
        // page is read when the request is built, so callers must set it before calling.
        map.put("page", page + "");

        CommonRequest.getSearchedAlbums(map, new IDataCallBack<SearchAlbumList>() {

            @Override
            public void onSuccess(SearchAlbumList searchAlbumList) {
                handleAlbums(searchAlbumList);
            }

            @Override
            public void onError(int code, String message) {
                listView.onRefreshComplete();
                noDataView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);

                Logger.e("onError: \ncode:" + code + ",\nmessage" + message, new Object[0]);
                // Only a later page is stepped back. A failed page 1 stays at 1, so the next
                // attempt still asks for the first page.
                if (page > 1){
                    page--;
                }
            }

            // onSuccess delegates here. A non-empty page hides the no-data and loading views and
            // disables pulling when page is at least the total page count, for example page 3 of
            // 3. An empty page shows the no-data image. In both cases the returned albums are
            // appended to the adapter.
            public void handleAlbums(SearchAlbumList searchAlbumList){
                listView.onRefreshComplete();

                if (searchAlbumList.getAlbums().size() != 0){
                    noDataView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);

                    if (page >= searchAlbumList.getTotalPage()){
                        listView.setMode(PullToRefreshBase.Mode.DISABLED);
                    }
                }else {
                    noDataView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                }

                if (albums == null){
                    albums = new ArrayList<>();
                }

                adapter.addAlbums(searchAlbumList.getAlbums());
            }
        });
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if any other activity hosts this fragment. From here
        // on, "key_word" broadcasts sent to the activity reach keywordReceiver.
        activity = (XimalayaSearchActivity) context;

        IntentFilter intentFilter = new IntentFilter("key_word");
        activity.registerReceiver(keywordReceiver, intentFilter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return initView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first page loads for whatever text the search field holds when the host activity has
        // been created.
        loadAlbums(activity.searchEdit.getText().toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onAttach.
        activity.unregisterReceiver(keywordReceiver);
    }
}
