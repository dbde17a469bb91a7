// Stand-in for Login with Amazon's AuthorizeRequest: an authorization in a request context (the stand-in's sign-in
// page grants every scope asked for).
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.api.workflow.RequestContext;

public class AuthorizeRequest {
    final RequestContext context;

    private AuthorizeRequest(RequestContext context) {
        this.context = context;
    }

    public static class Builder {
        private final RequestContext context;

        public Builder(RequestContext context) {
            this.context = context;
        }

        public Builder addScopes(Scope... scopes) {
            // Scopes are ignored in this stub; the real request sends them to the user for
            // consent.
            return this;
        }

        public AuthorizeRequest build() {
            return new AuthorizeRequest(context);
        }
    }
}
