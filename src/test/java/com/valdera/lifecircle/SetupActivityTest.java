/*
 * Tests the three-step setup activity under Robolectric. For each step it checks the title, the
 * checked radio button, the fragment and the explanation dialog shown, and how the next button and
 * back move the step stored in preferences. It also checks the snackbars that block a step and the
 * start of the main activity at the end. Each test seeds the welcome data and commits the starting
 * step before building the activity, which shows that step on start. The next helper clicks the
 * step button and flushes pending fragment transactions and main-looper work, so the assertions
 * see the resulting state.
 */
package com.valdera.lifecircle;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valdera.lifecircle.Database.Goal;
import com.valdera.lifecircle.Fragments.FragmentCategories;
import com.valdera.lifecircle.Fragments.FragmentCurrentValues;
import com.valdera.lifecircle.Fragments.FragmentGoals;
import com.valdera.lifecircle.activities.LifeWheelMainActivity;
import com.valdera.lifecircle.activities.SetupActivity;
import com.valdera.lifecircle.utils.InitialSetupStateAndConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    /** Steps 1, 2 (without "setup done"), 3; no finish without a goal, then the main screen. */
    @Test
    public void nextWalksTheThreeStepsAndFinishesOnceAGoalExists() {
        TestData.welcome();
        SetupActivity activity = startAtStep(1);
        assertStep(activity, 1, R.string.categories, R.id.radioButton, FragmentCategories.class,
                R.string.set_categories);

        next(activity);
        assertStep(activity, 2, R.string.current_values, R.id.radioButton2, FragmentCurrentValues.class,
                R.string.set_current_values);
        assertEquals(View.GONE, activity.findViewById(R.id.setupDoneButton).getVisibility());

        next(activity);
        assertStep(activity, 3, R.string.goals, R.id.radioButton3, FragmentGoals.class, R.string.set_goals);

        // The welcome data holds no goal yet, so leaving step 3 must be refused and start nothing.
        next(activity);
        assertEquals(activity.getString(R.string.at_least_1_goal_should_be_set), snackbarText(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A single goal on the first category is enough to let the setup finish.
        MyApp.getDB().createGoal(new Goal(MyApp.getDB().getAllCategoryIds().get(0), "Walk daily", 0));
        next(activity);
        assertEquals(LifeWheelMainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Finishing stores step 4, the value the other tests use for a completed setup, together
        // with the completed flag.
        assertEquals(4, TestData.prefs().getInt(InitialSetupStateAndConst.INIT_SETUP_STATE, 0));
        assertTrue(TestData.prefs().getBoolean(InitialSetupStateAndConst.SETUP_COMPLETED, false));
        assertTrue(activity.isFinishing());
    }

    /** At steps 2 and 3 with no category left, the button of their "no categories" dialog only closes it. */
    @Test
    public void stepsWithoutCategoriesOnlyCloseTheirDialog() {
        TestData.welcome();
        TestData.deleteAllCategories();
        // Each pass builds a new activity, first at step 2 and then at step 3.
        for (int step = 2; step <= 3; step++) {
            SetupActivity activity = startAtStep(step);
            // This is expected to be the dialog that the new activity showed on start.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.no_categories), shadowOf(dialog).getMessage().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The positive button must only dismiss the dialog: the activity stays and does not
            // finish.
            assertFalse(dialog.isShowing());
            assertFalse(activity.isFinishing());
        }
    }

    /** Step 1 cannot be left while no category exists. */
    @Test
    public void stepOneRefusesNextWithoutCategories() {
        TestData.welcome();
        TestData.deleteAllCategories();
        SetupActivity activity = startAtStep(1);

        next(activity);

        assertEquals(activity.getString(R.string.at_least_1_category_must_be_set), snackbarText(activity));
        // The stored step stays 1, so the refusal also leaves the preference untouched.
        assertEquals(1, TestData.prefs().getInt(InitialSetupStateAndConst.INIT_SETUP_STATE, 0));
    }

    /** Back goes one step back from steps 3 and 2 and does nothing at step 1. */
    @Test
    public void backStepsBackToStepOneAndStaysThere() {
        TestData.welcome();
        SetupActivity activity = startAtStep(3);

        activity.onBackPressed();
        assertStep(activity, 2, R.string.current_values, R.id.radioButton2, FragmentCurrentValues.class,
                R.string.set_current_values);

        activity.onBackPressed();
        assertStep(activity, 1, R.string.categories, R.id.radioButton, FragmentCategories.class,
                R.string.set_categories);

        // At step 1, back neither changes the stored step nor finishes the activity.
        activity.onBackPressed();
        assertEquals(1, TestData.prefs().getInt(InitialSetupStateAndConst.INIT_SETUP_STATE, 0));
        assertFalse(activity.isFinishing());
    }

    /**
     * The step must be committed before the activity is built, because setup() runs the lifecycle
     * through resume and the activity shows that step straight away.
     */
    private static SetupActivity startAtStep(int step) {
        TestData.prefs().edit().putInt(InitialSetupStateAndConst.INIT_SETUP_STATE, step).commit();
        return Robolectric.buildActivity(SetupActivity.class).setup().get();
    }

    private static void next(SetupActivity activity) {
        activity.findViewById(R.id.doneSetupStep).performClick();
        // Executing transactions makes the new step's fragment current at once, and idling the
        // looper runs the work the click posted.
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertStep(SetupActivity activity, int step, int title, int radio,
                                   Class<?> fragment, int explanation) {
        // Transactions are flushed first, because findFragmentById sees only executed
        // transactions.
        activity.getFragmentManager().executePendingTransactions();
        assertEquals(step, TestData.prefs().getInt(InitialSetupStateAndConst.INIT_SETUP_STATE, 0));
        assertEquals(activity.getString(title),
                ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
        assertEquals(radio, ((RadioGroup) activity.findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
        assertEquals(fragment, activity.getFragmentManager().findFragmentById(R.id.content_frame).getClass());
        // Each step is expected to open an explanation dialog that is still showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(explanation), shadowOf(dialog).getMessage().toString());
    }

    private static String snackbarText(SetupActivity activity) {
        // The snackbar's text view is found through the support design library's id in the
        // activity's view tree.
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text.getText().toString();
    }
}
