/*
 * Finds the current process name and caches it in processName. It tries three sources in turn:
 * Application.getProcessName on API 28 and above, then ActivityThread.currentProcessName through
 * reflection, then a scan of running app processes for this pid. The first non-empty result is
 * returned and kept. If every source fails, it returns an empty string, so the next call tries all
 * sources again.
 */
package com.seldalia.nativesdk;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.seldalia.nativesdk.utils.Util;

import java.lang.reflect.Method;
import java.util.List;

public final class ProcessNameUtil {
    public static String processName = "";
    /**
     * Fetched from ActivityManager on first need and reused on later calls without refreshing.
     */
    public static List<ActivityManager.RunningAppProcessInfo> runningProcesses;

    public static String getProcessName(Context context) {
        if (!TextUtils.isEmpty(processName)) return processName;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = Application.getProcessName();
        }
        if (!TextUtils.isEmpty(processName)) return processName;

        try {
            final Method declaredMethod =
                    Class.forName("android.app.ActivityThread", false, Application.class.getClassLoader())
                            .getDeclaredMethod("currentProcessName");
            declaredMethod.setAccessible(true);
            final Object result = declaredMethod.invoke(null);
            if (result instanceof String) {
                processName = (String) result;
            }
        } catch (Throwable e) {
            // Any reflection failure is logged, and the lookup falls through to ActivityManager.
            Util.exception(e);
        }
        if (!TextUtils.isEmpty(processName)) return processName;

        ActivityManager am;
        // 通过 ActivityManager 获取进程名
        int myPid = android.os.Process.myPid();
        am = (ActivityManager) (context.getSystemService(Context.ACTIVITY_SERVICE));
        if (am != null) {
            if (runningProcesses == null) {
                runningProcesses = am.getRunningAppProcesses();
            }
            if (runningProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo amProcess : runningProcesses) {
                    if (amProcess.pid == myPid) {
                        return processName = amProcess.processName;
                    }
                }
            }
        }
        return processName = "";
    }
}
