/*
 * Feeds device replies as JSON text into CommandParser and checks the models it posts on the
 * default EventBus; it also covers recognition parsing, next-track handling and the UDP listener's
 * filter. Each test instance registers in @Before and unregisters in @After, and onEventMainThread
 * appends whatever is posted to events, the list every check reads. Replies dispatched on the test
 * thread reach events before dispatchCommand returns, so reply() can count them straight away.
 * Packets from the listener thread are queued on the main looper and only land once waitForEvents
 * idles it. PreferenceStore values and MyApplication's static track fields are read by the code
 * under test, so they must be set before dispatch.
 */
package com.belritro.xiaobo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belritro.xiaobo.app.MyApplication;
import com.belritro.xiaobo.model.AlarmConfig;
import com.belritro.xiaobo.model.AlarmSchedule;
import com.belritro.xiaobo.model.AlbumInfo;
import com.belritro.xiaobo.model.CardInfo;
import com.belritro.xiaobo.model.GroupInfo;
import com.belritro.xiaobo.model.IndexedItem;
import com.belritro.xiaobo.model.ListItem;
import com.belritro.xiaobo.model.PlayCounter;
import com.belritro.xiaobo.model.ProgressInfo;
import com.belritro.xiaobo.model.RangeInfo;
import com.belritro.xiaobo.model.TimedTask;
import com.belritro.xiaobo.model.TrackDetail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.greenrobot.event.EventBus;

/**
 * Speaker replies go through CommandParser onto the event bus; the screens read the posted models
 * through their getters. Subscribes to every event itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = MyApplication.class)
public class CommandParserTest {

    /**
     * Serves both as the mac in the check reply and as the stored device_mac2 that the listener
     * test filters on; the reply sent at 223 differs from it only in its last digit.
     */
    private static final String MAC = "A0B1C2D3E4F5";

    /**
     * Written only on the main looper through onEventMainThread, and cleared by reply() and by the
     * listener test before each batch it checks.
     */
    private final List<Object> events = new ArrayList<>();

    /**
     * EventBus 2 finds this method by its onEvent prefix, and the Object parameter makes every
     * posted type arrive. MainThread mode runs it directly when the post comes from the main
     * thread, which is the test thread under Robolectric. When the post comes from another thread,
     * the call is queued on the main looper.
     */
    public void onEventMainThread(Object event) {
        events.add(event);
    }

    @Before
    public void register() {
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        // JUnit makes a new instance for each test, so without this, instances from earlier tests
        // would stay on the default bus and keep collecting events.
        EventBus.getDefault().unregister(this);
    }

    /** Dispatches one reply (single quotes for double) and returns the one model it posts. */
    private <T> T reply(String json, Class<T> type) {
        // Clearing first means only this dispatch's events are counted.
        events.clear();
        CommandParser.dispatchCommand(json.replace('\'', '"'));
        // Fails if the reply posts nothing, posts more than one event, or posts later than the
        // call; the cast then fails if the parser chose a different model class for this
        // command_type.
        assertEquals(1, events.size());
        return type.cast(events.get(0));
    }

    @Test
    public void settingRepliesReachTheScreensAsSent() {
        CardInfo card = reply("{'command_type':'system','command':'check','ack':1,'mac':'" + MAC
                + "','imei':'8600000212345678','netState':'online','swVer':31,'swVer2':'1.3.1'}", CardInfo.class);
        // swVer is compared with the Integer 31 and swVer2 with the text "1.3.1", so the JSON
        // number must stay a number and the JSON string must stay text.
        assertEquals(Arrays.asList("check", "8600000212345678", MAC, "online", 31, "1.3.1"),
                Arrays.<Object>asList(card.getCommand(), card.getImei(), card.getMac(), card.getNetState(),
                        card.getSwVer(), card.getSwVer2()));

        // A 'light' reply comes back as a PlayCounter; the command_type alone picks the model
        // class, and the cast in reply() checks it.
        PlayCounter light = reply("{'command_type':'light','ack':1,'luminance':64}", PlayCounter.class);
        assertEquals(Arrays.asList(1, 64), Arrays.asList(light.getAck(), light.getLuminance()));

        GroupInfo volume = reply("{'command_type':'volume','command':'get','ack':1,'volume':40}", GroupInfo.class);
        assertEquals(Arrays.asList(1, 40), Arrays.asList(volume.getAck(), volume.getVolume()));

        // The quiet hours wrap past midnight, 22:00 to 07:00, and are handed on as the sent texts,
        // without reordering.
        IndexedItem dnd = reply("{'command_type':'dnd','ack':1,'dndModeAction':1,'dndStartTime':'22:00',"
                + "'dndEndTime':'07:00'}", IndexedItem.class);
        assertEquals(Arrays.<Object>asList(1, 1, "22:00", "07:00"),
                Arrays.<Object>asList(dnd.getAck(), dnd.getDndModeAction(), dnd.getDndStartTime(), dnd.getDndEndTime()));

        // Unlike the player reply below, an ack of 0 here still carries its other fields
        // unchanged: the flag stays 1.
        RangeInfo tone = reply("{'command_type':'promptTone','ack':0,'dndPromptToneAction':1}", RangeInfo.class);
        assertEquals(Arrays.asList(0, 1), Arrays.asList(tone.getAck(), tone.getDndPromptToneAction()));

        // The duration keeps its unit suffix, because it is stored as text and not parsed to a
        // number.
        ProgressInfo other = reply("{'command_type':'otherSetup','ack':1,'durationPlayTime':'30分钟',"
                + "'wholeAction':1,'halfAction':0}", ProgressInfo.class);
        assertEquals(Arrays.<Object>asList(1, "30分钟", 1, 0),
                Arrays.<Object>asList(other.getAck(), other.getDurationPlayTime(), other.getWholeAction(), other.getHalfAction()));

        // sleepMusicPlayTime stays the text "20", while sleepMusicPageId is read as the number 2.
        AlbumInfo sleep = reply("{'command_type':'sleepMusic','command':'get','ack':1,'sleepAlbumId':'77',"
                + "'sleepAlbum':'雨声','sleepMusicName':'夜雨','sleepMusicUrl':'http://127.0.0.1/a.mp3',"
                + "'sleepMusicPlayTime':'20','sleepMusicPageId':2}", AlbumInfo.class);
        assertEquals(Arrays.<Object>asList(1, "get", "77", "雨声", "夜雨", "http://127.0.0.1/a.mp3", "20", 2),
                Arrays.<Object>asList(sleep.getAck(), sleep.getCommand(), sleep.getSleepAlbumId(), sleep.getSleepAlbum(),
                        sleep.getSleepMusicName(), sleep.getSleepMusicUrl(), sleep.getSleepMusicPlayTime(), sleep.getSleepMusicPageId()));

        ListItem sex = reply("{'command_type':'promptToneSex','command':'get','ack':1,'prompt_tone_sex':1}",
                ListItem.class);
        // The underscored JSON key prompt_tone_sex is read through getPromptToneSex.
        assertEquals(1, sex.getPromptToneSex());
    }

    @Test
    public void playbackRepliesReachThePlayerAsSent() {
        // Several keys differ from their getters: source_type, playAlbumid with a lower-case i,
        // radio_type and province_code. signalStrength "-52" stays text, while playPercent,
        // playListSize and playPosition are numbers.
        TrackDetail track = reply("{'command_type':'ximalaya','command':'get','ack':1,'playState':'play',"
                + "'playTrackTitle':'第一集','playTrackCover':'http://127.0.0.1/c.jpg','playNick':'主播',"
                + "'source':'ximalaya','source_type':'track','playAlbumid':'3958598','playTime':'01:02',"
                + "'playAllTime':'03:04','playPercent':30,'playListSize':12,'playPosition':3,"
                + "'signalStrength':'-52','radio_type':'2','province_code':'110000'}", TrackDetail.class);
        assertEquals(Arrays.<Object>asList("get", "play", "第一集", "http://127.0.0.1/c.jpg", "主播", "ximalaya",
                        "track", "3958598", "01:02", "03:04", 30, 12, 3, "-52", 1, "2", "110000"),
                Arrays.<Object>asList(track.getCommand(), track.getPlayState(), track.getPlayTrackTitle(), track.getPlayTrackCover(),
                        track.getPlayNick(), track.getSource(), track.getSourceType(), track.getPlayAlbumId(),
                        track.getPlayTime(), track.getPlayAllTime(), track.getPlayPercent(), track.getPlayListSize(),
                        track.getPlayPosition(), track.getSignalStrength(), track.getAck(), track.getRadioType(),
                        track.getProvinceCode()));

        // An offline device (ack 0) gives one paused event, whose other texts are empty.
        TrackDetail offline = reply("{'command_type':'ximalaya','command':'play','ack':0}", TrackDetail.class);
        // The sent command "play" is not kept either: getCommand gives "", and the state "pause"
        // comes from the parser, not from the reply.
        assertEquals(Arrays.<Object>asList(0, "pause", "", "", ""), Arrays.<Object>asList(offline.getAck(),
                offline.getPlayState(), offline.getCommand(), offline.getSignalStrength(), offline.getPlayNick()));
    }

    @Test
    public void alarmAndMemoRepliesReachTheirListsAsSent() {
        AlarmSchedule alarm = reply("{'command_type':'alarm','command':'get','ack':1,'id':2,'total':3,"
                + "'time':'07:30','delay':'10','repeat':'1111100','label':'起床','action':1}", AlarmSchedule.class);
        // The repeat text '1111100' is read back through getDayMask; delay stays the text "10".
        assertEquals(Arrays.<Object>asList(1, "get", 2, 3, "07:30", "10", "1111100", "起床", 1),
                Arrays.<Object>asList(alarm.getAck(), alarm.getCommand(), alarm.getId(),
                        alarm.getTotal(), alarm.getTime(), alarm.getDelay(), alarm.getDayMask(),
                        alarm.getLabel(), alarm.getAction()));

        AlarmConfig memo = reply("{'command_type':'memo','command':'get','ack':1,'total':2,'id':5,'type':'repeat',"
                + "'date':'0000-00-00','time':'08:30:00','event':'喝水','repeat':'00001010100'}", AlarmConfig.class);
        // The time "08:30:00" loses its seconds and becomes "08:30". The 11-character repeat
        // splits as 4 + 7: "0000" is getSplitDate and "1010100" is getDayMask, while getRepeat
        // keeps the whole text.
        assertEquals(Arrays.<Object>asList(1, "get", 2, 5, "repeat", "0000-00-00", "08:30", "喝水", "00001010100",
                        "0000", "1010100"),
                Arrays.<Object>asList(memo.getAck(), memo.getCommand(), memo.getTotal(), memo.getId(),
                        memo.getType(), memo.getDate(), memo.getTime(), memo.getEvent(), memo.getRepeat(),
                        memo.getSplitDate(), memo.getDayMask()));

        // The memo list finds the row of a "delete" reply by the memo's id.
        List<AlarmConfig> memoList = new ArrayList<>(Arrays.asList(new AlarmConfig(), memo));
        AlarmConfig deleted = reply("{'command_type':'memo','command':'delete','ack':1,'id':5}", AlarmConfig.class);
        // The delete reply carries only id 5, yet indexOf finds the full memo at 1, so
        // AlarmConfig.equals must match on id alone. The blank entry at 0 must not match it.
        assertEquals(1, memoList.indexOf(deleted));

        // The weekly picker's days set the flags, Monday first; none leaves no day text.
        AlarmConfig weekly = new AlarmConfig();
        weekly.setDays(new AlarmConfig.WeekdayOption[]{AlarmConfig.WeekdayOption.FRIDAY,
                AlarmConfig.WeekdayOption.MONDAY});
        // Monday is index 0 and Friday index 4, so the mask is 1000100. The order of the array
        // (Friday before Monday) makes no difference.
        assertEquals("1000100", weekly.getDayMask());
        weekly.setDays(new AlarmConfig.WeekdayOption[0]);
        // No days still gives seven zeros for the mask, while the day text is empty.
        assertEquals(Arrays.asList("0000000", ""), Arrays.asList(weekly.getDayMask(), weekly.getDaysText()));
    }

    @Test
    public void recognitionWithoutAnObjectOrWithAShortRepeat() throws Exception {
        // Another domain's result carries no object; a repeat too short for a date and a week is not split.
        AlarmConfig music = CommandParser.parseRecognition(recognised("{'domain':'music'}"));
        assertEquals("music", music.getDomain());
        // Lengths 1 and 4 are both shorter than the 4 + 7 split seen with the memo reply, so each
        // stays whole and getSplitDate stays null.
        for (String repeat : Arrays.asList("1", "0000")) {
            AlarmConfig memo = CommandParser.parseRecognition(recognised("{'domain':'alarm','object':{'event':'喝水',"
                    + "'type':'repeat','time':'08:30:00','repeat':'" + repeat + "'}}"));
            // Recognition trims the seconds from the time as the memo reply does: "08:30:00"
            // becomes "08:30".
            assertEquals(Arrays.asList("alarm", "喝水", "08:30", repeat, null),
                    Arrays.asList(memo.getDomain(), memo.getEvent(), memo.getTime(), memo.getRepeat(), memo.getSplitDate()));
        }
    }

    /** The speaker asks for the next local track while it holds a longer list than the phone's. */
    @Test
    public void nextLocalTrackWithFewerTracksThanTheSpeakerList() {
        // The speaker's side says its list holds 3 tracks and it sits at position 2, while the
        // phone holds one local track.
        PreferenceStore.putPreference("dlna_server_prepared", true);
        PreferenceStore.putPreference("play_list_size", 3);
        PreferenceStore.putPreference("play_position", 2);
        TimedTask only = new TimedTask();
        only.setTitle("晨曲");
        MyApplication.localTracks.add(only);
        try {
            // Called directly, not through reply(), because this test checks MyApplication's state
            // and not the number of events posted.
            CommandParser.dispatchCommand("{'command_type':'musicPlay','command':'next','ack':1,'source':'dlna'}".replace('\'', '"'));
            // The only entry the phone has (index 0) must become current, even though the
            // speaker's position points past the end of the phone's list.
            assertEquals(only, MyApplication.currentLocalTrack);
        } finally {
            // localTracks is static and outlives the test, so it is emptied in finally; this holds
            // even when the assertion fails.
            MyApplication.localTracks.clear();
        }
    }

    /**
     * Builds the recogniser's outer object, whose content.json_res is the inner result as a
     * string. put stores that text with its quotes escaped, so parseRecognition has to parse
     * json_res a second time.
     */
    private static String recognised(String result) throws JSONException {
        return new JSONObject().put("content", new JSONObject().put("json_res",
                ("{'raw_text':'提醒我喝水','results':[" + result + "]}").replace('\'', '"'))).toString();
    }

    @Test
    public void listenerDropsRepliesFromAnotherAddressOrMac() throws Exception {
        // These two stored values are what the listener compares each packet's source address and
        // mac against.
        PreferenceStore.putPreference("device_address", "127.0.0.1");
        PreferenceStore.putPreference("device_mac2", MAC);
        UdpClient.startListening();
        DatagramSocket device = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        DatagramSocket stranger = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0));
        try {
            // Repeated until the listener, bound on its own thread, answers.
            long deadline = System.currentTimeMillis() + 10000;
            while (volumes().isEmpty()) {
                if (System.currentTimeMillis() > deadline) {
                    // fail throws, so the finally block below still closes both sockets.
                    fail("the listener never delivered a reply");
                }
                sendVolume(device, MAC, 10);
                waitForEvents(200);
            }
            // Clears the warm-up events. A warm-up packet still in flight can add a late 10, which
            // is why 10 is removed at 231.
            events.clear();
            // In order: 20 comes from the wrong address, 30 from the right address with the wrong
            // mac, and 40 matches both.
            sendVolume(stranger, MAC, 20);
            sendVolume(device, "A0B1C2D3E4F6", 30);
            sendVolume(device, MAC, 40);
            long end = System.currentTimeMillis() + 5000;
            // Waits up to 5 seconds for 40. If 40 never arrives, the list checked below lacks it
            // and the assertion fails.
            while (!volumes().contains(40) && System.currentTimeMillis() < end) {
                waitForEvents(50);
            }
            // The listener handles packets in order, so 20 and 30 were seen and dropped before 40.
            List<Integer> seen = volumes();
            seen.removeAll(Collections.singleton(10));
            // Exactly [40] proves that 20 and 30 posted nothing.
            assertEquals(Arrays.asList(40), seen);
        } finally {
            device.close();
            stranger.close();
        }
    }

    private static void sendVolume(DatagramSocket from, String mac, int volume) throws Exception {
        byte[] data = ("{\"command_type\":\"volume\",\"command\":\"change\",\"ack\":1,\"mac\":\"" + mac
                + "\",\"volume\":" + volume + "}").getBytes("UTF-8");
        // Port 7670 is where UdpClient must be listening. Each call sends one datagram whose
        // source is the given socket's address.
        from.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 7670));
    }

    private void waitForEvents(long millis) throws InterruptedException {
        // The sleep gives the listener thread time to receive and post. idle() then runs the
        // main-looper tasks in which EventBus delivers those posts to onEventMainThread.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Integer> volumes() {
        // Builds a new list on each call, in arrival order, so the removeAll at 231 leaves events
        // untouched.
        List<Integer> volumes = new ArrayList<>();
        for (Object event : events) {
            if (event instanceof GroupInfo) {
                volumes.add(((GroupInfo) event).getVolume());
            }
        }
        return volumes;
    }
}
