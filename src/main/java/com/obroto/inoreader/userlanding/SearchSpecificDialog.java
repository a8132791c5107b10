/*
 * Builds a new bottom-anchored dialog on each show() call, fills its texts according to mode,
 * colors every view from the Colors tables at the current theme index, and raises the soft
 * keyboard on the text field. A text watcher keeps the Show results button's enabled state in step
 * with the field, and the keyboard's Done action reuses that button's click. Every way of leaving
 * the sheet ends in dialog.dismiss(), and its listener is the only place that clears active and
 * hides the keyboard. layoutButtons works on the view fields that show() sets, and does nothing
 * until show() has run.
 */
package com.obroto.inoreader.userlanding;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

/**
 * Bottom sheet of the Discover search that narrows a section to one source: mode 1 a website for
 * the Google News results, mode 2 a subreddit for the Reddit results. "Show results" hands the
 * typed name to the listener, "Reset" asks for the unfiltered results; both close the sheet.
 * While the sheet is up, active is true, and the host calls layoutButtons after a rotation.
 */
public class SearchSpecificDialog {

    /**
     * Both callbacks run only after the matching button has called dismiss on the sheet.
     */
    public interface OnSearchSpecificListener {
        /**
         * Gets the field's text with surrounding whitespace trimmed, never empty, because the
         * click handler returns first on blank input.
         */
        void onShowResults(String text);

        /**
         * Reset calls this whatever the field holds, including an empty field.
         */
        void onReset();
    }

    /** True from show() until the sheet is dismissed. */
    public boolean active = false;

    /**
     * Set by each show() call and read later by layoutButtons and hideKeyboard; a second show()
     * replaces it.
     */
    Activity activity;
    /**
     * Only 2 selects the subreddit wording; any other value gets the website wording.
     */
    int mode;
    /**
     * May be null; both button handlers check it before calling.
     */
    OnSearchSpecificListener listener;

    /**
     * A new instance is created on every show(); layoutButtons returns early while it is still
     * null.
     */
    Dialog dialog;
    LinearLayout parentLayout;
    ImageView imgClose;
    TextView textTitle;
    TextView textDescription;
    EditText editSpecific;
    /**
     * Holds the two buttons; layoutButtons rewrites its orientation and the buttons' layout
     * params.
     */
    LinearLayout llButtons;
    TextView butReset;
    TextView butShowResults;

    public void show(Activity act, int mode, OnSearchSpecificListener listener) {
        this.activity = act;
        this.mode = mode;
        this.listener = listener;

        dialog = new Dialog(activity, R.style.full_screen_dialog);
        dialog.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        dialog.getWindow().setDimAmount(0.4f);
        // requestWindowFeature has to run before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        dialog.setContentView(R.layout.search_specific_dialog);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Runs on every exit (buttons, the close icon, a tap above the sheet, the back
                // key), so active and the keyboard are reset in one place.
                active = false;
                hideKeyboard();
            }
        });

        // The window fills the screen; a tap above the sheet closes it, a tap on the sheet stays
        // there.
        dialog.findViewById(R.id.ll_search_specific_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        parentLayout = (LinearLayout) dialog.findViewById(R.id.ll_search_specific_wrapper);
        // Being clickable makes the sheet consume its own taps, so they never fall through to the
        // root's dismiss handler.
        parentLayout.setClickable(true);
        imgClose = (ImageView) dialog.findViewById(R.id.img_close);
        textTitle = (TextView) dialog.findViewById(R.id.text_title);
        textDescription = (TextView) dialog.findViewById(R.id.text_description);
        editSpecific = (EditText) dialog.findViewById(R.id.edit_specific);
        llButtons = (LinearLayout) dialog.findViewById(R.id.ll_buttons);
        butReset = (TextView) dialog.findViewById(R.id.text_reset);
        butShowResults = (TextView) dialog.findViewById(R.id.text_show_results);

        if (mode == 2) {
            textTitle.setText(R.string.search_specific_subreddit_title);
            textDescription.setText(R.string.search_specific_subreddit_text);
            editSpecific.setHint(R.string.search_specific_subreddit_hint);
        } else {
            textTitle.setText(R.string.search_specific_website_title);
            textDescription.setText(R.string.search_specific_website_text);
            editSpecific.setHint(R.string.search_specific_website_hint);
        }

        dialog.show();
        // active turns true only once the dialog is showing; the dismiss listener set above turns
        // it back to false.
        active = true;

        // Each Colors array is indexed by Colors.currentTheme, so the sheet is painted once with
        // the theme in force at show() time.
        parentLayout.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        // Only the top corners show rounded: the outline reaches 10dp below the sheet.
        parentLayout.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Before the first layout the size is zero and there is nothing to outline, so the
                // provider leaves the outline as it is.
                if (view.getWidth() == 0 || view.getHeight() == 0)
                    return;
                // Example: for a sheet 400px tall where 10dp comes to 30px, the rect runs from 0
                // to 430, so the two lower rounded corners fall outside the view.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight() + UIutils.dp2px(10), UIutils.dp2px(10));
            }
        });
        // The rounded corners come from clipping to this outline; the background color by itself
        // is square.
        parentLayout.setClipToOutline(true);

        imgClose.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        textTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        textDescription.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        GradientDrawable gdEdit = new GradientDrawable();
        gdEdit.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
        gdEdit.setCornerRadius(UIutils.dp2px(4));
        editSpecific.setBackground(gdEdit);
        editSpecific.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        editSpecific.setHintTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        editSpecific.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every kind of edit, including paste and deletion.
                setShowResultsState();
            }
        });
        editSpecific.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done counts as a click only while the button is enabled; otherwise returning
                // false leaves the action to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE && butShowResults.isEnabled()) {
                    butShowResults.performClick();
                    return true;
                }
                return false;
            }
        });

        GradientDrawable gdReset = new GradientDrawable();
        gdReset.setColor(Color.TRANSPARENT);
        gdReset.setCornerRadius(UIutils.dp2px(3));
        gdReset.setStroke(UIutils.dp2px(1), Colors.withAlpha(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme], 0.6f));
        butReset.setBackground(gdReset);
        butReset.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        butReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (SearchSpecificDialog.this.listener != null)
                    SearchSpecificDialog.this.listener.onReset();
            }
        });

        GradientDrawable gdShow = new GradientDrawable();
        gdShow.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        gdShow.setCornerRadius(UIutils.dp2px(3));
        butShowResults.setBackground(gdShow);
        butShowResults.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        butShowResults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editSpecific.getText().toString().trim();
                // This repeats the blank test so the handler does not depend on the button's
                // enabled state; "  " trims to "" and the sheet stays open.
                if (text.length() < 1)
                    return;
                dialog.dismiss();
                if (SearchSpecificDialog.this.listener != null)
                    SearchSpecificDialog.this.listener.onShowResults(text);
            }
        });

        // Both calls need the views found above: the buttons are sized for the current
        // orientation, and the button state is set to match the field's starting text.
        layoutButtons();
        setShowResultsState();

        // Focus together with SOFT_INPUT_STATE_VISIBLE asks the system to show the keyboard for
        // the field.
        editSpecific.requestFocus();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Fits the buttons to the current screen: side by side in landscape or on a tablet, stacked
     * at full width on a phone in portrait.
     */
    public void layoutButtons() {
        // Guards calls made before any show(), such as a rotation handled while no sheet was ever
        // opened.
        if (dialog == null || activity == null)
            return;

        // A tablet keeps the side-by-side layout in both orientations.
        boolean sideBySide = InoReaderApp.isTablet ||
                activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        llButtons.setOrientation(sideBySide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        // Side by side, each button gets width 0 and weight 1, so the two split the row equally at
        // 44dp high, with a 10dp gap made of two 5dp margins. Stacked, each fills the width with
        // no weight, and only Show results gets a 10dp top margin.
        LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(
                sideBySide ? 0 : LinearLayout.LayoutParams.MATCH_PARENT, UIutils.dp2px(44), sideBySide ? 1.0f : 0.0f);
        LinearLayout.LayoutParams showParams = new LinearLayout.LayoutParams(
                sideBySide ? 0 : LinearLayout.LayoutParams.MATCH_PARENT, UIutils.dp2px(44), sideBySide ? 1.0f : 0.0f);
        if (sideBySide) {
            resetParams.setMargins(0, 0, UIutils.dp2px(5), 0);
            showParams.setMargins(UIutils.dp2px(5), 0, 0, 0);
        } else {
            showParams.setMargins(0, UIutils.dp2px(10), 0, 0);
        }
        butReset.setLayoutParams(resetParams);
        butShowResults.setLayoutParams(showParams);
    }

    /** "Show results" needs a name: with an empty (or blank) field it is off and half faded. */
    void setShowResultsState() {
        // A field of spaces counts as empty; " a " trims to "a" and enables the button.
        boolean enable = editSpecific.getText().toString().trim().length() > 0;
        butShowResults.setEnabled(enable);
        butShowResults.setAlpha(enable ? 1.0f : 0.5f);
    }

    /**
     * Hides the keyboard using the token of whichever view in the dialog has focus; with no
     * focused view it does nothing.
     */
    void hideKeyboard() {
        try {
            View v = dialog.getCurrentFocus();
            if (v != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        } catch (Exception e) {
            // A failure is logged and not rethrown, so it cannot escape the dismiss listener that
            // calls this.
            Log.e("INOREADER", "hideKeyboard exception: " + e.toString());
        }
    }
}
