/*
 * Drives a remote audio device from the phone: it shows volume, track progress, cover art, title
 * and previous, play and next buttons, and opens a popup playlist on demand. Incoming state
 * arrives as EventBus events on the main thread. GroupInfo events carry volume acks and
 * TrackDetail events carry playback state, and the handlers write both to the views. User actions
 * go out through DeviceCommands and PlaybackController. Values shared across screens live in
 * PreferenceStore, such as source, play_album_id, play_position, play_list_position and
 * volume_percent. The playlist either lists MyApplication.localTracks for dlna or pages through a
 * ximalaya album with CommonRequest.getTracks.
 */
package com.belritro.xiaobo.ui.play.activity;

import de.greenrobot.event.EventBus;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belritro.xiaobo.R;
import com.belritro.xiaobo.app.MyApplication;
import com.belritro.xiaobo.model.GroupInfo;
import com.belritro.xiaobo.model.TimedTask;
import com.belritro.xiaobo.model.TrackDetail;
import com.belritro.xiaobo.model.TrackSelection;
import com.belritro.xiaobo.ui.play.adapter.PlayListAdapter;
import com.belritro.xiaobo.ui.play.adapter.TrackListAdapter;
import com.belritro.xiaobo.util.CommonUtils;
import com.belritro.xiaobo.util.DeviceCommands;
import com.belritro.xiaobo.util.NetworkUtils;
import com.belritro.xiaobo.util.PlaybackController;
import com.belritro.xiaobo.util.PreferenceStore;
import com.belritro.xiaobo.util.TimeUtils;
import com.belritro.xiaobo.util.XimalayaUtils;
import com.belritro.xiaobo.widget.dialog.LoadingDialog;
import com.squareup.picasso.Picasso;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerActivity extends Activity {
    /**
     * Kept as a field so anonymous listeners, the dialog factory and Picasso get the activity
     * rather than the inner class instance that `this` would mean there.
     */
    private Context context = this;
    private TextView tvVolume;
    private ImageView imgVolume;
    private ImageView coverImageView;
    private ImageView backImageView;
    private ImageView previousImageView;
    private ImageView playImageView;
    private ImageView nextImageView;
    private ImageView playListImageView;
    private SeekBar volumeSeekBar;
    private SeekBar progressSeekBar;
    private TextView playTimeView;
    private TextView endTimeView;

    private ProgressBar preparingProgressBar;

    /**
     * Upper bound of the volume slider, set in initWorks; GroupInfo volumes and volume_percent use
     * the same 0 to 100 percent scale.
     */
    private int MAX_VOLUME = 100;
    /**
     * Time in milliseconds of the last setVolume sent while dragging; the volume listener sends
     * again only once more than 100 ms have passed since this stamp.
     */
    private long last_volume_send_stamp = 0;

    // global wifi change listener
    private GlobalWifiConnectedReceiver globalWifiReceiver = new GlobalWifiConnectedReceiver();
    /**
     * Both filters stay empty until registerReceivers adds the connectivity action to this one and
     * SSID_MODIFY to ssidFilter.
     */
    private IntentFilter globalWifiFilter = new IntentFilter();
    private SsidChangeReceiver ssidReceiver = new SsidChangeReceiver();
    private IntentFilter ssidFilter = new IntentFilter();
    /**
     * Last wifi state seen by GlobalWifiConnectedReceiver; it stays false until the first
     * connectivity broadcast, so SsidChangeReceiver cannot close the screen before then.
     */
    private boolean wifiConnected;

    /**
     * Instance used for previous and next; toggling play goes through the static
     * PlaybackController.togglePlayState instead.
     */
    private PlaybackController playController = new PlaybackController();
    private View wifiRemindBar;
    private ImageView wifiRemindImageView;
    private TextView wifiRemindTextView;
    /**
     * Holds only the most recently fetched page: each fetch replaces it with a new list before
     * appending that list to track_adapter, and the popup's dismiss listener clears it.
     */
    private List<TrackSelection> trackList = new ArrayList<>();
    /**
     * Total track count from the latest page response, sent as the list size when a ximalaya track
     * is clicked.
     */
    private int trackTotal;
    /**
     * The starting value matches none of play, pause or stop, so the first TrackDetail event
     * always counts as a state change and hides the preparing spinner.
     */
    private String current_play_state = "playerActivity";

    /**
     * Created lazily by showDialog and set back to null by dismissDialog, so the next showDialog
     * builds a fresh dialog with its listeners.
     */
    private LoadingDialog dialog;
    /**
     * Null until showPlayList first runs; each call replaces it with a new popup, and the event
     * handlers dismiss whichever one is current.
     */
    PopupWindow pop;

    // 专辑列表滑动视图
    private PullToRefreshListView track_list_view;
    /**
     * Built in loadSource only when the source is dlna, so it is null while a ximalaya list is
     * showing.
     */
    private PlayListAdapter dlna_adapter;
    private TrackListAdapter track_adapter;
    /**
     * Both list views are assigned together in showPlayList, so they are either both null (popup
     * never opened) or both set.
     */
    private PullToRefreshListView dlna_list_view;
    /**
     * Refers to MyApplication.localTracks itself, not a copy, so the dlna adapter reads whatever
     * that shared list holds.
     */
    private List<TimedTask> dlna_list;
    /**
     * Page of album tracks last requested; pull-up raises it before loadMoreTracks, and a failed
     * request lowers it again, but never below 1.
     */
    private int pageNumber;

    /**
     * bindViews must run first, because initWorks and bindListeners both dereference the view
     * fields it assigns.
     */
    private void init() {
        bindViews();
        initWorks();
        bindListeners();
    }

    /**
     * Stores page as pageNumber, which the end-of-list check and later pull-up loads read, then
     * starts loadTracks at page 1 with page as its position argument.
     */
    private void loadPage(int page) {
        pageNumber = page;
        loadTracks(1, page);
    }

    /**
     * Fetches the given page of the saved album and keeps fetching page + 1 until the adapter holds
     * at least play_position items, then scrolls there. For instance, with 20 tracks per page and
     * a saved position of 45, pages 1, 2 and 3 are requested. The chain stops early on an empty
     * page or an error. The position argument is only passed along.
     */
    private void loadTracks(int page, final int position) {
        // The album comes from preferences, not from the caller; with none saved the request goes
        // out with an empty album_id.
        String album_id = (String) PreferenceStore.getPreference("play_album_id", "");
        Map<String, String> params = new HashMap<>();
        params.put("album_id", album_id);
        params.put("sort", "asc");
        params.put("page", "" + page);
        // Read again on every chained call, so each page compares against the position saved at
        // that moment.
        final int savedPosition = (int) PreferenceStore.getPreference("play_position", 0);

        CommonRequest.getTracks(params, new IDataCallBack<TrackList>() {

            public void handleTracks(TrackList list) {
                // Stops the pull-to-refresh indicator before any early return, so it also ends on
                // an empty or null result.
                track_list_view.onRefreshComplete();
                if (null == list || list.getTracks().size() == 0) {
                    return;
                }
                // Compares pageNumber, not this call's page, with the total page count; once it
                // reaches that count the list stops offering pull-up loads.
                if (pageNumber >= list.getTotalPage()) {
                    track_list_view.setMode(PullToRefreshBase.Mode.DISABLED);
                }
                trackTotal = list.getTotalCount();

                List<Track> tracks = list.getTracks();
                // A new list for each page means addTracks receives only this page's selections,
                // which the adapter appends to what it already shows.
                trackList = new ArrayList<>();
                for (Track track : tracks) {
                    TrackSelection selection = new TrackSelection();
                    selection.setTrack(track);
                    trackList.add(selection);
                }
                track_adapter.addTracks(trackList);
                // With 20 per page and savedPosition 45, a count of 40 requests the next page,
                // while a count of 60 selects row 45.
                if (track_adapter.getCount() >= savedPosition) {
                    if (track_list_view != null) {
                        track_list_view.getRefreshableView().setSelection(savedPosition);
                    }
                } else {
                    loadTracks(page + 1, position);
                }
            }

            @Override
            public void onSuccess(TrackList list) {
                handleTracks(list);
            }

            @Override
            public void onError(int code, String message) {
                // Ends the refresh indicator on failure too; the chain stops here because no
                // further page is requested.
                track_list_view.onRefreshComplete();
                Logger.e("onError:" + " \n" + "code:" + code + ",\n" + "message" + message, new Object[0]);
                // Undoes the increment made by pull-up, so the next pull asks for the same page
                // again.
                if (pageNumber > 1) {
                    pageNumber -= 1;
                }
            }
        });
    }

    /**
     * Source and type must not be null, since a switch on a null String throws
     * NullPointerException. An unknown source or type leaves both buttons as they were. For dlna,
     * current is a zero-based track index, and both buttons stay disabled unless total equals the
     * local track count: with 5 tracks, current 0 disables previous and current 4 disables next.
     * For a ximalaya track, current is one-based, so previous needs current above 1 and next needs
     * current below total.
     */
    private void updateNavButtons(int total, int current, String source, String type) {
        switch (source) {
            case "dlna":
                // Device-reported totals are compared against the size of the local list the dlna
                // playlist is built from.
                int size = MyApplication.localTracks.size();
                if (size == total) {
                    if (current > 0) {
                        previousImageView.setEnabled(true);
                    } else {
                        previousImageView.setEnabled(false);
                    }
                    if (size - current == 1) {
                        nextImageView.setEnabled(false);
                    } else {
                        nextImageView.setEnabled(true);
                    }
                } else {
                    previousImageView.setEnabled(false);
                    nextImageView.setEnabled(false);
                }
                break;
            case "ximalaya":
                switch (type) {
                    case "track":
                        if (current > 1) {
                            previousImageView.setEnabled(true);
                        } else {
                            previousImageView.setEnabled(false);
                        }
                        if (current < total) {
                            nextImageView.setEnabled(true);
                        } else {
                            nextImageView.setEnabled(false);
                        }
                        break;
                    // A radio stream has no neighbouring items, so both buttons are turned off
                    // whatever total and current are.
                    case "radio":
                        previousImageView.setEnabled(false);
                        nextImageView.setEnabled(false);
                        break;
                }
                break;
        }
    }

    /**
     * Listeners are attached only when the dialog is first built; later calls just replace the
     * message and show it again.
     */
    private void showDialog(String message) {
        if (dialog == null) {
            dialog = LoadingDialog.create(context);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    Logger.d("onDismiss");
                }
            });
            // Back on the dialog closes the whole activity; returning false leaves the key to the
            // dialog's own handling as well.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            finish(); /* 返回键退出 */
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }
        // Always true here, since the block above creates the dialog when it was missing.
        if (dialog != null) {
            dialog.setMessage(message);
            dialog.show();
        }
    }


    /**
     * Handles the app's SSID_MODIFY broadcast: the activity finishes only when the extra "ssid" is
     * true and the last connectivity broadcast reported wifi connected. A missing extra reads as
     * false.
     */
    private class SsidChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean break_wifi = intent.getBooleanExtra("ssid", false);
            if (wifiConnected && break_wifi) {
                finish();
            }
        }
    }


    /**
     * Clears the flag on the item at the stored play_list_position and sets it on the item at
     * index, then stores index as the position for the next call. Positions are zero-based device
     * indexes for dlna and one-based track positions for ximalaya; one outside the adapter's items
     * is skipped. When the other source's list is the one showing, the popup is dismissed instead.
     */
    private void updateListSelection(String source, int index) {
        // Position written by the previous call, or 0 when none was saved; dlna treats it as an
        // index, ximalaya as one-based.
        int position = (int) PreferenceStore.getPreference("play_list_position", 0);
        boolean hasPosition = position >= 0;
        switch (source) {
            case "dlna":
                if (track_list_view != null) {
                    // loadSource hides the track list when the source is dlna, so GONE here means
                    // the dlna list is on screen.
                    if (track_list_view.getVisibility() == View.GONE) {
                        if (dlna_list_view != null) {
                            List<TimedTask> dlna_lists = dlna_adapter.getPlayList();
                            if (hasPosition && position < dlna_adapter.getCount()) {
                                dlna_lists.get(position).setFinished(false);
                            }
                            if (index >= 0 && index < dlna_adapter.getCount()) {
                                dlna_lists.get(index).setFinished(true);
                            }
                            PreferenceStore.putPreference("play_list_position", index);
                            dlna_adapter.notifyDataSetChanged();
                        }
                    } else if (track_list_view.getVisibility() == View.VISIBLE) {
                        if (pop != null) {
                            pop.dismiss();
                        }
                    }
                } else {
                    if (dlna_list_view != null) {
                        List<TimedTask> dlna_lists = dlna_adapter.getPlayList();
                        if (hasPosition && position < dlna_adapter.getCount()) {
                            dlna_lists.get(position).setFinished(false);
                        }
                        if (index >= 0 && index < dlna_adapter.getCount()) {
                            dlna_lists.get(index).setFinished(true);
                        }
                        PreferenceStore.putPreference("play_list_position", index);
                        dlna_adapter.notifyDataSetChanged();
                    } else {
                        if (pop != null) {
                            pop.dismiss();
                        }
                    }
                }
                break;
            case "ximalaya":
                if (dlna_list_view != null) {
                    // A GONE dlna list means loadSource picked ximalaya, so the track selections
                    // are the ones to update.
                    if (dlna_list_view.getVisibility() == View.GONE) {
                        if (track_list_view != null) {
                            List<TrackSelection> selections = track_adapter.getTrackList();
                            // One-based check: a stored position of 3 clears item 2, and 0 clears
                            // nothing.
                            if (position > 0 && position <= track_adapter.getCount()) {
                                selections.get(position - 1).setSelected(false);
                            }
                            if (index > 0 && index <= track_adapter.getCount()) {
                                selections.get(index - 1).setSelected(true);
                            }
                            PreferenceStore.putPreference("play_list_position", index);
                            track_adapter.notifyDataSetChanged();
                        }
                    } else if (dlna_list_view.getVisibility() == View.VISIBLE) {
                        if (pop != null) {
                            pop.dismiss();
                        }
                    }
                } else {
                    if (track_list_view != null) {
                        List<TrackSelection> selections = track_adapter.getTrackList();
                        if (position > 0 && position <= track_adapter.getCount()) {
                            selections.get(position - 1).setSelected(false);
                        }
                        if (index > 0 && index <= track_adapter.getCount()) {
                            selections.get(index - 1).setSelected(true);
                        }
                        PreferenceStore.putPreference("play_list_position", index);
                        track_adapter.notifyDataSetChanged();
                    } else {
                        if (pop != null) {
                            pop.dismiss();
                        }
                    }
                }
                break;
        }

    }

    /**
     * Only radio and track types change anything; any other type leaves the bar and labels as they
     * were.
     */
    private void updateProgressBar(String type, String elapsedTime, String endTime, int position) {
        switch (type) {
            case "radio":
                // Radio progress shows how much of the day has passed: now is divided by 86400, so
                // 43200 gives 50 on the bar's default 0 to 100 scale, and the bar is locked
                // against seeking.
                int total = 86400;
                int now = (int) TimeUtils.parseHoursMinutesSeconds(TimeUtils.currentTime());
                double percentage = ((double) now / (double) total) * (double) 100;
                progressSeekBar.setProgress((int) percentage);
                progressSeekBar.setHorizontalScrollBarEnabled(false);
                progressSeekBar.setEnabled(false);
                playTimeView.setText(TimeUtils.currentTime());
                endTimeView.setText("23:59:59");
                break;
            case "track":
                // An empty elapsed time leaves the previous progress and labels in place, so an
                // event without timing does not blank them.
                if (!TextUtils.isEmpty(elapsedTime)) {
                    progressSeekBar.setProgress(position);
                    progressSeekBar.setHorizontalScrollBarEnabled(true);
                    progressSeekBar.setEnabled(true);
                    playTimeView.setText(elapsedTime);
                    endTimeView.setText(endTime);
                }
                break;
        }
    }

    /**
     * The bar is hidden when connected, yet its icon and text are still switched, so they are
     * current when it shows again.
     */
    private void updateWifiRemind(boolean isConnected) {
        if (isConnected) {
            wifiRemindBar.setVisibility(View.GONE);
            wifiRemindImageView.setImageResource(R.drawable.wifi_icon_connected);
            wifiRemindTextView.setText(R.string.wifi_connected);
        } else {
            wifiRemindBar.setVisibility(View.VISIBLE);
            wifiRemindImageView.setImageResource(R.drawable.wifi_icon_unconnected);
            wifiRemindTextView.setText(R.string.wifi_unconnected_check_settings);
        }
    }

    private TextView titleView;

    /**
     * Looks up views in the ximalaya_player layout, so it must follow setContentView in onCreate.
     */
    private void bindViews() {
        backImageView = (ImageView) findViewById(R.id.back_btn);
        titleView = (TextView) findViewById(R.id.title);
        wifiRemindBar = findViewById(R.id.remindBar);
        wifiRemindImageView = (ImageView) findViewById(R.id.imgRemind);
        wifiRemindTextView = (TextView) findViewById(R.id.tvRemind);
        imgVolume = (ImageView) findViewById(R.id.img_volume);
        volumeSeekBar = (SeekBar) findViewById(R.id.seekBar_volume);
        tvVolume = (TextView) findViewById(R.id.tv_volume);
        coverImageView = (ImageView) findViewById(R.id.cover_large);
        playTimeView = (TextView) findViewById(R.id.play_time);
        endTimeView = (TextView) findViewById(R.id.end_time);
        progressSeekBar = (SeekBar) findViewById(R.id.play_percent);
        preparingProgressBar = (ProgressBar) findViewById(R.id.play_preparing);
        previousImageView = (ImageView) findViewById(R.id.appwidget_previous);
        playImageView = (ImageView) findViewById(R.id.imgPlayOrPause);
        nextImageView = (ImageView) findViewById(R.id.appwidget_next);
        playListImageView = (ImageView) findViewById(R.id.img_playing_list);
    }

    /**
     * Restores the volume last saved by the GroupInfo handler; both navigation buttons stay
     * disabled until the first TrackDetail event runs updateNavButtons.
     */
    private void initWorks() {
        int current = (int) PreferenceStore.getPreference("volume_percent", 0);
        tvVolume.setText(current + "%");
        volumeSeekBar.setMax(MAX_VOLUME);
        volumeSeekBar.setProgress(current);
        titleView.setText((String) PreferenceStore.getPreference("play_track_title", ""));
        previousImageView.setEnabled(false);
        nextImageView.setEnabled(false);
    }

    private void bindListeners() {
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Tapping the warning bar opens the system wifi settings.
        wifiRemindBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NetworkUtils.openWifiSettings(context);
            }
        });
        volumeSeekBar.setOnSeekBarChangeListener(VolumeSeekBarListener);
        progressSeekBar.setOnSeekBarChangeListener(ProgressSeekBarListener);
        previousImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playController.previousTrack();
            }
        });
        // Records the state from before the toggle and shows the spinner; the TrackDetail handler
        // hides it once the device reports a different state.
        playImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String play_state = (String) PreferenceStore.getPreference("play_state", "");
                preparingProgressBar.setVisibility(View.VISIBLE);
                current_play_state = play_state;
                PlaybackController.togglePlayState();
            }
        });
        nextImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playController.nextTrack();
            }
        });
        playListImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPlayList();
            }
        });
    }

    /**
     * Must be paired with unregisterReceivers, which onDestroy calls with the same receiver
     * objects.
     */
    private void registerReceivers() {
        globalWifiFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(globalWifiReceiver, globalWifiFilter);
        ssidFilter.addAction("SSID_MODIFY");
        registerReceiver(ssidReceiver, ssidFilter);
    }

    private void unregisterReceivers() {
        unregisterReceiver(globalWifiReceiver);
        unregisterReceiver(ssidReceiver);
    }

    /**
     * A slider value of 0 is shown as 1% and stored as current_volume 1, while setVolume still
     * receives 0.
     */
    private SeekBar.OnSeekBarChangeListener VolumeSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            long current_stamp = System.currentTimeMillis();
            if (progress == 0) {
                tvVolume.setText("1%");
            } else {
                tvVolume.setText(progress + "%");
            }
            // Throttles sends while dragging: moves at 0, 50 and 120 ms after a send send again
            // only at 120 ms.
            if ((current_stamp - last_volume_send_stamp) > 100) {
                last_volume_send_stamp = current_stamp;
                DeviceCommands.setVolume(progress);
            }
            if (progress == 0) {
                PreferenceStore.putPreference("current_volume", 1);
            } else {
                PreferenceStore.putPreference("current_volume", progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Sends the final slider value when the drag ends, including one the throttle may have
            // skipped.
            DeviceCommands.setVolumeAck(seekBar.getProgress());
        }
    };

    /**
     * Seeks only when a drag ends, with the bar value in the same units as the playPercent that
     * updateProgressBar writes.
     */
    private SeekBar.OnSeekBarChangeListener ProgressSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            DeviceCommands.seekAudio(seekBar.getProgress());
        }
    };


    /**
     * Nulling the dialog makes the next showDialog build a new one; finish is optional so playback
     * events can close the dialog without leaving the screen.
     */
    private void dismissDialog(boolean finish) {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        if (finish) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        Logger.d("onBackPressed");
        dismissDialog(true);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the status bar translucent on KitKat and later, the only versions that offer this
        // flag.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.ximalaya_player);
        registerReceivers();
        // The loading dialog stays up until a TrackDetail event reports an elapsed time above
        // zero.
        showDialog("");
        init();
        // Requests the current volume. A volume value is applied in onEventMainThread(GroupInfo)
        // when the ack is 1.
        DeviceCommands.sendCommand("volume", "get");
        // Registered last, so events only arrive once the views are bound and the listeners are
        // set.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        // Asks the device for its volume again when the activity returns to the foreground, so the
        // slider catches up with changes made elsewhere.
        DeviceCommands.sendCommand("volume", "get");
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations made in onCreate, receivers first and then the EventBus
        // subscription.
        unregisterReceivers();
        EventBus.getDefault().unregister(this);
        finish();
        super.onDestroy();
    }

    /**
     * Only ack 1 is handled. The volume is a percent: it moves the slider, picks the mute
     * icon at 0 and is saved as volume_percent for initWorks.
     */
    public void onEventMainThread(GroupInfo info) {
        switch (info.getAck()) {
            case 1:
                volumeSeekBar.setProgress(info.getVolume());
                tvVolume.setText(info.getVolume() + "%");
                if (info.getVolume() > 0) {
                    imgVolume.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_primary_not_mute));
                } else {
                    imgVolume.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_primary_mute));
                }
                PreferenceStore.putPreference("volume_percent", info.getVolume());
                break;
        }
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        super.overridePendingTransition(enterAnim, exitAnim);
    }

    /**
     * Events named pause, resume, next or previous change nothing on screen.
     */
    public void onEventMainThread(TrackDetail detail) {
        if (TextUtils.equals(detail.getCommand(), "pause") || TextUtils.equals(detail.getCommand(), "resume") ||
                TextUtils.equals(detail.getCommand(), "next") || TextUtils.equals(detail.getCommand(), "previous")) {
            return;
        }
        // Play shows the pause icon, pause and stop show the play icon, and any other state keeps
        // the current icon.
        switch (detail.getPlayState()) {
            case "play":
                playImageView.setImageResource(R.drawable.bottom_player_pause_unpressed);
                break;
            case "pause":
                playImageView.setImageResource(R.drawable.bottom_player_play_unpressed);
                break;
            case "stop":
                playImageView.setImageResource(R.drawable.bottom_player_play_unpressed);
                break;
        }
        // Hides the spinner shown by the play button once the reported state differs from the one
        // recorded at the click.
        if (!TextUtils.equals(current_play_state, detail.getPlayState())) {
            preparingProgressBar.setVisibility(View.GONE);
            current_play_state = detail.getPlayState();
        }
        titleView.setText(detail.getPlayTrackTitle());
        loadCover(detail.getPlayTrackCover());
        updateProgressBar(detail.getSourceType(), detail.getPlayTime(), detail.getPlayAllTime(), detail.getPlayPercent());
        // An elapsed time that parses to zero, as at the very start of a track, keeps the loading
        // dialog up.
        if (!TextUtils.isEmpty(detail.getPlayTime()) && detail.getPlayTime().length() > 0) {
            long current_value = TimeUtils.parseMinutesSeconds(detail.getPlayTime());
            if (current_value > 0) {
                dismissDialog(false);
            }
        }
        // 更新 导航栏按钮
        updateNavButtons(detail.getPlayListSize(), detail.getPlayPosition(), detail.getSource(), detail.getSourceType());
        // The list button is hidden on device versions up to 30, for radio, and whenever the
        // reported list is empty.
        if (CommonUtils.getDeviceVersion() <= 30) {
            playListImageView.setVisibility(View.GONE);
        } else if (TextUtils.equals(detail.getSourceType(), "radio")) {
            playListImageView.setVisibility(View.GONE);
        } else {
            if (detail.getPlayListSize() <= 0) {
                playListImageView.setVisibility(View.GONE);
            } else {
                playListImageView.setVisibility(View.VISIBLE);
            }
        }
        // 更新 选择列表
        switch (detail.getSourceType()) {
            case "track":
                updateListSelection(detail.getSource(), detail.getPlayPosition());
                break;
            case "radio":
                if (pop != null) {
                    pop.dismiss();
                }
                break;
            default:
                updateListSelection(detail.getSource(), detail.getPlayPosition());
                break;
        }
    }

    /**
     * An empty or null url loads the default drawable directly, so the cover never keeps a
     * previous track's image.
     */
    private void loadCover(String url) {
        if (!TextUtils.isEmpty(url)) {
            Picasso.with(context)
                    .load(url)
                    .placeholder(R.drawable.ic_play_default_bg)
                    .error(R.drawable.ic_play_default_bg)
                    .into(coverImageView);
        } else {
            Picasso.with(context)
                    .load(R.drawable.ic_play_default_bg)
                    .placeholder(R.drawable.ic_play_default_bg)
                    .error(R.drawable.ic_play_default_bg)
                    .into(coverImageView);
        }
    }

    /**
     * Refreshes wifiConnected on every broadcast it gets, but updates the warning bar only for
     * connectivity changes.
     */
    public class GlobalWifiConnectedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            wifiConnected = NetworkUtils.isWifiConnected(context);
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (wifiConnected) {
                    updateWifiRemind(wifiConnected);
                } else if (!wifiConnected) {
                    updateWifiRemind(wifiConnected);
                }
            }
        }
    }

    /**
     * Rows whose item is not a TimedTask are ignored; a play command is sent for the clicked local
     * track.
     */
    AdapterView.OnItemClickListener dlna_item_click_listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object item = parent.getAdapter().getItem(position);
            if (item instanceof TimedTask) {
                TimedTask current = (TimedTask) item;
                Logger.e("position: " + position, new Object[0]);
                // The track index sent is one less than the clicked position. The total sent is
                // the local track count.
                DeviceCommands.sendXimalayaPlay("play", "",
                        current.getTitle(),
                        current.getArtist(),
                        current.getUrl(),
                        "",
                        MyApplication.localTracks.size(),
                        position - 1,
                        0,
                        "dlna",
                        "track",
                        "",
                        "");
                // Remembers the clicked track as the current local one once the play command is
                // sent.
                MyApplication.currentLocalTrack = current;
            }
        }
    };

    /**
     * Sends the clicked album track with its raw row position, the page XimalayaUtils derives from
     * that position and the album's total count.
     */
    AdapterView.OnItemClickListener track_item_click_listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object item = parent.getAdapter().getItem(position);
            if (item instanceof TrackSelection) {
                TrackSelection current = (TrackSelection) item;
                Track track = current.getTrack();
                DeviceCommands.sendXimalayaPlay("play",
                        XimalayaUtils.getTrackCover(track),
                        track.getTrackTitle(),
                        track.getAnnouncer().getNickname(),
                        XimalayaUtils.getTrackPlayUrl(track),
                        track.getAlbum().getAlbumId() + "",
                        trackTotal,
                        position,
                        XimalayaUtils.getPageCount(position),
                        "ximalaya",
                        "track",
                        "",
                        "");
            }
        }
    };

    /**
     * Builds a new popup on every call. Views and the track adapter are wired first, then
     * loadSource chooses which of the two lists is visible and fills it.
     */
    private void showPlayList() {
        // 显示列表
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.activity_play_list, null);
        pop = new PopupWindow(contentView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        pop.setBackgroundDrawable(new ColorDrawable(0xb0000000));
        pop.setAnimationStyle(R.style.mypopwindow_anim_style);
        // The popup is anchored to the list button and slides from the bottom; being focusable
        // lets it receive the key events handled below.
        pop.showAtLocation((View) findViewById(R.id.img_playing_list), Gravity.BOTTOM, 0, 0);
        pop.setFocusable(true);
        pop.setTouchable(true);
        pop.setOutsideTouchable(true);

        dlna_list_view = (PullToRefreshListView) contentView.findViewById(R.id.list_dlna);
        dlna_list_view.setOnItemClickListener(dlna_item_click_listener);
        track_list_view = (PullToRefreshListView) contentView.findViewById(R.id.list_track);
        // Pulling past the end of the track list is the only refresh gesture; it loads the next
        // page.
        track_list_view.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        track_list_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Incremented before loadMoreTracks because that method reads pageNumber for its
                // request; its error path lowers it again.
                pageNumber++;
                loadMoreTracks();
            }
        });
        track_list_view.setOnItemClickListener(track_item_click_listener);
        // The adapter starts from trackList as it stands; later pages reach it through addTracks.
        track_adapter = new TrackListAdapter(this, trackList);
        track_list_view.setAdapter(track_adapter);
        // 加载源
        loadSource();

        // 关闭视图
        contentView.findViewById(R.id.view_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop.dismiss();
            }
        });

        // 按 Home 键关闭
        LinearLayout ll_pop = (LinearLayout) contentView.findViewById(R.id.play_list_pop_window);
        // The layout must be focusable in touch mode to receive the key events handled below.
        ll_pop.setFocusableInTouchMode(true);
        ll_pop.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Home closes the popup; returning false lets the key continue to other handlers.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_HOME:
                        pop.dismiss();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // 关闭事件
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Empties the last fetched page when the popup closes.
                if (trackList != null && trackList.size() > 0) trackList.clear();
            }
        });
    }

    /**
     * Picks the list to show from the saved source. An empty source becomes the text null, which
     * matches no case, so neither list is made visible or filled.
     */
    private void loadSource() {
        String latest_source = (String) PreferenceStore.getPreference("source", "");
        if (TextUtils.isEmpty(latest_source)) {
            latest_source = "null";
        }
        switch (latest_source) {
            case "dlna":
                track_list_view.setVisibility(View.GONE);
                dlna_list_view.setVisibility(View.VISIBLE);
                dlna_list = MyApplication.localTracks;
                dlna_adapter = new PlayListAdapter(this, dlna_list);
                dlna_list_view.setAdapter(dlna_adapter);
                // Scrolls to the saved position only if the local track there has the saved title;
                // otherwise it scrolls to the top, and a position past the end leaves the scroll
                // untouched.
                int latest_position = (int) PreferenceStore.getPreference("play_position", 0);
                if (latest_position < MyApplication.localTracks.size()) {
                    String current_title = (String) PreferenceStore.getPreference("play_track_title", "");
                    String device_title = MyApplication.localTracks.get(latest_position).getTitle();
                    if (TextUtils.equals(current_title, device_title)) {
                        if (dlna_list_view != null) {
                            dlna_list_view.getRefreshableView().setSelection(latest_position);
                        }
                    } else {
                        if (dlna_list_view != null) {
                            dlna_list_view.getRefreshableView().setSelection(0);
                        }
                    }
                }
                break;
            case "ximalaya":
                track_list_view.setVisibility(View.VISIBLE);
                dlna_list_view.setVisibility(View.GONE);
                // 获取页码
                int page = (int) PreferenceStore.getPreference("play_page", 1);
                loadPage(page);
                break;
        }
    }


    /**
     * Fetches exactly pageNumber once and appends it; unlike loadTracks it neither chains to later
     * pages nor scrolls, and errors roll pageNumber back the same way.
     */
    private void loadMoreTracks() {
        String album_id = (String) PreferenceStore.getPreference("play_album_id", "");
        Map<String, String> params = new HashMap<>();
        params.put("album_id", album_id);
        params.put("sort", "asc");
        params.put("page", "" + pageNumber);

        CommonRequest.getTracks(params, new IDataCallBack<TrackList>() {

            public void handleTracks(TrackList list) {
                track_list_view.onRefreshComplete();
                if (null == list || list.getTracks().size() == 0) {
                    return;
                }
                if (pageNumber >= list.getTotalPage()) {
                    track_list_view.setMode(PullToRefreshBase.Mode.DISABLED);
                }
                trackTotal = list.getTotalCount();

                List<Track> tracks = list.getTracks();
                trackList = new ArrayList<>();
                for (Track track : tracks) {
                    TrackSelection selection = new TrackSelection();
                    selection.setTrack(track);
                    trackList.add(selection);
                }
                track_adapter.addTracks(trackList);
            }

            @Override
            public void onSuccess(TrackList list) {
                handleTracks(list);
            }

            @Override
            public void onError(int code, String message) {
                track_list_view.onRefreshComplete();
                Logger.e("onError:" + " \n" + "code:" + code + ",\n" + "message" + message, new Object[0]);
                if (pageNumber > 1) {
                    pageNumber -= 1;
                }
            }
        });
    }
}
