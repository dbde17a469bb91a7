/*
 * Checks the share jobs: share and shareApp build a chooser whose inner intent is read by
 * shared(), shareAppCheck answers from packages installed on the shadow package manager, and
 * getShareData(Async) waits on Singular's link handler. clipboardText is checked through the
 * clipboard and the toast it shows. The short link from shareApp is followed on the local backend
 * without redirects, to read the payload it stores.
 */
package com.seldalia.cocossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.seldalia.nativesdk.ApiConstants;
import com.seldalia.nativesdk.utils.Util;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularLinkParams;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 24: share, shareApp, shareAppCheck, getShareData(Async), clipboardText. */
public class ShareJobsTest extends JobTestBase {

    /** Waits (real time, for the backend) for the share chooser and answers the intent it shares. */
    public static Intent shared(JobTestBase test) throws Exception {
        // Polled with peek, so nothing is consumed until the chooser is there; the get that
        // follows takes it off the started-activity queue.
        waitFor(() -> shadowOf(test.activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(test.activity).getNextStartedActivity();
        assertNotNull("nothing started", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The class-typed getParcelableExtra needs API 33 or later.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void shareSendsTheMessageWithTheStoreLinkCarryingThePayload() throws Exception {
        CocosManager.share("Title", "Play with me", "room=42");

        Intent send = shared(this);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        String head = "Play with me\nhttps://play.google.com/store/apps/details?id=" + activity.getPackageName() + "&referrer=";
        assertTrue(text, text.startsWith(head));
        // 13 skips "Play with me" (12 characters) and the newline, leaving the store URL, whose
        // referrer value is itself a query string.
        String referrer = Uri.parse(text.substring(13)).getQueryParameter("referrer");
        // Parsing "?" plus the referrer reads utm_content, which carries the payload.
        assertEquals("room=42", Uri.parse("?" + referrer).getQueryParameter("utm_content"));
    }

    @Test
    public void shareAppSendsTheTextWithAShortLinkToTheTarget() throws Exception {
        CocosManager.shareApp("Hello", "room=7", "", "whatsapp");

        Intent send = shared(this);
        // The short target name "whatsapp" becomes the package com.whatsapp.
        assertEquals("com.whatsapp", send.getPackage());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.matches("Hello\n/[0-9a-z]+"));
        // the backend keeps the payload behind the code: the share prefix and the link in base64
        HttpURLConnection c = (HttpURLConnection) new URL(ApiConstants.userApiHost + text.substring(6)).openConnection();
        // With redirects off, the 3xx answer's Location header can be read.
        c.setInstanceFollowRedirects(false);
        String p = Uri.parse(c.getHeaderField("Location")).getQueryParameter("_p");
        assertTrue(p, p.startsWith("ppshare"));
        // 7 drops the "ppshare" prefix; the rest decodes to the payload.
        assertEquals("room=7", Util.base64Decode(p.substring(7)));
    }

    @Test
    public void shareAppCheckAnswersTheInstalledTargetsByTheCallersNames() {
        for (String name : new String[]{"com.whatsapp", "com.example.game"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            // Only these two packages are installed; facebook and instagram stay absent.
            shadowOf(activity.getPackageManager()).installPackage(info);
        }

        // The empty entry is skipped, and each installed target is answered by the name the caller
        // used: short "whatsapp" and the full com.example.game.
        assertEquals("whatsapp,com.example.game", CocosManager.shareAppCheck("facebook,whatsapp,,instagram,com.example.game"));
        assertEquals("", CocosManager.shareAppCheck(""));
    }

    @Test
    public void getShareDataAnswersTheDeepLinkData() throws Exception {
        // Before a link resolves, the sync getter answers an empty string and the async one holds
        // its answer, so no script line comes in a second of looper time.
        assertEquals("", CocosManager.getShareData());
        CocosManager.getShareDataAsync("sd");
        pump(1000);
        assertTrue(scripts.isEmpty());

        // the link resolves: the Singular SDK hands its passthrough to the tracker
        Singular.config.linkHandler.onResolved(new SingularLinkParams("pp", "ppshare" + Util.base64Encode("room=9")));
        assertEquals("room=9", result("sd").getString("data"));
        assertEquals("room=9", CocosManager.getShareData());
        // Once stored, the async getter answers a new callback as well.
        CocosManager.getShareDataAsync("sd2");
        assertEquals("room=9", result("sd2").getString("data"));
    }

    @Test
    public void clipboardTextPutsTheTextOnTheClipboard() {
        CocosManager.clipboardText("code-123");
        pump(100);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("code-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The toast shows the copied text, a newline, then "Copied to clipboard".
        assertEquals("code-123\nCopied to clipboard", ShadowToast.getTextOfLatestToast());

        // An empty text shows "Nothing to copy"; the clipboard is not checked afterwards.
        CocosManager.clipboardText("");
        pump(100);
        assertEquals("Nothing to copy", ShadowToast.getTextOfLatestToast());
    }
}
