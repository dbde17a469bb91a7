/*
 * Wraps one rewarded ad and turns its full-screen events into calls to a single AdErrorListener. A
 * successful showing reports ON_OPENED, then ON_REWARD when the reward is earned. Dismissal
 * reports ON_CLOSED if the reward was earned before it and ON_FAILED with code 68401 if not. A
 * failure to show reports ON_FAILED with the SDK error. rewardedAd is assigned from outside, and
 * it is cleared after dismissal or a failure to show.
 */
package com.seldalia.nativesdk;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.seldalia.nativesdk.admobext.exts.PPAdError;
import com.seldalia.nativesdk.utils.Util;

public final class PPRewardedAd {

    public final long createdAt = Util.timestamp();
    public RewardedAd rewardedAd = null;
    public boolean rewarded = false; // set once the user earned the reward

    public PPRewardedAd() {
        Util.randomName("rw_");
    }

    public final void show(final Activity activity, final AdErrorListener callback) {
        // With no loaded ad, which includes a second show after an earlier one ended, the listener
        // gets ON_FAILED with code 68406 and nothing is shown.
        if (this.rewardedAd == null) {
            callback.onError(AdEventType.ON_FAILED, PPAdError.error(68406));
            return;
        }
        this.rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                Util.log("RewardedAd show mediation: " + (rewardedAd != null ? rewardedAd.getResponseInfo().getMediationAdapterClassName() : null));
                callback.onError(AdEventType.ON_OPENED, PPAdError.noError());
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                Util.log("onAdDismissedFullScreenContent " + (rewarded ? "yes" : "no"));
                // The result depends on whether onRewardEarned already ran when the ad was
                // dismissed.
                if (rewarded) {
                    callback.onError(AdEventType.ON_CLOSED, PPAdError.noError());
                } else {
                    callback.onError(AdEventType.ON_FAILED, PPAdError.error(68401));
                }
                // Clearing the ad ensures it cannot be shown again from this wrapper.
                rewardedAd = null;
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Util.log("onAdFailedToShowFullScreenContent " + adError.getMessage());
                callback.onError(AdEventType.ON_FAILED, PPAdError.init(adError));
                rewardedAd = null;
            }
        });
        this.rewardedAd.show(activity, rewardItem -> onRewardEarned(callback, rewardItem));
    }

    @Override
    public final void finalize() throws Throwable {
        super.finalize();
        Util.log("PPRewardedAd finalize hash: " + this.hashCode());
    }

    /**
     * Called by the SDK's reward callback. It sets the flag that the dismissal handler checks.
     */
    private void onRewardEarned(AdErrorListener callback, RewardItem rewardItem) {
        Util.log("onReward: " + rewardItem.getAmount() + " Type: " + rewardItem.getType());
        this.rewarded = true;
        callback.onError(AdEventType.ON_REWARD, PPAdError.noError());
    }
}
