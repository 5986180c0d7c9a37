/*
 * Drives the goals screen of LifeWheelMainActivity under Robolectric: adding, ticking, editing and
 * deleting goals, changing the cycle end date, starting a new cycle, copying goals from the
 * previous cycle, and the floating button. setUp runs TestData.welcome and stores INIT_SETUP_STATE
 * 4. showGoals builds the activity once per test, opens the goals fragment and keeps it in a field
 * that view, row and the other helpers read. Results are checked both on screen, by text search,
 * and in the goals table, by counting rows that match a where clause.
 */
package com.valdera.lifecircle;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdera.lifecircle.Database.Cycle;
import com.valdera.lifecircle.Database.Goal;
import com.valdera.lifecircle.Fragments.FragmentGoals;
import com.valdera.lifecircle.activities.LifeWheelMainActivity;
import com.valdera.lifecircle.utils.InitialSetupStateAndConst;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoalsTest {

    /**
     * activity is built by the first showGoals call and reused by later calls in the same test.
     */
    private LifeWheelMainActivity activity;
    /**
     * fragment is looked up again on every showGoals call, so it always points at the goals
     * fragment shown last.
     */
    private FragmentGoals fragment;

    @Before
    public void setUp() {
        TestData.welcome();
        // commit writes synchronously, so the setup state is stored before any activity is built.
        TestData.prefs().edit().putInt(InitialSetupStateAndConst.INIT_SETUP_STATE, 4).commit();
    }

    /** Adding a goal: blank text refused, else stored open under the chosen category and listed. */
    @Test
    public void addGoalToTheChosenCategory() {
        showGoals();
        ((EditText) view(R.id.goalTextToAdd)).setText("   ");
        // Text made only of spaces counts as blank, so a snackbar appears and no row is written.
        view(R.id.addGoal).performClick();
        assertSnackbar(activity.getString(R.string.goal_text_must_be_filled));
        assertEquals(0, MyApp.getDB().getGoalsCount());

        ((Spinner) view(R.id.CatNameToSelect)).setSelection(1);
        ((EditText) view(R.id.goalTextToAdd)).setText(" Run 5 km ");
        // The query below matches 'Run 5 km' exactly, so the surrounding spaces must be trimmed
        // before storing. Spinner position 1 must match getAllCategoryIds().get(1).
        view(R.id.addGoal).performClick();

        int category = MyApp.getDB().getAllCategoryIds().get(1);
        // One count checks the text, the open state, the category, and that the goal went into the
        // current cycle.
        assertEquals(1, goals("goal_text = 'Run 5 km' AND is_completed = 0 AND category_id = " + category
                + " AND cycle_id = " + MyApp.getDB().getCurrentCycle().getId()));
        assertNotNull(row("Run 5 km"));
    }

    /** A listed goal is ticked, edited (blank text refused) and deleted in the database. */
    @Test
    public void tickEditAndDeleteAGoal() {
        MyApp.getDB().createGoal(new Goal(MyApp.getDB().getAllCategoryIds().get(0), "Read a book", 0));
        showGoals();

        // Clicking the checkbox must store is_completed = 1 at once, with no separate save.
        row("Read a book").findViewById(R.id.doneCbx).performClick();
        assertEquals(1, goals("goal_text = 'Read a book' AND is_completed = 1"));

        // A single space is refused like an empty text, and the old text stays.
        edit("Read a book", " ");
        assertSnackbar(activity.getString(R.string.goal_text_must_be_filled));
        assertEquals(1, goals("goal_text = 'Read a book'"));

        edit("Read a book", "Read two books");
        // Changing the text keeps the completed flag, both in the table and on the checkbox of the
        // rebuilt row.
        assertEquals(1, goals("goal_text = 'Read two books' AND is_completed = 1"));
        assertTrue(((CheckBox) row("Read two books").findViewById(R.id.doneCbx)).isChecked());

        row("Read two books").findViewById(R.id.deleteGoalBtn).performClick();
        assertSnackbar(activity.getString(R.string.goal_was_deleted));
        // The where clause "1" matches every row, so the table must be empty.
        assertEquals(0, goals("1"));
        assertNull(row("Read two books"));
    }

    /** Cycle end date: today refused; tomorrow saved, shown, and an ended cycle gets the adding area back. */
    @Test
    public void cycleEndDateMustBeFromTomorrow() {
        // The cycle ran from 15 days ago to yesterday, so it has ended. The screen must show the
        // new-cycle button and hide the adding area.
        TestData.currentCycleFrom(-15, -1);
        showGoals();
        assertEquals(View.VISIBLE, view(R.id.createNewCycleButton).getVisibility());
        assertEquals(View.GONE, view(R.id.addingAreaPlusDividers).getVisibility());

        // Today as end date is refused with a snackbar, and the stored end stays at yesterday.
        pick(0);
        assertSnackbar(activity.getString(R.string.date_should_be_grater_than_current));
        assertEquals(TestData.day(-1), MyApp.getDB().getCurrentCycle().getEndDate());

        // Tomorrow is accepted, and the label shows start and end joined by " - ".
        pick(1);
        assertEquals(TestData.day(1), MyApp.getDB().getCurrentCycle().getEndDate());
        assertEquals(TestData.day(-15) + " - " + TestData.day(1),
                ((TextView) view(R.id.cycleTimeTV)).getText().toString());
        // With the end date in the future the cycle runs again, so the new-cycle button hides and
        // the adding area returns.
        assertEquals(View.GONE, view(R.id.createNewCycleButton).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.addingAreaPlusDividers).getVisibility());
    }

    /** "New cycle" makes a 14-day cycle with 0 values, opens current values; no more cycles until those are done. */
    @Test
    public void newCycleButtonStartsAFreshCycle() {
        TestData.currentCycleFrom(-15, -1);
        int endedId = MyApp.getDB().getCurrentCycle().getId();
        showGoals();
        view(R.id.createNewCycleButton).performClick();
        // The click swaps to the current-values fragment; pending transactions are run so the new
        // fragment can be found.
        activity.getFragmentManager().executePendingTransactions();

        Cycle cycle = MyApp.getDB().getCurrentCycle();
        assertNotEquals(endedId, cycle.getId());
        // Cycle.toString is expected to give "start - end", here today to fourteen days later.
        assertEquals(TestData.day(0) + " - " + TestData.day(14), cycle.toString());
        // Each category must get exactly one value row at 0 for the new cycle, so the count equals
        // getCategoriesCount.
        assertEquals(MyApp.getDB().getCategoriesCount(),
                count("category_values", "current_value = 0 AND cycle_id = " + cycle.getId()));
        assertNotNull(activity.getFragmentManager().findFragmentByTag("" + R.id.nav_current_values));

        showGoals();
        assertEquals(View.VISIBLE, view(R.id.createNewCycleButton).getVisibility());
        // A second click while the new cycle's values are still unset must not create another
        // cycle; it only reopens current values.
        view(R.id.createNewCycleButton).performClick();
        activity.getFragmentManager().executePendingTransactions();
        assertEquals(cycle.getId(), MyApp.getDB().getCurrentCycle().getId());
        assertNotNull(activity.getFragmentManager().findFragmentByTag("" + R.id.nav_current_values));
    }

    /** "Copy goals", not offered in cycle 1, copies the last cycle's open or all goals as open and tells how many. */
    @Test
    public void copyGoalsFromThePreviousCycle() {
        int category = MyApp.getDB().getAllCategoryIds().get(0);
        MyApp.getDB().createGoal(new Goal(category, "Done before", 1));
        MyApp.getDB().createGoal(new Goal(category, "Still open", 0));
        showGoals();
        // Only one cycle exists, so the copy item is hidden.
        assertFalse(copyItemShown());

        MyApp.getDB().createNewCycleFor2weeks();
        // The new cycle gets its initial values, and the two goals above now belong to the
        // previous cycle.
        MyApp.getDB().createInitValues();
        int current = MyApp.getDB().getCurrentCycle().getId();
        showGoals();
        assertTrue(copyItemShown());

        // Without "all" only open goals are copied: 'Still open' is copied, and the snackbar
        // reports 1 through the copy_goals_result format.
        copyGoals(false);
        assertSnackbar(String.format(activity.getString(R.string.copy_goals_result), 1));
        assertEquals(1, goals("cycle_id = " + current));
        assertEquals(1, goals("cycle_id = " + current + " AND goal_text = 'Still open' AND is_completed = 0"));
        assertNotNull(row("Still open"));

        // The current cycle's goals are deleted directly so the second copy starts empty and its
        // count is not mixed with the first copy's.
        MyApp.getDB().getWritableDatabase().delete("goals", "cycle_id = " + current, null);
        // With "all" both goals are copied, and both come out open, 'Done before' included.
        copyGoals(true);
        assertSnackbar(String.format(activity.getString(R.string.copy_goals_result), 2));
        assertEquals(2, goals("cycle_id = " + current + " AND is_completed = 0"));
        assertNotNull(row("Done before"));
    }

    /** Without categories "Copy goals" still runs and reports that nothing was copied. */
    @Test
    public void copyWithoutCategoriesCopiesNothing() {
        // A second cycle exists, so copying is offered; with no categories left the result is
        // still reported, with a count of 0.
        MyApp.getDB().createNewCycleFor2weeks();
        TestData.deleteAllCategories();
        showGoals();
        copyGoals(false);
        assertSnackbar(String.format(activity.getString(R.string.copy_goals_result), 0));
    }

    /** With goals in a running cycle the fab replaces the adding area, and tapping it opens the area. */
    @Test
    public void fabOpensTheAddingArea() {
        // One goal in a running cycle makes the screen show the fab instead of the adding area.
        MyApp.getDB().createGoal(new Goal(MyApp.getDB().getAllCategoryIds().get(0), "Walk", 0));
        showGoals();
        View fab = view(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertEquals(View.GONE, view(R.id.addingAreaPlusDividers).getVisibility());
        assertEquals(View.GONE, view(R.id.createNewCycleButton).getVisibility());

        fab.performClick();
        // Advances the paused main looper by two seconds so delayed work posted by the click runs
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, view(R.id.addingAreaPlusDividers).getVisibility());
        // Not VISIBLE accepts both GONE and INVISIBLE.
        assertNotEquals(View.VISIBLE, fab.getVisibility());
    }

    private void showGoals() {
        if (activity == null) {
            // setup runs the activity through create, start, resume and visible.
            activity = Robolectric.buildActivity(LifeWheelMainActivity.class).setup().get();
        }
        activity.displayView(R.id.nav_goals);
        activity.getFragmentManager().executePendingTransactions();
        // Idling the main looper runs work posted while the fragment was attached, before the
        // fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (FragmentGoals) activity.getFragmentManager().findFragmentByTag("" + R.id.nav_goals);
    }

    private View view(int id) {
        // The search stays inside the fragment's own view, so ids from other parts of the window
        // are not found.
        return fragment.getView().findViewById(id);
    }

    private View row(String goalText) {
        View text = find(view(R.id.elvCat), goalText);
        // A goal row is taken to be the parent of the view that shows the goal text; null means no
        // such text is shown, which the tests use to check a deletion.
        return text == null ? null : (View) text.getParent();
    }

    private void edit(String goalText, String newText) {
        View row = row(goalText);
        row.findViewById(R.id.goalTextView).performClick();
        // The click on the text opens editing; the 200 ms idle lets work it posted run before the
        // edit field is filled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ((EditText) row.findViewById(R.id.goalsEditText)).setText(newText);
        row.findViewById(R.id.saveGoalBtn).performClick();
    }

    private void pick(int dayOffset) {
        view(R.id.startDateChangeButton).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // Calendar.add rolls over months and years, so an offset of 1 on the last day of a month
        // gives the first of the next month.
        day.add(Calendar.DAY_OF_MONTH, dayOffset);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The positive button confirms the picked date; the idle below lets the result and any
        // snackbar appear.
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean copyItemShown() {
        // A PopupMenu with no anchor only supplies an empty Menu. The fragment's create and
        // prepare callbacks fill it, so the visibility reflects the fragment's own rules, not the
        // activity's toolbar.
        Menu menu = new PopupMenu(activity, null).getMenu();
        fragment.onCreateOptionsMenu(menu, activity.getMenuInflater());
        fragment.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.action_copy).isVisible();
    }

    private void copyGoals(boolean all) {
        // clickMenuItem must return true, so a copy item the activity does not handle fails here
        // rather than at the dialog lookup.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_copy));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The all button is clicked only for a full copy; otherwise the dialog's default choice
        // stays before confirming.
        if (all) {
            dialog.findViewById(R.id.dialog_copy_goals_all_button).performClick();
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void assertSnackbar(String text) {
        // The text is also the failure message. The search runs over the whole decor view, so a
        // snackbar outside the fragment is found.
        assertNotNull(text, find(activity.getWindow().getDecorView(), text));
    }

    private static View find(View root, String text) {
        // Idles first so pending posts, such as a snackbar being shown, take effect before the
        // search.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text views whose text contains the search text, ignoring
        // case; only the first match is returned.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    private static long count(String table, String where) {
        // where is raw SQL placed into a SELECT COUNT(*) on the table.
        return DatabaseUtils.queryNumEntries(MyApp.getDB().getReadableDatabase(), table, where);
    }

    private static long goals(String where) {
        return count("goals", where);
    }
}
