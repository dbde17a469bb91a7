// Stand-in for Google Mobile Ads' AdLoadCallback: the load result of a full-screen ad, each a no-op to override.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<T> {
    public void onAdLoaded(T ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
