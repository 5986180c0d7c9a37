/*
 * Drives the drawer screens of the main activity under Robolectric with native graphics and checks
 * them by their pixels: the wheel sectors, the graph lines, the shared PNG and the outline wheel
 * of the instructions. setUp seeds the welcome data, stores setup step 4 and gives the category at
 * list index i the value i + 2, all before the activity is built, so each category can be told
 * apart by colour and radius. The helpers open a drawer item and flush its fragment transaction
 * and main-looper work, render a view into a bitmap, and sample the pixel of one sector at a given
 * distance from the centre.
 */
package com.valdera.lifecircle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;

import com.valdera.lifecircle.Database.Goal;
import com.valdera.lifecircle.Fragments.FragmentGraphView;
import com.valdera.lifecircle.activities.LifeWheelMainActivity;
import com.valdera.lifecircle.utils.InitialSetupStateAndConst;
import com.valdera.lifecircle.views.EmptyCircleView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    /**
     * The colour expected just beyond the edge of a filled sector, sampled half a step past its
     * value.
     */
    private static final int GREY = Color.rgb(240, 240, 240);
    private LifeWheelMainActivity activity;
    /**
     * Category ids in database order. The helpers take an index into this list, not an id.
     */
    private List<Integer> ids;

    @Before
    public void setUp() {
        TestData.welcome();
        // Step 4 is the value SetupActivityTest sees stored once setup is finished, so the main
        // screen opens as after a completed setup.
        TestData.prefs().edit().putInt(InitialSetupStateAndConst.INIT_SETUP_STATE, 4).commit();
        ids = MyApp.getDB().getAllCategoryIds();
        for (int i = 0; i < ids.size(); i++) {
            // Each category gets a different radius: index 0 reaches 2 steps and index 3 reaches
            // 5.
            setValue(i, i + 2);
        }
        activity = Robolectric.buildActivity(LifeWheelMainActivity.class).setup().get();
    }

    /** The wheel: a sector per category in its colour sized by value, grown by autoprogress set in settings. */
    @Test
    public void wheelDrawsSectorsByValueAndAutoprogressFromSettingsGrowsThem() {
        Bitmap wheel = draw(activity.findViewById(R.id.circleView));
        for (int i = 0; i < ids.size(); i++) {
            // Half a step inside the edge must show the category colour and half a step outside
            // must show grey: for index 0, with value 2, that is 1.5 and 2.5 steps.
            assertEquals(colour(i), sector(wheel, i, i + 1.5f));
            assertEquals(GREY, sector(wheel, i, i + 2.5f));
        }

        // One done and one open goal go on category 0. With autoprogress on, its sector is then
        // expected to be coloured at 5.5 steps and grey at 6.5, where the edge was at 2 before.
        MyApp.getDB().createGoal(new Goal(ids.get(0), "done", 1));
        MyApp.getDB().createGoal(new Goal(ids.get(0), "open", 0));
        open(R.id.nav_settings);
        activity.findViewById(R.id.autoprogressSwitch).performClick();
        assertTrue(TestData.prefs().getBoolean(InitialSetupStateAndConst.AUTOPROGRESS_SETTING, false));
        activity.onBackPressed();
        // Runs the work posted by the back navigation, so the wheel is drawn again with the new
        // setting before it is sampled.
        shadowOf(Looper.getMainLooper()).idle();
        wheel = draw(activity.findViewById(R.id.circleView));
        assertEquals(colour(0), sector(wheel, 0, 5.5f));
        assertEquals(GREY, sector(wheel, 0, 6.5f));

        open(R.id.nav_settings);
        // A freshly opened settings screen must show the switch as checked, matching the stored
        // preference.
        assertTrue(((Switch) activity.findViewById(R.id.autoprogressSwitch)).isChecked());
    }

    /** The graph asks for two cycles, then draws every category's line or only the tapped one's. */
    @Test
    public void graphDrawsCategoryLinesOverCyclesForAllOrTheTappedCategory() {
        open(R.id.nav_graph);
        View graph = activity.findViewById(R.id.graph);
        // With a single cycle, none of the category colours may appear, while dark blue must be
        // among the drawn pixels.
        assertTrue(categoryColours(graph, -2).contains(activity.getColor(R.color.dark_blue)));

        // Moves the current cycle to run from 28 to 14 days before today, then adds a new cycle
        // with its own values, so the graph has two cycles to draw.
        TestData.currentCycleFrom(-28, -14);
        MyApp.getDB().createNewCycleFor2weeks();
        MyApp.getDB().createInitValues();
        for (int i = 0; i < ids.size(); i++) {
            setValue(i, 9 - i);
        }
        // With two cycles, every category's colour must appear. The returned set is not needed
        // here.
        categoryColours(graph, -1);

        FragmentGraphView fragment =
                (FragmentGraphView) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        ListView legend = activity.findViewById(R.id.legendListView);
        View row = legend.getChildAt(1);
        // Tapping legend row 1 selects the category at index 1. The same tap repeated below clears
        // the selection back to -1.
        legend.performItemClick(row, 1, legend.getItemIdAtPosition(1));
        assertEquals((int) ids.get(1), fragment.getSelectedCategoryID());
        // While index 1 is selected, only its colour may appear in the graph.
        categoryColours(graph, 1);
        legend.performItemClick(row, 1, legend.getItemIdAtPosition(1));
        assertEquals(-1, fragment.getSelectedCategoryID());
    }

    /** Share hands a chooser a readable FileProvider PNG of the wheel. */
    @Test
    public void shareButtonSendsAPngOfTheWheelThroughTheFileProvider() throws Exception {
        open(R.id.nav_share);
        activity.findViewById(R.id.shareButton).performClick();
        // The share button starts a chooser that wraps the actual send intent as its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Only the scheme and the authority are compared, not the path of the file.
        assertEquals("content://com.valdera.lifecircle.fileprovider", uri.getScheme() + "://" + uri.getAuthority());

        // The stream is read back through the content resolver, so the URI must be served by the
        // provider. The PNG must be as wide as the wheel view and show category 0's colour at 1.5
        // steps.
        Bitmap png = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(uri));
        assertEquals(activity.findViewById(R.id.circleView).getWidth(), png.getWidth());
        assertEquals(colour(0), sector(png, 0, 1.5f));
    }

    /** Instructions show the outline wheel, without the category colours. */
    @Test
    public void instructionsShowTheEmptyWheel() {
        open(R.id.nav_instructions);
        ViewGroup screen = (ViewGroup) activity.getFragmentManager().findFragmentById(R.id.content_frame).getView();
        // Child 1 of the fragment's root view is expected to be the outline wheel, and it must be
        // visible.
        View wheel = screen.getChildAt(1);
        assertTrue(wheel instanceof EmptyCircleView && wheel.isShown());
        assertTrue(categoryColours(wheel, -2).contains(activity.getColor(R.color.dark_blue)));
    }

    /**
     * Picks the drawer item as a menu tap would, then executes the fragment transaction and any
     * posted main-looper work, so the new screen is in place when this returns.
     */
    private void open(int itemId) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setValue(int index, int value) {
        // Looks up the value row of the category at the index and overwrites its value. The first
        // element of the returned pair serves as the value id.
        MyApp.getDB().updateCategoryValueForID(MyApp.getDB().getValueIdAndValueByCatId(ids.get(index)).first, value);
    }

    private int colour(int index) {
        // Parses the stored colour string, for example a #RRGGBB hex, into an ARGB int that can be
        // compared directly with pixels.
        return Color.parseColor(MyApp.getDB().getCategoryColor(ids.get(index)));
    }

    /** The pixel in the middle of a sector at the given number of value steps from the centre. */
    private int sector(Bitmap wheel, int index, float steps) {
        // The angle of the middle of the sector: with 8 categories, index 0 is at 22.5 degrees.
        // Because y grows downward, angles run clockwise from the positive x axis.
        double angle = Math.toRadians((index + 0.5) * 360 / ids.size());
        // The bitmap width is taken as 30 steps: on a 600-pixel bitmap, 1.5 steps is 600 × 1.5 /
        // 30 = 30 pixels from the centre.
        float radius = steps * wheel.getWidth() / 30f;
        return wheel.getPixel((int) (wheel.getWidth() / 2f + radius * Math.cos(angle)),
                (int) (wheel.getHeight() / 2f + radius * Math.sin(angle)));
    }

    private static Bitmap draw(View view) {
        // ARGB_8888 keeps 8 bits per channel, so the pixels can be compared for equality with
        // parsed colours.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Asserts the view draws no category colour (-2), all (-1) or only the indexed one; returns its colours. */
    private Set<Integer> categoryColours(View view, int only) {
        Bitmap bitmap = draw(view);
        Set<Integer> drawn = new HashSet<>();
        // Every pixel is collected, so the check is only whether a colour appears anywhere, not
        // where it appears.
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                drawn.add(bitmap.getPixel(x, y));
            }
        }
        for (int i = 0; i < ids.size(); i++) {
            // For -1 every colour must be present, for -2 none may be, and for an index only that
            // one. Any other colour present or absent fails the assertion.
            assertEquals(only == -1 || only == i, drawn.contains(colour(i)));
        }
        return drawn;
    }
}
