/*
 * Shows an order amount handed over by the previous screen and, when pay is tapped, asks the
 * server for signed WeChat payment parameters and passes them to the WeChat app. onCreate reads
 * the amount, registers the WeChat API, binds views and wires listeners. The pay button first
 * checks that WeChat is installed and supports the API, then posts a request built by
 * PayRequestFactory whose listener receives either a complete PayReq or null. The payment outcome
 * arrives later in WXPayEntryActivity, not here, and onDestroy closes any open prompt and asks
 * RequestManager to cancel requests for this activity.
 */
package com.belritro.xiaobo.ui.wxapi;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.orhanobut.logger.Logger;
import com.belritro.xiaobo.R;
import com.belritro.xiaobo.base.activity.BaseActivity;
import com.belritro.xiaobo.model.TrackDetail;
import com.belritro.xiaobo.net.error.ToastErrorListener;
import com.belritro.xiaobo.util.RequestManager;
import com.belritro.xiaobo.widget.dialog.AskDialog;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class PayActivity extends BaseActivity {
    /**
     * Kept so the not-installed prompt is never stacked twice and can be dismissed in onDestroy.
     */
    private AskDialog payDialog;
    private AskDialog loadingDialog;
    private TextView totalFeeText;
    private Button payButton;
    /**
     * Set in registerWxApi during onCreate; isWxPayAvailable and startWxPay both rely on it being
     * set first.
     */
    private IWXAPI wxApi;
    /**
     * Amount text from the starting intent, shown as-is and sent as-is as the request's total_fee
     * parameter.
     */
    private String totalFee;


    /**
     * Reached only with a PayReq whose signing fields are all non-empty; after logging them it
     * hands the request to WeChat, and any exception from logging or sendReq becomes a toast
     * instead of a crash.
     */
    private void startWxPay(PayReq wxResult) {
        Toast.makeText(this, "获取订单中...", Toast.LENGTH_SHORT).show();

        try {
            Logger.d("appId: " + wxResult.appId + "\n" +
                    "partnerId: " + wxResult.partnerId + "\n" +
                    "prepayId: " + wxResult.prepayId + "\n" +
                    "nonceStr: " + wxResult.nonceStr + "\n" +
                    "packageValue: " + wxResult.packageValue + "\n" +
                    "timeStamp: " + wxResult.timeStamp + "\n" +
                    "sign: " + wxResult.sign + "\n" +
                    "extData: " + wxResult.extData);

            Toast.makeText(this, "正常调起支付", Toast.LENGTH_SHORT).show();
            // 调起微信支付
            wxApi.sendReq(wxResult);
        } catch (Exception e) {
            Logger.e("异常：" + e.getMessage());
            Toast.makeText(this, "异常：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void initAll() {
        Bundle bundle = getIntent().getExtras();
        // WXShoppingCartActivity puts the chosen amount under this same total_fee key.
        this.totalFee = bundle.getString("total_fee");
    }

    private void setupViews() {
        // Order matters: the API is registered before any listener can reach isWxPayAvailable, and
        // views are found before showOrder writes into them.
        registerWxApi();
        findViews();
        showOrder();
        setupListeners();
    }


    private void findViews() {
        totalFeeText = (TextView) findViewById(R.id.tv_order_money);
        payButton = (Button) findViewById(R.id.btn_pay);
    }

    private void showOrder() {
        titleBar.setTitle("支付订单");
        totalFeeText.setText(totalFee);
    }


    private void setupListeners() {
        titleBar.setLeftListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 支付
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checked on every tap, so installing WeChat while this screen is open is picked
                // up on the next tap.
                if (isWxPayAvailable()) {
                    requestWxPay();
                } else {
                    showNotInstalledDialog();
                }
            }
        });
    }

    private void requestWxPay() {
        // The success listener gets null when the reply lacked a complete set of payment fields;
        // network and server errors go to ToastErrorListener instead.
        RequestManager.addRequest(PayRequestFactory.createPayRequest(totalFee, new Response.Listener<PayReq>() {
            @Override
            public void onResponse(PayReq wxResult) {
                if (wxResult == null) {
                    Toast.makeText(PayActivity.this, "调起支付失败", Toast.LENGTH_SHORT).show();
                } else {
                    startWxPay(wxResult);
                }
            }
        }, new ToastErrorListener(this)));
    }

    private void registerWxApi() {
        wxApi = WXAPIFactory.createWXAPI(this, null);
        // Registration happens before isWXAppInstalled or sendReq are called on this instance.
        wxApi.registerApp("YOUR_WX_APP_ID");
    }

    private boolean isWxPayAvailable() {
        return wxApi.isWXAppInstalled()
                && wxApi.isWXAppSupportAPI();
    }

    private void showNotInstalledDialog() {
        // A new prompt is built only when none is on screen, so repeated taps do not stack
        // dialogs; a dismissed one is simply replaced.
        if (payDialog == null || !payDialog.isShowing()) {
            AskDialog.Builder builder = new AskDialog.Builder(this);
            builder.setTitle(R.string.warm_prompt);
            builder.setContent(R.string.not_installed_wx);
            payDialog = builder.build();
            payDialog.show();
        }
    }

    private void dismissDialogs() {
        if (payDialog != null) {
            payDialog.dismiss();
            payDialog = null;
        }

        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay);
        initAll();
        setupViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps dialogs from outliving the activity's window.
        dismissDialogs();
        RequestManager.cancelAll(this);
    }

    /**
     * 收到事件时隐藏标题栏右侧图标和播放栏
     */
    @Override
    public void onEventMainThread(TrackDetail e) {
        titleBar.setRightImgVisibility(View.GONE);
        playerBar.setVisibility(View.GONE);
    }
}
