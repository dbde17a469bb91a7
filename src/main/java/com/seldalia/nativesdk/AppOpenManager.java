/*
 * Keeps one shared holder for the current app-open ad and its unit ID, and reloads the ad after a
 * delay that grows exponentially. AppOpenCallback calls scheduleRetry when an ad closes or fails
 * to show. The delayed loadAd then hands the result to an AppOpenLoadCallback bound to this
 * manager.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.os.Handler;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.seldalia.nativesdk.manager.AdMobManager;
import com.seldalia.nativesdk.utils.Util;

import java.util.concurrent.TimeUnit;

public final class AppOpenManager {
    public static volatile AppOpenManager INSTANCE;

    public AppOpenAd appOpenAd;
    public String adUnitId;
    public int retryCount = 0;

    public static AppOpenManager getInstance() {
        if (INSTANCE == null) {
            synchronized (AppOpenManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AppOpenManager();
                }
            }
        }
        return INSTANCE;
    }

    public final void scheduleRetry(Activity activity) {
        retryCount++;
        // The delay doubles with each call up to a cap: retryCount 1 gives 2 s, 3 gives 8 s, and 6
        // or more gives 64 s.
        long delay = (long) Math.pow(2, Math.min(6, retryCount)); // seconds
        long delayMillis = TimeUnit.SECONDS.toMillis(delay);

        // The no-argument Handler uses the calling thread's Looper, so this must be called on a
        // thread that has one, and loadAd later runs on that thread.
        new Handler().postDelayed(() -> {
            loadAd(activity);
        }, delayMillis);
    }

    @Override
    public final void finalize() throws Throwable {
        super.finalize();
        Util.log("PPOpenAd finalize");
    }

    private void loadAd(final Activity activity) {
        AdRequest request = AdMobManager.getAdRequest();
        AppOpenAd.load(activity, adUnitId, request, new AppOpenLoadCallback(this, activity));
    }
}
