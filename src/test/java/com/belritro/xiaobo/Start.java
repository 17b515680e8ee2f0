/*
 * Starts the app the way a launcher would. It asks the package manager for the activity answering
 * MAIN with the LAUNCHER category in this package, then builds it through Robolectric's lifecycle
 * up to resumed. It then drains the main looper so that work posted during start-up has run. Other
 * tests share launch(). run() prints every visible, non-empty text of the started screen in tree
 * order, one per line, for a person to read.
 */
package com.belritro.xiaobo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The app's start in its host: Robolectric runs MyApplication, then the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static Activity launch() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // Only the first match is used; with no launcher activity in the package, get(0) throws.
        String name = found.get(0).activityInfo.name;
        // The class name is set on the same intent, so the activity receives the launcher action
        // and category.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                main.setClassName(main.getPackage(), name)).setup().get();
        // setup() runs create through resume; idling then runs whatever those callbacks posted to
        // the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void collectTexts(View view, StringBuilder out) {
        // isShown also checks every parent, so a hidden view's whole subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        // A TextView's own text comes before its children's, and a ViewGroup that is also a
        // TextView gets both.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void run() throws Exception {
        Activity activity = launch();
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("== " + activity.getClass().getName() + " ==\n" + texts);
    }
}
