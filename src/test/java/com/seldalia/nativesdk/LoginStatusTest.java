/*
 * Calls userLogin, then feeds it a Google sign-in result that carries a status code. It checks the
 * callback's mapped code and empty user id, and for two of the statuses also the toast.
 */
package com.seldalia.nativesdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.seldalia.cocossdk.CocosManager;
import com.seldalia.cocossdk.JobTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A failed Google sign-in reaches the game as the mapped code with the empty user, and a toast. */
public class LoginStatusTest extends JobTestBase {

    @Test
    public void googleStatusCodesAreMappedToTheSdkCodes() throws Exception {
        // Each pair is a Google status and the SDK code expected: 7 passes through unchanged, 8
        // becomes 68208, 12500 becomes 68310, and 13 falls to 68200.
        int[][] cases = {{7, 7}, {8, 68208}, {10, 68210}, {12500, 68310}, {12502, 68312}, {13, 68200}};
        for (int[] c : cases) {
            CocosManager.userLogin("s" + c[0]);
            // 10021 is the request code that routes the result to the sign-in handling, and the
            // status extra is what the mapping reads.
            CocosManager.onActivityResult(10021, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_STATUS, c[0]));
            JSONObject failed = result("s" + c[0]);
            assertEquals(c[1], failed.getInt("code"));
            assertEquals("", failed.getJSONObject("data").getString("id"));
            // The toast is checked only for status 10, which shows a string resource, and status
            // 7, which shows a message with the raw status.
            if (c[0] == 10) {
                assertEquals(activity.getString(R.string.user_login_sign_error), ShadowToast.getTextOfLatestToast());
            } else if (c[0] == 7) {
                assertEquals("Login fail, error code: 7", ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
