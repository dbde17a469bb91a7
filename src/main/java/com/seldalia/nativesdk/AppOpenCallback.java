/*
 * Relays full-screen events of an app-open ad to an AdErrorListener and to its AppOpenManager.
 * When the ad is dismissed or fails to show, the manager's current ad is cleared. The listener
 * then gets ON_CLOSED with an empty error, or ON_FAILED with the wrapped AdError, and the manager
 * is asked to load again after a backoff delay. Clicks, impressions and showing only log.
 */
package com.seldalia.nativesdk;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.seldalia.nativesdk.admobext.exts.PPAdError;
import com.seldalia.nativesdk.utils.Util;

public final class AppOpenCallback extends FullScreenContentCallback {

    public final AdErrorListener listener;
    public final Activity activity;
    public final AppOpenManager manager;

    public AppOpenCallback(AppOpenManager manager, AdErrorListener listener, Activity activity) {
        this.manager = manager;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public final void onAdClicked() {
        super.onAdClicked();
        Util.log("AppOpenAd onAdClicked");
    }

    @Override
    public final void onAdDismissedFullScreenContent() {
        super.onAdDismissedFullScreenContent();
        Util.log("AppOpenAd onAdDismissedFullScreenContent");

        // The used ad is cleared before the listener runs, so a listener that checks the manager
        // already sees no ad.
        manager.appOpenAd = null;
        listener.onError(AdEventType.ON_CLOSED, PPAdError.noError());
        manager.scheduleRetry(activity);
    }

    @Override
    public final void onAdFailedToShowFullScreenContent(AdError adError) {
        super.onAdFailedToShowFullScreenContent(adError);
        manager.appOpenAd = null;

        Util.log("AppOpenAd onAdFailedToShowFullScreenContent: " + adError);
        listener.onError(AdEventType.ON_FAILED, PPAdError.init(adError));
        // Each call raises the manager's retry count, so repeated failures lengthen the wait
        // before the next load.
        manager.scheduleRetry(activity);
    }

    @Override
    public final void onAdImpression() {
        super.onAdImpression();
        Util.log("AppOpenAd onAdImpression");
    }

    @Override
    public final void onAdShowedFullScreenContent() {
        super.onAdShowedFullScreenContent();
        Util.log("AppOpenAd onAdShowedFullScreenContent");
    }
}
