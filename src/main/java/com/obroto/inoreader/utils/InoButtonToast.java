/*
 * Shows one app-wide toast at the bottom of the screen, holding a message and an action button,
 * inside the content view of the given or currently active activity. All state is static, so at
 * most one such toast exists at a time. show tears down any earlier toast, builds and attaches the
 * view, starts showToast's slide-up and posts an auto-hide; hideToast slides the toast back down
 * and detaches it. On every animation frame the toast's current rise in pixels is broadcast
 * locally as TOAST_SHOW or TOAST_HIDE, and isShown and getHeight report the toast only once it has
 * fully risen.
 */
package com.obroto.inoreader.utils;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Outline;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;

public class InoButtonToast {
    /**
     * The toast view currently attached, or null before the first show and after hideToast has
     * finished.
     */
    static RelativeLayout layout;
    /**
     * Kept so that a new show can cancel an animation still running on the old view.
     */
    static AnimatorSet setSlideUp;
    static AnimatorSet setSlideDown;
    /**
     * True only from the end of the slide-up until hideToast begins.
     */
    static boolean shown = false;
    public static Activity activityToUse;
    /**
     * The pending auto-hide posted on layout; it is removed whenever the toast is dismissed early
     * or replaced.
     */
    static Runnable layoutCallback;
    static int bottomMargin = 0;   // this is used on Android 15 for edge to edge
    static ViewGroup rootView;


    /**
     * Falls back to InoReaderApp.activeActivity when actv is null, and shows nothing when neither
     * is available; maxTimeShow is the delay in milliseconds before the toast hides itself, and
     * onClickListener may be null.
     */
    public static void show(Activity actv, String text, int textColor, int bkgColor, String buttonText, int buttonTextColor, int buttonColor, int maxTimeShow, View.OnClickListener onClickListener) {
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

        // A toast that is still up or animating is replaced at once; its timer and animators are
        // stopped before its view is detached, so no old callback moves or hides the new one.
        if (layout != null) {
            if (layoutCallback != null) layout.removeCallbacks(layoutCallback);
            if (setSlideDown != null) setSlideDown.cancel();
            if (setSlideUp != null) setSlideUp.cancel();
            // detach and destroy
            ((ViewGroup)layout.getParent()).removeView(layout);
            layout = null;
            layoutCallback = null;
        }
        // Inflated with no parent, so the layout params set below decide where it is placed.
        layout = (RelativeLayout) activityToUse.getLayoutInflater().inflate(R.layout.toast_button_layout, null);
        RelativeLayout toastContent = layout.findViewById(R.id.toast_content);
        toastContent.setBackgroundColor(bkgColor);
        // Clips the content to a rectangle with 5 dp rounded corners.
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

            TextView cButton = layout.findViewById(R.id.toast_button);
            cButton.setText(buttonText);
            cButton.setTextColor(buttonTextColor);
            cButton.setBackgroundColor(buttonColor);
            // Cancels the auto-hide first so hideToast does not run twice, then starts hiding
            // before passing the click to the caller's listener, with the button as the view.
            cButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (layout != null) {
                        if (layoutCallback != null) layout.removeCallbacks(layoutCallback);
                        layoutCallback = null;
                        hideToast();
                        if (onClickListener != null) onClickListener.onClick(cButton);
                    }
                }
            });

            // Full width and pinned to the bottom centre of the content view; showToast then moves
            // it with setY.
            FrameLayout.LayoutParams layPar = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layPar.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

            rootView.addView(layout, layPar);


        // A tap anywhere else on the toast only dismisses it, and the caller's listener is not
        // called.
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
        // The auto-hide is posted after showToast, so the delay counts from the start of the
        // slide-up.
        showToast(true);
        layoutCallback = new Runnable() {
            @Override
            public void run() {
                if (layout != null) hideToast();
            }
        };
        layout.postDelayed(layoutCallback, maxTimeShow);
    }
    /**
     * With slide true, raises the toast over 250 ms from the parent's bottom edge; with false it
     * jumps straight to the final spot. The final Y is parent height minus (toast height +
     * toastAddTop + bottomMargin): for example, parent 2000, toast 120, toastAddTop 20 and
     * bottomMargin 48 give 2000 - 188 = 1812.
     */
    static void showToast(boolean slide) {
        // get the bottom margin from the root view - this is valid on Android 15 for edge to edge
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Below API 35, or when no insets are available, bottomMargin keeps its earlier value,
            // which starts at 0.
            if (rootView != null && rootView.getRootWindowInsets() != null) {
                bottomMargin = rootView.getRootWindowInsets().getSystemWindowInsetBottom();
            }
        }
        float posYStart = (float)(((View)layout.getParent()).getHeight());

        layout.setVisibility(View.VISIBLE);
        if (slide) {
            layout.setY(posYStart);
            // The tag is "1" while a slide runs and null when it ends.
            layout.setTag("1");
            // animate slide up
            ValueAnimator v1 = ValueAnimator.ofInt(0, 100).setDuration(250);
            v1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (layout != null) {
                        Integer val = (Integer) animation.getAnimatedValue();
                        float progress = (float) val / 100;  // progress here 0f - 1f for the animation

                        // Heights are read again on each frame rather than captured once, because
                        // show adds the view just before this runs and it may not have been
                        // measured yet.
                        float posY = (float)(((View)layout.getParent()).getHeight());
                        // Halfway through, with the numbers above, deltaY is 94 and the toast sits
                        // at Y 1906.
                        float deltaY = progress * (layout.getHeight() + InoReaderApp.dataManager.toastAddTop + bottomMargin);

                        layout.setY(posY - deltaY);
                        if (val == 100) {
                            layout.setTag(null);
                            shown = true;
                        }

                        // Sent on every frame, not just at the end, with the current rise in whole
                        // pixels.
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
            layout.setY(posYStart - (layout.getHeight() + InoReaderApp.dataManager.toastAddTop + bottomMargin));
        }
    }

    /**
     * Runs the slide-up in reverse over 250 ms, from the fully shown spot back to the parent's
     * bottom edge, then removes the view and clears layout. It dereferences layout, so callers
     * check it for null first. shown drops to false at once, so isShown is false for the whole
     * slide-down.
     */
    static void hideToast() {
        shown = false;
        // Unlike the slide-up, both heights are captured once here and used by every frame.
        float h = layout.getHeight();
        float parentH = (float)(((View)layout.getParent()).getHeight());

        layout.setVisibility(View.VISIBLE);
        // Jumps to the fully shown position so the slide-down always covers the full distance.
        layout.setY(parentH - h - InoReaderApp.dataManager.toastAddTop - bottomMargin);
        layout.setTag("1");
        // animate hide
        ValueAnimator v2 = ValueAnimator.ofInt(100, 0).setDuration(250);
        v2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (layout != null) {
                    Integer val = (Integer) animation.getAnimatedValue();


                    float progress = (float) val / 100;
                    float delta = progress * (h + InoReaderApp.dataManager.toastAddTop + bottomMargin);




                    layout.setY(parentH - delta);
                    // After this frame the view is detached and layout is null, which the later
                    // show, tap and auto-hide paths all check for.
                    if (val == 0) {
                        layout.setVisibility(View.GONE);
                        layout.setTag(null);
                        ((ViewGroup)layout.getParent()).removeView(layout);
                        layout = null;
                    }

                    // The final broadcast carries 0, sent after the view has already been removed.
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
     * Returns the toast's height in pixels only while it is fully shown, and 0 while it is rising,
     * sliding away or absent.
     */
    public static float getHeight() {
        if (shown && layout != null) return layout.getHeight();
        else return 0;
    }
}
