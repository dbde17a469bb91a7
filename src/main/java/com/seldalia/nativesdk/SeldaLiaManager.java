/*
 * Serves as the native side of the game. One instance per activity sets up configuration, device
 * info, ads, analytics, push, remote config and billing, then offers calls for login, ads, local
 * notifications, purchases, dialogs, sharing and version checks. Most calls answer a listener with
 * an int code, where 0 means success. Ad calls branch on AppLovinConfig.applovinEnabled, and login
 * and purchase calls branch on AppLovinConfig.isNotAmazonEnv. All events pass through logEvent,
 * which fans out to Firebase, Facebook and Singular. The share data and the ad listener registry
 * are static and shared across instances.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.seldalia.nativesdk.interfaces.AdCompleteListener;
import com.seldalia.nativesdk.interfaces.CommonJsonCompleteListener;
import com.seldalia.nativesdk.interfaces.CommonListCompleteListener;
import com.seldalia.nativesdk.interfaces.CommonStringCompleteListener;
import com.seldalia.nativesdk.interfaces.LoginCompleteListener;
import com.seldalia.nativesdk.interfaces.OnAdCompleteListener;
import com.seldalia.nativesdk.lib.NotificationCanceller;
import com.seldalia.nativesdk.manager.AdMobManager;
import com.seldalia.nativesdk.manager.WebViewActivity;
import com.seldalia.nativesdk.model.UserData;
import com.seldalia.nativesdk.service.FCMService;
import com.seldalia.nativesdk.utils.Util;
import com.singular.sdk.Singular;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns a single Activity and sets up every SDK from its constructor. Ad calls go to AppLovin MAX
 * when AppLovinConfig.applovinEnabled is set; otherwise they go to AdMob through listeners kept in
 * AdListenerRegistry.adListeners.
 */
public final class SeldaLiaManager {
    public final Activity activity;
    /**
     * Captured once at construction; nothing in this class updates it when a new intent arrives.
     */
    public Intent launchIntent;
    public AdMobManager adMobManager;
    /**
     * Replaced on every Google or device login, so signOut acts on the most recent one and does
     * nothing before the first.
     */
    public GoogleLogin loginClient;
    public RemoteConfigHelper remoteConfigHelper;
    public AnalyticsTracker analyticsHelper;
    /**
     * Answered by reportPurchase and reportAmazonPurchase with a JSON summary of each purchase; it
     * is only read in this class, so a caller must set it.
     */
    public CommonJsonCompleteListener purchaseListener;
    /**
     * Listener for the result of the WebView opened by {@link #openWebView}.
     */
    public CommonStringCompleteListener webViewResultListener = null;
    /**
     * Static, so the token is shared across all instances. It is null until the first token or the
     * request timeout.
     */
    public static String shareData = null;
    /**
     * Holds at most one waiting fetchShareData caller, which onShareDataReceived answers and
     * clears.
     */
    public static CommonStringCompleteListener shareDataListener = null;
    /**
     * Set by registerTimerReceiver and nulled by unregisterTimerReceiver, so a second unregister
     * does nothing.
     */
    private TimerReceiver timerReceiver;

    public SeldaLiaManager(Activity act) {
        this.activity = act;
        // Read before any setup step, so it is the intent the activity was created with.
        this.launchIntent = act.getIntent();

        // AppLovinConfig is initialised before initBilling and the ad calls, which branch on its
        // flags.
        AppLovinConfig.init(act);
        WebViewDataDirHelper.init(act);

        // DeviceInfo must be filled before initAnalytics reads deviceId and registerTimerReceiver
        // reads packageName.
        DeviceInfo.init(act);

        LanguageManager.applyStoredLanguage(act);

        ApiConstants.init(act);
        DeviceInfo.initLocale(act);
        UserDataStore.load(act);

        DeviceInfo.registerActivityCounter(act);
        // ActivityTracker takes this activity as current at once, so later code asking it for the
        // front activity has an answer from here on.
        ActivityTracker.register(act);
        registerTimerReceiver();
        AdsManager.initAds(act);
        initAdMobManager();
        initAdMob();

        // Until MAX reports its SDK initialised, the MAX load calls below answer 68402 at once.
        ApplovinMaxManager.getInstance().initSdkWhenReady(act);

        // Analytics starts after the ad managers, so events they log during setup are dropped by
        // logEvent. It also precedes initFcm, whose token callback checks analyticsHelper.
        initAnalytics();
        initFcm();
        initRemoteConfig();
        initBilling();
        // Runs last, after billing, so every service set up above exists when the version tips
        // appear.
        AppActions.showVersionTips(act);
    }

    public final void initRemoteConfig() {
        this.remoteConfigHelper = new RemoteConfigHelper(this.activity);
        // A first fetch at startup with no callback; fetchRemoteConfig starts another fetch, with
        // its own callback, each time it is called.
        this.remoteConfigHelper.fetchConfig(null);
    }

    public final void initFcm() {
        Util.log("FCM init.");
        // The default Firebase app is initialised before the token fetch and topic subscription
        // below use Firebase.
        FirebaseApp.initializeApp(this.activity);

        // Whichever thread delivers the token, onPushToken forwards it only if Singular is already
        // up.
        FCMService.fetchToken(token -> onPushToken(token));

        // Example: on a live build whose locale country is US, the topic subscription gets "us".
        if (Util.isLive(this.activity)) {
            // Live builds subscribe to the lowercase country code of the current locale. Other
            // builds pass null.
            FCMService.subscribeCountryTopic(Util.getLocale(this.activity).getCountry().toLowerCase());
        } else {
            FCMService.subscribeCountryTopic(null);
        }
    }

    public final void initAnalytics() {
        Activity act = this.activity;
        this.analyticsHelper = new AnalyticsTracker(act);
        this.analyticsHelper.firebaseAnalytics = FirebaseAnalytics.getInstance(act);
        // The Firebase user id is set only when a device id exists. Facebook logging is set up
        // only when facebook_app_id is non-empty.
        if (!TextUtils.isEmpty(DeviceInfo.deviceId)) {
            this.analyticsHelper.firebaseAnalytics.setUserId(DeviceInfo.deviceId);
        }
        Util.log("FireBase Analytics init");
        // An empty facebook_app_id leaves facebookLogger null, and logEvent checks for that before
        // every Facebook call.
        if (!TextUtils.isEmpty(act.getString(R.string.facebook_app_id))) {
            FacebookSdk.sdkInitialize(act);
            this.analyticsHelper.facebookLogger = AppEventsLogger.newLogger(act);
            Util.log("Facebook Analytics init");
        }
        // Until Singular reports it is initialised, logEvent, onPushToken and both revenue reports
        // skip Singular.
        this.analyticsHelper.initSingular();
        // This event is logged only after analyticsHelper is assigned, since logEvent ignores
        // calls before that.
        logCommonEvent("sdk_init");
    }

    public final void initAdMob() {
        Util.log("Admob V2 init.");
        AdManager adManager = AdManager.getInstance();
        Context context = this.activity;
        // Events raised inside AdManager come back through logNamedEvent at level 1, so they share
        // the filtering and fan-out of every other event.
        adManager.reporter = (eventName, params) -> logNamedEvent(eventName, params);
        // a configured limit only replaces the default when it is positive
        int interstitialLimit = AdManager.maxInterstitialCount;
        // Integer.parseInt throws on a non-numeric resource, so each limit resource must hold an
        // integer, even "0".
        int parsedInterstitial = Integer.parseInt(context.getString(R.string.am_interstitial_ad_limit));
        // Example: an am_interstitial_ad_limit of "5" sets the limit to 5, while "0" or "-2" keeps
        // the value AdManager already had.
        AdManager.maxInterstitialCount = parsedInterstitial > 0 ? parsedInterstitial : interstitialLimit;
        int rewardedLimit = AdManager.maxRewardedCount;
        int parsedRewarded = Integer.parseInt(context.getString(R.string.am_rewarded_ad_limit));
        AdManager.maxRewardedCount = parsedRewarded > 0 ? parsedRewarded : rewardedLimit;
        int bannerLimit = AdManager.maxBannerCount;
        int parsedBanner = Integer.parseInt(context.getString(R.string.am_banner_ad_limit));
        AdManager.maxBannerCount = parsedBanner > 0 ? parsedBanner : bannerLimit;
        // Uses the same resource, sdk_event_name_ad, that logAdEventWithCode logs under.
        adManager.eventName = context.getString(R.string.sdk_event_name_ad);
    }

    public final void initBilling() {
        // Google Play billing is used outside the Amazon environment; on Amazon, PurchaseManager
        // does its own store setup with the activity.
        if (AppLovinConfig.isNotAmazonEnv()) {
            PayManager payManager = PayManager.getInstance();
            Activity act = this.activity;
            // PayManager itself receives purchase updates. The connection is started through a
            // listener that holds the same PayManager.
            BillingClient client = BillingClient.newBuilder(act).enablePendingPurchases().setListener(payManager).build();
            payManager.billingClient = client;
            if (client != null) {
                client.startConnection(new BillingConnectionListener(payManager));
            }
        } else {
            PurchaseManager.getInstance().initialize(this.activity);
        }
    }

    public final void initAdMobManager() {
        String appId = this.activity.getString(R.string.gms_ads_application_id);
        // When the AdMob app id is empty, adMobManager stays null. Only showOpenAd checks for
        // that; the other AdMob paths check AdMobManager.isInit.
        if (TextUtils.isEmpty(appId)) {
            Util.log("AdMobAppId empty, AdMobManager not init");
            return;
        }
        // The anonymous subclass turns AdMobManager events into analytics and registry results.
        // The adId each event carries is used as the registry key, which is the key the *Native
        // helpers hand to AdMobManager.
        this.adMobManager = new AdMobManager(this.activity) {
            private void logEventInternal(final String eventName) {
                // Logged at level 1 with no key or parameters, so only the event name is sent.
                SeldaLiaManager.this.logEvent(eventName, null, 1, null);
            }

            private void notifyResult(final int code, final String key) {
                // Looks up and removes the listener registered under this key; an unknown key is
                // ignored.
                SeldaLiaManager.notifyAdResult(code, key);
            }

            @Override
            public void onLogEvent(String eventName) {
                // Events from the AdMob manager are logged 1 s later on the main handler.
                Util.getMainHandler().postDelayed(() -> logEventInternal(eventName), 1000L);
            }

            @Override
            public void onLoaded(String adId) {
                notifyResult(0, adId);
                // Each successful load also logs an ad event with type code, mediation none and
                // code "0".
                logAdEventWithCode(SeldaLiaManager.this, "code", "none", 0);
            }

            @Override
            public void onError(String adId, int errorCode) {
                // A zero error code would read as success to listeners, so it is replaced with
                // 68500 before being reported.
                if (errorCode == 0) {
                    errorCode = 68500;
                }
                int finalErrorCode = errorCode;
                // Failures reach the listener 3 s later on the main handler, while onLoaded and
                // onClosed notify immediately.
                Util.getMainHandler().postDelayed(() -> notifyResult(finalErrorCode, adId), 3000L);
                // The analytics event is logged at once with the final code, before the delayed
                // notification reaches the listener.
                logAdEventWithCode(SeldaLiaManager.this, "code", "none", errorCode);
            }

            @Override
            public void onClosed(String adId) {
                // A close answers the waiting listener with 0 and logs nothing.
                notifyResult(0, adId);
            }

            @Override
            public void onOpened(String network, String format, String adId) {
                String mediationName = "";
                // Only the three known formats produce a name. Any other format leaves
                // mediationName empty and logs no mediation event.
                switch (format) {
                    case "interstitial":
                        // Example: an interstitial opening with ad id X logs the name
                        // MediationNameUtil makes from X and "it"; rewarded uses "rw" and banners
                        // "BN".
                        mediationName = MediationNameUtil.normalizeMediationName(adId, "it");
                        break;
                    case "rewarded_video":
                        mediationName = MediationNameUtil.normalizeMediationName(adId, "rw");
                        break;
                    case "banner":
                        mediationName = MediationNameUtil.normalizeMediationName(adId, "BN");
                        break;
                }
                if (!TextUtils.isEmpty(mediationName)) {
                    logAdEventWithCode(SeldaLiaManager.this, "mediation", mediationName, 0);
                }
            }
        };
    }

    @Override
    public final void finalize() {
        Util.log("Acme Manager finalize!");
    }

    private void finishAndQuit() {
        Util.finishAndQuit(this.activity);
    }

    public final void openSupportChat() {
        // The open user id is read from UserDataStore, which both login callbacks fill when a user
        // comes back.
        AppActions.openSupportPage(activity, DeviceInfo.appName, UserDataStore.getOpenUserId());
    }

    private void onPushToken(String token) {
        // The token is forwarded only once Singular is initialised; a token that arrives earlier
        // is not resent here.
        if (this.analyticsHelper != null && AnalyticsTracker.singularInitialized) {
            Singular.setFCMDeviceToken(token);
        }
    }

    public static void onShareDataReceived(String data) {
        // Stored before the listener check, so a fetchShareData call made later answers at once
        // from this value.
        shareData = data;
        if (shareDataListener != null) {
            // The posted task reads shareData when it runs, not the data passed in. It then clears
            // shareDataListener so each waiting listener fires once.
            Util.getMainHandler().post(() -> {
                shareDataListener.onComplete(0, shareData);
                shareDataListener = null;
            });
        }
    }

    public static void fetchShareData(CommonStringCompleteListener listener) {
        // When the share data is already known, the listener runs synchronously on the caller's
        // thread. When it is not, it later runs on the main thread.
        if (shareData != null) {
            listener.onComplete(0, shareData);
        } else {
            // Only one listener can wait at a time; a second request made before the data arrives
            // replaces the first listener, which is then never called.
            shareDataListener = listener;
            // If no share data arrives within 60 s, onShareDataReceived("") runs and the pending
            // listener gets an empty string. That empty string is stored as shareData until real
            // data overwrites it; data that already arrived is kept.
            Util.getMainHandler().postDelayed(() -> {
                if (shareData == null) {
                    onShareDataReceived("");
                }
            }, 60000L);
        }
    }

    public final void registerTimerReceiver() {
        final IntentFilter intentFilter = new IntentFilter();
        // Both actions carry the package prefix. scheduleNotification and cancelNotification build
        // ".TIMER_ACTION" the same way, so the strings must stay in step.
        intentFilter.addAction(DeviceInfo.packageName + ".TIMER_ACTION_REPEATING");
        intentFilter.addAction(DeviceInfo.packageName + ".TIMER_ACTION");
        // The receiver is kept in timerReceiver so unregisterTimerReceiver can remove this exact
        // registration.
        this.activity.registerReceiver(timerReceiver = new TimerReceiver(), intentFilter);
    }

    /**
     * Unregisters the receiver that registerTimerReceiver made, once, when this manager's activity
     * is destroyed or a new manager replaces this one. A receiver the system already dropped with
     * its destroyed activity is only logged.
     */
    public final void unregisterTimerReceiver() {
        if (timerReceiver != null) {
            try {
                this.activity.unregisterReceiver(timerReceiver);
            } catch (IllegalArgumentException e) {
                // Logged rather than rethrown, so the teardown that calls this continues.
                Util.exception(e);
            }
            // Cleared whether or not unregistering threw, so a second call does nothing.
            timerReceiver = null;
        }
    }

    private void openMarket() {
        // Opens the store page of this app's own package, with no clipboard copy.
        this.openMarketUrl(DeviceInfo.packageName);
    }

    private void openMarketAndCopy() {
        this.openMarketUrl(DeviceInfo.packageName);
        // Copies the app name from DeviceInfo after the store intent has been started.
        AppActions.copyToClipboard(this.activity, DeviceInfo.appName);
    }

    private void openStoreAndCopyName() {
        this.openMarketUrl(DeviceInfo.packageName);
        AppActions.copyToClipboard(this.activity, DeviceInfo.appName);
    }

    public final void startGoogleLogin(LoginCompleteListener listener) {
        // login_start is logged first, and onGoogleLoginCallback logs login_callback when the flow
        // ends.
        this.logCommonEvent("login_start");
        // Each call makes a new GoogleLogin, dropping any earlier one, and wraps the caller's
        // listener in onGoogleLoginCallback.
        this.loginClient = new GoogleLogin(this.activity, (code, user) -> onGoogleLoginCallback(listener, code, user));
        // Codes reported by the login flow become analytics events through logResultCode: positive
        // codes as code events, others by event name.
        this.loginClient.resultListener = (eventName, errorCode) -> logResultCode(eventName, errorCode);
        GoogleLogin login = this.loginClient;
        // no server client ID is set, so only the e-mail is requested
        GoogleSignInOptions options = TextUtils.isEmpty("")
                ? new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
                : new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken("").requestEmail()
                .build();
        // The client is kept on the login object as signInClient before the sign-in activity
        // starts.
        GoogleSignInClient client = login.signInClient = GoogleSignIn.getClient(login.activity, options);
        // The sign-in result comes back through onActivityResult under request code 10021, so that
        // code must match wherever the result is dispatched.
        login.activity.startActivityForResult(client.getSignInIntent(), 10021);
        Activity act = login.activity;
        // The loading overlay is shown after the sign-in intent is sent, and this method does not
        // hide it.
        LoadingOverlay.getInstance().display(act);
    }

    public final void loginWithVersionCheck(LoginCompleteListener listener) {
        // With the upgrade check disabled, login starts at once after a check_version_skip event.
        // Otherwise checkVersion runs first and login starts from its pass callback.
        if (Util.DISABLE_UPGRADE_CHECK) {
            logCommonEvent("check_version_skip");
            if (AppLovinConfig.isNotAmazonEnv()) {
                // Google Play builds sign in with Google, and the Amazon environment uses the
                // shared AmazonLoginManager.
                startGoogleLogin(listener);
            } else {
                if (AmazonLoginManager.instance == null) {
                    synchronized (AmazonLoginManager.class) {
                        if (AmazonLoginManager.instance == null) {
                            AmazonLoginManager.instance = new AmazonLoginManager();
                        }
                    }
                }
                // The Amazon manager is created once under a class lock and then reused by every
                // login and sign-out call.
                AmazonLoginManager.instance.login(this.activity, listener);
            }
        } else {
            // On this path, login starts from the version check's pass callback, whatever code and
            // result it carries.
            checkVersion((code, result) -> loginAfterVersionCheck(listener, code, result));
        }
    }

    /**
     * The check's code and result are ignored; only the store environment decides which login
     * runs.
     */
    private void loginAfterVersionCheck(LoginCompleteListener listener, int code, JSONObject result) {
        if (AppLovinConfig.isNotAmazonEnv()) {
            startGoogleLogin(listener);
        } else {
            if (AmazonLoginManager.instance == null) {
                synchronized (AmazonLoginManager.class) {
                    if (AmazonLoginManager.instance == null) {
                        AmazonLoginManager.instance = new AmazonLoginManager();
                    }
                }
            }
            AmazonLoginManager.instance.login(this.activity, listener);
        }
    }

    public final void loginWithDeviceUser(LoginCompleteListener listener) {
        UserData user = new UserData(DeviceInfo.deviceId, DeviceInfo.deviceId, "", "0");
        // Device login reuses GoogleLogin with a UserData built from the device id, so no sign-in
        // UI is shown. Unlike the Google flow, it logs no login_callback event.
        this.loginClient = new GoogleLogin(this.activity, (code, result) -> onLoginCallback(listener, code, result));
        // The result goes through onLoginCallback, which stores the user and runs handleUserPolicy
        // as the Google flow does.
        this.loginClient.loginWithUser(user);
    }

    public final void signOut(LoginCompleteListener listener) {
        if (AppLovinConfig.isNotAmazonEnv()) {
            // On the Google path, the listener is not called when no Google login has been started
            // in this manager.
            if (this.loginClient != null) {
                // The caller's listener may be null, since the wrapper checks before forwarding.
                this.loginClient.signOut((code, result) -> {
                    if (listener != null) {
                        listener.onComplete(code, result);
                    }
                });
            }
        } else {
            if (AmazonLoginManager.instance == null) {
                synchronized (AmazonLoginManager.class) {
                    if (AmazonLoginManager.instance == null) {
                        AmazonLoginManager.instance = new AmazonLoginManager();
                    }
                }
            }
            Context context = this.activity;
            try {
                // An exception thrown at once by the Amazon sign-out call is turned into a code
                // below rather than passed on.
                AuthorizationManager.signOut(context.getApplicationContext(), new SignOutListener(listener));
            } catch (Exception e) {
                Util.exception(e);
                String message = e.getMessage();
                Util.log(message);
                // Example: a message containing "Invalid API" anywhere, such as "Invalid API key",
                // gives 68313 without a toast.
                if (message != null) {
                    // A message containing "Invalid API" reports 68313 without a toast. Any other
                    // message reports 68208 and shows a toast, and a null message reports 68208
                    // silently.
                    if (message.contains("Invalid API")) {
                        if (listener != null) {
                            listener.onComplete(68313, null);
                        }
                    } else {
                        if (listener != null) {
                            listener.onComplete(68208, null);
                        }
                        Util.toast(context, message);
                    }
                } else if (listener != null) {
                    listener.onComplete(68208, null);
                }
            }
        }
    }

    /**
     * Checks run in order: SDK ready (else 68402), then a non-empty id (else 68404). A new id then
     * goes to loadRewarded, and a ready ad answers 0 at once. Otherwise the holder reloads and
     * answers through its loadListener when onAdLoaded fires.
     */
    public final void loadRewardedVideoAd(String adId, AdCompleteListener listener) {
        if (AppLovinConfig.applovinEnabled) {
            ApplovinMaxManager maxManager = ApplovinMaxManager.getInstance();
            Activity act = this.activity;
            Util.log("mPPMaxRewardedMap size: " + maxManager.rewardedAds.size());
            if (!ApplovinMaxManager.sdkInitialized) {
                CallbackUtil.notifyComplete(listener, 68402, adId, null);
                return;
            }
            if (TextUtils.isEmpty(adId)) {
                CallbackUtil.notifyComplete(listener, 68404, adId, null);
                return;
            }
            // Holders are looked up by ad unit id, so each id maps to one holder.
            RewardedAdHolder holder = maxManager.rewardedAds.get(adId);
            if (holder == null) {
                // An id seen for the first time goes to loadRewarded together with the caller's
                // listener.
                maxManager.loadRewarded(act, adId, listener);
            } else if (holder.rewardedAd != null && holder.rewardedAd.isReady()) {
                // A ready ad answers 0 at once without loading again.
                CallbackUtil.notifyComplete(listener, 0, adId, null);
            } else {
                // create the rewarded ad if the holder has none yet
                if (holder.rewardedAd == null) {
                    holder.rewardedAd = MaxRewardedAd.getInstance(adId, act);
                    holder.rewardedAd.setListener(holder);
                }
                // Only the latest waiting caller is answered: a second load replaces loadListener,
                // and a failed load leaves it set for the retry's success.
                holder.loadListener = listener;
                holder.rewardedAd.loadAd();
            }
        } else {
            // The random key is registered before the isInit check, so the 68402 failure is
            // delivered through the same registry that AdMob results use.
            String key = Util.randomName("ad_");
            // The listener is stored under a key generated for this call, so each load has its own
            // registry entry.
            AdListenerRegistry.adListeners.put(key, listener);
            if (!AdMobManager.isInit) {
                notifyAdResult(68402, key);
            } else {
                // The load runs on the UI thread, and its result comes back through notifyAdResult
                // under this key.
                this.activity.runOnUiThread(() -> loadRewardedVideoNative(key, adId));
            }
        }
    }

    /**
     * Makes the same 68402 and 68404 checks as loadRewardedVideoAd, but caps banners: once three
     * or more are cached, no new one is made.
     */
    public final void loadBannerAd(String adId, String postFix, AdCompleteListener listener) {
        if (AppLovinConfig.applovinEnabled) {
            ApplovinMaxManager maxManager = ApplovinMaxManager.getInstance();
            Activity act = this.activity;
            Util.log("mPPMaxBannerList size: " + maxManager.bannerAds.size());
            if (!ApplovinMaxManager.sdkInitialized) {
                CallbackUtil.notifyComplete(listener, 68402, adId, null);
                return;
            }
            if (TextUtils.isEmpty(adId)) {
                CallbackUtil.notifyComplete(listener, 68404, adId, null);
                return;
            }
            // Once three or more MAX banners are cached, no new banner is created. The call
            // succeeds only if one of the cached banners is ready; otherwise it reports 68409.
            if (maxManager.bannerAds.size() >= 3) {
                // enough banners are cached: succeed only if one of them is ready
                int targetIdx = -1;
                // At the cap the list holds at least three entries, so the outcome is -2 (none
                // ready, 68409) or a random ready index (0).
                if (!maxManager.bannerAds.isEmpty()) {
                    ArrayList<Integer> readyIds = maxManager.getReadyBanners();
                    if (readyIds.isEmpty()) {
                        targetIdx = -2;
                    } else {
                        // The chosen index is not stored; showBannerWithKey picks a banner again
                        // when it shows one.
                        targetIdx = readyIds.get(new Random().nextInt(readyIds.size()));
                    }
                }
                if (targetIdx >= 0) {
                    CallbackUtil.notifyComplete(listener, 0, adId, null);
                } else {
                    CallbackUtil.notifyComplete(listener, 68409, adId, null);
                }
            } else {
                // Below the cap, a new banner is created for this id and the listener is passed on
                // to createBannerAd.
                maxManager.createBannerAd(act, adId, listener);
            }
        } else {
            String key = Util.randomName("ad_");
            AdListenerRegistry.adListeners.put(key, listener);
            if (!AdMobManager.isInit) {
                notifyAdResult(68402, key);
            } else {
                // postFix travels with the key and ad unit id to the AdMob banner load.
                this.activity.runOnUiThread(() -> loadBannerNative(key, adId, postFix));
            }
        }
    }

    /**
     * Works like loadBannerAd for interstitials, with the same three-ad cap and the same 68402,
     * 68404 and 68409 codes.
     */
    public final void loadInterstitialAd(String adId, AdCompleteListener listener) {
        if (AppLovinConfig.applovinEnabled) {
            ApplovinMaxManager maxManager = ApplovinMaxManager.getInstance();
            Activity act = this.activity;
            Util.log("mPPMaxInterstitialAdList size: " + maxManager.interstitialAds.size());
            if (!ApplovinMaxManager.sdkInitialized) {
                CallbackUtil.notifyComplete(listener, 68402, adId, null);
                return;
            }
            if (TextUtils.isEmpty(adId)) {
                CallbackUtil.notifyComplete(listener, 68404, adId, null);
                return;
            }
            if (maxManager.interstitialAds.size() >= 3) {
                // enough interstitials are cached: succeed only if one of them is ready
                int targetIdx = -1;
                if (!maxManager.interstitialAds.isEmpty()) {
                    ArrayList<Integer> readyIds = maxManager.getReadyInterstitials();
                    if (readyIds.isEmpty()) {
                        targetIdx = -2;
                    } else {
                        targetIdx = readyIds.get(new Random().nextInt(readyIds.size()));
                    }
                }
                if (targetIdx >= 0) {
                    CallbackUtil.notifyComplete(listener, 0, adId, null);
                } else {
                    CallbackUtil.notifyComplete(listener, 68409, adId, null);
                }
            } else {
                // Below the cap, loadInterstitial starts a load for this id and receives the
                // caller's listener.
                maxManager.loadInterstitial(act, adId, listener);
            }
        } else {
            String key = Util.randomName("ad_");
            AdListenerRegistry.adListeners.put(key, listener);
            if (!AdMobManager.isInit) {
                notifyAdResult(68402, key);
            } else {
                this.activity.runOnUiThread(() -> loadInterstitialNative(key, adId));
            }
        }
    }

    /**
     * The listener-only show and banner calls bypass AdListenerRegistry: MAX gets the listener
     * directly, and AdManager gets it on the UI thread.
     */
    public final void showRewardedAd(OnAdCompleteListener listener) {
        if (AppLovinConfig.applovinEnabled) {
            ApplovinMaxManager.getInstance().showRewardedAd(listener);
        } else {
            this.activity.runOnUiThread(() -> showRewardedAdInternal(listener));
        }
    }

    private void showRewardedAdInternal(OnAdCompleteListener listener) {
        AdManager.getInstance().showRewarded(this.activity, listener);
    }

    public final void showInterstitialAd(OnAdCompleteListener listener) {
        if (AppLovinConfig.applovinEnabled) {
            ApplovinMaxManager.getInstance().showInterstitial(listener);
        } else {
            this.activity.runOnUiThread(() -> showInterstitialInternal(listener));
        }
    }

    private void showInterstitialInternal(OnAdCompleteListener listener) {
        AdManager.getInstance().showInterstitial(this.activity, listener);
    }

    public final void hideBanner(OnAdCompleteListener listener) {
        if (AppLovinConfig.applovinEnabled) {
            ApplovinMaxManager.getInstance().hideBanner(this.activity, listener);
        } else {
            // Posted to the UI thread, like every AdMob call in this class.
            this.activity.runOnUiThread(() -> AdManager.getInstance().hideBanner(listener));
        }
    }

    public final void showBanner(String postFix, OnAdCompleteListener listener) {
        if (AppLovinConfig.applovinEnabled) {
            ApplovinMaxManager.getInstance().showBanner(this.activity, postFix, listener);
        } else {
            this.activity.runOnUiThread(() -> showBannerInternal(postFix, listener));
        }
    }

    private void showBannerInternal(String postFix, OnAdCompleteListener listener) {
        AdManager.getInstance().showBanner(this.activity, postFix, listener);
    }

    public final void destroyBanner(OnAdCompleteListener listener) {
        if (AppLovinConfig.applovinEnabled) {
            ApplovinMaxManager.getInstance().destroyBanner(this.activity, listener);
        } else {
            this.activity.runOnUiThread(() -> AdManager.getInstance().destroyBanner(listener));
        }
    }

    /**
     * On MAX only the current banner is destroyed and adId is ignored; on AdMob the banner
     * registered under adId is closed.
     */
    public final void destroyBannerAd(String adId, AdCompleteListener listener) {
        if (AppLovinConfig.applovinEnabled) {
            ApplovinMaxManager maxManager = ApplovinMaxManager.getInstance();
            Activity act = this.activity;
            BannerAdManager banner = maxManager.currentBanner;
            if (banner == null) {
                // With no current banner, the listener gets 68402 and an empty id.
                CallbackUtil.notifyComplete(listener, 68402, "", null);
            } else {
                banner.destroyBanner(act, listener);
                // Removing the current banner from bannerAds frees a slot under the three-banner
                // cap in loadBannerAd.
                maxManager.bannerAds.remove(maxManager.currentBanner);
                // With currentBanner cleared, the next showBannerWithKey picks a new ready banner.
                maxManager.currentBanner = null;
            }
        } else {
            // Unlike the load calls, this registers the listener under the caller's adId rather
            // than under a random key.
            AdListenerRegistry.adListeners.put(adId, listener);
            if (!AdMobManager.isInit) {
                notifyAdResult(68402, adId);
            } else {
                this.activity.runOnUiThread(() -> closeBannerNative(adId));
            }
        }
    }

    /**
     * On MAX the key is not used: the current banner is shown, or a random ready banner becomes
     * current first.
     */
    public final void showBannerWithKey(String key, String postFix, AdCompleteListener listener) {
        if (AppLovinConfig.applovinEnabled) {
            ApplovinMaxManager maxManager = ApplovinMaxManager.getInstance();
            Activity act = this.activity;
            if (maxManager.currentBanner == null) {
                // pick a random ready banner as the current one
                int targetIdx = -1;
                if (!maxManager.bannerAds.isEmpty()) {
                    ArrayList<Integer> readyIds = maxManager.getReadyBanners();
                    if (readyIds.isEmpty()) {
                        targetIdx = -2;
                    } else {
                        targetIdx = readyIds.get(new Random().nextInt(readyIds.size()));
                    }
                }
                // -1 means no banners are cached, which reports 68406. -2 means banners are cached
                // but none is ready, which reports 68503.
                if (targetIdx == -1) {
                    CallbackUtil.notifyComplete(listener, 68406, "", null);
                    return;
                } else if (targetIdx == -2) {
                    CallbackUtil.notifyComplete(listener, 68503, "", null);
                    return;
                } else {
                    // getReadyBanners must return positions in bannerAds, because the value is
                    // used directly as a list index. The chosen banner stays current for later
                    // hide and destroy calls.
                    maxManager.currentBanner = maxManager.bannerAds.get(targetIdx);
                }
            }
            // An existing currentBanner is shown as it is, even when other cached banners are
            // ready.
            maxManager.currentBanner.showBanner(act, postFix, listener);
        } else {
            AdListenerRegistry.adListeners.put(key, listener);
            if (!AdMobManager.isInit) {
                notifyAdResult(68402, key);
            } else {
                this.activity.runOnUiThread(() -> showBannerNative(key, postFix));
            }
        }
    }

    public final void hideBannerAd(String key, AdCompleteListener listener) {
        if (AppLovinConfig.applovinEnabled) {
            ApplovinMaxManager maxManager = ApplovinMaxManager.getInstance();
            Activity act = this.activity;
            if (maxManager.currentBanner == null) {
                CallbackUtil.notifyComplete(listener, 68402, "", null);
            } else {
                // Hiding leaves currentBanner set, so the next show brings back the same banner.
                maxManager.currentBanner.hideBanner(act, listener);
            }
        } else {
            AdListenerRegistry.adListeners.put(key, listener);
            if (!AdMobManager.isInit) {
                notifyAdResult(68402, key);
            } else {
                this.activity.runOnUiThread(() -> hideBannerNative(key));
            }
        }
    }

    public final void showInterstitial(String key, AdCompleteListener listener) {
        if (AppLovinConfig.applovinEnabled) {
            // The key is not passed to MAX here, unlike in showRewardedVideo.
            ApplovinMaxManager.getInstance().showInterstitialInternal(listener);
        } else {
            AdListenerRegistry.adListeners.put(key, listener);
            if (!AdMobManager.isInit) {
                notifyAdResult(68402, key);
            } else {
                this.activity.runOnUiThread(() -> showInterstitialAdNative(key));
            }
        }
    }

    public final void showRewardedVideo(String key, AdCompleteListener listener) {
        if (AppLovinConfig.applovinEnabled) {
            // MAX receives the key along with the listener.
            ApplovinMaxManager.getInstance().showRewarded(key, listener);
        } else {
            AdListenerRegistry.adListeners.put(key, listener);
            if (!AdMobManager.isInit) {
                notifyAdResult(68402, key);
            } else {
                this.activity.runOnUiThread(() -> showRewardedVideoNative(key));
            }
        }
    }

    /**
     * Answers a listener registered under key by any of the registry-based calls above or by the
     * AdMobManager callbacks.
     */
    public static void notifyAdResult(int code, String key) {
        Map<String, AdCompleteListener> adMap = AdListenerRegistry.adListeners;
        // The listener is removed before it is invoked, so each key fires at most once. An unknown
        // or already notified key is ignored.
        AdCompleteListener listener = adMap.get(key);
        if (listener != null) {
            adMap.remove(key);
        }
        if (listener != null) {
            // The listener gets the code and the registry key, not an ad unit id.
            listener.onComplete(code, key);
        }
    }

    /**
     * Builds the parameters type, mediation and code, with code as text; for example, a zero AdMob
     * error gives {"type":"code","mediation":"none","code":"68500"}.
     */
    public static void logAdEventWithCode(SeldaLiaManager manager, String type, String mediation, int code) {
        JSONObject params = new JSONObject();
        try {
            params.put("type", type);
            params.put("mediation", mediation);
            params.put("code", String.valueOf(code));
        } catch (Exception e) {
            Util.exception(e);
        }
        // Goes through the given manager's logEvent at level 1, so it is dropped while that
        // manager's analytics is not yet set.
        manager.logEvent(manager.activity.getString(R.string.sdk_event_name_ad), null, 1, params.toString());
    }

    /**
     * The listener gets a JSON object with uid, name, avatar and friends, once the friend list has
     * been fetched.
     */
    public final void loginWithFacebook(CommonJsonCompleteListener listener) {
        FacebookLogin login = FacebookLogin.getInstance(this.activity);
        login.login((code, user) -> onFacebookUserInfo(listener, code, user));
    }

    /**
     * Unlike loginWithFacebook, this answers with the UserData itself and fetches no friends.
     */
    public final void loginFacebook(LoginCompleteListener listener) {
        FacebookLogin login = FacebookLogin.getInstance(this.activity);
        login.login((code, user) -> {
            // A null user is always reported with code -1, whatever code the login returned.
            if (user == null) {
                code = -1;
            }
            if (listener != null) {
                listener.onComplete(code, user);
            }
        });
    }

    private void onFacebookUserInfo(CommonJsonCompleteListener listener, int code, UserData user) {
        // A user with no id completes with the login's original code and a null result. The
        // listener must be non-null.
        if (user == null || TextUtils.isEmpty(user.getId())) {
            listener.onComplete(code, null);
        } else {
            String id = user.getId();
            FacebookLogin login = FacebookLogin.getInstance(this.activity);
            // The listener is answered only after fetchFriends calls back, on whatever thread that
            // happens.
            login.fetchFriends(friends -> {
                JSONObject result = new JSONObject();
                try {
                    result.put("uid", id);
                    result.put("name", user.getName());
                    result.put("avatar", user.getAvatar());
                    result.put("friends", friends);
                } catch (JSONException e) {
                    Util.exception(e);
                }
                // A JSONException leaves a partially filled result, which is still reported with
                // code 0.
                listener.onComplete(0, result);
            });
        }
    }

    /**
     * On MAX, the shared AppOpenAdManager must already hold an app-open ad and the AppLovin SDK
     * must be initialised, else the answer is 68402; the AdMob path needs adMobManager.
     */
    public final void showOpenAd(AdCompleteListener listener) {
        if (AppLovinConfig.applovinEnabled) {
            Activity act = this.activity;
            if (AppOpenAdManager.instance == null) {
                synchronized (AppOpenAdManager.class) {
                    if (AppOpenAdManager.instance == null) {
                        AppOpenAdManager.instance = new AppOpenAdManager();
                    }
                }
            }
            AppOpenAdManager holder = AppOpenAdManager.instance;
            if (holder.appOpenAd != null && AppLovinSdk.getInstance(act).isInitialized()) {
                // callback is set before both branches, so a ready ad is answered from onAdHidden
                // or onAdDisplayFailed.
                holder.callback = listener;
                if (holder.appOpenAd.isReady()) {
                    holder.appOpenAd.showAd();
                } else {
                    holder.appOpenAd.loadAd();
                    // A MAX app-open ad that is not ready starts loading and reports 68406 right
                    // away. The listener stays attached to the holder.
                    CallbackUtil.notifyComplete(listener, 68406, "", null);
                }
            } else {
                CallbackUtil.notifyComplete(listener, 68402, "", null);
            }
        } else if (this.adMobManager == null) {
            // Without an AdMob manager, the listener is called directly with an empty key.
            listener.onComplete(68402, "");
        } else {
            this.activity.runOnUiThread(() -> showOpenAdNative(listener));
        }
    }

    private void showOpenAdNative(AdCompleteListener listener) {
        adMobManager.showOpenAd(listener);
    }

    /**
     * These *Native helpers run on the UI thread and pass the registry key to AdMobManager, which
     * reports back with it.
     */
    private void showBannerNative(String key, String postFix) {
        adMobManager.showBannerAd(key, postFix);
    }

    private void closeBannerNative(String key) {
        adMobManager.closeBannerAd(key);
    }

    private void hideBannerNative(String key) {
        adMobManager.hideBannerAd(key);
    }

    private void loadBannerNative(String key, String adUnitId, String postFix) {
        adMobManager.loadBannerAd(key, adUnitId, postFix);
    }

    private void loadInterstitialNative(String key, String adUnitId) {
        adMobManager.loadInterstitialAd(key, adUnitId);
    }

    private void loadRewardedVideoNative(String key, String adUnitId) {
        adMobManager.loadRewardedVideoAd(key, adUnitId);
    }

    private void showRewardedVideoNative(String key) {
        adMobManager.showRewardedVideoAd(key);
    }

    private void showInterstitialAdNative(String key) {
        adMobManager.showInterstitialAd(key);
    }

    /**
     * Schedules a one-off alarm broadcast that carries id, title, body and the activity class
     * name. The listener is answered synchronously with 0, or with -1 when no AlarmManager exists.
     */
    public final void scheduleNotification(String id, String title, String body, String timestamp, CommonJsonCompleteListener listener) {
        // The timestamp is a delay in seconds from now, not an epoch time, and Integer.parseInt
        // throws on non-numeric input. For example, "3600" sets the alarm at currentTimeMillis() +
        // 3,600,000 ms.
        long delaySec = Integer.parseInt(timestamp);
        Activity act = this.activity;
        // getLocalClassName gives the activity class name relative to the package, which goes into
        // the intent as class_name.
        String className = act.getLocalClassName();
        CommonJsonCompleteListener cb = (code, result) -> onNotificationAdded(id, listener, code, result);
        Intent intent = new Intent();
        // The intent names no component; its action is one of the two that registerTimerReceiver
        // listens for.
        intent.setAction(DeviceInfo.packageName + ".TIMER_ACTION");
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        intent.putExtra("class_name", className);

        // reuse the request code stored for this id, or take a new one
        int requestCode = 0;
        // A known id keeps its stored request code, so rescheduling it builds an equal
        // PendingIntent, and AlarmManager.set on it replaces the earlier alarm.
        LinkedHashMap<String, Integer> pushIdMap = NotificationCanceller.getPushIdMap(act);
        Integer storedCode = pushIdMap.containsKey(id) ? pushIdMap.get(id) : null;
        if (storedCode == null) {
            storedCode = 0;
        }
        requestCode = storedCode;
        // A stored 0 counts as no entry, so the next code from NotificationCanceller is taken.
        if (requestCode == 0) {
            requestCode = NotificationCanceller.nextPushId(act);
        }

        int result = 0;
        PendingIntent broadcast = PendingIntent.getBroadcast(act, requestCode, intent, Util.getPendingIntentFlag());
        AlarmManager alarmMgr = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr != null) {
            // RTC_WAKEUP uses wall-clock time and wakes the device; set is not exact, so the
            // system may deliver it somewhat later.
            alarmMgr.set(AlarmManager.RTC_WAKEUP, delaySec * 1000L + System.currentTimeMillis(), broadcast);
            // The id-to-request-code mapping is saved only after the alarm is set, so a missing
            // AlarmManager leaves no entry behind.
            NotificationCanceller.savePushId(act, id, requestCode);
        } else {
            result = -1;
        }
        // The listener is answered on the calling thread before this method returns, with an empty
        // JSON object.
        cb.onComplete(result, new JSONObject());
    }

    private void onNotificationAdded(String id, CommonJsonCompleteListener listener, int code, JSONObject result) {
        if (code == 0) {
            Util.log("notification event: " + id + " type: add");
        }
        // listener must be non-null, since it is called without a check.
        listener.onComplete(code, result);
    }

    public final void cancelNotification(String id, CommonJsonCompleteListener listener) {
        Context act = this.activity;

        CommonJsonCompleteListener cb = (code, result) -> onNotificationRemoved(id, listener, code, result);
        // The request code comes from the same stored map that scheduleNotification writes.
        LinkedHashMap<String, Integer> pushIdMap = NotificationCanceller.getPushIdMap(act);
        int requestCode = 0;
        if (pushIdMap.containsKey(id)) {
            Integer storedCode = pushIdMap.get(id);
            requestCode = storedCode != null ? storedCode : 0;
        }
        // An id with no stored request code reports 68003 and cancels nothing.
        if (requestCode == 0) {
            cb.onComplete(68003, new JSONObject());
        } else {
            // The intent must have the same action, and the PendingIntent the same request code,
            // as in scheduleNotification. Intent matching ignores extras, so the title and body
            // need not be repeated here.
            Intent intent = new Intent();
            intent.setAction(DeviceInfo.packageName + ".TIMER_ACTION");
            PendingIntent pending = PendingIntent.getBroadcast(act, requestCode, intent, Util.getPendingIntentFlag());
            AlarmManager alarm = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
            int result = 0;
            if (alarm != null) {
                alarm.cancel(pending);
                // The stored mapping is removed only when the cancel call was made, so a missing
                // AlarmManager keeps it.
                NotificationCanceller.removePushId(act, id);
            } else {
                result = -1;
            }
            // -1 when no AlarmManager exists, otherwise 0; onNotificationRemoved logs only on 0.
            cb.onComplete(result, new JSONObject());
        }
    }

    private void onNotificationRemoved(String id, CommonJsonCompleteListener listener, int code, JSONObject result) {
        if (code == 0) {
            Util.log("notification event: " + id + " type: remove");
        }
        listener.onComplete(code, result);
    }

    public final void fetchRemoteConfig(CommonJsonCompleteListener listener) {
        if (this.remoteConfigHelper != null) {
            // Every call starts a new fetch, and the map is turned into JSON only when the
            // callback runs.
            this.remoteConfigHelper.fetchConfig(configMap -> {
                JSONObject json = new JSONObject();
                // A null config map yields an empty object with code 0. A JSONException stops
                // copying at the failing entry but still reports 0.
                if (configMap != null) {
                    try {
                        for (Map.Entry entry : configMap.entrySet()) {
                            // Values are put as they come from the map.
                            json.put((String) entry.getKey(), entry.getValue());
                        }
                    } catch (JSONException e) {
                        Util.exception(e);
                    }
                }
                if (listener != null) {
                    listener.onComplete(0, json);
                }
            });
        } else if (listener != null) {
            // 68006 is reported only when remoteConfigHelper is null, which initRemoteConfig normally
            // prevents.
            listener.onComplete(68006, null);
        }
    }

    public final void openSupportPage() {
        // Opened with a plain startActivity, so no result comes back, unlike openWebView's request
        // code 10025.
        String url = this.activity.getString(R.string.pp_support_page_url);
        Intent intent = new Intent(this.activity, WebViewActivity.class);
        intent.putExtra("url", url);
        this.activity.startActivity(intent);
        // An exit animation of 0 means the game's screen does not animate while the page slides
        // in.
        this.activity.overridePendingTransition(R.anim.slide_up_right, 0);
    }

    public final void openWebView(String url, String title, CommonStringCompleteListener listener) {
        Intent intent = new Intent(this.activity, WebViewActivity.class);
        if (!TextUtils.isEmpty(url)) {
            intent.putExtra("url", url);
        }
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra("title", title);
        }
        // Only one WebView result listener is kept, so opening another WebView replaces the
        // earlier listener.
        this.webViewResultListener = listener;
        // Request code 10025 identifies this WebView's result in onActivityResult. An empty url or
        // title is left out of the intent.
        this.activity.startActivityForResult(intent, 10025);
        // Uses the same slide-in animation as openSupportPage.
        this.activity.overridePendingTransition(R.anim.slide_up_right, 0);
    }

    public final void checkVersion(CommonJsonCompleteListener listener) {
        logCommonEvent("check_version_start");
        // When an update is needed, the first callback opens the store and copies the app name.
        // The second callback passes the result to the listener on the UI thread.
        VersionUpgradeChecker.checkUpgradeWithCallbacks(this.activity, 
            (code, result) -> onVersionUpdate(code, result),
            (code, result) -> postVersionResult(listener, code, result));
    }

    /**
     * Uses the single-callback check, so no store page is opened and the caller gets the code as
     * reported.
     */
    public final void checkVersionV2(CommonJsonCompleteListener listener) {
        logCommonEvent("check_version_v2_start");
        VersionUpgradeChecker.checkUpgrade(this.activity, 
            (code, result) -> notifyVersionCheckEnd(listener, code, result));
    }

    /**
     * code and result are ignored: an update only logs check_version_update and opens the store on
     * the UI thread.
     */
    private void onVersionUpdate(int code, JSONObject result) {
        logCommonEvent("check_version_update");
        this.activity.runOnUiThread(() -> openMarketAndCopy());
    }

    private void postVersionResult(CommonJsonCompleteListener listener, int code, JSONObject result) {
        this.activity.runOnUiThread(() -> onVersionCheckPass(listener, code, result));
    }

    /**
     * Unlike in checkVersionV2 and checkVersionUi, the listener may be null here.
     */
    private void onVersionCheckPass(CommonJsonCompleteListener listener, int code, JSONObject result) {
        logCommonEvent("check_version_pass");
        if (listener != null) {
            listener.onComplete(code, result);
        }
    }

    private void notifyVersionCheckEnd(CommonJsonCompleteListener listener, int code, JSONObject result) {
        logCommonEvent("check_version_v2_end");
        // The listener is called without a null check, so callers of checkVersionV2 must pass one.
        this.activity.runOnUiThread(() -> listener.onComplete(code, result));
    }

    /**
     * The same two-callback flow as checkVersion, with check_version_ui_* events and
     * openStoreAndCopyName for updates.
     */
    public final void checkVersionUi(CommonJsonCompleteListener listener) {
        logCommonEvent("check_version_ui_start");
        VersionUpgradeChecker.checkUpgradeWithCallbacks(this.activity, 
            (code, result) -> onVersionUiUpdate(code, result),
            (code, result) -> completeOnUiThread(listener, code, result));
    }

    private void onVersionUiUpdate(int code, JSONObject result) {
        logCommonEvent("check_version_ui_update");
        this.activity.runOnUiThread(() -> openStoreAndCopyName());
    }

    private void completeOnUiThread(CommonJsonCompleteListener listener, int code, JSONObject result) {
        this.activity.runOnUiThread(() -> notifyVersionUiPass(listener, code, result));
    }

    private void notifyVersionUiPass(CommonJsonCompleteListener listener, int code, JSONObject result) {
        logCommonEvent("check_version_ui_pass");
        // The listener is called without a null check, so callers of checkVersionUi must pass one.
        listener.onComplete(code, result);
    }

    /**
     * Google Play goes to PayManager.purchase and Amazon to purchaseWithServer; purchase further
     * down swaps these two calls.
     */
    public final void purchaseProduct(String key, String productId, CommonListCompleteListener listener) {
        if (AppLovinConfig.isNotAmazonEnv()) {
            // The purchase callback is a single field on the shared PayManager, so each purchase
            // call overwrites it.
            PayManager.getInstance().purchaseDetailsCallback = (product, purchase) -> reportPurchase(product, purchase);
            // Revenue reporting runs from the details callback, while the listener receives
            // PayManager's own answer.
            PayManager.getInstance().purchase(this.activity, key, productId, listener);
        } else {
            PurchaseManager.getInstance().purchaseVerifiedListener = (product, purchase) -> reportAmazonPurchase(product, purchase);
            PurchaseManager.getInstance().purchaseWithServer(key, productId, listener);
        }
    }

    public final void showFeedbackDialog(String email) {
        String title = this.activity.getString(R.string.give_marking_feed_title);
        // An empty argument falls back to give_marking_feed_email, and the '@' check below then
        // applies to that resource.
        if (TextUtils.isEmpty(email)) {
            email = this.activity.getString(R.string.give_marking_feed_email);
        }
        String msg = this.activity.getString(R.string.give_marking_feed_msg);
        String yesButton = this.activity.getString(R.string.support_button_yes);
        // When the address is empty or lacks '@', the literal "gone" is passed in place of the yes
        // label.
        String yesButtonFinal = (TextUtils.isEmpty(email) || !email.contains("@")) ? "gone" : yesButton;
        String noButton = this.activity.getString(R.string.give_marking_feed_no);
        SimpleDialogManager manager = SimpleDialogManager.getInstance();
        String finalEmail = email;
        // The message must contain one format specifier, which receives the address. The no action
        // copies that address to the clipboard.
        manager.showDialogWithFlag(this.activity, false, title, String.format(msg, email), yesButtonFinal, () -> openSupportChat(), noButton, () -> copyIfNotEmptyAlt(finalEmail));
    }

    public final void shareLink(String title, String message, String link) {
        // A non-empty singular_share_link selects the short-link path; there the text joins
        // message and the short URL, and title is not used.
        if (!TextUtils.isEmpty(this.activity.getString(R.string.singular_share_link))) {
            ShareHelper.createShortLink(this.activity, link, (code, shortLink) -> shareJoinedText(message, title, code, shortLink));
        } else {
            String appName = this.activity.getString(R.string.app_name);
            String packageName = DeviceInfo.packageName;
            // The referrer is built as a query string of its own, then encoded again as the single
            // referrer value of the store link.
            Uri.Builder referrer = new Uri.Builder();
            referrer.appendQueryParameter("utm_source", "acme.example");
            referrer.appendQueryParameter("utm_medium", "share");
            referrer.appendQueryParameter("utm_term", "share");
            referrer.appendQueryParameter("utm_content", link);
            referrer.appendQueryParameter("utm_campaign", appName);
            Uri.Builder storeLink = new Uri.Builder();
            // The builder has no scheme or authority, so the whole store URL is kept as its path
            // and the id and referrer follow as the query.
            storeLink.encodedPath("https://play.google.com/store/apps/details");
            storeLink.appendQueryParameter("id", packageName);
            // drop the leading '?' of the built query
            storeLink.appendQueryParameter("referrer", referrer.toString().substring(1));
            String appLink = storeLink.toString();
            // The message and a newline come before the link only when the message is non-empty.
            String shareText = ((!TextUtils.isEmpty(message) ? message + "\n" : "") + appLink);
            // title is not used on this path either.
            ShareHelper.shareText(this.activity, shareText, null, null, null);
        }
    }

    public final void showRedeemDialog(String code, CommonJsonCompleteListener listener) {
        // Posted to the UI thread, so callers may be on any thread; RedeemCode receives the
        // listener.
        this.activity.runOnUiThread(() -> showRedeemDialogOnUi(code, listener));
    }

    public final void showGiveMarkingDialog(String email) {
        String title = this.activity.getString(R.string.give_marking_title);
        String msg = this.activity.getString(R.string.give_marking_msg);
        String yesButton = this.activity.getString(R.string.give_marking_yes);
        String noButton = this.activity.getString(R.string.give_marking_no);
        SimpleDialogManager manager = SimpleDialogManager.getInstance();
        // Yes opens this app's store page, and no chains into the feedback dialog with the same
        // email argument.
        manager.showDialogWithFlag(this.activity, true, title, msg, yesButton, () -> openMarket(), noButton, () -> openFeedbackDialog(email));
    }

    private void openFeedbackDialog(String email) {
        showFeedbackDialog(email);
    }

    public final void showSupportDialog(String email) {
        String title = this.activity.getString(R.string.support_title);
        if (TextUtils.isEmpty(email)) {
            email = this.activity.getString(R.string.support_email);
        }
        String msg = this.activity.getString(R.string.support_msg);
        String yesButton = this.activity.getString(R.string.support_button_yes);
        String noButton = this.activity.getString(R.string.support_button_no);
        SimpleDialogManager manager = SimpleDialogManager.getInstance();
        String finalEmail = email;
        // support_msg needs one format specifier for the address; yes opens the support chat, and
        // no copies the address when it is non-empty.
        manager.showDialogWithFlag(this.activity, true, title, String.format(msg, email), yesButton, () -> openSupportChat(), noButton, () -> copyIfNotEmpty(finalEmail));
    }

    public final void showPolicyDialog(UserData user) {
        String title = this.activity.getString(R.string.policy_title);
        String msg = this.activity.getString(R.string.policy_message);
        String tosUrl = this.activity.getString(R.string.policy_tos_url);
        String privacyUrl = this.activity.getString(R.string.policy_privacy_url);
        String yesButton = this.activity.getString(R.string.policy_button_yes);
        String noButton = this.activity.getString(R.string.policy_button_no);
        SimpleDialogManager manager = SimpleDialogManager.getInstance();
        // The policy message is formatted with the terms URL first and the privacy URL second.
        // Declining quits the app.
        manager.showDialogWithFlag(this.activity, false, title, String.format(msg, tosUrl, privacyUrl), yesButton, () -> acceptPolicyAsync(user), noButton, () -> finishAndQuit());
    }

    /**
     * Central logging path; level filters only Singular, while Firebase and Facebook get every
     * event. Example: logEvent("x", "5", 2, "{\"a\":1}") sends a="1" and the sdk_event_name_value
     * parameter "5" to Firebase and Facebook, and to Singular only when singular_log_level is 2 or
     * more.
     */
    public final void logEvent(String eventName, String key, int level, String jsonParams) {
        // Events logged before initAnalytics has set analyticsHelper are silently dropped.
        if (this.analyticsHelper != null) {
            AnalyticsTracker tracker = this.analyticsHelper;
            if (TextUtils.isEmpty(eventName)) {
                Util.error("eventName is empty!");
            } else {
                Map<String, String> params = null;
                // An empty string, or the text "null" in any case, means no parameters.
                if (!TextUtils.isEmpty(jsonParams) && !jsonParams.equalsIgnoreCase("null")) {
                    params = new HashMap<>();
                    try {
                        // Nested objects and arrays come through getString as their JSON text, so
                        // only top-level keys become parameters.
                        JSONObject json = new JSONObject(jsonParams);
                        Iterator<String> keys = json.keys();
                        while (keys.hasNext()) {
                            String paramName = keys.next();
                            // getString coerces numbers and booleans to text. Empty values are
                            // sent as "empty".
                            String paramValue = json.getString(paramName);
                            if (TextUtils.isEmpty(paramValue)) {
                                paramValue = "empty";
                            }
                            params.put(paramName, paramValue);
                        }
                    } catch (JSONException e) {
                        Util.exception(e);
                        // Malformed JSON drops all parameters, but the event is still logged
                        // without them.
                        params = null;
                    }
                }
                // A key can add a parameter even when jsonParams gave none.
                if (!TextUtils.isEmpty(key)) {
                    String keyName = tracker.activity.getString(R.string.sdk_event_name_value);
                    if (params == null) {
                        params = new HashMap<>();
                    }
                    // A non-empty key is added under the parameter name taken from
                    // sdk_event_name_value, and it overwrites any JSON entry of the same name.
                    params.put(keyName, key);
                }
                Bundle bundle = null;
                if (params != null) {
                    // A Bundle exists only when there are parameters; otherwise Firebase and
                    // Facebook get null.
                    bundle = new Bundle();
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        bundle.putString(entry.getKey(), entry.getValue());
                    }
                    Util.log("real parameters: " + params);
                }
                if (tracker.firebaseAnalytics != null) {
                    tracker.firebaseAnalytics.logEvent(eventName, bundle);
                }
                if (tracker.facebookLogger != null) {
                    // Facebook also gets a value of 0.0 with each event.
                    tracker.facebookLogger.logEvent(eventName, 0.0, bundle);
                }
                // Singular receives only events whose level is at or below singular_log_level.
                // With the resource at "1", level-1 events are sent and level-2 events are not.
                // The resource must parse as an integer.
                if (AnalyticsTracker.singularInitialized && level <= Integer.parseInt(tracker.activity.getString(R.string.singular_log_level))) {
                    if (params != null) {
                        // Singular gets the same parameters, as a JSON object built from the map.
                        Singular.eventJSON(eventName, new JSONObject(params));
                    } else {
                        Singular.event(eventName);
                    }
                }
            }
        }
    }

    private void logResultCode(String eventName, int code) {
        // Positive codes are logged as a code event. Zero or negative codes log eventName as a
        // common event only when it is non-empty.
        if (code > 0) {
            // Example: code 7 logs the sdk_event_name_code event with {"code":"7"}, while code 0
            // with the name "x" logs a common event of type x.
            String codeEventName = this.activity.getString(R.string.sdk_event_name_code);
            JSONObject params = new JSONObject();
            try {
                params.put("code", String.valueOf(code));
            } catch (JSONException e) {
                Util.exception(e);
            }
            logEvent(codeEventName, null, 1, params.toString());
        } else if (!TextUtils.isEmpty(eventName)) {
            logCommonEvent(eventName);
        }
    }

    private void logNamedEvent(String name, String params) {
        // Adapter for AdManager's reporter, always at level 1 with no key.
        logEvent(name, null, 1, params);
    }

    public final void logPopupEvent(String type, String state) {
        JSONObject params = new JSONObject();
        try {
            params.put("type", type);
            params.put("state", state);
        } catch (Exception e) {
            Util.exception(e);
        }
        // Popup events go under sdk_event_name_popup at level 1, for example
        // {"type":"tos","state":"accepted"}.
        logEvent(this.activity.getString(R.string.sdk_event_name_popup), null, 1, params.toString());
    }

    public final void logCommonEvent(String type) {
        String eventName = this.activity.getString(R.string.sdk_event_name_common);
        JSONObject params = new JSONObject();
        try {
            params.put("type", type);
        } catch (JSONException e) {
            Util.exception(e);
        }
        // Every common event is sdk_event_name_common with one type parameter, for example
        // {"type":"sdk_init"}, at level 1.
        logEvent(eventName, null, 1, params.toString());
    }

    public final void reportPurchase(ProductDetails product, Purchase purchase) {
        // Singular revenue needs analytics, both objects and Singular ready; the listener report
        // below runs whether or not this one does.
        if (this.analyticsHelper != null && product != null && purchase != null && AnalyticsTracker.singularInitialized) {
            String currencyCode = "";
            long amountMicros = 0L;
            // Subscriptions, and products without one-time offer details, leave the currency empty
            // and the amount 0.
            if (product.getProductType().equals("inapp") && product.getOneTimePurchaseOfferDetails() != null) {
                currencyCode = product.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
            }
            if (product.getProductType().equals("inapp") && product.getOneTimePurchaseOfferDetails() != null) {
                amountMicros = product.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
            }
            if (!TextUtils.isEmpty(currencyCode)) {
                // Play prices are in micros, so 1,990,000 becomes 1.99. Revenue reaches Singular
                // only for "inapp" products with one-time offer details; other types leave
                // currencyCode empty and are skipped.
                double amount = amountMicros / 1000000.0;
                Singular.revenue(currencyCode, amount, purchase);
            }
        }
        if (this.purchaseListener != null) {
            JSONObject result = new JSONObject();
            try {
                String currencyCode = "";
                if (product != null && product.getProductType().equals("inapp") && product.getOneTimePurchaseOfferDetails() != null) {
                    currencyCode = product.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                }
                long amountMicros = 0L;
                if (product != null && product.getProductType().equals("inapp") && product.getOneTimePurchaseOfferDetails() != null) {
                    amountMicros = product.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                }
                result.put("Store", "GooglePlay");
                // A null purchase throws here, inside the try, so the listener still gets 0 with
                // only Store set.
                result.put("TransactionID", purchase.getOrderId());
                result.put("CurrencyCode", currencyCode);
                // Price is amountMicros / 100, so it is in ten-thousandths of the currency unit.
                // For example, 1,990,000 micros gives 19900. The Amazon path reports priceValue
                // unscaled, so the two stores use different Price scales.
                result.put("Price", (int) (amountMicros / 100L));
                result.put("OriginalJson", purchase.getOriginalJson());
                result.put("Signature", purchase.getSignature());
                result.put("PurchaseToken", purchase.getPurchaseToken());
            } catch (Exception e) {
                Util.exception(e);
            }
            // Always code 0, whatever was missing.
            this.purchaseListener.onComplete(0, result);
        }
    }

    private void acceptPolicyAsync(UserData user) {
        acceptPolicy(user);
    }

    public final void acceptPolicy(UserData user) {
        // A null user causes neither the report nor the event.
        if (user == null) {
            return;
        }
        // The report result is only logged, while the acceptance event is logged immediately,
        // whatever that result is.
        UserApi.fetchUserPolicy(this.activity, user, (code, message) -> Util.log("accept policy code: " + code));
        logPopupEvent("tos", "accepted");
    }

    public final void startCrossingVideo() {
        CrossingVideoManager manager = CrossingVideoManager.getInstance();
        // Each call builds a new promo for this activity and hands it to the shared
        // CrossingVideoManager.
        CrossingVideoPromo promo = new CrossingVideoPromo(this.activity);
        promo.owner = this;
        manager.start(promo);
    }

    public final void openMarketUrl(String packageName) {
        Activity act = this.activity;
        // The market: scheme is tried first, then the web store page, and a toast is shown when
        // neither resolves.
        Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName));
        if (marketIntent.resolveActivity(act.getPackageManager()) != null) {
            act.startActivity(marketIntent);
        } else {
            Intent webIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            if (webIntent.resolveActivity(act.getPackageManager()) != null) {
                act.startActivity(webIntent);
            } else {
                Util.toast(act, act.getString(R.string.open_market_error));
            }
        }
    }

    private void copyIfNotEmpty(String text) {
        // Null or empty text is not copied.
        if (!TextUtils.isEmpty(text)) {
            AppActions.copyToClipboard(this.activity, text);
        }
    }

    private void copyIfNotEmptyAlt(String text) {
        if (!TextUtils.isEmpty(text)) {
            AppActions.copyToClipboard(this.activity, text);
        }
    }

    private void showPolicyAndLog(UserData user) {
        showPolicyDialog(user);
        logPopupEvent("tos", "show");
    }

    private void shareJoinedText(String message, String title, int code, String url) {
        // title and the short-link code are not used, so the text is shared whatever code came
        // back.
        String text = ShareHelper.joinShareText(message, url);
        ShareHelper.shareText(this.activity, text, null, null, null);
    }

    private void showRedeemDialogOnUi(String code, CommonJsonCompleteListener listener) {
        RedeemCode.showRedeemDialog(this.activity, code, listener);
    }

    private void onLoginCallback(LoginCompleteListener listener, int code, UserData user) {
        if (user != null) {
            // Saved before handleUserPolicy and the listener run, so both see the stored user.
            UserDataStore.setOpenUserData(this.activity, user);
            // getId() must be non-null here. The "None@string" id only sets
            // AnalyticsTracker.adObject, and the login still completes normally.
            if (user.getId().equals("None@string")) {
                AnalyticsTracker.adObject = new Object();
            }
            handleUserPolicy(user);
        }
        // The listener runs after the policy step has been posted, not after the player answers
        // the dialog.
        if (listener != null) {
            listener.onComplete(code, user);
        }
    }

    /**
     * Works like onLoginCallback, plus a login_callback event after the listener.
     */
    private void onGoogleLoginCallback(LoginCompleteListener listener, int code, UserData user) {
        if (user != null) {
            UserDataStore.setOpenUserData(this.activity, user);
            if (user.getId().equals("None@string")) {
                AnalyticsTracker.adObject = new Object();
            }
            handleUserPolicy(user);
        }
        if (listener != null) {
            listener.onComplete(code, user);
        }
        logCommonEvent("login_callback");
    }

    public final void handleUserPolicy(UserData user) {
        if (user == null) {
            return;
        }
        // A user who has not accepted the policy gets the policy dialog on the UI thread.
        // Otherwise the crossing video starts 10 s later.
        if (!user.getPolicy()) {
            // showPolicyAndLog shows the dialog first, then logs the tos show event.
            this.activity.runOnUiThread(() -> showPolicyAndLog(user));
        } else {
            Util.getMainHandler().postDelayed(() -> startCrossingVideo(), 10000L);
        }
    }

    /**
     * The reverse of purchaseProduct: Google Play uses purchaseWithServer and Amazon uses
     * purchase.
     */
    public final void purchase(String key, String productId, CommonListCompleteListener listener) {
        if (AppLovinConfig.isNotAmazonEnv()) {
            PayManager.getInstance().purchaseDetailsCallback = (product, purchase) -> reportPurchase(product, purchase);
            PayManager.getInstance().purchaseWithServer(this.activity, key, productId, listener);
        } else {
            PurchaseManager.getInstance().purchaseVerifiedListener = (product, purchase) -> reportAmazonPurchase(product, purchase);
            PurchaseManager.getInstance().purchase(this.activity, key, productId, listener);
        }
    }

    public final void reportAmazonPurchase(PurchaseManager.ProductInfo product, PurchaseManager.Purchase2 purchase) {
        // Needs analytics, a product and Singular ready. Quantity is always 1, and priceValue is
        // passed both as the price and as the last argument.
        if (this.analyticsHelper != null && product != null && AnalyticsTracker.singularInitialized) {
            double quantity = 1.0;
            String currency = product.currencyCode;
            double price = product.priceValue;
            Singular.customRevenue("__iap__", currency, price, product.sku, product.title, product.productType, (int) quantity, product.priceValue);
        }
        // product and purchase are read without null checks inside the try; a null one stops the
        // result at that point, and the listener still gets 0.
        if (this.purchaseListener != null) {
            JSONObject result = new JSONObject();
            try {
                result.put("Store", "Amazon");
                result.put("TransactionID", purchase.paymentId);
                result.put("CurrencyCode", product.currencyCode);
                result.put("Price", product.priceValue);
                result.put("OriginalJson", purchase.receiptJson);
                result.put("Signature", purchase.signedRequest);
                result.put("PurchaseToken", purchase.receiptId);
            } catch (Exception e) {
                Util.exception(e);
            }
            this.purchaseListener.onComplete(0, result);
        }
    }
}
