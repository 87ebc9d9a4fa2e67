package org.cocos2dx.javascript;

/**
 * State that the game script sets through static calls.
 */
public class CommonFunc {
    /**
     * 1 once the game script reports that the game is ready.
     */
    static int gameReadyStatus = 0;

    public static void setGameReadyStatus(int status) {
        gameReadyStatus = status;
    }
}
