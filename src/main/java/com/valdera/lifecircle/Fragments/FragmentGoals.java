/*
 * Shows the current cycle's goals grouped by category in an expanding list, with an adding area of
 * a text field, a category spinner and an add button. A floating button reveals that area. It also
 * lets the user move the cycle's end date, offers a new-cycle button, and has a menu action that
 * copies goals from the previous cycle. onCreateView wires every view to the database reached
 * through MyApp.getDB(), and it reads the setup flag before the first visibility update, which
 * depends on it. setAddingAreaVisibility and updateNewCycleButtonVisibility switch the layout to
 * match the database state and the host activity, and onPause refreshes any home-screen widgets.
 */
package com.valdera.lifecircle.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdera.lifecircle.Database.Cycle;
import com.valdera.lifecircle.Database.Goal;
import com.valdera.lifecircle.LifeWheelAppWidgetProvider;
import com.valdera.lifecircle.MyApp;
import com.valdera.lifecircle.R;
import com.valdera.lifecircle.activities.LifeWheelMainActivity;
import com.valdera.lifecircle.activities.SetupActivity;
import com.valdera.lifecircle.adapters.FragmentGoalsCursorTreeAdapter;
import com.valdera.lifecircle.utils.DateUtils;
import com.valdera.lifecircle.utils.InitialSetupStateAndConst;
import com.valdera.lifecircle.utils.ViewsUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class FragmentGoals extends Fragment {


    /**
     * The button's visibility is read by the end-date picker and by onResume to decide whether to
     * reveal the adding area or to play its attention animation.
     */
    private View createNewCycleButton;
    /**
     * Stays null when there are no categories, so any code that uses it afterwards must check it
     * first.
     */
    private FragmentGoalsCursorTreeAdapter fragmentGoalsCursorTreeAdapter;
    private ExpandableListView elv;
    private EditText goalTextToAdd;
    private Spinner spinnerForCatNames;
    /**
     * Set from shared preferences in onCreateView, with true when the key is missing. It is read
     * by shouldShowNewCycleButton and by the new-cycle click handler.
     */
    private Boolean wasSetupCompleted;
    private TextView cycleTimeTV;
    private View addingAreaPlusDividers;
    private FloatingActionButton fab;
    /**
     * Date shown by the end-date picker. The month is zero-based as in Calendar, which is also
     * what DatePickerDialog expects.
     */
    private int mYear;
    private int mMonth;
    private int mDay;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_goals, container, false);
        setHasOptionsMenu(true);
        addingAreaPlusDividers = rootView.findViewById(R.id.addingAreaPlusDividers);
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fab listener looks the fragment up by the tag the main screen gives it, the
                // nav_goals id, not through this instance. It only acts when that fragment exists
                // and is visible, so a tap on a hidden or differently tagged instance does nothing.
                FragmentGoals fg = (FragmentGoals)getFragmentManager().findFragmentByTag(""+R.id.nav_goals);
                if (fg != null && fg.isVisible()){
                    fg.setAddingAreaVisibility(true, true);
                    fab.hide();
                }
            }
        });
        goalTextToAdd = (EditText) rootView.findViewById(R.id.goalTextToAdd);
        goalTextToAdd.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Enter only closes the keyboard. Returning true consumes the key, so the goal
                    // is not added and no line break is typed.
                    MyApp.hideKeyboard(getActivity());
                    return true;
                }
                return false;
            }
        });

        //show adding area during setup or with pending text, otherwise show fab only if there are goals
        if (getActivity() instanceof SetupActivity) {
            fab.hide();
            setAddingAreaVisibility(true, false);
        } else {
            if (savedInstanceState != null && !goalTextToAdd.getText().toString().equals(""))
            {
                fab.hide();
                setAddingAreaVisibility(true, false);
            } else if (MyApp.getDB().getGoalsCount()!=0){
                setAddingAreaVisibility(false, false);
                fab.show();
            } else {
                fab.hide();
            }
        }
        elv = (ExpandableListView) rootView.findViewById(R.id.elvCat);
        cycleTimeTV = (TextView) rootView.findViewById(R.id.cycleTimeTV);
        cycleTimeTV.setText(MyApp.getDB().getCurrentCycle().toString());
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.valdera.mySharedPrefs", Context.MODE_PRIVATE);
        // Must be read before updateNewCycleButtonVisibility, because shouldShowNewCycleButton
        // uses this value.
        wasSetupCompleted = sharedPreferences.getBoolean("com.valdera.sc", true);
        createNewCycleButton = rootView.findViewById(R.id.createNewCycleButton);
        updateNewCycleButtonVisibility();
        ImageButton startDateChangeButton = (ImageButton) rootView.findViewById(R.id.startDateChangeButton);
        startDateChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Calendar c = Calendar.getInstance();
                Date currentDate = c.getTime();
                // If parsing fails, cycleEnd keeps the same instant as currentDate, so the
                // comparison below is not negative and the picker opens on today.
                Date cycleEnd = c.getTime();
                try {
                    cycleEnd = DateUtils.DATE_FORMAT.parse(MyApp.getDB().getCurrentCycle().getEndDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // An end date that has already passed opens the picker 14 days from today. For
                // example, on the 3rd it opens on the 17th of the same month. Otherwise it opens
                // on the stored end date.
                if (cycleEnd.compareTo(currentDate) < 0) {
                    c.setTime(currentDate);
                    c.add(Calendar.DAY_OF_MONTH, 14);
                } else {
                    c.setTime(cycleEnd);
                }
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);
                // Launch Date Picker Dialog
                DatePickerDialog dpd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        Calendar tomorrowCalendar = Calendar.getInstance();
                        tomorrowCalendar.add(Calendar.DAY_OF_MONTH, 1);
                        Date tomorrowDate = tomorrowCalendar.getTime();
                        Calendar selectedCalendar = Calendar.getInstance();
                        // Calendar.set keeps the current time of day, read after tomorrow's, so
                        // it is never earlier. Comparing against tomorrow therefore accepts
                        // exactly the dates from tomorrow onward, while today and earlier are
                        // rejected.
                        selectedCalendar.set(year, monthOfYear, dayOfMonth);
                        Date selectedDate = selectedCalendar.getTime();
                        if (selectedDate.compareTo(tomorrowDate) >= 0) {
                            // Save the selected date as the end of the current cycle
                            mYear = year;
                            mMonth = monthOfYear;
                            mDay = dayOfMonth;
                            // A fresh Calendar is used, so the stored date is built only from the
                            // chosen year, month and day, plus the current time of day.
                            Calendar endCalendar = Calendar.getInstance();
                            endCalendar.set(mYear, mMonth, mDay);
                            String dateToSet = DateUtils.DATE_FORMAT.format(endCalendar.getTime());
                            Cycle currentCycle = MyApp.getDB().getCurrentCycle();
                            currentCycle.setEndDate(dateToSet);
                            MyApp.getDB().updateCycle(currentCycle);
                            cycleTimeTV.setText(MyApp.getDB().getCurrentCycle().toString());
                            //if new cycle button is visible, we should show the adding area and hide fab
                            if (createNewCycleButton.getVisibility() == View.VISIBLE) {
                                setAddingAreaVisibility(true, false);
                                fab.hide();
                            }
                            updateNewCycleButtonVisibility();
                        } else {
                            ViewsUtils.showSnackBar(getActivity(), rootView, R.string.date_should_be_grater_than_current);
                        }
                    }
                }, mYear, mMonth, mDay);
                dpd.setTitle(getActivity().getString(R.string.set_cycle_end_date));
                dpd.show();
            }
        });
        Button addGoal = (Button) rootView.findViewById(R.id.addGoal);

        // Without categories, no adapter, spinner or add listener is set up, and a dialog is shown
        // instead.
        if (MyApp.getDB().getCategoriesCount() != 0) {
            Cursor cursorCategories = MyApp.getDB().getAllCategories();
            String[] groupFrom = new String[]{"category_name", "_id"};
            int[] groupTo = new int[]{R.id.groupText};

            String[] childFrom = new String[]{"goal_text", "_id", "is_completed"};
            int[] childTo = new int[]{R.id.goalTextView, R.id.doneCbx, R.id.deleteGoalBtn};

            fragmentGoalsCursorTreeAdapter = new FragmentGoalsCursorTreeAdapter(
                    getActivity(),
                    cursorCategories,
                    R.layout.fragment_goals_group,
                    groupFrom,
                    groupTo,
                    R.layout.fragment_goals_child_item,
                    childFrom,
                    childTo);


            elv.setAdapter(fragmentGoalsCursorTreeAdapter);
            // Every category group starts expanded.
            for (int i = 0; i < fragmentGoalsCursorTreeAdapter.getGroupCount(); i++) {
                elv.expandGroup(i);
            }

            String[] from = new String[]{"category_name", "_id"};
            int[] to = new int[]{android.R.id.text1};
            // The spinner gets its own category cursor, separate from the list's cursor.
            Cursor cursorCategoriesForSpinner = MyApp.getDB().getAllCategories();
            spinnerForCatNames = (Spinner) rootView.findViewById(R.id.CatNameToSelect);
            SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
                    R.layout.fragment_goal_spinner_item, cursorCategoriesForSpinner,
                    from, to, 1);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerForCatNames.setAdapter(adapter);
            addGoal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String goalText = goalTextToAdd.getText().toString().trim();
                    if (goalText.isEmpty()) {
                        MyApp.hideKeyboard(getActivity());
                        ViewsUtils.showSnackBar(getActivity(), view, R.string.goal_text_must_be_filled);
                    } else {
                        // The spinner's selected item is the category cursor moved to the chosen
                        // row. Its _id becomes the new goal's category.
                        Cursor current_category = (Cursor) spinnerForCatNames.getSelectedItem();
                        Goal goal = new Goal(current_category.getInt(current_category.getColumnIndex("_id")), goalText, 0);
                        // The text is already copied into goalText, so clearing the field before
                        // the insert loses nothing.
                        goalTextToAdd.setText("");
                        MyApp.getDB().createGoal(goal);
                        // A new category cursor replaces the old one, so the groups and their
                        // goals are read again and the new goal appears.
                        fragmentGoalsCursorTreeAdapter.changeCursor(MyApp.getDB().getAllCategories());
                        fragmentGoalsCursorTreeAdapter.notifyDataSetChanged();
                        goalTextToAdd.clearFocus();
                        MyApp.hideKeyboard(getActivity());
                    }
                }
            });
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(R.string.no_categories));
            // The dialog can't be dismissed with the back key; only its single button closes it.
            builder.setCancelable(false);

            builder.setPositiveButton(
                    getResources().getString(R.string.list_of_categories),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // In the setup screen the button only closes the dialog.
                            if (getActivity() instanceof LifeWheelMainActivity) {
                                ((LifeWheelMainActivity) getActivity()).displayView(R.id.nav_categories);
                            }
                        }
                    }
            );
            AlertDialog alert = builder.create();
            alert.show();
            setAddingAreaVisibility(false, false);
            fab.hide();
        }
        return rootView;
    }

    /**
     * When the button is due, only the adding area is hidden and a click handler is attached; the
     * button keeps the visibility it already has. When the button is not due, it is set to GONE.
     */
    private void updateNewCycleButtonVisibility() {
        if (shouldShowNewCycleButton()) {
            setAddingAreaVisibility(false, false);
            createNewCycleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With setup complete, a new two-week cycle is created with its initial
                    // values, and setup is marked as not completed. Either way, the main screen
                    // then moves to the current-values view.
                    if (wasSetupCompleted) {
                        MyApp.getDB().createNewCycleFor2weeks();
                        MyApp.getDB().createInitValues();
                        InitialSetupStateAndConst.saveSetupCompleted(getActivity(), false);
                    }
                    final Activity activity = FragmentGoals.this.getActivity();
                    if (activity instanceof LifeWheelMainActivity) {
                        ((LifeWheelMainActivity) activity).displayView(R.id.nav_current_values);
                    }
                }
            });
        } else {
            createNewCycleButton.setVisibility(View.GONE);
        }
    }

    /**
     * Return whether "New cycle" button should be shown instead of list of the goals from the
     * ended cycle.
     * */
    private boolean shouldShowNewCycleButton() {
        // The button is due only when the cycle has ended or setup is marked incomplete, at least
        // one category exists, and the host is the main activity. So it never shows in
        // SetupActivity.
        return (MyApp.getDB().hasCycleEnded() || !wasSetupCompleted) &&
                MyApp.getDB().getCategoriesCount() != 0 &&
                getActivity() instanceof LifeWheelMainActivity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The attention animation plays only when the new-cycle button is on screen.
        if (createNewCycleButton.getVisibility() == View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_up_and_back);
            createNewCycleButton.startAnimation(anim);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each time the fragment pauses, the provider's onUpdate is called directly with every
        // widget id that exists, so widgets reflect any goal changes. Nothing is called when there
        // are no widgets.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getActivity());
        int[] appWidgetIds = AppWidgetManager.getInstance(getActivity())
                .getAppWidgetIds(new ComponentName(getActivity(), LifeWheelAppWidgetProvider.class));
        if (appWidgetIds.length > 0) {
            new LifeWheelAppWidgetProvider().onUpdate(getActivity(), appWidgetManager, appWidgetIds);
        }
        // Focus is cleared so that the goal text field does not keep focus while the fragment is
        // not in front.
        final View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus != null) {
            currentFocus.clearFocus();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_goals_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Cycle cycle = MyApp.getDB().getCurrentCycle();
        // Copying is offered only when a current cycle exists, its id is not 1, and the new-cycle
        // button is not due. In every other case the item is hidden.
        if (cycle != null && cycle.getId() != 1 && !shouldShowNewCycleButton()) {
            menu.findItem(R.id.action_copy).setVisible(true);
        } else {
            menu.findItem(R.id.action_copy).setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_copy) {
            final View copyGoalsView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_copy_goals, null);
            // The radio button is looked up here, outside the dialog callback, so that the OK
            // handler can read its checked state when pressed.
            final RadioButton incompleteOnlyRadioButton = (RadioButton) copyGoalsView.findViewById(R.id.dialog_copy_goals_incomplete_button);
            new AlertDialog.Builder(getActivity())
                    .setView(copyGoalsView)
                    .setTitle(R.string.copy_goals_title)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok_option, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final boolean incompleteOnly = incompleteOnlyRadioButton.isChecked();
                            // The checked radio button decides whether only incomplete goals are
                            // copied. The returned count fills the snackbar message.
                            long numberCopied = MyApp.getDB().copyGoalsFromPreviousCycle(incompleteOnly);
                            ViewsUtils.showSnackBar(getActivity(), getView(),
                                    String.format(FragmentGoals.this.getString(R.string.copy_goals_result), numberCopied));
                            // notifyDataSetChanged releases the loaded child cursors, so each
                            // group rereads its goals, the copied ones included. Without
                            // categories there is no list and so no adapter.
                            if (fragmentGoalsCursorTreeAdapter != null) {
                                fragmentGoalsCursorTreeAdapter.notifyDataSetChanged();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .create().show();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Hiding sets the area to GONE without animation. Showing makes it visible; with animateShow,
     * the area plays the loaded fade and slide while the list slides down into place.
     */
    public void setAddingAreaVisibility(boolean show, boolean animateShow) {
        if (show) {
            addingAreaPlusDividers.setVisibility(View.VISIBLE);
            if (animateShow) {
                int[] location = new int[2];
                addingAreaPlusDividers.getLocationOnScreen(location);
                // The offset is the area's top on screen plus its height. For example, a top at
                // 200 px and a height of 150 px start the list 350 px above its final spot, and it
                // slides to 0 over 1000 ms.
                int height = location[1] + addingAreaPlusDividers.getHeight();
                final Animation alpha = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_and_alpha);
                TranslateAnimation slideDown = new TranslateAnimation(0, 0, -height, 0);
                slideDown.setDuration(1000);
                addingAreaPlusDividers.startAnimation(alpha);
                elv.startAnimation(slideDown);
            }
        } else {
            addingAreaPlusDividers.setVisibility(View.GONE);
        }
    }
}
