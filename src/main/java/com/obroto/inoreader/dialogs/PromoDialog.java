/*
 * Shows a one-time promo sheet at the bottom of the screen, built from a promo JSON object with a
 * picture, title, subtitle, button caption and an optional countdown end time. show() builds the
 * dialog, styles its views, fills them from the JSON and starts a Timer that refreshes the
 * countdown every 300 ms through updateTimeTillEnd on the UI thread. When the dialog is dismissed,
 * the timer is cancelled, the viewed promo ids are saved, and the listener learns whether the user
 * tapped the promo button.
 */
package com.obroto.inoreader.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.utils.UIutils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoDialog {

    Activity mContext;
    Dialog dialogPromo;

    JSONObject promo;
    /**
     * Becomes true only when the promo button is tapped; closing by the X or any other dismissal
     * leaves it false, and the dismiss listener passes this value on.
     */
    boolean showPurchases = false;

    LinearLayout llContainer;
    ImageView imgClose;
    LinearLayout llCowntdown;
    ImageView imgPromo ;
    TextView tvTitle;
    TextView tvSubtitle;
    Button  butPromo;

    /**
     * Index 0 to 3 hold days, hours, minutes and seconds, in that order, for both the value and
     * the label arrays.
     */
    TextView[] tvCowntdownValues = new TextView[4];
    TextView[] tvCowntdown = new TextView[4];

    Timer cowntdownTimer = new Timer();

    /**
     * Seconds since the epoch, compared against currentTimeMillis()/1000. If the JSON has no
     * countdown_end it stays 0, so the countdown is hidden and every field shows 0.
     */
    long countdownEnd;

    private OnPromoDismissListener onPromoDismissedListener;

 // ---------------------------------------- interface ---------------------------------------------------

    public interface OnPromoDismissListener {
        public void onPromoDismissed(boolean showPurchases);
    }

    // ---------------------------------------- public methods --------------------------------------------

    public void show( Activity context, final JSONObject promo, OnPromoDismissListener Listener) {


        mContext = context;
        this.promo = promo;
        onPromoDismissedListener = Listener;

        // setup the dialog
        dialogPromo = new Dialog(mContext, R.style.full_screen_dialog);
        dialogPromo.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        dialogPromo.getWindow().setDimAmount(0.5f);
        dialogPromo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPromo.getWindow().getAttributes().gravity = Gravity.BOTTOM;

        dialogPromo.setContentView(R.layout.promo_dlg);
        dialogPromo.show();

        // Cancelling the timer here stops the 300 ms ticks once the dialog is gone, so they no
        // longer touch its views.
        dialogPromo.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cowntdownTimer.cancel();
                InoReaderApp.dataManager.saveViewedPromoIds();
                if (onPromoDismissedListener != null) onPromoDismissedListener.onPromoDismissed( showPurchases);
            }
        });


        llContainer = (LinearLayout) dialogPromo.findViewById(R.id.ll_container);
        imgClose = (ImageView) dialogPromo.findViewById(R.id.img_close);
        llCowntdown = (LinearLayout) dialogPromo.findViewById(R.id.ll_cowndown);
        imgPromo = (ImageView) dialogPromo.findViewById(R.id.img_promo);
        tvTitle = (TextView) dialogPromo.findViewById(R.id.tv_title);
        tvSubtitle = (TextView) dialogPromo.findViewById(R.id.tv_subtitle);
        butPromo = (Button) dialogPromo.findViewById(R.id.but_promo);

        tvCowntdown[0] = (TextView) dialogPromo.findViewById(R.id.tv_cowndown_0);
        tvCowntdownValues[0] = (TextView) dialogPromo.findViewById(R.id.tv_cowndown_value_0);
        tvCowntdown[1] = (TextView) dialogPromo.findViewById(R.id.tv_cowndown_1);
        tvCowntdownValues[1] = (TextView) dialogPromo.findViewById(R.id.tv_cowndown_value_1);
        tvCowntdown[2] = (TextView) dialogPromo.findViewById(R.id.tv_cowndown_2);
        tvCowntdownValues[2] = (TextView) dialogPromo.findViewById(R.id.tv_cowndown_value_2);
        tvCowntdown[3] = (TextView) dialogPromo.findViewById(R.id.tv_cowndown_3);
        tvCowntdownValues[3] = (TextView) dialogPromo.findViewById(R.id.tv_cowndown_value_3);


        llContainer.setBackgroundColor(Colors.rgba(255, 255, 255, 1.0f));
        // The outline rectangle extends 15dp past the bottom edge, so only the top two corners
        // appear rounded. A view not yet laid out (zero size) gets no outline.
        ViewOutlineProvider roundedOutline = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                if (view.getWidth() == 0 || view.getHeight() == 0) return;

                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight() + UIutils.dp2px(15), UIutils.dp2px(15));
            }
        };
        llContainer.setOutlineProvider(roundedOutline);
        llContainer.setClipToOutline(true);

        // Any JSONException from a get call skips the rest of this block, but the countdown timer
        // below is still scheduled.
        try {

            GradientDrawable bgClose = new GradientDrawable();
            bgClose.setCornerRadius(UIutils.dp2px(20));
            bgClose.setColor(Colors.rgba(243, 244, 247, 1.0f));
            imgClose.setBackground( bgClose);
            imgClose.setColorFilter(Colors.rgba(16, 14, 26, 1.0f));
            imgClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogPromo.dismiss();
                }
            });

            // A null or empty picture hides the image view entirely so no blank space is left
            // above the title.
            if (promo.isNull("picture") || promo.getString("picture").length() <= 0) {
                imgPromo.setVisibility(View.GONE);
            } else {
                InoReaderApp.dataManager.imageLoader.DisplayUrl(promo.getString("picture"), imgPromo);
            }

            if (! promo.isNull("countdown_end")) countdownEnd = promo.getLong("countdown_end");

            // This single drawable is shared as the background of all four countdown value boxes.
            GradientDrawable bgTimeItem = new GradientDrawable();
            bgTimeItem.setCornerRadius(UIutils.dp2px(5));
            bgTimeItem.setColor(Colors.rgba(243, 244, 247, 1.0f));

            for (int i = 0; i<4; i++) {

                tvCowntdownValues[i].setBackground( bgTimeItem);
                tvCowntdownValues[i].setTextColor(Colors.rgba(16, 14, 26, 1.0f));
                tvCowntdown[i].setTextColor(Colors.rgba(16, 14, 26, 1.0f));

            }

            // show or hide the countdown
            if (countdownEnd - System.currentTimeMillis()/1000 > 0) llCowntdown.setVisibility(View.VISIBLE); else  llCowntdown.setVisibility(View.GONE);
            // Filled once right away so the fields show real numbers before the first timer tick,
            // 300 ms later.
            updateTimeTillEnd();

            tvTitle.setTextColor(Colors.rgba(16, 14, 26, 0.5f));
            if (! promo.isNull("title")) tvTitle.setText(promo.getString("title"));

            tvSubtitle.setTextColor(Colors.rgba(16, 14, 26, 1.0f));
            if (! promo.isNull("subtitle")) tvSubtitle.setText(promo.getString("subtitle"));

            GradientDrawable bgBut = new GradientDrawable();
            bgBut.setCornerRadius(UIutils.dp2px(5));
            bgBut.setColor(Colors.rgba(80, 192, 173, 1.0f));
            butPromo.setBackground( bgBut);
            butPromo.setTextColor(Colors.rgba(255, 255, 255, 1.0f));
            // getString throws JSONException when button_caption is absent.
            butPromo.setText(promo.getString("button_caption"));
            butPromo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPurchases = true;
                    dialogPromo.dismiss();
                }
            });

        } catch (JSONException e) {

        }

        // setup the countdown timer
        cowntdownTimer.schedule(new TimerTask() {
            // Runs on the Timer's background thread, so the view update is posted to the
            // activity's UI thread.
            @Override
            public void run() {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTimeTillEnd();
                    }
                });
            }
        }, 300, 300);


    }

    /**
     * Splits the seconds left into days, hours, minutes and seconds. For 90061 s left: 90061/86400
     * = 1 day, remainder 3661; 3661/3600 = 1 hour, remainder 61; 61/60 = 1 minute; 61%60 = 1
     * second.
     */
    void updateTimeTillEnd () {


        // The Timer thread hands each tick to the UI thread, which alone sets the TextView text.
        long timeTillEnd = countdownEnd - System.currentTimeMillis()/1000;

        long days = 0;
        long hours = 0;
        long minutes = 0;
        long seconds = 0;

        // Once the end time has passed, or if none was given, all four values stay 0 rather than
        // going negative.
        if (timeTillEnd > 0) {
            days = timeTillEnd / 86400; // days
            timeTillEnd = timeTillEnd % 86400;
            hours = (timeTillEnd / 3600) % 24; // hours
            timeTillEnd = timeTillEnd % 3600;
            minutes = (timeTillEnd / 60) % 60; // minutes
            timeTillEnd = timeTillEnd % 60;
            seconds = (timeTillEnd) % 60; // seconds
        }

        tvCowntdownValues[0].setText(days+"");
        tvCowntdownValues[1].setText(hours+"");
        tvCowntdownValues[2].setText(minutes+"");
        tvCowntdownValues[3].setText(seconds+"");



    }

}
