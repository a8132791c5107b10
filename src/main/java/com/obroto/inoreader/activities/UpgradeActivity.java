/*
 * Builds the whole upgrade screen once in onCreate from dataManager.userInfo: the current plan
 * name, its expiry date if there is one, then one inflated row per entry of PLANS. PLANS,
 * PLAN_NAMES and PLAN_DESCRIPTIONS are parallel arrays read with the same index, and planImage
 * picks each row's picture from the plan key. The row matching the account's plan gets a check
 * mark; every other row gets a button whose click only opens the dialog of
 * showPurchaseUnavailable, naming the chosen plan and the account's own.
 */
package com.obroto.inoreader.activities;

import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.UserInfo;
import com.obroto.inoreader.utils.UIutils;

import java.text.DateFormat;
import java.util.Date;

/**
 * The upgrade screen: the account's current plan (userInfo.accountType) and the paid plans. Plans
 * can't be bought in this app: choosing one only says so, and the plan is never changed here (the
 * server's plan is the only source of it).
 */
public class UpgradeActivity extends ThemedActivity {
    /**
     * The three arrays must keep the same length and order; a PLANS key is compared
     * case-insensitively to accountType and exactly in planImage.
     */
    static final String[] PLANS = {"Supporter", "Pro", "Custom"};
    static final int[] PLAN_NAMES = {R.string.plan_supporter, R.string.plan_pro, R.string.plan_custom};
    static final int[] PLAN_DESCRIPTIONS = {R.string.plan_supporter_desc, R.string.plan_pro_desc, R.string.plan_custom_desc};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, R.layout.activity_upgrade);
        ActionBar actionBar = themeActionBar(true);
        Spannable title = new SpannableString(getString(R.string.upgrade_title));
        title.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(title);

        findViewById(R.id.sv_upgrade).setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        ((ImageView) findViewById(R.id.img_upgrade_bg)).setImageResource(Colors.image_uppgrade_bg[Colors.currentTheme]);

        // Without user info (not signed in yet) the account counts as Free, as isFreeOrSupporterUser
        // has it.
        UserInfo info = InoReaderApp.dataManager.userInfo;
        // A missing user info or an empty type counts as "Free", which matches no PLANS key, so
        // all three rows then get a choose button.
        String accountType = info == null || info.accountType.length() == 0 ? "Free" : info.accountType;
        // The display name shown to the user prefers accountTypeDisplay and otherwise falls back
        // to the raw type, e.g. "Free".
        String planName = info != null && info.accountTypeDisplay.length() > 0 ? info.accountTypeDisplay : accountType;

        TextView textCurrent = findViewById(R.id.tv_upgrade_current);
        textCurrent.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        textCurrent.setText(getString(R.string.upgrade_current_plan, planName));

        TextView textValid = findViewById(R.id.tv_upgrade_valid);
        textValid.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        // validUntil is read as seconds since the epoch; a null or non-numeric value throws
        // NumberFormatException, is ignored and leaves 0.
        long validUntil = 0;
        if (info != null) {
            try {
                validUntil = Long.parseLong(info.accountTypeValidUntil);
            } catch (NumberFormatException e) {
            }
        }
        // Only a positive time is shown, as a long date in the language chosen in the settings; 0
        // hides the line.
        if (validUntil > 0)
            textValid.setText(getString(R.string.upgrade_valid_until,
                    DateFormat.getDateInstance(DateFormat.LONG, InoReaderApp.settings.getLocale()).format(new Date(validUntil * 1000L))));
        else
            textValid.setVisibility(View.GONE);

        LinearLayout plans = findViewById(R.id.ll_upgrade_plans);
        for (int i = 0; i < PLANS.length; i++) {
            // Inflating against plans without attaching gives the row the container's layout
            // params; it is added explicitly at the end of the loop.
            View row = getLayoutInflater().inflate(R.layout.item_upgrade_plan, plans, false);
            ((ImageView) row.findViewById(R.id.img_plan)).setImageResource(planImage(PLANS[i]));
            TextView name = row.findViewById(R.id.tv_plan_name);
            name.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            name.setText(PLAN_NAMES[i]);
            TextView desc = row.findViewById(R.id.tv_plan_desc);
            desc.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            desc.setText(PLAN_DESCRIPTIONS[i]);

            Button choose = row.findViewById(R.id.btn_plan_choose);
            // Case is ignored, so an account type of "pro" still marks the Pro row as current.
            if (PLANS[i].equalsIgnoreCase(accountType)) {
                // The account's own plan is marked, not offered.
                ImageView current = row.findViewById(R.id.img_plan_current);
                current.setImageResource(Colors.imageSubscriptionActivatedCheck[Colors.currentTheme]);
                current.setVisibility(View.VISIBLE);
                choose.setVisibility(View.GONE);
            } else {
                // The button gets a 5dp rounded background in the theme's active colour, built in
                // code so it follows the current theme.
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                shape.setCornerRadius(UIutils.dp2px(5));
                choose.setBackground(shape);
                choose.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                // Both names are resolved now and captured as finals, because the anonymous
                // listener can only read final locals.
                final String chosen = getString(PLAN_NAMES[i]);
                final String own = planName;
                choose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPurchaseUnavailable(chosen, own);
                    }
                });
            }
            plans.addView(row);
        }
    }

    /**
     * Any key other than "Supporter" or "Pro", including "Custom", gets the custom plan picture.
     */
    static int planImage(String plan) {
        if (plan.equals("Supporter")) return Colors.imageSupporterSubscription[Colors.currentTheme];
        if (plan.equals("Pro")) return Colors.imageProSubscription[Colors.currentTheme];
        return Colors.imageCustomSubscription[Colors.currentTheme];
    }

    /** Buying isn't possible here: the answer is always "not paid", and the plan stays as it is. */
    void showPurchaseUnavailable(String chosenPlan, String ownPlan) {
        // The dialog uses the theme's dialog style; the OK button has no listener and only
        // dismisses it.
        new AlertDialog.Builder(this, Colors.dialog_theme[Colors.currentTheme])
                .setTitle(getString(R.string.upgrade_unavailable_title, chosenPlan))
                .setMessage(getString(R.string.upgrade_unavailable_message, ownPlan))
                .setPositiveButton(R.string.button_OK, null)
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen view is reported only when analytics are enabled in the settings.
        if (InoReaderApp.settings.GetEnableGoogleAnalytics()) {
            ((InoReaderApp) getApplication()).trackView(this, "Upgrade Screen");
        }
    }
}
