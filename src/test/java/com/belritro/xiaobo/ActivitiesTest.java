/*
 * Smoke-tests every activity in the manifest by launching it under Robolectric with one shared set
 * of extras. Failures are collected rather than stopping at the first one. A second test then
 * checks the tab titles of one screen.
 */
package com.belritro.xiaobo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.belritro.xiaobo.model.AlarmConfig;
import com.belritro.xiaobo.model.AlarmSchedule;
import com.belritro.xiaobo.ui.ximalaya.activity.TestActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

    /** Every activity of the manifest opens, given the extras its callers put. */
    @Test
    public void everyActivityOpens() throws Exception {
        // Reads the activity list from the app's own package info, so a newly declared activity is
        // covered without editing the test.
        ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("com.belritro.xiaobo", PackageManager.GET_ACTIVITIES).activities;
        AlarmConfig memo = new AlarmConfig();
        memo.setDate("2030-01-02");
        memo.setTime("8:30");
        memo.setEvent("开会");
        memo.setSplitDate("0102");
        Intent extras = new Intent()
                .putExtra("memo", memo).putExtra("alarm", new AlarmSchedule())
                .putExtra("albumIDArray", new String[] {"1001"}).putExtra("album_id", 1001L)
                .putExtra("album_title", "专辑").putExtra("category_id", 2).putExtra("total_fee", "1");
        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : activities) {
            // An activity-alias reports its target here; the alias name is not a class, so
            // Class.forName would fail on it.
            if (info.targetActivity != null) {
                continue;
            }
            try {
                Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
                // new Intent(extras) copies the shared extras, so setting the class name does not
                // change the template used for the next activity.
                Robolectric.buildActivity(type, new Intent(extras).setClassName(info.packageName, info.name)).setup();
            } catch (Throwable t) {
                t.printStackTrace();
                failed.add(info.name + ": " + t);
            }
        }
        // The failure message lists every activity that failed, with its cause, one per line.
        assertEquals(String.join("\n", failed), 0, failed.size());
    }

    /** The search result test screen names each of its four tabs. */
    @Test
    public void testScreenTabTitles() {
        TabLayout tabs = Robolectric.buildActivity(TestActivity.class).setup().get().findViewById(R.id.tabs);
        assertEquals("全部 找专辑 找声音 找主播", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText()
                + " " + tabs.getTabAt(2).getText() + " " + tabs.getTabAt(3).getText());
    }
}
