package org.cocos2dx.javascript;

import android.annotation.TargetApi;
import android.app.Activity;

@TargetApi(19)
class KitKatImmersiveHelper extends LegacyImmersiveHelper {
  KitKatImmersiveHelper(Activity activity, int level, int flags, SystemUiHelper.OnVisibilityChangeListener onVisibilityChangeListener) {
    super(activity, level, flags, onVisibilityChangeListener);
  }

  @Override
  protected int getHideFlags() {
    int hideFlags = super.getHideFlags();
    // Only level 3 adds a bit, and which one depends on whether bit 2 is set in flags.
    return this.level == 3 ? hideFlags | ((this.flags & 2) != 0 ? 4096 : 2048) : hideFlags;
  }
}
