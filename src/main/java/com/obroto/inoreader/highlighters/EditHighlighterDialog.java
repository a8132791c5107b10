/*
 * show reads the term and its case flag from a top-level field or from the first entry of "terms",
 * fills the sheet and builds the colour grid. Edits to either text field call setSaveState, and a
 * colour tap writes color_id into the same JSONObject the caller passed, which updateButtons then
 * redraws. save copies that object, swaps the term fields for a one-entry "terms" array and posts
 * it from a background thread. The answer is handled on the main handler, which either stores the
 * returned list and dismisses the sheet or shows a failure toast.
 */
package com.obroto.inoreader.highlighters;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.jellytogglebutton.JellyToggleButton;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.obroto.inoreader.inotypes.Colors.*;

/**
 * Bottom sheet that makes a highlighter from one term, as an article page's selection menu
 * offers: its name, the term, case sensitivity and one of the ten colours. The highlighter comes
 * in the one-term form (a top-level "term" and "case_sensitive") or with a "terms" list, and is
 * saved in the form the highlighter screens use: "terms" sent to highlighter/edit with
 * new_format=1. The server's list then replaces the user's highlighters and open articles are told
 * to mark them again.
 */
public class EditHighlighterDialog {

    /**
     * Called once the sheet has closed, whether after a successful save or after it was cancelled.
     */
    public interface OnEditHighlighterDismissListener {
        void onEditHighlighterDismissed();
    }

    /**
     * Set by show; updateButtons, setSaveState and save read them, so none of them does its work
     * before show has run.
     */
    Dialog dialogHighlighter;
    Activity activity;
    /**
     * The object passed to show; colour taps write color_id straight into it, so the caller's
     * object holds the choice even if the sheet is cancelled.
     */
    JSONObject highlighter;
    OnEditHighlighterDismissListener listener;
    EditText etName, etTerm;
    JellyToggleButton swCaseSensitive;
    LinearLayout llColors;
    TextView butSave;
    /**
     * The ten colour buttons in grid order; index i chooses color_id i + 1 and is painted with
     * HIGHLIGHT_COLORS[theme][i].
     */
    Vector<LinearLayout> butColors = new Vector<LinearLayout>();

    public void show(Activity activity, JSONObject highlighter, OnEditHighlighterDismissListener listener) {
        this.activity = activity;
        this.highlighter = highlighter;
        this.listener = listener;

        // The term and its case sensitivity, from either form of the highlighter.
        String term = highlighter.isNull("term") ? "" : highlighter.optString("term");
        // optInt gives 0 when the key is absent, so a missing flag means case-insensitive.
        int caseSensitive = highlighter.optInt("case_sensitive");
        JSONArray terms = highlighter.optJSONArray("terms");
        // Only the first entry of a "terms" list is shown, and save sends back a list holding just
        // the edited term. Example: {"terms":[{"term":"java","case_sensitive":1}]} shows java with
        // the switch on.
        if (term.length() == 0 && terms != null && terms.length() > 0 && terms.optJSONObject(0) != null) {
            JSONObject first = terms.optJSONObject(0);
            term = first.isNull("term") ? "" : first.optString("term");
            caseSensitive = first.optInt("case_sensitive");
        }
        // The trim covers both forms, so " Java " is shown as "Java".
        term = term.trim();
        String name = highlighter.isNull("name") ? "" : highlighter.optString("name");

        dialogHighlighter = new Dialog(activity, R.style.full_screen_dialog);
        dialogHighlighter.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        dialogHighlighter.getWindow().setDimAmount(0.4f);
        // Android needs window features requested before the content view is set, so this call
        // comes before setContentView.
        dialogHighlighter.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogHighlighter.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        dialogHighlighter.setContentView(R.layout.dialog_edit_highlighter);
        // cancel() also dismisses, so this listener runs after a save, the close icon, a tap
        // outside the sheet or the back key.
        dialogHighlighter.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (EditHighlighterDialog.this.listener != null) EditHighlighterDialog.this.listener.onEditHighlighterDismissed();
            }
        });
        dialogHighlighter.show();

        // The root fills the window behind the sheet; a tap on it outside the sheet cancels.
        dialogHighlighter.findViewById(R.id.ll_highlighter_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogHighlighter.cancel();
            }
        });
        LinearLayout wrapper = dialogHighlighter.findViewById(R.id.ll_highlighter_wrapper);
        // A clickable sheet consumes taps inside it, so they never reach the root's cancel
        // listener.
        wrapper.setClickable(true);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(CONTENT_BACKGROUND_COLOR[currentTheme]);
        float r = UIutils.dp2px(10);
        // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top corners are rounded.
        bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        wrapper.setBackground(bg);

        ImageView imgClose = dialogHighlighter.findViewById(R.id.img_close);
        imgClose.setColorFilter(CONTENT_MAIN_TEXT[currentTheme]);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogHighlighter.cancel();
            }
        });
        ((TextView) dialogHighlighter.findViewById(R.id.text_title)).setTextColor(CONTENT_MAIN_TEXT[currentTheme]);
        ((TextView) dialogHighlighter.findViewById(R.id.tv_highlighter_name)).setTextColor(CONTENT_MAIN_TEXT[currentTheme]);
        ((TextView) dialogHighlighter.findViewById(R.id.tv_highlighter_term)).setTextColor(CONTENT_MAIN_TEXT[currentTheme]);
        ((TextView) dialogHighlighter.findViewById(R.id.tv_highlighter_case)).setTextColor(CONTENT_MAIN_TEXT[currentTheme]);
        ((TextView) dialogHighlighter.findViewById(R.id.tv_highlighter_colors)).setTextColor(CONTENT_MAIN_TEXT[currentTheme]);

        // Both fields share this watcher, so any edit, including the setText calls below,
        // re-checks whether Save is offered.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                setSaveState();
            }
        };
        etName = dialogHighlighter.findViewById(R.id.et_highlighter_name);
        etTerm = dialogHighlighter.findViewById(R.id.et_highlighter_term);
        for (EditText et : new EditText[]{etName, etTerm}) {
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(CONTENT_EDIT_BG[currentTheme]);
            gd.setCornerRadius(UIutils.dp2px(4));
            et.setBackground(gd);
            et.setTextColor(CONTENT_MAIN_TEXT[currentTheme]);
            et.setHintTextColor(CONTENT_SECONDARY_TEXT[currentTheme]);
            et.addTextChangedListener(watcher);
        }
        // A new highlighter is named after its term.
        etName.setText(name.length() > 0 ? name : term);
        etTerm.setText(term);

        swCaseSensitive = dialogHighlighter.findViewById(R.id.sw_highlighter_case);
        swCaseSensitive.setLeftBackgroundColor(SWITCH_LINE_OFF_COLOR[currentTheme]);
        swCaseSensitive.setRightBackgroundColor(SWITCH_LINE_ON_COLOR[currentTheme]);
        swCaseSensitive.setLeftThumbColor(SWITCH_BALL_OFF_COLOR[currentTheme]);
        swCaseSensitive.setRightThumbColor(SWITCH_BALL_ON_COLOR[currentTheme]);
        swCaseSensitive.setCheckedImmediately(caseSensitive != 0, false);

        // Ten colour buttons in two rows of five; tags 1 to 10 are the color_id they choose.
        llColors = dialogHighlighter.findViewById(R.id.ll_highlighter_colors);
        // The tapped button's tag, an Integer from 1 to 10, becomes color_id; updateButtons then
        // moves the check mark to it.
        View.OnClickListener colorClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    EditHighlighterDialog.this.highlighter.put("color_id", view.getTag());
                    updateButtons();
                } catch (JSONException e) {
                }
            }
        };
        for (int row = 0; row < 2; row++) {
            LinearLayout llRow = new LinearLayout(activity);
            llRow.setOrientation(LinearLayout.HORIZONTAL);
            llColors.addView(llRow);
            for (int i = 0; i < 5; i++) {
                LinearLayout butColor = new LinearLayout(activity);
                ImageView ball = new ImageView(activity);
                // The string tag lets updateButtons find the ball with findViewWithTag; the
                // buttons' Integer tags never equal it.
                ball.setTag("1000");
                butColor.addView(ball, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                // Row 0 gives 1 to 5 and row 1 gives 6 to 10; for example row 1, i 2 gives 8.
                butColor.setTag(row * 5 + i + 1);
                butColor.setOnClickListener(colorClick);
                // 44dp is only a first size; updateButtons resizes once the row's width is known.
                llRow.addView(butColor, new LinearLayout.LayoutParams(UIutils.dp2px(44), UIutils.dp2px(44)));
                butColors.add(butColor);
            }
        }

        butSave = dialogHighlighter.findViewById(R.id.text_save_highlighter);
        GradientDrawable gdSave = new GradientDrawable();
        gdSave.setColor(CONTENT_ACTIVE_COLOR[currentTheme]);
        gdSave.setCornerRadius(UIutils.dp2px(5));
        butSave.setBackground(gdSave);
        butSave.setTextColor(BUTTON_TEXT_COLOR[currentTheme]);
        butSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The alpha set by setSaveState doubles as the enabled flag: at 0.5 a name or term
                // is blank and the tap does nothing.
                if (butSave.getAlpha() == 1) save();
            }
        });

        // Needed here because the earlier setText calls ran while butSave was still null and
        // returned early.
        setSaveState();
        // Before layout llColors has width 0, so this pass uses 44dp; the posted pass below runs
        // after layout with the real width.
        updateButtons();
        // The buttons are sized to the sheet's width once it is laid out.
        llColors.post(new Runnable() {
            @Override
            public void run() {
                updateButtons();
            }
        });
    }

    /**
     * Sizes the colour buttons to the sheet's width, five to a row, and shows which one is chosen:
     * a larger ball with a check and a ring in the active colour.
     */
    public void updateButtons() {
        // A colour tap or the posted runnable can arrive after the sheet has closed; nothing is
        // redrawn then.
        if (dialogHighlighter == null || !dialogHighlighter.isShowing()) return;
        // Without color_id this is 0, so no button is drawn as chosen.
        int colorId = highlighter.optInt("color_id");
        int size = UIutils.dp2px(44);
        // Five buttons must fit a row, capped at 56dp. Example: a 900 px row gives 180 px per
        // button, and if 56dp is 168 px the size becomes 168.
        if (llColors.getWidth() > 0) size = Math.min(UIutils.dp2px(56), llColors.getWidth() / 5);

        for (int i = 0; i < butColors.size(); i++) {
            LinearLayout butColor = butColors.get(i);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) butColor.getLayoutParams();
            lp.width = size;
            lp.height = size;
            butColor.setLayoutParams(lp);

            ImageView ball = (ImageView) butColor.findViewWithTag("1000");
            // mutate() before recolouring keeps this colour on this ball instead of the drawable
            // state shared by other uses of border_circle.
            ball.setBackgroundResource(R.drawable.border_circle);
            ((GradientDrawable) ball.getBackground().mutate()).setColor(HIGHLIGHT_COLORS[currentTheme][i]);
            GradientDrawable ring = new GradientDrawable();
            ring.setShape(GradientDrawable.OVAL);
            // A transparent fill, so only the stroke shows, as a ring.
            ring.setColor(0);
            // The chosen button gets 3dp margins, so its ball is larger, a 1dp ring in the active
            // colour and a centred check mark tinted the same.
            if (i + 1 == colorId) {
                UIutils.setMargins(ball, UIutils.dp2px(3), UIutils.dp2px(3), UIutils.dp2px(3), UIutils.dp2px(3));
                ring.setStroke(UIutils.dp2px(1), CONTENT_ACTIVE_COLOR[currentTheme]);
                ball.setScaleType(ImageView.ScaleType.CENTER);
                ball.setImageResource(R.drawable.ic_check_mark);
                ball.setColorFilter(CONTENT_ACTIVE_COLOR[currentTheme]);
            } else {
                // The other buttons get 8dp margins, which shrink the ball, and a 2dp stroke of
                // colour 0, so no ring shows.
                UIutils.setMargins(ball, UIutils.dp2px(8), UIutils.dp2px(8), UIutils.dp2px(8), UIutils.dp2px(8));
                ring.setStroke(UIutils.dp2px(2), 0);
                ball.setImageResource(android.R.color.transparent);
            }
            butColor.setBackground(ring);
        }
    }

    /** Save is offered once the highlighter has a name and a term. */
    void setSaveState() {
        if (butSave == null) return;
        // Text of only spaces counts as empty, matching the trim applied in save.
        boolean enabled = etName.getText().toString().trim().length() > 0 && etTerm.getText().toString().trim().length() > 0;
        butSave.setAlpha(enabled ? 1 : 0.5f);
    }

    void save() {
        final JSONObject hl;
        try {
            // Copying through the JSON text means removing the top-level term fields leaves the
            // caller's object as it was.
            hl = new JSONObject(highlighter.toString());
            hl.remove("term");
            hl.remove("case_sensitive");
            hl.put("name", etName.getText().toString().trim());
            // An absent or null description is sent as an empty string.
            if (hl.isNull("description")) hl.put("description", "");
            JSONObject term = new JSONObject();
            term.put("term", etTerm.getText().toString().trim());
            term.put("case_sensitive", swCaseSensitive.isChecked() ? 1 : 0);
            // Example: name "Java", term " Java ", switch on and color_id 3 give
            // {"color_id":3,"name":"Java","description":"","terms":[{"term":"Java","case_sensitive":1}]},
            // plus any other keys the highlighter already had.
            hl.put("terms", new JSONArray().put(term));
        } catch (JSONException e) {
            return;
        }

        // One-slot arrays let the background thread hand its results to the main-thread runnable,
        // which can only read final locals.
        final JSONObject[] response = new JSONObject[1];
        final int[] httpStatus = new int[1];
        // The progress view goes into the dialog's own window so that it appears over the sheet.
        final ViewGroup progressFrame = (ViewGroup) dialogHighlighter.getWindow().getDecorView();
        UIutils.showProgress(activity, progressFrame);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = InoReaderApp.server_address + "highlighter/edit?new_format=1";
                    // httpStatus is passed inside the outer array; its first slot is what the
                    // status check below reads, and it keeps its initial 0 if nothing writes it.
                    response[0] = new NetRequests().postJSONToUrlRetStatus(url, hl.toString(), new int[][]{httpStatus});
                } catch (Exception e) {
                    Log.e("INOREADER", "EditHighlighterDialog save exception: " + e);
                }
                // Posted whether or not the request threw, so the progress view is hidden in every
                // case.
                InoReaderApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UIutils.hideProgress(activity, progressFrame);
                        try {
                            // Success needs status 200 and a "highlighters" list in the answer;
                            // anything else, including a request that threw, ends in the toast.
                            if (httpStatus[0] == 200 && response[0] != null && !response[0].isNull("highlighters")) {
                                // The returned list replaces the stored one outright;
                                // HighlightersAdapter reads it again on every bind.
                                InoReaderApp.dataManager.userInfo.highlighters = response[0].getJSONArray("highlighters");
                                // open articles mark the new highlighter's term
                                LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent("com.obroto.inoreader.REFRESH_ART_HIGHLIGHTERS"));
                                // dismiss triggers the dismiss listener, which tells the caller
                                // the save has finished.
                                dialogHighlighter.dismiss();
                                return;
                            }
                        } catch (JSONException e) {
                        }
                        InoToast.show(activity, "Request not performed", TEXT_COLOR_POPUP[currentTheme], TOAST_COLOR_RED[currentTheme], 3000);
                    }
                });
            }
        }).start();
    }
}
