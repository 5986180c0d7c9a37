/*
 * Hosts the app's main screen: a navigation drawer picks which fragment fills the content frame,
 * and the toolbar button either opens the drawer or acts as back. The fields viewIsAtHome and
 * title are shared by displayView, updateActionBar, the back handling and the saved instance
 * state, so they always describe the fragment last chosen. On a fresh launch from inside the app
 * it shows the circle view and then runs three startup checks: a categories dialog, a cycle-ended
 * dialog and a one-time alarm setup. A header picture picked from the gallery is downsampled,
 * written to a private directory, and reloaded from that directory in onResume.
 */
package com.valdera.lifecircle.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.valdera.lifecircle.Fragments.FragmentAchievements;
import com.valdera.lifecircle.Fragments.FragmentCategories;
import com.valdera.lifecircle.Fragments.FragmentCircleView;
import com.valdera.lifecircle.Fragments.FragmentCurrentValues;
import com.valdera.lifecircle.Fragments.FragmentGoals;
import com.valdera.lifecircle.Fragments.FragmentGraphView;
import com.valdera.lifecircle.Fragments.FragmentInstructions;
import com.valdera.lifecircle.Fragments.FragmentSettings;
import com.valdera.lifecircle.Fragments.FragmentShare;
import com.valdera.lifecircle.MyApp;
import com.valdera.lifecircle.R;
import com.valdera.lifecircle.notifications.AlarmCreationIntentService;
import com.valdera.lifecircle.utils.InitialSetupStateAndConst;
import com.valdera.lifecircle.utils.ViewsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LifeWheelMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private ActionBarDrawerToggle toggle;
    private DrawerLayout drawer;
    /**
     * Bundle keys that carry viewIsAtHome and title across recreation.
     */
    private static final String VIEW_IS_AT_HOME_KEY = "VIEW_IS_AT_HOME_KEY";
    private static final String TITLE_KEY = "TITLE_KEY";
    /**
     * True only while the circle view is shown. It decides whether the toolbar button opens the
     * drawer or goes back, whether the drawer is locked, and what back does.
     */
    private boolean viewIsAtHome = true;
    /**
     * The last title set by displayView. It is saved and restored so the action bar keeps it after
     * rotation.
     */
    private String title;
    private ImageView imageView;
    /**
     * Request code for the gallery picker; onActivityResult acts only on results that carry this
     * code.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    /**
     * Holds the last dialog created by the startup checks. If both checks fire, only the
     * cycle-ended dialog stays referenced, because it is created second.
     */
    private AlertDialog alert;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_life_circle_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

         title = getString(R.string.app_name);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Makes the drawer icon match the drawer's current open or closed state.
        toggle.syncState();

        // This listener takes over the toolbar button: away from home it behaves like back, at
        // home it opens the drawer.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                if (!viewIsAtHome) { //if view is not at home, return upon the arrow press
                    onBackPressed();
                } else {
                    drawer.openDrawer(GravityCompat.START);
                }
            }
        });

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        // Inflate the header view at runtime
        View headerLayout = navigationView.inflateHeaderView(R.layout.nav_header_life_circle_main);
        // Target view for the header picture, set both on a new pick and on reload in onResume.
        imageView = (ImageView) headerLayout.findViewById(R.id.imageView);

        navigationView.setNavigationItemSelectedListener(this);

        // On recreation the fragment manager restores the shown fragment itself. Returning here
        // avoids adding a second fragment, re-showing the dialogs and re-checking the alarm.
        if(savedInstanceState != null) {  //restoring the title and drawer state on recreation
            viewIsAtHome = savedInstanceState.getBoolean(VIEW_IS_AT_HOME_KEY);
            title = savedInstanceState.getString(TITLE_KEY, getString(R.string.app_name));
            updateActionBar(title);
            return;
        }


        // Launched from a notification carrying the flag, only the goals screen opens and the
        // startup checks are skipped.
        if(getIntent().getExtras() != null) { //if the activity is opened from the notification
            if (getIntent().getExtras()
                    .getBoolean("com.valdera.lifecircle.intentCameFromNotification")) {
                displayView(R.id.nav_goals);
            }
        }
        else {//otherwise the activity is opened from within the app, so go to nav_circle
            displayView(R.id.nav_circle);
            // Both checks can show a dialog; the cycle-ended one is created later and appears on
            // top of the categories one.
            checkIfCategoriesAreEmpty();
            checkIfCycleHasEnded();
            // Runs last so the alarm service is started only on an in-app launch.
            checkIfAlarmWasSet();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //load the image from storage
        SharedPreferences sharedPrefs =
                getSharedPreferences("com.valdera.mySharedPrefs", MODE_PRIVATE );
        // Null until a picture has been picked, so the header keeps its default image.
        String path = sharedPrefs.getString("com.valdera.image", null);
        if(path != null)
            loadImageFromStorage(path);

    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(VIEW_IS_AT_HOME_KEY, viewIsAtHome);
        outState.putString(TITLE_KEY, title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener added in onCreate so the drawer no longer calls the toggle.
        drawer.removeDrawerListener(toggle);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back is handled in priority order: close the open drawer, hide the startup dialog,
        // return from any other screen to the circle, and only at home send the task to the
        // background.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if(alert != null && alert.isShowing()) {
            alert.hide();
        }
        else {
            if(!viewIsAtHome) {
                displayView(R.id.nav_circle);
            }
            else {
                // The task moves to the background instead of finishing, so the activity and its
                // state survive.
                moveTaskToBack(true);
            }
        }
    }

    /**
     * Opens the gallery picker; the chosen picture arrives in onActivityResult. If no installed
     * app can handle the pick, a snackbar is shown instead.
     */
    public void goToSettings(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, RESULT_LOAD_IMAGE);
        }
        else
            ViewsUtils.showSnackBar(getBaseContext(), view, R.string.cannot_resolve_intent);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        displayView(id);
        return true;
    }

    /**
     * Each known menu id sets the fragment, the title and viewIsAtHome together. An unknown id
     * leaves all three unchanged but still refreshes the action bar and closes the drawer.
     */
    public void displayView(int id) {
        Fragment fragment = null;
        switch (id) {
            case R.id.nav_circle:
                fragment = new FragmentCircleView();
                title = getString(R.string.app_name);
                viewIsAtHome = true;
                break;
            case R.id.nav_goals:
                fragment = new FragmentGoals();
                title = getString(R.string.goals);
                viewIsAtHome = false;
                break;
            case R.id.nav_current_values:
                fragment = new FragmentCurrentValues();
                title = getString(R.string.current_values);
                viewIsAtHome = false;
                break;
            case R.id.nav_categories:
                fragment = new FragmentCategories();
                title = getString(R.string.categories);
                viewIsAtHome = false;
                break;
            case R.id.nav_achievements:
                fragment = new FragmentAchievements();
                title = getString(R.string.achievements);
                viewIsAtHome = false;
                break;
            case R.id.nav_share:
                fragment = new FragmentShare();
                title = getString(R.string.share_action);
                viewIsAtHome = false;
                break;

            case R.id.nav_instructions:
                fragment = new FragmentInstructions();
                title = getString(R.string.instructions);
                viewIsAtHome = false;
                break;
            case R.id.nav_graph:
                fragment = new FragmentGraphView();
                title = getString(R.string.graph);
                viewIsAtHome = false;
                break;
            case R.id.nav_settings:
                fragment = new FragmentSettings();
                title = getString(R.string.settings);
                viewIsAtHome = false;
                break;
        }

        if (fragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction =
                    fragmentManager.beginTransaction();
            // The menu id, as a string, becomes the fragment tag. Nothing is added to the back
            // stack, so onBackPressed alone decides where back leads.
            fragmentTransaction.replace(R.id.content_frame, fragment, ""+id);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.commit();
        }
        // update the title, then close the drawer
        updateActionBar(title);
        drawer.closeDrawer(GravityCompat.START);
    }

    /**
     * At home the drawer is unlocked and the hamburger icon is shown. Elsewhere the drawer is
     * locked closed and the up arrow is shown, which the toolbar listener turns into a back press.
     * The step is skipped if no support action bar is set.
     */
    private void updateActionBar(@NonNull String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            if(viewIsAtHome) {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                actionBar.setDisplayHomeAsUpEnabled(false);
                toggle.setDrawerIndicatorEnabled(true);
                toggle.syncState();
            }
            else {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    private void checkIfCategoriesAreEmpty() {
        // With no categories the main screen has nothing to show, so the dialog offers a shortcut
        // to the categories list.
        if(MyApp.getDB().getCategoriesCount() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.no_categories));
            builder.setCancelable(true);
            builder.setPositiveButton(
                    getString(R.string.list_of_categories),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            displayView(R.id.nav_categories);
                        }
                    });
            // Kept in the field so that onBackPressed can hide it.
            alert = builder.create();
            alert.show();
        }
    }

    private void checkIfCycleHasEnded() {
        boolean cycleEnded = MyApp.getDB().hasCycleEnded();
        if(cycleEnded) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.cycle_finished_alert));
            builder.setCancelable(true);
            builder.setPositiveButton(
                    getString(R.string.go_to_goals),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            displayView(R.id.nav_goals);
                        }
                    });
            alert = builder.create();
            alert.show();
        }
    }

    private void checkIfAlarmWasSet() {
        SharedPreferences sharedPrefs =
                getSharedPreferences("com.valdera.mySharedPrefs",
                        MODE_PRIVATE);

        // The flag is written before the service starts, so the alarm service is started from here
        // only on the first in-app launch where the flag is still unset.
        boolean notifAlarmHasBeenSet = sharedPrefs.getBoolean("com.valdera.lifecircle.notifAlarmSet", false);
        if(!notifAlarmHasBeenSet) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean("com.valdera.lifecircle.notifAlarmSet", true).apply();
            startService(new Intent(this, AlarmCreationIntentService.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled pick returns a non-OK result or a null intent and is ignored.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK
                && intent != null) {
            Uri selectedImage = intent.getData();

            Bitmap bitmap = null;
            try {
                // The header height in pixels is used as the minimum side length the decoded
                // picture should keep.
                float scaleFactor = getResources().getDimension(R.dimen.nav_header_height);
                // If the picture cannot be opened, the exception is printed and bitmap stays null,
                // so the header and the stored path are left unchanged.
                bitmap = decodeUri(this, selectedImage, scaleFactor);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            if(bitmap != null) {
                imageView.setImageBitmap(bitmap);

                //save the directory path of the image in the SharedPreferences

                InitialSetupStateAndConst.saveImg(this, saveToInternalStorage(bitmap));
            }
        }
    }

    /**
     * Decodes in two passes: first only the dimensions, then the full picture, subsampled by the
     * largest power of two that keeps both sides at least requiredSize. For example, 2000x1500
     * with requiredSize 160 halves to 1000x750, 500x375 and 250x187.5, then stops because 125 <
     * 160, so the scale is 8. A picture under twice requiredSize on either side gets scale 1.
     */
    public static Bitmap decodeUri(Context context, Uri fileUri, float requiredSize)
            throws FileNotFoundException {

        // Decode image size
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        // In this mode decodeStream allocates no pixels and returns null; it only fills outWidth
        // and outHeight.
        boundsOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(context.getContentResolver().openInputStream(fileUri), null, boundsOptions);

        // Find the correct scale value. It should be the power of 2.
        float width_tmp = boundsOptions.outWidth, height_tmp = boundsOptions.outHeight;
        int scale = 1;
        // The halving continues only while both halves would stay at or above requiredSize, so
        // after the loop width_tmp and height_tmp are the subsampled size.
        while (true) {
            if (width_tmp / 2 < requiredSize
                    || height_tmp / 2 < requiredSize) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        // The decoder reads only one pixel out of each scale-by-scale block, which cuts memory by
        // about scale squared.
        decodeOptions.inSampleSize = scale;
        return BitmapFactory.decodeStream(context.getContentResolver().openInputStream(fileUri), null, decodeOptions);
    }

    // pass the bitmap and return the path to the directory holding the image
    private String saveToInternalStorage(Bitmap bitmapImage){
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        // private app directory "app_imageDir", created if missing
        File directory = cw.getDir("imageDir", MODE_PRIVATE);
        // The file name is fixed, so each new pick overwrites the previous picture.
        // loadImageFromStorage reads the same name.
        File mypath=new File(directory,"profile.jpg");

        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(mypath);
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns the directory rather than the file, and returns it even when the write failed.
        return directory.getAbsolutePath();
    }

    private void loadImageFromStorage(String path)
    {

        try {
            // The stored path is the directory, so the same fixed file name is appended here.
            File f=new File(path, "profile.jpg");
            FileInputStream in = new FileInputStream(f);
            Bitmap b = BitmapFactory.decodeStream(in);
            // If the file cannot be decoded, decodeStream yields null and the header image is
            // cleared.
            imageView.setImageBitmap(b);
            in.close();
        }
        catch (IOException e)
        {
            // A missing or unreadable file is only printed; the header keeps its current image.
            e.printStackTrace();
        }

    }
}
