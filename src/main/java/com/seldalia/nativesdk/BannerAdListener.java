/*
 * Builds FrameLayout placement for a banner from a position string and relays banner load results
 * to an AdErrorListener. buildLayoutParams is static and does not use the listener's fields. Load
 * results arrive as ON_FAILED with the converted LoadAdError, or as ON_LOADED with a no-error
 * value. callback is used without a null check, so it must be set before any load event arrives.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.seldalia.nativesdk.admobext.exts.PPAdError;
import com.seldalia.nativesdk.utils.Util;

public final class BannerAdListener extends AdListener {

  public final long createdAt = Util.timestamp();
  public AdView adView;
  public AdErrorListener callback;

  public BannerAdListener() {
    Util.randomName("bn_");
  }

  public static FrameLayout.LayoutParams buildLayoutParams(Activity activity, String adPosition) {
    float density = ScreenInfo.get(activity).density; // display density
    // Density becomes 1 when it is zero, negative or NaN, since the comparison with NaN is also
    // false.
    if (!(density > 0)) density = 1;

    final String[] parts = adPosition.split(":");

    final boolean hasExplicitSize = parts.length > 1 &&
        parts[0].equalsIgnoreCase("size");
    int leftMargin = 0, topMargin = 0, width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT;
    if (hasExplicitSize) {
      // In the size form the numbers may be split by x or by commas: "size:10x20x320x50" at
      // density 2 gives margins of 20 and 40 and a 640 by 100 pixel size.
      final String[] xywh = parts[1].replace("x", ",").split(",");
      if (xywh.length > 3) {
        leftMargin = Math.round(Util.safeInt(xywh[0], 0) * density);
        topMargin = Math.round(Util.safeInt(xywh[1], 0) * density);
        final int widthDp = Util.safeInt(xywh[2], 0);
        final int heightDp = Util.safeInt(xywh[3], 0);
        // A zero or unparsable width or height keeps the wrap-content size while the margins still
        // apply. Fewer than four numbers leave both margins at zero and the size at wrap-content.
        if (widthDp > 0 && heightDp > 0) {
          width = Math.round(widthDp * density);
          height = Math.round(heightDp * density);
        }
      }
    }
    FrameLayout.LayoutParams result = new FrameLayout.LayoutParams(width, height);
    if (hasExplicitSize) {
      result.leftMargin = leftMargin;
      result.topMargin = topMargin;
    } else {
      // Any other form anchors the banner bottom-centre, and its second part may choose top or
      // center. A third part is an offset in raw pixels, not scaled by density: "pos:top:50" gives
      // topMargin 50, and "pos:bottom:-30" gives bottomMargin 30.
      result.gravity = Gravity.BOTTOM | Gravity.CENTER;
      if (parts.length > 1) {
        if (parts[1].equalsIgnoreCase("top"))
          result.gravity = Gravity.TOP | Gravity.CENTER;
        else if (parts[1].equalsIgnoreCase("center"))
          result.gravity = Gravity.CENTER;
      }
      if (parts.length > 2) {
        final int offset = Util.safeInt(parts[2], 0);
        if (offset > 0)
          result.topMargin = offset;
        else if (offset < 0)
          result.bottomMargin = -offset;
      }
    }
    return result;
  }

  @Override
  public void onAdFailedToLoad(LoadAdError loadAdError) {
    callback.onError(AdEventType.ON_FAILED, PPAdError.init(loadAdError));
  }

  @Override
  public void onAdLoaded() {
    Util.log("PPInterstitialAd load mediation: " +
        (adView != null && adView.getResponseInfo() != null ?
            adView.getResponseInfo().getMediationAdapterClassName() : null));
    callback.onError(AdEventType.ON_LOADED, PPAdError.noError());
  }

  @Override
  public void onAdClosed() { }

  @Override
  public void onAdOpened() { }
}
