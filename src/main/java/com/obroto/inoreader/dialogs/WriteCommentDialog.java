/*
 * Builds and runs a bottom-anchored dialog for writing a comment on the current article, a reply
 * to an existing comment, or a broadcast with a note. show() inflates the dialog, wires the text
 * box, send button and scope row, and builds the privacy list in the shared privacyItems. The
 * user's last saved choice is restored into that list and commentPrivacy before the list is drawn.
 * On send, sendBroadcast() or sendComment() reads the checked rows into name/value pairs for
 * MessageToServer. The keyboard and a privacy overlay of matching height take turns below the text
 * box, sized by a height measured from layout changes.
 */
package com.obroto.inoreader.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.httpreq.MessageToServer;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoTeam;
import com.obroto.inoreader.inotypes.PrivacyItem;
import com.obroto.inoreader.utils.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WriteCommentDialog {

    Activity activity;
    Dialog dialogComment;
    EditText etComment;
    ImageView ivSend, ivScope, ivArrow;
    LinearLayout parentLayout;
    LinearLayout keyboardOverlay;
    RelativeLayout rlScope;
    int idx;
    int commentId;
    boolean isBroadcast = false;
    TextView tvScope;
    List<String> commentBroadcastTeams;

    boolean keyboardWasShown = false;

    /**
     * -1 means no layout pass has been seen yet; the first pass records the dialog's on-screen Y
     * here.
     */
    int firstY = -1;
    /**
     * Stays -1 until a later layout pass shows the dialog at a Y that differs from firstY, and is
     * then set once and kept.
     */
    int keyboardHeight = -1;

    /**
     * Row 0 is a bold header, rows 1 and 2 are Public and Private, and for broadcasts row 3 is a
     * Teams header followed by one row per team. Rows with type 1 can be picked, and team rows
     * carry the team id in addInfo.
     */
    ArrayList<PrivacyItem> privacyItems = new ArrayList<>();
    /**
     * Privacy code: 0 public, 1 private (shown as "My connections"), 2 a set of teams.
     */
    int commentPrivacy = 0;

    /**
     * Must be called on the UI thread before any other method, because it assigns every view field
     * that the other methods use.
     */
    public void show(final Activity activity, int Idx, int commentId, boolean isBroadcast, int commentPrivacy, List<String> commentBroadcastTeams)
    {
        this.activity = activity;
        idx = Idx;
        this.commentId = commentId; // Is set only when reply, other way 0
        this.isBroadcast = isBroadcast;
        this.commentPrivacy = commentPrivacy;
        this.commentBroadcastTeams = commentBroadcastTeams;

        dialogComment = new Dialog(this.activity, R.style.full_screen_dialog);
        dialogComment.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        dialogComment.getWindow().setDimAmount(0.3f);
        dialogComment.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogComment.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        dialogComment.setContentView(R.layout.write_comment_dialog);
        dialogComment.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                // The 50 ms delay lets the window finish showing before the keyboard is requested.
                etComment.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showKeyboard(etComment);
                    }
                }, 50);
            }
        });
        dialogComment.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                // Keeps the keyboard from coming back on the underlying activity once the dialog
                // is cancelled.
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });
        dialogComment.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
            }
        });
        dialogComment.show();

        parentLayout = dialogComment.findViewById(R.id.ll_comments_wrapper);
        parentLayout.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        // Measures the keyboard height from how far the layout moves after the first layout pass
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                parentLayout.getWindowVisibleDisplayFrame(r);

                int[] loc = new int[2];
                parentLayout.getLocationOnScreen(loc);

                Log.i("ZZZ", "Params = [" + r.top + "][" + r.bottom + "][" + loc[0] + "][" + loc[1] + "]");
                // Layout passes run after show(), so by now etComment has been assigned further
                // down in this method.
                if(firstY == -1)
                {
                    etComment.postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                        }
                    }, 150);

                    firstY = loc[1];
                    Log.i("ZZZ", "firstY = " + firstY);
                }
                else
                {
                    // Example: with firstY 1200, if the keyboard pushes the dialog up to Y 500,
                    // keyboardHeight becomes 700. Later passes leave it alone because it is
                    // already at least 1.
                    if((loc[1] != firstY) && (keyboardHeight < 1))
                    {
                        keyboardHeight = Math.abs(loc[1] - firstY);
                        Log.i("ZZZ", "keyboardHeight = " + keyboardHeight);
                    }
                }
            }
        });

        etComment = (EditText)dialogComment.findViewById(R.id.txt_to_send);
        etComment.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        etComment.setHintTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        etComment.setHint(activity.getResources().getString(R.string.social_comment_placeholder));
        etComment.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        etComment.requestFocus();
        etComment.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e)
            {
                // hideKeyboard() clears focusability, so it is turned back on here before
                // focusing.
                etComment.setFocusableInTouchMode(true);
                etComment.requestFocus();

                // A non-zero overlay height means the privacy list is showing. Collapsing it to 0
                // gives the space back to the keyboard.
                if(keyboardOverlay.getHeight() > 0)
                {
                    LinearLayout.LayoutParams overlayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                    keyboardOverlay.setLayoutParams(overlayParams);

                    showKeyboard(etComment);
                }
                // Returning false lets the EditText still handle the touch itself, for example to
                // place the cursor.
                return false;
            }
        });

        ivSend = (ImageView)dialogComment.findViewById(R.id.comment_send_ico);
        ivSend.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                // A broadcast may be sent with an empty note, but a comment needs at least one
                // character.
                if(isBroadcast || (etComment.getText().toString().length() > 0))
                {
                    if(isBroadcast)sendBroadcast();
                    else sendComment();

                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    dialogComment.dismiss();
                }
            }
        });

        ivScope = (ImageView) dialogComment.findViewById(R.id.scope_ico);
        ivScope.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        tvScope = (TextView) dialogComment.findViewById(R.id.scope_text);
        tvScope.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        setScopeText();

        ivArrow = (ImageView) dialogComment.findViewById(R.id.arrow_ico);
        ivArrow.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        keyboardOverlay = dialogComment.findViewById(R.id.keyboard_overlay);
        keyboardOverlay.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        rlScope = (RelativeLayout) dialogComment.findViewById(R.id.rl_scope);
        // The scope row is only offered for new comments, and not when the current stream is a
        // team stream (unless this is a broadcast). INVISIBLE rather than GONE keeps the row's
        // space in the layout.
        if(commentId == 0)
        {
            if(isBroadcast || !InoReaderApp.dataManager.item_id.startsWith("user/-/team/"))
                rlScope.setVisibility(View.VISIBLE);
            else
                rlScope.setVisibility(View.INVISIBLE);
        }
        else rlScope.setVisibility(View.INVISIBLE);

        rlScope.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Swap the keyboard for an overlay of the same height showing the privacy list
                if(keyboardOverlay.getHeight() == 0)
                {
                    // The overlay gets its height only after 250 ms, so the keyboard has time to
                    // slide away first. If the height was never measured, keyboardHeight is still
                    // -1, which LayoutParams reads as MATCH_PARENT.
                    hideKeyboard();

                    parentLayout.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            LinearLayout.LayoutParams overlayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight);
                            keyboardOverlay.setLayoutParams(overlayParams);
                        }
                    }, 250);
                }
                else
                {
                    LinearLayout.LayoutParams overlayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                    keyboardOverlay.setLayoutParams(overlayParams);

                    showKeyboard(etComment);
                }
            }
        });

        // Rows 1 and 2 must stay at these positions, because the click handler, the restore code
        // and both send methods address them by index.
        privacyItems.add(new PrivacyItem(activity.getResources().getString(R.string.social_in_my_channel_label), 0, false, null));
        privacyItems.add(new PrivacyItem(activity.getResources().getString(R.string.social_public_label), 1, true, null));
        privacyItems.add(new PrivacyItem(activity.getResources().getString(R.string.social_private_label), 1, false, null));

        if(isBroadcast && (InoReaderApp.dataManager.userInfo.teams.size() > 0))
        {
            privacyItems.add(new PrivacyItem(activity.getResources().getString(R.string.social_teams_label), 0, false, null));

            for (InoTeam inoTeam : InoReaderApp.dataManager.userInfo.teams) {
                privacyItems.add(new PrivacyItem(inoTeam.name, 1, false, inoTeam.id));
            }
        }

        // This overwrites commentPrivacy and the checked flags with the saved choice when one
        // exists, so it must run after all rows are added.
        getLastPrivacyChecked();

        ListView listPrivacy = (ListView) dialogComment.findViewById(R.id.list_privacy);
        BaseAdapter adapter_privacy = new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return privacyItems.size();
            }

            @Override
            public Object getItem(int position)
            {
                return null;
            }

            @Override
            public long getItemId(int position)
            {
                return 0;
            }

            @Override
            public View getView(int position, View view, ViewGroup viewGroup)
            {
                LinearLayout mView;

                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // A recycled row view is reused as is, so every property that varies per row is
                // set again below.
                if(view != null) mView = (LinearLayout) view;
                else mView = (LinearLayout) inflater.inflate(R.layout.item_list_privacy, null, false);

                PrivacyItem pi = privacyItems.get(position);

                LinearLayout ll_item_line = mView.findViewById(R.id.ll_item_line);
                ll_item_line.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

                TextView txtPrivacy = (TextView) mView.findViewById(R.id.txt_privacy);
                txtPrivacy.setText(pi.title);
                txtPrivacy.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                // Type 0 rows are section headers: bold, with no check mark, no left padding and
                // the plain background.
                txtPrivacy.setTypeface(null, pi.type == 1 ? Typeface.NORMAL : Typeface.BOLD);

                ImageView checkIcon = (ImageView) mView.findViewById(R.id.check_icon);
                checkIcon.setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                checkIcon.setImageResource(R.drawable.ud_checkbox_checked);
                checkIcon.setVisibility((pi.type == 1) && pi.checked ? View.VISIBLE : View.INVISIBLE);

                LinearLayout ll_left_padding = mView.findViewById(R.id.ll_left_padding);
                ll_left_padding.setVisibility(pi.type == 1 ? View.VISIBLE:View.GONE);

                mView.setBackgroundColor((pi.type == 1) ? Colors.SUBSECTION_TITLE_BACKGROUND_COLOR[Colors.currentTheme] : Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

                return mView;
            }
        };
        listPrivacy.setAdapter(adapter_privacy);

        listPrivacy.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                PrivacyItem pi = privacyItems.get(pos);
                // Header rows are ignored. Position 1 or 2 picks a single exclusive option, and
                // any other selectable position is a team row.
                if(pi.type == 1)
                {
                    switch (pos)
                    {
                        case 1: // Public
                        {
                            WriteCommentDialog.this.commentPrivacy = 0;
                            for (PrivacyItem pp: privacyItems) pp.checked = false;
                            pi.checked = true;
                            break;
                        }
                        case 2: // Private
                        {
                            WriteCommentDialog.this.commentPrivacy = 1;
                            for (PrivacyItem pp: privacyItems) pp.checked = false;
                            pi.checked = true;
                            break;
                        }
                        default: // Team selection
                        {
                            // Team rows toggle independently and clear Public and Private.
                            // Example: if one team is checked and the user taps it, it unchecks,
                            // the count drops to 0, and it is checked again.
                            WriteCommentDialog.this.commentPrivacy = 2;

                            privacyItems.get(1).checked = false;
                            privacyItems.get(2).checked = false;

                            pi.checked = !pi.checked;

                            int checkedCount = 0;
                            for (PrivacyItem pp: privacyItems) checkedCount += pp.checked ? 1:0;
                            if(checkedCount == 0)pi.checked = true; // Keep at least one team checked
                            break;
                        }
                    }

                    // Redraws the check marks, updates the scope label, and saves the choice so
                    // the next dialog opens with it.
                    adapter_privacy.notifyDataSetChanged();
                    setScopeText();
                    setLastPrivacyChecked();
                }
            }
        });

    }

    /**
     * Labels the scope row from commentPrivacy. Any code other than 1 or 2 shows as Public.
     */
    void setScopeText()
    {
        switch (commentPrivacy)
        {
            case 1: // Private
            {
                tvScope.setText("My connections");
                break;
            }
            case 2: // Team selection
            {
                tvScope.setText("Teams");
                break;
            }
            default: // Public
            {
                tvScope.setText("Public");
                break;
            }
        }
    }

    /**
     * Reads a set holding the privacy code plus the titles of the checked rows. Since a Set has no
     * order, each element is tried until one parses as the code. If none parses, the value passed
     * into show() is kept.
     */
    void getLastPrivacyChecked()
    {
        SharedPreferences settings = InoReaderApp.context.getSharedPreferences("com.obroto.inoreader", 0);
        Set<String> lastPrivacyChecked = settings.getStringSet("LastPrivacyChecked_" + InoReaderApp.dataManager.userInfo.userId, null);
        if((lastPrivacyChecked != null) && (lastPrivacyChecked.size()>0))
        {

            Log.i("INOREADER", "getLastPrivacyChecked: " + lastPrivacyChecked.toString());
            for (String s : lastPrivacyChecked)
            {
                try
                {
                    commentPrivacy = Integer.parseInt(s);
                    break;
                }
                catch (NumberFormatException f)
                {
                }
            }

            // Applies the restored code to the rows. Because rows 1 and 2 sit at fixed positions,
            // codes 0 and 1 need no title lookup.
            switch (commentPrivacy)
            {
                case 1: // Private
                {
                    for (PrivacyItem pp: privacyItems) pp.checked = false;

                    privacyItems.get(2).checked = true;
                    break;
                }
                // Team rows are matched by title against the saved set. Example: if the saved set
                // is {"2", "Design"}, only the row titled Design is checked.
                case 2: // Team selection
                {
                    privacyItems.get(1).checked = false;
                    privacyItems.get(2).checked = false;

                    int checkedCount = 0;
                    for (PrivacyItem pp: privacyItems)
                    {
                        int found = 0;
                        for (String p : lastPrivacyChecked)
                        {
                            if(p.equals(pp.title))
                            {
                                found++;
                            }
                        }

                        pp.checked = found > 0;
                        checkedCount += pp.checked ? 1:0;
                    }

                    // If no title matches, for example when this is not a broadcast and there are
                    // no team rows, the state falls back to Public.
                    if(checkedCount == 0)
                    {
                        commentPrivacy = 0;
                        for (PrivacyItem pp: privacyItems) pp.checked = false;
                        privacyItems.get(1).checked = true;
                    }

                    break;
                }
                default: // Public
                {
                    for (PrivacyItem pp: privacyItems) pp.checked = false;
                    privacyItems.get(1).checked = true;
                    break;
                }
            }

        }
        // Runs even when nothing was saved, so the label reflects the commentPrivacy passed into
        // show().
        setScopeText();
    }

    /**
     * Saves the code as a string together with the titles of the checked selectable rows. The key
     * is per user, so different accounts keep separate choices.
     */
    void setLastPrivacyChecked()
    {
        Set<String> pp = new HashSet<>();
        pp.add("" + commentPrivacy);
        for(PrivacyItem ppii:privacyItems) if(ppii.type == 1 && ppii.checked)pp.add(ppii.title);

        SharedPreferences settings = InoReaderApp.context.getSharedPreferences("com.obroto.inoreader", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet("LastPrivacyChecked_" + InoReaderApp.dataManager.userInfo.userId, pp);
        editor.apply();
        Log.i("INOREADER", "LastPrivacyChecked_" + InoReaderApp.dataManager.userInfo.userId);
    }

    /**
     * Marks the current article as broadcast locally, then sends the broadcast state, article id
     * and note text.
     */
    void sendBroadcast()
    {
        InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_broadcasted = 1;

        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new NameValuePair("a", "user/-/state/com.google/broadcast"));
        nvp.add(new NameValuePair("i", Long.toString(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).id)));
        nvp.add(new NameValuePair("bn", etComment.getText().toString()));

        // The privacy code is taken again from the checked flags rather than from commentPrivacy.
        if(privacyItems.get(1).checked){commentPrivacy=0;} // Public
        else if(privacyItems.get(2).checked){commentPrivacy=1;} // Private
        else
        {
            commentPrivacy=2; // Teams selection
            String broadcastTeams="";

            // Team rows start at index 3, after the Teams header. Rows without a team id are
            // skipped.
            for(int n=3; n<privacyItems.size(); n++)
            {
                if(privacyItems.get(n).checked && (privacyItems.get(n).addInfo != null))
                    broadcastTeams += privacyItems.get(n).addInfo + ",";
            }
            // When teams were picked but none has an id, broadcast_teams is left out, while
            // privacy is still sent as 2.
            if(broadcastTeams.length() > 0)
            {
                //Remove last ','
                broadcastTeams = broadcastTeams.substring(0, broadcastTeams.length() - 1);
                nvp.add(new NameValuePair("broadcast_teams", broadcastTeams));
            }
        }

        nvp.add(new NameValuePair("privacy", "" + commentPrivacy)); // 0 = Public, 1 = Private, 2 = Teams selection

        MessageToServer.sendBroadcastCommentToServer(nvp);
    }

    /**
     * replyTo is 0 for a new comment, otherwise the id of the comment being answered.
     */
    void sendComment()
    {
        String commentText = etComment.getText().toString();
        long id = InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).id;

        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new NameValuePair("i", "" + id));
        nvp.add(new NameValuePair("comment", commentText));
        nvp.add(new NameValuePair("replyTo", Integer.toString(commentId)));

        // New comments, and replies whose privacy code is not 2, get privacy from the context. A
        // team reply instead reuses the teams passed into show(). Note that commentPrivacy here is
        // the value left by getLastPrivacyChecked, which replaces the show() argument whenever a
        // saved choice exists.
        if((commentId == 0) || (commentPrivacy != 2))
        {
            // In a team stream the team comes from the stream id itself. substring(12) drops the
            // 12-character "user/-/team/" prefix, so "user/-/team/abc" gives "abc".
            if(InoReaderApp.dataManager.item_id.startsWith("user/-/team/"))
            {
                commentPrivacy=2; // Teams selection
                nvp.add(new NameValuePair("broadcast_teams", InoReaderApp.dataManager.item_id.substring(12)));
            }
            else
            {
                if(privacyItems.get(1).checked){commentPrivacy=0;} // Public
                else if(privacyItems.get(2).checked){commentPrivacy=1;} // Private
                else
                {
                    commentPrivacy=2; // Teams selection
                    String broadcastTeams="";

                    for(int n=3; n<privacyItems.size(); n++)
                    {
                        if(privacyItems.get(n).checked && (privacyItems.get(n).addInfo != null))
                            broadcastTeams += privacyItems.get(n).addInfo + ",";
                    }
                    if(broadcastTeams.length() > 0)
                    {
                        //Remove last ','
                        broadcastTeams = broadcastTeams.substring(0, broadcastTeams.length() - 1);
                        nvp.add(new NameValuePair("broadcast_teams", broadcastTeams));
                    }
                }
            }
            nvp.add(new NameValuePair("privacy", "" + commentPrivacy)); // 0 = Public, 1 = Private, 2 = Teams selection
        }
        else
        {
            // The team ids are joined with commas, for example ["a", "b"] gives "a,b". No privacy
            // pair is sent in this branch.
            if(commentBroadcastTeams != null)
            {
                String broadcastTeams="";

                for(String teamId:commentBroadcastTeams)
                    broadcastTeams += teamId + ",";

                if(broadcastTeams.length() > 0)
                {
                    //Remove last ','
                    broadcastTeams = broadcastTeams.substring(0, broadcastTeams.length() - 1);
                    nvp.add(new NameValuePair("broadcast_teams", broadcastTeams));
                }
            }
        }

        MessageToServer.SendComment(nvp);
    }

    /**
     * Hides the keyboard for whatever view holds focus in the dialog, then makes etComment
     * non-focusable so it does not pull the keyboard back up. Failures are only logged.
     */
    void hideKeyboard()
    {
        Log.i("INOREADER", "hideKeyboard===");
        try
        {
            InputMethodManager inputMgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = dialogComment.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            etComment.setFocusable(false);
        }
        catch(Exception e)
        {
            Log.e("INOREADER", "hideKeyboard exception: " + e.toString());
        }
    }

    /**
     * toggleSoftInputFromWindow toggles the soft input for the window with SHOW_FORCED. Callers
     * use it after the overlay is collapsed or when the dialog first shows. Failures are only
     * logged.
     */
    void showKeyboard(View v)
    {
        Log.i("INOREADER", "showKeyboard===");
        try
        {
            v.setEnabled(true);
            InputMethodManager inputMgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMgr.toggleSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        }
        catch(Exception e)
        {
            Log.e("INOREADER", "showKeyboard exception: " + e.toString());
        }
    }

}
