/*
 * Binds one Switch to the boolean AUTOPROGRESS_SETTING in the app's private shared preferences.
 * The switch starts from the stored value, or false when none is stored. Each toggle writes the
 * new state back.
 */
package com.valdera.lifecircle.Fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.valdera.lifecircle.R;
import com.valdera.lifecircle.utils.InitialSetupStateAndConst;

/**
 * The autoprogress switch that CircleView reads.
 */
public class FragmentSettings extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        final SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                InitialSetupStateAndConst.SHARED_PREFS, Context.MODE_PRIVATE);
        Switch autoprogressSwitch = (Switch) rootView.findViewById(R.id.autoprogressSwitch);
        // The stored state is set before the listener is attached, so this initial setChecked does
        // not write anything back.
        autoprogressSwitch.setChecked(sharedPreferences.getBoolean(InitialSetupStateAndConst.AUTOPROGRESS_SETTING, false));
        autoprogressSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so later reads in the process see the new value.
                sharedPreferences.edit().putBoolean(InitialSetupStateAndConst.AUTOPROGRESS_SETTING, isChecked).apply();
            }
        });
        return rootView;
    }
}
