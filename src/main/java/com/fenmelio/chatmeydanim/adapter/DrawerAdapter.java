/*
 * Supplies the drawer rows from a string array, one row per entry, with the position as its id.
 * Rows are reused when the list passes back a view. The entry at selectedItem is drawn bold in
 * colorPrimary and the rest in normal black; a selectedItem outside the array, such as -1,
 * highlights nothing.
 */
package com.fenmelio.chatmeydanim.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenmelio.chatmeydanim.R;

/**
 * Drawer entries; the entry at selectedItem (the current screen's, or -1 for none) is
 * highlighted.
 */
public class DrawerAdapter extends BaseAdapter {

    private final Context context;
    private final String[] items;
    private final int selectedItem;

    public DrawerAdapter(Context context, String[] items, int selectedItem) {
        this.context = context;
        this.items = items;
        this.selectedItem = selectedItem;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when no view comes back for reuse.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_drawer, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(R.id.drawer_item_text);
        boolean selected = position == selectedItem;
        text.setText(items[position]);
        // Color and typeface are set on every call, not only for the selected row, so a reused
        // view that was highlighted gets reset.
        text.setTextColor(selected ? ContextCompat.getColor(context, R.color.colorPrimary) : Color.BLACK);
        text.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        return convertView;
    }
}
