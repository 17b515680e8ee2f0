/*
 * Checks that Robolectric's application is MyApplication and that Start.launch lands on
 * MainActivity with a SearchFragment attached and shown. The fragment is found by its container
 * id, so the test fails if that container holds another fragment type or none.
 */
package com.belritro.xiaobo;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belritro.xiaobo.app.MyApplication;
import com.belritro.xiaobo.ui.main.activity.MainActivity;
import com.belritro.xiaobo.ui.main.fragment.SearchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** MyApplication starts, then the launcher MainActivity shows the search screen. */
    @Test
    public void startShowsTheSearchScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        Activity activity = Start.launch();
        assertTrue(activity instanceof MainActivity);
        MainActivity main = (MainActivity) activity;
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.search_fragment) instanceof SearchFragment);
        // isShown fails if the container or any of its parents is hidden, not only the view
        // itself.
        assertTrue(main.findViewById(R.id.search_fragment).isShown());
    }
}
