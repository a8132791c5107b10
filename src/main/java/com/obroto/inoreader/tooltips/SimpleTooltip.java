// Small popup bubble with an arrow pointing at an anchor view, above it (Gravity.TOP) or below it; a touch inside or outside can dismiss it.
package com.obroto.inoreader.tooltips;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Built only through Builder. show() may be called before the anchor is laid out, and each
 * instance shows its popup at most once.
 */
public class SimpleTooltip {
    public interface OnDismissListener {
        void onDismiss(SimpleTooltip tooltip);
    }

    public interface OnClickListener {
        void onClick(SimpleTooltip tooltip);
    }

    private final Builder b;
    /**
     * Created by showNow; non-null means the tooltip has already been shown.
     */
    private PopupWindow popup;
    /**
     * Set by dismiss() so that a pending show attempt stops.
     */
    private boolean dismissed;

    private SimpleTooltip(Builder builder) {
        b = builder;
    }

    public View getAnchorView() {
        return b.anchorView;
    }

    /** Shows the tooltip once the anchor is attached and laid out (it may still be being built). */
    public void show() {
        final View anchor = b.anchorView;
        anchor.post(new Runnable() {
            // Retries every 50 ms, up to 20 tries in all (about one second), until the anchor has
            // a window, is visible and has a width; if it never does, the tooltip is not shown and
            // no error is raised.
            int tries;

            @Override public void run() {
                // A second show() or a dismiss() in the meantime makes later attempts do nothing.
                if (popup != null || dismissed) return;
                if (anchor.getWindowToken() != null && anchor.isShown() && anchor.getWidth() > 0) showNow();
                else if (++tries < 20) anchor.postDelayed(this, 50);
            }
        });
    }

    public void dismiss() {
        dismissed = true;
        if (popup != null && popup.isShowing()) popup.dismiss();
    }

    private void showNow() {
        final View anchor = b.anchorView;
        Context c = b.context;
        // A finishing activity can no longer show a window, so nothing is shown.
        if (c instanceof Activity && ((Activity) c).isFinishing()) return;
        float d = c.getResources().getDisplayMetrics().density;
        // Only Gravity.TOP places the bubble above; any other vertical gravity, including the
        // BOTTOM default, places it below.
        boolean above = (b.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP;

        TextView text = new TextView(c);
        text.setText(b.text);
        text.setTextColor(b.textColor);
        text.setPadding((int) b.paddingLeft, (int) b.paddingTop, (int) b.paddingRight, (int) b.paddingBottom);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(b.backgroundColor);
        bg.setCornerRadius(4 * d);
        text.setBackground(bg);

        // Arrow size comes from the builder, or 12×6 dp when left at 0.
        final int aw = (int) (b.arrowWidth > 0 ? b.arrowWidth : 12 * d), ah = (int) (b.arrowHeight > 0 ? b.arrowHeight : 6 * d);
        // Above the anchor, the arrow sits under the text and points down.
        final boolean down = above;
        View arrow = new View(c) {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            final Path path = new Path();

            @Override protected void onDraw(Canvas canvas) {
                paint.setColor(b.arrowColor);
                path.reset();
                // Pointing down: flat edge along the top and tip at the bottom centre; pointing
                // up: flat edge at the bottom and tip at the top centre.
                path.moveTo(0, down ? 0 : getHeight());
                path.lineTo(getWidth(), down ? 0 : getHeight());
                path.lineTo(getWidth() / 2f, down ? getHeight() : 0);
                path.close();
                canvas.drawPath(path, paint);
            }
        };
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(aw, ah);

        LinearLayout content = new LinearLayout(c);
        content.setOrientation(LinearLayout.VERTICAL);
        if (above) {
            content.addView(text);
            content.addView(arrow, arrowParams);
        } else {
            content.addView(arrow, arrowParams);
            content.addView(text);
        }

        // Centred on the anchor, kept on screen; the arrow points at the anchor's middle.
        int screenW = c.getResources().getDisplayMetrics().widthPixels;
        // Measured up front, with the width capped at the screen, so the position can be worked
        // out before the popup exists and w never exceeds screenW.
        content.measure(View.MeasureSpec.makeMeasureSpec(screenW, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int w = content.getMeasuredWidth(), h = content.getMeasuredHeight();
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        int centerX = loc[0] + anchor.getWidth() / 2;
        // Example: screenW 1080, w 400, anchor centre 1000. 1000−200=800 is capped to
        // 1080−400=680, so x=680 and the bubble ends at the screen edge.
        int x = Math.max(0, Math.min(centerX - w / 2, screenW - w));
        int y = above ? loc[1] - h : loc[1] + anchor.getHeight();
        // Moves the arrow tip onto the anchor centre within the bubble. With aw 24 in the example
        // above, 1000−680−12=308, so the tip lands at 320 in the bubble, i.e. 1000 on screen; the
        // margin stays between 0 and w−aw.
        arrowParams.leftMargin = Math.max(0, Math.min(centerX - x - aw / 2, w - aw));

        // Not focusable, so key events stay with the activity.
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(b.dismissOnOutsideTouch);
        // Runs for each way the popup closes: outside touch, a click inside, dismiss(), or the
        // anchor detaching.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override public void onDismiss() {
                if (b.onDismissListener != null) b.onDismissListener.onDismiss(SimpleTooltip.this);
            }
        });
        // The click listener runs before the optional dismissal.
        content.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (b.onClickListener != null) b.onClickListener.onClick(SimpleTooltip.this);
                if (b.dismissOnInsideTouch) popup.dismiss();
            }
        });
        // A tooltip on a list row goes away with the row.
        anchor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {}
            @Override public void onViewDetachedFromWindow(View v) {
                // Removes itself, so the anchor keeps no reference to the popup after its first
                // detach.
                v.removeOnAttachStateChangeListener(this);
                if (popup.isShowing()) popup.dismiss();
            }
        });
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    /**
     * Defaults: below the anchor, a dark grey bubble and arrow, white text, no padding, and
     * dismissal by touches inside or outside.
     */
    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text = "";
        private int gravity = Gravity.BOTTOM;
        private int backgroundColor = 0xFF424242, arrowColor = 0xFF424242, textColor = Color.WHITE;
        private float paddingLeft, paddingTop, paddingRight, paddingBottom, arrowWidth, arrowHeight;
        private boolean dismissOnOutsideTouch = true, dismissOnInsideTouch = true;
        private OnDismissListener onDismissListener;
        private OnClickListener onClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View v) { anchorView = v; return this; }
        /**
         * Null text becomes an empty string.
         */
        public Builder text(CharSequence t) { text = t == null ? "" : t; return this; }
        public Builder gravity(int g) { gravity = g; return this; }
        public Builder backgroundColor(int c) { backgroundColor = c; return this; }
        public Builder arrowColor(int c) { arrowColor = c; return this; }
        public Builder textColor(int c) { textColor = c; return this; }
        public Builder paddingLeft(float p) { paddingLeft = p; return this; }
        public Builder paddingTop(float p) { paddingTop = p; return this; }
        public Builder paddingRight(float p) { paddingRight = p; return this; }
        public Builder paddingBottom(float p) { paddingBottom = p; return this; }
        public Builder arrowWidth(float w) { arrowWidth = w; return this; }
        public Builder arrowHeight(float h) { arrowHeight = h; return this; }
        public Builder dismissOnOutsideTouch(boolean d) { dismissOnOutsideTouch = d; return this; }
        public Builder dismissOnInsideTouch(boolean d) { dismissOnInsideTouch = d; return this; }
        public Builder onDismissListener(OnDismissListener l) { onDismissListener = l; return this; }
        public Builder onClickListener(OnClickListener l) { onClickListener = l; return this; }

        public SimpleTooltip build() {
            // An anchor is required because show() posts to it and positions the popup from it.
            if (anchorView == null) throw new IllegalArgumentException("SimpleTooltip needs an anchor view");
            return new SimpleTooltip(this);
        }
    }
}
