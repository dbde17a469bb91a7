/*
 * Checks the cross-promo dialog against backend settings: which entries are shown and in what
 * order, how jump links are filled in, how long a close holds off the next show, and the title
 * size on a tablet. Each test clones the backend settings into saved before changing them. The
 * After method restores them and zeroes CrossingData.showInterval, so one test's playlist or
 * interval does not leak into the next. The dialog appears only after a real backend answer, so
 * tests wait for it.
 */
package com.seldalia.nativesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.seldalia.cocossdk.CocosManager;
import com.seldalia.cocossdk.JobTestBase;
import com.seldalia.nativesdk.lib.NotificationCanceller;
import com.seldalia.nativesdk.utils.Util;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The cross-promo rules: own entry skipped, playlist order, jump links, the wait after a close. */
public class CrossingRulesTest extends JobTestBase {

    private Properties saved;

    @After
    public void restore() {
        backend.settings.clear();
        backend.settings.putAll(saved);
        CrossingData.showInterval = 0;
    }

    /** Waits (real time, for the backend) for a shown promo dialog other than the one given. */
    private DraggableDialog shown(Dialog before) throws Exception {
        // Requiring a different, showing dialog tells a new show apart from the one already
        // closed.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DraggableDialog
                && ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return (DraggableDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(DraggableDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.crossing_title)).getText().toString();
    }

    @Test
    @Config(qualifiers = "large-xhdpi")
    public void onATabletTheTextTakesItsSizeOnce() throws Exception {
        saved = (Properties) backend.settings.clone();
        CocosManager.crossingVideo();
        DraggableDialog dialog = shown(null);
        TextView title = dialog.findViewById(R.id.crossing_title);
        // With large-xhdpi the title takes the pp_8_sp size once, with no second scaling.
        assertEquals(activity.getResources().getDimension(R.dimen.pp_8_sp), title.getTextSize(), 0.1f);
    }

    @Test
    public void theOwnEntryIsSkippedVideosFollowInTurnAndAJumpLinkNamesThisApp() throws Exception {
        saved = (Properties) backend.settings.clone();
        // Entry 1 is set to this app's own package, so it is skipped and the playlist starts at
        // entry 2.
        backend.settings.setProperty("crossing.1.package_name", activity.getPackageName());
        // In a jump URL, __PACKAGE__ is replaced by this app's package name when the link opens.
        backend.settings.setProperty("crossing.2.jump_url", "racer://open?from=__PACKAGE__");
        backend.settings.setProperty("crossing.3.package_name", "com.example.third");
        backend.settings.setProperty("crossing.3.title", "Third");
        backend.settings.setProperty("crossing.show_interval", "60");

        CocosManager.crossingVideo();
        DraggableDialog dialog = shown(null);
        assertEquals("Racer", title(dialog));
        VideoView video = dialog.findViewById(R.id.crossing_video_view);
        ViewGroup content = dialog.findViewById(android.R.id.content);
        int views = content.getChildCount();
        // Finishing a video moves to the next entry in place, reusing the same views. After the
        // last entry it wraps back to the first one shown.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals("Third", title(dialog));
        assertEquals(views, content.getChildCount());
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/promo/3.mp4"));
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals("Racer", title(dialog));

        dialog.findViewById(R.id.crossing_play).performClick();
        assertEquals(Uri.parse("racer://open?from=" + activity.getPackageName()),
                shadowOf(activity).getNextStartedActivity().getData());
        // the linked app is not installed: its store page instead
        shadowOf(activity.getApplication()).checkActivities(true);
        handle(this, Intent.ACTION_VIEW, "market");
        dialog.findViewById(R.id.crossing_play).performClick();
        // With resolution checking on and only market handled, the jump link cannot open, so the
        // store page starts instead.
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        // closed: not shown again within show_interval seconds
        content.getChildAt(content.getChildCount() - 1).performClick();
        long closed = NotificationCanceller.getPreferences(activity).getLong("crossing_close_time", 0);
        assertTrue(closed >= Util.timestamp() - 1);
        // Moving the close back one second keeps it inside the 60-second show_interval, so the
        // next crossingVideo shows nothing.
        NotificationCanceller.getPreferences(activity).edit().putLong("crossing_close_time", closed - 1).apply();
        CocosManager.crossingVideo();
        // A real sleep gives the backend request time to answer before the test checks that no
        // dialog is showing.
        Thread.sleep(1500);
        pump(100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // 61 seconds back is past the interval, so a new dialog appears.
        NotificationCanceller.getPreferences(activity).edit().putLong("crossing_close_time", Util.timestamp() - 61).apply();
        CocosManager.crossingVideo();
        assertNotSame(dialog, shown(dialog));
    }
}
