// Article list that rebuilds its visible rows on the layout after refreshNow is set (e.g. when a menu that may have changed them closes).
package com.obroto.inoreader.listviews;

import android.content.Context;
import android.util.AttributeSet;

public class ArtRefreshList extends InoListView {
    /** Set to have every ArtRefreshList rebuild its visible rows on its next layout. */
    public static boolean refreshNow = true;
    /** True while such a rebuild is running. */
    public static boolean mIsRefreshing = false;

    public ArtRefreshList(Context context) {
        super(context);
    }

    public ArtRefreshList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void layoutChildren() {
        // The guard stops a nested layout during invalidateViews from starting another rebuild.
        if (refreshNow && !mIsRefreshing && getAdapter() != null) {
            // Cleared before rebuilding, so one setting gives one rebuild.
            refreshNow = false;
            mIsRefreshing = true;
            try {
                invalidateViews();
                super.layoutChildren();
            } finally {
                mIsRefreshing = false;
            }
            return;
        }
        super.layoutChildren();
    }
}
