package org.cocos2dx.javascript;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Level 0 hides and shows only the action bar. Level 1 and up add system UI bits to the base
 * flags, and level 2 adds one more.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class LegacyImmersiveHelper extends BaseImmersiveHelper {
  LegacyImmersiveHelper(Activity activity, int level, int flags, SystemUiHelper.OnVisibilityChangeListener onVisibilityChangeListener) {
    super(activity, level, flags, onVisibilityChangeListener);
  }

  @Override
  protected int getHideFlags() {
    int hideFlags = super.getHideFlags();
    // Levels are cumulative: level 2 also gets the level-1 bits.
    if (level >= 1) {
      hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
      if (level >= 2) {
        hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
      }
    }
    return hideFlags;
  }

  @Override
  protected int getShowFlags() {
    int showFlags = super.getShowFlags();
    if (level >= 1) {
      showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
      if (level >= 2) {
        showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
      }
    }
    return showFlags;
  }

  @Override
  protected void hideUi() {
    if (this.level == 0) {
      ActionBar actionBar = this.activity.getActionBar();
      if (actionBar != null) {
        actionBar.hide();
      }
    }
    setShowing(false);
  }

  @Override
  protected void showUi() {
    if (this.level == 0) {
      ActionBar actionBar = this.activity.getActionBar();
      if (actionBar != null) {
        actionBar.show();
      }
    }
    setShowing(true);
  }
}
