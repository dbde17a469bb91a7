// Stand-in for the User Messaging Platform's ConsentInformation: privacy options are required when the last
// request's debug geography is the EEA.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    public enum PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private ConsentRequestParameters parameters;
    boolean updated;
    boolean consentGiven;

    ConsentInformation() {
    }

    /** Keeps the parameters and answers the success listener on the main looper. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                                         OnConsentInfoUpdateSuccessListener success,
                                         OnConsentInfoUpdateFailureListener failure) {
        this.parameters = parameters;
        // Always succeeds and never calls failure, unlike the UMP SDK, which reports network or
        // configuration errors there.
        new Handler(Looper.getMainLooper()).post(() -> {
            updated = true;
            success.onConsentInfoUpdateSuccess();
        });
    }

    /** True after an update, once consent is given or where none is required. */
    public boolean canRequestAds() {
        return updated && (consentGiven || getPrivacyOptionsRequirementStatus() == PrivacyOptionsRequirementStatus.NOT_REQUIRED);
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        ConsentDebugSettings debug = parameters != null ? parameters.debugSettings : null;
        return debug != null && debug.debugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA
                ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    /** Forgets the update and the consent. */
    public void reset() {
        updated = false;
        consentGiven = false;
    }
}
