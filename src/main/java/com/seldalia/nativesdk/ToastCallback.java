/*
 * Callback interface whose single method receives the Toast object itself.
 */
package com.seldalia.nativesdk;

import android.widget.Toast;

public interface ToastCallback {
    void onToastShown(Toast toast);
}
