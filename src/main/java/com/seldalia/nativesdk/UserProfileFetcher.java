/*
 * Receives the result of an Amazon user profile fetch. On success it passes the profile to
 * AmazonLoginManager as a UserData with result code 0. On error it passes the numeric value of the
 * Amazon error type and no user.
 */
package com.seldalia.nativesdk;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.User;
import com.seldalia.nativesdk.model.UserData;
import com.seldalia.nativesdk.utils.Util;

public final class UserProfileFetcher implements Listener<User, AuthError> {

    public final AmazonLoginManager callback;

    public UserProfileFetcher(AmazonLoginManager callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(User user) {
        String name = user.getUserName();
        String id = user.getUserId();
        // Amazon supplies no avatar, so it is left empty, and the user type is fixed at "6".
        UserData userData = new UserData(id, name, "", "6");
        this.callback.completeLogin(0, userData);
    }

    @Override
    public void onError(AuthError error) {
        Util.log("fetchUserProfile error: " + error.toString());
        this.callback.completeLogin(error.getType().value(), null);
    }
}
