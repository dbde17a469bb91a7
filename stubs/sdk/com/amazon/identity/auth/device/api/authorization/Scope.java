// Stand-in for Login with Amazon's Scope: a permission an authorization asks for.
package com.amazon.identity.auth.device.api.authorization;

public class Scope {
    Scope() {
    }
}
