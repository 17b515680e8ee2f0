/*
 * Asks the device for its Ximalaya playback state once a second and receives the parsed
 * TrackDetail replies through EventBus on a background thread. When a reply with ack 0x01 shows
 * the track at its end, it picks the next item and sends a play command. For "dlna" that is the
 * next entry of MyApplication.localTracks, and for "ximalaya" the next album track, fetched a page
 * at a time from the Ximalaya SDK. The stored play position and list size come from
 * PreferenceStore, while currentPage, totalPages and tracks are fields that the request callback
 * reads later. Polling stops only in onDestroy, which also unregisters from EventBus.
 */
package com.belritro.xiaobo.service;

import de.greenrobot.event.EventBus;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.orhanobut.logger.Logger;
import com.belritro.xiaobo.app.MyApplication;
import com.belritro.xiaobo.model.TrackDetail;
import com.belritro.xiaobo.util.DeviceCommands;
import com.belritro.xiaobo.util.PreferenceStore;
import com.belritro.xiaobo.util.TimeUtils;
import com.belritro.xiaobo.util.XimalayaUtils;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 音乐服务
 */

public class MusicServices extends Service implements Runnable {
    private Context context = this;
    private int currentPage = 1;
    private int totalPages = 1;
    private int playListSize;
    private List tracks;
    private Handler handler = new Handler();
    /**
     * Reposts itself before sending, so the one-second poll runs for the whole life of the
     * service.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, 1000);
            DeviceCommands.sendCommand("ximalaya", "get");
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        Logger.d("MusicService start");
        // Once this object is registered, EventBus finds onEventAsync on it by name and hands it
        // every TrackDetail posted.
        EventBus.getDefault().register(this);
        // The thread only posts pollRunnable to the main-thread Handler, so the polling itself
        // runs on the main thread, starting one second later.
        new Thread(this).start();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(pollRunnable);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void run() {
        handler.postDelayed(pollRunnable, 1000);
    }

    /**
     * EventBus接收方法
     *
     * @param trackDetail 音乐信息实体
     */
    public void onEventAsync(final TrackDetail trackDetail) {
        // Only ack 0x01 is handled. Any other ack falls to the default branch and does nothing.
        int ack = trackDetail.getAck();
        switch (ack) {
            case 0x01:
                long allTime = TimeUtils.parseMinutesSeconds(trackDetail.getPlayAllTime());
                long playTime = TimeUtils.parseMinutesSeconds(trackDetail.getPlayTime());
                // For "dlna", the next item is sent only once this preference marks the local
                // server ready and the local list is not empty.
                boolean isDLNAServerPrepared = (boolean) PreferenceStore.getPreference("dlna_server_prepared", false);
                switch (trackDetail.getSource()) {
                    case "dlna":
                        if (isDLNAServerPrepared && MyApplication.localTracks.size() > 0) {
                            // The next item is requested only when the track's whole time is
                            // exactly one second more than its play time, or at 100 percent.
                            if (allTime - playTime == 1 || trackDetail.getPlayPercent() == 100) {
                                int position = trackDetail.getPlayPosition() + 1;
                                // The next index is playPosition + 1. With 5 tracks and playPosition 4,
                                // the position is 5 and nothing is sent.
                                if (position != MyApplication.localTracks.size()) {
                                    MyApplication.currentLocalTrack = MyApplication.localTracks.get(position);
                                    // For local items, the cover, album id, radio type and
                                    // province code go as empty strings. The total is the local
                                    // list size and the index is the new position.
                                    DeviceCommands.sendXimalayaPlay("play", "", MyApplication.currentLocalTrack.getTitle(), MyApplication.currentLocalTrack.getArtist(),
                                            MyApplication.currentLocalTrack.getUrl(), "", MyApplication.localTracks.size(), trackDetail.getPlayPosition() + 1, 0, "dlna", "track", "", "");
                                }
                            }
                        }
                        break;
                    case "ximalaya":
                        // play_position holds the index of the track now playing, and the next
                        // track is one past it, so a stored 0 gives position 1.
                        final int startPosition = (int) PreferenceStore.getPreference("play_position", 0);
                        // A track whose whole time parses to less than 10 never triggers an
                        // advance.
                        if (allTime >= 10) {
                            if (allTime - playTime == 1 || trackDetail.getPlayPercent() == 100) {
                                try {
                                    // Read again on every advance, because the total page count is
                                    // derived from it.
                                    playListSize = (int) PreferenceStore.getPreference("play_list_size", 0);
                                    final int position = startPosition + 1;
                                    // Pages hold 20 tracks. Positions 5 and 20 give page 1,
                                    // position 25 gives page 2, and a list size of 45 gives 3
                                    // total pages.
                                    if (position > 0) {
                                        // Positions 1 to 19 always fall on a single page.
                                        if (position < 20) {
                                            currentPage = 1;
                                            totalPages = 1;
                                        } else if (position % 20 == 0) {
                                            currentPage = position / 20;
                                            totalPages = playListSize / 20 + 1;
                                        } else if (position % 20 != 0) {
                                            currentPage = (position / 20) + 1;
                                            totalPages = playListSize / 20 + 1;
                                        }
                                    }
                                    // Requests the album's tracks in ascending order for page
                                    // currentPage. The reply reaches the callback later, on its
                                    // own schedule.
                                    Map<String, String> map = new HashMap<>();
                                    map.put("album_id", trackDetail.getPlayAlbumId());
                                    map.put("sort", "asc");
                                    map.put("page", "" + currentPage);
                                    CommonRequest.getTracks(map, new IDataCallBack() {
                                        @Override
                                        public void onSuccess(Object result) {
                                            handleTracks((TrackList) result);
                                        }

                                        @Override
                                        public void onError(int code, String message) {
                                            // On an error, the page field moves back by one.
                                            currentPage--;
                                        }

                                        public void handleTracks(TrackList list) {
                                            // The tracks of the fetched page replace the tracks
                                            // field.
                                            tracks = list.getTracks();
                                            // Position 20 gives index 19, position 25 index 4 and
                                            // position 5 index 4.
                                            int trackIndex = (position - 1) % 20;
                                            // Nothing is sent once the position exceeds the play
                                            // count reported in trackDetail.
                                            if (position <= trackDetail.getPlayListSize()) {
                                                final Track track = (Track) tracks.get(trackIndex);
                                                // Sends the new one-based position with its page
                                                // from XimalayaUtils.getPageCount. The radio type
                                                // and province code are passed on from the reply.
                                                DeviceCommands.sendXimalayaPlay("play", XimalayaUtils.getTrackCover(track),
                                                        track.getTrackTitle(), track.getAnnouncer().getNickname(),
                                                        XimalayaUtils.getTrackPlayUrl(track), String.valueOf(track.getAlbum().getAlbumId()),
                                                        trackDetail.getPlayListSize(), position, XimalayaUtils.getPageCount(position), "ximalaya", "track", trackDetail.getRadioType(), trackDetail.getProvinceCode());
                                            }
                                        }
                                    });
                                    // Holds this EventBus background thread for three seconds
                                    // after the request has been issued.
                                    Thread.sleep(3000);
                                } catch (InterruptedException e) {
                                    // An interrupted sleep is only printed, since the track
                                    // request was already sent before the sleep.
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            default:
                break;
        }
    }
}
