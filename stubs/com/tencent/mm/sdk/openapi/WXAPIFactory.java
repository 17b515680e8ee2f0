// Billing stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi.WXAPIFactory): WeChat is not installed, and a pay is cancelled.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public final class WXAPIFactory {
    private static final String EXTRA_TYPE = "wxapi_command_type";
    private static final String EXTRA_TRANSACTION = "wxapi_transaction";

    private static boolean installed = false;
    private static int payErrCode = -2;

    private WXAPIFactory() {
    }

    /** For tests only: whether WeChat counts as installed, and the errCode its pays then answer with. */
    public static void setAnswerForTest(boolean wxInstalled, int errCode) {
        installed = wxInstalled;
        payErrCode = errCode;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        // appId is ignored in this stub; every Api reads the static installed flag and payErrCode
        // on each call, so setAnswerForTest also changes APIs made before it.
        return new Api(context);
    }

    private static final class Api implements IWXAPI {
        private final Context context;

        Api(Context context) {
            this.context = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return installed;
        }

        @Override
        public boolean isWXAppInstalled() {
            return installed;
        }

        @Override
        public boolean isWXAppSupportAPI() {
            return installed;
        }

        /** Like WeChat, answers a pay by starting the app's .wxapi.WXPayEntryActivity. */
        @Override
        public boolean sendReq(BaseReq req) {
            // Only a pay passes in this stub; any other request gives false, unlike the WeChat
            // SDK, which also hands other request types to WeChat.
            if (!installed || req == null || req.getType() != PayReq.TYPE || !req.checkArgs()) {
                return false;
            }
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(context.getPackageName(),
                    context.getPackageName() + ".wxapi.WXPayEntryActivity"));
            intent.putExtra(EXTRA_TYPE, req.getType());
            intent.putExtra(EXTRA_TRANSACTION, req.transaction);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        }

        /** The result is this stand-in's own answer, whatever the intent carries. */
        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || handler == null || intent.getIntExtra(EXTRA_TYPE, 0) != PayReq.TYPE) {
                return false;
            }
            PayResp resp = new PayResp();
            resp.errCode = payErrCode;
            resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
            handler.onResp(resp);
            return true;
        }
    }
}
