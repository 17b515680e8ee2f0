/*
 * Shows the combined search results page. For a keyword it requests matching albums and then
 * matching tracks through the SDK's CommonRequest, and fills an album section and a track section,
 * each with a total count and a short list. A search starts when the activity is created, using
 * the text in the host activity's search box, and again on every "key_word" broadcast. The track
 * search is always started from the album callback, and the boolean passed along records whether
 * albums were found, so the no-data image shows only when the album search found nothing and the
 * track search failed or reported a zero total. Tapping an album opens its track page, and tapping
 * a track sends a play command and opens the player.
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
import android.widget.TextView;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.base.fragment.BaseFragment;
import com.belritro.xiaobo.ui.play.activity.PlayerActivity;
import com.belritro.xiaobo.ui.ximalaya.activity.TracksActivity;
import com.belritro.xiaobo.ui.ximalaya.activity.XimalayaSearchActivity;
import com.belritro.xiaobo.ui.ximalaya.adapter.AlbumAdapter;
import com.belritro.xiaobo.ui.ximalaya.adapter.TrackAdapter;
import com.belritro.xiaobo.util.DeviceCommands;
import com.belritro.xiaobo.util.XimalayaUtils;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.album.SearchAlbumList;
import com.ximalaya.ting.android.opensdk.model.track.SearchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.orhanobut.logger.Logger;

public class SearchAllFragment extends BaseFragment {
    /**
     * Hidden when a search starts and shown again only through updateNoDataState(false).
     */
    public ImageView noDataImage;
    private View loadingView;
    /**
     * Set in onAttach by a cast, so the host must be an XimalayaSearchActivity; it supplies the
     * search box text and owns the broadcast registration.
     */
    private XimalayaSearchActivity searchActivity;
    private SearchResultFragment searchResultFragment = new SearchResultFragment();
    // 关键词变化广播接收器
    private BroadcastReceiver keyWordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only for this action, and the keyword travels in an extra
            // under the same name.
            if (TextUtils.equals(intent.getAction(), "key_word")) {
                String keyWord = intent.getStringExtra("key_word");
                System.out.println("SearchAllFragment:" + keyWord);
                // Each broadcast restarts the whole chain: album search first, then track search
                // from its callback.
                searchAlbums(keyWord);
            }
        }
    };
    /**
     * Album control
     */
    private View albumLayout;
    private TextView albumCountText;
    private ListView albumListView;
    private View albumMoreLayout;
    private List<Album> albums;
    private AlbumAdapter albumAdapter;
    /**
     * Track control
     */
    private View trackLayout;
    private TextView trackCountText;
    private ListView trackListView;
    private View trackMoreLayout;
    private List<Track> tracks;
    private TrackAdapter trackAdapter;
    /**
     * Announcer control
     */
    private View announcerLayout;
    private TextView announcerCountText;
    private ListView announcerListView;
    private View announcerMoreLayout;

    /**
     * Looks up every view once; the search callbacks dereference these fields, so this must run
     * before the first search, which onActivityCreated guarantees.
     */
    private View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ximalaya_search_all, container, false);
        albumLayout = view.findViewById(R.id.layout_album);
        trackLayout = view.findViewById(R.id.layout_track);
        announcerLayout = view.findViewById(R.id.layout_announcer);
        albumCountText = (TextView) view.findViewById(R.id.tv_album_count);
        trackCountText = (TextView) view.findViewById(R.id.tv_track_count);
        announcerCountText = (TextView) view.findViewById(R.id.tv_announcer_count);
        albumListView = (ListView) view.findViewById(R.id.list_album);
        trackListView = (ListView) view.findViewById(R.id.list_track);
        announcerListView = (ListView) view.findViewById(R.id.list_announcer);
        albumMoreLayout = view.findViewById(R.id.layout_album_intent);
        trackMoreLayout = view.findViewById(R.id.layout_track_intent);
        announcerMoreLayout = view.findViewById(R.id.layout_announcer_intent);
        noDataImage = (ImageView) view.findViewById(R.id.img_no_data);
        loadingView = view.findViewById(R.id.view_loading);

        // Listeners are bound here because the list views exist only after inflation.
        bindItemClicks();
        return view;
    }

    private void bindItemClicks() {
        // 相关专辑的点击事件
        albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the item from the adapter attached to the list, so the click resolves
                // against the data currently shown rather than the albums field.
                Object obj = parent.getAdapter().getItem(position);
                if (obj instanceof Album) {
                    Album album = (Album) obj;
                    Intent intent = new Intent(getActivity(), TracksActivity.class);
                    // TracksActivity receives the album's details as extras under these keys, so
                    // renaming a key here means changing it there as well.
                    intent.putExtra("album_id", album.getId());
                    intent.putExtra("tag_name", album.getAlbumTags());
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
                    startActivity(intent);
                }
            }
        });
        // 启动播放界面并播放
        trackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object obj = parent.getAdapter().getItem(position);
                if (obj instanceof Track) {
                    Track track = (Track) obj;
                    // Playback is requested through DeviceCommands; the cover image and play URL
                    // are picked from the track by XimalayaUtils, and the album id is sent as a
                    // string.
                    DeviceCommands.sendXimalayaPlay("play", XimalayaUtils.getTrackCover(track),
                            track.getTrackTitle(), track.getAnnouncer().getNickname(),
                            XimalayaUtils.getTrackPlayUrl(track), String.valueOf(track.getAlbum().getAlbumId()),
                            0, 0, 0, "ximalaya", "track", "", "");
                }

                // This sits outside the instanceof check, so the player screen opens on every tap
                // in the track list.
                Intent intent = new Intent(getActivity(), PlayerActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * The loading view is hidden in both branches because either call means a search has finished;
     * only the no-data image depends on the flag.
     */
    private void updateNoDataState(boolean hasResults) {
        if (hasResults) {
            loadingView.setVisibility(View.GONE);
            noDataImage.setVisibility(View.GONE);
        } else {
            loadingView.setVisibility(View.GONE);
            noDataImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 搜索相关专辑
     */
    public void searchAlbums(final String keyWord) {
        // Clears any earlier no-data state before the new request so it is not shown while the
        // answer is pending.
        noDataImage.setVisibility(View.GONE);
        // 搜索相关专辑
        Map<String, String> albumMap = new HashMap<>();
        albumMap.put("q", keyWord);
        albumMap.put("category_id", "");

        // The request is asynchronous; the keyword is captured so handleAlbums can start the
        // matching track search.
        CommonRequest.getSearchedAlbums(albumMap, new IDataCallBack<SearchAlbumList>() {
            @Override
            public void onSuccess(SearchAlbumList searchAlbumList) {
                handleAlbums(searchAlbumList, keyWord);
            }

            @Override
            public void onError(int code, String message) {
                // A failed album search still runs the track search, passing false so that the
                // no-data image depends only on the track result.
                albumLayout.setVisibility(View.GONE);
                searchTracks(false, keyWord);
                Logger.e("onError: \n" + "code:" + code + ",\n" + "message" + message, new Object[0]);
            }
        });
    }

    /**
     * show_found is true only when the album search produced at least one album; it decides what
     * an empty or failed track search does to the no-data image.
     */
    public void searchTracks(final boolean show_found, final String keyWord) {
        // 搜索相关声音
        Map<String, String> trackMap = new HashMap<>();
        trackMap.put("q", keyWord);
        trackMap.put("category_id", "");

        CommonRequest.getSearchedTracks(trackMap, new IDataCallBack<SearchTrackList>() {
            @Override
            public void onSuccess(SearchTrackList searchTrackList) {
                handleTracks(searchTrackList, show_found);
            }

            @Override
            public void onError(int code, String message) {
                trackLayout.setVisibility(View.GONE);
                // For example, albums found and the track request fails gives
                // updateNoDataState(true), leaving the album section alone on screen; no albums
                // and a failed track request shows the no-data image.
                if (show_found) {
                    updateNoDataState(true);
                } else {
                    updateNoDataState(false);
                }
                Logger.e("onError: \n" + "code:" + code + ",\n" + "message" + message, new Object[0]);
            }

        });
    }

    /**
     * The track search is started before this method fills the album views, with true only when
     * the returned list is non-empty.
     */
    private void handleAlbums(SearchAlbumList searchAlbumList, String keyWord) {
        Logger.d("searchAlbumList:\n" + searchAlbumList.toString());
        albums = searchAlbumList.getAlbums();
        int size = albums.size();
        if (size > 0 && searchAlbumList.getAlbums().size() > 0) {
            searchTracks(true, keyWord);
            albumLayout.setVisibility(View.VISIBLE);
            // The count shows the total reported by the server, not the list length, while the
            // list itself shows at most three albums.
            albumCountText.setText(String.valueOf(searchAlbumList.getTotalCount()));
            // For example, 2 returned albums give an adapter limit of 2, and 7 returned albums
            // give a limit of 3.
            if (size < 3) {
                albumAdapter = new AlbumAdapter(getContext(), albums, size);
            } else {
                albumAdapter = new AlbumAdapter(getContext(), albums, 3);
            }

            albumListView.setAdapter(albumAdapter);
            // Notifies after setting the adapter so the new list is drawn at once.
            albumAdapter.notifyDataSetChanged();
        } else {
            searchTracks(false, keyWord);
            albumLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike handleAlbums, size here is the server's total count rather than the length of the
     * returned list.
     */
    private void handleTracks(SearchTrackList searchTrackList, boolean show_found) {
        Logger.d("searchTrackList:\n" + searchTrackList.getTracks().toString());
        tracks = searchTrackList.getTracks();
        int size = searchTrackList.getTotalCount();
        // Both checks must pass: a positive total and a non-empty returned list.
        if (size > 0 && searchTrackList.getTracks().size() > 0) {
            trackLayout.setVisibility(View.VISIBLE);
            trackCountText.setText(String.valueOf(size));
            // For example, a total of 2 gives a limit of 2, and a total of 50 with 20 returned
            // tracks shows "50" and a limit of 3.
            if (size <= 3) {
                trackAdapter = new TrackAdapter(getContext(), tracks, size);
            } else {
                trackAdapter = new TrackAdapter(getContext(), tracks, 3);
            }

            trackListView.setAdapter(trackAdapter);
            trackAdapter.notifyDataSetChanged();
        } else {
            trackLayout.setVisibility(View.GONE);
        }

        // For example, no albums and a total of 0 shows the no-data image, while found albums hide
        // it even when no tracks come back.
        if (!show_found && size <= 0) {
            updateNoDataState(false);
        } else {
            updateNoDataState(true);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs the first search with whatever text is in the search box; it runs after
        // onCreateView, so the views that searchAlbums touches already exist.
        searchAlbums(searchActivity.searchEdit.getText().toString());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        searchActivity = (XimalayaSearchActivity) context;
        IntentFilter filter = new IntentFilter("key_word");
        // Registered on the activity, so it stays active until the matching unregister in
        // onDestroy.
        searchActivity.registerReceiver(keyWordReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the same activity it was registered on in onAttach, ending keyword
        // searches for this fragment.
        searchActivity.unregisterReceiver(keyWordReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
