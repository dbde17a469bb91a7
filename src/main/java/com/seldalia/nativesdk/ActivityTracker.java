/*
 * Tracks the activity in front for code that has no activity of its own. register sets current to
 * the calling activity and, for a new application, installs lifecycle callbacks. After that,
 * create, start and resume replace current, and destroy clears it only while the destroyed
 * activity is still current. The reference is weak, so tracking never keeps a finished activity
 * alive.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Keeps the activity in front, weakly, through lifecycle callbacks registered once per
 * application. getCurrentActivity returns null when there is none.
 */
public final class ActivityTracker {
    /**
     * Replaced wholesale rather than mutated; readers call get() and must handle null.
     */
    public static WeakReference<Activity> current = new WeakReference<>(null);
    public static Application application;

    /**
     * Runs from the activity's onCreate, so that activity is taken as current at once. A second
     * call on the same application only updates the current activity.
     */
    public static synchronized void register(Activity activity) {
        current = new WeakReference<>(activity);
        // Identity check on the application: the first call for it registers callbacks, and later
        // calls from any of its activities only reset current.
        if (application == activity.getApplication()) {
            return;
        }
        application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                current = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                current = new WeakReference<>(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                current = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // A newer activity may already be current when an older one is destroyed, so only
                // the matching one clears current.
                if (current.get() == activity) {
                    current = new WeakReference<>(null);
                }
            }
        });
    }

    /**
     * Null before any register, after the current activity is destroyed, or once it has been
     * garbage collected.
     */
    public static Activity getCurrentActivity() {
        return current.get();
    }
}
