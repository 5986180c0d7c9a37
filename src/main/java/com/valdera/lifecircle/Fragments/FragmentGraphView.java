/*
 * Shows a graph view above a legend ListView. The legend is filled from a cursor of all
 * categories, with category_name bound into each row's name text. A tap on a legend row toggles
 * selectedCategoryID between that row's id and -1. It then invalidates the graph so it redraws,
 * and getSelectedCategoryID exposes the current choice.
 */
package com.valdera.lifecircle.Fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valdera.lifecircle.MyApp;
import com.valdera.lifecircle.R;
import com.valdera.lifecircle.adapters.FragmentStatLegendCursorAdapter;

/**
 * Values of the categories across cycles. Tapping a legend row shows that category alone; tapping
 * it again shows all of them.
 */
public class FragmentGraphView extends Fragment {

    /**
     * -1 means no single category is chosen, so the screen starts with all of them.
     */
    private int selectedCategoryID = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_graph_view, container, false);
        final View graph = rootView.findViewById(R.id.graph);

        String[] from = new String[]{"category_name"};
        int[] to = new int[]{R.id.categoryNameTextView};
        //noinspection deprecation
        FragmentStatLegendCursorAdapter adapter = new FragmentStatLegendCursorAdapter(getActivity(),
                R.layout.fragment_graph_legend_item, MyApp.getDB().getAllCategories(), from, to, 0);

        final ListView legend = (ListView) rootView.findViewById(R.id.legendListView);
        legend.setAdapter(adapter);
        legend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // id is the cursor row id the adapter reports for the tapped row, narrowed to int.
                // Tapping the chosen row again clears the choice; tapping another row switches to
                // it.
                if (selectedCategoryID == (int) id) {
                    selectedCategoryID = -1;
                    // Only a deselect unchecks the row, so the list stops marking a category that
                    // is no longer chosen.
                    legend.setItemChecked(position, false);
                } else {
                    selectedCategoryID = (int) id;
                }
                graph.invalidate();
            }
        });
        return rootView;
    }

    /**
     * The category the graph shows, or -1 for all of them.
     */
    public int getSelectedCategoryID() {
        return selectedCategoryID;
    }
}
