/*
 * Checks the daily notification chain. Starting LifeWheelMainActivity starts
 * AlarmCreationIntentService, which schedules a repeating alarm for NotificationService.
 * NotificationService decides from the current cycle's dates and open goals whether to post. The
 * tests run the IntentServices directly and read posted notifications from the shadow
 * NotificationManager. setUp keeps the application and the notification manager in fields for the
 * helpers.
 */
package com.valdera.lifecircle;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.valdera.lifecircle.Database.Goal;
import com.valdera.lifecircle.Fragments.FragmentGoals;
import com.valdera.lifecircle.activities.LifeWheelMainActivity;
import com.valdera.lifecircle.notifications.AlarmCreationIntentService;
import com.valdera.lifecircle.notifications.NotificationService;
import com.valdera.lifecircle.notifications.NotificationUtils;
import com.valdera.lifecircle.utils.InitialSetupStateAndConst;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private Application app;
    private NotificationManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestData.welcome();
    }

    /** The first main-screen start schedules the daily 6:00 alarm for NotificationService, a second start does not. */
    @Test
    public void firstMainStartSchedulesDailyAlarmOnce() {
        TestData.prefs().edit().putInt(InitialSetupStateAndConst.INIT_SETUP_STATE, 4).commit();
        Robolectric.buildActivity(LifeWheelMainActivity.class).setup();
        // The service is only recorded as started, not run; getNextStartedService also removes it
        // from the shadow's queue.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmCreationIntentService.class.getName(), started.getComponent().getClassName());

        // Taken before the service runs, so the trigger time can be bounded from below.
        long before = System.currentTimeMillis();
        runService(AlarmCreationIntentService.class, started);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm repeats daily, and its first trigger falls at hour 6 local time, between now
        // and one day plus one hour later.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertTrue(alarm.getTriggerAtMs() >= before);
        assertTrue(alarm.getTriggerAtMs() < before + AlarmManager.INTERVAL_DAY + AlarmManager.INTERVAL_HOUR);
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(6, trigger.get(Calendar.HOUR_OF_DAY));
        // The alarm's PendingIntent must target NotificationService.
        assertEquals(NotificationService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        Robolectric.buildActivity(LifeWheelMainActivity.class).setup();
        // The earlier start was already taken off the queue, so null means the second start
        // started no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** An ended cycle posts the finish alert with the open goals of the current cycle; tapping it opens the goals. */
    @Test
    public void endedCycleNotifiesOpenGoalsAndOpensGoals() {
        int category = MyApp.getDB().getAllCategoryIds().get(0);
        MyApp.getDB().createGoal(new Goal(category, "old", 0));
        MyApp.getDB().createNewCycleFor2weeks();
        MyApp.getDB().createGoal(new Goal(category, "open 1", 0));
        MyApp.getDB().createGoal(new Goal(category, "open 2", 0));
        MyApp.getDB().createGoal(new Goal(category, "done", 1));
        // 'old' is in the first cycle; the current cycle, moved to end yesterday, holds two open
        // goals and one done goal, so the text must count 2.
        TestData.currentCycleFrom(-14, -1);

        Notification notification = postedByService();
        // The channel must exist after the service posts, and the notification must use it.
        assertNotNull(manager.getNotificationChannel(NotificationUtils.CHANNEL_ID));
        assertEquals(NotificationUtils.CHANNEL_ID, notification.getChannelId());
        assertEquals(app.getString(R.string.cycle_finished_alert), title(notification));
        assertEquals("Open goals: 2", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The tap intent, read from the PendingIntent, is started as a real activity to show that
        // it opens the goals screen.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LifeWheelMainActivity.class.getName(), tap.getComponent().getClassName());
        LifeWheelMainActivity activity = Robolectric.buildActivity(LifeWheelMainActivity.class, tap).setup().get();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentGoals);
    }

    /** Day rules of the daily alarm: one day left, half of a 14-day cycle, none on other days, short cycles or before the welcome. */
    @Test
    public void runningCycleNotifiesOnlyOnItsAlertDays() {
        // Worked day cases: days -13 to +1 is a 14-day cycle with one day left; -7 to +7 is its
        // half; -5 to +9 matches no rule.
        TestData.currentCycleFrom(-13, 1);
        assertEquals(app.getString(R.string.one_day_left_alert), title(postedByService()));
        TestData.currentCycleFrom(-7, 7);
        assertEquals(app.getString(R.string.half_cycle_alert), title(postedByService()));
        TestData.currentCycleFrom(-5, 9);
        assertNull(postedByService());
        // From -2 to +1 one day is also left, but the cycle is short, so nothing is posted.
        TestData.currentCycleFrom(-2, 1);
        assertNull(postedByService());

        // An ended cycle would post, but with the welcome-shown flag false nothing is posted.
        TestData.currentCycleFrom(-14, -1);
        InitialSetupStateAndConst.saveWelcomeMessageShown(app, false);
        assertNull(postedByService());
    }

    /** The settings test notification posts at once, without the welcome check and with a fallback title. */
    @Test
    public void testNotificationPostsAtOnce() {
        // Neither the cycle day nor the missing welcome flag keeps the test notification from
        // being posted, and its title is "test".
        TestData.currentCycleFrom(-5, 9);
        InitialSetupStateAndConst.saveWelcomeMessageShown(app, false);
        NotificationUtils.testNotification(app);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("test", title(posted.get(0)));
    }

    private Notification postedByService() {
        // Clears earlier posts so the first entry is from this run.
        manager.cancelAll();
        runService(NotificationService.class, new Intent(app, NotificationService.class));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        return posted.isEmpty() ? null : posted.get(0);
    }

    private static void runService(Class<? extends IntentService> type, Intent intent) {
        // Creates the service and calls startCommand with flags 0 and start id 1. The callers read
        // results right after this call, so the service's work must be finished by then.
        Robolectric.buildIntentService(type, intent).create().startCommand(0, 1);
    }

    private static String title(Notification notification) {
        // Fails with NullPointerException if the notification has no title extra.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }
}
