// Stand-in for the Wi-Fi speaker the app drives over UDP JSON (control on 7669/7670, announcement to 5354), on 127.0.0.1 only.
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the speaker's state in memory and answers each command with the reply the app's
 * CommandParser reads, to the sender's address at port 7670, with the mac it was sent. Lists
 * (alarm, memo) go one datagram per entry. While running it announces itself to 127.0.0.1:5354
 * every second and, for firmware above 30, pushes the play status every second while playing and
 * once after it stops or pauses (the app ignores the replies to pause, resume, next and previous).
 * The public fields are the switches; set them before or while running.
 */
public class Speaker {
    public static final int DEVICE_PORT = 7669;
    public static final int APP_PORT = 7670;
    public static final int ANNOUNCE_PORT = 5354;

    /** "online" or "offline" in the system/check reply; offline also fails playing a stream. */
    public volatile String netState = "online";
    /** Characters 4..7 of the 16-character imei; "0002" selects the other device kind. */
    public volatile String deviceType = "0001";
    /** Firmware number (swVer); 30 or below is the old firmware the app polls. */
    public volatile int swVer = 31;
    /** Answer every command with ack 0 and leave the state unchanged. */
    public volatile boolean fail;
    /** Answer nothing and push nothing (reply timeouts, lost beacon). */
    public volatile boolean silent;
    /** Answer the app's system/beacon. */
    public volatile boolean beacon = true;
    /** Announce to port 5354 every second. */
    public volatile boolean announce = true;
    /** The announcement's new_conf: "1" after a one-key set-up. */
    public volatile String newConf = "0";
    /** The announcement's codes (hex); "0000"/"0000" is inside the app's allowed codes. */
    public volatile String vid = "0000", pid = "0000";
    /** Mac put in replies; null echoes the one received. */
    public volatile String replyMac;
    /** Length of every track the app pushes; radio has none. */
    public volatile int trackSeconds = 180;
    /** Wi-Fi signal in dBm sent with the play status ("" hides the app's icon). */
    public volatile String signalStrength = "-45";
    /** The speaker's own MAC, 12 hex digits, as in its announced name. */
    public final String mac = "02005e1a2b3c";

    /** The last 1000 datagrams received, as text. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /** The last datagram with no command_type: the firmware upgrade the app forwards. */
    public volatile String upgrade;

    /** Settings by command_type; a change copies the keys named here, typed as the defaults. */
    private final Map<String, JSONObject> settings = new TreeMap<>();
    private final JSONObject trackTemplate = json("playTrackCover", "", "playTrackTitle", "", "playNick", "",
            "playUrl", "", "playAlbumid", "", "playListSize", 0, "playPosition", 0, "playPage", 0,
            "source", "", "source_type", "", "radio_type", "", "province_code", "");
    private final JSONObject alarmTemplate = json("time", "", "repeat", "", "delay", "", "label", "", "action", 1);
    private final JSONObject memoTemplate = json("type", "", "date", "", "time", "", "event", "", "repeat", "00000000000");
    private JSONObject track = copy(trackTemplate);
    private String playState = "stop";
    /** The play state of the last status pushed; a change is pushed once even when not playing. */
    private String pushedState = "stop";
    private long elapsedMs, playingSince;
    /**
     * Alarm ids are list positions from 0 (the app's alarm list closes its dialog when
     * total - id == 1); memo ids are given at add and kept.
     */
    private final List<JSONObject> alarms = new ArrayList<>();
    private final List<JSONObject> memos = new ArrayList<>();
    private int nextMemoId = 1;

    private DatagramSocket socket;
    private Thread receiver, ticker;
    private volatile InetAddress app;
    private volatile String appMac;

    public Speaker() {
        settings.put("light", json("luminance", 128));
        settings.put("volume", json("volume", 50));
        settings.put("dnd", json("dndModeAction", 0, "dndStartTime", "21:00", "dndEndTime", "09:00"));
        settings.put("promptTone", json("dndPromptToneAction", 1));
        settings.put("promptToneSex", json("prompt_tone_sex", 0));
        settings.put("otherSetup", json("durationPlayTime", "10", "wholeAction", 0, "halfAction", 0));
        settings.put("sleepMusic", json("sleepAlbumId", "", "sleepAlbum", "", "sleepMusicName", "",
                "sleepMusicUrl", "", "sleepMusicPlayTime", "10", "sleepMusicPageId", 0));
    }

    public static void main(String[] args) throws Exception {
        Speaker speaker = new Speaker();
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            String value = kv.length > 1 ? kv[1] : "";
            switch (kv[0]) {
                case "offline": speaker.netState = "offline"; break;
                case "type": speaker.deviceType = value; break;
                case "fw": speaker.swVer = Integer.parseInt(value); break;
                case "fail": speaker.fail = true; break;
                case "silent": speaker.silent = true; break;
                case "nobeacon": speaker.beacon = false; break;
                case "newconf": speaker.newConf = "1"; break;
                case "vid": speaker.vid = value; break;
                case "pid": speaker.pid = value; break;
                case "track": speaker.trackSeconds = Integer.parseInt(value); break;
                default:
                    System.err.println("usage: Speaker [offline] [type=0002] [fw=30] [fail] [silent] [nobeacon] [newconf] [vid=hex] [pid=hex] [track=secs]");
                    return;
            }
        }
        speaker.start();
        System.out.println("speaker stand-in on 127.0.0.1:" + DEVICE_PORT + ", mac " + speaker.mac);
        speaker.receiver.join();
    }

    public synchronized void start() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), DEVICE_PORT));
        final DatagramSocket s = socket;
        receiver = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                while (!s.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        s.receive(packet);
                    } catch (IOException e) {
                        return;
                    }
                    handle(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim(),
                            packet.getAddress());
                }
            }
        }, "speaker-standin");
        ticker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!s.isClosed()) {
                    tick();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "speaker-standin-tick");
        receiver.setDaemon(true);
        ticker.setDaemon(true);
        receiver.start();
        ticker.start();
    }

    public synchronized void stop() {
        if (socket != null) {
            socket.close();
            ticker.interrupt();
            socket = null;
        }
    }

    /** Announces itself and, on newer firmware, pushes the play status while playing. */
    private void tick() {
        try {
            if (announce) {
                JSONObject a = json("name", "StandIn_" + mac, "version", version(), "sw_vid", vid, "sw_pid", pid,
                        "new_conf", newConf, "ver", "1");
                send(a.toString(), InetAddress.getByName("127.0.0.1"), ANNOUNCE_PORT);
            }
            JSONObject push = null;
            synchronized (this) {
                elapsed();
                if (app != null && swVer > 30 && (playState.equals("play") || !playState.equals(pushedState))) {
                    push = status(reply("ximalaya", "get", 1));
                    pushedState = playState;
                }
            }
            if (push != null && !silent) {
                push.put("mac", replyMac != null ? replyMac : appMac);
                send(push.toString(), app, APP_PORT);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    private void handle(String text, InetAddress from) {
        if (received.size() >= 1000) {
            received.remove(0);
        }
        received.add(text);
        List<JSONObject> replies = new ArrayList<>();
        String mac;
        try {
            JSONObject cmd = new JSONObject(text);
            String type = cmd.optString("command_type");
            if (type.isEmpty()) {
                upgrade = text;
                return;
            }
            String command = cmd.optString("command");
            int ack = fail ? 0 : 1;
            mac = cmd.optString("mac");
            synchronized (this) {
                app = from;
                appMac = mac;
                switch (type) {
                    case "system":
                        system(command, ack, replies);
                        break;
                    case "ximalaya":
                        // Offline, the speaker can't fetch a stream from the internet (DLNA comes
                        // from the phone).
                        boolean stream = (command.equals("play") || command.equals("add"))
                                && cmd.has("source") && !cmd.optString("source").equals("dlna");
                        ximalaya(cmd, command, fail || stream && netState.equals("offline") ? 0 : 1, replies);
                        break;
                    case "audio":
                        if (command.equals("seek") && ack == 1) {
                            elapsedMs = cmd.optInt("playPercent") * length() * 10L;
                            playingSince = System.currentTimeMillis();
                        }
                        JSONObject s = status(new JSONObject());
                        replies.add(reply("audio", command, ack).put("playPercent", s.get("playPercent"))
                                .put("playTime", s.get("playTime")).put("playAllTime", s.get("playAllTime"))
                                .put("playState", s.get("playState")));
                        break;
                    case "alarm":
                        entries("alarm", alarms, alarmTemplate, true, cmd, command, ack, replies);
                        break;
                    case "memo":
                        entries("memo", memos, memoTemplate, false, cmd, command, ack, replies);
                        break;
                    default:
                        JSONObject state = settings.get(type);
                        if (state != null && (command.equals("get") || command.equals("change"))) {
                            if (command.equals("change") && ack == 1) {
                                update(state, cmd);
                            }
                            replies.add(putAll(reply(type, command, ack), state));
                        }
                }
            }
        } catch (JSONException e) {
            upgrade = text;
            return;
        }
        if (silent) {
            return;
        }
        for (JSONObject r : replies) {
            try {
                r.put("mac", replyMac != null ? replyMac : mac);
                send(r.toString(), from, APP_PORT);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void system(String command, int ack, List<JSONObject> out) throws JSONException {
        switch (command) {
            case "check":
                out.add(reply("system", command, ack).put("imei", "1000" + deviceType + "00000001")
                        .put("netState", netState).put("swVer", swVer).put("swVer2", version()));
                break;
            case "beacon":
                // Any datagram back counts for the app's beacon check; swVer keeps its firmware
                // number as it is, and no netState leaves its online/offline handling alone.
                if (beacon) {
                    out.add(reply("system", command, ack).put("swVer", swVer).put("swVer2", version()));
                }
                break;
            case "exit":
                app = null;
                break;
            default:
                break;
        }
    }

    private void ximalaya(JSONObject cmd, String command, int ack, List<JSONObject> out) throws JSONException {
        if (ack == 1) {
            long now = System.currentTimeMillis();
            boolean carriesTrack = cmd.has("source") || cmd.has("playTrackTitle");
            switch (command) {
                case "play":
                case "add":
                case "pause":
                    if (carriesTrack) {
                        JSONObject pushed = update(copy(trackTemplate), cmd);
                        boolean same = pushed.toString().equals(track.toString());
                        track = pushed;
                        if (!same) {
                            elapsedMs = 0;
                            playingSince = now;
                        }
                    }
                    setState(command.equals("pause") ? "pause" : "play", now);
                    break;
                case "resume":
                    setState("play", now);
                    break;
                case "next":
                case "previous":
                    int position = track.optInt("playPosition") + (command.equals("next") ? 1 : -1);
                    if (position >= 0 && position < track.optInt("playListSize")) {
                        track.put("playPosition", position);
                    }
                    elapsedMs = 0;
                    playingSince = now;
                    playState = "play";
                    break;
                default:
                    break;
            }
        }
        out.add(status(reply("ximalaya", command, ack)));
    }

    private void setState(String state, long now) {
        if (state.equals("play") && length() > 0 && elapsed() >= length() * 1000L) {
            elapsedMs = 0;
        }
        elapsed();
        playState = state;
        playingSince = now;
    }

    /** Elapsed play time in ms; a track that reaches its end stops. */
    private long elapsed() {
        long now = System.currentTimeMillis();
        if (playState.equals("play")) {
            elapsedMs += now - playingSince;
            playingSince = now;
            if (length() > 0 && elapsedMs >= length() * 1000L) {
                elapsedMs = length() * 1000L;
                playState = "stop";
            }
        }
        return elapsedMs;
    }

    private int length() {
        boolean radio = track.optString("source_type").equals("radio");
        return radio || track.optString("source").isEmpty() ? 0 : trackSeconds;
    }

    private JSONObject status(JSONObject r) throws JSONException {
        long seconds = elapsed() / 1000;
        putAll(r, track);
        return r.put("playState", playState).put("playTime", clock(seconds)).put("playAllTime", clock(length()))
                .put("playPercent", length() > 0 ? (int) (seconds * 100 / length()) : 0)
                .put("signalStrength", signalStrength);
    }

    /** Alarms and memos: get answers one datagram per entry (one with total 0 when none). */
    private void entries(String type, List<JSONObject> list, JSONObject template, boolean positional,
                         JSONObject cmd, String command, int ack, List<JSONObject> out) throws JSONException {
        JSONObject entry = null;
        for (JSONObject e : list) {
            if (cmd.has("id") && e.getInt("id") == cmd.optInt("id")) {
                entry = e;
            }
        }
        switch (command) {
            case "get":
                if (list.isEmpty()) {
                    out.add(reply(type, command, ack).put("total", 0));
                }
                for (JSONObject e : list) {
                    out.add(putAll(reply(type, command, ack), e).put("total", list.size()));
                }
                return;
            case "add":
                entry = update(copy(template), cmd);
                if (ack == 1) {
                    entry.put("id", positional ? list.size() : nextMemoId++);
                    list.add(entry);
                }
                break;
            case "change":
                if (entry == null) {
                    ack = 0;
                } else if (ack == 1) {
                    update(entry, cmd);
                }
                break;
            case "delete":
                if (entry == null) {
                    ack = 0;
                } else if (ack == 1) {
                    list.remove(entry);
                    for (int i = 0; positional && i < list.size(); i++) {
                        list.get(i).put("id", i);
                    }
                }
                break;
            default:
                return;
        }
        JSONObject r = reply(type, command, ack);
        out.add((entry != null ? putAll(r, entry) : r).put("total", list.size()));
    }

    /** Copies every key of from into a reply. */
    private static JSONObject putAll(JSONObject to, JSONObject from) throws JSONException {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
        return to;
    }

    /** Copies the keys state already holds (but its id) from a command, typed as in state. */
    private static JSONObject update(JSONObject state, JSONObject cmd) throws JSONException {
        Iterator<String> keys = state.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (cmd.has(key) && !key.equals("id")) {
                state.put(key, state.get(key) instanceof Integer ? cmd.optInt(key) : cmd.optString(key));
            }
        }
        return state;
    }

    private static JSONObject reply(String type, String command, int ack) throws JSONException {
        return json("command_type", type, "command", command, "ack", ack);
    }

    private static JSONObject json(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                o.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String clock(long seconds) {
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    private String version() {
        return swVer / 10 + "." + swVer % 10;
    }

    private void send(String text, InetAddress to, int port) throws IOException {
        // "\/" is org.json's escape for "/"; plain slashes keep replies within the app's buffer.
        byte[] bytes = text.replace("\\/", "/").getBytes(StandardCharsets.UTF_8);
        if (port == APP_PORT && bytes.length > 700) {
            System.err.println("speaker stand-in: reply of " + bytes.length + " bytes, over the app's 700-byte buffer");
        }
        DatagramSocket s = socket;
        if (s != null && !s.isClosed()) {
            s.send(new DatagramPacket(bytes, bytes.length, to, port));
        }
    }

    // Read access for tests.
    public synchronized JSONObject setting(String type) {
        return settings.containsKey(type) ? copy(settings.get(type)) : null;
    }

    public synchronized JSONObject track() throws JSONException {
        return status(json());
    }

    public synchronized List<JSONObject> alarms() {
        return copyAll(alarms);
    }

    public synchronized List<JSONObject> memos() {
        return copyAll(memos);
    }

    private static List<JSONObject> copyAll(List<JSONObject> list) {
        List<JSONObject> copies = new ArrayList<>();
        for (JSONObject o : list) {
            copies.add(copy(o));
        }
        return copies;
    }
}
