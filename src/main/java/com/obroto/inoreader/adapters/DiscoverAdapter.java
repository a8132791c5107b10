package com.obroto.inoreader.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter of the Discover lists (DiscoverFragment, DiscoverCategoriesActivity). Everything those
 * screens show is built into the list's header view, so the adapter has no rows of its own: it
 * only lets the list host and scroll that header, and notifyDataSetChanged redraws it after a
 * theme or orientation change.
 */
public class DiscoverAdapter extends BaseAdapter {

    public DiscoverAdapter() {
    }

    @Override
    public int getCount() {
        // With no rows, the list shows only its header and never calls getView.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Never asked for while the count is 0.
        return convertView != null ? convertView : new View(parent.getContext());
    }
}
