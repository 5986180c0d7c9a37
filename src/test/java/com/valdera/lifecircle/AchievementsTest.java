/*
 * Robolectric tests of the achievements screen, starting from the data TestData.welcome sets up.
 * The first test spreads completed goals over two cycles and two categories, adds an incomplete
 * one, and checks the texts of the laid-out rows in order. The second test has only an incomplete
 * goal and checks that the list hides and the empty view shows.
 */
package com.valdera.lifecircle;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.valdera.lifecircle.Database.DatabaseHelper;
import com.valdera.lifecircle.Database.Goal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {

    /** Completed goals, of earlier cycles too, are listed under their category rated "Name (v/10)". */
    @Test
    public void completedGoalsAreListedUnderTheirRatedCategory() {
        TestData.welcome();
        DatabaseHelper db = MyApp.getDB();
        // The first two category ids are used as Health and Career, matching the names in the
        // expected rows.
        int health = db.getAllCategoryIds().get(0);
        int career = db.getAllCategoryIds().get(1);
        db.createGoal(new Goal(health, "Run 5 km", 1));
        // "Run 5 km" stays in the first cycle, so finding it in the list shows completed goals of
        // earlier cycles are included.
        db.createNewCycleFor2weeks();
        db.createInitValues();
        // Health is set to 7 in the new cycle; Career and Finances are expected at 0/10 since they
        // are not changed after createInitValues.
        db.updateCategoryValueForID(db.getValueIdAndValueByCatId(health).first, 7);
        db.createGoal(new Goal(health, "Sleep 8 hours", 1));
        db.createGoal(new Goal(health, "Quit sugar", 0));
        db.createGoal(new Goal(career, "Ask for a raise", 1));

        List<String> rows = rowTexts(openAchievements());

        // Only the first six rows are checked: Finances is listed with no goals, and rows after it
        // are not compared.
        assertEquals(Arrays.asList("Health (7/10)", "Run 5 km", "Sleep 8 hours", "Career (0/10)",
                "Ask for a raise", "Finances (0/10)"), rows.subList(0, 6));
        // An incomplete goal never appears as a row.
        assertFalse(rows.contains("Quit sugar"));
    }

    /** With categories but no completed goal the empty view replaces the list. */
    @Test
    public void withoutCompletedGoalsTheEmptyViewIsShown() {
        TestData.welcome();
        MyApp.getDB().createGoal(new Goal(MyApp.getDB().getAllCategoryIds().get(0), "Quit sugar", 0));

        ExpandableListView list = openAchievements();

        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, list.getRootView().findViewById(R.id.emptyList).getVisibility());
    }

    private static ExpandableListView openAchievements() {
        return TestData.openScreen(R.id.nav_achievements).findViewById(R.id.elvCat);
    }

    private static List<String> rowTexts(ExpandableListView list) {
        // Only rows the list has laid out as children are read, and each is cast to TextView, so
        // every group and child row must be a TextView.
        TestData.layOut(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }
}
