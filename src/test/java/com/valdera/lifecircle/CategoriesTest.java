/*
 * Robolectric tests that drive the categories screen of LifeWheelMainActivity and the setup screen
 * of SetupActivity through their views. Each checks the effects in the database through
 * MyApp.getDB. categoriesScreen seeds data with TestData.welcome, marks setup as done and opens
 * the categories screen. The helpers find rows, dialogs, seek bars and snackbars by walking the
 * view tree and by idling the main looper. row polls until the list's cursor holds the same names
 * as the database before it touches any row, because the list can lag behind the database.
 */
package com.valdera.lifecircle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valdera.lifecircle.Database.DatabaseHelper;
import com.valdera.lifecircle.Database.Goal;
import com.valdera.lifecircle.activities.LifeWheelMainActivity;
import com.valdera.lifecircle.activities.SetupActivity;
import com.valdera.lifecircle.utils.InitialSetupStateAndConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    /**
     * Read when the test instance is created, so MyApp must already hold its DatabaseHelper by
     * then.
     */
    private final DatabaseHelper db = MyApp.getDB();

    /** Add: a typed name joins the list, with the chosen starting value in the current cycle. */
    @Test
    public void addedCategoryIsListedWithItsStartingValue() {
        Activity activity = categoriesScreen().get();
        type(activity, "Sleep");
        View plus = activity.findViewById(R.id.plusButton);
        // Each plus click raises the starting value by one from 0, so two clicks store 2 for the
        // new category.
        plus.performClick();
        plus.performClick();
        activity.findViewById(R.id.addCat).performClick();

        assertNotNull(row(activity, "Sleep"));
        assertEquals(2, db.getValueByCatID(idOf("Sleep")));
        // After an add, the name field is cleared and the shown starting value goes back to "0".
        assertEquals("", ((EditText) activity.findViewById(R.id.catNameToAdd)).getText().toString());
        assertEquals("0", ((TextView) activity.findViewById(R.id.current_value)).getText().toString());
    }

    /** Add during setup: no starting value is offered; a blank name and a 21st category are refused. */
    @Test
    public void setupAddRefusesBlankNamesAndTheTwentyFirstCategory() {
        TestData.welcome();
        // commit, not apply, so the setup state is stored before SetupActivity is built.
        TestData.prefs().edit().putInt(InitialSetupStateAndConst.INIT_SETUP_STATE, 1).commit();
        Activity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // Runs the pending fragment transaction so the setup fragment's views exist before
        // findViewById.
        activity.getFragmentManager().executePendingTransactions();
        assertEquals(View.GONE, activity.findViewById(R.id.defValueLayout).getVisibility());

        type(activity, "   ");
        activity.findViewById(R.id.addCat).performClick();
        assertTrue(snackbarShows(activity, R.string.category_name_must_be_filled));
        // A name of only spaces counts as blank, so the count stays at the 8 categories from
        // welcome.
        assertEquals(8, db.getCategoriesCount());

        ContentValues extra = new ContentValues();
        extra.put("category_name", "Extra");
        extra.put("color_code", "#123456");
        // Eleven inserts through the provider, for i from 8 to 18, bring the count to 19.
        // "Twentieth" is then the 20th and is accepted, and "Too many" would be the 21st.
        for (int i = 8; i < 19; i++) {
            activity.getContentResolver().insert(Uri.parse("content://com.valdera.lifecircle.provider/categories"), extra);
        }
        type(activity, "Twentieth");
        activity.findViewById(R.id.addCat).performClick();
        // Setup stores a value row of 0 for the new category, unlike a missing row, for which
        // getValueByCatID returns -1.
        assertEquals(0, db.getValueByCatID(idOf("Twentieth")));

        type(activity, "Too many");
        activity.findViewById(R.id.addCat).performClick();
        assertTrue(snackbarShows(activity, R.string.categories_limit_reached));
        assertEquals(20, db.getCategoriesCount());
    }

    /** Edit: the editor shows name and value; Save stores them with a colour picked meanwhile; blanks are refused. */
    @Test
    public void editorSavesNewNameValueAndColour() {
        Activity activity = categoriesScreen().get();
        int health = idOf("Health");
        // .first is the id of Health's value row; setting it to 4 makes the editor show "4".
        db.updateCategoryValueForID(db.getValueIdAndValueByCatId(health).first, 4);
        String oldColour = db.getCategoryColor(health);

        View row = row(activity, "Health");
        openEditor(row);
        EditText editor = row.findViewById(R.id.categoryNameEditText);
        // While a row is in edit mode its delete button is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.deleteCategoryBtn).getVisibility());
        assertEquals("Health", editor.getText().toString());
        assertEquals("4", ((TextView) row.findViewById(R.id.current_value)).getText().toString());

        editor.setText("Body");
        // The plus button raises the edited value from 4 to 5.
        row.findViewById(R.id.plusButton).performClick();
        int picked = pickHue(row.findViewById(R.id.category_item_color_view), 200, true);
        // A colour picked during editing is not stored until Save is pressed.
        assertEquals(oldColour, db.getCategoryColor(health));
        row.findViewById(R.id.saveCategoryBtn).performClick();

        assertNotNull(row(activity, "Body"));
        assertEquals("Body", db.getCatNameForID(health));
        assertEquals(5, db.getValueByCatID(health));
        // hex drops the alpha and prints six upper-case digits, for example 0xFF1E88E5 gives
        // "#1E88E5".
        assertEquals(hex(picked), db.getCategoryColor(health));

        View career = row(activity, "Career");
        // Outside edit mode, picking a colour on a row stores it at once.
        picked = pickHue(career.findViewById(R.id.category_item_color_view), 120, true);
        assertEquals(hex(picked), db.getCategoryColor(idOf("Career")));

        openEditor(career);
        ((EditText) career.findViewById(R.id.categoryNameEditText)).setText("  ");
        career.findViewById(R.id.saveCategoryBtn).performClick();
        // A blank name on Save is refused with a snackbar, and the stored name stays "Career".
        assertTrue(snackbarShows(activity, R.string.category_name_must_be_filled));
        assertEquals("Career", db.getCatNameForID(idOf("Career")));
    }

    /** Delete: without goals at once; with goals only after the named confirmation, taking its goals and values. */
    @Test
    public void deleteAsksFirstOnlyForCategoriesWithGoals() {
        Activity activity = categoriesScreen().get();
        int career = idOf("Career");
        int health = idOf("Health");
        int family = idOf("Family");
        db.createGoal(new Goal(health, "Run", 0));
        db.createGoal(new Goal(family, "Call mum", 0));

        // Career has no goals, so it is deleted at once; afterwards it has no value row, and
        // getValueByCatID gives -1.
        row(activity, "Career").findViewById(R.id.deleteCategoryBtn).performClick();
        assertTrue(snackbarShows(activity, R.string.category_was_deleted));
        assertNull(row(activity, "Career"));
        assertEquals(-1, db.getValueByCatID(career));

        row(activity, "Health").findViewById(R.id.deleteCategoryBtn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation names the category being deleted.
        assertEquals("Delete Health and all its goals?", shadowOf(dialog).getMessage().toString());
        // Cancelling the confirmation keeps the category.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Health", db.getCatNameForID(health));

        row(activity, "Health").findViewById(R.id.deleteCategoryBtn).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(row(activity, "Health"));
        assertEquals(-1, db.getValueByCatID(health));
        // Confirming removes Health's goals and values but leaves Family's goal.
        assertEquals(0, db.getAllGoalCountForCatId(health, false));
        assertEquals(1, db.getAllGoalCountForCatId(family, false));
        // 8 seeded categories minus Career and Health leaves 6.
        assertEquals(6, db.getCategoriesCount());
    }

    /** Colour picker: OK gives the moved hue to the square and the next new category, kept over a recreation; Cancel does nothing. */
    @Test
    public void pickedColourGoesToTheNewCategoryUnlessCancelled() {
        ActivityController<LifeWheelMainActivity> controller = categoriesScreen();
        Activity activity = controller.get();
        View square = activity.findViewById(R.id.category_color_view);
        int yellow = colourOf(square);
        // Cancel leaves the square's starting colour, which the next new category then gets as
        // "#FBC02D".
        assertEquals(yellow, pickHue(square, 200, false));
        type(activity, "Sleep");
        activity.findViewById(R.id.addCat).performClick();
        assertEquals("#FBC02D", db.getCategoryColor(idOf("Sleep")));

        int picked = pickHue(square, 200, true);
        float[] hsv = new float[3];
        Color.colorToHSV(picked, hsv);
        // The hue is checked to within 1 degree, since converting to an int colour and back rounds
        // it.
        assertEquals(200f, hsv[0], 1f);
        // recreate destroys and rebuilds the activity, so the picked colour must survive that to
        // reach the new square and "Gym".
        activity = controller.recreate().get();
        assertEquals(picked, colourOf(activity.findViewById(R.id.category_color_view)));
        type(activity, "Gym");
        activity.findViewById(R.id.addCat).performClick();
        assertEquals(hex(picked), db.getCategoryColor(idOf("Gym")));
    }

    private static ActivityController<LifeWheelMainActivity> categoriesScreen() {
        TestData.welcome();
        // State 4 and SETUP_COMPLETED are committed before the activity is built so it starts with
        // setup finished.
        TestData.prefs().edit().putInt(InitialSetupStateAndConst.INIT_SETUP_STATE, 4)
                .putBoolean(InitialSetupStateAndConst.SETUP_COMPLETED, true).commit();
        ActivityController<LifeWheelMainActivity> controller =
                Robolectric.buildActivity(LifeWheelMainActivity.class).setup();
        controller.get().displayView(R.id.nav_categories);
        // Runs the transaction displayView queued, so the categories views exist when the
        // controller is returned.
        controller.get().getFragmentManager().executePendingTransactions();
        return controller;
    }

    private static void type(Activity activity, String name) {
        ((EditText) activity.findViewById(R.id.catNameToAdd)).setText(name);
    }

    /** Waits until the loaded list matches the database, then scrolls to the name's row, if listed. */
    private static View row(Activity activity, String name) {
        ListView list = activity.findViewById(R.id.lvCat);
        idle();
        // names(..., true) closes this database cursor after reading it; listed leaves the
        // adapter's cursor open because the adapter still uses it.
        List<String> stored = names(MyApp.getDB().getAllCategories(), true);
        // Up to 1000 polls of 10 ms, about 10 s, idling the main looper each time so queued
        // results are delivered. If the lists still differ, the assertion below fails and shows
        // both.
        for (int i = 0; i < 1000 && !stored.equals(listed(list)); i++) {
            LockSupport.parkNanos(10_000_000);
            idle();
        }
        assertEquals(stored, listed(list));
        // Once the lists are equal, the name's index in the database list is also its list
        // position; -1 means the name is not listed.
        int position = stored.indexOf(name);
        if (position < 0) {
            return null;
        }
        list.setSelection(position);
        idle();
        // Only visible rows are children, so the child index is the position minus the first
        // visible one; for example, position 15 with 12 first visible gives child 3.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Guards against reading a recycled row that shows another category.
        assertEquals(name, ((TextView) row.findViewById(R.id.categoryNameTextView)).getText().toString());
        return row;
    }

    private static List<String> listed(ListView list) {
        // getCursor can be null or closed before loading; names then returns an empty list.
        return names(((CursorAdapter) list.getAdapter()).getCursor(), false);
    }

    private static void openEditor(View row) {
        row.findViewById(R.id.categoryNameTextView).performClick();
        // Advances the main looper's clock by 200 ms so work posted with a delay after the tap
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Taps the square, moves the hue control, presses OK or Cancel and returns the square's colour. */
    private static int pickHue(View square, int hue, boolean ok) {
        square.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The first SeekBar in the dialog's view tree is taken as the hue control, and its
        // progress is set to the hue, for example 200.
        views(dialog.getWindow().getDecorView(), SeekBar.class, new ArrayList<>()).get(0).setProgress(hue);
        press(dialog, ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
        // Returns the square's colour after the dialog closes, so after Cancel it is the colour
        // from before.
        return colourOf(square);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles so work posted by the button's click runs before the caller checks the result.
        idle();
    }

    private static boolean snackbarShows(Activity activity, int text) {
        // Idles first so a snackbar posted by the preceding click is in the view tree.
        idle();
        for (TextView view : views(activity.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            // Matches on the support design library's snackbar text id and the exact string,
            // anywhere under the decor view.
            if (view.getId() == android.support.design.R.id.snackbar_text
                    && view.getText().toString().equals(activity.getString(text))) {
                return true;
            }
        }
        return false;
    }

    private static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        // Walks the tree depth-first, checking a view before its children, and adds each match to
        // found, which is also returned.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            views(((ViewGroup) root).getChildAt(i), type, found);
        }
        return found;
    }

    private static List<String> names(Cursor cursor, boolean close) {
        List<String> names = new ArrayList<>();
        // Reads by moving the cursor to each position, so the cursor's position is changed. A null
        // or closed cursor gives an empty list.
        for (int i = 0; cursor != null && !cursor.isClosed() && i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            names.add(cursor.getString(cursor.getColumnIndex("category_name")));
        }
        if (close) {
            cursor.close();
        }
        return names;
    }

    /**
     * A linear search by name that returns -1 when no category has it; with duplicate names, the
     * first id returned by getAllCategoryIds wins.
     */
    private int idOf(String name) {
        for (int id : db.getAllCategoryIds()) {
            if (name.equals(db.getCatNameForID(id))) {
                return id;
            }
        }
        return -1;
    }

    private static int colourOf(View view) {
        // Assumes the background is a ColorDrawable; any other drawable throws ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static String hex(int color) {
        // The mask removes the alpha byte, so only the RGB digits are printed.
        return String.format("#%06X", color & 0xFFFFFF);
    }

    private static void idle() {
        // Runs only the tasks that are due now, without advancing the clock, unlike idleFor in
        // openEditor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
