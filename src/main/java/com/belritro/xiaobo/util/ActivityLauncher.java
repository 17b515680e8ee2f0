/*
 * Starts the app's screens: each static method builds an explicit Intent naming one activity class
 * and passes it to startActivity on the supplied Context or Activity, returning as soon as the
 * launch is requested. The methods share no state and need no call order, and only openUpdate
 * attaches data, an int extra. The radio-list launchers take an Activity, and the rest take any
 * Context.
 */
package com.belritro.xiaobo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.belritro.xiaobo.ui.helper.activity.HelperNetworkingActivity;
import com.belritro.xiaobo.ui.helper.activity.HelperVideoActivity;
import com.belritro.xiaobo.ui.main.activity.MainActivity;
import com.belritro.xiaobo.ui.start.activity.GuideActivity;
import com.belritro.xiaobo.ui.update.UpdateActivity;
import com.belritro.xiaobo.ui.update.UpdateLogActivity;
import com.belritro.xiaobo.ui.ximalaya.activity.XMRadioCountryActivity;
import com.belritro.xiaobo.ui.ximalaya.activity.XMRadioLocalActivity;
import com.belritro.xiaobo.ui.ximalaya.activity.XMRadioNetworkActivity;
import com.belritro.xiaobo.ui.ximalaya.activity.XMRadioProvincesActivity;

/**
 * Launch Activity
 */

public class ActivityLauncher {
    // Launch main activity
    public static void openMain(Context context) {
        // No FLAG_ACTIVITY_NEW_TASK is set here or in the other Context-based launchers, so
        // callers should pass a Context that can start activities without that flag, normally an
        // Activity.
        context.startActivity(new Intent(context, MainActivity.class));
    }

    // 打开介绍页
    public static void openGuide(Context context) {
        context.startActivity(new Intent(context, GuideActivity.class));
    }

    // Launch Update activity
    public static void openUpdate(Context context, int flag) {
        Intent intent = new Intent(context, UpdateActivity.class);
        // The value travels under the extra key "flag", and the receiving screen must read that
        // exact key to see it.
        intent.putExtra("flag", flag);
        context.startActivity(intent);
    }

    // Launch HelperNetworkingActivity
    public static void openNetworkingHelper(Context context) {
        context.startActivity(new Intent(context, HelperNetworkingActivity.class));
    }

    // Launch HelperVideoActivity
    public static void openVideoHelper(Context context) {
        context.startActivity(new Intent(context, HelperVideoActivity.class));
    }

    // Launch XMRadioLocalActivity
    public static void openLocalRadio(Activity activity) {
        activity.startActivity(new Intent(activity, XMRadioLocalActivity.class));
    }

    // Launch XMRadioCountryActivity
    public static void openCountryRadio(Activity activity) {
        activity.startActivity(new Intent(activity, XMRadioCountryActivity.class));
    }

    // Launch XMRadioProvincesActivity
    public static void openProvincesRadio(Activity activity) {
        activity.startActivity(new Intent(activity, XMRadioProvincesActivity.class));
    }

    // Launch XMRadioNetworkActivity
    public static void openNetworkRadio(Activity activity) {
        activity.startActivity(new Intent(activity, XMRadioNetworkActivity.class));
    }

    // 更新日志
    public static void openUpdateLog(Context context) {
        context.startActivity(new Intent(context, UpdateLogActivity.class));
    }
}
