package org.cocos2dx.javascript;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;

/**
 * Level 0 hides and shows only the action bar. Level 1 and up add system UI bits to the base
 * flags, and level 2 adds one more.
 */
@TargetApi(16)
class LegacyImmersiveHelper extends BaseImmersiveHelper {
  LegacyImmersiveHelper(Activity activity, int level, int flags, SystemUiHelper.OnVisibilityChangeListener onVisibilityChangeListener) {
    super(activity, level, flags, onVisibilityChangeListener);
  }

  @Override
  protected int getHideFlags() {
    int hideFlags = super.getHideFlags();
    int level = this.level;
    // Levels are cumulative: level 2 also gets the level-1 bits.
    if (level >= 1) {
      hideFlags |= 1284;
      if (level >= 2) {
        hideFlags |= 512;
      }
    }
    return hideFlags;
  }

  @Override
  protected int getShowFlags() {
    int showFlags = super.getShowFlags();
    int level = this.level;
    if (level >= 1) {
      showFlags |= 1280;
      if (level >= 2) {
        showFlags |= 512;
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
