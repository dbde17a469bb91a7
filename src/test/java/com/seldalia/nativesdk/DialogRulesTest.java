/*
 * Checks that SimpleDialogManager shows an HTML message in a ConfirmDialog with its anchor turned
 * into a tappable link span. It also checks that tapping the yes button closes the dialog and
 * empties the manager's dialog list.
 */
package com.seldalia.nativesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;

import com.seldalia.cocossdk.JobTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The dialog rules: a message's links can be tapped. */
public class DialogRulesTest extends JobTestBase {

    @Test
    public void aMessageWithLinksShowsThemTappable() {
        SimpleDialogManager.getInstance().showDialogWithFlag(activity, false, "Terms",
                "Read the <a href=\"https://example.com/tos\">terms</a>", "OK", null, "gone", null);
        // The dialog is posted to the main looper, so it exists only after the pump.
        pump(100);
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals("Read the terms", dialog.messageView.getText().toString());
        // The range 0 to 14 covers the whole text "Read the terms", so the single link span is
        // found.
        URLSpan[] links = ((Spanned) dialog.messageView.getText()).getSpans(0, 14, URLSpan.class);
        assertEquals("https://example.com/tos", links[0].getURL());
        assertTrue(dialog.messageView.getMovementMethod() instanceof LinkMovementMethod);
        dialog.yesButton.performClick();
        assertFalse(dialog.isShowing());
        // Closing must also remove the dialog from the manager's bookkeeping.
        assertTrue(SimpleDialogManager.getInstance().dialogs.isEmpty());
    }
}
