/*
 * Adapts an OkHttp response to HttpHelper's listener. Transport failures, and bodies that do not
 * parse as a JSON object, go to HttpHelper.sendError; a parsed object goes to onResult with true.
 */
package com.seldalia.nativesdk;

import com.seldalia.nativesdk.utils.Util;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonResponseCallback implements Callback {

    public final HttpHelper.HttpCallback listener;

    public final String tag;

    public JsonResponseCallback(HttpHelper.HttpCallback listener, String tag) {
        this.listener = listener;
        this.tag = tag;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        HttpHelper.sendError(listener, e.getLocalizedMessage());
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        // With no listener the body is never read, only closed.
        if (listener == null) {
            response.close();
            return;
        }
        ResponseBody body = response.body();
        // A missing body falls back to "{}", which parses to an empty object and is reported as
        // success.
        String responseString = "{}";
        if (body != null) {
            // string() reads the whole body into memory and closes it, so it can be called only
            // once.
            responseString = body.string();
        }
        if (HttpHelper.DEBUG) {
            Util.log(tag + " response body: \n" + responseString);
        }
        JSONObject jsonObject = null;
        try {
            // Text without a brace or bracket skips parsing. A parse failure, such as a top-level
            // array, is logged and leaves jsonObject null, so both cases reach sendError with the
            // raw text.
            if (responseString.contains("{") || responseString.contains("[")) {
                jsonObject = new JSONObject(responseString);
            }
        } catch (JSONException e) {
            Util.exception(e);
        }
        if (jsonObject != null) {
            listener.onResult(true, jsonObject);
        } else {
            HttpHelper.sendError(listener, "invalid json string: " + responseString);
        }
    }
}
