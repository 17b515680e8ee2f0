/*
 * Lists tracks that match the host XimalayaSearchActivity's search text, twenty per page. Tapping
 * a track sends a play command for it through DeviceCommands and then opens PlayerActivity.
 * onActivityCreated loads page 1, pulling up from the end of the list loads the next page, and a
 * "key_word" broadcast clears the list and starts again at page 1. Each response's tracks replace
 * the tracks field and are passed to the adapter's addTracks. Pulling is disabled once page
 * reaches the response's total page count, and a failed load steps page back.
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
import com.belritro.xiaobo.ui.play.activity.PlayerActivity;
import com.belritro.xiaobo.ui.ximalaya.activity.XimalayaSearchActivity;
import com.belritro.xiaobo.ui.ximalaya.adapter.TrackAdapter;
import com.belritro.xiaobo.util.DeviceCommands;
import com.belritro.xiaobo.util.XimalayaUtils;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.track.SearchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchTrackFragment extends BaseFragment {

    /**
     * The host activity. Its searchEdit text is the query for every load.
     */
    private XimalayaSearchActivity activity;
    private TrackAdapter adapter;
    private PullToRefreshListView listView;
    private ImageView noDataView;
    private View loadingView;


    /**
     * Acts only on the "key_word" action. The search uses the activity's searchEdit text, and the
     * extra is only logged.
     */
    private BroadcastReceiver keywordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "key_word")) {
                String keyWord = intent.getStringExtra("key_word");
                Logger.d("keyword: " + keyWord);

                // The old keyword's tracks are dropped, so the new first page is not appended
                // after them. The no-data image then reflects the count just after clearing.
                adapter.clear();

                if (adapter.getCount() > 0){
                    noDataView.setVisibility(View.GONE);
                }else {
                    noDataView.setVisibility(View.VISIBLE);
                }

                // A new keyword pages again from its first page.
                page = 1;
                // Turns pulling back on, because handleTracks may have disabled it at the previous
                // keyword's last page.
                listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                loadTracks(activity.searchEdit.getText().toString());
            }
        }
    };

    /**
     * The 1-based page for the current request. It rises before a pull-up load and falls back on
     * error, and it never goes below 1.
     */
    private int page = 1;
    /**
     * Holds only the most recent response's tracks, not everything that has been accumulated. It
     * is null when initView builds the adapter.
     */
    private List<Track> tracks;
    /**
     * The total number of matches reported by the last successful response.
     */
    private int totalCount;

    private View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.ximalaya_search_find_track, container, false);
        noDataView = view.findViewById(R.id.img_no_data);
        loadingView = view.findViewById(R.id.view_loading);

        listView = view.findViewById(R.id.list_search_find_track);

        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // page is advanced before the request. If that page fails, onError moves it back,
                // so a failed page 2 returns page to 1.
                page++;
                loadTracks(activity.searchEdit.getText().toString());
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The instanceof check means only Track rows send a play command.
                Object obj = parent.getAdapter().getItem(position);

                if (obj instanceof Track){
                    Track track = (Track) obj;

                    // Cover, title, announcer nickname, play URL and album id are taken from the
                    // track, so the track must carry both an announcer and an album. The remaining
                    // arguments are fixed values.
                    DeviceCommands.sendXimalayaPlay(
                            "play",
                            XimalayaUtils.getTrackCover(track),
                            track.getTrackTitle(),
                            track.getAnnouncer().getNickname(),
                            XimalayaUtils.getTrackPlayUrl(track),
                            String.valueOf(track.getAlbum().getAlbumId()),
                            0,
                            0,
                            0,
                            "ximalaya",
                            "track",
                            "",
                            "");
                }

                // This sits outside the instanceof check, so PlayerActivity opens on any row tap.
                Intent intent = new Intent(getActivity(), PlayerActivity.class);
                startActivity(intent);
            }
        });


        // Later results reach the adapter through addTracks and clear.
        adapter = new TrackAdapter(getContext(), tracks, 0);
        listView.setAdapter(adapter);

        return view;
    }


    /**
     * Requests one page of tracks for keyword, with 20 per page, the current page field and an
     * empty category_id. The loading view is shown first. Both callbacks hide it again and call
     * onRefreshComplete.
     */
    public void loadTracks(String keyword){

        loadingView.setVisibility(View.VISIBLE);

        Map<String, String> map = new HashMap<>();
        map.put("q", keyword);
        map.put("category_id", "");
        map.put("count", "20");
        map.put("page", page + "");

        CommonRequest.getSearchedTracks(map, new IDataCallBack<SearchTrackList>() {
            @Override
            public void onSuccess(SearchTrackList searchTrackList) {
                handleTracks(searchTrackList);
            }

            @Override
            public void onError(int code, String message) {
                listView.onRefreshComplete();
                noDataView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);

                Logger.e("onError: \ncode:" + code + ",\nmessage" + message, new Object[0]);
                // Only a later page is stepped back. A failed page 1 stays at 1.
                if (page > 1){
                    page--;
                }

            }

            // onSuccess delegates here. totalCount is recorded first. A non-empty page hides the
            // no-data and loading views and disables pulling when page is at least the total page
            // count, for example page 4 of 4. An empty page shows the no-data image.
            public void handleTracks(SearchTrackList searchTrackList){
                totalCount = searchTrackList.getTotalCount();
                listView.onRefreshComplete();

                if (searchTrackList.getTracks().size() != 0){
                    noDataView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);

                    if (page >= searchTrackList.getTotalPage()){
                        listView.setMode(PullToRefreshBase.Mode.DISABLED);
                    }
                }else {
                    noDataView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                }

                // Both branches leave tracks pointing at the response's own list, which is then
                // appended to the adapter.
                if (tracks == null){
                    tracks = new ArrayList<>();
                    tracks = searchTrackList.getTracks();
                }else {
                    tracks = searchTrackList.getTracks();
                }

                adapter.addTracks(tracks);
            }
        });
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if any other activity hosts this fragment.
        // Registering here lets keywordReceiver get "key_word" broadcasts until onDestroy.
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
        // The first page loads for the search field's text at the time the host activity has been
        // created.
        loadTracks(activity.searchEdit.getText().toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onAttach.
        activity.unregisterReceiver(keywordReceiver);
    }
}
