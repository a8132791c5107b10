/*
 * Shows a bottom-anchored dialog for one article where the user either taps one of the account's
 * predefined prompts or types a custom prompt, and then asks the server to add a summary for that
 * article. show() must run first, because it fills every field that addSummary, setOrientation and
 * the key and click handlers read later. Before sending, each path scans art.summaries for a
 * matching entry and shows an alert instead of sending a duplicate. addSummary posts the request
 * on a worker thread and hands the result back to the main handler. On success the handler
 * replaces art.summaries and broadcasts a refresh. On status 429 it notifies OnSummarizeListener.
 */
package com.obroto.inoreader.dialogs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Outline;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.customViews.MaxHeightLinearLayout;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SummarizeDialog {
    Activity activity;
    Dialog dialogSummarize;
    LinearLayout llLine;
    ImageView ivClose;
    TextView tvTitle;
    RelativeLayout parentLayout;
    EditText etSummarize;
    Dialog progress;
    OnSummarizeListener onSummarizeListener;
    boolean keyboardWasShown = false;
    int firstY = -1;
    int keyboardHeight = -1;
    MaxHeightLinearLayout llContainer;
    /**
     * Shared article object taken from the global list at idx. Summary results are written back
     * into it, so other screens see them after the refresh broadcast.
     */
    InoFeedArticle art;
    int idx;
    /**
     * Called only when the add request returns HTTP status 429; the dialog is dismissed right
     * after.
     */
    public interface OnSummarizeListener {
        public void onOverSummarize();
    }
    /**
     * idx must be a valid index into dataManager.mListInoArticles, otherwise get() throws before
     * any UI is built.
     */
    public void show(Activity activity, int idx, OnSummarizeListener onSummarizeListener) {
        this.activity = activity;
        this.idx = idx;
        this.onSummarizeListener = onSummarizeListener;
        art = InoReaderApp.dataManager.mListInoArticles.get(idx);
        dialogSummarize = new Dialog(this.activity, R.style.full_screen_dialog);
        dialogSummarize.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        dialogSummarize.getWindow().setDimAmount(0.3f);
        dialogSummarize.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialogSummarize.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // Anchors the dialog window to the bottom edge of the screen.
        wlp.gravity = Gravity.BOTTOM;
        dialogSummarize.setContentView(R.layout.summarize_dialog);
        dialogSummarize.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // The 50 ms delay lets the dialog window attach before the keyboard is requested.
                // onShow uses etSummarize, which is assigned further down, so it relies on the
                // show callback arriving after show() has returned.
                etSummarize.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showKeyboard(etSummarize);
                    }
                }, 50);
            }
        });
        dialogSummarize.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling by the back key or an outside touch also tells the activity window to
                // keep the keyboard hidden.
                activity.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });
        dialogSummarize.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {

            }
        });

        // Views are looked up only after show(); the content view was set above, so findViewById
        // resolves against summarize_dialog.
        dialogSummarize.show();

        parentLayout = (RelativeLayout) dialogSummarize.findViewById(R.id.ll_summarize_wrapper);
        parentLayout.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void getOutline(View view, Outline outline) {
                // Before the first layout, width or height is 0, so no outline is set yet.
                if (view.getWidth() == 0 || view.getHeight() == 0)
                    return;

                // The rect extends 10 dp below the view, so the bottom rounded corners are clipped
                // off and only the top corners look round. With 10 dp = 30 px and a 400x300 px
                // view, the rect is 0,0,400,330 with radius 30.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight() + UIutils.dp2px(10), UIutils.dp2px(10));
            }
        };
        parentLayout.setOutlineProvider(viewOutlineProvider);
        parentLayout.setClipToOutline(true);
        // Runs on every layout pass, so the container's max height follows the visible frame as
        // the keyboard opens or closes.
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setOrientation();
            }
        });
        llContainer = dialogSummarize.findViewById(R.id.ll_summarize_container);
        ivClose = (ImageView) dialogSummarize.findViewById(R.id.close_ico);
        ivClose.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing by the icon hides the keyboard the same way cancel does, then dismisses.
                activity.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                dialogSummarize.dismiss();
            }
        });
        tvTitle = (TextView) dialogSummarize.findViewById(R.id.title_text);
        tvTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        tvTitle.setText(activity.getResources().getString(R.string.text_1118));

        etSummarize = (EditText) dialogSummarize.findViewById(R.id.txt_summarize);
        etSummarize.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        etSummarize.setHintTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        etSummarize.setHint(activity.getResources().getString(R.string.text_1119));
        // Makes the keyboard action key report IME_ACTION_GO, which the listener below handles.
        etSummarize.setImeOptions(EditorInfo.IME_ACTION_GO);
        etSummarize.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.i("ZZZ", "onEditorAction: " + actionId + " " + (event != null ? event.getKeyCode() : "NULL") );
                // Only the soft keyboard's action key is handled (GO with a null event). Any other
                // action or key event falls through to return false.
                if (actionId == EditorInfo.IME_ACTION_GO && event == null) {
                    String custom_prompt = etSummarize.getText().toString().trim();
                    // Needs at least three pieces when split on single whitespace chars. "hello
                    // world" gives 2 and shows the warning. "a  b" (two spaces) gives "a", "",
                    // "b", which is 3 and passes. Empty text gives one empty piece.
                    if (custom_prompt.split("\\s").length < 3) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, Colors.dialog_theme[Colors.currentTheme]);
                        builder.setMessage(activity.getString(R.string.text_1122));
                        builder.setPositiveButton(activity.getString(R.string.button_OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Posted so the keyboard comes back after the alert is closed.
                                etSummarize.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showKeyboard(etSummarize);
                                    }
                                });
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    } else {
                        String prompt = etSummarize.getText().toString().trim();
                        // The duplicate scan and the request both sit inside this check. With
                        // art.summaries null, the action does nothing and returns false.
                        if (art.summaries != null) {
                            try {
                                for(int i = 0; i < art.summaries.length(); i++ ) {
                                    JSONObject o = art.summaries.getJSONObject(i);
                                    // Entries from predefined prompts have no custom_prompt and
                                    // are skipped. The match is exact and case-sensitive against
                                    // the trimmed text.
                                    if ( o.isNull("custom_prompt")) continue;
                                    String custom_prompt1 = o.getString("custom_prompt");
                                    if ( custom_prompt1.equals(prompt)) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, Colors.dialog_theme[Colors.currentTheme]);
                                        builder.setMessage(activity.getString(R.string.text_1120) + " " + activity.getString(R.string.text_1121));
                                        builder.setPositiveButton(activity.getString(R.string.button_OK), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                etSummarize.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showKeyboard(etSummarize);
                                                    }
                                                });
                                                dialog.cancel();
                                            }
                                        });
                                        builder.show();
                                        // Returning false leaves the action unconsumed after
                                        // showing the duplicate alert.
                                        return false;
                                    }
                                } // for
                                // Id 0 tells addSummary to send the edited text as the custom
                                // prompt.
                                addSummary(0); // 0 - custom prompt
                                return true;
                            } catch (JSONException e) {
                            }
                        }
                    }
                }
                return false;
            }
        });
        // Focuses the field at startup so the delayed showKeyboard call targets it.
        etSummarize.requestFocus();
        etSummarize.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Restores focusability on touch, because hideKeyboard sets the field
                // non-focusable.
                etSummarize.setFocusableInTouchMode(true);
                etSummarize.requestFocus();
                return false;
            }
        });

        llLine = (LinearLayout) dialogSummarize.findViewById(R.id.ll_separator);
        llLine.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

        try {
            // Full-screen, transparent, title-less dialog shown while a request runs. If
            // construction throws, progress may stay null; both show and dismiss in addSummary are
            // wrapped in try for that reason.
            progress = new Dialog(activity, android.R.style.Theme_Black);
            LayoutInflater li = LayoutInflater.from(activity);
            View inflatedLayout = li.inflate(R.layout.remove_border, null);
            progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progress.getWindow().setBackgroundDrawableResource(R.color.transparent);
            progress.setContentView(inflatedLayout);
        } catch (Exception e) {

        }

        // Shared handler for every prompt row. Each row's tag is its index in
        // intelligence_prompts, set when the rows are built below.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( v.getTag() == null ) return;
                // Only Integer tags are accepted; any other tag type is ignored.
                if ( v.getTag().getClass() != Integer.class) return;
                if ( art.summaries ==  null) return;
                try {
                    int prompt_num = (Integer)v.getTag();
                    // The tag indexes the same array the rows were built from, so that array must
                    // be unchanged between building and clicking.
                    JSONObject jprompt = InoReaderApp.dataManager.userInfo.intelligence_prompts.getJSONObject(prompt_num);
                    int prompt_id = -1;
                    if ( !jprompt.isNull("id")){
                        prompt_id = jprompt.getInt("id");
                    }
                    // A prompt with no id, or an id below 1, is ignored; 0 is reserved for the
                    // custom prompt in addSummary.
                    if ( prompt_id < 1) return;

                    for(int i = 0; i < art.summaries.length(); i++ ) {
                        JSONObject o = art.summaries.getJSONObject(i);
                        int article_prompt_id = -1;
                        int b_mob = 0;
                        if (! o.isNull("prompt_id")) {
                            article_prompt_id = o.getInt("prompt_id");
                        }
                        if ( ! o.isNull("is_mobilized")) {
                            b_mob = o.getInt("is_mobilized");
                        }
                        // A duplicate needs both the same prompt id and an is_mobilized value
                        // equal to art.readability, and a missing is_mobilized counts as 0. For
                        // prompt 3 with an entry marked 1: readability 1 shows the alert,
                        // readability 0 lets a new request through.
                        if ( (prompt_id == article_prompt_id) && ( art.readability == b_mob)){
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity, Colors.dialog_theme[Colors.currentTheme]);
                            builder.setMessage(activity.getString(R.string.text_1120) + " " + activity.getString(R.string.text_1121));
                            builder.setPositiveButton(activity.getString(R.string.button_OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });
                            builder.show();
                            return;
                        }
                    } // for i
                    // No match was found for this prompt and mode, so a request is sent with the
                    // prompt's id.
                    addSummary(prompt_id);
                } catch (JSONException e) {

                }

            }
        };

        LinearLayout promptsLayout = (LinearLayout) dialogSummarize.findViewById(R.id.ll_prompts);
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        if ( InoReaderApp.dataManager.userInfo.intelligence_prompts != null ) {
            try {
                // Builds one clickable row per predefined prompt. A JSON error stops the loop and
                // keeps the rows already added.
                for(int i = 0; i < InoReaderApp.dataManager.userInfo.intelligence_prompts.length(); i++ ) {
                    JSONObject o = InoReaderApp.dataManager.userInfo.intelligence_prompts.getJSONObject(i);
                    String icon_ico = o.getString("icon");
                    // Keeps the icon text from index 5 on, so the value must be at least five
                    // characters long. A shorter one throws StringIndexOutOfBoundsException, which
                    // the JSONException catch does not handle.
                    icon_ico = icon_ico.substring(5); // drop the icon prefix
                    // Fallback icon for any name not matched below.
                    int icon_id = R.drawable.custom_summary;
                    if ( icon_ico.equals("sentence-summary")) {
                        icon_id = R.drawable.sentence_summary;
                    } else if ( icon_ico.equals("general-summary")) {
                        icon_id = R.drawable.general_summary;
                    } else if ( icon_ico.equals("bullets-summary")) {
                        icon_id = R.drawable.bullets_summary;
                    } else if ( icon_ico.equals("objective-summary")) {
                        icon_id = R.drawable.objective_summary;
                    } else if ( icon_ico.equals("simple-summary")) {
                        icon_id = R.drawable.simple_summary;
                    }

                    String prompt = o.getString("name");
                    LinearLayout llayout = (LinearLayout) layoutInflater.inflate(R.layout.item_prompt, null);
                    ((ImageView) llayout.findViewById(R.id.img_prompt)).setImageResource(icon_id);
                    ((ImageView) llayout.findViewById(R.id.img_prompt)).setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    ((TextView)llayout.findViewById(R.id.tv_prompt)).setText(prompt);
                    ((TextView)llayout.findViewById(R.id.tv_prompt)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    // The row index becomes the tag that the click handler uses to look the prompt
                    // up again.
                    llayout.setTag(i);
                    llayout.setOnClickListener(onClickListener);
                    promptsLayout.addView(llayout);
                }
            } catch (JSONException e) {

            }
        }

        // Sets an initial height cap before the first global layout callback fires.
        setOrientation();
    }

    /**
     * prompt_id is 0 for a custom prompt or a predefined prompt's id. The one-element arrays let
     * the worker thread store the response body and status for the Runnable posted back to the
     * main thread.
     */
    void addSummary(Integer prompt_id) {
        final String[] result = {null};
        // Stays -1 if the request throws before a status is stored, which leads to the generic
        // error below.
        final int[] retStatus = {-1};
        try{
            progress.show();
        } catch (Exception e) {

        }
        new Thread(new Runnable() {
            public void run() {

                try {
                    List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                    pairs.add(new NameValuePair("article_id", art.id.toString()));
                    pairs.add(new NameValuePair("prompt_id", prompt_id.toString()));
                    // The typed text is sent only for id 0; predefined prompts send an empty
                    // custom_prompt. The text is read from the EditText on the worker thread.
                    pairs.add(new NameValuePair("custom_prompt", prompt_id == 0 ? etSummarize.getText().toString().trim() : ""));
                    // Any nonzero readability is sent as "1".
                    pairs.add(new NameValuePair("is_mobilized", art.readability != 0 ? "1" : "0"));
                    pairs.add(new NameValuePair("article_content", art.content));

                    String hash = InoReaderApp.server_address +  ( "summary/add?ino=reader");
                    NetRequests netRequests = new NetRequests();

                    // result[0] gets the response body; the status code is read from retStatus[0]
                    // afterwards.
                    result[0] = netRequests.sendUrlRetStatus(InoReaderApp.dataManager.userKey, hash, pairs, retStatus);

                } catch (Exception e) {

                }
                // Every UI change after the request happens on the main thread through this posted
                // Runnable.
                InoReaderApp.mainHandler.post(new Runnable() {
                    public void run() {
                        try{
                            progress.dismiss();
                        } catch (Exception e) {

                        }
                        String error = null;

                        // On 429, the listener is called and the dialog dismissed. Without a
                        // listener, nothing is shown and the dialog stays open.
                        if (retStatus[0] == 429) {
                            error = null;
                            if ( onSummarizeListener != null ) {
                                onSummarizeListener.onOverSummarize();
                                dialogSummarize.dismiss();
                            }
                        } else if ( result[0] != null && result[0].startsWith("Error=duplicate")) {
                            // A body starting with "Error=duplicate" gets the same duplicate alert
                            // as the local checks, and the dialog stays open.
                            error = null;
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity, Colors.dialog_theme[Colors.currentTheme]);
                            builder.setMessage(activity.getString(R.string.text_1120) + " " + activity.getString(R.string.text_1121));
                            builder.setPositiveButton(activity.getString(R.string.button_OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });
                            builder.show();
                        } else {
                            // This default message stays unless a 200 response is parsed below.
                            error = "Cannot add summary";
                            if ((retStatus[0] == 200) && (result[0] != null)) {
                                if ( result[0].startsWith("Error=")) {
                                    // The server message follows the six-character "Error="
                                    // prefix, so "Error=Quota" shows "Quota".
                                    error = result[0].substring(6);
                                } else {
                                    try {
                                        String res0 = result[0];
                                        // The response body may have text around the JSON object.
                                        // It is cut from the first '{' to the last '}'. If either
                                        // brace is missing, the whole body is parsed and fails
                                        // as JSON.
                                        int start = res0.indexOf("{");
                                        int end = res0.lastIndexOf("}");
                                        // For "ok {"a":1}", start is 3 and end is 9, so
                                        // substring(3, 10) yields {"a":1}.
                                        String res = (start >= 0 && end > start) ? res0.substring(start, end+1) : res0;
                                        JSONObject jobj = new JSONObject(res);
                                        // A missing or null summaries field leaves an empty array,
                                        // so later duplicate checks find nothing.
                                        if ( ! jobj.isNull("summaries")) {
                                            art.summaries = jobj.getJSONArray("summaries");
                                        } else {
                                            art.summaries = new JSONArray();
                                        }
                                        // Asks other screens to reload article views so they show
                                        // the updated summaries on the shared article object.
                                        LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent("com.obroto.inoreader.PAGER_REFRESH_ARTICLES"));
                                        dialogSummarize.dismiss();
                                        error = null;
                                    } catch (JSONException e) {

                                    }
                                }
                            }
                        }

                        // Every failure path that left error set ends in one alert with that
                        // message.
                        if ( error != null ) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity, Colors.dialog_theme[Colors.currentTheme]);
                            builder.setMessage(error);
                            builder.setPositiveButton(activity.getString(R.string.button_OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });
                            builder.show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Hides the keyboard for whatever view has focus in the dialog, then makes the field
     * non-focusable. The touch listener in show() restores focusability.
     */
    void hideKeyboard(){
        Log.i("INOREADER", "hideKeyboard===" );
        try {
            InputMethodManager inputMgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View v = dialogSummarize.getCurrentFocus();
            if ( v != null ) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            etSummarize.setFocusable(false);
        } catch (Exception e) {
            Log.e("INOREADER", "hideKeyboard exception: " + e.toString() );
        }

    }

    /**
     * Despite its name, caps the container height to the dialog window's visible frame in dp, up
     * to 320. If PxToDp turns the visible height into 400 dp, the cap is 320; if the keyboard
     * shrinks it to 240 dp, the cap is 240.
     */
    public void setOrientation() {
        final View rootView = dialogSummarize.getWindow().getDecorView();
        final Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        // The root height minus the bottom of the visible frame is taken as the keyboard height.
        // Above 15% of the root height the keyboard counts as shown; this only affects logging.
        final int heightDiff = rootView.getRootView().getHeight() - r.bottom;
        if (heightDiff > rootView.getRootView().getHeight() * .15) {
            Log.d("ZZZ", "Keyboard height: " + heightDiff);
        } else {
            Log.d("ZZZ", "Keyboard is hidden");
        }
        // The visible height in px is the frame's bottom minus its top, which excludes the area
        // covered by the keyboard.
        int d_height = r.bottom - r.top;
        int h_0 =  UIutils.PxToDp(d_height) ;
        Log.d("ZZZ", "Dialog h = " + h_0);
        int h = Math.min(h_0, 320);

        llContainer.setMaxHeightDp(h);

        return;
    }
   /**
    * toggleSoftInputFromWindow flips the keyboard state, so calling this while the keyboard is
    * already showing can hide it. Every call here comes after the dialog opens or an alert closes.
    */
   void showKeyboard(View view){
        Log.i("INOREADER", "showKeyboard===" );
       try {
           view.setEnabled(true);
           InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
           imm.toggleSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0 );
       } catch (Exception e) {
           Log.e("INOREADER", "showKeyboard exception: " + e.toString() );
       }
    }
}
