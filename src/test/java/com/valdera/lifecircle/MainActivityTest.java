/*
 * Checks navigation and the header picture of LifeWheelMainActivity. The first test opens each
 * drawer item through the NavigationView menu and returns home, alternately by the toolbar button
 * and by back. assertScreen compares the fragment in content_frame, its tag and the action bar
 * title. The second test clicks the header image first with no gallery installed and then with a
 * stubbed one, and feeds a picked PNG back as an activity result.
 */
package com.valdera.lifecircle;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdera.lifecircle.activities.LifeWheelMainActivity;
import com.valdera.lifecircle.utils.InitialSetupStateAndConst;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestData.welcome();
        // The setup state is written synchronously, before either test builds an activity.
        TestData.prefs().edit().putInt(InitialSetupStateAndConst.INIT_SETUP_STATE, 4).commit();
    }

    /** Each drawer item opens its screen and title; up and back lead home; back at home moves the task back. */
    @Test
    public void drawerOpensEachScreenAndUpOrBackReturnsToTheWheel() {
        LifeWheelMainActivity activity = Robolectric.buildActivity(LifeWheelMainActivity.class).setup().get();
        assertScreen(activity, R.id.nav_circle, "FragmentCircleView", "Life Wheel");
        // Expected fragment class names in drawer order; index 0 is the home wheel, so the loop
        // starts at 1.
        String[] screens = {"FragmentCircleView", "FragmentGoals", "FragmentCurrentValues", "FragmentCategories",
                "FragmentAchievements", "FragmentGraphView", "FragmentShare", "FragmentInstructions", "FragmentSettings"};
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 1; i < screens.length; i++) {
            int id = menu.getItem(i).getItemId();
            // performIdentifierAction selects the item as a tap in the drawer menu would.
            menu.performIdentifierAction(id, 0);
            assertScreen(activity, id, screens[i], menu.getItem(i).getTitle());
            // Even indexes leave through the toolbar's navigation button and odd ones through
            // back, so both ways home are tried on several screens.
            if (i % 2 == 0) {
                navigationButton(activity).performClick();
            } else {
                activity.onBackPressed();
            }
            assertScreen(activity, R.id.nav_circle, "FragmentCircleView", "Life Wheel");
        }

        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // Back on the home screen moves the task back instead of finishing the activity, as both
        // checks around it require.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        // An intent with INTENT_CAME_FROM_NOTIF set to true must open Goals instead of the wheel.
        Intent notification = new Intent().putExtra(InitialSetupStateAndConst.INTENT_CAME_FROM_NOTIF, true);
        assertScreen(Robolectric.buildActivity(LifeWheelMainActivity.class, notification).setup().get(),
                R.id.nav_goals, "FragmentGoals", "Goals");
    }

    /** The header picture opens a gallery or says none can; a picked image is scaled, stored and reloaded. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profilePictureIsPickedScaledSavedAndShownAgain() throws Exception {
        LifeWheelMainActivity activity = Robolectric.buildActivity(LifeWheelMainActivity.class).setup().get();
        ImageView header = headerImage(activity);
        header.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no activity resolving the pick intent, nothing starts and the cannot_resolve_intent
        // snackbar is shown instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        TextView snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.cannot_resolve_intent), snackbar.getText().toString());

        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "Pick";
        // Registering a fake gallery for ACTION_PICK on external images lets the same click start
        // an activity for a result.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        header.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());

        // The header height in pixels, cut to an int, is the unit for the source size and the
        // expected width.
        int headerPx = (int) activity.getResources().getDimension(R.dimen.nav_header_height);
        File picked = new File(activity.getCacheDir(), "picked.png");
        // Worked example: with a header of 100 px the source is 408 x 500 and the shown width must
        // be 102, a quarter of the source width.
        Bitmap source = Bitmap.createBitmap(headerPx * 4 + 8, headerPx * 5, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        // PNG is lossless and ignores the quality value; a solid blue image makes the later pixel
        // check independent of position.
        try (FileOutputStream out = new FileOutputStream(picked)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // receiveResult hands the activity a RESULT_OK result carrying the file's Uri.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Bitmap shown = ((BitmapDrawable) header.getDrawable()).getBitmap();
        assertEquals(headerPx + 2, shown.getWidth());

        // A fresh activity must show the stored picture without a new pick, checked by one pixel
        // being blue.
        Activity again = Robolectric.buildActivity(LifeWheelMainActivity.class).setup().get();
        Bitmap reloaded = ((BitmapDrawable) headerImage(again).getDrawable()).getBitmap();
        assertEquals(Color.BLUE, reloaded.getPixel(10, 10));
    }

    private static void assertScreen(LifeWheelMainActivity activity, int id, String screen, CharSequence title) {
        // Pending transactions are run first, or the previous screen's fragment could still be in
        // content_frame.
        activity.getFragmentManager().executePendingTransactions();
        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(screen, shown.getClass().getSimpleName());
        assertEquals("" + id, shown.getTag());
        assertEquals(title.toString(), activity.getSupportActionBar().getTitle().toString());
    }

    private static View navigationButton(Activity activity) {
        // The toolbar's navigation button is taken to be its first ImageButton child; null is
        // returned if there is none.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        return null;
    }

    private static ImageView headerImage(Activity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.imageView);
    }
}
