/*
 * Exercises the article list as MainActivity's drawer opens it: which articles feeds, folders,
 * Read later and tags list, paging to the end, marking read in its several ways, swiping rows,
 * tagging by key, the view options, search, active searches, global search and saving a web page.
 * A test opens a stream through the base class's open, which gives the ArticlesFragment shown,
 * reads the loaded articles through articles() and a drawer entry through row, and checks the
 * outcome against the test server through serverUnread or direct NetRequests calls. Loading and
 * marking run off the main thread, so after each action the test polls with waitFor, most often
 * until mArticlesLoading is false again. `main` is the MainActivity the base class keeps for these
 * calls.
 */
package com.obroto.inoreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.fragments.ArticlesFragment;
import com.obroto.inoreader.fragments.TagListFragment;
import com.obroto.inoreader.httpreq.JsonInoItem;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.InoCategory;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoTagSubscription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The article list, through ArticlesFragment as MainActivity's drawer opens it. */
@RunWith(RobolectricTestRunner.class)
public class ArticleListTest extends ServerTestBase {
    @Test
    public void feedsFoldersAndStarredShowTheirArticles() throws Exception {
        // Each article in a feed's stream must come from that feed.
        open("Kitchen Table");
        String feed = row("Kitchen Table").id;
        for (InoFeedArticle a : articles()) assertEquals(feed, a.origin_id);

        // A folder's stream may only hold articles from the feeds that feedsIn reports for that
        // folder; the set is built first so each article is a single lookup.
        open("Tech");
        Set<String> techFeeds = new HashSet<String>();
        for (InoTagSubscription f : InoReaderApp.dataManager.feedsIn(row("Tech").id)) techFeeds.add(f.id);
        for (InoFeedArticle a : articles()) assertTrue(a.origin_title, techFeeds.contains(a.origin_id));

        // Read later lists just the starred articles: as many as starredCount, each with
        // category_fav set to 1.
        open(InoReaderApp.context.getString(R.string.text_read_later));
        assertEquals(InoReaderApp.dataManager.starredCount, articles().size());
        for (InoFeedArticle a : articles()) assertEquals(1, a.category_fav);

        // All tagged articles opens a TagListFragment whose tags arrive after it opens, so the
        // test waits for them before looking for Projects.
        open(InoReaderApp.context.getString(R.string.item_all_tagged_articles));
        waitFor(() -> InoReaderApp.dataManager.mListInoTags.size() > 1);
        int projects = -1;
        // The index of the Projects tag is found by title and handed to the fragment's own item
        // click, as a tap on that row would.
        for (int i = 0; i < InoReaderApp.dataManager.mListInoTags.size(); i++)
            if (InoReaderApp.dataManager.mListInoTags.get(i).title.equals("Projects")) projects = i;
        ((TagListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame)).itemClick(projects);
        waitFor(() -> !InoReaderApp.dataManager.mArticlesLoading && !articles().isEmpty());
        for (InoFeedArticle a : articles()) {
            boolean tagged = false;
            // An article counts as tagged when any of its categories ends with the Projects label
            // path; the |= keeps it true once one matches.
            for (InoCategory c : a.inoCategories) tagged |= c.id.endsWith("/label/Projects");
            assertTrue(a.title, tagged);
        }
    }

    @Test
    public void nextPagesLoadUntilTheServerHasNoMore() throws Exception {
        // The first page holds just as many articles as the preload setting asks for.
        ArticlesFragment list = open(InoReaderApp.context.getString(R.string.item_all_articles));
        int firstPage = articles().size();
        assertEquals(InoReaderApp.settings.GetNumberOfArticlesToPreload(), firstPage);
        // At most ten more pages are asked for, so a server that never reports the end makes the
        // loop stop and the mDone check fail instead of the test hanging.
        for (int i = 0; i < 10 && !InoReaderApp.dataManager.mDone; i++) {
            int before = articles().size();
            // Called with false, as used here, it asks for the page after the ones already shown
            // rather than reloading the list.
            list.GetArticles(false);
            // A page has come in when the list grew or the server said there was nothing more to
            // give.
            waitFor(() -> !InoReaderApp.dataManager.mArticlesLoading && (articles().size() > before || InoReaderApp.dataManager.mDone));
        }
        assertTrue(InoReaderApp.dataManager.mDone);
        // Pages must not overlap: Set.add returns false for an id seen before, which fails the
        // test on the first repeat.
        Set<Long> ids = new HashSet<Long>();
        for (InoFeedArticle a : articles()) assertTrue("no article twice", ids.add(a.id));
        assertTrue(ids.size() > firstPage);
    }

    @Test
    public void markAllAsReadAsksFirstThenTheCountsFollow() throws Exception {
        ArticlesFragment list = open("Kitchen Table");
        String feed = row("Kitchen Table").id;
        // The feed must have unread articles on the server, or the marking below would prove
        // nothing.
        assertTrue(serverUnread(feed) > 0);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_mark_as_read));
        // Mark-as-read asks first; the test confirms the question the menu item opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> serverUnread(feed) == 0);
        // The server's count reaches zero first; the drawer row's count is then waited on
        // separately, since it follows later.
        waitFor(() -> row("Kitchen Table").unread_cnt == 0);
    }

    @Test
    public void pullingTheListDownReloadsIt() throws Exception {
        open("Kitchen Table");
        // The feed is marked read on the server behind the app's back, so the list on screen is
        // out of date: readExcept(-1) returning false shows some article still unread locally.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("s", row("Kitchen Table").id));
        new NetRequests().sendUrl(InoReaderApp.dataManager.userKey, InoReaderApp.server_address + "mark-all-as-read", params);
        assertFalse(readExcept(-1));

        // The first pull scrolls the list to its top, the second pulls the header down.
        View pull = main.findViewById(R.id.content_list);
        for (int pulls = 0; pulls < 2; pulls++) {
            // Each gesture presses at y 100 and moves down in 20-pixel steps from 120 to 1000, 45
            // moves, then lifts at 1000.
            long t = SystemClock.uptimeMillis();
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
            for (int y = 120; y <= 1000; y += 20) pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, y, 0));
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 1000, 0));
        }
        // After the reload the list matches the server again, where every article is now read.
        waitFor(() -> !InoReaderApp.dataManager.mArticlesLoading && !articles().isEmpty() && readExcept(-1));
    }

    /** A finger drawn across a row, as a person swipes it. */
    private static void swipe(View row, boolean toRight) {
        // All the events share one down time, with moves 10 ms and the lift 20 ms after it.
        long t = SystemClock.uptimeMillis();
        int w = row.getWidth(), y = row.getHeight() / 2;
        // To the right the finger starts 5 px inside the left edge and moves by 20 px; to the left
        // it starts 5 px inside the right edge and moves by -20 px. For a width of 400 to the
        // right: down at 5, moves at 25, 45 and on to 385, lift at 399.
        int from = toRight ? 5 : w - 5, step = toRight ? 20 : -20;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // The moves stop before the finger leaves the row on either side.
        for (int x = from + step; x > 0 && x < w; x += step) row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toRight ? w - 1 : 1, y, 0));
    }

    /** The list row that shows an article. */
    private View rowOf(InoFeedArticle article) {
        ListView list = main.findViewById(R.id.swipe_target);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only visible rows exist as children, so a child's index is turned into an article
            // index by adding the first visible position and taking off the header rows; with
            // first visible 3, one header and child 2 that gives article 4.
            int pos = list.getFirstVisiblePosition() + i - list.getHeaderViewsCount();
            // The article is compared by identity, so the row found shows that very object.
            if (pos >= 0 && pos < InoReaderApp.dataManager.mListInoArticles.size()
                    && InoReaderApp.dataManager.mListInoArticles.get(pos) == article) return list.getChildAt(i);
        }
        // An article scrolled out of view has no row, and the test fails here.
        throw new AssertionError("no row for " + article.title);
    }

    @Test
    public void swipingARowMarksItReadAndStarsIt() throws Exception {
        open("Kitchen Table");
        String feed = row("Kitchen Table").id;
        int unread = serverUnread(feed);
        int drawer = row("Kitchen Table").unread_cnt;
        final InoFeedArticle first = articles().get(0);
        // The first article must start unread for the swipe to have something to mark.
        assertEquals(0, first.category_readed);

        // A swipe to the right marks the row read: the flag on the article, the server's count and
        // the drawer's count each drop by one.
        swipe(rowOf(first), true);
        waitFor(() -> first.category_readed == 1 && serverUnread(feed) == unread - 1);
        assertEquals(drawer - 1, row("Kitchen Table").unread_cnt);

        // Whatever the star was before, a swipe to the left flips it; starredCount then moves by
        // +1 if it was unstarred and by -1 if it was starred.
        int fav = first.category_fav, starred = InoReaderApp.dataManager.starredCount;
        swipe(rowOf(first), false);
        waitFor(() -> first.category_fav != fav);
        assertEquals(starred + (fav == 0 ? 1 : -1), InoReaderApp.dataManager.starredCount);
    }

    /** Confirms the question the app asks, when it asks one. */
    private static void confirm(AlertDialog before) {
        // The main looper is run for half a second so a question posted after a delay has time to
        // appear.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Only a new AlertDialog that is showing is confirmed, so an action that asks nothing, or
        // the earlier dialog still being the latest, passes through untouched.
        if (ask != null && ask != before && ask.isShowing()) ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * True when every article other than index keep is read; -1 keeps none. Entries whose visual
     * is below 0 or 1000 and above are left out of the check.
     */
    private static boolean readExcept(int keep) {
        for (int i = 0; i < InoReaderApp.dataManager.mListInoArticles.size(); i++) {
            InoFeedArticle a = InoReaderApp.dataManager.mListInoArticles.get(i);
            if (i != keep && a.visual >= 0 && a.visual < 1000 && a.category_readed == 0) return false;
        }
        return true;
    }

    @Test
    public void theItemMenuMarksBelowAndAboveAsRead() throws Exception {
        ArticlesFragment list = open("Kitchen Table");
        List<InoFeedArticle> shown = articles();
        // The item menu takes an index into mListInoArticles, so the middle article of the shown
        // list is looked up there by identity.
        int middle = InoReaderApp.dataManager.mListInoArticles.indexOf(shown.get(shown.size() / 2));
        InoFeedArticle kept = InoReaderApp.dataManager.mListInoArticles.get(middle);
        // The kept article is made unread locally so the last check shows that neither marking
        // reached it.
        kept.category_readed = 0;
        list.openArtItemMenu(middle);
        // The last alert before the action is remembered so confirm can tell a new question from
        // it.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.mark_below_ll).performClick();
        confirm(before);
        list.openArtItemMenu(middle);
        before = ShadowAlertDialog.getLatestAlertDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.mark_above_ll).performClick();
        confirm(before);
        // After marking below and then above, all articles except the middle one are read.
        waitFor(() -> readExcept(middle));
        assertEquals(0, kept.category_readed);
    }

    @Test
    public void theTagKeyTagsTheSelectedArticle() throws Exception {
        open("Kitchen Table");
        InoFeedArticle first = articles().get(0);
        // The T key acts on the article at article_idx, so the first shown article is made the
        // selected one before pressing it.
        InoReaderApp.dataManager.article_idx = InoReaderApp.dataManager.mListInoArticles.indexOf(first);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_T));
        AlertDialog tags = ShadowAlertDialog.getLatestAlertDialog();
        // The tag question is a multi-choice list; Projects is checked by its text and the choice
        // confirmed.
        ListView choices = (ListView) shadowOf(tags).getView();
        for (int i = 0; i < choices.getCount(); i++) if (choices.getItemAtPosition(i).equals("Projects")) choices.setItemChecked(i, true);
        tags.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String url = InoReaderApp.server_address + "stream/contents/user/-/label/Projects";
        // The server's Projects label stream is fetched again until it lists the tagged article's
        // title.
        waitFor(() -> new NetRequests().getJSONFromUrl(url).toString().contains(first.title));
    }

    @Test
    public void markingOlderThanADayLeavesTheNewerUnread() throws Exception {
        open("Kitchen Table");
        String feed = row("Kitchen Table").id;
        // The cut-off is in seconds, like published: the current time divided by 1000, less 86400
        // seconds.
        long dayAgo = System.currentTimeMillis() / 1000 - 24 * 3600;
        int newerUnread = 0;
        // Only unread articles newer than a day should remain unread after the marking.
        for (InoFeedArticle a : articles()) if (a.category_readed == 0 && a.published > dayAgo) newerUnread++;
        // The server must hold more unread than that, or marking the older ones would change
        // nothing.
        assertTrue(serverUnread(feed) > newerUnread);
        final int expected = newerUnread;
        // A long press on the toolbar's mark-as-read opens the choice of ages; assertTrue checks
        // that the long press was handled.
        assertTrue(main.findViewById(R.id.action_mark_as_read).performLongClick());
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_mark_one_day).performClick();
        confirm(before);
        waitFor(() -> serverUnread(feed) == expected);
    }

    @Test
    public void clearingStarsEmptiesStarred() throws Exception {
        // On Read later, mark-as-read clears the stars rather than marking articles read.
        ArticlesFragment list = open(InoReaderApp.context.getString(R.string.text_read_later));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_mark_as_read));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test waits until a fresh GetInoItems call succeeds and starredCount has dropped to
        // zero.
        waitFor(() -> new JsonInoItem().GetInoItems().success && InoReaderApp.dataManager.starredCount == 0);
    }

    @Test
    public void viewOptionsFilterSortAndStyleTheStream() throws Exception {
        ArticlesFragment list = open(InoReaderApp.context.getString(R.string.item_all_articles));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_articles_view_type));
        // The unread filter stores 1 as the articles filter, and the reloaded list holds only
        // unread articles.
        ShadowDialog.getLatestDialog().findViewById(R.id.unread_txt).performClick();
        waitFor(() -> !InoReaderApp.dataManager.mArticlesLoading && !articles().isEmpty());
        assertEquals(1, InoReaderApp.settings.GetArticlesFilter());
        for (InoFeedArticle a : articles()) assertEquals(a.title, 0, a.category_readed);

        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_articles_view_type));
        // Oldest first stores 1 as the sort order, so the first article's date is not later than
        // the last one's.
        ShadowDialog.getLatestDialog().findViewById(R.id.oldest_txt).performClick();
        waitFor(() -> !InoReaderApp.dataManager.mArticlesLoading && articles().size() > 1);
        assertEquals(1, InoReaderApp.settings.GetArticlesSortOrder());
        assertTrue(articles().get(0).published <= articles().get(articles().size() - 1).published);

        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_articles_view_type));
        // Magazine style sets viewType to 1 and is also kept as the style of the root stream.
        ShadowDialog.getLatestDialog().findViewById(R.id.magazine_button).performClick();
        assertEquals(1, InoReaderApp.dataManager.viewType);
        assertEquals(1, InoReaderApp.dataManager.getItemViewStyle("state/com.google/root"));
    }

    @Test
    public void searchFindsTheTermAndAnEmptyTermIsIgnored() throws Exception {
        ArticlesFragment list = open(InoReaderApp.context.getString(R.string.item_all_articles));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_articles_search));
        EditText term = main.findViewById(R.id.bar_search_edit);
        // A term of blanks only is dropped: no load starts.
        term.setText("   ");
        term.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertFalse(InoReaderApp.dataManager.mArticlesLoading);

        term.setText("lentil");
        term.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waiting for a first title that holds the term keeps the list shown before the search
        // from passing for its results.
        waitFor(() -> !InoReaderApp.dataManager.mArticlesLoading && !articles().isEmpty()
                && articles().get(0).title.toLowerCase().contains("lentil"));
        // Each result holds the term in its title or its content, in any case.
        for (InoFeedArticle a : articles()) assertTrue(a.title, (a.title + a.content).toLowerCase().contains("lentil"));

        // Typing a prefix of an earlier term lists recent searches, and the first of them holds
        // lentil.
        term.setText("len");
        ListView recent = main.findViewById(R.id.list_recent_searches);
        waitFor(() -> recent.getAdapter() != null && recent.getAdapter().getCount() > 0);
        assertTrue(texts(recent.getAdapter().getView(0, null, recent)).contains("lentil"));
    }

    @Test
    public void aSearchIsSavedAsAnActiveSearchOnAPaidPlan() throws Exception {
        // Saving a search as an active search needs a paid plan, so demo is moved to Pro first.
        server.setPlan("demo@example.com", "Pro");
        ArticlesFragment list = open(InoReaderApp.context.getString(R.string.item_all_articles));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_articles_search));
        EditText term = main.findViewById(R.id.bar_search_edit);
        term.setText("lentil");
        term.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> !InoReaderApp.dataManager.mArticlesLoading && !articles().isEmpty());
        main.findViewById(R.id.button_create_active_search).performClick();
        // The test waits until the saved search is among the downloaded items, typed active_search
        // with the term as its title, and item_id shows it is the stream now open.
        waitFor(() -> {
            for (InoTagSubscription item : InoReaderApp.dataManager.mDownloadedItems)
                if (item.type.equals("active_search") && item.title.equals("lentil")) return InoReaderApp.dataManager.item_id.equals(item.id);
            return false;
        });
    }

    @Test
    public void globalSearchFindsUnsubscribedFeedsAndTheFilterNarrowsIt() throws Exception {
        // The second account is moved to Pro and signed in; the test waits until its tree holds
        // Space.
        server.setPlan("second@example.com", "Pro");
        main = signIn("second@example.com", "second1234");
        waitFor(() -> InoReaderApp.dataManager.mMainInoItems.stream().anyMatch(item -> item.title.equals("Space")));
        ArticlesFragment list = open(InoReaderApp.context.getString(R.string.item_all_articles));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_articles_search));
        EditText term = main.findViewById(R.id.bar_search_edit);
        term.setText("ponds");
        term.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> !InoReaderApp.dataManager.mArticlesLoading);
        // None of the account's own feeds has an article for ponds.
        assertTrue(articles().isEmpty());

        // The global search also reaches feeds the account does not follow and finds one article,
        // from Field Journal.
        main.findViewById(R.id.tv_search_global).performClick();
        waitFor(() -> !InoReaderApp.dataManager.mArticlesLoading && articles().size() == 1);
        assertEquals("Field Journal", articles().get(0).origin_title);

        // Narrowing the global search to titles only leaves no result for ponds once the dialog is
        // closed.
        main.findViewById(R.id.button_search_filter).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_title_only).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        waitFor(() -> !InoReaderApp.dataManager.mArticlesLoading && articles().isEmpty());
    }

    /**
     * Joins the texts of every TextView in a view tree, depth first and with no separator; any
     * other view adds nothing.
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    @Test
    public void aWebPageIsSavedFromTheSavedPages() throws Exception {
        // On the saved web pages the bottom button opens a prompt for the address of the page to
        // save.
        open(InoReaderApp.context.getString(R.string.item_saved_web_pages));
        main.findViewById(R.id.but_mark_all).performClick();
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(save).getView()).setText("https://pages.example.org/notes/field-guide");
        // After saving, the server's saved-pages stream is fetched again until it holds the page's
        // address.
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String url = InoReaderApp.server_address + "stream/contents/user/-/state/com.google/saved-web-pages";
        waitFor(() -> new NetRequests().getJSONFromUrl(url).toString().contains("field-guide"));
    }
}
