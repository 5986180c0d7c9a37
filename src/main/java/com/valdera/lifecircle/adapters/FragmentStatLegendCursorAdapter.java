/*
 * Binds each category row of a legend list to a single text view that shows the category name
 * drawn in that category's own color. newView caches both column indexes in fields and every
 * bindView reuses them, so all cursors given to the adapter need the same columns.
 */
package com.valdera.lifecircle.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.valdera.lifecircle.R;

public class FragmentStatLegendCursorAdapter extends SimpleCursorAdapter {

    private final int mLayout;
    private int columnCategoryName;
    private int columnCategoryColor;


    public FragmentStatLegendCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags)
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

        columnCategoryName = cursor.getColumnIndex("category_name");
        columnCategoryColor = cursor.getColumnIndex("color_code");

        holder.categoryTextView = (TextView)v.findViewById(R.id.categoryNameTextView);
        v.setTag(holder);

        return v;
    }

    @Override
    public void bindView(final View view, Context context, final Cursor cursor) {
        String categoryName = cursor.getString(columnCategoryName);
        String categoryColor = cursor.getString(columnCategoryColor);

        final ViewHolder holder = (ViewHolder) view.getTag();

        holder.categoryTextView.setText(categoryName);
        // The stored code must be a form Color.parseColor accepts, such as "#RRGGBB". Any other
        // value throws IllegalArgumentException here, and the row is left unbound.
        holder.categoryTextView.setTextColor(Color.parseColor(categoryColor));
    }

    protected static class ViewHolder{
        TextView categoryTextView;
    }
}
