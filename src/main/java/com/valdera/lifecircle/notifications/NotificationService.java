/*
 * Decides whether the current cycle warrants a reminder and, if so, posts one notification that
 * opens the main activity. Nothing is posted until the welcome flag in the shared preferences is
 * true. The title comes from the cycle state read through MyApp.getDB(): an ended cycle always
 * notifies, while a running one notifies only on its last day or at its midpoint. The body adds
 * the count of incomplete goals.
 */
package com.valdera.lifecircle.notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.app.NotificationCompat;

import com.valdera.lifecircle.Database.Cycle;
import com.valdera.lifecircle.MyApp;
import com.valdera.lifecircle.R;
import com.valdera.lifecircle.activities.LifeWheelMainActivity;
import com.valdera.lifecircle.utils.InitialSetupStateAndConst;

//class to create notifications
public class NotificationService extends IntentService {

    public NotificationService() {
        super(NotificationService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        //do not show notifications if welcome message hasn't been shown yet.
        SharedPreferences sharedPreferences = getSharedPreferences(InitialSetupStateAndConst.SHARED_PREFS, MODE_PRIVATE);
        // An absent key reads as false, so nothing is posted before
        // InitialSetupStateAndConst.saveWelcomeMessageShown stores true.
        boolean welcomeMessageShown = sharedPreferences.getBoolean(InitialSetupStateAndConst.WELCOME_MESSAGE_SHOWN,false);

        if(!welcomeMessageShown){
            return;
        }

        //this var is used to trigger notifications only when we have to
        boolean shouldSendNotifications = false;

        // This stays empty only while shouldSendNotifications stays false, so an empty title is
        // never posted.
        String informationText="";

        //check cycle end and notify accordingly.
        Cycle currentCycle = null;
        if(!MyApp.getDB().hasCycleEnded()){
            currentCycle = MyApp.getDB().getCurrentCycle();

            if(currentCycle!=null){
                int currentCycleDaysLeft = currentCycle.getDaysLeft();

                int cycleLength = currentCycle.getCycleLengthInDays();

                //those notifications are created only for cycle length > 3
                //otherwise, it would be too many notifications for the user.

                if(cycleLength>3) {
                    // The last-day alert comes first, so the midpoint check runs only when more
                    // than one day remains.
                    if (currentCycleDaysLeft == 1) {
                        shouldSendNotifications = true;
                        informationText = getString(R.string.one_day_left_alert);
                    }
                    else{
                        // Integer division picks the midpoint: a 20-day cycle alerts with 10 days
                        // left and a 15-day cycle with 7 days left. Cycles of 4 to 13 days get
                        // only the last-day alert.
                        if(cycleLength>13 && currentCycleDaysLeft == cycleLength/2){
                            shouldSendNotifications = true;
                            informationText = getString(R.string.half_cycle_alert);
                        }
                    }
                }

            }
        }else{
            // An ended cycle notifies on every run, with no length check.
            shouldSendNotifications = true;
            informationText = getString(R.string.cycle_finished_alert);
        }

        //actual logic of triggering notification
        if(shouldSendNotifications) {

            Cursor incompleteGoals = MyApp.getDB().getAllIncompletedGoalsForCurrentCycle();
            // The cursor is needed only for its row count and is closed at once.
            int incompleteGoalsCount = incompleteGoals.getCount();
            incompleteGoals.close();

            //add info for incomplete goals
            String contentText = getString(R.string.incomplete_goals) + incompleteGoalsCount;

            //intent to launch the app/activity

            Intent notificationIntent = new Intent(this, LifeWheelMainActivity.class);
            notificationIntent.putExtra(InitialSetupStateAndConst.INTENT_CAME_FROM_NOTIF, true);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras with this intent's.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    this, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (manager != null) {

                //build the notification.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NotificationUtils.CHANNEL_ID)
                        .setSmallIcon(R.drawable.lw_for_notification)
                        .setContentTitle(informationText)
                        .setContentText(contentText);


                notificationBuilder.setContentIntent(contentIntent);
                // The fixed id 1 makes each alert replace the previous one instead of stacking.
                // The channel is the one NotificationUtils.createNotificationChannel registers on
                // Android 8.0 and later.
                manager.notify(1, notificationBuilder.build());
            }
        }

    }
}
