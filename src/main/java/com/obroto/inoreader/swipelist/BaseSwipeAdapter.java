// List adapter whose rows hold a SwipeLayout; it keeps track of those layouts so closeAllItems can close them.
package com.obroto.inoreader.swipelist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class BaseSwipeAdapter extends BaseAdapter {
    /**
     * Weak keys let rows the list drops be collected. A recycled row adds the same layout again,
     * and the set keeps just one entry for it.
     */
    private final Set<SwipeLayout> layouts = Collections.newSetFromMap(new WeakHashMap<SwipeLayout, Boolean>());

    /** Id of the row's SwipeLayout, or 0 when the row at position has none. */
    public abstract int getSwipeLayoutResourceId(int position);

    /** Builds the row, as getView would. */
    public abstract View generateView(int position, View convertView, ViewGroup parent);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = generateView(position, convertView, parent);
        int id = getSwipeLayoutResourceId(position);
        if (v != null && id != 0) {
            View s = v.findViewById(id);
            if (s instanceof SwipeLayout) layouts.add((SwipeLayout) s);
        }
        return v;
    }

    public void closeAllItems() {
        // Iterates a copy, so the loop is not upset if the set changes while rows close, through
        // listener callbacks or entries the weak map drops.
        for (SwipeLayout s : new ArrayList<>(layouts)) s.close();
    }
}
