// TextView drawn on a filled circle with an outline, e.g. a "+3" bubble.
package com.obroto.inoreader.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class CircularTextView extends TextView {
    private float strokeWidth;
    private int strokeColor, solidColor;
    /**
     * One paint serves both circles, so onDraw sets its style and colour again before each one.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircularTextView(Context context) {
        this(context, null);
    }

    public CircularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Outline width in dp. */
    public void setStrokeWidth(int dp) {
        // Kept in pixels, so 2dp is stored as 6px at density 3.
        strokeWidth = dp * getResources().getDisplayMetrics().density;
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        invalidate();
    }

    public void setSolidColor(int color) {
        solidColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius fits the smaller half side and is shrunk by half the stroke, because the
        // outline is centred on the radius and would otherwise be cut at the edges.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) - strokeWidth / 2;
        if (r > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(solidColor);
            canvas.drawCircle(cx, cy, r, paint);
            // At the default width of 0 only the fill is drawn.
            if (strokeWidth > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
                paint.setColor(strokeColor);
                canvas.drawCircle(cx, cy, r, paint);
            }
        }
        // Called last so the text is painted over the circle.
        super.onDraw(canvas);
    }
}
