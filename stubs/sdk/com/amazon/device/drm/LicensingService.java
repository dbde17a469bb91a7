// Stand-in for Amazon Appstore DRM's LicensingService: there is no licence server, so every check
// is refused: the listener gets NOT_LICENSED on the main looper.
package com.amazon.device.drm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.drm.model.LicenseResponse;

public final class LicensingService {

    public static void verifyLicense(Context context, LicensingListener listener) {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onLicenseCommandResponse(new LicenseResponse(LicenseResponse.RequestStatus.NOT_LICENSED)));
    }

    /** No Appstore client is present, so the mode is unknown. */
    public static String getAppstoreSDKMode() {
        return "UNKNOWN";
    }
}
