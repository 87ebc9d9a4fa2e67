/*
 * Checks that the manifest's launcher intent names AppActivity and that a full lifecycle runs on
 * it, and that DisplayModeUtil writes the mode id into the params it is given.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.view.WindowManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void launcherIntentStartsAppActivityThroughItsLifecycle() {
        Intent intent = Launch.launcherIntent();
        assertEquals(AppActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
        // onCreate leaves the running activity as the engine's context.
        assertSame(controller.get(), Cocos2dxActivity.getContext());
        // Pause and destroy also reach the ad manager's onPause and the billing manager's destroy.
        controller.pause().stop().destroy();
    }

    @Test
    public void displayModeIsSetOnTheGivenParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        DisplayModeUtil.setPreferredDisplayMode(params, 2);
        assertEquals(2, params.preferredDisplayModeId);
    }
}
