// Toggle switch: a round thumb slides over a rounded track, the colours going from the left (off) pair to the right (on) pair.
package com.obroto.inoreader.jellytogglebutton;

import android.animation.ValueAnimator;
import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A tap toggles it. The listener is told every step of the slide, with process going from 0 (left,
 * unchecked) to 1 (right, checked); the last call of a slide gives exactly 0 or 1.
 */
public class JellyToggleButton extends View {
    /**
     * Called on every animation frame of a slide, and once for a jump when callListener is true.
     */
    public interface OnStateChangeListener {
        void onStateChange(float process, State state, JellyToggleButton jtb);
    }

    /**
     * checked holds the target state and changes at the start of a slide, while process is where
     * the thumb is drawn, from 0 to 1.
     */
    private boolean checked;
    private float process;
    /**
     * ARGB colours. The track and thumb are each blended between their left and right colour by
     * process.
     */
    private int leftBackgroundColor = 0xFFBDBDBD, rightBackgroundColor = 0xFF80CBC4;
    private int leftThumbColor = 0xFFF5F5F5, rightThumbColor = 0xFF00897B;
    private OnStateChangeListener listener;
    /**
     * The running slide, or null after a jump.
     */
    private ValueAnimator animator;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private final ArgbEvaluator argb = new ArgbEvaluator();

    public JellyToggleButton(Context context) {
        this(context, null);
    }

    public JellyToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnStateChangeListener(OnStateChangeListener l) { listener = l; }
    public boolean isChecked() { return checked; }
    public void setLeftBackgroundColor(int color) { leftBackgroundColor = color; invalidate(); }
    public void setRightBackgroundColor(int color) { rightBackgroundColor = color; invalidate(); }
    public void setLeftThumbColor(int color) { leftThumbColor = color; invalidate(); }
    public void setRightThumbColor(int color) { rightThumbColor = color; invalidate(); }

    /** Slides to the new state, telling the listener each step. */
    public void setChecked(boolean checked) {
        // Setting the state it already has does nothing: no slide and no listener call.
        if (checked == this.checked) return;
        this.checked = checked;
        // A running slide is cancelled, so the new one starts from the thumb's current process,
        // not from an end.
        if (animator != null) animator.cancel();
        final float from = process, to = checked ? 1f : 0f;
        animator = ValueAnimator.ofFloat(0f, 1f);
        // The duration is in proportion to the distance. A full slide takes 250 ms, and reversing
        // from 0.4 back to 0 takes 250 × 0.4 = 100 ms.
        animator.setDuration((long) (250 * Math.abs(to - from)));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator a) {
                float f = a.getAnimatedFraction();
                // The last frame is set to exactly `to`, so the listener's last call reports LEFT
                // or RIGHT and not a moving state.
                setProcess(f >= 1f ? to : from + (to - from) * f, true);
            }
        });
        animator.start();
    }

    public void setCheckedImmediately(boolean checked) {
        setCheckedImmediately(checked, true);
    }

    /** Jumps to the new state; the listener hears of it only when callListener is true. */
    public void setCheckedImmediately(boolean checked, boolean callListener) {
        // The slide is cancelled first so its later frames cannot overwrite the jump.
        if (animator != null) animator.cancel();
        animator = null;
        this.checked = checked;
        setProcess(checked ? 1f : 0f, callListener);
    }

    private void setProcess(float p, boolean callListener) {
        process = p;
        invalidate();
        if (!callListener || listener == null) return;
        // Only the exact ends count as LEFT or RIGHT; between them the direction comes from
        // checked. For example, p = 0.5 with checked true gives LEFT_TO_RIGHT.
        State state = p == 0f ? State.LEFT : p == 1f ? State.RIGHT : checked ? State.LEFT_TO_RIGHT : State.RIGHT_TO_LEFT;
        listener.onStateChange(p, state, this);
    }

    @Override
    public boolean performClick() {
        // checked is flipped before super.performClick, so click listeners already read the new
        // state from isChecked.
        setChecked(!checked);
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        float d = getResources().getDisplayMetrics().density;
        // The preferred size is 44 × 26 dp plus padding. resolveSize lets an exact or smaller size
        // from the parent win.
        setMeasuredDimension(resolveSize((int) (44 * d) + getPaddingLeft() + getPaddingRight(), widthSpec),
                resolveSize((int) (26 * d) + getPaddingTop() + getPaddingBottom(), heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float l = getPaddingLeft(), t = getPaddingTop(), w = getWidth() - l - getPaddingRight(), h = getHeight() - t - getPaddingBottom();
        // The thumb's diameter fits both the height and width / 1.6, keeping the whole switch 1.6
        // thumbs wide. For example, w = 88 and h = 52 give size = min(52, 55) = 52 and r = 26.
        float size = Math.min(h, w / 1.6f), r = size / 2, cy = t + h / 2;
        // The switch is centred horizontally in whatever width is left over.
        float left = l + (w - size * 1.6f) / 2, right = left + size * 1.6f;
        // A disabled switch is drawn at 110 of 255 alpha.
        int alpha = isEnabled() ? 255 : 110;
        // The track is a little thinner than the thumb.
        float th = size * 0.6f;
        track.set(left + r * 0.2f, cy - th / 2, right - r * 0.2f, cy + th / 2);
        paint.setColor((Integer) argb.evaluate(process, leftBackgroundColor, rightBackgroundColor));
        // The disabled alpha is multiplied onto the blended colour's own alpha, so colours that
        // are already translucent stay in proportion.
        paint.setAlpha(paint.getAlpha() * alpha / 255);
        canvas.drawRoundRect(track, th / 2, th / 2, paint);
        paint.setColor((Integer) argb.evaluate(process, leftThumbColor, rightThumbColor));
        paint.setAlpha(paint.getAlpha() * alpha / 255);
        // The thumb centre moves from left + r at process 0 to right − r at process 1, and its
        // radius is 0.9 r.
        canvas.drawCircle(left + r + (right - left - size) * process, cy, r * 0.9f, paint);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A redraw is needed because the enabled state changes the alpha used in onDraw.
        invalidate();
    }
}
