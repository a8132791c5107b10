// RecyclerView whose rows can be dragged to a new place; reports where a drag started and ended.
package com.obroto.inoreader.dragdroplist;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The rows move with ItemTouchHelper; while one is dragged, the DragItem's view (if one is set) is
 * shown over it, following the finger, and the row itself is hidden.
 */
public class DragListView extends FrameLayout {
    public interface DragListListener {
        void onItemDragStarted(int position);
        void onItemDragEnded(int fromPosition, int toPosition);
    }

    public static class DragListListenerAdapter implements DragListListener {
        @Override public void onItemDragStarted(int position) {}
        @Override public void onItemDragEnded(int fromPosition, int toPosition) {}
    }

    private final RecyclerView recycler;
    private final ItemTouchHelper touchHelper;
    private DragListListener listener;
    private DragItem dragItem;
    /**
     * dragEnabled gates both startDrag and the movement flags, so turning it off also stops a drag
     * that ItemTouchHelper would otherwise allow.
     */
    private boolean dragEnabled = true, canDragHorizontally = true;
    /** Keeps the drag view centred under the finger instead of where the row was grabbed. */
    boolean snapToTouch;
    /**
     * Adapter position where the current drag began, or -1 when none is running, so clearView
     * reports each drag's end only once.
     */
    private int dragFrom = -1;
    /**
     * Touch-down point in RecyclerView coordinates, used by the snapToTouch placement in
     * onChildDraw.
     */
    private float downX, downY;

    public DragListView(Context context) {
        this(context, null);
    }

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recycler = new RecyclerView(context);
        // Touches are not split among rows, so a second finger goes to the same target as the
        // first.
        recycler.setMotionEventSplittingEnabled(false);
        addView(recycler, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        recycler.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    downX = e.getX();
                    downY = e.getY();
                }
                // Only observes the down point; the event still reaches the rows and
                // ItemTouchHelper.
                return false;
            }
        });
        touchHelper = new ItemTouchHelper(new Callback());
        touchHelper.attachToRecyclerView(recycler);
    }

    public RecyclerView getRecyclerView() { return recycler; }
    public void setLayoutManager(RecyclerView.LayoutManager layout) { recycler.setLayoutManager(layout); }
    public void setDragEnabled(boolean enabled) { dragEnabled = enabled; }
    public void setCanDragHorizontally(boolean can) { canDragHorizontally = can; }
    public void setCustomDragItem(DragItem item) { dragItem = item; }
    public void setDragListListener(DragListListener l) { listener = l; }

    public void setAdapter(DragItemAdapter<?, ?> adapter, boolean hasFixedItemSize) {
        recycler.setHasFixedSize(hasFixedItemSize);
        // Links the adapter back so its holders can call startDrag on this list.
        adapter.mDragListView = this;
        recycler.setAdapter(adapter);
    }

    boolean startDrag(RecyclerView.ViewHolder holder) {
        // A holder whose view is not currently a child of this RecyclerView is refused, and the
        // caller's touch handling goes on.
        if (!dragEnabled || holder.itemView.getParent() != recycler) return false;
        touchHelper.startDrag(holder);
        return true;
    }

    private View dragView() {
        // Returns the drag view only while it is attached to this layout, that is, during a drag
        // shown by this list.
        return dragItem != null && dragItem.mDragView.getParent() == this ? dragItem.mDragView : null;
    }

    private void showDragView(View row) {
        if (dragItem == null) return;
        View dv = dragItem.mDragView;
        // One DragItem can be shared by several lists, as BoardView does for its columns, so the
        // view is detached from its previous parent first.
        if (dv.getParent() instanceof ViewGroup) ((ViewGroup) dv.getParent()).removeView(dv);
        dragItem.onBindDragView(row, dv);
        dragItem.onMeasureDragView(row, dv);
        addView(dv);
        // Row coordinates are relative to the RecyclerView, so adding its offset places the drag
        // view exactly over the row.
        dv.setX(recycler.getLeft() + row.getX());
        dv.setY(recycler.getTop() + row.getY());
        // Hides the row so only the drag view shows; clearView restores it.
        row.setAlpha(0f);
        dragItem.onStartDragAnimation(dv);
    }

    private class Callback extends ItemTouchHelper.Callback {
        @Override
        public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder holder) {
            // Up and down are always allowed when drag is enabled, sideways only if permitted.
            // Swipe flags are 0, so onSwiped is never reached.
            int dirs = ItemTouchHelper.UP | ItemTouchHelper.DOWN | (canDragHorizontally ? ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : 0);
            return makeMovementFlags(dragEnabled ? dirs : 0, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;   // the adapter's rows start drags themselves
        }

        @Override
        public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
            ((DragItemAdapter<?, ?>) rv.getAdapter()).moveItem(holder.getBindingAdapterPosition(), target.getBindingAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
            super.onSelectedChanged(holder, actionState);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && holder != null) {
                dragFrom = holder.getBindingAdapterPosition();
                showDragView(holder.itemView);
                if (listener != null) listener.onItemDragStarted(dragFrom);
            } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && dragView() != null) {
                dragItem.onEndDragAnimation(dragView());
            }
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView rv, RecyclerView.ViewHolder holder, float dX, float dY, int actionState, boolean active) {
            super.onChildDraw(c, rv, holder, dX, dY, actionState, active);
            View dv = dragView();
            // Without a DragItem, ItemTouchHelper alone moves the row drawn by super.
            if (dv == null || actionState != ItemTouchHelper.ACTION_STATE_DRAG) return;
            if (snapToTouch && active) {
                // The drag view is centred on the finger. For example, down at y = 300, dY = 120
                // and a view 100 tall gives y = top + 300 + 120 − 50 = top + 370. When rows cannot
                // move sideways, it stays aligned with the row.
                dv.setX(recycler.getLeft() + (canDragHorizontally ? downX + dX - dv.getWidth() / 2f : holder.itemView.getX()));
                dv.setY(recycler.getTop() + downY + dY - dv.getHeight() / 2f);
            } else {
                // Not snapping, or settling after release: the view follows the row, so it glides
                // with it into the new place.
                dv.setX(recycler.getLeft() + holder.itemView.getX());
                dv.setY(recycler.getTop() + holder.itemView.getY());
            }
        }

        @Override
        public void clearView(RecyclerView rv, RecyclerView.ViewHolder holder) {
            super.clearView(rv, holder);
            holder.itemView.setAlpha(1f);
            View dv = dragView();
            if (dv != null) removeView(dv);
            // A clearView without a recorded start reports nothing.
            if (dragFrom < 0) return;
            int from = dragFrom;
            dragFrom = -1;
            // The end position is the row's position after all the onMove steps.
            if (listener != null) listener.onItemDragEnded(from, holder.getBindingAdapterPosition());
            rv.getAdapter().notifyDataSetChanged();   // the rows rebind, so each acts on the item it now shows
        }
    }
}
