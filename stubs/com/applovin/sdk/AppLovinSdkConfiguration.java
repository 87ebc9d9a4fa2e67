// Stand-in for the AppLovin MAX ad SDK's configuration (see README): nothing in it is read.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
