/*
 * Drives the speaker's settings screens through real clicks on the connected PrimaryActivity. By
 * polling the Host's speaker object, it checks that each change reaches the speaker and that a
 * reopened screen shows what the speaker holds. Each test gets a fresh Host and connection from
 * connect(). open() clicks a tile and returns the activity the host reports as started next.
 * setting() reads one key of one setting type as the speaker holds it, and toast() asks
 * Robolectric whether a text was ever toasted. close() resets CommonRequest.error before closing
 * the host, so a network failure set by one test cannot carry into the next.
 */
package com.belritro.xiaobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belritro.xiaobo.ui.main.activity.PrimaryActivity;
import com.belritro.xiaobo.widget.button.SwitchButton;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 33 to 36: the speaker's settings screens, from the app's start against the speaker stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SpeakerSettingsTest {

    /**
     * Built anew for every test; it owns the connection and the speaker object that the assertions
     * read.
     */
    private Host host;
    private PrimaryActivity primary;

    @Before
    public void connect() throws Exception {
        host = new Host();
        // Connecting returns the main screen whose tiles open() clicks, so every test starts from
        // the same place.
        primary = host.connect();
    }

    @After
    public void close() {
        // Reset here as well as inside the test, because a failed assertion in
        // sleepMusicAlbumAndDuration would skip that test's own reset of 500.
        CommonRequest.error = 0;
        host.close();
    }

    private Activity open(int tile) throws Exception {
        // The click must come first: host.next(primary) returns the activity that primary started
        // after it.
        primary.findViewById(tile).performClick();
        return host.next(primary);
    }

    private Object setting(String type, String key) {
        // opt gives null for a missing key, so the polling lambdas call equals on the expected
        // value rather than on this result.
        return host.speaker.setting(type).opt(key);
    }

    private static boolean toast(String text) {
        // showedToast looks at every toast shown in the test, not only the latest, so a toast that
        // was already replaced still counts.
        return ShadowToast.showedToast(text);
    }

    @Test
    public void doNotDisturbFollowsTheSpeaker() throws Exception {
        Activity dnd = open(R.id.button_dnd_mode);
        SwitchButton mode = dnd.findViewById(R.id.switch_dnd_mode);
        mode.performClick();
        // The switch only sends the change, so the test waits up to 10 seconds until the speaker
        // holds dndModeAction 1.
        host.until("dnd on", 10000, () -> Integer.valueOf(1).equals(setting("dnd", "dndModeAction")));
        dnd.findViewById(R.id.start).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker gets hour 7 and minute 5, which the speaker must then hold as the zero-padded
        // text 07:05.
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.until("start 07:05", 10000, () -> "07:05".equals(setting("dnd", "dndStartTime")));
        // Finishing makes the next open() build a new screen, so whatever it shows must come from
        // the speaker and not from this screen's state.
        dnd.finish();

        // Opened again, the screen shows what the speaker holds.
        dnd = open(R.id.button_dnd_mode);
        SwitchButton again = dnd.findViewById(R.id.switch_dnd_mode);
        TextView start = dnd.findViewById(R.id.dnd_mode_start);
        host.until("the speaker's dnd", 10000, () -> again.isChecked() && start.getText().toString().equals("07:05"));
        // The end time is never changed in this test, so 09:00 is what the speaker held from the
        // start.
        assertEquals("09:00", ((TextView) dnd.findViewById(R.id.dnd_mode_end)).getText().toString());
    }

    @Test
    public void promptToneOnOffWithWaitingTextAndFailure() throws Exception {
        Activity dnd = open(R.id.button_dnd_mode);
        SwitchButton tone = dnd.findViewById(R.id.switch_prompt_tone);
        // The switch is off until the speaker's state arrives; a click before that would send the
        // opposite change.
        host.until("the speaker's tone on", 10000, tone::isChecked);
        tone.performClick();
        // The waiting dialog opens on the click itself, before any reply, so at this point it is
        // the latest dialog.
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertEquals("正在关闭提示音", String.valueOf(shadowOf(waiting).getTitle()));
        host.until("tone off", 10000, () -> Integer.valueOf(0).equals(setting("promptTone", "dndPromptToneAction")));
        host.until("the dialog closed", 10000, () -> !waiting.isShowing());
        assertFalse(tone.isChecked());

        // With fail set the speaker refuses the change: the app toasts the failure, and the held
        // value stays at the 0 set just before.
        host.speaker.fail = true;
        tone.performClick();
        host.until("the failure toast", 10000, () -> toast("设置失败！"));
        // The int 0 is boxed, so the assertion compares it with the Integer the speaker holds.
        assertEquals(0, setting("promptTone", "dndPromptToneAction"));
    }

    @Test
    public void promptToneTimesOut() throws Exception {
        Activity dnd = open(R.id.button_dnd_mode);
        SwitchButton tone = dnd.findViewById(R.id.switch_prompt_tone);
        host.until("the speaker's tone on", 10000, tone::isChecked);
        // silent keeps the speaker from answering, so only the app's own timer can end the wait.
        host.speaker.silent = true;
        tone.performClick();
        host.until("the timeout toast", 10000, () -> toast("消息超时,设置失败"));
        // The timeout must close the waiting dialog as well as toast.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The next change waits for its reply again.
        host.speaker.silent = false;
        // After a timeout a new change must still open its own waiting dialog and close it when
        // the speaker answers.
        tone.performClick();
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertEquals("正在开启提示音", String.valueOf(shadowOf(waiting).getTitle()));
        host.until("the reply", 10000, () -> !waiting.isShowing());
    }

    @Test
    public void promptVoiceFromTheAdvancedSetup() throws Exception {
        // The advanced setup is reached from a navigation entry rather than a tile, so open() is
        // not used.
        primary.findViewById(R.id.nav_advanced_setup).performClick();
        Activity settings = host.next(primary);
        RadioButton woman = settings.findViewById(R.id.rb_sex_women);
        RadioButton man = settings.findViewById(R.id.rb_sex_man);
        // The woman button becomes checked once the speaker's current voice arrives; clicking
        // before that could be overwritten.
        host.until("the speaker's voice", 10000, woman::isChecked);
        man.performClick();
        // The speaker holds prompt_tone_sex 1 after the man button is chosen.
        host.until("male voice", 10000, () -> Integer.valueOf(1).equals(setting("promptToneSex", "prompt_tone_sex")));
        assertTrue(man.isChecked());
    }

    @Test
    public void sleepMusicAlbumAndDuration() throws Exception {
        Activity sleep = open(R.id.button_sleep_music);
        TextView album = sleep.findViewById(R.id.tv_sleep_music_album);
        // The speaker holds no sleep album at first, so saving is refused at once with a toast and
        // no wait.
        host.until("the speaker's empty album", 10000, () -> album.getText().length() == 0);
        sleep.findViewById(R.id.btn_save).performClick();
        assertTrue(toast("睡前专辑不能为空,请设置！"));

        // With the network off the album list says it failed, and no longer waits.
        CommonRequest.error = 500;
        sleep.findViewById(R.id.layout_sleep_music_album).performClick();
        Activity failed = host.next(sleep);
        TextView tip = failed.findViewById(R.id.tv_remind);
        host.until("the failure", 10000, () -> tip.isShown() && tip.getText().toString().equals("获取失败"));
        // The loading view must be hidden once the failure text shows.
        assertEquals(View.GONE, failed.findViewById(R.id.loading).getVisibility());
        failed.finish();
        // Reset before reopening so that the second album screen loads normally.
        CommonRequest.error = 0;

        sleep.findViewById(R.id.layout_sleep_music_album).performClick();
        Activity albums = host.next(sleep);
        // The rows live in the ListView inside the pull-to-refresh view, which getRefreshableView
        // returns.
        ListView albumList = ((PullToRefreshListView) albums.findViewById(R.id.listView)).getRefreshableView();
        // More than three rows shows that the page has loaded; the test then picks the first
        // album.
        host.until("the sleep albums", 10000, () -> albumList.getAdapter().getCount() > 3);
        click(albumList, 0);
        Activity tracks = host.next(albums);
        ListView trackList = ((PullToRefreshListView) tracks.findViewById(R.id.listView)).getRefreshableView();
        host.until("the album's tracks", 10000, () -> trackList.getAdapter().getCount() > 3);
        // Row 1 of the album's tracks brings up a confirm dialog that names the album being set.
        click(trackList, 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("设置：\n\n助眠白噪音\t为睡前专辑？", String.valueOf(shadowOf(confirm).getMessage()));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each screen finishes after the choice; back() hands each result up the chain so that the
        // sleep screen shows the album name.
        back(tracks, albums);
        back(albums, sleep);
        assertEquals("助眠白噪音", album.getText().toString());

        sleep.findViewById(R.id.layout_sleep_music_time_length).performClick();
        // Item 3 of the duration list, which the speaker holds below as sleepMusicPlayTime 30.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        sleep.findViewById(R.id.btn_save).performClick();
        host.until("the saved toast", 10000, () -> toast("已设置：助眠白噪音 为睡眠音乐专辑"));
        // A successful save also closes the screen.
        assertTrue(sleep.isFinishing());
        JSONObject held = host.speaker.setting("sleepMusic");
        // The four fields are joined with spaces so that a failure shows all of them in one
        // message.
        assertEquals("助眠白噪音 1001 海浪 30", held.optString("sleepAlbum") + " " + held.optString("sleepAlbumId")
                + " " + held.optString("sleepMusicName") + " " + held.optString("sleepMusicPlayTime"));
    }

    private static void click(ListView list, int row) {
        // Header views take list positions, so row 0 sits at getHeaderViewsCount(); with one
        // header, row 0 would be position 1.
        int position = list.getHeaderViewsCount() + row;
        // performItemClick needs a row view; the adapter builds a fresh one, and the position
        // doubles as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Hands the result of a finished screen back to the screen that started it. */
    private void back(Activity from, Activity to) {
        // The pump lets the finish run. Robolectric does not deliver onActivityResult by itself,
        // so receiveResult replays it with the finished screen's code and intent.
        host.pump(100);
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        // A second pump runs whatever the result started before the caller asserts.
        host.pump(100);
    }
}
