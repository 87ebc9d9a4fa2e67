package org.cocos2dx.javascript;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.KITKAT)
class KitKatImmersiveHelper extends LegacyImmersiveHelper {
  KitKatImmersiveHelper(Activity activity, int level, int flags, SystemUiHelper.OnVisibilityChangeListener onVisibilityChangeListener) {
    super(activity, level, flags, onVisibilityChangeListener);
  }

  @Override
  protected int getHideFlags() {
    int hideFlags = super.getHideFlags();
    // Only level 3 adds a bit, and which one depends on whether bit 2 is set in flags.
    return this.level == 3 ? hideFlags | ((this.flags & 2) != 0 ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_IMMERSIVE) : hideFlags;
  }
}
