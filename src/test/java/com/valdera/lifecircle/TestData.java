package com.valdera.lifecircle;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.valdera.lifecircle.Database.Cycle;
import com.valdera.lifecircle.activities.LifeWheelMainActivity;
import com.valdera.lifecircle.utils.DateUtils;
import com.valdera.lifecircle.utils.InitialSetupStateAndConst;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.robolectric.Shadows.shadowOf;

/**
 * Data that the tests make: dates relative to today, the app's preferences, stored cycles.
 */
public final class TestData {

    private TestData() {
    }

    /** Today plus the given number of days, as the app stores dates. */
    public static String day(int offset) {
        // add() rolls over months and years, so day(14) on 20 January gives 3 February. It uses
        // the default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        // Uses the app's own DATE_FORMAT, so these strings can be compared with stored dates.
        return DateUtils.DATE_FORMAT.format(calendar.getTime());
    }

    public static SharedPreferences prefs() {
        // Uses the app's own preferences file, so tests read and write the settings the activities
        // use.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(InitialSetupStateAndConst.SHARED_PREFS, Context.MODE_PRIVATE);
    }

    /** The state the welcome button leaves: a current 14-day cycle, the default categories at 0. */
    public static void welcome() {
        // Cycle and categories are made first. WelcomeActivityTest expects one value per category
        // in the current cycle.
        MyApp.getDB().createNewCycleFor2weeks();
        MyApp.getDB().populateCategoryTable();
        MyApp.getDB().createInitValues();
        InitialSetupStateAndConst.saveWelcomeMessageShown(RuntimeEnvironment.getApplication(), true);
    }

    public static void deleteAllCategories() {
        for (int id : MyApp.getDB().getAllCategoryIds()) {
            MyApp.getDB().deleteCategoryAndRelatedData(id);
        }
    }

    /** Makes the current cycle run between the given days relative to today. */
    public static void currentCycleFrom(int startOffset, int endOffset) {
        Cycle cycle = MyApp.getDB().getCurrentCycle();
        // Both offsets count from today. (-28, -14) puts the whole cycle in the past.
        cycle.setStartDate(day(startOffset));
        cycle.setEndDate(day(endOffset));
        MyApp.getDB().updateCycle(cycle);
    }

    /** The main screen, with setup done, showing the given drawer screen. */
    public static LifeWheelMainActivity openScreen(int navId) {
        // Step 4 skips setup, so the main activity opens directly.
        prefs().edit().putInt(InitialSetupStateAndConst.INIT_SETUP_STATE, 4).commit();
        LifeWheelMainActivity activity = Robolectric.buildActivity(LifeWheelMainActivity.class).setup().get();
        activity.displayView(navId);
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Lays a list out tall enough that each of its rows exists as a child view. */
    public static void layOut(View list) {
        // EXACTLY fixes the list at 720x4000 px. Rows that do not fit in 4000 px still get no
        // child view.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
    }
}
