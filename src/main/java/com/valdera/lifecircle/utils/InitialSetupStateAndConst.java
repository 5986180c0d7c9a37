/*
 * Holds the name of the app's single SharedPreferences file, its keys, an intent-extra key and the
 * initial-setup state codes, plus static helpers that each open that file in private mode and
 * store one value. Every helper saves with apply(), which updates the in-memory preferences at
 * once and writes to disk in the background without reporting failure, so a read right after a
 * save already sees the new value.
 */
package com.valdera.lifecircle.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class InitialSetupStateAndConst {

    //shared prefs common
    public static final String SHARED_PREFS = "com.valdera.mySharedPrefs";

    //intent extra
    public static final String INTENT_CAME_FROM_NOTIF = "com.valdera.lifecircle.intentCameFromNotification";

    //values for initial setup
    public static final int CATEGORIES_NOT_SET = 1;
    /**
     * The setup codes run from 1 to 4. saveInitialSetupState stores whatever int it is given
     * without checking it against this range.
     */
    public static final int CURRENT_VALUES_NOT_SET = 2;
    public static final int GOALS_NOT_SET = 3;
    public static final int INITIAL_SETUP_COMPLETED = 4;

    /************** SHARED PREFERENCE KEYS and methods**************************/

    //SHARED PREFERENCE constants
    public static final String INIT_SETUP_STATE = "com.valdera.initSetupState";
    public static final String SETUP_COMPLETED = "com.valdera.sc";
    /**
     * NotificationService posts nothing until this key is true. CircleView reads
     * AUTOPROGRESS_SETTING with a default of false.
     */
    public static final String WELCOME_MESSAGE_SHOWN = "com.valdera.wms";
    public static final String AUTOPROGRESS_SETTING = "com.valdera.lifecircle.autoprogressSetting";
    public static final String NOTIF_ALARM_SET = "com.valdera.lifecircle.notifAlarmSet";


    public static void saveSetupCompleted(Context context, boolean setupCompleted) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SETUP_COMPLETED, setupCompleted);
        editor.apply();
    }


    public static void saveWelcomeMessageShown(Context context, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(WELCOME_MESSAGE_SHOWN, value);
        editor.apply();
    }


    /**
     * saveImg stores an image URI as a string under this key.
     */
    public static final String IMAGE = "com.valdera.image";

    /************Methods****************************************************************/

    //save image
    public static void saveImg(Context context, String imgUriString) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(IMAGE, imgUriString);
        editor.apply();
    }

    // Save the current initial setup state.
    public static void saveInitialSetupState(Context context, int state) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(INIT_SETUP_STATE, state);
        editor.apply();
    }
}
