/*
 * Shows a form for composing a memo reminder, sends it as JSON over UDP, and closes once the reply
 * confirms the add. onCreate reads the intent extras and parses the stored date. initAll then
 * fills the form, and setupListeners wires the radio group, the pickers, the reminder-way dialog
 * and the save button. The text views are the state these pieces share: the pickers and dialogs
 * write the date, time, label and weekday mask into them, and saveMemo reads them back. The
 * Chinese reminder label in remindWayText picks both the JSON shape and the checks. saveMemo shows
 * a loading dialog after sending, and onEventMainThread dismisses it when the reply arrives.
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

import com.orhanobut.logger.Logger;
import com.belritro.xiaobo.R;
import com.belritro.xiaobo.model.AlarmConfig;
import com.belritro.xiaobo.util.TimeUtils;
import com.belritro.xiaobo.util.NetworkUtils;
import com.belritro.xiaobo.util.SnackbarUtils;
import com.belritro.xiaobo.util.ToastUtils;
import com.belritro.xiaobo.util.UdpClient;
import com.belritro.xiaobo.util.CommonUtils;
import com.belritro.xiaobo.base.activity.BaseActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits contentView, titleBar and the loading-dialog helpers from BaseActivity, because none of
 * them is declared here.
 */
public class MemoAddActivity extends BaseActivity {

    /**
     * Holds this activity so the anonymous listeners can build dialogs and toasts without
     * qualifying it.
     */
    private Context context = this;

    /**
     * Captured once when the activity is constructed and never refreshed, so every picker opens at
     * that moment and the one-time picker compares against it, even if the screen stays open
     * across midnight.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Built once when the activity is created, as "yyyy-MM-dd" like every date the memo list
     * reads. The one-time picker falls back to this value when a past date is chosen.
     */
    private final String today = TimeUtils.todayDate();
    /**
     * Index-aligned with repeatTypes, because the reminder-way dialog passes its clicked position
     * to both arrays, so the two orders must match.
     */
    private final String[] repeatLabels = {
            AlarmConfig.RepeatMode.ONCE.getLabel(),
            AlarmConfig.RepeatMode.EVERYDAY.getLabel(),
            AlarmConfig.RepeatMode.WEEKLY.getLabel(),
            AlarmConfig.RepeatMode.MONTHLY.getLabel(),
            AlarmConfig.RepeatMode.YEARLY.getLabel()
    };
    /**
     * Index-aligned with weekdays, so the position checked in the multi-choice dialog maps to the
     * enum at the same index.
     */
    private final String[] weekLabels = {
            AlarmConfig.WeekdayOption.MONDAY.getLabel(),
            AlarmConfig.WeekdayOption.TUESDAY.getLabel(),
            AlarmConfig.WeekdayOption.WEDNESDAY.getLabel(),
            AlarmConfig.WeekdayOption.THURSDAY.getLabel(),
            AlarmConfig.WeekdayOption.FRIDAY.getLabel(),
            AlarmConfig.WeekdayOption.SATURDAY.getLabel(),
            AlarmConfig.WeekdayOption.SUNDAY.getLabel()
    };
    private AlarmConfig.RepeatMode[] repeatTypes = {
           AlarmConfig.RepeatMode.ONCE,
           AlarmConfig.RepeatMode.EVERYDAY,
           AlarmConfig.RepeatMode.WEEKLY,
           AlarmConfig.RepeatMode.MONTHLY,
           AlarmConfig.RepeatMode.YEARLY
    };
    private AlarmConfig.WeekdayOption[] weekdays = {
            AlarmConfig.WeekdayOption.MONDAY,
            AlarmConfig.WeekdayOption.TUESDAY,
            AlarmConfig.WeekdayOption.WEDNESDAY,
            AlarmConfig.WeekdayOption.THURSDAY,
            AlarmConfig.WeekdayOption.FRIDAY,
            AlarmConfig.WeekdayOption.SATURDAY,
            AlarmConfig.WeekdayOption.SUNDAY
    };
    /**
     * Working config that the dialogs update. The weekday dialog reads its days text and mask back
     * out of it to fill repeatText and hiddenRepeatText.
     */
    private AlarmConfig memoModel = new AlarmConfig();

    private RelativeLayout detailsLayout;
    private RadioGroup modeGroup;
    private RadioButton absoluteButton;
    private RadioButton repeatButton;
    private EditText eventEdit;
    private TextView countText;
    private View dateLayout;
    private TextView dateText;
    private TextView timeText;
    private View remindWayLayout;
    private TextView remindWayText;
    private View repeatLayout;
    private TextView repeatText;
    /**
     * Its text is the seven-character weekday mask. saveMemo prefixes it with "0000" for weekly
     * memos and refuses a weekly save when it reads "0000000".
     */
    private TextView hiddenRepeatText;
    private Button saveButton;

    private String date;             //日期
    private String event;            //内容
    private String time;             //时间
    private String type;             //模式
    private String repeat;           //重复
    /**
     * Arrives from the intent as four raw characters such as "0315". initAll rewrites it in place
     * to "03-15", and every later reader expects the dashed form.
     */
    private String splitDate;        //拆分后的日期
    private String splitWeek;        //拆分后的星期
    private String dateValue;        //格式化好的日期，方便操作
    private String[] dateParts;      //格式化之后拆分的日期
    private String year;             //拆分后的年份
    private String month;            //拆分后的月份
    private String day;              //拆分后的几号
    /**
     * Read only in the "repeat" branch of initAll, for its days text and day mask.
     */
    private AlarmConfig memo;        //备忘信息Bean
    private StringBuffer splitBuffer; //存放拆分后的日期，插入一个短横线
    private String splitDateValue;   //修改格式之后的日期数据
    private String[] splitParts;     //拆分后的月、日
    private String splitMonth;       //拆分后的月份
    private String splitDay;         //拆分后的几号

    /**
     * Starts at 0, so the first tap always passes the three-second check in the save listener.
     */
    private long lastClickTime = 0;  //记录最后一次点击保存的系统时间

    /**
     * Keeps the event text at 100 characters and shows how many remain in countText.
     */
    TextWatcher textWatcher = new TextWatcher() {

        private CharSequence beforeText;// 编辑框改变前的数据
        private int selectionStart;
        private int selectionEnd;

        @Override
        public void afterTextChanged(Editable s) {
            selectionStart = eventEdit.getSelectionStart();
            selectionEnd = eventEdit.getSelectionEnd();
            // When beforeText is over 100 characters, the characters over 100 are removed from
            // before the cursor at once, and the cursor is put back after what is left.
            if (beforeText.length() > 100) {
                // Example: with 103 characters and the cursor at 103, tempSelection is 103 - 3 =
                // 100, so characters 100 to 103 are deleted and the cursor lands at 100.
                int tempSelection = selectionStart - (s.length() - 100);
                s.delete(tempSelection, selectionEnd);
                eventEdit.setText(s);
                eventEdit.setSelection(tempSelection);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            beforeText = s;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Example: 97 characters shows "3" in grey, and 100 characters shows "0" in red.
            int remaining = 100 - eventEdit.getText().length();
            if (remaining != 0) {
                countText.setTextColor(Color.rgb(116, 116, 116));
                countText.setText(String.valueOf(remaining));
            } else {
                countText.setText(String.valueOf(remaining));
                countText.setTextColor(Color.RED);
            }
        }
    };

    /**
     * Checks the text for special characters, builds the add command, then validates by reminder
     * label. It sends only when the checks for that label pass, then shows a three-second loading
     * dialog that onEventMainThread dismisses.
     */
    private void saveMemo(IBinder token){
        // Runs before any check returns early, so the keyboard closes even when the save is
        // rejected.
        hideKeyboard(token);

        String eventText = eventEdit.getText().toString();
        // Checked before the empty test, so an empty string passes here and is caught further
        // down.
        if(CommonUtils.containsSpecialChars(eventText)){
            ToastUtils.showShortToast(MemoAddActivity.this, "提醒内容不能包含特殊字符,请重新输入！");
            return;
        }else {
            JSONObject json = new JSONObject();
            try {
                json.put("command_type", "memo");
                json.put("command", "add");
                json.put("mac", NetworkUtils.getDeviceMac());
                // Spaces become commas, then any run of two or more commas collapses to one.
                // Example: "buy  milk" becomes "buy,,milk", then "buy,milk".
                if (eventText.contains(" ") || eventText.contains(",")) {
                    eventText = eventText.replace(" ", ",");
                    eventText = eventText.replaceAll("[,]+,", ",");
                    json.put("event", eventText);
                } else {
                    json.put("event", eventText);
                }
                // Seconds are appended to the picker text. Example: "7:05" is sent as "7:05:00".
                json.put("time", timeText.getText() + ":00");
                // The repeat field is eleven characters: the first four are a month-day pair and
                // the last seven a weekday mask. A one-time memo sends the full date and all
                // zeros.
                if (absoluteButton.isChecked()) {
                    json.put("type", "absolute");
                    json.put("date", dateText.getText());
                    json.put("repeat", "00000000000");
                } else {
                    json.put("type", "repeat");
                    // Examples: monthly day "15" sends date "0000-00-15" and repeat "00150000000",
                    // and yearly "03-15" sends "0000-03-15" and "03150000000". A label matching
                    // none of the four cases leaves date and repeat unset.
                    switch (remindWayText.getText().toString()) {
                        case "每天":
                            json.put("date", "0000-00-00");
                            json.put("repeat", "00001111111");
                            break;
                        case "每周":
                            json.put("date", "0000-00-00");
                            json.put("repeat", "0000" + hiddenRepeatText.getText());
                            break;
                        case "每月":
                            json.put("date", "0000-00" + "-" + dateText.getText());
                            json.put("repeat", "00" + dateText.getText().toString() + "0000000");
                            break;
                        case "每年":
                            json.put("date", "0000-" + dateText.getText());
                            json.put("repeat", dateText.getText().toString().replace("-", "") + "0000000");
                            break;
                    }
                }
            } catch (JSONException e) {
                // Only the stack trace is printed, and the method goes on with whatever fields
                // were already put.
                e.printStackTrace();
            }

            //清除错误提示
            eventEdit.setError(null);
            dateText.setError(null);
            timeText.setError(null);

            // These differences are read only by the one-time branch below, which compares dates
            // first and times only when the dates are equal.
            long setDate = TimeUtils.parseDateMillis(dateText.getText().toString());
            long currentDate = TimeUtils.parseDateMillis(TimeUtils.todayDate());
            long dateDiffer = setDate - currentDate;

            long setTime = TimeUtils.parseHoursMinutes(timeText.getText().toString());
            long currentTime = TimeUtils.parseHoursMinutes(TimeUtils.currentHourMinute());
            long timeDiffer = setTime - currentTime;

            // cancel and focusView are always set together, so focusView is non-null whenever
            // cancel is true.
            boolean cancel = false;
            View focusView = null;
            if (!TextUtils.isEmpty(eventText)) {
                switch (remindWayText.getText().toString()) {
                    case "仅一次":
                        // A later date sends whatever the time is. The same date needs a time
                        // strictly after now, and an earlier date is rejected with an error on
                        // dateText.
                        if (dateDiffer > 0) {
                            UdpClient.sendBytes(String.valueOf(json).getBytes());
                            // Both the loading dialog and the save button's repeat-tap window are
                            // 3000 ms.
                            showLoadingDialog("正在添加备忘", 3000L);
                        } else if (dateDiffer == 0) {
                            if (timeDiffer > 0) {
                                UdpClient.sendBytes(String.valueOf(json).getBytes());
                                showLoadingDialog("正在添加备忘", 3000L);
                            } else {
                                SnackbarUtils.showSnackbar(detailsLayout, "\n提醒时间不能小于等于当前时间！\n");
                                timeText.setError("提醒时间不能小于等于当前时间！");
                                cancel = true;
                                focusView = eventEdit;
                            }
                        } else {
                            SnackbarUtils.showSnackbar(detailsLayout, "\n提醒日期不能小于当前日期！\n");
                            dateText.setError("\n提醒日期不能小于当前日期！\n");
                            cancel = true;
                            focusView = eventEdit;
                        }
                        break;
                    case "每天":
                        UdpClient.sendBytes(String.valueOf(json).getBytes());
                        showLoadingDialog("正在添加备忘", 3000L);
                        break;
                    case "每周":
                        // A weekly memo with no day chosen only gets a snackbar. cancel stays
                        // false, so focus does not move.
                        if (!hiddenRepeatText.getText().equals("0000000")) {
                            UdpClient.sendBytes(String.valueOf(json).getBytes());
                            showLoadingDialog("正在添加备忘", 3000L);
                        } else {
                            SnackbarUtils.showSnackbar(detailsLayout, "\n您没有设置星期，小播不知道星期几提醒您呀！\n");
                        }
                        break;
                    case "每月":
                        UdpClient.sendBytes(String.valueOf(json).getBytes());
                        showLoadingDialog("正在添加备忘", 3000L);
                        break;
                    case "每年":
                        // Rejects a yearly date that collapses to "0000" once the dash is removed,
                        // that is, "00-00".
                        if (!dateText.getText().toString().replace("-", "").equals("0000")) {
                            UdpClient.sendBytes(String.valueOf(json).getBytes());
                            showLoadingDialog("正在添加备忘", 3000L);
                        } else {
                            SnackbarUtils.showSnackbar(detailsLayout, "\n您没有设置日期，小播不知道哪天提醒您呀！\n");
                        }
                        break;
                }
            } else if (TextUtils.isEmpty(eventText)) {
                eventEdit.setError("提醒内容不能为空！");
                cancel = true;
                focusView = eventEdit;
            }
            if (cancel) {
                // Moves focus to the event field after an error, including when the error itself
                // is on the date or time.
                focusView.requestFocus();
            }
        }
    }

    //隐藏键盘
    private void hideKeyboard(IBinder token) {
        // Uses the window token of the tapped save button to close the soft keyboard.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(token, 0);
    }

    //初始化界面
    private void initAll() {
        // Looks up the views and fills the form from the intent. type "absolute" restores a
        // one-time memo, "repeat" works out which repeat mode the stored data means, and a missing
        // type starts a new one-time memo for now.
        detailsLayout = (RelativeLayout) contentView.findViewById(R.id.layout_memo_details);
        modeGroup = (RadioGroup) contentView.findViewById(R.id.memo_mode);
        absoluteButton = (RadioButton) contentView.findViewById(R.id.radio_button_absolute);
        repeatButton = (RadioButton) contentView.findViewById(R.id.radio_button_repeat);
        eventEdit = (EditText) contentView.findViewById(R.id.tv_event);
        countText = (TextView) contentView.findViewById(R.id.edit_number);
        dateLayout = contentView.findViewById(R.id.layout_date);
        dateText = (TextView) contentView.findViewById(R.id.tv_date);
        timeText = (TextView) contentView.findViewById(R.id.tv_time);
        remindWayLayout = contentView.findViewById(R.id.rl_remind_way);
        remindWayText = (TextView) contentView.findViewById(R.id.tv_remind_way);
        repeatLayout = contentView.findViewById(R.id.layout_repeat);
        repeatText = (TextView) contentView.findViewById(R.id.tv_repeat);
        //隐藏的星期数据
        hiddenRepeatText = (TextView) contentView.findViewById(R.id.hiddenRepeat);
        // Looked up on the whole activity window, unlike the views above, which come from
        // contentView.
        saveButton = (Button) findViewById(R.id.btn_save);
        //TextChanged
        eventEdit.addTextChangedListener(textWatcher);

        // Inserts the dash into the raw four-character form. This relies on initAll running once,
        // because a second run would add another dash.
        if (splitDate != null) {
            splitDate = new StringBuffer(splitDate).insert(2, "-").toString();
        }

        //时间逻辑
        if (!TextUtils.isEmpty(type)) {
            // A type other than these two matches no case and leaves the views as the layout
            // defines them.
            switch (type) {
                case "absolute":
                    repeatLayout.setVisibility(View.GONE);
                    remindWayText.setText(AlarmConfig.RepeatMode.ONCE.getLabel());
                    absoluteButton.setChecked(true);
                    repeatButton.setChecked(false);
                    dateText.setText(date);
                    timeText.setText(time);
                    eventEdit.setText(event);
                    memoModel.setDayMask(AlarmConfig.RepeatMode.ONCE.getPattern());
                    repeatText.setText(AlarmConfig.RepeatMode.ONCE.getLabel());
                    hiddenRepeatText.setText(AlarmConfig.RepeatMode.ONCE.getPattern());
                    break;
                case "repeat":
                    absoluteButton.setChecked(false);
                    repeatButton.setChecked(true);
                    repeatLayout.setVisibility(View.GONE);
                    dateLayout.setVisibility(View.GONE);

                    timeText.setText(time);
                    eventEdit.setText(event);
                    // Requires splitDate, splitWeek and memo to be non-null for a "repeat" type.
                    // Examples: "03-15" with week "0000000" is yearly; "00-15" with "0000000" is
                    // monthly and shows "15"; "00-00" with "1111111" is every day; "00-00" with
                    // "0100100" is weekly.
                    if (!splitDate.equals("00-00") && splitWeek.equals("0000000")) {
                        if (!TextUtils.equals(splitMonth, "00")) {
                            Logger.d("每年");
                            dateText.setText(splitDate);
                            repeatLayout.setVisibility(View.GONE);
                            remindWayText.setText(AlarmConfig.RepeatMode.YEARLY.getLabel());
                            dateLayout.setVisibility(View.VISIBLE);
                        } else {
                            //每月
                            dateText.setText(splitDay);
                            Logger.d("每月");
                            repeatLayout.setVisibility(View.GONE);
                            remindWayText.setText(AlarmConfig.RepeatMode.MONTHLY.getLabel());
                            dateLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (splitWeek.equals("0000000") || splitWeek.equals("1111111")) {
                            //每天
                            Logger.d("每天");
                            repeatLayout.setVisibility(View.GONE);
                            remindWayText.setText(AlarmConfig.RepeatMode.EVERYDAY.getLabel());
                            dateLayout.setVisibility(View.GONE);
                        } else {
                            //每周
                            Logger.d("每周");
                            repeatLayout.setVisibility(View.VISIBLE);
                            remindWayText.setText(AlarmConfig.RepeatMode.WEEKLY.getLabel());
                            dateLayout.setVisibility(View.GONE);
                        }
                    }
                    // The days text and mask come from the memo passed in, while memoModel takes
                    // splitWeek.
                    repeatText.setText(memo.getDaysText());
                    memoModel.setDayMask(splitWeek);
                    hiddenRepeatText.setText(memo.getDayMask());
                    break;
            }
        } else {
            // A new memo starts as one-time, dated today and timed to the current minute. event
            // may still be null here.
            absoluteButton.setChecked(true);
            repeatButton.setChecked(false);
            remindWayText.setText(repeatLabels[0]);
            dateText.setText(TimeUtils.todayDate());
            timeText.setText(TimeUtils.currentHourMinute());
            eventEdit.setText(event);
            memoModel.setDayMask(AlarmConfig.RepeatMode.ONCE.getPattern());
            repeatText.setText(AlarmConfig.RepeatMode.ONCE.getLabel());
            hiddenRepeatText.setText(AlarmConfig.RepeatMode.ONCE.getPattern());
            repeatLayout.setVisibility(View.GONE);
        }
    }

    //设置监听
    private void setupListeners(){
        //单选框监听
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Switching the radio buttons restores the intent's date and time, or falls back
                // to now. The reminder label follows: one-time, or yearly for the "MM-DD" date.
                int checkedButtonId = group.getCheckedRadioButtonId();
                RadioButton radioButton = (RadioButton)findViewById(checkedButtonId);
                // Only these two ids are handled, and the label chosen here can be changed later
                // through the reminder-way dialog.
                switch (checkedButtonId){
                    case R.id.radio_button_absolute:
                        absoluteButton.setChecked(true);
                        repeatButton.setChecked(false);
                        remindWayText.setText(AlarmConfig.RepeatMode.ONCE.getLabel());
                        dateLayout.setVisibility(View.VISIBLE);
                        // The intent's date and time win when present. Otherwise today and the
                        // current minute fill the fields.
                        if(date != null) {
                            dateText.setText(date);
                        }else{
                            dateText.setText(TimeUtils.todayDate());
                        }
                        if(time != null){
                            timeText.setText(time);
                        }else {
                            timeText.setText(TimeUtils.currentHourMinute());
                        }
                        repeatLayout.setVisibility(View.GONE);
                        break;
                    case R.id.radio_button_repeat:
                        absoluteButton.setChecked(false);
                        repeatButton.setChecked(true);
                        // Switching to repeat always starts as yearly with an "MM-DD" date.
                        // Neither this case nor the absolute one touches hiddenRepeatText or
                        // memoModel.
                        remindWayText.setText(AlarmConfig.RepeatMode.YEARLY.getLabel());
                        if(splitDate != null){
                            dateText.setText(splitDate);
                        }else{
                            dateText.setText(TimeUtils.formatMonthDay());
                        }
                        if(time != null){
                            timeText.setText(time);
                        }else {
                            timeText.setText(TimeUtils.currentHourMinute());
                        }
                        break;
                }
            }
        });

        //调起日期弹窗
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker that matches the label's date format. For "每天" and "每周" nothing
                // opens.
                switch (remindWayText.getText().toString()){
                    case "仅一次":
                        showOnceDatePicker();
                        break;
                    case "每年":
                        showYearlyDatePicker();
                        break;
                    case "每月":
                        showMonthlyDatePicker();
                        break;
                }
            }
        });

        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });

        //保存事件
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //防止重复点击
                long currentTime = Calendar.getInstance().getTimeInMillis();
                Logger.d("currentTime: " + currentTime);
                // Example: a second tap 2000 ms after the first is dropped, and one at 3500 ms
                // goes through and resets the window.
                if (currentTime - lastClickTime > 3000) {
                    lastClickTime = currentTime;
                    Logger.d("lastClickTime: " + (currentTime - lastClickTime));
                } else {
                    return;
                }
                // Passes the button's window token so saveMemo can close the keyboard.
                saveMemo(v.getWindowToken());
            }
        });

        //设置提醒方式
        remindWayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRemindWayDialog();
            }
        });
    }

    /**
     * Lists the five reminder labels. Each choice except weekly sets the radio buttons, label,
     * mask and visible rows together, and weekly hands off to the weekday dialog.
     */
    private void showRemindWayDialog() {
        new AlertDialog.Builder(context)
                .setTitle("提醒方式")
                .setItems(repeatLabels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // which indexes repeatTypes in the same order as the listed labels.
                        AlarmConfig.RepeatMode selected = repeatTypes[which];
                        switch (which){
                            case 0:
                                absoluteButton.setChecked(true);
                                repeatButton.setChecked(false);
                                remindWayText.setText(selected.getLabel());
                                memoModel.setDayMask(selected.getPattern());
                                // year was set in onCreate whenever date is non-empty, so it is
                                // non-null here. A stored year of "2000" falls back to today.
                                if(date != null && date.length() > 0){
                                    if(!year.equals("2000")){
                                        dateText.setText(date);
                                    }else{
                                        dateText.setText(TimeUtils.todayDate());
                                    }
                                }else{
                                    dateText.setText(TimeUtils.todayDate());
                                }
                                dateLayout.setVisibility(View.VISIBLE);
                                repeatLayout.setVisibility(View.GONE);
                                // Resets the weekday mask to the one-time pattern. saveMemo reads
                                // this text only for weekly memos.
                                hiddenRepeatText.setText(AlarmConfig.RepeatMode.ONCE.getPattern());
                                break;
                            case 1:
                                absoluteButton.setChecked(false);
                                repeatButton.setChecked(true);
                                remindWayText.setText(selected.getLabel());
                                memoModel.setDayMask(selected.getPattern());
                                dateLayout.setVisibility(View.GONE);
                                repeatLayout.setVisibility(View.GONE);
                                hiddenRepeatText.setText(AlarmConfig.RepeatMode.EVERYDAY.getPattern());
                                break;
                            case 2:
                                // Nothing changes until the weekday dialog is confirmed, so
                                // cancelling it keeps the previous mode.
                                showWeekdayDialog();
                                break;
                            case 3:
                                absoluteButton.setChecked(false);
                                repeatButton.setChecked(true);
                                remindWayText.setText(selected.getLabel());
                                memoModel.setDayMask(selected.getPattern());
                                // A stored day is reused unless the stored date is "00-00".
                                // Otherwise today's day of the month is shown.
                                if(!TextUtils.isEmpty(splitDate)){
                                    if (!splitDate.equals("00-00")) {
                                        dateText.setText(splitDay);
                                    } else {
                                        dateText.setText(TimeUtils.formatDayOfMonth());
                                    }
                                }else{
                                    dateText.setText(TimeUtils.formatDayOfMonth());
                                }
                                dateLayout.setVisibility(View.VISIBLE);
                                repeatLayout.setVisibility(View.GONE);
                                // Resets the weekday mask, which saveMemo ignores for monthly
                                // memos.
                                hiddenRepeatText.setText(AlarmConfig.RepeatMode.ONCE.getPattern());
                                break;
                            case 4:
                                absoluteButton.setChecked(false);
                                repeatButton.setChecked(true);
                                remindWayText.setText(selected.getLabel());
                                memoModel.setDayMask(selected.getPattern());
                                if (!TextUtils.isEmpty(splitDate)){
                                    if (!splitDate.equals("00-00")) {
                                        // A stored month of "00" marks a monthly memo, which has
                                        // no month to reuse, so the current month-day is shown
                                        // instead.
                                        if (splitMonth.equals("00")) {
                                            dateText.setText(TimeUtils.formatMonthDay());
                                        } else {
                                            dateText.setText(splitDate);
                                        }
                                    } else {
                                        dateText.setText(TimeUtils.formatMonthDay());
                                    }
                                }else {
                                    dateText.setText(TimeUtils.formatMonthDay());
                                }
                                dateLayout.setVisibility(View.VISIBLE);
                                repeatLayout.setVisibility(View.GONE);
                                // Resets the weekday mask, which saveMemo ignores for yearly
                                // memos.
                                hiddenRepeatText.setText(AlarmConfig.RepeatMode.ONCE.getPattern());
                                break;
                        }
                    }
                })
                .show();
    }

    //设置星期
    private void showWeekdayDialog() {
        // Filled in click order. Unticking removes that day, and the list is rebuilt each time the
        // dialog opens.
        final List<AlarmConfig.WeekdayOption> selectedWeekdays = new ArrayList<>();
        new AlertDialog.Builder(this)
                .setMultiChoiceItems(weekLabels, new boolean[]{false, false, false, false, false, false, false}, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        AlarmConfig.WeekdayOption selected = weekdays[which];
                        if (isChecked) {
                            selectedWeekdays.add(selected);
                        } else {
                            selectedWeekdays.remove(selected);
                        }
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        absoluteButton.setChecked(false);
                        repeatButton.setChecked(true);
                        dateLayout.setVisibility(View.GONE);
                        repeatLayout.setVisibility(View.VISIBLE);
                        remindWayText.setText(AlarmConfig.RepeatMode.WEEKLY.getLabel());
                        // Hands memoModel the picked days in click order. Its days text and mask
                        // then fill the two text views.
                        memoModel.setDays(selectedWeekdays.toArray(new AlarmConfig.WeekdayOption[selectedWeekdays.size()]));
                        repeatText.setText(memoModel.getDaysText());
                        hiddenRepeatText.setText(memoModel.getDayMask());
                        // By this point the mode has already switched to weekly. Choosing "不想设置了"
                        // keeps it weekly with no days, which saveMemo then refuses.
                        if(repeatText.getText().toString().isEmpty()){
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

    //每月时间选择
    private void showMonthlyDatePicker() {
        // Keeps only the day, padded to two digits. Example: day 5 shows "05".
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                String dayText;
                if(dayOfMonth < 10){
                    dayText = "0" + dayOfMonth;
                }else{
                    dayText = String.valueOf(dayOfMonth);
                }
                dateText.setText(dayText);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    //每年时间选择
    private void showYearlyDatePicker() {
        // DatePicker months are 0-based, hence the +1. Example: month 2, day 9 shows "03-09".
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                String monthText;
                String dayText;
                if(month+1 < 10){
                    monthText = "0" + (month + 1);
                }else{
                    monthText = String.valueOf(month + 1);
                }
                if(dayOfMonth < 10){
                    dayText = "0" + dayOfMonth;
                }else{
                    dayText = String.valueOf(dayOfMonth);
                }
                dateText.setText(monthText + "-" + dayText);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    //仅一次日期选择
    private void showOnceDatePicker() {
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The date is formatted as "yyyy-MM-dd" with a 1-based month, the form the memo
                // list splits. Today is accepted here, and the time is checked on save.
                String date = String.format(Locale.US, "%d-%02d-%02d", year, month + 1, dayOfMonth);
                // Checks year, then month, then day against the captured calendar. A past pick
                // shows a toast and resets to today. Example: day 9 while the calendar is on day
                // 12 of the same month is rejected.
                if (year > calendar.get(Calendar.YEAR)) {
                    dateText.setText(date);
                } else if (year == calendar.get(Calendar.YEAR)) {
                    dateText.setText(date);
                    if ((month + 1) > (calendar.get(Calendar.MONTH) + 1)) {
                        dateText.setText(date);
                    } else if ((month + 1) == (calendar.get(Calendar.MONTH) + 1)) {
                        dateText.setText(date);
                        if (dayOfMonth > calendar.get(Calendar.DAY_OF_MONTH)) {
                            dateText.setText(date);
                        } else if (dayOfMonth == calendar.get(Calendar.DAY_OF_MONTH)) {
                            dateText.setText(date);
                        } else {
                            Toast.makeText(MemoAddActivity.this, year + "年" + (month + 1) + "月" + dayOfMonth + "日" + "\n已经过啦~~~", Toast.LENGTH_SHORT).show();
                            dateText.setText(today);
                        }
                    } else {
                        Toast.makeText(MemoAddActivity.this, year + "年" + (month + 1) + "月" + "\n已经过啦~~~", Toast.LENGTH_SHORT).show();
                        dateText.setText(today);
                    }
                } else {
                    Toast.makeText(MemoAddActivity.this, year + "年" + "\n已经过啦~~~", Toast.LENGTH_SHORT).show();
                    dateText.setText(today);
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    //时间选择
    private void showTimePicker() {
        // Opens in 24-hour mode. Only the minute is padded: 7 and 5 give "7:05", and 14 and 30
        // give "14:30".
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (minute < 10) {
                    timeText.setText(hourOfDay + ":" + "0" + minute);
                } else {
                    timeText.setText(hourOfDay + ":" + minute);
                }
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initAll runs, because initAll finds its views in it.
        setContentView(R.layout.activity_memo_add_and_modify);
        titleBar.setTitle("添加备忘");
        Intent addIntent = getIntent();
        // All extras may be missing for a new memo. Each field is then left null, and later code
        // checks for that.
        memo = (AlarmConfig) addIntent.getSerializableExtra("memo");
        date = addIntent.getStringExtra("date");
        // The placeholder "2000-00-00" is swapped for today before splitting, so year is the
        // current year in that case.
        if (!TextUtils.isEmpty(date) && date.equals("2000-00-00")) {
            date = TimeUtils.todayDate();
        }
        event = addIntent.getStringExtra("event");
        time = addIntent.getStringExtra("time");
        type = addIntent.getStringExtra("type");
        repeat = addIntent.getStringExtra("repeat");
        splitDate = addIntent.getStringExtra("splitDate");
        splitWeek = addIntent.getStringExtra("splitWeek");

        // Example: "2024-03-15" splits into year "2024", month "03" and day "15". A date without
        // two dashes would throw here.
        if (!TextUtils.isEmpty(date)) {
            dateValue = date;
            dateParts = dateValue.split("-");
            year = dateParts[0];
            month = dateParts[1];
            day = dateParts[2];
        }

        // Example: "0315" becomes "03-15", giving splitMonth "03" and splitDay "15". splitDate
        // itself stays raw until initAll.
        if (!TextUtils.isEmpty(splitDate)) {
            splitBuffer = new StringBuffer(splitDate);
            splitBuffer = splitBuffer.insert(2, "-");
            splitDateValue = splitBuffer.toString();
            splitParts = splitDateValue.split("-");
            splitMonth = splitParts[0];
            splitDay = splitParts[1];
        }

        // initAll must run before setupListeners, because setupListeners attaches listeners to the
        // views that initAll looks up.
        initAll();

        // Runs after initAll, so filling the form does not fire the radio group listener.
        setupListeners();
    }

    /**
     * This handles the reply to an "add" command. Ack 0 is a failure and keeps the screen open.
     * Ack 1 is a success and closes it. Any other value only hides the loading dialog. Replies
     * with another command are ignored.
     */
    public void onEventMainThread(AlarmConfig alarmConfig) {
        // Each ack branch dismisses the loading dialog first, so the dialog from saveMemo ends
        // whatever the reply.
        if (TextUtils.equals(alarmConfig.getCommand(), "add")) {
            switch (alarmConfig.getAck()) {
                case 0:
                    dismissLoadingDialog();
                    SnackbarUtils.showSnackbar(detailsLayout, "\n添加备忘失败,请检查备忘时间是否已经过了!\n");
                    break;
                case 1:
                    dismissLoadingDialog();
                    ToastUtils.showShortToast(context,"添加成功");
                    finish();
                    break;
                default:
                    dismissLoadingDialog();
                    break;
            }
        }
    }
}
