/*
 * Immutable pair of an Activity, stored as its Context, and a tag string given by the caller.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.content.Context;

public final class ActivityTag {
    public final Context context;
    public final String tag;

    public ActivityTag(Activity activity, String tag) {
        this.context = activity;
        this.tag = tag;
    }
}
