/*
 * Reads three on/off flags from string resources into static fields through Util.isEnable; init
 * must run before other code reads them.
 */
package com.seldalia.nativesdk;

import android.app.Activity;

import com.seldalia.nativesdk.utils.Util;

public final class AppLovinConfig {
    public static boolean applovinEnabled;
    public static boolean cloudDbEnabled;
    public  static boolean amazonEnvEnabled;

    public static void init(Activity activity) {
        cloudDbEnabled = Util.isEnable(activity, R.string.pp_cloud_db_enable);
        amazonEnvEnabled =  Util.isEnable(activity, R.string.amazon_env_enable);
        // Turning on amazon_env_enable also turns on applovinEnabled, even when
        // applovin_ads_enable is off.
        applovinEnabled = Util.isEnable(activity, R.string.applovin_ads_enable) || amazonEnvEnabled;
    }

    public static boolean isNotAmazonEnv() {
        return !amazonEnvEnabled;
    }
}
