// Stand-in for AppLovin MAX's MaxAdView: a plain FrameLayout whose load answers on the main looper.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private MaxAdViewAdListener listener;

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    /** The stand-in sends no extra parameters anywhere. */
    public void setExtraParameter(String key, String value) {
    }

    /** Loaded, or failed when AppLovinSdk.failNextLoad asks for it; answered on the main looper. */
    public void loadAd() {
        MaxFullscreenAd.answerLoad(error -> {
            MaxAdViewAdListener l = listener;
            if (l == null) {
                return;
            } else if (error != null) {
                l.onAdLoadFailed(adUnitId, error);
            } else {
                l.onAdLoaded(new MaxAd(adUnitId));
            }
        });
    }

    /** The stand-in loads only on loadAd, so there is no refresh to start or stop. */
    public void startAutoRefresh() {
    }

    public void stopAutoRefresh() {
    }

    /** Drops the listener, so a load still on its way answers no one. */
    public void destroy() {
        listener = null;
    }
}
