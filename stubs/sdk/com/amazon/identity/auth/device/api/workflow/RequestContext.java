// Stand-in for Login with Amazon's RequestContext: holds the activity, the authorize listener and a
// pending authorization, which is answered when the activity resumes (as after the sign-in page).
package com.amazon.identity.auth.device.api.workflow;

import android.app.Activity;

import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;

public class RequestContext {
    /** The activity the sign-in page is started from. */
    public final Activity activity;
    public AuthorizeListener listener;
    /** Set by AuthorizationManager.authorize until the next resume answers it. */
    public boolean pending;

    private RequestContext(Activity activity) {
        this.activity = activity;
    }

    public static RequestContext create(Activity activity) {
        return new RequestContext(activity);
    }

    public void registerListener(AuthorizeListener listener) {
        this.listener = listener;
    }

    /** Answers a pending authorization through the registered listener. */
    public void onResume() {
        if (pending) {
            pending = false;
            AuthorizationManager.answer(this);
        }
    }
}
