/*
 * Builds the rows of a rule's action list: one row per InoRuleAction in the shared vector, then a
 * last row with the add-action button. Each action row shows the action type, then whatever the
 * first matching activity predicate calls for: a choice button with a text field, a choice button
 * alone, a text field alone, or a connect button. Taps go through activity.contentButtonTap, which
 * tells controls apart by their tags, and finished edits go through activity.editTextEndEditing. A
 * non-empty action.inputError is shown as a tooltip tracked per action in errorTooltips, and
 * dismissing the current tooltip clears that error. A right swipe removes the row's action from
 * the vector after a short delay and refreshes the list.
 */
package com.obroto.inoreader.rules;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.inotypes.InoRuleAction;
import com.obroto.inoreader.inotypes.InoTeam;
import com.obroto.inoreader.swipelist.SimpleSwipeListener;
import com.obroto.inoreader.swipelist.SwipeLayout;
import com.obroto.inoreader.tooltips.SimpleTooltip;
import com.obroto.inoreader.utils.MiscUtils;
import com.obroto.inoreader.utils.UIutils;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionsAdapter extends BaseAdapter {

    private RuleEditActivity activity;
    private LayoutInflater inflater;
    /**
     * The caller's own vector, not a copy. Rows read from it by position, and swipe removals
     * change it directly, so the activity sees them.
     */
    private Vector<InoRuleAction> data;

    // The error tooltip currently shown for each action, so a rebuilt row replaces it.
    private IdentityHashMap<InoRuleAction, SimpleTooltip> errorTooltips = new IdentityHashMap<InoRuleAction, SimpleTooltip>();


    public ActionsAdapter(RuleEditActivity activity, Vector<InoRuleAction> data) {
        inflater = null;
        this.activity = activity;
        this.data = data;
        // Rows are inflated with the activity's inflater, which replaces the null set above.
        inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * There is one row more than there are actions, for the add button. For example, 3 actions
     * give 4 rows: positions 0 to 2 are actions and 3 is the button. An empty vector gives a
     * single row holding only the button.
     */
    @Override
    public int getCount() {
        return data.size()+1;
    }

    /**
     * Returns the boxed position, not the InoRuleAction, so callers that need the action must
     * index data themselves.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    /**
     * The id is the position itself, so ids shift whenever an earlier action is removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    // create a new View for each item referenced by the Adapter
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused. Every path below, the catch included, inflates a new layout
        // into vi.
        View vi = convertView;


        // Any exception while building a row is caught here, and the row becomes the empty layout
        // instead of breaking the list.
        try {

            // Positions below data.size() are action rows. Position data.size() is the trailing
            // add-action button.
            if (position < data.size()) {

                final InoRuleAction action = data.get(position);

                vi = inflater.inflate(R.layout.item_list_action, null);

                // main wrapper
                vi.findViewById(R.id.action_content).setTag(position);
                vi.findViewById(R.id.action_content).setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);


                // action type
                Colors.setColorSelector(vi.findViewById(R.id.ll_action_type), Colors.SELECTOR_COLOR[Colors.currentTheme],Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                // contentButtonTap is shared by every row and by the add button, so it tells the
                // tapped control apart by this tag constant.
                vi.findViewById(R.id.ll_action_type).setTag(Constants.TAG_BUT_ACTION_TYPE);
                vi.findViewById(R.id.ll_action_type).setOnClickListener(activity.contentButtonTap);

                ((TextView) vi.findViewById(R.id.tv_action_type)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                ((TextView) vi.findViewById(R.id.tv_action_type)).setText(InoReaderApp.dataManager.dictActionType.get(action.type));
                ((ImageView) vi.findViewById(R.id.icon_action_type)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

                vi.findViewById(R.id.ll_line_action_type).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

                // group params
                vi.findViewById(R.id.ll_line_action_type).setVisibility(View.GONE);
                // All optional parts start hidden. Only the first activity predicate that matches
                // below shows the parts it needs, and an action that matches none shows just its
                // type. If an action satisfies both the choice-and-value and the choice test, the
                // combined branch wins.
                vi.findViewById(R.id.ll_action_button).setVisibility(View.GONE);
                vi.findViewById(R.id.ll_line_action_button).setVisibility(View.GONE);
                vi.findViewById(R.id.ll_action_text).setVisibility(View.GONE);
                vi.findViewById(R.id.ll_line_action_button).setVisibility(View.GONE);

                // action with choice and value?
                if (activity.isActionWithChoiceAndValue(action)) {
                    // txtParam starts as the raw params, so a type not handled below shows params
                    // unchanged on the button, with an empty field and no hint.
                    String txtPrefix = "";
                    String txtParam = action.params;
                    String txtValue = "";
                    vi.findViewById(R.id.ll_line_action_type).setVisibility(View.VISIBLE);
                    vi.findViewById(R.id.ll_action_button).setVisibility(View.VISIBLE);
                    vi.findViewById(R.id.ll_line_action_button).setVisibility(View.VISIBLE);
                    vi.findViewById(R.id.ll_action_text).setVisibility(View.VISIBLE);
                    vi.findViewById(R.id.ll_line_action_button).setVisibility(View.VISIBLE);

                    if (action.type.equals("assign_tag")) {


                        // action value button
                        String value = "";
                        // The button shows the part after the last slash. For example,
                        // "user/5/label/News" gives "News". Params without a slash leave value
                        // empty.
                        if (action.params.contains("/")) {
                            value = action.params.substring(action.params.lastIndexOf('/') + 1);
                        }
                        // Empty params show the add-tag prompt. Otherwise the slash-derived value
                        // is shown, which is empty when params has no slash.
                        txtParam = MiscUtils.isNullOrEmpty(action.params) ? activity.getString(R.string.text_add_tag) : value;

                        // action value text
                        txtValue = action.addParams;
                        // The text field holds addParams under the new-tag-name hint.
                        txtPrefix = activity.getString(R.string.text_new_tag_name);

                    } else if (action.type.equals("broadcast")) {

                        // Broadcast params are split on "|", with any whitespace around it
                        // dropped. For example, "2 | 7 | Read this" gives ["2","7","Read this"].
                        // Trailing empty parts are discarded by split, so "0|7|" yields only two
                        // items and this block is skipped. The button then shows the raw params,
                        // and the field stays empty with no hint.
                        List<String>items = Arrays.asList(action.params.split("\\s*\\|\\s*"));
                        if (items.size() >= 3) {
                            // action value button
                            if (items.get(0).equals("0")) {
                                // A first part of "0" or "1" picks a fixed label. Any other value
                                // looks up the team whose id equals the second part. With no
                                // matching team, txtParam keeps the raw params.
                                txtParam = activity.getString(R.string.social_public_label);
                            }
                            else if (items.get(0).equals("1")) {
                                txtParam = activity.getString(R.string.social_private_label);
                            }
                            else {
                                // search for team
                                for (InoTeam team : InoReaderApp.dataManager.userInfo.teams) {
                                    if (team.id.equals(items.get(1))) {
                                        txtParam = team.name;
                                        break;
                                    }
                                }
                            }

                            // Each time the row is built, addParams is set again from the third
                            // part of params, so the field shows the note stored in params.
                            action.addParams = items.get(2);

                            // action value text
                            txtValue = action.addParams;
                            txtPrefix = activity.getString(R.string.text_broadcast_note_optional);
                        }

                    } else {
                        // do nothing
                    }

                    // action value button
                    Colors.setColorSelector(vi.findViewById(R.id.ll_action_button), Colors.SELECTOR_COLOR[Colors.currentTheme],Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                    // TAG_BUT_ACTION_PARAMS tells contentButtonTap to open the choice for this
                    // action.
                    vi.findViewById(R.id.ll_action_button).setTag(Constants.TAG_BUT_ACTION_PARAMS);
                    vi.findViewById(R.id.ll_action_button).setOnClickListener(activity.contentButtonTap);
                    ((TextView)vi.findViewById(R.id.tv_action_button)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    ((TextView)vi.findViewById(R.id.tv_action_button)).setText(txtParam);
                    ((ImageView)vi.findViewById(R.id.icon_action_button)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    vi.findViewById(R.id.ll_line_action_button).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

                    // action value text
                    final EditText editText = ((EditText) vi.findViewById(R.id.et_action_text));
                    // editGD is kept in a final variable so the error tooltip's dismiss listener
                    // can put this plain background back.
                    final GradientDrawable editGD = new GradientDrawable();
                    editGD.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
                    editGD.setCornerRadius(UIutils.dp2px(3f));
                    editText.setBackground(editGD);
                    editText.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    editText.setText(txtValue);
                    editText.setHint(txtPrefix);
                    editText.setTag(Constants.TAG_EDIT_ACTION);
                    // Two tags are set. The unkeyed tag marks the control kind, and the
                    // R.id.btn_tag tag carries the row position for editTextEndEditing.
                    editText.setTag(R.id.btn_tag, position);
                    // Returning false leaves the IME action unconsumed, so the default handling
                    // still runs after editing ends.
                    editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                        {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                            {
                                // show errors
                                activity.editTextEndEditing(v);
                                return false;
                            }
                        });
                    // Losing focus also ends editing. Leaving the field by tapping elsewhere
                    // therefore reaches editTextEndEditing just as the IME action does.
                    editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (!hasFocus) {
                                activity.editTextEndEditing((TextView)v);
                            }
                        }
                    });


                    // An error swaps in a 1dp red outline with a 4dp radius, in place of the plain
                    // 3dp-radius background.
                    if (!MiscUtils.isNullOrEmpty(action.inputError)) {
                        GradientDrawable stroke = new GradientDrawable();
                        stroke.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
                        stroke.setCornerRadius(UIutils.dp2px(4f));
                        stroke.setStroke(UIutils.dp2px(1f),Colors.MAGIC_RED[Colors.currentTheme]);

                        editText.setBackground(stroke);

                        // A new tooltip is built on every bind. showErrorTooltip replaces and
                        // dismisses any tooltip still shown for the same action.
                        SimpleTooltip tooltip = new SimpleTooltip.Builder(activity)
                                .anchorView(editText)
                                .text(action.inputError)
                                .gravity(Gravity.TOP)
                                .backgroundColor(Colors.MAGIC_RED[Colors.currentTheme])
                                .arrowColor(Colors.MAGIC_RED[Colors.currentTheme])
                                .textColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme])
                                .paddingLeft(16f * activity.getResources().getDisplayMetrics().density)
                                .paddingRight(16f * activity.getResources().getDisplayMetrics().density)
                                .paddingTop(6f * activity.getResources().getDisplayMetrics().density)
                                .paddingBottom(6f * activity.getResources().getDisplayMetrics().density)
                                .arrowWidth(UIutils.dp2px(12f))
                                .arrowHeight(UIutils.dp2px(6f))
                                .dismissOnOutsideTouch(true)
                                .dismissOnInsideTouch(true)
                                .onDismissListener(new SimpleTooltip.OnDismissListener() {
                                    @Override
                                    public void onDismiss(SimpleTooltip tooltip) {
                                        // Only the tooltip currently registered for this action
                                        // may clear state. A tooltip dismissed because a rebuilt
                                        // row replaced it returns here, so the error the new
                                        // tooltip shows stays set.
                                        if (errorTooltips.get(action) != tooltip) return;
                                        errorTooltips.remove(action);
                                        // Clearing the message means the next rebuild of this row
                                        // shows no tooltip and no red outline.
                                        action.inputError = "";
                                        tooltip.getAnchorView().setBackground(editGD);
                                    }
                                })
                                .onClickListener(new SimpleTooltip.OnClickListener() {
                                    @Override
                                    public void onClick(SimpleTooltip tooltip) {
                                        // Tapping the tooltip moves the keyboard to the field it
                                        // points at.
                                        activity.showKeyboard(tooltip.getAnchorView());

                                    }
                                })
                                .build();
                        // The tooltip is registered and shown. Any earlier tooltip for this action
                        // is dismissed after it is replaced in the map.
                        showErrorTooltip(action, tooltip);

                    }

                    // action with choice?
                } else if (activity.isActionWithChoice(action)) {
                    // This branch shows only the choice button. Its separator is coloured below
                    // but stays hidden.
                    String txtParam = "";

                    vi.findViewById(R.id.ll_line_action_type).setVisibility(View.VISIBLE);
                    vi.findViewById(R.id.ll_action_button).setVisibility(View.VISIBLE);

                    // action value button
                    txtParam = action.params;
                    if (action.type.equals("assign_tag")) {
                        // This follows the same last-slash rule as the combined branch, except
                        // that params without a slash are shown as they are. Empty params show
                        // empty text, not the add-tag prompt.
                        if (action.params.contains("/")) {
                            txtParam = action.params.substring(action.params.lastIndexOf('/')+1);
                        }
                    } else
                    if (action.type.equals("translate_article")) {
                        // The stored language code is mapped to a display name. A code missing
                        // from the map is shown as the raw code.
                        String lang = InoReaderApp.dataManager.dictSupportedLanguagesTranslate.get(action.params);
                        if (lang != null) {
                            txtParam = lang;
                        }
                    } else
                    if (action.type.equals("create_summary")) {
                        // params holds a prompt id, compared as text with each prompt's integer
                        // id. For example, params "15" matches {"id":15,"name":"Digest"} and shows
                        // "Digest". With no prompts, no match, or a JSONException from a malformed
                        // entry, the raw params stay on the button.
                        if (InoReaderApp.dataManager.userInfo.intelligence_prompts != null) {
                            try {
                                for (int i=0; i<InoReaderApp.dataManager.userInfo.intelligence_prompts.length(); i++) {
                                    JSONObject jo = InoReaderApp.dataManager.userInfo.intelligence_prompts.getJSONObject(i);
                                    String promptId = String.valueOf(jo.getInt("id"));
                                    if (action.params.equals(promptId)) {
                                        txtParam = jo.getString("name");
                                        break;
                                    }
                                }
                            } catch (JSONException ex) {}
                        }
                    }

                    Colors.setColorSelector(vi.findViewById(R.id.ll_action_button), Colors.SELECTOR_COLOR[Colors.currentTheme],Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                    vi.findViewById(R.id.ll_action_button).setTag(Constants.TAG_BUT_ACTION_PARAMS);
                    vi.findViewById(R.id.ll_action_button).setOnClickListener(activity.contentButtonTap);
                    ((TextView)vi.findViewById(R.id.tv_action_button)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    ((TextView)vi.findViewById(R.id.tv_action_button)).setText(txtParam);
                    ((ImageView)vi.findViewById(R.id.icon_action_button)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    vi.findViewById(R.id.ll_line_action_button).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

                    // action with value?
                } else if (activity.isActionWithValue(action)) {

                    // A value-only action shows the text field and its separator, but no choice
                    // button.
                    vi.findViewById(R.id.ll_line_action_type).setVisibility(View.VISIBLE);
                    vi.findViewById(R.id.ll_action_text).setVisibility(View.VISIBLE);
                    vi.findViewById(R.id.ll_line_action_button).setVisibility(View.VISIBLE);


                    String txtParam = "";
                    String txtPrefix = "";

                    // Types other than the four below show an empty field with no hint.
                    if (action.type.equals("to_email")) {
                        txtParam = "";
                        // The address is the part before the "|", for example "a|b" gives "a".
                        // Params without "|" show an empty field.
                        int idx = action.params.indexOf("|");
                        if (idx >= 0) {
                            txtParam = action.params.substring(0, idx);
                        }
                        txtPrefix = activity.getString(R.string.text_enter_recipient_address);
                    }
                    else if (action.type.equals("push_mobile")) {
                        // The whole params string is edited as it is for push, webhook and note
                        // actions. Only the hint differs.
                        txtParam = action.params;
                        txtPrefix = activity.getString(R.string.text_prefix_optional);
                    }
                    else if (action.type.equals("trigger_webhook")) {
                        txtParam = action.params;
                        txtPrefix = activity.getString(R.string.text_webhook_URL);
                    }
                    else if (action.type.equals("add_note")) {
                        txtParam = action.params;
                        txtPrefix = activity.getString(R.string.text_note);
                    }


                    final EditText editText = ((EditText) vi.findViewById(R.id.et_action_text));
                    // Same field wiring as the combined branch. editGD is again held so a
                    // dismissed error tooltip can restore it.
                    final GradientDrawable editGD = new GradientDrawable();
                    editGD.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
                    editGD.setCornerRadius(UIutils.dp2px(3f));
                    editText.setBackground(editGD);
                    editText.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    editText.setText(txtParam);
                    editText.setHint(txtPrefix);
                    editText.setTag(Constants.TAG_EDIT_ACTION);
                    // Row position for editTextEndEditing, as in the combined branch.
                    editText.setTag(R.id.btn_tag, position);
                    editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                        {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                            {
                                // show errors
                                activity.editTextEndEditing(v);
                                return false;
                            }
                        });
                    editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (!hasFocus) {
                                activity.editTextEndEditing((TextView)v);
                            }
                        }
                    });

                    // Same red-outline error styling and tooltip as the combined branch.
                    if (!MiscUtils.isNullOrEmpty(action.inputError)) {
                        GradientDrawable stroke = new GradientDrawable();
                        stroke.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
                        stroke.setCornerRadius(UIutils.dp2px(4f));
                        stroke.setStroke(UIutils.dp2px(1f),Colors.MAGIC_RED[Colors.currentTheme]);

                        editText.setBackground(stroke);

                        SimpleTooltip tooltip = new SimpleTooltip.Builder(activity)
                                .anchorView(editText)
                                .text(action.inputError)
                                .gravity(Gravity.TOP)
                                .backgroundColor(Colors.MAGIC_RED[Colors.currentTheme])
                                .arrowColor(Colors.MAGIC_RED[Colors.currentTheme])
                                .textColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme])
                                .paddingLeft(16f * activity.getResources().getDisplayMetrics().density)
                                .paddingRight(16f * activity.getResources().getDisplayMetrics().density)
                                .paddingTop(6f * activity.getResources().getDisplayMetrics().density)
                                .paddingBottom(6f * activity.getResources().getDisplayMetrics().density)
                                .arrowWidth(UIutils.dp2px(12f))
                                .arrowHeight(UIutils.dp2px(6f))
                                .dismissOnOutsideTouch(true)
                                .dismissOnInsideTouch(true)
                                .onDismissListener(new SimpleTooltip.OnDismissListener() {
                                    @Override
                                    public void onDismiss(SimpleTooltip tooltip) {
                                        // The same guard as before: a replaced tooltip must not
                                        // clear the error shown by its successor.
                                        if (errorTooltips.get(action) != tooltip) return;
                                        errorTooltips.remove(action);
                                        action.inputError = "";
                                        // Restores the plain field background once the error is
                                        // gone.
                                        tooltip.getAnchorView().setBackground(editGD);
                                    }
                                })
                                .onClickListener(new SimpleTooltip.OnClickListener() {
                                    @Override
                                    public void onClick(SimpleTooltip tooltip) {
                                        activity.showKeyboard(tooltip.getAnchorView());

                                    }
                                })
                                .build();
                        showErrorTooltip(action, tooltip);

                    }

                } else if (activity.isActionWithConnectButton(action)) {

                    // A connect action shows only the button row, with no separators and no text
                    // field.
                    vi.findViewById(R.id.ll_action_button).setVisibility(View.VISIBLE);

                    // action value button
                    Colors.setColorSelector(vi.findViewById(R.id.ll_action_button), Colors.SELECTOR_COLOR[Colors.currentTheme],Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                    // TAG_BUT_ACTION_CONNECT lets contentButtonTap start the connect step instead
                    // of a choice.
                    vi.findViewById(R.id.ll_action_button).setTag(Constants.TAG_BUT_ACTION_CONNECT);
                    vi.findViewById(R.id.ll_action_button).setOnClickListener(activity.contentButtonTap);

                    // action value button text
                    final GradientDrawable buttonConnectGD = new GradientDrawable();
                    // A fill colour of 0 makes the background transparent, so only the 1dp outline
                    // in the active colour is drawn.
                    buttonConnectGD.setColor(0);
                    buttonConnectGD.setCornerRadius(UIutils.dp2px(1f));
                    buttonConnectGD.setStroke(UIutils.dp2px(1f), Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);

                    final TextView connectButton = ((TextView) vi.findViewById(R.id.tv_action_button));
                    // Margins of 8dp above and below set the outlined label apart from the row
                    // edges.
                    UIutils.setMargins(connectButton, 0, UIutils.dp2px(8f), 0, UIutils.dp2px(8f));

                    connectButton.setGravity(Gravity.CENTER);
                    connectButton.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                    connectButton.setText(activity.getString(R.string.text_click_here_to_connect));
                    connectButton.setBackground(buttonConnectGD);

                    // show error
                    if (!MiscUtils.isNullOrEmpty(action.inputError)) {
                        // An error turns both the outline and the label text red. buttonConnectGD
                        // is kept so both can be restored later.
                        GradientDrawable strokeGD = new GradientDrawable();
                        strokeGD.setColor(0);
                        strokeGD.setCornerRadius(UIutils.dp2px(1f));
                        strokeGD.setStroke(UIutils.dp2px(1f),Colors.MAGIC_RED[Colors.currentTheme]);

                        connectButton.setBackground(strokeGD);
                        connectButton.setTextColor(Colors.MAGIC_RED[Colors.currentTheme]);

                        SimpleTooltip tooltip = new SimpleTooltip.Builder(activity)
                                .anchorView(connectButton)
                                .text(action.inputError)
                                .gravity(Gravity.TOP)
                                .backgroundColor(Colors.MAGIC_RED[Colors.currentTheme])
                                .arrowColor(Colors.MAGIC_RED[Colors.currentTheme])
                                .textColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme])
                                .paddingLeft(16f * activity.getResources().getDisplayMetrics().density)
                                .paddingRight(16f * activity.getResources().getDisplayMetrics().density)
                                .paddingTop(6f * activity.getResources().getDisplayMetrics().density)
                                .paddingBottom(6f * activity.getResources().getDisplayMetrics().density)
                                .arrowWidth(UIutils.dp2px(12f))
                                .arrowHeight(UIutils.dp2px(6f))
                                .dismissOnOutsideTouch(true)
                                .dismissOnInsideTouch(true)
                                .onDismissListener(new SimpleTooltip.OnDismissListener() {
                                    @Override
                                    public void onDismiss(SimpleTooltip tooltip) {
                                        // The same replaced-tooltip guard as in the other
                                        // branches.
                                        if (errorTooltips.get(action) != tooltip) return;
                                        errorTooltips.remove(action);
                                        action.inputError = "";
                                        // Restores the outlined drawable and the active text
                                        // colour once the error is cleared.
                                        tooltip.getAnchorView().setBackground(buttonConnectGD);
                                        buttonConnectGD.setStroke(UIutils.dp2px(1f), Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                                        connectButton.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                                    }
                                })
                                .onClickListener(new SimpleTooltip.OnClickListener() {
                                    @Override
                                    public void onClick(SimpleTooltip tooltip) {
                                        // Tapping the error clears it, resets the styling, and
                                        // calls performClick on the label's parent layout, so the
                                        // tap reaches that parent's click listener. This path does
                                        // not remove the entry from errorTooltips.
                                        action.inputError = "";
                                        tooltip.getAnchorView().setBackground(buttonConnectGD);
                                        buttonConnectGD.setStroke(UIutils.dp2px(1f),Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                                        ((TextView)tooltip.getAnchorView()).setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                                        ((LinearLayout)((TextView)tooltip.getAnchorView()).getParent()).performClick();
                                    }
                                })
                                .build();
                        // The connect-row tooltip goes through the same registration as the
                        // edit-field ones.
                        showErrorTooltip(action, tooltip);
                    }

                    // action value button icon
                    ((ImageView)vi.findViewById(R.id.icon_action_button)).setVisibility(View.GONE);
                }


                // The swipe layout is reset before setup, so only the right edge and the listener
                // below apply.
                SwipeLayout swipeLayout = ((SwipeLayout)vi.findViewById(R.id.item_action_swipe));
                swipeLayout.paralaxEffect = true;
                swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
                swipeLayout.clearDragEdge();
                swipeLayout.removeAllSwipeListener();
                // Dragging from the right reveals right_wrapper, which holds the red remove image.
                swipeLayout.addDrag(SwipeLayout.DragEdge.Right, vi.findViewById(R.id.right_wrapper));


                ((ImageView)swipeLayout.findViewById(R.id.remove_img)).setColorFilter(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                ((ImageView)swipeLayout.findViewById(R.id.remove_img)).setImageResource(R.drawable.delete_condition);
                ((ImageView)swipeLayout.findViewById(R.id.remove_img)).setBackgroundColor(Colors.MAGIC_FIRE[Colors.currentTheme]);

                swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                    @Override
                    public void onOpen(SwipeLayout layout, String currentSide) {
                        Log.i("INOREADER", "=== SWIPE OPENED: " + currentSide);

                        // The row is closed at once, and any removal happens later on the main
                        // handler.
                        layout.close();

                        // A null side or "LeftSwipeView" does nothing. Only "RightSwipeView"
                        // schedules a removal.
                        if ((currentSide != null) && (!currentSide.equals("LeftSwipeView"))) {

                            if (currentSide.equals("RightSwipeView")) {

                                try {
                                    // Removal is posted 250 ms ahead, after the row has been told
                                    // to close. Any exception while posting is ignored.
                                    InoReaderApp.mainHandler.postDelayed(new Runnable() {
                                        public void run() {

                                            // The action captured when this row was built is
                                            // removed 250 ms later. If it is already gone from
                                            // the list, nothing is removed.
                                            // remove
                                            data.remove(action);
                                            // Rebuilds every row, so rows after the removed action
                                            // move up one. For example, removing index 1 of 3
                                            // makes old index 2 become 1, and the add button moves
                                            // from 3 to 2.
                                            notifyDataSetChanged();


                                        }
                                    }, 250);
                                }
                                catch (Exception ex) {}

                            }
                        }
                    }

                    @Override
                    public void onActionStart(SwipeLayout layout) {
                        // Start and stop events are only logged, through the app's own Log helper.
                        com.obroto.inoreader.utils.Log.i("INOREADER", "=== SWIPE onActionStart: ");
                    }

                    @Override
                    public void onActionStop(SwipeLayout layout) {
                        com.obroto.inoreader.utils.Log.i("INOREADER", "=== SWIPE onActionStop: ");
                    }

                    // Closing needs no work, since removal is driven only from onOpen.
                    @Override
                    public void onClose(SwipeLayout layout) {
                    }

                    @Override
                    public void onStartOpen(SwipeLayout layout) {

                    }
                });

                // Each newly built row starts closed.
                swipeLayout.close(true, false);            }
            else {
                // The last position holds only the add-action button, with no swipe or error
                // handling.
                vi = inflater.inflate(R.layout.item_button_add, null);
                Button button_add =  (Button) vi.findViewById(R.id.button_add);
                // Medium sans-serif at 14sp. setAllCaps(false) keeps the label's case as written.
                button_add.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
                button_add.setTextSize(14f);
                button_add.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                button_add.setAllCaps(false);
                button_add.setText("+ " + activity.getString(R.string.text_add_action));
                button_add.setBackgroundColor(0);
                // TAG_BUT_ADD_ACTION lets the shared contentButtonTap handler treat this as the
                // add-action button.
                button_add.setTag(Constants.TAG_BUT_ADD_ACTION);
                button_add.setOnClickListener(activity.contentButtonTap);
            }

        } catch (Exception ex) {
            // The failed row becomes an empty layout, and the exception is dropped without
            // logging.
            vi = inflater.inflate(R.layout.item_empty, null);
        }


        return vi;
    }

    /**
     * put returns the previous tooltip for this action, matched by object identity because the map
     * is an IdentityHashMap, so two equal actions keep separate entries. The old tooltip is
     * dismissed only after the map points to the new one, so its dismiss listener sees it is stale
     * and returns early. Dismissing it first would clear inputError and restore the plain
     * background under the new tooltip.
     */
    private void showErrorTooltip(InoRuleAction action, SimpleTooltip tooltip) {
        SimpleTooltip old = errorTooltips.put(action, tooltip);
        if (old != null) old.dismiss();
        // The new tooltip is shown last, once it is the registered one.
        tooltip.show();
    }
}
