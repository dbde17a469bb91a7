/*
 * Exposes the SDK as static entry points that forward to one SeldaLiaManager, which init builds
 * from an Activity and stores in manager. Most methods do nothing, or return null, 0, false or an
 * empty value, until init has run. Two flags choose the backends. AppLovinConfig.isNotAmazonEnv()
 * selects PayManager and Google sign-in or else PurchaseManager and AmazonLoginManager, and
 * AppLovinConfig.applovinEnabled selects ApplovinMaxManager or AdManager for ad preloading and
 * ready counts. Results come back through listener interfaces: an answer is given at once or the
 * listener is queued. onResume, onPause, onDestroy, onNewIntent and onActivityResult share the
 * Activity callback names and act on the same shared state.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.WindowManager;

import com.android.billingclient.api.BillingClient;
import com.applovin.communicator.AppLovinCommunicator;
import com.applovin.sdk.AppLovinSdk;
import com.facebook.AuthenticationToken;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentInformation;
import com.seldalia.nativesdk.interfaces.AdCompleteListener;
import com.seldalia.nativesdk.interfaces.CommonCompleteListener;
import com.seldalia.nativesdk.interfaces.CommonJsonCompleteListener;
import com.seldalia.nativesdk.interfaces.CommonListCompleteListener;
import com.seldalia.nativesdk.interfaces.CommonStringCompleteListener;
import com.seldalia.nativesdk.interfaces.LoginCompleteListener;
import com.seldalia.nativesdk.interfaces.OnAdCompleteListener;
import com.seldalia.nativesdk.interfaces.OnAdNumCompleteListener;
import com.seldalia.nativesdk.lib.NotificationCanceller;
import com.seldalia.nativesdk.manager.AdMobManager;
import com.seldalia.nativesdk.model.UserData;
import com.seldalia.nativesdk.utils.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The class holds no state besides manager. Every other value read here lives in static fields or
 * singletons of other classes, such as DeviceInfo, UserDataStore, AdManager, PayManager and
 * SimpleDialogManager, so all callers in the process share them.
 */
public class NativeManager {
    /**
     * Null until init runs, and each guard below reads null as "not initialised". init swaps in a
     * new object, so instance fields set on the old one, such as purchaseListener,
     * webViewResultListener or loginClient, stay with the replaced manager.
     */
    public static SeldaLiaManager manager;

    /**
     * On a repeat call, for example after the Activity is recreated, the old manager's timer
     * receiver is unregistered first so it is not left registered next to the new one. Then a
     * manager bound to the given Activity takes its place.
     */
    public static void init(Activity activity) {
        if (manager != null) {
            manager.unregisterTimerReceiver();
        }
        manager = new SeldaLiaManager(activity);
        Util.log("SeldaLia Manager init");
    }

    /**
     * Routes by request code. 10021 goes to Google sign-in handling when a loginClient exists, and
     * 10025 delivers a web view result. Any other code, including 10021 while loginClient is null,
     * is forwarded to the Facebook CallbackManager if one is set. Nothing is logged before init.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (manager == null) {
            return;
        }
        Util.log("onActivityResult: " + requestCode + " " + resultCode + " " + (data != null ? data.getExtras() != null ? data.getExtras().toString() : data.toString() : "null"));
        if (requestCode == 10021 && manager.loginClient != null) {
            UserData userData = null;
            GoogleLogin loginClient = manager.loginClient;
            if (requestCode == 10021) {
                // The loading overlay is dismissed before the result is read, so it closes on
                // success and on failure alike.
                LoadingOverlay.getInstance().dismiss(loginClient.activity);
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    // A failed sign-in makes getResult throw ApiException, which the catch block
                    // below handles, leaving userData null.
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    if (account != null) {
                        String id = account.getId();
                        // If the id is null or empty, resultListener is not called and nothing is
                        // stored, but loginWithUser still runs below with a null user.
                        if (!TextUtils.isEmpty(id)) {
                            String displayName = account.getDisplayName();
                            // A missing display name or photo URL becomes an empty string, so
                            // neither value passed to UserData is null.
                            if (displayName == null) {
                                displayName = "";
                            }
                            String photoUrl = account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : "";
                            account.getIdToken();
                            GoogleLogin.ResultListener resultListener = loginClient.resultListener;
                            if (resultListener != null) {
                                // Success is reported with code 0 before the UserData is built and
                                // stored.
                                resultListener.onResult("login_call_success", 0);
                            }
                            userData = new UserData(id, displayName, photoUrl, "1");
                        }
                    }
                } catch (ApiException e) {
                    int statusCode = e.getStatusCode();
                    Util.log("Login exception: " + e.getLocalizedMessage() + " code: " + statusCode);
                    String message = "Login fail, error code: " + statusCode;
                    // The toast text is chosen first. SIGN_IN_FAILED (12500) and
                    // SIGN_IN_CURRENTLY_IN_PROGRESS (12502) use the library's status string, and
                    // SIGN_IN_CANCELLED (12501) and status 10 use localized resources. Any other
                    // code keeps the generic "Login fail, error code: N" text.
                    if (statusCode == GoogleSignInStatusCodes.SIGN_IN_FAILED) {
                        message = GoogleSignInStatusCodes.getStatusCodeString(statusCode);
                    } else if (statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                        message = loginClient.activity.getString(R.string.user_login_cancel);
                    } else if (statusCode == GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS) {
                        message = GoogleSignInStatusCodes.getStatusCodeString(statusCode);
                    } else if (statusCode == 10) {
                        message = loginClient.activity.getString(R.string.user_login_sign_error);
                    }
                    Util.toast(loginClient.activity, message);
                    Util.log("signInResult:failed reason= " + message);
                    // map the Google status code to the SDK error code
                    int errorCode;
                    // Worked cases: 6 and 7 pass through unchanged, 8 becomes 68208, 10 becomes
                    // 68210, 12500 becomes 68310, 12501 stays 12501, 12502 becomes 68312, and
                    // anything else, such as 13, becomes 68200.
                    switch (statusCode) {
                        case 6:
                            errorCode = 6;
                            break;
                        case 7:
                            errorCode = 7;
                            break;
                        case 8:
                            errorCode = 68208;
                            break;
                        case 10:
                            errorCode = 68210;
                            break;
                        case GoogleSignInStatusCodes.SIGN_IN_FAILED:
                            errorCode = 68310;
                            break;
                        case GoogleSignInStatusCodes.SIGN_IN_CANCELLED:
                            errorCode = 12501;
                            break;
                        case GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS:
                            errorCode = 68312;
                            break;
                        default:
                            errorCode = 68200;
                            break;
                    }
                    // The mapped code is kept on the login client and is also sent to
                    // resultListener, paired with an empty message string.
                    loginClient.lastErrorCode = errorCode;
                    int reportedCode = errorCode != 0 ? errorCode : 68200;
                    GoogleLogin.ResultListener resultListener = loginClient.resultListener;
                    if (resultListener != null) {
                        resultListener.onResult("", reportedCode);
                    }
                }
            }

            // Only a successful sign-in replaces the stored origin user. A failure leaves any user
            // stored earlier in place.
            if (userData != null) {
                UserDataStore.setOriginUserData(manager.activity, userData);
            }
            // Runs on every outcome of this branch. loginWithUser gets the new user on success and
            // null after an ApiException or an empty id.
            manager.loginClient.loginWithUser(userData);
        } else if (requestCode == 10025) {
            if (manager.webViewResultListener != null) {
                // A missing data intent and a missing "life" extra both give 0 and are reported as
                // "0". A life of 1500 is reported as the string "1500".
                long life = 0;
                if (data != null) {
                    life = data.getLongExtra("life", 0);
                }
                manager.webViewResultListener.onComplete(0, String.valueOf(life));
                // The listener is cleared after one delivery, so a second result with code 10025
                // finds none and only falls through.
                manager.webViewResultListener = null;
            }
        } else {
            // FacebookLogin.getInstance runs even when no Facebook flow is active. Results are
            // forwarded only while its callbackManager is non-null, and facebookLogout sets it to
            // null.
            CallbackManager callbackManager = FacebookLogin.getInstance(manager.activity).callbackManager;
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Returns 0 before init. After init a zero or negative stored density becomes 1.0, so a caller
     * dividing by the result never gets a zero divisor once init has run.
     */
    public static float getScreenDensity() {
        if (manager == null) {
            return 0.0f;
        }
        float density = ScreenInfo.get(manager.activity).density;
        return density > 0 ? density : 1.0f;
    }

    /**
     * Reads the width cached by ScreenInfo for the current Activity; getScreenHeight does the same
     * for height. Both give 0 before init.
     */
    public static int getScreenWidth() {
        if (manager == null) {
            return 0;
        }
        return ScreenInfo.get(manager.activity).width;
    }

    public static int getScreenHeight() {
        if (manager == null) {
            return 0;
        }
        return ScreenInfo.get(manager.activity).height;
    }

    /**
     * Gives the same DeviceInfo.deviceId that getUuid returns. Before init it is null even if
     * DeviceInfo already holds a value.
     */
    public static String getDeviceId() {
        return manager == null ? null : DeviceInfo.deviceId;
    }

    public static String getSha1Sign() {
        return manager == null ? null : DeviceInfo.signatureHash;
    }

    public static String getVersion() {
        return manager == null ? null : DeviceInfo.versionName;
    }

    public static String getVersionCode() {
        return manager == null ? null : DeviceInfo.versionCode;
    }

    /**
     * Unlike most accessors here, the two storage queries do not check manager and can be called
     * before init.
     */
    public static long getFreeSpace() {
        return DeviceInfo.freeStorage();
    }

    public static long getTotalSpace() {
        return DeviceInfo.totalStorage();
    }

    public static String getLanguageCode() {
        return manager == null ? null :
                LanguageManager.getLanguageCode(manager.activity);
    }

    public static String getLocale() {
        return manager == null ? null : Util.getLocale(manager.activity).toString();
    }

    /**
     * Lower-cases the locale's country, so "US" gives "us" and a locale with no country gives "".
     * Null comes back before init or when Util.isLive reports the Activity as not live.
     */
    public static String getCountryCode() {
        return manager == null ? null :
                Util.isLive(manager.activity) ? Util.getLocale(manager.activity).getCountry().toLowerCase() :
                        null;
    }

    /**
     * Keeps one listener on the current manager and replaces any earlier one. Before init the call
     * is only logged and the listener is dropped.
     */
    public static void onPaymentFinish(CommonJsonCompleteListener listener) {
        Util.log("onPaymentFinish");
        if (manager != null)
            manager.purchaseListener = listener;
    }

    /**
     * On the isNotAmazonEnv branch, PayManager.lastErrorCode either queues the listener or is
     * turned into an SDK code by toErrorCode and delivered at once. On the other branch
     * PurchaseManager.sdkState is delivered.
     */
    public static void onReady(CommonJsonCompleteListener listener) {
        Util.log("onReady");
        if (manager == null) {
            return;
        }

        if (AppLovinConfig.isNotAmazonEnv()) {
            // Google Play 环境
            PayManager payManager = PayManager.getInstance();
            int payLoadCode = PayManager.lastErrorCode;

            // 如果正在加载中，将listener加入等待队列
            if (payLoadCode == 68601) {
                // A queued listener gets no answer here. It waits in pendingListeners for
                // PayManager to answer it.
                payManager.pendingListeners.add(listener);
            } else {
                payLoadCode = PayManager.toErrorCode(payLoadCode);
                if (listener != null) {
                    listener.onComplete(payLoadCode, null);
                }
            }
        } else {
            // Amazon 环境
            PurchaseManager.getInstance();
            // The getInstance call above runs only for its effect before sdkState is read. State 1
            // is reported as 68708, and any other value reaches the listener unchanged, so 0 stays
            // 0.
            int status = PurchaseManager.sdkState;
            if (status == 1) {
                status = 68708;
            }
            if (listener != null) {
                listener.onComplete(status, null);
            }
        }
    }

    /**
     * Google sign-in runs through the manager. Otherwise the AmazonLoginManager singleton is
     * created on first use with double-checked locking and then asked to log in. Nothing happens
     * before init.
     */
    public static void userLogin(final LoginCompleteListener listener) {
        Util.log("userLogin");
        if (manager != null) {
            if (AppLovinConfig.isNotAmazonEnv()) {
                manager.startGoogleLogin(listener);
            } else {
                if (AmazonLoginManager.instance == null) {
                    synchronized (AmazonLoginManager.class) {
                        if (AmazonLoginManager.instance == null) {
                            AmazonLoginManager.instance = new AmazonLoginManager();
                        }
                    }
                }
                AmazonLoginManager.instance.login(manager.activity, listener);
            }
        }
    }

    public static void userDelete(String openId, CommonStringCompleteListener stringListener) {
        Util.log("userDelete");
        if (manager != null) {
            // Signs out first, without a listener. It then sends the stored origin id,
            // or "" when no user is stored.
            manager.signOut(null);
            UserData origin = UserDataStore.originUserData;
            // openId comes from the caller, and the second id is read from
            // UserDataStore.originUserData after signOut has returned.
            GoogleLogin.deleteUser(manager.activity, openId, origin == null ? "" : origin.getId(), stringListener);
        }
    }

    /**
     * Signs out with the caller's listener, while userDelete calls the same signOut with none.
     */
    public static void logout(final LoginCompleteListener listener) {
        Util.log("logout");
        if (manager != null) {
            manager.signOut(listener);
        }
    }

    public static String getUuid() {
        return manager == null ? null : DeviceInfo.deviceId;
    }

    /**
     * Makes sure the NotificationHelper singleton exists, then asks areNotificationsEnabled about
     * the current Activity. Returns false before init.
     */
    public static boolean isNotificationEnabled() {
        if (manager == null) {
            return false;
        }
        if (NotificationHelper.instance == null) {
            synchronized (NotificationHelper.class) {
                if (NotificationHelper.instance == null) {
                    NotificationHelper.instance = new NotificationHelper();
                }
            }
        }
        return NotificationHelper.areNotificationsEnabled(manager.activity);
    }

    /**
     * Needs no init and returns the platform release string straight from Build.VERSION.RELEASE.
     */
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * value goes straight to moveTaskToBack: true moves the task back from any Activity, and false
     * does so only when this Activity is the root of its task. A false return from the platform is
     * only logged.
     */
    public static void backend(boolean value) {
        Util.log("backend ", String.valueOf(value));
        if (manager == null) {
            return;
        }
        if (!manager.activity.moveTaskToBack(value)) {
            Util.log("Activity move task to back Fail.");
        }
    }

    public static void remoteConfig(CommonJsonCompleteListener cb) {
        Util.log("remoteConfig");
        if (manager != null) {
            manager.fetchRemoteConfig(cb);
        }
    }

    public static void startLogin(final LoginCompleteListener listener) {
        Util.log("startLogin");
        if (manager != null) {
            manager.loginWithVersionCheck(listener);
        }
    }

    /**
     * Two empty cases differ: null before init, and an empty string when init has run but no
     * origin user is stored.
     */
    public static String getUid() {
        if (manager == null) {
            return null;
        }
        UserData origin = UserDataStore.originUserData;
        return origin == null ? "" : origin.getId();
    }

    public static String getUnionUid() {
        return manager == null ? null : UserDataStore.getOpenUserId();
    }

    /**
     * Never returns null. Before init, or while SeldaLiaManager.shareData is null, the result is
     * an empty string; getShareDataAsync fetches through a listener instead.
     */
    public static String getShareData() {
        String response = "";
        if (manager != null) {
            String shareData = SeldaLiaManager.shareData;
            if (shareData != null) {
                response = shareData;
            }
        }
        Util.log("getShareData: ", response);
        return response;
    }

    public static void getShareDataAsync(CommonStringCompleteListener listener) {
        Util.log("getShareDataAsync");
        if (manager != null) {
            SeldaLiaManager.fetchShareData(listener);
        }
    }

    /**
     * The duration string goes unparsed to AppActions.vibrate, which decides how to read it.
     */
    public static void vibrate(String durationMs) {
        if (manager == null) {
            return;
        }
        AppActions.vibrate(manager.activity, durationMs);
    }

    public static void share(String title, String message, String link) {
        // Only the title's length is logged, with 0 for a null title, while message and link are
        // logged in full.
        Util.log("share ", String.valueOf(title != null ? title.length() : 0), " text: ", message, " payload: ", link);
        if (manager == null) {
            return;
        }
        manager.shareLink(title, message, link);
    }

    public static void shareApp(String contentText, String link, String imagePath, String platform) {
        Util.log("shareApp ", contentText, " target: ", platform);
        if (manager == null) {
            return;
        }
        // Content, link, image path and target platform are handed to ShareHelper unchecked.
        ShareHelper.shareWithImageUrl(manager.activity, contentText, link, imagePath, platform);
    }

    /**
     * Takes a comma-separated list of names and skips empty entries. Each name is first resolved
     * through ShareHelper.SHARE_PACKAGES and then looked up as a package. The result holds the
     * caller's own names, not the resolved packages, in input order with duplicates kept. For
     * example, "a,,b" with only a installed gives ["a"].
     */
    public static List<String> shareAppCheck(String targets) {
        ArrayList<String> installedTargets = new ArrayList<>();
        if (manager != null) {
            Context context = manager.activity;
            if (!TextUtils.isEmpty(targets)) {
                for (String target : targets.split(",")) {
                    if (!TextUtils.isEmpty(target)) {
                        // share targets may be aliases of a package name
                        HashMap<String, String> targetPackages = ShareHelper.SHARE_PACKAGES;
                        String packageName;
                        if (targetPackages.containsKey(target)) {
                            packageName = targetPackages.get(target);
                        } else {
                            packageName = target;
                        }
                        boolean installed;
                        // A target whose mapped package name is empty counts as not installed, and
                        // no package lookup is made for it.
                        if (!TextUtils.isEmpty(packageName)) {
                            try {
                                // MATCH_UNINSTALLED_PACKAGES also finds apps removed with their
                                // data kept, so those count as installed too. Only
                                // NameNotFoundException marks a target as missing.
                                context.getPackageManager().getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
                                installed = true;
                            } catch (PackageManager.NameNotFoundException e) {
                                installed = false;
                            }
                        } else {
                            installed = false;
                        }
                        if (installed) {
                            installedTargets.add(target);
                        }
                    }
                }
            }
        }
        Util.log("shareAppCheck ", targets, " return: ", installedTargets.toString());
        return installedTargets;
    }

    public static void clipboardText(String value) {
        Util.log("clipboardText ", value);
        if (manager == null) {
            return;
        }
        AppActions.copyToClipboard(manager.activity, value);
    }

    public static void openUrl(String url) {
        Util.log("openUrl ", url);
        if (manager == null) {
            return;
        }
        // Null and empty URLs are dropped silently. Any other string is parsed and opened with
        // ACTION_VIEW by whichever app takes it.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A link that no app on the device opens is only logged.
        try {
            manager.activity.startActivity(webIntent);
        } catch (ActivityNotFoundException e) {
            Util.exception(e);
        }
    }

    public static void openWeb(String url, String title, CommonStringCompleteListener listener) {
        Util.log("openUrl: ", url, " title: ", title);
        if (manager == null) {
            return;
        }
        // The log label reads openUrl, but the call opens the manager's web view with url, title
        // and listener.
        manager.openWebView(url, title, listener);
    }

    public static void exit() {
        Util.log("exit");
        if (manager == null) {
            return;
        }
        // Finishes and quits through Util, using the Activity the manager was built with.
        Util.finishAndQuit(manager.activity);
    }

    public static void getFacebookFriends(CommonJsonCompleteListener listener) {
        Util.log("getFacebookFriends");
        if (manager == null) {
            return;
        }
        // The JSON listener goes to manager.loginWithFacebook, and this class reads no friend data
        // itself.
        manager.loginWithFacebook(listener);
    }

    public static void openMarket(String pkg) {
        Util.log("openMarket ", pkg);
        if (manager == null) {
            return;
        }
        manager.openMarketUrl(pkg);
    }

    public static void appRating() {
        Util.log("appRating");
        if (manager == null) {
            return;
        }
        // Uses the same openMarketUrl path as openMarket, with this app's own package name.
        manager.openMarketUrl(DeviceInfo.packageName);
    }

    /**
     * The three version checks go to three manager methods: checkVersion here, checkVersionV2 for
     * the async variant, and checkVersionUi for the UI variant.
     */
    public static void checkVersion(CommonJsonCompleteListener listener) {
        Util.log("checkVersion");
        if (manager == null) {
            return;
        }
        manager.checkVersion(listener);
    }

    public static void checkVersionAsync(CommonJsonCompleteListener listener) {
        Util.log("checkVersionAsync");
        if (manager == null) {
            return;
        }
        manager.checkVersionV2(listener);
    }

    public static void checkVersionUIAsync(CommonJsonCompleteListener listener) {
        Util.log("checkVersionUIAsync");
        if (manager == null) {
            return;
        }
        manager.checkVersionUi(listener);
    }

    public static int getStatusBarHeight() {
        if (manager == null) {
            return 0;
        }
        Context context = manager.activity;
        // getIdentifier returns 0 when the system has no status_bar_height dimension. That case
        // and the no-init case both give 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            // The size in pixels, with getDimensionPixelOffset truncating any fraction.
            return context.getResources().getDimensionPixelOffset(resourceId);
        }
        return 0;
    }

    public static void support(String email) {
        Util.log("support ", email);
        if (manager == null) {
            return;
        }
        manager.showSupportDialog(email);
    }

    /**
     * The no-argument overloads of support, feedback and giveMarking each pass a null email to
     * their one-argument forms.
     */
    public static void support() {
        support(null);
    }

    public static void supportPage() {
        Util.log("supportPage");
        if (manager == null) {
            return;
        }
        manager.openSupportPage();
    }

    public static void supportPageNew(String tag, String extra) {
        Util.log("supportPageNew: ", tag, " uid: ", extra);
        if (manager == null) {
            return;
        }
        // Empty or null arguments fall back: tag to Util.getAppName and extra to
        // DeviceInfo.deviceId. For example, supportPageNew("", "u1") opens the page with the app
        // name and "u1".
        String appName = TextUtils.isEmpty(tag) ? Util.getAppName(manager.activity) : tag;
        String uid = TextUtils.isEmpty(extra) ? DeviceInfo.deviceId : extra;
        AppActions.openSupportPage(manager.activity, appName, uid);
    }

    public static void feedback(String email) {
        Util.log("feedback ", email);
        if (manager == null) {
            return;
        }
        manager.showFeedbackDialog(email);
    }

    public static void feedback() {
        feedback(null);
    }

    public static void giveMarking(String email) {
        Util.log("giveMarking ", email);
        if (manager == null) {
            return;
        }
        manager.showGiveMarkingDialog(email);
    }

    public static void giveMarking() {
        giveMarking(null);
    }

    public static void policy() {
        Util.log("policy");
        if (manager == null) {
            return;
        }
        // The policy dialog is always opened with a null argument.
        manager.showPolicyDialog(null);
    }

    public static void redeem(String uid, String code, CommonJsonCompleteListener listener) {
        Util.log("redeem ", uid, " code: ", code);
        if (manager == null) {
            return;
        }
        // uid and code go straight to RedeemCode with no check here, while redeemUI shows the
        // manager's dialog instead of taking a code.
        RedeemCode.redeemCode(manager.activity, uid, code, listener);
    }

    public static void redeemUI(String uid, CommonJsonCompleteListener listener) {
        Util.log("redeemUI: ", uid);
        if (manager == null) {
            return;
        }
        manager.showRedeemDialog(uid, listener);
    }

    public static void sendMailTo(String address, String subject) {
        Util.log("sendMailTo ", address);
        if (manager == null) {
            return;
        }
        Activity activity = manager.activity;
        // An empty address stops with the mail_empty toast before any intent is built.
        if (TextUtils.isEmpty(address)) {
            Util.toast(activity, activity.getString(R.string.mail_empty));
            return;
        }
        // An empty subject becomes the package name followed by " Feedback!".
        String mailSubject = TextUtils.isEmpty(subject) ? DeviceInfo.packageName + " Feedback!" : subject;
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + address));
        // The address is set both in the mailto: URI and as a one-element EXTRA_EMAIL array.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
        // The intent starts only when resolveActivity finds a mail handler. Otherwise the
        // mail_error toast is shown, so no ActivityNotFoundException can come from this call.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            Util.toast(activity, activity.getString(R.string.mail_error));
        }
    }

    public static void addLocalNotification(String id, String title, String body, String delaySeconds,
                                            CommonJsonCompleteListener listener) {
        Util.log("addLocalNotification ", id, " title: ", title, " message: ", body, " second: ", delaySeconds);
        if (manager == null) {
            return;
        }
        // delaySeconds is still a string here; reading and scheduling happen in
        // scheduleNotification, and cancelNotification undoes it by id.
        manager.scheduleNotification(id, title, body, delaySeconds, listener);
    }

    public static void removeLocalNotification(String id, CommonJsonCompleteListener listener) {
        Util.log("removeLocalNotification ", id);
        if (manager == null) {
            return;
        }
        manager.cancelNotification(id, listener);
    }

    /**
     * Cancels each alarm recorded in NotificationCanceller's push id map, clears that store and
     * then reports 0 with an empty JSONObject. With an empty map only clearAll and the callback
     * run.
     */
    public static void clearLocalNotification(CommonJsonCompleteListener listener) {
        Util.log("clearLocalNotification");
        if (manager == null) {
            return;
        }
        Activity myActivity = manager.activity;
        LinkedHashMap<String, Integer> pushIdMap = NotificationCanceller.getPushIdMap(myActivity);
        for (String key : pushIdMap.keySet()) {
            Integer id = pushIdMap.get(key);
            if (id != null) {
                // AlarmManager finds an alarm only when the request code and intent match those
                // used when it was set. So each stored id rebuilds a PendingIntent with that id
                // and the package's TIMER_ACTION action.
                Intent myIntent = new Intent();
                myIntent.setAction(DeviceInfo.packageName + ".TIMER_ACTION");// 要发送的内容
                PendingIntent pendingIntent = PendingIntent.getBroadcast(myActivity, id, myIntent,
                        Util.getPendingIntentFlag());
                AlarmManager alarmManager = (AlarmManager) myActivity.getSystemService(Context.ALARM_SERVICE);
                // Without an AlarmManager this entry is skipped, but the loop goes on and clearAll
                // still runs.
                if (alarmManager != null)
                    alarmManager.cancel(pendingIntent);
            }
        }
        NotificationCanceller.clearAll(myActivity);
        if (listener != null) {
            listener.onComplete(0, new JSONObject());
        }
    }

    public static void toast(String value) {
        Util.log("toast ", value);
        if (manager == null) {
            return;
        }
        // Null or empty text shows no toast.
        if (!TextUtils.isEmpty(value)) {
            Util.toast(manager.activity, value);
        }
    }

    public static void guestLogin(final LoginCompleteListener listener) {
        Util.log("guestLogin");
        if (manager != null) {
            // Guest login goes through the manager's device-user flow rather than an account
            // provider.
            manager.loginWithDeviceUser(listener);
        }
    }

    public static void logEvent(String id) {
        Util.log("logEvent ", id);
        if (manager != null) {
            // Each logEvent overload passes 2 as the third argument and differs only in key and
            // parameters. After logging, an id equal to the crossing_handler_event string resource
            // also starts the crossing video.
            manager.logEvent(id, null, 2, null);
            if (!TextUtils.isEmpty(id) && id.equals(manager.activity.getString(R.string.crossing_handler_event))) {
                manager.startCrossingVideo();
            }
        }
    }

    public static void logEvent(String id, String parameters) {
        Util.log("logEvent ", id, " parameters: ", parameters);
        if (manager != null) {
            // Same as logEvent(id), with a null key and the parameters forwarded.
            manager.logEvent(id, null, 2, parameters);
            if (!TextUtils.isEmpty(id) && id.equals(manager.activity.getString(R.string.crossing_handler_event))) {
                manager.startCrossingVideo();
            }
        }
    }

    public static void logEvent(String id, String key, String parameters) {
        Util.log("logEvent ", id, " value: ", key, " parameters: ", parameters);
        if (manager != null) {
            // Both key and parameters are forwarded.
            manager.logEvent(id, key, 2, parameters);
            if (!TextUtils.isEmpty(id) && id.equals(manager.activity.getString(R.string.crossing_handler_event))) {
                manager.startCrossingVideo();
            }
        }
    }

    public static void setUserProperty(String propertyName, String value) {
        Util.log("setUserProperty ", propertyName, " value: ", value);
        if (manager != null) {
            AnalyticsTracker analyticsHelper = manager.analyticsHelper;
            // Nothing is set when there is no analytics helper, no analytics instance, or an empty
            // property name.
            if (analyticsHelper != null && analyticsHelper.firebaseAnalytics != null && !TextUtils.isEmpty(propertyName)) {
                // the string "null" clears the property
                String propertyValue = value != null && value.equals("null") ? null : value;
                analyticsHelper.firebaseAnalytics.setUserProperty(propertyName, propertyValue);
            }
        }
    }

    /**
     * Checks init, the analytics helper and AnalyticsTracker.adObject in turn. Each failed check
     * returns early, and the call ends by logging the arguments.
     */
    public static void teEvent(String eventId, String key, String value, String parameters) {
        Util.log("teSuperProperties ", value);
        if (manager == null) {
            return;
        }
        if (manager.analyticsHelper == null) {
            return;
        }
        if (AnalyticsTracker.adObject == null) {
            Util.log("ThinkingAnalyticsSDK not init.");
            return;
        }
        Util.log(eventId + " " + key + " " + value + " " + parameters);
    }

    /**
     * Same chain of checks as teEvent, ending with superProperty being logged.
     */
    public static void teGlobal(String superProperty) {
        Util.log("teGlobal ", superProperty);
        if (manager == null) {
            return;
        }
        if (manager.analyticsHelper == null) {
            return;
        }
        if (AnalyticsTracker.adObject == null) {
            Util.log("ThinkingAnalyticsSDK not init.");
            return;
        }
        Util.log(superProperty);
    }

    /**
     * Same chain of checks as teEvent, ending with key and value being logged.
     */
    public static void teUser(String key, String value) {
        Util.log("teUser ", key, " ", value);
        if (manager == null) {
            return;
        }
        if (manager.analyticsHelper == null) {
            return;
        }
        if (AnalyticsTracker.adObject == null) {
            Util.log("ThinkingAnalyticsSDK not init.");
            return;
        }
        Util.log(key + " " + value);
    }

    /// ads

    public static void initItAd(String id) {
        // Preloads interstitials for id through ApplovinMaxManager when applovinEnabled is set,
        // otherwise through AdManager. The same flag picks the manager in initRwAd, initBnAd, the
        // ready-count queries and openAdInspector.
        Util.log("initItAd ", id);
        if (manager == null) {
            return;
        }
        if (AppLovinConfig.applovinEnabled) {
            ApplovinMaxManager applovinManager = ApplovinMaxManager.getInstance();
            applovinManager.preloadInterstitials(manager.activity, id);
        } else {
            AdManager adManager = AdManager.getInstance();
            adManager.initInterstitial(manager.activity, id);
        }
    }

    public static void getInterstitialAdAsync(String id, AdCompleteListener listener) {
        Util.log("getInterstitialAdAsync ", id);
        if (manager == null) {
            return;
        }
        // Load and show calls go through the manager, while the init and count methods read the ad
        // managers directly.
        manager.loadInterstitialAd(id, listener);
    }

    public static void showInterstitialAdAsync(String id, AdCompleteListener listener) {
        Util.log("showInterstitialAdAsync ", id);
        if (manager == null) {
            return;
        }
        manager.showInterstitial(id, listener);
    }

    public static void initRwAd(String id) {
        Util.log("initRwAd ", id);
        if (manager == null) {
            return;
        }
        if (AppLovinConfig.applovinEnabled) {
            ApplovinMaxManager applovinManager = ApplovinMaxManager.getInstance();
            // The AppLovin rewarded load passes a null listener, so this preload reports back to
            // no one.
            applovinManager.loadRewarded(manager.activity, id, null);
        } else {
            AdManager adManager = AdManager.getInstance();
            adManager.initRewarded(manager.activity, id);
        }
    }

    public static void getRewardedVideoAsync(String id, AdCompleteListener listener) {
        Util.log("getRewardedVideoAsync ", id);
        if (manager == null) {
            return;
        }
        manager.loadRewardedVideoAd(id, listener);
    }

    public static void showRewardedVideoAsync(String id, AdCompleteListener listener) {
        Util.log("showRewardedVideoAsync ", id);
        if (manager == null) {
            return;
        }
        manager.showRewardedVideo(id, listener);
    }

    public static void initBnAd(String id) {
        Util.log("initBnAd ", id);
        if (manager == null) {
            return;
        }
        if (AppLovinConfig.applovinEnabled) {
            ApplovinMaxManager applovinManager = ApplovinMaxManager.getInstance();
            applovinManager.preloadBanners(manager.activity, id);
        } else {
            AdManager adManager = AdManager.getInstance();
            adManager.initBanner(manager.activity, id);
        }
    }

    public static void getBannerAsync(String id, AdCompleteListener listener) {
        Util.log("getBannerAsync ", id);
        if (manager == null) {
            return;
        }
        // With no size given, an empty string is passed to loadBannerAd.
        manager.loadBannerAd(id, "", listener);
    }

    public static void getBannerAsync(String id, String size, AdCompleteListener listener) {
        Util.log("getBannerAsync ", id, " ", size);
        if (manager == null) {
            return;
        }
        manager.loadBannerAd(id, size, listener);
    }

    public static void showBnAdAsync(String position, OnAdCompleteListener listener) {
        Util.log("showBnAdAsync ", position);
        if (manager == null) {
            return;
        }
        // The position-based banner calls report through OnAdCompleteListener.
        // showBnAdAsync(listener) passes a null position.
        manager.showBanner(position, listener);
    }

    public static void showBnAdAsync(OnAdCompleteListener listener) {
        showBnAdAsync(null, listener);
    }

    public static void hideBnAdAsync(OnAdCompleteListener listener) {
        Util.log("hideBnAdAsync");
        if (manager == null) {
            return;
        }
        // Hiding and closing use different manager calls, hideBanner and destroyBanner.
        manager.hideBanner(listener);
    }

    public static void closeBnAdAsync(OnAdCompleteListener listener) {
        Util.log("closeBnAdAsync");
        if (manager == null) {
            return;
        }
        manager.destroyBanner(listener);
    }

    public static void showBannerAsync(String key, String position, AdCompleteListener listener) {
        Util.log("showBannerAsync ", key, " position: ", position);
        if (manager == null) {
            return;
        }
        // The keyed banner methods address one banner by key and report through
        // AdCompleteListener, unlike the position-based family above.
        manager.showBannerWithKey(key, position, listener);
    }

    public static void hideBannerAsync(String key, AdCompleteListener listener) {
        Util.log("hideBannerAsync ", key);
        if (manager == null) {
            return;
        }
        manager.hideBannerAd(key, listener);
    }

    public static void closeBannerAsync(String key, AdCompleteListener listener) {
        Util.log("closeBannerAsync ", key);
        if (manager == null) {
            return;
        }
        manager.destroyBannerAd(key, listener);
    }

    public static void facebookLogin(final LoginCompleteListener listener) {
        Util.log("facebookLogin");
        if (manager != null) {
            manager.loginFacebook(listener);
        }
    }

    /**
     * Gives the stored Facebook AuthenticationToken's string, or null before init or when no token
     * is held.
     */
    public static String facebookAuthToken() {
        String authToken = null;
        if (manager != null) {
            FacebookLogin facebookLogin = FacebookLogin.getInstance(manager.activity);
            AuthenticationToken token = facebookLogin.authToken;
            if (token != null) {
                authToken = token.getToken();
            }
        }
        return authToken;
    }

    /**
     * Logs out of Facebook and then drops callbackManager, so onActivityResult stops forwarding
     * results until one is set again. The listener is called synchronously, and not at all before
     * init.
     */
    public static void facebookLogout(final CommonCompleteListener listener) {
        Util.log("facebookLogout");
        if (manager != null) {
            FacebookLogin facebookLogin = FacebookLogin.getInstance(manager.activity);
            LoginManager.getInstance().logOut();
            facebookLogin.callbackManager = null;
            if (listener != null) {
                listener.onComplete();
            }
        }
    }

    public static void getPurchasesAsync(CommonListCompleteListener listener) {
        Util.log("getPurchasesAsync");
        if (manager != null) {
            // Restores purchases through PayManager, or consumable purchases through
            // PurchaseManager on the other branch.
            if (AppLovinConfig.isNotAmazonEnv()) {
                PayManager.getInstance().restorePurchases(listener);
            } else {
                PurchaseManager.getInstance().restoreConsumablePurchases(listener);
            }
        }
    }

    /**
     * Resumes in order: the AdMob manager, the crossing promo, a one-time notification check, ad
     * auto-load, dialog reshow, and finally the request context when isNotAmazonEnv() is false.
     */
    public static void onResume() {
        if (manager == null) {
            return;
        }
        if (manager.adMobManager != null) {
            manager.adMobManager.onResume();
        }
        CrossingVideoPromo promo = CrossingVideoManager.getInstance().promo;
        if (promo != null) {
            promo.resumeAfterDelay();
        }

        // The extra is removed after it is read, so a later resume without a new intent does not
        // log the same notification again.
        if (manager.launchIntent != null && manager.launchIntent.hasExtra("pp_notification_id")) {
            String event = manager.launchIntent.getStringExtra("pp_notification_id");
            manager.launchIntent.removeExtra("pp_notification_id");
            Util.log("notification event: " + event + " type: return");
        }

        // 恢复广告加载：重新尝试加载等待中的广告
        AdManager adManager = AdManager.getInstance();
        adManager.checkAutoLoad();

        // 恢复对话框显示
        SimpleDialogManager.getInstance().reshowDialogs();

        // When isNotAmazonEnv() is false, the AmazonLoginManager singleton is created here on
        // demand, so resumeRequestContext always has an instance.
        if (!AppLovinConfig.isNotAmazonEnv()) {
            if (AmazonLoginManager.instance == null) {
                synchronized (AmazonLoginManager.class) {
                    if (AmazonLoginManager.instance == null) {
                        AmazonLoginManager.instance = new AmazonLoginManager();
                    }
                }
            }
            AmazonLoginManager.instance.resumeRequestContext();
        }
        Util.log("onResume");
    }

    /**
     * Pauses the AdMob manager and the crossing promo. The AdManager.getInstance call below is
     * made only for its effect.
     */
    public static void onPause() {
        if (manager == null) {
            return;
        }
        if (manager.adMobManager != null) {
            manager.adMobManager.onPause();
        }
        CrossingVideoPromo promo = CrossingVideoManager.getInstance().promo;
        if (promo != null) {
            promo.pausePromo();
        }

        AdManager.getInstance();

        // 暂停对话框显示：隐藏当前显示的对话框
        SimpleDialogManager dialogManager = SimpleDialogManager.getInstance();
        // Dialogs are hidden rather than dismissed and stay in the list, where reshowDialogs on
        // resume can find them. onDestroy dismisses them and clears the list.
        if (dialogManager.dialogs.size() != 0) {
            Iterator iterator = dialogManager.dialogs.iterator();
            while (iterator.hasNext()) {
                Dialog dialog = (ConfirmDialog) iterator.next();
                if (dialog != null) {
                    dialog.hide();
                }
            }
        }

        Util.log("onPause");
    }

    /**
     * Tears down in order: the timer receiver, AdMob, AdManager's handler and shared instance, the
     * AppLovin revenue subscription, the billing connection, then the dialogs. The final
     * main-handler clear runs even when init never happened.
     */
    public static void onDestroy() {
        if (manager != null) {
            manager.unregisterTimerReceiver();

            if (manager.adMobManager != null) {
                manager.adMobManager.onDestroy();
            }

            // 清理AdManager的Handler回调
            AdManager.mainHandler.removeCallbacksAndMessages(null);

            // The shared AdManager instance is released together with its current interstitial and
            // rewarded references.
            if (AdManager.instance != null) {
                AdManager.instance.currentInterstitial = null;
                AdManager.instance.currentRewarded = null;
                AdManager.instance = null;
            }

            if (AppLovinConfig.applovinEnabled) {
                ApplovinMaxManager applovinManager = ApplovinMaxManager.getInstance();
                // The max_revenue_events subscription is removed only when
                // ApplovinMaxManager.sdkInitialized is true.
                if (ApplovinMaxManager.sdkInitialized) {
                    AppLovinCommunicator.getInstance(manager.activity.getApplicationContext()).unsubscribe(applovinManager, "max_revenue_events");
                }
            }

            PayManager payManager = PayManager.getInstance();
            BillingClient billingClient = payManager.billingClient;
            // billingClient is set to null after endConnection, so a second onDestroy finds no
            // client and skips this block.
            if (billingClient != null) {
                billingClient.endConnection();
                payManager.billingClient = null;
                Util.log("mBillingClient destroy");
            }

            // 清理SimpleDialogManager的对话框
            SimpleDialogManager dialogManager = SimpleDialogManager.getInstance();
            if (dialogManager.dialogs.size() != 0) {
                Iterator iterator = dialogManager.dialogs.iterator();
                while (iterator.hasNext()) {
                    Dialog dialog = (ConfirmDialog) iterator.next();
                    if (dialog != null) {
                        // Dismissing each dialog before clear() closes its window too, where
                        // clear() alone would only drop the references.
                        dialog.dismiss();
                    }
                }
                dialogManager.dialogs.clear();
            }

            Util.log("onDestroy");
        }
        Util.getMainHandler().removeCallbacksAndMessages(null);
    }

    /**
     * The new intent is stored twice: on AnalyticsTracker and as manager.launchIntent, which
     * onResume checks for the notification extra. Ignored before init.
     */
    public static void onNewIntent(final Intent intent) {
        if (manager != null) {
            AnalyticsTracker.singularIntent = intent;
            manager.launchIntent = intent;
        }
    }

    public static void getItAdAsync(OnAdNumCompleteListener listener) {
        Util.log("getItAdAsync");
        if (manager == null) {
            return;
        }
        // With ready interstitials the listener is answered at once with their count, so two ready
        // ads give onComplete(2). Otherwise it is added to the active manager's waiters list and
        // this call returns without answering.
        if (AppLovinConfig.applovinEnabled) {
            ApplovinMaxManager applovinManager = ApplovinMaxManager.getInstance();
            int adNum = applovinManager.getReadyInterstitials().size();
            if (adNum > 0) {
                listener.onComplete(adNum);
            } else {
                applovinManager.interstitialWaiters.add(listener);
            }
        } else {
            AdManager adManager = AdManager.getInstance();
            int adNum = adManager.interstitialReady.size();
            if (adNum > 0) {
                listener.onComplete(adNum);
            } else {
                adManager.interstitialWaiters.add(listener);
            }
        }
    }

    public static void showItAdAsync(OnAdCompleteListener listener) {
        Util.log("showItAdAsync");
        if (manager == null) {
            return;
        }
        manager.showInterstitialAd(listener);
    }

    /**
     * Synchronous count of ready interstitials from the active manager, 0 before init.
     */
    public static int getItAd() {
        int response = 0;
        if (manager != null) {
            if (AppLovinConfig.applovinEnabled) {
                ApplovinMaxManager applovinManager = ApplovinMaxManager.getInstance();
                response = applovinManager.getReadyInterstitials().size();
            } else {
                AdManager adManager = AdManager.getInstance();
                response = adManager.interstitialReady.size();
            }
        }
        Util.log("getItAd ", String.valueOf(response));
        return response;
    }

    public static void getRwAdAsync(OnAdNumCompleteListener listener) {
        Util.log("getRwAdAsync");
        if (manager == null) {
            return;
        }

        // Same answer-or-queue rule as getItAdAsync, with ready rewarded ads and rewardedWaiters.
        if (AppLovinConfig.applovinEnabled) {
            ApplovinMaxManager applovinManager = ApplovinMaxManager.getInstance();
            int adNum = applovinManager.getReadyRewardedIds().size();
            if (adNum > 0) {
                listener.onComplete(adNum);
            } else {
                applovinManager.rewardedWaiters.add(listener);
            }
        } else {
            AdManager adManager = AdManager.getInstance();
            int adNum = adManager.rewardedReady.size();
            if (adNum > 0) {
                listener.onComplete(adNum);
            } else {
                adManager.rewardedWaiters.add(listener);
            }
        }
    }

    public static void showRwAdAsync(OnAdCompleteListener listener) {
        Util.log("showRwAdAsync");
        if (manager == null) {
            return;
        }
        manager.showRewardedAd(listener);
    }

    /**
     * Synchronous count of ready rewarded ads, 0 before init.
     */
    public static int getRwAd() {
        int response = 0;
        if (manager != null) {
            if (AppLovinConfig.applovinEnabled) {
                ApplovinMaxManager applovinManager = ApplovinMaxManager.getInstance();
                response = applovinManager.getReadyRewardedIds().size();
            } else {
                AdManager adManager = AdManager.getInstance();
                response = adManager.rewardedReady.size();
            }
        }
        Util.log("getRwAd ", String.valueOf(response));
        return response;
    }

    public static void getBnAdAsync(OnAdNumCompleteListener listener) {
        Util.log("getBnAdAsync");
        if (manager == null) {
            return;
        }
        // Same answer-or-queue rule, with ready banners and bannerWaiters.
        if (AppLovinConfig.applovinEnabled) {
            ApplovinMaxManager applovinManager = ApplovinMaxManager.getInstance();
            int adNum = applovinManager.getReadyBanners().size();
            if (adNum > 0) {
                listener.onComplete(adNum);
            } else {
                applovinManager.bannerWaiters.add(listener);
            }
        } else {
            AdManager adManager = AdManager.getInstance();
            int adNum = adManager.bannerReady.size();
            if (adNum > 0) {
                listener.onComplete(adNum);
            } else {
                adManager.bannerWaiters.add(listener);
            }
        }
    }

    public static int getBnAd() {
        int response = 0;
        if (manager != null) {
            if (AppLovinConfig.applovinEnabled) {
                ApplovinMaxManager applovinManager = ApplovinMaxManager.getInstance();
                response = applovinManager.getReadyBanners().size();
            } else {
                AdManager adManager = AdManager.getInstance();
                response = adManager.bannerReady.size();
            }
        }
        Util.log("getBnAd ", String.valueOf(response));
        return response;
    }

    public static void openAdInspector() {
        Util.log("openAdInspector");
        if (manager == null) {
            return;
        }
        // Opens the AppLovin mediation debugger, or AdsManager's ad inspector when AppLovin is
        // off; loadAdTestSuite takes the same two paths.
        if (AppLovinConfig.applovinEnabled) {
            AppLovinSdk sdk = AppLovinSdk.getInstance(manager.activity);
            sdk.showMediationDebugger();
        } else {
            AdsManager.openAdInspector(manager.activity);
        }
    }

    // ==================== In-App Purchase ====================

    public static void purchaseAsync(String sku, CommonListCompleteListener listener) {
        // extraData is null here, while the three-argument overload forwards its own.
        Util.log("purchaseAsync ", sku);
        if (manager == null) {
            return;
        }
        manager.purchase(sku, null, listener);
    }

    public static void purchaseAsync(String sku, String extraData, CommonListCompleteListener listener) {
        Util.log("purchaseAsync ", sku);
        if (manager == null) {
            return;
        }
        manager.purchase(sku, extraData, listener);
    }

    public static void paymentServerAsync(String sku, String extraData, CommonListCompleteListener listener) {
        Util.log("paymentServerAsync ", sku, " ", extraData);
        if (manager == null) {
            return;
        }
        // Goes through manager.purchaseProduct instead of manager.purchase, with the same sku and
        // extraData.
        manager.purchaseProduct(sku, extraData, listener);
    }

    public static void restoreServerAsync(CommonListCompleteListener listener) {
        Util.log("restoreAsync");
        if (manager == null) {
            return;
        }
        if (AppLovinConfig.isNotAmazonEnv()) {
            // Google Play环境：查询未完成的购买
            PayManager.getInstance().queryOwnedPurchases(listener);
        } else {
            // Amazon环境：查询未终结的可消耗物品
            PurchaseManager.getInstance().queryConsumablePurchases(listener);
        }
    }

    public static void consumePurchaseAsync(String receiptId, CommonJsonCompleteListener listener) {
        Util.log("consumePurchaseAsync ", receiptId);
        if (manager == null) {
            return;
        }
        // 根据构建信息选择对应的支付管理器
        if (AppLovinConfig.isNotAmazonEnv()) {
            // Google Play环境：使用Google Play支付
            PayManager.getInstance().consume(receiptId, listener, true);
        } else {
            // Amazon环境：使用Amazon内购
            PurchaseManager.getInstance().consumePurchaseWithToken(receiptId, listener);
        }
    }

    public static void getPurchasesHistoryAsync(CommonListCompleteListener listener) {
        Util.log("getPurchasesHistoryAsync");
        if (manager == null) {
            return;
        }
        // 根据构建信息选择对应的查询方式
        if (AppLovinConfig.isNotAmazonEnv()) {
            // Google Play环境：查询购买历史
            PayManager.getInstance().purchaseHistory(listener);
        } else {
            // Amazon环境：查询所有已完成的兑换物品
            PurchaseManager.getInstance().queryPurchaseHistory(listener);
        }
    }

    public static void getCatalogAsync(String sku, CommonListCompleteListener listener) {
        Util.log("getCatalogAsync ", sku);
        if (manager == null) {
            return;
        }
        ArrayList<String> skuList;
        // Splitting keeps inner empty entries but drops trailing ones: "a,,b" gives ["a", "", "b"]
        // and "a,b," gives ["a", "b"]. The result is a new ArrayList, so the store manager gets a
        // resizable list.
        String[] skuArray = sku.split(",");
        skuList = new ArrayList<>(Arrays.asList(skuArray));
        // 根据构建信息选择对应的产品查询方式
        if (AppLovinConfig.isNotAmazonEnv()) {
            // Google Play环境：查询产品信息
            PayManager.getInstance().queryProducts(skuList, listener);
        } else {
            // Amazon环境：查询产品数据
            PurchaseManager.getInstance().requestProductData(skuList, listener);
        }
    }

    public static void modifyConsent() {
        Util.log("modifyConsent");
        if (manager == null) {
            return;
        }
        AdsManager.showPrivacyOptions(manager.activity);
    }

    public static void canModifyConsent(CommonJsonCompleteListener listener) {
        Util.log("canModifyConsent");
        if (manager == null) {
            return;
        }
        // Once the form has been shown, the answer is given at once: 0 when privacy options are
        // REQUIRED, and -1 otherwise, including when consentInformation is null. Before that the
        // listener waits in the single static completeListener slot, so a second early call
        // replaces the first.
        if (AdsManager.formShown) {
            boolean can = AdsManager.consentInformation != null &&
                    AdsManager.consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
            int errorCode = can ? 0 : -1;
            if (listener != null)
                listener.onComplete(errorCode, null);
        } else {
            AdsManager.completeListener = listener;
        }
    }

    public static void loadAdTestSuite(String parameters) {
        Util.log("loadAdTestSuite ", parameters);
        if (manager == null) {
            return;
        }

        if (AppLovinConfig.applovinEnabled) {
            AppLovinSdk sdk = AppLovinSdk.getInstance(manager.activity);
            sdk.showMediationDebugger();
        } else {
            AdsManager.openAdInspector(manager.activity);
        }
    }

    /**
     * Needs no init and acts only on the given Activity, and only while Util.isLive accepts it.
     */
    public static void keepScreenOn(final Activity activity) {
        if (Util.isLive(activity)) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static void setLang(String lang) {
        Util.log("setLang: ", lang);
        if (manager == null) {
            return;
        }
        // setLang confirms the change through LanguageManager. setLangAsync only saves it, then
        // reports 0 to a listener it does not null-check.
        LanguageManager.confirmLanguageChange(manager.activity, lang);
    }

    public static void setLangAsync(String lang, CommonJsonCompleteListener listener) {
        Util.log("setLangAsync: ", lang);
        if (manager == null) {
            return;
        }
        LanguageManager.saveLanguage(manager.activity, lang);
        listener.onComplete(0, null);
    }

    public static void setAdNumMax(String param) {
        Util.log("setAdNumMax: ", param);
        if (manager == null) {
            return;
        }
        // Only a positive value replaces AdMobManager.adLoadNumLimit: "3" sets 3, "0" and "-1"
        // leave it unchanged, and null is skipped. Integer.parseInt throws NumberFormatException
        // for text such as "3.5".
        if (param != null) {
            int limit = Integer.parseInt(param);
            if (limit > 0)
                AdMobManager.adLoadNumLimit = limit;
        }
    }

    public static void showOpenAd(AdCompleteListener listener) {
        Util.log("showOpenAd");
        if (manager != null) {
            // The app-open ad is shown through the manager with the given listener, and nothing
            // happens before init.
            manager.showOpenAd(listener);
        }
    }

    public static void crossingVideoAsync(CommonJsonCompleteListener listener) {
        Util.log("crossingVideoAsync");
        if (manager != null) {
            // Loads the crossing video list and reports through the listener; crossingVideo starts
            // playback through the manager instead.
            CrossingVideoManager.getInstance().loadVideos(listener);
        }
    }

    public static void crossingVideo() {
        Util.log("crossingVideo");
        if (manager != null) {
            manager.startCrossingVideo();
        }
    }
}
