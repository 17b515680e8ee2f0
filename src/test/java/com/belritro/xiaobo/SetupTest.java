/*
 * Drives the app's start screen under Robolectric from launch: finding the speaker from its
 * announcements, the Wi-Fi bar, one-key network set-up, the help dialog and direct mode. Each test
 * launches the screen with start(), which keeps the activity and its device list in fields, then
 * waits with host.until for the countdown dialog or list rows, and usually cancels the countdown
 * before acting. Dialogs are located by a view id they contain, searching Robolectric's shown
 * dialogs from the newest down. oneKeySetUp checks the set-up traffic by joining multicast groups
 * whose addresses are built from configBytes, then collecting the lengths of the packets received.
 */
package com.belritro.xiaobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belritro.xiaobo.ui.helper.activity.HelperNetworkingActivity;
import com.belritro.xiaobo.ui.helper.activity.HelperVideoActivity;
import com.belritro.xiaobo.ui.start.activity.GuideActivity;
import com.belritro.xiaobo.widget.dialog.ConfigFailedDialog;
import com.seltalin.omnicfgprivatelib.contants.Constants;
import com.seltalin.omnicfgprivatelib.utils.UdpServer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TreeSet;

/** Finding the speaker and putting it on Wi-Fi, from the app's start (jobs 1 to 4). */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    /**
     * A fresh Host per test; each test sets its speaker's flags before start() when the speaker
     * must stay silent.
     */
    private Host host;
    private Activity main;
    /**
     * Set by start(), so helpers such as row() need start() to have run first.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void start() throws Exception {
        // Launches the app from its start and keeps the device screen the tests act on.
        main = Start.launch();
        list = main.findViewById(R.id.device_list);
    }

    /** The dialog on top that holds the view id, or null. */
    private static Dialog dialogWith(int id) {
        // Searched from the newest dialog down so the one on top wins; dismissed dialogs stay in
        // the list and are skipped.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog d = ShadowDialog.getShownDialogs().get(i);
            if (d.isShowing() && d.findViewById(id) != null) {
                return d;
            }
        }
        return null;
    }

    private static String countdown() {
        Dialog d = dialogWith(R.id.countdown_text);
        // Null means no shown countdown; the tests use this both to wait for it and to check that
        // it ended.
        return d == null ? null : ((TextView) d.findViewById(R.id.countdown_text)).getText().toString();
    }

    private void cancelCountdown() {
        // The countdown appears on its own after launch, so it is awaited before Cancel is
        // clicked.
        host.until("the countdown", 10000, () -> countdown() != null);
        dialogWith(R.id.countdown_text).findViewById(R.id.cancel).performClick();
        // A short pump lets the dismissal run before the test goes on.
        host.pump(200);
    }

    private View row(int i) {
        // Builds the row from the adapter rather than reading an on-screen child, so it works
        // whatever the list's layout state.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String alert() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reads only the newest dialog and assumes it is an AlertDialog; returns null once it is
        // closed.
        return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : null;
    }

    /** Job 1: the search finds the speaker; without Wi-Fi a bar points to the Wi-Fi settings. */
    @Test
    public void searchListsTheSpeaker() throws Exception {
        start();
        host.until("the speaker in the list", 10000, () -> list.getAdapter().getCount() == 1);
        // The countdown text counts the devices found so far.
        assertEquals("正在搜索设备… 1个设备被发现...", countdown());
        View row = row(0);
        assertEquals("小播", text(row, R.id.device_name));
        assertNotNull(((ImageView) row.findViewById(R.id.device_img)).getDrawable());
        // The identity row shows the tail of the speaker's address.
        assertEquals("我的身份证：1a2b3c", text(row, R.id.device_mac));
        cancelCountdown();
        assertNull(countdown());

        View bar = main.findViewById(R.id.remindBar);
        assertFalse(bar.isShown());
        host.wifi(false);
        // The screen learns of the change only from the connectivity broadcast, and the pump lets
        // its receiver run.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.pump(200);
        assertTrue(bar.isShown());
        assertEquals("Wi-Fi未连接，点击检查网络设置", text(main.getWindow().getDecorView(), R.id.tvRemind));
        // When the bar shows, the frame below it is hidden.
        assertFalse(main.findViewById(R.id.frame_layout).isShown());
        bar.performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // Leaving the screen stops the announcement listener while the speaker keeps announcing.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // Binding succeeds only once the screen released UdpServer.SERVER_PORT; try-with-resources
        // closes the probe at once so it never holds the port itself.
        host.until("the announcement port free", 3000, () -> {
            try (DatagramSocket socket = new DatagramSocket(UdpServer.SERVER_PORT)) {
                return true;
            } catch (SocketException e) {
                return false;
            }
        });
    }

    /**
     * Job 1, nothing answers: the "not found" text, and the search button searches again. The
     * search lists only announcements with every field and ver "1", and names and pictures only
     * the allowed codes: vendor 0 or 0xFFFF; product in the list, masked to 16 bits for vendor 0.
     */
    @Test
    public void announcementsAndCodes() throws Exception {
        // A silent speaker, so the search finds nothing and ends in the not-found text.
        host.speaker.announce = false;
        start();
        cancelCountdown();
        // A 2000 ms search so each round reaches the not-found text quickly.
        Constants.Threshold.setSearchDeviceTime(2000);
        // Two rounds prove that the search button starts a new search each time, not just once.
        for (int i = 0; i < 2; i++) {
            host.until("the not-found text", 10000, () -> main.findViewById(R.id.not_found_text).isShown());
            main.findViewById(R.id.search_btn).performClick();
            host.until("the countdown", 5000, () -> countdown() != null);
        }
        // Each row holds the name suffix, sw_vid, sw_pid, ver and new_conf; a null value is left
        // out of the JSON.
        String[][] sent = {
                {"000000000001", "0000", "0000", "1", "1"},
                {"000000000002", "0000", "10100", "1", "1"},
                {"000000000003", "ffff", "10100", "1", "1"},
                {"000000000004", "0001", "0000", "1", "1"},
                {"000000000005", "0000", "0000", "2", "1"},
                {"000000000006", "0000", "0000", null, "1"},
                {"000000000007", "0000", "0000", "1", null},
        };
        // Sent straight to loopback, as if seven speakers announced at once.
        try (DatagramSocket socket = new DatagramSocket()) {
            for (String[] a : sent) {
                JSONObject o = new JSONObject().put("name", "Speaker_" + a[0]).put("version", "3.1")
                        .put("sw_vid", a[1]).put("sw_pid", a[2]).put("ver", a[3]).put("new_conf", a[4]);
                byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 5354));
            }
        }
        // Of the seven, only the first four have every field and ver "1".
        host.until("four rows", 10000, () -> list.getAdapter().getCount() == 4);
        // Extra time so a late, wrongly accepted announcement would show up before the rows are
        // read.
        host.pump(1500);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(i);
            rows.append(text(row, R.id.device_mac)).append('=').append(text(row, R.id.device_name))
                    .append(((ImageView) row.findViewById(R.id.device_img)).getDrawable() != null).append(' ');
        }
        // Row 2 is named because vendor 0 masks its product; row 3 carries the same product under
        // vendor ffff and gets no name; row 4's vendor is allowed but its code has no name. The
        // identity shows the last six characters, e.g. 000000000001 gives 000001.
        assertEquals("我的身份证：000001=小播true 我的身份证：000002=小播true 我的身份证：000003=false "
                + "我的身份证：000004=false ", rows.toString());
    }

    /** Job 2: the one-key set-up sends the Wi-Fi name and password; the speaker comes back set up. */
    @Test
    public void oneKeySetUp() throws Exception {
        start();
        host.until("the speaker in the list", 10000, () -> list.getAdapter().getCount() == 1);
        cancelCountdown();
        // 8000 ms is the whole set-up window, long enough for the speaker to come back set up.
        Constants.Threshold.setTotalApplyTime(8000);
        byte[] expected = configBytes("home", "secret12");
        // The socket is bound to port 9 with a 3000 ms timeout, so a receive fails instead of
        // hanging if the traffic stops.
        try (MulticastSocket sniffer = new MulticastSocket(9)) {
            sniffer.setSoTimeout(3000);
            NetworkInterface lo = NetworkInterface.getByName("lo");
            // One group per pair of bytes: 224, the pair's index, then the pair. "home" and
            // "secret12" give 17 bytes, hence 9 groups, the last one padded with a low byte of 0.
            for (int i = 0; i < expected.length; i += 2) {
                byte low = i + 1 < expected.length ? expected[i + 1] : 0;
                sniffer.joinGroup(new InetSocketAddress(InetAddress.getByAddress(
                        new byte[] {(byte) 224, (byte) (i / 2), expected[i], low}), 0), lo);
            }

            main.findViewById(R.id.config_all_btn).performClick();
            host.pump(200);
            Dialog wifi = dialogWith(R.id.password_text);
            assertEquals("home", text(wifi.getWindow().getDecorView(), R.id.network_name_text));
            ((TextView) wifi.findViewById(R.id.password_text)).setText("secret12");
            ((CheckBox) wifi.findViewById(R.id.remember_check)).setChecked(true);
            // Announcing stops so the speaker leaves the list while set-up runs.
            host.speaker.announce = false;
            wifi.findViewById(R.id.positive).performClick();
            host.pump(200);
            assertFalse(wifi.isShowing());
            assertEquals("正在配置网络…", countdown());

            TreeSet<Integer> lengths = new TreeSet<>();
            // Distinct lengths are collected until there is one per group, (17 + 1) / 2 = 9.
            while (lengths.size() < (expected.length + 1) / 2) {
                DatagramPacket p = new DatagramPacket(new byte[64], 64);
                sniffer.receive(p);
                lengths.add(p.getLength());
            }
            assertEquals(Integer.valueOf(10), lengths.first());
            // The lengths run from 10 up to 10 plus the last group's index, 10 + (17 - 1) / 2 =
            // 18.
            assertEquals(Integer.valueOf(10 + (expected.length - 1) / 2), lengths.last());
        }
        // The device list is emptied while the set-up runs.
        assertEquals(0, list.getAdapter().getCount());
        // The speaker comes back announcing new_conf "1", which the screen reports as a finished
        // set-up with its address.
        host.speaker.newConf = "1";
        host.speaker.announce = true;
        host.until("the success message", 10000, () -> countdown().contains("设备配置成功\nMAC: 02005e1a2b3c"));
        assertEquals(1, list.getAdapter().getCount());
        host.until("the countdown's end", 10000, () -> countdown() == null);
        // A successful set-up ends without the failure dialog.
        assertNull(dialogWith(R.id.btn_retry));

        main.findViewById(R.id.config_all_btn).performClick();
        host.pump(200);
        Dialog again = dialogWith(R.id.password_text);
        // The remember box kept the password for the next set-up.
        assertEquals("secret12", text(again.getWindow().getDecorView(), R.id.password_text));
        assertTrue(((CheckBox) again.findViewById(R.id.remember_check)).isChecked());
    }

    /** The config bytes the speaker reads: total, mode 9, ssid, password, then CRC-8 (poly 7). */
    private static byte[] configBytes(String ssid, String pass) {
        byte[] name = ssid.getBytes(StandardCharsets.UTF_8);
        byte[] key = pass.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first byte counts name and password plus 4; for "home" and "secret12" that is 16.
        out.write(name.length + key.length + 4);
        out.write(9);
        out.write(name.length);
        out.write(name, 0, name.length);
        out.write(key.length);
        out.write(key, 0, key.length);
        int crc = 0;
        // CRC-8 over every byte before it: XOR the byte in, then shift eight times, XORing 0x07
        // whenever the top bit was set, and keep 8 bits.
        for (byte b : out.toByteArray()) {
            crc ^= b & 0xFF;
            for (int k = 0; k < 8; k++) {
                crc = ((crc & 0x80) != 0 ? crc << 1 ^ 0x07 : crc << 1) & 0xFF;
            }
        }
        out.write(crc);
        return out.toByteArray();
    }

    /** Job 2 when nothing comes back: an empty name is refused, then the failure dialog's Retry. */
    @Test
    public void oneKeySetUpFails() throws Exception {
        // Nothing announces, so the set-up can only time out.
        host.speaker.announce = false;
        start();
        cancelCountdown();
        // A short 3000 ms window so the failure dialog comes soon.
        Constants.Threshold.setTotalApplyTime(3000);
        main.findViewById(R.id.config_all_btn).performClick();
        host.pump(200);
        Dialog wifi = dialogWith(R.id.password_text);
        ((TextView) wifi.findViewById(R.id.network_name_text)).setText("");
        wifi.findViewById(R.id.positive).performClick();
        host.pump(200);
        // The empty name is refused before any set-up, and the Wi-Fi dialog stays open.
        assertEquals("Wi-Fi名称不能为空", alert());
        assertTrue(wifi.isShowing());
        ((TextView) wifi.findViewById(R.id.network_name_text)).setText("home");
        wifi.findViewById(R.id.positive).performClick();
        host.until("the countdown", 5000, () -> countdown() != null);

        // The failure dialog appears only after the set-up window runs out.
        host.until("the failure dialog", 10000, () -> dialogWith(R.id.btn_retry) != null);
        Dialog failed = dialogWith(R.id.btn_retry);
        assertTrue(failed instanceof ConfigFailedDialog);
        assertTrue(failed.findViewById(R.id.tv_config_failed).isShown());
        // This dialog hides the guide button that the help dialog offers.
        assertFalse(failed.findViewById(R.id.btn_guide).isShown());
        // Retry closes the failure dialog and reopens the Wi-Fi dialog for a new attempt.
        failed.findViewById(R.id.btn_retry).performClick();
        host.pump(200);
        assertFalse(failed.isShowing());
        assertTrue(dialogWith(R.id.password_text).isShowing());
    }

    /** Job 3: the help dialog opens network help, video help, the guide, and checks for an update. */
    @Test
    public void help() throws Exception {
        start();
        cancelCountdown();
        // The first three buttons each open a screen whose text holds its title; the fourth,
        // update, opens nothing.
        String[] titles = {"配网帮助", "配网指导", "下一步"};
        int[] buttons = {R.id.btn_help, R.id.btn_video_direction, R.id.btn_guide, R.id.btn_update};
        Class<?>[] screens = {HelperNetworkingActivity.class, HelperVideoActivity.class, GuideActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(R.id.help).performClick();
            host.pump(100);
            Dialog help = dialogWith(R.id.btn_help);
            // The help dialog hides Retry.
            assertFalse(help.findViewById(R.id.btn_retry).isShown());
            help.findViewById(buttons[i]).performClick();
            host.pump(100);
            if (i < screens.length) {
                Activity screen = host.next(main);
                assertEquals(screens[i], screen.getClass());
                StringBuilder texts = new StringBuilder();
                // Collects every text in the screen so its title can be found anywhere in the
                // layout.
                Start.collectTexts(screen.getWindow().getDecorView(), texts);
                assertTrue(texts.toString(), texts.toString().contains(titles[i]));
                // Closed here so the next round opens a fresh help dialog.
                help.dismiss();
            } else {
                // The update button closes the help dialog and starts no activity.
                assertFalse(help.isShowing());
                assertNull(shadowOf(main).getNextStartedActivity());
            }
        }
    }

    /**
     * Job 4: direct mode asks for the location service, then lists the access points the phone
     * sees, the one it is on marked connected; with the service still off, confirming closes.
     */
    @Test
    public void directMode() throws Exception {
        start();
        host.until("the speaker in the list", 10000, () -> list.getAdapter().getCount() == 1);
        cancelCountdown();
        // With location off, direct mode only asks for the location service.
        Settings.Secure.putInt(main.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
        main.findViewById(R.id.direct_config_btn).performClick();
        host.pump(100);
        assertEquals("搜索设备需要打开手机的定位服务，请在系统设置中开启定位", alert());

        WifiManager wifi = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Two access points: the speaker's own and "home", the network the phone is on.
        shadowOf(wifi).setScanResults(Arrays.asList(ap("OMNI02005e1a2b3c", "02:00:5e:1a:2b:3c"),
                ap("home", "02:00:00:00:00:01")));
        Settings.Secure.putInt(main.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Both access points are listed once the location service is on.
        host.until("the access points", 10000, () -> list.getAdapter().getCount() == 2);
        assertFalse(row(0).findViewById(R.id.is_connect_text).getVisibility() == View.VISIBLE);
        // Only the second row, "home", is marked connected.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.is_connect_text).getVisibility());
        assertEquals("已连接", text(row(1), R.id.is_connect_text));
        // Cleared so later scans list nothing.
        shadowOf(wifi).setScanResults(Arrays.<ScanResult>asList());

        // The Wi-Fi dialog still opens in direct mode; its negative button closes it.
        main.findViewById(R.id.config_all_btn).performClick();
        host.pump(100);
        Dialog wifiDialog = dialogWith(R.id.password_text);
        assertNotNull(wifiDialog);
        wifiDialog.findViewById(R.id.negative).performClick();

        Settings.Secure.putInt(main.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
        main.findViewById(R.id.direct_config_btn).performClick();
        host.pump(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        host.pump(100);
        // With location still off, confirming the prompt closes the screen.
        assertTrue(main.isFinishing());
    }

    private static ScanResult ap(String ssid, String bssid) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        // A fixed WPA2 capability string is given to each access point.
        r.capabilities = "[WPA2-PSK-CCMP][ESS]";
        return r;
    }
}
