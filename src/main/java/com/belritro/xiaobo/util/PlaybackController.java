/*
 * Turns user playback actions (play/pause toggle, previous and next) into commands for a playback
 * device, reading the current playback state from PreferenceStore on every call. togglePlayState,
 * previousTrack and nextTrack split on a stored device version. At version 30 or below they work
 * out the full track here, from MyApplication.localTracks for the "dlna" source or from an album
 * page fetched through CommonRequest.getTracks for "ximalaya", and hand its details to
 * DeviceCommands.sendXimalayaPlay. Above 30 they mostly send a short JSON command over UdpClient.
 * playPrevious and playNext skip the version check and only step through the local track list. The
 * class only reads preferences and never writes play_position back.
 */
package com.belritro.xiaobo.util;

import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.belritro.xiaobo.app.MyApplication;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static methods need no instance. previousTrack and nextTrack are instance methods because
 * their album request callbacks read and write the currentPage and tracks fields, so overlapping
 * calls on one instance share those fields.
 */
public class PlaybackController {
    /**
     * 1-based album page used in the track request. Each ximalaya call reassigns it when the
     * computed position is positive. nextTrack's error callback lowers it by one.
     */
    private int currentPage = 1;
    /**
     * Filled from the "play_list_size" preference in the ximalaya branches. Those methods also
     * declare a local of the same name, so inside them the bare name means the local and
     * this.playListSize means this field.
     */
    private int playListSize;
    /**
     * Raw list holding the tracks of the last fetched album page; its items are cast to Track when
     * read.
     */
    private List tracks;
    /**
     * Page length for turning a 1-based album position into a page number and an index within the
     * page. The request parameters carry no page size, so the index math matches only when each
     * returned page holds 20 tracks.
     */
    private final int pageSize = 20;

    /**
     * 切换播放与暂停状态
     */
    public static void togglePlayState() {
        // getPreference returns an Integer here because the default is an Integer, so the cast
        // unboxes it. With no stored version the default 0 sends the call down the full-details
        // path.
        int version = (int) PreferenceStore.getPreference("device_version", 0);
        // Devices whose stored version is at or below 30 get the full track details with every
        // toggle. Newer devices get only a short control command.
        if (version <= 30) {
            // All stored track details are read up front because both source branches pass them
            // through unchanged. Only the command word differs between cases.
            String playState = (String) PreferenceStore.getPreference("play_state", "");
            String cover = (String) PreferenceStore.getPreference("play_track_cover", "");
            String title = (String) PreferenceStore.getPreference("play_track_title", "");
            String nick = (String) PreferenceStore.getPreference("play_nick", "");
            String url = (String) PreferenceStore.getPreference("play_url", "");
            String albumId = (String) PreferenceStore.getPreference("play_album_id", "");
            int playListSize = (int) PreferenceStore.getPreference("play_list_size", 0);
            int playPosition = (int) PreferenceStore.getPreference("play_position", 0);
            int playPage = (int) PreferenceStore.getPreference("play_page", 0);
            String source = (String) PreferenceStore.getPreference("source", "");
            String sourceType = (String) PreferenceStore.getPreference("source_type", "");
            String radioType = (String) PreferenceStore.getPreference("radio_type", "");
            String provinceCode = (String) PreferenceStore.getPreference("province_code", "");
            // The default false means that, until some other code stores true, the "dlna" branch
            // below sends nothing.
            boolean dlnaServerPrepared = (boolean) PreferenceStore.getPreference("dlna_server_prepared", false);
            // An empty or missing play state sends nothing at all, whatever the source.
            if (!TextUtils.isEmpty(playState)) {
                if (playState.length() > 0) {
                    // For "dlna", a command goes out only when the DLNA server is marked prepared
                    // and at least one local track is known. Otherwise nothing is sent.
                    if (TextUtils.equals(source, "dlna")) {
                        if (dlnaServerPrepared) {
                            if (MyApplication.localTracks.size() > 0) {
                                // The command sent is the opposite of the stored state. "play"
                                // sends "pause", "pause" sends "play", and any other non-empty
                                // state, such as "stop", sends "play".
                                switch (playState) {
                                    case "play":
                                        // The dlna form passes page 0, the fixed source "dlna" and
                                        // type "track", and empty radio type and province code,
                                        // ignoring the stored values for those slots.
                                        DeviceCommands.sendXimalayaPlay("pause", cover, title, nick, url, albumId, playListSize, playPosition, 0, "dlna", "track", "", "");
                                        break;
                                    case "pause":
                                        DeviceCommands.sendXimalayaPlay("play", cover, title, nick, url, albumId, playListSize, playPosition, 0, "dlna", "track", "", "");
                                        break;
                                    default:
                                        DeviceCommands.sendXimalayaPlay("play", cover, title, nick, url, albumId, playListSize, playPosition, 0, "dlna", "track", "", "");
                                        break;
                                }
                            }
                        }
                    } else {
                        // Every source other than "dlna" lands here, including an empty source,
                        // and is sent labelled "ximalaya" with the stored page, source type, radio
                        // type and province code.
                        switch (playState) {
                            case "play":
                                DeviceCommands.sendXimalayaPlay("pause", cover, title, nick, url, albumId, playListSize, playPosition, playPage, "ximalaya", sourceType, radioType, provinceCode);
                                break;
                            case "pause":
                                DeviceCommands.sendXimalayaPlay("play", cover, title, nick, url, albumId, playListSize, playPosition, playPage, "ximalaya", sourceType, radioType, provinceCode);
                                break;
                            default:
                                DeviceCommands.sendXimalayaPlay("play", cover, title, nick, url, albumId, playListSize, playPosition, playPage, "ximalaya", sourceType, radioType, provinceCode);
                                break;
                        }
                    }
                }
            }
        } else {
            // On newer devices "play" sends "pause", while "pause" and "stop" both send "resume".
            // Any other value, including the empty default, matches no case and sends nothing.
            String playState = (String) PreferenceStore.getPreference("play_state", "");
            assert playState != null;
            switch (playState) {
                case "play":
                    sendControlCommand("pause");
                    break;
                case "pause":
                    sendControlCommand("resume");
                    break;
                case "stop":
                    sendControlCommand("resume");
                    break;
            }
        }
    }

    /**
     * Builds the JSON object {"command_type":"ximalaya","command":…,"mac":…} and sends its text as
     * bytes in the platform default charset through UdpClient. previousTrack and nextTrack use it
     * with "previous" and "next" for newer devices.
     */
    private static void sendCommand(String command) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("command_type", "ximalaya");
            jsonObject.put("command", command);
            jsonObject.put("mac", NetworkUtils.getDeviceMac());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UdpClient.sendBytes(String.valueOf(jsonObject).getBytes());
    }

    /**
     * Builds the same payload as sendCommand. togglePlayState uses it with "pause" and "resume".
     */
    private static void sendControlCommand(String command) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("command_type", "ximalaya");
            jsonObject.put("command", command);
            jsonObject.put("mac", NetworkUtils.getDeviceMac());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UdpClient.sendBytes(String.valueOf(jsonObject).getBytes());
    }

    /**
     * 播放上一首
     */
    public static void playPrevious() {
        // Moves to the previous entry of the local track list. It runs only when the DLNA server
        // is prepared and at least one local track is known.
        int playListSize = (int) PreferenceStore.getPreference("play_list_size", 0);
        // The stored position is used as a 0-based index into MyApplication.localTracks.
        int playPosition = (int) PreferenceStore.getPreference("play_position", 0);
        boolean dlnaServerPrepared = (boolean) PreferenceStore.getPreference("dlna_server_prepared", false);
        if (dlnaServerPrepared && MyApplication.localTracks.size() > 0) {
            // With fewer local tracks than the stored list size, the first track is picked, but the
            // position sent is still the stored one minus one.
            if (MyApplication.localTracks.size() < playListSize) {
                MyApplication.currentLocalTrack = MyApplication.localTracks.get(0);
                String title = MyApplication.currentLocalTrack.getTitle();
                String artist = MyApplication.currentLocalTrack.getArtist();
                String url = MyApplication.currentLocalTrack.getUrl();
                // The item's title, artist and URL fill the title, nick and URL slots, and cover
                // and album stay empty.
                DeviceCommands.sendXimalayaPlay("play", "", title, artist, url, "", MyApplication.localTracks.size(), playPosition - 1, 0, "dlna", "track", "", "");
            } else {
                // At position 0 there is no previous entry and nothing is sent. For example,
                // position 2 picks localTracks.get(1) and sends position 1.
                if (playPosition - 1 >= 0) {
                    // This branch checks only the lower bound. The stored list size being no
                    // larger than the local list is what keeps playPosition - 1 inside it.
                    MyApplication.currentLocalTrack = MyApplication.localTracks.get(playPosition - 1);
                    String title = MyApplication.currentLocalTrack.getTitle();
                    String artist = MyApplication.currentLocalTrack.getArtist();
                    String url = MyApplication.currentLocalTrack.getUrl();
                    DeviceCommands.sendXimalayaPlay("play", "", title, artist, url, "", MyApplication.localTracks.size(), playPosition - 1, 0, "dlna", "track", "", "");
                }
            }
        }
    }

    /**
     * 播放下一首
     */
    public static void playNext() {
        // Moves to the next local track under the same conditions as playPrevious.
        int playListSize = (int) PreferenceStore.getPreference("play_list_size", 0);
        int playPosition = (int) PreferenceStore.getPreference("play_position", 0);
        boolean dlnaServerPrepared = (boolean) PreferenceStore.getPreference("dlna_server_prepared", false);
        // The same two gates as playPrevious. Without a prepared DLNA server or any local tracks,
        // nothing happens.
        if (dlnaServerPrepared && MyApplication.localTracks.size() > 0) {
            Logger.d("onClick: " + MyApplication.localTracks);
            // When the local list is shorter than the stored size, the first local track is sent,
            // but with the stored position plus one. For example, 2 local tracks, a stored size of
            // 5 and position 3 send localTracks.get(0) labelled position 4, with list size 2.
            if (MyApplication.localTracks.size() < playListSize) {
                MyApplication.currentLocalTrack = MyApplication.localTracks.get(0);
                String title = MyApplication.currentLocalTrack.getTitle();
                String artist = MyApplication.currentLocalTrack.getArtist();
                String url = MyApplication.currentLocalTrack.getUrl();
                DeviceCommands.sendXimalayaPlay("play", "", title, artist, url, "", MyApplication.localTracks.size(), playPosition + 1, 0, "dlna", "track", "", "");
            } else {
                Logger.d("" + playPosition);
                // At the last entry the current track is sent again with its position unchanged.
                // For example, with list size 3, position 2 resends localTracks.get(2), while position
                // 1 sends localTracks.get(2) with position 2.
                if ((playPosition + 1) >= playListSize) {
                    MyApplication.currentLocalTrack = MyApplication.localTracks.get(playPosition);
                    String title = MyApplication.currentLocalTrack.getTitle();
                    String artist = MyApplication.currentLocalTrack.getArtist();
                    String url = MyApplication.currentLocalTrack.getUrl();
                    DeviceCommands.sendXimalayaPlay("play", "", title, artist, url, "", MyApplication.localTracks.size(), playPosition, 0, "dlna", "track", "", "");
                } else {
                    // Here playPosition + 1 is below the stored size, which is no larger than the
                    // local list, so the index stays inside localTracks.
                    MyApplication.currentLocalTrack = MyApplication.localTracks.get(playPosition + 1);
                    String title = MyApplication.currentLocalTrack.getTitle();
                    String artist = MyApplication.currentLocalTrack.getArtist();
                    String url = MyApplication.currentLocalTrack.getUrl();
                    DeviceCommands.sendXimalayaPlay("play", "", title, artist, url, "", MyApplication.localTracks.size(), playPosition + 1, 0, "dlna", "track", "", "");
                }
            }
        }
    }

    /**
     * 播放上一集
     */
    public void previousTrack() {
        // Devices at or below version 30 resolve the previous track here and receive its full
        // details. Newer devices get only a "previous" command or the local track step.
        int version = (int) PreferenceStore.getPreference("device_version", 0);
        // Every value is read before branching because both version paths and both sources use
        // some of them. playPosition, source and sourceType are final so the album request
        // callback can capture them.
        int playListSize = (int) PreferenceStore.getPreference("play_list_size", 0);
        String albumId = (String) PreferenceStore.getPreference("play_album_id", "");
        final int playPosition = (int) PreferenceStore.getPreference("play_position", 0);
        final String source = (String) PreferenceStore.getPreference("source", "");
        final String sourceType = (String) PreferenceStore.getPreference("source_type", "");
        String radioType = (String) PreferenceStore.getPreference("radio_type", "");
        String provinceCode = (String) PreferenceStore.getPreference("province_code", "");
        boolean dlnaServerPrepared = (boolean) PreferenceStore.getPreference("dlna_server_prepared", false);
        // The version gate here matches togglePlayState, so a device with no stored version also
        // takes this path.
        if (version <= 30) {
            // For a non-empty source type other than "radio", radio type and province code are
            // blanked, so a non-radio track never carries stale radio details. An empty source
            // type leaves them as stored.
            if (!TextUtils.isEmpty(sourceType)) {
                if (!TextUtils.equals(sourceType, "radio")) {
                    provinceCode = "";
                    radioType = "";
                }
            }
            if (!TextUtils.isEmpty(source)) {
                switch (source) {
                    case "ximalaya":
                        this.playListSize = (int) PreferenceStore.getPreference("play_list_size", 0);
                        // The stored position minus one is the 1-based album position of the
                        // previous track. For example, stored 6 targets album position 5.
                        final int position = playPosition - 1;
                        // A target of 0 or below sends nothing, so calling this at stored position
                        // 1 or lower has no effect.
                        if (position > 0) {
                            if (position > 0) {
                                // Page for the target position: up to 20 gives page 1, 40 gives 40
                                // / 20 = 2, and 45 gives 45 / 20 + 1 = 3. The inner check repeats
                                // the outer one, so this branch runs for every position that
                                // reaches it.
                                if (position <= pageSize) {
                                    currentPage = 1;
                                } else {
                                    if (position % pageSize > 0) {
                                        currentPage = position / pageSize + 1;
                                    } else {
                                        currentPage = position / pageSize;
                                    }
                                }
                            }
                            // Requests the album page in ascending order, so a position and its
                            // page and index agree with the album's running order.
                            Map<String, String> params = new HashMap<>();
                            params.put("album_id", albumId);
                            params.put("sort", "asc");
                            params.put("page", currentPage + "");
                            // These copies are needed because radioType and provinceCode may be
                            // reassigned above, and the callback can only capture effectively
                            // final locals.
                            String finalRadioType = radioType;
                            String finalProvinceCode = provinceCode;
                            // The request is asynchronous. The device command is sent later from
                            // onSuccess, and previousTrack returns before that.
                            CommonRequest.getTracks(params, new IDataCallBack() {
                                @Override
                                public void onSuccess(Object o) {
                                    loadTrack((TrackList) o);
                                }

                                // On failure nothing is sent, and currentPage keeps the page
                                // computed for this call.
                                @Override
                                public void onError(int code, String message) {

                                }

                                // Picks the track inside the fetched page and sends it. This reads
                                // the instance fields tracks and currentPage, which a later call
                                // may have changed by the time this runs.
                                public void loadTrack(TrackList trackList) {
                                    tracks = trackList.getTracks();
                                    int currentIndex;
                                    // Index within the page. Up to 20 it is position - 1, for
                                    // example 5 gives 4. Above 20 both branches give (position -
                                    // 1) % 20, for example 40 gives 19 and 45 gives 4.
                                    if (position <= pageSize) {
                                        currentIndex = position - 1;
                                    } else {
                                        if (position % pageSize == 0) {
                                            currentIndex = (position - 1) % pageSize;
                                        } else {
                                            currentIndex = (position - 1) % pageSize;
                                        }
                                    }
                                    Track track = (Track) tracks.get(currentIndex);
                                    String coverUrl = null;
                                    String playUrl = null;
                                    // Takes the first non-null cover in the order large, middle,
                                    // small. If all three are null, coverUrl stays null and type
                                    // stays null.
                                    if (track.getCoverUrlLarge() != null) {
                                        coverUrl = track.getCoverUrlLarge();
                                    } else if (track.getCoverUrlMiddle() != null) {
                                        coverUrl = track.getCoverUrlMiddle();
                                    } else if (track.getCoverUrlSmall() != null) {
                                        coverUrl = track.getCoverUrlSmall();
                                    }
                                    // type is the last three characters of a non-empty cover URL.
                                    // Only when it equals "jpg" is the cover passed on; otherwise
                                    // null goes in the cover slot.
                                    String type = null;
                                    if (coverUrl != null) {
                                        if (coverUrl.length() != 0) {
                                            type = coverUrl.substring(coverUrl.length() - 3, coverUrl.length());
                                        }
                                    }
                                    // Takes the first non-null play URL in the order 64 m4a, 24
                                    // m4a, 64, 32. If all are null, null is sent as the URL.
                                    if (track.getPlayUrl64M4a() != null) {
                                        playUrl = track.getPlayUrl64M4a();
                                    } else if (track.getPlayUrl24M4a() != null) {
                                        playUrl = track.getPlayUrl24M4a();
                                    } else if (track.getPlayUrl64() != null) {
                                        playUrl = track.getPlayUrl64();
                                    } else if (track.getPlayUrl32() != null) {
                                        playUrl = track.getPlayUrl32();
                                    }
                                    // The list size sent is the album's track count, and the page
                                    // is the one computed before the request.
                                    DeviceCommands.sendXimalayaPlay("play", TextUtils.equals(type, "jpg") ? coverUrl : null, track.getTrackTitle(), track.getAnnouncer().getNickname(), playUrl, String.valueOf(track.getAlbum().getAlbumId()), trackList.getTotalCount(), position, currentPage, "ximalaya", sourceType, finalRadioType, finalProvinceCode);
                                }
                            });
                        }
                        // Also reached when the target position is 0 or below, in which case the
                        // ximalaya case sends nothing.
                        break;
                    case "dlna":
                        // Uses the same track selection as playPrevious, based on the stored
                        // position.
                        if (dlnaServerPrepared) {
                            if (MyApplication.localTracks.size() > 0) {
                                if (MyApplication.localTracks.size() < playListSize) {
                                    MyApplication.currentLocalTrack = MyApplication.localTracks.get(0);
                                    String title = MyApplication.currentLocalTrack.getTitle();
                                    String artist = MyApplication.currentLocalTrack.getArtist();
                                    String url = MyApplication.currentLocalTrack.getUrl();
                                    DeviceCommands.sendXimalayaPlay("play", "", title, artist, url, "", MyApplication.localTracks.size(), playPosition - 1, 0, "dlna", "track", "", "");
                                } else if (playPosition - 1 >= 0) {
                                    MyApplication.currentLocalTrack = MyApplication.localTracks.get(playPosition - 1);
                                    String title = MyApplication.currentLocalTrack.getTitle();
                                    String artist = MyApplication.currentLocalTrack.getArtist();
                                    String url = MyApplication.currentLocalTrack.getUrl();
                                    DeviceCommands.sendXimalayaPlay("play", "", title, artist, url, "", MyApplication.localTracks.size(), playPosition - 1, 0, "dlna", "track", "", "");
                                }
                            }
                        }
                        break;
                }
            }
        } else {
            // Newer devices work out the previous album track themselves from the "previous"
            // command. The dlna case still resolves the local track here, with the same checks as
            // the older path.
            if (!TextUtils.isEmpty(source)) {
                switch (source) {
                    case "ximalaya":
                        sendCommand("previous");
                        break;
                    case "dlna":
                        if (dlnaServerPrepared) {
                            if (MyApplication.localTracks.size() > 0) {
                                if (MyApplication.localTracks.size() < playListSize) {
                                    MyApplication.currentLocalTrack = MyApplication.localTracks.get(0);
                                    String title = MyApplication.currentLocalTrack.getTitle();
                                    String artist = MyApplication.currentLocalTrack.getArtist();
                                    String url = MyApplication.currentLocalTrack.getUrl();
                                    DeviceCommands.sendXimalayaPlay("play", "", title, artist, url, "", MyApplication.localTracks.size(), playPosition - 1, 0, "dlna", "track", "", "");
                                } else if (playPosition - 1 >= 0) {
                                    MyApplication.currentLocalTrack = MyApplication.localTracks.get(playPosition - 1);
                                    String title = MyApplication.currentLocalTrack.getTitle();
                                    String artist = MyApplication.currentLocalTrack.getArtist();
                                    String url = MyApplication.currentLocalTrack.getUrl();
                                    DeviceCommands.sendXimalayaPlay("play", "", title, artist, url, "", MyApplication.localTracks.size(), playPosition - 1, 0, "dlna", "track", "", "");
                                }
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * 播放下一集
     */
    public void nextTrack() {
        // Mirrors previousTrack with the position moved forward. Only the older ximalaya path
        // checks the target against the stored album size.
        final int version = (int) PreferenceStore.getPreference("device_version", 0);
        int playListSize = (int) PreferenceStore.getPreference("play_list_size", 0);
        String albumId = (String) PreferenceStore.getPreference("play_album_id", "");
        final int playPosition = (int) PreferenceStore.getPreference("play_position", 0);
        final String source = (String) PreferenceStore.getPreference("source", "");
        final String sourceType = (String) PreferenceStore.getPreference("source_type", "");
        String radioType = (String) PreferenceStore.getPreference("radio_type", "");
        String provinceCode = (String) PreferenceStore.getPreference("province_code", "");
        boolean dlnaServerPrepared = (boolean) PreferenceStore.getPreference("dlna_server_prepared", false);
        // The version gate and the blanking of radio details below work as in previousTrack.
        if (version <= 30) {
            if (!TextUtils.isEmpty(sourceType)) {
                if (!TextUtils.equals(sourceType, "radio")) {
                    provinceCode = "";
                    radioType = "";
                }
            }
            if (!TextUtils.isEmpty(source)) {
                switch (source) {
                    case "ximalaya":
                        // The field is refreshed from the preference just before the upper bound
                        // check, so the check uses the current stored size.
                        this.playListSize = (int) PreferenceStore.getPreference("play_list_size", 0);
                        final int position = playPosition + 1;
                        // A target past the stored album size sends nothing. For example, with
                        // size 10, stored position 9 targets 10 and is fetched, while stored
                        // position 10 targets 11 and sends nothing.
                        if (position <= this.playListSize) {
                            // Only a positive target recomputes the page. Otherwise currentPage
                            // keeps its previous value in the request.
                            if (position > 0) {
                                // Finds the page for the 1-based next position. For example, 6
                                // and 20 give page 1, 40 gives 40 / 20 = 2, and 45 gives 45 / 20
                                // + 1 = 3.
                                if (position < pageSize) {
                                    // 位置小于每页条数时为第一页
                                    currentPage = 1;
                                    Logger.d("positions < DEFAULT_PAGE_SIZE");
                                } else if (position % pageSize == 0) {
                                    // 对pageSize求余为0则为该页最后一条，页码不加1
                                    currentPage = position / pageSize;
                                    Logger.d("position % DEFAULT_PAGE_SIZE == 0: ");
                                } else if (position % pageSize != 0) {
                                    //对pageSize求余不为0则页码加1
                                    currentPage = position / pageSize + 1;
                                    Logger.d("position % DEFAULT_PAGE_SIZE != 0: ");
                                }
                            }
                            // Same request shape as previousTrack: the album id, ascending order
                            // and the 1-based page number as text.
                            Map<String, String> params = new HashMap<>();
                            params.put("album_id", albumId);
                            params.put("sort", "asc");
                            params.put("page", currentPage + "");
                            String finalRadioType = radioType;
                            String finalProvinceCode = provinceCode;
                            // Asynchronous like previousTrack's request. The device command is
                            // sent only from onSuccess, after nextTrack has returned.
                            CommonRequest.getTracks(params, new IDataCallBack() {
                                @Override
                                public void onSuccess(Object o) {
                                    loadTrack((TrackList) o);
                                }

                                // On failure nothing is sent and currentPage drops by one. The
                                // next call with a positive target overwrites it again.
                                @Override
                                public void onError(int code, String message) {
                                    currentPage--;
                                }

                                public void loadTrack(TrackList trackList) {
                                    tracks = trackList.getTracks();
                                    // For example, position 40 requests page 2, picks index 19 and
                                    // reports 40. Position 45 picks (45 - 1) % 20 = 4 and reports
                                    // 45.
                                    int currentIndex = (position - 1) % pageSize;
                                    // Fails with an index error if the returned page holds fewer
                                    // tracks than the computed index expects.
                                    Track track = (Track) tracks.get(currentIndex);
                                    String imgUrl = null;
                                    String playUrl = null;
                                    // Same cover order and "jpg" check as in previousTrack. A
                                    // cover whose URL does not end in "jpg" is sent as null.
                                    if (track.getCoverUrlLarge() != null) {
                                        imgUrl = track.getCoverUrlLarge();
                                    } else if (track.getCoverUrlMiddle() != null) {
                                        imgUrl = track.getCoverUrlMiddle();
                                    } else if (track.getCoverUrlSmall() != null) {
                                        imgUrl = track.getCoverUrlSmall();
                                    }
                                    String type = null;
                                    if (imgUrl != null) {
                                        if (imgUrl.length() != 0) {
                                            type = imgUrl.substring(imgUrl.length() - 3, imgUrl.length());
                                        }
                                    }
                                    // Same play URL preference order as previousTrack. If no URL
                                    // is present, null is sent.
                                    if (track.getPlayUrl64M4a() != null) {
                                        playUrl = track.getPlayUrl64M4a();
                                    } else if (track.getPlayUrl24M4a() != null) {
                                        playUrl = track.getPlayUrl24M4a();
                                    } else if (track.getPlayUrl64() != null) {
                                        playUrl = track.getPlayUrl64();
                                    } else if (track.getPlayUrl32() != null) {
                                        playUrl = track.getPlayUrl32();
                                    }
                                    // The source type is always sent as "track" here, whatever was
                                    // stored, and the list size is the album's track count.
                                    DeviceCommands.sendXimalayaPlay("play", TextUtils.equals(type, "jpg") ? imgUrl : null, track.getTrackTitle(), track.getAnnouncer().getNickname(), playUrl, String.valueOf(track.getAlbum().getAlbumId()), trackList.getTotalCount(), position, currentPage, "ximalaya", "track", finalRadioType, finalProvinceCode);
                                }
                            });
                        }
                        break;
                    // This case ends the switch, so it needs no break. Unlike playNext, which
                    // resends the last track, at the end of the list it sends nothing.
                    case "dlna":
                        if (dlnaServerPrepared) {
                            if (MyApplication.localTracks.size() > 0) {
                                Logger.d("onClick: " + MyApplication.localTracks);
                                // With fewer local tracks than the stored list size, the first track
                                // is picked, as in playNext. Otherwise the track at the stored
                                // position plus one is used, and nothing is sent past the last.
                                if (MyApplication.localTracks.size() < playListSize) {
                                    MyApplication.currentLocalTrack = MyApplication.localTracks.get(0);
                                    String title = MyApplication.currentLocalTrack.getTitle();
                                    String artist = MyApplication.currentLocalTrack.getArtist();
                                    String url = MyApplication.currentLocalTrack.getUrl();
                                    DeviceCommands.sendXimalayaPlay("play", "", title, artist, url, "", MyApplication.localTracks.size(), playPosition + 1, 0, "dlna", "track", "", "");
                                } else if (playPosition + 1 < MyApplication.localTracks.size()) {
                                    MyApplication.currentLocalTrack = MyApplication.localTracks.get(playPosition + 1);
                                    String title = MyApplication.currentLocalTrack.getTitle();
                                    String artist = MyApplication.currentLocalTrack.getArtist();
                                    String url = MyApplication.currentLocalTrack.getUrl();
                                    DeviceCommands.sendXimalayaPlay("play", "", title, artist, url, "", MyApplication.localTracks.size(), playPosition + 1, 0, "dlna", "track", "", "");
                                }
                            }
                        }
                }
            }
        } else {
            // Newer devices get only the "next" command for ximalaya. An empty source sends
            // nothing on this path.
            if (!TextUtils.isEmpty(source)) {
                switch (source) {
                    case "ximalaya":
                        sendCommand("next");
                        break;
                    case "dlna":
                        // The same local track step as the older path: the first track when the
                        // local list is shorter than the stored size, otherwise the next index
                        // while it stays inside the list.
                        if (dlnaServerPrepared) {
                            if (MyApplication.localTracks.size() > 0) {
                                Logger.d("onClick: " + MyApplication.localTracks);
                                if (MyApplication.localTracks.size() < playListSize) {
                                    MyApplication.currentLocalTrack = MyApplication.localTracks.get(0);
                                    String title = MyApplication.currentLocalTrack.getTitle();
                                    String artist = MyApplication.currentLocalTrack.getArtist();
                                    String url = MyApplication.currentLocalTrack.getUrl();
                                    DeviceCommands.sendXimalayaPlay("play", "", title, artist, url, "", MyApplication.localTracks.size(), playPosition + 1, 0, "dlna", "track", "", "");
                                } else if (playPosition + 1 < MyApplication.localTracks.size()) {
                                    MyApplication.currentLocalTrack = MyApplication.localTracks.get(playPosition + 1);
                                    String title = MyApplication.currentLocalTrack.getTitle();
                                    String artist = MyApplication.currentLocalTrack.getArtist();
                                    String url = MyApplication.currentLocalTrack.getUrl();
                                    DeviceCommands.sendXimalayaPlay("play", "", title, artist, url, "", MyApplication.localTracks.size(), playPosition + 1, 0, "dlna", "track", "", "");
                                }
                            }
                        }
                        break;
                }
            }
        }
    }
}
