/*
 * Shows each category's value for the current cycle in a list, or, when no categories exist, a
 * dialog that leads to the categories screen. The same fragment serves both the setup flow and the
 * main activity: inside SetupActivity the setup-done button is hidden, elsewhere it marks setup
 * completed and opens the goals screen.
 */
package com.valdera.lifecircle.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.valdera.lifecircle.MyApp;
import com.valdera.lifecircle.R;
import com.valdera.lifecircle.activities.LifeWheelMainActivity;
import com.valdera.lifecircle.activities.SetupActivity;
import com.valdera.lifecircle.adapters.FragmentCurrentValuesCursorAdapter;
import com.valdera.lifecircle.utils.InitialSetupStateAndConst;

public class FragmentCurrentValues extends Fragment {

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them after
     * configuration changes or process death.
     */
    public FragmentCurrentValues() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_current_values, container, false);


        // Only with at least one category is the cursor queried and the adapter attached;
        // otherwise the list view is left without an adapter.
        if(MyApp.getDB().getCategoriesCount() != 0) {

            // adding cursor of the current cycle categories to the listView adapter
            Cursor cursor = MyApp.getDB().getAllCategoryValuesForCurrentCycle();

            String[] from = new String[]{"_id", "category_name", "current_value"};
            int[] to = new int[]{R.id.categoryText, R.id.plus_minus_text};

            //noinspection deprecation
            FragmentCurrentValuesCursorAdapter adapter = new FragmentCurrentValuesCursorAdapter(getActivity(), R.layout.fragment_current_values_child_item, cursor, from, to, CursorAdapter.FLAG_AUTO_REQUERY);

            ListView lv = (ListView) rootView.findViewById(R.id.catListView);
            lv.setAdapter(adapter);

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(R.string.no_categories));
            // Not cancelable, so back presses and outside taps do not close it and only the
            // positive button dismisses it.
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.list_of_categories), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // In the setup screen the button only closes the dialog.
                    if (getActivity() instanceof LifeWheelMainActivity) {
                        ((LifeWheelMainActivity) getActivity()).displayView(R.id.nav_categories);
                    }
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }

        View setupDoneBtn = rootView.findViewById(R.id.setupDoneButton);

        // here we check if the activity is SetupActivity, if yes it hides the "Setup done" button and if no it sets a listener to it
        if(getActivity() instanceof SetupActivity) {
            setupDoneBtn.setVisibility(View.GONE);
        } else {
            setupDoneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Completion is saved before navigating, so the flag is stored even when the
                    // host is not LifeWheelMainActivity and no navigation follows.
                    InitialSetupStateAndConst.saveSetupCompleted(getActivity(), true);
                    Activity activity = getActivity();
                    if (activity instanceof LifeWheelMainActivity) {
                        ((LifeWheelMainActivity) activity).displayView(R.id.nav_goals);
                    }
                }
            });
        }

        return rootView;
    }
}
