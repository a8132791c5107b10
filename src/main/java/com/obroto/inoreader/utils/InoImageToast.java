/*
 * Shows one app-wide toast at the bottom of the screen, holding a tinted image and a message,
 * inside the content view of the given or currently active activity. All state is static. show
 * replaces any earlier toast, attaches the new view, slides it up through showToast and posts an
 * auto-hide; hideToast, reached by the timer or a tap, slides it down and detaches it. Each
 * animation frame broadcasts the toast's current rise locally as TOAST_SHOW or TOAST_HIDE. Unlike
 * InoButtonToast, no system inset is added to the distance the toast travels.
 */
package com.obroto.inoreader.utils;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Outline;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;

public class InoImageToast {
    /**
     * The current toast view; null before the first show and after hideToast completes.
     */
    static RelativeLayout layout;
    static AnimatorSet setSlideUp;
    static AnimatorSet setSlideDown;
    /**
     * Set only when the slide-up reaches its end, and cleared as soon as hideToast starts.
     */
    static boolean shown = false;
    public static Activity activityToUse;
    /**
     * The pending auto-hide runnable, removed when the toast is tapped or replaced.
     */
    static Runnable layoutCallback;
    static ViewGroup rootView;

    /**
     * Uses actv, or else InoReaderApp.activeActivity, and returns without showing anything when
     * both are null; maxTimeShow is the number of milliseconds until the toast hides itself.
     */
    public static void show(Activity actv, int imgResource, int imgColor, String text, int textColor, int bkgColor, int maxTimeShow) {
        Log.i("TTT", "TOAST SHOW: " + text);
        activityToUse = null;
        if (actv != null) activityToUse = actv;
        else {
            if (InoReaderApp.activeActivity != null) activityToUse = InoReaderApp.activeActivity;
            else {
                Log.i("ZZZ", "InoToast CAN NOT FIND ACTIVITY");
                return;
            }
        }

        rootView = activityToUse.findViewById(android.R.id.content);

        // Stops the old toast's timer and both animators before detaching it, so none of them acts
        // on the replacement.
        if (layout != null) {
            if (layoutCallback != null) layout.removeCallbacks(layoutCallback);
            if (setSlideUp != null) setSlideUp.cancel();
            if (setSlideDown != null) setSlideDown.cancel();
            // detach and destroy
            ((ViewGroup)layout.getParent()).removeView(layout);
            layout = null;
            layoutCallback = null;
        }

        layout = (RelativeLayout) activityToUse.getLayoutInflater().inflate(R.layout.toast_img_layout, null);
        RelativeLayout toastContent = layout.findViewById(R.id.toast_content);
        toastContent.setBackgroundColor(bkgColor);
        toastContent.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), UIutils.dp2px(5.0F));
            }
        });
        toastContent.setClipToOutline(true);


        TextView mtv = layout.findViewById(R.id.toast_text);
        mtv.setBackgroundColor(bkgColor);
        mtv.setTextColor(textColor);
        mtv.setText(text);

        ImageView mimage = layout.findViewById(R.id.toast_image);
        mimage.setImageResource(imgResource);
            // imgColor tints the image through a color filter.
            mimage.setColorFilter(imgColor);


        // Added full width at the bottom of the content view; showToast then positions it with
        // setY.
        FrameLayout.LayoutParams layPar = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layPar.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

        rootView.addView(layout, layPar);

        // Any tap dismisses the toast early and cancels the timer, so hideToast is not run a
        // second time.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (layout != null) {
                    if (layoutCallback != null) layout.removeCallbacks(layoutCallback);
                    layoutCallback = null;
                    hideToast();
                }
            }
        });
        showToast(true);
        layoutCallback = new Runnable() {
            @Override
            public void run() {
                if (layout != null) hideToast();
            }
        };
        // Posted after the slide-up starts, so maxTimeShow counts from then.
        layout.postDelayed(layoutCallback, maxTimeShow);
    }
    /**
     * The toast comes to rest at parent height minus (its height + toastAddTop): for example,
     * parent 1800, toast 100 and toastAddTop 24 end at Y 1676. With slide false it jumps there;
     * with slide true it rises from Y 1800 over 250 ms.
     */
    static void showToast(boolean slide) {
        float posYStart = (float)(((View)layout.getParent()).getHeight());

        layout.setVisibility(View.VISIBLE);
        if (slide) {
            layout.setY(posYStart);
            layout.setTag("1");
            // animate slide up
            ValueAnimator v1 = ValueAnimator.ofInt(0, 100).setDuration(250);
            v1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (layout != null) {
                        Integer val = (Integer) animation.getAnimatedValue();
                        float progress = (float) val / 100;  // progress here 0f - 1f for the animation

                        // Read on each frame because the view was added just before and its height
                        // may still be 0 on the early frames.
                        float posY = (float)(((View)layout.getParent()).getHeight());
                        float deltaY = progress * (layout.getHeight() + InoReaderApp.dataManager.toastAddTop);

                        layout.setY(posY - deltaY);
                        // Only the final value, 100, marks the toast as shown and clears the "1"
                        // tag that flags a running slide.
                        if (val == 100) {
                            layout.setTag(null);
                            shown = true;
                        }

                        Intent intent = new Intent("com.obroto.inoreader.TOAST_SHOW");
                        intent.putExtra("TOAST_POS_Y", (int) deltaY);
                        LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(intent);

                    }
                }
            });
            setSlideUp = new AnimatorSet();
            setSlideUp.play(v1);
            setSlideUp.setInterpolator(new AccelerateDecelerateInterpolator());
            setSlideUp.start();
        } else {
            layout.setY(posYStart - (layout.getHeight() + InoReaderApp.dataManager.toastAddTop));
        }
    }

    /**
     * Reverses the slide-up over 250 ms on a decelerating curve, then detaches the view and nulls
     * layout. It reads layout without a check, so callers test it first.
     */
    static void hideToast() {
        shown = false;
        float h = layout.getHeight();
        float parentH = (float)(((View)layout.getParent()).getHeight());

        layout.setVisibility(View.VISIBLE);
        // Snaps to the resting spot so the slide-down starts from a known position.
        layout.setY(parentH - h - InoReaderApp.dataManager.toastAddTop);
        layout.setTag("1");
        // animate hide
        ValueAnimator v2 = ValueAnimator.ofInt(100, 0).setDuration(250);
        v2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (layout != null) {
                    Integer val = (Integer) animation.getAnimatedValue();

                    float progress = (float) val / 100;
                    // With the numbers above, halfway gives a delta of 62 and a Y of 1738.
                    float delta = progress * (h + InoReaderApp.dataManager.toastAddTop);

                    layout.setY(parentH - delta);
                    // After this frame layout is null, so a later show has nothing to tear down
                    // and isShown reports false.
                    if (val == 0) {
                        layout.setVisibility(View.GONE);
                        layout.setTag(null);
                        ((ViewGroup)layout.getParent()).removeView(layout);
                        layout = null;
                    }

                    Intent intent = new Intent("com.obroto.inoreader.TOAST_HIDE");
                    intent.putExtra("TOAST_POS_Y", (int) delta);
                    LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(intent);
                }
            }
        });
        setSlideDown = new AnimatorSet();
        setSlideDown.play(v2);
        setSlideDown.setInterpolator(new DecelerateInterpolator());
        setSlideDown.start();
    }
    public static boolean isShown() {
        return (layout != null && shown);
    }
    /**
     * Returns 0 unless the slide-up has completed, so a toast still rising or sliding away counts
     * as having no height.
     */
    public static float getHeight() {
        if (shown && layout != null) return layout.getHeight();
        else return 0;
    }
}
