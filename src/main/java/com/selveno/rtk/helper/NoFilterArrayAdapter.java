/*
 * Array adapter whose filter ignores the typed constraint: filtering returns every item the
 * adapter currently holds, and publishing only notifies observers, so the shown list never
 * shrinks.
 */
package com.selveno.rtk.helper;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public class NoFilterArrayAdapter<T> extends ArrayAdapter<T> {
    public NoFilterArrayAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // values gets a fresh copy of all current items, but publishResults never reads
                // it, so the adapter's contents stay as they are.
                FilterResults results = new FilterResults();
                results.values = getFullList();
                results.count = getFullList().size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Copies items through getCount and getItem; an empty adapter yields an empty list and a count
     * of 0.
     */
    private List<T> getFullList() {
        List<T> list = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            list.add(getItem(i));
        }
        return list;
    }
}
