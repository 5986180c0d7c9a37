/*
 * Lists each category with its value for the current cycle in a plus/minus view and writes every
 * change straight back to the database. Column indexes are looked up when a row view is created
 * and cached in fields, so bindView depends on newView having run for a cursor with the same
 * columns. Each row's "_id" travels on the plus/minus view as its tag, and the click handler
 * passes it to the database when saving.
 */
package com.valdera.lifecircle.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.valdera.lifecircle.MyApp;
import com.valdera.lifecircle.R;
import com.valdera.lifecircle.views.PlusMinusTextView;

public class FragmentCurrentValuesCursorAdapter extends SimpleCursorAdapter {
    private final int mLayout;
    private int columnCategoryName;
    private int columnCurrentValue;
    private int columnID;


    public FragmentCurrentValuesCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags)
    {
        super(context, layout, c, from, to, flags);
        this.mLayout = layout;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(mLayout, parent, false);

        // Cached here rather than looked up on each bind, so every cursor given to this adapter
        // must keep the same column layout.
        columnCategoryName = cursor.getColumnIndex("category_name");
        columnCurrentValue = cursor.getColumnIndex("current_value");
        columnID = cursor.getColumnIndex("_id");

        holder.categoryTextView = (TextView)v.findViewById(R.id.categoryText);
        holder.plusMinusTextView = (PlusMinusTextView) v.findViewById(R.id.plus_minus_text);
        v.setTag(holder);

        return v;
    }

    @Override
    public void bindView(final View view, Context context, final Cursor cursor) {
        String categoryName = cursor.getString(columnCategoryName);
        int currentValue = cursor.getInt(columnCurrentValue);
        int id = cursor.getInt(columnID);

        final ViewHolder holder = (ViewHolder) view.getTag();

        holder.categoryTextView.setText(categoryName);

        // The tag is read back in the click handler, so a recycled view always saves under the id
        // of the row it is bound to now.
        holder.plusMinusTextView.setTag(id);
        holder.plusMinusTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = (int)v.getTag();

                // The value saved is whatever the plus/minus view holds at the moment of the
                // click.
                MyApp.getDB().updateCategoryValueForID(id, holder.plusMinusTextView.getCurrentValue());
                // A fresh cursor, so that rows bound again (after scrolling) show the stored value.
                changeCursor(MyApp.getDB().getAllCategoryValuesForCurrentCycle());
            }
        });

        // The shown value comes from the cursor row, so it replaces whatever value the recycled
        // view held before.
        holder.plusMinusTextView.setValue(currentValue);
    }

    protected static class ViewHolder{
        TextView categoryTextView;
        PlusMinusTextView plusMinusTextView;
    }
}
