/*
 * End-to-end tests of the memos kept on the speaker. Tests seed memos on the Speaker through
 * AlarmsTest.seed, connect and open the memo list. Each checks what the screens show and the memos
 * the Speaker then holds, read back as plain fields. The later tests build the add and edit
 * screens directly, without connecting. They check the input rules, the 3-second save lock, how
 * the remind modes map to the date and repeat fields, and how a failing Speaker is shown. Every
 * test makes a Host, which tearDown() closes.
 */
package com.belritro.xiaobo;

import static com.belritro.xiaobo.AlarmsTest.clickItem;
import static com.belritro.xiaobo.AlarmsTest.ok;
import static com.belritro.xiaobo.AlarmsTest.seed;
import static com.belritro.xiaobo.AlarmsTest.text;
import static com.belritro.xiaobo.AlarmsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belritro.xiaobo.model.AlarmConfig;
import com.belritro.xiaobo.ui.memo.activity.MemoAddActivity;
import com.belritro.xiaobo.ui.memo.activity.MemoModifyActivity;
import com.belritro.xiaobo.ui.memo.adapter.MemoAdapter;
import com.belritro.xiaobo.util.CommandParser;
import com.belritro.xiaobo.util.PreferenceStore;
import com.belritro.xiaobo.util.TimeUtils;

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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Jobs 28 to 32: the memos the speaker keeps, from the app's start; then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MemosTest {
    /**
     * Tomorrow in the four-two-two digit form that the memo fields carry and that the regex in the
     * first test rewrites.
     */
    private static final String TOMORROW = TimeUtils.tomorrowDate();
    /**
     * A one-time memo for tomorrow at 8:00. org.json reads the single-quoted strings just as it
     * reads double-quoted ones.
     */
    private static final String MILK = "{'type':'absolute','date':'" + TOMORROW + "','time':'8:00:00','event':'买牛奶','repeat':'00000000000'}";
    /**
     * A repeat memo with no date; the swipe test shows it as daily at 15:00.
     */
    private static final String TEA = "{'type':'repeat','date':'0000-00-00','time':'15:00:00','event':'喝茶','repeat':'00001111111'}";
    private Host host;
    private Activity memos;
    private ListView list;

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * Each call builds its own Host, so tests that skip open() create one themselves.
     */
    private void open(String... seeds) throws Exception {
        host = new Host();
        for (String fields : seeds) {
            // Seeded before connecting, so the list's first load already holds them.
            seed(host, "memo", fields);
        }
        Activity primary = host.connect();
        primary.findViewById(R.id.button_memo).performClick();
        memos = host.next(primary);
        list = memos.findViewById(R.id.list_memo);
        // With no seeds, a count of 0 is true before any reply arrives, so the empty-list toast is
        // also required. With seeds, the count alone shows the reply has come.
        host.until("the memo list", 10000, () -> list.getAdapter().getCount() == seeds.length
                && (seeds.length > 0 || ShadowToast.showedToast("还没有添加备忘哦！")));
    }

    /** Event, date (when shown), repeat and time of a row as the list draws it. */
    private static String row(ListView list, int i) {
        // A fresh view (no convertView) drawn by the adapter, whatever the ListView has laid out.
        View v = list.getAdapter().getView(i, null, list);
        StringBuilder sb = new StringBuilder();
        for (int id : new int[]{R.id.tv_memo_event, R.id.tv_memo_date, R.id.tv_memo_week, R.id.tv_memo_time}) {
            TextView t = v.findViewById(id);
            // Hidden fields are skipped. An edited repeat memo with its date hidden reads
            // "买酸奶|每天8:00提醒|8:00|", three fields instead of four.
            sb.append(t.getVisibility() == View.VISIBLE ? t.getText() + "|" : "");
        }
        return sb.toString();
    }

    private String memo(int i) throws Exception {
        // Reads the Speaker's copy, which shows what was really sent rather than what a screen
        // displays.
        JSONObject m = host.speaker.memos().get(i);
        return m.getString("type") + " " + m.getString("date") + " " + m.getString("time") + " "
                + m.getString("event") + " " + m.getString("repeat");
    }

    private static void pick(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0 as in Calendar, so (year, 0, 5) is the fifth of January and is shown
        // as -01-05.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the OK button posted before the caller reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsTheSpeakersMemosAndRefreshes() throws Exception {
        open();
        // Seeded after the list has loaded empty, so only the refresh can bring the memo in.
        seed(host, "memo", MILK);
        memos.findViewById(R.id.fab_btn_memo_refresh).performClick();
        // The refreshing text shows at once, before any reply.
        assertEquals("正在刷新...", text(memos, R.id.tv));
        host.until("the refreshed list", 10000, () -> list.getAdapter().getCount() == 1);
        // The regex moves the year, month and day groups into the form the row shows.
        assertEquals("买牛奶|" + TOMORROW.replaceFirst("(....)-(..)-(..)", "$1年$2月$3日") + "|仅一次|8:00|", row(list, 0));
    }

    @Test
    public void addByTypingSendsTheMemoAndTheListShowsIt() throws Exception {
        open();
        memos.findViewById(R.id.button_manually_add).performClick();
        Activity add = host.next(memos);
        ((EditText) add.findViewById(R.id.tv_event)).setText("买 牛奶");
        // The counter shows how many of 100 characters are left; "买 牛奶" is 4 characters, so 100 -
        // 4 = 96.
        assertEquals("96", text(add, R.id.edit_number));
        add.findViewById(R.id.tv_date).performClick();
        // Next year, so the chosen date cannot be in the past.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        pick(year, 0, 5);
        add.findViewById(R.id.tv_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        add.findViewById(R.id.btn_save).performClick();
        // The screen finishes when the Speaker replies with success.
        host.until("the add reply", 10000, add::isFinishing);
        assertTrue(ShadowToast.showedToast("添加成功"));
        // The typed space becomes a comma in what is sent, and 9:05 is sent with seconds and an
        // unpadded hour.
        assertEquals("absolute " + year + "-01-05 9:05:00 买,牛奶 00000000000", memo(0));
        host.until("the list after the add", 10000, () -> list.getAdapter().getCount() == 1);
        // The row shows the event as it was sent, comma included.
        assertEquals("买,牛奶|" + year + "年01月05日|仅一次|9:05|", row(list, 0));
    }

    @Test
    public void addByVoiceOpensTheAddScreenFilledInOrSaysItDidNotHear() throws Exception {
        open();
        memos.findViewById(R.id.button_voice_add).performClick();
        Intent asked = shadowOf(memos).getNextStartedActivity();
        // Resolves and runs the recognition screen the intent names; the test checks it finishes
        // at once.
        String name = memos.getPackageManager().resolveActivity(asked, 0).activityInfo.name;
        Activity recogniser = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                new Intent(asked)).setup().get();
        assertTrue(recogniser.isFinishing());
        // That screen's result goes back to the memo list, which must open nothing.
        shadowOf(memos).receiveResult(asked, shadowOf(recogniser).getResultCode(), shadowOf(recogniser).getResultIntent());
        assertNull(shadowOf(memos).getNextStartedActivity());

        // A recognition reply in the alarm domain with an event, date and time. The app reads it
        // from the json_res string inside content inside origin_result.
        String heard = "{'raw_text':'明天下午三点提醒我喝下午茶','results':[{'domain':'alarm','object':{'event':'喝下午茶',"
                + "'type':'absolute','date':'" + TOMORROW + "','time':'15:00:00'}}]}";
        Intent result = new Intent().putExtra("origin_result", new JSONObject().put("content",
                new JSONObject().put("json_res", new JSONObject(heard).toString())).toString());
        shadowOf(memos).receiveResult(asked, Activity.RESULT_OK, result);
        // An alarm-domain reply opens the add screen with its fields already filled in.
        Activity add = host.next(memos);
        assertEquals("喝下午茶|仅一次|" + TOMORROW + "|15:00", String.join("|", text(add, R.id.tv_event),
                text(add, R.id.tv_remind_way), text(add, R.id.tv_date), text(add, R.id.tv_time)));
        add.findViewById(R.id.btn_save).performClick();
        host.until("the add reply", 10000, add::isFinishing);
        assertEquals("absolute " + TOMORROW + " 15:00:00 喝下午茶 00000000000", memo(0));

        // The same reply in another domain must only bring up the did-not-hear dialog.
        heard = heard.replace("'alarm'", "'music'");
        // putExtra replaces the earlier origin_result on the same intent.
        result.putExtra("origin_result", new JSONObject().put("content",
                new JSONObject().put("json_res", new JSONObject(heard).toString())).toString());
        shadowOf(memos).receiveResult(asked, Activity.RESULT_OK, result);
        assertEquals("你说的啥？小播没听清~\n试试讲“提醒我三点钟喝下午茶~~”",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(memos).getNextStartedActivity());
    }

    @Test
    public void editChangesTheMemoTappedAndItsRow() throws Exception {
        open(MILK);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity modify = host.next(memos);
        assertEquals("买牛奶|仅一次|" + TOMORROW + "|8:00", String.join("|", text(modify, R.id.tv_event),
                text(modify, R.id.tv_remind_way), text(modify, R.id.tv_date), text(modify, R.id.tv_time)));
        ((EditText) modify.findViewById(R.id.tv_event)).setText("买酸奶");
        modify.findViewById(R.id.rl_remind_way).performClick();
        // Entry 1 of the remind-way choice turns the saved memo into a repeat memo with date
        // 0000-00-00 and its own repeat field.
        clickItem(1);
        modify.findViewById(R.id.btn_save).performClick();
        host.until("the change reply", 10000, modify::isFinishing);
        assertTrue(ShadowToast.showedToast("修改成功"));
        assertEquals("repeat 0000-00-00 8:00:00 买酸奶 00001111111", memo(0));
        // A repeat memo's row hides its date, so the row has three fields.
        host.until("the row replaced", 10000, () -> row(list, 0).equals("买酸奶|每天8:00提醒|8:00|"));
    }

    @Test
    public void theSwipeMenuDeletesTheMemo() throws Exception {
        open(MILK, TEA);
        // The list order is the app's, so the test looks for the row that starts with 买牛奶.
        int milk = row(list, 0).startsWith("买牛奶") ? 0 : 1;
        // Child 1 of the row is its swipe menu. Child 1 of that menu is the button pressed, and
        // the toast that follows confirms it deleted the memo.
        ViewGroup menu = (ViewGroup) ((ViewGroup) list.getChildAt(milk)).getChildAt(1);
        menu.getChildAt(1).performClick();
        host.until("the delete reply", 10000, () -> ShadowToast.showedToast("已删除"));
        // Only TEA remains, both on screen and on the Speaker.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("喝茶|每天15:00提醒|15:00|", row(list, 0));
        assertEquals("repeat 0000-00-00 15:00:00 喝茶 00001111111", memo(0));
    }

    /** What the add screen refuses to send, its 3-second lock on the save button, and a paste past 100 characters. */
    @Test
    public void addChecksTheInputBeforeSending() throws Exception {
        host = new Host();
        // Gives the directly built screens the Speaker's address without the connect flow.
        PreferenceStore.putPreference("device_address", "127.0.0.1");
        MemoAddActivity add = Robolectric.buildActivity(MemoAddActivity.class).setup().get();
        // The add screen and the edit screen both keep the 100-character cap.
        for (Activity screen : new Activity[]{add, Robolectric.buildActivity(MemoModifyActivity.class,
                new Intent().putExtra("memo", CommandParser.parseMemo(MILK))).setup().get()}) {
            EditText pasted = screen.findViewById(R.id.tv_event);
            // 98 characters, then a 5-character paste at 50: 103 would pass 100, so only 2
            // characters are kept and the cursor ends at 52.
            pasted.setText("茶".repeat(98));
            pasted.setSelection(50);
            pasted.getText().insert(50, "买牛奶买牛");
            assertEquals("茶".repeat(50) + "买牛" + "茶".repeat(48) + "|52", pasted.getText() + "|" + pasted.getSelectionStart());
        }
        EditText event = add.findViewById(R.id.tv_event);
        // Refused for its special character; this save also starts the 3-second lock.
        event.setText("买牛奶!");
        add.findViewById(R.id.btn_save).performClick();
        assertTrue(ShadowToast.showedToast("提醒内容不能包含特殊字符,请重新输入！"));
        event.setText("");
        add.findViewById(R.id.btn_save).performClick();
        // Still inside the lock, so the empty text is not even checked.
        assertNull(event.getError());
        // 3100 ms takes the screen past the 3-second lock.
        host.pump(3100);
        add.findViewById(R.id.btn_save).performClick();
        assertEquals("提醒内容不能为空！", String.valueOf(event.getError()));

        add = Robolectric.buildActivity(MemoAddActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.tv_event)).setText("买牛奶");
        add.findViewById(R.id.tv_date).performClick();
        // A past date is refused and replaced by today's.
        pick(2020, 0, 5);
        assertTrue(ShadowToast.showedToast("2020年\n已经过啦~~~"));
        assertEquals(TimeUtils.todayDate(), text(add, R.id.tv_date));
        // Today at the default time is not after now, so the time is refused.
        add.findViewById(R.id.btn_save).performClick();
        assertEquals("提醒时间不能小于等于当前时间！", String.valueOf(((TextView) add.findViewById(R.id.tv_time)).getError()));

        // A past date that arrives in the intent is refused at save.
        add = Robolectric.buildActivity(MemoAddActivity.class, new Intent().putExtra("type", "absolute")
                .putExtra("date", "2020-01-05").putExtra("time", "8:00").putExtra("event", "买牛奶")).setup().get();
        add.findViewById(R.id.btn_save).performClick();
        assertEquals("\n提醒日期不能小于当前日期！\n", String.valueOf(((TextView) add.findViewById(R.id.tv_date)).getError()));

        add = Robolectric.buildActivity(MemoAddActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.tv_event)).setText("买牛奶");
        add.findViewById(R.id.rl_remind_way).performClick();
        // Entry 2 with no weekday chosen: OK raises the warning dialog. Pressing its negative
        // button and then saving shows the text checked below.
        clickItem(2);
        ok();
        assertEquals("亲，你没有设置星期~~~\n我不知道什么时候提醒你哟~~~",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        add.findViewById(R.id.btn_save).performClick();
        host.pump(500);
        // texts() gathers all the text under the decor view, where the snackbar's message appears.
        assertTrue(texts(add.getWindow().getDecorView()).contains("您没有设置星期，小播不知道星期几提醒您呀！"));

        add = Robolectric.buildActivity(MemoAddActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.tv_event)).setText("买牛奶");
        add.findViewById(R.id.rl_remind_way).performClick();
        clickItem(4);
        ((TextView) add.findViewById(R.id.tv_date)).setText("00-00");
        add.findViewById(R.id.btn_save).performClick();
        host.pump(500);
        assertTrue(texts(add.getWindow().getDecorView()).contains("您没有设置日期，小播不知道哪天提醒您呀！"));

        add = Robolectric.buildActivity(MemoAddActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.tv_event)).setText("买牛奶");
        add.findViewById(R.id.rl_remind_way).performClick();
        clickItem(1);
        // Entry 1 and then the absolute radio: the remind way reads back as one-time, and the
        // default time is refused.
        add.findViewById(R.id.radio_button_absolute).performClick();
        add.findViewById(R.id.btn_save).performClick();
        assertEquals("仅一次|提醒时间不能小于等于当前时间！", text(add, R.id.tv_remind_way) + "|"
                + ((TextView) add.findViewById(R.id.tv_time)).getError());
        // None of the refused saves reached the Speaker: no message it received holds a memo key.
        for (String sent : host.speaker.received) {
            assertFalse(sent, sent.contains("\"memo\""));
        }
    }

    /** Each mode and the repeat radio give their date and repeat fields; the list and edit screen name each back. */
    @Test
    public void repeatFieldsAndTheirLabelsBothWays() throws Exception {
        host = new Host();
        PreferenceStore.putPreference("device_address", "127.0.0.1");
        // Modes 1 to 4 come from the remind-way choice; mode 5 uses the repeat radio instead.
        for (int mode = 1; mode < 6; mode++) {
            MemoAddActivity add = Robolectric.buildActivity(MemoAddActivity.class).setup().get();
            ((EditText) add.findViewById(R.id.tv_event)).setText("事" + mode);
            if (mode < 5) {
                add.findViewById(R.id.rl_remind_way).performClick();
                clickItem(mode);
            } else {
                add.findViewById(R.id.radio_button_repeat).performClick();
            }
            // Mode 2 needs weekdays, here entries 0 and 4. Modes 3 to 5 need a date: month index
            // 2, day 15.
            if (mode == 2) {
                clickItem(0);
                clickItem(4);
                ok();
            } else if (mode > 2) {
                add.findViewById(R.id.tv_date).performClick();
                pick(2027, 2, 15);
            }
            add.findViewById(R.id.btn_save).performClick();
            // An effectively final copy for the lambda. Each save must bring the Speaker's count
            // up to the mode number.
            int added = mode;
            host.until("memo " + mode, 5000, () -> host.speaker.memos().size() == added);
        }
        // MILK becomes memo 5. It is then edited with the repeat radio and the same date.
        seed(host, "memo", MILK);
        MemoModifyActivity modify = Robolectric.buildActivity(MemoModifyActivity.class, new Intent()
                .putExtra("memo", CommandParser.parseMemo(host.speaker.memos().get(5).toString()))).setup().get();
        modify.findViewById(R.id.radio_button_repeat).performClick();
        modify.findViewById(R.id.tv_date).performClick();
        pick(2027, 2, 15);
        modify.findViewById(R.id.btn_save).performClick();
        host.until("the change", 5000, () -> host.speaker.memos().get(5).optString("type").equals("repeat"));
        List<String> sent = new ArrayList<>();
        List<AlarmConfig> back = new ArrayList<>();
        for (JSONObject m : host.speaker.memos()) {
            sent.add(m.getString("date") + " " + m.getString("repeat"));
            // The time is forced to 8:00:00 so that every label below shows the same time.
            back.add(CommandParser.parseMemo(m.put("time", "8:00:00").toString()));
        }
        // One date and repeat pair for each memo, in order: modes 1 to 5, then the edited MILK.
        assertEquals("[0000-00-00 00001111111, 0000-00-00 00001000100, 0000-00-15 00150000000, 0000-03-15 03150000000, "
                + "0000-03-15 03150000000, 0000-03-15 03150000000]", sent.toString());
        // A seventh memo with the repeat field alone and no date still shows the same label as the
        // dated ones.
        back.add(CommandParser.parseMemo("{'type':'repeat','date':'0000-00-00','time':'8:00:00','event':'事','repeat':'03150000000'}"));
        // Built directly on the parsed list, so the labels come only from the adapter's reading of
        // each memo.
        MemoAdapter adapter = new MemoAdapter(host.app, back);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < back.size(); i++) {
            // With a null parent, each row view is inflated without any list.
            shown.add(((TextView) adapter.getView(i, null, null).findViewById(R.id.tv_memo_week)).getText().toString());
        }
        assertEquals("[每天8:00提醒, 周一 周五, 每月15日8:00提醒, 每年03月15日8:00提醒, 每年03月15日8:00提醒, 每年03月15日8:00提醒, "
                + "每年03月15日8:00提醒]", shown.toString());
        // TEA with its repeat field zeroed still opens on the edit screen with 每天 as its remind
        // way.
        AlarmConfig daily = CommandParser.parseMemo(TEA.replace("00001111111", "00000000000"));
        assertEquals("每天", text(Robolectric.buildActivity(MemoModifyActivity.class, new Intent().putExtra("memo", daily))
                .setup().get(), R.id.tv_remind_way));
    }

    /** A speaker that answers failure: add and edit stay open with their snackbar; nothing changes. */
    @Test
    public void aFailingSpeakerChangesNothingAndTheScreensSaySo() throws Exception {
        open(MILK);
        // From here on, the Speaker answers every request with failure.
        host.speaker.fail = true;
        memos.findViewById(R.id.button_manually_add).performClick();
        Activity add = host.next(memos);
        ((EditText) add.findViewById(R.id.tv_event)).setText("喝茶");
        add.findViewById(R.id.rl_remind_way).performClick();
        clickItem(1);
        add.findViewById(R.id.btn_save).performClick();
        host.until("the add failure", 10000,
                () -> texts(add.getWindow().getDecorView()).contains("添加备忘失败,请检查备忘时间是否已经过了!"));
        // A failed add keeps the screen open.
        assertFalse(add.isFinishing());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity modify = host.next(memos);
        // Saving the unchanged memo fails in the same way.
        modify.findViewById(R.id.btn_save).performClick();
        host.until("the change failure", 10000,
                () -> texts(modify.getWindow().getDecorView()).contains("添加备忘失败,请检查备忘时间是否已经过了!"));
        assertFalse(modify.isFinishing());
        // The Speaker still holds the one original memo, unchanged.
        assertEquals("absolute " + TOMORROW + " 8:00:00 买牛奶 00000000000", memo(0));
        assertEquals(1, host.speaker.memos().size());
    }
}
