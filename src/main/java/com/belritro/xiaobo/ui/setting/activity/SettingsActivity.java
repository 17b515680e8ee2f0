/*
 * Lets the user pick a male or female prompt voice for the device and keeps the radio buttons in
 * step with the device's reply. onCreate inflates the layout, wires the radio group listener and
 * then sends a get command for promptToneSex. A checked change maps the chosen button to a value
 * and sends it with DeviceCommands.setPromptToneSex. Replies arrive as ListItem in
 * onEventMainThread, which is debounced by the shared lastEventTime before it checks the matching
 * button.
 */
package com.belritro.xiaobo.ui.setting.activity;

import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.base.activity.BaseActivity;
import com.belritro.xiaobo.model.ListItem;
import com.belritro.xiaobo.util.DeviceCommands;

import java.util.Calendar;

public class SettingsActivity extends BaseActivity {
    /**
     * Static, so the debounce window is shared by every instance and outlives a recreated
     * activity; 0 means no event has been accepted yet.
     */
    private static long lastEventTime = 0;
    private RadioGroup radioGroup;
    private RadioButton manRadio;
    private RadioButton womanRadio;

    private void initAll() {
        findViews();
        initTitleBar();
        setupListeners();
    }

    /**
     * TODO：初始化控件.
     */
    private void findViews() {
        radioGroup = (RadioGroup) findViewById(R.id.radio_group_sex);
        manRadio = (RadioButton) findViewById(R.id.rb_sex_man);
        womanRadio = (RadioButton) findViewById(R.id.rb_sex_women);
    }

    /**
     * TODO：初始化标题栏.
     */
    private void initTitleBar() {
        titleBar.setTitle(R.string.advanced_setting);
    }

    /**
     * TODO：注册各种值改变的监听.
     */
    private void setupListeners() {
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reads the group's current checked id; an id that matches neither button sends
                // nothing.
                int ischeckedid = group.getCheckedRadioButtonId();
                if (ischeckedid == manRadio.getId()) {
                    DeviceCommands.setPromptToneSex(1);
                } else if (ischeckedid == womanRadio.getId()) {
                    DeviceCommands.setPromptToneSex(0);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initAll();
        DeviceCommands.sendCommand("promptToneSex", "get");//发送获取命令
    }

    /**
     * TODO：注册EventBus循环监听.
     *
     * @param listItem
     */
    public void onEventMainThread(ListItem listItem) {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // Drops events within 1000 ms of the last accepted one: after one accepted at 5000 ms, an
        // event at 5800 is ignored and one at 6001 is handled. Ignored events do not move
        // lastEventTime.
        if (lastEventTime == 0 || (currentTime - lastEventTime) > 1000) { //丢弃1s内的重复命令（防抖动）
            lastEventTime = currentTime;
            // promptToneSex is the tone: 0 is female and 1 is male. Other values leave the buttons
            // as they are. Checking a button here also fires the group listener, which sends
            // setPromptToneSex with the same value.
            switch (listItem.getPromptToneSex()) {
                case 0: //女声
                    manRadio.setChecked(false);
                    womanRadio.setChecked(true);
                    break;
                case 1: //男声
                    manRadio.setChecked(true);
                    womanRadio.setChecked(false);
                    break;
            }
        }
    }

}
