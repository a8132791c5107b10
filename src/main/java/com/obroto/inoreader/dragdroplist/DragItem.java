// The floating copy of a row that follows the finger while a DragListView or BoardView drags it; subclasses fill, size and animate it.
package com.obroto.inoreader.dragdroplist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;

public class DragItem {
    /**
     * One view, inflated once, is reused for every drag.
     */
    final View mDragView;

    public DragItem(Context context, int layoutId) {
        // A null root drops the layout's own layout params, so onMeasureDragView sets them.
        mDragView = View.inflate(context, layoutId, null);
    }

    /** Makes dragView look like clickedView; by default it shows a snapshot of it. */
    public void onBindDragView(View clickedView, View dragView) {
        // createBitmap throws on a zero size, so an unmeasured row still gets a 1x1 bitmap.
        Bitmap b = Bitmap.createBitmap(Math.max(1, clickedView.getWidth()), Math.max(1, clickedView.getHeight()), Bitmap.Config.ARGB_8888);
        // This is a snapshot: later changes to the row do not show on the drag view.
        clickedView.draw(new Canvas(b));
        dragView.setBackground(new BitmapDrawable(clickedView.getResources(), b));
    }

    /** Sizes dragView; by default to clickedView's size. */
    public void onMeasureDragView(View clickedView, View dragView) {
        dragView.setLayoutParams(new FrameLayout.LayoutParams(clickedView.getMeasuredWidth(), clickedView.getMeasuredHeight()));
        // Exact specs force the drag view to the row's measured size whatever its own layout asks
        // for.
        dragView.measure(View.MeasureSpec.makeMeasureSpec(clickedView.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(clickedView.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
    }

    /** Called when the drag starts, with the drag view in place. */
    public void onStartDragAnimation(View dragView) {
    }

    /** Called when the finger lets go, while the drag view glides into the row's new place. */
    public void onEndDragAnimation(View dragView) {
    }
}
