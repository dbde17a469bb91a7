// Stand-in for AppLovin's AppLovinCommunicator: keeps subscribers per topic and hands a published message to each.
// The stand-in itself has no revenue to publish; a test may publish.
package com.applovin.communicator;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppLovinCommunicator {
    private static AppLovinCommunicator instance;

    private final Map<String, List<AppLovinCommunicatorSubscriber>> subscribers = new HashMap<>();

    public static synchronized AppLovinCommunicator getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinCommunicator();
        }
        return instance;
    }

    public void subscribe(AppLovinCommunicatorSubscriber subscriber, String topic) {
        List<AppLovinCommunicatorSubscriber> list = subscribers.computeIfAbsent(topic, t -> new ArrayList<>());
        if (!list.contains(subscriber)) {
            list.add(subscriber);
        }
    }

    public void unsubscribe(AppLovinCommunicatorSubscriber subscriber, String topic) {
        List<AppLovinCommunicatorSubscriber> list = subscribers.get(topic);
        if (list != null) {
            list.remove(subscriber);
        }
    }

    /** Hands the message to each subscriber of its topic. */
    public void publish(AppLovinCommunicatorMessage message) {
        List<AppLovinCommunicatorSubscriber> list = subscribers.get(message.getTopic());
        if (list != null) {
            for (AppLovinCommunicatorSubscriber subscriber : new ArrayList<>(list)) {
                subscriber.onMessageReceived(message);
            }
        }
    }
}
