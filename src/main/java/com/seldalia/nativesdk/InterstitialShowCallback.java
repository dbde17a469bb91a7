/*
 * Bridges AdMob's FullScreenContentCallback to the library's AdErrorListener, reporting every
 * outcome through onError with an event type and a PPAdError. It writes to the shared holder:
 * shown becomes true on show, and the ad is cleared on dismiss or show failure, so a spent ad does
 * not stay in the holder.
 */
package com.seldalia.nativesdk;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.seldalia.nativesdk.admobext.exts.PPAdError;

/**
 * Forwards full-screen ad events to the listener and drops the holder's ad once it closes or fails
 * to show.
 */
public final class InterstitialShowCallback extends FullScreenContentCallback {

    public final InterstitialAdHolder holder;
    public final AdErrorListener listener;

    public InterstitialShowCallback(InterstitialAdHolder holder, AdErrorListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        listener.onError(AdEventType.ON_CLOSED, PPAdError.noError());
        // Cleared after the listener runs, so the listener still sees the holder's ad.
        holder.interstitialAd = null;
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        listener.onError(AdEventType.ON_FAILED, PPAdError.init(adError));
        holder.interstitialAd = null;
    }

    @Override
    public void onAdShowedFullScreenContent() {
        // Set before notifying so the listener already sees the ad as shown.
        holder.shown = true;
        listener.onError(AdEventType.ON_OPENED, PPAdError.noError());
    }

}
