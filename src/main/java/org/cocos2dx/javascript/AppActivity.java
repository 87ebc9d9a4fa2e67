package org.cocos2dx.javascript;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * The start of the program. Results for the game script go through callJsFunction_fromOutside.
 */
public class AppActivity extends Cocos2dxActivity {
    private SystemUiHelper systemUiHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Level 3 with the sticky flag: sticky immersive full screen.
        systemUiHelper = new SystemUiHelper(this, 3, 2, null);
        systemUiHelper.hide();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            systemUiHelper.hide();
        }
    }

    /**
     * Hands a line of script to the engine's script runtime.
     */
    public static void callJsFunction_fromOutside(String js) {
        Cocos2dxJavascriptJavaBridge.evalString(js);
    }
}
