// Stand-in for Google's User Messaging Platform entry point: the consent information and the consent forms, which
// the user closes having given consent.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {
    /** Set once the privacy options form has been shown. */
    public static boolean privacyOptionsFormShown;

    private static final ConsentInformation consentInformation = new ConsentInformation();

    public static ConsentInformation getConsentInformation(Context context) {
        return consentInformation;
    }

    /**
     * After a consent update, the form is shown and dismissed with consent given; the listener is answered on the
     * main looper with no error.
     */
    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            consentInformation.consentGiven |= consentInformation.updated;
            listener.onConsentFormDismissed(null);
        });
    }

    /** Shows the privacy options form (records it); it is dismissed with no error on the main looper. */
    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        privacyOptionsFormShown = true;
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
    }
}
