/*
 * Tests the welcome activity under Robolectric. Its button must seed a 14-day cycle starting
 * today, the default categories and a value of 0 for each, mark the welcome as shown, store setup
 * step 1 and open the setup activity. Later launches, with the welcome already shown, must go
 * straight to setup or to the main screen depending on the stored step, and the welcome activity
 * must finish itself.
 */
package com.valdera.lifecircle;

import com.valdera.lifecircle.Database.Cycle;
import com.valdera.lifecircle.Database.DatabaseHelper;
import com.valdera.lifecircle.activities.LifeWheelMainActivity;
import com.valdera.lifecircle.activities.SetupActivity;
import com.valdera.lifecircle.activities.WelcomeActivity;
import com.valdera.lifecircle.utils.InitialSetupStateAndConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void welcomeButtonSeedsCycleCategoriesAndValuesThenOpensSetup() {
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        activity.findViewById(R.id.button_welcome).performClick();

        DatabaseHelper db = MyApp.getDB();
        Cycle cycle = db.getCurrentCycle();
        // Dates are compared as strings built by TestData.day, so both sides use the app's own
        // date format.
        assertEquals(TestData.day(0), cycle.getStartDate());
        assertEquals(TestData.day(14), cycle.getEndDate());
        assertEquals(14, cycle.getCycleLengthInDays());
        int categories = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.default_categories).length;
        assertEquals(categories, db.getCategoriesCount());
        // There must be one value per category in the current cycle.
        assertEquals(categories, db.getAllValuesForCurrentCycle().size());
        assertEquals(0, db.getValueByCatID(db.getAllCategoryIds().get(0)));

        assertEquals(SetupActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(TestData.prefs().getBoolean(InitialSetupStateAndConst.WELCOME_MESSAGE_SHOWN, false));
        assertEquals(1, TestData.prefs().getInt(InitialSetupStateAndConst.INIT_SETUP_STATE, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterLaunchesRouteByTheStoredStep() {
        // With the welcome already shown, step 2 must send the launch to setup, and step 4 must
        // send it to the main screen.
        TestData.prefs().edit().putBoolean(InitialSetupStateAndConst.WELCOME_MESSAGE_SHOWN, true)
                .putInt(InitialSetupStateAndConst.INIT_SETUP_STATE, 2).commit();
        assertEquals(SetupActivity.class.getName(), nextActivityOfLaunch());

        TestData.prefs().edit().putInt(InitialSetupStateAndConst.INIT_SETUP_STATE, 4).commit();
        assertEquals(LifeWheelMainActivity.class.getName(), nextActivityOfLaunch());
    }

    private static String nextActivityOfLaunch() {
        // setupActivity runs a full launch. The welcome activity must finish at once, and its
        // started intent names the screen it chose.
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
