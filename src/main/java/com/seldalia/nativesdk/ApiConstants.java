/*
 * Builds full request URLs from a fixed table of endpoint keys and two base hosts. init reads
 * optional host overrides from string resources once, and buildUrl upper-cases the key, looks up
 * its relative path, then prefixes the user host for paths under /user-center and the API host for
 * every other path. Both hosts keep their defaults until init runs, so URLs built before init use
 * the defaults.
 */
package com.seldalia.nativesdk;

import android.content.Context;
import android.text.TextUtils;

import com.seldalia.nativesdk.utils.Util;

import java.util.HashMap;

/**
 * SDK API 统一管理类
 * ---------------------------------------------------------------------
 * 1) API 根地址与用户中心根地址可由字符串资源覆盖（须以 http 开头）
 * 2) init(Context) 忽略重复初始化，buildUrl() 只负责根 + 相对路径拼装
 * ---------------------------------------------------------------------
 */
public final class ApiConstants {

    // 路径映射表： {"KEY","relative path"}
    public static final ApiPathMap endpoints = new ApiPathMap();

    public static String apiHost = "https://sdk-api.api-host.example";
    public static String userApiHost = "https://user-api.api-host.example";
    /**
     * Set at the end of init; once true, later init calls return at once without reading the
     * resources again.
     */
    public static boolean initialized = false;

    /**
     * 根据资源配置初始化一次（可安全重复调用）
     */
    public static synchronized void init(Context context) {
        if (initialized) {
            return;
        }

        String apiHostOverride;
        apiHostOverride = context.getString(R.string.pp_api_v3_host);
        // A blank value, or one that does not start with "http", is discarded and the default
        // stays; "https" values pass because they start with "http".
        if (TextUtils.isEmpty(apiHostOverride) || !apiHostOverride.startsWith("http")) {
            apiHostOverride = null;
        }

        if (apiHostOverride != null) {
            apiHost = apiHostOverride;
            Util.log("api host override: " + apiHost);
        }

        String userApiHostOverride;
        userApiHostOverride = context.getString(R.string.pp_api_user_host);

        if (TextUtils.isEmpty(userApiHostOverride) || !userApiHostOverride.startsWith("http")) {
            userApiHostOverride = null;
        }

        if (userApiHostOverride != null) {
            userApiHost = userApiHostOverride;
            Util.log("user api host override: " + userApiHost);
        }

        initialized = true;
        Util.log("PPApiConstants init.");
    }

    /**
     * 拼装完整 URL
     *
     * @param key 路径模板的 key
     */
    public static String buildUrl(String key) {
        // Upper-casing makes lookups case-insensitive: "order_sync" and "ORDER_SYNC" both resolve
        // to /order/sync. A null key throws NullPointerException here.
        key = key.toUpperCase();
        if (!endpoints.containsKey(key)) {
            // An unknown key yields an empty string rather than null, so callers must check for
            // empty.
            return "";
        }
        String path = endpoints.get(key);
        if (path == null) {
            return "";
        }

        // Example: USER_TOKEN gives userApiHost + "/user-center/token", while TIME gives apiHost +
        // "/time".
        if (path.startsWith("/user-center")) {
            key = userApiHost + path;
        } else {
            key = apiHost + path;
        }
        return key;
    }

    // 自定义 HashMap 便于集中初始化
    private static final class ApiPathMap extends HashMap<String, String> {
        {
            // The instance initializer fills the table when the map is built; keys are upper-case
            // so they match the key that buildUrl converts.
            put("ORDER_SYNC", "/order/sync");
            put("ORDER_CONSUME", "/order/consume");
            put("ORDER_COUNT", "/order/count");
            put("VERSION", "/version");
            put("PLAYER_REDEEM", "/player/redeem");
            put("CROSSING", "/crossing");
            put("TIME", "/time");

            put("ORDER_CREATE", "/order-pre/create");
            put("ORDER_VERIFY", "/order-pre/verify");

            put("USER_INDEX", "/user-center/index");
            put("USER_POLICY", "/user-center/policy");
            put("USER_DELETE", "/user-center/delete");
            put("USER_TOKEN", "/user-center/token");
            put("USER_IDFA", "/user-center/idfa");
            put("USER_URL", "/user-center/url");
        }
    }
}
