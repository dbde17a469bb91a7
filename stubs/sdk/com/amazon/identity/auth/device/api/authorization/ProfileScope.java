// Stand-in for Login with Amazon's ProfileScope: the scope for the user's profile.
package com.amazon.identity.auth.device.api.authorization;

public final class ProfileScope {
    public static Scope profile() {
        return new Scope();
    }
}
