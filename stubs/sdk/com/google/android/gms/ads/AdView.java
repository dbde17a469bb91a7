// Stand-in for Google Mobile Ads' AdView: a plain FrameLayout that loads through the stand-in.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private final ResponseInfo responseInfo = new ResponseInfo(AdView.class.getName());
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    /** A plain FrameLayout: the size changes nothing. */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** The stand-in earns no revenue, so the listener is never called. */
    public void setOnPaidEventListener(OnPaidEventListener listener) {
    }

    /** Never null. */
    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /**
     * Answers the ad listener on the main looper: loaded, or failed when MobileAds.failNextLoad asks for it.
     */
    public void loadAd(AdRequest request) {
        // Nothing checks that the size and unit id were set, unlike the SDK, which throws
        // IllegalStateException when they are missing.
        MobileAds.answerLoad(error -> {
            AdListener listener = adListener;
            if (listener == null) {
                return;
            } else if (error != null) {
                listener.onAdFailedToLoad(error);
            } else {
                listener.onAdLoaded();
            }
        });
    }

    /** Nothing refreshes in the stand-in, so there is nothing to pause. */
    public void pause() {
    }

    public void resume() {
    }

    /** Drops the listener, so a load still on its way answers no one. */
    public void destroy() {
        adListener = null;
    }
}
