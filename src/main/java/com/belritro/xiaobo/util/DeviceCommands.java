/*
 * Builds the JSON control messages for the paired device and hands them to UdpClient.sendBytes,
 * which sends them on a background thread without reporting delivery. Each message carries
 * command_type and command, plus the phone's MAC from NetworkUtils.getDeviceMac, followed by its
 * own fields. The object is serialized with String.valueOf, that is, JSONObject.toString. Reply
 * variants differ from their request variants only by an "ack": 1 field, and the luminance setters
 * write the value to PreferenceStore before sending, so the local copy changes even if the
 * datagram is lost.
 */
package com.belritro.xiaobo.util;

import android.content.Context;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.belritro.xiaobo.app.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCommands {
    /**
     * Copied once when the class is initialized, so if MyApplication.context is set or replaced
     * later, this field keeps the earlier reference.
     */
    public static Context appContext = MyApplication.context;

    /**
     * 发送删除备忘命令
     */
    public static void sendDeleteMemo(int id){
        // A JSONException only prints its trace, so the message is still sent with whatever keys
        // were put before the failure.
        JSONObject memo = new JSONObject();
        try {
            memo.put("command_type", "memo");
            memo.put("command", "delete");
            memo.put("mac", NetworkUtils.getDeviceMac());
            memo.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The send runs on its own thread, so this method returns before the datagram leaves and
        // cannot tell the caller whether it failed.
        UdpClient.sendBytes(String.valueOf(memo).getBytes());
    }

    /**
     * 发送原始数据
     */
    public static void sendRaw(String text){
        // Sends the text's bytes in the platform default charset, with no JSON wrapping and no mac
        // field.
        UdpClient.sendBytes(text.getBytes());
    }

    /**
     * Generic form of the fixed messages below, carrying only command_type, command and mac. For
     * example, ("system", "exit") produces the same payload as sendExit.
     */
    public static void sendCommand(String commandType, String command) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("command_type", commandType);
            payload.put("command", command);
            payload.put("mac", NetworkUtils.getDeviceMac());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UdpClient.sendBytes(String.valueOf(payload).getBytes());
    }

    /**
     * 发送喜马拉雅播放信息
     *
     * @param cmd            播放命令
     * @param trackCover     封面地址
     * @param trackTitle     标题
     * @param nick           主播昵称
     * @param playUrl        播放地址
     * @param albumId        专辑ID
     * @param listSize       播放列表大小
     * @param position       播放位置
     * @param page           当前页
     * @param source         信息来源
     * @param sourceType     信息来源类型
     * @param radioType      电台类型
     * @param provinceCode   省份代码
     */
    public static void sendXimalayaPlay(String cmd, String trackCover, String trackTitle, String nick,
                                        String playUrl, String albumId, int listSize, int position, int page, String source, String sourceType, String radioType, String provinceCode) {
        // Each parameter is stored under a fixed key, with a "play" prefix on the track fields and
        // snake_case on the source and radio fields. A null String makes JSONObject.put remove
        // that key, so an absent value is left out rather than sent as null.
        JSONObject payload = new JSONObject();
        try {
            payload.put("command_type", "ximalaya");
            payload.put("command", cmd);
            payload.put("mac", NetworkUtils.getDeviceMac());
            payload.put("playTrackCover", trackCover);
            payload.put("playTrackTitle", trackTitle);
            payload.put("playNick", nick);
            payload.put("playUrl", playUrl);
            payload.put("playAlbumid", albumId);
            payload.put("playListSize", listSize);
            payload.put("playPosition", position);
            payload.put("playPage", page);
            payload.put("source", source);
            payload.put("source_type", sourceType);
            payload.put("radio_type", radioType);
            payload.put("province_code", provinceCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UdpClient.sendBytes(String.valueOf(payload).getBytes());
    }

    /**
     * 发送心跳包
     */
    public static boolean checkBeacon() {
        // True means only that a device address is stored and the beacon was queued. With an empty
        // "device_address", nothing is sent and false is returned.
        boolean beaconSent = false;
        String address = (String) PreferenceStore.getPreference("device_address", "");
        if (!TextUtils.isEmpty(address)){
            Logger.d("doCheckBeacon", "地址(address) != null");
            JSONObject system = new JSONObject();
            try {
                system.put("command_type", "system");
                system.put("command", "beacon");
                system.put("mac", NetworkUtils.getDeviceMac());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            UdpClient.sendBytes(String.valueOf(system).getBytes());
            beaconSent = true;
        }
        return beaconSent;
    }


    /**
     *发送退出包
     */
    public static void sendExit(){
        JSONObject system = new JSONObject();
        try {
            system.put("command_type", "system");
            system.put("command", "exit");
            system.put("mac", NetworkUtils.getDeviceMac());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UdpClient.sendBytes(String.valueOf(system).getBytes());
    }


    /**
     * 发送时间同步包
     */
    public static void sendSyncTime(){
        // Unlike the other senders, this one sends a ready JSON string from
        // TimeUtils.buildSystemCommandJson, so its fields are defined there.
        UdpClient.sendBytes(TimeUtils.buildSystemCommandJson().getBytes());
    }

    /**
     * 发送音量同步包
     * 音量为0时按1发送
     */
    public static void setVolume(int volume){
        // Apart from the 0 case, values pass through unchanged, with no upper or lower bound
        // applied here.
        JSONObject sound = new JSONObject();
        try {
            sound.put("command_type", "volume");
            sound.put("command", "change");
            sound.put("mac", NetworkUtils.getDeviceMac());
            if (volume == 0) {
                sound.put("volume", 1);
            }else {
                sound.put("volume", volume);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UdpClient.sendBytes(String.valueOf(sound).getBytes());
    }

    /**
     * 发送音量回应包
     * 音量为0时按1发送
     */
    public static void setVolumeAck(int volume){
        JSONObject sound = new JSONObject();
        try {
            sound.put("command_type", "volume");
            sound.put("command", "change");
            sound.put("mac", NetworkUtils.getDeviceMac());
            // The ack flag marks this as the answer to a volume change rather than a new request,
            // and the volume handling matches setVolume.
            sound.put("ack", 1);
            if (volume == 0) {
                sound.put("volume", 1);
            }else {
                sound.put("volume", volume);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UdpClient.sendBytes(String.valueOf(sound).getBytes());
    }

    /**
     * 发送音频进度跳转命令
     */
    public static void seekAudio(int playPercent){
        JSONObject seekProgress = new JSONObject();
        try {
            seekProgress.put("command_type", "audio");
            seekProgress.put("command", "seek");
            seekProgress.put("mac", NetworkUtils.getDeviceMac());
            // This seek request also carries "ack": 1, and playPercent is sent as given with no
            // range check.
            seekProgress.put("ack", 1);
            seekProgress.put("playPercent", playPercent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UdpClient.sendBytes(String.valueOf(seekProgress).getBytes());
    }

    /**
     * 同步亮度（发送请求）
     */
    public static void setLuminance(int luminance){
        // Saved locally first, so the stored luminance is updated even when the send later fails.
        PreferenceStore.putPreference("luminance", luminance);
        JSONObject brightness = new JSONObject();
        try {
            brightness.put("command_type", "light");
            brightness.put("command", "change");
            brightness.put("mac", NetworkUtils.getDeviceMac());
            brightness.put("luminance", luminance);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UdpClient.sendBytes(String.valueOf(brightness).getBytes());
    }

    /**
     * 同步亮度（回应）
     */
    public static void setLuminanceAck(int luminance){
        // Stores the value just as setLuminance does, and the only payload difference is the ack
        // field.
        PreferenceStore.putPreference("luminance", luminance);
        JSONObject brightness = new JSONObject();
        try {
            brightness.put("command_type", "light");
            brightness.put("command", "change");
            brightness.put("mac", NetworkUtils.getDeviceMac());
            brightness.put("ack", 1);
            brightness.put("luminance", luminance);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UdpClient.sendBytes(String.valueOf(brightness).getBytes());
    }

    /**
     * 同步提示音性别
     */
    public static void setPromptToneSex(int sex){
        JSONObject promptToneSex = new JSONObject();
        try {
            promptToneSex.put("command_type", "promptToneSex");
            promptToneSex.put("command", "change");
            promptToneSex.put("mac", NetworkUtils.getDeviceMac());
            // The int is sent as given under prompt_tone_sex, and no value range is enforced here.
            promptToneSex.put("prompt_tone_sex", sex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UdpClient.sendBytes(String.valueOf(promptToneSex).getBytes());
    }
}
