/*
 * Keeps one process-wide instance and a few static fields that screens and services read and write
 * directly. On creation it records the application context and then asks the Sophix hot-fix
 * library to look for a patch. The static context is assigned before initHotfix runs, so the
 * listener's Intent can be built from it; code that reads context or getAppContext before onCreate
 * sees null. The upgrade module starts only when initBugly is called, so getUpgradeInfo depends on
 * that call having come first.
 */
package com.belritro.xiaobo.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.belritro.xiaobo.base.activity.ActivityStack;
import com.belritro.xiaobo.model.TimedTask;
import com.belritro.xiaobo.ui.setting.activity.NotifyHotfixActivity;
import com.taobao.sophix.PatchStatus;
import com.taobao.sophix.SophixManager;
import com.taobao.sophix.listener.PatchLoadStatusListener;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;

import org.teleal.cling.android.AndroidUpnpService;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: holds the state the screens and services share, and starts the hot-fix
 * check.
 */
public class MyApplication extends Application {

    /**
     * Assigned in onCreate; null until the framework has created the application.
     */
    private static MyApplication instance;

    /**
     * The application context, set first thing in onCreate.
     */
    public static Context context;

    /**
     * The text of the last UDP packet received; the beacon check reads its length.
     */
    public static String lastPacket = "";

    /**
     * The local audio files published over DLNA.
     */
    public static List<TimedTask> localTracks = new ArrayList<>();

    /**
     * The DLNA item playing now.
     */
    public static TimedTask currentLocalTrack;

    /**
     * The UPnP service once PrimaryActivity is bound to it; null otherwise.
     */
    public static AndroidUpnpService upnpService;

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both statics are set before initHotfix, so the patch listener, which builds its Intent
        // from context, never finds them unset.
        instance = this;
        context = getApplicationContext();
        initHotfix();
    }

    public ActivityStack getActivityHelper() {
        return ActivityStack.getInstance();
    }

    /**
     * Starts the upgrade module, which Beta.checkUpgrade and getUpgradeInfo rely on.
     */
    public void initBugly() {
        Beta.init(getApplicationContext(), false);
    }

    /**
     * The newest app version the upgrade module knows of; null when it knows of none.
     */
    public UpgradeInfo getUpgradeInfo() {
        return Beta.getUpgradeInfo();
    }

    /**
     * Looks for a hot-fix patch. A patch that takes effect only after a restart opens
     * NotifyHotfixActivity, which asks the user to restart.
     */
    private void initHotfix() {
        SophixManager.getInstance().setPatchLoadStatusListener(new PatchLoadStatusListener() {
            @Override
            public void onLoad(int mode, int code, String info, int handlePatchVersion) {
                // Every other status code is ignored here.
                if (code == PatchStatus.CODE_LOAD_RELAUNCH) {
                    Intent intent = new Intent(context, NotifyHotfixActivity.class);
                    // Android requires this flag when an activity is started from outside an
                    // activity, as it is here from the application context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });
        // The listener is registered before this query, so the outcome of the query reaches it.
        SophixManager.getInstance().queryAndLoadNewPatch();
    }
}
