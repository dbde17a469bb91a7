/*
 * Wires analytics for the host activity. initSingular reads the Singular key and secret from
 * resources and starts the SDK only when both are non-empty, with OAID collection, the device id
 * as custom user id and a deep-link handler. That handler passes share links on to
 * SeldaLiaManager. trackAdRevenue attaches paid-event listeners to interstitial, rewarded and
 * banner ads, and reportAdRevenue forwards each paid value to Singular once it is initialized. The
 * constructor sets the static adRevenueDisabled flag, so a tracker must be constructed before
 * trackAdRevenue for that resource switch to apply.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.seldalia.nativesdk.utils.Util;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;
import com.singular.sdk.SingularConfig;
import com.singular.sdk.SingularLinkParams;
import com.singular.sdk.internal.Utils;

public final class AnalyticsTracker {
    public final Activity activity;

    /**
     * Static and filled only while null, so a later initSingular call reuses the first activity
     * intent seen instead of the current one.
     */
    public static Intent singularIntent;
    /**
     * Set only after Singular.init returns; reportAdRevenue skips the Singular call until then but
     * still logs.
     */
    public static boolean singularInitialized;

    public final void initSingular() {
        final String apiKey = activity.getString(R.string.singular_api_key);
        final String secret = activity.getString(R.string.singular_secret);
        final String deviceId = DeviceInfo.deviceId;

        if (!TextUtils.isEmpty(apiKey) && !TextUtils.isEmpty(secret)) {
            SingularConfig config = new SingularConfig(apiKey, secret);
            config.withOAIDCollection();
            if (!TextUtils.isEmpty(deviceId)) {
                config.withCustomUserId(deviceId);
            }
            if (singularIntent == null) {
                singularIntent = activity.getIntent();
            }
            config.withSingularLink(singularIntent, this::handleSingularLink, 60);
            // Verbose SDK logging and the ad id lookup happen only when Util.isDebug reports true
            // for the activity.
            if (Util.isDebug(activity)) {
                this.configureSingular(config);
            }
            Singular.init(activity, config);
            singularInitialized = true;
            Util.log("SingularAnalytics init");
        }
    }

    /**
     * A passthrough starting with the share prefix carries a base64 value after that prefix, which
     * is decoded and handed to onShareDataReceived. replaceFirst treats the prefix as a regular
     * expression.
     */
    private void handleSingularLink(SingularLinkParams params) {
        final String deeplink = params.getDeeplink();
        final String passthrough = params.getPassthrough();
        final String sharePrefix = activity.getString(R.string.singular_share_prefix);
        if (!TextUtils.isEmpty(passthrough) && passthrough.startsWith(sharePrefix)) {
            SeldaLiaManager.onShareDataReceived(Util.base64Decode(passthrough.replaceFirst(sharePrefix, "")));
        }
        Util.log("Singular link: " + deeplink + " p: " + passthrough);
    }

    /**
     * Tries the backup lookup when the first one gives an empty or null id. configureSingular runs
     * this on a separate thread so its caller is not held up.
     */
    private void logPlayStoreAdId() {
        String playStoreAdId = Utils.getPlayStoreAdId(activity);
        if (Utils.isEmptyOrNull(playStoreAdId)) {
            playStoreAdId = Utils.getPlayStoreAdIdByBackupMethod(activity);
        }
        Util.log("Singular PlayStoreAdId: " + playStoreAdId);
    }

    public final void configureSingular(SingularConfig config) {
        config.withLoggingEnabled()
                .withLogLevel(0);
        new Thread(this::logPlayStoreAdId).start();
    }

    public FirebaseAnalytics firebaseAnalytics = null;

    public AppEventsLogger facebookLogger = null;

    public AnalyticsTracker(Activity activity) {
        this.activity = activity;
        adRevenueDisabled = Util.isEnable(activity, R.string.pp_ad_revenue_off);
    }

    /**
     * Ad Revenue Tracker
     */
    public static boolean adRevenueDisabled;
    public static Object adObject;
    /**
     * Null ads, and ads of any type other than the three handled, are ignored. The setter replaces
     * any paid-event listener already on the ad.
     */
    public static <T> void trackAdRevenue(T ad) {
        if (ad == null) {
            return;
        }
        if (adRevenueDisabled) {
            Util.log("PP SDK Ad Revenue not enable");
            return;
        }
        if (ad instanceof InterstitialAd) {
            final InterstitialAd interstitialAd = (InterstitialAd) ad;
            interstitialAd.setOnPaidEventListener(value -> reportAdRevenue(value, interstitialAd.getAdUnitId(), interstitialAd.getResponseInfo()));
        } else if (ad instanceof RewardedAd) {
            final RewardedAd rewardedAd = (RewardedAd) ad;
            rewardedAd.setOnPaidEventListener(value -> reportAdRevenue(value, rewardedAd.getAdUnitId(), rewardedAd.getResponseInfo()));
        } else if (ad instanceof AdView) {
            final AdView adView = (AdView) ad;
            adView.setOnPaidEventListener(value -> reportAdRevenue(value, adView.getAdUnitId(), adView.getResponseInfo()));
        }
    }

    public static void reportAdRevenue(AdValue adValue, String adUnitId, ResponseInfo responseInfo) {
        // A missing ResponseInfo or adapter class name becomes an empty network name rather than
        // null.
        String networkName = responseInfo != null ? responseInfo.getMediationAdapterClassName() : null;
        if (networkName == null) {
            networkName = "";
        }
        if (singularInitialized) {
            // Micros become currency units, so 1500000 micros is reported as 1.5.
            final SingularAdData singularAdData = new SingularAdData("AdMob", adValue.getCurrencyCode(), adValue.getValueMicros() / 1e6);
            singularAdData.withAdUnitId(adUnitId)
                    .withNetworkName(networkName);
            Singular.adRevenue(singularAdData);
        }
        Util.log("Singular Ad Revenue: " + adUnitId + " from " + networkName);
    }

}
