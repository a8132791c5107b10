// Round progress indicator: a track circle with an arc clockwise from the top for the progress (0-100).
package com.obroto.inoreader.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar extends View {
    /**
     * Always between 0 and 100, because setProgress clamps every value it stores.
     */
    private int progress;
    private int color = 0xFF1E88E5, trackColor = 0x33000000;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setProgress(int progress) {
        // Out-of-range input is clamped, so 150 becomes 100 and -5 becomes 0; invalidate then
        // schedules a redraw with the new arc.
        this.progress = Math.max(0, Math.min(progress, 100));
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setTrackColor(int trackColor) {
        this.trackColor = trackColor;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Asks for a 24dp square, which is 72px at density 3; resolveSize lets an EXACTLY spec win
        // and caps the size at an AT_MOST limit.
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthSpec), resolveSize(size, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight(), h = getHeight() - getPaddingTop() - getPaddingBottom();
        // The ring is a tenth of the smaller content side but at least 2dp thick, so a 100px box
        // gets a 10px stroke.
        float stroke = Math.max(2 * getResources().getDisplayMetrics().density, Math.min(w, h) / 10);
        // The stroke is taken off the diameter so the half of it drawn outside the radius stays in
        // the box: (100 - 10) / 2 gives a radius of 45.
        float r = (Math.min(w, h) - stroke) / 2, cx = getPaddingLeft() + w / 2, cy = getPaddingTop() + h / 2;
        // Padding or a thick stroke can leave no room, and then nothing is drawn.
        if (r <= 0) return;
        paint.setStrokeWidth(stroke);
        paint.setColor(trackColor);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(color);
        oval.set(cx - r, cy - r, cx + r, cy + r);
        // -90 degrees starts the arc at the top, and the sweep is the progress share of 360, so 25
        // draws a quarter turn clockwise.
        canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);
    }
}
