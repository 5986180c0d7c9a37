/*
 * Builds the achievements screen: when categories exist it fills an expandable list whose groups
 * come from every category row and whose children show goal text, bound through the achievements
 * cursor tree adapter. When the completed-goal count is not positive, the list is hidden and the
 * empty view is shown instead. With no categories at all, the inflated layout is returned
 * untouched.
 */
package com.valdera.lifecircle.Fragments;

import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.valdera.lifecircle.MyApp;
import com.valdera.lifecircle.R;
import com.valdera.lifecircle.adapters.FragmentAchievementsCursorTreeAdapter;

public class FragmentAchievements extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_achievements, container, false);

        if (MyApp.getDB().getCategoriesCount() != 0) {

            final ExpandableListView exList = (ExpandableListView) rootView.findViewById(R.id.elvCat);
            View emptyView = rootView.findViewById(R.id.emptyList);

            // The category cursor is only queried and the adapter only built when the
            // completed-goal count is positive.
            if(MyApp.getDB().getAllCompletedGoalCountForCatId(-1, false) > 0) {

                Cursor cursor = MyApp.getDB().getAllCategories();
                String[] groups = new String[]{"category_name", "_id"};
                int[] groupTo = new int[]{R.id.groupText};

                String[] children = new String[]{"goal_text", "_id"};
                int[] childTo = new int[]{R.id.goalTextView};

                final FragmentAchievementsCursorTreeAdapter adapter = new FragmentAchievementsCursorTreeAdapter(
                        getActivity(), cursor, R.layout.fragment_goals_group, groups, groupTo,
                        R.layout.fragment_achievements_child_item,children,childTo);

                exList.setAdapter(adapter);

                // Every group is expanded up front, so all completed goals are visible without
                // tapping a category.
                for (int i = 0; i < adapter.getGroupCount(); i++)
                    exList.expandGroup(i);
            } else {
                exList.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
        return rootView;
    }
}
