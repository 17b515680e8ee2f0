/*
 * Builds a category screen that, on creation, asks a banner service and a device-config service
 * for data keyed by the IMEI and MAC stored in PreferenceStore, then wires the search field and
 * four category tiles. Banner items feed showBanner, whose taps call loadAlbum. loadAlbum fetches
 * one page of an album's tracks and opens TracksActivity with a summary built in an AlbumInfo. The
 * four static ID arrays start with defaults and are replaced by the config response; each tile
 * passes its array to BuddhismAlbumActivity when tapped. Request failures post codes to the two
 * Handlers and then defer to ToastErrorListener.showError.
 */
package com.belritro.xiaobo.ui.buddhismMusic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.belritro.xiaobo.R;
import com.belritro.xiaobo.model.BannerItem;
import com.belritro.xiaobo.model.MediaInfo;
import com.belritro.xiaobo.model.SearchResult;
import com.belritro.xiaobo.net.api.BannerApi;
import com.belritro.xiaobo.net.api.DeviceInfoApi;
import com.belritro.xiaobo.net.error.ToastErrorListener;
import com.belritro.xiaobo.util.Logger;
import com.belritro.xiaobo.util.PicassoImageLoader;
import com.belritro.xiaobo.util.PreferenceStore;
import com.belritro.xiaobo.util.RequestManager;
import com.belritro.xiaobo.util.ToastUtils;
import com.belritro.xiaobo.base.activity.BaseActivity;
import com.belritro.xiaobo.ui.ximalaya.activity.TracksActivity;
import com.belritro.xiaobo.ui.ximalaya.activity.XimalayaSearchActivity;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerClickListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuddhismActivity extends BaseActivity {

    /**
     * Views looked up in findViews; they stay null until initAll runs in onCreate.
     */
    private EditText searchEdit;
    private Banner bannerView;
    private View musicView;
    private View chantSutrasView;
    private View unscrambleView;
    private View askView;

    /**
     * Last device-config response, stored by loadAlbumConfig's listener before its fields are
     * split into the ID arrays.
     */
    private MediaInfo albumConfig;

    /**
     * Set only when a banner response has code 0 and a non-empty result, at the same moment
     * showBanner receives its items.
     */
    private SearchResult bannerResponse;

    // 佛教音乐
    public static String[] musicAlbumIds = new String[]{"203", "3958598", "296705", "377078"};
    // 念经
    public static String[] chantSutrasAlbumIds = new String[]{"207404", "231885", "2893862", "5210551"};
    /**
     * These arrays are static, so a config response received by one instance replaces the IDs for
     * every later instance and every later tile tap; an empty config field can turn an array into
     * null.
     */
    public static String[] unscrambleAlbumIds = new String[]{"3620817"};
    public static String[] askAlbumIds = new String[]{"4136314"};

    private AlbumInfo selectedAlbum;

    /**
     * Sent with every loadAlbum request; the error callback lowers it only while it is above 1, so
     * that callback never takes it below 1.
     */
    int page = 1;   // 页码，从1开始

    // banner
    private final int msgBannerSuccess = 1001;
    private final int msgBannerEmpty = 1002;
    private final int msgBannerError = 1003;
    //专辑
    private final int msgAlbumsEmpty = 1004;
    /**
     * msgAlbumsReady follows a successful replacement of the ID arrays, msgAlbumsEmpty a config
     * whose result is false, and msgAlbumsError a failed config request; msgBannerError is posted
     * by loadBanners on failure.
     */
    private final int msgAlbumsReady = 1005;
    private final int msgAlbumsError = 1006;

    /**
     * Created with the no-argument Handler constructor during field initialization, so it is tied
     * to the looper of the thread that constructs the activity; loadBanners' error listener posts
     * msgBannerError here.
     */
    private Handler bannerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    super.handleMessage(msg);
                    break;
            }

        }
    };

    /**
     * Receives the album-config outcome codes from loadAlbumConfig and is tied to the same looper
     * as bannerHandler.
     */
    private Handler albumHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Requests page `page` of the album's tracks in ascending order and, when they arrive, opens
     * TracksActivity with a summary of the album. albumId must parse as a long.
     */
    private void loadAlbum(final String albumId) {
        // The query asks for ascending order, so the first track of the returned page is the one
        // whose tags and announcer go into the summary.
        final Map<String, String> map = new HashMap<>();
        map.put("album_id", albumId);
        map.put("sort", "asc");
        map.put("page", page + "");

        // Nothing is shown while the request runs; a failure only logs and adjusts page, so a tap
        // whose request fails opens nothing.
        CommonRequest.getTracks(map, new IDataCallBack<TrackList>() {
            @Override
            public void onSuccess(TrackList trackList) {
                handleTrackList(trackList);
            }

            @Override
            public void onError(int code, String message) {
                Logger.logError("onError", "onError: " + code + "," + message);
                if (page > 1) {
                    page--;
                }
            }

            private void handleTrackList(TrackList trackList) {

                // A null or empty list opens nothing.
                if (trackList == null || trackList.getTracks().size() == 0) {
                    return;
                }

                // Album-level fields come from the TrackList itself, while tags and announcer come
                // from this first track only.
                Track track = trackList.getTracks().get(0);
                AlbumInfo albumInfo = new AlbumInfo();
                albumInfo.setAlbumId(Long.parseLong(albumId));

                // Cover preference is middle, then large, then small; with all three null the
                // summary carries a null cover URL.
                if (trackList.getCoverUrlMiddle() != null) {
                    albumInfo.setCoverUrl(trackList.getCoverUrlMiddle());
                } else if (trackList.getCoverUrlLarge() != null) {
                    albumInfo.setCoverUrl(trackList.getCoverUrlLarge());
                } else if (trackList.getCoverUrlSmall() != null) {
                    albumInfo.setCoverUrl(trackList.getCoverUrlSmall());
                } else {
                    albumInfo.setCoverUrl(null);
                }

                albumInfo.setAlbumTitle(trackList.getAlbumTitle());
                albumInfo.setTrackTags(track.getTrackTags());
                albumInfo.setTrackCount(trackList.getTotalCount());
                albumInfo.setAlbumIntro(trackList.getAlbumIntro());
                albumInfo.setAnnouncerNick(track.getAnnouncer().getNickname());
                albumInfo.setAnnouncerAvatarUrl(track.getAnnouncer().getAvatarUrl());

                // selectedAlbum holds the summary only while the intent is filled and is reset to
                // null right after startActivity, so nothing carries over between banner taps.
                selectedAlbum = albumInfo;
                // These extra keys match the ones BuddhismAlbumActivity sends, so TracksActivity
                // receives the same set from either screen.
                Intent intent = new Intent(BuddhismActivity.this, TracksActivity.class);
                intent.putExtra("album_id", selectedAlbum.getAlbumId());
                intent.putExtra("album_intro", selectedAlbum.getAlbumIntro());
                intent.putExtra("album_title", selectedAlbum.getAlbumTitle());
                intent.putExtra("include_track_count", selectedAlbum.getTrackCount());
                intent.putExtra("coverUrlMiddle", selectedAlbum.getCoverUrl());
                intent.putExtra("announcer_nick", selectedAlbum.getAnnouncerNick());
                intent.putExtra("announcer_avatar_url", selectedAlbum.getAnnouncerAvatarUrl());
                intent.putExtra("album_tags", selectedAlbum.getTrackTags());
                startActivity(intent);

                selectedAlbum = null;
            }
        });
    }

    private void showBanner(final List<BannerItem> items) {

        // Each item's image URL is added 10 times in a row: two items give 20 URLs, ten of the
        // first then ten of the second, which the position / 10 lookup in the click listener
        // relies on. An empty list gives an empty image list.
        final List<String> images = new ArrayList<>();
        if (items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                for (int j = 0; j < 10; j++) {
                    images.add(items.get(i).getImageUrl());
                }
            }
        }

        bannerView.setBannerStyle(1);
        bannerView.setImageLoader(new PicassoImageLoader());
        bannerView.setImages(images);
        bannerView.setBannerAnimation(Transformer.Default);
        bannerView.isAutoPlay(true);
        bannerView.setDelayTime(3000);
        bannerView.start();

        // The listener captures items, so each call to showBanner binds taps to the list it was
        // given.
        bannerView.setOnBannerClickListener(new OnBannerClickListener() {
            @Override
            public void OnBannerClick(int position) {
                // Each item fills 10 positions, so position / 10 is the tapped item. The album opens
                // when its tracks arrive, in loadAlbum's callback.
                Logger.logError("OnBannerClick", items.get(position / 10).getAlbumId());
                loadAlbum(items.get(position / 10).getAlbumId());
                Logger.logError("OnBannerClick", position + "");
            }
        });

    }

    /**
     * The result keeps first's runtime array type. For example, {"1","2"} and {"3"} give
     * {"1","2","3"}. Neither argument may be null.
     */
    private static <T> T[] concatArrays(T[] first, T[] second) {
        int len1 = first.length;
        int len2 = second.length;

        // copyOf returns an array of first's runtime type with len2 null slots at the end, which
        // arraycopy then fills from second.
        T[] result = Arrays.copyOf(first, len1 + len2);
        System.arraycopy(second, 0, result, len1, len2);
        return result;
    }

    /**
     * Splits a comma-separated ID list without trimming: "203,,7" gives {"203", "", "7"}, trailing
     * empty pieces are dropped by String.split, and null or empty text returns null.
     */
    private String[] splitAlbumIds(String albumIdsText) {
        if (!TextUtils.isEmpty(albumIdsText)) {
            String[] albumIds = albumIdsText.split(",");
            Logger.logError("doAlbumArray", Arrays.toString(albumIds));
            return albumIds;
        }
        return null;
    }

    /**
     * Order matters: setupListeners dereferences the views that findViews sets.
     */
    private void initAll() {
        findViews();
        setupTitle();
        setupListeners();
    }

    private void findViews() {

        searchEdit = (EditText) findViewById(R.id.edit_search);
        bannerView = (Banner) findViewById(R.id.banner);
        musicView = findViewById(R.id.view_buddhism_music);
        chantSutrasView = findViewById(R.id.view_buddhism_chant_sutras);
        unscrambleView = findViewById(R.id.view_buddhism_unscramble);
        askView = findViewById(R.id.view_buddhism_ask);

    }

    private void setupTitle() {
        titleBar.setTitle(R.string.buddhism);
    }

    private void setupListeners() {
        // A tap opens the search screen; the field's text is never read here.
        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BuddhismActivity.this, XimalayaSearchActivity.class);
                startActivity(intent);
            }
        });

        // Each tile reads its static array at tap time, so a tap before the config response sends
        // the defaults and a tap after it sends the replaced IDs, which can be null;
        // BuddhismAlbumActivity toasts and loads nothing for a null or empty array.
        musicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BuddhismActivity.this, BuddhismAlbumActivity.class);
                intent.putExtra("albumIDArray", musicAlbumIds);
                startActivity(intent);
            }
        });

        chantSutrasView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BuddhismActivity.this, BuddhismAlbumActivity.class);
                intent.putExtra("albumIDArray", chantSutrasAlbumIds);
                startActivity(intent);
            }
        });

        unscrambleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BuddhismActivity.this, BuddhismAlbumActivity.class);
                intent.putExtra("albumIDArray", unscrambleAlbumIds);
                startActivity(intent);
            }
        });

        askView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BuddhismActivity.this, BuddhismAlbumActivity.class);
                intent.putExtra("albumIDArray", askAlbumIds);
                startActivity(intent);
            }
        });
    }

    /**
     * Fetches banners for the stored device_imei and sends nothing when no IMEI is stored. A code
     * of 1 only toasts the msg. A code of 0 with a result shows the banner. Any other code
     * is ignored.
     */
    private void loadBanners() {
        String imei = (String) PreferenceStore.getPreference("device_imei", "");
        // A null preference is treated like an empty one, so no request is made.
        int imeiLen = imei != null ? imei.length() : 0;

        if (imeiLen > 0) {
            RequestManager.addRequest(BannerApi.fetchBanners(imei, new Response.Listener<SearchResult>() {
                        @Override
                        public void onResponse(SearchResult searchResult) {
                            handleBannerResponse(searchResult);
                        }

                        private void handleBannerResponse(SearchResult searchResult) {
                            // Every item's image URL is logged before the code is checked, so
                            // getItems must be non-null even for code 1.
                            for (int i = 0; i < searchResult.getItems().size(); i++) {
                                Logger.logError("URL", searchResult.getItems().get(i).getImageUrl());
                            }
                            switch (searchResult.getCode()) {
                                case 1:
                                    ToastUtils.showShortToast(BuddhismActivity.this, searchResult.getMsg());
                                    break;
                                case 0:
                                    // A code of 0 with an empty result string leaves the banner
                                    // unset; bannerResponse is only replaced together with a
                                    // showBanner call.
                                    if (searchResult.getResult().length() > 0) {
                                        bannerResponse = searchResult;
                                        showBanner(searchResult.getItems());
                                    }
                                    break;
                                default:
                                    break;
                            }

                        }
                    },
                    new ToastErrorListener(this) {
                        @Override
                        public void showError(int errCode, String extra) {
                            Logger.logError("BaseRequest", "onError");

                            // The error code is posted first, then ToastErrorListener's own
                            // showError runs with the same arguments.
                            bannerHandler.sendMessage(bannerHandler.obtainMessage(msgBannerError));

                            super.showError(errCode, extra);
                        }
                    }), this);
        }
    }

    private void loadAlbumConfig() {
        // Both IMEI and MAC must be non-empty; otherwise no request is made and the static arrays
        // keep their current values.
        String imei = (String) PreferenceStore.getPreference("device_imei", "");
        String mac = (String) PreferenceStore.getPreference("device_mac2", "");
        int imeiLen = imei != null ? imei.length() : 0;
        int macLen = mac != null ? mac.length() : 0;

        if (imeiLen > 0 && macLen > 0) {

            RequestManager.addRequest(DeviceInfoApi.fetchDeviceInfo(imei, mac, new Response.Listener<MediaInfo>() {
                @Override
                public void onResponse(MediaInfo mediaInfo) {
                    handleAlbumConfig(mediaInfo);
                }

                private void handleAlbumConfig(MediaInfo mediaInfo) {
                    // Stored even when its result is false, in which case the arrays are left
                    // unchanged.
                    albumConfig = mediaInfo;

                    if (albumConfig.getResult()) {

                        // Config fields map to categories as author to music, album to chant
                        // sutras, genre to unscramble and description to ask; each empty field
                        // makes its array null.
                        musicAlbumIds = splitAlbumIds(albumConfig.getAuthor());
                        chantSutrasAlbumIds = splitAlbumIds(albumConfig.getAlbum());
                        unscrambleAlbumIds = splitAlbumIds(albumConfig.getGenre());
                        askAlbumIds = splitAlbumIds(albumConfig.getDescription());

                        // The non-empty url check also ensures splitAlbumIds returns an array,
                        // which concatArrays needs. For example, album "207404,231885" with url
                        // "5210551" gives {"207404", "231885", "5210551"}; an empty album list
                        // means url is ignored.
                        if (albumConfig.getUrl().length() != 0 && chantSutrasAlbumIds != null
                                && chantSutrasAlbumIds.length != 0) {
                            chantSutrasAlbumIds = concatArrays(chantSutrasAlbumIds, splitAlbumIds(albumConfig.getUrl()));
                        }

                        Logger.logError("BaseRequest BUDDHISM", "MUSIC:" + Arrays.toString(musicAlbumIds));
                        Logger.logError("BaseRequest BUDDHISM", "CHANT_SUTRAS:" + Arrays.toString(chantSutrasAlbumIds));
                        Logger.logError("BaseRequest BUDDHISM", "UNSCRAMBLE:" + Arrays.toString(unscrambleAlbumIds));
                        Logger.logError("BaseRequest BUDDHISM", "ASK:" + Arrays.toString(askAlbumIds));

                        // Posted only after all four arrays are reassigned, so a receiver of
                        // msgAlbumsReady sees the new IDs.
                        albumHandler.sendMessage(albumHandler.obtainMessage(msgAlbumsReady));
                    } else {
                        Logger.logError("BaseRequest", "BUDDHISM_NO_ALBUM");
                        albumHandler.sendMessage(albumHandler.obtainMessage(msgAlbumsEmpty));
                    }
                }
            }, new ToastErrorListener(this) {
                @Override
                public void showError(int errCode, String extra) {
                    Logger.logError("BaseRequest", "onError");

                    albumHandler.sendMessage(albumHandler.obtainMessage(msgAlbumsError));

                    super.showError(errCode, extra);
                }
            }), this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view is set before the requests are queued and before initAll looks up views
        // in it.
        setContentView(R.layout.activity_buddhism);

        // Both requests are queued before initAll; showBanner uses bannerView, so the banner
        // response must be delivered after initAll has run.
        loadBanners();
        loadAlbumConfig();

        initAll();
    }

    @Override
    protected void onDestroy() {

        RequestManager.cancelDefault();

        super.onDestroy();
    }

    /**
     * Holds the summary loadAlbum copies out of a TrackList. It is an inner class, so each
     * instance keeps a reference to the activity that created it. Each getter returns what its
     * setter stored, with trackCount 0 and the strings null when unset.
     */
    public class AlbumInfo {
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
