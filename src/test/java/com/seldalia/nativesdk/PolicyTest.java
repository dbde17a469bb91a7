/*
 * Follows two guest logins. The first login shows the policy dialog, and accepting it closes both
 * the dialog and the loading spinner. The second login, with the policy already accepted, shows no
 * dialog and creates the cross-promo only after 9 to 10.5 seconds of looper time.
 */
package com.seldalia.nativesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.seldalia.cocossdk.CocosManager;
import com.seldalia.cocossdk.JobTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The policy branch after a login: an unaccepted policy shows the dialog, an accepted one the cross-promo. */
public class PolicyTest extends JobTestBase {

    @Test
    public void acceptingAfterALoginIsKeptAndTheNextLoginSchedulesTheCrossPromo() throws Exception {
        CocosManager.guestLogin("p1");
        result("p1");
        ConfirmDialog policy = confirmDialog();
        assertEquals(activity.getString(R.string.policy_title), policy.titleView.getText().toString());
        policy.yesButton.performClick();
        assertFalse(policy.isShowing());
        // Accepting runs work behind a spinner, and waiting until the spinner is gone makes the
        // second login start from a settled state.
        waitFor(() -> LoadingOverlay.getInstance().spinner == null);

        // Cleared so that the later checks see only the promo scheduled by the second login.
        CrossingVideoManager.getInstance().promo = null;
        CocosManager.guestLogin("p2");
        assertEquals(0, result("p2").getInt("code"));
        pump(9000);
        // The latest dialog is still the policy dialog, so no new one was shown, and at 9 seconds
        // the promo does not exist yet.
        assertSame(policy, ShadowDialog.getLatestDialog());
        assertNull(CrossingVideoManager.getInstance().promo);
        pump(1500);
        assertNotNull(CrossingVideoManager.getInstance().promo);
        assertTrue(SimpleDialogManager.getInstance().dialogs.isEmpty());
    }
}
