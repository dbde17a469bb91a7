package com.seldalia.nativesdk;

import android.text.TextUtils;

import com.seldalia.nativesdk.utils.Util;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpHelper {
    public static final Boolean DEBUG = Boolean.FALSE;

    /**
     * Reports a failure as onResult(false, {errPos, errMsg}). Does nothing when callback is null.
     * errPos is left out when Util.codeLine gives an empty value.
     */
    public static void sendError(HttpCallback callback, String str) {
        if (callback == null) {
            return;
        }
        String codeLine = Util.codeLine(1);
        JSONObject jSONObject = new JSONObject();
        try {
            if (!TextUtils.isEmpty(codeLine)) {
                jSONObject.put("errPos", codeLine);
            }
            jSONObject.put("errMsg", Util.safeString(str));
        } catch (JSONException e) {
            Util.exception(e);
        }
        callback.onResult(false, jSONObject);
    }

    public interface HttpCallback {
        void onResult(boolean v, JSONObject jSONObject);
    }

    /**
     * Sends a GET with map entries as query parameters and hashMap as client options
     * ("connectTimeout" in seconds, default 15, plus the retry setting). map must not be null and
     * its values must be Strings. Entries with empty keys are skipped. An empty or unparsable URL
     * fails through sendError and no request is made.
     */
    public static void get(String urlString, HashMap map, HashMap hashMap, final HttpCallback httpCallback) {
        if (TextUtils.isEmpty(urlString)) {
            sendError(httpCallback, "url is empty");
            return;
        }
        HttpUrl parse = HttpUrl.parse(urlString);
        if (parse == null) {
            sendError(httpCallback, "url is invalid");
            return;
        }
        if (DEBUG) {
            Util.log(urlString + " get params: \n" + map.toString());
        }
        HttpUrl.Builder newBuilder = parse.newBuilder();
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            String key = (String) entry.getKey();
            if (!TextUtils.isEmpty(key)) {
                newBuilder.addQueryParameter(key, (String) entry.getValue());
            }
        }
        // No headers are sent on GET; this builder stays empty.
        Headers.Builder builder = new Headers.Builder();
        Request build = new Request.Builder().url(newBuilder.build()).headers(builder.build()).build();
        // A new client is built for every call, so the options in hashMap apply only to this
        // request.
        OkHttpClient.Builder builder2 = new OkHttpClient.Builder();
        builder2.connectTimeout(MapParams.readIntParam(hashMap, "connectTimeout", 15), TimeUnit.SECONDS);
        builder2.retryOnConnectionFailure(MapParams.parseRetryOnConnectionFailure(hashMap));
        // enqueue returns at once, and the result arrives later through JsonResponseCallback.
        builder2.build().newCall(build).enqueue(new JsonResponseCallback(httpCallback, urlString));
    }

    /**
     * Sends jSONObject as a UTF-8 body with Content-Type application/json. jSONObject must not be
     * null.
     */
    public static void postJson(String urlString, JSONObject jSONObject, HttpCallback httpCallback) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("Content-Type", "application/json");
        if (DEBUG) {
            Util.log(urlString + " post data: \n" + jSONObject);
        }
        post2(urlString, RequestBody.create(jSONObject.toString().getBytes(StandardCharsets.UTF_8)), hashMap, httpCallback);
    }

    /**
     * Sends a POST with map entries as headers. map may be null, and entries with empty keys are
     * skipped. The connect timeout is fixed at 15 s, and the retry setting comes from MapParams
     * with no options.
     */
    public static void post2(String urlString, RequestBody body, Map map, final HttpCallback httpCallback) {
        if (TextUtils.isEmpty(urlString)) {
            sendError(httpCallback, "url is empty");
            return;
        }
        HttpUrl parse = HttpUrl.parse(urlString);
        if (parse == null) {
            sendError(httpCallback, "url is invalid");
            return;
        }
        HttpUrl.Builder newBuilder = parse.newBuilder();
        Headers.Builder builder = new Headers.Builder();
        if (map != null) {
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                String key = (String) entry.getKey();
                if (!TextUtils.isEmpty(key)) {
                    builder.add(key, (String) entry.getValue());
                }
            }
        }
        Request build = new Request.Builder().url(newBuilder.build()).headers(builder.build()).post(body).build();
        OkHttpClient.Builder builder3 = new OkHttpClient.Builder();
        builder3.connectTimeout(15, TimeUnit.SECONDS);
        builder3.retryOnConnectionFailure(MapParams.parseRetryOnConnectionFailure(null));
        // The response goes through JsonResponseCallback, as in get.
        builder3.build().newCall(build).enqueue(new JsonResponseCallback(httpCallback, urlString));
    }
}
