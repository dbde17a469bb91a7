/*
 * Exposes a static facade that script code reaches by name: most methods forward to NativeManager,
 * and asynchronous results come back as JSON text of the form {"code":…,"data":…}. That text is
 * sent through bridgeCallback to whichever bridge is set. The JavaScript bridge needs
 * javascriptCallMethod, taken from a string resource in init or set directly. Ad loads keep their
 * ad object in mAdObjectMap, keyed by the callback name, so a get*Async call must come before the
 * matching show, hide or close call with the same callback name; otherwise that call reports code
 * -1.
 */
package com.seldalia.cocossdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.seldalia.cocossdk.interfaces.JavascriptJavaBridge;
import com.seldalia.nativesdk.NativeManager;
import com.seldalia.nativesdk.model.UserData;
import com.seldalia.nativesdk.utils.Util;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class keeps no instance state, so callers, including the
 * reflective dispatch in callMethod, always use the class itself.
 */
@SuppressWarnings("unused")
public class CocosManager {

    /**
     * Checked first in bridgeCallback, so when both bridges are set this one wins and mJsbBridge
     * is ignored.
     */
    private static JavascriptJavaBridge mJavascriptJavaBridge;
    private static JsbBridge mJsbBridge;

    /**
     * Maps a callback name to the ad object string returned by a get*Async load. showAsync and
     * closeBannerAsync remove the entry; hideBannerAsync and showBannerAsync only read it.
     */
    private static final Map<String, String> mAdObjectMap = new HashMap<>();

    // default javascript call method name
    private static String javascriptCallMethod = null;

    /**
     * The "data" field carries the callback name itself, not the ad object. For example,
     * adCallback(-1, "onAd") sends {"code":-1,"data":"onAd"} under the callback "onAd".
     */
    private static void adCallback(int code, String callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("data", callback);
        } catch (Exception e) {
            Util.exception(e);
        }
        bridgeCallback(callback, json.toString());
    }

    /**
     * The count is stored as a string, so 3 becomes {"num":"3"} and not a JSON number.
     */
    private static JSONObject adNum(int num) {
        JSONObject json = new JSONObject();
        try {
            json.put("num", String.valueOf(num));
        } catch (JSONException e) {
            Util.exception(e);
        }
        return json;
    }

    public static void addLocalNotification(String callback, String title, String text, String time, String id) {
        NativeManager.addLocalNotification(id, title, text, time, (code, data) -> simpleCallback(code, callback, data));
    }

    public static void appRating() {
        NativeManager.appRating();
    }

    public static void backend() {
        NativeManager.backend(true);
    }

    // escapes a value for use inside a single-quoted JS string literal
    private static String escapeJsString(String value) {
        // A null stays null, and String.format in bridgeCallback then prints it as the text null
        // inside the quotes.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped; in the other order the backslash
        // added before a quote would be doubled too. For example, a'b\c becomes a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private static void bridgeCallback(String callback, String data) {
        if (mJavascriptJavaBridge != null) {
            // Without a method name the generated script would have nothing to call, so the result
            // is logged and dropped.
            if (TextUtils.isEmpty(javascriptCallMethod)) {
                Util.log("bridge callback: javascriptCallMethod in strings.xml is empty.");
                return;
            }
            String param = String.format("'%s','%s'", escapeJsString(callback), escapeJsString(data));
            // With method onNative, callback cb1 and data {"code":0}, this builds if(typeof
            // onNative !== 'undefined'){onNative('cb1','{"code":0}');}else{console.error('onNative
            // undefined');}. The typeof guard turns a missing script function into a console error
            // instead of a script exception.
            String jsCallStr = String.format("if(typeof %s !== 'undefined'){%s(%s);}else{console.error('%s undefined');}", javascriptCallMethod, javascriptCallMethod, param, javascriptCallMethod);
            Util.log("Bridge callback: ", jsCallStr);
            mJavascriptJavaBridge.evalString(jsCallStr);
        } else if (mJsbBridge != null) {
            Util.log("Bridge callback: ", callback, " ", data);
            // onCallback takes no arguments, so on this path callback and data reach only the log.
            mJsbBridge.onCallback();
        } else {
            Util.log("Bridge callback: Not Set Any Bridge!");
        }
    }

    /**
     * Dispatches a script call by method name through reflection. params is read as a JSON array
     * only when it starts with "["; anything else, or a parse failure, means a lookup for the
     * zero-argument overload.
     */
    public static void callMethod(String method, String params) {
        JSONArray jsonArray = null;
        try {
            if (!TextUtils.isEmpty(params) && params.startsWith("[")) {
                jsonArray = new JSONArray(params);
            }
        } catch (JSONException e) {
            Util.exception(e);
        }
        int len = jsonArray != null ? jsonArray.length() : 0;
        Class<?>[] paramTypes = new Class[len];
        Object[] args = new Object[len];
        try {
            for (int i = 0; i < len; i++) {
                // Parameter types come from the runtime classes of the JSON elements, and
                // getMethod matches exactly. For example, ["cb","id"] gives (String, String) and
                // finds getBannerAsync(String, String). Overloads are told apart only by count and
                // type, never by parameter names.
                paramTypes[i] = jsonArray.get(i).getClass();
                args[i] = jsonArray.get(i);
            }
            Method target = CocosManager.class.getMethod(method, paramTypes);
            // The null receiver works because every target here is static. Any exception,
            // including one thrown inside the target, lands in the catch and is logged as "not
            // found".
            target.invoke(null, args);
        } catch (Exception e) {
            Util.exception(e);
            Util.log("Method: '", method, "' with param: '", params, "' not found.");
        }
    }

    public static void canModifyConsent(String callback) {
        NativeManager.canModifyConsent((code, data) -> simpleCallback(code, callback, data));
    }

    public static void checkVersion(String callback) {
        NativeManager.checkVersion((code, data) -> simpleCallback(code, callback, data));
    }

    public static void clearLocalNotification(String callback) {
        NativeManager.clearLocalNotification((code, data) -> simpleCallback(code, callback, data));
    }

    public static void clipboardText(String text) {
        NativeManager.clipboardText(text);
    }

    public static void closeBannerAsync(String callback) {
        Util.log("closeBannerAsync ", callback);
        // Removing the entry means a banner can be closed once per load; a second close with the
        // same callback name reports -1.
        String object = mAdObjectMap.remove(callback);
        if (TextUtils.isEmpty(object)) {
            adCallback(-1, callback);
            return;
        }
        NativeManager.closeBannerAsync(object, (code, adObject) -> adCallback(code, callback));
    }

    public static void closeBnAdAsync(String callback) {
        // Only the error object's code and JSON form are sent; the success flag is not passed on.
        // The same shape is used by the other *BnAd, *ItAd and *RwAd show, hide and close calls.
        NativeManager.closeBnAdAsync((success, error) -> simpleCallback(error.getCode(), callback, error.toJSONObject()));
    }

    public static void consumePurchaseAsync(String token, String callback) {
        NativeManager.consumePurchaseAsync(token, (r, data) -> simpleCallback(r, callback, data));
    }

    public static void crossingVideo() {
        NativeManager.crossingVideo();
    }

    public static void enableLog(boolean enable) {
        Util.ENABLE_LOG = enable;
    }

    public static void exit() {
        NativeManager.exit();
    }

    public static void facebookFriends(String callback) {
        NativeManager.getFacebookFriends((code, data) -> simpleCallback(code, callback, data));
    }

    public static void facebookLogin(String callback) {
        NativeManager.facebookLogin((code, data) -> simpleCallback(code, callback, userDataJson(data)));
    }

    public static void facebookLogout(String callback) {
        NativeManager.facebookLogout(() -> simpleCallback(0, callback, null));
    }

    public static void feedback(String email) {
        NativeManager.feedback(email);
    }

    public static void getBannerAsync(String callback, String id) {
        Util.log("getBannerAsync ", callback);
        NativeManager.getBannerAsync(id, (code, adObject) -> {
            // The ad object is stored whatever code is. An empty value makes later show, hide or
            // close calls report -1.
            mAdObjectMap.put(callback, adObject);
            adCallback(code, callback);
        });
    }

    public static String getBnAd() {
        // The native number is turned into its decimal string so the script side always receives a
        // string.
        return String.valueOf(NativeManager.getBnAd());
    }

    public static void getBnAdAsync(String callback) {
        // The code is always 0 here, since the native callback supplies only a count.
        NativeManager.getBnAdAsync(value -> simpleCallback(0, callback, adNum(value)));
    }

    public static void getCatalogAsync(String skus, String callback) {
        NativeManager.getCatalogAsync(skus, (code, data) -> simpleCallback(code, callback, data));
    }

    public static String getCountryCode() {
        String value = NativeManager.getCountryCode();
        // A null from the native side becomes an empty string, so script callers never see null.
        // The other simple string getters below do the same.
        return value == null ? "" : value;
    }

    public static String getDeviceId() {
        String value = NativeManager.getDeviceId();
        return value == null ? "" : value;
    }

    public static String getFreeSpace() {
        return String.valueOf(NativeManager.getFreeSpace());
    }

    public static void getInterstitialAdAsync(String callback, String id) {
        Util.log("getInterstitialAdAsync ", callback);
        NativeManager.getInterstitialAdAsync(id, (code, adObject) -> {
            // Puts under the callback name, replacing any ad object an earlier load stored with
            // the same name.
            mAdObjectMap.put(callback, adObject);
            adCallback(code, callback);
        });
    }

    public static String getItAd() {
        return String.valueOf(NativeManager.getItAd());
    }

    public static void getItAdAsync(String callback) {
        NativeManager.getItAdAsync(value -> simpleCallback(0, callback, adNum(value)));
    }

    public static String getLanguageCode() {
        String value = NativeManager.getLanguageCode();
        return value == null ? "" : value;
    }

    public static String getLocale() {
        String value = NativeManager.getLocale();
        return value == null ? "" : value;
    }

    public static void getPurchasesAsync(String callback) {
        NativeManager.getPurchasesAsync((r, data) -> simpleCallback(r, callback, data));
    }

    public static void getPurchasesHistoryAsync(String callback) {
        NativeManager.getPurchasesHistoryAsync((r, data) -> simpleCallback(r, callback, data));
    }

    public static void getRewardedVideoAsync(String callback, String id) {
        Util.log("getRewardedVideoAsync ", callback);
        NativeManager.getRewardedVideoAsync(id, (code, adObject) -> {
            mAdObjectMap.put(callback, adObject);
            adCallback(code, callback);
        });
    }

    public static String getRwAd() {
        return String.valueOf(NativeManager.getRwAd());
    }

    public static void getRwAdAsync(String callback) {
        NativeManager.getRwAdAsync(value -> simpleCallback(0, callback, adNum(value)));
    }

    public static String getScreenDensity() {
        return String.valueOf(NativeManager.getScreenDensity());
    }

    public static String getScreenHeight() {
        return String.valueOf(NativeManager.getScreenHeight());
    }

    public static String getScreenWidth() {
        return String.valueOf(NativeManager.getScreenWidth());
    }

    public static String getSha1Sign() {
        return NativeManager.getSha1Sign();
    }

    public static String getShareData() {
        return NativeManager.getShareData();
    }

    public static void getShareDataAsync(String callback) {
        NativeManager.getShareDataAsync((code, data) -> simpleCallback(code, callback, data));
    }

    public static String getStatusBarHeight() {
        return String.valueOf(NativeManager.getStatusBarHeight());
    }

    public static String getSystemVersion() {
        String value = NativeManager.getSystemVersion();
        return value == null ? "" : value;
    }

    public static String getTotalSpace() {
        return String.valueOf(NativeManager.getTotalSpace());
    }

    public static String getUid() {
        String value = NativeManager.getUid();
        return value == null ? "" : value;
    }

    public static String getUnionUid() {
        String value = NativeManager.getUnionUid();
        return value == null ? "" : value;
    }

    public static String getUuid() {
        String value = NativeManager.getUuid();
        return value == null ? "" : value;
    }

    public static String getVersion() {
        String value = NativeManager.getVersion();
        return value == null ? "" : value;
    }

    public static String getVersionCode() {
        String value = NativeManager.getVersionCode();
        return value == null ? "" : value;
    }

    public static void giveMarking(String email) {
        NativeManager.giveMarking(email);
    }

    public static void guestLogin(String callback) {
        NativeManager.guestLogin((code, data) -> simpleCallback(code, callback, userDataJson(data)));
    }

    public static void hideBannerAsync(String callback) {
        Util.log("hideBannerAsync ", callback);
        // Uses get rather than remove, so a loaded banner can be hidden and shown again until
        // closeBannerAsync removes it.
        String object = mAdObjectMap.get(callback);
        if (TextUtils.isEmpty(object)) {
            adCallback(-1, callback);
            return;
        }
        NativeManager.hideBannerAsync(object, (code, adObject) -> adCallback(code, callback));
    }

    public static void hideBnAdAsync(String callback) {
        NativeManager.hideBnAdAsync((success, error) -> simpleCallback(error.getCode(), callback, error.toJSONObject()));
    }

    /**
     * Reads the call method name from resources, so this overwrites any earlier
     * setJavascriptCallMethod value, while a later call to the setter overrides it.
     */
    public static synchronized void init(Activity activity) {
        javascriptCallMethod = activity.getString(R.string.javascript_call_method);
        NativeManager.init(activity);
        NativeManager.keepScreenOn(activity);
    }

    public static void initBnAd(String id) {
        NativeManager.initBnAd(id);
    }

    public static void initItAd(String id) {
        NativeManager.initItAd(id);
    }

    public static void initRwAd(String id) {
        NativeManager.initRwAd(id);
    }

    public static void keepScreenOn(Activity activity) {
        NativeManager.keepScreenOn(activity);
    }

    public static void loadAdTestSuite(String devices) {
        NativeManager.loadAdTestSuite(devices);
    }

    public static void logEvent(String eventName, String value, String parameters) {
        NativeManager.logEvent(eventName, value, parameters);
    }

    public static void logout(String callback) {
        // The native data is discarded, so the script always gets {"code":…,"data":{}}.
        NativeManager.logout((code, data) -> simpleCallback(code, callback, null));
    }

    public static void modifyConsent() {
        NativeManager.modifyConsent();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        NativeManager.onActivityResult(requestCode, resultCode, data);
    }

    @Deprecated
    public static void onBackPressed() {
        // Kept only so that existing callers still resolve; it does nothing but log.
        Util.log("onBackPressed is Deprecated");
    }

    public static void onDestroy() {
        NativeManager.onDestroy();
    }

    public static void onNewIntent(Intent intent) {
        NativeManager.onNewIntent(intent);
    }

    public static void onPause() {
        NativeManager.onPause();
    }

    public static void onReady(String callback) {
        NativeManager.onReady((r, data) -> simpleCallback(r, callback, data));
    }

    public static void onResume() {
        NativeManager.onResume();
    }

    public static void openMarket(String packageName) {
        NativeManager.openMarket(packageName);
    }

    public static void openUrl(String url) {
        NativeManager.openUrl(url);
    }

    public static void openWeb(String callback, String url, String data) {
        NativeManager.openWeb(url, data, (r, stringStringMap) -> simpleCallback(r, callback, stringStringMap));
    }

    public static void paymentServerAsync(String callback, String token, String from) {
        NativeManager.paymentServerAsync(token, from, (r, data) -> simpleCallback(r, callback, data));
    }

    public static void policy() {
        NativeManager.policy();
    }

    public static void purchaseAsync(String id, String callback) {
        NativeManager.purchaseAsync(id, (r, data) -> simpleCallback(r, callback, data));
    }

    public static void purchaseExtAsync(String callback, String id, String data) {
        // Uses the native overload that also takes extra data. Its String arguments come in a
        // different order from purchaseAsync, and reflection cannot tell the two apart by type,
        // only by count.
        NativeManager.purchaseAsync(id, data, (r, d) -> simpleCallback(r, callback, d));
    }

    public static void redeem(String callback, String code, String value) {
        NativeManager.redeem(code, value, (r, data) -> simpleCallback(r, callback, data));
    }

    public static void redeemUI(String callback, String data) {
        NativeManager.redeemUI(data, (r, d) -> simpleCallback(r, callback, d));
    }

    public static void remoteConfig(String callback) {
        NativeManager.remoteConfig((code, data) -> simpleCallback(code, callback, data));
    }

    public static void removeLocalNotification(String callback, String id) {
        NativeManager.removeLocalNotification(id, (code, data) -> simpleCallback(code, callback, data));
    }

    public static void restoreServerAsync(String callback) {
        NativeManager.restoreServerAsync((r, data) -> simpleCallback(r, callback, data));
    }

    public static void sendMailTo(String to, String data) {
        NativeManager.sendMailTo(to, data);
    }

    public static void setAdNumMax(String jsonArray) {
        NativeManager.setAdNumMax(jsonArray);
    }

    /**
     * 设置默认调用的JS方法名
     */
    public static void setJavascriptCallMethod(String methodName) {
        // Read by bridgeCallback on every JavaScript delivery, so a change here takes effect on
        // the next callback.
        CocosManager.javascriptCallMethod = methodName;
    }

    /**
     * 设置CocosCreator Android 调用JS桥接
     */
    public static void setJavascriptJavaBridge(JavascriptJavaBridge bridge) {
        mJavascriptJavaBridge = bridge;
    }

    /**
     * 设置JsbBridge
     */
    public static void setJsbBridge(JsbBridge jsbBridge) {
        mJsbBridge = jsbBridge;
    }

    public static void setLang(String locale) {
        NativeManager.setLang(locale);
    }

    public static void setLangAsync(String callback, String locale) {
        NativeManager.setLangAsync(locale, (code, data) -> simpleCallback(code, callback, data));
    }

    public static void setUserProperty(String name, String value) {
        NativeManager.setUserProperty(name, value);
    }

    public static void share(String title, String message, String link) {
        NativeManager.share(title, message, link);
    }

    public static void shareApp(String contentText, String link, String imagePath, String platform) {
        NativeManager.shareApp(contentText, link, imagePath, platform);
    }

    public static String shareAppCheck(String targets) {
        // The native result is joined with commas into one string, for example ["a","b"] becomes
        // "a,b".
        return TextUtils.join(",", NativeManager.shareAppCheck(targets));
    }

    public static void showAsync(String callback, String type) {
        Util.log("showAsync ", callback);
        // The entry is removed before showing, so each loaded interstitial or rewarded ad can be
        // shown once; any type other than "interstitial" is treated as a rewarded video.
        String object = mAdObjectMap.remove(callback);
        if (TextUtils.isEmpty(object)) {
            adCallback(-1, callback);
            return;
        }
        if (type.equals("interstitial")) {
            NativeManager.showInterstitialAdAsync(object, (code, adObject) -> adCallback(code, callback));
        } else {
            NativeManager.showRewardedVideoAsync(object, (code, adObject) -> adCallback(code, callback));
        }
    }

    public static void showBannerAsync(String callback, String position) {
        Util.log("showBannerAsync ", callback);
        // Reads without removing, like hideBannerAsync, so the banner stays available for later
        // hide or close calls.
        String object = mAdObjectMap.get(callback);
        if (TextUtils.isEmpty(object)) {
            adCallback(-1, callback);
            return;
        }
        NativeManager.showBannerAsync(object, position, (code, adObject) -> adCallback(code, callback));
    }

    public static void showBnAdAsync(String callback, String position) {
        NativeManager.showBnAdAsync(position, (success, error) -> simpleCallback(error.getCode(), callback, error.toJSONObject()));
    }

    public static void showItAdAsync(String callback) {
        NativeManager.showItAdAsync((success, error) -> simpleCallback(error.getCode(), callback, error.toJSONObject()));
    }

    public static void showOpenAd(String callback) {
        Util.log("showOpenAd ", callback);
        // Does not use mAdObjectMap; the open ad needs no earlier load call through this class.
        NativeManager.showOpenAd((code, adObject) -> adCallback(code, callback));
    }

    public static void showRwAdAsync(String callback) {
        NativeManager.showRwAdAsync((success, error) -> simpleCallback(error.getCode(), callback, error.toJSONObject()));
    }

    /**
     * A null param becomes an empty object, so "data" is always present. For example,
     * simpleCallback(0, "cb", null) sends {"code":0,"data":{}}, while a JSONObject param is nested
     * as an object, not as text.
     */
    private static <T> void simpleCallback(int code, String callback, T param) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("data", param == null ? new JSONObject() : param);
        } catch (Exception e) {
            Util.exception(e);
        }
        // The whole JSON is sent as one string argument, escaped by escapeJsString on the
        // JavaScript path.
        bridgeCallback(callback, json.toString());
    }

    public static void startLogin(String callback) {
        NativeManager.startLogin((code, data) -> simpleCallback(code, callback, userDataJson(data)));
    }

    public static void support(String email) {
        NativeManager.support(email);
    }

    public static void supportPage() {
        NativeManager.supportPage();
    }

    public static void supportPageNew(String appName, String uid) {
        NativeManager.supportPageNew(appName, uid);
    }

    public static void toast(String msg) {
        NativeManager.toast(msg);
    }

    /**
     * Builds the user JSON from data.jsonObject() and then sets "name" from Util.safeString. A
     * null user is replaced by UserData.emptyUser(), so login callbacks always carry an object.
     */
    private static JSONObject userDataJson(UserData data) {
        if (data == null) {
            data = UserData.emptyUser();
        }
        JSONObject json = data.jsonObject();
        try {
            // putOpt skips a null value, so "name" is only added or replaced when safeString
            // returns non-null.
            json.putOpt("name", Util.safeString(data.getName()));
        } catch (JSONException e) {
            Util.exception(e);
        }
        return json;
    }

    public static void userDelete(String callback, String id) {
        NativeManager.userDelete(id, (code, data) -> simpleCallback(code, callback, data));
    }

    public static void userLogin(String callback) {
        NativeManager.userLogin((code, data) -> simpleCallback(code, callback, userDataJson(data)));
    }

    public static void vibrate(String durationMs) {
        // The duration is passed on as the string it arrived as; any parsing is left to
        // NativeManager.
        NativeManager.vibrate(durationMs);
    }

    public static void logEvent(String eventName) {
        // With callMethod, ["e"] selects this overload and ["e","v","p"] selects the
        // three-argument one.
        NativeManager.logEvent(eventName, null, null);
    }
}
