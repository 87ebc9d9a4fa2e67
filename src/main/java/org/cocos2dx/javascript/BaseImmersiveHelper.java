package org.cocos2dx.javascript;

import android.app.Activity;
import android.view.View;

/**
 * Puts the hide or show flags on the window's decor view, and follows the changes of system UI
 * visibility that the decor view reports. Level 0 sets no flags; level 2 and up hide the
 * navigation bar.
 */
abstract class BaseImmersiveHelper implements View.OnSystemUiVisibilityChangeListener {
    protected final Activity activity;
    protected final int level;
    protected final int flags;
    protected final SystemUiHelper.OnVisibilityChangeListener onVisibilityChangeListener;
    private final View decorView;

    BaseImmersiveHelper(Activity activity, int level, int flags, SystemUiHelper.OnVisibilityChangeListener onVisibilityChangeListener) {
        this.activity = activity;
        this.level = level;
        this.flags = flags;
        this.onVisibilityChangeListener = onVisibilityChangeListener;
        this.decorView = activity.getWindow().getDecorView();
        this.decorView.setOnSystemUiVisibilityChangeListener(this);
    }

    protected int getHideFlags() {
        return this.level >= 2 ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : 0;
    }

    protected int getShowFlags() {
        return View.SYSTEM_UI_FLAG_VISIBLE;
    }

    protected abstract void hideUi();

    protected abstract void showUi();

    void hide() {
        this.decorView.setSystemUiVisibility(getHideFlags());
        hideUi();
    }

    void show() {
        this.decorView.setSystemUiVisibility(getShowFlags());
        showUi();
    }

    /**
     * The UI counts as hidden while any flag that only hiding sets is still on.
     */
    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        if ((visibility & getHideFlags() & ~getShowFlags()) != 0) {
            hideUi();
        } else {
            showUi();
        }
    }

    protected void setShowing(boolean showing) {
        if (this.onVisibilityChangeListener != null) {
            this.onVisibilityChangeListener.onVisibilityChange(showing);
        }
    }
}
