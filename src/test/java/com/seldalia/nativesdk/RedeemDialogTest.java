/*
 * Drives the redeem dialog opened by CocosManager.redeemUI through its states. Blank input shows a
 * tip and keeps the dialog open, a rejected code shows red error text, an accepted code answers
 * the callback and closes the dialog, and cancel answers 68005 with a message. The helper waits
 * for an InputDialog other than the one passed in, because the latest dialog still points at the
 * closed one until the next one shows.
 */
package com.seldalia.nativesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.seldalia.cocossdk.CocosManager;
import com.seldalia.cocossdk.JobTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The redeem dialog's states: blank input, a server error, success and cancel. */
public class RedeemDialogTest extends JobTestBase {

    private static InputDialog inputDialog(InputDialog not) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof InputDialog && ShadowDialog.getLatestDialog() != not);
        return (InputDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theDialogStaysOnBlankInputOrAnErrorAndClosesOnSuccessOrCancel() throws Exception {
        // The nanoTime suffix gives each run a fresh uid for the redeem calls.
        String uid = "t7-" + System.nanoTime();
        CocosManager.redeemUI("d1", uid);
        InputDialog dialog = inputDialog(null);
        assertEquals("Redeem", dialog.yesButton.getText().toString());
        // Input of only spaces counts as blank, so the tip text shows.
        dialog.inputView.setText("  ");
        dialog.yesButton.performClick();
        pump(100);
        assertEquals(activity.getString(R.string.pp_redeem_tips), dialog.messageView.getText().toString());

        dialog.inputView.setText("NOPE");
        dialog.yesButton.performClick();
        // The error arrives asynchronously, and the red color marks the moment it is shown.
        waitFor(() -> dialog.messageView.getCurrentTextColor() == Color.RED);
        assertEquals("Invalid redeem code", dialog.messageView.getText().toString());
        assertTrue(dialog.isShowing());

        // Even padded with spaces, the code is accepted.
        dialog.inputView.setText(" GIFT100 ");
        dialog.yesButton.performClick();
        JSONObject ok = result("d1");
        assertEquals(0, ok.getInt("code"));
        // The reward list sits under data.data in the callback result.
        assertEquals("coin", ok.getJSONObject("data").getJSONArray("data").getJSONObject(0).getString("id"));
        waitFor(() -> !dialog.isShowing());
        assertFalse(dialog.isShowing());

        CocosManager.redeemUI("d2", uid);
        InputDialog second = inputDialog(dialog);
        second.noButton.performClick();
        JSONObject cancelled = result("d2");
        assertEquals(68005, cancelled.getInt("code"));
        assertEquals(activity.getString(R.string.pp_redeem_cancel_msg), cancelled.getJSONObject("data").getString("message"));
        assertFalse(second.isShowing());
    }
}
