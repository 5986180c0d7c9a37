/*
 * Tests under Robolectric that the home screen widget lists the open goals. Two goals are made on
 * the first category, a widget of the provider is created, the goals screen is opened and one goal
 * is ticked. The widget still shows both goals right after the tick and only the open one once the
 * activity pauses, so the widget is updated when the screen is left.
 */
package com.valdera.lifecircle;

import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.valdera.lifecircle.Database.Goal;
import com.valdera.lifecircle.activities.LifeWheelMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /** Leaving the goals screen after ticking a goal shows only the open goals on the widget. */
    @Test
    public void leavingGoalsUpdatesTheWidgetWithOpenGoals() {
        TestData.welcome();
        int category = MyApp.getDB().getAllCategoryIds().get(0);
        MyApp.getDB().createGoal(new Goal(category, "Swim", 0));
        MyApp.getDB().createGoal(new Goal(category, "Cook", 0));
        ShadowAppWidgetManager widgets =
                shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // createWidget binds a widget of the provider with the given layout and returns its id,
        // which is used later to get its view.
        int widgetId = widgets.createWidget(LifeWheelAppWidgetProvider.class, R.layout.widget_life_wheel);

        ActivityController<LifeWheelMainActivity> controller =
                Robolectric.buildActivity(LifeWheelMainActivity.class).setup();
        LifeWheelMainActivity activity = controller.get();
        activity.displayView(R.id.nav_goals);
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        // The goal row is found by its text inside the expandable list, and its checkbox is
        // reached through the text view's parent.
        activity.findViewById(R.id.elvCat).findViewsWithText(found, "Swim", View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).findViewById(R.id.doneCbx).performClick();
        // Before the pause, both goals are listed, joined by a newline.
        assertEquals("Swim\nCook", widgetText(widgets, widgetId));

        // pause drives onPause, which is when the widget is expected to change.
        controller.pause();
        assertEquals("Cook", widgetText(widgets, widgetId));
    }

    private static String widgetText(ShadowAppWidgetManager widgets, int widgetId) {
        View widget = widgets.getViewFor(widgetId);
        return ((TextView) widget.findViewById(R.id.widgetGoalsText)).getText().toString();
    }
}
