// FrameLayout that, once startShimmer is called, sweeps a light band across its children (a loading placeholder).
package com.obroto.inoreader.shimmer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

/**
 * The children are painted into an offscreen layer and the band is painted over them; phase moves
 * the band from just off the left edge to just off the right edge once per sweep.
 */
public class ShimmerFrameLayout extends FrameLayout {
    private final Paint paint = new Paint();
    private final Matrix matrix = new Matrix();
    private ValueAnimator animator;
    /**
     * Remembers that startShimmer was called, so a view attached again restarts the sweep that
     * onDetachedFromWindow dropped.
     */
    private boolean started;
    /**
     * Fraction of the current sweep, 0 to 1, that dispatchDraw turns into the band's position.
     */
    private float phase;

    public ShimmerFrameLayout(Context context) {
        this(context, null);
    }

    public ShimmerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        // The band is painted only where the children already painted.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
    }

    public void startShimmer() {
        started = true;
        // A running animator is kept, so repeated calls never stack animators.
        if (animator != null && animator.isStarted()) return;
        // One linear sweep every 1200 ms, repeated until the view is detached.
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1200);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator a) {
                phase = (Float) a.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * The gradient runs from x 0 to w/3 in its own coordinates, and dispatchDraw shifts it;
     * Math.max keeps it at least one pixel long when the width is 0.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A band a third of the width: clear, half-white, clear.
        paint.setShader(new LinearGradient(0, 0, Math.max(1, w / 3f), 0, new int[]{0x00FFFFFF, 0x80FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Before startShimmer, after detaching, or at zero size, the children are drawn plainly.
        if (animator == null || getWidth() == 0 || getHeight() == 0) {
            super.dispatchDraw(canvas);
            return;
        }
        // The layer holds only the children's pixels, so SRC_ATOP cannot brighten whatever lies
        // behind this layout.
        int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.dispatchDraw(canvas);
        float band = getWidth() / 3f;
        // With width 300 the band is 100 wide: phase 0 shifts it by -100 (fully off the left),
        // phase 1 by 300 (fully off the right).
        matrix.setTranslate(-band + (getWidth() + band) * phase, 0);
        paint.getShader().setLocalMatrix(matrix);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        canvas.restoreToCount(save);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (started) startShimmer();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dropping the animator makes drawing fall back to plain children and lets startShimmer
        // build a fresh one.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        super.onDetachedFromWindow();
    }
}
