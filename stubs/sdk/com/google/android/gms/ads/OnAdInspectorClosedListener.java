// Stand-in for Google Mobile Ads' OnAdInspectorClosedListener.
package com.google.android.gms.ads;

public interface OnAdInspectorClosedListener {
    /** Called when the inspector closes; error is null when it opened fine. */
    void onAdInspectorClosed(AdInspectorError error);
}
