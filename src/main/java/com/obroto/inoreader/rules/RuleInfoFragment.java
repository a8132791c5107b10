/*
 * onCreateView builds the two themed bottom buttons, and onResume looks up the rule and calls
 * showInfo, which rebuilds the scrolling list of text rows from scratch each time. addText,
 * addSeparator and labelValue append rows in call order, so the order of the calls in showInfo is
 * the order on screen. Deleting confirms first, then sends the request on a worker thread and
 * handles the answer on the main handler: on success it removes the rule from the shared list and
 * returns to the rules list.
 */
package com.obroto.inoreader.rules;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoRule;
import com.obroto.inoreader.inotypes.InoRuleAction;
import com.obroto.inoreader.inotypes.InoRuleCondition;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.UIutils;

import org.json.JSONObject;

/**
 * A rule's details, opened from the rules list: its name, what it watches, whether it is on and
 * how often it matched today, its conditions and its actions. The rule is the one at
 * dataManager.rules_item_idx in mListInoRules, read again on every resume so an edit made in
 * RuleEditActivity shows on return. The bottom buttons delete the rule (then the list comes back)
 * and open it in RuleEditActivity.
 */
public class RuleInfoFragment extends Fragment implements AppActionListener {

    RelativeLayout rootView;
    ScrollView scrollContainer;
    LinearLayout layoutContainer;
    Button bottomButtonLeft;
    Button bottomButtonRight;

    /**
     * Null until onResume finds a rule at the stored index.
     */
    InoRule inoRule;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rule_info, container, false);

        rootView = (RelativeLayout) v.findViewById(R.id.rule_info_rl);
        scrollContainer = (ScrollView) v.findViewById(R.id.scroll_container);
        layoutContainer = (LinearLayout) v.findViewById(R.id.ll_container);
        bottomButtonLeft = (Button) v.findViewById(R.id.button_left);
        bottomButtonRight = (Button) v.findViewById(R.id.button_right);

        // Every colour is taken from the Colors tables at the current theme's index.
        rootView.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Colors.MAGIC_FIRE[Colors.currentTheme]);
        // Both bottom buttons use 5 dp rounded corners.
        shape.setCornerRadius(UIutils.dp2px(5));
        bottomButtonLeft.setBackground(shape);
        bottomButtonLeft.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        bottomButtonLeft.setText(getString(R.string.text_delete_rule));
        bottomButtonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing if no rule has been loaded yet.
                if (inoRule == null) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Colors.dialog_theme[Colors.currentTheme]);
                builder.setTitle(getString(R.string.text_are_you_sure_delete_rule) + "?");
                builder.setMessage(inoRule.name);
                builder.setPositiveButton(getString(R.string.button_Yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion runs only after the user confirms.
                        deleteRule();
                    }
                });
                builder.setNegativeButton(getString(R.string.button_No), null);
                builder.show();
            }
        });

        GradientDrawable shape2 = new GradientDrawable();
        shape2.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        shape2.setCornerRadius(UIutils.dp2px(5));
        bottomButtonRight.setBackground(shape2);
        bottomButtonRight.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        bottomButtonRight.setText(getString(R.string.text_edit_rule));
        bottomButtonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // RuleEditActivity edits the rule at rules_item_idx, the one shown here.
                Intent intent = new Intent(getActivity(), RuleEditActivity.class);
                // The no_dim extra is passed only on tablets.
                if (InoReaderApp.isTablet) intent.putExtra("no_dim", true);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        int idx = InoReaderApp.dataManager.rules_item_idx;
        // An index of −1, as set after a deletion, or one past the end of the list fails this
        // check.
        if (idx >= 0 && idx < InoReaderApp.dataManager.mListInoRules.size()) {
            inoRule = InoReaderApp.dataManager.mListInoRules.get(idx);
            showInfo();
        } else if (getActivity() instanceof RulesActivity) {
            // The rule is gone (deleted or the list reloaded shorter): back to the list.
            ((RulesActivity) getActivity()).showRules(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Without an action bar there is nothing to style.
        if (ab == null) return;
        ab.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));
        ab.setDisplayHomeAsUpEnabled(true);
        // If tinting the close icon fails, the default up indicator stays.
        try {
            Drawable drawable = getResources().getDrawable(R.drawable.ic_close_black_24dp);
            drawable.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            ab.setHomeAsUpIndicator(drawable);
        } catch (Exception ignored) {}

        Spannable s = new SpannableString(getString(R.string.text_rule_info));
        // The title text is tinted to the top bar's text colour.
        s.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ab.setTitle(s);
    }

    @Override
    public void onActionBarTap() {
        // Tapping the action bar scrolls the details back to the top.
        scrollContainer.smoothScrollTo(0, 0);
    }

    @Override
    public void onThemeChanged() {

    }

    /**
     * top is the top margin in dp, with 18 dp on each side. A size of 0 keeps the default text
     * size, which labelValue's spans then set.
     */
    TextView addText(CharSequence text, int top, int size, boolean bold, int color) {
        TextView tv = new TextView(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(UIutils.dp2px(18), UIutils.dp2px(top), UIutils.dp2px(18), 0);
        tv.setLayoutParams(lp);
        if (size > 0) tv.setTextSize(size);
        if (bold) tv.setTypeface(null, Typeface.BOLD);
        tv.setTextColor(color);
        tv.setText(text);
        layoutContainer.addView(tv);
        return tv;
    }

    void addSeparator() {
        LinearLayout line = new LinearLayout(getActivity());
        // A 1 dp line with 18 dp of space above it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIutils.dp2px(1));
        lp.setMargins(0, UIutils.dp2px(18), 0, 0);
        line.setLayoutParams(lp);
        line.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        layoutContainer.addView(line);
    }

    /** "label" normal, then " value" bold, as the rule editor's preview shows them. */
    Spannable labelValue(String label, String value) {
        String text = label + " " + value;
        Spannable spannable = new SpannableString(text);
        // The label is normal and the value after the space is bold, both at 15 dp in pixels. For
        // "Title contains" and "news", characters 0–14 are normal and 15–19 bold.
        spannable.setSpan(new TextAppearanceSpan("sans-serif", Typeface.NORMAL, UIutils.dp2px(15), null, null), 0, label.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannable.setSpan(new TextAppearanceSpan("sans-serif", Typeface.BOLD, UIutils.dp2px(15), null, null), label.length() + 1, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return spannable;
    }

    static boolean isConditionWithValue(InoRuleCondition con) {
        // These condition fields carry a match type and a text value. Other fields show their
        // label alone.
        return con.matchField.equals("title") || con.matchField.equals("content") || con.matchField.equals("author")
                || con.matchField.equals("url_no_domain") || con.matchField.equals("title_or_content")
                || con.matchField.equals("url") || con.matchField.equals("list_rss_cat") || con.matchField.equals("language");
    }

    void showInfo() {
        int main = Colors.CONTENT_MAIN_TEXT[Colors.currentTheme];
        // Clearing first means each resume redraws the rule instead of adding a second copy.
        layoutContainer.removeAllViews();

        // name
        addText(inoRule.name, 20, 28, true, main);

        // what the rule watches: "Folder Tech", "All articles", ...
        String type = InoReaderApp.dataManager.dictFilterType.get(inoRule.filterType);
        // A null title counts as empty.
        String title = inoRule.filterId.title == null ? "" : inoRule.filterId.title;
        // trim drops the leading space when the type is missing. A null type with title "Tech"
        // gives "Tech", and the row is skipped when both are empty.
        String target = ((type == null ? "" : type) + (title.isEmpty() ? "" : " " + title)).trim();
        if (!target.isEmpty()) addText(target, 24, 18, true, main);

        // on or off, and today's matches
        boolean active = inoRule.ruleState.equals("1");
        // Only the state "1" counts as active and is shown in the active colour.
        addText(getString(active ? R.string.text_rule_active : R.string.text_rule_inactive), 12, 15, false,
                active ? Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme] : Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        addText(String.format(getString(R.string.text_rule_matches_today_s), String.valueOf(inoRule.ruleTodayMatches)), 6, 15, false,
                Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        addSeparator();

        // conditions: with none the rule matches everything, whatever matchScope says
        String when;
        // An empty condition list is checked first, so it shows as unconditional whatever
        // matchScope says. A matchScope other than "all" or "any" also falls back to that text.
        if (inoRule.conditions.size() == 0) when = getString(R.string.text_match_unconditionally);
        else if (inoRule.matchScope.equals("all")) when = getString(R.string.text_match_all_conditions);
        else if (inoRule.matchScope.equals("any")) when = getString(R.string.text_match_any_condition);
        else when = getString(R.string.text_match_unconditionally);
        addText(when, 18, 15, true, main);

        for (InoRuleCondition con : inoRule.conditions) {
            String field = InoReaderApp.dataManager.dictMatchField.get(con.matchField);
            // A field missing from the dictionary gives an empty label rather than "null".
            String label = field == null ? "" : field;
            String value = "";
            if (isConditionWithValue(con)) {
                String matchType = InoReaderApp.dataManager.dictMatchType.get(con.matchType);
                // The match type name is added only when the dictionary knows it.
                if (matchType != null) label += " " + matchType;
                if (con.matchField.equals("language")) {
                    String lang = InoReaderApp.dataManager.dictSupportedLanguages.get(con.matchText);
                    // A language code missing from the dictionary is shown as the code itself.
                    value = lang == null ? con.matchText : lang;
                } else {
                    value = con.matchText;
                }
            }
            // Size 0 is passed here, so the text size comes from labelValue's spans.
            addText(labelValue(label, value), 18, 0, false, main);
        }

        addSeparator();

        // actions
        addText(getString(inoRule.actions.size() == 0 ? R.string.text_no_action : R.string.text_then_complete_the_following_actions), 18, 15, true, main);

        for (InoRuleAction act : inoRule.actions) {
            String label = InoReaderApp.dataManager.dictActionType.get(act.type);
            // An action type missing from the dictionary shows its raw type string.
            if (label == null) label = act.type;
            if (act.type.equals("assign_tag")) {
                // "user/1/label/News" shows as "News".
                String tag = act.params.contains("/") ? act.params.substring(act.params.lastIndexOf('/') + 1) : act.params;
                addText(labelValue(label, tag), 18, 0, false, main);
            } else {
                // Other actions show only their label, with no parameter.
                addText(label, 18, 15, false, main);
            }
        }

        // room above the bottom buttons
        addText("", 24, 15, false, main);
    }

    void deleteRule() {
        // The rule is captured now, so a later change to inoRule cannot change which rule is
        // deleted or removed.
        final InoRule rule = inoRule;
        final String[] response = new String[1];
        final int[] httpStatus = new int[1];

        UIutils.showProgress(getActivity());
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The rule's id goes into the request as is.
                    String requestUrl = InoReaderApp.server_address + String.format("rules/delete?id=%s", rule.id);
                    // Exceptions are swallowed. If the request fails, response stays null and the
                    // status stays 0.
                    response[0] = new NetRequests().sendUrlRetStatus(InoReaderApp.dataManager.userKey, requestUrl, httpStatus);
                } catch (Exception ignored) {}

                // The result is handled on the main thread, where the views and the shared list
                // are used.
                InoReaderApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the fragment has left its activity, nothing is shown or changed.
                        if (getActivity() == null) return;
                        UIutils.hideProgress(getActivity());

                        // Success is the HTTP status alone; otherwise the answer's "error" is shown.
                        String errorMessage = "Processing exception";
                        try {
                            if (httpStatus[0] == 200) {
                                errorMessage = null;
                            } else {
                                // The JSON is cut from the first '{' to the last '}'. A null
                                // answer or one without braces throws, and the message stays
                                // "Processing exception".
                                JSONObject result = new JSONObject(response[0].substring(response[0].indexOf("{"), response[0].lastIndexOf("}") + 1));
                                errorMessage = !result.isNull("error") ? result.getString("error") : "Unknown error";
                            }
                        } catch (Exception ignored) {}

                        if (errorMessage != null) {
                            InoToast.show(null, errorMessage, Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                        } else {
                            // The rule is removed by object, not by index. The index is set to −1,
                            // so a later onResume also returns to the list.
                            InoReaderApp.dataManager.mListInoRules.remove(rule);
                            InoReaderApp.dataManager.rules_item_idx = -1;
                            // Outside RulesActivity, the list is not shown again here.
                            if (getActivity() instanceof RulesActivity) ((RulesActivity) getActivity()).showRules(true);
                        }
                    }
                });
            }
        }).start();
    }
}
