package com.valdera.lifecircle.notifications;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

//class to handle creation of alarm for the notifications
public class AlarmCreationIntentService extends IntentService {

    public AlarmCreationIntentService() {
        super(AlarmCreationIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        PendingIntent notificationIntent = PendingIntent.getService(
                this,
                0,
                new Intent(this, NotificationService.class),
                0);

        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);


        Calendar calendar = Calendar.getInstance();
        Calendar currentTime = Calendar.getInstance();

        //we want to trigger the alarm every day at 6 am.
        calendar.set(Calendar.HOUR_OF_DAY, 6);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        // If 6:00 today has already passed, the first trigger moves to 6:00 tomorrow, so
        // setRepeating never gets a past start time that would fire at once.
        if(calendar.compareTo(currentTime) <0){
            calendar.add(Calendar.DATE, 1);
        }

        long triggerTime = calendar.getTimeInMillis();


        //RTC does not wake the device up just to provide notifications.
        if (alarmManager != null) {
            // Request code 0 and no flags means every run reuses the same PendingIntent, so
            // calling this service again replaces the existing alarm rather than adding a second
            // one.
            alarmManager.setRepeating(AlarmManager.RTC, triggerTime, AlarmManager.INTERVAL_DAY, notificationIntent);
        }
    }
}
