/*
 * Shows an expandable list in which each category is a group labeled with its name and a rating
 * out of ten, and its children are that category's completed goals. The group cursor must carry
 * "_id" and "category_name". For each group, getChildrenCursor passes that "_id" to the app
 * database to get a child cursor whose rows must carry "goal_text". The setViewText and
 * setViewImage overrides make the base class's column-to-view mapping do nothing, so text is
 * written only in the two bind methods.
 */
package com.valdera.lifecircle.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.valdera.lifecircle.MyApp;
import com.valdera.lifecircle.R;

public class FragmentAchievementsCursorTreeAdapter extends SimpleCursorTreeAdapter {

    public FragmentAchievementsCursorTreeAdapter(Context context, Cursor cursor, int groupLayout, String[] groupFrom, int[] groupTo, int childLayout, String[] childrenFrom, int[] childrenTo) {
        super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childrenFrom, childrenTo);
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // Given the group, we return a cursor for all the children within that group
        int idx = groupCursor.getColumnIndex("_id");

        return MyApp.getDB().getAllCompletedGoalsForCatId(groupCursor.getInt(idx));
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        // The base call runs the from/to mapping, which writes nothing because setViewText is
        // empty. The label is then built by hand, so the name "Health" with stored value 7 gives
        // "Health (7/10)".
        super.bindGroupView(view, context, cursor, isExpanded);
        int categoryNameColumnIdx = cursor.getColumnIndex("category_name");

        String categoryName = cursor.getString(categoryNameColumnIdx);
        TextView groupTextView = (TextView) view.findViewById(R.id.groupText);
        int catIdInDB = cursor.getInt(cursor.getColumnIndex("_id"));
        String ratingStr = " (" + MyApp.getDB().getValueByCatID(catIdInDB) + "/10)";
        groupTextView.setText(categoryName + ratingStr);
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        // As with groups, the base mapping is a no-op, so the goal text comes only from the lines
        // below.
        super.bindChildView(view, context, cursor, isLastChild);
        int nameColumnIdx = cursor.getColumnIndex("goal_text");
        String goalText = cursor.getString(nameColumnIdx);
        TextView goalTextView = (TextView) view.findViewById(R.id.goalTextView);
        goalTextView.setText(goalText);
    }

    @Override
    public void setViewText(TextView v, String text) {
    }

    @Override
    protected void setViewImage(ImageView v, String value) {
    }
}
