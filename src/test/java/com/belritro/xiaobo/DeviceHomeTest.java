/*
 * Runs the app's home screen, player and device list end to end under Robolectric, against the
 * speaker object held by Host, which records every message the app sends and answers with the
 * settings and track state that assertions read back. Each test sets speaker fields first, then
 * opens or connects through Host and acts on views through the helpers at the bottom: taps from
 * the window root, slider drags and dialog row picks. Host.until waits, under a label and a time
 * limit in ms, for a condition to hold. Message counts come from the speaker's received list, read
 * under that list's own lock.
 */
package com.belritro.xiaobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belritro.xiaobo.model.TrackSelection;
import com.belritro.xiaobo.service.CoreService;
import com.belritro.xiaobo.service.MusicServices;
import com.belritro.xiaobo.ui.main.activity.MainActivity;
import com.belritro.xiaobo.ui.main.activity.PrimaryActivity;
import com.belritro.xiaobo.ui.play.activity.PlayerActivity;
import com.belritro.xiaobo.util.PreferenceStore;
import com.belritro.xiaobo.widget.dialog.ConnectStateDialog;
import com.belritro.xiaobo.widget.playerbar.PlayerBar;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

/** Jobs 5 to 13: the speaker's home screen, its sliders and the player, against the speaker stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceHomeTest {
    /**
     * A new Host for every test; speaker fields such as swVer, netState or beacon must be set
     * before open or connect so the first exchange already uses them.
     */
    private Host host;

    @Before
    public void start() throws Exception {
        // Built before each test, so every test begins with its own speaker and a fresh app.
        host = new Host();
    }

    @After
    public void close() {
        // Runs even when a test fails, so a failed test does not leave its Host open for the next
        // one.
        host.close();
    }

    /** Job 5: the wait dialog polls system/check until the speaker answers, then the welcome toast. */
    @Test
    public void connectsToTheSpeaker() throws Exception {
        // With the speaker silent, the wait dialog cannot close, so the test can see it poll more
        // than once.
        host.speaker.silent = true;
        PrimaryActivity primary = host.open();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // Two checks show that the dialog polls again rather than sending once.
        host.until("a second check", 10000, () -> count("\"check\"") >= 2);
        host.speaker.silent = false;
        host.until("the welcome toast", 10000, () -> "已连接,欢迎使用小播".equals(ShadowToast.getTextOfLatestToast()));
        // The dialog must be gone once the welcome toast has appeared.
        assertFalse(wait.isShowing());
        // Volume and light arrive after the welcome, so they get their own wait.
        host.until("light and volume", 10000, () -> text(primary, R.id.tv_volume).equals("50%"));
        assertEquals("50%", text(primary, R.id.light_tv_light_luminance));
        assertEquals("0001", PreferenceStore.getPreference("device_type", ""));
    }

    /** Job 6: back, "断开连接": exit to the speaker, back on the list with RESULT_OK, which searches again. */
    @Test
    public void disconnectsAndReturnsToTheList() throws Exception {
        PrimaryActivity primary = host.connect();
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        // The list screen is paused and stopped, as it would be under the home screen, so the
        // restart below brings it back through its normal lifecycle.
        android.callActivityOnPause(host.main);
        android.callActivityOnStop(host.main);
        primary.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Picking the row finishes the home screen at once, but the exit message goes out later,
        // hence the wait on system/exit.
        choose("断开连接");
        assertTrue(primary.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(primary).getResultCode());
        assertEquals(MainActivity.class.getName(), shadowOf(primary).getResultIntent().getComponent().getClassName());
        assertEquals(CoreService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        host.until("system/exit", 5000, () -> count("\"exit\"") > 0);
        // Bringing the list screen back to the front is what triggers the new search.
        android.callActivityOnRestart(host.main);
        android.callActivityOnStart(host.main);
        android.callActivityOnResume(host.main);
        ListView list = host.main.findViewById(R.id.device_list);
        // Right after resuming, the list is empty and the stored address is cleared; only then
        // does the search find the speaker again.
        assertEquals(0, list.getCount());
        assertEquals("", PreferenceStore.getPreference("device_address", ""));
        host.until("the speaker listed again", 10000, () -> list.getCount() > 0);
    }

    /** Job 7: back on the list, "退出小播" (no way to cancel) stops the services and closes the app. */
    @Test
    public void exitsTheApp() throws Exception {
        // Assigned to host.main as well as to a local variable; the key press and the asserts use
        // the local.
        Activity main = host.main = Start.launch();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The exit dialog cannot be cancelled, so the only way out is one of its rows.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        choose("退出小播");
        assertTrue(main.isFinishing());
        // The services are asserted in the order they were stopped: core first, then music.
        assertEquals(CoreService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        assertEquals(MusicServices.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }

    /** Job 8: the volume slider sets the speaker's volume (0 goes as 1) and follows its reply. */
    @Test
    public void setsTheVolume() throws Exception {
        PrimaryActivity primary = host.connect();
        SeekBar volume = primary.findViewById(R.id.seekBar_volume);
        // Dragging to 0 sends 1, and the slider then moves to the 1 that the speaker reports back.
        drag(volume, 0);
        host.until("the speaker at 1", 5000, () -> host.speaker.setting("volume").optInt("volume") == 1);
        host.until("the slider at the reply", 5000, () -> volume.getProgress() == 1);
        assertEquals("1%", text(primary, R.id.tv_volume));

        // Each packet's socket is closed once sent.
        int open = new File("/proc/self/fd").list().length;
        // Forty drags send forty packets; if their sockets were not closed, the file descriptor
        // count under /proc/self/fd would grow by about that many.
        for (int i = 0; i < 40; i++) {
            drag(volume, i);
        }
        host.pump(1000);
        // Growth below 20 leaves room for descriptors that other work opens while the main looper
        // is pumped.
        assertTrue("sockets left open", new File("/proc/self/fd").list().length - open < 20);
    }

    /** Job 9: the light slider sets the brightness; the icon toggles the light off and back to 25. */
    @Test
    public void setsAndTogglesTheLight() throws Exception {
        PrimaryActivity primary = host.connect();
        // 200 is a raw slider value; the label shows it as a percentage.
        drag(primary.findViewById(R.id.seekBar_light), 200);
        host.until("the speaker at 200", 5000, () -> host.speaker.setting("light").optInt("luminance") == 200);
        assertEquals("78%", text(primary, R.id.light_tv_light_luminance));
        ImageView icon = primary.findViewById(R.id.tv_light_luminance);
        icon.performClick();
        // The icon's drawable resource, not its text, tells whether the light is off.
        host.until("the light off", 5000, () -> drawable(icon) == R.drawable.ic_primary_light_off);
        assertEquals(0, host.speaker.setting("light").optInt("luminance"));
        assertEquals("0%", text(primary, R.id.light_tv_light_luminance));
        icon.performClick();
        host.until("the light on", 5000, () -> drawable(icon) == R.drawable.ic_primary_light_on);
        // Turning the light back on restores 25, not the 200 set before it was turned off.
        assertEquals(25, host.speaker.setting("light").optInt("luminance"));
    }

    /** Job 10: the player bar shows the pushed track; play/pause toggles it; a tap opens the player. */
    @Test
    public void showsAndPausesWhatIsPlaying() throws Exception {
        PrimaryActivity primary = host.connect();
        // play waits until the speaker reports this title and the stored play state is "play".
        String title = play(primary);
        PlayerBar bar = primary.findViewById(R.id.playerBar);
        host.until("the bar", 10000, () -> bar.isShown() && text(bar, R.id.tvMusicName).equals(title));
        View spinner = bar.findViewById(R.id.play_preparing);
        ImageView button = bar.findViewById(R.id.imgPlayOrPause);
        button.performClick();
        // The spinner shows as soon as the button is clicked, before the speaker answers, and
        // hides once the new state arrives.
        assertTrue(spinner.isShown());
        host.until("paused", 10000, () -> !spinner.isShown());
        assertEquals("pause", host.speaker.track().getString("playState"));
        // A play icon on the button means the track is paused.
        assertEquals(R.drawable.bottom_player_play_unpressed, drawable(button));
        button.performClick();
        host.until("playing", 10000, () -> drawable(button) == R.drawable.bottom_player_pause_unpressed);
        // A real touch from the window root, not performClick, so that the bar's own touch
        // handling opens the player.
        tap(bar.findViewById(R.id.tvMusicName));
        assertEquals(PlayerActivity.class.getName(), shadowOf(primary).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 11, firmware 30: the app fetches the neighbouring track of a 22-track album and pushes it, to its first page's end and across it; the end disables next. */
    @Test
    public void skipsToTheNextAndPrevious() throws Exception {
        // Firmware 30 makes the app fetch the neighbouring track itself and push it to the
        // speaker.
        host.speaker.swVer = 30;
        PrimaryActivity primary = host.connect();
        // Episode 19 is started, so the first next reaches 20, the first page's last row; 21 needs
        // the second page; and 22 ends the album.
        play(primary, 1, 2, 1, 19);
        PlayerActivity player = player(primary);
        View previous = player.findViewById(R.id.appwidget_previous);
        View next = player.findViewById(R.id.appwidget_next);
        skip(next, 20);
        skip(next, 21);
        skip(next, 22);
        // After episode 22 there is no next track, so the button becomes disabled.
        host.until("next disabled at the album's end", 10000, () -> !next.isEnabled());
        // Going back from 22 to 21 and from 21 to 20 crosses the page boundary in the other
        // direction.
        skip(previous, 21);
        skip(previous, 20);
    }

    /** Job 12: releasing the progress bar seeks the speaker; the times follow its status. */
    @Test
    public void seeksWithinTheTrack() throws Exception {
        PrimaryActivity primary = host.connect();
        play(primary);
        PlayerActivity player = player(primary);
        // The drag releases at 50; the time shown follows the speaker's status, not the slider.
        drag(player.findViewById(R.id.play_percent), 50);
        // Half of the 03:00 end time is 01:30; matching only the prefix allows for the seconds
        // that pass while waiting.
        host.until("the time shown", 10000, () -> text(player, R.id.play_time).startsWith("01:3"));
        assertEquals("03:00", text(player, R.id.end_time));
    }

    /** Job 13: the play list shows the album's tracks page by page; a tap plays that one, sent with the album's size, and its row stays marked. */
    @Test
    public void picksFromThePlayQueue() throws Exception {
        PrimaryActivity primary = host.connect();
        // Starting at episode 20 puts the playing track at the first page's end.
        play(primary, 1, 2, 1, 20);
        PlayerActivity player = player(primary);
        View button = player.findViewById(R.id.img_playing_list);
        host.until("the list button", 10000, button::isShown);
        button.performClick();
        View popup = shadowOf(host.app).getLatestPopupWindow().getContentView();
        PullToRefreshListView queue = popup.findViewById(R.id.list_track);
        ListView list = queue.getRefreshableView();
        // Row 0 is the pull-to-refresh header, so position n holds episode n. The first page holds
        // 20 tracks, and pulling up loads the last 2.
        host.until("the first page", 10000, () -> Host.rows(list) == 20);
        Host.pullUp(queue);
        host.until("the second page", 10000, () -> Host.rows(list) == 22);
        // Position 21 is episode 21 in the second page.
        list.performItemClick(null, 21, 21);
        host.until("第21回", 10000, () -> title().equals("相声选段 第21回")
                && PreferenceStore.getPreference("play_position", 0).equals(21));
        // The push carries the whole album's size, 22, not the 20 rows of the first page.
        assertEquals(22, host.speaker.track().getInt("playListSize"));
        host.pump(100);
        // The 100 ms pump lets the button state settle; next stays enabled because 21 is not the
        // album's last track.
        assertTrue(player.findViewById(R.id.appwidget_next).isEnabled());
        // Three checks, 700 ms apart, show that the mark survives later status updates and never
        // moves to another row.
        for (int check = 0; check < 3; check++) {
            host.pump(700);
            for (int row = 1; row <= 22; row++) {
                // Rows 1 to 22 are checked, skipping the header at 0; only row 21 may be selected.
                assertEquals("row " + row, row == 21, ((TrackSelection) list.getItemAtPosition(row)).isSelected());
            }
        }
    }

    /** An offline speaker: the one-time dialog and the offline toast; a track it can't fetch gives the offline text. */
    @Test
    public void offlineSpeaker() throws Exception {
        // Set before connecting, so the welcome itself reports the offline state.
        host.speaker.netState = "offline";
        PrimaryActivity primary = host.connect();
        // When offline, the welcome toast carries a second line.
        assertEquals("已连接,欢迎使用小播\n但处于离线状态,无法使用网络资源", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("离线状态"));
        // pushTrack, not play, because an offline speaker never reports the track as playing.
        pushTrack(primary, 0, 0, 1, 1);
        host.until("the offline text", 10000, () -> ShadowToast.showedToast("当前设备未连接互联网\n处于离线状态\n无法使用互联网资源\n请检查网络设置"));
    }

    /** Replies carrying another device's mac count for nothing: the wait goes on until the right one answers. */
    @Test
    public void repliesWithAnotherMacAreIgnored() throws Exception {
        // Set before the screen opens, so every check reply carries this other mac from the start.
        host.speaker.replyMac = "02005E000001";
        host.open();
        // Three checks with the dialog still up show that the wrong-mac replies were ignored, not
        // taken as the answer.
        host.until("three checks", 10000, () -> count("\"check\"") >= 3);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // Clearing the field lets replies carry the right mac again, and the welcome follows.
        host.speaker.replyMac = null;
        host.until("the welcome toast", 10000, () -> ShadowToast.getTextOfLatestToast() != null);
    }

    /** A speaker that stops answering the beacon: the connect-state dialog, whose OK leaves for the list. */
    @Test
    public void lostBeaconShowsTheConnectState() throws Exception {
        PrimaryActivity primary = host.connect();
        // From here the speaker stops sending its beacon while the home screen stays open.
        host.speaker.beacon = false;
        // The first check after 20 s passes on any datagram received before; the next one finds none.
        for (int cycle = 0; cycle < 2 && !(ShadowDialog.getLatestDialog() instanceof ConnectStateDialog); cycle++) {
            // Idling 20 s runs the beacon check; pumping 6 s then lets its result and the dialog
            // arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            host.pump(6000);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConnectStateDialog && dialog.isShowing());
        // OK finishes the home screen with RESULT_OK, as the disconnect row does, and sends
        // system/exit.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(primary.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(primary).getResultCode());
        host.until("system/exit", 5000, () -> count("\"exit\"") > 0);

        // Connecting again a second later: the stopped core service checks no more, so one beacon a cycle.
        host.pump(1000);
        host.speaker.beacon = true;
        ListView list = host.main.findViewById(R.id.device_list);
        // Clicking the list's first row reconnects, and host.next moves to the screen that opens.
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.next(host.main);
        host.pump(3000);
        // The beacons counted after 3 s form the baseline for one more 20 s cycle.
        int beacons = count("\"beacon\"");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        host.pump(3000);
        // Exactly one more beacon in that cycle; any extra would come from the core service that
        // was stopped still checking.
        assertEquals(beacons + 1, count("\"beacon\""));
    }

    /** A speaker found only by its probe reply has no address: its row gives the code's toast. */
    @Test
    public void rowWithoutAddressGivesTheToast() throws Exception {
        // With announce off, the speaker never announces itself, so only the scan result below can
        // list it.
        host.speaker.announce = false;
        Activity main = host.main = Start.launch();
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        // The speaker's reply to the search probe (sequence 1): configured, found, codes 0000/0000.
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("OMNI02005e1a2b3c", "08:04:00:00:00:00", "[ESS]", -40, 2437)));
        ListView list = main.findViewById(R.id.device_list);
        // The broadcast is sent again on each poll, so the list is filled whenever the scan is
        // read.
        host.until("the speaker in the list", 10000, () -> {
            host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            return list.getCount() > 0;
        });
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("无法获取设备IP地址\n请将设备重新配网或重新搜索设备", ShadowToast.getTextOfLatestToast());
        // The toast is the only outcome; no activity is started.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    /** Firmware 30: MusicServices polls the speaker and pushes the album's next track when one ends, the main thread going on meanwhile; also at a page's end. */
    @Test
    public void oldFirmwareAdvancesToTheNextTrack() throws Exception {
        // Firmware 30 with 10 s tracks: MusicServices polls the speaker and pushes the next track
        // when the current one ends.
        host.speaker.swVer = 30;
        host.speaker.trackSeconds = 10;
        PrimaryActivity primary = host.connect();
        play(primary);
        long slowest = 0;
        // Steps of 100 ms for up to 20 s, stopping once the next track's title appears.
        for (long t = 0; t < 20000 && !title().equals("海浪"); t += 100) {
            long start = System.currentTimeMillis();
            // Each pump's wall-clock time is measured; a long pump means the polling held up the
            // main thread.
            host.pump(100);
            slowest = Math.max(slowest, System.currentTimeMillis() - start);
        }
        assertEquals("海浪", title());
        // play started position 1, so advancing gives position 2.
        assertEquals(2, host.speaker.track().getInt("playPosition"));
        assertTrue("the main thread stood still for " + slowest + " ms", slowest < 2000);
        // Episode 19 is started, so when it ends the next push is episode 20, the last row of the
        // album's first page.
        play(primary, 1, 2, 1, 19);
        host.until("the page's last track", 20000, () -> title().equals("相声选段 第20回"));
        assertEquals(20, host.speaker.track().getInt("playPosition"));
    }

    /**
     * Plays the first track of the first album under the first category's first tag.
     */
    private String play(PrimaryActivity primary) throws Exception {
        return play(primary, 0, 0, 1, 1);
    }

    /** Pushes a track as {@link #pushTrack} and waits until the speaker plays it; returns its title. */
    private String play(PrimaryActivity primary, int category, int tag, int album, int track) throws Exception {
        // Both the speaker's title and the stored play state must agree before the track counts as
        // playing.
        String title = pushTrack(primary, category, tag, album, track);
        host.until("the track playing", 10000, () -> title().equals(title) && PreferenceStore.getPreference("play_state", "").equals("play"));
        return title;
    }

    /** Taps the row of a track of an album under a category's tag (rows counted with the header), through the online audio screens. */
    private String pushTrack(PrimaryActivity primary, int category, int tag, int album, int track) throws Exception {
        // Each screen along the path is reached with host.next and loads its list asynchronously,
        // so each list is awaited before its row is clicked.
        primary.findViewById(R.id.button_online_music).performClick();
        Activity online = host.next(primary);
        GridView categories = online.findViewById(R.id.gv_category);
        host.until("the categories", 10000, () -> categories.getCount() > 0);
        categories.performItemClick(categories.getChildAt(category), category, category);
        Activity tags = host.next(online);
        ViewPager pager = tags.findViewById(R.id.pager);
        host.until("the tag tabs", 10000, () -> pager.getAdapter() != null && pager.getAdapter().getCount() > tag);
        pager.setCurrentItem(tag);
        // instantiateItem returns the fragment for the tag page, whose view holds that page's
        // album list.
        View page = ((Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, tag)).getView();
        ListView albums = ((PullToRefreshListView) page.findViewById(R.id.listView)).getRefreshableView();
        host.until("the albums", 10000, () -> albums.getCount() > album);
        // getChildAt uses the same index as the position, which works while the list shows its
        // first rows.
        albums.performItemClick(albums.getChildAt(album), album, album);
        Activity tracks = host.next(tags);
        ListView list = ((PullToRefreshListView) tracks.findViewById(R.id.listView)).getRefreshableView();
        host.until("the tracks", 10000, () -> list.getCount() > track);
        list.performItemClick(list.getChildAt(track), track, track);
        // The title is read through the adapter at the same position, so callers can compare it
        // with the speaker's playTrackTitle.
        return ((Track) list.getItemAtPosition(track)).getTrackTitle();
    }

    /** Taps the player's button once it is enabled; the speaker plays that episode, sent with the album's size. */
    private void skip(View button, int episode) throws Exception {
        // The button is disabled while a previous push is under way, so the click waits until it
        // is enabled again.
        host.until("the button enabled", 10000, button::isEnabled);
        button.performClick();
        // Both the speaker's title and the stored play_position must reach the episode, so the
        // app's own state moved along too.
        host.until("第" + episode + "回", 10000, () -> title().equals("相声选段 第" + episode + "回")
                && PreferenceStore.getPreference("play_position", 0).equals(episode));
        // Every skip sends the album's full size, 22, even while only one page has been loaded.
        assertEquals(22, host.speaker.track().getInt("playListSize"));
    }

    /** Opens the player from the home screen's player bar. */
    private PlayerActivity player(PrimaryActivity primary) throws Exception {
        PlayerBar bar = primary.findViewById(R.id.playerBar);
        host.until("the bar", 10000, bar::isShown);
        tap(bar.findViewById(R.id.tvMusicName));
        // host.next returns the activity that the tap started.
        return host.next(primary);
    }

    /**
     * Reads the title the speaker is playing now; a missing field fails the test as an
     * AssertionError, so callers, including condition lambdas, need not handle the checked
     * exception.
     */
    private String title() {
        try {
            return host.speaker.track().getString("playTrackTitle");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** A finger's tap on the view, from the window down, so that whatever takes touches on the way gets it. */
    private static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The tap lands at the centre of the view in window coordinates, which the root view's
        // dispatch expects.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        // Down at time 0 and up at time 10 make a short tap rather than a long press.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // On release, the view posts its click to the main looper, so idling runs the click before
        // the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's drag of the slider to a value, released there. */
    private static void drag(SeekBar bar, int to) {
        // The listener is read from Robolectric's shadow, since SeekBar offers no getter for it.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        // Calling setProgress from code reports the change as not from the user, so start and stop
        // are called around it as a finger would.
        bar.setProgress(to);
        listener.onStopTrackingTouch(bar);
    }

    /** Taps the row of the bottom-sheet list dialog shown last. */
    private static void choose(String item) {
        // Searches the last dialog's decor view for its first ListView.
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by equals against the adapter items, so the items must be the row
            // strings themselves; if no row matches, an AssertionError names the row.
            if (item.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + item);
    }

    /**
     * Depth-first search from the view itself, returning the first view of the given type in
     * pre-order, or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Returns the resource id that the shown drawable was inflated from, so icons can be compared
     * with R.drawable ids.
     */
    private static int drawable(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Counts the received messages containing the fragment; callers pass a quoted name such as
     * "check", so only a quoted JSON value matches. The list stays locked while it is streamed.
     */
    private int count(String part) {
        synchronized (host.speaker.received) {
            return (int) host.speaker.received.stream().filter(s -> s.contains(part)).count();
        }
    }

    /**
     * Looks up the id under the window's decor view, so any view in the window can be found.
     */
    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
