/*
 * Lets the user edit an alarm passed in the starting intent and send the edits to the device as a
 * JSON "change" command over UDP. initAll fills the views from that alarm and then attaches the
 * row dialogs and the save action, all inline. As on the add screen, the dialogs write into the
 * text views. The save action reads only those views plus the original alarm's id.
 * onEventMainThread receives the device's reply and finishes the screen on success.
 */
package com.belritro.xiaobo.ui.alarm.activity;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmModifyActivity extends BaseActivity {

    private RelativeLayout alarmDetailsLayout;
    private TextView timeText;
    private TextView repeatText;
    private TextView delayText;
    private TextView labelText;
    /**
     * Invisible holder of the day mask. It is sent as "repeat", while repeatText shows the
     * readable label.
     */
    private TextView hiddenRepeatText;
    /**
     * The activity itself, used as the Context for toasts and for the title bar style.
     */
    private Context context = AlarmModifyActivity.this;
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
    //选择延长时间
    private final String[] delayOptions = {"5", "10", "15", "30"};

    /**
     * Presets for the first three repeat choices, in the same order as repeatOptions. CUSTOM, the
     * fourth choice, opens the weekday dialog instead of using this array.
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

    /**
     * Scratch schedule used to compute the mask and day text for a new repeat choice. Edits never
     * touch originalAlarm.
     */
    private AlarmSchedule alarm = new AlarmSchedule();
    /**
     * Set from the intent in initAll. After that it supplies only the id for the change request.
     */
    private AlarmSchedule originalAlarm = null;

    /**
     * Runs after setContentView and after onCreate has set the title bar texts. It both fills the
     * views and attaches every listener, including the save action.
     */
    private void initAll() {
        alarmDetailsLayout = (RelativeLayout) contentView.findViewById(R.id.layout_alarm_details);
        View timeLayout = contentView.findViewById(R.id.layout_time);
        View repeatLayout = contentView.findViewById(R.id.layout_repeat);
        View delayLayout = contentView.findViewById(R.id.layout_delay);
        View labelLayout = contentView.findViewById(R.id.layout_label);
        timeText = (TextView) contentView.findViewById(R.id.tv_time);
        repeatText = (TextView) contentView.findViewById(R.id.tv_repeat);
        delayText = (TextView) contentView.findViewById(R.id.tv_delay_time);
        labelText = (TextView) contentView.findViewById(R.id.tv_label);
        hiddenRepeatText = (TextView) contentView.findViewById(R.id.hiddenRepeat);

        Intent i = getIntent();
        // The intent must carry an AlarmSchedule under "alarm", because it is used below without a
        // null check. Its time fills the time, its delay fills the snooze and its label fills
        // the label.
        originalAlarm = (AlarmSchedule) i.getSerializableExtra("alarm");
        //初始化数据
        timeText.setText(originalAlarm.getTime());

        // With a null mask, the repeat views keep their layout text, and that text is what save
        // sends as "repeat".
        if (originalAlarm.getDayMask() != null) {
            // The ONCE pattern is matched first and gets its preset label directly. Any other
            // mask, including the MONFRI or EVERYDAY pattern, is shown through getDaysText.
            if (android.text.TextUtils.equals(originalAlarm.getDayMask(), AlarmSchedule.RepeatPreset.ONCE.getPattern())) {
                repeatText.setText(AlarmSchedule.RepeatPreset.ONCE.getLabel());
                hiddenRepeatText.setText(originalAlarm.getDayMask());
            } else {
                // Sets the alarm's own mask again before getDaysText is read.
                originalAlarm.setDayMask(originalAlarm.getDayMask());
                repeatText.setText(originalAlarm.getDaysText());
                // Keeping the original mask here means that saving without touching repeat sends
                // the same mask back.
                hiddenRepeatText.setText(originalAlarm.getDayMask());
            }
        }
        //初始化贪睡时间
        delayText.setText(originalAlarm.getDelay());
        //初始化标签
        labelText.setText(originalAlarm.getLabel());

        //设置闹钟播放时间
        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens at the current clock time rather than at the alarm's stored time. Only the
                // minute is zero-padded, so hour 9 and minute 5 give 9:05.
                Calendar mCalendar = Calendar.getInstance();
                TimePickerDialog dialog = new TimePickerDialog(AlarmModifyActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        if (minute < 10) {
                            timeText.setText(hourOfDay + ":" + "0" + minute);
                        } else {
                            timeText.setText(hourOfDay + ":" + minute);
                        }
                    }
                }, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true);
                dialog.show();
            }
        });
        //设置重复闹铃
        repeatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //弹出选择重复类型
                new AlertDialog.Builder(AlarmModifyActivity.this).setTitle("重复").setItems(repeatOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Indexes 0 to 2 map to repeatTypes, and index 3, CUSTOM, opens the
                        // weekday dialog.
                        if (which < (repeatOptions.length - 1)) {
                            AlarmSchedule.RepeatPreset repeatType = repeatTypes[which];
                            repeatText.setText(repeatType.getLabel());
                            alarm.setDayMask(repeatType.getPattern());
                            hiddenRepeatText.setText(repeatType.getPattern());
                        } else if (which == repeatOptions.length - 1) {
                            // Starts empty with nothing ticked, so the alarm's earlier days are
                            // not pre-selected. Days go into the list in the order they are
                            // ticked.
                            final List<AlarmSchedule.Weekday> selected = new ArrayList<AlarmSchedule.Weekday>();
                            new AlertDialog.Builder(AlarmModifyActivity.this)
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
                                            // Only OK commits the choice, and cancel leaves both
                                            // repeat views as they were. An empty selection passes
                                            // an empty array to setDays.
                                            alarm.setDays(selected.toArray(new AlarmSchedule.Weekday[selected.size()]));
                                            repeatText.setText(alarm.getDaysText());
                                            hiddenRepeatText.setText(alarm.getDayMask());
                                        }
                                    })
                                    .setNegativeButton("取消", null)
                                    .show();
                        }
                    }
                }).show();
            }
        });
        delayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(AlarmModifyActivity.this).setTitle("贪睡/分钟")
                        .setItems(delayOptions,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int which) {
                                        dialog.dismiss();
                                        // Stores the minute count as text; choice 3, for example,
                                        // gives "30".
                                        delayText.setText(delayOptions[which]);
                                    }
                                }).show();
            }
        });

        labelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor starts with the shown label. OK stores the text under "alarm_label"
                // and shows it, while cancel changes nothing.
                final EditText editText = new EditText(AlarmModifyActivity.this);
                editText.setText(labelText.getText());
                editText.setBackgroundColor(Color.GRAY);
                new AlertDialog.Builder(AlarmModifyActivity.this).setTitle("标签")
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
        });
        // The save action builds the request from the text views, so each field holds either the
        // original value set above or the user's edit.
        titleBar.setRightTextListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubmittingDialog();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("command_type", "alarm");
                    jsonObject.put("command", "change");
                    jsonObject.put("mac", NetworkUtils.getDeviceMac());
                    jsonObject.put("time", timeText.getText());
                    // The hidden mask is sent, not the readable label shown in repeatText.
                    jsonObject.put("repeat", hiddenRepeatText.getText());
                    jsonObject.put("delay", delayText.getText());
                    jsonObject.put("label", labelText.getText());
                    jsonObject.put("action", 1);
                    // The id comes from the original alarm, so the change targets
                    // that alarm. The add screen builds a new id instead.
                    jsonObject.put("id", originalAlarm.getId());
                } catch (JSONException e) {
                    // On a JSON error the trace is printed, and the partly filled object is still
                    // sent.
                    e.printStackTrace();
                }
                showSubmittingDialog();
                // The JSON text is sent as bytes in the default charset, and the device's reply
                // comes back through onEventMainThread.
                UdpClient.sendBytes(String.valueOf(jsonObject).getBytes());

            }
        });
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_setting);
        // Only the title bar texts are set here. The save listener is attached later, inside
        // initAll.
        titleBar.setTitle("修改闹钟");
        titleBar.setLeftText("返回");
        titleBar.setRightText("保存");
        titleBar.setRightTextStyle(context, R.color.base_right_text, 18);
        initAll();

    }

    /**
     * Only events with the command "change" are handled, and their ack is the result. 0 dismisses the
     * dialog, shows the failure snackbar and keeps the screen. 1 dismisses the dialog, shows
     * success and finishes. Any other value does nothing.
     */
    public void onEventMainThread(AlarmSchedule alarm) {
        // TextUtils.equals treats a null command as no match, so such events are ignored.
        if (android.text.TextUtils.equals(alarm.getCommand(), "change")) {
            switch (alarm.getAck()) {
                case 0:
                    dismissLoadingDialog();
                    SnackbarUtils.showSnackbar(alarmDetailsLayout, "\n修改闹钟失败!\n");
                    break;
                case 1:
                    dismissLoadingDialog();
                    ToastUtils.showShortToast(context, "修改成功");
                    finish();
                    break;
            }
        }
    }
}
