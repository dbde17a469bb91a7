/*
 * Prepares WebView storage on Android 9 and later so that several processes of the app can use
 * WebView. A process other than the main one gets its own data directory suffix. clearWebViewLock
 * then checks that directory's webview_data.lock file and deletes and recreates it if another
 * holder keeps it locked or locking fails. init catches every exception, so nothing thrown here
 * reaches the caller.
 */
package com.seldalia.nativesdk;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.seldalia.nativesdk.utils.Util;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

public final class WebViewDataDirHelper {
    public static void init(Context context) {
        // Application.getProcessName and WebView.setDataDirectorySuffix both exist from API 28,
        // and the suffix must be set before any WebView is created in the process.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        try {
            String processName = Application.getProcessName();
            String dataDirSuffix = "";
            // A null or empty process name falls back to the package name. For example, process
            // "pkg:web" gives suffix "_pkg:web" and the lock path
            // <dataDir>/app_webview_pkg:web/webview_data.lock.
            if (!TextUtils.equals(context.getPackageName(), processName)) {
                if (TextUtils.isEmpty(processName)) {
                    processName = context.getPackageName();
                }
                WebView.setDataDirectorySuffix(processName);
                dataDirSuffix = "_" + processName;
            }
            clearWebViewLock(context, dataDirSuffix);
        } catch (Exception e) {
            Util.exception(e);
        }
    }

    public static void clearWebViewLock(Context context, String dataDirSuffix) {
        String lockFilePath = context.getDataDir().getAbsolutePath() + "/app_webview" + dataDirSuffix + "/webview_data.lock";
        File lockFile = new File(lockFilePath);
        if (!lockFile.exists()) {
            return;
        }
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(lockFile, "rw")) {
            // tryLock returns null when another process holds the lock. A lock obtained here is
            // released at once so that WebView can take it.
            FileLock fileLock = randomAccessFile.getChannel().tryLock();
            if (fileLock != null) {
                fileLock.close();
            } else {
                // The held file is replaced by a new empty file at the same path.
                boolean deleted = lockFile.delete();
                if (deleted) {
                    try {
                        if (!lockFile.exists()) {
                            boolean created = lockFile.createNewFile();
                            Util.log("WebViewPack createFile " + (created ? "yes" : "no"));
                        }
                    } catch (Exception e) {
                        Util.exception(e);
                    }
                }
            }
        } catch (Exception e) {
            // tryLock can also throw, for example OverlappingFileLockException when this process
            // already holds the lock; the same delete-and-recreate step is used then.
            Util.exception(e);
            if (lockFile.exists()) {
                boolean deleted = lockFile.delete();
                if (deleted) {
                    try {
                        if (!lockFile.exists()) {
                            boolean created = lockFile.createNewFile();
                            Util.log("WebViewPack createFile " + (created ? "yes" : "no"));
                        }
                    } catch (Exception createException) {
                        Util.exception(createException);
                    }
                }
            }
        }
    }
}
