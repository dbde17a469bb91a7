/*
 * Checks the share path behind CocosManager. getShareDataAsync waits up to 60 seconds for share
 * data but answers at once when it arrives. shareApp keeps a full link as it is, or falls back to
 * a long link built from the base64 of the value when the short-link server cannot be reached.
 * Targets choose the app or web page and the media attached, and the shared helper reads the last
 * send intent.
 */
package com.seldalia.nativesdk;

import static com.seldalia.cocossdk.ShareJobsTest.shared;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.seldalia.cocossdk.CocosManager;
import com.seldalia.cocossdk.JobTestBase;
import com.seldalia.nativesdk.utils.Util;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The rules the share job rests on: the share-data timeout, the link forms, the targets and media. */
public class ShareRulesTest extends JobTestBase {

    @Test
    public void shareDataTimeoutAnswersEmptyOnlyWhenNothingArrived() throws Exception {
        // Nothing arrives, so at 59 seconds no answer has gone out, and after 60.5 seconds the
        // answer is an empty string.
        CocosManager.getShareDataAsync("none");
        pump(59000);
        assertTrue(scripts.isEmpty());
        pump(1500);
        assertEquals("", result("none").getString("data"));

        // Cleared so that the call waits instead of answering with data left over from before.
        SeldaLiaManager.shareData = null;
        CocosManager.getShareDataAsync("late");
        pump(10000);
        // Data arriving at 10 seconds answers the waiting callback at once, and after the timeout
        // the stored data is still room=5.
        SeldaLiaManager.onShareDataReceived("room=5");
        assertEquals("room=5", result("late").getString("data"));
        pump(60000);
        assertEquals("room=5", CocosManager.getShareData());
    }

    @Test
    public void aLinkIsKeptAsIsOrFallsBackToTheLongFormWhenTheServerFails() throws Exception {
        // A value that is already a full link is shared unchanged after the text and a newline.
        CocosManager.shareApp("A", "https://game.example/r/1", "", "");
        assertEquals("A\nhttps://game.example/r/1", shared(this).getStringExtra(Intent.EXTRA_TEXT));

        // With the short-link server refused, room=3 becomes the long form: the path prefix
        // followed by the base64 of room=3.
        ApiConstants.userApiHost = "http://127.0.0.1:1";
        CocosManager.shareApp("B", "room=3", "", "");
        assertEquals("B\n/?_dl=pp&_p=ppshare" + Util.base64Encode("room=3"), shared(this).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void targetsAndMediaShapeTheShare() throws Exception {
        // Facebook without its app: the web sharer with the link
        CocosManager.shareApp("A", "https://game.example/r/1", "", "facebook");
        pump(200);
        Intent web = shadowOf(activity).getNextStartedActivity();
        // Without the app, the link is URL-encoded into the u parameter of the web sharer.
        assertEquals(Uri.parse("https://www.facebook.com/sharer/sharer.php?u=https%3A%2F%2Fgame.example%2Fr%2F1"), web.getData());

        // a file is copied under share/ and attached through the file provider
        File picture = new File(activity.getCacheDir(), "pic.png");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        CocosManager.shareApp("B", "", picture.getPath(), "messenger");
        Intent send = shared(this);
        assertEquals("image/*", send.getType());
        assertEquals("B", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.facebook.orca", send.getPackage());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://" + activity.getPackageName() + ".fp", "content://" + stream.getAuthority());
        // The copy under share/ keeps all 3 bytes.
        assertEquals(3, new File(activity.getExternalFilesDir("share"), "pic.png").length());

        // Instagram with a link: a picture of the text and the link's QR code, with no text
        CocosManager.shareApp("C", "https://game.example/r/2", "", "instagram");
        send = shared(this);
        assertEquals("com.instagram.android", send.getPackage());
        assertEquals(null, send.getStringExtra(Intent.EXTRA_TEXT));
        stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The picture file is named by the MD5 of the text and the link joined by a newline.
        assertTrue(stream.getPath(), stream.getPath().endsWith(Util.md5("C\nhttps://game.example/r/2") + ".png"));
    }
}
