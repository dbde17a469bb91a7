// Stand-in for the Singular SDK's SingularConfig: holds the api key, user id and link intent/handler.
package com.singular.sdk;

import android.content.Intent;

public class SingularConfig {
    public final String apiKey;
    public String customUserId;
    public Intent linkIntent;
    public SingularLinkHandler linkHandler;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
    }

    /** Nothing to collect here. */
    public SingularConfig withOAIDCollection() {
        return this;
    }

    public SingularConfig withCustomUserId(String id) {
        customUserId = id;
        return this;
    }

    /** The intent whose deep link init resolves, and the handler it goes to. */
    public SingularConfig withSingularLink(Intent intent, SingularLinkHandler handler, long timeoutSec) {
        linkIntent = intent;
        linkHandler = handler;
        // timeoutSec is ignored; init hands the link over at once.
        return this;
    }

    /** The stand-in logs everything anyway. */
    public SingularConfig withLoggingEnabled() {
        return this;
    }

    public SingularConfig withLogLevel(int level) {
        return this;
    }
}
