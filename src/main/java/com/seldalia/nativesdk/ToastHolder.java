/*
 * Pairs a toast with one static int shared by all holders; the constructor keeps only the toast.
 */
package com.seldalia.nativesdk;

import android.content.Context;
import android.widget.Toast;

/**
 * Holds the toast Util.showToast shows on API 25.
 */
public final class ToastHolder {
    public static int state;
    public final Toast toast;

    public ToastHolder(Context context, Toast toast) {
        this.toast = toast;
    }
}
