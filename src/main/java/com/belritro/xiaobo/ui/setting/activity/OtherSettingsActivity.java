/*
 * Edits a device's broadcast options: a play length chosen from four values, and two on/off
 * switches for whole and half actions. onCreate inflates the layout, and initAll finds the views
 * and fills them from PreferenceStore before it attaches listeners. Finally a get command asks the
 * device for its current values. Any switch toggle or play-length pick calls sendSettings, which
 * packs the label text and both live switch states into JSON and sends it through UdpClient.
 * Device replies arrive as ProgressInfo in onEventMainThread, which overwrites the fields, the
 * label and the switches.
 */
package com.belritro.xiaobo.ui.setting.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.base.activity.BaseActivity;
import com.belritro.xiaobo.model.ProgressInfo;
import com.belritro.xiaobo.util.DeviceCommands;
import com.belritro.xiaobo.util.NetworkUtils;
import com.belritro.xiaobo.util.PreferenceStore;
import com.belritro.xiaobo.util.UdpClient;
import com.belritro.xiaobo.widget.button.SwitchButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface about other settings.
 */
public class OtherSettingsActivity extends BaseActivity {
    // play time
    private View playLengthLayout;
    private SwitchButton wholeActionSwitch;
    private SwitchButton halfActionSwitch;
    private TextView playLengthText;
    private Context context = this;
    /**
     * The dialog items and the stored default share this array; index 1, "10", is the default play
     * length.
     */
    private final String[] durationOptions = {"5", "10", "15", "30"};
    private CharSequence durationPlayTime;
    /**
     * These mirror the loaded or received switch states; sendSettings itself reads the switches,
     * not these fields.
     */
    private boolean wholeAction, halfAction;

    /**
     * TODO：发送控制命令.
     *
     * @param playLength  持续播放时长
     * @param wholeAction 整点动作是否开启
     * @param halfAction  半点动作是否开启
     */
    private void sendSettings(CharSequence playLength, boolean wholeAction, boolean halfAction) {
        // Booleans go out as integers; for example, whole on and half off give wholeAction 1 and
        // halfAction 0.
        int wholeData = 0, halfData = 0;
        if (wholeAction == true) {
            wholeData = 1;
        }
        if (halfAction == true) {
            halfData = 1;
        }
        // 将string包装成jsonobject
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("command_type", "otherSetup");
            jsonObject.put("command", "change");
            jsonObject.put("mac", NetworkUtils.getDeviceMac());
            jsonObject.put("durationPlayTime", playLength); // 持续播放的时间 length of
            // playing
            jsonObject.put("wholeAction", wholeData);
            jsonObject.put("halfAction", halfData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // getBytes() encodes the JSON text with the platform default charset.
        UdpClient.sendBytes(String.valueOf(jsonObject).getBytes());
    }

    private void initAll() {
        findViews();
        // loadSettings runs before setupListeners, so setting the switches from stored values
        // cannot reach sendSettings through the listeners.
        loadSettings();
        setupListeners();
    }

    /**
     * TODO：通过id查找并初始化控件.
     */
    private void findViews() {
        playLengthLayout = contentView.findViewById(R.id.layout_play_time_length);
        wholeActionSwitch = (SwitchButton) contentView.findViewById(R.id.switch_whole_action);
        halfActionSwitch = (SwitchButton) contentView.findViewById(R.id.switch_half_action);
        playLengthText = (TextView) contentView.findViewById(R.id.tv_play_length);
    }

    /**
     * TODO：设置标题，读取保存的设置.
     */
    private void loadSettings() {
        titleBar.setTitle(R.string.broadcast_mode);
        durationPlayTime = (String) PreferenceStore.getPreference("duration_play_time", durationOptions[1]); // 持续播放时长，默认10
        wholeAction = (Boolean) PreferenceStore.getPreference("whole_action", false); // 整半小时动作
        halfAction = (Boolean) PreferenceStore.getPreference("half_action", false); // 半半小时动作
        playLengthText.setText(durationPlayTime);
        wholeActionSwitch.setChecked(wholeAction, false); // 读取默认checkbox的状态
        halfActionSwitch.setChecked(halfAction, false); // 读取默认checkbox的状态
    }

    /**
     * TODO：设置各种值改变的监听.
     */
    private void setupListeners() {
        playLengthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlayLengthDialog();
            }
        });

        wholeActionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Both switch listeners send all three values, not only the changed one.
                sendSettings(playLengthText.getText(),
                        wholeActionSwitch.isChecked(), halfActionSwitch.isChecked());
            }
        });

        halfActionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                sendSettings(playLengthText.getText(),
                        wholeActionSwitch.isChecked(), halfActionSwitch.isChecked());
            }
        });
    }

    /**
     * TODO：播放时长弹出时间选择器.
     */
    private void showPlayLengthDialog() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.play_length)
                .setItems(durationOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The label is updated before sendSettings is called, because sendSettings
                        // reads the play length from playLengthText.
                        dialog.dismiss();
                        playLengthText.setText(durationOptions[which]);
                        sendSettings(playLengthText.getText(),
                                wholeActionSwitch.isChecked(), halfActionSwitch.isChecked());
                    }
                }).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_setup);
        initAll();
        DeviceCommands.sendCommand("otherSetup", "get");//发送获取命令
    }

    public void onEventMainThread(ProgressInfo progressInfo) {
        // Only ack 1 updates the fields and the label; inside it, action values other than 0 or 1
        // leave the switch as it is.
        switch (progressInfo.getAck()) {
            case 1: //获取otherSetup其他设置选项
                durationPlayTime = progressInfo.getDurationPlayTime();
                wholeAction = progressInfo.getWholeAction() == 1 ? true : false;
                halfAction = progressInfo.getHalfAction() == 1 ? true : false;
                playLengthText.setText(progressInfo.getDurationPlayTime());
                switch (progressInfo.getWholeAction()) {
                    case 0:
                        wholeActionSwitch.setChecked(false, false);
                        break;
                    case 1:
                        wholeActionSwitch.setChecked(true, false);
                        break;
                    default:
                        break;
                }
                switch (progressInfo.getHalfAction()) {
                    case 0:
                        halfActionSwitch.setChecked(false, false);
                        break;
                    case 1:
                        halfActionSwitch.setChecked(true, false);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Runs for every ack, not only 1: a value of 1 checks the switch and any other value
        // unchecks it. For example, an ack 2 reply with wholeAction 1 still checks the
        // whole-action switch.
        if (progressInfo.getWholeAction() == 1) {
            wholeActionSwitch.setChecked(true, false);
        } else {
            wholeActionSwitch.setChecked(false, false);
        }
        if (progressInfo.getHalfAction() == 1) {
            halfActionSwitch.setChecked(true, false);
        } else {
            halfActionSwitch.setChecked(false, false);
        }
    }
}
