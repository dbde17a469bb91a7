/*
 * Checks the language code mapping three ways: CocosManager.getLanguageCode from the current
 * configuration locale, LanguageManager.toLocale from a code back to a locale using
 * DeviceInfo.country, and setLangAsync together with the saved pp_lang_code preference that init
 * applies again. The static country is saved at construction and put back after each test because
 * toLocale reads it.
 */
package com.seldalia.nativesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.seldalia.cocossdk.CocosManager;
import com.seldalia.cocossdk.JobTestBase;
import com.seldalia.nativesdk.lib.NotificationCanceller;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

/** The language codes: from the locale, to a locale, and a saved choice applied again at start. */
public class LanguageRulesTest extends JobTestBase {

    /**
     * Captured for each test instance before any test changes it.
     */
    private final String country = DeviceInfo.country;

    @After
    public void restore() {
        DeviceInfo.country = country;
    }

    @Test
    public void languageCodeFollowsTheLocaleScriptBeforeRegion() {
        // Each pair is a locale tag and the code expected. A script subtag decides before the
        // region, so zh-Hans-HK gives zh_hans although zh-HK alone gives zh_hant. A language not
        // listed, such as fr, falls back to en.
        String[][] cases = {{"zh-TW", "zh_hant"}, {"zh-HK", "zh_hant"}, {"zh-MO", "zh_hant"}, {"zh-Hans-HK", "zh_hans"},
                {"zh-Hant-CN", "zh_hant"}, {"zh-CN", "zh_hans"}, {"zh", "zh_hans"}, {"ja-JP", "ja"}, {"de-AT", "de"},
                {"pt-BR", "pt"}, {"ko", "ko"}, {"en-GB", "en"}, {"fr-FR", "en"}};
        for (String[] c : cases) {
            activity.getResources().getConfiguration().setLocale(Locale.forLanguageTag(c[0]));
            // The tag is passed as the assertion message, so a failure names the case that failed.
            assertEquals(c[0], c[1], CocosManager.getLanguageCode());
        }
    }

    @Test
    public void codesMapToLocalesKeepingTheCountryOnlyWhenListed() {
        // The country is kept in the locale only when it is listed for the language: AT gives
        // de_AT, while ZZ gives plain German.
        DeviceInfo.country = "AT";
        assertEquals(new Locale("de", "AT"), LanguageManager.toLocale("de"));
        DeviceInfo.country = "ZZ";
        assertEquals(Locale.GERMAN, LanguageManager.toLocale("de"));
        assertEquals(Locale.US, LanguageManager.toLocale("en"));
        assertEquals(new Locale("pt"), LanguageManager.toLocale("pt"));
        assertEquals(Locale.TRADITIONAL_CHINESE, LanguageManager.toLocale("zh_hant"));
        // A code with no mapping gives null.
        assertNull(LanguageManager.toLocale("fr"));
    }

    @Test
    public void anUnknownCodeRevertsOnceAndAKnownOneIsAppliedAtStart() throws Exception {
        CocosManager.setLangAsync("ja", "ja");
        result("ja");
        assertEquals("ja", CocosManager.getLanguageCode());
        // fr has no locale, so the change is reverted: no code is saved, and the default locale
        // stays the one the base class set.
        CocosManager.setLangAsync("fr", "FR");
        result("fr");
        assertFalse(NotificationCanceller.getPreferences(activity).contains("pp_lang_code"));
        assertEquals(locale, Locale.getDefault());

        // A code saved before init is made the default locale during init.
        NotificationCanceller.getPreferences(activity).edit().putString("pp_lang_code", "ko").apply();
        CocosManager.init(activity);
        assertEquals("ko", Locale.getDefault().getLanguage());
        assertEquals("ko", CocosManager.getLanguageCode());
    }
}
