package com.seldalia.nativesdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.seldalia.nativesdk.lib.NotificationCanceller;
import com.seldalia.nativesdk.utils.Util;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Maps locales and stored choices onto the seven supported codes: zh_hans, zh_hant, de, en, ja, ko
 * and pt.
 */
public final class LanguageManager {
    /**
     * Lowercase tags of every locale the platform reports. It is filled on the first toLocale call
     * for a supported code and reused afterwards.
     */
    public static ArrayList availableLanguageTags;

    public static String getLanguageCode(final Context context) {
        String lowerCase = Util.getLocale(context).toString().toLowerCase();
        // Script markers win over region. "zh_hk_#hans" gives zh_hans, "zh_tw" gives zh_hant, and
        // "zh" alone gives zh_hans. Any unlisted language, such as "fr_fr", gives "en".
        return (lowerCase.startsWith("zh") ? (lowerCase.contains("hant") || !lowerCase.contains("hans") && (lowerCase.contains("tw") || lowerCase.contains("hk") || lowerCase.contains("mo")) ? "zh_hant" : "zh_hans") : lowerCase.startsWith("ja") ? "ja" : lowerCase.startsWith("de") ? "de" : lowerCase.startsWith("pt") ? "pt" : lowerCase.startsWith("ko") ? "ko" : "en").toLowerCase();
    }

    /**
     * value must be non-null. Codes outside the seven are stored as "", which applyStoredLanguage
     * treats as a one-time revert to the device's locale.
     */
    public static void saveLanguage(final Activity activity, final String value) {
        String lowerCase;
        switch ((lowerCase = value.toLowerCase())) {
            case "zh_hans":
            case "zh_hant":
            case "de":
            case "en":
            case "ja":
            case "ko":
            case "pt":
                break;
            default:
                lowerCase = "";
                break;
        }
        NotificationCanceller.getPreferences(activity).edit().putString("pp_lang_code", lowerCase).apply();
        // Applies the language after the preference is written, since applyStoredLanguage reads it
        // back from the preferences.
        applyStoredLanguage(activity);
        DeviceInfo.initLocale(activity);
    }

    /**
     * Shows a confirmation dialog asking the user whether to switch to the given language.
     * On confirm: saves and applies the language, then shows a toast.
     */
    public static void confirmLanguageChange(final Activity activity, final String value) {
        // The decline button has no action, so declining saves and applies nothing.
        SimpleDialogManager.getInstance().showDialogWithFlag(
            activity,
            false,
            activity.getString(R.string.set_lang_title),
            activity.getString(R.string.set_lang_message),
            activity.getString(R.string.set_lang_yes),
            () -> {
                saveLanguage(activity, value);
                Util.toast(activity, activity.getString(R.string.set_lang_toast));
            },
            activity.getString(R.string.set_lang_no),
            null
        );
    }

    /**
     * Expects a lowercase code as saveLanguage stores it, and returns null for anything else. The
     * device country is kept only if the platform lists the combined tag. For example, "de" with
     * country "AT" is checked as "de-at"; if that tag is absent, it falls back to Locale.GERMAN.
     */
    public static Locale toLocale(final String value) {
        Locale locale = null;
        switch (value) {
            case "zh_hans":
                // The script subtag is part of the tag, so "zh-Hans-TW" is compared as
                // "zh-hans-tw".
                locale = Locale.forLanguageTag("zh-hans-" + DeviceInfo.country);
                Locale locale2 = Locale.SIMPLIFIED_CHINESE;
                String lowerCase2 = locale.toLanguageTag().toLowerCase();
                // Built only once per process. Every branch repeats this same check, so any of
                // them may fill the cache.
                if (availableLanguageTags == null) {
                    availableLanguageTags = new ArrayList();
                    for (Locale locale3 : Locale.getAvailableLocales()) {
                        availableLanguageTags.add(locale3.toLanguageTag().toLowerCase());
                    }
                }
                // Both sides are lowercase, so differences in tag case never cause a miss.
                if (!availableLanguageTags.contains(lowerCase2)) {
                    locale = null;
                }
                if (locale != null) {
                    break;
                }
                locale = locale2;
                break;
            case "zh_hant":
                locale = Locale.forLanguageTag("zh-hant-" + DeviceInfo.country);
                Locale locale4 = Locale.TRADITIONAL_CHINESE;
                String lowerCase3 = locale.toLanguageTag().toLowerCase();
                if (availableLanguageTags == null) {
                    availableLanguageTags = new ArrayList();
                    for (Locale locale5 : Locale.getAvailableLocales()) {
                        availableLanguageTags.add(locale5.toLanguageTag().toLowerCase());
                    }
                }
                if (!availableLanguageTags.contains(lowerCase3)) {
                    locale = null;
                }
                if (locale != null) {
                    break;
                }
                locale = locale4;
                break;
            case "de":
                locale = new Locale("de", DeviceInfo.country);
                Locale locale6 = Locale.GERMAN;
                String lowerCase4 = locale.toLanguageTag().toLowerCase();
                if (availableLanguageTags == null) {
                    availableLanguageTags = new ArrayList();
                    for (Locale locale7 : Locale.getAvailableLocales()) {
                        availableLanguageTags.add(locale7.toLanguageTag().toLowerCase());
                    }
                }
                if (!availableLanguageTags.contains(lowerCase4)) {
                    locale = null;
                }
                if (locale != null) {
                    break;
                }
                locale = locale6;
                break;
            case "en":
                locale = new Locale("en", DeviceInfo.country);
                // The English fallback is Locale.US, not a language-only locale.
                Locale locale8 = Locale.US;
                String lowerCase5 = locale.toLanguageTag().toLowerCase();
                if (availableLanguageTags == null) {
                    availableLanguageTags = new ArrayList();
                    for (Locale locale9 : Locale.getAvailableLocales()) {
                        availableLanguageTags.add(locale9.toLanguageTag().toLowerCase());
                    }
                }
                if (!availableLanguageTags.contains(lowerCase5)) {
                    locale = null;
                }
                if (locale != null) {
                    break;
                }
                locale = locale8;
                break;
            case "ja":
                locale = new Locale("ja", DeviceInfo.country);
                Locale locale10 = Locale.JAPANESE;
                String lowerCase6 = locale.toLanguageTag().toLowerCase();
                if (availableLanguageTags == null) {
                    availableLanguageTags = new ArrayList();
                    for (Locale locale11 : Locale.getAvailableLocales()) {
                        availableLanguageTags.add(locale11.toLanguageTag().toLowerCase());
                    }
                }
                if (!availableLanguageTags.contains(lowerCase6)) {
                    locale = null;
                }
                if (locale != null) {
                    break;
                }
                locale = locale10;
                break;
            case "pt":
                locale = new Locale("pt", DeviceInfo.country);
                // There is no Locale constant for Portuguese, so the fallback is language-only.
                Locale locale12 = new Locale("pt");
                String lowerCase7 = locale.toLanguageTag().toLowerCase();
                if (availableLanguageTags == null) {
                    availableLanguageTags = new ArrayList();
                    for (Locale locale13 : Locale.getAvailableLocales()) {
                        availableLanguageTags.add(locale13.toLanguageTag().toLowerCase());
                    }
                }
                if (!availableLanguageTags.contains(lowerCase7)) {
                    locale = null;
                }
                if (locale != null) {
                    break;
                }
                locale = locale12;
                break;
            case "ko":
                locale = new Locale("ko", DeviceInfo.country);
                Locale locale14 = Locale.KOREAN;
                String lowerCase8 = locale.toLanguageTag().toLowerCase();
                if (availableLanguageTags == null) {
                    availableLanguageTags = new ArrayList();
                    for (Locale locale15 : Locale.getAvailableLocales()) {
                        availableLanguageTags.add(locale15.toLanguageTag().toLowerCase());
                    }
                }
                if (!availableLanguageTags.contains(lowerCase8)) {
                    locale = null;
                }
                if (locale != null) {
                    break;
                }
                locale = locale14;
                break;
        }
        return locale;
    }

    /**
     * Precedence is the stored choice first, then R.string.pp_fixed_lang_code. If neither yields a
     * locale, nothing is changed.
     */
    public static void applyStoredLanguage(Activity activity) {
        Locale locale = null;
        final String string = NotificationCanceller.getPreferences(activity).getString("pp_lang_code", null);
        if (string != null) {
            Util.log("store get lang: " + string);
            // An empty stored code means "use the device's locale", which applyLocale does not
            // change. It is removed after one use, so later calls fall through to the fixed code.
            if (string.equals("")) {
                locale = Resources.getSystem().getConfiguration().locale;
                NotificationCanceller.getPreferences(activity).edit().remove("pp_lang_code").apply();
            } else {
                // Unsupported stored codes make toLocale return null, which drops through to the
                // fixed code.
                locale = toLocale(string);
            }
        }
        if (locale == null) {
            final String string2 = activity.getString(R.string.pp_fixed_lang_code);
            if (!TextUtils.isEmpty(string2)) {
                locale = toLocale(string2);
            }
        }
        if (locale != null) {
            final Locale result = locale;
            // The resource configuration is updated on the UI thread.
            activity.runOnUiThread(() -> {
                applyLocale(activity, result);
            });
        }
    }

    /**
     * Changes the process-wide default locale as well as the activity's resource configuration.
     */
    public static void applyLocale(final Activity activity, final Locale locale) {
        try {
            // Creating the first WebView in a process can reset the resource locale. One is
            // created and destroyed before the locale is set, and a failure is only logged so the
            // locale is still applied.
            new WebView(activity).destroy();
        } catch (Throwable t) {
            Util.exception(t);
        }
        Locale.setDefault(locale);
        final Resources resources = activity.getResources();
        final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        final Configuration configuration = resources.getConfiguration();
        // On API 24 and later, the primary locale and the locale list are set together so that
        // they agree.
        if (Build.VERSION.SDK_INT >= 24) {
            configuration.setLocale(locale);
            configuration.setLocales(new LocaleList(new Locale[]{locale}));
            activity.createConfigurationContext(configuration);
        } else {
            configuration.setLocale(locale);
        }
        resources.updateConfiguration(configuration, displayMetrics);
    }
}
