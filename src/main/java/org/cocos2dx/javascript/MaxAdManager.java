package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Drives one interstitial and one rewarded ad unit and reports each state change to the game
 * script. Any handle method called before initStep reaches 4 answers "not ready" at once.
 */
class MaxAdManager {

    private final Activity activity;
    private MaxInterstitialAd interstitialAd;
    private MaxRewardedAd rewardedAd;
    /**
     * Static so getRewardReadyState can be read without an instance. It is 1 after any rewarded
     * load and 0 after a hide, a failed load or a failed show request.
     */
    private static int rewardReadyState;
    private boolean loggingEnabled = false;
    private int interstitialLoadState = 0; // 0 = idle, 1 = loading
    private int rewardPlayedFlag = 0;
    private int interstitialHiddenFlag = 0;
    private long rewardPlayStartTime = 0;
    private int rewardOnPlay = 0; // 0=>can play,1=>on play
    private int rewardHiddenFlag = 0;
    /**
     * Zero means no recent fetch, so the next fetchRewardedAd call for this slot is not throttled.
     */
    private long rewardFetchTime = 0;
    private long secondaryRewardFetchTime = 0;
    private int rewardLoadFailCount = 0;
    private int secondaryRewardLoadFailCount = 0;
    private long interstitialShowTime = 0;
    private long rewardShowTime = 0;
    private int initStep = 0;
    private final int shortDelayMs = 3000;
    private final int longDelayMs = 30000;
    private final String rewardAdUnitId = "YOUR_REWARDED_AD_UNIT_ID";
    private final String interstitialAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    private boolean autoReload = false;

    MaxAdManager(Activity activity) {
        this.activity = activity;
    }

    static int getRewardReadyState() {
        return rewardReadyState;
    }

    private AppLovinSdk.SdkInitializationListener createSdkInitListener() {
        return this::onSdkInitialized;
    }

    /**
     * Runs after a show request. It acts only if onAdDisplayed never zeroed the show time and no
     * newer show has replaced requestTime.
     */
    private void checkInterstitialPlayGuard(long requestTime) {
        if (Cocos2dxActivity.ad_on_play && this.interstitialShowTime == requestTime) {
            logAd("Ads:", "interPlayGuard play fail mInterstitial_show:" + this.interstitialShowTime);
            if (autoReload) {
                this.interstitialLoadState = 1;
                this.interstitialAd.loadAd();
            }
            Cocos2dxActivity.ad_on_play = false;
            if (this.interstitialHiddenFlag == 0) {
                AppActivity.callJsFunction_fromOutside("GameCtr.dataCtr.setAdHiddenBigPic(\"fail_to_show\")");
            }
        }
    }

    /**
     * initStep 4 is the value every handle method waits for.
     */
    private void finishInit() {
        initMax();
        this.initStep = 4;
    }

    private void onSdkInitialized(AppLovinSdkConfiguration configuration) {
        logAd("Ads:", "onSdkInitialized");
        // Ads stay unavailable for 6000 ms after the SDK reports ready.
        new Handler().postDelayed(this::finishInit, 6000);
    }

    private void initMax() {
        logAd("Ads:", "maxInit");
        MaxAdListener adListener = new MaxAdListener() {
            @Override
            public void onAdClicked(MaxAd ad) {
                logAd("Ads:", "mMaxAdListener onAdClicked");
                if (interstitialHiddenFlag == 0) {
                    AppActivity.callJsFunction_fromOutside("GameCtr.dataCtr.setAdHiddenBigPic(\"didClick\")");
                }
                AppActivity.callJsFunction_fromOutside("GameCtr.adCtr.setAdClick(\"Interstitial\")");
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                logAd("Ads:", "mMaxAdListener onAdDisplayFailed errorCode:" + error.getMessage());
                if (autoReload) {
                    interstitialLoadState = 1;
                    interstitialAd.loadAd();
                }
                Cocos2dxActivity.ad_on_play = false;
                if (interstitialHiddenFlag == 0)
                    AppActivity.callJsFunction_fromOutside("GameCtr.dataCtr.setAdHiddenBigPic(\"fail_to_show\")");
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                logAd("Ads:", "mMaxAdListener onAdDisplayed");
                interstitialShowTime = 0;
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                logAd("Ads:", "mMaxAdListener onAdHidden");
                if (autoReload) {
                    interstitialLoadState = 1;
                    interstitialAd.loadAd();
                }
                interstitialHiddenFlag = 1;
                Cocos2dxActivity.ad_on_play = false;

                // onAdDisplayed zeroes the show time, so a nonzero value means the ad closed
                // without ever displaying.
                if (interstitialShowTime == 0) {
                    AppActivity.callJsFunction_fromOutside("GameCtr.dataCtr.setAdHiddenBigPic(\"success\")");
                } else {
                    AppActivity.callJsFunction_fromOutside("GameCtr.dataCtr.setAdHiddenBigPic(\"fail_to_show\")");
                }
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                logAd("Ads:", "mMaxAdListener onAdLoadFailed errorCode:" + error.getMessage());
                interstitialLoadState = 0;
                // Read before clearing: failure is reported to the script only if a show was
                // pending, not for background preloads.
                boolean beforeShowFlag = Cocos2dxActivity.ad_on_play;
                Cocos2dxActivity.ad_on_play = false;
                if (interstitialHiddenFlag == 0 && beforeShowFlag) {
                    AppActivity.callJsFunction_fromOutside("GameCtr.dataCtr.setAdHiddenBigPic(\"fail_to_show\")");
                }
            }

            @Override
            public void onAdLoaded(MaxAd ad) {
                logAd("Ads:", "mMaxAdListener onAdLoaded");
                interstitialLoadState = 0;
                AppActivity.callJsFunction_fromOutside("GameCtr.dataCtr.setAdReadyBigPic()");
            }
        };

        MaxRewardedAdListener rewardListener = new MaxRewardedAdListener() {
            // Maps a unit id to fetch slot 1 (the configured rewarded unit) or slot 2 (any other
            // id).
            private void fetchRewardedAdForUnit(final String adUnitId) {
                if (adUnitId.equals(rewardAdUnitId)) {
                    fetchRewardedAd(1);
                } else {
                    fetchRewardedAd(2);
                }
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                logAd("Ads:", "mMaxRewardedAdListener onAdClicked setAdHiddenFlay:" + rewardHiddenFlag);
                if (rewardHiddenFlag == 0) {
                    AppActivity.callJsFunction_fromOutside("GameCtr.adCtr.setAdClick(\"Reward\")");
                }
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                rewardOnPlay = 0;
                rewardHiddenFlag = 1;
                Cocos2dxActivity.ad_on_play = false;
                AppActivity.callJsFunction_fromOutside("GameCtr.dataCtr.setAdHidden()");
                if (ad.getAdUnitId().equals(rewardAdUnitId)) {
                    logAd("Ads:", "mMaxRewardedAdListener onAdDisplayFailed1 errorCode:" + error.getMessage());
                    fetchRewardedAd(1);
                } else {
                    logAd("Ads:", "mMaxRewardedAdListener onAdDisplayFailed2 errorCode:" + error.getMessage());
                    fetchRewardedAd(2);
                }
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                // Zeroing the show time disarms checkRewardPlayGuard for this show.
                rewardShowTime = 0;
                // Starts a fetch for the other slot while this ad plays.
                if (ad.getAdUnitId().equals(rewardAdUnitId)) {
                    logAd("Ads:", "mMaxRewardedAdListener onAdDisplayed1");
                    fetchRewardedAd(2);
                } else {
                    logAd("Ads:", "mMaxRewardedAdListener onAdDisplayed2");
                    fetchRewardedAd(1);
                }
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                // onAdDisplayFailed or checkRewardPlayGuard already set this flag, so a late hide
                // is not reported twice.
                if (rewardHiddenFlag == 1) {
                    logAd("Ads:", "mMaxRewardedAdListener onAdHidden setAdHiddenFlay==1");
                    return;
                }

                rewardHiddenFlag = 1;
                rewardOnPlay = 0;

                Cocos2dxActivity.ad_on_play = false;

                // Closing more than 20000 ms after showAd counts as played even without
                // onUserRewarded. rewardPlayedFlag keeps this to one report per show.
                long timePass = System.currentTimeMillis() - rewardPlayStartTime;
                if (timePass > 20000 && rewardPlayedFlag == 0) {
                    rewardPlayedFlag = 1;
                    AppActivity.callJsFunction_fromOutside("GameCtr.dataCtr.setAdPlayed(\"supersonic\")");
                }
                if (ad.getAdUnitId().equals(rewardAdUnitId)) {
                    logAd("Ads:", "mMaxRewardedAdListener onAdHidden1 timePass" + timePass + ",setPlayFlag:" + rewardPlayedFlag);
                    rewardReadyState = 0;
                    AppActivity.callJsFunction_fromOutside("GameCtr.dataCtr.setAdNotReady()");
                    AppActivity.callJsFunction_fromOutside("GameCtr.dataCtr.setAdHidden()");
                    // Zeroed so the refetch below is not throttled.
                    rewardFetchTime = 0;
                    fetchRewardedAd(1);
                } else {
                    logAd("Ads:", "mMaxRewardedAdListener onAdHidden2 timePass" + timePass + ",setPlayFlag:" + rewardPlayedFlag);
                    if (!rewardedAd.isReady()) {
                        rewardReadyState = 0;
                        AppActivity.callJsFunction_fromOutside("GameCtr.dataCtr.setAdNotReady()");
                    }
                    AppActivity.callJsFunction_fromOutside("GameCtr.dataCtr.setAdHidden()");
                    secondaryRewardFetchTime = 0;
                    fetchRewardedAd(2);
                }
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                if (adUnitId.equals(rewardAdUnitId)) {
                    logAd("Ads:", "mMaxRewardedAdListener onAdLoadFailed1 errorCode:" + error.getMessage() + ",adUnitId:" + adUnitId);
                    rewardReadyState = 0;
                    AppActivity.callJsFunction_fromOutside("GameCtr.dataCtr.setAdNotReady()");
                    rewardLoadFailCount++;
                    // After four straight failures the time is no longer zeroed. The retry posted
                    // 3000 ms later is then throttled, so fetches run at most once per 30000 ms
                    // until a load succeeds.
                    if (rewardLoadFailCount < 4) {
                        rewardFetchTime = 0;
                    }
                } else {
                    logAd("Ads:", "mMaxRewardedAdListener onAdLoadFailed2 errorCode:" + error.getMessage() + ",adUnitId:" + adUnitId);
                    if (!rewardedAd.isReady()) {
                        rewardReadyState = 0;
                        AppActivity.callJsFunction_fromOutside("GameCtr.dataCtr.setAdNotReady()");
                    }
                    secondaryRewardLoadFailCount++;
                    if (secondaryRewardLoadFailCount < 4) {
                        secondaryRewardFetchTime = 0;
                    }
                }
                new Handler().postDelayed(() -> fetchRewardedAdForUnit(adUnitId), shortDelayMs);
            }

            @Override
            public void onAdLoaded(MaxAd ad) {
                rewardReadyState = 1;
                if (ad.getAdUnitId().equals(rewardAdUnitId)) {
                    logAd("Ads:", "mMaxRewardedAdListener onAdLoaded1");
                    rewardLoadFailCount = 0;
                } else {
                    logAd("Ads:", "mMaxRewardedAdListener onAdLoaded2");
                    secondaryRewardLoadFailCount = 0;
                }
                AppActivity.callJsFunction_fromOutside("GameCtr.dataCtr.setAdReady()");
            }

            @Override
            public void onRewardedVideoCompleted(MaxAd ad) {
                logAd("Ads:", "mMaxRewardedAdListener onRewardedVideoCompleted");
            }

            @Override
            public void onRewardedVideoStarted(MaxAd ad) {
                logAd("Ads:", "mMaxRewardedAdListener onRewardedVideoStarted");
            }

            @Override
            public void onUserRewarded(MaxAd ad, MaxReward reward) {
                logAd("Ads:", "mMaxRewardedAdListener onUserRewarded");
                rewardOnPlay = 0;
                if (rewardPlayedFlag == 0) {
                    rewardPlayedFlag = 1;
                    AppActivity.callJsFunction_fromOutside("GameCtr.dataCtr.setAdPlayed(\"supersonic\")");
                    // The hide arrived before the reward, so setAdHidden is sent again after
                    // setAdPlayed.
                    if (rewardHiddenFlag == 1) {
                        AppActivity.callJsFunction_fromOutside("GameCtr.dataCtr.setAdHidden()");
                    }
                }
            }
        };
        interstitialAd = new MaxInterstitialAd(interstitialAdUnitId, activity);
        interstitialAd.setListener(adListener);

        rewardedAd = MaxRewardedAd.getInstance(rewardAdUnitId, activity);
        rewardedAd.setListener(rewardListener);

        // Fetch times start at 0 so the first fetch always passes the 30000 ms throttle.
        rewardOnPlay = 0;
        rewardFetchTime = 0;
        secondaryRewardFetchTime = 0;

        // Loads now only if the game is already ready. Otherwise the first load waits for a
        // preload or show request.
        if (CommonFunc.gameReadyStatus == 1) {
            fetchRewardedAd(1);
            if (autoReload)
                interstitialAd.loadAd();
        }
    }

    /**
     * Each slot fetches only if more than longDelayMs has passed since its last fetch. Example:
     * fetched at t, a call at t+3000 is skipped and one at t+30001 runs.
     */
    private void fetchRewardedAd(int slot) {
        long now = System.currentTimeMillis();
        if (slot == 2) {
            long timePass = now - secondaryRewardFetchTime;
            if (timePass > longDelayMs) {
                logAd("Ads:", "onRewardedViewFetch2:" + timePass);
                secondaryRewardFetchTime = now;
            } else {
                logAd("Ads:", "onRewardedViewFetch2 timePass:" + timePass);
            }
        } else {
            long timePass = now - rewardFetchTime;
            if (timePass > longDelayMs) {
                logAd("Ads:", "onRewardedViewFetch:" + timePass);
                rewardFetchTime = now;
                rewardedAd.loadAd();
            } else {
                logAd("Ads:", "onRewardedViewFetch timePass:" + timePass);
            }
        }
    }


    /**
     * Runs longDelayMs after a rewarded show request. If the ad never displayed and no newer show
     * started, it treats the show as failed, closes it for the script and refetches.
     */
    private void checkRewardPlayGuard(long requestTime) {
        if (Cocos2dxActivity.ad_on_play && this.rewardShowTime == requestTime) {
            logAd("Ads:", "rewardPlayGuard play fail mReward_show:" + this.rewardShowTime);
            rewardOnPlay = 0;
            rewardHiddenFlag = 1;
            Cocos2dxActivity.ad_on_play = false;
            AppActivity.callJsFunction_fromOutside("GameCtr.dataCtr.setAdHidden()");
            fetchRewardedAd(1);
        }
    }

    private void logAd(String tag, String msg) {
        if (loggingEnabled) {
            Log.d(tag, msg);
        }
    }

    void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    void onPause() {
    }

    void onResume() {
    }

    void setUserConsent(boolean consent) {
        logAd("Ads:", "setConsent status:" + consent);
        AppLovinPrivacySettings.setHasUserConsent(consent, activity);
        AppLovinPrivacySettings.setDoNotSell(!consent, activity);
    }

    /**
     * One-shot: initStep moves from 0 to 1 here and to 4 in finishInit, so every later call
     * returns at once.
     */
    void initAdSdk() {
        if (this.initStep != 0)
            return;
        this.initStep += 1;
        logAd("Ads:", "adInit");
        AppLovinSdk.getInstance(activity).setMediationProvider("max");
        AppLovinSdk.initializeSdk(activity, createSdkInitListener());
    }

    void handlePreloadAd() {
        logAd("Ads:", "handle_PreloadAD");
        if (initStep != 4) {
            logAd("Ads:", "handle_PreloadAD ad not ready initFinish != 4");
            AppActivity.callJsFunction_fromOutside("GameCtr.dataCtr.setAdNotReady()");
            return;
        }

        if (this.rewardedAd.isReady()) {
            logAd("Ads:", "handle_PreloadAD ad ready");
            AppActivity.callJsFunction_fromOutside("GameCtr.dataCtr.setAdReady()");
        } else {
            logAd("Ads:", "handle_PreloadAD ad not ready");
            AppActivity.callJsFunction_fromOutside("GameCtr.dataCtr.setAdNotReady()");
            // Fetches slot 1 if its throttle has lapsed, otherwise slot 2.
            if (System.currentTimeMillis() - rewardFetchTime > longDelayMs) {
                fetchRewardedAd(1);
            } else {
                fetchRewardedAd(2);
            }
        }
    }

    void handlePreloadBigPicAd() {
        logAd("Ads:", "handle_PreloadAD_BigPic");
        if (initStep != 4) {
            logAd("Ads:", "handle_PreloadAD_BigPic ad not ready initFinish != 4");
            AppActivity.callJsFunction_fromOutside("GameCtr.dataCtr.setAdNotReadyBigPic()");
            return;
        }
        if (interstitialAd.isReady()) {
            logAd("Ads:", "handle_PreloadAD_BigPic setAdReadyBigPic");
            AppActivity.callJsFunction_fromOutside("GameCtr.dataCtr.setAdReadyBigPic()");
        } else if (interstitialLoadState == 0) {
            interstitialLoadState = 1;
            logAd("Ads:", "handle_PreloadAD_BigPic setAdNotReadyBigPic");
            AppActivity.callJsFunction_fromOutside("GameCtr.dataCtr.setAdNotReadyBigPic()");
            interstitialAd.loadAd();
        }
    }

    void handleShowAd(String adName) {
        logAd("Ads:", "handle_ShowAD");
        if (initStep != 4) {
            rewardReadyState = 0;
            AppActivity.callJsFunction_fromOutside("GameCtr.dataCtr.setAdNotReady()");
            AppActivity.callJsFunction_fromOutside("GameCtr.dataCtr.setAdHidden()");
            return;
        }

        // While a rewarded ad is playing, further show requests get no reply at all.
        if (rewardOnPlay == 0) {
            if (this.rewardedAd.isReady()) {
                logAd("Ads:", "handle_ShowAD ad1");
                // Start time for the 20000 ms played check in onAdHidden.
                rewardPlayStartTime = System.currentTimeMillis();
                Cocos2dxActivity.ad_on_play = true;
                rewardShowTime = System.currentTimeMillis();
                // Captured so the guard can tell whether this show is still the latest one.
                final long requestTime = this.rewardShowTime;
                rewardOnPlay = 1;
                // Per-show flags are reset before showAd so callbacks from this show are not
                // suppressed.
                rewardPlayedFlag = 0;
                rewardHiddenFlag = 0;
                this.rewardedAd.showAd();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkRewardPlayGuard(requestTime);
                    }
                }, longDelayMs);
            } else {
                logAd("Ads:", "handle_ShowAD can not play now, rewardOnplay:" + rewardOnPlay);
                rewardReadyState = 0;
                AppActivity.callJsFunction_fromOutside("GameCtr.dataCtr.setAdNotReady()");
                AppActivity.callJsFunction_fromOutside("GameCtr.dataCtr.setAdHidden()");
                if (System.currentTimeMillis() - rewardFetchTime > longDelayMs) {
                    fetchRewardedAd(1);
                } else {
                    fetchRewardedAd(2);
                }
            }
        }
    }

    void handleShowBigPicAd(String payload) {
        logAd("Ads:", "handle_ShowAD_BigPic");

        if (initStep == 4 && interstitialAd.isReady()) {
            interstitialLoadState = 0;
            interstitialHiddenFlag = 0;
            interstitialShowTime = System.currentTimeMillis();
            final long requestTime = this.interstitialShowTime;
            Cocos2dxActivity.ad_on_play = true;

            interstitialAd.showAd();
            // Interstitials get a 3000 ms display guard; rewarded ads get 30000 ms.
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            checkInterstitialPlayGuard(requestTime);
                        }
                    }
                    , shortDelayMs);
        } else {
            AppActivity.callJsFunction_fromOutside("GameCtr.dataCtr.setAdHiddenBigPic(\"not_ready\")");
        }
    }

    /**
     * Also clears rewardOnPlay when nothing is loaded, which unblocks handleShowAd if a show never
     * finished.
     */
    void handleUpdateAdStatus() {
        logAd("Ads:", "handle_UpdateAdStatus");
        if (initStep == 4 && this.rewardedAd.isReady()) {
            rewardReadyState = 1;
        } else {
            rewardReadyState = 0;
            rewardOnPlay = 0;
        }
    }

}
