// Stand-in for Login with Amazon's AuthorizeResult: a granted authorization.
package com.amazon.identity.auth.device.api.authorization;

public class AuthorizeResult {
    private final User user;

    AuthorizeResult(User user) {
        this.user = user;
    }

    @Override
    public String toString() {
        return "AuthorizeResult{user=" + user.getUserId() + "}";
    }
}
