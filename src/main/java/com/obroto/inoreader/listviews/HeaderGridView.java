// GridView with header views above its items; each header fills one whole row, so it takes getNumColumns() positions.
package com.obroto.inoreader.listviews;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

public class HeaderGridView extends GridView {
    /**
     * Headers in the order they were added; header i fills grid row i.
     */
    private final ArrayList<FrameLayout> headers = new ArrayList<>();

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View v) {
        // Each view goes inside a FullWidthLayout so it can span the whole row even though the
        // grid gives it one cell.
        FrameLayout holder = new FullWidthLayout(getContext());
        holder.addView(v);
        headers.add(holder);
        // If the adapter is already wrapped, the grid is told to recount. Headers added before
        // setAdapter are picked up when the wrapper counts.
        if (getAdapter() instanceof HeaderAdapter) ((HeaderAdapter) getAdapter()).observable.notifyChanged();
    }

    /** The adapter is wrapped so the header rows come first; positions given to listeners count them. */
    @Override
    public void setAdapter(ListAdapter adapter) {
        // The adapter may be null; HeaderAdapter then reports only the header cells.
        super.setAdapter(new HeaderAdapter(adapter));
    }

    private int columns() {
        // Never less than 1, so the division and modulo on header positions never use zero or a
        // negative column count.
        return Math.max(1, getNumColumns());
    }

    /** Measured and placed across the whole grid, although the grid gives it one cell. */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // The width is forced to the grid's inner width, so the header is laid out across all
            // columns.
            int w = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightSpec);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The grid places the header at its cell's left edge; this shifts it to the grid's
            // left padding plus its own.
            int realLeft = HeaderGridView.this.getPaddingLeft() + getPaddingLeft();
            if (realLeft != l) offsetLeftAndRight(realLeft - l);
            super.onLayout(changed, l, t, r, b);
        }
    }

    private class HeaderAdapter implements WrapperListAdapter {
        final ListAdapter adapter;
        final DataSetObservable observable = new DataSetObservable();

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Each header takes a whole row of cells. For example, 2 headers with 3 columns take 6
         * positions.
         */
        int headerCells() { return headers.size() * columns(); }

        @Override public ListAdapter getWrappedAdapter() { return adapter; }
        @Override public int getCount() { return headerCells() + (adapter == null ? 0 : adapter.getCount()); }
        @Override public boolean isEmpty() { return getCount() == 0; }
        @Override public boolean areAllItemsEnabled() { return headers.isEmpty() && (adapter == null || adapter.areAllItemsEnabled()); }
        @Override public boolean hasStableIds() { return adapter != null && adapter.hasStableIds(); }
        @Override public int getViewTypeCount() { return adapter == null ? 1 : adapter.getViewTypeCount(); }

        @Override
        public boolean isEnabled(int position) {
            int h = headerCells();
            // Only the first cell of a header row is enabled. The spacer cells beside it cannot be
            // clicked.
            if (position < h) return position % columns() == 0;
            return adapter != null && adapter.isEnabled(position - h);
        }

        @Override
        public Object getItem(int position) {
            int h = headerCells();
            if (position < h) return null;
            return adapter == null ? null : adapter.getItem(position - h);
        }

        @Override
        public long getItemId(int position) {
            int h = headerCells();
            // Header positions have no id and report -1.
            return position < h || adapter == null ? -1 : adapter.getItemId(position - h);
        }

        @Override
        public int getItemViewType(int position) {
            int h = headerCells();
            // Header cells get the header/footer view type, so the grid does not recycle them as
            // item views.
            if (position < h) return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
            return adapter == null ? 0 : adapter.getItemViewType(position - h);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int h = headerCells();
            // Item positions are moved past the header cells. With 2 headers and 3 columns,
            // position 7 is item 1.
            if (position >= h) return adapter.getView(position - h, convertView, parent);
            // position / columns picks the header row. With 3 columns, position 4 is row 1, cell
            // 1, which gets a spacer.
            FrameLayout header = headers.get(position / columns());
            if (position % columns() == 0) return header;
            // The other cells of a header row are empty spacers as tall as the header.
            View spacer = convertView != null ? convertView : new View(parent.getContext());
            spacer.setVisibility(INVISIBLE);
            // The spacer's height is the header's last laid-out height. It is 0 before the header
            // has been laid out.
            spacer.setMinimumHeight(header.getHeight());
            return spacer;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // The observer goes to both sources: this observable reports header changes and the
            // wrapped adapter reports item changes.
            observable.registerObserver(observer);
            if (adapter != null) adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            observable.unregisterObserver(observer);
            if (adapter != null) adapter.unregisterDataSetObserver(observer);
        }
    }
}
