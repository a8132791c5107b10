// ImageView that shows its picture cut to an oval (a circle when square), unless notRounded is set.
package com.obroto.inoreader.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedImageView extends ImageView {
    /** Draws the picture as it is, uncut (for plain icons). */
    public boolean notRounded;
    private final Path outside = new Path();
    private final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // DST_OUT erases the layer wherever this paint draws, so only the part of the picture that
        // it does not cover survives.
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        // An inverse fill covers everything outside the oval, so drawing this path clears the
        // corners and leaves the oval.
        outside.setFillType(Path.FillType.INVERSE_WINDING);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // A view with no width or height has nothing to cut, so it is drawn plainly without a
        // layer.
        if (notRounded || w == 0 || h == 0) {
            super.onDraw(canvas);
            return;
        }
        // The picture is drawn into a layer, then everything outside the oval is erased from it.
        int save = canvas.saveLayer(0, 0, w, h, null);
        super.onDraw(canvas);
        outside.reset();
        // The oval fits inside the padding, so a square view with even padding shows a circle.
        outside.addOval(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom(), Path.Direction.CW);
        canvas.drawPath(outside, clear);
        // Restoring the layer composites it onto the canvas. Without the layer, DST_OUT would also
        // erase whatever lies beneath the view.
        canvas.restoreToCount(save);
    }
}
