/*
 * Creates the single DatabaseHelper in onCreate and serves it through the static getDB, so getDB
 * returns null until that has run. It also registers the notification channel at every start and
 * offers hideKeyboard for activities.
 */
package com.valdera.lifecircle;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.valdera.lifecircle.Database.DatabaseHelper;
import com.valdera.lifecircle.notifications.NotificationUtils;

/**
 * The application: holds the one DatabaseHelper of the process and registers the notification
 * channel at start.
 */
public class MyApp extends Application {

    private static DatabaseHelper db;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is used so the helper does not keep any activity alive.
        db = new DatabaseHelper(getApplicationContext());
        NotificationUtils.createNotificationChannel(this, NotificationManager.IMPORTANCE_DEFAULT,
                true, getString(R.string.notification_channel_description));
    }

    public static DatabaseHelper getDB() {
        return db;
    }

    /**
     * Does nothing when no view has focus, since hiding the soft keyboard needs the window token
     * of a focused view.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
