/*
 * Shows a bottom-anchored popup whose content comes from a JSON object: an optional image keyword,
 * title, subtitle and link, plus a button caption. However the popup closes, its dismiss listener
 * stores the popup's "id" through dataManager.setStoredKey and then tells OnPopupDismissListener
 * whether the main button was pressed with an upgrade action. The button click sets showPurchases
 * before calling dismiss() so the dismiss listener reads the final value. The link opens
 * WebViewActivity with the JSON URL.
 */
package com.obroto.inoreader.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Outline;
import android.graphics.Paint;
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
import com.obroto.inoreader.activities.WebViewActivity;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.utils.UIutils;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonPopup {

    Activity mContext;
    Dialog dialogPopup;
    JSONObject popupData;
    private OnPopupDismissListener onPopupDismissedListener;
    /**
     * Stays false unless the main button is pressed while "button_action_upgrade" is present and
     * not null.
     */
    boolean showPurchases = false;

    LinearLayout llContainer;
    ImageView imgClose;
    ImageView imgPopup;
    TextView tvTitle;
    TextView tvSubtitle;
    Button butPopup;
    TextView tvLink;

    public void show(Activity context, JSONObject popupData, OnPopupDismissListener onPopupDismissed) {

        this.mContext = context;
        this.popupData = popupData;
        this.onPopupDismissedListener = onPopupDismissed;

        dialogPopup = new Dialog(mContext, R.style.full_screen_dialog);

        dialogPopup.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        dialogPopup.getWindow().setDimAmount(0.5f);
        dialogPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPopup.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        dialogPopup.setContentView(R.layout.common_popup);

        dialogPopup.show();

        // Runs for every way the popup closes, including the close icon, the main button and a
        // system cancel. If "id" is missing, the JSONException is ignored and nothing is stored,
        // but the listener is still called.
        dialogPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    InoReaderApp.dataManager.setStoredKey(CommonPopup.this.popupData.getString("id"));
                } catch (JSONException ignore) {}

                if(onPopupDismissedListener != null)
                    onPopupDismissedListener.onPopupDismissed(showPurchases);
            }
        });

        llContainer = dialogPopup.findViewById(R.id.ll_container);
        imgClose = dialogPopup.findViewById(R.id.img_close);
        imgPopup = dialogPopup.findViewById(R.id.img_popup);
        tvTitle = dialogPopup.findViewById(R.id.tv_title);
        tvSubtitle = dialogPopup.findViewById(R.id.tv_subtitle);
        butPopup = dialogPopup.findViewById(R.id.but_popup);
        tvLink = dialogPopup.findViewById(R.id.tv_link);

        llContainer.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        // The extra 15dp below the view pushes the bottom rounded corners out of sight, so only
        // the top corners appear rounded.
        ViewOutlineProvider viewOutline = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                if (view.getWidth() != 0 && view.getHeight() != 0)
                    outline.setRoundRect(0, 0,
                            view.getWidth(), view.getHeight() + UIutils.dp2px(15),
                            UIutils.dp2px(15));
            }
        };

        llContainer.setOutlineProvider(viewOutline);
        llContainer.setClipToOutline(true);

        // Any JSONException from getString ends the rest of this setup. isNull is true for both a
        // missing key and a JSON null.
        try {

            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(UIutils.dp2px(20));
            gd.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
            imgClose.setBackground(gd);
            imgClose.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            imgClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogPopup.dismiss();
                }
            });

            // The image stays hidden unless "image" is exactly "mobilize" or "translate", each
            // mapped to a theme-specific drawable.
            imgPopup.setVisibility(View.GONE);
            if(!popupData.isNull("image")) {
                if(popupData.getString("image").equals("mobilize")) {
                    imgPopup.setVisibility(View.VISIBLE);
                    imgPopup.setImageResource(Colors.imageCupPro[Colors.currentTheme]);
                } else if(popupData.getString("image").equals("translate")) {
                    imgPopup.setVisibility(View.VISIBLE);
                    imgPopup.setImageResource(Colors.imageTranslatePro[Colors.currentTheme]);
                }
            }

            if(!popupData.isNull("title")) {
                tvTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                tvTitle.setText(popupData.getString("title"));
            } else
                tvTitle.setVisibility(View.GONE);

            if(!popupData.isNull("subtitle")) {
                // The subtitle uses the main text color at 80% opacity.
                tvSubtitle.setTextColor(Colors.withAlpha(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme], 0.8f));
                tvSubtitle.setText(popupData.getString("subtitle"));
            } else
                tvSubtitle.setVisibility(View.GONE);

            gd = new GradientDrawable();
            gd.setCornerRadius(UIutils.dp2px(5));
            gd.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            butPopup.setBackground(gd);
            butPopup.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
            // "button_caption" is read with getString, so if it is missing the exception skips the
            // click handler and the link setup below.
            butPopup.setText(popupData.getString("button_caption"));
            butPopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before dismiss() so the dismiss listener passes the value computed from
                    // this click.
                    showPurchases = !CommonPopup.this.popupData.isNull("button_action_upgrade");
                    dialogPopup.dismiss();
                }
            });

            // The link is shown only when both a caption and a URL are present; otherwise it is
            // hidden.
            if(!popupData.isNull("link_caption") && !popupData.isNull("link_url")) {
                tvLink.setPaintFlags(tvLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                tvLink.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                tvLink.setText(popupData.getString("link_caption"));
                tvLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The activity is built from the application context but started from
                            // the activity, with custom enter and exit animations applied right
                            // after.
                            Intent intent = new Intent(mContext.getApplicationContext(), WebViewActivity.class);
                            intent.putExtra("link", CommonPopup.this.popupData.getString("link_url"));
                            mContext.startActivity(intent);
                            mContext.overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
                        } catch (JSONException ignore) {}
                    }
                });
            } else
                tvLink.setVisibility(View.GONE);

        } catch (JSONException ignore) {}

    }

    /**
     * Called once per dismissal with the value of showPurchases at that moment.
     */
    public interface OnPopupDismissListener {
        void onPopupDismissed(boolean showPurchases);
    }
}
