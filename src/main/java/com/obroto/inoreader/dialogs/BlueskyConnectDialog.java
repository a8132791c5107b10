/*
 * Shows a bottom-anchored, full-screen-styled dialog where the user picks a Bluesky hosting
 * provider, types a username and a masked password, and presses Connect. show() inflates the
 * layout, themes every view from the Colors tables for the current theme, wires listeners and
 * finally focuses the username field with the keyboard. All edits funnel into setConnectState(),
 * which enables Connect only when the inputs are complete. The same BlueskyConnectParams object is
 * shared with the hosting sub-dialog, which may change its custom flag and host strings. On
 * Connect it is filled with the trimmed inputs and handed to the listener.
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
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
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
 * Holds the dialog and its views as fields so the anonymous listeners created in show() and the
 * helper methods can reach them after show() returns.
 */
public class BlueskyConnectDialog {
    Dialog dialogBlueskyConnect;
    Activity activity;
    /**
     * Shared, mutable params: read to prefill the form, changed by the hosting sub-dialog, and
     * written with the final inputs before onConnect.
     */
    BlueskyConnectParams bscParams;
    OnBlueskyConnectListener onBlueskyConnectListener;

    RelativeLayout parentLayout;
    ImageView imgClose;
    TextView textTitle;
    TextView textHostingProvider;
    TextView textHostingProviderValue;
    ImageView imgHostingProvider;
    TextView textUsername;
    EditText editUsername;
    TextView textAddPassword;
    EditText editAddPassword;
    TextView textAddedSecurity;
    TextView butConnect;

    boolean keyboardWasShown = false;
    /**
     * -1 means the parent's on-screen Y has not been sampled yet; the first global layout pass
     * replaces it.
     */
    int firstY = -1;
    /**
     * Stays -1 until a later layout pass finds the parent at a different Y than firstY; it is then
     * set once and never changed again, because the update only happens while it is below 1.
     */
    int keyboardHeight = -1;

    /**
     * Callbacks fire only after the dialog has been cancelled, so the host can open other UI
     * without this sheet on top.
     */
    public interface OnBlueskyConnectListener {
        void onHereClick();
        /**
         * Receives the same params object passed to show(), with username and password already
         * replaced by the trimmed field contents.
         */
        void onConnect(BlueskyConnectParams params);
    }

    /**
     * Must be called on the UI thread with a live activity; params must not be null, since it is
     * read right away to fill the form.
     */
    public void show(Activity act,  final BlueskyConnectParams params, OnBlueskyConnectListener onBlueskyConnectListener) {
        activity = act;
        bscParams = params;
        this.onBlueskyConnectListener = onBlueskyConnectListener;

        dialogBlueskyConnect = new Dialog(activity, R.style.full_screen_dialog);

        // Window attributes are changed before setContentView and show() so the bottom slide
        // animation and the gravity apply when the dialog first appears.
        dialogBlueskyConnect.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        dialogBlueskyConnect.getWindow().setDimAmount(0.4f);

        dialogBlueskyConnect.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogBlueskyConnect.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        // The layout must be set before any findViewById below; otherwise every lookup returns
        // null.
        dialogBlueskyConnect.setContentView(R.layout.bluesky_connect_dialog);

        dialogBlueskyConnect.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling covers the X button, back, outside taps and the Connect and
                // security-text handlers, since all of them call cancel(); each path hides the
                // keyboard here.
                activity.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            }
        });

        dialogBlueskyConnect.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });

        parentLayout = (RelativeLayout) dialogBlueskyConnect.findViewById(R.id.ll_bluesky_connect_wrapper);
        imgClose = (ImageView) dialogBlueskyConnect.findViewById(R.id.img_close);
        textTitle = (TextView) dialogBlueskyConnect.findViewById(R.id.text_title);
        textHostingProvider = (TextView) dialogBlueskyConnect.findViewById(R.id.text_hosting_provider);
        textHostingProviderValue = (TextView) dialogBlueskyConnect.findViewById(R.id.text_hosting_provider_value);
        imgHostingProvider = (ImageView) dialogBlueskyConnect.findViewById(R.id.img_hosting_provider);
        textUsername = (TextView) dialogBlueskyConnect.findViewById(R.id.text_user_name);
        editUsername = (EditText) dialogBlueskyConnect.findViewById(R.id.edit_user_name);
        textAddPassword = (TextView) dialogBlueskyConnect.findViewById(R.id.text_add_password);
        editAddPassword = (EditText) dialogBlueskyConnect.findViewById(R.id.edit_add_password);
        textAddedSecurity = (TextView) dialogBlueskyConnect.findViewById(R.id.text_added_security);
        butConnect = (TextView) dialogBlueskyConnect.findViewById(R.id.text_connect);

        // The dialog is shown before theming; the remaining setup only changes colors, text and
        // listeners on views that already exist.
        dialogBlueskyConnect.show();

        parentLayout.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        // Records how far the sheet moves when the keyboard opens. For example, if the first pass
        // finds the parent at Y 1200 and a later one at Y 500, keyboardHeight becomes 700.
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        parentLayout.getWindowVisibleDisplayFrame(r);
                        int arr[] = new int[2];
                        parentLayout.getLocationOnScreen(arr);
                        Log.i("ZZZ", "Params = [" + r.top + "][" + r.bottom + "][" + arr[0] + "][" + arr[1] + "]");

                        if (firstY == -1)
                        {
                            firstY = arr[1];
                            Log.i("ZZZ", "firstY = " + firstY);
                        }
                        else
                        {
                            // The keyboardHeight < 1 test keeps only the first shift; later moves,
                            // such as the keyboard closing, are ignored.
                            if (arr[1] != firstY && keyboardHeight < 1) {
                                keyboardHeight = Math.abs(arr[1] - firstY);
                                Log.i("ZZZ", "keyboardHeight = " + keyboardHeight);
                            }
                        }

                    }
                }
        );

        // rounded top corners
        ViewOutlineProvider roundedOutlineProvider = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Skips the outline while the view has no size yet, before its first layout,
                // rather than building an empty rectangle.
                if (view.getWidth() == 0 || view.getHeight() == 0)
                    return;
                // The rectangle goes 10dp below the view's bottom, so the lower rounded corners
                // fall outside the clipped area and only the top two corners show as rounded.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight() + UIutils.dp2px(10), UIutils.dp2px(10));
            }
        };
        parentLayout.setOutlineProvider(roundedOutlineProvider);
        parentLayout.setClipToOutline(true);

        /////////////////////////////////////////////////////////////////////////////////////////////
        /// butonul X
        imgClose.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogBlueskyConnect.cancel();
            }
        });

        /////////////////////////////////////////////////////////////////////////////////////////////
        /// titlul
        textTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        /////////////////////////////////////////////////////////////////////////////////////////////
        /// selektorul de hosting
        dialogBlueskyConnect.findViewById(R.id.rl_hosting_provider).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens a second dialog on the same bscParams. Either outcome puts focus back on
                // the username field and rechecks Connect, because the custom host choice changes
                // what setConnectState requires.
                BlueskyHostingDialog blueskyHostingDialog = new BlueskyHostingDialog();
                blueskyHostingDialog.show(activity, bscParams, new BlueskyHostingDialog.OnBlueskyHostingListener() {
                    @Override
                    public void onCancel() {
                        Log.d("INOREADER", "BlueskyConnectParams: onCancelClick");
                        showKeyboard(editUsername);
                        setConnectState();
                    }

                    @Override
                    public void onDone(BlueskyConnectParams params) {
                        Log.d("INOREADER", "BlueskyConnectParams: onDone");
                        // Shows the custom host string when custom is set, otherwise the social
                        // one, the same rule used when the form is first filled.
                        textHostingProviderValue.setText(params.custom ? params.str_custom : params.str_social);
                        showKeyboard(editUsername);
                        setConnectState();
                    }
                });
            }
        });

        textHostingProvider.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        textHostingProviderValue.setTextColor(Colors.withAlpha(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme], 0.5f));

        imgHostingProvider.setColorFilter(Colors.withAlpha(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme], 0.5f));

        textHostingProviderValue.setText(bscParams.custom ? bscParams.str_custom : bscParams.str_social);

        /////////////////////////////////////////////////////////////////////////////////////////////
        /// user name
        GradientDrawable drawableEdit = new GradientDrawable();
        // One drawable is used as the background of both edit fields, so changing its color or
        // radius affects both.
        drawableEdit.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
        drawableEdit.setCornerRadius(UIutils.dp2px(4.0f));


        textUsername.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        editUsername.setText(bscParams.str_username);
        editUsername.setBackground(drawableEdit);
        editUsername.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        editUsername.setHintTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        // Each username edit rechecks whether Connect may be enabled; the password field does the
        // same.
        editUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setConnectState();
            }
        });

        editUsername.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Makes the field focusable again after hideKeyboard has cleared focusability.
                // Returning false lets the normal touch handling run, so the tap still places the
                // cursor.
                editUsername.setFocusableInTouchMode(true);
                return false;
            }
        });

        /////////////////////////////////////////////////////////////////////////////////////////////
        /// Add a password
        textAddPassword.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);


        // The stored password prefills the field; the input type and transformation below keep it
        // masked.
        editAddPassword.setText(bscParams.str_addpassword);
        // The text class with the password variation, together with
        // PasswordTransformationMethod below, masks input.
        editAddPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editAddPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        editAddPassword.setBackground(drawableEdit);
        editAddPassword.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        editAddPassword.setHintTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        editAddPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setConnectState();
            }
        });

        // Same re-enable-on-touch handling as the username field.
        editAddPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                editAddPassword.setFocusableInTouchMode(true);
                return false;
            }
        });

        /////////////////////////////////////////////////////////////////////////////////////////////
        /// Added security

        SpannableStringBuilder ssb;

        String newString = activity.getString(R.string.text_1109);
        // Builds the notice from a format string with two arguments: the app name and the text
        // that is colored below.
        String oldString = String.format(activity.getString(R.string.text_1108), "Inoreader", newString);

        ssb = new SpannableStringBuilder(oldString);

        // The color span covers the inserted text only if it ends one character before the end of
        // the formatted string. For example, in a 40-character result whose link text is 4
        // characters long, the span runs from 35 to 39 and leaves the final character uncolored.
        ssb.setSpan(new ForegroundColorSpan(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]),//color
                oldString.length() - newString.length() - 1, //start
                oldString.length() - 1, //end
                0);

        textAddedSecurity.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        textAddedSecurity.setText(ssb);
        // The whole notice is tappable, not only the colored part. Tapping it closes the sheet and
        // then notifies the host.
        textAddedSecurity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogBlueskyConnect.cancel();
                if (onBlueskyConnectListener != null)
                    onBlueskyConnectListener.onHereClick();
            }
        });

        /////////////////////////////////////////////////////////////////////////////////////////////
        /// buton Connect
        GradientDrawable connectDrawable = new GradientDrawable();
        connectDrawable.setCornerRadius(UIutils.dp2px(3.0f));
        connectDrawable.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        butConnect.setBackground(connectDrawable);
        butConnect.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        butConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is cancelled first, so the keyboard is hidden before the host reacts.
                // Without a listener, the params are left untouched and the inputs are lost.
                dialogBlueskyConnect.cancel();
                if (onBlueskyConnectListener != null)
                {
                    //actualizez campurile din parametrii
                    bscParams.str_username = editUsername.getText().toString().trim();
                    bscParams.str_addpassword = editAddPassword.getText().toString().trim();
                    onBlueskyConnectListener.onConnect(bscParams);
                }
            }
        });

        /////////////////////////////////////////////////////////////////////////////////////////////
        // final
        setConnectState();

        ////////////////////////////////////////////////////////////////////////////////////////
        // arat tastatura
        showKeyboard(editUsername);
    }

    /**
     * Enables Connect only when the trimmed username and password each have at least one
     * character, and when either no custom host is chosen or the custom host string is non-empty.
     * Otherwise the button is disabled and drawn at half opacity. For example, "  " as the
     * password trims to empty and keeps Connect disabled.
     */
    void setConnectState ()
    {
        String userName = editUsername.getText().toString().trim();
        String addPassword = editAddPassword.getText().toString().trim();

        boolean enable = false;
        float alpha = 0.5f;

        // str_custom is read only when custom is true, so it must not be null in that case.
        if (userName.length() >= 1 && addPassword.length() >= 1 && (bscParams.custom == false || bscParams.str_custom.length() >= 1))
        {
            enable = true;
            alpha = 1;
        }


        butConnect.setEnabled(enable);
        butConnect.setAlpha(alpha);
    }

    /**
     * Hides the keyboard using the window token of whatever has focus in the dialog; with no
     * focused view nothing is hidden. Clearing focusability on the username field stops it from
     * taking focus again until it is touched.
     */
    void hideKeyboard()
    {
        Log.i("INOREADER", "hideKeyboard===");
        try {
            InputMethodManager mInputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View v = dialogBlueskyConnect.getCurrentFocus();
            if (v != null)
            {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            editUsername.setFocusable(false);

        } catch (Exception e) {
            Log.e("INOREADER", "hideKeyboard exception: " + e.toString());
        }
    }

    /**
     * Below API 30 this forces focus, enables the view and toggles the soft input on. From API 30
     * on it asks the view's insets controller to show the IME, but only if the view actually took
     * focus and a controller is available. Errors are logged, not thrown.
     */
    public void showKeyboard(View v) {//v = editText
        try {
            if (Build.VERSION.SDK_INT < 30) {
                v.requestFocus();
                v.setEnabled(true);
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput flips the keyboard's state, so calling it while the keyboard is
                // already visible can hide it.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            }
            else
            {
                if (v.requestFocus()) {
                    WindowInsetsController controller = v.getWindowInsetsController();
                    if (controller != null)
                        controller.show(WindowInsets.Type.ime());
                }
            }
        } catch (Exception e) {
            Log.e("INOREADER", "showKeyboard exception: " + e.toString());
        }
    }

}
