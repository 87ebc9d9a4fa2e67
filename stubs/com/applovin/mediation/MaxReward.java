// Stand-in for the AppLovin MAX ad SDK's reward (see README): nothing in it is read.
package com.applovin.mediation;

public interface MaxReward {
}
