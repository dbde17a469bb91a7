// Stand-in for Google Mobile Ads' RewardedAd: loads on the main looper; a show fires showed, earned, then dismissed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenAd {
    private RewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        answerLoad(new RewardedAd(adUnitId), callback);
    }

    /**
     * The user watches to the end, so the reward (one unit, no type) is earned before the dismiss; unless
     * MobileAds.closeNextEarly asks for the ad to be closed first.
     */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        boolean early = MobileAds.closeNextEarly;
        MobileAds.closeNextEarly = false;
        present(early ? null : () -> listener.onUserEarnedReward(new RewardItem(1, "")));
    }
}
