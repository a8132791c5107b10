/*
 * Shows a bottom-anchored dialog where the user picks either a social option or a custom option
 * with a text field, and reports the choice through OnBlueskyHostingListener. show() must run
 * first: it stores the activity, params and listener in fields and looks up the views, and
 * setHostingState, hideKeyboard and showKeyboard all rely on them. The current choice is held only
 * in the visibility of the two check images, imgSocial and imgCustom. The row clicks and the text
 * watcher switch those images, setHostingState enables Done from them, and Done copies them back
 * into the same params object that was passed in. A global layout listener records the wrapper's
 * first screen Y and then the first different Y, storing their difference in keyboardHeight.
 */
package com.obroto.inoreader.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obroto.inoreader.R;
import com.obroto.inoreader.inotypes.BlueskyConnectParams;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

/**
 * Each call to show() overwrites every field, so one instance holds only the most recently shown
 * dialog.
 */
public class BlueskyHostingDialog {

    /**
     * onDone receives the same params object given to show(), updated in place; onCancel comes
     * from the close button or a system cancel such as the back key.
     */
    public interface OnBlueskyHostingListener {
        public void onDone(BlueskyConnectParams params);
        public void onCancel();
    }

    Activity activity;
    BlueskyConnectParams bscParams;

    OnBlueskyHostingListener onBlueskyHostingListener;

    Dialog dialogBlueskyHosting;
    RelativeLayout parentLayout;
    TextView textTitle;
    TextView textSocial;
    ImageView imgSocial;
    TextView textCustom;
    ImageView imgCustom;
    ImageView imgClose;
    EditText editCustom;

    TextView butDone;

    boolean keyboardWasShown = false;

    /**
     * Both use -1 to mean not measured yet and are written only by the global layout listener in
     * show().
     */
    int firstY = -1;
    int keyboardHeight = -1;

    public void show(Activity activity, BlueskyConnectParams params, OnBlueskyHostingListener onBlueskyHostingListener) {
        this.activity = activity;
        this.bscParams = params;
        this.onBlueskyHostingListener = onBlueskyHostingListener;

        // The window attributes and the no-title feature are set before setContentView and show,
        // because requestWindowFeature must precede adding content and the animation, dim and
        // bottom gravity should apply when the window first appears.
        dialogBlueskyHosting = new Dialog(activity, R.style.full_screen_dialog);

        dialogBlueskyHosting.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        dialogBlueskyHosting.getWindow().setDimAmount(0.4f);
        dialogBlueskyHosting.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogBlueskyHosting.getWindow().getAttributes().gravity = Gravity.BOTTOM;

        dialogBlueskyHosting.setContentView(R.layout.bluesky_hosting_dialog);

        // Fires on a system cancel such as back or an outside touch, not on the explicit dismiss()
        // calls made by the close and Done buttons.
        dialogBlueskyHosting.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (BlueskyHostingDialog.this.onBlueskyHostingListener != null)
                    BlueskyHostingDialog.this.onBlueskyHostingListener.onCancel();
            }
        });
        dialogBlueskyHosting.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        parentLayout = dialogBlueskyHosting.findViewById(R.id.ll_bluesky_hosting_wrapper);
        imgClose = dialogBlueskyHosting.findViewById(R.id.img_close);
        textTitle = dialogBlueskyHosting.findViewById(R.id.text_title);
        butDone = dialogBlueskyHosting.findViewById(R.id.text_done);

        textSocial = dialogBlueskyHosting.findViewById(R.id.text_social);
        imgSocial = dialogBlueskyHosting.findViewById(R.id.img_social);
        textCustom = dialogBlueskyHosting.findViewById(R.id.text_custom);
        imgCustom = dialogBlueskyHosting.findViewById(R.id.img_custom);
        editCustom = dialogBlueskyHosting.findViewById(R.id.edit_custom);

        dialogBlueskyHosting.show();

        // set colors and layout

        parentLayout.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        // The listener stays registered and runs on every layout pass. The first pass stores the
        // wrapper's Y, and the first later pass with a different Y stores the gap once, because of
        // the keyboardHeight < 1 guard. For example, if Y is 1200 at first and then 700,
        // keyboardHeight becomes 500 and later passes leave it at 500.
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();

                // r will be populated with the visible display frame of the window
                parentLayout.getWindowVisibleDisplayFrame(r);
                int[] loc = new int[2];
                parentLayout.getLocationOnScreen(loc);

                Log.i("ZZZ", "Params = [" + r.top + "][" + r.bottom + "]" + "[" + loc[0] + "]" + "[" + loc[1] + "]");

                if (firstY == -1) {
                    firstY = loc[1];
                    Log.i("ZZZ", "firstY = " + firstY);
                } else {
                    if (loc[1] != firstY && keyboardHeight < 1) {
                        keyboardHeight = Math.abs(loc[1] - firstY);
                        Log.i("ZZZ", "keyboardHeight = " + keyboardHeight);
                    }
                }
            }
        });

        // The rounded rectangle extends 10dp below the view, so its bottom corners fall outside
        // the view and only the top corners look rounded. Before the first layout, width or height
        // is 0 and no outline is set.
        ViewOutlineProvider viewOutline = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                if (view.getWidth() == 0 || view.getHeight() == 0)
                    return;

                outline.setRoundRect(0, 0,
                        view.getWidth(), view.getHeight() + UIutils.dp2px(10),
                        UIutils.dp2px(10));
            }
        };
        parentLayout.setOutlineProvider(viewOutline);
        parentLayout.setClipToOutline(true);

        imgClose.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss() does not fire the OnCancelListener, so the listener gets onCancel
                // once from this button.
                dialogBlueskyHosting.dismiss();
                if (BlueskyHostingDialog.this.onBlueskyHostingListener != null)
                    BlueskyHostingDialog.this.onBlueskyHostingListener.onCancel();
            }
        });

        textTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        butDone.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);

        // Clearing the text also fires afterTextChanged. Since the length is then 0, that callback
        // leaves social selected and only refreshes the Done state.
        dialogBlueskyHosting.findViewById(R.id.ll_social).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgSocial.setVisibility(View.VISIBLE);
                imgCustom.setVisibility(View.INVISIBLE);
                editCustom.setText("");
                setHostingState();
            }
        });

        // Choosing custom while the field is blank makes setHostingState disable Done until some
        // non-blank text is typed.
        dialogBlueskyHosting.findViewById(R.id.ll_custom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgSocial.setVisibility(View.INVISIBLE);
                imgCustom.setVisibility(View.VISIBLE);
                setHostingState();
            }
        });

        textSocial.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        imgSocial.setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        // The initial selection comes from params.custom, and the two check images always start
        // with opposite visibility.
        imgSocial.setVisibility(bscParams.custom ? View.INVISIBLE : View.VISIBLE);

        textCustom.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        imgCustom.setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        imgCustom.setVisibility(bscParams.custom ? View.VISIBLE : View.INVISIBLE);

        // The saved custom string is shown only when custom was chosen; otherwise the field starts
        // empty.
        editCustom.setText(bscParams.custom ? bscParams.str_custom : "");
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
        gd.setCornerRadius(UIutils.dp2px(4));
        editCustom.setBackground(gd);
        editCustom.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        editCustom.setHintTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        editCustom.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing any character selects custom automatically, but deleting back to empty
                // does not return to social, so custom stays selected with Done disabled.
                if (s.length() > 0) {
                    imgSocial.setVisibility(View.INVISIBLE);
                    imgCustom.setVisibility(View.VISIBLE);
                }
                setHostingState();
            }
        });
        // This restores focusable-in-touch-mode, which setFocusable(false) in hideKeyboard clears.
        // Returning false lets the EditText still handle the touch normally.
        editCustom.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                editCustom.setFocusableInTouchMode(true);
                return false;
            }
        });

        butDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the result is built, so the cancel listener does
                // not fire and only onDone is called. The params are written only when a
                // listener exists.
                dialogBlueskyHosting.dismiss();
                if (BlueskyHostingDialog.this.onBlueskyHostingListener != null) {
                    // The click handlers always keep the two images in opposite states, so exactly
                    // one of social and custom ends up true. The text is trimmed, so "  abc  " is
                    // saved as "abc", and an empty string is saved when social is chosen.
                    bscParams.social = imgSocial.getVisibility() == View.VISIBLE;
                    bscParams.custom = imgCustom.getVisibility() == View.VISIBLE;
                    bscParams.str_custom = bscParams.custom ? editCustom.getText().toString().trim() : "";
                    BlueskyHostingDialog.this.onBlueskyHostingListener.onDone(bscParams);
                }
            }
        });

        // Sets the initial Done state. For example, params with custom true and an empty
        // str_custom open with Done disabled at alpha 0.5.
        setHostingState();

        // The keyboard is requested for the custom field as soon as the dialog opens, even when
        // social is selected.
        showKeyboard(editCustom);
    }

    /**
     * Done is disabled and drawn at half opacity only when custom is selected and the trimmed text
     * is empty. Whitespace such as "   " counts as empty, and social always enables it.
     */
    void setHostingState() {
        boolean isEnabled = true;
        float alpha = 1.0f;
        String str_custom = editCustom.getText().toString().trim();
        if (imgCustom.getVisibility() == View.VISIBLE && str_custom.length() < 1) {
            isEnabled = false;
            alpha = 0.5f;
        }
        butDone.setEnabled(isEnabled);
        butDone.setAlpha(alpha);
    }

    // hide keyboard
    void hideKeyboard() {

        // Hides the soft keyboard for whichever dialog view has focus, then makes editCustom
        // unfocusable, which also clears focusable-in-touch-mode until the touch listener restores
        // it. Any exception is logged and swallowed.
        Log.i("INOREADER", "hideKeyboard===");

        try {
            InputMethodManager inputManager = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View v = dialogBlueskyHosting.getCurrentFocus();
            if (v != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            editCustom.setFocusable(false);

        } catch (Exception ex) {
            Log.e("INOREADER", "hideKeyboard exception: " + ex.toString());
        }
    }

    // show keyboard
    public void showKeyboard(View view) {
        // Below Android 11 this requests focus and force-toggles the soft input. On Android 11 and
        // later it asks the WindowInsetsController to show the IME, but only if the focus request
        // succeeded and the view has a controller. Exceptions are logged, not thrown.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                view.requestFocus();
                view.setEnabled(true);
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            } else {
                if(view.requestFocus()) {
                    WindowInsetsController controller = view.getWindowInsetsController();
                    if (controller != null)
                        controller.show(WindowInsets.Type.ime());
                }
            }
        } catch (Exception ex) {
            Log.e("INOREADER", "showKeyboard exception: " + ex.toString());
        }
    }

}
