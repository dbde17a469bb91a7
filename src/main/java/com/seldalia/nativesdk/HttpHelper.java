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
    public static void sendError(HttpCallback callback, String message) {
        if (callback == null) {
            return;
        }
        String codeLine = Util.codeLine(1);
        JSONObject error = new JSONObject();
        try {
            if (!TextUtils.isEmpty(codeLine)) {
                error.put("errPos", codeLine);
            }
            error.put("errMsg", Util.safeString(message));
        } catch (JSONException e) {
            Util.exception(e);
        }
        callback.onResult(false, error);
    }

    public interface HttpCallback {
        void onResult(boolean success, JSONObject response);
    }

    /**
     * Sends a GET with params entries as query parameters and options as client options
     * ("connectTimeout" in seconds, default 15, plus the retry setting). params must not be null
     * and its values must be Strings. Entries with empty keys are skipped. An empty or unparsable
     * URL fails through sendError and no request is made.
     */
    public static void get(String urlString, HashMap params, HashMap options, final HttpCallback httpCallback) {
        if (TextUtils.isEmpty(urlString)) {
            sendError(httpCallback, "url is empty");
            return;
        }
        HttpUrl url = HttpUrl.parse(urlString);
        if (url == null) {
            sendError(httpCallback, "url is invalid");
            return;
        }
        if (DEBUG) {
            Util.log(urlString + " get params: \n" + params.toString());
        }
        HttpUrl.Builder urlBuilder = url.newBuilder();
        for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
            String key = (String) entry.getKey();
            if (!TextUtils.isEmpty(key)) {
                urlBuilder.addQueryParameter(key, (String) entry.getValue());
            }
        }
        // No headers are sent on GET; this builder stays empty.
        Headers.Builder headersBuilder = new Headers.Builder();
        Request request = new Request.Builder().url(urlBuilder.build()).headers(headersBuilder.build()).build();
        // A new client is built for every call, so the options apply only to this
        // request.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(MapParams.readIntParam(options, "connectTimeout", 15), TimeUnit.SECONDS);
        clientBuilder.retryOnConnectionFailure(MapParams.parseRetryOnConnectionFailure(options));
        // enqueue returns at once, and the result arrives later through JsonResponseCallback.
        clientBuilder.build().newCall(request).enqueue(new JsonResponseCallback(httpCallback, urlString));
    }

    /**
     * Sends json as a UTF-8 body with Content-Type application/json. json must not be
     * null.
     */
    public static void postJson(String urlString, JSONObject json, HttpCallback httpCallback) {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        if (DEBUG) {
            Util.log(urlString + " post data: \n" + json);
        }
        post(urlString, RequestBody.create(json.toString().getBytes(StandardCharsets.UTF_8)), headers, httpCallback);
    }

    /**
     * Sends a POST with headers entries as headers. headers may be null, and entries with empty
     * keys are skipped. The connect timeout is fixed at 15 s, and the retry setting comes from
     * MapParams with no options.
     */
    public static void post(String urlString, RequestBody body, Map headers, final HttpCallback httpCallback) {
        if (TextUtils.isEmpty(urlString)) {
            sendError(httpCallback, "url is empty");
            return;
        }
        HttpUrl url = HttpUrl.parse(urlString);
        if (url == null) {
            sendError(httpCallback, "url is invalid");
            return;
        }
        HttpUrl.Builder urlBuilder = url.newBuilder();
        Headers.Builder headersBuilder = new Headers.Builder();
        if (headers != null) {
            for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
                String key = (String) entry.getKey();
                if (!TextUtils.isEmpty(key)) {
                    headersBuilder.add(key, (String) entry.getValue());
                }
            }
        }
        Request request = new Request.Builder().url(urlBuilder.build()).headers(headersBuilder.build()).post(body).build();
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(15, TimeUnit.SECONDS);
        clientBuilder.retryOnConnectionFailure(MapParams.parseRetryOnConnectionFailure(null));
        // The response goes through JsonResponseCallback, as in get.
        clientBuilder.build().newCall(request).enqueue(new JsonResponseCallback(httpCallback, urlString));
    }
}
