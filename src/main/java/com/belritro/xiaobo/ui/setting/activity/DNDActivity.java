/*
 * Controls a device's do-not-disturb mode, its start and end times, and a prompt-tone setting by
 * sending JSON commands over UDP. onCreate asks the device for its current dnd and prompt-tone
 * state, then shows the values last saved in preferences until replies arrive. Each user change
 * sends a command carrying the device MAC and opens a loading or submitting dialog. Replies arrive
 * as IndexedItem and RangeInfo events, whose handlers close the dialog and update the fields and
 * widgets. The two time TextViews hold the times as text and are read back for every dnd command.
 */
package com.belritro.xiaobo.ui.setting.activity;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.base.activity.BaseActivity;
import com.belritro.xiaobo.model.IndexedItem;
import com.belritro.xiaobo.model.RangeInfo;
import com.belritro.xiaobo.util.DeviceCommands;
import com.belritro.xiaobo.util.NetworkUtils;
import com.belritro.xiaobo.util.PreferenceStore;
import com.belritro.xiaobo.util.ToastUtils;
import com.belritro.xiaobo.util.UdpClient;
import com.belritro.xiaobo.widget.button.SwitchButton;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DNDActivity extends BaseActivity {

    private SwitchButton promptToneSwitch, dndModeSwitch;
    private View startTimeLayout, endTimeLayout;
    private TextView startTimeText, endTimeText;

    /**
     * These four fields hold the last known state, first from preferences and then from device
     * replies.
     */
    private boolean promptToneEnabled;
    private boolean dndEnabled;
    private String dndStartTime;
    private String dndEndTime;

    private Context context = this;
    /**
     * Taken once when the activity is created, so both pickers open at that moment's time, not the
     * time of the tap.
     */
    private Calendar calendar = Calendar.getInstance();

    private void sendPromptToneCommand(boolean enabled) {
        // The switch state becomes 1 or 0 for the device message, and the same number chooses the
        // loading text.
        int promptTone = enabled ? 1 : 0;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("command_type", "promptTone");
            jsonObject.put("command", "change");
            jsonObject.put("mac", NetworkUtils.getDeviceMac());
            jsonObject.put("dndPromptToneAction", promptTone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        switch (promptTone) {
            case 0:
                // The loading dialog stays up until a reply event calls dismissLoadingDialog.
                showLoadingDialog("正在关闭提示音", 3000);
                break;
            case 1:
                showLoadingDialog("正在开启提示音", 3000);
                break;
        }
        // String.getBytes() uses the platform default charset, which is UTF-8 on Android.
        UdpClient.sendBytes(jsonObject.toString().getBytes());
    }

    private void sendDndCommand(boolean mode, CharSequence start, CharSequence end) {
        // Every dnd command carries the mode together with both times, so changing any one of them
        // resends all three.
        int dndMode = mode ? 1 : 0;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("command_type", "dnd");
            jsonObject.put("command", "change");
            jsonObject.put("mac", NetworkUtils.getDeviceMac());
            jsonObject.put("dndModeAction", dndMode);
            jsonObject.put("dndStartTime", start);
            jsonObject.put("dndEndTime", end);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The submitting dialog opens before the send, so it is already showing when a reply's
        // handler dismisses the loading dialog.
        showSubmittingDialog();
        UdpClient.sendBytes(jsonObject.toString().getBytes());
    }

    private void initAll() {
        // Views are found first because the next two steps use them. Listeners are attached only
        // after the saved state is shown, so restoring the switches cannot trigger a send.
        findViews();
        showStoredState();
        setupListeners();
    }

    private void findViews() {
        promptToneSwitch = (SwitchButton) contentView.findViewById(R.id.switch_prompt_tone);
        dndModeSwitch = (SwitchButton) contentView.findViewById(R.id.switch_dnd_mode);
        startTimeText = (TextView) contentView.findViewById(R.id.dnd_mode_start);
        endTimeText = (TextView) contentView.findViewById(R.id.dnd_mode_end);
        startTimeLayout = contentView.findViewById(R.id.start);
        endTimeLayout = contentView.findViewById(R.id.end);
    }

    private void showStoredState() {
        titleBar.setTitle(R.string.dnd_control);

        promptToneEnabled = (boolean) PreferenceStore.getPreference("prompt_tone", false);
        dndEnabled = (boolean) PreferenceStore.getPreference("dnd_mode", false);
        // "21:00" and "09:00" are shown when no times have been saved.
        dndStartTime = (String) PreferenceStore.getPreference("dnd_start", "21:00");
        dndEndTime = (String) PreferenceStore.getPreference("dnd_end", "09:00");

        promptToneSwitch.setChecked(promptToneEnabled, false);
        dndModeSwitch.setChecked(dndEnabled, false);
        startTimeText.setText(dndStartTime);
        endTimeText.setText(dndEndTime);
    }

    private void setupListeners() {
        promptToneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch is read again instead of using isChecked; both give the same value
                // here.
                sendPromptToneCommand(promptToneSwitch.isChecked());
            }
        });

        dndModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the mode on or off also sends the times now shown in the two text views.
                sendDndCommand(dndModeSwitch.isChecked(), startTimeText.getText(), endTimeText.getText());
            }
        });
        startTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartTimePicker();
            }
        });
        endTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEndTimePicker();
            }
        });
    }

    private void showStartTimePicker() {
        new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Hour and minute are each padded with a zero when below 10: picking 7:05 gives
                // "07:05" and 21:30 stays "21:30". Each branch then sends the new start time with
                // the current mode and end time.
                if (hourOfDay < 10) {
                    if (minute < 10) {
                        startTimeText.setText("0" + hourOfDay + ":0" + minute);
                        sendDndCommand(dndModeSwitch.isChecked(), startTimeText.getText(), endTimeText.getText());
                    } else {
                        startTimeText.setText("0" + hourOfDay + ":" +minute);
                        sendDndCommand(dndModeSwitch.isChecked(), startTimeText.getText(), endTimeText.getText());
                    }
                } else {
                    if (minute < 10) {
                        startTimeText.setText(hourOfDay + ":0" +minute);
                        sendDndCommand(dndModeSwitch.isChecked(), startTimeText.getText(), endTimeText.getText());
                    } else {
                        startTimeText.setText(hourOfDay + ":" +minute);
                        sendDndCommand(dndModeSwitch.isChecked(), startTimeText.getText(), endTimeText.getText());
                    }
                }
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }
    private void showEndTimePicker() {
        // This is the same formatting and sending as showStartTimePicker, but for the end time.
        new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (hourOfDay < 10) {
                    if (minute < 10) {
                        endTimeText.setText("0" + hourOfDay + ":0" + minute);
                        sendDndCommand(dndModeSwitch.isChecked(), startTimeText.getText(), endTimeText.getText());
                    } else {
                        endTimeText.setText("0" + hourOfDay + ":" +minute);
                        sendDndCommand(dndModeSwitch.isChecked(), startTimeText.getText(), endTimeText.getText());
                    }
                } else {
                    if (minute < 10) {
                        endTimeText.setText(hourOfDay + ":0" +minute);
                        sendDndCommand(dndModeSwitch.isChecked(), startTimeText.getText(), endTimeText.getText());
                    } else {
                        endTimeText.setText(hourOfDay + ":" + minute);
                        sendDndCommand(dndModeSwitch.isChecked(), startTimeText.getText(), endTimeText.getText());
                    }
                }
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adv_dnd);
        // Both queries go out before the views are set up; their replies update the screen through
        // the event handlers below.
        DeviceCommands.sendCommand("dnd", "get");
        DeviceCommands.sendCommand("promptTone", "get");
        initAll();
    }

    /**
     * Only ack 1 is handled; any other ack leaves the loading dialog open and the screen
     * unchanged. A mode value other than 0 or 1 sets dndEnabled to false but leaves the switch as
     * it was, while both times are still copied in.
     */
    public void onEventMainThread(IndexedItem event) {
        switch (event.getAck()) {
            case 1:
                dismissLoadingDialog();
                dndEnabled = event.getDndModeAction() == 1;
                dndStartTime = event.getDndStartTime();
                dndEndTime = event.getDndEndTime();
                switch (event.getDndModeAction()) {
                    case 0:
                        dndModeSwitch.setChecked(false, false);
                        break;
                    case 1:
                        dndModeSwitch.setChecked(true, false);
                        break;
                }
                startTimeText.setText(event.getDndStartTime());
                endTimeText.setText(event.getDndEndTime());
                break;
        }
    }

    /**
     * For a RangeInfo, ack 0 and 2 close the dialog with an error toast, and ack 1 applies the
     * prompt-tone state; any other ack is ignored and leaves the dialog open. A tone value other
     * than 0 or 1 sets promptToneEnabled to false without moving the switch.
     */
    public void onEventMainThread(RangeInfo event) {
        switch (event.getAck()) {
            case 0:
                dismissLoadingDialog();
                ToastUtils.showShortToast(context, "设置失败！");
                break;
            case 1:
                dismissLoadingDialog();
                promptToneEnabled = event.getDndPromptToneAction() == 1;
                switch (event.getDndPromptToneAction()) {
                    case 0:
                        promptToneSwitch.setChecked(false, false);
                        break;
                    case 1:
                        promptToneSwitch.setChecked(true, false);
                        break;
                }
                break;
            case 2:
                dismissLoadingDialog();
                ToastUtils.showShortToast(context, "未知错误！");
                break;
        }
    }
}
