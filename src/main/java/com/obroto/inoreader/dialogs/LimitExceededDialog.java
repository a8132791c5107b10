/*
 * Shows a full-screen, theme-coloured dialog telling the user a usage limit was hit, and lets them
 * upgrade, contact support or dismiss it. show() inflates the layout and colours each view from
 * the Colors tables for Colors.currentTheme. The action string picks the explanation, subtitle and
 * title text, and buttonId picks the button label and click behaviour. The fields set at the start
 * of show() are read later by the click listeners, so they must stay valid until the dialog is
 * dismissed. contactSupport() runs only from the action button when buttonId is "ContactSupport".
 */
package com.obroto.inoreader.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;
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
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

public class LimitExceededDialog {

    /**
     * Stored so the anonymous listeners can start activities and read strings after show() has
     * returned.
     */
    Activity mContext;
    String action, buttonId;
    Dialog dialogLimitExceeded;


    /**
     * Both parrentAction and buttonTitleId are compared with equals() before any null check, so
     * neither may be null. An action that matches no branch leaves the title empty and the
     * explanation view as the layout defines it. A buttonTitleId that matches neither branch keeps
     * the layout's button text, and a click then only dismisses.
     */
    public void show(Activity context, String parrentAction, String buttonTitleId) {
        mContext = context;
        action = parrentAction;
        buttonId = buttonTitleId;

        dialogLimitExceeded = new Dialog(mContext, R.style.full_screen_dialog);
        dialogLimitExceeded.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        dialogLimitExceeded.getWindow().setDimAmount(0.5f);
        // requestWindowFeature has to run before setContentView; the platform rejects feature
        // requests once content has been added.
        dialogLimitExceeded.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogLimitExceeded.getWindow().getAttributes().gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
        dialogLimitExceeded.setContentView(R.layout.limit_exceeded_dlg);
        // The dialog is shown before its views are looked up and styled, so any exception in the
        // styling code below leaves an unstyled dialog already on screen.
        dialogLimitExceeded.show();

        ScrollView sv = (ScrollView) dialogLimitExceeded.findViewById(R.id.sv_menu_limit_exceeded);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        gd.setCornerRadius(UIutils.dp2px(5));
        sv.setBackground(gd);

        TextView tvTitle = (TextView) dialogLimitExceeded.findViewById(R.id.tv_action_title);
        tvTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        TextView tvSubTitle = (TextView) dialogLimitExceeded.findViewById(R.id.tv_action_subtitle);
        tvSubTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        Button buttonAction = (Button) dialogLimitExceeded.findViewById(R.id.button_action);
        gd = new GradientDrawable();
        gd.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        gd.setCornerRadius(UIutils.dp2px(5));
        buttonAction.setBackground(gd);
        buttonAction.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

        ImageView imageClose = (ImageView) dialogLimitExceeded.findViewById(R.id.img_close);
        imageClose.setColorFilter(Colors.DIALOG_CLOSE[Colors.currentTheme]);

        String title = "";
        // Both deactivation actions share the red explanation box and the clickable text; the
        // subtitle is then handled differently for each.
        if (action.equals("LimitExceeded") || action.equals("FeedsDeactivated")) {
            TextView tvAction = (TextView) dialogLimitExceeded.findViewById(R.id.tv_action_explanation);
            gd = new GradientDrawable();
            gd.setColor(Colors.MAGIC_RED[Colors.currentTheme]);
            gd.setCornerRadius(UIutils.dp2px(5));
            tvAction.setBackground(gd);
            tvAction.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

            // The span offsets below are hard-coded against this exact text. Offsets 166 to 179
            // cover the trailing 13 characters of "inoreader.com", and 179 is the full length.
            // Changing the wording without changing the offsets moves the link, and setSpan throws
            // if an end passes the text length.
            String str = "Some of your feeds were automatically deactivated. If you don't take action, those feeds will be removed from your account in the future. Check the affected feeds in inoreader.com";
            SpannableString ss =  new SpannableString(str);
            // TextAppearanceSpan takes its size in pixels, so 12 is multiplied by the screen
            // density; at density 2.0 the text is drawn at 24px.
            ss.setSpan(new android.text.style.TextAppearanceSpan("sans-serif", Typeface.BOLD, (int) (12*InoReaderApp.context.getResources().getDisplayMetrics().density), null, null), 0, 179, 0);
            ss.setSpan(new UnderlineSpan(),166,179, 0);
            ClickableSpan cs = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // A failure to start the browser is only logged; the dialog is dismissed
                    // either way.
                    try {
                        mContext.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.inoreader.com/login")));
                        mContext.overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
                    } catch (Exception e) {
                        Log.e("INOREADER", "shouldOverrideUrlLoading EXCEPTION: " + e.toString());
                    }
                    dialogLimitExceeded.dismiss();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // super applies the default link colour and underline; the colour is then
                    // replaced so the link matches the other white-on-red text.
                    super.updateDrawState(ds);
                    ds.setColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                }
            };
            ss.setSpan(cs,166, 179, 0);
            tvAction.setText(ss);
            // Without LinkMovementMethod the TextView would not pass touches to the ClickableSpan,
            // and the link would not react.
            tvAction.setMovementMethod(LinkMovementMethod.getInstance());

            // The suggested upgrade depends on the current plan: "Pro" gets the Custom-plan text,
            // "Custom" gets the upgrade-your-Custom-plan text, and any other value gets upgrade to
            // Pro.
            title = InoReaderApp.dataManager.userInfo.accountType.equals("Pro")?"Reduce your usage or upgrade to a Custom plan!":InoReaderApp.dataManager.userInfo.accountType.equals("Custom")?"Reduce your usage or upgrade your Custom plan!":"Reduce your usage or upgrade to Pro!";
            if (action.equals("LimitExceeded")) {
                TextView tv_action_subtitle = (TextView) dialogLimitExceeded.findViewById(R.id.tv_action_subtitle);
                String accountType = InoReaderApp.dataManager.userInfo.accountType;
                String overusage_data_count = String.valueOf(InoReaderApp.dataManager.limitedFeeds.overusage_data_count);
                String overusage_data_limit = String.valueOf(InoReaderApp.dataManager.limitedFeeds.overusage_data_limit);
                // With accountType "Free", count 120 and limit 100, the subtitle reads "Your Free
                // Inoreader account currently has 120 feeds. Please reduce this number below 100
                // …".
                String subtitle = String.format("Your %s Inoreader account currently has %s feeds. Please reduce this number below %s or upgrade to Inoreader Pro.",accountType, overusage_data_count, overusage_data_limit);

                SpannableStringBuilder ssb = new SpannableStringBuilder(subtitle);
                // indexOf finds the first match, so a number is bolded wherever it first occurs.
                // If count and limit are the same number, both spans land on the count and the
                // limit stays plain.
                ssb.setSpan(new android.text.style.TextAppearanceSpan("sans-serif", Typeface.BOLD, (int)tv_action_subtitle.getTextSize(), null, null), subtitle.indexOf(overusage_data_count),subtitle.indexOf(overusage_data_count)+overusage_data_count.length(), 0);
                ssb.setSpan(new android.text.style.TextAppearanceSpan("sans-serif", Typeface.BOLD, (int)tv_action_subtitle.getTextSize(), null, null), subtitle.indexOf(overusage_data_limit),subtitle.indexOf(overusage_data_limit)+overusage_data_limit.length(), 0);
                tv_action_subtitle.setText(ssb);
            }
            else if (action.equals("FeedsDeactivated")) {
                TextView tv_action_subtitle = (TextView) dialogLimitExceeded.findViewById(R.id.tv_action_subtitle);
                // The feeds-deactivated case has no numbers to show, so the subtitle is hidden and
                // takes no space.
                tv_action_subtitle.setVisibility(View.GONE);
            }
        }
        else if (action.equals("TTSExceeded")) {
            TextView tvAction = (TextView) dialogLimitExceeded.findViewById(R.id.tv_action_explanation);
            gd = new GradientDrawable();
            gd.setColor(Colors.MAGIC_RED[Colors.currentTheme]);
            gd.setCornerRadius(UIutils.dp2px(5));
            tvAction.setBackground(gd);
            tvAction.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

            // The TTS and translate branches set plain text, with no link or spans; they differ
            // only in their strings.
            tvAction.setText("The Text to speech service is temporarily disabled because you are overusing it. To activate it again, you will need an Enterprise plan.");

            TextView tvSubtitle = (TextView) dialogLimitExceeded.findViewById(R.id.tv_action_subtitle);
            tvSubtitle.setVisibility(View.GONE);

            title = "Request a custom plan to continue listening to articles!";
        }
        else if (action.equals("TranslateExceeded")) {
            TextView tvAction = (TextView) dialogLimitExceeded.findViewById(R.id.tv_action_explanation);
            gd = new GradientDrawable();
            gd.setColor(Colors.MAGIC_RED[Colors.currentTheme]);
            gd.setCornerRadius(UIutils.dp2px(5));
            tvAction.setBackground(gd);
            tvAction.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

            tvAction.setText("The Translation service is temporarily disabled because you are overusing it. To activate it again, you will need an Enterprise plan.");

            TextView tvSubtitle = (TextView) dialogLimitExceeded.findViewById(R.id.tv_action_subtitle);
            tvSubtitle.setVisibility(View.GONE);

            title = "Request a custom plan to continue translating articles!";
        }

        String btnTitle = "";
        TextView tvTitle2 = (TextView) dialogLimitExceeded.findViewById(R.id.tv_action_title);
        // title stays empty when the action matches no branch.
        tvTitle2.setText(title);

        if (buttonId.equals("Upgrade")) {
            // The R.string.text_buy_s format is filled with the product name to make the label.
            btnTitle = String.format(mContext.getString(R.string.text_buy_s), "Inoreader Pro");
            buttonAction.setText(btnTitle);
        }
        else if (buttonId.equals("ContactSupport")) {
            btnTitle = mContext.getString(R.string.menu_item_contact_support);
            buttonAction.setText(btnTitle);
        }
        TextView notNow = (TextView) dialogLimitExceeded.findViewById(R.id.tv_not_now);
        // OR-ing in the underline flag keeps any paint flags the layout already set.
        notNow.setPaintFlags(notNow.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        notNow.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        notNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogLimitExceeded.dismiss();
            }
        });

        // The click reads buttonId at click time, so it always takes the same branch that set the
        // label above.
        buttonAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (buttonId.equals("Upgrade")) {
                    mContext.startActivity(new Intent(mContext, UpgradeActivity.class));
                } else if (buttonId.equals("ContactSupport")) {
                    contactSupport();
                }
                // Dismissal runs after either branch, including when contactSupport() opens its
                // own offline alert.
                dialogLimitExceeded.dismiss();
            }
        });
        imageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogLimitExceeded.dismiss();
            }
        });

        RelativeLayout rl_menu_wrapper = (RelativeLayout)dialogLimitExceeded.findViewById(R.id.rl_menu_wrapper);
        // A tap on the wrapper layout, not only on the close icon or "not now", also closes the
        // dialog.
        rl_menu_wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogLimitExceeded.dismiss();
            }
        });
    }

    /**
     * Needs mContext from show(). Online, it records the screen with the analytics tracker, only
     * if that setting is on, before opening the support flow. Offline, it shows an alert instead.
     */
    void contactSupport() {
        if (InoReaderApp.isOnline()) {
            if (InoReaderApp.settings.GetEnableGoogleAnalytics())
            {
                ((InoReaderApp) mContext.getApplication()).trackView(InoReaderApp.context, "Send feedback Screen");
            }
            new ContactSupport().contactSupport(mContext);
        }
        else
        {
            // The alert uses the dialog theme matching the current colour theme, so it matches the
            // limit dialog's styling.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, Colors.dialog_theme[Colors.currentTheme]);
            builder.setTitle(mContext.getString(R.string.articles_message));
            builder.setMessage(mContext.getString(R.string.articles_available_online_mode));
            // The empty handler is enough; AlertDialog closes itself when a button is pressed.
            builder.setPositiveButton(mContext.getString(R.string.button_OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
