/*
 * Forwards AdMob banner events for one ad unit to AdMobManager, each tagged with the unit id given
 * at construction. A failed load reports the formatted error code and then the failure. A load
 * reports success and then hands over the AdView. An open reports the mediation adapter class
 * name, or "unknown" when the view has no response info.
 */
package com.seldalia.nativesdk;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.seldalia.nativesdk.admobext.exts.PPAdError;
import com.seldalia.nativesdk.manager.AdMobManager;
import com.seldalia.nativesdk.utils.Util;

public final class BannerAdCallback extends AdListener {

  public final AdMobManager manager;
  public final String adUnitId;
  public final AdView adView;

  public BannerAdCallback(AdMobManager manager, String adUnitId, AdView adView) {
    this.manager = manager;
    this.adUnitId = adUnitId;
    this.adView = adView;
  }

  @Override
  public void finalize() throws Throwable {
    super.finalize();
    Util.log("PPBannerAdCallback finalize " + adUnitId);
  }

  @Override
  public void onAdFailedToLoad(LoadAdError loadAdError) {
    // The error code is reported before the banner failure, in that order.
    manager.onError(adUnitId, PPAdError.formatCode(loadAdError.getCode()));
    manager.onBannerAdFail(adUnitId);
  }

  @Override
  public void onAdLoaded() {
    manager.onLoaded(adUnitId);
    manager.onBannerAdLoaded(adUnitId, adView);
  }

  @Override
  public void onAdClosed() {}

  @Override
  public void onAdOpened() {
    manager.onOpened(adUnitId, "banner", adView.getResponseInfo() != null ?
        adView.getResponseInfo().getMediationAdapterClassName() : "unknown");
  }

}
