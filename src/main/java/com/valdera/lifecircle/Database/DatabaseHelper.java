/*
 * Stores the app's data in a local SQLite database. Categories carry palette colors, each category
 * has a numeric value per cycle, cycles are dated and one is flagged current, and goals are tied
 * to a category and a cycle. Most reads and writes look up the current cycle through
 * getCurrentCycle and use its id directly, so a current cycle row must exist before they run. A
 * typical order is populateCategoryTable, then createNewCycleFor2weeks, then createInitValues,
 * which gives every category a zero value in the new cycle. The color palette is loaded once in
 * the constructor and shared by the seeding code, the upgrade code and the color lookup fallback.
 * Queries return mapped model lists, scalar counts or aggregates, or open cursors that the caller
 * must close.
 */
package com.valdera.lifecircle.Database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.valdera.lifecircle.R;
import com.valdera.lifecircle.utils.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "com.valdera.LifeCircleDatabase";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs. Databases
     * below version 3 gain the color column there.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Palette strings read from the categoriesColors resource array. They are indexed modulo their
     * length and also read at index 0, so the array must not be empty.
     */
    private final String[] colors;
    private final String[] defaultCategoryNames;
    // Table categories
    public static final String TABLE_CATEGORY = "categories";
    /**
     * Used as the autoincrement primary key of all four tables.
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_CATEGORY_NAME = "category_name";
    public static final String KEY_COLOR_CODE = "color_code";

    // Table category_values
    public static final String TABLE_CATEGORY_VALUE = "category_values";
    /**
     * Holds a categories._id in both category_values and goals. The schema declares no foreign
     * key, so deleteCategoryAndRelatedData removes the dependent rows itself.
     */
    public static final String KEY_CATEGORY_ID = "category_id";
    public static final String KEY_CURRENT_VALUE = "current_value";
    /**
     * Holds a cycles._id in both category_values and goals.
     */
    public static final String KEY_CYCLE_ID = "cycle_id";

    // Table cycles
    public static final String TABLE_CYCLE = "cycles";
    /**
     * Dates are stored as TEXT in DateUtils.DATE_FORMAT. getAllCyclesBetweenDates and
     * hasCycleEnded parse them back with the same format.
     */
    public static final String KEY_START_DATE = "start_date";
    public static final String KEY_END_DATE = "end_date";
    /**
     * Set to 1 on the current cycle and 0 elsewhere. createCycle clears the old flag before
     * inserting, so cycles made through it leave a single row at 1.
     */
    public static final String KEY_IS_CURRENT = "is_current";

    // Table goals
    public static final String TABLE_GOAL = "goals";
    public static final String KEY_GOAL_TEXT = "goal_text";
    /**
     * Stored as 0 or 1, as updateGoalCompletion writes it.
     */
    public static final String KEY_IS_COMPLETED = "is_completed";

    private static final String CREATE_TABLE_CATEGORY_VALUE = "CREATE TABLE "
            + TABLE_CATEGORY_VALUE + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_CATEGORY_ID + " INTEGER, "
            + KEY_CURRENT_VALUE + " INTEGER, "
            + KEY_CYCLE_ID + " INTEGER"
            + ")";

    private static final String CREATE_TABLE_CYCLE = "CREATE TABLE "
            + TABLE_CYCLE + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_START_DATE + " TEXT, "
            + KEY_END_DATE + " TEXT, "
            + KEY_IS_CURRENT + " INTEGER"
            + ")";

    private static final String CREATE_TABLE_GOAL = "CREATE TABLE "
            + TABLE_GOAL + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_CYCLE_ID + " INTEGER, "
            + KEY_CATEGORY_ID + " INTEGER, "
            + KEY_GOAL_TEXT + " TEXT, "
            + KEY_IS_COMPLETED + " INTEGER"
            + ")";

    /**
     * Built without the color column. ADD_COLOR_CODE_TO_TABLE_CATEGORY adds that column in both
     * onCreate and onUpgrade, so fresh installs and upgraded ones end up with the same schema.
     */
    private static final String CREATE_TABLE_CATEGORY = "CREATE TABLE "
            + TABLE_CATEGORY + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_CATEGORY_NAME + " TEXT"
            + ")";

    private static final String ADD_COLOR_CODE_TO_TABLE_CATEGORY = "ALTER TABLE "
            + TABLE_CATEGORY + " ADD COLUMN " + KEY_COLOR_CODE + " TEXT;";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        Resources res = context.getResources();

        // Each entry is read as a resource id, with R.color.magenta used when an entry has none,
        // and the string value of that resource is stored in colors.
        TypedArray array = context.getResources().obtainTypedArray(R.array.categoriesColors);
        final int arrayLength = array.length();
        colors = new String[arrayLength];
        for (int i = 0; i < arrayLength; i++) {
            colors[i] =  res.getString(array.getResourceId(i, R.color.magenta));
        }
        // Returns the TypedArray to the system. This must come after the loop, because the array
        // cannot be read once it is recycled.
        array.recycle();

        // Read only by populateCategoryTable when it seeds an empty table.
        defaultCategoryNames = res.getStringArray(R.array.default_categories);
    }

    /**
     * Runs only when no database file exists yet. It creates the four tables and then appends the
     * color column, which matches what the version-3 upgrade produces.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_CATEGORY_VALUE);
        db.execSQL(CREATE_TABLE_CYCLE);
        db.execSQL(CREATE_TABLE_GOAL);
        db.execSQL(CREATE_TABLE_CATEGORY);
        db.execSQL(ADD_COLOR_CODE_TO_TABLE_CATEGORY);
    }

    /**
     * Uses the db argument rather than getWritableDatabase, because the helper is still opening
     * the database and a nested get call would fail as recursive. That is also why
     * getAllCategoryIdsFromDatabase takes the db as a parameter.
     */
    @Override
    public void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 3) {
            db.execSQL(ADD_COLOR_CODE_TO_TABLE_CATEGORY);
            // Assign colors to existing categories
            List<Integer> currentCategories = getAllCategoryIdsFromDatabase(db);
            int catSize = currentCategories.size();
            for (int i = 0; i < catSize; i++) {
                // Colors are handed out in reverse order. With 3 categories and 5 colors, i=0 gets
                // colors[2], i=1 gets colors[1] and i=2 gets colors[0]. With 7 categories, i=0
                // gets colors[6 % 5], which is colors[1].
                String color = colors[(catSize - i - 1) % colors.length];

                ContentValues values = new ContentValues();
                values.put(KEY_COLOR_CODE, color);

                db.update(TABLE_CATEGORY, values, KEY_ID + " = " + currentCategories.get(i), null);
            }
        }
    }

    /**
     * Seeds the default categories only while the table is empty, so calling it on every start
     * adds no duplicates. All inserts share one compiled statement inside a single transaction.
     */
    public void populateCategoryTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        if (getCategoriesCount() == 0) {
            String sql = "INSERT INTO " + TABLE_CATEGORY + " (" + KEY_CATEGORY_NAME + ", " + KEY_COLOR_CODE + " )  values(?,?)";
            db.beginTransaction();
            SQLiteStatement stmt = db.compileStatement(sql);

            int catSize = defaultCategoryNames.length;

            for (int i = 0; i < catSize; i++) {
                stmt.bindString(1, defaultCategoryNames[i]);
                // Uses the same reverse modulo as onUpgrade, so the last default name gets
                // colors[0] and seeded colors match upgraded ones.
                stmt.bindString(2, colors[(catSize - i - 1) % colors.length]);

                stmt.execute();
            }

            stmt.close();
            // Marking the transaction successful before endTransaction is what makes it commit;
            // otherwise every insert is rolled back.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Inserts the category and then its value row for the current cycle, using the row id that
     * insert returned as the category id. A current cycle must exist, because its id is read
     * without a null check.
     */
    public void addCategoryWithNameAndValue(String name, int value) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_CATEGORY_NAME, name);
        // The new category takes the first palette color, the same one getCategoryColor gives a
        // missing category.
        values.put(KEY_COLOR_CODE, colors[0]);
        long categoryId = db.insert(TABLE_CATEGORY, null, values);

        ContentValues valueRow = new ContentValues();
        valueRow.put(KEY_CATEGORY_ID, (int) categoryId);
        valueRow.put(KEY_CURRENT_VALUE, value);
        valueRow.put(KEY_CYCLE_ID, getCurrentCycle().getId());

        db.insert(TABLE_CATEGORY_VALUE, null, valueRow);
    }

    /**
     * Returns an empty string when no category has this id.
     */
    public String getCatNameForID(int categoryID) {
        String selectQuery = "SELECT * FROM " + TABLE_CATEGORY + " WHERE "
                + KEY_ID + " = " + categoryID;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        String categoryName = "";

        if (c != null && c.moveToFirst()) {
            categoryName = c.getString(c.getColumnIndex(KEY_CATEGORY_NAME));
        }

        if (c != null) {
            c.close();
        }

        return categoryName;
    }

    /**
     * Reads the value for the current cycle only. It returns -1 when no row matches, and the first
     * row when several do.
     */
    public int getValueByCatID(int categoryID) {
        String selectQuery = "SELECT * FROM " + TABLE_CATEGORY_VALUE + " WHERE "
                + KEY_CATEGORY_ID + " = " + categoryID + " AND " + KEY_CYCLE_ID + " = " + getCurrentCycle().getId();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        int value = -1;

        if (c != null && c.moveToFirst()) {
            value = c.getInt(c.getColumnIndex(KEY_CURRENT_VALUE));
        }

        if (c != null) {
            c.close();
        }

        return value;
    }

    /**
     * The first element is the category_values row id that updateCategoryValueForID expects, and
     * the second is the value. Both are -1 when the category has no row in the current cycle.
     */
    public Pair<Integer, Integer> getValueIdAndValueByCatId(int categoryID) {
        String selectQuery = "SELECT * FROM " + TABLE_CATEGORY_VALUE + " WHERE "
                + KEY_CATEGORY_ID + " = " + categoryID + " AND " + KEY_CYCLE_ID + " = " + getCurrentCycle().getId();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        int value = -1;
        int id = -1;

        if (c != null && c.moveToFirst()) {
            id = c.getInt(c.getColumnIndex(KEY_ID));
            value = c.getInt(c.getColumnIndex(KEY_CURRENT_VALUE));
        }

        if (c != null) {
            c.close();
        }

        return new Pair<>(id, value);
    }

    /**
     * Works like getValueByCatID, but for a cycle id the caller chooses.
     */
    public int getValueByCatIDAndCycle(int categoryID, int cycleId) {
        String selectQuery = "SELECT * FROM " + TABLE_CATEGORY_VALUE + " WHERE "
                + KEY_CATEGORY_ID + " = " + categoryID + " AND " + KEY_CYCLE_ID + " = " + cycleId;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        int value = -1;

        if (c != null && c.moveToFirst()) {
            value = c.getInt(c.getColumnIndex(KEY_CURRENT_VALUE));
        }

        if (c != null) {
            c.close();
        }

        return value;
    }

    /**
     * Returns colors[0] when no category row has this id, which is the same color
     * addCategoryWithNameAndValue assigns to new categories.
     */
    @NonNull
    public String getCategoryColor(int categoryID) {
        String selectQuery = "SELECT * FROM " + TABLE_CATEGORY + " WHERE "
                + KEY_ID + " = " + categoryID;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        String color = colors[0];

        if (c != null && c.moveToFirst()) {
            color = c.getString(c.getColumnIndex(KEY_COLOR_CODE));
        }

        if (c != null) {
            c.close();
        }

        return color;
    }

    /**
     * The cursor is returned open and the caller must close it.
     */
    public Cursor getAllCategories() {
        String selectQuery = "SELECT * FROM " + TABLE_CATEGORY;

        SQLiteDatabase db = this.getReadableDatabase();

        return db.rawQuery(selectQuery, null);
    }

    public List<Integer> getAllCategoryIds() {
        SQLiteDatabase db = this.getReadableDatabase();

        return getAllCategoryIdsFromDatabase(db);
    }

    /**
     * Collects ids in the order the table returns them. That order decides which palette entry
     * onUpgrade gives to each category.
     */
    private List<Integer> getAllCategoryIdsFromDatabase(@NonNull SQLiteDatabase db) {
        List<Integer> categoryIdList = new ArrayList<>();

        String selectQuery = "SELECT * FROM " + TABLE_CATEGORY;

        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null && c.moveToFirst()) {
            do {
                int catId = c.getInt(c.getColumnIndex(KEY_ID));
                categoryIdList.add(catId);
            } while (c.moveToNext());
        }

        if (c != null) {
            c.close();
        }

        return categoryIdList;
    }

    /**
     * Builds one CategoryValue per row of the current cycle, ordered by category id. The list is
     * empty when the cycle has no values.
     */
    public ArrayList<CategoryValue> getAllValuesForCurrentCycle() {
        ArrayList<CategoryValue> valueList = new ArrayList<>();

        String selectQuery = "SELECT * FROM " + TABLE_CATEGORY_VALUE + " WHERE "
                + KEY_CYCLE_ID + " = " + getCurrentCycle().getId()
                + " ORDER BY " + KEY_CATEGORY_ID;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null && c.moveToFirst()) {
            do {
                CategoryValue value = new CategoryValue();
                value.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                value.setCategoryId(c.getInt(c.getColumnIndex(KEY_CATEGORY_ID)));
                value.setCurrentValue(c.getInt(c.getColumnIndex(KEY_CURRENT_VALUE)));
                value.setCycleId(c.getInt(c.getColumnIndex(KEY_CYCLE_ID)));

                valueList.add(value);
            } while (c.moveToNext());
        }

        if (c != null) {
            c.close();
        }

        return valueList;
    }

    /**
     * id is the category_values row id, such as the first element of getValueIdAndValueByCatId,
     * and not a category id.
     */
    public void updateCategoryValueForID(int id, int value) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_CURRENT_VALUE, value);

        db.update(TABLE_CATEGORY_VALUE, values, KEY_ID + " = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Clears the flag on the old current cycle and then inserts the new one with is_current 1.
     * These are two separate writes outside any transaction.
     */
    private void createCycle(@NonNull Cycle cycle) {
        setCycleNotCurrent();

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_START_DATE, cycle.getStartDate());
        values.put(KEY_END_DATE, cycle.getEndDate());
        values.put(KEY_IS_CURRENT, 1);

        db.insert(TABLE_CYCLE, null, values);
    }

    /**
     * Returns null when no row has is_current = 1, and the first such row when several do. Callers
     * that call getId on the result directly need a current cycle to exist.
     */
    @Nullable
    public Cycle getCurrentCycle() {
        Cycle cycle = null;

        String selectQuery = "SELECT * FROM " + TABLE_CYCLE + " WHERE "
                + KEY_IS_CURRENT + " = 1";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null && c.moveToFirst()) {
            cycle = new Cycle();
            cycle.setId(c.getInt(c.getColumnIndex(KEY_ID)));
            cycle.setStartDate(c.getString(c.getColumnIndex(KEY_START_DATE)));
            cycle.setEndDate(c.getString(c.getColumnIndex(KEY_END_DATE)));
            cycle.setIsCurrent(1);
        }

        if (c != null) {
            c.close();
        }

        return cycle;
    }

    /**
     * Returns every cycle in table order. isCurrent is not set on these objects.
     */
    public ArrayList<Cycle> getAllCycles() {
        ArrayList<Cycle> cyclesList = new ArrayList<>();

        String selectQuery = "SELECT * FROM " + TABLE_CYCLE;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null && c.moveToFirst()) {
            do {
                Cycle cycle = new Cycle();
                cycle.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                cycle.setStartDate(c.getString(c.getColumnIndex(KEY_START_DATE)));
                cycle.setEndDate(c.getString(c.getColumnIndex(KEY_END_DATE)));

                cyclesList.add(cycle);
            } while (c.moveToNext());
        }

        if (c != null) {
            c.close();
        }

        return cyclesList;
    }

    /**
     * Walks rows in table order, since the query has no ORDER BY. First it skips rows until one
     * starts on or after dateFrom, adds that row and stops; a null dateFrom takes the first row.
     * Then it adds the following rows while their start is on or before dateTo, stops at the first
     * later one, and takes the rest when dateTo is null. With starts on days 1, 15 and 29,
     * dateFrom day 10 and dateTo day 20, the method skips day 1, adds day 15, and stops at day 29.
     */
    public ArrayList<Cycle> getAllCyclesBetweenDates(Date dateFrom, Date dateTo) {
        ArrayList<Cycle> cyclesList = new ArrayList<>();

        String selectQuery = "SELECT * FROM " + TABLE_CYCLE;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null && c.moveToFirst()) {
            if (dateFrom != null) {
                do {
                    // A start date that fails to parse is compared as the current time instead.
                    Date sDate = Calendar.getInstance().getTime();
                    try {
                        sDate = DateUtils.DATE_FORMAT.parse(c.getString(c.getColumnIndex(KEY_START_DATE)));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // compareTo returns 0 or less when dateFrom is on or before this cycle's
                    // start.
                    if (dateFrom.compareTo(sDate) <= 0) {
                        Cycle cycle = new Cycle();
                        cycle.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                        cycle.setStartDate(c.getString(c.getColumnIndex(KEY_START_DATE)));
                        cycle.setEndDate(c.getString(c.getColumnIndex(KEY_END_DATE)));

                        cyclesList.add(cycle);
                        break;
                    }
                } while (c.moveToNext());
            } else {
                Cycle cycle = new Cycle();
                cycle.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                cycle.setStartDate(c.getString(c.getColumnIndex(KEY_START_DATE)));
                cycle.setEndDate(c.getString(c.getColumnIndex(KEY_END_DATE)));

                cyclesList.add(cycle);
            }

            // When the first loop ran out of rows without a match, moveToNext is false here, so
            // nothing is added.
            while (c.moveToNext()) {
                if (dateTo != null) {
                    Date sDate = Calendar.getInstance().getTime();
                    try {
                        sDate = DateUtils.DATE_FORMAT.parse(c.getString(c.getColumnIndex(KEY_START_DATE)));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // compareTo returns 0 or more when this start is on or before dateTo.
                    if (dateTo.compareTo(sDate) >= 0) {
                        Cycle cycle = new Cycle();
                        cycle.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                        cycle.setStartDate(c.getString(c.getColumnIndex(KEY_START_DATE)));
                        cycle.setEndDate(c.getString(c.getColumnIndex(KEY_END_DATE)));

                        cyclesList.add(cycle);
                    } else {
                        break;
                    }
                } else {
                    Cycle cycle = new Cycle();
                    cycle.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                    cycle.setStartDate(c.getString(c.getColumnIndex(KEY_START_DATE)));
                    cycle.setEndDate(c.getString(c.getColumnIndex(KEY_END_DATE)));

                    cyclesList.add(cycle);
                }
            }
        }

        if (c != null) {
            c.close();
        }

        return cyclesList;
    }

    /**
     * A categoryId of -1 takes the maximum across all categories and all cycles. The aggregate
     * always returns one row, so an empty match reads as NULL, which getInt turns into 0 rather
     * than -1.
     */
    public int getMaxCatValueForCatID(int categoryId) {
        String selectQuery;

        SQLiteDatabase db = this.getReadableDatabase();

        if (categoryId != -1) {
            selectQuery = "SELECT MAX(" + KEY_CURRENT_VALUE + ") FROM " + TABLE_CATEGORY_VALUE + " WHERE "
                    + KEY_CATEGORY_ID + " = " + categoryId;
        } else {
            selectQuery = "SELECT MAX(" + KEY_CURRENT_VALUE + ") FROM " + TABLE_CATEGORY_VALUE;
        }

        Cursor c = db.rawQuery(selectQuery, null);

        int max = -1;

        if (c != null && c.moveToFirst()) {
            max = c.getInt(0);
        }

        if (c != null) {
            c.close();
        }

        return max;
    }

    /**
     * Clears the flag on the row that getCurrentCycle finds, and does nothing when there is none.
     */
    private void setCycleNotCurrent() {
        Cycle currCycle = getCurrentCycle();

        if (currCycle != null) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_IS_CURRENT, 0);

            db.update(TABLE_CYCLE, values, KEY_ID + " = ?",
                    new String[]{String.valueOf(currCycle.getId())});
        }
    }

    /**
     * Overwrites both dates and the is_current flag of the row whose id matches cycle.getId().
     */
    public void updateCycle(Cycle cycle) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_START_DATE, cycle.getStartDate());
        values.put(KEY_END_DATE, cycle.getEndDate());
        values.put(KEY_IS_CURRENT, cycle.getIsCurrent());

        db.update(TABLE_CYCLE, values, KEY_ID + " = ?",
                new String[]{String.valueOf(cycle.getId())});
    }

    /**
     * The cycle id is taken from the current cycle rather than from the goal object, so a current
     * cycle must exist.
     */
    public void createGoal(@NonNull Goal goal) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_CATEGORY_ID, goal.getCategoryId());
        values.put(KEY_GOAL_TEXT, goal.getGoalText());
        values.put(KEY_IS_COMPLETED, goal.getIsCompleted());
        values.put(KEY_CYCLE_ID, getCurrentCycle().getId());

        db.insert(TABLE_GOAL, null, values);
    }

    public void deleteGoal(int goalId) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(TABLE_GOAL, KEY_ID + " = ?",
                new String[]{String.valueOf(goalId)});
    }

    /**
     * Runs three deletes by id, with no transaction around them. A failure after the first delete
     * leaves the values and goals of the removed category in place.
     */
    public void deleteCategoryAndRelatedData(int id) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Delete Category
        db.delete(TABLE_CATEGORY, KEY_ID + " = ?",
                new String[]{String.valueOf(id)});
        // Delete all values
        db.delete(TABLE_CATEGORY_VALUE, KEY_CATEGORY_ID + " = ?",
                new String[]{String.valueOf(id)});
        // Delete all goals
        db.delete(TABLE_GOAL, KEY_CATEGORY_ID + " = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Counts the current cycle's goals by fetching all their rows and reading the cursor's count.
     */
    public int getGoalsCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_GOAL + " WHERE "
                + KEY_CYCLE_ID + " = " + getCurrentCycle().getId();

        Cursor c = db.rawQuery(selectQuery, null);
        int count = c.getCount();

        c.close();

        return count;
    }

    public int getCategoriesCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_CATEGORY;

        Cursor c = db.rawQuery(selectQuery, null);
        int count = c.getCount();

        c.close();

        return count;
    }

    /**
     * Returns an open cursor over this category's goals in the current cycle. The caller closes
     * it.
     */
    public Cursor getAllChildGoalsForCatId(int catID) {
        SQLiteDatabase db = this.getReadableDatabase();

        return db.query(TABLE_GOAL, null, KEY_CATEGORY_ID + " = " + catID
                + " AND " + KEY_CYCLE_ID + " = " + getCurrentCycle().getId(), null, null, null, null);
    }

    /**
     * Unlike getAllChildGoalsForCatId, this query has no cycle filter, so it covers completed
     * goals from every cycle.
     */
    public Cursor getAllCompletedGoalsForCatId(int catID) {
        SQLiteDatabase db = this.getReadableDatabase();

        return db.query(TABLE_GOAL, null, KEY_CATEGORY_ID + " = " + catID
                + " AND " + KEY_IS_COMPLETED + " = 1", null, null, null, null);
    }

    /**
     * A catID of -1 counts completed goals in every category. When onlyCurrentCycle is set and a
     * current cycle exists, the cycle term is appended. For category 4 in cycle 7 the selection
     * becomes "category_id = 4 AND is_completed = 1 AND cycle_id = 7".
     */
    public int getAllCompletedGoalCountForCatId(int catID, boolean onlyCurrentCycle) {
        Cursor cursor;
        String cycleTerm = getCurrentCycleCheckString(onlyCurrentCycle);

        if (catID == -1) {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.query(TABLE_GOAL, null, KEY_IS_COMPLETED + " = 1" + cycleTerm,
                    null, null, null, null);
        } else {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.query(TABLE_GOAL, null, KEY_CATEGORY_ID + " = " + catID
                            + " AND " + KEY_IS_COMPLETED + " = 1" + cycleTerm,
                    null, null, null, null);
        }

        int count = cursor.getCount();

        cursor.close();

        return count;
    }

    /**
     * A catID of -1 counts goals in every category.
     */
    public int getAllGoalCountForCatId(int catID, boolean onlyCurrentCycle) {
        Cursor cursor;
        String cycleTerm = getCurrentCycleCheckString(onlyCurrentCycle);

        if (catID == -1) {
            SQLiteDatabase db = this.getReadableDatabase();
            // The cycle term starts with " AND ", which is invalid as the whole selection
            cursor = db.query(TABLE_GOAL, null, cycleTerm.replaceFirst("AND", ""),
                    null, null, null, null);
        } else {
            SQLiteDatabase db = this.getReadableDatabase();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(KEY_CATEGORY_ID)
                    .append(" = ").append(catID).append(cycleTerm);
            cursor = db.query(TABLE_GOAL, null,
                    stringBuilder.toString(),
                    null, null, null, null);
        }

        int count = cursor.getCount();

        cursor.close();

        return count;
    }

    public float getAvgCategoryValueForCatId(int catID) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery;
        // -1 stands for all categories, so the sum and the row count below take every value row.
        if (catID != -1) {
            // The sum covers every cycle, not only the current one.
            selectQuery = "SELECT SUM(" + KEY_CURRENT_VALUE + ") FROM " + TABLE_CATEGORY_VALUE +
                    " WHERE " + KEY_CATEGORY_ID + " = " + catID;
        } else {
            selectQuery = "SELECT SUM(" + KEY_CURRENT_VALUE + ") FROM " + TABLE_CATEGORY_VALUE;
        }

        Cursor c = db.rawQuery(selectQuery, null);
        // Stays -1 only if the cursor has no row, because the SUM aggregate otherwise always
        // returns one.
        int sum = -1;

        if (c != null && c.moveToFirst()) {
            sum = c.getInt(0);
        }
        if (c != null) {
            c.close();
        }

        // The sum is divided by the row count. For catID -1 with 8 rows and a sum of 40, the result
        // is 40 / 8 = 5. With no rows, SUM is NULL, getInt gives 0, and 0 / 0f is NaN.
        return sum / (float) getTotalNumberOfCategoryValueForCatId(catID);
    }

    /**
     * Counts value rows across all cycles by fetching the column and reading the cursor's count. A
     * catId of -1 counts every row, which gives getAvgCategoryValueForCatId its divisor.
     */
    public int getTotalNumberOfCategoryValueForCatId(int catId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery;

        if (catId != -1) {
            selectQuery = "SELECT " + KEY_CURRENT_VALUE + " FROM " + TABLE_CATEGORY_VALUE +
                    " WHERE " + KEY_CATEGORY_ID + " = " + catId;
        } else {
            selectQuery = "SELECT " + KEY_CURRENT_VALUE + " FROM " + TABLE_CATEGORY_VALUE;
        }

        Cursor c = db.rawQuery(selectQuery, null);
        int count = c.getCount();

        c.close();


        return count;
    }

    /**
     * Returns an open cursor with the category name, the value row _id and current_value. The
     * inner join leaves out any category that has no value row in the current cycle.
     */
    public Cursor getAllCategoryValuesForCurrentCycle() {
        String selectQuery = "SELECT " + TABLE_CATEGORY + "." + KEY_CATEGORY_NAME
                + ", " + TABLE_CATEGORY_VALUE + "." + KEY_ID
                + ", " + TABLE_CATEGORY_VALUE + "." + KEY_CURRENT_VALUE
                + " FROM " + TABLE_CATEGORY
                + " INNER JOIN " + TABLE_CATEGORY_VALUE
                + " ON " + TABLE_CATEGORY + "." + KEY_ID + " = " + TABLE_CATEGORY_VALUE + "." + KEY_CATEGORY_ID
                + " WHERE " + TABLE_CATEGORY_VALUE + "." + KEY_CYCLE_ID + " = " + getCurrentCycle().getId();

        SQLiteDatabase db = this.getReadableDatabase();

        return db.rawQuery(selectQuery, null);
    }

    /**
     * Returns an open cursor over the current cycle's incomplete goals, ordered by category id.
     */
    public Cursor getAllIncompletedGoalsForCurrentCycle() {
        SQLiteDatabase db = this.getReadableDatabase();

        return db.query(TABLE_GOAL, null, KEY_CYCLE_ID + " = " + getCurrentCycle().getId()
                + " AND " + KEY_IS_COMPLETED + " = 0", null, null, null, KEY_CATEGORY_ID);
    }

    /**
     * Returns the number of rows updated, which is 0 when no goal has this id.
     */
    public long updateGoalCompletion(int goalID, boolean isCompleted) {
        ContentValues values = new ContentValues();
        if (isCompleted) {
            values.put(KEY_IS_COMPLETED, 1);
        } else {
            values.put(KEY_IS_COMPLETED, 0);
        }

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        return sqLiteDatabase.update(TABLE_GOAL, values, KEY_ID + " = " + goalID, null);
    }

    /**
     * Returns the number of rows updated, which is 0 when no goal has this id.
     */
    public long updateGoalText(int goalID, String text) {
        ContentValues values = new ContentValues();
        values.put(KEY_GOAL_TEXT, text);

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        return sqLiteDatabase.update(TABLE_GOAL, values, KEY_ID + " = " + goalID, null);
    }

    /**
     * Copies into the current cycle the goals of the newest earlier cycle that has any, with every
     * copy reset to incomplete, and returns how many rows were inserted. It returns 0 when nothing
     * is copied.
     */
    public long copyGoalsFromPreviousCycle(boolean incompleteOnly) {
        long copiedGoalCount = 0L;

        int currentCycleId = getCurrentCycle().getId();
        //Функция недоступна для первого цикла
        if (currentCycleId != 1) {
            //Самый новый из прошлых циклов, в котором есть цели; его цели копируются в текущий
            int lastCycleWithGoals = getMaxCycleIdWithGoals();

            // MAX over no matching goals is NULL, which getInt reads as 0. So 0 means no earlier
            // cycle has goals yet.
            if (lastCycleWithGoals != 0) {
                SQLiteDatabase db = this.getWritableDatabase();

                db.beginTransaction();

                StringBuilder insertIntoGoalsStringBuilder = new StringBuilder();
                // With current cycle 5, source cycle 3 and incompleteOnly set, this builds INSERT
                // INTO goals (cycle_id, category_id, goal_text, is_completed) SELECT 5,
                // goals.category_id, goals.goal_text, 0 FROM goals WHERE cycle_id = 3 AND
                // is_completed = 0.
                insertIntoGoalsStringBuilder.append("INSERT INTO ")
                        .append(TABLE_GOAL).append(" (")
                        .append(KEY_CYCLE_ID).append(", ")
                        .append(KEY_CATEGORY_ID).append(", ")
                        .append(KEY_GOAL_TEXT).append(", ")
                        .append(KEY_IS_COMPLETED).append(")")
                        .append(" SELECT ").append(currentCycleId).append(", ")
                        .append(TABLE_GOAL).append(".").append(KEY_CATEGORY_ID).append(", ")
                        .append(TABLE_GOAL).append(".").append(KEY_GOAL_TEXT).append(", ").append(0)
                        .append(" FROM ").append(TABLE_GOAL)
                        .append(" WHERE ")
                        .append(KEY_CYCLE_ID).append(" = ").append(lastCycleWithGoals)
                        .append(incompleteOnly ? " AND " + KEY_IS_COMPLETED + " = 0" : "");

                SQLiteStatement stmt = db.compileStatement(insertIntoGoalsStringBuilder.toString());

                // For an INSERT ... SELECT statement, executeUpdateDelete returns the number of
                // rows inserted.
                copiedGoalCount = stmt.executeUpdateDelete();

                stmt.close();
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }

        return copiedGoalCount;
    }


    /**
     * Returns the highest cycle id below the current one among rows in goals. That is the newest
     * earlier cycle with goals only while cycle ids grow as cycles are created.
     */
    private int getMaxCycleIdWithGoals() {
        int lastCycleWithGoals = 0;

        StringBuilder maxCycleSQLStringBuilder = new StringBuilder();
        maxCycleSQLStringBuilder.append("SELECT MAX(")
                .append(KEY_CYCLE_ID).append(") AS ").append(KEY_CYCLE_ID)
                .append(" FROM ").append(TABLE_GOAL)
                .append(" WHERE ").append(KEY_CYCLE_ID).append(" < ?");

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(maxCycleSQLStringBuilder.toString(),
                new String[]{String.valueOf(getCurrentCycle().getId())});

        if (c != null && c.moveToFirst()) {
            lastCycleWithGoals = c.getInt(c.getColumnIndex(KEY_CYCLE_ID));
        }

        if (c != null) {
            c.close();
        }

        return lastCycleWithGoals;
    }

    /**
     * Returns "" when onlyCurrentCycle is false or no current cycle exists, and otherwise " AND
     * cycle_id = N". The leading AND lets callers append it to an existing condition.
     */
    @NonNull
    private String getCurrentCycleCheckString(boolean onlyCurrentCycle) {
        Cycle cycle = getCurrentCycle();
        StringBuilder cycleTerm = new StringBuilder();
        if (onlyCurrentCycle && cycle != null) {
            cycleTerm.append(" AND ")
                    .append(KEY_CYCLE_ID).append(" = ").append(cycle.getId());
        }

        return cycleTerm.toString();
    }

    public void closeDB() {
        // Getting the database here may open it only so that it can be closed.
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }

    /**
     * Both dates start from the same instant. If there is no current cycle or its end date fails
     * to parse, cycleEnd stays equal to now, compareTo gives 0, and the method returns false. It
     * returns true only when now is after the parsed end date.
     */
    public boolean hasCycleEnded() {
        Calendar c = Calendar.getInstance();
        Date cycleEnd = c.getTime();
        Date currentDate = c.getTime();

        try {
            Cycle cycle = getCurrentCycle();

            if (cycle != null) {
                cycleEnd = DateUtils.DATE_FORMAT.parse(cycle.getEndDate());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return currentDate.compareTo(cycleEnd) > 0;
    }

    /**
     * Formats the date 14 days from now, passes it to the Cycle constructor, and stores the result
     * as the new current cycle through createCycle. Run on day 1, it passes day 15.
     */
    public void createNewCycleFor2weeks() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 14);

        String start = DateUtils.DATE_FORMAT.format(calendar.getTime());
        Cycle newCycle = new Cycle(start);
        createCycle(newCycle);
    }

    /**
     * Inserts a value row of 0 for every category in the current cycle, in one transaction. Call
     * it once after creating a cycle, because a second call adds duplicate rows and the single-row
     * reads return only the first.
     */
    public void createInitValues() {
        int currentCycleId = getCurrentCycle().getId();
        List<Integer> categoryIds = getAllCategoryIds();

        SQLiteDatabase db = this.getWritableDatabase();

        String sql = "INSERT INTO " + TABLE_CATEGORY_VALUE + " (" + KEY_CATEGORY_ID + ", "
                + KEY_CURRENT_VALUE + ", " + KEY_CYCLE_ID + ")  values(?, ?, ?)";

        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(sql);

        for (int id : categoryIds) {
            stmt.bindLong(1, id);
            stmt.bindLong(2, 0);
            stmt.bindLong(3, currentCycleId);

            stmt.execute();
        }

        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
