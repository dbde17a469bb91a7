// Stand-in for AppLovin MAX's MaxAd: the ad an event is about.
package com.applovin.mediation;

public class MaxAd {
    private final String adUnitId;

    public MaxAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /** The stand-in serves every ad itself, as AppLovin's own network. */
    public String getNetworkName() {
        return "AppLovin";
    }
}
