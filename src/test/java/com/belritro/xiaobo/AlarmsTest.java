/*
 * Runs the app's alarm screens end to end against a Speaker reached over UDP. open() seeds alarms,
 * connects, opens the alarm list and waits until the list shows them. Each test then acts through
 * the UI and checks both the alarms the Speaker now holds and the rows the list draws. The static
 * helpers read texts, drive dialogs and fake a pull to refresh. clickItem and ok always act on the
 * latest alert dialog, so they must follow the click that opened it. A new Host is made in each
 * test and closed in tearDown.
 */
package com.belritro.xiaobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belritro.xiaobo.model.AlarmSchedule;
import com.belritro.xiaobo.ui.alarm.activity.AlarmAddActivity;
import com.belritro.xiaobo.ui.ximalaya.adapter.AlarmAdapter;
import com.seltalin.omnicfgprivatelib.utils.UdpServer;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.Speaker;

/** Jobs 23 to 27: the alarms the speaker keeps, from the app's start; then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    /**
     * Stays null in tests that never call open(), which is why tearDown checks it.
     */
    private Host host;
    private Activity alarms;
    private ListView list;

    @After
    public void tearDown() throws Exception {
        if (host != null) {
            host.close();
        }
    }

    /** Gives the speaker an alarm or memo, with the "add" the app sends, before the app connects. */
    static void seed(Host host, String type, String fields) throws Exception {
        // Counts first because the datagram is handled asynchronously; the wait below needs
        // exactly one more entry than this count.
        int before = (type.equals("alarm") ? host.speaker.alarms() : host.speaker.memos()).size();
        // The fields are written as single-quoted JSON, which org.json accepts; command_type and
        // command are added on top of them.
        byte[] b = new JSONObject(fields).put("command_type", type).put("command", "add").toString()
                .getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), Speaker.DEVICE_PORT));
        }
        host.until("the seeded " + type, 5000,
                () -> (type.equals("alarm") ? host.speaker.alarms() : host.speaker.memos()).size() == before + 1);
    }

    /** The texts of a view and all under it, shown or not (rows, snackbars), one a line. */
    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // Empty TextViews add nothing, so the result has no blank lines; the recursion goes depth
        // first, in child order.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A pull down on a pull-to-refresh layout. It refreshes when its spinner's animation ends, which
     * Android marks while drawing frames; nothing draws here, so the end is marked on its children.
     */
    static void pull(Host host, ViewGroup swipe) throws Exception {
        long t = SystemClock.uptimeMillis();
        // One gesture that shares a single down time: down at y 10, then twenty moves from 50 to
        // 1000 in steps of 50, then up at 1000.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 50; y <= 1000; y += 50) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 100, 1000, 0));
        host.pump(300);
        // getDeclaredMethod on View.class finds the protected method, and setAccessible lets the
        // test call it on each child.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            end.invoke(swipe.getChildAt(i));
        }
    }

    static void clickItem(int index) {
        // In a multi-choice list each call toggles one item, so clicking the same index twice
        // unchecks it again.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click before the next step reads the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(String... seeds) throws Exception {
        host = new Host();
        for (String fields : seeds) {
            seed(host, "alarm", fields);
        }
        Activity primary = host.connect();
        primary.findViewById(R.id.button_lele_alarm).performClick();
        alarms = host.next(primary);
        list = alarms.findViewById(R.id.list_alarm);
        // Both counts must match: getCount is the adapter's size, and getChildCount is the number
        // of rows laid out, which later calls to getChildAt depend on. The total label starts with
        // 闹钟为空 only when no alarm was seeded.
        host.until("the alarm list", 10000, () -> list.getCount() == seeds.length && list.getChildCount() == seeds.length
                && text(alarms, R.id.tv_total).startsWith(seeds.length == 0 ? "闹钟为空" : "总数"));
    }

    private void refresh(int rows) throws Exception {
        pull(host, alarms.findViewById(R.id.swipe_container));
        // Passes once the adapter holds the given number of rows, waiting up to 10 s.
        host.until("the refreshed list", 10000, () -> list.getAdapter().getCount() == rows);
    }

    /** Time, label and repeat of a row as the list draws it. */
    private String row(int i) {
        // getView with no convertView builds a fresh row; trim drops the final newline and the
        // rest become bars, e.g. 6:30|晨跑|仅一次.
        return texts(list.getAdapter().getView(i, null, list)).trim().replace('\n', '|');
    }

    private String alarm(int i) throws Exception {
        JSONObject a = host.speaker.alarms().get(i);
        // Reads the Speaker's copy as time, repeat mask, delay, label and action, e.g. 7:05
        // 1010000 15 起床 1.
        return a.getString("time") + " " + a.getString("repeat") + " " + a.getString("delay") + " "
                + a.getString("label") + " " + a.getInt("action");
    }

    @Test
    public void listShowsTheSpeakersAlarmsAndPullRefreshesThem() throws Exception {
        open();
        assertTrue(ShadowToast.showedToast("还没添加闹钟"));
        // An alarm seeded after connecting appears in the list only once a pull to refresh fetches
        // it.
        seed(host, "alarm", "{'time':'6:30','repeat':'0000000','delay':'5','label':'晨跑','action':1}");
        refresh(1);
        assertEquals("6:30|晨跑|仅一次", row(0));
        assertEquals("总数：1条", text(alarms, R.id.tv_total));
    }

    @Test
    public void addSendsTheChosenTimeDaysSnoozeAndLabel() throws Exception {
        open();
        alarms.findViewById(R.id.image_alarm_add).performClick();
        Activity add = host.next(alarms);
        add.findViewById(R.id.layout_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        add.findViewById(R.id.layout_repeat).performClick();
        // Preset 3 opens the day list; in that list item 0 is Monday and item 2 is Wednesday,
        // giving mask 1010000 with Monday first.
        clickItem(3);
        clickItem(0);
        clickItem(2);
        ok();
        add.findViewById(R.id.layout_delay).performClick();
        // Delay item 2 is sent as 15, as the check below shows.
        clickItem(2);
        add.findViewById(R.id.layout_label).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("起床");
        ok();
        add.findViewById(R.id.right_title).performClick();
        // Waits for the add screen to finish, which follows the Speaker's reply.
        host.until("the add reply", 10000, add::isFinishing);
        assertTrue(ShadowToast.showedToast("添加成功"));
        assertEquals("7:05 1010000 15 起床 1", alarm(0));
        host.until("the list after the add", 10000, () -> list.getAdapter().getCount() == 1);
        assertEquals("7:05|起床|周一 周三", row(0));
    }

    @Test
    public void editChangesTheAlarmTappedKeepingWhatWasNotTouched() throws Exception {
        open("{'time':'6:30','repeat':'1111111','delay':'5','label':'晨跑','action':1}");
        // A tap opens the modify screen filled from that alarm; mask 1111111 is shown there as all
        // seven day names.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity modify = host.next(alarms);
        assertEquals("6:30|周一 周二 周三 周四 周五 周六 周日|5|晨跑",
                String.join("|", text(modify, R.id.tv_time), text(modify, R.id.tv_repeat),
                        text(modify, R.id.tv_delay_time), text(modify, R.id.tv_label)));
        modify.findViewById(R.id.layout_repeat).performClick();
        // Preset 1 is Monday to Friday, mask 1111100; time, delay, label and action must come back
        // as they were.
        clickItem(1);
        modify.findViewById(R.id.right_title).performClick();
        host.until("the change reply", 10000, modify::isFinishing);
        assertTrue(ShadowToast.showedToast("修改成功"));
        assertEquals("6:30 1111100 5 晨跑 1", alarm(0));
        refresh(1);
        assertEquals("6:30|晨跑|周一 周二 周三 周四 周五", row(0));
    }

    @Test
    public void longPressDeletesTheAlarm() throws Exception {
        open("{'time':'6:30','repeat':'1111111','delay':'5','label':'晨跑','action':1}",
                "{'time':'22:00','repeat':'0000000','delay':'10','label':'吃药','action':1}");
        // Row order is not assumed, so the row for 6:30 is located first.
        int morning = row(0).startsWith("6:30") ? 0 : 1;
        // Calls the long-click listener directly; item 0 of the menu it opens is delete.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(morning), morning, morning);
        clickItem(0);
        host.until("the delete reply", 10000, () -> ShadowToast.showedToast("已删除"));
        // The total updates with the reply, while the row itself may take up to 2 s longer to
        // leave the adapter.
        assertEquals("总数：1条", text(alarms, R.id.tv_total));
        host.until("the row collapsed and gone", 2000, () -> list.getAdapter().getCount() == 1);
        assertEquals("22:00 0000000 10 吃药 1", alarm(0));
        refresh(1);
        assertEquals("22:00|吃药|仅一次", row(0));
    }

    @Test
    public void theRowSwitchTurnsTheAlarmOffAndOn() throws Exception {
        open("{'time':'6:30','repeat':'1111100','delay':'15','label':'晨跑','action':1}");
        View toggle = list.getChildAt(0).findViewById(R.id.sw_alarm_action);
        assertTrue(((Checkable) toggle).isChecked());
        toggle.performClick();
        // The switch's click alone sends the change; the wait checks action on the Speaker's side.
        host.until("the alarm off", 10000, () -> host.speaker.alarms().get(0).optInt("action") == 0);
        assertEquals("6:30 1111100 15 晨跑 0", alarm(0));
        refresh(1);
        assertFalse(((Checkable) list.getAdapter().getView(0, null, list).findViewById(R.id.sw_alarm_action)).isChecked());
        // After the refresh, a new row view is built from the adapter instead of reusing the first
        // toggle.
        toggle = list.getAdapter().getView(0, null, list).findViewById(R.id.sw_alarm_action);
        toggle.performClick();
        host.until("the alarm on", 10000, () -> host.speaker.alarms().get(0).optInt("action") == 1);
    }

    /** The repeat presets and chosen days give their masks, and the list names each mask back. */
    @Test
    public void repeatMasksAndTheirLabelsBothWays() throws Exception {
        // No Host is used here: only dialogs and labels are checked, and this screen runs without
        // a Speaker.
        Activity add = Robolectric.buildActivity(AlarmAddActivity.class).setup().get();
        List<String> chosen = new ArrayList<>();
        for (int preset = 0; preset < 3; preset++) {
            add.findViewById(R.id.layout_repeat).performClick();
            clickItem(preset);
            // hiddenRepeat holds the mask that goes with the visible label.
            chosen.add(text(add, R.id.tv_repeat) + "=" + text(add, R.id.hiddenRepeat));
        }
        add.findViewById(R.id.layout_repeat).performClick();
        clickItem(3);
        clickItem(5);
        clickItem(6);
        // Clicking item 6 twice leaves Sunday unchecked, so the result is Tuesday and Saturday,
        // mask 0100010.
        clickItem(6);
        clickItem(1);
        ok();
        chosen.add(text(add, R.id.tv_repeat) + "=" + text(add, R.id.hiddenRepeat));
        add.findViewById(R.id.layout_repeat).performClick();
        // Reopening the day list starts with nothing chosen: confirming at once gives an empty
        // label and mask 0000000.
        clickItem(3);
        ok();
        chosen.add(text(add, R.id.tv_repeat) + "=" + text(add, R.id.hiddenRepeat));
        assertEquals("[仅一次=0000000, 周一至周五=1111100, 每天=1111111, 周二 周六=0100010, =0000000]", chosen.toString());

        List<AlarmSchedule> back = new ArrayList<>();
        for (String mask : new String[]{"0000000", "1111100", "1111111", "0100010"}) {
            AlarmSchedule a = new AlarmSchedule();
            a.setRepeat(mask);
            back.add(a);
        }
        // Checks the other direction: AlarmAdapter labels each mask, and 1111100 and 1111111 come
        // out as day names, not as the preset names.
        AlarmAdapter adapter = new AlarmAdapter(add, back);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < back.size(); i++) {
            shown.add(((TextView) adapter.getView(i, null, null).findViewById(R.id.tv_alarm_repetition)).getText().toString());
        }
        assertEquals("[仅一次, 周一 周二 周三 周四 周五, 周一 周二 周三 周四 周五 周六 周日, 周二 周六]", shown.toString());
    }

    /** A speaker that answers failure: add stays open with its snackbar, edit too, delete says so. */
    @Test
    public void aFailingSpeakerChangesNothingAndTheScreensSaySo() throws Exception {
        open("{'time':'6:30','repeat':'1111111','delay':'5','label':'晨跑','action':1}");
        // Set after open() so that seeding and connecting still succeed.
        host.speaker.fail = true;
        alarms.findViewById(R.id.image_alarm_add).performClick();
        Activity add = host.next(alarms);
        add.findViewById(R.id.right_title).performClick();
        // The snackbar text is found by searching the whole decor view.
        host.until("the add failure", 10000, () -> texts(add.getWindow().getDecorView()).contains("添加闹钟失败!"));
        assertFalse(add.isFinishing());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity modify = host.next(alarms);
        modify.findViewById(R.id.right_title).performClick();
        host.until("the change failure", 10000, () -> texts(modify.getWindow().getDecorView()).contains("修改闹钟失败!"));
        assertFalse(modify.isFinishing());
        // The latest dialog must not be left showing after the failed change.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        clickItem(0);
        host.until("the delete failure", 10000, () -> ShadowToast.showedToast("删除失败"));
        // The Speaker still holds the seeded alarm, unchanged.
        assertEquals(1, host.speaker.alarms().size());
        assertEquals("6:30 1111111 5 晨跑 1", alarm(0));
    }
}
