/*
 * Streams an OkHttp response body into outputFile and reports the outcome to an
 * HttpHelper.HttpCallback. A network failure goes to HttpHelper.sendError with the exception
 * message. A body is copied in 8192-byte chunks and, once flushed, the callback gets true with an
 * empty JSONObject; a null body or a write error falls through to sendError.
 */
package com.seldalia.nativesdk;

import com.seldalia.nativesdk.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * callback of http response
 */
public final class FileDownloadCallback implements Callback {

    /**
     * May be null; the success path skips it.
     */
    public final HttpHelper.HttpCallback callback;

    public final File outputFile;

    public FileDownloadCallback(HttpHelper.HttpCallback callback, File outputFile) {
        this.callback = callback;
        this.outputFile = outputFile;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        HttpHelper.sendError(callback, e.getLocalizedMessage());
    }

    /*将响应数据写入文件*/
    @Override
    public final void onResponse(Call call, Response response) {

        ResponseBody body = response.body();

        if (body != null) {
            final byte[] buffer = new byte[8192];
            // try-with-resources closes both streams, also when an IOException breaks the copy.
            try (var inputStream = body.byteStream();
                 var outputStream = new FileOutputStream(outputFile)) {
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.flush();
                if (callback != null) {
                    callback.onResult(true, new JSONObject());
                }
                // Returns so a successful download does not also send the error below.
                return;
            } catch (IOException e) {
                Util.exception(e);
            }
        }
        // Reached for a null body or after a caught IOException; both are reported with the same
        // message.
        HttpHelper.sendError(callback, "empty byte data");
    }
}
