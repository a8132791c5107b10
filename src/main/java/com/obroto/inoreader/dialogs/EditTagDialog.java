/*
 * Shows a bottom-anchored dialog for editing a tag's title and its pinned flag. show() binds and
 * themes the views, sets the switch from inoTag.pinned, and focuses the name field with the
 * keyboard raised. setSaveState() reruns after every text change, keeping the save button usable
 * only while the trimmed name is non-empty. Saving cancels the dialog, writes the trimmed title
 * and pin state into the same InoTagSubscription object, and hands it to onSave; the close icon
 * only cancels. A layout listener tracks the panel's screen position in firstY and keyboardHeight.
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obroto.inoreader.R;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.jellytogglebutton.JellyToggleButton;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

import static com.obroto.inoreader.inotypes.Colors.*;

public class EditTagDialog
{
    Dialog dialogEditTag;
    Activity activity;
    RelativeLayout parentLayout;
    ImageView imgClose;
    TextView textTitle, textTagName, textPinTag, butSaveTag;
    EditText editTagName;
    JellyToggleButton swPinTag;
    /**
     * The tag being edited; save writes into this object directly, so the caller sees the changes
     * in its own reference.
     */
    InoTagSubscription inoTag;
    OnEditTagListener onEditTagListener;
    boolean keyboardWasShown = false;

    public void show(Activity activity, InoTagSubscription inoTag, OnEditTagListener onEditTagListener)
    {
        this.activity = activity;
        this.inoTag = inoTag;
        this.onEditTagListener = onEditTagListener;

        dialogEditTag = new Dialog(this.activity, R.style.full_screen_dialog);
        dialogEditTag.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        dialogEditTag.getWindow().setDimAmount(0.4f);
        dialogEditTag.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogEditTag.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        dialogEditTag.setContentView(R.layout.edit_tag_dialog);

        // Runs on cancel, which the close icon, the save button and the back press go through. It
        // sets the activity's soft-input mode to hidden and toggles the input method.
        dialogEditTag.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });
        dialogEditTag.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
            }
        });

        // Looked up after setContentView, since before that the dialog has no views to find.
        parentLayout = dialogEditTag.findViewById(R.id.ll_add_tag_wrapper);
        imgClose = dialogEditTag.findViewById(R.id.img_close);
        textTitle = dialogEditTag.findViewById(R.id.text_title);
        textTagName = dialogEditTag.findViewById(R.id.text_tag_name);
        editTagName = dialogEditTag.findViewById(R.id.edit_tag_name);
        textPinTag = dialogEditTag.findViewById(R.id.text_pin_tag);
        swPinTag = dialogEditTag.findViewById(R.id.sw_pin_tag);
        butSaveTag = dialogEditTag.findViewById(R.id.text_save_tag);


        dialogEditTag.show();

        parentLayout.setBackgroundColor(CONTENT_BACKGROUND_COLOR[currentTheme]);
        // Runs on every layout pass while the dialog lives. The first pass records the panel's Y;
        // the first later pass at a different Y stores the distance once. For example, firstY 1500
        // then Y 800 gives keyboardHeight 700, and later moves leave it unchanged because of the
        // "< 1" check.
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                Rect rect = new Rect();
                parentLayout.getWindowVisibleDisplayFrame(rect);
                int[] position = new int[2];
                parentLayout.getLocationOnScreen(position);

                Log.i("ZZZ", "Params = ["+rect.top+"]["+rect.bottom+"]["+position[0]+"]["+position[1]+"]");
                if(firstY == -1)
                {
                    firstY = position[1];
                    Log.i("ZZZ", "firstY = "+firstY);
                }
                else if(position[1] != firstY && keyboardHeight < 1)
                {
                    keyboardHeight = Math.abs(position[1] - firstY);
                    Log.i("ZZZ", "keyboardHeight = "+keyboardHeight);
                }
            }
        });
        // The rounded rect extends 10dp past the bottom edge, so only the top two corners show as
        // rounded. Zero-size views are skipped until the panel has been measured.
        ViewOutlineProvider tvOutlineProvider = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                if (view.getWidth() == 0 || view.getHeight() == 0) return;
                outline.setRoundRect(
                        0,
                        0,
                        view.getWidth(),
                        view.getHeight() + UIutils.dp2px(10),
                        UIutils.dp2px(10));
            }
        };
        parentLayout.setOutlineProvider(tvOutlineProvider);
        // Without clipping, children would draw over the rounded corners, since the outline alone
        // only shapes shadows.
        parentLayout.setClipToOutline(true);

        imgClose.setColorFilter(CONTENT_MAIN_TEXT[currentTheme]);
        imgClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialogEditTag.cancel();
            }
        });

        textTitle.setTextColor(CONTENT_MAIN_TEXT[currentTheme]);
        textTagName.setTextColor(CONTENT_MAIN_TEXT[currentTheme]);

        GradientDrawable drawEdit = new GradientDrawable();
        drawEdit.setColor(CONTENT_EDIT_BG[currentTheme]);
        drawEdit.setCornerRadius(UIutils.dp2px(4));
        editTagName.setBackground(drawEdit);
        editTagName.setTextColor(CONTENT_MAIN_TEXT[currentTheme]);
        editTagName.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {setSaveState();}
        });
        // Returning false lets the EditText still handle the touch normally. The only added effect
        // is restoring touch focusability, which hideKeyboard() turns off.
        editTagName.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                //prepare editText to write
                editTagName.setFocusableInTouchMode(true);
                return false;
            }
        });

        textPinTag.setTextColor(CONTENT_MAIN_TEXT[currentTheme]);
        swPinTag.setLeftBackgroundColor(SWITCH_LINE_OFF_COLOR[currentTheme]);
        swPinTag.setRightBackgroundColor(SWITCH_LINE_ON_COLOR[currentTheme]);
        swPinTag.setLeftThumbColor(SWITCH_BALL_OFF_COLOR[currentTheme]);
        swPinTag.setRightThumbColor(SWITCH_BALL_ON_COLOR[currentTheme]);
        // The switch starts on only when pinned equals exactly 1; any other value shows it off.
        swPinTag.setCheckedImmediately(inoTag.pinned == 1, false);

        GradientDrawable drawBut = new GradientDrawable();
        drawBut.setCornerRadius(UIutils.dp2px(3));
        drawBut.setColor(CONTENT_ACTIVE_COLOR[currentTheme]);
        butSaveTag.setBackground(drawBut);
        butSaveTag.setTextColor(BUTTON_TEXT_COLOR[currentTheme]);
        butSaveTag.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog is cancelled before the listener check, so it closes even when no
                // listener was given; in that case nothing is written back. A name typed as "
                // News " is stored as "News".
                dialogEditTag.cancel();
                if(onEditTagListener != null)
                {
                    inoTag.title = editTagName.getText().toString().trim();
                    inoTag.pinned = swPinTag.isChecked() ? 1 : 0;
                    onEditTagListener.onSave(inoTag);
                }
            }
        });

        // Called once here so the button reflects whatever text the field starts with before any
        // edit; an empty field starts disabled at half opacity.
        setSaveState();

        showKeyboard(editTagName);
    }


    /**
     * Whitespace-only input counts as empty: "   " trims to length 0, so the button is disabled
     * and dimmed to 0.5 alpha.
     */
    void setSaveState()
    {
        if(editTagName.getText().toString().trim().length() > 0)
        {
            butSaveTag.setEnabled(true);
            butSaveTag.setAlpha(1.0f);
        }
        else
        {
            butSaveTag.setEnabled(false);
            butSaveTag.setAlpha(0.5f);
        }
    }



    /**
     * Hides the keyboard from whichever view in the dialog holds focus, then makes the name field
     * unfocusable, which the touch listener undoes on the next touch. Any exception is logged
     * instead of propagating.
     */
    void hideKeyboard()
    {
        Log.i("INOREADER", "hideKeyboard===");
        try
        {
            InputMethodManager inputManager = (InputMethodManager) activity. getSystemService(Context.INPUT_METHOD_SERVICE);
            View currentFocusedView = dialogEditTag.getCurrentFocus();
            if(currentFocusedView != null)
            {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
            }
            editTagName.setFocusable(false);
        }
        catch(Exception e)
        {
            Log.e("INOREADER", "hideKeyboard exception: "+e.toString());
        }
    }



    /**
     * Called at the end of show(), after the dialog is showing, so the view is attached when focus
     * is requested. On API 30 and later the keyboard is requested only if focus was granted, and
     * not at all when the view has no insets controller. Any exception is logged instead of
     * propagating.
     */
    public void showKeyboard(final View view)
    {
        try
        {
            if(Build.VERSION.SDK_INT < 30) // For android 10 and lesser.
            {
                view.requestFocus();
                view.setEnabled(true);

                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
            else // For android 11 and newer.
            {
                if(view.requestFocus())
                {
                    WindowInsetsController windowInsetsController = view.getWindowInsetsController();
                    if(windowInsetsController != null) windowInsetsController.show(WindowInsets.Type.ime());
                }
            }
        }
        catch(Exception e)
        {
            Log.e("INOREADER", "showKeyboard exception: "+e.toString());
        }

    }


    /**
     * -1 marks each value as not yet measured; the layout listener sets each one once.
     */
    int firstY = -1, keyboardHeight = -1;


    /**
     * Receives the edited tag only when the user saves; closing or backing out of the dialog never
     * calls it.
     */
    public interface OnEditTagListener {public void onSave(InoTagSubscription inoTagUpdated);}
}
