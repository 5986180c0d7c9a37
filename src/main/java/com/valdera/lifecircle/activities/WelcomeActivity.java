package com.valdera.lifecircle.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.valdera.lifecircle.MyApp;
import com.valdera.lifecircle.R;
import com.valdera.lifecircle.utils.InitialSetupStateAndConst;

/**
 * Entry routing. On first run it shows the welcome screen; afterwards it opens setup or the main
 * screen depending on the stored setup state. It closes once it has opened the next screen.
 */
public class WelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.valdera.mySharedPrefs", MODE_PRIVATE);

        // true, first time the user is using the app
        if(!sharedPreferences.getBoolean("com.valdera.wms", false)) {
            setContentView(R.layout.activity_welcome);
            Button welcomeButton = (Button)findViewById(R.id.button_welcome);
            welcomeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //create the initial cycle, categories and values
                    MyApp.getDB().createNewCycleFor2weeks();
                    MyApp.getDB().populateCategoryTable();
                    MyApp.getDB().createInitValues();
                    // The flags are saved only after seeding the database. If the process dies
                    // before this, the welcome screen and the seeding run again on the next
                    // launch.
                    InitialSetupStateAndConst.saveWelcomeMessageShown(getBaseContext(),true);
                    InitialSetupStateAndConst.saveInitialSetupState(getBaseContext(),InitialSetupStateAndConst.CATEGORIES_NOT_SET);
                    Intent intent = new Intent(WelcomeActivity.this, SetupActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }

        else { // the user already went through the welcome screen

            // Defaults to 1 here, unlike SetupActivity's 4. Any value other than 4, including a
            // missing one, reopens setup.
            int initSetupState = sharedPreferences.getInt("com.valdera.initSetupState", InitialSetupStateAndConst.CATEGORIES_NOT_SET);
            switch(initSetupState){
                case InitialSetupStateAndConst.INITIAL_SETUP_COMPLETED: //setup has been completed
                    Intent intent = new Intent(this, LifeWheelMainActivity.class);
                    startActivity(intent);
                    break;
                default: //setup activity was interrupted before it was completed
                    intent = new Intent(this, SetupActivity.class);
                    startActivity(intent);
                    break;
            }
            finish();
        }
    }
}
