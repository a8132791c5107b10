/*
 * Shows one banner at the bottom of an activity's content view. show() inflates it, slides it up
 * and schedules a delayed hide, and a tap on the banner starts the hide at once. All state lives
 * in static fields, so only one banner exists at a time, and each show() first cancels the pending
 * hide and both animations and detaches the previous view. showToast() and hideToast() move the Y
 * position between the parent's bottom edge and a rest point raised by the banner height,
 * dataManager.toastAddTop and bottomMargin. On every frame they send a local TOAST_SHOW or
 * TOAST_HIDE broadcast with the current Y. Every method touches views, so calls belong on the main
 * thread.
 */
package com.obroto.inoreader.utils;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Outline;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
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

public class InoToast {

    /**
     * Content view of the activity the current banner is added to.
     */
    static ViewGroup rootView;
    /**
     * The inflated banner; null when none is showing, and set back to null when the slide-down
     * reaches its end.
     */
    static RelativeLayout layout;
    static AnimatorSet setSlideDown ;
    static AnimatorSet setSlideUp ;
    /**
     * Pending auto-hide posted on layout, kept so a new show() or a tap can remove it before it
     * fires.
     */
    static Runnable layoutCallback;
    /**
     * True only between the end of the slide-up and the start of a hide.
     */
    static boolean shown;
    public static Activity activityToUse;
    /**
     * Extra lift from the bottom system window inset. It is refreshed only on SDK 35 and later;
     * otherwise it keeps its last value, which starts at 0.
     */
    static int bottomMargin;


    public static void show(Activity activity, String text, int textColor, int color, int duration)
    {
        Log.i("TTT","TOAST SHOW: "+text);

        // Falls back to InoReaderApp.activeActivity when no activity is passed; with neither,
        // nothing is shown.
        activityToUse = null;
        if (activity!=null)
           activityToUse = activity;
        else
        {
            if (InoReaderApp.activeActivity != null)
                activityToUse = InoReaderApp.activeActivity;
            else
            {
                Log.i("ZZZ", "InoToast CAN NOT FIND ACTIVITY");
                return;
            }
        }

        rootView = activityToUse.findViewById(android.R.id.content);
        // Without this, the old hide callback would still fire and hide the new banner early,
        // because it acts on whatever layout holds when it runs.
        if (layout != null && layoutCallback != null)
        {
            layout.removeCallbacks(layoutCallback);
        }
        // Stop any running slide animation so its listener cannot act on the new toast.
        if (setSlideUp != null)
            setSlideUp.cancel();
        if (setSlideDown != null)
            setSlideDown.cancel();

        // Detaches the previous banner even if it is mid-animation, so the new one never stacks on
        // top of it.
        if (layout != null)
            ((ViewGroup)layout.getParent()).removeView(layout);
        layout = null;
        layoutCallback = null;
        // Inflated with no parent; its placement comes from parms when it is added to rootView
        // below.
        layout = (RelativeLayout)((LayoutInflater) InoReaderApp.context.getSystemService(InoReaderApp.context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.toast_layout, null);

        final TextView textView = layout.findViewById(R.id.toast_text);
        textView.setBackgroundColor(color);
        textView.setTextColor(textColor);
        textView.setText(text);
        // Clips the text background to a rectangle with 5 dp rounded corners.
        textView.setOutlineProvider(
                new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), UIutils.dp2px(5));
                    }
                });
        textView.setClipToOutline(true);

        FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
                );
        parms.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        rootView.addView(layout, parms);

        // A tap cancels the pending auto-hide and starts the slide-down immediately.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layout !=null)
                {
                    if (layoutCallback != null)
                    {
                        layout.removeCallbacks(layoutCallback);
                    }
                    layoutCallback = null;

                    hideToast();

                }

            }
        });

        showToast(true);

        layoutCallback = new Runnable() {
            @Override
                public void run() {
                if (layout != null)
                   hideToast();
                }
            };
        // duration is in milliseconds and counts from the start of the slide-up, so it includes
        // the 250 ms animation.
        layout.postDelayed(layoutCallback, duration);
    }

    static void showToast(boolean slide)
    {
        if (Build.VERSION.SDK_INT >= 35)
        {
            if (rootView!=null && rootView.getRootWindowInsets()!=null)
                bottomMargin = rootView.getRootWindowInsets().getSystemWindowInsetBottom();

        }

        // Read right after addView, before a layout pass, so this starting height may be stale;
        // the slide-up listener reads it again on every frame.
        int parentHeight = ((View)layout.getParent()).getHeight();

        layout.setVisibility(View.VISIBLE);
        if (slide)
        {
            layout.setY(parentHeight);
            // Tag "1" marks the banner as animating; it is cleared to null when the animation
            // completes.
            layout.setTag("1");
            ValueAnimator animationSlideUp = ValueAnimator.ofInt(0, 100).setDuration(250);
            animationSlideUp.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (layout != null) {
                        Integer value = (Integer) animation.getAnimatedValue();
                        float percent = ((float) value) / 100;
                        int parentHeight = ((View) layout.getParent()).getHeight();
                        // Worked example: at value 50, with a banner 100 px tall, toastAddTop 20
                        // and bottomMargin 40, yPos is 0.5 × 160 = 80. In a 1000 px parent the
                        // banner top then sits at 920, and at value 100 it rests at 840.
                        float yPos = percent * (layout.getHeight() + InoReaderApp.dataManager.toastAddTop + bottomMargin);
                        yPos = (parentHeight - yPos);
                        layout.setY(yPos);
                        if (value == 100) {
                            layout.setTag(null);
                            shown = true;
                        }
                        Intent intent = new Intent("com.obroto.inoreader.TOAST_SHOW");
                        intent.putExtra("TOAST_POS_Y", (int) yPos);
                        LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(intent);
                    }
                }
            });
                setSlideUp = new AnimatorSet();
                setSlideUp.play(animationSlideUp);
                setSlideUp.setInterpolator(new AccelerateDecelerateInterpolator());
                setSlideUp.start();
        }
        else
        {
            // Without sliding, the banner is placed straight at the rest position the slide-up
            // would end on.
            layout.setY(parentHeight - (layout.getHeight() + InoReaderApp.dataManager.toastAddTop + bottomMargin));
           }
    }

    /**
     * Requires layout to be non-null and attached. It always animates from the fully shown
     * position, wherever the banner was.
     */
    static void hideToast()
    {
        shown = false;
        // Heights are captured once here and reused for every frame of the slide-down.
        final float buttonBarHeight = layout.getHeight();
        final float parentHeight = ((View)layout.getParent()).getHeight();
        layout.setVisibility(View.VISIBLE);

        layout.setY( parentHeight - buttonBarHeight-InoReaderApp.dataManager.toastAddTop- bottomMargin);


        // slide out
        layout.setTag("1");

        ValueAnimator animationSlideDown = ValueAnimator.ofInt(100, 0).setDuration(250);
        animationSlideDown.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (layout != null)
                {
                    Integer value = (Integer) animation.getAnimatedValue();
                    float percent = ((float) value) / 100;
                    float yPos = percent * (buttonBarHeight + InoReaderApp.dataManager.toastAddTop + bottomMargin);
                    yPos =(parentHeight - yPos);

                    layout.setY(yPos);

                    // On the final frame the banner is removed and layout set to null, which
                    // isShown() and later show() calls rely on. The broadcast below still reports
                    // this last Y, which equals the parent height.
                    if (value == 0)
                    {
                        layout.setVisibility(View.GONE);
                        layout.setTag(null);
                        ((ViewGroup)layout.getParent()).removeView(layout);
                        layout = null;
                    }
                    Intent intent = new Intent("com.obroto.inoreader.TOAST_HIDE");
                    intent.putExtra("TOAST_POS_Y", (int) yPos);
                    LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(intent);
                }

            }
        });
        setSlideDown = new AnimatorSet();
        setSlideDown.play(animationSlideDown);
        setSlideDown.setInterpolator(new DecelerateInterpolator());
        setSlideDown.start();
    }

    /**
     * True only after the slide-up has finished and before a hide has begun.
     */
    public static boolean isShown()
    {
        return (layout != null) && shown;
    }


    /**
     * Banner height in pixels while it is fully shown, otherwise 0.
     */
    public static float getHeight()
    {
        float h =0;
        if (shown && layout!=null)
             h = layout.getHeight();
        return h;
    }

}
