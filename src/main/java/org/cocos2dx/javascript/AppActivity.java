package org.cocos2dx.javascript;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * The start of the program. Results for the game script go through callJsFunction_fromOutside.
 */
public class AppActivity extends Cocos2dxActivity {

    /**
     * Hands a line of script to the engine's script runtime.
     */
    public static void callJsFunction_fromOutside(String js) {
        Cocos2dxJavascriptJavaBridge.evalString(js);
    }
}
