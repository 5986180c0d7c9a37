/*
 * Drives the current-values screen under Robolectric and checks that its plus and minus buttons
 * write through DatabaseHelper to the current cycle's value rows, that a row bound again shows the
 * stored value, and that the setup-done button records the flag and switches to goals. Each test
 * calls TestData.welcome first and then opens the screen through openCurrentValues. rowOf and text
 * then find rows by their category label among the list's attached children.
 */
package com.valdera.lifecircle;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valdera.lifecircle.Database.DatabaseHelper;
import com.valdera.lifecircle.Fragments.FragmentGoals;
import com.valdera.lifecircle.utils.InitialSetupStateAndConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CurrentValuesTest {

    /** Plus and minus store the row's value for the current cycle only, and stop at 10 and 0. */
    @Test
    public void plusAndMinusStoreTheCurrentCycleValueWithinZeroToTen() {
        TestData.welcome();
        DatabaseHelper db = MyApp.getDB();
        // The id is read before createNewCycleFor2weeks so the last check in this test can look at
        // Health's value in that earlier cycle.
        int firstCycle = db.getCurrentCycle().getId();
        db.createNewCycleFor2weeks();
        db.createInitValues();
        int health = db.getAllCategoryIds().get(0);
        int career = db.getAllCategoryIds().get(1);
        // Health starts at 8 and Career at 1, set through the value-row ids that
        // getValueIdAndValueByCatId returns, so a few clicks reach each end of the 0 to 10 range.
        db.updateCategoryValueForID(db.getValueIdAndValueByCatId(health).first, 8);
        db.updateCategoryValueForID(db.getValueIdAndValueByCatId(career).first, 1);
        ListView list = openCurrentValues();

        View high = rowOf(list, "Health");
        assertEquals("8", text(high, R.id.current_value));
        // Trace: 8 plus gives 9, minus gives 8, plus gives 9, plus gives 10; the last click
        // reaches the top, so plus is expected to be disabled and 10 stored.
        high.findViewById(R.id.plusButton).performClick();
        high.findViewById(R.id.minusButton).performClick();
        high.findViewById(R.id.plusButton).performClick();
        high.findViewById(R.id.plusButton).performClick();
        assertFalse(high.findViewById(R.id.plusButton).isEnabled());
        assertEquals(10, db.getValueByCatID(health));
        // A 0 here shows the clicks changed only the row of the newer cycle.
        assertEquals(0, db.getValueByCatIDAndCycle(health, firstCycle));

        View low = rowOf(list, "Career");
        // Career starts at 1, so one minus reaches 0 and disables the button.
        low.findViewById(R.id.minusButton).performClick();
        assertFalse(low.findViewById(R.id.minusButton).isEnabled());
        assertEquals(0, db.getValueByCatID(career));
        // The third category is still expected at 0, so clicks on one row must not touch another.
        assertEquals(0, db.getValueByCatID(db.getAllCategoryIds().get(2)));
    }

    /** A row bound again, as scrolling does, shows the stored value, and the next click builds on it. */
    @Test
    public void aRowBoundAgainShowsTheStoredValue() {
        TestData.welcome();
        ListView list = openCurrentValues();
        View row = rowOf(list, "Health");
        // The "3" asserted below depends on Health starting at 0 after TestData.welcome.
        for (int i = 0; i < 3; i++) {
            row.findViewById(R.id.plusButton).performClick();
        }

        // Passing the row back as convertView is what ListView does when it recycles rows on
        // scroll. The rebound row must show the stored 3, and the next plus must give 4 rather
        // than restart from an old value.
        row = list.getAdapter().getView(list.getPositionForView(row), row, list);
        assertEquals("3", text(row, R.id.current_value));
        row.findViewById(R.id.plusButton).performClick();

        assertEquals("4", text(row, R.id.current_value));
        assertEquals(4, MyApp.getDB().getValueByCatID(MyApp.getDB().getAllCategoryIds().get(0)));
    }

    /** "Setup done" stores the setup-completed flag and opens the goals screen. */
    @Test
    public void setupDoneStoresTheFlagAndOpensGoals() {
        TestData.welcome();
        ListView list = openCurrentValues();
        Activity activity = (Activity) list.getContext();

        activity.findViewById(R.id.setupDoneButton).performClick();
        // Fragment transactions are queued, so they are run before the goals fragment is looked
        // up.
        activity.getFragmentManager().executePendingTransactions();

        assertTrue(TestData.prefs().getBoolean(InitialSetupStateAndConst.SETUP_COMPLETED, false));
        // Fragments are tagged with the string form of their navigation item id.
        assertTrue(activity.getFragmentManager().findFragmentByTag("" + R.id.nav_goals) instanceof FragmentGoals);
    }

    private static ListView openCurrentValues() {
        ListView list = TestData.openScreen(R.id.nav_current_values).findViewById(R.id.catListView);
        // The list is laid out before it is returned so it has child rows; rowOf only searches
        // children.
        TestData.layOut(list);
        return list;
    }

    /**
     * Only attached children are searched, so a category scrolled out of view fails with an
     * AssertionError rather than returning null.
     */
    private static View rowOf(ViewGroup list, String category) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (category.equals(text(row, R.id.categoryText))) {
                return row;
            }
        }
        throw new AssertionError("no row for " + category);
    }

    private static String text(View row, int id) {
        // The view with that id is cast to TextView, so a different view type throws
        // ClassCastException.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
