/*
 * Takes a snapshot of the full display size from getRealMetrics, which includes the system bars,
 * together with its density. Each call returns a new object.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels and density, read afresh from the activity's display on each get, so a
 * rotation is seen.
 */
public final class ScreenInfo {
    public int width;
    public int height;
    public float density;

    public static ScreenInfo get(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        ScreenInfo info = new ScreenInfo();
        info.width = metrics.widthPixels;
        info.height = metrics.heightPixels;
        info.density = metrics.density;
        return info;
    }
}
