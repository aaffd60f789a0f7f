/*
 * Drives AndroidNotificator's static methods against Robolectric's alarm and notification
 * managers. ShowNotification is expected to set an RTC_WAKEUP alarm a given number of seconds
 * ahead that repeats daily, weekly or not at all, and firing that alarm must post a notification
 * under the given id. The posting tests fire the alarm and idle the main looper before they read
 * the notification manager.
 */
package com.alnotor.common.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.alnotor.customunityactivity.CustomUnityActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AndroidNotificatorTest {

    private CustomUnityActivity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void startUnityActivity() {
        activity = Robolectric.buildActivity(CustomUnityActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void assertNextAlarm(long delayMillis, long interval) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The trigger time may differ from now plus the delay by up to 3000 ms, because the alarm
        // was set a moment before this check.
        assertEquals(System.currentTimeMillis() + delayMillis, alarm.getTriggerAtMs(), 3000);
        assertEquals(interval, alarm.getIntervalMs());
    }

    private void fireNextAlarm() throws Exception {
        // Sends the alarm's PendingIntent, then idles the main looper so that work posted there
        // runs before the test looks.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void schedulesOnceDailyOrWeeklyAndRefusesANegativeDelay() {
        // The delay is in seconds, so 60 becomes a trigger 60000 ms ahead. With (false, false) the
        // alarm does not repeat, (true, true) repeats it every INTERVAL_DAY and (false, true)
        // every seven days.
        AndroidNotificator.ShowNotification(1, "t", "c", 60, false, false);
        assertNextAlarm(60000, 0);
        AndroidNotificator.ShowNotification(2, "t", "c", 120, true, true);
        assertNextAlarm(120000, AlarmManager.INTERVAL_DAY);
        AndroidNotificator.ShowNotification(3, "t", "c", 0, false, true);
        assertNextAlarm(0, AlarmManager.INTERVAL_DAY * 7);

        // A negative delay throws and must leave no alarm behind; peek finds none because
        // getNextScheduledAlarm removed each alarm it returned above.
        assertThrows(IllegalArgumentException.class,
                () -> AndroidNotificator.ShowNotification(4, "t", "c", -1, false, false));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void firedAlarmPostsTheNotification() throws Exception {
        AndroidNotificator.ShowNotification(7, "Piano time", "Your daily lesson", 0, false, false);
        fireNextAlarm();

        Notification notification = notifications.getNotification(7);
        assertNotNull(notification);
        assertEquals("Piano time", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your daily lesson", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification uses channel "222" and the app_icon mipmap as its small icon, and
        // tapping it opens UnityPlayerProxyActivity.
        assertEquals("222", notification.getChannelId());
        assertEquals(activity.getResources().getIdentifier("app_icon", "mipmap", activity.getPackageName()),
                notification.getSmallIcon().getResId());
        assertEquals("com.unity3d.player.UnityPlayerProxyActivity",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void clearRemovesOneNotificationAndClearAllTheRest() throws Exception {
        AndroidNotificator.ShowNotification(11, "a", "first", 0, false, false);
        fireNextAlarm();
        AndroidNotificator.ShowNotification(12, "b", "second", 0, false, false);
        fireNextAlarm();
        assertEquals(2, notifications.size());

        // Clearing one id must leave the other posted, and ClearAllNotification then removes the
        // rest.
        AndroidNotificator.ClearNotification(11);
        assertNull(notifications.getNotification(11));
        assertNotNull(notifications.getNotification(12));

        AndroidNotificator.ClearAllNotification();
        assertEquals(0, notifications.size());
    }
}
