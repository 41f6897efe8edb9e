/*
 * Turns the places found by the city search into list rows. The adapter reads straight from its
 * public list, so whatever fills that list decides what the view shows. A row's position also
 * serves as its id.
 */
package com.jallenia.trueweather3d;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows the places of the city search, one row of layout/item each: the label, then latitude and
 * longitude.
 */
public class ItemListAdapter extends BaseAdapter {
    public final ArrayList<ItemLocation> list = new ArrayList<ItemLocation>();
    private final LayoutInflater inflater;

    public ItemListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return list.size();
    }

    public ItemLocation getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, because both of its text views are overwritten for
        // every position.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.item, parent, false);
        ItemLocation item = getItem(position);
        ((TextView) view.findViewById(R.id.textViewName)).setText(item.name);
        ((TextView) view.findViewById(R.id.textViewLatLng)).setText(item.latitude + ", " + item.longitude);
        return view;
    }
}
