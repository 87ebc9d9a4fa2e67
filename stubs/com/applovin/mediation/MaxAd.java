// Stand-in for the AppLovin MAX ad SDK's ad (see README).
package com.applovin.mediation;

public interface MaxAd {
    String getAdUnitId();
}
