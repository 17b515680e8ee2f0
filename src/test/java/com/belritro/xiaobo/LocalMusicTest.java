/*
 * End-to-end tests of the phone's own audio reaching the speaker. From a connected start, the
 * local-music screen lists tracks from a MediaStore content provider and sends the chosen track's
 * URL to the Speaker; the app's HTTP server answers that URL with the file's bytes. A second test
 * checks the media-server list built from the UPnP registry. setUp() builds a fresh Host,
 * registers AudioStore and writes three track files to a temporary folder, and tearDown() closes
 * the Host. The tests wait with host.until and read what the Speaker last received.
 */
package com.belritro.xiaobo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belritro.xiaobo.app.MyApplication;
import com.belritro.xiaobo.ui.main.activity.PrimaryActivity;
import com.belritro.xiaobo.util.PreferenceStore;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.DeviceIdentity;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.model.types.UDN;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The phone's own music on the speaker over DLNA (jobs 21 and 22), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LocalMusicTest {
    /**
     * A fresh folder for each test holds the track files; JUnit deletes it afterwards.
     */
    @Rule
    public final TemporaryFolder disk = new TemporaryFolder();
    private Host host;

    /** The phone's MediaStore audio: one row a file, answering the columns asked for. */
    public static class AudioStore extends ContentProvider {
        /**
         * Static because the framework creates the provider itself. setUp() clears it, since
         * otherwise it would keep the previous test's rows.
         */
        static final List<Map<String, Object>> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns every row whatever the selection or sort order, so any filtering the screen
            // shows is the app's own. A column that track() did not put comes back as null in its
            // cell.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Map<String, Object> row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type for any URI, and the write methods below change nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        AudioStore.rows.clear();
        // Registers AudioStore for authority "media", the authority MediaStore URIs use, so the
        // app's queries reach it.
        Robolectric.setupContentProvider(AudioStore.class, "media");
        // Three tracks of 185000, 10000 and 240000 ms. The test expects two to be listed, so
        // exactly 10000 ms does not count as over 10 s and track 8 is left out.
        track(7, "晨曲", 185000);
        track(8, "提示音", 10000);
        track(9, "夜曲", 240000);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private File track(int id, String title, long ms) throws Exception {
        // Named by id, so track 9 is 9.mp3, the file the test compares with what the server sends.
        File file = disk.newFile(id + ".mp3");
        // A length of 20000 + id and a byte pattern seeded by id make every file different; track
        // 9 is 20009 bytes.
        byte[] bytes = new byte[20000 + id];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 31 + id);
        }
        Files.write(file.toPath(), bytes);
        Map<String, Object> row = new HashMap<>();
        row.put(MediaStore.Audio.Media._ID, id);
        row.put(MediaStore.Audio.Media.TITLE, title);
        row.put(MediaStore.Audio.Media.DATA, file.getPath());
        row.put(MediaStore.Audio.Media.ARTIST, "小明");
        row.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        // SIZE is read from the file after it is written, so it matches what the server must send.
        row.put(MediaStore.Audio.Media.SIZE, file.length());
        row.put(MediaStore.Audio.Media.DURATION, ms);
        row.put(MediaStore.Audio.Media.ALBUM, "早晚");
        AudioStore.rows.add(row);
        return file;
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** A finger's tap at the middle of the view, as the screen delivers it. */
    private void tap(View view) {
        // On a view that has not been laid out, this is (0,0).
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down, well inside a tap; the pump then lets the click's
        // work run.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        host.pump(100);
    }

    private String playing() {
        try {
            // The title of the track the Speaker last got. A JSONException becomes an
            // AssertionError so this can sit inside the lambdas that host.until takes.
            return host.speaker.track().getString("playTrackTitle");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Job 21: the scan at the start (audio over 10 s only), storage refused then allowed, the list; a
     * tapped track plays from its URL, which serves the file; the player's previous, next and queue
     * walk the list, and send nothing past its ends; Wi-Fi off, a toast.
     */
    @Test
    public void localMusicPlaysOnTheSpeaker() throws Exception {
        PrimaryActivity primary = host.connect();
        // Storage is refused before the tap, so the screen must ask for it.
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        primary.findViewById(R.id.button_local_music).performClick();
        // The request must use code 1, the code the result delivered by hand below carries.
        assertEquals(1, shadowOf(primary).getLastRequestedPermission().requestCode);
        // Drops any start the refused tap made, so host.next() later opens only the screen started
        // after the dialog.
        shadowOf(primary).getNextStartedActivity();
        // The denial is delivered by hand, as the system's permission dialog would deliver it.
        primary.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(refused).getMessage().toString().contains("本地音乐"));
        // Granted before the dialog's button is pressed, so the retry that the button starts finds
        // the permission.
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(300);

        Activity local = host.next(primary);
        ListView list = local.findViewById(R.id.list_local_music);
        // Only tracks 7 and 9 are long enough, so the count settles at 2.
        host.until("the two long tracks listed", 5000, () -> list.getAdapter().getCount() == 2);
        // Row 1 is the second listed track, 夜曲, which has id 9.
        list.performItemClick(list.getChildAt(1), 1, 1);
        host.until("夜曲 at the speaker", 5000, () -> "夜曲".equals(playing()));
        String url = host.speaker.track().getString("playUrl");
        // The path ends with the MediaStore _ID, 9, on port 8192 at the loopback Wi-Fi address
        // that Host sets.
        assertEquals("http://127.0.0.1:8192/audio-item-9", url);
        assertArrayEquals(Files.readAllBytes(new File(disk.getRoot(), "9.mp3").toPath()), fetch(url));
        // Track 8 was never listed, so it has no published URL and the server answers 404.
        HttpURLConnection unpublished = (HttpURLConnection) new URL("http://127.0.0.1:8192/audio-item-8").openConnection();
        assertEquals(404, unpublished.getResponseCode());
        ViewGroup bar = local.findViewById(R.id.playerBar);
        // The bar's title changes only after the play reply, so the test waits instead of reading
        // it at once.
        host.until("the player bar", 5000, () -> "夜曲".equals(((TextView) bar.findViewById(R.id.tvMusicName)).getText().toString()));

        tap(bar);
        Activity player = host.next(local);
        TextView title = player.findViewById(R.id.title);
        player.findViewById(R.id.appwidget_previous).performClick();
        // The Speaker and the screen title must agree. From 夜曲, previous goes to 晨曲, the only
        // other listed track.
        host.until("晨曲 playing", 5000, () -> "晨曲".equals(playing()) && "晨曲".equals(title.getText().toString()));
        player.findViewById(R.id.appwidget_next).performClick();
        host.until("夜曲 again", 5000, () -> "夜曲".equals(playing()) && "夜曲".equals(title.getText().toString()));
        player.findViewById(R.id.img_playing_list).performClick();
        // The queue opens in a popup window, so its list is reached through the latest popup's
        // content view.
        PullToRefreshListView queue = shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.list_dlna);
        ListView rows = queue.getRefreshableView();
        // The click is at position 1 of the refreshable view; the check that play_position becomes
        // 0 shows this is the first track.
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        // The default of 1 differs from the expected 0, so an unset preference cannot pass.
        host.until("晨曲 from the queue", 5000, () -> "晨曲".equals(playing()) && PreferenceStore.getPreference("play_position", 1).equals(0));

        // A tap that meets the reply moving to an end of the list, before the button turns off, sends nothing; on old firmware too.
        View previous = player.findViewById(R.id.appwidget_previous), next = player.findViewById(R.id.appwidget_next);
        // Previous and next with no wait between them; the wait below shows the pair ends on the
        // last track, 夜曲, at position 1.
        previous.performClick();
        next.performClick();
        host.until("夜曲 last", 5000, () -> "夜曲".equals(playing()) && PreferenceStore.getPreference("play_position", 0).equals(1));
        // At the end of the list, so this next must send nothing.
        next.performClick();
        // Sets both the Speaker's version and the app's stored version to 30, to repeat the end
        // checks for older firmware.
        host.speaker.swVer = 30;
        PreferenceStore.putPreference("device_version", 30);
        // Still at the end, so this next is ignored again; the previous after it moves to 晨曲.
        next.performClick();
        previous.performClick();
        host.until("晨曲 first", 5000, () -> "晨曲".equals(playing()) && PreferenceStore.getPreference("play_position", 1).equals(0));
        previous.performClick();
        // Gives time for anything that a previous at the start of the list might send; the Speaker
        // must still be on 晨曲.
        host.pump(300);
        assertEquals("晨曲", playing());

        // With Wi-Fi off, the button shows its toast at once, without any pump.
        host.wifi(false);
        primary.findViewById(R.id.button_local_music).performClick();
        assertEquals("Wi-Fi未连接!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Job 22: the media servers the UPnP registry holds are listed (the phone's own, a remote one),
     * other devices not; a tap looks one up.
     */
    @Test
    public void mediaServersListed() throws Exception {
        PrimaryActivity primary = host.connect();
        ListView servers = primary.findViewById(R.id.dlna_deviceList);
        // At first, the only media server in the registry is the phone's own.
        host.until("the phone's server", 5000, () -> servers.getAdapter().getCount() == 1);
        assertEquals("GNaP MediaServer", servers.getAdapter().getItem(0).toString());
        // A remote device typed MediaServer that offers a ContentDirectory service. The
        // MediaRenderer added next must not be listed.
        MyApplication.upnpService.getRegistry().addDevice(new RemoteDevice(new DeviceIdentity(new UDN("nas")),
                new DeviceType("schemas-upnp-org", "MediaServer", 1), new DeviceDetails("客厅的NAS"),
                new Service(new UDAServiceType("ContentDirectory"))));
        MyApplication.upnpService.getRegistry().addDevice(new RemoteDevice(new DeviceIdentity(new UDN("tv")),
                new DeviceType("schemas-upnp-org", "MediaRenderer", 1), new DeviceDetails("电视")));
        // A count of 2, not 3, shows that the renderer was left out.
        host.until("the NAS listed", 5000, () -> servers.getAdapter().getCount() == 2);
        assertEquals("客厅的NAS", servers.getAdapter().getItem(1).toString());
        servers.performItemClick(servers.getChildAt(1), 1, 1);
        host.pump(100);
        // The lookup that a tap starts leaves the list as it was.
        assertEquals(2, servers.getAdapter().getCount());

        // Leaving the speaker's screen lets go of the UPnP service.
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        // Destroyed by hand, so close() later finds this screen already destroyed and skips it.
        android.callActivityOnPause(primary);
        android.callActivityOnStop(primary);
        android.callActivityOnDestroy(primary);
        // Exactly one service connection is released: the binding to the UPnP service that Host
        // answers.
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
    }
}
