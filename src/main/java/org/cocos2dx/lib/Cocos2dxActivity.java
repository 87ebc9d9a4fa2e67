package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * The program's base activity. It keeps the running activity as the context that the engine's
 * Java side reads, and the flag that tells whether an ad is on screen.
 */
public abstract class Cocos2dxActivity extends Activity {
    /**
     * True while a show request for an ad is pending or the ad is on screen.
     */
    public static boolean ad_on_play = false;
    private static Context sContext = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }
}
