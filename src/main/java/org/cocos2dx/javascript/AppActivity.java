package org.cocos2dx.javascript;

import android.os.Bundle;

import org.cocos2dx.javascript.util.BillingManager_Google;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * The start of the program. Results for the game script go through callJsFunction_fromOutside.
 */
public class AppActivity extends Cocos2dxActivity {
    private static AppActivity app;
    private SystemUiHelper systemUiHelper;
    private MaxAdManager maxAdManager;
    private BillingManager_Google billingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Level 3 with the sticky flag: sticky immersive full screen.
        systemUiHelper = new SystemUiHelper(this, 3, 2, null);
        systemUiHelper.hide();
        app = this;
        maxAdManager = new MaxAdManager(this);
        // Read only while the manager connects, so it is set before the manager is built.
        BillingManager_Google.UseProductDetailSet(true);
        billingManager = new BillingManager_Google(this);
    }

    @Override
    protected void onDestroy() {
        billingManager.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        maxAdManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        maxAdManager.onResume();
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

    // Entry points for the game script. It calls them from its own thread, so each hands its call
    // to the UI thread.

    public static void adInit() {
        app.runOnUiThread(() -> app.maxAdManager.initAdSdk());
    }

    public static void setAdConsent(boolean consent) {
        app.runOnUiThread(() -> app.maxAdManager.setUserConsent(consent));
    }

    public static void setAdLogging(boolean enabled) {
        app.runOnUiThread(() -> app.maxAdManager.setLoggingEnabled(enabled));
    }

    public static void preloadAd() {
        app.runOnUiThread(() -> app.maxAdManager.handlePreloadAd());
    }

    public static void preloadBigPicAd() {
        app.runOnUiThread(() -> app.maxAdManager.handlePreloadBigPicAd());
    }

    public static void showAd(String adName) {
        app.runOnUiThread(() -> app.maxAdManager.handleShowAd(adName));
    }

    public static void showBigPicAd(String payload) {
        app.runOnUiThread(() -> app.maxAdManager.handleShowBigPicAd(payload));
    }

    public static void updateAdStatus() {
        app.runOnUiThread(() -> app.maxAdManager.handleUpdateAdStatus());
    }

    public static int getRewardReadyState() {
        return MaxAdManager.getRewardReadyState();
    }

    public static void billInit(String productData) {
        app.runOnUiThread(() -> app.billingManager.billInit(productData));
    }

    public static void launchBillingFlow(String productId) {
        app.runOnUiThread(() -> app.billingManager.launchBillingFlow(productId));
    }

    public static void paidBillListUpdate(String sku) {
        app.runOnUiThread(() -> app.billingManager.paidBillListUpdate(sku));
    }

    public static void queryPurchasesAsync(int getPurchaseStatus, String timeKey) {
        app.runOnUiThread(() -> app.billingManager.queryPurchasesAsync(getPurchaseStatus, timeKey));
    }
}
