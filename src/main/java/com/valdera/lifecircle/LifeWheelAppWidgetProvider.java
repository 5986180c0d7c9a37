/*
 * On each update, reads the goal text of every incomplete goal in the current cycle from the
 * database. It joins them with newlines and sets the same text on every widget id passed in. With
 * no such goals the widget shows an empty text.
 */
package com.valdera.lifecircle;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.database.Cursor;
import android.widget.RemoteViews;

import com.valdera.lifecircle.Database.DatabaseHelper;

/**
 * Home-screen widget listing the current cycle's goals that are not completed, one per line.
 */
public class LifeWheelAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        StringBuilder goals = new StringBuilder();
        Cursor cursor = MyApp.getDB().getAllIncompletedGoalsForCurrentCycle();
        while (cursor.moveToNext()) {
            // A newline goes only before the second and later goals, so the text has no trailing
            // empty line.
            if (goals.length() > 0) {
                goals.append('\n');
            }
            goals.append(cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_GOAL_TEXT)));
        }
        // Closed after reading so the cursor does not stay open between widget updates.
        cursor.close();

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_life_wheel);
        views.setTextViewText(R.id.widgetGoalsText, goals);
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
