/*
 * Shows a themed modal message dialog with a title, an optional subtitle, an optional image and an
 * optional OK button. It reports dismissal through a caller-supplied listener. Each show() call
 * builds its own Dialog, and the OK button and the close icon both dismiss it, which fires the
 * listener.
 */
package com.obroto.inoreader.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obroto.inoreader.R;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.utils.UIutils;

public class IRMessageBox {
    Activity mContext;

    /**
     * Overwritten on each show() call and read when the dialog is dismissed. It may be null, in
     * which case dismissal is silent.
     */
    private OnMessageBoxDismissListener onMessageBoxDismissedListener;

    public void show(Activity ctx, int nImage, String szTitle, String szSubtitle, String szMessage,
                     OnMessageBoxDismissListener listener) {
        mContext = ctx;
        onMessageBoxDismissedListener = listener;

        // Local and final so that the anonymous listeners below can capture it. Each call creates
        // an independent dialog.
        final Dialog dialogHelp = new Dialog(mContext, R.style.full_screen_dialog);
        dialogHelp.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;    //style id
        dialogHelp.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogHelp.setContentView(R.layout.message_dialog);
        dialogHelp.getWindow().setDimAmount(0.5f);

        dialogHelp.show();

        // Fires on every dismissal, whether from the OK button, the close icon or any other
        // dismiss, and forwards it to the stored listener.
        dialogHelp.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (onMessageBoxDismissedListener != null)
                    onMessageBoxDismissedListener.onMessageBoxDismissed();
            }
        });

        ScrollView sv = (ScrollView) dialogHelp.findViewById((R.id.sv_message_dialog));
        GradientDrawable quoteDrawable = new GradientDrawable();
        quoteDrawable.setColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        quoteDrawable.setCornerRadius(UIutils.dp2px(5));
        sv.setBackground(quoteDrawable);

        // Pass 0 for no image. Any nonzero value is treated as a drawable resource id and made
        // visible.
        if (nImage != 0) {
            dialogHelp.findViewById(R.id.img_message).setVisibility(View.VISIBLE);
            ((ImageView) dialogHelp.findViewById(R.id.img_message)).setImageResource(nImage);
        }

        ((TextView) dialogHelp.findViewById(R.id.tv_title)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ((TextView) dialogHelp.findViewById(R.id.tv_title)).setText(szTitle);
        ((TextView) dialogHelp.findViewById(R.id.tv_subtitle)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        // A null subtitle removes its view with GONE, so it takes up no space.
        if (szSubtitle != null)
            ((TextView) dialogHelp.findViewById(R.id.tv_subtitle)).setText(szSubtitle);
        else
            ((TextView) dialogHelp.findViewById(R.id.tv_subtitle)).setVisibility(View.GONE);

        Button btnOK = (Button) dialogHelp.findViewById((R.id.button_ok));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        drawable.setCornerRadius(UIutils.dp2px(2));
        btnOK.setBackground(drawable);
        btnOK.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        // szMessage supplies the OK button's label. Null hides the button, leaving the close icon
        // to dismiss the dialog.
        if (szMessage != null)
            btnOK.setText(szMessage);
        else
            btnOK.setVisibility(View.GONE);

        ImageView imgClose = (ImageView) dialogHelp.findViewById((R.id.img_close));
        imgClose.setColorFilter(Colors.DIALOG_CLOSE[Colors.currentTheme]);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogHelp.dismiss();
            }
        });

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogHelp.dismiss();
            }
        });

        ((RelativeLayout) dialogHelp.findViewById((R.id.rl_wrapper))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // swallow clicks on the wrapper
            }
        });
    }

    /**
     * Callback run once the message box has been dismissed, however it was closed.
     */
    public interface OnMessageBoxDismissListener {
        void onMessageBoxDismissed();
    }
}
