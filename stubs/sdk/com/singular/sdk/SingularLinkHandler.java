// Stand-in for the Singular SDK's SingularLinkHandler: receives a resolved link.
package com.singular.sdk;

public interface SingularLinkHandler {
    void onResolved(SingularLinkParams params);
}
