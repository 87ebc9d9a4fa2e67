package org.cocos2dx.javascript;

import android.view.WindowManager;

public final class DisplayModeUtil {
  /**
   * Only sets the field; the window uses it once these params are applied.
   */
  public static void setPreferredDisplayMode(WindowManager.LayoutParams params, int displayModeId) {
    params.preferredDisplayModeId = displayModeId;
  }
}
