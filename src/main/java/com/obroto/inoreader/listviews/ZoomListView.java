// ListView that can be pinch-zoomed (1x to 3x); while zoomed, dragging pans the enlarged content.
package com.obroto.inoreader.listviews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ListView;

public class ZoomListView extends ListView {
    private static final float MAX_SCALE = 3f;
    private final ScaleGestureDetector scaleDetector;
    /**
     * posX and posY are the screen offset of the scaled content. clamp keeps them at 0 or below.
     */
    private float scale = 1f, posX, posY, lastX, lastY;

    public ZoomListView(Context context) {
        this(context, null);
    }

    public ZoomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // The new scale is kept between 1x and MAX_SCALE.
                float s = Math.max(1f, Math.min(scale * d.getScaleFactor(), MAX_SCALE));
                // Zoom around the fingers' focus point.
                posX = d.getFocusX() - (d.getFocusX() - posX) * s / scale;
                posY = d.getFocusY() - (d.getFocusY() - posY) * s / scale;
                scale = s;
                clamp();
                invalidate();
                return true;
            }
        });
    }

    private void clamp() {
        // The content may only move so far that its far edge still covers the view. With width
        // 1000 and scale 2, posX stays between −1000 and 0; at scale 1 both offsets are 0.
        posX = Math.max(getWidth() - getWidth() * scale, Math.min(posX, 0));
        posY = Math.max(getHeight() - getHeight() * scale, Math.min(posY, 0));
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The list handles the event first, so it still scrolls and clicks as usual; the zoom
        // detector sees it afterwards.
        boolean handled = super.onTouchEvent(e);
        scaleDetector.onTouchEvent(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = e.getX();
                lastY = e.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning needs one finger, a zoom above 1x and no pinch in progress.
                if (!scaleDetector.isInProgress() && scale > 1f && e.getPointerCount() == 1) {
                    posX += e.getX() - lastX;
                    posY += e.getY() - lastY;
                    clamp();
                    invalidate();
                }
                // The last point is updated on every move, even when nothing pans, so the next pan
                // does not jump.
                lastX = e.getX();
                lastY = e.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Keep panning from the finger that stays down.
                int i = e.getActionIndex() == 0 ? 1 : 0;
                // Continues from the remaining finger's position, not from the one lifted.
                lastX = e.getX(i);
                lastY = e.getY(i);
                break;
        }
        // While zoomed, the event is always reported as handled, so the gesture keeps coming here.
        return handled || scale > 1f;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        // The translation comes before the scale, so posX and posY are in unscaled screen pixels.
        canvas.translate(posX, posY);
        canvas.scale(scale, scale);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
