/*
 * Checks the flags that the immersive helpers put on a launched activity's decor view, the legacy
 * helper's flag values by level, the action bar at level 0, and that the visibility changes the
 * decor view reports reach a listener.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemUiHelperTest {
    @Test
    public void launchAndRegainedFocusLeaveTheStickyImmersiveFlagsOnTheDecorView() {
        AppActivity activity = Launch.start().get();
        View decorView = activity.getWindow().getDecorView();
        // Launch applies this value, and after it is cleared, regaining focus must bring it back
        // because onWindowFocusChanged hides again.
        assertEquals(5894, decorView.getSystemUiVisibility());
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        activity.onWindowFocusChanged(true);
        assertEquals(5894, decorView.getSystemUiVisibility());
    }

    @Test
    public void legacyFlagsAddUpByLevel() {
        AppActivity activity = Launch.start().get();
        // Rows are levels 0 to 2 as {hide, show}. From level 1 up, hide holds bits that show lacks
        // (1284 minus 1280 is 4), and onSystemUiVisibilityChange needs those bits to tell hidden
        // from shown.
        int[][] hideAndShow = {{0, 0}, {1284, 1280}, {1798, 1792}};
        for (int level = 0; level < hideAndShow.length; level++) {
            LegacyImmersiveHelper helper = new LegacyImmersiveHelper(activity, level, 0, null);
            assertEquals("hide, level " + level, hideAndShow[level][0], helper.getHideFlags());
            assertEquals("show, level " + level, hideAndShow[level][1], helper.getShowFlags());
        }
    }

    @Test
    public void levelZeroHidesAndShowsOnlyTheActionBar() {
        AppActivity activity = Launch.start().get();
        View decorView = activity.getWindow().getDecorView();
        // The window's action bar is made on first use; it must not see the launch's immersive flags then.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        ActionBar actionBar = activity.getActionBar();
        LegacyImmersiveHelper helper = new LegacyImmersiveHelper(activity, 0, 0, null);

        helper.hide();
        assertFalse(actionBar.isShowing());
        // Level 0 puts no flags on the decor view; only the action bar hides.
        assertEquals(0, decorView.getSystemUiVisibility());
        helper.show();
        assertTrue(actionBar.isShowing());
    }

    @Test
    public void decorViewVisibilityChangesReachTheListener() {
        AppActivity activity = Launch.start().get();
        List<Boolean> seen = new ArrayList<>();
        // This helper registers itself on the decor view and takes over the listener slot from the
        // activity's own helper.
        SystemUiHelper helper = new SystemUiHelper(activity, 3, 2, seen::add);

        helper.hide();
        activity.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
        // hide reports false; VISIBLE is 0, so no hide-only bit is set and the change reads as
        // shown, which reports true.
        assertEquals(Arrays.asList(false, true), seen);
    }
}
