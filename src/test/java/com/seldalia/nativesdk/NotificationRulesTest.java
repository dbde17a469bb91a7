/*
 * Checks the id bookkeeping of local notifications through CocosManager. Adding with an id keeps
 * one alarm per id, remove and clear cancel alarms and answer 68003 for an id no longer known, and
 * firing the alarms posts one notification per id. The helpers give each call a fresh callback
 * name and read its result code, fire every scheduled alarm through the alarm shadow, and list the
 * posted notifications. Timer broadcasts sent directly check that incomplete intents show nothing
 * and that a second init leaves only one receiver.
 */
package com.seldalia.nativesdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.seldalia.cocossdk.CocosManager;
import com.seldalia.cocossdk.DeviceJobsTest;
import com.seldalia.cocossdk.JobTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The id bookkeeping of local notifications: one alarm and one notification on screen per id. */
public class NotificationRulesTest extends JobTestBase {

    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void allow() {
        // Notifications must be allowed first, otherwise nothing would be posted for the shown()
        // checks.
        DeviceJobsTest.allowNotifications(activity);
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        notifications = activity.getSystemService(NotificationManager.class);
    }

    private int code(String method, String... args) throws Exception {
        // The callback name follows the count of scripts seen so far, so each call reads its own
        // result; for example, after two results the next name is cb2.
        String callback = "cb" + scripts.size();
        if (method.equals("add")) {
            // args[0] is the title and args[1] the id, while the body and the 60 stay fixed.
            CocosManager.addLocalNotification(callback, args[0], "body", "60", args[1]);
        } else if (method.equals("remove")) {
            CocosManager.removeLocalNotification(callback, args[0]);
        } else {
            CocosManager.clearLocalNotification(callback);
        }
        return result(callback).getInt("code");
    }

    private void fireAll() {
        // The list is copied first so that firing an alarm, which may change the scheduled set,
        // cannot break the loop.
        for (ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            alarms.fireAlarm(alarm);
        }
        // Receivers post their notifications through the looper, so it is pumped before any check.
        pump(100);
    }

    private List<Notification> shown() {
        return shadowOf(notifications).getAllNotifications();
    }

    @Test
    public void eachIdHasOneAlarmThatRemoveAndClearCancel() throws Exception {
        assertEquals(0, code("add", "first", "n1"));
        // Adding n1 again replaces its alarm, so three adds leave two alarms.
        assertEquals(0, code("add", "again", "n1"));
        assertEquals(0, code("add", "other", "n2"));
        assertEquals(2, alarms.getScheduledAlarms().size());

        assertEquals(0, code("remove", "n1"));
        // Once removed, an id is unknown, so a second remove answers 68003 just like an id that
        // was never added.
        assertEquals(68003, code("remove", "n1"));
        assertEquals(68003, code("remove", "unknown"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        fireAll();
        assertEquals("other", shown().get(0).extras.getString(Notification.EXTRA_TITLE));

        assertEquals(0, code("add", "third", "n3"));
        // Clear cancels every alarm and forgets every id, so the later removes of n2 and n3 get
        // 68003.
        assertEquals(0, code("clear", ""));
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(68003, code("remove", "n2"));
        assertEquals(68003, code("remove", "n3"));
    }

    @Test
    public void aRescheduledIdReplacesItsNotificationAndIncompleteAlarmsShowNothing() throws Exception {
        code("add", "first", "n1");
        fireAll();
        code("add", "second", "n1");
        code("add", "other", "n2");
        fireAll();
        assertEquals(2, shown().size());
        // The notification that is not n2's carries the second title, so rescheduling n1 replaced
        // its notification instead of adding one.
        assertEquals("second", shown().stream().filter(n -> !n.extras.getString(Notification.EXTRA_TITLE).equals("other"))
                .findFirst().get().extras.getString(Notification.EXTRA_TITLE));

        // A timer broadcast with no body, and a repeating one with no id, must post nothing, so
        // the count stays at 2.
        Intent noBody = new Intent(activity.getPackageName() + ".TIMER_ACTION").putExtra("id", "n4").putExtra("title", "t");
        activity.sendBroadcast(noBody);
        activity.sendBroadcast(new Intent(activity.getPackageName() + ".TIMER_ACTION_REPEATING").putExtra("title", "t").putExtra("body", "b"));
        pump(100);
        assertEquals(2, shown().size());
    }

    @Test
    public void aNewManagerLeavesOneTimerReceiver() {
        // A second init must drop the earlier timer receiver, since two receivers would post two
        // notifications for one broadcast.
        CocosManager.init(activity);
        activity.sendBroadcast(new Intent(activity.getPackageName() + ".TIMER_ACTION").putExtra("title", "t").putExtra("body", "b"));
        pump(100);
        assertEquals(1, shown().size());
    }
}
