/*
 * Chooses a sleep-music album and play length for the device and saves them as a UDP command.
 * onCreate sends a get command and sets up the views. The album row opens SleepMusicAlbumActivity
 * for a result; the length row opens a picker that only updates its label. The save button shows a
 * loading dialog and calls sendSleepMusicSettings, which builds the change command from the
 * current selections and falls back to values cached in PreferenceStore. Replies arrive as
 * AlbumInfo in onEventMainThread, which refreshes that cache and then either fills the labels for
 * get or confirms and closes for change.
 */
package com.belritro.xiaobo.ui.setting.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.base.activity.BaseActivity;
import com.belritro.xiaobo.model.AlbumInfo;
import com.belritro.xiaobo.util.DeviceCommands;
import com.belritro.xiaobo.util.NetworkUtils;
import com.belritro.xiaobo.util.PreferenceStore;
import com.belritro.xiaobo.util.ToastUtils;
import com.belritro.xiaobo.util.UdpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface about sleep music settings.
 */
public class SleepMusicActivity extends BaseActivity {
    private View albumLayout, timeLengthLayout;
    private TextView albumText, timeLengthText;
    private Context context = this;
    private String[] durationOptions = {"5", "10", "15", "30"};
    /**
     * Only onActivityResult sets these, from the album picker. Until the user picks an album they
     * stay null (page id 0), and sendSleepMusicSettings falls back to the cache.
     */
    private String selectedAlbum, selectedMusicName, selectedMusicUrl, selectedAlbumId;
    private int selectedPageId;
    private Button saveButton;

    private void initAll() {
        findViews();
        initTitleAndLabels();
        setupListeners();
    }

    /**
     * TODO：初始化控件.
     */
    private void findViews() {
        albumLayout = contentView.findViewById(R.id.layout_sleep_music_album);
        timeLengthLayout = contentView
                .findViewById(R.id.layout_sleep_music_time_length);
        albumText = (TextView) contentView.findViewById(R.id.tv_sleep_music_album); // 默认睡前专辑.
        timeLengthText = (TextView) contentView
                .findViewById(R.id.tv_sleep_music_time_length);
        saveButton = (Button) findViewById(R.id.btn_save);
    }

    /**
     * TODO：初始化标题栏.
     */
    private void initTitleAndLabels() {
        titleBar.setTitle(R.string.sleep_music);
        // On first creation selectedAlbum is still null, so the label keeps its layout text until
        // a reply or a pick arrives.
        if (!TextUtils.isEmpty(selectedAlbum)) {
            albumText.setText(selectedAlbum);
        } // 如果专辑名称不为空,则显示
        // The length label starts at durationOptions[1], "10", until a get reply or a pick
        // replaces it.
        timeLengthText.setText(durationOptions[1]);
    }

    /**
     * TODO：注册各种值改变的监听.
     */
    private void setupListeners() {
        albumLayout.setOnClickListener(new View.OnClickListener() { // 睡前专辑.
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SleepMusicAlbumActivity.class);
                // Request code 10 is the code onActivityResult checks for.
                startActivityForResult(intent, 10);
            }
        });

        timeLengthLayout.setOnClickListener(new View.OnClickListener() { // 播放时长.
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context).setItems(durationOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        timeLengthText.setText(durationOptions[which]);
                    }
                }).show();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() { // 保存.
            @Override
            public void onClick(View v) {
                // The change reply in onEventMainThread closes this dialog, and so does the
                // empty-album branch in sendSleepMusicSettings.
                showLoadingDialog("正在发送数据...", 10000L);
                sendSleepMusicSettings();
            }
        });
    }

    /**
     * TODO：发送睡前音乐设置.
     */
    private void sendSleepMusicSettings() {
        // Values cached from the last device reply serve as fallbacks for each field; missing keys
        // give an empty string or page 0.
        String album = (String) PreferenceStore.getPreference("sleep_album", "");
        String album_id = (String) PreferenceStore.getPreference("sleep_album_id", "");
        String music = (String) PreferenceStore.getPreference("sleep_music", "");
        String music_url = (String) PreferenceStore.getPreference("sleep_music_url", "");
        String play_time = (String) PreferenceStore.getPreference("sleep_play_time", "");
        int page = (Integer) PreferenceStore.getPreference("sleep_page", 0);
        // 将string包装成json
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("command_type", "sleepMusic");
            jsonObject.put("command", "change");
            jsonObject.put("mac", NetworkUtils.getDeviceMac());
            // An album id of "0" counts as unset like an empty one, so the cached id is sent
            // instead.
            if (!TextUtils.isEmpty(selectedAlbumId) && !selectedAlbumId.equals("0")) {
                jsonObject.put("sleepAlbumId", selectedAlbumId); //睡前专辑ID
            } else {
                jsonObject.put("sleepAlbumId", album_id); //睡前专辑ID
            }
            if (!TextUtils.isEmpty(albumText.getText())) {
                jsonObject.put("sleepAlbum", albumText.getText()); //睡前专辑名称
            } else {
                jsonObject.put("sleepAlbum", album); //睡前专辑名称
            }
            if (!TextUtils.isEmpty(selectedMusicName)) {
                jsonObject.put("sleepMusicName", selectedMusicName); //睡前音乐名称
            } else {
                jsonObject.put("sleepMusicName", music); //睡前音乐名称
            }
            if (!TextUtils.isEmpty(selectedMusicUrl)) {
                jsonObject.put("sleepMusicUrl", selectedMusicUrl); //睡前音乐地址
            } else {
                jsonObject.put("sleepMusicUrl", music_url); //睡前音乐地址
            }
            if (!TextUtils.isEmpty(timeLengthText.getText())) {
                jsonObject.put("sleepMusicPlayTime", timeLengthText.getText()); //持续时长，默认值
            } else {
                jsonObject.put("sleepMusicPlayTime", play_time); //持续时长，默认值
            }
            // Page id 0 is the unset value, matching the default passed to getIntExtra in
            // onActivityResult.
            if (selectedPageId != 0) {
                jsonObject.put("sleepMusicPageId", selectedPageId); //页面ID
            } else {
                jsonObject.put("sleepMusicPageId", page); //页面ID
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Checked after the JSON is built. With no selected and no cached album, or with the label
        // still reading 请选择, nothing is sent and the loading dialog closes with a toast; otherwise
        // the command goes out through UdpClient.
        if ((TextUtils.isEmpty(selectedAlbum) && TextUtils.isEmpty(album)) || TextUtils.equals(albumText.getText(), "请选择")) {
            dismissLoadingDialog();
            ToastUtils.showLongToast(context, "睡前专辑不能为空,请设置！");
        } else {
            UdpClient.sendBytes(String.valueOf(jsonObject).getBytes());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK return for request 10 updates the selections; that result is expected
        // to carry an intent with these extras.
        if (resultCode == RESULT_OK && requestCode == 10) {
            selectedAlbum = data.getStringExtra("album"); //选中的专辑名称
            selectedMusicName = data.getStringExtra("name"); //选中的音乐名称
            selectedMusicUrl = data.getStringExtra("trackUrl"); //选中的音乐地址
            selectedAlbumId = data.getStringExtra("album_id");// 专辑ID
            selectedPageId = data.getIntExtra("pageId", 0); //页面ID
            albumText.setText(selectedAlbum);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adv_sleep_music);
        DeviceCommands.sendCommand("sleepMusic", "get"); // 发送获取命令
        initAll();
    }

    /**
     * TODO：注册EventBus循环监听.
     *
     * @param albumInfo
     */
    public void onEventMainThread(AlbumInfo albumInfo) {
        // Ack 1 marks a sleep-music reply. Every reply is stored, whatever its command.
        switch (albumInfo.getAck()) {
            case 1: // sleep Music
                PreferenceStore.putPreference("sleep_album_id", albumInfo.getSleepAlbumId());
                PreferenceStore.putPreference("sleep_album", albumInfo.getSleepAlbum());
                PreferenceStore.putPreference("sleep_music", albumInfo.getSleepMusicName());
                PreferenceStore.putPreference("sleep_music_url", albumInfo.getSleepMusicUrl());
                PreferenceStore.putPreference("sleep_play_time", albumInfo.getSleepMusicPlayTime());
                // Stored as an Integer so that the (Integer) cast on sleep_page in
                // sendSleepMusicSettings holds.
                PreferenceStore.putPreference("sleep_page", Integer.valueOf(albumInfo.getSleepMusicPageId()));
                // A change reply confirms the save, closes the loading dialog and leaves the
                // screen, while a get reply only refreshes the two labels; other commands only
                // update the cache.
                switch (albumInfo.getCommand()) {
                    case "change":
                        dismissLoadingDialog();
                        ToastUtils.showShortToast(context, "已设置：" + albumInfo.getSleepAlbum() + " 为睡眠音乐专辑");
                        finish();
                        break;
                    case "get":
                        albumText.setText(albumInfo.getSleepAlbum());
                        timeLengthText.setText(albumInfo.getSleepMusicPlayTime());
                        break;
                }
                break;
            default:
                break;
        }
    }
}
