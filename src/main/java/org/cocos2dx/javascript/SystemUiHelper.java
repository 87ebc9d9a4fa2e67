package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Build;

/**
 * Hides and shows the system UI of an activity. The level runs from 0 (the action bar only) to 3
 * (immersive); bit 2 of flags asks for the sticky immersive mode.
 */
public final class SystemUiHelper {
    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }

    private final BaseImmersiveHelper helper;

    public SystemUiHelper(Activity activity, int level, int flags, OnVisibilityChangeListener onVisibilityChangeListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            helper = new KitKatImmersiveHelper(activity, level, flags, onVisibilityChangeListener);
        } else {
            helper = new LegacyImmersiveHelper(activity, level, flags, onVisibilityChangeListener);
        }
    }

    public void hide() {
        helper.hide();
    }

    public void show() {
        helper.show();
    }
}
