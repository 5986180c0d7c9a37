/*
 * Drives an editable list of categories in which each row has a name, a color swatch and a
 * plus/minus value, and every change is written through the app's content provider or database.
 * newView inflates the row, caches column indexes and child views in a ViewHolder, and stores that
 * holder as the row's tag. bindView wires every listener again on each bind and reads ids back
 * from view tags. Tapping the name starts an edit and loads the current value. Save checks the
 * name, then writes the value, color and name. Tapping the swatch opens the one shared color
 * picker. Delete removes the category and its values, and also its goals once the user confirms.
 */
package com.valdera.lifecircle.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.valdera.lifecircle.MyApp;
import com.valdera.lifecircle.R;
import com.valdera.lifecircle.utils.ViewsUtils;
import com.valdera.lifecircle.views.PlusMinusTextView;

import top.defaults.colorpicker.ColorPickerPopup;

public class FragmentCategoriesCursorAdapterForLoader extends SimpleCursorAdapter {
    private final int mLayout;

    /**
     * Shared by all rows, so at most one picker is open at a time. A new swatch tap dismisses the
     * previous picker before replacing it.
     */
    @Nullable
    private ColorPickerPopup colorPickerPopup = null;

    /**
     * Set by newView and reused by every bindView, so bindView needs newView to have run for a
     * cursor with the same columns.
     */
    private int columnCategoryName;
    private int columnId;
    private int columnColor;
    private final Activity activity;

    public FragmentCategoriesCursorAdapterForLoader(Activity activity, int layout, Cursor c, String[] from, int[] to, int flags)
    {
        super(activity, layout, c, from, to, flags);
        this.mLayout = layout;
        this.activity = activity;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(mLayout, parent, false);

        columnCategoryName = cursor.getColumnIndex("category_name");
        columnId = cursor.getColumnIndex("_id");
        columnColor = cursor.getColumnIndex("color_code");

        holder.categoryTextView = (TextView)v.findViewById(R.id.categoryNameTextView);
        holder.deleteButton = v.findViewById(R.id.deleteCategoryBtn);
        holder.categoryEditText = (EditText)v.findViewById(R.id.categoryNameEditText);
        holder.saveButton = v.findViewById(R.id.saveCategoryBtn);
        holder.curValueView = (PlusMinusTextView) v.findViewById(R.id.plus_minus_value_view);
        holder.colorView = v.findViewById(R.id.category_item_color_view);

        v.setTag(holder);

        return v;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        final String categoryName = cursor.getString(columnCategoryName);
        final int catIdInDB = cursor.getInt(columnId);

        final ViewHolder holder = (ViewHolder) view.getTag();

        // The name click and Save handlers read the category id back from these tags.
        holder.categoryTextView.setTag(catIdInDB);
        holder.saveButton.setTag(catIdInDB);

        holder.categoryTextView.setText(categoryName);

        final String categoryColor = cursor.getString(columnColor);
        // The swatch tag holds the current hex color, and Save reads it back, so a picked but
        // unsaved color waits here. Color.parseColor throws IllegalArgumentException on a code it
        // does not accept.
        holder.colorView.setTag(categoryColor);
        holder.colorView.setBackgroundColor(Color.parseColor(categoryColor));

        holder.colorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull final View view) {
                if (colorPickerPopup != null) {
                    colorPickerPopup.dismiss();
                }
                // The picker opens on the color read from the cursor in this bind, not on a color
                // picked since then.
                colorPickerPopup = ViewsUtils.createColorPickerPopup(FragmentCategoriesCursorAdapterForLoader.this.activity, categoryColor);
                colorPickerPopup.show(view, new ColorPickerPopup.ColorPickerObserver() {
                    @Override
                    public void onColorPicked(int color) {
                        view.setBackgroundColor(color);
                        String colorHex = ViewsUtils.getHexStringFromColor(color);
                        view.setTag(colorHex);
                        // While the save button is hidden, the new color is written at once. While
                        // it shows, only the tag changes, and Save later writes the color together
                        // with the name.
                        if (holder.saveButton.getVisibility() != View.VISIBLE) { //if we don't modify category name, just update it
                            ContentValues values = new ContentValues();
                            values.put("color_code", colorHex);
                            updateCategory(context, catIdInDB, values);
                        }
                    }
                });

            }
        });

        // Every bind resets the row with false, the same call Save makes when an edit ends, so a
        // recycled row does not keep another category's edit state.
        ViewsUtils.updateViewsVisibilityForCategories(false, holder.categoryEditText, holder.categoryTextView, holder.deleteButton, holder.saveButton, holder.curValueView);
        holder.categoryTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ViewsUtils.updateViewsVisibilityForCategories(true, holder.categoryEditText, holder.categoryTextView, holder.deleteButton, holder.saveButton, holder.curValueView);
                holder.categoryEditText.setText(categoryName);

                final int textLength = categoryName.length();

                // first is the value row's id, which is kept as the plus/minus view's tag for
                // Save, and second is the value to show. Save casts that tag, so it relies on this
                // click having run first.
                Pair valueIdAndValueByCatId = MyApp.getDB().getValueIdAndValueByCatId((Integer) holder.categoryTextView.getTag());
                holder.curValueView.setValue((Integer) valueIdAndValueByCatId.second);
                holder.curValueView.setTag(valueIdAndValueByCatId.first);

                // Posted 200 ms after the visibility switch. The synthetic touch down and up focus
                // the edit field, then the caret moves to the end of the old name, e.g. offset 6
                // for "Health".
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        holder.categoryEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                        holder.categoryEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                        holder.categoryEditText.setSelection(textLength, textLength);//place cursor at the end;
                    }
                }, 200);
            }
        });

        holder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // If the name is empty after trimming, the handler only shows a snackbar and saves
                // nothing, not even the value. In both branches the row then leaves edit mode and
                // the keyboard is hidden.
                String newCategoryName = holder.categoryEditText.getText().toString().trim();
                if (newCategoryName.isEmpty()) {
                    MyApp.hideKeyboard(activity);
                    ViewsUtils.showSnackBar(activity, v, R.string.category_name_must_be_filled);
                }
                else {
                    // The value is written straight to the database, while the color and name go
                    // through the content provider under categories/<id>.
                    int newValue = holder.curValueView.getCurrentValue();
                    int valueId = (Integer) holder.curValueView.getTag();
                    MyApp.getDB().updateCategoryValueForID(valueId, newValue);


                    int categoryId = (int)v.getTag();
                    ContentValues values = new ContentValues();
                    // Color is always written, but the name only when it differs from the shown
                    // text. The shown text is updated first, so the row already reads right.
                    values.put("color_code", holder.colorView.getTag().toString());

                    if (!newCategoryName.equals(holder.categoryTextView.getText().toString())) {
                        holder.categoryTextView.setText(newCategoryName);
                        values.put("category_name", newCategoryName);
                    }
                    updateCategory(context, categoryId, values);
                }

                ViewsUtils.updateViewsVisibilityForCategories(false, holder.categoryEditText, holder.categoryTextView, holder.deleteButton, holder.saveButton, holder.curValueView);
                MyApp.hideKeyboard(activity);
            }
        });

        holder.deleteButton.setTag(catIdInDB);
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final int catToDeleteID = (int)view.getTag();
                final ContentResolver resolver = context.getContentResolver();
                final String uriStringOfCategoryForDeletion = "content://com.valdera.lifecircle.provider/categories/" + catToDeleteID;

                int goalsCount = MyApp.getDB().getAllGoalCountForCatId(catToDeleteID, false);

                // If the count is zero, the category and its value rows are removed at once.
                // Otherwise the user must confirm first, and the goals are removed as well.
                if (goalsCount == 0) {
                    //delete category without confirmation
                    ViewsUtils.showSnackBar(context, view, R.string.category_was_deleted);

                    resolver.delete(Uri.parse(uriStringOfCategoryForDeletion), null, null);
                    resolver.delete(Uri.parse("content://com.valdera.lifecircle.provider/values"), "category_id = ?", new String[]{String.valueOf(catToDeleteID)});
                }
                else {
                    // Falls back to an empty name if the query returns null or no row, and the
                    // cursor is closed either way.
                    String categoryNameToDelete = "";
                    String[] projection = {"category_name"};
                    Cursor cur = resolver.query(Uri.parse(uriStringOfCategoryForDeletion), projection, null, null, null);
                    if (cur != null) {
                        if (cur.moveToNext()) {
                            categoryNameToDelete = cur.getString(cur.getColumnIndex("category_name"));
                        }
                    }
                    if (cur != null)
                        cur.close();

                    String confirmationMessage = context.getString(R.string.category_and_related_goals_deletion_confirmation, categoryNameToDelete);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(confirmationMessage);
                    builder.setPositiveButton(context.getString(R.string.ok_option), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ViewsUtils.showSnackBar(context, view, R.string.category_and_related_goals_were_deleted);

                            // Removes the category row, then its goals and its values by
                            // category_id, all through the content provider.
                            resolver.delete(Uri.parse(uriStringOfCategoryForDeletion), null, null);
                            resolver.delete(Uri.parse("content://com.valdera.lifecircle.provider/goals"), "category_id = ?", new String[]{String.valueOf(catToDeleteID)});
                            resolver.delete(Uri.parse("content://com.valdera.lifecircle.provider/values"), "category_id = ?", new String[]{String.valueOf(catToDeleteID)});
                        }
                    });

                    builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancel leaves every row as it was.
                            return;//do nothing
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
    }

    /**
     * Updates only the columns present in values for this category id, so values holding only
     * color_code change just the color.
     */
    private void updateCategory(@NonNull Context context, int categoryID, @NonNull ContentValues values) {
        String uriStringForUpdate = "content://com.valdera.lifecircle.provider/categories/" + categoryID;
        context.getContentResolver().update(Uri.parse(uriStringForUpdate), values, null, null);
    }


    /**
     * Filled once in newView and kept as the row's tag, so bindView needs no findViewById calls.
     */
    protected static class ViewHolder{
        TextView categoryTextView;
        View deleteButton;
        EditText categoryEditText;
        View saveButton;
        PlusMinusTextView curValueView;
        View colorView;
    }
}
