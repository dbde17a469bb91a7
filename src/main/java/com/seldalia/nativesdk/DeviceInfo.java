/*
 * Gathers static device and app facts into public static fields for the rest of the SDK. init
 * resolves a persistent device ID and reads the version name and code, the country and a hash of
 * the signing certificate. initLocale fills in the language fields. registerActivityCounter tracks
 * how many activities are started, and the remaining methods report storage space and the OS
 * version. All state is static, so values from the most recent init or initLocale call are the
 * ones visible.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.seldalia.nativesdk.lib.NotificationCanceller;
import com.seldalia.nativesdk.utils.Util;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class DeviceInfo {
    // device info
    public static String appName = "";
    public static String packageName = "";
    /**
     * This counts activities that are between onStart and onStop. It is only kept up to date after
     * registerActivityCounter has been called.
     */
    public static final AtomicInteger activeActivityCount = new AtomicInteger(0);
    public static String deviceId = "";
    public static String versionName = "";
    public static String versionCode = "0";
    public static String signatureHash = "";
    public static String country = "";
    public static String language = "";
    public static String languageTag = "";
    /**
     * Shown under the upgrade dialog's message: the app name, which the update button also copies
     * for a store search.
     */
    public static String upgradeHint = "";

    public static void init(Activity activity) {
        appName = Util.getAppName(activity);
        upgradeHint = appName;
        packageName = activity.getApplication().getPackageName();
        // A random ID stored earlier is used as it is. Otherwise the stored ANDROID_ID, or the
        // system one (which is then saved), is used with any stored "PP_RANDOM_SERIAL_12" suffix
        // appended. Only when no ANDROID_ID is available is a new "PP-" plus uppercase UUID
        // created and persisted, so that later runs return the same ID.
        String androidId = NotificationCanceller.getPreferences(activity).getString("RANDOM_DEVICE_ID", null);
        if (TextUtils.isEmpty(androidId)) {
            androidId = NotificationCanceller.getPreferences(activity).getString("PP_ANDROID_ID", null);
            if (TextUtils.isEmpty(androidId)) {
                androidId = Settings.Secure.getString(activity.getContentResolver(), "android_id");
                if (!TextUtils.isEmpty(androidId)) {
                    NotificationCanceller.getPreferences(activity).edit().putString("PP_ANDROID_ID", androidId).apply();
                }
            }
            if (TextUtils.isEmpty(androidId)) {
                androidId = NotificationCanceller.getPreferences(activity).getString("RANDOM_DEVICE_ID", null);
                if (TextUtils.isEmpty(androidId)) {
                    androidId = "PP-" + UUID.randomUUID().toString().toUpperCase();
                    NotificationCanceller.getPreferences(activity).edit().putString("RANDOM_DEVICE_ID", androidId).apply();
                }
            } else {
                String serial = NotificationCanceller.getPreferences(activity).getString("PP_RANDOM_SERIAL_12", null);
                if (!TextUtils.isEmpty(serial)) {
                    androidId += serial;
                }
            }
        }
        deviceId = androidId;

        String versionName = "";
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            Util.exception(e);
        }
        DeviceInfo.versionName = versionName;

        long versionCode = 0;
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // On API 28 and later the long version code is read; older releases only offer the int
            // field.
            versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
        } catch (Exception e) {
            Util.exception(e);
        }
        DeviceInfo.versionCode = String.valueOf(versionCode);

        // The results of these calls are discarded. Only country is stored here, and language and
        // languageTag are set by initLocale.
        Util.getLocale(activity).toString();
        LanguageManager.getLanguageCode(activity);
        country = Util.getCountry(activity);
        Util.getLanguageTag(activity);

        PackageManager pm = activity.getPackageManager();
        String pkgName = activity.getPackageName();
        Signature[] pkgSignatures = null;
        try {
            // Only above API 28 are the signers read through signingInfo. On API 28 and earlier
            // the older GET_SIGNATURES flag is used.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                PackageInfo packageInfo = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                pkgSignatures = packageInfo.signingInfo.getApkContentsSigners();
            } else {
                PackageInfo packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
                pkgSignatures = packageInfo.signatures;
            }
        } catch (Exception e) {
            Util.exception(e);
        }

        // Only the first signer is hashed. When the lookup fails, null bytes are passed to
        // Util.sha1.
        byte[] signatureBytes = null;
        if (pkgSignatures != null && pkgSignatures.length > 0) {
            signatureBytes = pkgSignatures[0].toByteArray();
        }

        // The uppercased digest is then formatted by Util.splitInsert with 2 and ":".
        String sigHashText = Util.sha1(signatureBytes).toUpperCase();
        signatureHash = Util.splitInsert(sigHashText, 2, ":");
    }

    public static void initLocale(Context context) {
        Util.getLocale(context).toString();
        language = LanguageManager.getLanguageCode(context);
        Util.getCountry(context);
        Util.getLanguage(context);
        languageTag = Util.getLanguageTag(context);
    }

    /**
     * Each call registers another set of callbacks that adds to the same counter, so this should
     * be called once per process. A start increments the counter and a stop decrements it, so 0
     * means no activity is started.
     */
    public static void registerActivityCounter(Activity activity) {
        Application application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                activeActivityCount.incrementAndGet();
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activeActivityCount.decrementAndGet();
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Reports the usable bytes on the data partition. It returns 0 when a SecurityException is
     * thrown, so callers cannot tell an error from a full disk.
     */
    public static long freeStorage() {
        try {
            return Environment.getDataDirectory().getUsableSpace();
        } catch (SecurityException e) {
            Util.exception(e);
            return 0L;
        }
    }

    public static long totalStorage() {
        try {
            return Environment.getDataDirectory().getTotalSpace();
        } catch (SecurityException e) {
            Util.exception(e);
            return 0L;
        }
    }

    public static String osVersion() {
        return Build.VERSION.RELEASE;
    }
}
