/*
 * Shows a full-screen dialog that tells the user a subscription plan has either ended or just been
 * switched to. It picks the images, colors and text from two plan strings copied from the app's
 * user info when the object is constructed. show() first reports the set string to the server on a
 * background thread through sendUserPref, then builds the dialog and wires its buttons. For an
 * ended plan, the main button either opens the upgrade screen or goes through contactSupport. A
 * static flag shared by all instances keeps a second dialog from opening until the current one is
 * dismissed.
 */
package com.obroto.inoreader.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.UpgradeActivity;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.UIutils;

public class PlanDialog {
    /**
     * Shared by every instance. show sets it to true, and only the dismiss listener sets it back,
     * so any show call made while a dialog is up returns at once.
     */
    static boolean isShown;

    /**
     * Holds the Activity from the latest show call. The click handlers and contactSupport use it
     * to start activities and build alerts, so contactSupport only works after show has run.
     */
    Activity mContext;
    Dialog dialogPlan;
    /**
     * A non-empty plan_end selects the "ended" branches below, and plan_switch selects the
     * "activated" branches. Both are read with isEmpty and equals, so neither may be null.
     */
    String plan_end, plan_switch;

    /**
     * The values are captured once here, so later changes to the user info do not reach an
     * instance that already exists.
     */
    public PlanDialog() {
        this.plan_end = InoReaderApp.dataManager.userInfo.plan_end;
        this.plan_switch = InoReaderApp.dataManager.userInfo.plan_switch;
    }

    public void show(final Activity mContext) {
        // A second call while a dialog is open does nothing, and it does not report to the server
        // either.
        if(isShown)
            return;

        isShown = true;
        this.mContext = mContext;

        // The server report runs on its own thread alongside the view setup below. Its outcome
        // does not change what the dialog shows.
        sendUserPref();

        dialogPlan = new Dialog(this.mContext, R.style.full_screen_dialog);
        // Window attributes are set before show() so the bottom animation and centered gravity
        // apply on the first display.
        dialogPlan.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        dialogPlan.getWindow().setDimAmount(0.5f);
        // Android requires window features to be requested before setContentView, so this call
        // must stay ahead of the layout inflation.
        dialogPlan.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPlan.getWindow().getAttributes().gravity = Gravity.CENTER;

        dialogPlan.setContentView(R.layout.plan_dlg);
        // The views are looked up and styled after show(). The lookups work because setContentView
        // has already attached the layout.
        dialogPlan.show();

        ScrollView m_scrollView = dialogPlan.findViewById(R.id.sv_menu_action_plan);

        final GradientDrawable border = new GradientDrawable();
        // Every Colors array is indexed by currentTheme, so each theme gets its own value from the
        // same slot.
        border.setColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        border.setCornerRadius((float) UIutils.dp2px(5));
        m_scrollView.setBackground(border);

        ImageView closeImg = dialogPlan.findViewById(R.id.img_close);
        ImageView planImg = dialogPlan.findViewById(R.id.img_plan);
        ImageView planStatusImg = dialogPlan.findViewById(R.id.img_plan_status);
        TextView ProText = dialogPlan.findViewById(R.id.tv_plan);
        TextView actionTitleTv = dialogPlan.findViewById(R.id.tv_action_title);
        Button actionBtn = dialogPlan.findViewById(R.id.button_action);
        Button laterBtn = dialogPlan.findViewById(R.id.button_later);
        TextView actionFooterTv = dialogPlan.findViewById(R.id.tv_action_footer);

        closeImg.setColorFilter(Colors.DIALOG_CLOSE[Colors.currentTheme]);
        ProText.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        actionTitleTv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        laterBtn.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        laterBtn.setBackgroundColor(0);
        actionFooterTv.setTextColor(Colors.CONTENT_PRIMARY_TEXT[Colors.currentTheme]);

        // Five drawables are shared by the branches below. border1 (active color) and border2
        // (green) fill the main button, and border3 is a transparent 1dp outline for it. border4
        // (red) and border5 (orange) have 2dp corners and back the plan label.
        GradientDrawable border1 = new GradientDrawable();
        border1.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        border1.setCornerRadius((float) UIutils.dp2px(5));

        GradientDrawable border2 = new GradientDrawable();
        border2.setColor(Colors.CONTENT_GREEN_COLOR[Colors.currentTheme]);
        border2.setCornerRadius((float) UIutils.dp2px(5));

        GradientDrawable border3 = new GradientDrawable();
        border3.setColor(0);
        border3.setCornerRadius(UIutils.dp2px(5));
        border3.setStroke( UIutils.dp2px(1), Colors.CONTENT_PRIMARY_TEXT[Colors.currentTheme] );

        GradientDrawable border4 = new GradientDrawable();
        border4.setColor(Colors.MAGIC_RED[Colors.currentTheme]);
        border4.setCornerRadius(UIutils.dp2px(2));

        GradientDrawable border5 = new GradientDrawable();
        border5.setColor(Colors.CONTENT_ACTIVE_ORANGE_COLOR[Colors.currentTheme]);
        border5.setCornerRadius(UIutils.dp2px(2));


        // The "later" text is set for every case, while the branches decide per case whether the
        // button stays visible.
        laterBtn.setText(R.string.text_maybe_later);

        // The footer text is fixed for every case.
        actionFooterTv.setText(R.string.text_info_acc_biling);
        // The branches are checked in a fixed order per plan type: pro_trial, pro, supporter,
        // enterprise, team, student, each testing plan_end first and then plan_switch. The first
        // match wins. For example, with plan_end "team" and plan_switch "pro", the plan_switch
        // "pro" test comes before the plan_end "team" test, so the dialog congratulates on pro. If
        // neither string matches any name, no branch runs and the main button keeps the layout's
        // own text and look.
        if(plan_end.equals("pro_trial")) {
            planStatusImg.setVisibility(View.GONE);
            planImg.setImageResource(Colors.imageProSubscription[Colors.currentTheme]);
            planStatusImg.setImageResource(Colors.imageSubscriptionEndedX[Colors.currentTheme]);
            ProText.setBackground(border4);
            actionBtn.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
            actionBtn.setBackground(border2);
            ProText.setText(R.string.text_trial_expired);
            // The title joins two formatted strings with a space, each filled with the plan name.
            actionTitleTv.setText(String.format(this.mContext.getString(R.string.text_free_trial_expired),"Pro")+" "+String.format(this.mContext.getString(R.string.text_subscribe_to_s_features),"Pro"));
            actionBtn.setText(String.format(this.mContext.getString(R.string.text_buy_s),"Inoreader Pro"));
         } else if(plan_switch.equals("pro_trial")) {
            planStatusImg.setVisibility(View.GONE);
            planImg.setImageResource(Colors.imageProSubscription[Colors.currentTheme]);
            planStatusImg.setImageResource(Colors.imageSubscriptionActivatedCheck[Colors.currentTheme]);
            ProText.setBackground(border5);
            actionBtn.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
            actionBtn.setBackground(border1);
            ProText.setText(R.string.text_trial);
            actionTitleTv.setText(this.mContext.getString(R.string.text_congratulations)+" "+String.format(this.mContext.getString(R.string.text_your_s_pland_has_been),"Inoreader Pro trial"));
            // The switch cases use this literal label instead of a string resource.
            actionBtn.setText("OK, Let\u2019s start");
            laterBtn.setVisibility(View.GONE);
        } else if(plan_end.equals("pro")) {
            ProText.setVisibility(View.GONE);
            planImg.setImageResource(Colors.imageProSubscription[Colors.currentTheme]);
            planStatusImg.setImageResource(Colors.imageSubscriptionEndedX[Colors.currentTheme]);
            ProText.setBackground(border4);
            actionBtn.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
            actionBtn.setBackground(border2);
            actionTitleTv.setText(String.format(this.mContext.getString(R.string.text_plan_expired),"Pro")+" "+String.format(this.mContext.getString(R.string.text_subscribe_to_s_features),"Pro"));
            // An ended pro plan gets a renew label. Ended trial, supporter and student plans get
            // the buy label instead.
            actionBtn.setText(R.string.text_renew);
        } else if(plan_switch.equals("pro")) {
            ProText.setVisibility(View.GONE);
            planImg.setImageResource(Colors.imageProSubscription[Colors.currentTheme]);
            planStatusImg.setImageResource(Colors.imageSubscriptionActivatedCheck[Colors.currentTheme]);
            ProText.setBackground(border5);
            actionBtn.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
            actionBtn.setBackground(border1);
            actionTitleTv.setText(this.mContext.getString(R.string.text_congratulations)+" "+String.format(this.mContext.getString(R.string.text_your_s_pland_has_been),"Inoreader Pro"));
            actionBtn.setText("OK, Let\u2019s start");
            laterBtn.setVisibility(View.GONE);
        } else if(plan_end.equals("supporter")) {
            ProText.setVisibility(View.GONE);
            planImg.setImageResource(Colors.imageSupporterSubscription[Colors.currentTheme]);
            planStatusImg.setImageResource(Colors.imageSubscriptionEndedX[Colors.currentTheme]);
            ProText.setBackground(border4);
            actionBtn.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
            actionBtn.setBackground(border2);
            actionTitleTv.setText(String.format(this.mContext.getString(R.string.text_plan_expired),"Supporter")+" "+String.format(this.mContext.getString(R.string.text_subscribe_to_s_features),"Supporter"));
            actionBtn.setText(String.format(this.mContext.getString(R.string.text_buy_s),"Inoreader Pro"));
        } else if(plan_switch.equals("supporter")) {
            ProText.setVisibility(View.GONE);
            planImg.setImageResource(Colors.imageSupporterSubscription[Colors.currentTheme]);
            planStatusImg.setImageResource(Colors.imageSubscriptionActivatedCheck[Colors.currentTheme]);
            ProText.setBackground(border5);
            actionBtn.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
            actionBtn.setBackground(border1);
            actionTitleTv.setText(this.mContext.getString(R.string.text_congratulations)+" "+String.format(this.mContext.getString(R.string.text_your_s_pland_has_been),"Inoreader Supporter"));
            actionBtn.setText("OK, Let\u2019s start");
            laterBtn.setVisibility(View.GONE);
        } else if(plan_end.equals("enterprise")) {
            ProText.setVisibility(View.GONE);
            planImg.setImageResource(Colors.imageCustomSubscription[Colors.currentTheme]);
            planStatusImg.setImageResource(Colors.imageSubscriptionEndedX[Colors.currentTheme]);
            ProText.setBackground(border4);
            // Ended enterprise and team plans use the outlined border3 with main text color and a
            // contact-support label. This matches the click handler, which routes those two plans
            // to contactSupport instead of the upgrade screen.
            actionBtn.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            actionBtn.setBackground(border3);
            actionTitleTv.setText(String.format(this.mContext.getString(R.string.text_plan_expired),"Enterprise")+" "+String.format(this.mContext.getString(R.string.text_subscribe_to_s_features),"Enterprise"));
            actionBtn.setText(R.string.menu_item_contact_support);
        } else if(plan_switch.equals("enterprise")) {
            ProText.setVisibility(View.GONE);
            planImg.setImageResource(Colors.imageCustomSubscription[Colors.currentTheme]);
            planStatusImg.setImageResource(Colors.imageSubscriptionActivatedCheck[Colors.currentTheme]);
            ProText.setBackground(border5);
            actionBtn.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
            actionBtn.setBackground(border1);
            actionTitleTv.setText(this.mContext.getString(R.string.text_congratulations)+" "+String.format(this.mContext.getString(R.string.text_your_s_pland_has_been),"Inoreader Enterprise"));
            actionBtn.setText("OK, Let\u2019s start");
            laterBtn.setVisibility(View.GONE);
        } else if(plan_end.equals("team")) {
            ProText.setVisibility(View.GONE);
            planImg.setImageResource(Colors.imageTeamSubscription[Colors.currentTheme]);
            planStatusImg.setImageResource(Colors.imageSubscriptionEndedX[Colors.currentTheme]);
            ProText.setBackground(border4);
            actionBtn.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            actionBtn.setBackground(border3);
            actionTitleTv.setText(String.format(this.mContext.getString(R.string.text_plan_expired),"Team")+" "+String.format(this.mContext.getString(R.string.text_subscribe_to_s_features),"Team"));
            actionBtn.setText(R.string.menu_item_contact_support);
        } else if(plan_switch.equals("team")) {
            ProText.setVisibility(View.GONE);
            planImg.setImageResource(Colors.imageTeamSubscription[Colors.currentTheme]);
            planStatusImg.setImageResource(Colors.imageSubscriptionActivatedCheck[Colors.currentTheme]);
            ProText.setBackground(border5);
            actionBtn.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
            actionBtn.setBackground(border1);
            actionTitleTv.setText(this.mContext.getString(R.string.text_congratulations)+" "+String.format(this.mContext.getString(R.string.text_your_s_pland_has_been),"Inoreader Team"));
            actionBtn.setText("OK, Let\u2019s start");
            laterBtn.setVisibility(View.GONE);
        } else if(plan_end.equals("student")) {
            ProText.setVisibility(View.GONE);
            planImg.setImageResource(Colors.imageStudentSubscription[Colors.currentTheme]);
            planStatusImg.setImageResource(Colors.imageSubscriptionEndedX[Colors.currentTheme]);
            ProText.setBackground(border4);
            actionBtn.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
            actionBtn.setBackground(border2);
            actionTitleTv.setText(String.format(this.mContext.getString(R.string.text_plan_expired),"Student")+" "+String.format(this.mContext.getString(R.string.text_subscribe_to_s_features),"Student"));
            actionBtn.setText(String.format(this.mContext.getString(R.string.text_buy_s),"Inoreader Pro"));
        } else if(plan_switch.equals("student")) {
            ProText.setVisibility(View.GONE);
            planImg.setImageResource(Colors.imageStudentSubscription[Colors.currentTheme]);
            planStatusImg.setImageResource(Colors.imageSubscriptionActivatedCheck[Colors.currentTheme]);
            ProText.setBackground(border5);
            actionBtn.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
            actionBtn.setBackground(border1);
            actionTitleTv.setText(this.mContext.getString(R.string.text_congratulations)+" "+String.format(this.mContext.getString(R.string.text_your_s_pland_has_been),"Inoreader Student"));
            actionBtn.setText("OK, Let\u2019s start");
            laterBtn.setVisibility(View.GONE);
        }

        // The main button's action depends on plan_end alone, whichever branch set its label.
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When plan_end is empty, the dialog was opened for a switched plan, and the
                // button only dismisses it.
                if(!plan_end.isEmpty()) { // expired
                    if(plan_end.equals("enterprise") || plan_end.equals("team")) {
                        contactSupport();
                    } else {
                        // Every other non-empty plan_end opens UpgradeActivity, including values
                        // that matched no branch above.
                        mContext.startActivity(new Intent(PlanDialog.this.mContext, UpgradeActivity.class));
                    }
                }
                // Dismiss runs on every path, after any activity start or support call has been
                // issued.
                dialogPlan.dismiss();
            }
        });

        // The later button, the close icon and the wrapper each only dismiss, so all of them
        // release the guard through the dismiss listener.
        laterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogPlan.dismiss();
            }
        });

        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogPlan.dismiss();
            }
        });

        // The wrapper layout surrounds the scroll view, so a tap on it dismisses the dialog.
        RelativeLayout rl_menu_wrapper = dialogPlan.findViewById(R.id.rl_menu_wrapper);
        rl_menu_wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogPlan.dismiss();
            }
        });

        // This is the only place the static guard is cleared. Any close path that goes through
        // dismiss lets the next show call through.
        dialogPlan.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isShown = false;
            }
        });
    }

    /**
     * Only proceeds when online. If the analytics setting is on, it first records a screen view,
     * then hands the current Activity to ContactSupport. Offline, it shows a themed alert whose OK
     * button only closes it.
     */
    void contactSupport() {
        if(InoReaderApp.isOnline()) {
            if(InoReaderApp.settings.GetEnableGoogleAnalytics()) {
                ((InoReaderApp)mContext.getApplication()).trackView(InoReaderApp.context, "Send feedback Screen");
            }

            ContactSupport mContactSupport = new ContactSupport();
            mContactSupport.contactSupport(mContext);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, Colors.dialog_theme[Colors.currentTheme]);
            builder.setTitle(mContext.getString(R.string.articles_message));
            builder.setMessage(mContext.getString(R.string.articles_available_online_mode));
            builder.setPositiveButton(mContext.getString(R.string.button_OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Reports at most one key to the server, preferring plan_end over plan_switch. When both are
     * empty it returns without any request or toast. The value part comes from
     * dataManager.urlEncode.
     */
    void sendUserPref() {
        final String params;
        String tmp = "";
        if(!this.plan_end.isEmpty()) {
            tmp = "plan_end"+ "=" + InoReaderApp.dataManager.urlEncode("");
        } else if(!this.plan_switch.isEmpty()) {
            tmp = "plan_switch"+ "=" + InoReaderApp.dataManager.urlEncode("");
        } else
            return;

        // params is copied into a final local so the anonymous Runnable can capture it.
        params = tmp;

        // A one-element array lets the worker thread write a result that the posted runnable
        // reads. It starts false, so a thrown exception still counts as failure.
        final Boolean[] ret = {false};

        new Thread( new Runnable()
        {
            public void run() {
                try {
                    // The request reads like server_address +
                    // "save-user-pref?ino=reader&plan_end=" followed by the encoded value.
                    String request = InoReaderApp.server_address + "save-user-pref?ino=reader&" + params;
                    NetRequests nreq = new NetRequests();

                    // The user key is passed with each request. sendMsg's boolean result decides
                    // whether the failure toast appears.
                    ret[0] = nreq.sendMsg(InoReaderApp.dataManager.userKey, request);

                } catch(Exception ex) {
                }

                // The result is posted to the main handler because the toast has to be shown on
                // the UI thread. The post happens on both success and failure.
                InoReaderApp.mainHandler.post(new Runnable () {
                    public void run() {
                        // Only a false result shows anything. Success is silent.
                        if(!ret[0]) {
                            // The toast is shown for 3000 ms in the theme's popup text color on
                            // the red toast color, with null as its first argument.
                            InoToast.show(null, "Save user prefs faied",
                                    Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                        }
                    }
                });
            }
        }).start();
    }
}
