/*
 * Lets the user set up a new alarm and send it to the device as a JSON "add" command over UDP.
 * initAll looks up the views and fills in defaults, and setupListeners wires each row to its own
 * dialog. Each dialog writes the user's choice straight into a text view. Those text views are the
 * only state saveAlarm reads, and hiddenRepeatText holds the day mask that is sent in place of the
 * label the user sees. The device's reply arrives later through onEventMainThread, which closes
 * the screen on success.
 */
package com.belritro.xiaobo.ui.alarm.activity;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.model.AlarmSchedule;
import com.belritro.xiaobo.util.NetworkUtils;
import com.belritro.xiaobo.util.PreferenceStore;
import com.belritro.xiaobo.util.SnackbarUtils;
import com.belritro.xiaobo.util.ToastUtils;
import com.belritro.xiaobo.util.UdpClient;
import com.belritro.xiaobo.base.activity.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmAddActivity extends BaseActivity {

    private View timeLayout;
    private RelativeLayout alarmDetailsLayout;
    private View repeatLayout;
    private View delayLayout;
    private View labelLayout;
    private TextView timeText;
    private TextView repeatText;
    private TextView delayText;
    private TextView labelText;
    /**
     * Invisible holder of the day mask string. saveAlarm sends this value as "repeat", while
     * repeatText shows the readable label.
     */
    private TextView hiddenRepeatText;

    /**
     * The activity itself, used as the Context for toasts and for the title bar style.
     */
    private Context context = AlarmAddActivity.this;
    // 选择重复时间
    private final String[] repeatOptions = {
            AlarmSchedule.RepeatPreset.ONCE.getLabel(),
            AlarmSchedule.RepeatPreset.MONFRI.getLabel(),
            AlarmSchedule.RepeatPreset.EVERYDAY.getLabel(),
            AlarmSchedule.RepeatPreset.CUSTOM.getLabel()
    };
    /**
     * Labels for the custom weekday dialog, in the same order as weekdays, so choice i maps to
     * weekdays[i].
     */
    private final String[] weekdayOptions = {
            AlarmSchedule.Weekday.MONDAY.getLabel(),
            AlarmSchedule.Weekday.TUESDAY.getLabel(),
            AlarmSchedule.Weekday.WEDNESDAY.getLabel(),
            AlarmSchedule.Weekday.THURSDAY.getLabel(),
            AlarmSchedule.Weekday.FRIDAY.getLabel(),
            AlarmSchedule.Weekday.SATURDAY.getLabel(),
            AlarmSchedule.Weekday.SUNDAY.getLabel()
    };
    /**
     * Presets for the first three repeat choices, in the same order as repeatOptions. The fourth
     * choice, CUSTOM, has no entry here because it opens the weekday dialog instead.
     */
    private AlarmSchedule.RepeatPreset[] repeatTypes = {
            AlarmSchedule.RepeatPreset.ONCE,
            AlarmSchedule.RepeatPreset.MONFRI,
            AlarmSchedule.RepeatPreset.EVERYDAY
    };

    private AlarmSchedule.Weekday[] weekdays = {
            AlarmSchedule.Weekday.MONDAY,
            AlarmSchedule.Weekday.TUESDAY,
            AlarmSchedule.Weekday.WEDNESDAY,
            AlarmSchedule.Weekday.THURSDAY,
            AlarmSchedule.Weekday.FRIDAY,
            AlarmSchedule.Weekday.SATURDAY,
            AlarmSchedule.Weekday.SUNDAY
    };
    //选择延长时间
    private final String[] delayOptions = {"5", "10", "15", "30"};
    /**
     * Scratch schedule used only to turn a preset or the picked weekdays into a day mask and day
     * text. Its values reach the request only by way of hiddenRepeatText.
     */
    private AlarmSchedule alarm = new AlarmSchedule();

    /**
     * Needs the content view to be set first. Looks up every view, then fills in the defaults:
     * repeat every day and the current clock time.
     */
    private void initAll() {
        alarmDetailsLayout = (RelativeLayout) contentView.findViewById(R.id.layout_alarm_details);
        timeLayout = contentView.findViewById(R.id.layout_time);
        repeatLayout = contentView.findViewById(R.id.layout_repeat);
        delayLayout = contentView.findViewById(R.id.layout_delay);
        labelLayout = contentView.findViewById(R.id.layout_label);
        timeText = (TextView) contentView.findViewById(R.id.tv_time);
        repeatText = (TextView) contentView.findViewById(R.id.tv_repeat);
        delayText = (TextView) contentView.findViewById(R.id.tv_delay_time);
        labelText = (TextView) contentView.findViewById(R.id.tv_label);
        hiddenRepeatText = (TextView) contentView.findViewById(R.id.hiddenRepeat);

        // Every day is the default repeat, so the mask sent on save matches the shown label even
        // if the user never opens the repeat dialog.
        alarm.setDayMask(AlarmSchedule.RepeatPreset.EVERYDAY.getPattern());
        repeatText.setText(AlarmSchedule.RepeatPreset.EVERYDAY.getLabel());
        hiddenRepeatText.setText(alarm.getDayMask());

        // HH pads the hour, so 7:05 in the morning shows as 07:05.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        String formattedDate = df.format(new Date());
        timeText.setText(formattedDate);

    }

    /**
     * Each row opens its own dialog. The views must already have been found by initAll, because
     * the listeners are attached to them here.
     */
    private void setupListeners() {
        //设置闹钟播放时间
        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });
        //设置重复闹铃
        repeatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //弹出选择重复类型
                showRepeatDialog();

            }
        });
        delayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //选择贪睡时间
                showDelayDialog();
            }
        });
        labelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLabelDialog();
            }
        });
    }

    /**
     * The picker opens at the current clock time, not at the time already shown, and it runs in
     * 24-hour mode.
     */
    private void showTimePicker() {
        Calendar mCalendar = Calendar.getInstance();
        TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                // Only the minute gets a leading zero. Hour 7 and minute 5 give 7:05, and hour 18
                // and minute 30 give 18:30.
                if (minute < 10) {
                    timeText.setText(hourOfDay + ":" + "0" + minute);
                } else {
                    timeText.setText(hourOfDay + ":" + minute);
                }
            }
        }, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true);
        dialog.show();
    }

    private void showRepeatDialog() {
        new AlertDialog.Builder(this).setTitle("重复").setItems(repeatOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Indexes 0 to 2 are presets looked up in repeatTypes. Index 3, the last one, is
                // CUSTOM and hands over to the weekday dialog, so repeatTypes needs no fourth
                // entry.
                if (which < (repeatOptions.length - 1)) {
                    AlarmSchedule.RepeatPreset repeatType = repeatTypes[which];
                    repeatText.setText(repeatType.getLabel());
                    alarm.setDayMask(repeatType.getPattern());
                    hiddenRepeatText.setText(repeatType.getPattern());
                } else if (which == repeatOptions.length - 1) {
                    showWeekdayDialog();
                }
            }
        }).show();

    }


    /**
     * 自定义重复的星期
     */
    private void showWeekdayDialog() {
        // A fresh list is made for each dialog, matching the all-false checked array below, so
        // earlier picks are never pre-ticked. Days are kept in the order the user ticks them.
        final List<AlarmSchedule.Weekday> selected = new ArrayList<AlarmSchedule.Weekday>();
        new AlertDialog.Builder(this)
                .setMultiChoiceItems(
                        weekdayOptions,
                        new boolean[]{false, false, false, false, false,
                                false, false},
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which, boolean isChecked) {
                                final AlarmSchedule.Weekday day = weekdays[which];
                                if (isChecked) {
                                    selected.add(day);
                                } else {
                                    // Unticking removes that one day from the list.
                                    selected.remove(day);
                                }
                            }
                        }
                )
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Only OK commits the choice, and cancel leaves the previous mask and
                        // label in place. With nothing ticked, an empty array is passed to
                        // setDays.
                        alarm.setDays(selected.toArray(new AlarmSchedule.Weekday[selected.size()]));
                        repeatText.setText(alarm.getDaysText());
                        hiddenRepeatText.setText(alarm.getDayMask());
                    }
                })
                .setNegativeButton("取消", null)
                .show();

    }

    /**
     * 自定义贪睡时间
     */
    private void showDelayDialog() {
        new AlertDialog.Builder(this).setTitle("贪睡/分钟")
                .setItems(delayOptions,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    final DialogInterface dialog,
                                    final int which) {
                                dialog.dismiss();
                                // Stores the minute count as text; choice 2, for example, gives
                                // "15".
                                delayText.setText(delayOptions[which]);
                            }
                        }).show();

    }

    /**
     * The editor starts with the current label. OK saves the text under the "alarm_label"
     * preference and shows it, while cancel changes nothing.
     */
    private void showLabelDialog() {
        final EditText editText = new EditText(this);
        editText.setText(labelText.getText());
        editText.setBackgroundColor(Color.GRAY);
        new AlertDialog.Builder(this).setTitle("标签")
                .setView(editText)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        PreferenceStore.putPreference("alarm_label", editText.getText());
                        labelText.setText(editText.getText());
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Builds the add request from what the text views show and sends it. The submitting dialog
     * stays up until onEventMainThread gets a reply.
     */
    private void saveAlarm() {
        showSubmittingDialog();
        // A new id is the stored total plus one. With alarm_total 3 the alarm gets id 4, and with
        // no stored total it gets 1. The total itself is not changed here.
        int alarm_total = (int) PreferenceStore.getPreference("alarm_total", 0);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("command_type", "alarm");
            jsonObject.put("command", "add");
            jsonObject.put("mac", NetworkUtils.getDeviceMac());
            jsonObject.put("time", timeText.getText());
            // The mask from the hidden view is sent, not the readable label shown in repeatText.
            jsonObject.put("repeat", hiddenRepeatText.getText());
            jsonObject.put("delay", delayText.getText());
            jsonObject.put("label", labelText.getText());
            jsonObject.put("action", 1);
            jsonObject.put("id", alarm_total + 1);
        } catch (JSONException e) {
            // On a JSON error the trace is printed, and whatever was put in so far is still sent.
            e.printStackTrace();
        }
        // The JSON text is sent as bytes in the platform's default charset.
        UdpClient.sendBytes(String.valueOf(jsonObject).getBytes());
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_setting);
        // initAll must run before setupListeners, which attaches listeners to the views initAll
        // looks up. Both need the content view set first.
        initAll();
        setupListeners();
        titleBar.setTitle("设置闹钟");
        titleBar.setLeftText("返回");
        titleBar.setRightText("保存");
        titleBar.setRightTextStyle(context, R.color.base_right_text, 18);
        // The right-hand "保存" text acts as the save button.
        titleBar.setRightTextListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAlarm();
            }
        });
    }

    /**
     * Only events with the command "add" are handled, and their ack is the result. 0 dismisses the
     * dialog, shows failure and keeps the screen. 1 shows success and closes the screen. Any other
     * value does nothing and leaves the submitting dialog open.
     */
    public void onEventMainThread(AlarmSchedule alarm) {
        // TextUtils.equals treats a null command as no match, so such events are ignored.
        if (android.text.TextUtils.equals(alarm.getCommand(), "add")) {
            switch (alarm.getAck()) {
                case 0:
                    dismissLoadingDialog();
                    SnackbarUtils.showSnackbar(alarmDetailsLayout, "添加闹钟失败!\n");
                    break;
                case 1:
                    dismissLoadingDialog();
                    ToastUtils.showShortToast(context, "添加成功");
                    finish();
                    break;
            }
        }
    }
}
