// Stand-in for AppLovin's AppLovinCommunicator: the stand-in has no revenue to publish, so subscribing changes
// nothing and no message is ever handed on.
package com.applovin.communicator;

import android.content.Context;

public class AppLovinCommunicator {
    private static final AppLovinCommunicator instance = new AppLovinCommunicator();

    public static AppLovinCommunicator getInstance(Context context) {
        return instance;
    }

    public void subscribe(AppLovinCommunicatorSubscriber subscriber, String topic) {
    }

    public void unsubscribe(AppLovinCommunicatorSubscriber subscriber, String topic) {
    }
}
