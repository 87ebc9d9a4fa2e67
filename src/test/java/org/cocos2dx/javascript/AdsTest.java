/*
 * Drives the ad entry points of a launched AppActivity and checks the exact GameCtr.dataCtr lines
 * sent back. The tests run on the main thread, so each runOnUiThread call runs at once and its
 * direct answers can be asserted without idling. idleFor moves the main looper's clock to release
 * posted and delayed work. Each test starts from a fresh launch with its startup lines discarded.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Plays the game script: calls AppActivity's entry points and reads the lines it is sent back. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Before
    public void launch() {
        Launch.start();
        Launch.takeScriptLines();
    }

    private static void idleFor(long millis) {
        // Runs each main-looper task that falls due within the given time; idleFor(0) runs only
        // those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void initAndWaitUntilReady() {
        AppActivity.adInit();
        // Nothing is expected to be ready 5999 ms after adInit; 6000 is the first point at which
        // it is.
        idleFor(6000);
    }

    private static void assertScript(String... dataCtrCalls) {
        List<String> expected = new ArrayList<>();
        for (String call : dataCtrCalls) {
            expected.add("GameCtr.dataCtr." + call);
        }
        // takeScriptLines clears the log, so each call checks, in order and count, only the lines
        // since the previous one.
        assertEquals(expected, Launch.takeScriptLines());
    }

    @Test
    public void nothingIsReadyBeforeTheSdkOrWithinSixSecondsAfterIt() {
        AppActivity.preloadAd();
        assertScript("setAdNotReady()");

        AppActivity.adInit();
        idleFor(5999);
        AppActivity.preloadAd();
        AppActivity.showAd("reward");
        AppActivity.showBigPicAd("{}");
        AppActivity.updateAdStatus();
        assertEquals(0, AppActivity.getRewardReadyState());
        assertScript("setAdNotReady()", "setAdNotReady()", "setAdHidden()", "setAdHiddenBigPic(\"not_ready\")");
    }

    @Test
    public void consentClearsDoNotSellAndRefusalSetsIt() {
        AppActivity.setAdConsent(true);
        assertTrue(AppLovinPrivacySettings.hasUserConsent(RuntimeEnvironment.getApplication()));
        assertFalse(AppLovinPrivacySettings.isDoNotSell(RuntimeEnvironment.getApplication()));
        AppActivity.setAdConsent(false);
        assertFalse(AppLovinPrivacySettings.hasUserConsent(RuntimeEnvironment.getApplication()));
        assertTrue(AppLovinPrivacySettings.isDoNotSell(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void rewardedAdLoadsPlaysAndLoadsAgain() {
        initAndWaitUntilReady();
        AppActivity.preloadAd();
        assertScript("setAdNotReady()");
        // The load ends on a posted task, so setAdReady comes only after this idle.
        idleFor(0);
        assertScript("setAdReady()");
        assertEquals(1, AppActivity.getRewardReadyState());

        AppActivity.showAd("reward");
        AppActivity.updateAdStatus();
        // After a show request the reward state is 0, even before the posted show events run.
        assertEquals(0, AppActivity.getRewardReadyState());
        idleFor(0);
        // Once the ad is hidden, a new load follows and ends the list with setAdReady.
        assertScript("setAdPlayed(\"supersonic\")", "setAdNotReady()", "setAdHidden()", "setAdReady()");
        AppActivity.updateAdStatus();
        assertEquals(1, AppActivity.getRewardReadyState());
    }

    @Test
    public void failedRewardedLoadIsRetriedThreeSecondsLater() {
        initAndWaitUntilReady();
        MaxRewardedAd.failNextLoad("No fill");
        AppActivity.preloadAd();
        idleFor(2999);
        // One not-ready line comes from the preload and one from the failed load; the retry is due
        // 3000 ms later, so 2999 falls one short.
        assertScript("setAdNotReady()", "setAdNotReady()");
        idleFor(1);
        assertScript("setAdReady()");
    }

    @Test
    public void gameReadyBeforeInitLoadsTheRewardedAdAtInit() {
        // With the game already ready, adInit itself loads the rewarded ad, with no preload call.
        CommonFunc.setGameReadyStatus(1);
        try {
            initAndWaitUntilReady();
            assertScript("setAdReady()");
        } finally {
            // gameReadyStatus is static, so without this reset it would outlive the test.
            CommonFunc.setGameReadyStatus(0);
        }
    }

    @Test
    public void interstitialLoadsOnPreloadAndShowsOnce() {
        initAndWaitUntilReady();
        AppActivity.preloadBigPicAd();
        assertScript("setAdNotReadyBigPic()");
        idleFor(0);
        assertScript("setAdReadyBigPic()");

        AppActivity.showBigPicAd("{}");
        idleFor(0);
        // A shown interstitial is not loaded again, so a second show answers not_ready.
        assertScript("setAdHiddenBigPic(\"success\")");
        AppActivity.showBigPicAd("{}");
        assertScript("setAdHiddenBigPic(\"not_ready\")");
    }
}
