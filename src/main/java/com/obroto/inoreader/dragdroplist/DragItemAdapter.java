// RecyclerView adapter over mItemList whose rows a DragListView can drag: after a long press, or as soon as the row's grab view is touched.
package com.obroto.inoreader.dragdroplist;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class DragItemAdapter<T, VH extends DragItemAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {
    /**
     * The list the adapter shows and moveItem reorders in place; null counts as zero rows.
     */
    public List<T> mItemList;
    final boolean mDragOnLongPress;
    /**
     * Set by DragListView.setAdapter; until then startDrag in the holders returns false.
     */
    DragListView mDragListView;

    public DragItemAdapter(boolean dragOnLongPress) {
        mDragOnLongPress = dragOnLongPress;
    }

    public void setItemList(List<T> itemList) {
        mItemList = itemList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    /** Subclasses call this first from their own onBindViewHolder. */
    @Override
    public void onBindViewHolder(VH holder, int position) {
        // The holder's listeners reach the adapter through this. A holder never bound through this
        // method keeps null and cannot start a drag.
        holder.mAdapter = this;
    }

    void moveItem(int from, int to) {
        // The item is removed, then inserted at the target. With [A,B,C], moveItem(0,2) gives
        // [B,C] and then [B,C,A].
        mItemList.add(to, mItemList.remove(from));
        notifyItemMoved(from, to);
    }

    public abstract static class ViewHolder extends RecyclerView.ViewHolder {
        public View mGrabView;
        DragItemAdapter<?, ?> mAdapter;

        /** handleResId names the grab view inside itemView; when it is missing the whole row is the grab view. */
        public ViewHolder(final View itemView, int handleResId) {
            super(itemView);
            View grab = itemView.findViewById(handleResId);
            mGrabView = grab != null ? grab : itemView;
            mGrabView.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent e) {
                    // In tap mode a drag starts on the finger's down. Returning true consumes that
                    // down, so no click follows; if the drag is refused, false lets normal touch
                    // handling go on.
                    return e.getActionMasked() == MotionEvent.ACTION_DOWN && mAdapter != null && !mAdapter.mDragOnLongPress && startDrag();
                }
            });
            mGrabView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    // If long-press drag is on and the drag starts, the long click is consumed;
                    // otherwise it falls back to onItemLongClicked.
                    if (mAdapter != null && mAdapter.mDragOnLongPress && startDrag()) return true;
                    return onItemLongClicked(itemView);
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { onItemClicked(v); }
            });
            // With a separate grab view, tapping it counts as a row click, and the rest of the row
            // gets its own long-click handler. When the whole row is the grab view, the listeners
            // above already cover both.
            if (mGrabView != itemView) {
                mGrabView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { onItemClicked(itemView); }
                });
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override public boolean onLongClick(View v) { return onItemLongClicked(v); }
                });
            }
        }

        private boolean startDrag() {
            return mAdapter.mDragListView != null && mAdapter.mDragListView.startDrag(this);
        }

        public void onItemClicked(View view) {
        }

        public boolean onItemLongClicked(View view) {
            return false;
        }
    }
}
