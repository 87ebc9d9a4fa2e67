// Stand-in for the AppLovin MAX ad SDK's error (see README).
package com.applovin.mediation;

public interface MaxError {
    String getMessage();
}
