/*
 * Turns the device's JSON command replies into model objects and hands them to the app through
 * EventBus. dispatchCommand reads ack and command_type once, picks a parser by command_type and
 * posts what that parser returns, so subscribers pick events by the posted object's class.
 * parseXimalaya and parseMusicPlay act on their own instead: the first saves and posts playback
 * state, the second drives local DLNA playback. Each parser builds a fresh model, parses the whole
 * string again and fills fields with opt lookups, so absent keys give 0 or an empty string rather
 * than an error, and a JSONException is only logged. Several parsers also write counts and
 * playback details to PreferenceStore, and parseRecognition reads a different layout, a speech
 * result nested under content, into an AlarmConfig.
 */
package com.belritro.xiaobo.util;

import android.text.TextUtils;

import com.belritro.xiaobo.app.MyApplication;
import com.belritro.xiaobo.model.AlarmConfig;
import com.belritro.xiaobo.model.AlarmSchedule;
import com.belritro.xiaobo.model.AlbumInfo;
import com.belritro.xiaobo.model.CardInfo;
import com.belritro.xiaobo.model.GroupInfo;
import com.belritro.xiaobo.model.IndexedItem;
import com.belritro.xiaobo.model.LabelInfo;
import com.belritro.xiaobo.model.ListItem;
import com.belritro.xiaobo.model.NamedItem;
import com.belritro.xiaobo.model.PlayCounter;
import com.belritro.xiaobo.model.ProgressInfo;
import com.belritro.xiaobo.model.QueryParams;
import com.belritro.xiaobo.model.RangeInfo;
import com.belritro.xiaobo.model.ReminderDraft;
import com.belritro.xiaobo.model.TrackDetail;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject 帮助
 */
public class CommandParser {

     /**
     * 命令分发
     * @param command 命令 JSON 字符串
     * @return 原始命令
     */
    public static String dispatchCommand(String command) {

        // A string that is not a JSON object fails here, the catch below logs it, and nothing is
        // posted.
        try {
            JSONObject response = new JSONObject(command);
            // optInt gives 0 for a missing or non-numeric ack, so such a reply goes through the
            // ack 0 branch below rather than being skipped.
            int ack = response.optInt("ack");
            // optString never returns null, so the switches below can't throw on a missing type;
            // it comes back empty, matches no case, and nothing is posted.
            String command_type = response.optString("command_type");

            // Only ack values 1 and 0 are handled; any other value, such as 2, falls past both
            // branches and the reply is dropped after this first parse.
            if (1 == ack) {
                // Each case hands the same raw string to its parser, which parses it again, and
                // posts the returned object; an unknown command_type matches nothing.
                switch (command_type) {
                    case "light":
                        PlayCounter playCounter = parseLight(command);
                        EventBus.getDefault().post(playCounter);
                        break;

                    case "awaken":
                        NamedItem namedItem = parseAwaken(command);
                        EventBus.getDefault().post(namedItem);
                        break;

                    case "localCity":
                        QueryParams queryParams = parseLocalCity(command);
                        EventBus.getDefault().post(queryParams);
                        break;

                    case "dnd":
                        IndexedItem indexedItem = parseDnd(command);
                        EventBus.getDefault().post(indexedItem);
                        break;

                    case "promptTone":
                        RangeInfo rangeInfo = parsePromptTone(command);
                        EventBus.getDefault().post(rangeInfo);
                        break;

                    case "otherSetup":
                        ProgressInfo progressInfo = parseOtherSetup(command);
                        EventBus.getDefault().post(progressInfo);
                        break;

                    case "alarm":
                        AlarmSchedule alarmSchedule = parseAlarm(command);
                        EventBus.getDefault().post(alarmSchedule);
                        break;

                    case "memo":
                        AlarmConfig alarmConfig = parseMemo(command);
                        EventBus.getDefault().post(alarmConfig);
                        break;

                    case "ximalaya":
                        // parseXimalaya hands its result to EventBus.getDefault().post on its own, so the return
                        // value is not used here.
                        parseXimalaya(command);
                        break;

                    // The other type is accepted but neither parsed nor posted.
                    case "other":
                        break;

                    case "sleepMusic":
                        AlbumInfo albumInfo = parseSleepMusic(command);
                        EventBus.getDefault().post(albumInfo);
                        break;

                    case "system":
                        CardInfo cardInfo = parseSystem(command);
                        EventBus.getDefault().post(cardInfo);
                        break;

                    case "volume":
                        GroupInfo groupInfo = parseVolume(command);
                        EventBus.getDefault().post(groupInfo);
                        break;

                    case "audio":
                        ReminderDraft reminderDraft = parseAudio(command);
                        EventBus.getDefault().post(reminderDraft);
                        break;

                    case "musicPlay":
                        // The LabelInfo that parseMusicPlay returns is not posted; its effect is
                        // the playback calls it makes for dlna sources.
                        parseMusicPlay(command);
                        break;

                    case "promptToneSex":
                        ListItem listItem = parsePromptToneSex(command);
                        EventBus.getDefault().post(listItem);
                        break;
                }
            } else if (0 == ack) {
                // Same table as the ack 1 branch, case for case, so a reply with ack 0 or with no
                // ack reaches the same subscribers; most parsers copy ack into their model so the
                // two can still be told apart.
                switch (command_type) {
                    case "light":
                        PlayCounter playCounter = parseLight(command);
                        EventBus.getDefault().post(playCounter);
                        break;

                    case "awaken":
                        NamedItem namedItem = parseAwaken(command);
                        EventBus.getDefault().post(namedItem);
                        break;

                    case "localCity":
                        QueryParams queryParams = parseLocalCity(command);
                        EventBus.getDefault().post(queryParams);
                        break;

                    case "dnd":
                        IndexedItem indexedItem = parseDnd(command);
                        EventBus.getDefault().post(indexedItem);
                        break;

                    case "promptTone":
                        RangeInfo rangeInfo = parsePromptTone(command);
                        EventBus.getDefault().post(rangeInfo);
                        break;

                    case "otherSetup":
                        ProgressInfo progressInfo = parseOtherSetup(command);
                        EventBus.getDefault().post(progressInfo);
                        break;

                    case "alarm":
                        AlarmSchedule alarmSchedule = parseAlarm(command);
                        EventBus.getDefault().post(alarmSchedule);
                        break;

                    case "memo":
                        AlarmConfig alarmConfig = parseMemo(command);
                        EventBus.getDefault().post(alarmConfig);
                        break;

                    case "ximalaya":
                        // parseXimalaya posts the result itself, as in the ack 1 branch.
                        parseXimalaya(command);
                        break;

                    case "other":
                        break;

                    case "sleepMusic":
                        AlbumInfo albumInfo = parseSleepMusic(command);
                        EventBus.getDefault().post(albumInfo);
                        break;

                    case "system":
                        CardInfo cardInfo = parseSystem(command);
                        EventBus.getDefault().post(cardInfo);
                        break;

                    case "volume":
                        GroupInfo groupInfo = parseVolume(command);
                        EventBus.getDefault().post(groupInfo);
                        break;

                    case "audio":
                        ReminderDraft reminderDraft = parseAudio(command);
                        EventBus.getDefault().post(reminderDraft);
                        break;

                    case "musicPlay":
                        parseMusicPlay(command);
                        break;

                    case "promptToneSex":
                        ListItem listItem = parsePromptToneSex(command);
                        EventBus.getDefault().post(listItem);
                        break;
                }
            }

        } catch (JSONException e) {
            // Reached only when the string itself is not valid JSON, since each parser catches its
            // own JSONException.
            Logger.logWarn("JSONHelper", "Json解析错误！");
            e.printStackTrace();
        }

        // The input is returned unchanged whether or not it parsed or matched a type.
        return command;
    }

    /**
     * 解析灯
     * @param response JSON 字符串
     * @return light
     */
    public static PlayCounter parseLight(String response) {

        // Created before parsing so a parse error still returns a non-null object.
        PlayCounter playCounter = new PlayCounter();

        try {
            JSONObject jsonObject = new JSONObject(response);
            // An empty object {} skips every setter and returns the object as its constructor left
            // it.
            if (jsonObject.length() > 0) {
                playCounter.setAck(jsonObject.optInt("ack"));

                // optString is empty when power is absent or sent as an empty string, and -1 then
                // marks that case apart from a real 0; {"power":1} gives 1.
                if (jsonObject.optString("power").isEmpty()) {
                    playCounter.setPower(-1);
                } else {
                    playCounter.setPower(jsonObject.optInt("power"));
                }

                // Zero, negative and missing luminance all become 0: -5 gives 0, a missing key
                // gives 0, and 80 stays 80.
                if (jsonObject.optInt("luminance") <= 0) {
                    playCounter.setLuminance(0);
                } else {
                    playCounter.setLuminance(jsonObject.optInt("luminance"));
                }

                return playCounter;
            }

        } catch (JSONException e) {
            Logger.logWarn("JSONHelper", "Json解析错误！");
            e.printStackTrace();
        }

        return playCounter;
    }

    /**
     * 解析唤醒
     * @param response JSON 字符串
     * @return Awaken
     */
    public static NamedItem parseAwaken(String response) {

        NamedItem namedItem = new NamedItem();

        try {
            JSONObject jsonObject = new JSONObject(response);
            // A non-empty object sets ack and name; a missing name becomes an empty string.
            if (jsonObject.length() > 0) {
                namedItem.setAck(jsonObject.optInt("ack"));

                namedItem.setName(jsonObject.optString("name"));
            }

            // Returned from inside the try on success; the return after the catch covers a parse
            // error, so both hand back the same object.
            return namedItem;
        } catch (JSONException e) {
            Logger.logWarn("JSONHelper", "Json解析错误！");
            e.printStackTrace();
        }

        return namedItem;
    }

    /**
     * 解析提示音性别
     * @param response JSON 字符串
     * @return promptToneSex
     */
    private static ListItem parsePromptToneSex(String response) {

        ListItem listItem = new ListItem();

        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.length() > 0) {
                // The reply's command_type, command and mac are copied along with the setting; a
                // missing prompt_tone_sex reads as 0.
                listItem.setCommandType(jsonObject.optString("command_type"));

                listItem.setCommand(jsonObject.optString("command"));

                listItem.setMac(jsonObject.optString("mac"));

                listItem.setAck(jsonObject.optInt("ack"));

                listItem.setPromptToneSex(jsonObject.optInt("prompt_tone_sex"));
            }
        } catch (JSONException e) {
            Logger.logWarn("JSONHelper", "Json解析错误！");
            e.printStackTrace();
        }

        return listItem;
    }

    /**
     * 解析音频
     * @param response JSON 字符串
     * @return audio
     */
    private static ReminderDraft parseAudio(String response) {

        ReminderDraft reminderDraft = new ReminderDraft();

        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.length() > 0) {
                reminderDraft.setCommandType(jsonObject.optString("command_type"));

                reminderDraft.setCommand(jsonObject.optString("command"));

                reminderDraft.setAck(jsonObject.optInt("ack"));

                // playPercent is read as a number, 0 when absent, while both times and the play
                // state stay as the strings sent.
                reminderDraft.setPlayPercent(jsonObject.optInt("playPercent"));

                reminderDraft.setPlayTime(jsonObject.optString("playTime"));

                reminderDraft.setPlayAllTime(jsonObject.optString("playAllTime"));

                reminderDraft.setPlayState(jsonObject.optString("playState"));
            }
        } catch (JSONException e) {
            Logger.logWarn("JSONHelper", "Json解析错误！");
            e.printStackTrace();
        }

        return reminderDraft;
    }

    /**
     * 解析音量
     * @param response JSON 字符串
     * @return volume
     */
    private static GroupInfo parseVolume(String response) {

        GroupInfo groupInfo = new GroupInfo();

        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.length() > 0) {
                groupInfo.setCommandType(jsonObject.optString("command_type"));

                groupInfo.setCommand(jsonObject.optString("command"));

                groupInfo.setAck(jsonObject.optInt("ack"));

                // A missing or non-numeric volume gives 0, the same as a reply that reports volume
                // 0.
                groupInfo.setVolume(jsonObject.optInt("volume"));
            }
        } catch (JSONException e) {
            Logger.logWarn("JSONHelper", "Json解析错误！");
            e.printStackTrace();
        }

        return groupInfo;
    }

    /**
     * 解析系统信息
     * @param response JSON 字符串
     * @return system
     */
    private static CardInfo parseSystem(String response) {

        CardInfo cardInfo = new CardInfo();

        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.length() > 0) {
                cardInfo.setCommandType(jsonObject.optString("command_type"));

                cardInfo.setCommand(jsonObject.optString("command"));

                // opt returns null only for an absent key, so a system reply without ack, which
                // dispatchCommand routes through its ack 0 branch, is posted with ack 2 and stays
                // apart from an explicit 0.
                if (jsonObject.opt("ack") != null) {
                    cardInfo.setAck(jsonObject.optInt("ack"));
                } else {
                    cardInfo.setAck(2);
                }

                //设备串号
                cardInfo.setImei(jsonObject.optString("imei"));

                cardInfo.setMac(jsonObject.optString("mac"));

                cardInfo.setNetState(jsonObject.optString("netState"));

                // A missing swVer is set to 0, the same value optInt would give; a present key
                // that is not a number also reads as 0 there.
                if (jsonObject.opt("swVer") != null) {
                    cardInfo.setSwVer(jsonObject.optInt("swVer"));
                } else {
                    cardInfo.setSwVer(0);
                }

                // swVer2 is kept as text, separate from the numeric swVer.
                cardInfo.setSwVer2(jsonObject.optString("swVer2"));
            }

        } catch (JSONException e) {
            Logger.logWarn("JSONHelper", "Json解析错误！");
            e.printStackTrace();
        }

        return cardInfo;
    }

    /**
     * 裁剪时间后缀
     * @param source 时间字符串
     * @return String
     */
    private static String trimTimeSuffix(String source) {
        // Null and empty input are returned as they came.
        if (source != null && source.length() > 0) {
            // Everything from the last colon on is dropped: 07:30:00 gives 07:30 and 07:30 gives
            // 07, while a string without a colon comes back unchanged.
            int position = source.lastIndexOf(':');

            // lastIndexOf returns at most length - 1, so the upper bound always holds and -1,
            // meaning no colon, is the only case skipped.
            if (position > -1 && position < source.length()) {
                source = source.substring(0, position);
            }
        }

        return source;
    }

    /**
     * 解析闹钟
     * @param response JSON 字符串
     * @return alarm
     */
    private static AlarmSchedule parseAlarm(String response) {
        // Unlike most parsers here, this one leaves command, time, delay, repeat and label unset
        // when they come back empty, so the model keeps its own values for them.
        AlarmSchedule alarmSchedule = new AlarmSchedule();

        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.length() > 0) {
                alarmSchedule.setAck(jsonObject.optInt("ack"));

                String command = jsonObject.optString("command");
                if (!TextUtils.isEmpty(command)) {
                    alarmSchedule.setCommand(command);
                }

                alarmSchedule.setId(jsonObject.optInt("id"));

                int total = jsonObject.optInt("total");
                alarmSchedule.setTotal(total);
                // alarm_total is overwritten on every parsed alarm reply, and a missing total
                // stores 0.
                PreferenceStore.putPreference("alarm_total", total);

                // time, delay, repeat and label stay as sent; unlike parseMemo, the alarm's time
                // and repeat are neither trimmed nor padded.
                String time = jsonObject.optString("time");
                if (!TextUtils.isEmpty(time)) {
                    alarmSchedule.setTime(time);
                }

                String delay = jsonObject.optString("delay");
                if (!TextUtils.isEmpty(delay)) {
                    alarmSchedule.setDelay(delay);
                }

                String repeat = jsonObject.optString("repeat");
                if (!TextUtils.isEmpty(repeat)) {
                    alarmSchedule.setRepeat(repeat);
                }

                String label = jsonObject.optString("label");
                if (!TextUtils.isEmpty(label)) {
                    alarmSchedule.setLabel(label);
                }

                // action is read as an int, 0 when missing.
                alarmSchedule.setAction(jsonObject.optInt("action"));
            }

        } catch (JSONException e) {
            Logger.logWarn("JSONHelper", "Json解析错误！");
            e.printStackTrace();
        }

        return alarmSchedule;
    }

    /**
     * 解析备忘录
     * @param response JSON 字符串
     * @return memo
     */
    public static AlarmConfig parseMemo(String response) {

        // Each field is also logged as it is read; repeat is normalised to exactly 11 characters,
        // and its first four characters and the following seven become splitDate and splitWeek.
        AlarmConfig alarmConfig = new AlarmConfig();

        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.length() > 0) {
                int ack = jsonObject.optInt("ack");
                alarmConfig.setAck(ack);
                Logger.logWarn("JSONHelper", "ack\t\t\t" + ack);

                String command = jsonObject.optString("command");
                alarmConfig.setCommand(command);
                Logger.logWarn("JSONHelper", "command\t\t" + command);

                int total = jsonObject.optInt("total");
                alarmConfig.setTotal(total);
                Logger.logWarn("JSONHelper", "total\t\t" + total);
                // memo_total is overwritten on every parsed memo reply, with 0 when total is
                // missing.
                PreferenceStore.putPreference("memo_total", total);

                int id = jsonObject.optInt("id");
                alarmConfig.setId(id);
                Logger.logWarn("JSONHelper", "id\t\t\t" + id);

                String type = jsonObject.optString("type");
                alarmConfig.setType(type);
                Logger.logWarn("JSONHelper", "type\t\t" + type);

                String date = jsonObject.optString("date");
                alarmConfig.setDate(date);
                Logger.logWarn("JSONHelper", "date\t\t" + date);

                // The part after the last colon is cut before storing, so 08:15:00 becomes 08:15.
                String time = trimTimeSuffix(jsonObject.optString("time"));
                alarmConfig.setTime(time);
                Logger.logWarn("JSONHelper", "time\t\t" + time);

                String event = jsonObject.optString("event");
                alarmConfig.setEvent(event);
                Logger.logWarn("JSONHelper", "event\t\t" + event);

                // Anything shorter than 11 characters, or the text null, becomes eleven zeros;
                // tempRepeat is not cut to 11, but the 7-character cut of splitWeek below gives
                // the same split as the cut value would.
                String tempRepeat = jsonObject.optString("repeat");
                if (tempRepeat.length() < 0 || tempRepeat.length() < 11 || TextUtils.equals(tempRepeat, "null")) {
                    tempRepeat = "00000000000";
                }

                // The value set on the model is always 11 characters: 1010 becomes 00000000000,
                // and 1010111110011 is cut to 10101111100.
                String repeat = jsonObject.optString("repeat");
                if (repeat.length() < 0 || repeat.length() < 11 || TextUtils.equals(repeat, "null")) {
                    repeat = "00000000000";
                }
                if (repeat.length() > 11) {
                    repeat = repeat.substring(0, 11);
                }

                alarmConfig.setRepeat(repeat);
                Logger.logWarn("JSONHelper", "repeat\t\t" + repeat);

                // tempRepeat has at least 11 characters here, so this test always passes and
                // insert(4) stays in range.
                if (!TextUtils.isEmpty(tempRepeat)) {
                    StringBuffer sb = new StringBuffer(tempRepeat);
                    // Inserting a comma after the fourth character and splitting on it divides the
                    // pattern: 10101111100 gives splitDate 1010 and splitWeek 1111100.
                    sb.insert(4, ",");
                    String[] array = sb.toString().split(",");

                    String splitDate = array[0];
                    String splitWeek = array[1];
                    // splitWeek keeps at most 7 characters; any beyond that are dropped.
                    if (splitWeek.length() > 7) {
                        splitWeek = splitWeek.substring(0, 7);
                    }

                    alarmConfig.setSplitDate(splitDate);
                    alarmConfig.setSplitWeek(splitWeek);

                    Logger.logWarn("JSONHelper", "splitDate\t" + splitDate);
                    Logger.logWarn("JSONHelper", "splitWeek\t" + splitWeek);
                }
            }

        } catch (JSONException e) {
            Logger.logWarn("JSONHelper", "Json解析错误！");
            e.printStackTrace();
        }

        return alarmConfig;
    }

    /**
     * 解析语音识别结果
     * @param response JSON 字符串
     * @return recognition
     */
    public static AlarmConfig parseRecognition(String response) {

        // Fields are filled from content.json_res, a JSON document carried as a string: raw_text
        // first, then domain, event, type, date, time and repeat from each entry of its results
        // array.
        AlarmConfig alarmConfig = new AlarmConfig();

        try {
            JSONObject jsonObject = new JSONObject(response);
            // optJSONObject returns null when content is missing or not an object, which takes the
            // else branch and only logs.
            JSONObject content = jsonObject.optJSONObject("content");

            if (content != null && content.length() > 0) {
                // json_res arrives as a string, so it needs its own parse; if it is absent,
                // optString gives an empty string, this constructor throws, and the catch leaves
                // alarmConfig without any field set.
                JSONObject json_res = new JSONObject(content.optString("json_res"));

                Logger.logWarn("JSONHelper", "识别结果：" + json_res);

                String rawText = json_res.optString("raw_text");
                alarmConfig.setRawText(rawText);
                Logger.logWarn("JSONHelper", "rawText\t\t\t" + rawText);

                // A missing or empty results array only logs; rawText has already been set.
                JSONArray results = json_res.optJSONArray("results");
                if (results != null && results.length() > 0) {
                    // All results write into the one alarmConfig, so with several results each
                    // overwrites the last, and the final result that has an object decides event,
                    // date, time and repeat.
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject result = (JSONObject) results.opt(i);

                        // domain is set before the object check, so it comes from the final result
                        // even when that result has no object.
                        String domain = result.optString("domain");
                        alarmConfig.setDomain(domain);
                        Logger.logWarn("JSONHelper", "domain\t\t\t" + domain);

                        JSONObject object = result.optJSONObject("object");
                        // A result without an object, as from another domain, has nothing more to
                        // read.
                        if (object == null) {
                            continue;
                        }

                        String event = object.optString("event");
                        alarmConfig.setEvent(event);
                        Logger.logWarn("JSONHelper", "event\t\t\t" + event);

                        // An interval key marks a relative time: date and time are now plus
                        // interval seconds, and the type is stored as absolute whatever type the
                        // reply carried, while the log shows the received one.
                        if (object.opt("interval") != null) {
                            String type = object.optString("type");
                            alarmConfig.setType("absolute");
                            Logger.logWarn("JSONHelper", "type\t\t\t" + type);

                            // Epoch seconds plus interval, turned back into milliseconds: with
                            // interval 600 the date and time are ten minutes from now. getInt
                            // throws if interval is not a number, and the catch ends parsing with
                            // the fields set so far.
                            String date = TimeUtils.formatDate((System.currentTimeMillis() / 1000 + object.getInt("interval")) * 1000);
                            alarmConfig.setDate(date);
                            Logger.logWarn("JSONHelper", "date\t\t\t" + date);

                            String time = TimeUtils.formatHourMinute((System.currentTimeMillis() / 1000 + object.getInt("interval")) * 1000);
                            alarmConfig.setTime(time);
                            Logger.logWarn("JSONHelper", "time\t\t\t" + time);
                        } else {
                            String type = object.optString("type");
                            alarmConfig.setType(type);
                            Logger.logWarn("JSONHelper", "type\t\t\t" + type);

                            String date = object.optString("date");
                            alarmConfig.setDate(date);
                            Logger.logWarn("JSONHelper", "date\t\t\t" + date);

                            // Absolute times lose the part after their last colon, as in
                            // parseMemo.
                            String time = trimTimeSuffix(object.optString("time"));
                            alarmConfig.setTime(time);
                            Logger.logWarn("JSONHelper", "time\t\t\t" + time);
                        }

                        // Only values longer than 11 characters are cut, and a shorter one is kept
                        // as received; a missing repeat, or one too short for four date characters
                        // and a week, skips the split below.
                        String repeat = object.optString("repeat");
                        if (repeat.length() < 0) {
                            repeat = "00000000000";
                        } else if (repeat.length() > 11) {
                            repeat = repeat.substring(0, 11);
                        }

                        alarmConfig.setRepeat(repeat);
                        Logger.logWarn("JSONHelper", "repeat\t\t\t" + repeat);

                        // With repeat 1010111 the split gives splitDate 1010 and splitWeek 111; a
                        // 5-character value gives a one-character splitWeek.
                        if (repeat.length() > 4) {
                            StringBuilder sb = new StringBuilder(repeat);
                            sb.insert(4, ",");
                            String[] array = sb.toString().split(",");

                            String splitDate = array[0];
                            String splitWeek = array[1];
                            if (splitWeek.length() > 7) {
                                splitWeek = splitWeek.substring(0, 7);
                            }

                            alarmConfig.setSplitDate(splitDate);
                            alarmConfig.setSplitWeek(splitWeek);

                            Logger.logWarn("JSONHelper", "splitDate\t\t" + splitDate);
                            Logger.logWarn("JSONHelper", "splitWeek\t\t" + splitWeek);
                        }
                    }
                } else {
                    Logger.logWarn("JSONHelper", "results 为空");
                }
            } else {
                Logger.logWarn("JSONHelper", "json_res 为空");
            }

        } catch (JSONException e) {
            Logger.logWarn("JSONHelper", "Json解析错误！");
            e.printStackTrace();
        }

        return alarmConfig;
    }

    /**
     * 解析提示音
     * @param response JSON 字符串
     * @return promptTone
     */
    private static RangeInfo parsePromptTone(String response) {

        RangeInfo rangeInfo = new RangeInfo();

        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.length() > 0) {
                rangeInfo.setAck(jsonObject.optInt("ack"));

                // dndPromptToneAction is the only setting read; missing gives 0.
                rangeInfo.setDndPromptToneAction(jsonObject.optInt("dndPromptToneAction"));
            }

            return rangeInfo;
        } catch (JSONException e) {
            Logger.logWarn("JSONHelper", "Json解析错误！");
            e.printStackTrace();
        }

        return rangeInfo;
    }

    /**
     * 解析免打扰
     * @param response JSON 字符串
     * @return dnd
     */
    private static IndexedItem parseDnd(String response) {

        IndexedItem indexedItem = new IndexedItem();

        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.length() > 0) {
                indexedItem.setAck(jsonObject.optInt("ack"));

                // The mode action is an int, while the start and end times stay as the strings
                // sent.
                indexedItem.setDndModeAction(jsonObject.optInt("dndModeAction"));

                indexedItem.setDndStartTime(jsonObject.optString("dndStartTime"));

                indexedItem.setDndEndTime(jsonObject.optString("dndEndTime"));
            }
        } catch (JSONException e) {
            Logger.logWarn("JSONHelper", "Json解析错误！");
            e.printStackTrace();
        }

        return indexedItem;
    }

    /**
     * 解析本地和系统城市
     * @param response JSON 字符串
     * @return QueryParams queryParams
     */
    private static QueryParams parseLocalCity(String response) {

        QueryParams queryParams = new QueryParams();

        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.length() > 0) {

                queryParams.setAck(jsonObject.optInt("ack"));

                // auto and manual are read as separate ints, each 0 when missing, and logged
                // together with province and city.
                int auto = jsonObject.optInt("auto");
                queryParams.setAuto(auto);
                Logger.logWarn("JSONHelper", "auto:\t\t" + auto);

                int manual = jsonObject.optInt("manual");
                queryParams.setManual(manual);
                Logger.logWarn("JSONHelper", "manual:\t" + manual);

                String province = jsonObject.optString("province");
                queryParams.setProvince(province);
                Logger.logWarn("JSONHelper", "province:\t" + province);

                String city = jsonObject.optString("city");
                queryParams.setCity(city);
                Logger.logWarn("JSONHelper", "city:\t\t" + city);
            }

            return queryParams;
        } catch (JSONException e) {
            Logger.logWarn("JSONHelper", "Json解析错误！");
            e.printStackTrace();
        }

        return queryParams;
    }

    /**
     * 解析其它设置
     * @param response JSON 字符串
     * @return otherSetup
     */
    private static ProgressInfo parseOtherSetup(String response) {

        ProgressInfo progressInfo = new ProgressInfo();

        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.length() > 0) {
                // durationPlayTime stays a string, while wholeAction and halfAction are ints
                // defaulting to 0.
                progressInfo.setAck(jsonObject.optInt("ack"));

                progressInfo.setDurationPlayTime(jsonObject.optString("durationPlayTime"));

                progressInfo.setWholeAction(jsonObject.optInt("wholeAction"));

                progressInfo.setHalfAction(jsonObject.optInt("halfAction"));
            }
        } catch (JSONException e) {
            Logger.logWarn("JSONHelper", "Json解析错误！");
            e.printStackTrace();
        }

        return progressInfo;
    }

    /**
     * 解析喜马拉雅
     * @param response JSON 字符串
     * @return ximalaya
     */
    private static TrackDetail parseXimalaya(String response) {

        // Every field is read and stored in PreferenceStore before ack is checked, so the saved
        // playback details change even for a pause reply; only what goes onto the posted
        // TrackDetail depends on ack.
        TrackDetail trackDetail = new TrackDetail();

        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.length() > 0) {

                String command_type = jsonObject.optString("command_type");
                String command = jsonObject.optString("command");
                int ack = jsonObject.optInt("ack");
                String playTrackCover = jsonObject.optString("playTrackCover");
                String playTrackTitle = jsonObject.optString("playTrackTitle");
                String playNick = jsonObject.optString("playNick");
                String playUrl = jsonObject.optString("playUrl");
                String source = jsonObject.optString("source");
                String playAlbumid = jsonObject.optString("playAlbumid");
                int playPercent = jsonObject.optInt("playPercent");
                String playState = jsonObject.optString("playState");
                String playAllTime = jsonObject.optString("playAllTime");
                String playTime = jsonObject.optString("playTime");
                int playPage = jsonObject.optInt("playPage");

                String source_type = jsonObject.optString("source_type");
                String radio_type = jsonObject.optString("radio_type");
                String province_code = jsonObject.optString("province_code");
                String signalStrength = jsonObject.optString("signalStrength");

                // An empty title is replaced by a fixed placeholder text, which is then both saved
                // and, for ack 1, posted.
                if (playTrackTitle.length() == 0) {
                    playTrackTitle = "未获得歌曲名";
                }

                // These writes happen for every ack value; signalStrength is not saved and only
                // goes onto the event for ack 1.
                PreferenceStore.putPreference("play_track_cover", playTrackCover);
                PreferenceStore.putPreference("play_track_title", playTrackTitle);
                PreferenceStore.putPreference("play_nick", playNick);
                PreferenceStore.putPreference("play_url", playUrl);
                PreferenceStore.putPreference("play_album_id", playAlbumid);
                PreferenceStore.putPreference("play_page", playPage);
                PreferenceStore.putPreference("source", source);
                PreferenceStore.putPreference("source_type", source_type);
                PreferenceStore.putPreference("radio_type", radio_type);
                PreferenceStore.putPreference("province_code", province_code);
                PreferenceStore.putPreference("play_all_time", playAllTime);
                PreferenceStore.putPreference("play_percent", playPercent);
                PreferenceStore.putPreference("play_time", playTime);

                // Every branch hands trackDetail to EventBus.getDefault().post itself. For ack 0 and any other value
                // only the play state "pause" is set and saved; the other fields of trackDetail
                // keep their defaults.
                switch (ack) {
                    case 0:
                        Logger.logError("JSONHelper", "playState: " + "pause");
                        trackDetail.setPlayState("pause");
                        PreferenceStore.putPreference("play_state", "pause");
                        EventBus.getDefault().post(trackDetail);
                        break;

                    // ack 1 carries a full track: every value read above goes onto the event,
                    // including ack itself.
                    case 1:
                        trackDetail.setCommandType(command_type);
                        trackDetail.setCommand(command);
                        trackDetail.setPlayTrackCover(playTrackCover);
                        trackDetail.setPlayTrackTitle(playTrackTitle);
                        trackDetail.setPlayNick(playNick);
                        trackDetail.setPlayUrl(playUrl);
                        trackDetail.setPlayPercent(playPercent);
                        trackDetail.setSource(source);
                        trackDetail.setPlayAlbumId(playAlbumid);
                        trackDetail.setPlayAllTime(playAllTime);
                        trackDetail.setPlayTime(playTime);
                        trackDetail.setAck(ack);
                        trackDetail.setPlayPage(playPage);
                        trackDetail.setSourceType(source_type);
                        trackDetail.setRadioType(radio_type);
                        trackDetail.setProvinceCode(province_code);
                        trackDetail.setSignalStrength(signalStrength);

                        // playListSize and playPosition are saved only when the reply has them,
                        // otherwise this method leaves them untouched; getInt throws if a value
                        // can't be read as an int, and the catch then skips the post below.
                        if (jsonObject.opt("playListSize") != null) {
                            int playListSize = jsonObject.getInt("playListSize");
                            trackDetail.setPlayListSize(playListSize);
                            PreferenceStore.putPreference("play_list_size", playListSize);
                        }

                        if (jsonObject.opt("playPosition") != null) {
                            int playPosition = jsonObject.getInt("playPosition");
                            trackDetail.setPlayPosition(playPosition);
                            PreferenceStore.putPreference("play_position", playPosition);
                        }

                        // Only ack 1 takes the play state as sent; the other branches save and
                        // post pause.
                        trackDetail.setPlayState(playState);
                        PreferenceStore.putPreference("play_state", playState);

                        EventBus.getDefault().post(trackDetail);
                        break;

                    default:
                        trackDetail.setPlayState("pause");
                        PreferenceStore.putPreference("play_state", "pause");
                        EventBus.getDefault().post(trackDetail);
                        break;
                }

            }
        } catch (JSONException e) {
            Logger.logWarn("JSONHelper", "Json解析错误！");
            e.printStackTrace();
        }


        return trackDetail;
    }

    /**
     * 解析睡眠音乐
     * @param response JSON 字符串
     * @return sleepMusic
     */
    private static AlbumInfo parseSleepMusic(String response) {

        // Each field is copied and logged as a bare value with no label; sleepMusicPageId is the
        // only int besides ack.
        AlbumInfo albumInfo = new AlbumInfo();

        try {
            JSONObject jsonObject = new JSONObject(response);

            if (jsonObject.length() > 0) {
                String command_type = jsonObject.optString("command_type");
                albumInfo.setCommandType(command_type);
                Logger.logWarn("JSONHelper", command_type);

                String command = jsonObject.optString("command");
                albumInfo.setCommand(command);
                Logger.logWarn("JSONHelper", command);

                int ack = jsonObject.optInt("ack");
                albumInfo.setAck(ack);
                Logger.logWarn("JSONHelper", ack + "");

                String sleepAlbumId = jsonObject.optString("sleepAlbumId");
                albumInfo.setSleepAlbumId(sleepAlbumId);
                Logger.logWarn("JSONHelper", sleepAlbumId);

                String sleepAlbum = jsonObject.optString("sleepAlbum");
                albumInfo.setSleepAlbum(sleepAlbum);
                Logger.logWarn("JSONHelper", sleepAlbum);

                String sleepMusicName = jsonObject.optString("sleepMusicName");
                albumInfo.setSleepMusicName(sleepMusicName);
                Logger.logWarn("JSONHelper", sleepMusicName);

                String sleepMusicUrl = jsonObject.optString("sleepMusicUrl");
                albumInfo.setSleepMusicUrl(sleepMusicUrl);
                Logger.logWarn("JSONHelper", sleepMusicUrl);

                String sleepMusicPlayTime = jsonObject.optString("sleepMusicPlayTime");
                albumInfo.setSleepMusicPlayTime(sleepMusicPlayTime);
                Logger.logWarn("JSONHelper", sleepMusicPlayTime);

                albumInfo.setSleepMusicPageId(jsonObject.optInt("sleepMusicPageId"));
            }

        } catch (JSONException e) {
            Logger.logWarn("JSONHelper", "Json解析错误！");
            e.printStackTrace();
        }

        return albumInfo;
    }

    /**
     * 解析音乐播放
     * @param response JSON 字符串
     * @return labelInfo
     */
    private static LabelInfo parseMusicPlay(String response) {

        // Only command and playPosition are kept on the returned LabelInfo; the real effect is the
        // dlna handling below, and other sources are ignored.
        LabelInfo labelInfo = new LabelInfo();

        try {
            JSONObject jsonObject = new JSONObject(response);

            if (jsonObject.length() > 0) {
                String command = jsonObject.optString("command");
                labelInfo.setCommand(command);
                Logger.logWarn("JSONHelper", command);

                // A missing playPosition reads as 0, the first track.
                int playPosition = jsonObject.optInt("playPosition");
                labelInfo.setPlayPosition(playPosition);

                String source = jsonObject.optString("source");
                // A missing source comes back from optString as an empty string and never matches
                // dlna.
                if (TextUtils.equals(source, "dlna")) {
                    // command comes from optString and is never null; commands other than next,
                    // previous and get do nothing.
                    switch (command) {
                        case "next":
                            PlaybackController.playNext();
                            break;

                        case "previous":
                            PlaybackController.playPrevious();
                            break;

                        // get replays the requested local track only when
                        // MyApplication.upnpService is set, the track list is non-empty and the
                        // position is below its size: position 2 with 5 tracks selects the third
                        // track.
                        case "get":
                            if (MyApplication.upnpService != null) {
                                if (MyApplication.localTracks.size() != 0) {

                                    if (playPosition < MyApplication.localTracks.size()) {
                                        // currentLocalTrack is shared application state and is set
                                        // before the call below, which reads its title, artist and
                                        // url.
                                        MyApplication.currentLocalTrack = MyApplication.localTracks.get(playPosition);

                                        // Sends an add command with the chosen track's title,
                                        // artist and url, the list size and the position, with
                                        // dlna and track among the fixed arguments.
                                        DeviceCommands.sendXimalayaPlay("add", "",
                                                MyApplication.currentLocalTrack.getTitle(), MyApplication.currentLocalTrack.getArtist(),
                                                MyApplication.currentLocalTrack.getUrl(), "", MyApplication.localTracks.size(),
                                                playPosition, 0, "dlna", "track", "", "");
                                    }
                                }
                            }
                            break;

                    }
                }
            }

        } catch (JSONException e) {
            Logger.logWarn("JSONHelper", "Json解析错误！");
            e.printStackTrace();
        }

        // Returned whether or not the source was dlna; dispatchCommand does not use it.
        return labelInfo;
    }
}
