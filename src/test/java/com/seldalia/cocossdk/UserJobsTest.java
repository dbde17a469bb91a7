/*
 * Drives sign-in, sign-out, account deletion, the policy, the version check and redeem through
 * CocosManager, and reads each answer from the script callback named in the call. Sign-in takes
 * two steps. The call starts a provider's screen for a result, then the test feeds the result back
 * through onActivityResult, or onResume for the Amazon page, and the server login answers the
 * callback. Static state carries between calls within a test, such as the uid, the union uid and
 * the Facebook instance. The After method turns the Amazon switch back off and logs out of
 * Facebook.
 */
package com.seldalia.cocossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.seldalia.example.ExampleActivity;
import com.seldalia.nativesdk.ApiConstants;
import com.seldalia.nativesdk.AppLovinConfig;
import com.seldalia.nativesdk.ConfirmDialog;
import com.seldalia.nativesdk.FacebookLogin;
import com.seldalia.nativesdk.LoadingOverlay;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Sign-in, account, policy, version check and redeem, each from CocosManager as the game calls it. */
public class UserJobsTest extends JobTestBase {

    @After
    public void restore() {
        AppLovinConfig.amazonEnvEnabled = false;
        LoginManager.getInstance().logOut();
    }

    @Test
    public void guestLoginStoresTheServerUserAndShowsThePolicy() throws Exception {
        // A guest login answers type 0 with an id equal to the union uid that CocosManager keeps,
        // then shows the terms dialog.
        CocosManager.guestLogin("g1");
        JSONObject user = result("g1").getJSONObject("data");
        assertEquals("0", user.getString("type"));
        assertEquals(CocosManager.getUnionUid(), user.getString("id"));
        assertEquals("Terms and Privacy", confirmDialog().titleView.getText().toString());

        // Pointing the user API at a local port where nothing answers makes the server call fail.
        // The callback then carries the failure code and an empty id.
        ApiConstants.userApiHost = "http://127.0.0.1:1";
        CocosManager.guestLogin("g2");
        JSONObject failed = result("g2");
        assertEquals(68205, failed.getInt("code"));
        assertEquals("", failed.getJSONObject("data").getString("id"));
    }

    @Test
    public void userLoginSignsInWithGoogleThenWithTheServer() throws Exception {
        CocosManager.userLogin("u1");
        // The first step only starts the Google sign-in screen with request code 10021 and shows
        // the loading spinner; nothing is answered yet.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10021, started.requestCode);
        assertEquals(GoogleSignInClient.SignInScreen.class.getName(), started.intent.getComponent().getClassName());
        assertNotNull(LoadingOverlay.getInstance().spinner.getParent());

        // Passing the result through CocosManager.onActivityResult completes the flow. The Google
        // id becomes the uid, the server id becomes the union uid, and the type is 1.
        CocosManager.onActivityResult(10021, Activity.RESULT_OK, GoogleSignIn.resultFor("g-1", "Ann", "https://p/a.png", null));
        JSONObject user = result("u1").getJSONObject("data");
        assertEquals("Ann", user.getString("name"));
        assertEquals("1", user.getString("type"));
        assertEquals("g-1", CocosManager.getUid());
        assertEquals(user.getString("id"), CocosManager.getUnionUid());

        CocosManager.userLogin("u2");
        CocosManager.onActivityResult(10021, Activity.RESULT_CANCELED, null);
        // A cancelled sign-in answers 12501.
        assertEquals(12501, result("u2").getInt("code"));

        CocosManager.logout("u3");
        assertEquals(0, result("u3").getInt("code"));
        // The switch makes the next Google sign-out fail, so this logout answers an error code
        // instead of 0.
        GoogleSignInClient.failNextSignOut = true;
        CocosManager.logout("u4");
        assertEquals(68310, result("u4").getInt("code"));
    }

    @Test
    public void userLoginInTheAmazonEnvSignsInWithAmazonThenWithTheServer() throws Exception {
        // With the Amazon switch on, userLogin starts Amazon's authorization page instead of
        // Google's.
        AppLovinConfig.amazonEnvEnabled = true;
        CocosManager.userLogin("a1");
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AuthorizationManager.REQUEST_CODE, started.requestCode);
        Robolectric.buildActivity(AuthorizationManager.SignInPage.class, started.intent).setup();
        // The callback is read only after onResume, as when the game comes back from the page.
        CocosManager.onResume();
        JSONObject user = result("a1").getJSONObject("data");
        assertEquals("Local Player", user.getString("name"));
        assertEquals("6", user.getString("type"));

        CocosManager.userLogin("a2");
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        // Resuming without the page having run answers the same cancel code as the Google path.
        CocosManager.onResume();
        assertEquals(12501, result("a2").getInt("code"));
    }

    @Test
    public void startLoginChecksTheVersionBeforeSigningIn() throws Exception {
        // startLogin checks the version first, so while the update dialog is open no sign-in
        // screen has been started.
        CocosManager.startLogin("s1");
        ConfirmDialog update = confirmDialog();
        assertEquals("Update available", update.titleView.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Declining the update lets Google sign-in go ahead, and its result answers the startLogin
        // callback.
        update.noButton.performClick();
        pump(100);
        assertEquals(10021, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        CocosManager.onActivityResult(10021, Activity.RESULT_OK, GoogleSignIn.resultFor("g-2", "Eve", null, null));
        assertEquals("Eve", result("s1").getJSONObject("data").getString("name"));
    }

    @Test
    public void facebookLogsInListsFriendsAndLogsOut() throws Exception {
        // Clearing the shared instance makes facebookLogin build a new one instead of reusing
        // state left by another test.
        FacebookLogin.instance = null;
        CocosManager.facebookLogin("f1");
        assertEquals(LoginManager.REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        CocosManager.onActivityResult(LoginManager.REQUEST_CODE, Activity.RESULT_OK,
                LoginManager.resultFor("fb1", "Cy", "[{\"id\":\"fb2\",\"name\":\"Di\"}]"));
        JSONObject user = result("f1").getJSONObject("data");
        assertEquals("fb1", user.getString("id"));
        assertEquals("3", user.getString("type"));

        CocosManager.facebookFriends("f2");
        JSONArray friends = result("f2").getJSONObject("data").getJSONArray("friends");
        assertEquals("Di", friends.getJSONObject(0).getString("name"));
        // Each friend's avatar address is built from that friend's id.
        assertEquals("https://graph.facebook.com/v12.0/fb2/picture?type=large", friends.getJSONObject(0).getString("avatar"));

        CocosManager.facebookLogout("f3");
        assertEquals(0, result("f3").getInt("code"));
        CocosManager.facebookLogin("f4");
        assertEquals(LoginManager.REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        CocosManager.onActivityResult(LoginManager.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        // A cancelled Facebook login answers -1, unlike the 12501 of the Google and Amazon paths.
        assertEquals(-1, result("f4").getInt("code"));
    }

    @Test
    public void logoutAfterAGuestLoginAndUserDeleteAnswerTheServer() throws Exception {
        CocosManager.guestLogin("d1");
        String openId = result("d1").getJSONObject("data").getString("id");
        CocosManager.logout("d2");
        // After only a guest login, logout answers an error code instead of 0.
        assertEquals(68201, result("d2").getInt("code"));

        // Deletion answers code 0 with the deleted open id as data. Deleting the same id a second
        // time answers a failure code.
        CocosManager.userDelete("d3", openId);
        JSONObject deleted = result("d3");
        assertEquals(0, deleted.getInt("code"));
        assertEquals(openId, deleted.getString("data"));
        CocosManager.userDelete("d4", openId);
        assertEquals(68205, result("d4").getInt("code"));
    }

    @Test
    public void policyShowsTheTermsDialog() throws Exception {
        CocosManager.policy();
        ConfirmDialog dialog = confirmDialog();
        assertTrue(dialog.messageView.getText().toString().contains("Terms of Service"));
        assertEquals("Accept", dialog.yesButton.getText().toString());
        assertEquals("Decline", dialog.noButton.getText().toString());
        dialog.yesButton.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void checkVersionOffersTheUpdateAndAnswersLater() throws Exception {
        handle(this, Intent.ACTION_VIEW, "market");
        CocosManager.checkVersion("v1");
        ConfirmDialog dialog = confirmDialog();
        // The message shows the newer version name and code returned by the version check.
        assertTrue(dialog.messageView.getText().toString().contains("New version: 1.1 (2)"));
        // The update button opens the store page and copies the app name, but keeps the dialog
        // open so that later is still possible.
        dialog.yesButton.performClick();
        pump(100);
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), shadowOf(activity).getNextStartedActivity().getData());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(activity.getString(R.string.app_name), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(dialog.isShowing());

        // Later dismisses the dialog and answers 68013, with upgrade set to 1 in data.
        dialog.noButton.performClick();
        JSONObject later = result("v1");
        assertEquals(68013, later.getInt("code"));
        assertEquals(1, later.getJSONObject("data").getInt("upgrade"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void redeemAnswersTheServersRewardsOrItsError() throws Exception {
        // nanoTime makes the uid differ on every run, so the backend always sees a new user.
        String uid = "t7-" + System.nanoTime();
        CocosManager.redeem("r1", uid, "WELCOME");
        JSONObject ok = result("r1");
        assertEquals(0, ok.getInt("code"));
        assertEquals(uid, ok.getJSONObject("data").getString("uid"));
        assertEquals("gem", ok.getJSONObject("data").getJSONArray("data").getJSONObject(0).getString("id"));

        CocosManager.redeem("r2", uid, "NOPE");
        JSONObject bad = result("r2");
        assertEquals(40402, bad.getInt("code"));
        assertEquals("Invalid redeem code", bad.getJSONObject("data").getString("message"));
        // An empty code answers 68004, which differs from the server's own rejection.
        CocosManager.redeem("r3", uid, "");
        assertEquals(68004, result("r3").getInt("code"));

        // the game goes on in another activity: the loading dialog is built on that one
        Dialog first = ShadowDialog.getLatestDialog();
        // The test swaps in a new activity and sets the bridge again so callbacks still reach
        // scripts. This checks that the loading dialog is built on the current activity, not the
        // first one.
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        CocosManager.setJavascriptJavaBridge(scripts::add);
        CocosManager.redeem("r4", uid, "GIFT100");
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertSame(activity, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        assertEquals(0, result("r4").getInt("code"));
    }
}
