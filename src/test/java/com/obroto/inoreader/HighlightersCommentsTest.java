/*
 * Robolectric tests that drive the highlighter screens and an article's comments as a user would,
 * by clicking views, and then check the app's stored data, the rendered rows or the server's
 * comment data. Most tests sign in or open the "Kitchen Table" feed, move from screen to screen
 * with next, and repeat waitFor checks until the asynchronous results show up in
 * InoReaderApp.dataManager or in the lists. The PageScripts shadow records every script that any
 * WebView runs, so a test can check which highlighting call the article page made. The helpers
 * save, discussion, comment, write and likes hold the click sequences that the tests reuse.
 */
package com.obroto.inoreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obroto.inoreader.activities.CommentsActivity;
import com.obroto.inoreader.activities.PageActivity;
import com.obroto.inoreader.highlighters.EditHighlighterActivity;
import com.obroto.inoreader.highlighters.HighlightersActivity;
import com.obroto.inoreader.httpreq.JsonInoArticles;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoHighlightedSection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Highlighters, opened from the drawer, and an article's comments, opened from its page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HighlightersCommentsTest.PageScripts.class)
public class HighlightersCommentsTest extends ServerTestBase {

    /** The WebView, keeping every script the page is asked to run (the page marks highlighter terms by script). */
    @Implements(WebView.class)
    public static class PageScripts extends ShadowWebView {
        /**
         * This list is static, so it is shared by every WebView and kept between tests in the same
         * run; a test that checks it has to clear it first.
         */
        static final List<String> run = new ArrayList<>();

        /**
         * Each script is recorded before the normal ShadowWebView handling runs, so any callback
         * still behaves as it would without this override.
         */
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Scripts are kept in the order they are run, and none are removed here.
            run.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Saves the editor's highlighter once its terms are done, if its save button is on. */
    private static void save(EditHighlighterActivity edit, String name) {
        ((EditText) edit.findViewById(R.id.etName)).setText(name);
        ((EditText) edit.findViewById(R.id.etTerm)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Idling the main looper runs the tasks that the Done action posted, so the term is
        // handled before the save click reads the editor.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // If the editor's input is not valid, this click leaves the editor open and the save
        // button dimmed to alpha 0.5.
        edit.findViewById(R.id.buttonSaveChanges).performClick();
    }

    /**
     * Runs one highlighter from creation to deletion, and checks in between that an open article
     * page asks to mark its term.
     */
    @Test
    public void aHighlighterIsAddedEditedSwitchedDeletedAndMarksArticles() throws Exception {
        // The shared script list may still hold scripts from earlier tests, which would make the
        // check on the highlight call pass without cause.
        PageScripts.run.clear();
        main = signIn("demo@example.com", "demo1234");
        // The drawer row has to exist before indexOf runs, or the index would be -1.
        waitFor(() -> InoReaderApp.dataManager.mMainInoItems.stream().anyMatch(item -> item.title.equals("Highlighters")));
        int group = InoReaderApp.dataManager.mMainInoItems.indexOf(row("Highlighters"));
        ExpandableListView drawer = main.findViewById(R.id.drawer_list);
        // The group's packed position is turned into a flat list position, because
        // performItemClick takes a flat position.
        drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
        HighlightersActivity list = next(main, HighlightersActivity.class);
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_highlighters).getVisibility());

        // On the Free plan too: the only plan check (the add button) gives way to the list's own state.
        list.findViewById(R.id.button_add_new).performClick();
        EditHighlighterActivity add = next(list, EditHighlighterActivity.class);
        ((EditText) add.findViewById(R.id.etTerm)).setText("lentil");
        // Colour button 3 is what later gives the stored highlighter a color_id of 3, and that
        // value survives the edit.
        add.findViewById(R.id.but_color_3).performClick();
        // A name of a single space does not count, so the editor stays open and the check below
        // finds the button dimmed.
        save(add, " ");
        assertEquals(0.5f, add.findViewById(R.id.buttonSaveChanges).getAlpha(), 0);
        save(add, "Legumes");
        waitFor(add::isFinishing);
        // Pausing and resuming the list makes it show the highlighter the editor just saved.
        controllers.get(list).pause().resume();
        ListView rows = list.findViewById(R.id.swipe_target);
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("lentil", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_highlighter_terms)).getText().toString());

        open("Kitchen Table");
        PageActivity page = ArticlePageTest.read(articles().get(0));
        WebView web = page.mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).htmlContent;
        // Calling onPageFinished directly stands in for the page load, which is what makes the
        // page run its highlight_terms script.
        shadowOf(web).getWebViewClient().onPageFinished(web, null);
        assertTrue(PageScripts.run.stream().anyMatch(s -> s.startsWith("highlight_terms([{\"term\":\"lentil\"")));

        // Tapping an existing row opens the editor with that highlighter, not a blank one.
        rows.getChildAt(0).findViewById(R.id.highlighter_content).performClick();
        EditHighlighterActivity edit = next(list, EditHighlighterActivity.class);
        ((EditText) edit.findViewById(R.id.etTerm)).setText("cumin");
        save(edit, "Spices");
        // The rename to "Spices" is checked only after the new term has reached the stored
        // highlighters, since saving is asynchronous.
        waitFor(() -> InoReaderApp.dataManager.userInfo.highlighters.toString().contains("cumin"));
        JSONObject hl = InoReaderApp.dataManager.userInfo.highlighters.getJSONObject(0);
        assertEquals("Spices", hl.getString("name"));
        assertEquals(3, hl.getInt("color_id"));

        controllers.get(list).pause().resume();
        // A new highlighter starts enabled, so the first tap must give 0 and the second must give
        // 1; each waitFor lambda captures that loop's value.
        for (int enabled : new int[]{0, 1}) {
            rows.getChildAt(0).findViewById(R.id.highlighter_state).performClick();
            waitFor(() -> InoReaderApp.dataManager.userInfo.highlighters.optJSONObject(0).optInt("enabled") == enabled);
        }

        rows.getChildAt(0).findViewById(R.id.icon_more).performClick();
        list.findViewById(R.id.tv_delete).performClick();
        // Deleting only happens after the confirm dialog's positive button is clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> InoReaderApp.dataManager.userInfo.highlighters.length() == 0);
        // Once the last highlighter is gone, the empty view is shown again.
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_highlighters).getVisibility());
    }

    /**
     * Checks that a term typed into an added row is saved even though Done was never pressed for
     * it.
     */
    @Test
    public void aNewHighlighterNamedAfterAddingATermSavesWithoutPressingDone() throws Exception {
        main = signIn("demo@example.com", "demo1234");
        tap("Highlighters");
        HighlightersActivity list = next(main, HighlightersActivity.class);
        list.findViewById(R.id.button_add_new).performClick();
        EditHighlighterActivity add = next(list, EditHighlighterActivity.class);
        ((EditText) add.findViewById(R.id.etTerm)).setText("lentil");
        // The editor's add button adds a new term row, and idling lets that row appear before it
        // is filled in.
        add.findViewById(R.id.button_add_new).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) add.findViewById(R.id.etName)).setText("Legumes");
        ViewGroup rows = add.findViewById(R.id.ll_scroll_content);
        ((EditText) rows.getChildAt(rows.getChildCount() - 2).findViewById(R.id.etTerm)).setText("chickpea");   // the new term, above "+ add term"
        add.findViewById(R.id.buttonSaveChanges).performClick();
        waitFor(add::isFinishing);
        JSONObject hl = InoReaderApp.dataManager.userInfo.highlighters.getJSONObject(0);
        assertEquals("Legumes", hl.getString("name"));
        // The terms keep the order of their rows, and each term has case_sensitive set to 0.
        assertEquals("[{\"term\":\"lentil\",\"case_sensitive\":0},{\"term\":\"chickpea\",\"case_sensitive\":0}]", hl.getJSONArray("terms").toString());
    }

    /**
     * Only the enabled highlighter marks text, so "greens" from the disabled one never appears.
     */
    @Test
    public void termsMarkWholeWordsOrExactTextInEnabledHighlighters() throws Exception {
        open("Kitchen Table");
        InoReaderApp.dataManager.userInfo.highlighters = new JSONArray("[{\"enabled\":1,\"color_id\":2,\"terms\":["
                + "{\"term\":\"lentil\"},{\"term\":\"RED\"},{\"term\":\"red l\"},{\"term\":\"cumin, lemon\"}]},"
                + "{\"enabled\":0,\"color_id\":1,\"terms\":[{\"term\":\"greens\"}]}]");
        InoFeedArticle soup = articles().get(0);   // "Weeknight lentil soup ...": "Red lentils, cumin, lemon and whatever greens ..."
        // This fills soup.highlightedSections from the highlighters set just above.
        new JsonInoArticles().processHighlightedSetcions(soup);
        List<String> marked = new ArrayList<>();
        // Sections of type 1 index into the title and all others into textContent, so each entry
        // reads type:marked text:colour, as in "1:lentil:2".
        for (InoHighlightedSection s : soup.highlightedSections)
            marked.add(s.type + ":" + (s.type == 1 ? soup.title : soup.textContent).substring(s.range.start, s.range.end) + ":" + s.color);
        // Word terms: whole words, case as set (not "lentils"); other terms: the exact text ("red l" isn't "Red l").
        assertEquals(List.of("1:lentil:2", "2:Red:2", "2:cumin, lemon:2"), marked);
    }

    /** The comments screen from the article page's more menu. */
    private static CommentsActivity discussion(PageActivity page) {
        // The more button opens a dialog, and its discussion row opens the comments screen.
        page.findViewById(R.id.btn_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_discussion).performClick();
        return next(page, CommentsActivity.class);
    }

    /** The row of the comments list that shows this text. */
    private static View comment(CommentsActivity screen, String text) {
        // Rows are built fresh from the adapter with no view to reuse, so rows that are off screen
        // are found too; the first match is returned, or null if none matches.
        ListView list = screen.findViewById(R.id.swipe_target);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView body = row.findViewById(R.id.txt_content);
            // Rows that have no txt_content view are skipped.
            if (body != null && body.getText().toString().equals(text)) return row;
        }
        return null;
    }

    /**
     * Writes into the most recent dialog, so it has to be called right after the click that opens
     * the composer.
     */
    private static void write(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txt_to_send)).setText(text);
        dialog.findViewById(R.id.comment_send_ico).performClick();
    }

    private static String likes(View row) {
        TextView count = row.findViewById(R.id.txt_like_count);
        // A hidden count is returned as "", which is how an unliked comment is told apart.
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    /**
     * Checks writing a comment, replying twice in one thread, liking then unliking, and flagging.
     */
    @Test
    public void commentsAreListedWrittenAnsweredLikedAndFlagged() throws Exception {
        open("Kitchen Table");
        InoFeedArticle soup = articles().get(0);
        CommentsActivity screen = discussion(ArticlePageTest.read(soup));
        String theirs = "A squeeze of lime works as well as lemon.";
        assertTrue(comment(screen, theirs) != null);
        // The article starts with one comment written by another account.
        assertEquals(1, soup.commentsCount);

        screen.findViewById(R.id.comment_hint_txt).performClick();
        write("Lime & coriander, then.");
        waitFor(() -> soup.commentsCount == 2 && comment(screen, "Lime & coriander, then.") != null);

        // A reply is written to the other account's comment, and then a reply to that reply.
        comment(screen, theirs).findViewById(R.id.reply_icon).performClick();
        write("Which lime?");
        waitFor(() -> soup.commentsCount == 3);
        comment(screen, "Which lime?").findViewById(R.id.reply_icon).performClick();
        write("Any.");
        waitFor(() -> soup.commentsCount == 4);
        // A thread: the replies right under the comment that started it, each naming the one it answers.
        ListView list = screen.findViewById(R.id.swipe_target);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Everything from " •" onward is cut from the subtext, leaving only the leading text,
            // such as "now" or the name being answered.
            shown.add(((TextView) row.findViewById(R.id.txt_subtext)).getText().toString().replaceAll(" \u2022.*", "")
                    + "|" + ((TextView) row.findViewById(R.id.txt_content)).getText());
        }
        int at = shown.indexOf("now|" + theirs);
        // The two replies are compared as a set, so they may come in either order in the two rows
        // right after the comment they belong to.
        assertEquals(shown.toString(), Set.of("Second Reader|Which lime?", "Demo|Any."), Set.copyOf(shown.subList(at + 1, at + 3)));

        // The first tap on like shows a count of "1", and the second hides the count again.
        for (String count : new String[]{"1", ""}) {
            comment(screen, theirs).findViewById(R.id.like_icon).performClick();
            waitFor(() -> likes(comment(screen, theirs)).equals(count));
        }
        assertTrue(comment(screen, theirs).findViewById(R.id.flag_icon).isEnabled());
        comment(screen, theirs).findViewById(R.id.flag_icon).performClick();
        waitFor(() -> !comment(screen, theirs).findViewById(R.id.flag_icon).isEnabled());
        // The user's own reply "Any." has no flag button.
        assertEquals(View.GONE, comment(screen, "Any.").findViewById(R.id.flag_icon).getVisibility());
    }

    /**
     * Checks that a broadcast note sent with the "My connections" privacy is stored that way and
     * is hidden from an account that is not connected.
     */
    @Test
    public void aBroadcastNoteKeepsItsPrivacy() throws Exception {
        open("Kitchen Table");
        InoFeedArticle soup = articles().get(0);
        PageActivity page = ArticlePageTest.read(soup);
        page.findViewById(R.id.btn_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_broadcast).performClick();
        Dialog note = ShadowDialog.getLatestDialog();
        ((ListView) note.findViewById(R.id.list_privacy)).performItemClick(null, 2, 2);
        assertEquals("My connections", ((TextView) note.findViewById(R.id.scope_text)).getText().toString());
        write("Dinner tonight");
        List<NameValuePair> article = List.of(new NameValuePair("i", String.valueOf(soup.id)));
        // The stored comments are read straight from the server until the note shows up.
        waitFor(() -> String.valueOf(new NetRequests().getJSONFromUrl(InoReaderApp.server_address + "comments/get", article))
                .contains("\"commentBody\":\"Dinner tonight\",\"userId\""));
        assertTrue(new NetRequests().getJSONFromUrl(InoReaderApp.server_address + "comments/get", article).toString()
                .matches(".*Dinner tonight.*\"privacy\":1,\"isBroadcast\":1.*"));

        // Another account, not connected to this one, doesn't see it.
        String login = new NetRequests().sendUrl("", server.baseUrl() + "accounts/ClientLogin",
                List.of(new NameValuePair("Email", "second@example.com"), new NameValuePair("Passwd", "second1234")));
        // The Auth token is cut out of the ClientLogin reply and used as the second account's
        // credential for reading the comments.
        String theirs = new NetRequests().sendUrl(login.replaceAll("(?s).*Auth=(\\w+).*", "$1"), InoReaderApp.server_address + "comments/get",
                article);
        // The other account still sees the existing lime comment, which shows that the request
        // worked, but it does not see the note.
        assertTrue(theirs.contains("lime") && !theirs.contains("Dinner tonight"));
    }
}
