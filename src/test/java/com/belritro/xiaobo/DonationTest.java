/*
 * Walks the donation path under Robolectric: from a track row's pay button to the amount grid, the
 * pay screen, an order fetched from a local PayServer, and the result dialog that
 * WXPayEntryActivity shows for WeChat's answer. WXAPIFactory's test answer decides whether WeChat
 * counts as installed and which result code it returns; PayServer records the orders and raw
 * requests it gets, and can leave out a field. The answer helper ties these together: one pay
 * click must add exactly one order and start an intent that, once resolved, opens the result
 * dialog.
 */
package com.belritro.xiaobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belritro.xiaobo.ui.main.activity.PrimaryActivity;
import com.belritro.xiaobo.ui.wxapi.PayActivity;
import com.belritro.xiaobo.ui.wxapi.WXPayEntryActivity;
import com.belritro.xiaobo.widget.dialog.AskDialog;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.PayServer;

/** The donation (job 20): a track row's pay view, the amounts, the order from the pay server, WeChat's answer. */
@RunWith(RobolectricTestRunner.class)
public class DonationTest {
    private Host host;
    /**
     * Started before each test and stopped after, so orders and requests are counted per test.
     */
    private final PayServer payServer = new PayServer();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        payServer.start();
    }

    @After
    public void tearDown() {
        // The answer is static, so it is reset to its default here; otherwise one test's answer
        // would reach the next.
        WXAPIFactory.setAnswerForTest(false, -2);
        payServer.stop();
        host.close();
    }

    /** From the start as a type "0002" device: no amount toasts; WeChat missing asks; the order carries the amount; a cancelled pay shows its result. */
    @Test
    public void donateFromATrackRow() throws Exception {
        // Type "0002" routes the online button to the buddhism screen, not the categories.
        host.speaker.deviceType = "0002";
        PrimaryActivity primary = host.connect();
        primary.findViewById(R.id.button_online_music).performClick();
        Activity buddhism = host.next(primary);
        buddhism.findViewById(R.id.view_buddhism_ask).performClick();
        Activity albums = host.next(buddhism);
        ListView albumList = albums.findViewById(R.id.listView);
        host.until("the album", 10000, () -> albumList.getCount() == 1);
        albumList.performItemClick(null, 0, 0);
        Activity tracks = host.next(albums);
        ListView trackList = ((PullToRefreshListView) tracks.findViewById(R.id.listView)).getRefreshableView();
        // Three rows, one being the header.
        host.until("the track", 10000, () -> trackList.getCount() == 3);
        // The row's view is built straight from the adapter, so its pay button is reached whether
        // or not the list has laid it out.
        trackList.getAdapter().getView(1, null, trackList).findViewById(R.id.tv_wx_pay).performClick();

        Activity cart = host.next(tracks);
        cart.findViewById(R.id.btn_settle_accounts).performClick();
        // Settling before picking an amount only shows a toast and opens nothing.
        assertEquals("还没有选择金额", ShadowToast.getTextOfLatestToast());
        GridView amounts = cart.findViewById(R.id.list_pay_fen);
        assertEquals(9, amounts.getCount());
        amounts.performItemClick(null, 2, 2);
        host.pump(100);
        // The grid's third amount shows a total of 5; the pump lets the label update.
        assertEquals("5", ((TextView) cart.findViewById(R.id.tv_total_fee)).getText().toString());
        cart.findViewById(R.id.btn_settle_accounts).performClick();
        PayActivity pay = host.next(cart);
        assertEquals("5", ((TextView) pay.findViewById(R.id.tv_order_money)).getText().toString());

        pay.findViewById(R.id.btn_pay).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof AskDialog && ask.isShowing());
        assertEquals(pay.getString(R.string.not_installed_wx),
                ((TextView) ask.findViewById(R.id.tv_ask_content)).getText().toString());
        // With WeChat counted as not installed, the pay click only asks and no order reaches the
        // server.
        assertTrue(payServer.orders.isEmpty());

        WXAPIFactory.setAnswerForTest(true, -2);
        assertEquals(pay.getString(R.string.pay_err_code_cancel) + " -2", answer(pay));
        // The order asks for the amount picked.
        assertTrue(payServer.requests.get(0), payServer.requests.get(0).matches("total_fee=5&?"));
    }

    /** An order missing a field is not sent to WeChat; each answer code WeChat gives maps to its text. */
    @Test
    public void ordersAndAnswers() throws Exception {
        // Built straight from an intent carrying total_fee, bypassing the screens before it.
        PayActivity pay = Robolectric.buildActivity(PayActivity.class,
                new Intent().putExtra("total_fee", "3")).setup().get();
        WXAPIFactory.setAnswerForTest(true, 0);
        // An order with no sign field makes the pay screen toast a failure and start nothing.
        payServer.omit = "sign";
        pay.findViewById(R.id.btn_pay).performClick();
        host.until("the failure toast", 10000, () -> "调起支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(pay).getNextStartedActivity());

        payServer.omit = null;
        // Each pair holds a WeChat code and its expected string; -1, -3 and -5 all give the
        // unknown text.
        int[][] answers = {{0, R.string.pay_err_code_succeed}, {-1, R.string.pay_err_code_unknown},
                {-2, R.string.pay_err_code_cancel}, {-3, R.string.pay_err_code_unknown},
                {-4, R.string.pay_err_code_deny}, {-5, R.string.pay_err_code_unknown}};
        for (int[] answer : answers) {
            WXAPIFactory.setAnswerForTest(true, answer[0]);
            assertEquals(pay.getString(answer[1]) + " " + answer[0], answer(pay));
        }
    }

    /** Pays and returns the message of the result dialog that WeChat's answer opens. */
    private String answer(PayActivity pay) throws Exception {
        // Records the order count first, so the assert below proves this click added exactly one
        // order.
        int orders = payServer.orders.size();
        pay.findViewById(R.id.btn_pay).performClick();
        host.until("WeChat's answer", 10000, () -> shadowOf(pay).peekNextStartedActivity() != null);
        assertEquals(orders + 1, payServer.orders.size());
        Intent answer = shadowOf(pay).getNextStartedActivity();
        // The started intent must resolve to an activity in the manifest, as a real answer from
        // WeChat would.
        assertNotNull(pay.getPackageManager().resolveActivity(answer, 0));
        Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // Formatting the message resource with an empty argument gives its fixed prefix; the rest,
        // such as the cancel text plus " -2", is what is returned.
        String prefix = pay.getString(R.string.pay_result_callback_msg, "");
        assertTrue(message.startsWith(prefix));
        return message.substring(prefix.length());
    }
}
