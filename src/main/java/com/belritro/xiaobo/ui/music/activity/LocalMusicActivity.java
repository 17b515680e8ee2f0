/*
 * Lists the tracks held in MyApplication.localTracks and plays one on the speaker when it is
 * tapped. The list is rebuilt from that shared list on resume and on each TrackDetail event, and
 * the adapter is notified after every rebuild. A tap sends a play command with the track's title,
 * artist and URL, its position and the size of the shared list. It then records the track as
 * MyApplication.currentLocalTrack.
 */
package com.belritro.xiaobo.ui.music.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.app.MyApplication;
import com.belritro.xiaobo.base.activity.BaseActivity;
import com.belritro.xiaobo.model.TimedTask;
import com.belritro.xiaobo.model.TrackDetail;
import com.belritro.xiaobo.ui.play.adapter.PlayListAdapter;
import com.belritro.xiaobo.util.DeviceCommands;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's own tracks published by the local media server (MyApplication.localTracks). A tap
 * sends the track to the speaker, as the player's DLNA list does.
 */
public class LocalMusicActivity extends BaseActivity {

    /**
     * A copy of MyApplication.localTracks, taken again on each refresh: the media scan may add to that
     * list while this screen is open, and the list view must be told of each change.
     */
    private final List<TimedTask> tracks = new ArrayList<>();
    /**
     * Built in onCreate over the tracks list itself, so clearing and refilling that list changes
     * what the adapter shows without creating a new adapter.
     */
    private PlayListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_music);
        titleBar.setTitle("本地音乐");
        ListView trackListView = (ListView) contentView.findViewById(R.id.list_local_music);
        adapter = new PlayListAdapter(this, tracks);
        trackListView.setAdapter(adapter);
        trackListView.setOnItemClickListener(trackClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here as well as at creation picks up tracks that were added while another
        // screen was in front.
        refreshTracks();
    }

    /**
     * Also marks the track now playing.
     */
    @Override
    public void onEventMainThread(TrackDetail trackDetail) {
        super.onEventMainThread(trackDetail);
        // The base handler runs first, then the rows are redrawn from a fresh copy so they reflect
        // the new track detail.
        refreshTracks();
    }

    private void refreshTracks() {
        tracks.clear();
        tracks.addAll(MyApplication.localTracks);
        adapter.notifyDataSetChanged();
    }

    private AdapterView.OnItemClickListener trackClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object item = parent.getAdapter().getItem(position);
            // Rows whose item is not a TimedTask are ignored and send nothing.
            if (item instanceof TimedTask) {
                TimedTask current = (TimedTask) item;
                // This list has no header row, so the position is the track's index in
                // MyApplication.localTracks.
                DeviceCommands.sendXimalayaPlay("play", "",
                        current.getTitle(),
                        current.getArtist(),
                        current.getUrl(),
                        "",
                        MyApplication.localTracks.size(),
                        position,
                        0,
                        "dlna",
                        "track",
                        "",
                        "");
                // This is recorded only after the command call returns, so if sendXimalayaPlay
                // throws, the previous current track is kept.
                MyApplication.currentLocalTrack = current;
            }
        }
    };
}
