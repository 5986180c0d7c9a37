/*
 * Manages categories: it lists them through a CursorLoader on the provider's categories URI and
 * adds new ones from a name field, a colour swatch and an optional starting value. The chosen
 * colour is held as a hex string in currentColor, shared by the swatch click, the picker callback,
 * the add button and onSaveInstanceState, so it survives recreation. Adding writes a category row
 * and then a values row for the current cycle through the ContentResolver, and the list refreshes
 * from the loader rather than by manual requery. The open picker popup is tracked in one field and
 * dismissed on pause.
 */
package com.valdera.lifecircle.Fragments;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.valdera.lifecircle.MyApp;
import com.valdera.lifecircle.R;
import com.valdera.lifecircle.adapters.FragmentCategoriesCursorAdapterForLoader;
import com.valdera.lifecircle.utils.ViewsUtils;
import com.valdera.lifecircle.views.PlusMinusTextView;

import top.defaults.colorpicker.ColorPickerPopup;

public class FragmentCategories extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Bundle key under which the hex colour string is saved and later restored in onCreateView.
     */
    private final static String CURRENT_CATEGORY_COLOR = "com.valdera.currentCategoryColor";
    private FragmentCategoriesCursorAdapterForLoader adapter;
    /**
     * Loader id passed to the activity's LoaderManager, which is shared with anything else the
     * activity loads, so the id identifies this loader there.
     */
    private final static int LOADER_ID = 2;
    private final static String uriStringOfCategories = "content://com.valdera.lifecircle.provider/categories";
    private final static String uriStringOfValues = "content://com.valdera.lifecircle.provider/values";
    private PlusMinusTextView curValueView;
    private EditText categoryNameToAdd;
    private String currentColor;


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_categories, container, false);

        View categoryColorView = rootView.findViewById(R.id.category_color_view);

        // On first creation the default is the yellow resource converted to hex; after recreation
        // the saved string is used, so a colour picked before rotation is kept.
        if (savedInstanceState == null) {
            currentColor = ViewsUtils.getHexStringFromColor(getResources().getColor(R.color.yellow));
        } else {
            currentColor = savedInstanceState.getString(CURRENT_CATEGORY_COLOR);
        }

        // The swatch starts in the current colour, so it matches what the add button will store as
        // color_code.
        categoryColorView.setBackgroundColor(Color.parseColor(currentColor));

        categoryColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull final View view) {
                // Any previous popup is dismissed before a new one is created, so repeated taps
                // never stack popups, and the field then points at the newest one for onPause to
                // close.
                if(colorPickerPopup != null)
                    colorPickerPopup.dismiss();

                colorPickerPopup = ViewsUtils.createColorPickerPopup(getActivity(), currentColor);

                colorPickerPopup.show(view, new ColorPickerPopup.ColorPickerObserver() {
                    @Override
                    public void onColorPicked(int color) {
                        // Picking updates both the swatch and currentColor, the value the add
                        // button later writes as color_code.
                        view.setBackgroundColor(color);
                        currentColor = ViewsUtils.getHexStringFromColor(color);
                    }
                });
            }
        });

        categoryNameToAdd = (EditText) rootView.findViewById(R.id.catNameToAdd);
        categoryNameToAdd.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                // Enter on key down only hides the keyboard and returns true, which consumes the
                // key so the field does not handle it further.
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    MyApp.hideKeyboard(getActivity());
                    return true;
                }
                return false;
            }
        });

        curValueView = (PlusMinusTextView) rootView.findViewById(R.id.plus_minus_value_view);

        // in case if the feature of setting starting value is disabled we hide this LinearLayout
        if(!getActivity().getSharedPreferences("com.valdera.mySharedPrefs", Context.MODE_PRIVATE).getBoolean("com.valdera.sc",false)) {
            // The preference defaults to false, so the starting-value row stays hidden unless it
            // was enabled; curValueView is still read when adding.
            rootView.findViewById(R.id.defValueLayout).setVisibility(View.GONE);
        }

        ListView lv = (ListView) rootView.findViewById(R.id.lvCat);
        String[] from = {"_id", "category_name", "color_code"};
        int[] to = {R.id.categoryNameTextView, R.id.deleteCategoryBtn};

        //noinspection deprecation
        adapter = new FragmentCategoriesCursorAdapterForLoader(getActivity(), R.layout.fragment_categories_child_item, null, from, to, CursorAdapter.FLAG_AUTO_REQUERY);

        // The adapter starts with a null cursor, so the empty view shows until onLoadFinished
        // supplies the categories cursor.
        lv.setEmptyView(rootView.findViewById(R.id.emptyList));
        lv.setAdapter(adapter);
        // Because the activity's LoaderManager is used, initLoader reuses an existing loader with
        // this id when the fragment view is recreated, attaches these callbacks and redelivers its
        // last cursor.
        getActivity().getLoaderManager().initLoader(LOADER_ID, null, this);

        Button addCatButton = (Button) rootView.findViewById(R.id.addCat);

        addCatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed, so input made only of spaces counts as empty.
                String newCategoryName = categoryNameToAdd.getText().toString().trim();

                if (newCategoryName.isEmpty()) {
                    MyApp.hideKeyboard(getActivity());
                    ViewsUtils.showSnackBar(getActivity(), v, R.string.category_name_must_be_filled);
                } else if (MyApp.getDB().getCategoriesCount() > 19) {
                    // The limit check runs before inserting: with 19 categories the add goes ahead
                    // and makes 20, with 20 or more it is refused with a snackbar.
                    MyApp.hideKeyboard(getActivity());
                    ViewsUtils.showSnackBar(getActivity(), v, R.string.categories_limit_reached);
                } else {


                    // The category row is inserted first because its new id, read from the
                    // returned URI, becomes the category_id of the values row.
                    ContentResolver contentResolver = getActivity().getContentResolver();
                    ContentValues values = new ContentValues();

                    values.put("category_name", newCategoryName);
                    // here put color code too
                    values.put("color_code", currentColor);

                    // Insert the new row, will return the URI of the new row
                    Uri newCategoryUri = contentResolver.insert(Uri.parse(uriStringOfCategories), values);


                    // The name field is cleared whether or not the insert returned a URI.
                    categoryNameToAdd.setText(null);

                    // With a null URI no values row is written and curValueView keeps its value;
                    // for a returned URI ending in /7, getLastPathSegment gives "7", stored as
                    // category_id.
                    if (newCategoryUri != null) {
                        // Getting the ID from the URI
                        String rowId = newCategoryUri.getLastPathSegment();
                        // Adding a current category value
                        ContentValues valueValues = new ContentValues();

                        valueValues.put("category_id", rowId);
                        valueValues.put("current_value", curValueView.getCurrentValue());
                        // The starting value is recorded against the id of the cycle returned by
                        // getCurrentCycle.
                        valueValues.put("cycle_id", MyApp.getDB().getCurrentCycle().getId());
                        contentResolver.insert(Uri.parse(uriStringOfValues), valueValues);

                        // setting the value to zero
                        curValueView.setValue(0);
                    }

                    // lists will be refreshed by Loaders
                    categoryNameToAdd.clearFocus();
                    MyApp.hideKeyboard(getActivity());

                }
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        if(getActivity().getCurrentFocus() != null) {
            getActivity().getCurrentFocus().clearFocus();
        }

        // The popup is dismissed and the field nulled, so no popup outlives the paused screen and
        // the next tap creates a fresh one.
        if(colorPickerPopup != null) {
            colorPickerPopup.dismiss();
            colorPickerPopup = null;
        }

    }

    // implementation for CursorLoader
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Null projection, selection, arguments and sort order request all columns of every
        // category in the order the provider returns them.
        return new CursorLoader(getActivity(), Uri.parse(uriStringOfCategories), null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor, unlike changeCursor, does not close the old cursor; the loader owns and
        // closes the cursors it delivers.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // On reset the adapter drops its cursor reference, since the loader is about to close that
        // cursor.
        adapter.swapCursor(null);
    }

    /**
     * Null when no popup is open; set by the swatch click and cleared in onPause.
     */
    @Nullable
    private ColorPickerPopup colorPickerPopup = null;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without this, recreation would fall back to the default yellow and lose the picked
        // colour.
        outState.putString(CURRENT_CATEGORY_COLOR, currentColor);
    }
}
