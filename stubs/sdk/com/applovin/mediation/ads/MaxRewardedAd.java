// Stand-in for AppLovin MAX's MaxRewardedAd: a show gives the reward before the ad is hidden.
package com.applovin.mediation.ads;

import android.app.Activity;

public class MaxRewardedAd extends MaxFullscreenAd {
    private MaxRewardedAd(String adUnitId) {
        super(adUnitId);
    }

    /** A new ad for the unit id on each call; callers keep one per unit id. */
    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        // AppLovin instead returns one shared instance per unit id.
        return new MaxRewardedAd(adUnitId);
    }
}
