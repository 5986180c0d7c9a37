/*
 * Tests DatabaseHelper directly: the upgrade of a hand-built version 2 database, goal counts by
 * category and cycle, when a cycle has ended, copying goals from the previous cycle, and the
 * category average. Most tests start from TestData.welcome and use the helper from MyApp.getDB.
 * The upgrade test writes the old file first, so the helper that MyApp.getDB opens afterwards
 * finds version 2 and runs its upgrade on that file.
 */
package com.valdera.lifecircle;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.valdera.lifecircle.Database.DatabaseHelper;
import com.valdera.lifecircle.Database.Goal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /** A version 2 database gains color_code, palette colours in reverse index order, and keeps its rows. */
    @Test
    public void upgradeFromVersion2ColoursCategoriesAndKeepsRows() {
        Application app = RuntimeEnvironment.getApplication();
        File file = app.getDatabasePath("com.valdera.LifeCircleDatabase");
        // openOrCreateDatabase does not create missing directories, so the databases folder is
        // made first.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The version 2 categories table has no color_code column; the upgrade must add it and
        // fill it in for the existing rows.
        old.execSQL("CREATE TABLE categories(_id INTEGER PRIMARY KEY AUTOINCREMENT, category_name TEXT)");
        old.execSQL("CREATE TABLE category_values(_id INTEGER PRIMARY KEY AUTOINCREMENT, category_id INTEGER, current_value INTEGER, cycle_id INTEGER)");
        old.execSQL("CREATE TABLE cycles(_id INTEGER PRIMARY KEY AUTOINCREMENT, start_date TEXT, end_date TEXT, is_current INTEGER)");
        old.execSQL("CREATE TABLE goals(_id INTEGER PRIMARY KEY AUTOINCREMENT, cycle_id INTEGER, category_id INTEGER, goal_text TEXT, is_completed INTEGER)");
        // Inserted in this order, AUTOINCREMENT gives Work, Home and Fun the ids 1, 2 and 3, which
        // the checks below use.
        old.execSQL("INSERT INTO categories(category_name) VALUES ('Work'), ('Home'), ('Fun')");
        // The single cycle runs from three days ago to eleven days ahead and is flagged current,
        // so it gets id 1 and getCurrentCycle must return it.
        old.execSQL("INSERT INTO cycles(start_date, end_date, is_current) VALUES ('" + TestData.day(-3) + "', '" + TestData.day(11) + "', 1)");
        // A value of 7 and one open goal, both for Home in cycle 1, show that rows survive the
        // upgrade.
        old.execSQL("INSERT INTO category_values(category_id, current_value, cycle_id) VALUES (2, 7, 1)");
        old.execSQL("INSERT INTO goals(cycle_id, category_id, goal_text, is_completed) VALUES (1, 2, 'Paint', 0)");
        // setVersion writes SQLite's user_version, which SQLiteOpenHelper compares with its own
        // version to decide whether onUpgrade runs.
        old.setVersion(2);
        old.close();

        DatabaseHelper db = MyApp.getDB();
        // Reverse index order means id 1 gets red, id 2 yellow and id 3 magenta.
        assertEquals(app.getString(R.color.red), db.getCategoryColor(1));
        assertEquals(app.getString(R.color.yellow), db.getCategoryColor(2));
        assertEquals(app.getString(R.color.magenta), db.getCategoryColor(3));
        assertEquals("Home", db.getCatNameForID(2));
        assertEquals(TestData.day(11), db.getCurrentCycle().getEndDate());
        assertEquals(7, db.getValueByCatID(2));
        // true limits the count to the current cycle; 'Paint' sits in cycle 1, which is current,
        // so the result is 1.
        assertEquals(1, db.getAllGoalCountForCatId(2, true));
    }

    /** Goal counts filter by category or all (-1), and by the current cycle or all cycles. */
    @Test
    public void goalCountsFollowCategoryAndCycle() {
        TestData.welcome();
        DatabaseHelper db = MyApp.getDB();
        int first = db.getAllCategoryIds().get(0);
        int second = db.getAllCategoryIds().get(1);
        // Goals a and b go into the first cycle. After createNewCycleFor2weeks, c to f go into the
        // new current cycle. b, c and e are completed.
        db.createGoal(new Goal(first, "a", 0));
        db.createGoal(new Goal(first, "b", 1));
        db.createNewCycleFor2weeks();
        db.createGoal(new Goal(first, "c", 1));
        db.createGoal(new Goal(second, "d", 0));
        db.createGoal(new Goal(second, "e", 1));
        db.createGoal(new Goal(second, "f", 0));

        // Worked counts: first category, current cycle: c = 1; all cycles: a, b, c = 3. Category
        // -1 means every category: current d, e, f, c = 4; all cycles = 6. Completed: first,
        // current c = 1; first, all b, c = 2; every category, current c, e = 2; all cycles b, c, e
        // = 3.
        assertEquals(1, db.getAllGoalCountForCatId(first, true));
        assertEquals(3, db.getAllGoalCountForCatId(first, false));
        assertEquals(4, db.getAllGoalCountForCatId(-1, true));
        assertEquals(6, db.getAllGoalCountForCatId(-1, false));
        assertEquals(1, db.getAllCompletedGoalCountForCatId(first, true));
        assertEquals(2, db.getAllCompletedGoalCountForCatId(first, false));
        assertEquals(2, db.getAllCompletedGoalCountForCatId(-1, true));
        assertEquals(3, db.getAllCompletedGoalCountForCatId(-1, false));
    }

    /** A cycle has ended only after its end day; without a cycle nothing has ended. */
    @Test
    public void cycleEndsAfterItsEndDay() {
        // Checked before TestData.welcome, the case the test treats as having no cycle; the result
        // must be false and the call must not fail.
        assertFalse(MyApp.getDB().hasCycleEnded());
        TestData.welcome();
        // An end day of yesterday counts as ended and an end day of tomorrow does not; today is
        // not tested.
        TestData.currentCycleFrom(-14, -1);
        assertTrue(MyApp.getDB().hasCycleEnded());
        TestData.currentCycleFrom(-13, 1);
        assertFalse(MyApp.getDB().hasCycleEnded());
    }

    /** Copying copies nothing while only the current cycle has goals, and takes them once that cycle is earlier. */
    @Test
    public void copyWithoutEarlierGoalsCopiesNothing() {
        TestData.welcome();
        DatabaseHelper db = MyApp.getDB();
        db.createNewCycleFor2weeks();
        db.createGoal(new Goal(db.getAllCategoryIds().get(0), "now", 0));
        // The only goal is in the current cycle, so there is nothing earlier to copy.
        assertEquals(0, db.copyGoalsFromPreviousCycle(false));
        assertEquals(1, db.getGoalsCount());
        db.createNewCycleFor2weeks();
        // Another new cycle moves 'now' into the previous cycle, so one goal is copied.
        assertEquals(1, db.copyGoalsFromPreviousCycle(false));
        // 1 is expected while 'now' still exists in the earlier cycle, so getGoalsCount is taken
        // to count only the copy in the current cycle.
        assertEquals(1, db.getGoalsCount());
    }

    /** A category added with a value gets a colour, and the average over all categories counts each value row once. */
    @Test
    public void addedCategoryIsColouredAndCountsOnceInTheAverage() {
        TestData.welcome();
        DatabaseHelper db = MyApp.getDB();
        db.addCategoryWithNameAndValue("Sport", 6);
        List<Integer> ids = db.getAllCategoryIds();
        // The added category is taken as the last id, so getAllCategoryIds must return ids in
        // insertion order.
        int added = ids.get(ids.size() - 1);
        assertNotNull(db.getCategoryColor(added));
        assertEquals(6f, db.getAvgCategoryValueForCatId(added), 0.001f);
        // With n categories the expected average over all of them (-1) is 6 / n, for example 1.5
        // with four. This holds only if the other categories add 0 and the new value row is
        // counted once; a duplicate row would raise the result.
        assertEquals(6f / ids.size(), db.getAvgCategoryValueForCatId(-1), 0.001f);
    }
}
