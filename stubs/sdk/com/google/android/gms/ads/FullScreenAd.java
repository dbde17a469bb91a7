// Stand-in for what Google Mobile Ads' full-screen ads (interstitial, rewarded, app-open) share: loading on the
// main looper and the show sequence. Not a class of the real SDK; the stand-in ads extend it.
package com.google.android.gms.ads;

public abstract class FullScreenAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo = new ResponseInfo(getClass().getName());
    private FullScreenContentCallback callback;

    protected FullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /** Never null. */
    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** The stand-in earns no revenue, so the listener is never called. */
    public void setOnPaidEventListener(OnPaidEventListener listener) {
    }

    /**
     * Answers callback on the main looper: loaded with ad, or failed when MobileAds.failNextLoad asks for it.
     */
    protected static <T> void answerLoad(T ad, AdLoadCallback<T> callback) {
        MobileAds.answerLoad(error -> {
            if (error != null) {
                callback.onAdFailedToLoad(error);
            } else {
                callback.onAdLoaded(ad);
            }
        });
    }

    /**
     * On the main looper fires showed, impression, the reward (when given), then dismissed; or failed to show when
     * MobileAds.failNextShow asks for it.
     */
    protected void present(Runnable reward) {
        AdError error = MobileAds.takeShowError();
        MobileAds.post(() -> {
            FullScreenContentCallback cb = callback;
            if (cb == null) {
                cb = new FullScreenContentCallback();
            }
            if (error != null) {
                cb.onAdFailedToShowFullScreenContent(error);
                return;
            }
            cb.onAdShowedFullScreenContent();
            cb.onAdImpression();
            if (reward != null) {
                reward.run();
            }
            cb.onAdDismissedFullScreenContent();
        });
    }
}
