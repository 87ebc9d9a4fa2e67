package org.cocos2dx.javascript;

import android.content.Context;
import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app from its manifest's launcher intent, as Android does, and reads the script lines
 * that the engine's stand-in was given.
 */
public final class Launch {
    public static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    public static ActivityController<AppActivity> start() {
        return Robolectric.buildActivity(AppActivity.class, launcherIntent()).setup();
    }

    /** The script lines given since the last call, in order. */
    public static List<String> takeScriptLines() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
            lines.add(item.msg);
        }
        ShadowLog.clear();
        return lines;
    }
}
