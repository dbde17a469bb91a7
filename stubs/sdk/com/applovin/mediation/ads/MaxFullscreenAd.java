// Stand-in for what AppLovin MAX's full-screen ads (interstitial, rewarded, app-open) share: a load answers on the
// main looper and makes the ad ready; a show uses it up and fires displayed, (rewarded), hidden. Not a class of the
// real SDK; the stand-in ads extend it.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.function.Consumer;

public abstract class MaxFullscreenAd {
    private final String adUnitId;
    private MaxAdListener listener;
    private boolean ready;

    protected MaxFullscreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** A rewarded ad's listener is a MaxRewardedAdListener, which also gets the reward. */
    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    /**
     * Answers a load on the main looper: with the error AppLovinSdk.failNextLoad asks for, else with null (loaded).
     */
    static void answerLoad(Consumer<MaxError> answer) {
        int code = AppLovinSdk.failNextLoad;
        AppLovinSdk.failNextLoad = 0;
        MaxError error = code == 0 ? null : new MaxError(code, "Ad failed to load");
        new Handler(Looper.getMainLooper()).post(() -> answer.accept(error));
    }

    /** Loaded, or failed when AppLovinSdk.failNextLoad asks for it; answered on the main looper. */
    public void loadAd() {
        answerLoad(error -> {
            ready = error == null;
            MaxAdListener l = listener;
            if (l == null) {
                return;
            } else if (error != null) {
                l.onAdLoadFailed(adUnitId, error);
            } else {
                l.onAdLoaded(new MaxAd(adUnitId));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Uses the loaded ad up. Display fails when none is ready or AppLovinSdk.failNextShow asks for it; otherwise
     * displayed, then (rewarded ads) the reward unless AppLovinSdk.closeNextEarly asks to hide first, then hidden.
     * Answered on the main looper.
     */
    public void showAd() {
        int code = AppLovinSdk.failNextShow;
        AppLovinSdk.failNextShow = 0;
        boolean early = AppLovinSdk.closeNextEarly;
        AppLovinSdk.closeNextEarly = false;
        MaxError error = !ready ? new MaxError(-1, "Ad not ready")
                : code != 0 ? new MaxError(code, "Ad failed to display") : null;
        ready = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            MaxAdListener l = listener;
            if (l == null) {
                return;
            }
            MaxAd ad = new MaxAd(adUnitId);
            if (error != null) {
                l.onAdDisplayFailed(ad, error);
                return;
            }
            l.onAdDisplayed(ad);
            if (l instanceof MaxRewardedAdListener && !early) {
                ((MaxRewardedAdListener) l).onUserRewarded(ad, new MaxReward());
            }
            l.onAdHidden(ad);
        });
    }
}
