/*
 * Robolectric tests of the rules screen and of a feed's filters, run against the base class's test
 * server with the account's plan switched through server.setPlan. The helpers walk the multi-step
 * wizard by finding views by tag or by type (shown, field), typing and ending edits as the done
 * key does, and tapping the right button (tapNext). makeRule chains newRule and addCondition, adds
 * one action, then taps twice to save. Tests read their results from
 * InoReaderApp.dataManager.mListInoRules, from toasts and dialogs, and from the server's unread
 * counts. The static main activity is shared between helpers, and openRules signs in only when it
 * is still null.
 */
package com.obroto.inoreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroto.inoreader.activities.UpgradeActivity;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoRule;
import com.obroto.inoreader.jellytogglebutton.JellyToggleButton;
import com.obroto.inoreader.rules.FilterEditActivity;
import com.obroto.inoreader.rules.FilterInfoActivity;
import com.obroto.inoreader.rules.RuleEditActivity;
import com.obroto.inoreader.rules.RuleLogFragment;
import com.obroto.inoreader.rules.RulesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** Rules (RulesActivity as the drawer opens it) and a feed's filters (from the feed's menu). */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends ServerTestBase {

    /** The drawer's rules row, tapped; the rules screen once its list has loaded. */
    private static RulesActivity openRules() throws Exception {
        // Signs in only when no main screen exists yet. A test that has already opened a feed
        // reuses that screen.
        if (main == null) main = signIn("demo@example.com", "demo1234");
        String title = InoReaderApp.context.getString(R.string.item_rules);
        waitFor(() -> InoReaderApp.dataManager.mMainInoItems.stream().anyMatch(item -> item.title.equals(title)));
        // The rules row is found by its localized title once the drawer's items include it, and
        // its index is used as the group position.
        int group = InoReaderApp.dataManager.mMainInoItems.indexOf(row(title));
        ExpandableListView drawer = main.findViewById(R.id.drawer_list);
        // The list is clicked at the flat position that the packed group position maps to, which
        // counts any expanded children above it.
        drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
        RulesActivity rules = next(main, RulesActivity.class);
        // The list counts as loaded when either the empty placeholder shows or at least one rule
        // has arrived.
        waitFor(() -> rules.findViewById(R.id.empty_rules).getVisibility() == View.VISIBLE || !InoReaderApp.dataManager.mListInoRules.isEmpty());
        return rules;
    }

    /** The wizard's right button (next, then save), and the step it draws. */
    private static void tapNext(Activity edit) throws Exception {
        edit.findViewById(R.id.button_right).performClick();
        // The condition is already true, so this wait only does whatever waitFor does before its
        // first check. The doc comment ties that to drawing the new step.
        waitFor(() -> true);
    }

    /** Types into an edit field and ends the edit, as the keyboard's done key does. */
    private static void type(EditText field, String text) {
        field.setText(text);
        // Fires the field's editor action listener with IME_ACTION_DONE, the path through which
        // the wizard takes typed text.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** The first view shown under root that is an edit field, or carries this tag. */
    private static EditText field(View root) {
        // Any shown EditText matches, so the first one found in depth-first order is returned.
        return (EditText) shown(root, EditText.class);
    }

    private static View shown(View root, Object tagOrType) {
        // Checks the root before its children, in pre-order. A view under a hidden parent reports
        // isShown false, so it is still visited but never returned. Passing a Class also compares
        // it to the tag, which only a Class tag could equal.
        if (root.isShown() && (tagOrType.equals(root.getTag()) || tagOrType instanceof Class && ((Class<?>) tagOrType).isInstance(root))) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View v = shown(((ViewGroup) root).getChildAt(i), tagOrType);
            if (v != null) return v;
        }
        return null;
    }

    /** A condition step: adds one condition; the empty text is refused, then the text given is taken. */
    private static void addCondition(Activity edit, String text) throws Exception {
        shown(edit.getWindow().getDecorView(), Constants.TAG_BUT_ADD_CONDITION).performClick();
        waitFor(() -> field(edit.findViewById(R.id.list_conditions)) != null);
        // Next with the field still empty must leave the conditions step visible. That is the
        // refusal the doc comment describes.
        tapNext(edit);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.ll_conditions).getVisibility());
        type(field(edit.findViewById(R.id.list_conditions)), text);
        tapNext(edit);
    }

    /** A new rule's editor, named, on its conditions step. */
    private static RuleEditActivity newRule(RulesActivity rules, String name) throws Exception {
        rules.findViewById(R.id.but_add_new).performClick();
        RuleEditActivity edit = next(rules, RuleEditActivity.class);
        // The name field on the first step is typed into and ended with done before next moves on.
        type(field(edit.findViewById(R.id.ll_container)), name);
        tapNext(edit);
        return edit;
    }

    /** A new rule on all articles through the four steps: name, a condition, mark as read, save. */
    private static void makeRule(RulesActivity rules, String name, String text) throws Exception {
        RuleEditActivity edit = newRule(rules, name);
        addCondition(edit, text);
        // After the action is added, the first tap passes the action step with its default action
        // (mark_read, as the tests check), and the second tap saves.
        shown(edit.getWindow().getDecorView(), Constants.TAG_BUT_ADD_ACTION).performClick();
        tapNext(edit);
        tapNext(edit);
        waitFor(() -> edit.isFinishing());
        waitFor(() -> InoReaderApp.dataManager.mListInoRules.stream().anyMatch(r -> r.name.equals(name)));
    }

    /** The open chooser's row with this label, tapped; the step it redraws once the chooser has closed. */
    private static void choose(Activity edit, String label) throws Exception {
        ViewGroup menu = edit.findViewById(R.id.ll_menu_container);
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any text containing the label, ignoring case. The loop
        // therefore clicks only exact matches, through their parent row.
        menu.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (((TextView) v).getText().toString().equals(label)) ((View) v.getParent()).performClick();
        // The chooser counts as closed once its container has no children left.
        waitFor(() -> menu.getChildCount() == 0);
    }

    @Test
    public void aFreeAccountMeetsThePlanPrompt() throws Exception {
        main = signIn("demo@example.com", "demo1234");
        // Waits until the account type is known, so the rules screen shows the free plan's state
        // from the start.
        waitFor(() -> InoReaderApp.dataManager.userInfo != null && !InoReaderApp.dataManager.userInfo.accountType.isEmpty());
        RulesActivity rules = openRules();
        assertEquals(View.VISIBLE, rules.findViewById(R.id.empty_rules).getVisibility());
        waitFor(() -> rules.findViewById(R.id.but_add_new).getVisibility() == View.GONE);
        rules.findViewById(R.id.button_upgrade).performClick();
        assertEquals(UpgradeActivity.class.getName(), shadowOf(rules).getNextStartedActivity().getComponent().getClassName());
        // The add button is already hidden. Clicking it anyway must still start nothing.
        rules.findViewById(R.id.but_add_new).performClick(); // the limit (0 rules) holds even so
        assertNull(shadowOf(rules).getNextStartedActivity());

        // A SHOW_RULES local broadcast to the main screen must make it open the rules screen.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(Constants.SHOW_RULES));
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        next(main, RulesActivity.class);
    }

    /** The list's row of the rule at this position, its more menu opened and one of its items tapped. */
    private static void more(RulesActivity rules, int item) throws Exception {
        ListView list = rules.findViewById(R.id.swipe_target);
        // Waits until the list has drawn one row per rule. It then opens the menu of the first row
        // only, whatever the doc comment says, and clicks the item by its id in the activity.
        waitFor(() -> list.getChildCount() == InoReaderApp.dataManager.mListInoRules.size());
        list.getChildAt(0).findViewById(R.id.icon_more).performClick();
        rules.findViewById(item).performClick();
    }

    /** A finger drawn from the row's right edge to its left, as a person swipes a condition away. */
    private static void swipeAway(View row) {
        long t = SystemClock.uptimeMillis();
        // The touch moves along the row's vertical middle, at half its height.
        int w = row.getWidth(), y = row.getHeight() / 2;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 5, y, 0));
        // The finger goes down 5 px from the right edge and moves left in 20 px steps, then lifts
        // at x = 1. For a width of 400 it goes down at 395, sends 19 moves from 375 to 15, and
        // lifts at 1.
        for (int x = w - 25; x > 0; x -= 20) row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 1, y, 0));
    }

    @Test
    public void aRuleIsMadeInFourStepsThenEditedAsInsertsUpdatesAndDeletes() throws Exception {
        server.setPlan("demo@example.com", "Pro");
        RulesActivity rules = openRules();
        makeRule(rules, "Scopes", "oscilloscope");
        InoRule made = InoReaderApp.dataManager.mListInoRules.get(0);
        // A new rule defaults to all articles, switched on as "1", with mark_read as its first
        // action.
        assertEquals("all_articles", made.filterType);
        assertEquals("1", made.ruleState);
        assertEquals("mark_read", made.actions.get(0).type);

        more(rules, R.id.tv_rule_edit);
        RuleEditActivity edit = next(rules, RuleEditActivity.class);
        // Editing starts on the name step, so one tap reaches the conditions.
        tapNext(edit);
        swipeAway(((ViewGroup) edit.findViewById(R.id.list_conditions)).getChildAt(0));
        waitFor(() -> field(edit.findViewById(R.id.list_conditions)) == null);
        addCondition(edit, "matchbox");
        tapNext(edit);
        tapNext(edit);
        waitFor(() -> edit.isFinishing());
        waitFor(() -> InoReaderApp.dataManager.mListInoRules.get(0).conditions.get(0).matchText.equals("matchbox"));
        InoRule edited = InoReaderApp.dataManager.mListInoRules.get(0);
        assertEquals(1, edited.conditions.size());
        // The swiped condition is deleted and a new one is inserted with a new id. The action
        // keeps its id, so it is updated in place rather than recreated.
        assertFalse(edited.conditions.get(0).id.equals(made.conditions.get(0).id));
        assertEquals(made.actions.get(0).id, edited.actions.get(0).id);
    }

    @Test
    public void aRuleIsSwitchedRunLoggedAndDeletedAndTheFreePlanCannotSwitchItOn() throws Exception {
        server.setPlan("demo@example.com", "Pro");
        RulesActivity rules = openRules();
        makeRule(rules, "Scopes", "oscilloscope");
        ListView list = rules.findViewById(R.id.swipe_target);
        list.getChildAt(0).findViewById(R.id.rule_state).performClick();
        // Tapping the switch on an enabled rule turns it off, as "0".
        waitFor(() -> InoReaderApp.dataManager.mListInoRules.get(0).ruleState.equals("0"));

        server.setPlan("demo@example.com", "Free");
        // The dialogs shadow is reset so that the latest dialog can only be the one this tap
        // opens.
        ShadowDialog.reset();
        list.getChildAt(0).findViewById(R.id.rule_state).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.sv_menu_action_overlimit) != null);
        // On the Free plan, switching a rule on shows the over-limit menu and leaves the state at
        // "0".
        assertEquals("0", InoReaderApp.dataManager.mListInoRules.get(0).ruleState);
        server.setPlan("demo@example.com", "Pro");
        list.getChildAt(0).findViewById(R.id.rule_state).performClick();
        waitFor(() -> InoReaderApp.dataManager.mListInoRules.get(0).ruleState.equals("1"));

        int unread = serverUnread("circuit.example.org/feed");
        more(rules, R.id.tv_rule_run);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String ran = InoReaderApp.context.getString(R.string.text_rule_ran_successfully);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ran.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // The message is compared with the resource text formatted with a count of 1 and an empty
        // second value, with any "%)" removed. The check thus matches the leading part of the
        // message, and running the rule must clear one unread article in the feed.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(InoReaderApp.context.getString(R.string.text_matched_articles_s_s, "1", "").replace("%)", "")));
        assertEquals(unread - 1, serverUnread("circuit.example.org/feed"));

        more(rules, R.id.tv_rule_log);
        // The log fragment must show exactly one entry, for the single run above. Going back must
        // restore the list with its one rule.
        waitFor(() -> rules.getSupportFragmentManager().findFragmentById(R.id.fragment_frame) instanceof RuleLogFragment
                && ((ListView) rules.findViewById(R.id.list_log)).getAdapter().getCount() == 1);
        rules.onBackPressed();
        waitFor(() -> rules.findViewById(R.id.swipe_target) != null && ((ListView) rules.findViewById(R.id.swipe_target)).getChildCount() == 1);
        more(rules, R.id.tv_rule_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> InoReaderApp.dataManager.mListInoRules.isEmpty() && rules.findViewById(R.id.empty_rules).getVisibility() == View.VISIBLE);
    }

    /** Waits for the red toast with this text, then clears it for the next one. */
    private static void toast(RulesActivity rules, String text) throws Exception {
        waitFor(() -> rules.findViewById(R.id.toast_text) != null && ((TextView) rules.findViewById(R.id.toast_text)).getText().toString().equals(text));
        ((TextView) rules.findViewById(R.id.toast_text)).setText("");
    }

    @Test
    public void withTheServerDownARuleSwitchRunDeleteAndReloadShowAnErrorAndKeepTheRule() throws Exception {
        server.setPlan("demo@example.com", "Pro");
        RulesActivity rules = openRules();
        makeRule(rules, "Scopes", "oscilloscope");
        // Cycling the activity brings the list back into view, where the toasts are drawn.
        controllers.get(rules).pause().resume();   // back on the list, where the toasts show
        // The limit is kept so the test can check that a failed reload leaves it untouched.
        int maxRules = InoReaderApp.dataManager.accountMaxRules;
        // With the server stopped, switching, running and deleting must each show the same error
        // toast and change nothing.
        server.stop();
        ListView list = rules.findViewById(R.id.swipe_target);
        list.getChildAt(0).findViewById(R.id.rule_state).performClick();
        toast(rules, "Processing exception");
        more(rules, R.id.tv_rule_run);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast(rules, "Processing exception");
        more(rules, R.id.tv_rule_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast(rules, "Processing exception");

        // A reload broadcast that fails must keep the loaded rule, its state, the limit and the
        // list view as they were.
        LocalBroadcastManager.getInstance(rules).sendBroadcast(new Intent("com.obroto.inoreader.RELOAD_RULES"));
        toast(rules, "Cannot load rules");
        assertEquals("1", InoReaderApp.dataManager.mListInoRules.get(0).ruleState);
        assertEquals(maxRules, InoReaderApp.dataManager.accountMaxRules);
        assertEquals(View.VISIBLE, rules.findViewById(R.id.frame_list_rules).getVisibility());
    }

    @Test
    public void aFeedFilterFromTheFeedMenuHidesWhatItMatchesAndIsEditedAndDeleted() throws Exception {
        server.setPlan("demo@example.com", "Pro");
        open("Kitchen Table");
        int all = articles().size();
        main.findViewById(R.id.top_bar_settings).performClick();
        // Item 1 of the feed's settings menu opens the filter editor.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        FilterEditActivity edit = next(main, FilterEditActivity.class);
        type(field(edit.findViewById(R.id.ll_container)), "No soup");
        tapNext(edit);
        addCondition(edit, "soup");
        tapNext(edit);
        waitFor(() -> edit.isFinishing());
        // Saving reloads the feed. It must hold one article fewer, and no title may contain soup.
        waitFor(() -> !InoReaderApp.dataManager.mArticlesLoading && articles().size() == all - 1);
        for (InoFeedArticle a : articles()) assertFalse(a.title.contains("soup"));

        ListView list = main.findViewById(R.id.swipe_target);
        // Each try scrolls up by a full list height until the header row, which tops the list, has
        // been created.
        waitFor(() -> { list.scrollListBy(-list.getHeight()); return main.findViewById(R.id.header_links) != null; }); // the header tops the list
        main.findViewById(R.id.header_links).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        FilterInfoActivity info = next(main, FilterInfoActivity.class);
        assertEquals("No soup", ((TextView) ((ViewGroup) info.findViewById(R.id.ll_container)).getChildAt(0)).getText().toString());
        info.findViewById(R.id.button_right).performClick();
        FilterEditActivity change = next(info, FilterEditActivity.class);
        // Keep-only inverts the filter, so after three taps save it and only the soup article
        // remains.
        change.findViewById(R.id.ll_keep_only).performClick();
        for (int step = 0; step < 3; step++) tapNext(change);
        waitFor(() -> change.isFinishing());
        waitFor(() -> !InoReaderApp.dataManager.mArticlesLoading && articles().size() == 1 && articles().get(0).title.contains("soup"));

        info.findViewById(R.id.button_left).performClick();
        // The left button on the info screen deletes the filter after confirmation, and the feed
        // returns to its full count.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> info.isFinishing());
        waitFor(() -> !InoReaderApp.dataManager.mArticlesLoading && articles().size() == all);
    }

    @Test
    public void anEmailActionStillShowsTheAddressTypedAfterAnotherActionIsAddedAndSavesIt() throws Exception {
        server.setPlan("demo@example.com", "Pro");
        RuleEditActivity edit = newRule(openRules(), "Mail me");
        addCondition(edit, "oscilloscope");
        shown(edit.getWindow().getDecorView(), Constants.TAG_BUT_ADD_ACTION).performClick();
        waitFor(() -> shown(edit.findViewById(R.id.list_actions), Constants.TAG_BUT_ACTION_TYPE) != null);
        shown(edit.findViewById(R.id.list_actions), Constants.TAG_BUT_ACTION_TYPE).performClick();
        choose(edit, "Send by e-mail");
        waitFor(() -> field(edit.findViewById(R.id.list_actions)) != null);
        type(field(edit.findViewById(R.id.list_actions)), "me@example.com");
        shown(edit.getWindow().getDecorView(), Constants.TAG_BUT_ADD_ACTION).performClick();
        // Adding a second action redraws the list, which the test expects to hold three rows. The
        // typed address must still be in its field.
        waitFor(() -> ((ListView) edit.findViewById(R.id.list_actions)).getChildCount() == 3);
        assertEquals("me@example.com", field(edit.findViewById(R.id.list_actions)).getText().toString());
        tapNext(edit);
        tapNext(edit);
        waitFor(() -> edit.isFinishing());
        waitFor(() -> InoReaderApp.dataManager.mListInoRules.stream().anyMatch(r -> r.name.equals("Mail me")));
        // The e-mail address is saved in the action's params followed by a pipe.
        assertEquals("me@example.com|", InoReaderApp.dataManager.mListInoRules.get(0).actions.get(0).params);
    }

    @Test
    public void aFilterNameTypedWithoutTheDoneKeyLetsNextOpenTheConditions() throws Exception {
        server.setPlan("demo@example.com", "Pro");
        open("Kitchen Table");
        main.findViewById(R.id.top_bar_settings).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        FilterEditActivity edit = next(main, FilterEditActivity.class);
        EditText name = field(edit.findViewById(R.id.ll_container));
        name.requestFocus();
        shadowOf(edit).setCurrentFocus(name);
        // The name is typed into the focused field without the done key. Next must still take it
        // and show the add-condition button.
        name.setText("No soup");
        tapNext(edit);
        assertNotNull(shown(edit.getWindow().getDecorView(), Constants.TAG_BUT_ADD_CONDITION));
    }

    @Test
    public void matchWholeWordsOnlyStaysOnAfterAConditionFieldIsChosenAndIsSavedWithTheRule() throws Exception {
        server.setPlan("demo@example.com", "Pro");
        RuleEditActivity edit = newRule(openRules(), "Clocks");
        shown(edit.getWindow().getDecorView(), Constants.TAG_BUT_ADD_CONDITION).performClick();
        waitFor(() -> field(edit.findViewById(R.id.list_conditions)) != null);
        type(field(edit.findViewById(R.id.list_conditions)), "clock");
        JellyToggleButton wholeWords = edit.findViewById(R.id.match_words_cb);
        // Whole-word matching is switched on before the match field is changed through the
        // chooser. It must stay checked and be saved as matchStrict "1".
        wholeWords.performClick();
        shown(edit.findViewById(R.id.list_conditions), Constants.TAG_BUT_MATCH_FIELD).performClick();
        choose(edit, "Title");
        assertTrue(wholeWords.isChecked());
        tapNext(edit);
        shown(edit.getWindow().getDecorView(), Constants.TAG_BUT_ADD_ACTION).performClick();
        tapNext(edit);
        tapNext(edit);
        waitFor(() -> edit.isFinishing());
        waitFor(() -> InoReaderApp.dataManager.mListInoRules.stream().anyMatch(r -> r.name.equals("Clocks")));
        assertEquals("1", InoReaderApp.dataManager.mListInoRules.get(0).matchStrict);
    }
}
