// Stand-in for Google Mobile Ads' AdSize: a banner size; the stand-in's AdView is a plain FrameLayout, so no size
// is ever read.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
