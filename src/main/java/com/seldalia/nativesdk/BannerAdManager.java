/*
 * Wraps one AppLovin MAX banner view, which the caller assigns to adView, and places it over an
 * activity's content. Load results arrive through the listener callbacks. A successful load marks
 * the banner ready, resets the retry counter, notifies loadListener once and calls
 * completeListener, while load and display failures schedule a delayed reload. showBanner,
 * hideBanner and destroyBanner each need a loaded banner and otherwise report 68503 at once. Their
 * view work is posted to the UI thread, so the result callbacks of hide and destroy can fire
 * before the view has actually changed.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.seldalia.nativesdk.interfaces.AdCompleteListener;
import com.seldalia.nativesdk.interfaces.CommonCompleteListener;
import com.seldalia.nativesdk.utils.Util;

import java.util.concurrent.TimeUnit;

public final class BannerAdManager implements MaxAdViewAdListener {
    /**
     * Timestamp from Util.longTimestamp taken at each successful load; it is not read inside this
     * class.
     */
    public long lastLoadTime;
    public MaxAdView adView;
    /**
     * True from the first successful load until destroyBanner, and it gates all three public
     * banner operations.
     */
    public boolean adLoaded;
    /**
     * Failed attempts since the last successful load; scheduleRetry uses it to size the backoff
     * delay.
     */
    public int retryCount;
    /**
     * One-shot: it is notified with 0 on the next load and then cleared, so later loads don't
     * reach it.
     */
    public AdCompleteListener loadListener;
    /**
     * Held from showBanner until addAdView runs on the UI thread, then notified with 0 and
     * cleared.
     */
    public AdCompleteListener showListener;
    /**
     * Called on every successful load and never cleared here.
     */
    public CommonCompleteListener completeListener;

    public BannerAdManager() {
        retryCount = 0;
        adView = null;
        lastLoadTime = 0;
        adLoaded = false;
        loadListener = null;
        showListener = null;
        completeListener = null;
    }

    private void reloadAd() {
        // A retry that comes due after destroyBanner has nothing left to load.
        if (adView != null) {
            adView.loadAd();
        }
    }

    /**
     * adPosition "size:L,T,WxH" is in dp, scaled by density. For example "size:10,20,320x50" at
     * density 2 gives margins 20,40 and size 640x100. Otherwise part 1 picks top or center gravity
     * (default bottom) and part 2 is a pixel offset.
     */
    public final void showBanner(Activity activity, String adPosition, AdCompleteListener resultListener) {
        // A missing or not yet loaded banner is rejected before showListener is touched, so a
        // pending show callback is not replaced.
        if (adView == null || !adLoaded) {
            CallbackUtil.notifyComplete(resultListener, 68503, "", null);
            return;
        }
        showListener = resultListener;
        // Null is treated like an empty string: split yields one part, so the default
        // bottom-centered placement applies.
        if (adPosition == null) {
            adPosition = "";
        }
        int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        int width = FrameLayout.LayoutParams.WRAP_CONTENT;
        // The default height is the adaptive banner height converted from dp to pixels, and the
        // width wraps content.
        int height = AppLovinSdkUtils.dpToPx(activity, MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight());
        Util.log("MaxAd banner size, w:", String.valueOf(MaxAdFormat.BANNER.getAdaptiveSize(activity).getWidth()),
                 " h:", String.valueOf(MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight()));
        float density = ScreenInfo.get(activity).density;
        // A non-positive density falls back to 1, so dp values are used unscaled instead of
        // collapsing to 0.
        density = density > 0 ? density : 1.0f;

        String[] parts = adPosition.split(":");
        boolean hasExplicitSize = parts.length > 1 && parts[0].equalsIgnoreCase("size");
        int offsetLeft = 0;
        int offsetTop = 0;
        if (hasExplicitSize) {
            // Turning "x" into "," lets "10,20,320x50" split into four numbers: left, top, width
            // and height. With fewer than four, the margins stay 0 and the size stays default, and
            // no gravity is set either.
            String[] posSizeParts = parts[1].replace("x", ",").split(",");
            if (posSizeParts.length > 3) {
                offsetLeft = Math.round(Util.safeInt(posSizeParts[0], 0) * density);
                offsetTop = Math.round(Util.safeInt(posSizeParts[1], 0) * density);

                int widthDp = Util.safeInt(posSizeParts[2], 0);
                int heightDp = Util.safeInt(posSizeParts[3], 0);
                // A zero or unparsable width or height keeps the adaptive default size, while the
                // margins still apply.
                if (widthDp > 0 && heightDp > 0) {
                    width = Math.round(widthDp * density);
                    height = Math.round(heightDp * density);
                }
            }
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        // An explicit size is placed by margins from the top-left, so no gravity is set on that
        // path.
        if (hasExplicitSize) {
            layoutParams.leftMargin = offsetLeft;
            layoutParams.topMargin = offsetTop;
        } else {
            layoutParams.gravity = gravity;
            // A second part of "top" gives top-center and "center" gives full center; any other
            // word keeps bottom-center.
            if (parts.length > 1) {
                if (parts[1].equalsIgnoreCase("top")) {
                    layoutParams.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
                } else if (parts[1].equalsIgnoreCase("center")) {
                    layoutParams.gravity = Gravity.CENTER;
                }
            }
            // A third part is a pixel offset applied unscaled: "pos:bottom:30" sets topMargin 30
            // and "pos:bottom:-30" sets bottomMargin 30. A value of 0 or an unparsable one adds no
            // margin.
            if (parts.length > 2) {
                int offset = Util.safeInt(parts[2], 0);
                if (offset > 0) {
                    layoutParams.topMargin = offset;
                } else if (offset < 0) {
                    layoutParams.bottomMargin = -offset;
                }
            }
        }

        // Adding the view has to happen on the UI thread, and addAdView answers showListener
        // there.
        activity.runOnUiThread(() -> addAdView(activity, layoutParams));
    }

    public final void hideBanner(Activity activity, AdCompleteListener resultListener) {
        if (adView == null || !adLoaded) {
            CallbackUtil.notifyComplete(resultListener, 68503, "", null);
            return;
        }
        // Auto-refresh stops before the view is detached, and addAdView restarts it on the next
        // show.
        adView.stopAutoRefresh();
        activity.runOnUiThread(this::removeAdView);
        // Success is reported right away with the unit id, not after removeAdView has run.
        CallbackUtil.notifyComplete(resultListener, 0, adView.getAdUnitId(), null);
    }

    private void removeAdView() {
        // An already detached banner skips removal, so a second hide just does nothing to the
        // view.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
    }

    private void addAdView(Activity activity, FrameLayout.LayoutParams layoutParams) {
        // A view can have only one parent, so the banner is detached from any earlier container
        // before addContentView. This also lets showBanner be called again to move it.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }

        activity.addContentView(adView, layoutParams);
        // Resumes the refresh that was paused after the first load or by hideBanner.
        adView.startAutoRefresh();
        CallbackUtil.notifyComplete(showListener, 0, "", null);
        showListener = null;
    }

    public final void destroyBanner(Activity activity, AdCompleteListener resultListener) {
        if (adView == null || !adLoaded) {
            CallbackUtil.notifyComplete(resultListener, 68503, "", null);
            return;
        }
        // The unit id is read now because destroyAd, which runs later on the UI thread, sets
        // adView to null.
        String unitId = adView.getAdUnitId();
        activity.runOnUiThread(this::destroyAd);
        // Cleared at once, so later show, hide or destroy calls report 68503 even before destroyAd
        // has run.
        adLoaded = false;
        CallbackUtil.notifyComplete(resultListener, 0, unitId, null);
    }

    private void destroyAd() {
        adView.destroy();
        // With adView null, the reloadAd of a pending retry does nothing.
        adView = null;
    }

    public final void scheduleRetry() {
        retryCount++;
        // The delay is 2^min(6, retryCount) seconds: the first retry waits 2 s, the third 8 s, and
        // the sixth and later 64 s.
        long delayMs = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryCount)));

        // new Handler() binds to the looper of the calling thread, which must have one.
        new Handler().postDelayed(this::reloadAd, delayMs);
    }

    @Override
    public final void onAdLoaded(MaxAd ad) {
        // Banner ad is ready to be shown.
        Util.log("MaxAdView onAdLoaded: ", ad.getNetworkName());

        // The first load after creation or after destroy pauses auto-refresh, so the banner does
        // not refresh until addAdView starts it on show.
        if (!adLoaded) {
            adView.stopAutoRefresh();
        }

        adLoaded = true;
        retryCount = 0;
        lastLoadTime = Util.longTimestamp();
        // loadListener gets 0 and the unit id, then is cleared so that only the first load answers
        // it.
        CallbackUtil.notifyComplete(loadListener, 0, ad.getAdUnitId(), null);
        loadListener = null;

        if (completeListener != null) {
            completeListener.onComplete();
        }
    }

    @Override
    public final void onAdDisplayed(MaxAd ad) {
        // Banner ad is visible on the screen.
        Util.log("MaxAdView onAdDisplayed: ", ad.getNetworkName());
    }

    @Override
    public final void onAdHidden(MaxAd ad) {
        // Banner ad is hidden.
        Util.log("MaxAdView onAdHidden: ", ad.getNetworkName());
    }

    @Override
    public final void onAdClicked(MaxAd ad) {
        // Banner ad is clicked.
        Util.log("MaxAdView onAdClicked: ", ad.getNetworkName());
    }

    @Override
    public final void onAdLoadFailed(String adUnitId, MaxError error) {
        // Banner ad failed to load.
        Util.log("MaxAdView onAdLoadFailed: ", adUnitId, " ", error.toString());
        // Load failures retry with a growing delay; retryCount resets only on a later success.
        scheduleRetry();
    }

    @Override
    public final void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // Banner ad failed to display.
        Util.log("MaxAdView onAdDisplayFailed: ", ad.getNetworkName());
        // A display failure also reloads through the same backoff.
        scheduleRetry();
    }

    @Override
    public final void onAdExpanded(MaxAd ad) {
        // Banner ad expanded.
        Util.log("MaxAdView onAdExpanded: ", ad.getNetworkName());
    }

    @Override
    public final void onAdCollapsed(MaxAd ad) {
        // A banner expanded ad is collapsed.
        Util.log("MaxAdView onAdCollapsed: ", ad.getNetworkName());
    }
}
