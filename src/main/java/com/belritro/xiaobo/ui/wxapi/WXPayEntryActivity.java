/*
 * Receives the callback WeChat sends after a payment and shows its outcome in a dialog. WeChat
 * delivers the result as an intent; onCreate and onNewIntent both pass it to handleIntent, which
 * calls back onReq or onResp on this activity. Only pay-type responses produce a dialog, while
 * requests and other response types are only logged.
 */
package com.belritro.xiaobo.ui.wxapi;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.orhanobut.logger.Logger;
import com.belritro.xiaobo.R;
import com.belritro.xiaobo.base.activity.BaseActivity;
import com.belritro.xiaobo.model.TrackDetail;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/***
 * 微信支付
 */
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    /**
     * Created in onCreate and reused by onNewIntent for later deliveries.
     */
    private IWXAPI wxApi;

    private void initAll() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);

        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_PAY_ENTRY_APP_ID");
        wxApi.handleIntent(getIntent(), this);
    }

    /**
     * 收到事件时隐藏标题栏右侧图标和播放栏
     */
    @Override
    public void onEventMainThread(TrackDetail e) {
        titleBar.setRightImgVisibility(View.GONE);
        playerBar.setVisibility(View.GONE);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent keeps getIntent in step with the latest delivery, since this activity can be
        // reused instead of recreated when WeChat calls back again.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    /**
     * 微信发来的请求
     */
    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat are only logged; nothing is shown or answered.
        Logger.e("onPayFinish, transaction = " + req.transaction);
        Logger.e("onPayFinish, openId = " + req.openId);
        Logger.e("onPayFinish, checkArgs = " + req.checkArgs());
        Logger.e("onPayFinish, getType = " + req.getType());
    }

    /**
     * 微信支付结果的返回
     */
    @Override
    public void onResp(BaseResp resp) {
        Logger.e("onPayFinish, errCode = " + resp.errCode);

        // 5：微信支付的返回类型
        if (resp.getType() == 5) {
            String code;
            // Maps the result code to a message: 0 succeeded, -2 cancelled, -4 denied, while -1,
            // -3, -5 and any other value share the unknown text.
            switch (resp.errCode) {
                case 0:
                    code = getString(R.string.pay_err_code_succeed);
                    break;
                case -1:
                    code = getString(R.string.pay_err_code_unknown);
                    break;
                case -2:
                    code = getString(R.string.pay_err_code_cancel);
                    break;
                case -3:
                    code = getString(R.string.pay_err_code_unknown);
                    break;
                case -4:
                    code = getString(R.string.pay_err_code_deny);
                    break;
                case -5:
                default:
                    code = getString(R.string.pay_err_code_unknown);
                    break;
            }

            /**
             * 对话框返回code值
             * 返回0，则是表示支付成功
             */
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_tip);
            // The message carries both the text and the raw code, e.g. errCode -2 gives the cancel
            // text followed by " -2".
            builder.setMessage(getString(R.string.pay_result_callback_msg, code + " " + resp.errCode));
            // No buttons are set and the activity is not finished after showing the dialog.
            builder.show();
        }

        initAll();

    }


}
