package com.valdera.lifecircle.Fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdera.lifecircle.R;

/**
 * How to use the wheel, with the outline wheel of the user's categories.
 */
public class FragmentInstructions extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here (false): the fragment manager adds the view to container itself.
        return inflater.inflate(R.layout.fragment_instructions, container, false);
    }
}
