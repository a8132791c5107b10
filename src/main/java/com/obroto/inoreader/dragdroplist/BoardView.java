// Horizontally scrolling board of columns; each column is a DragListView (under an optional header) whose rows can be dragged to reorder them.
package com.obroto.inoreader.dragdroplist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/** Each column is as wide as the board. Rows move within their column, so onItemChangedColumn is never called. */
public class BoardView extends HorizontalScrollView {
    public interface BoardListener {
        void onItemDragStarted(int column, int row);
        void onItemChangedColumn(int oldColumn, int newColumn);
        void onItemDragEnded(int fromColumn, int fromRow, int toColumn, int toRow);
    }

    /**
     * Horizontal row of column layouts; the DragListView at index i of lists sits in the column at
     * index i here.
     */
    private final LinearLayout columnLayout;
    private final ArrayList<DragListView> lists = new ArrayList<>();
    private BoardListener listener;
    private DragItem dragItem;
    /**
     * flung is set by fling during super.onTouchEvent, so onTouchEvent knows a snap has already
     * started.
     */
    private boolean snapToColumnsWhenScrolling, snapToColumnWhenDragging, snapDragItemToTouch, flung;

    public BoardView(Context context) {
        this(context, null);
    }

    public BoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        columnLayout = new LinearLayout(context);
        columnLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(columnLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setBoardListener(BoardListener l) { listener = l; }
    public void setSnapToColumnsWhenScrolling(boolean snap) { snapToColumnsWhenScrolling = snap; }
    public void setSnapToColumnWhenDragging(boolean snap) { snapToColumnWhenDragging = snap; }

    public void setSnapDragItemToTouch(boolean snap) {
        snapDragItemToTouch = snap;
        // Existing columns are updated here, and columns added later copy the flag in
        // addColumnList.
        for (DragListView l : lists) l.snapToTouch = snap;
    }

    public void setCustomDragItem(DragItem item) {
        dragItem = item;
        for (DragListView l : lists) l.setCustomDragItem(item);
    }

    private int columnWidth() {
        // Before layout getWidth() is 0, so columns added then take the screen width, and
        // onSizeChanged later resizes them to the board.
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    public DragListView addColumnList(DragItemAdapter<?, ?> adapter, View header, boolean hasFixedItemSize) {
        // The index is captured for the listener below; columns are only appended, so it stays
        // this column's number.
        final int column = lists.size();
        DragListView list = new DragListView(getContext());
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter, hasFixedItemSize);
        // Rows move only up and down, which keeps each row in its own column.
        list.setCanDragHorizontally(false);
        list.setCustomDragItem(dragItem);
        list.snapToTouch = snapDragItemToTouch;
        list.setDragListListener(new DragListView.DragListListener() {
            @Override public void onItemDragStarted(int position) {
                if (snapToColumnWhenDragging) scrollToColumn(column, true);
                if (listener != null) listener.onItemDragStarted(column, position);
            }

            @Override public void onItemDragEnded(int fromPosition, int toPosition) {
                // The from and to columns are the same because a row cannot leave its list.
                if (listener != null) listener.onItemDragEnded(column, fromPosition, column, toPosition);
            }
        });
        LinearLayout col = new LinearLayout(getContext());
        col.setOrientation(LinearLayout.VERTICAL);
        if (header != null) col.addView(header);
        // A zero height with weight 1 lets the list fill whatever height the header leaves.
        col.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        columnLayout.addView(col, new LinearLayout.LayoutParams(columnWidth(), LinearLayout.LayoutParams.MATCH_PARENT));
        lists.add(list);
        return list;
    }

    public void scrollToItem(int column, int row, boolean animate) {
        // An out-of-range column is ignored, but the row is passed to the RecyclerView unchecked.
        if (column < 0 || column >= lists.size()) return;
        scrollToColumn(column, animate);
        RecyclerView rv = lists.get(column).getRecyclerView();
        if (animate) rv.smoothScrollToPosition(row);
        else rv.scrollToPosition(row);
    }

    private void scrollToColumn(int column, boolean animate) {
        // Each column is one board width wide, so with a width of 1080 px, column 2 starts at x =
        // 2160.
        int x = column * columnWidth();
        if (animate) smoothScrollTo(x, 0);
        else scrollTo(x, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Columns only depend on width, so a change in height alone needs no relayout.
        if (w == oldw) return;
        // Every column takes the new board width.
        for (int i = 0; i < columnLayout.getChildCount(); i++) columnLayout.getChildAt(i).getLayoutParams().width = w;
        columnLayout.requestLayout();
    }

    @Override
    public void fling(int velocityX) {
        if (!snapToColumnsWhenScrolling) {
            super.fling(velocityX);
            return;
        }
        // With snapping on, the fling's momentum is replaced by a smooth scroll to a column, and
        // the flag stops onTouchEvent from snapping a second time.
        flung = true;
        snapToColumn(velocityX);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Reset before super, so only a fling from this event counts. A lift or cancel without a
        // fling snaps to the nearest column.
        flung = false;
        boolean handled = super.onTouchEvent(e);
        int a = e.getActionMasked();
        if (snapToColumnsWhenScrolling && !flung && (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL)) snapToColumn(0);
        return handled;
    }

    /** Scrolls to the nearest column, or the next one the fling's way. */
    private void snapToColumn(int velocityX) {
        if (lists.isEmpty()) return;
        // Fractional column index: scrollX 1500 with width 1000 gives 1.5.
        float at = (float) getScrollX() / columnWidth();
        // For 1.5, a positive velocity (scrolling toward higher x) picks ceil 2, a negative one
        // picks floor 1, and zero rounds to 2.
        int column = velocityX > 0 ? (int) Math.ceil(at) : velocityX < 0 ? (int) Math.floor(at) : Math.round(at);
        // Clamped to existing columns, so with 3 columns a computed column 5 becomes 2.
        smoothScrollTo(Math.max(0, Math.min(column, lists.size() - 1)) * columnWidth(), 0);
    }
}
