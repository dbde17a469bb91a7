/*
 * Starts the Google Mobile Ads SDK, either at once or after the User Messaging Platform consent
 * flow when the GDPR flag resource is on. The consent result, a consent-info failure and the
 * privacy-options form all lead to initMobileAds, whose atomic flag lets only the first call
 * initialise; later calls just log. The class keeps shared static state across calls: the stored
 * ConsentInformation, formShown, a one-shot completeListener answered when the consent step ends,
 * and pendingCallbacks, drained on the main thread once initialisation is requested. All of it is
 * static, so the state applies to the whole process.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.seldalia.nativesdk.interfaces.CommonCompleteListener;
import com.seldalia.nativesdk.interfaces.CommonJsonCompleteListener;
import com.seldalia.nativesdk.utils.Util;
import com.unity3d.ads.metadata.MetaData;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AdsManager {
    /**
     * The first initMobileAds call sets this to true. Because getAndSet checks and claims in one
     * atomic step, two concurrent callers cannot both initialise.
     */
    public static final AtomicBoolean initStarted = new AtomicBoolean(false);
    /**
     * Null until requestConsent runs. onConsentFormResult reads it, so requestConsent must have
     * run first.
     */
    public static ConsentInformation consentInformation;
    /**
     * initMobileAds runs and empties this list on the main thread. Listeners added after that
     * first call are not run by it, because later calls return early.
     */
    public static final ArrayList<CommonCompleteListener> pendingCallbacks = new ArrayList<>();
    /**
     * Set once the consent step has ended, or immediately when GDPR handling is off.
     */
    public static boolean formShown;
    /**
     * onConsentFormResult answers this listener at most once and then clears it.
     */
    public static CommonJsonCompleteListener completeListener;

    /**
     * 初始化广告
     */
    public static void initAds(Activity activity) {
        // With GDPR on, initialisation waits on the consent flow. Otherwise ads start at once.
        if (Util.isEnable(activity, R.string.gms_enable_gdpr)) {
            Util.log("mobile ads GDPR enable.");
            requestConsent(activity);
        } else {
            initMobileAds(activity);
            // no consent form to wait for: canModifyConsent answers at once
            formShown = true;
        }

        // The whole resource value is registered as a single test device ID; it is not split into
        // several IDs.
        String testDeviceIds = activity.getString(R.string.gms_ads_test_device_id);
        // 设置测试机 ID
        if (!TextUtils.isEmpty(testDeviceIds)) {
            ArrayList<String> testDeviceList = new ArrayList<>();
            testDeviceList.add(testDeviceIds);
            RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceList).build();
            MobileAds.setRequestConfiguration(configuration);
        }
    }

    public static void requestConsent(Activity activity) {
        ConsentRequestParameters.Builder paramsBuilder = new ConsentRequestParameters.Builder();

        // Tells UMP the user is not under the age of consent.
        paramsBuilder.setTagForUnderAgeOfConsent(false);

        // Stored statically so that onConsentFormResult and later calls share the same instance.
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);

        String id = activity.getString(R.string.gms_gdpr_test_id);
        if (!TextUtils.isEmpty(id)) {
            // 开启debug模式
            consentInformation.reset();
            // Debug mode clears stored consent and forces EEA geography for the hashed test
            // device, so the consent form is required again.
            ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(activity)
                    .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                    .addTestDeviceHashedId(id)
                    .build();
            paramsBuilder.setConsentDebugSettings(debugSettings);
            Util.log("mobile ads GDPR debug mode, test id: " + id);
        }

        // On success, the form is loaded only if UMP says it is required, and its result goes to
        // onConsentFormResult. On failure, ads are still started before the result is reported, so
        // a consent-info error never blocks ad requests.
        consentInformation.requestConsentInfoUpdate(
                activity,
                paramsBuilder.build(),
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError -> onConsentFormResult(activity, formError)),
                formError -> {
                    Util.log(String.format("Consent Fail, %s: %s", formError.getErrorCode(), formError.getMessage()));
                    initMobileAds(activity); // 允许广告请求
                    onConsentFormResult(activity, formError);
                }
        );

        // Checked right after the asynchronous update is issued. Consent saved in an earlier
        // session therefore lets ads start without waiting for the callbacks, and initStarted
        // turns the later initMobileAds calls into no-ops.
        if (consentInformation.canRequestAds()) {
            initMobileAds(activity);
        }
    }

    /**
     * 打开隐私设置, 如用户可以选择是否关闭个性化服务
     */
    public static void showPrivacyOptions(Activity activity) {
        // The form is shown on the UI thread. On success initMobileAds runs again, which does
        // nothing if ads have already started.
        activity.runOnUiThread(() -> UserMessagingPlatform.showPrivacyOptionsForm(activity, formError -> {
            if (null != formError) {
                Util.log(String.format("Consent Form Fail, %s: %s", formError.getErrorCode(), formError.getMessage()));
            } else {
                initMobileAds(activity);
            }
        }));
    }

    public static void openAdInspector(Activity activity) {
        // Ad Inspector可在Google 提供的全屏调试中查看此移动设备上的广告配置。
        Util.getMainHandler().post(() -> MobileAds.openAdInspector(activity, error -> {
            if (error != null) {
                Util.log("OnAdInspectorClosed: " + error.getMessage());
            }
        }));
    }

    public static void onConsentFormResult(Activity activity, FormError formError) {
        if (formError != null) {
            // A failed form still ends the consent step, so the waiting listener is answered.
            Util.log(String.format("Consent Form Fail, %s: %s", formError.getErrorCode(), formError.getMessage()));
        }

        // Ads start only if the consent now on record allows ad requests.
        if (consentInformation.canRequestAds()) {
            initMobileAds(activity); // 允许广告请求
        }

        formShown = true;
        if (completeListener != null) {
            // Result code 0 means the privacy-options entry point is required and should be
            // offered; -1 means it is not. No data object is passed.
            boolean show = consentInformation != null &&
                    consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
            completeListener.onComplete(show ? 0 : -1, null);
            completeListener = null;
        }
    }

    public static void initMobileAds(Context context) {
        if (initStarted.getAndSet(true)) {
            Util.log("MobileAds has init.");
            return;
        }

        // Unity Ads metadata is committed before MobileAds.initialize, and only on the first call
        // because of the guard above.
        MetaData metaData = new MetaData(context);
        metaData.set("privacy.mode", "none");
        metaData.commit();

        Util.log("MobileAds init start.");
        // The completion callback only logs each mediation adapter's description, latency and
        // state. An adapter with a null status gets a placeholder line.
        MobileAds.initialize(context, initializationStatus -> {
            Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();

            for (String adapterClass : statusMap.keySet()) {
                AdapterStatus status = statusMap.get(adapterClass);
                if (status != null) {
                    Util.log(String.format(Locale.US,
                            "Admob Adapter Class: %s, Description: %s, "
                                    + "Latency: %d, State: %s",
                            adapterClass,
                            status.getDescription(),
                            status.getLatency(),
                            status.getInitializationState()));
                } else {
                    Util.log(String.format("Admob Adapter: name: %s, Description: None, Latency: None", adapterClass));
                }
            }

            Util.log("MobileAds init finish.");
        });

        // Queued as soon as initialize is requested rather than from its completion callback, so
        // waiting listeners run on the main thread without waiting for the adapters to finish.
        Util.getMainHandler().post(() -> {
            for (CommonCompleteListener listener : pendingCallbacks) {
                listener.onComplete();
            }
            pendingCallbacks.clear();
        });
    }
}
