/*
 * Shows goals grouped under their categories in an expandable list and lets the user mark a goal
 * done, rename it inline or delete it, with each action written straight to the app database.
 * Groups come from the given cursor, and getChildrenCursor fetches each category's goals by its
 * "_id". Child views are recycled, so the goal id is stored as a tag on the checkbox, text view
 * and buttons and read back inside the listeners. Checks made while the adapter lives are kept in
 * a map that wins over the cursor's completion column when a row is bound again.
 */
package com.valdera.lifecircle.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.SystemClock;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.valdera.lifecircle.MyApp;
import com.valdera.lifecircle.R;
import com.valdera.lifecircle.utils.ViewsUtils;

public class FragmentGoalsCursorTreeAdapter extends SimpleCursorTreeAdapter {

    //our goal completions:
    private final SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();

    private final Activity activity;


    public FragmentGoalsCursorTreeAdapter(Activity activity, Cursor cursor, int groupLayout, String[] groupFrom, int[] groupTo, int childLayout, String[] childrenFrom, int[] childrenTo) {
        super(activity, cursor, groupLayout, groupFrom, groupTo, childLayout, childrenFrom, childrenTo);
        this.activity = activity;
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // Given the group, we return a cursor for all the children within that group
        int idx = groupCursor.getColumnIndex("_id");

        return MyApp.getDB().getAllChildGoalsForCatId(groupCursor.getInt(idx));
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        // The base mapping is a no-op because setViewText is empty, so all child text is set
        // below.
        super.bindChildView(view, context, cursor, isLastChild);

        int idColumnIdx = cursor.getColumnIndex("_id");
        final int goalId = cursor.getInt(idColumnIdx);

        final TextView goalTextView = (TextView) view.findViewById(R.id.goalTextView);
        final EditText goalEditText = (EditText)view.findViewById(R.id.goalsEditText);
        final ImageButton deleteButton = (ImageButton)view.findViewById(R.id.deleteGoalBtn);
        deleteButton.setTag(goalId);
        final ImageButton saveButton = (ImageButton)view.findViewById(R.id.saveGoalBtn);
        saveButton.setTag(goalId);


        int completedColumnIdx = cursor.getColumnIndex("is_completed");
        String completedValue = cursor.getString(completedColumnIdx);
        final CheckBox doneCheckboxView = (CheckBox) view.findViewById(R.id.doneCbx);
        doneCheckboxView.setTag(goalId);
        // A recorded check wins over the cursor. Otherwise the goal counts as done only when
        // "is_completed" parses to 1, so "1" checks the box and "0" clears it. Clearing it
        // explicitly matters because the view may be recycled from a checked row.
        if (mSelectedItemsIds.indexOfKey(goalId) >= 0) {
            doneCheckboxView.setChecked(mSelectedItemsIds.get(goalId));
        }
        else if (Integer.parseInt(completedValue) == 1) {
            doneCheckboxView.setChecked(true);
        }
        else {
            doneCheckboxView.setChecked(false);
        }

        // Writes the new state at once and records it, so a row bound again before its child
        // cursor is requeried shows the user's choice.
        doneCheckboxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int goalId = (int)buttonView.getTag();
                MyApp.getDB().updateGoalCompletion(goalId, isChecked);

                mSelectedItemsIds.put(goalId, isChecked);
            }
        });


        int nameColumnIdx = cursor.getColumnIndex("goal_text");
        final String goalText = cursor.getString(nameColumnIdx);
        goalTextView.setTag(goalId);
        goalTextView.setText(goalText);

        // Each bind resets the row with false, the same call the save handler makes when an edit
        // ends, so a recycled row does not keep another goal's edit state.
        ViewsUtils.updateEditViewsVisibility(false, goalEditText, goalTextView, deleteButton, saveButton);

        goalTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goalEditText.setText(goalText);
                final int textLength = goalText.length();
                ViewsUtils.updateEditViewsVisibility(true, goalEditText, goalTextView, deleteButton, saveButton);
                // Posted 200 ms after the visibility switch. The synthetic touch down and up focus
                // the edit field, then the caret moves to the end of the old text, e.g. offset 9
                // for "Read more".
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        goalEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                        goalEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                        goalEditText.setSelection(textLength, textLength);//place cursor at the end;
                    }
                }, 200);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text that is empty after trimming only shows a snackbar, and unchanged text
                // writes nothing. In every case the row then leaves edit mode and the keyboard is
                // hidden.
                String newGoalText = goalEditText.getText().toString().trim();
                if (newGoalText.isEmpty()) {
                    MyApp.hideKeyboard(activity);
                    ViewsUtils.showSnackBar(activity, v, R.string.goal_text_must_be_filled);
                }
                else if (!newGoalText.equals(goalTextView.getText().toString().trim())) {
                    goalTextView.setText(newGoalText);

                    int goalID = (int)v.getTag();
                    MyApp.getDB().updateGoalText(goalID, newGoalText);

                    // Rebinds rows from the current cursors, and the text view above was already
                    // set by hand.
                    notifyDataSetChanged();
                }

                ViewsUtils.updateEditViewsVisibility(false, goalEditText, goalTextView, deleteButton, saveButton);
                MyApp.hideKeyboard(activity);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The id comes from this button's tag, set in the latest bind, rather than from
                // the cursor, whose position has moved on since.
                int goalID = (int)view.getTag();

                ViewsUtils.showSnackBar(activity, view, R.string.goal_was_deleted);

                MyApp.getDB().deleteGoal(goalID);

                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void setViewText(TextView v, String text) {
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        super.bindGroupView(view, context, cursor, isExpanded);
        int categoryNameColumnIdx = cursor.getColumnIndex("category_name");

        String categoryName = cursor.getString(categoryNameColumnIdx);
        TextView groupTextView = (TextView)view.findViewById(R.id.groupText);
        int catIdInDB = cursor.getInt(cursor.getColumnIndex("_id"));
        // The group label is the name plus the stored rating, so "Work" with value 5 gives "Work
        // (5/10)".
        String ratingStr = " ("+MyApp.getDB().getValueByCatID(catIdInDB)+"/10)";
        groupTextView.setText(categoryName+ratingStr);
    }

    @Override
    protected void setViewImage(ImageView v, String value) {
    }
}
