/*
 * Walks the drawer's update, release-note, about, contact, FAQ and feedback screens, plus the
 * phone-info upload done at connect. It checks what each screen shows or toasts while the
 * VendorApi object serves, fails or refuses. setUp makes a new Host and starts the api, and
 * tearDown stops the api before closing the host. open() connects only on first use, so a test can
 * set api state first or connect by itself. Between clicks the tests change api.data, errorCode
 * and refuseFeedback to choose each branch. They read the results through prompt(), toast() and
 * the api's kept feedback.
 */
package com.belritro.xiaobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belritro.xiaobo.ui.main.activity.PrimaryActivity;
import com.belritro.xiaobo.util.PreferenceStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import standin.VendorApi;

/** Updates, info and support (jobs 37 to 43) from the drawer, against the vendor API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    private Host host;
    /**
     * A single api object lives through stop and start, so its data and kept feedback survive a
     * restart inside one test.
     */
    private final VendorApi api = new VendorApi();
    private PrimaryActivity primary;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        api.start();
    }

    @After
    public void tearDown() {
        api.stop();
        host.close();
    }

    private <T extends Activity> T open(int drawerItem) throws Exception {
        if (primary == null) {
            // Later calls reuse the same primary, so two opens in one test stay on the same
            // connection.
            primary = host.connect();
        }
        ((NavigationView) primary.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(drawerItem).performClick();
        return host.next(primary);
    }

    private static String prompt() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns empty text when there is no dialog or it was dismissed, so polling keeps waiting
        // and assertEquals("", prompt()) shows that no prompt is up.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.tv_ask_content)).getText().toString() : "";
    }

    private void toast(String text) {
        // Only the latest toast is compared, so a matching toast that was already replaced by
        // another does not count.
        host.until("the toast " + text, 10000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Job 37: the server offers newer firmware; "update now" sends the server's answer to the speaker. */
    @Test
    public void firmwareUpdateGoesToTheSpeaker() throws Exception {
        Activity update = open(R.id.nav_check_update);
        update.findViewById(R.id.layoutUpdateFirmware).performClick();
        // The offer prompt means the server's sversion is newer than the speaker's firmware; the
        // update flag is shown with it.
        host.until("the firmware offer", 10000, () -> prompt().equals(update.getString(R.string.update_have_firmware)));
        assertEquals(View.VISIBLE, update.findViewById(R.id.img_update_firmware_flags).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ask_confirm).performClick();
        // Confirming passes the server's answer on to the speaker, which records it in upgrade.
        host.until("the upgrade at the speaker", 5000, () -> host.speaker.upgrade != null);
        JSONObject sent = new JSONObject(host.speaker.upgrade);
        // cversion carries the speaker's current 3.1 and sversion the server's 3.2, and upfilepath
        // is copied unchanged from api.data.
        assertEquals("3.1", sent.getString("cversion"));
        assertEquals("3.2", sent.getString("sversion"));
        assertEquals(api.data.getJSONObject("firmware").getString("upfilepath"), sent.getString("upfilepath"));
    }

    /** Job 37's other answers: up to date, newer dotted versions, nothing on offer, a server error code, no server, no device identity. */
    @Test
    public void firmwareCheckOtherwise() throws Exception {
        Activity update = open(R.id.nav_check_update);
        View row = update.findViewById(R.id.layoutUpdateFirmware);
        // A server version equal to the speaker's 3.1 gives the no-update prompt.
        api.data.getJSONObject("firmware").put("sversion", "3.1");
        row.performClick();
        host.until("up to date", 10000, () -> prompt().equals(update.getString(R.string.update_no_firmware)));
        ShadowDialog.getLatestDialog().dismiss();
        // Versions compare part by part: 3.10 and 3.1.1 are newer than 3.1.
        for (String offer : new String[]{"3.10", "3.1.1"}) {
            api.data.getJSONObject("firmware").put("sversion", offer);
            host.pump(600);
            row.performClick();
            host.until("the offer of " + offer, 10000, () -> prompt().equals(update.getString(R.string.update_have_firmware)));
            ShadowDialog.getLatestDialog().dismiss();
        }
        // No firmware on offer: the server's result is null, and the device is up to date.
        api.data.remove("firmware");
        host.pump(600);
        row.performClick();
        host.until("nothing on offer", 10000, () -> prompt().equals(update.getString(R.string.update_no_firmware)));
        ShadowDialog.getLatestDialog().dismiss();

        // A non-zero errorCode makes the server answer with errorMsg, which the app toasts as it
        // is.
        api.errorCode = 3;
        host.pump(600);
        row.performClick();
        toast(api.errorMsg);
        // With the server stopped the request itself fails: the app shows its own network toast,
        // no prompt, and the flag stays hidden.
        api.stop();
        host.pump(600);
        row.performClick();
        toast("网络不给力，请稍后再试");
        assertEquals("", prompt());
        assertEquals(View.GONE, update.findViewById(R.id.img_update_firmware_flags).getVisibility());

        // Without the stored device_imei the app cannot ask the server and shows the info-failure
        // prompt instead.
        PreferenceStore.removePreference("device_imei");
        host.pump(600);
        row.performClick();
        host.until("no device info", 5000, () -> prompt().equals(update.getString(R.string.update_info_failure)));
    }

    /** Job 38: the upgrade service knows no newer app: the no-update prompt, no flag. */
    @Test
    public void appUpdateNone() throws Exception {
        Activity update = open(R.id.nav_check_update);
        // The app-update flag is hidden before any check, and no update found keeps it that way.
        assertEquals(View.GONE, update.findViewById(R.id.img_update_app_flags).getVisibility());
        update.findViewById(R.id.layoutCheckAppUpgrade).performClick();
        host.until("no app update", 5000, () -> prompt().equals(update.getString(R.string.update_no_app)));
    }

    /** Job 39: the release notes from the server, one note a line; a server error shows the no-network view. */
    @Test
    public void releaseNotes() throws Exception {
        Activity log = open(R.id.tv_update_log);
        host.until("the notes", 10000, () -> log.findViewById(R.id.view_update_log).isShown());
        // The versions and notes come from api.data; the notes are joined one to a line.
        assertEquals("3.2", text(log, R.id.tv_device_version));
        assertEquals("1. 闹钟可按星期重复\n2. 睡眠音乐到时自动停止", text(log, R.id.tv_device_update_log));
        assertEquals("1.0", text(log, R.id.tv_app_version));
        assertEquals("1. 新增备忘录\n2. 修复音量条跳动", text(log, R.id.tv_app_update_log));

        // Set before opening a second log screen, so its first load fails.
        api.errorCode = 500;
        Activity failed = open(R.id.tv_update_log);
        host.until("the no-network view", 10000, () -> failed.findViewById(R.id.no_network).isShown());
        assertTrue(!failed.findViewById(R.id.view_update_log).isShown());
    }

    /** Job 40: about shows what the connection stored: app version, imei, mac, firmware and address. */
    @Test
    public void about() throws Exception {
        Activity about = open(R.id.nav_about_solike);
        assertEquals("1.0", text(about, R.id.tv_application_version));
        assertEquals("1000000100000001", text(about, R.id.tv_device_imei));
        // Both sides are upper-cased, so the MAC is compared regardless of letter case.
        assertEquals(host.speaker.mac.toUpperCase(), text(about, R.id.tv_mac_address).toUpperCase());
        assertEquals("3.1", text(about, R.id.tv_device_version));
        assertEquals("127.0.0.1", text(about, R.id.tv_connected_address));
    }

    /** Job 41: the phone number dials; without CALL_PHONE the request, an interrupted answer, a refusal's dialog, then 允许. */
    @Test
    public void callCustomerService() throws Exception {
        Activity about = open(R.id.nav_about_solike);
        about.findViewById(R.id.img_contact_us).performClick();
        Activity contact = host.next(about);
        // Denied before the click, so the screen must ask for CALL_PHONE with request code 1
        // instead of dialling.
        shadowOf(host.app).denyPermissions(Manifest.permission.CALL_PHONE);
        contact.findViewById(R.id.tv_company_phone).performClick();
        assertEquals(1, shadowOf(contact).getLastRequestedPermission().requestCode);
        // Drains any activity started so far, so the later getNextStartedActivity sees only the
        // call.
        shadowOf(contact).getNextStartedActivity();
        // An interrupted request answers with empty arrays: nothing happens.
        contact.onRequestPermissionsResult(1, new String[0], new int[0]);
        contact.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(refused).getMessage().toString().contains("拨号"));
        // Granted before the dialog's positive button, so that its retry can place the call.
        shadowOf(host.app).grantPermissions(Manifest.permission.CALL_PHONE);
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(100);
        Intent call = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4001234567", call.getDataString());
    }

    /** Job 42: a question shows its answer, and hides it again. */
    @Test
    public void faq() throws Exception {
        Activity faq = open(R.id.nav_faq);
        View answer = faq.findViewById(R.id.item_a_3);
        assertEquals(View.GONE, answer.getVisibility());
        faq.findViewById(R.id.item_q_3).performClick();
        // The same question toggles its answer: one click shows it, a second hides it.
        assertEquals(View.VISIBLE, answer.getVisibility());
        faq.findViewById(R.id.item_q_3).performClick();
        assertEquals(View.GONE, answer.getVisibility());
    }

    /** Job 43: the checks (empty, under 20, the 400 counter), then no network, a refusal, and the feedback kept. */
    @Test
    public void feedback() throws Exception {
        Activity feedback = open(R.id.nav_feedback);
        EditText content = feedback.findViewById(R.id.ed_feedback_content);
        TextView counter = feedback.findViewById(R.id.edit_number);
        View submit = feedback.findViewById(R.id.btn_submit);
        submit.performClick();
        toast("反馈内容不能为空哦！");
        content.setText("音量太小");
        submit.performClick();
        toast("反馈内容不能少于20个字哦！");
        // The counter shows what is left of 400: the four-character text leaves 396.
        assertEquals("396", counter.getText().toString());
        content.setText(new String(new char[400]).replace('\0', '好'));
        content.setSelection(400);
        // Inserting past the 400th character leaves the length at 400, the counter at 0 and the
        // counter red.
        content.getText().insert(400, "!");
        assertEquals(400, content.length());
        assertEquals("0", counter.getText().toString());
        assertEquals(Color.RED, counter.getCurrentTextColor());

        // Long enough to pass the 20-character check, so each submit below reaches the server.
        String words = "希望闹钟可以设置多个不同的铃声，早上起床的时候更有新鲜感";
        content.setText(words);
        // Each submit meets a different server state in turn: stopped gives the network toast,
        // refuseFeedback the server-error toast, and a normal server the thanks and a finished
        // screen.
        api.stop();
        submit.performClick();
        toast("反馈失败，请检查网络情况！");
        api.start();
        api.refuseFeedback = true;
        submit.performClick();
        toast("服务器异常！");
        api.refuseFeedback = false;
        submit.performClick();
        toast("感谢您的反馈，我们将会努力改进！");
        assertTrue(feedback.isFinishing());
        // The last entry is taken because the connect-time upload may also be kept in the same
        // list.
        Map<String, String> kept = api.feedback.get(api.feedback.size() - 1);
        assertEquals(words, kept.get("feedbackcontent"));
        assertEquals("1000000100000001", kept.get("feedbackimei"));
    }

    /** Job 5's upload of the phone's details: retried while the server fails, then kept once and no more. */
    @Test
    public void connectUploadsPhoneInfoUntilAccepted() throws Exception {
        // With errorCode 500 the connect-time upload fails and toasts errorMsg.
        api.errorCode = 500;
        host.connect();
        toast(api.errorMsg);
        api.errorCode = 0;
        // Ten seconds of looper time lets the retry run against the now-working server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        host.until("the upload kept", 5000, () -> api.feedback.size() == 1);
        assertEquals("自动上传", api.feedback.get(0).get("feedbackcontent"));
        // Another 11 seconds plus a pump shows that no further upload follows once one is kept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        host.pump(1000);
        assertEquals(1, api.feedback.size());
    }
}
