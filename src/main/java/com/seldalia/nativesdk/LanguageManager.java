/*
 * Picks, stores and applies the app's display language. The language can be one of seven codes:
 * zh_hans, zh_hant, ja, de, pt, ko and en. A chosen code is saved in preferences under
 * pp_lang_code and applied straight away. On later launches applyStoredLanguage reads it back. If
 * no code is stored, it uses the pp_fixed_lang_code string resource instead. toLocale maps a code
 * to a Locale with the device country when the runtime lists that combination, and otherwise to a
 * plain fallback. applyLocale then sets the JVM default locale and the activity's resource
 * configuration on the UI thread.
 */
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

public final class LanguageManager {
    /**
     * Lowercased BCP 47 tags of Locale.getAvailableLocales(). The list is built on the first
     * toLocale call for any supported code and then reused by every case and every later call.
     */
    public static ArrayList availableLanguageTags;

    /**
     * Collapses the device locale into one of the seven supported codes; any other language gives
     * "en". Chinese uses Traditional when the locale names the Hant script. It also uses
     * Traditional when it names no Hans script but contains tw, hk or mo. For example, "zh_TW"
     * lowercases to "zh_tw" and gives zh_hant, while "zh_CN" gives zh_hans. "pt_BR" gives pt.
     */
    public static String getLanguageCode(final Context context) {
        String localeName = Util.getLocale(context).toString().toLowerCase();
        return (localeName.startsWith("zh") ? (localeName.contains("hant") || !localeName.contains("hans") && (localeName.contains("tw") || localeName.contains("hk") || localeName.contains("mo")) ? "zh_hant" : "zh_hans") : localeName.startsWith("ja") ? "ja" : localeName.startsWith("de") ? "de" : localeName.startsWith("pt") ? "pt" : localeName.startsWith("ko") ? "ko" : "en").toLowerCase();
    }

    /**
     * value must be non-null. Codes outside the seven are stored as "", which applyStoredLanguage
     * treats as a one-time revert to the device's locale.
     */
    public static void saveLanguage(final Activity activity, final String value) {
        String languageCode;
        switch ((languageCode = value.toLowerCase())) {
            case "zh_hans":
            case "zh_hant":
            case "de":
            case "en":
            case "ja":
            case "ko":
            case "pt":
                break;
            default:
                languageCode = "";
                break;
        }
        // The key pp_lang_code is the one applyStoredLanguage reads, so the choice is kept for
        // later launches.
        NotificationCanceller.getPreferences(activity).edit().putString("pp_lang_code", languageCode).apply();
        applyStoredLanguage(activity);
        // DeviceInfo re-reads its locale after the stored language has been applied or queued for
        // the UI thread.
        DeviceInfo.initLocale(activity);
    }

    /**
     * Shows a confirmation dialog asking the user whether to switch to the given language.
     * On confirm: saves and applies the language, then shows a toast.
     */
    public static void confirmLanguageChange(final Activity activity, final String value) {
        // Only the confirm action saves anything. The decline action is null, so declining leaves
        // the stored language as it was.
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
     * Returns null for any code outside the seven, because no case matches; a null value throws
     * NullPointerException on the string switch. Each case tries the language with
     * DeviceInfo.country first. For example, "de" with country "AT" gives tag "de-at". That locale
     * is returned only if "de-at" is among the available tags; otherwise Locale.GERMAN is
     * returned.
     */
    public static Locale toLocale(final String value) {
        Locale locale = null;
        switch (value) {
            case "zh_hans":
                // forLanguageTag keeps the script subtag. For example, country "TW" gives
                // "zh-Hans-TW", which becomes "zh-hans-tw" for the lookup below.
                locale = Locale.forLanguageTag("zh-hans-" + DeviceInfo.country);
                Locale zhHansFallback = Locale.SIMPLIFIED_CHINESE;
                String zhHansTag = locale.toLanguageTag().toLowerCase();
                // Each case repeats this lazy fill, so whichever code is converted first builds
                // the list for all of them.
                if (availableLanguageTags == null) {
                    availableLanguageTags = new ArrayList();
                    for (Locale availableLocale : Locale.getAvailableLocales()) {
                        availableLanguageTags.add(availableLocale.toLanguageTag().toLowerCase());
                    }
                }
                // The comparison uses lowercased tags on both sides, so differences in case such
                // as "de-AT" and "de-at" still match.
                if (!availableLanguageTags.contains(zhHansTag)) {
                    locale = null;
                }
                if (locale != null) {
                    break;
                }
                locale = zhHansFallback;
                break;
            case "zh_hant":
                locale = Locale.forLanguageTag("zh-hant-" + DeviceInfo.country);
                Locale zhHantFallback = Locale.TRADITIONAL_CHINESE;
                String zhHantTag = locale.toLanguageTag().toLowerCase();
                if (availableLanguageTags == null) {
                    availableLanguageTags = new ArrayList();
                    for (Locale availableLocale : Locale.getAvailableLocales()) {
                        availableLanguageTags.add(availableLocale.toLanguageTag().toLowerCase());
                    }
                }
                if (!availableLanguageTags.contains(zhHantTag)) {
                    locale = null;
                }
                if (locale != null) {
                    break;
                }
                locale = zhHantFallback;
                break;
            case "de":
                locale = new Locale("de", DeviceInfo.country);
                Locale deFallback = Locale.GERMAN;
                String deTag = locale.toLanguageTag().toLowerCase();
                if (availableLanguageTags == null) {
                    availableLanguageTags = new ArrayList();
                    for (Locale availableLocale : Locale.getAvailableLocales()) {
                        availableLanguageTags.add(availableLocale.toLanguageTag().toLowerCase());
                    }
                }
                if (!availableLanguageTags.contains(deTag)) {
                    locale = null;
                }
                if (locale != null) {
                    break;
                }
                locale = deFallback;
                break;
            case "en":
                locale = new Locale("en", DeviceInfo.country);
                // English falls back to Locale.US, which carries a country, rather than to a bare
                // language locale.
                Locale enFallback = Locale.US;
                String enTag = locale.toLanguageTag().toLowerCase();
                if (availableLanguageTags == null) {
                    availableLanguageTags = new ArrayList();
                    for (Locale availableLocale : Locale.getAvailableLocales()) {
                        availableLanguageTags.add(availableLocale.toLanguageTag().toLowerCase());
                    }
                }
                if (!availableLanguageTags.contains(enTag)) {
                    locale = null;
                }
                if (locale != null) {
                    break;
                }
                locale = enFallback;
                break;
            case "ja":
                locale = new Locale("ja", DeviceInfo.country);
                Locale jaFallback = Locale.JAPANESE;
                String jaTag = locale.toLanguageTag().toLowerCase();
                if (availableLanguageTags == null) {
                    availableLanguageTags = new ArrayList();
                    for (Locale availableLocale : Locale.getAvailableLocales()) {
                        availableLanguageTags.add(availableLocale.toLanguageTag().toLowerCase());
                    }
                }
                if (!availableLanguageTags.contains(jaTag)) {
                    locale = null;
                }
                if (locale != null) {
                    break;
                }
                locale = jaFallback;
                break;
            case "pt":
                locale = new Locale("pt", DeviceInfo.country);
                // java.util.Locale has no constant for Portuguese, so the fallback is built as a
                // bare "pt" locale.
                Locale ptFallback = new Locale("pt");
                String ptTag = locale.toLanguageTag().toLowerCase();
                if (availableLanguageTags == null) {
                    availableLanguageTags = new ArrayList();
                    for (Locale availableLocale : Locale.getAvailableLocales()) {
                        availableLanguageTags.add(availableLocale.toLanguageTag().toLowerCase());
                    }
                }
                if (!availableLanguageTags.contains(ptTag)) {
                    locale = null;
                }
                if (locale != null) {
                    break;
                }
                locale = ptFallback;
                break;
            case "ko":
                locale = new Locale("ko", DeviceInfo.country);
                Locale koFallback = Locale.KOREAN;
                String koTag = locale.toLanguageTag().toLowerCase();
                if (availableLanguageTags == null) {
                    availableLanguageTags = new ArrayList();
                    for (Locale availableLocale : Locale.getAvailableLocales()) {
                        availableLanguageTags.add(availableLocale.toLanguageTag().toLowerCase());
                    }
                }
                if (!availableLanguageTags.contains(koTag)) {
                    locale = null;
                }
                if (locale != null) {
                    break;
                }
                locale = koFallback;
                break;
        }
        return locale;
    }

    /**
     * The order of precedence is the stored code, then the pp_fixed_lang_code resource, then no
     * change at all. A stored code that toLocale does not know yields null, so the fixed code is
     * tried next. For example, a stored "ja" with country "JP" gives ja-JP if the runtime lists
     * it, and Locale.JAPANESE if not.
     */
    public static void applyStoredLanguage(Activity activity) {
        Locale locale = null;
        final String storedCode = NotificationCanceller.getPreferences(activity).getString("pp_lang_code", null);
        if (storedCode != null) {
            Util.log("store get lang: " + storedCode);
            // An empty stored code means "use the device's locale", which applyLocale does not
            // change. It is removed after one use, so later calls fall through to the fixed code.
            if (storedCode.equals("")) {
                // Resources.getSystem() reflects the device settings, not the app's own overridden
                // configuration. That is why it is used to restore the device language.
                locale = Resources.getSystem().getConfiguration().locale;
                NotificationCanceller.getPreferences(activity).edit().remove("pp_lang_code").apply();
            } else {
                locale = toLocale(storedCode);
            }
        }
        // An empty or missing fixed code leaves locale null, so nothing is applied and the
        // activity keeps its current language.
        if (locale == null) {
            final String fixedCode = activity.getString(R.string.pp_fixed_lang_code);
            if (!TextUtils.isEmpty(fixedCode)) {
                locale = toLocale(fixedCode);
            }
        }
        if (locale != null) {
            // The lambda needs an effectively final copy of the locale chosen above.
            final Locale result = locale;
            // runOnUiThread runs at once when called on the UI thread and otherwise posts the
            // work. Off the UI thread, the locale may not be applied yet when this method returns.
            activity.runOnUiThread(() -> {
                applyLocale(activity, result);
            });
        }
    }

    /**
     * Changes JVM-wide state, namely the default locale used by formatting and other
     * locale-dependent calls. It also changes the configuration of the activity's Resources in
     * place.
     */
    public static void applyLocale(final Activity activity, final Locale locale) {
        try {
            // Any failure while constructing the WebView is only logged, so the locale update
            // below still runs.
            new WebView(activity).destroy();
        } catch (Throwable t) {
            Util.exception(t);
        }
        Locale.setDefault(locale);
        final Resources resources = activity.getResources();
        final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        final Configuration configuration = resources.getConfiguration();
        // API 24 and above set both the primary locale and a one-entry locale list. Older versions
        // only have setLocale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
            configuration.setLocales(new LocaleList(new Locale[]{locale}));
            activity.createConfigurationContext(configuration);
        } else {
            configuration.setLocale(locale);
        }
        // Pushes the changed configuration into the activity's resources so later string lookups
        // use the new locale. Views already showing text keep it until they are reloaded.
        resources.updateConfiguration(configuration, displayMetrics);
    }
}
