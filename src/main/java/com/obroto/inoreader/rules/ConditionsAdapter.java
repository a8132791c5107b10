/*
 * Builds the list rows for editing the conditions of a rule or filter: one row per condition in
 * the shared vector, followed by a trailing row holding an add-condition button. Each condition
 * row shows its match field and, when the hosting activity says the condition takes a value, its
 * match type plus either a language picker or a text box whose edits are written back into the
 * condition. Taps on any of these go to the hosting activity's single contentButtonTap listener,
 * which tells them apart by view tags. Swiping a row to the right removes its condition from the
 * shared vector after a short delay and refreshes the list. A non-empty inputError on a condition
 * is shown as a red outline and a tooltip, tracked per condition in errorTooltips by
 * showErrorTooltip.
 */
package com.obroto.inoreader.rules;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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
import com.obroto.inoreader.inotypes.InoRuleCondition;
import com.obroto.inoreader.swipelist.SimpleSwipeListener;
import com.obroto.inoreader.swipelist.SwipeLayout;
import com.obroto.inoreader.tooltips.SimpleTooltip;
import com.obroto.inoreader.utils.MiscUtils;
import com.obroto.inoreader.utils.UIutils;

import java.util.IdentityHashMap;
import java.util.Vector;

/**
 * convertView is never reused: every getView call inflates a fresh row, so listeners, tags and
 * tooltips are bound again on each rebuild, for example after notifyDataSetChanged.
 */
public class ConditionsAdapter extends BaseAdapter {

    /**
     * Row behaviour depends on the runtime type of this activity; if it is neither
     * RuleEditActivity nor FilterEditActivity, rows are still built but no click, swipe-to-remove
     * or edit-back listeners are attached.
     */
    private Activity activity;
    private LayoutInflater inflater=null;

    /**
     * Held by reference, not copied, so text edits and swipe removals change the caller's vector
     * in place.
     */
    private Vector<InoRuleCondition> data;

    // The error tooltip currently shown for each condition, so a rebuilt row replaces it.
    private IdentityHashMap<InoRuleCondition, SimpleTooltip> errorTooltips = new IdentityHashMap<InoRuleCondition, SimpleTooltip>();

    /**
     * The inflater is fetched once here and reused for every row, including the fallback empty
     * row.
     */
    public ConditionsAdapter(Activity a, Vector<InoRuleCondition> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {

        // The extra slot is the add-condition row at the end; with no conditions the count is 1
        // and position 0 is that button.
        return  data.size()+1;
    }

    public Object getItem(int position) {
        // Returns the boxed position rather than the condition, so callers needing the condition
        // must index data themselves.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Positions below data.size() build a condition row from data.get(position); the one position
     * past the end builds the add button. Any exception is caught below and turned into an empty
     * row.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        try{
        final int pos=position;
        View vi2;
        if(position<data.size()) {
            final InoRuleCondition condition= data.get(position);

            vi2 = inflater.inflate(R.layout.item_list_condition, null);
            // The Integer tag holds the index at build time; after earlier conditions are removed
            // it stays stale until the list rebuilds this row.
            vi2.findViewById(R.id.condition_content).setTag(Integer.valueOf(position));

            vi2.findViewById(R.id.condition_content).setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

            Colors.setColorSelector(vi2.findViewById(R.id.ll_match_field),Colors.SELECTOR_COLOR[Colors.currentTheme],Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
            // All buttons in a row share contentButtonTap, so this tag is how the listener knows
            // the match-field button was pressed.
            vi2.findViewById(R.id.ll_match_field).setTag(Constants.TAG_BUT_MATCH_FIELD);

            ((TextView)vi2.findViewById(R.id.tv_match_field)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            ((TextView)vi2.findViewById(R.id.tv_match_field)).setText(InoReaderApp.dataManager.dictMatchField.get(condition.matchField));
            ((ImageView)vi2.findViewById(R.id.icon_match_field)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

            vi2.findViewById(R.id.ll_line_match_field).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

            // The RuleEditActivity and FilterEditActivity branches do the same work through each
            // activity's own contentButtonTap, isConditionWithValue and showKeyboard; only the
            // rule branch offers the language picker.
            if (activity instanceof RuleEditActivity) {

                vi2.findViewById(R.id.ll_match_field).setOnClickListener(((RuleEditActivity)activity).contentButtonTap);

                // When the activity says the condition has no value, the else branch below hides
                // the match type and value controls and leaves only the match field.
                if(((RuleEditActivity)activity).isConditionWithValue(condition)){

                    Colors.setColorSelector(vi2.findViewById(R.id.ll_match_type),Colors.SELECTOR_COLOR[Colors.currentTheme],Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                    vi2.findViewById(R.id.ll_match_type).setTag(Constants.TAG_BUT_MATCH_TYPE);
                    vi2.findViewById(R.id.ll_match_type).setOnClickListener(((RuleEditActivity)activity).contentButtonTap);

                    ((TextView)vi2.findViewById(R.id.tv_match_type)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    ((TextView)vi2.findViewById(R.id.tv_match_type)).setText(InoReaderApp.dataManager.dictMatchType.get(condition.matchType));
                    ((ImageView)vi2.findViewById(R.id.icon_match_type)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

                    vi2.findViewById(R.id.ll_line_match_type).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
                    final EditText text = (EditText)vi2.findViewById(R.id.et_match_text);
                    LinearLayout lang = (LinearLayout)vi2.findViewById(R.id.subll_match_text);

                    // A condition on the language field gets a tappable picker in place of the
                    // text box; a null matchField throws here and the catch below returns the
                    // empty row.
                    if(condition.matchField.equals("language")){
                        text.setVisibility(View.GONE);
                        lang.setVisibility(View.VISIBLE);
                        Colors.setColorSelector(vi2.findViewById(R.id.ll_match_text),Colors.SELECTOR_COLOR[Colors.currentTheme],Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                        // The language tag lets contentButtonTap open the language choice instead
                        // of treating this as a match-type tap.
                        vi2.findViewById(R.id.ll_match_text).setTag(Constants.TAG_BUT_MATCH_LANG);
                        vi2.findViewById(R.id.ll_match_text).setOnClickListener(((RuleEditActivity)activity).contentButtonTap);

                        ((TextView)vi2.findViewById(R.id.tv_match_text)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                        ((TextView)vi2.findViewById(R.id.tv_match_text)).setText(InoReaderApp.dataManager.dictSupportedLanguages.get(condition.matchText));
                        ((ImageView)vi2.findViewById(R.id.icon_match_text)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

                    }else{
                        lang.setVisibility(View.GONE);
                        text.setVisibility(View.VISIBLE);
                        // Kept final because the tooltip's dismiss listener puts this plain
                        // background back once the error is cleared.
                        final GradientDrawable editGD = new GradientDrawable();
                        editGD.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
                        editGD.setCornerRadius(UIutils.dp2px(3));
                        text.setBackground(editGD);


                        text.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                        text.setText(condition.matchText);
                        // Returning false leaves the editor action to its default handling after
                        // the text is copied into the condition.
                        text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                                condition.matchText=v.getText().toString();
                                return false;
                            }
                        });


                        // Only the editor action and focus loss copy the text back; there is no
                        // text watcher, so typing alone does not update condition.matchText.
                        text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if(!hasFocus)
                                    condition.matchText=((EditText) v).getText().toString();
                            }
                        });
                        // An error from validation replaces the plain background with a
                        // red-outlined one and opens a tooltip above the text box.
                        if(!MiscUtils.isNullOrEmpty(condition.inputError)) {

                            final GradientDrawable bg = new GradientDrawable();
                            bg.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
                            bg.setCornerRadius(UIutils.dp2px(4));
                            // The 1 dp red stroke is the only visual difference from editGD apart
                            // from the 4 dp versus 3 dp corner radius.
                            bg.setStroke(UIutils.dp2px(1), Colors.MAGIC_RED[Colors.currentTheme]);
                            text.setBackground(bg);

                            // Padding is in pixels, computed as dp times density: on a density of
                            // 2.0 the 16 dp sides become 32 px and the 6 dp top and bottom 12 px.
                            showErrorTooltip(condition, new SimpleTooltip.Builder(activity)
                                    .anchorView(text)
                                    .text(condition.inputError)
                                    .gravity(Gravity.TOP)
                                    .backgroundColor(Colors.MAGIC_RED[Colors.currentTheme])
                                    .arrowColor(Colors.MAGIC_RED[Colors.currentTheme])
                                    .textColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme])
                                    .paddingLeft(16 * activity.getResources().getDisplayMetrics().density)
                                    .paddingRight(16 * activity.getResources().getDisplayMetrics().density)
                                    .paddingTop(6 * activity.getResources().getDisplayMetrics().density)
                                    .paddingBottom(6 * activity.getResources().getDisplayMetrics().density)
                                    .arrowWidth(UIutils.dp2px(12))
                                    .arrowHeight(UIutils.dp2px(6))
                                    .dismissOnOutsideTouch(true)
                                    .dismissOnInsideTouch(true)
                                    .onDismissListener(new SimpleTooltip.OnDismissListener() {
                                        @Override
                                        public void onDismiss(SimpleTooltip tooltip) {
                                            // showErrorTooltip maps the new tooltip before
                                            // dismissing the old one, so when the old one fires
                                            // this listener the map holds the new tooltip and this
                                            // returns early, leaving the new error, its mapping
                                            // and its red outline intact.
                                            if (errorTooltips.get(condition) != tooltip) return;
                                            errorTooltips.remove(condition);
                                            // Clearing the error means the next rebuild of this
                                            // row shows no outline and no tooltip.
                                            condition.inputError="";
                                            View anchor = tooltip.getAnchorView();
                                            // The anchor is the text box the tooltip was built on,
                                            // which gets back the plain rounded background of its
                                            // own row.
                                            anchor.setBackground(editGD);
                                        }
                                    }).onClickListener(new SimpleTooltip.OnClickListener() {
                                // Tapping the tooltip focuses the text box for editing through the
                                // activity's showKeyboard.
                                @Override
                                public void onClick(SimpleTooltip tooltip) {
                                    ((RuleEditActivity)activity).showKeyboard(tooltip.getAnchorView());
                                }
                            }).build());
                        }

                    }
                }else{
                    // Hiding the separator under the match field as well keeps no stray line under
                    // the sole remaining control.
                    vi2.findViewById(R.id.ll_line_match_field).setVisibility(View.GONE);
                    vi2.findViewById(R.id.ll_match_type).setVisibility(View.GONE);
                    vi2.findViewById(R.id.ll_line_match_type).setVisibility(View.GONE);
                    vi2.findViewById(R.id.ll_match_text).setVisibility(View.GONE);
                }

            } else if (activity instanceof FilterEditActivity) {

                // Filter rows always use the text box; subll_match_text is left with whatever
                // visibility the layout gives it.
                vi2.findViewById(R.id.ll_match_field).setOnClickListener(((FilterEditActivity)activity).contentButtonTap);

                if(((FilterEditActivity)activity).isConditionWithValue(condition)){
                    Colors.setColorSelector(vi2.findViewById(R.id.ll_match_type),Colors.SELECTOR_COLOR[Colors.currentTheme],Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                    vi2.findViewById(R.id.ll_match_type).setTag(Constants.TAG_BUT_MATCH_TYPE);
                    vi2.findViewById(R.id.ll_match_type).setOnClickListener(((FilterEditActivity)activity).contentButtonTap);

                    ((TextView)vi2.findViewById(R.id.tv_match_type)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    ((TextView)vi2.findViewById(R.id.tv_match_type)).setText(InoReaderApp.dataManager.dictMatchType.get(condition.matchType));
                    ((ImageView)vi2.findViewById(R.id.icon_match_type)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

                    vi2.findViewById(R.id.ll_line_match_type).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
                    // From here the steps match the non-language path of the rule branch: plain
                    // background, write-back on editor action and on focus loss, and the error
                    // outline with tooltip.
                    final EditText text = (EditText)vi2.findViewById(R.id.et_match_text);

                    final GradientDrawable editGD = new GradientDrawable();
                    editGD.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
                    editGD.setCornerRadius(UIutils.dp2px(3));
                    text.setBackground(editGD);
                    text.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    text.setText(condition.matchText);
                    text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                            condition.matchText=v.getText().toString();
                            return false;
                        }
                    });


                    text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if(!hasFocus)
                                condition.matchText=((EditText) v).getText().toString();
                        }
                    });
                    if(!MiscUtils.isNullOrEmpty(condition.inputError)) {

                        final GradientDrawable bg = new GradientDrawable();
                        bg.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
                        bg.setCornerRadius(UIutils.dp2px(4));
                        bg.setStroke(UIutils.dp2px(1), Colors.MAGIC_RED[Colors.currentTheme]);
                        text.setBackground(bg);

                        showErrorTooltip(condition, new SimpleTooltip.Builder(activity)
                                .anchorView(text)
                                .text(condition.inputError)
                                .gravity(Gravity.TOP)
                                .backgroundColor(Colors.MAGIC_RED[Colors.currentTheme])
                                .arrowColor(Colors.MAGIC_RED[Colors.currentTheme])
                                .textColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme])
                                .paddingLeft(16 * activity.getResources().getDisplayMetrics().density)
                                .paddingRight(16 * activity.getResources().getDisplayMetrics().density)
                                .paddingTop(6 * activity.getResources().getDisplayMetrics().density)
                                .paddingBottom(6 * activity.getResources().getDisplayMetrics().density)
                                .arrowWidth(UIutils.dp2px(12))
                                .arrowHeight(UIutils.dp2px(6))
                                .dismissOnOutsideTouch(true)
                                .dismissOnInsideTouch(true)
                                .onDismissListener(new SimpleTooltip.OnDismissListener() {
                                    @Override
                                    public void onDismiss(SimpleTooltip tooltip) {
                                        // Same identity check as in the rule branch: a tooltip
                                        // already replaced by a newer one for this condition must
                                        // not clear the error or reset the background.
                                        if (errorTooltips.get(condition) != tooltip) return;
                                        errorTooltips.remove(condition);
                                        condition.inputError="";
                                        View anchor = tooltip.getAnchorView();
                                        // Restores this row's plain background on the text box the
                                        // tooltip was anchored to.
                                        anchor.setBackground(editGD);
                                    }
                                }).onClickListener(new SimpleTooltip.OnClickListener() {
                            @Override
                            public void onClick(SimpleTooltip tooltip) {
                                ((FilterEditActivity)activity).showKeyboard(tooltip.getAnchorView());
                            }
                        }).build());
                    }

                }else{
                    // Without a value only the match field stays visible, as in the rule branch.
                    vi2.findViewById(R.id.ll_line_match_field).setVisibility(View.GONE);
                    vi2.findViewById(R.id.ll_match_type).setVisibility(View.GONE);
                    vi2.findViewById(R.id.ll_line_match_type).setVisibility(View.GONE);
                    vi2.findViewById(R.id.ll_match_text).setVisibility(View.GONE);
                }

            }

            // The remove action sits in right_wrapper and is pulled out from the right edge with a
            // parallax effect.
            SwipeLayout layout = (SwipeLayout)vi2.findViewById(R.id.item_condition_swipe);
            layout.paralaxEffect = true;
            layout.setShowMode(SwipeLayout.ShowMode.PullOut);

            // Clearing first keeps exactly one right drag edge and one swipe listener on this
            // layout.
            layout.clearDragEdge();
            layout.removeAllSwipeListener();


            // Filters must keep at least one condition, so the last one can't be swiped away
            if(activity instanceof RuleEditActivity || data.size()>1) {
                // The drag edge is added only under the check above, so a filter's last condition
                // gets no swipe-to-remove at all.
                layout.addDrag(SwipeLayout.DragEdge.Right, vi2.findViewById(R.id.right_wrapper));
                ((ImageView) layout.findViewById(R.id.remove_img)).setColorFilter(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                ((ImageView) layout.findViewById(R.id.remove_img)).setImageResource(R.drawable.delete_condition);
                ((ImageView) layout.findViewById(R.id.remove_img)).setBackgroundColor(Colors.MAGIC_FIRE[Colors.currentTheme]);

                layout.addSwipeListener(new SimpleSwipeListener() {
                    // The row is closed straight away, and only an open towards "RightSwipeView"
                    // goes on to schedule the removal.
                    public void onOpen(SwipeLayout layout, String swiped_to) {

                        Log.i("INOREADER", "=== SWIPE OPENED: "+swiped_to);
                        layout.close();

                        if(swiped_to!=null && swiped_to.equals("RightSwipeView")){
                            // Remove the condition once the close animation has run
                            try {
                                // The 250 ms delay runs on InoReaderApp.mainHandler, so the list
                                // change happens on the handler's thread after the row has closed.
                                InoReaderApp.mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The condition captured when this row was built is
                                        // removed, so another removal during the 250 ms delay
                                        // does not shift it. A filter still keeps its last one.
                                        if((activity instanceof RuleEditActivity || data.size()>1) && data.remove(condition))
                                            notifyDataSetChanged();
                                    }
                                }, 250);
                            } catch (Exception e) {
                            }


                        }
                    }

                    @Override
                    public void onActionStart(SwipeLayout layout) {
                        com.obroto.inoreader.utils.Log.i("INOREADER", "=== SWIPE onActionStart: ");
                    }

                    @Override public void onActionStop(SwipeLayout layout) {
                        com.obroto.inoreader.utils.Log.i("INOREADER", "=== SWIPE onActionStop: ");
                    }

                    @Override
                    public void onStartOpen(SwipeLayout layout) {

                    }

                    @Override
                    public void onClose(SwipeLayout layout) {

                    }
                });
                // Rows start closed, so a rebuilt row never shows the remove button already open.
                layout.close(true, false);
            }

        }else{
            // The trailing row is a single button, styled here rather than in its layout.
            vi2 = inflater.inflate(R.layout.item_button_add, null);
            Button addBut = (Button)vi2.findViewById(R.id.button_add);
            // setTextSize with a bare float uses sp, so the label is 14 sp in medium sans-serif
            // with its casing kept as written.
            addBut.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            addBut.setTextSize(14.0F);
            addBut.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            addBut.setAllCaps(false);
            String buttext="+ "+activity.getString(R.string.text_add_condition);
            addBut.setText(buttext);
            addBut.setBackgroundColor(Color.TRANSPARENT);
            // Shares contentButtonTap with the condition rows, and this tag is how the listener
            // tells a request for a new condition apart.
            addBut.setTag(Constants.TAG_BUT_ADD_CONDITION);
            if(activity instanceof RuleEditActivity) {
                addBut.setOnClickListener(((RuleEditActivity)activity).contentButtonTap);

            }else if(activity instanceof FilterEditActivity) {
                addBut.setOnClickListener(((FilterEditActivity)activity).contentButtonTap);
            }

        }

        return vi2;

        }catch (Exception e){
            // Logging and returning an empty row keeps the list drawing when one row fails instead
            // of letting the exception escape getView.
            com.obroto.inoreader.utils.Log.e("INOREADER","ConditionsAdapter getView exception: "+e.toString());
            return inflater.inflate(R.layout.item_empty, null);
        }
    }

    /**
     * The map is keyed by reference identity, so two equal but distinct conditions each keep their
     * own tooltip. The new tooltip is stored before the old one is dismissed, which is what lets
     * the dismiss listeners recognise a replaced tooltip; with no previous tooltip put returns
     * null and nothing is dismissed.
     */
    private void showErrorTooltip(InoRuleCondition condition, SimpleTooltip tooltip) {
        SimpleTooltip old = errorTooltips.put(condition, tooltip);
        if (old != null) old.dismiss();
        tooltip.show();
    }

}
