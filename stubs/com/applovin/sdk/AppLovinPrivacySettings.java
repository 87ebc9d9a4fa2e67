// Stand-in for the AppLovin MAX ad SDK's privacy settings (see README): the stand-in sends no data
// to any network, so the settings change nothing.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
    }

    public static void setDoNotSell(boolean doNotSell, Context context) {
    }
}
