/*
 * Inflates the wheel layout without attaching it to the container, because the fragment framework
 * attaches the returned view itself.
 */
package com.valdera.lifecircle.Fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdera.lifecircle.R;

/**
 * Home screen: the user's life wheel.
 */
public class FragmentCircleView extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_circle_view, container, false);
    }
}
