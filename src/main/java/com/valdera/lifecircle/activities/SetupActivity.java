/*
 * Runs a three-step first-run setup (categories, current values, goals) driven by a step number
 * stored in shared preferences under "com.valdera.initSetupState". The next button checks the
 * database for the current step, saves the following step and calls displayStep. displayStep
 * re-reads the stored step and shows that step's fragment, title, radio indicator and an
 * explanation dialog. Back lowers the stored step by one. Once setup is marked complete, the main
 * screen opens and this activity finishes.
 */
package com.valdera.lifecircle.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valdera.lifecircle.Fragments.FragmentCategories;
import com.valdera.lifecircle.Fragments.FragmentCurrentValues;
import com.valdera.lifecircle.Fragments.FragmentGoals;
import com.valdera.lifecircle.MyApp;
import com.valdera.lifecircle.R;
import com.valdera.lifecircle.utils.InitialSetupStateAndConst;
import com.valdera.lifecircle.utils.ViewsUtils;

public class SetupActivity extends Activity {

    /**
     * Bundle key for the step title, which is the only view state saved across recreation.
     */
    final private String TITLE_TEXT = "com.valdera.titleText";

    private SharedPreferences sharedPrefs;
    private TextView titleText;
    private RadioGroup radioGroup;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup);

        // get a reference to the shared preferences for this app
        sharedPrefs = getSharedPreferences("com.valdera.mySharedPrefs", MODE_PRIVATE);

        titleText = (TextView) findViewById(R.id.title_text);

        //setup the "next" button
        Button b = (Button) findViewById(R.id.doneSetupStep);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The stored step is read on every click. A missing key defaults to the completed
                // value, which has no case here, so the click then does nothing.
                int step = sharedPrefs.getInt("com.valdera.initSetupState", InitialSetupStateAndConst.INITIAL_SETUP_COMPLETED);
                switch(step){

                    case InitialSetupStateAndConst.CATEGORIES_NOT_SET:
                        // Moving past step 1 needs at least one category in the database;
                        // otherwise the user stays on step 1 and sees a snackbar.
                        if(MyApp.getDB().getCategoriesCount() != 0) {
                            InitialSetupStateAndConst.saveInitialSetupState(SetupActivity.this, InitialSetupStateAndConst.CURRENT_VALUES_NOT_SET);
                            displayStep();
                        }
                        else {
                            ViewsUtils.showSnackBar(SetupActivity.this.getBaseContext(), view,
                                    R.string.at_least_1_category_must_be_set);
                        }
                        break;

                    case InitialSetupStateAndConst.CURRENT_VALUES_NOT_SET: //In case of 2, there are no constraints
                        InitialSetupStateAndConst.saveInitialSetupState(SetupActivity.this, InitialSetupStateAndConst.GOALS_NOT_SET);
                        displayStep();
                        break;

                    case InitialSetupStateAndConst.GOALS_NOT_SET:
                        // Step 3 can be left only once at least one goal exists. Step 4 and the
                        // completed flag are saved before the main screen starts, so the next
                        // launch skips setup. Setup then closes, so back cannot return to it.
                        if(MyApp.getDB().getGoalsCount() != 0) {
                            InitialSetupStateAndConst.saveInitialSetupState(SetupActivity.this, InitialSetupStateAndConst.INITIAL_SETUP_COMPLETED);
                            InitialSetupStateAndConst.saveSetupCompleted(SetupActivity.this, true);
                            Intent intent = new Intent(SetupActivity.this, LifeWheelMainActivity.class);
                            SetupActivity.this.startActivity(intent);
                            finish();
                        }
                        else {
                            ViewsUtils.showSnackBar(SetupActivity.this.getBaseContext(), view,
                                    R.string.at_least_1_goal_should_be_set);
                        }
                        break;
                }
            }
        });

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        // On recreation the fragment manager restores the fragment, and the explanation dialog is
        // not shown again.
        if(savedInstanceState == null)
            displayStep();


    }

    /**
     * Shows the fragment and a non-cancelable explanation dialog for the stored step. OK only
     * dismisses it. Step 4 launches the main screen and closes setup instead.
     */
    private void displayStep() {
        // Callers save the new step before calling this method, so the switch always reflects the
        // latest choice.
        int step = sharedPrefs.getInt("com.valdera.initSetupState", InitialSetupStateAndConst.INITIAL_SETUP_COMPLETED);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so only OK can dismiss the dialog; OK does nothing else.
        builder.setCancelable(false);

        builder.setPositiveButton(getResources().getString(R.string.ok_option),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        return;
                    }
                }
        );
        Fragment fragment = null;

        switch (step) {
            case InitialSetupStateAndConst.CATEGORIES_NOT_SET:
                titleText.setText(getString(R.string.categories));
                fragment = new FragmentCategories();
                // The three radio buttons act as a progress indicator for steps 1 to 3.
                radioGroup.check(R.id.radioButton);
                builder.setMessage(getResources().getString(R.string.set_categories));
                break;
            case InitialSetupStateAndConst.CURRENT_VALUES_NOT_SET:
                titleText.setText(getString(R.string.current_values));
                fragment = new FragmentCurrentValues();
                radioGroup.check(R.id.radioButton2);
                builder.setMessage(getResources().getString(R.string.set_current_values));
                break;
            case InitialSetupStateAndConst.GOALS_NOT_SET:
                titleText.setText(getString(R.string.goals));
                fragment = new FragmentGoals();
                radioGroup.check(R.id.radioButton3);
                builder.setMessage(getResources().getString(R.string.set_goals));
                break;

            // Reached when the stored step is already complete, for example with a missing key.
            // The completed flag is saved and control passes to the main screen.
            case InitialSetupStateAndConst.INITIAL_SETUP_COMPLETED:
                InitialSetupStateAndConst.saveSetupCompleted(this, true );
                Intent intent = new Intent(this, LifeWheelMainActivity.class);
                startActivity(intent);
                finish();
                return;
        }
        if (fragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction =
                    fragmentManager.beginTransaction();
            // The step number, as a string, becomes the fragment tag. replace drops the previous
            // step's fragment without a back stack, so onBackPressed handles back.
            fragmentTransaction.replace(R.id.content_frame, fragment, ""+step);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.commit();
        }
        // The dialog is shown on every step change, including when going back.
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The fragment is restored by the system, so only the title text has to be saved by hand.
        savedInstanceState.putString(TITLE_TEXT, titleText.getText().toString());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        String title = savedInstanceState.getString(TITLE_TEXT);
        titleText.setText(title);
    }

    @Override
    public void onBackPressed() {
        //need to go back from FragmentCurrentValues and FragmentGoals but not from FragmentCategories
        SharedPreferences sharedPrefs = getSharedPreferences("com.valdera.mySharedPrefs", MODE_PRIVATE);
        int step = sharedPrefs.getInt("com.valdera.initSetupState", InitialSetupStateAndConst.INITIAL_SETUP_COMPLETED);

        // Back moves only from step 2 or 3. On step 1 or once complete it does nothing, and since
        // super is not called, back never closes setup. Decrementing assumes each step constant is
        // one more than the one before.
        if(step == InitialSetupStateAndConst.CURRENT_VALUES_NOT_SET || step == InitialSetupStateAndConst.GOALS_NOT_SET) {
            //go one step back
            step--;
            InitialSetupStateAndConst.saveInitialSetupState(this, step);
            displayStep();
        }

    }
}
