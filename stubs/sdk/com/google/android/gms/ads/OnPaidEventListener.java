// Stand-in for Google Mobile Ads' OnPaidEventListener. The stand-in has no revenue, so it never calls it.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
