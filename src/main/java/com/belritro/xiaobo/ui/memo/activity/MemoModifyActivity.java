/*
 * Lets the user edit an existing memo reminder and sends the change as a JSON "change" command
 * over UDP. onCreate reads the AlarmConfig from the launching Intent and splits its date and
 * repeat fields into cached strings. It then calls initAll to fill the views and setupListeners to
 * wire them, in that order. The mode radio group, the remind-way dialog, the weekday dialog and
 * the date and time pickers all write into the same shared text views, and save reads those views
 * back rather than a separate model. save validates the input, builds the JSON and sends it,
 * showing a loading dialog in most branches; onEventMainThread handles the reply and, on success,
 * returns the updated config to the caller and closes.
 */
package com.belritro.xiaobo.ui.memo.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.model.AlarmConfig;
import com.belritro.xiaobo.model.AlarmConfig.RepeatMode;
import com.belritro.xiaobo.model.AlarmConfig.WeekdayOption;
import com.belritro.xiaobo.util.CommonUtils;
import com.belritro.xiaobo.util.Logger;
import com.belritro.xiaobo.util.NetworkUtils;
import com.belritro.xiaobo.util.SnackbarUtils;
import com.belritro.xiaobo.util.TimeUtils;
import com.belritro.xiaobo.util.ToastUtils;
import com.belritro.xiaobo.util.UdpClient;
import com.belritro.xiaobo.base.activity.BaseActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改备忘的相关信息
 */
public class MemoModifyActivity extends BaseActivity {

    /**
     * Anchor view for every snackbar this screen shows.
     */
    private RelativeLayout layoutDetails;//详情布局
    /**
     * Holds absoluteRadio and repeatRadio; save only checks absoluteRadio to choose between the
     * "absolute" and "repeat" JSON types.
     */
    private RadioGroup modeGroup;//绝对/重复模式
    private RadioButton absoluteRadio, repeatRadio;
    private EditText eventEdit;//备忘事件
    private TextView wordCountText;//事件字数
    /**
     * Shown for once, monthly and yearly reminders and hidden for every-day and weekly ones,
     * because those send the date "0000-00-00".
     */
    private View dateLayout;//日期提醒
    /**
     * dateText holds different formats depending on the remind way: a full date for once, a
     * two-digit day for monthly, "MM-DD" for yearly; save and the date click handler both read it
     * according to remindWayText.
     */
    private TextView dateText, timeView;//日期,时间
    private View remindWayLayout;//提醒方式
    /**
     * Its text is the current remind way; save and the date click handler switch on this text, so
     * it acts as the screen's mode state.
     */
    private TextView remindWayText;//提醒方式
    private View repeatLayout;//重复(星期)
    private TextView repeatText;//重复(星期)
    /**
     * Seven-character weekday mask that save copies into the weekly "repeat" value; "0000000"
     * there means no weekday was chosen.
     */
    private TextView hiddenRepeatText;//重复数据(不显示)
    private Button saveButton;//保存备忘

    /**
     * Used as the Context for the dialogs, pickers and toasts built in the listeners.
     */
    private Context context = MemoModifyActivity.this;

    /**
     * Taken once when the activity is created and never refreshed, so every picker opens at that
     * moment and showOnceDatePicker compares picks against that day, not the current one.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * Fixed when the activity is created, as "yyyy-MM-dd" like the picker output.
     */
    private final String today = TimeUtils.todayDate();
    /**
     * The names are in the same order as remindWays, so the item index clicked in
     * showRemindWayDialog picks the matching RepeatMode.
     */
    private final String[] remindWayNames = {RepeatMode.ONCE.getLabel(), RepeatMode.EVERYDAY.getLabel(), RepeatMode.WEEKLY.getLabel(), RepeatMode.MONTHLY.getLabel(), RepeatMode.YEARLY.getLabel()};
    /**
     * Parallel to weekdays, Monday first; the weekday dialog maps a clicked index to the
     * WeekdayOption at the same index.
     */
    private final String[] weekdayNames = {WeekdayOption.MONDAY.getLabel(), WeekdayOption.TUESDAY.getLabel(), WeekdayOption.WEDNESDAY.getLabel(), WeekdayOption.THURSDAY.getLabel(), WeekdayOption.FRIDAY.getLabel(), WeekdayOption.SATURDAY.getLabel(), WeekdayOption.SUNDAY.getLabel()};
    private RepeatMode[] remindWays = {RepeatMode.ONCE, RepeatMode.EVERYDAY, RepeatMode.WEEKLY, RepeatMode.MONTHLY, RepeatMode.YEARLY};
    private WeekdayOption[] weekdays = {WeekdayOption.MONDAY, WeekdayOption.TUESDAY, WeekdayOption.WEDNESDAY, WeekdayOption.THURSDAY, WeekdayOption.FRIDAY, WeekdayOption.SATURDAY, WeekdayOption.SUNDAY};
    /**
     * The reminder being edited, read from the Intent in onCreate; its id goes into the change
     * command and its day mask is updated by the dialogs.
     */
    private AlarmConfig memo;
    /**
     * Snapshots of the memo fields taken in onCreate; the listeners fall back to today or now when
     * absoluteDate or timeText is null.
     */
    private String absoluteDate, eventText, timeText, type, repeatType, repeatDate, repeatWeekdays;
    /**
     * Filled in onCreate by splitting on "-"; dateYear, dateMonth and dateDay come from dateParts,
     * repeatMonth and repeatDay from repeatDateParts.
     */
    private String[] dateParts, repeatDateParts;
    private String dateString, dateYear, dateMonth, dateDay;
    private String repeatDateString, repeatMonth, repeatDay;
    private StringBuffer repeatBuffer;

    /**
     * Click time of the last accepted save; starting at 0 lets the first click through.
     */
    private long lastSaveTime = 0;

    /**
     * editText的下标监控
     */
    TextWatcher eventWatcher = new TextWatcher() {
        // Read in afterTextChanged to decide whether the text went over 100 characters.
        private CharSequence beforeText;//监听前的文本
        private int editStart;//光标开始位置
        private int editEnd;//光标结束位置

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            beforeText = s;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Shows how many of the 100 allowed characters remain, e.g. 95 typed gives "5" in
            // grey; at exactly 0 the count turns red.
            int number = 100 - eventEdit.getText().length();
            if (number != 0) {
                wordCountText.setTextColor(Color.rgb(116, 116, 116));
                wordCountText.setText(String.valueOf(number));
            } else {
                wordCountText.setText(String.valueOf(number));
                wordCountText.setTextColor(Color.RED);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The cursor positions are read after the change, so editStart is just past the
            // inserted text.
            editStart = eventEdit.getSelectionStart();
            editEnd = eventEdit.getSelectionEnd();
            // Over 100 characters, the characters over 100 are removed from just before the
            // cursor at once, and the cursor is put back after what is left.
            if (beforeText.length() > 100) {
                // E.g. 103 characters with the cursor at 50 gives 50 - 3 = 47, so characters 47 to
                // 50 are deleted and the cursor lands at 47.
                int tempSelection = editStart - (s.length() - 100);
                s.delete(tempSelection, editEnd);
                // Setting the text again runs this watcher once more; the text is then at most 100
                // long, so nothing further is trimmed.
                eventEdit.setText(s);
                eventEdit.setSelection(tempSelection);
            }
        }
    };

    /**
     * Hands the updated config back under the extra "memo" with result code 12, which the caller
     * has to check to pick up the change.
     */
    private void setResultAndFinish(AlarmConfig memo) {
        Intent data = new Intent();
        data.putExtra("memo", memo);
        setResult(12, data);
        finish();
    }

    /**
     * Hides the soft keyboard of the window that owns the given token, so snackbars and errors
     * shown by save are not covered.
     */
    private void hideKeyboard(IBinder token) {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(token, 0);
    }

    /**
     * Validates the form, builds the change command from the current view texts and sends it; the
     * reply arrives later in onEventMainThread, not as a return value.
     */
    private void save(IBinder token) {
        hideKeyboard(token);

        String event = eventEdit.getText().toString();
        // A memo with special characters is rejected before any JSON is built or sent.
        if (CommonUtils.containsSpecialChars(event)) {
            ToastUtils.showShortToast(MemoModifyActivity.this, "提醒内容不能包含特殊字符,请重新输入！");
            return;
        } else {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("command_type", "memo");
                jsonObject.put("command", "change");
                jsonObject.put("mac", NetworkUtils.getDeviceMac());
                // The id from the Intent's memo tells the receiver which reminder to replace.
                jsonObject.put("id", memo.getId());
                if (event.contains(" ") || event.contains(",")) {
                    // 空格替换为逗号并合并连续的逗号
                    event = event.replace(" ", ",");
                    event = event.replaceAll("[,]+,", ",");

                    jsonObject.put("event", event);
                } else {
                    jsonObject.put("event", event);
                }
                // The picker text has no seconds, so ":00" is appended, e.g. "8:05" becomes
                // "8:05:00".
                jsonObject.put("time", timeView.getText() + ":00");
                if (absoluteRadio.isChecked()) {
                    jsonObject.put("type", "absolute");
                    // For the once mode dateText holds the full date chosen in showOnceDatePicker
                    // or set at start.
                    jsonObject.put("date", dateText.getText());
                    jsonObject.put("repeat", "00000000000");
                } else {
                    jsonObject.put("type", "repeat");
                    // The cases compare against the literal label texts, so the RepeatMode labels
                    // shown in remindWayText must equal these strings; if none match, no "date" or
                    // "repeat" key is added.
                    switch (remindWayText.getText().toString()) {
                        case "每天":
                            jsonObject.put("date", "0000-00-00");
                            jsonObject.put("repeat", "00001111111");
                            break;
                        case "每周":
                            jsonObject.put("date", "0000-00-00");
                            // The weekly repeat is four zeros followed by the seven-character mask
                            // kept in hiddenRepeatText.
                            jsonObject.put("repeat", "0000" + hiddenRepeatText.getText());
                            break;
                        case "每月":
                            jsonObject.put("date", "0000-00-" + dateText.getText());
                            // dateText holds only the day here, so a day of "05" gives the date
                            // "0000-00-05" and the repeat "00050000000".
                            jsonObject.put("repeat", "00" + dateText.getText().toString() + "000" + "0000");
                            break;
                        case "每年":
                            jsonObject.put("date", "0000-" + dateText.getText());
                            // dateText holds "MM-DD" here, e.g. "03-09" gives the date
                            // "0000-03-09" and the repeat "03090000000".
                            jsonObject.put("repeat", dateText.getText().toString().replace("-", "") + "000" + "0000");
                            break;
                    }
                }
            } catch (JSONException e) {
                // A JSON error is only printed; the method goes on to validate and may send
                // whatever was put before the failure.
                e.printStackTrace();
            }

            View focusView = null;
            boolean cancel = false;

            // Reset errors.
            eventEdit.setError(null);
            dateText.setError(null);
            timeView.setError(null);

            // Difference in milliseconds between the chosen date and today: above 0 is a future
            // day, 0 is today, below 0 is past; it only matters in the once case.
            long date = TimeUtils.parseDateMillis(dateText.getText().toString()) - TimeUtils.parseDateMillis(TimeUtils.todayDate());
            // The chosen and current times are parsed the same way, so their difference tells
            // whether a same-day reminder is still in the future.
            long time = TimeUtils.parseHoursMinutes(timeView.getText().toString());
            long nowTime = TimeUtils.parseHoursMinutes(TimeUtils.currentHourMinute());
            // The checks below only run when the event field has text; sending happens inside each
            // remind-way case.
            if (!TextUtils.isEmpty(eventEdit.getText())) {
                switch (remindWayText.getText().toString()) {
                    case "仅一次":
                        if (date > 0) {
                            UdpClient.sendBytes(String.valueOf(jsonObject).getBytes());
                            showLoadingDialog("正在修改备忘", 3000);
                        } else if (date == 0) {
                            // On today's date the time must be strictly later than now; an equal
                            // minute is rejected.
                            if (time - nowTime > 0) {
                                UdpClient.sendBytes(String.valueOf(jsonObject).getBytes());
                                showLoadingDialog("正在修改备忘", 3000);
                            } else {
                                SnackbarUtils.showSnackbar(layoutDetails, "\n提醒时间不能小于等于当前时间！\n");
                                timeView.setError("提醒时间不能小于等于当前时间！");
                                // On a rejected input the focus goes to the event field, not to
                                // the field that failed.
                                focusView = eventEdit;
                                cancel = true;
                            }
                        } else {
                            SnackbarUtils.showSnackbar(layoutDetails, "\n提醒日期不能小于当前日期！\n");
                            dateText.setError("\n提醒日期不能小于当前日期！\n");
                            focusView = eventEdit;
                            cancel = true;
                        }
                        break;
                    case "每天":
                        UdpClient.sendBytes(String.valueOf(jsonObject).getBytes());
                        showLoadingDialog("正在修改备忘", 3000);
                        break;
                    case "每周":
                        // A weekly reminder with no weekday chosen is not sent; only a snackbar is
                        // shown.
                        if (!hiddenRepeatText.getText().equals("0000000")) {
                            UdpClient.sendBytes(String.valueOf(jsonObject).getBytes());
                            showLoadingDialog("正在修改备忘", 3000);
                        } else {
                            SnackbarUtils.showSnackbar(layoutDetails, "\n您没有设置星期，小播不知道星期几提醒您呀！\n");
                        }
                        break;
                    case "每月":
                        UdpClient.sendBytes(String.valueOf(jsonObject).getBytes());
                        showLoadingDialog("正在修改备忘", 3000);
                        break;
                    case "每年":
                        // A yearly date reduced to "0000" after removing the dash counts as no
                        // date set, and nothing is sent.
                        if (!dateText.getText().toString().replace("-", "").equals("0000")) {
                            UdpClient.sendBytes(String.valueOf(jsonObject).getBytes());
                        } else {
                            SnackbarUtils.showSnackbar(layoutDetails, "\n您没有设置日期，小播不知道哪天提醒您呀！\n");
                        }
                        break;
                }

            } else if (TextUtils.isEmpty(event)) {
                // An empty event sets an error on the field and cancels the save.
                eventEdit.setError("提醒内容不能为空！");
                focusView = eventEdit;
                cancel = true;
            }
            // focusView is set whenever cancel is true, so requestFocus does not run on null.
            if (cancel) {
                focusView.requestFocus();
            }
        }
    }

    /**
     * Looks up every view, then fills them from the cached memo fields according to type; it must
     * run after onCreate has filled those fields and before setupListeners.
     */
    private void initAll() {
        layoutDetails = (RelativeLayout) contentView.findViewById(R.id.layout_memo_details);
        modeGroup = (RadioGroup) contentView.findViewById(R.id.memo_mode);
        absoluteRadio = (RadioButton) contentView.findViewById(R.id.radio_button_absolute);
        repeatRadio = (RadioButton) contentView.findViewById(R.id.radio_button_repeat);

        eventEdit = (EditText) contentView.findViewById(R.id.tv_event);
        wordCountText = (TextView) contentView.findViewById(R.id.edit_number);
        dateLayout = contentView.findViewById(R.id.layout_date);
        dateText = (TextView) contentView.findViewById(R.id.tv_date);
        timeView = (TextView) contentView.findViewById(R.id.tv_time);
        remindWayLayout = contentView.findViewById(R.id.rl_remind_way);
        remindWayText = (TextView) contentView.findViewById(R.id.tv_remind_way);
        repeatLayout = contentView.findViewById(R.id.layout_repeat);
        repeatText = (TextView) contentView.findViewById(R.id.tv_repeat);
        /**
         * 不显示，只是提供数据源
         */
        hiddenRepeatText = (TextView) contentView.findViewById(R.id.hiddenRepeat);
        saveButton = (Button) contentView.findViewById(R.id.btn_save);


        // Turns the cached split date into "MM-DD", e.g. "0315" into "03-15"; repeatMonth and
        // repeatDay were already split from the unmodified value in onCreate.
        if (repeatDate != null) {
            StringBuffer stringBuffer = new StringBuffer(repeatDate);
            stringBuffer.insert(2, "-");
            repeatDate = stringBuffer.toString();
        }

        // Added before the event text is set below, so the remaining-character count is updated
        // for the initial text too.
        eventEdit.addTextChangedListener(eventWatcher);

        // "absolute" fills the once mode, "repeat" picks every day, weekly, monthly or yearly, and
        // an empty type falls back to a new once reminder for today and now.
        if (!TextUtils.isEmpty(type)) {
            Logger.logError("type", type);
            switch (type) {
                case "absolute":
                    //仅一次
                    repeatLayout.setVisibility(View.GONE);
                    remindWayText.setText(RepeatMode.ONCE.getLabel());
                    absoluteRadio.setChecked(true);
                    repeatRadio.setChecked(false);
                    dateText.setText(absoluteDate);
                    timeView.setText(timeText);
                    eventEdit.setText(eventText);
                    memo.setDayMask(RepeatMode.ONCE.getPattern());
                    repeatText.setText(RepeatMode.ONCE.getLabel());
                    hiddenRepeatText.setText(RepeatMode.ONCE.getPattern());
                    break;
                case "repeat":
                    absoluteRadio.setChecked(false);
                    repeatRadio.setChecked(true);
                    /**
                     * 初始化有2中情况
                     * 1,重复,每天,周,不显示日期
                     * 2,重复,月/年,显示日期
                     */
                    //不显示重复
                    repeatLayout.setVisibility(View.GONE);
                    dateLayout.setVisibility(View.GONE);

                    timeView.setText(timeText);
                    eventEdit.setText(eventText);
                    // A "00-00" date or a weekday mask with any day set means a weekly or
                    // every-day reminder; otherwise the stored month and day choose yearly or
                    // monthly.
                    if (repeatDate.equals("00-00") || !repeatWeekdays.equals("0000000")) {
                        // Both an all-zero and an all-one mask are shown as every day; any other
                        // mask is shown as weekly with its weekday list.
                        if (repeatWeekdays.equals("0000000") || repeatWeekdays.equals("1111111")) {
                            //每天,不显示日期
                            repeatLayout.setVisibility(View.GONE);
                            remindWayText.setText(RepeatMode.EVERYDAY.getLabel());
                            dateLayout.setVisibility(View.GONE);
                        } else {
                            //显示星期
                            repeatLayout.setVisibility(View.VISIBLE);
                            remindWayText.setText(RepeatMode.WEEKLY.getLabel());
                            dateLayout.setVisibility(View.GONE);
                        }
                    } else {
                        // A month other than "00" means yearly and shows "MM-DD"; month "00" means
                        // monthly and shows only the day.
                        if (!TextUtils.equals(repeatMonth, "00")) {
                            //显示具体日期
                            dateText.setText(repeatDate);
                            repeatLayout.setVisibility(View.GONE);
                            remindWayText.setText(RepeatMode.YEARLY.getLabel());
                            dateLayout.setVisibility(View.VISIBLE);
                        } else {
                            //显示日期
                            dateText.setText(repeatDay);
                            repeatLayout.setVisibility(View.GONE);
                            remindWayText.setText(RepeatMode.MONTHLY.getLabel());
                            dateLayout.setVisibility(View.VISIBLE);
                        }

                    }
                    // The weekday text is taken from the memo before the mask is set again from
                    // the cached value, and the hidden mask view is then filled from the memo.
                    repeatText.setText(memo.getDaysText());
                    memo.setDayMask(repeatWeekdays);
                    hiddenRepeatText.setText(memo.getDayMask());
                    break;
            }
        } else {
            // Without a stored type, the screen starts as a once reminder for today at the current
            // minute.
            absoluteRadio.setChecked(true);
            repeatRadio.setChecked(false);
            remindWayText.setText(remindWayNames[0]);
            //仅一次
            dateText.setText(TimeUtils.todayDate());
            timeView.setText(TimeUtils.currentHourMinute());
            eventEdit.setText(eventText);
            memo.setDayMask(RepeatMode.ONCE.getPattern());
            repeatText.setText(RepeatMode.ONCE.getLabel());
            hiddenRepeatText.setText(RepeatMode.ONCE.getPattern());
            repeatLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 设置控件监听
     */
    private void setupListeners() {
        // Registered after initAll has set the radios, so the initial checks do not trigger it;
        // later checks done in code (such as from the remind-way dialog) do trigger it.
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Absolute restores the stored date and time, or today and now. Repeat restores
                // the stored "MM-DD", or a formatted month and day. The remind way follows: once,
                // or yearly for the "MM-DD" date.
                int radioButtonId = group.getCheckedRadioButtonId();
                //根据ID获取RadioButton的实例
                RadioButton rb = (RadioButton) findViewById(radioButtonId);
                //如果是绝对模式
                switch (radioButtonId) {
                    case R.id.radio_button_absolute:
                        // Checking the already checked buttons again inside their own listener
                        // keeps the pair in step with the group.
                        absoluteRadio.setChecked(true);
                        repeatRadio.setChecked(false);
                        remindWayText.setText(RepeatMode.ONCE.getLabel());
                        dateLayout.setVisibility(View.VISIBLE);
                        if (absoluteDate != null) {
                            dateText.setText(absoluteDate);
                        } else {
                            dateText.setText(TimeUtils.todayDate());
                        }

                        if (timeText != null) {
                            timeView.setText(timeText);
                        } else {
                            timeView.setText(TimeUtils.currentHourMinute());
                        }

                        //不显示重复
                        repeatLayout.setVisibility(View.GONE);
                        break;
                    case R.id.radio_button_repeat:
                        absoluteRadio.setChecked(false);
                        repeatRadio.setChecked(true);
                        // Switching to repeat always starts at the yearly way, showing the stored
                        // "MM-DD" date or the formatted current month and day.
                        remindWayText.setText(RepeatMode.YEARLY.getLabel());
                        if (repeatDate != null) {
                            dateText.setText(repeatDate);
                        } else {
                            dateText.setText(TimeUtils.formatMonthDay());
                        }
                        if (timeText != null) {
                            timeView.setText(timeText);
                        } else {
                            timeView.setText(TimeUtils.currentHourMinute());
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only once, monthly and yearly have a date picker; for every day and weekly the
                // date view is hidden and clicks do nothing.
                switch (remindWayText.getText().toString()) {
                    case "仅一次":
                        showOnceDatePicker();
                        break;
                    case "每月":
                        showMonthlyDatePicker();
                        break;
                    case "每年":
                        showYearlyDatePicker();
                        break;
                }
            }
        });

        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long now = Calendar.getInstance().getTimeInMillis();
                // Clicks less than 3000 ms after the last accepted one are ignored; the time is
                // recorded before validation, so a rejected save still blocks the next three
                // seconds.
                if (now - lastSaveTime > 3000) {
                    lastSaveTime = now;
                    save(v.getWindowToken());
                }
            }
        });

        remindWayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRemindWayDialog();
            }
        });
    }

    /**
     * Shows the five remind ways; the index clicked selects the RepeatMode from remindWays and the
     * matching branch updates the radios, labels, visibility and masks.
     */
    private void showRemindWayDialog() {
        new AlertDialog.Builder(context)
                .setTitle("提醒方式")
                .setItems(remindWayNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        RepeatMode repeatMode = remindWays[which];
                        switch (which) {
                            case 0:
                                absoluteRadio.setChecked(true);
                                repeatRadio.setChecked(false);
                                remindWayText.setText(repeatMode.getLabel());
                                memo.setDayMask(repeatMode.getPattern());

                                // The stored date is reused unless it is empty or its year is
                                // "2000", in which case today is shown.
                                if (absoluteDate == null || absoluteDate.length() <= 0) {
                                    dateText.setText(TimeUtils.todayDate());
                                } else {
                                    if (!dateYear.equals("2000")) {
                                        dateText.setText(absoluteDate);
                                    } else {
                                        dateText.setText(TimeUtils.todayDate());
                                    }
                                }
                                dateLayout.setVisibility(View.VISIBLE);
                                repeatLayout.setVisibility(View.GONE);
                                hiddenRepeatText.setText(RepeatMode.ONCE.getPattern());
                                break;
                            case 1:
                                absoluteRadio.setChecked(false);
                                repeatRadio.setChecked(true);
                                remindWayText.setText(repeatMode.getLabel());
                                memo.setDayMask(repeatMode.getPattern());

                                dateLayout.setVisibility(View.GONE);
                                repeatLayout.setVisibility(View.GONE);
                                hiddenRepeatText.setText(RepeatMode.EVERYDAY.getPattern());
                                break;
                            case 2:
                                // Weekly only opens the weekday dialog; the screen changes only if
                                // that dialog is confirmed.
                                showWeekdayDialog();
                                break;
                            case 3:
                                absoluteRadio.setChecked(false);
                                repeatRadio.setChecked(true);
                                remindWayText.setText(repeatMode.getLabel());
                                memo.setDayMask(repeatMode.getPattern());
                                // Monthly shows the stored day unless no repeat date is stored or
                                // it is "00-00", in which case the formatted current day of month
                                // is shown.
                                if (TextUtils.isEmpty(repeatDate)) {
                                    dateText.setText(TimeUtils.formatDayOfMonth());
                                } else {
                                    if (!repeatDate.equals("00-00")) {
                                        dateText.setText(repeatDay);
                                    } else {
                                        dateText.setText(TimeUtils.formatDayOfMonth());
                                    }
                                }

                                dateLayout.setVisibility(View.VISIBLE);
                                repeatLayout.setVisibility(View.GONE);
                                // The hidden mask is reset to the once pattern here and in the
                                // yearly branch, so a weekly mask does not remain when leaving
                                // weekly.
                                hiddenRepeatText.setText(RepeatMode.ONCE.getPattern());
                                break;
                            case 4:
                                absoluteRadio.setChecked(false);
                                repeatRadio.setChecked(true);
                                remindWayText.setText(repeatMode.getLabel());
                                memo.setDayMask(repeatMode.getPattern());

                                if (TextUtils.isEmpty(repeatDate)) {
                                    dateText.setText(TimeUtils.formatMonthDay());
                                } else {
                                    if (!repeatDate.equals("00-00")) {
                                        // Yearly reuses the stored "MM-DD" only when it has a real
                                        // month; a month of "00" or a "00-00" date falls back to
                                        // the current month and day.
                                        if (repeatMonth.equals("00")) {
                                            dateText.setText(TimeUtils.formatMonthDay());
                                        } else {
                                            dateText.setText(repeatDate);
                                        }
                                    } else {
                                        dateText.setText(TimeUtils.formatMonthDay());
                                    }
                                }

                                dateLayout.setVisibility(View.VISIBLE);
                                repeatLayout.setVisibility(View.GONE);
                                hiddenRepeatText.setText(RepeatMode.ONCE.getPattern());
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * Opens with no weekday checked, so each confirm sets the days from this dialog alone and not
     * from earlier choices.
     */
    private void showWeekdayDialog() {
        final List<WeekdayOption> selectedDays = new ArrayList<>();
        new AlertDialog.Builder(context)
                .setMultiChoiceItems(weekdayNames,
                        new boolean[]{false, false, false, false, false, false, false},
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                WeekdayOption weekday = weekdays[which];
                                if (isChecked) {
                                    // The list keeps the days in the order they were ticked;
                                    // unticking removes that day again.
                                    selectedDays.add(weekday);
                                } else {
                                    selectedDays.remove(weekday);
                                }
                            }
                        })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        absoluteRadio.setChecked(false);
                        repeatRadio.setChecked(true);
                        dateLayout.setVisibility(View.GONE);
                        repeatLayout.setVisibility(View.VISIBLE);

                        remindWayText.setText(RepeatMode.WEEKLY.getLabel());
                        // The selected days replace the memo's days, and the day text and mask
                        // shown on screen are read back from the memo.
                        memo.setDays(selectedDays.toArray(new WeekdayOption[selectedDays.size()]));
                        repeatText.setText(memo.getDaysText());

                        hiddenRepeatText.setText(memo.getDayMask());

                        // An empty weekday text means no day was picked; the follow-up dialog can
                        // reopen this dialog or leave weekly with no days, which save then
                        // rejects.
                        if (repeatText.getText().toString().isEmpty()) {
                            new AlertDialog.Builder(context)
                                    .setMessage("亲，你没有设置星期~~~\n我不知道什么时候提醒你哟~~~")
                                    .setPositiveButton("设置星期", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            showWeekdayDialog();
                                        }
                                    })
                                    .setNegativeButton("不想设置了", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 选择每月提醒的日
     */
    private void showMonthlyDatePicker() {
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Only the day is kept, padded to two digits, e.g. 7 becomes "07"; the year and
                // month picked are ignored.
                String theDay = (dayOfMonth < 10 ? "0" + dayOfMonth : String.valueOf(dayOfMonth));
                dateText.setText(theDay);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();
    }

    private void showYearlyDatePicker() {
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The picker's month is zero-based, so 2 and 9 become "03-09".
                String theMonth = ((monthOfYear + 1) < 10 ? "0" + (monthOfYear + 1) : String.valueOf(monthOfYear + 1));
                String theDay = (dayOfMonth < 10 ? "0" + dayOfMonth : String.valueOf(dayOfMonth));
                dateText.setText(theMonth + "-" + theDay);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();

    }

    /**
     * Accepts today or a later day; a past year, month or day shows a toast and resets the date to
     * today as fixed when the activity was created.
     */
    private void showOnceDatePicker() {
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Month and day are padded to two digits and the picker's zero-based month is
                // shifted by one to build the year-month-day text.
                String theMonth = ((monthOfYear + 1) < 10 ? "0" + (monthOfYear + 1) : "" + (monthOfYear + 1));
                String theDay = (dayOfMonth < 10 ? "0" + dayOfMonth : "" + dayOfMonth);
                String day = year + "-" + theMonth + "-" + theDay;
                if (year > calendar.get(Calendar.YEAR)) {
                    dateText.setText(day);
                } else if (year == calendar.get(Calendar.YEAR)) {
                    dateText.setText(day);
                    if ((monthOfYear + 1) > (calendar.get(Calendar.MONTH) + 1)) {
                        dateText.setText(day);
                    } else if ((monthOfYear + 1) == (calendar.get(Calendar.MONTH) + 1)) {
                        dateText.setText(day);
                        if (dayOfMonth > calendar.get(Calendar.DAY_OF_MONTH)) {
                            dateText.setText(day);
                        } else if (dayOfMonth == calendar.get(Calendar.DAY_OF_MONTH)) {
                            dateText.setText(day);
                        } else {
                            // A day before the calendar's day in the same month, e.g. day 9 when
                            // the calendar is on day 10, is rejected here.
                            Toast.makeText(context, year + "年" + (monthOfYear + 1) + "月" + dayOfMonth + "日\n已经过啦~~~", Toast.LENGTH_SHORT).show();
                            dateText.setText(today);
                        }
                    } else {
                        Toast.makeText(context, year + "年" + (monthOfYear + 1) + "月\n已经过啦~~~", Toast.LENGTH_SHORT).show();
                        dateText.setText(today);
                    }
                } else {
                    Toast.makeText(context, year + "年\n已经过啦~~~", Toast.LENGTH_SHORT).show();
                    dateText.setText(today);
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();
    }

    /**
     * Opens at the hour and minute the activity was created, in 24-hour mode.
     */
    private void showTimePicker() {
        TimePickerDialog mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Only the minute is padded, e.g. 9 and 5 give "9:05" while 14 and 30 give
                // "14:30".
                if (minute < 10) {
                    timeView.setText(hourOfDay + ":0" + minute);
                } else {
                    timeView.setText(hourOfDay + ":" + minute);
                }
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        mTimePicker.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memo_add_and_modify);
        titleBar.setTitle("修改备忘");
        Intent intent = getIntent();
        // The Intent must carry the memo under "memo"; every later step reads from it.
        memo = (AlarmConfig) intent.getSerializableExtra("memo");

        // absoluteDate keeps the memo's date, except that "2000-00-00" is replaced by today's
        // date.
        absoluteDate = memo.getDate();
        if (!TextUtils.isEmpty(absoluteDate)) {
            // "2000-00-00" is shown as today. dateParts below is still split from getDate(),
            // so dateYear stays "2000" for this case.
            if (absoluteDate.equals("2000-00-00")) {
                absoluteDate = TimeUtils.todayDate();
            }
        }
        eventText = memo.getEvent();
        timeText = memo.getTime();
        type = memo.getType();
        repeatType = memo.getRepeat();
        // The cached fields are all read here, before initAll changes repeatDate in place.
        repeatDate = memo.getSplitDate();
        repeatWeekdays = memo.getDayMask();
        Logger.logError("B-type", type);
        Logger.logError("B-repeat", repeatType);

        // The date is split into year, month and day, so a non-empty date has to contain two
        // dashes or the index reads fail.
        if (!TextUtils.isEmpty(absoluteDate)) {
            dateString = memo.getDate();
            dateParts = dateString.split("-");
            dateYear = dateParts[0];
            dateMonth = dateParts[1];
            dateDay = dateParts[2];
        }

        // The split date gets a dash after its first two characters and is split again, e.g.
        // "0315" gives repeatMonth "03" and repeatDay "15".
        if (!TextUtils.isEmpty(repeatDate)) {
            repeatBuffer = new StringBuffer(repeatDate);
            repeatBuffer = repeatBuffer.insert(2, "-");
            repeatDateString = repeatBuffer.toString();
            repeatDateParts = repeatDateString.split("-");
            repeatMonth = repeatDateParts[0];
            repeatDay = repeatDateParts[1];
        }
        // initAll sets the radio buttons before setupListeners attaches the mode listener. That way
        // the initial checks do not run the listener's date and time overrides.
        initAll();
        setupListeners();
    }

    /**
     * Only replies whose command is "change" are handled. Ack 0 reports failure, 1 returns the
     * config to the caller and closes the screen, and any other value only dismisses the dialog.
     */
    public void onEventMainThread(AlarmConfig config) {
        // Replies for other commands are ignored, leaving any loading dialog showing.
        if (TextUtils.equals(config.getCommand(), "change")) {
            switch (config.getAck()) {
                case 0:
                    dismissLoadingDialog();
                    SnackbarUtils.showSnackbar(layoutDetails, "\n添加备忘失败,请检查备忘时间是否已经过了!\n");
                    break;
                case 1:
                    dismissLoadingDialog();
                    ToastUtils.showShortToast(context, "修改成功");
                    Logger.logError("MemoModifyActivity", "onEventMainThread: " + config.getAck());
                    Logger.logError("MemoModifyActivity", "onEventMainThread: " + config.getCommand());
                    Logger.logError("MemoModifyActivity", "onEventMainThread: " + config.getTotal());
                    Logger.logError("MemoModifyActivity", "onEventMainThread: " + config.getId());
                    Logger.logError("MemoModifyActivity", "onEventMainThread: " + config.getType());
                    Logger.logError("MemoModifyActivity", "onEventMainThread: " + config.getDate());
                    Logger.logError("MemoModifyActivity", "onEventMainThread: " + config.getTime());
                    Logger.logError("MemoModifyActivity", "onEventMainThread: " + config.getEvent());
                    Logger.logError("MemoModifyActivity", "onEventMainThread: " + config.getRepeat());
                    Logger.logError("MemoModifyActivity", "onEventMainThread: " + config.getSplitDate());
                    Logger.logError("MemoModifyActivity", "onEventMainThread: " + config.getDayMask());
                    // Returns the config from the reply, not the one being edited, so the caller
                    // gets the receiver's view of the change.
                    setResultAndFinish(config);
                    break;
                default:
                    dismissLoadingDialog();
                    break;
            }

        }
    }
}
