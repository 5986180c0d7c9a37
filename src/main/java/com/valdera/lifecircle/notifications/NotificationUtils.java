package com.valdera.lifecircle.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.valdera.lifecircle.Database.Cycle;
import com.valdera.lifecircle.MyApp;
import com.valdera.lifecircle.R;
import com.valdera.lifecircle.activities.LifeWheelMainActivity;
import com.valdera.lifecircle.utils.InitialSetupStateAndConst;

/**
 * Helpers for posting notifications; the static-only API is backed by a private constructor.
 */
public class NotificationUtils {

    /**
     * On API 26+, notifications built for this channel id need the channel registered first via
     * createNotificationChannel.
     */
    public static final String CHANNEL_ID = "com.valdera.lifecircle.notifications";

    /**
     * Creates the NotificationChannel, but only on API 26+ because
     * the NotificationChannel class is new and not in the support library
     */
    public static void createNotificationChannel(Context context, int importance, boolean showBadge, String description) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = context.getString(R.string.app_name);
            // Creating a channel that already exists with this id does not duplicate it, so this
            // can run on every start.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.setShowBadge(showBadge);
            // Register the channel with the system
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Posts the same notification as NotificationService right away, without the welcome-message
     * check. When no real alert applies, the title falls back to "test" so something always shows.
     */
    public static void testNotification(@NonNull Context context) {
        String informationText;

        // Check cycle end and notify accordingly.
        Cycle  currentCycle;
        if (MyApp.getDB().hasCycleEnded()) {
            informationText = context.getString(R.string.cycle_finished_alert);
        } else {
            currentCycle = MyApp.getDB().getCurrentCycle();
            if (currentCycle != null) {
                int currentCycleDaysLeft = currentCycle.getDaysLeft();

                int cycleLength = currentCycle.getCycleLengthInDays();

                // The following notifications are created only for cycle length > 3
                // Otherwise, it would be too many notifications for the user.
                if (cycleLength > 3) {
                    if (currentCycleDaysLeft == 1) {
                        informationText = context.getString(R.string.one_day_left_alert);
                    } else if (cycleLength > 13 && currentCycleDaysLeft == cycleLength / 2) {
                        informationText = context.getString(R.string.half_cycle_alert);
                    } else {
                        informationText = "test";// Temporary test implementation.
                    }
                } else {
                    informationText = "test";// Temporary test implementation.
                }
            } else {
                informationText = "test";// Temporary test implementation.
            }
        }
        Cursor incompleteGoals = MyApp.getDB().getAllIncompletedGoalsForCurrentCycle();
        int incompleteGoalsCount = incompleteGoals.getCount();
        incompleteGoals.close();

        //add info for incomplete goals
        String contentText = context.getString(R.string.incomplete_goals) + incompleteGoalsCount;

        //intent to launch the app/activity

        Intent notificationIntent = new Intent(context, LifeWheelMainActivity.class);
        notificationIntent.putExtra(InitialSetupStateAndConst.INTENT_CAME_FROM_NOTIF, true);

        PendingIntent contentIntent = PendingIntent.getActivity(
                context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (manager != null) {

            //build the notification.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.lw_for_notification)
                    .setContentTitle(informationText)
                    .setContentText(contentText);


            notificationBuilder.setContentIntent(contentIntent);
            // Shares id 1 with NotificationService, so a test notification and a real one replace
            // each other.
            manager.notify(1, notificationBuilder.build());
        }
    }

    /**
     * Private constructor to prevent instantiation from outside.
     */
    private NotificationUtils() {
    }
}
