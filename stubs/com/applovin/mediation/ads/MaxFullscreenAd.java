// Stand-in for the AppLovin MAX ad SDK's full-screen ads (see README), shared by MaxInterstitialAd
// and MaxRewardedAd. A load fills unless a test made the next load fail; showing a ready ad
// displays it, then hides it, after which it is no longer ready; showing an ad that is not ready
// fails. Each callback is posted on the main looper.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

abstract class MaxFullscreenAd {
    private static String nextLoadError;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MaxAd ad;
    private boolean ready;
    MaxAdListener listener;

    MaxFullscreenAd(String adUnitId) {
        ad = () -> adUnitId;
    }

    /** A test's call: the next load of any ad fails with this message. */
    public static void failNextLoad(String message) {
        nextLoadError = message;
    }

    public void loadAd() {
        String error = nextLoadError;
        nextLoadError = null;
        if (error != null) {
            handler.post(() -> listener.onAdLoadFailed(ad.getAdUnitId(), () -> error));
        } else {
            handler.post(() -> {
                ready = true;
                listener.onAdLoaded(ad);
            });
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        if (!ready) {
            handler.post(() -> listener.onAdDisplayFailed(ad, () -> "The ad is not ready"));
            return;
        }
        ready = false;
        handler.post(() -> listener.onAdDisplayed(ad));
        handler.post(() -> reward(ad));
        handler.post(() -> listener.onAdHidden(ad));
    }

    /** What the ad gives between its display and its hide. */
    void reward(MaxAd ad) {
    }
}
