/*
 * Drives the CocosManager entry points for support, feedback, rating, store, mail, web pages, the
 * cross-promo video, language and device actions. It checks what reaches the screen, the
 * clipboard, started intents and preferences. Each test calls CocosManager as the game does, then
 * pumps the main thread before asserting, because dialogs, toasts and activity starts appear only
 * after that. Intent handlers are registered with handle before any call that depends on an
 * installed app, since without one the code falls back to a toast, the web store or nothing. The
 * activity and the result helper come from JobTestBase.
 */
package com.seldalia.cocossdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.seldalia.nativesdk.ApiConstants;
import com.seldalia.nativesdk.ConfirmDialog;
import com.seldalia.nativesdk.DraggableDialog;
import com.seldalia.nativesdk.R;
import com.seldalia.nativesdk.lib.NotificationCanceller;
import com.seldalia.nativesdk.manager.WebViewActivity;
import com.seldalia.nativesdk.utils.Util;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 25-29: support, feedback, rating, store, mail; web pages; the cross-promo video; language; device actions. */
public class UiJobsTest extends JobTestBase {

    /** Clicks the button showing the label, wherever the dialog put it. */
    public static void click(ConfirmDialog dialog, String label) {
        // Picks whichever of the two buttons carries the label, because some dialogs swap yes and
        // no. If neither matches, noButton is chosen and the next assertion fails, naming the
        // label that was expected.
        Button button = dialog.yesButton.getText().toString().equals(label) ? dialog.yesButton : dialog.noButton;
        assertEquals(label, button.getText().toString());
        button.performClick();
        // Lets the work the click posted, such as dismissing the dialog or starting an activity,
        // run before the caller asserts.
        pump(100);
    }

    private String clipboard() {
        // Reads the first item of the primary clip, so it only works after something has been
        // copied.
        return activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private Intent started() {
        // Pumps first so that a start posted to the main thread is recorded. It returns null when
        // nothing started, which the appRating test relies on.
        pump(100);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void supportDialogOpensTheSupportPageOrCopiesTheAddress() throws Exception {
        CocosManager.support("help@game.example");
        ConfirmDialog dialog = confirmDialog();
        assertEquals("Support", dialog.titleView.getText().toString());
        assertEquals("Contact us at help@game.example", dialog.messageView.getText().toString());
        // the buttons are swapped: the copy label sits first
        assertEquals("Copy address", dialog.yesButton.getText().toString());
        click(dialog, "Copy address");
        assertFalse(dialog.isShowing());
        // The address passed in is what gets copied, not the default one.
        assertEquals("help@game.example", clipboard());

        // An empty address puts a default address in the message, and Contact then opens the
        // in-app web page.
        CocosManager.support("");
        dialog = confirmDialog();
        assertEquals("Contact us at support@example.com", dialog.messageView.getText().toString());
        click(dialog, "Contact");
        Intent page = started();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("Support", page.getStringExtra("title"));
        Uri url = Uri.parse(page.getStringExtra("url"));
        // The query is cleared before comparing so that only the base page is checked; the game
        // name travels as its own query parameter.
        assertEquals("https://example.com/support/new", url.buildUpon().clearQuery().build().toString());
        assertEquals("SeldaLia Native", url.getQueryParameter("game"));
    }

    @Test
    public void feedbackDialogHidesContactWithoutAnAddressAndCopiesIt() throws Exception {
        CocosManager.feedback("");
        ConfirmDialog dialog = confirmDialog();
        assertEquals("Feedback", dialog.titleView.getText().toString());
        assertEquals("Tell us what to improve: feedback@example.com", dialog.messageView.getText().toString());
        // With an empty argument the default address is used and Contact stays visible.
        assertEquals(View.VISIBLE, dialog.yesButton.getVisibility());
        click(dialog, "Contact");
        assertEquals(WebViewActivity.class.getName(), started().getComponent().getClassName());

        // A value that is not an address hides Contact. Copy address still copies the raw text,
        // and click finds it on the other button.
        CocosManager.feedback("no-address");
        dialog = confirmDialog();
        assertEquals(View.GONE, dialog.yesButton.getVisibility());
        click(dialog, "Copy address");
        assertEquals("no-address", clipboard());
    }

    @Test
    public void giveMarkingDialogRatesInTheStoreOrAsksForFeedback() throws Exception {
        // Registers a market handler so that Rate now can start the store intent instead of
        // falling back.
        handle(this, Intent.ACTION_VIEW, "market");
        CocosManager.giveMarking("help@game.example");
        ConfirmDialog dialog = confirmDialog();
        assertEquals("Enjoying the game?", dialog.titleView.getText().toString());
        click(dialog, "Rate now");
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), started().getData());

        CocosManager.giveMarking("help@game.example");
        // Send feedback replaces the rating dialog with the feedback dialog, which uses the
        // address given to giveMarking; that is why confirmDialog is called twice.
        click(confirmDialog(), "Send feedback");
        dialog = confirmDialog();
        assertEquals("Tell us what to improve: help@game.example", dialog.messageView.getText().toString());
    }

    @Test
    public void appRatingAndOpenMarketOpenTheStoreThenTheWebStoreElseToast() {
        // With no handler for either scheme, nothing starts and a toast says no store was found.
        CocosManager.appRating();
        assertNull(started());
        assertEquals("No app store found", ShadowToast.getTextOfLatestToast());

        // Only https is handled here, so openMarket falls back to the web store page for the
        // package it was given.
        handle(this, Intent.ACTION_VIEW, "https");
        CocosManager.openMarket("com.example.puzzle");
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.puzzle"), started().getData());

        // Once market is handled as well, appRating prefers it and targets this app's own package.
        handle(this, Intent.ACTION_VIEW, "market");
        CocosManager.appRating();
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), started().getData());
    }

    @Test
    public void supportPagesOpenTheWebPage() throws Exception {
        CocosManager.supportPage();
        Intent page = started();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://example.com/support", page.getStringExtra("url"));

        // The second argument is split at the colon into userId and level. The metadata query
        // parameter is Base64 JSON, decoded here with Util.base64Decode.
        CocosManager.supportPageNew("My Game", "u1:5");
        Uri url = Uri.parse(started().getStringExtra("url"));
        assertEquals("My Game", url.getQueryParameter("game"));
        JSONObject metadata = new JSONObject(Util.base64Decode(url.getQueryParameter("metadata")));
        assertEquals("u1", metadata.getString("userId"));
        assertEquals("5", metadata.getString("level"));
        assertEquals("Android", metadata.getString("platform"));
        // Only the leading dollar sign is checked, so the amount is not fixed by the test.
        assertTrue(metadata.getString("purchase").startsWith("$"));

        // a user id with no role after its colon
        CocosManager.supportPageNew("My Game", "u2:");
        metadata = new JSONObject(Util.base64Decode(Uri.parse(started().getStringExtra("url")).getQueryParameter("metadata")));
        assertEquals("u2", metadata.getString("userId"));
        // An empty part after the colon gives an empty level rather than a missing key; getString
        // would throw on a missing key.
        assertEquals("", metadata.getString("level"));
    }

    @Test
    public void sendMailToOpensTheMailAppOrToasts() {
        // The checks run in order. An empty address toasts before any app lookup, and a real
        // address with no SENDTO handler toasts next. Only after mailto is handled does the intent
        // start.
        CocosManager.sendMailTo("", "");
        pump(100);
        assertEquals("No e-mail address given", ShadowToast.getTextOfLatestToast());
        CocosManager.sendMailTo("help@game.example", "");
        pump(100);
        assertEquals("No mail app found", ShadowToast.getTextOfLatestToast());

        handle(this, Intent.ACTION_SENDTO, "mailto");
        CocosManager.sendMailTo("help@game.example", "");
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:help@game.example"), mail.getData());
        assertArrayEquals(new String[]{"help@game.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject is the package name plus a fixed suffix.
        assertEquals(activity.getPackageName() + " Feedback!", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void openUrlViewsAndOpenWebAnswersTheLifeWhenThePageCloses() throws Exception {
        CocosManager.openUrl("https://example.com/news");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/news"), view.getData());
        // no app opens the link: nothing starts, and the game goes on
        shadowOf(activity.getApplication()).checkActivities(true);
        CocosManager.openUrl("news");
        // openUrl absorbs the failed start, so nothing is recorded and no exception escapes to the
        // game.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Resolution checking is switched back off so that later starts in this test are recorded
        // even without handlers.
        shadowOf(activity.getApplication()).checkActivities(false);

        CocosManager.openWeb("web", "https://example.com/page", "News");
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        // openWeb starts the page for a result with request code 10025, so the outcome can be
        // routed back to the callback named by the first argument.
        assertEquals(10025, opened.requestCode);
        assertEquals("News", opened.intent.getStringExtra("title"));
        // The page activity is built by hand from the captured intent, because the recorded start
        // does not launch it.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, opened.intent).setup().get();
        assertEquals("https://example.com/page", shadowOf(page.webView).getLastLoadedUrl());
        // Shifting openTime back, instead of sleeping, makes the measured time at least three
        // seconds without slowing the test.
        page.openTime -= 3; // open for 3 s
        page.onBackPressed();
        // The back press only sets the page's result. It has to be handed to the calling activity
        // by hand before the callback fires.
        shadowOf(activity).receiveResult(opened.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        JSONObject result = result("web");
        assertEquals(0, result.getInt("code"));
        long life = Long.parseLong(result.getString("data")); // seconds, on the real clock
        // The test checks a range, not an exact value, because real time passes while it runs. For
        // example, three seconds of shifted openTime plus under a second of work reports 3.
        assertTrue(String.valueOf(life), life >= 3 && life < 60);
    }

    @Test
    public void crossingVideoShowsAnotherGamesVideoWhoseTapOpensItsStorePage() throws Exception {
        // market is handled so that a tap can open the promoted game's store page.
        handle(this, Intent.ACTION_VIEW, "market");
        CocosManager.crossingVideo();
        // The promo dialog appears only after the backend answers, so the test waits for it
        // instead of pumping.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DraggableDialog);
        DraggableDialog dialog = (DraggableDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Puzzle", ((TextView) dialog.findViewById(R.id.crossing_title)).getText().toString());
        VideoView video = dialog.findViewById(R.id.crossing_video_view);
        assertEquals(ApiConstants.apiHost + "/promo/1.mp4", shadowOf(video).getVideoURIString());

        // a tap
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Down at x 10 and up at x 11 is a one-pixel move, which the dialog treats as a tap rather
        // than a drag.
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 11, 10, 0));
        assertEquals(Uri.parse("market://details?id=com.example.puzzle"), started().getData());

        // the close button
        ViewGroup content = dialog.findViewById(android.R.id.content);
        // The close button is the last child of the content view.
        content.getChildAt(content.getChildCount() - 1).performClick();
        assertFalse(dialog.isShowing());
        // Closing records the close time in seconds. The one-second slack covers a second boundary
        // falling between the close and this check.
        assertTrue(NotificationCanceller.getPreferences(activity).getLong("crossing_close_time", 0) >= Util.timestamp() - 1);
    }

    @Test
    public void setLangAsksThenSavesAndAppliesTheLanguage() throws Exception {
        CocosManager.setLang("ja");
        ConfirmDialog dialog = confirmDialog();
        assertEquals("Language", dialog.titleView.getText().toString());
        click(dialog, "Switch");
        // Switch stores the code, changes the default locale and the activity configuration, and
        // getLanguageCode then reports the new code.
        assertEquals("ja", NotificationCanceller.getPreferences(activity).getString("pp_lang_code", null));
        assertEquals("ja", Locale.getDefault().getLanguage());
        assertEquals("ja", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("ja", CocosManager.getLanguageCode());
        assertEquals("Language changed", ShadowToast.getTextOfLatestToast());

        CocosManager.setLang("de");
        // Cancel leaves the stored code as it was.
        click(confirmDialog(), "Cancel");
        assertEquals("ja", NotificationCanceller.getPreferences(activity).getString("pp_lang_code", null));

        // The async variant shows no dialog; it answers its callback with code 0 and an empty data
        // object.
        CocosManager.setLangAsync("lang", "ko");
        JSONObject result = result("lang");
        assertEquals(0, result.getInt("code"));
        assertEquals(0, result.getJSONObject("data").length());
        assertEquals("ko", CocosManager.getLanguageCode());
    }

    @Test
    public void toastVibrateAndBackendActOnTheDevice() {
        CocosManager.toast("Hello");
        pump(100);
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());

        Vibrator vibrator = activity.getSystemService(VibratorManager.class).getDefaultVibrator();
        // The duration is read from the string in milliseconds, and an empty string gives 150.
        CocosManager.vibrate("200");
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        CocosManager.vibrate("");
        assertEquals(150, shadowOf(vibrator).getMilliseconds());

        // backend sends the activity's task to the back.
        CocosManager.backend();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
