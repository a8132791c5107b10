/*
 * Walks the signed-out landing and topics, the onboarding that subscribes the picked categories
 * once signed in, and the signed-in Discover screen with its search, newsletter and Bluesky
 * dialogs, the Free plan's limit and the catalog with its previews and back navigation. Helpers
 * give the screen each step leads to: landing() starts from BootstrapActivity with nobody signed
 * in, discover() and search() sign demo in first, catalogFeeds opens the catalog on the shared
 * `main` and preview opens a feed from it. Lists are read through rows, which builds each adapter
 * row, and the drawer and the account's feeds through dataManager or the server's subscription
 * list. Results that arrive asynchronously are polled with waitFor, and the main looper is idled
 * after clicks whose screen changes are posted.
 */
package com.obroto.inoreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obroto.inoreader.activities.BootstrapActivity;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.datamanager.DataManager;
import com.obroto.inoreader.inotypes.CategoriesChild;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.listviews.HeaderGridView;
import com.obroto.inoreader.login.DiscoveryActivity;
import com.obroto.inoreader.login.LandingActivity;
import com.obroto.inoreader.login.RegistrationActivity;
import com.obroto.inoreader.login.SignInActivity;
import com.obroto.inoreader.fragments.ArtPop;
import com.obroto.inoreader.fragments.CatalogFragment;
import com.obroto.inoreader.fragments.DiscoverFragment;
import com.obroto.inoreader.fragments.FeedPop;
import com.obroto.inoreader.fragments.HomeFragment;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.userlanding.DiscoverCategoriesActivity;
import com.obroto.inoreader.userlanding.DiscoverSearchActivity;
import com.obroto.inoreader.userlanding.DiveInArticlesActivity;
import com.obroto.inoreader.userlanding.TopicActivity;
import com.obroto.inoreader.userlanding.UserLandingActivity;
import com.obroto.inoreader.userlanding.UserSignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Landing, onboarding and discover, from the app's start against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest extends ServerTestBase {

    /** The texts of a list's rows (view id: the row's title), as its adapter builds them. */
    private static List<String> rows(ListView list, int titleId) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, with no recycled view, so rows beyond the
            // screen count too; a row without the title view adds nothing.
            TextView title = list.getAdapter().getView(i, null, list).findViewById(titleId);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    private static UserLandingActivity landing() {
        // With nobody signed in, the start leads to UserLandingActivity.
        return next(Robolectric.buildActivity(BootstrapActivity.class).setup().get(), UserLandingActivity.class);
    }

    @Test
    public void landingShowsTheTopicsWhichOpenTheirFeedsAndLeadsToAccounts() throws Exception {
        UserLandingActivity landing = landing();
        LinearLayout topics = landing.findViewById(R.id.ll_topics);
        // The landing fills its topics asynchronously; the second of its three topics is Science.
        waitFor(() -> topics.getChildCount() == 3);
        assertEquals("Science", ((TextView) topics.getChildAt(1).findViewById(R.id.text_topic)).getText().toString());
        topics.getChildAt(1).performClick();
        TopicActivity topic = next(landing, TopicActivity.class);
        ListView feeds = topic.findViewById(R.id.list_topic_feeds);
        // Comparing whole lists checks the order as well as that no other feed is shown.
        waitFor(() -> rows(feeds, R.id.feed_title).equals(List.of("Field Journal", "Tide Pool Times")));

        // The account button opens the sign-in screen, which goes on at once to registration; the
        // sign-in text opens the sign-in screen alone.
        landing.findViewById(R.id.but_account).performClick();
        next(next(landing, SignInActivity.class), RegistrationActivity.class);
        landing.findViewById(R.id.text_sign_in).performClick();
        next(landing, SignInActivity.class);
    }

    @Test
    public void signedOutATopicsFeedsEachPreviewTheirOwnArticles() throws Exception {
        UserLandingActivity landing = landing();
        LinearLayout topics = landing.findViewById(R.id.ll_topics);
        waitFor(() -> topics.getChildCount() == 3);
        topics.getChildAt(1).performClick();   // Science
        TopicActivity topic = next(landing, TopicActivity.class);
        ListView feeds = topic.findViewById(R.id.list_topic_feeds);
        waitFor(() -> rows(feeds, R.id.feed_title).size() == 2);
        // The newest article of each Science feed, in the order of its rows.
        String[] newest = {"Counting frogs by their songs", "Sea stars are back on the north shore"};
        for (int i = 0; i < 2; i++) {
            // Each feed opens its own preview, whose first article must be that feed's newest, so
            // an earlier preview's articles cannot pass for the second feed's.
            feeds.getAdapter().getView(i, null, feeds).findViewById(R.id.ll_feed).performClick();
            next(topic, DiveInArticlesActivity.class);
            waitFor(() -> !articles().isEmpty());
            assertEquals(newest[i], articles().get(0).title);
        }
    }

    /** The folder or feed rows of the drawer, by title. */
    private static List<String> drawer() {
        List<String> titles = new ArrayList<>();
        // Entries with a negative visual are left out.
        for (InoTagSubscription item : InoReaderApp.dataManager.mMainInoItems) if (item.visual >= 0) titles.add(item.title);
        return titles;
    }

    /** The titles of the signed-in account's feeds in that folder, in alphabetical order. */
    private static List<String> feedsIn(String folder) {
        List<String> titles = new ArrayList<>();
        for (InoTagSubscription item : InoReaderApp.dataManager.mDownloadedItems)
            if (item.inoCategories.stream().anyMatch(c -> c.label.equals(folder))) titles.add(item.title);
        // sort(null) uses the strings' natural order, so the check does not depend on the order
        // the server lists them in.
        titles.sort(null);
        return titles;
    }

    @Test
    public void onboardingSubscribesThePickedFeedsIntoTheirCategoriesOnceSignedIn() throws Exception {
        InoReaderApp.dataManager.userKey = "revoked";   // a session the server no longer accepts ends on LandingActivity
        InoReaderApp.dataManager.SaveUserData();
        InoReaderApp.dataManager = new DataManager();
        MainActivity main = next(Robolectric.buildActivity(BootstrapActivity.class).setup().get(), MainActivity.class);
        waitFor(() -> !InoReaderApp.dataManager.isLogged());
        LandingActivity landing = next(main, LandingActivity.class);
        landing.findViewById(R.id.but_dive).performClick();
        DiscoveryActivity discovery = next(landing, DiscoveryActivity.class);
        // The grid's positions count its header row, one slot for each column, so the first
        // category sits at numColumns and +1 and +2 are the second and third.
        HeaderGridView grid = discovery.findViewById(R.id.add_drawer_list);
        waitFor(() -> InoReaderApp.dataManager.mCategories.size() == 3);
        grid.performItemClick(null, grid.getNumColumns() + 1, 0);   // Science
        grid.performItemClick(null, grid.getNumColumns() + 2, 0);   // Lifestyle
        discovery.findViewById(R.id.but_next).performClick();
        // The looper is idled so the next step's screen is built before its rows are awaited.
        shadowOf(Looper.getMainLooper()).idle();
        List<CategoriesChild> rows = InoReaderApp.dataManager.mCategoriesChild;
        waitFor(() -> rows.size() == 7);   // two category rows, their feeds all picked
        ListView list = discovery.findViewById(R.id.add_cat_list);
        // Every feed of the picked categories starts picked; tapping Orbit Report's plus unpicks
        // it, which is why Science later lacks it. The adapter position adds the list's header
        // rows.
        int orbit = rows.indexOf(rows.stream().filter(r -> r.title.equals("Orbit Report")).findFirst().get());
        list.getAdapter().getView(orbit + list.getHeaderViewsCount(), null, list).findViewById(R.id.pop_plus).performClick();
        discovery.findViewById(R.id.but_next).performClick();

        // The last step of onboarding asks for an account; the picks are applied once sign-in
        // succeeds.
        SignInActivity signIn = next(discovery, SignInActivity.class);
        ((EditText) signIn.findViewById(R.id.email)).setText("second@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("second1234");
        signIn.findViewById(R.id.sign_in_button).performClick();
        waitFor(() -> InoReaderApp.dataManager.isLogged());
        next(signIn, MainActivity.class);
        // The picked categories become folders in the drawer, each holding just the feeds that
        // stayed picked.
        waitFor(() -> drawer().containsAll(List.of("Science", "Lifestyle")));
        assertEquals(List.of("Field Journal", "Tide Pool Times"), feedsIn("Science"));
        assertEquals(List.of("Bread Basket", "Kitchen Table"), feedsIn("Lifestyle"));
    }

    /** Signs demo in and opens Discover from the drawer. */
    private static DiscoverFragment discover() throws Exception {
        main = signIn("demo@example.com", "demo1234");
        // Discover is tapped by its drawer title, and the looper is idled so the fragment swap has
        // run before it is read.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof HomeFragment);   // the tree has loaded
        tap("Discover");
        shadowOf(Looper.getMainLooper()).idle();
        return (DiscoverFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    @Test
    public void discoverShowsTheTopicsAndTrending() throws Exception {
        DiscoverFragment discover = discover();
        LinearLayout topics = discover.view.findViewById(R.id.ll_topics);
        // Signed in, Discover shows two topics a row and three trending articles.
        waitFor(() -> topics.getChildCount() == 2);   // two topics a row
        LinearLayout trending = discover.view.findViewById(R.id.ll_articles);
        waitFor(() -> trending.getChildCount() == 3);
        // Trending opens a preview with more than three articles and no subscribe button.
        discover.view.findViewById(R.id.but_trending).performClick();
        DiveInArticlesActivity preview = next(main, DiveInArticlesActivity.class);
        waitFor(() -> articles().size() > 3);
        assertEquals(View.GONE, preview.findViewById(R.id.but_subscribe).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTopicWithoutItsOwnCoverShowsAPlainOneUnderItsTitle() throws Exception {
        LinearLayout topics = discover().view.findViewById(R.id.ll_topics);
        waitFor(() -> topics.getChildCount() == 2);
        // The second child of the first topic row is the Science tile.
        View science = ((ViewGroup) topics.getChildAt(0)).getChildAt(1);
        Bitmap tile = Bitmap.createBitmap(science.getWidth(), science.getHeight(), Bitmap.Config.ARGB_8888);
        science.draw(new Canvas(tile));
        // The pixel 2 px in from the left at half height lies beside the title; fully opaque and
        // darker than half luminance shows a plain cover was drawn there.
        int cover = tile.getPixel(2, tile.getHeight() / 2);   // beside the white title
        assertTrue(Color.alpha(cover) == 255 && Color.luminance(cover) < 0.5f);
        StartAppTest.screenshot(main, "discover-topics");
    }

    @Test
    public void aTopicsFeedIsPreviewedThenSubscribedAndJoinsTheDrawer() throws Exception {
        DiscoverFragment discover = discover();
        LinearLayout topics = discover.view.findViewById(R.id.ll_topics);
        waitFor(() -> topics.getChildCount() == 2);
        ((ViewGroup) topics.getChildAt(0)).getChildAt(1).performClick();   // Science
        DiscoverCategoriesActivity science = next(main, DiscoverCategoriesActivity.class);
        ((LinearLayout) science.findViewById(R.id.ll_categories)).getChildAt(0).performClick();   // Nature
        TopicActivity nature = next(science, TopicActivity.class);
        ListView feeds = nature.findViewById(R.id.list_topic_feeds);
        waitFor(() -> rows(feeds, R.id.feed_title).equals(List.of("Field Journal", "Tide Pool Times")));
        // Row 1 is Tide Pool Times; its preview lists its three articles, newest first.
        feeds.getAdapter().getView(1, null, feeds).findViewById(R.id.ll_feed).performClick();
        DiveInArticlesActivity preview = next(nature, DiveInArticlesActivity.class);
        waitFor(() -> articles().size() == 3);
        assertEquals("Sea stars are back on the north shore", articles().get(0).title);

        // Subscribing from the preview adds the feed to the drawer and hides the button.
        preview.findViewById(R.id.but_subscribe).performClick();
        waitFor(() -> drawer().contains("Tide Pool Times"));
        assertEquals(View.GONE, preview.findViewById(R.id.but_subscribe).getVisibility());
    }

    @Test
    public void searchFindsDirectoryFeedsButNotForOneLetter() throws Exception {
        DiscoverSearchActivity search = search();
        EditText query = search.findViewById(R.id.et_search);
        ListView results = search.findViewById(R.id.list_search);
        // A single letter starts no search; the adapter's count less its header rows is zero.
        query.setText("k");
        query.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, results.getAdapter().getCount() - results.getHeaderViewsCount());
        // A whole word lists the one matching directory feed.
        query.setText("kernel");
        query.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> rows(results, R.id.title).equals(List.of("Kernel Digest")));
    }

    @Test
    public void aNewsletterGetsASuggestedAddressAndJoinsTheDrawer() throws Exception {
        // The name typed suggests an address: lower case with a dot for the space, so "Weekly
        // Digest" gives "weekly.digest".
        discover().view.findViewWithTag(6).performClick();   // the newsletter button
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_newsletter_name)).setText("Weekly Digest");
        EditText address = dialog.findViewById(R.id.et_email_address);
        waitFor(() -> address.getText().toString().equals("weekly.digest"));
        // Saving closes the dialog and the newsletter joins the drawer.
        dialog.findViewById(R.id.but_save_newsletter).performClick();
        waitFor(() -> drawer().contains("Weekly Digest"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void blueskyConnectsWithAHandleAndAppPasswordOnItsHost() throws Exception {
        // Connecting Bluesky is only offered on a paid plan, so demo is moved to Pro first.
        server.setPlan("demo@example.com", "Pro");
        discover().view.findViewWithTag(8).performClick();   // the Bluesky button
        DiscoverSearchActivity search = next(main, DiscoverSearchActivity.class);
        search.getWindow().getDecorView().findViewWithTag(108).performClick();   // connect your account
        Dialog connect = ShadowDialog.getLatestDialog();
        TextView button = connect.findViewById(R.id.text_connect);
        ((EditText) connect.findViewById(R.id.edit_add_password)).setText("abcd-efgh");
        assertFalse(button.isEnabled());   // no handle
        ((EditText) connect.findViewById(R.id.edit_user_name)).setText("demo.example.social");
        assertTrue(button.isEnabled());

        // The hosting provider dialog takes a custom host, and the connect dialog then shows it as
        // the value.
        connect.findViewById(R.id.rl_hosting_provider).performClick();
        Dialog hosting = ShadowDialog.getLatestDialog();
        hosting.findViewById(R.id.ll_custom).performClick();
        ((EditText) hosting.findViewById(R.id.edit_custom)).setText("pds.example.net");
        hosting.findViewById(R.id.text_done).performClick();
        assertEquals("pds.example.net", ((TextView) connect.findViewById(R.id.text_hosting_provider_value)).getText().toString());
        // Connecting adds bluesky to the user info held in dataManager and to the server's own
        // user info.
        button.performClick();
        waitFor(() -> InoReaderApp.dataManager.userInfo.connectedAccounts.contains("bluesky"));
        assertTrue(new NetRequests().getJSONFromUrl(InoReaderApp.server_address + "user-info").getJSONArray("connectedAccounts").toString().contains("bluesky"));
    }

    /** The feeds the signed-in account follows, as the server lists them. */
    private static String serverSubscriptions() {
        // The server's list is turned into its JSON text so the tests can look for a feed's
        // address in it.
        return new NetRequests().getJSONFromUrl(InoReaderApp.server_address + "subscription/list").optJSONArray("subscriptions").toString();
    }

    @Test
    public void signedOutTheFeedPlusLeadsToAnAccountAndTheFeedIsSubscribedOnSigningIn() throws Exception {
        // Signed out, the Science topic's second feed, Tide Pool Times, offers a plus.
        UserLandingActivity landing = landing();
        LinearLayout topics = landing.findViewById(R.id.ll_topics);
        waitFor(() -> topics.getChildCount() == 3);
        topics.getChildAt(1).performClick();
        TopicActivity topic = next(landing, TopicActivity.class);
        ListView feeds = topic.findViewById(R.id.list_topic_feeds);
        waitFor(() -> rows(feeds, R.id.feed_title).size() == 2);
        // The plus opens UserSignInActivity with the feed's address, which it keeps in dataManager
        // for after sign-in, and the screen offers registration first.
        feeds.getAdapter().getView(1, null, feeds).findViewById(R.id.pop_plus).performClick();   // Tide Pool Times
        UserSignInActivity signIn = next(topic, UserSignInActivity.class);
        next(signIn, RegistrationActivity.class);   // it offers the new account first
        ((EditText) signIn.findViewById(R.id.email)).setText("second@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("second1234");
        // Signing in on that screen ends with the kept feed among the account's subscriptions on
        // the server.
        signIn.findViewById(R.id.sign_in_button).performClick();
        waitFor(() -> InoReaderApp.dataManager.isLogged());
        waitFor(() -> serverSubscriptions().contains("tidepool.example.net"));
    }

    /** Opens Discover's search as demo. */
    private static DiscoverSearchActivity search() throws Exception {
        // Opens the search from Discover's search field.
        discover().view.findViewById(R.id.ll_search).performClick();
        return next(main, DiscoverSearchActivity.class);
    }

    private static void find(DiscoverSearchActivity search, String words) {
        EditText query = search.findViewById(R.id.et_search);
        query.setText(words);
        // The done action on the keyboard runs the search for what was typed.
        query.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void searchNeedsEveryWordMarksFollowedFeedsAndFollowsANewsQuery() throws Exception {
        DiscoverSearchActivity search = search();
        ListView results = search.findViewById(R.id.list_search);
        find(search, "week");   // in titles, descriptions ("weeknight") and URLs
        // A word may be found anywhere in a feed, so three feeds match, in the order shown.
        waitFor(() -> rows(results, R.id.title).equals(List.of("Open Source Weekly", "Kernel Digest", "Kitchen Table")));
        // demo follows the first: its mark takes no tap; the other's plus subscribes
        assertFalse(results.getAdapter().getView(1, null, results).findViewById(R.id.img_add).hasOnClickListeners());
        assertTrue(results.getAdapter().getView(2, null, results).findViewById(R.id.img_add).hasOnClickListeners());
        // The list's paging may still be asking for "week" (the screen doesn't cancel it): let it answer first.
        Thread.sleep(500);
        waitFor(() -> rows(results, R.id.title).size() == 3);
        // Every word must match, so only Kernel Digest is left for "kernel week".
        find(search, "kernel week");
        waitFor(() -> rows(results, R.id.title).equals(List.of("Kernel Digest")));

        ((EditText) search.findViewById(R.id.et_search)).setText("scheduler");
        search.getWindow().getDecorView().findViewWithTag(1).performClick();   // the Google News tab runs the query typed
        waitFor(() -> rows(results, R.id.title).equals(List.of("The scheduler rewrite lands in the next release")));
        // A news query's results show a follow button, and following subscribes the account to a
        // feed for that query.
        View follow = search.findViewById(R.id.but_follow);
        assertEquals(View.VISIBLE, follow.getVisibility());
        follow.performClick();
        waitFor(() -> serverSubscriptions().contains("news.example.com"));
    }

    @Test
    public void subscribingPastTheFreePlansLimitOffersTheUpgrade() throws Exception {
        DiscoverSearchActivity search = search();
        // Quick-adding these takes demo to the Free plan's limit, so the next subscription goes
        // over it.
        for (int i = 0; i < 145; i++)   // demo then follows 150 feeds, the Free plan's most
            new NetRequests().getJSONFromUrl(InoReaderApp.server_address + "subscription/quickadd?quickadd=https://feed" + i + ".example.com/rss");
        ListView results = search.findViewById(R.id.list_search);
        find(search, "bread");
        waitFor(() -> rows(results, R.id.title).equals(List.of("Bread Basket")));
        // Position 1 is the one result, after the list's header row; its plus is tapped.
        results.getAdapter().getView(1, null, results).findViewById(R.id.img_add).performClick();
        // The upgrade offer is a dialog whose title is the over-limit text, and the feed is not
        // subscribed.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_action_title) != null);
        assertEquals(search.getString(R.string.title_subscription_overlimit),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_action_title)).getText().toString());
        assertFalse(serverSubscriptions().contains("breadbasket"));
    }

    @Test
    public void theCatalogLeadsThroughACategoryToAFeedsArticlesAndSubscribesIt() throws Exception {
        main = signIn("demo@example.com", "demo1234");
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof HomeFragment);
        // Home's add button opens the catalog, whose categories load after it opens.
        main.findViewById(R.id.but_add_content).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> InoReaderApp.dataManager.mCategories.size() == 3);
        ((GridView) main.findViewById(R.id.catalog_grid)).performItemClick(null, 2, 2);   // Lifestyle
        shadowOf(Looper.getMainLooper()).idle();
        ListView feeds = main.findViewById(R.id.add_cat_list);
        waitFor(() -> rows(feeds, R.id.pop_txt).equals(List.of("Kitchen Table", "Bread Basket")));
        // Row 1, Bread Basket, opens its articles, two of them, newest first.
        feeds.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> articles().size() == 2);
        assertEquals("A rye loaf that keeps for a week", articles().get(0).title);
        // Subscribing adds the feed to the drawer and the screen goes back to the category it came
        // from.
        main.findViewById(R.id.buttonSubscribe).performClick();
        waitFor(() -> drawer().contains("Bread Basket"));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof FeedPop);   // back to the category
    }

    /** Opens the catalog from Home's add button as demo, then its Lifestyle category or the feeds it finds for "week". */
    private static ListView catalogFeeds(boolean search) throws Exception {
        // Signs in only when no main screen is held yet, so calls made later in a test reuse it.
        if (main == null) main = signIn("demo@example.com", "demo1234");
        // Returning to Home first, and waiting for its view, makes sure the add button exists.
        main.findViewById(R.id.drawer_home).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof HomeFragment
                && main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame).getView() != null);
        main.findViewById(R.id.but_add_content).performClick();
        waitFor(() -> InoReaderApp.dataManager.mCategories.size() == 3);
        // For a search, "week" is typed in the catalog's search field; otherwise Lifestyle is
        // tapped.
        if (search) ((EditText) main.findViewById(R.id.catalog_search_edit)).setText("week");
        else ((GridView) main.findViewById(R.id.catalog_grid)).performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Search results and a category's feeds are shown in different lists, each with its own
        // expected titles.
        ListView feeds = main.findViewById(search ? R.id.catalog_list : R.id.add_cat_list);
        List<String> titles = search ? List.of("Open Source Weekly", "Kernel Digest", "Kitchen Table") : List.of("Kitchen Table", "Bread Basket");
        waitFor(() -> rows(feeds, R.id.pop_txt).equals(titles));
        return feeds;
    }

    /** Taps the feed in this row and gives the title on its preview's card. */
    private static String preview(ListView feeds, int row) throws Exception {
        // The tap opens an ArtPop, and the title is read from its card once its view exists.
        feeds.performItemClick(null, row, row);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof ArtPop
                && main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame).getView() != null);
        String title = ((TextView) main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame).getView().findViewById(R.id.txt_title)).getText().toString();
        // Its first page in (ArtPop's paging flags are static, so a page still in flight would stop the next test's preview)
        waitFor(() -> !InoReaderApp.dataManager.mArticlesLoading && !articles().isEmpty() && articles().get(0).origin_title.equals(title));
        return title;
    }

    @Test
    public void thePreviewsCardNamesTheFeedTappedInACategoryOrInTheCatalogsSearch() throws Exception {
        // Rows 0 and 1 of Lifestyle, and rows 1 and 2 of the search, each preview the feed tapped.
        assertEquals("Bread Basket", preview(catalogFeeds(false), 1));
        assertEquals("Kitchen Table", preview(catalogFeeds(false), 0));
        assertEquals("Kernel Digest", preview(catalogFeeds(true), 1));
        assertEquals("Kitchen Table", preview(catalogFeeds(true), 2));
    }

    @Test
    public void feedsPreviewedOneAfterAnotherEachListTheirOwnArticles() throws Exception {
        // Each preview must list its own feed's articles, even after another feed was previewed.
        preview(catalogFeeds(false), 1);   // Bread Basket: its first page, of two articles, is its end
        waitFor(() -> articles().size() == 2);
        preview(catalogFeeds(true), 2);   // Kitchen Table
        waitFor(() -> articles().size() == 8);
        // Kitchen Table lists eight articles, its newest first.
        assertEquals("Weeknight lentil soup in thirty minutes", articles().get(0).title);
        preview(catalogFeeds(false), 1);
        waitFor(() -> articles().size() == 2);
        assertEquals("A rye loaf that keeps for a week", articles().get(0).title);
    }

    /** The system back key on the main screen; gives the screen that the content frame then shows. */
    private static Object back() throws Exception {
        // Sends a down and an up of the back key, then idles the looper so the fragment change
        // runs.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        // Back must never close the app on these screens.
        assertFalse(main.isFinishing());
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    @Test
    public void backLeadsFromAPreviewToItsSearchOrCategoryThenToTheCatalogAndHome() throws Exception {
        preview(catalogFeeds(true), 1);
        // From a search preview, back goes to the catalog with its results still listed, then to
        // Home.
        assertTrue(back() instanceof CatalogFragment);
        waitFor(() -> rows(main.findViewById(R.id.catalog_list), R.id.pop_txt).equals(List.of("Open Source Weekly", "Kernel Digest", "Kitchen Table")));
        assertTrue(back() instanceof HomeFragment);
        preview(catalogFeeds(false), 1);   // Bread Basket, whose two articles end its list
        // From a category preview, back goes to the category with its feeds, which can open
        // another preview.
        assertTrue(back() instanceof FeedPop);
        waitFor(() -> rows(main.findViewById(R.id.add_cat_list), R.id.pop_txt).equals(List.of("Kitchen Table", "Bread Basket")));
        assertEquals("Kitchen Table", preview(main.findViewById(R.id.add_cat_list), 0));   // lists its own articles
        waitFor(() -> articles().size() == 8);
        // From there back goes to the category, the catalog and Home in turn.
        assertTrue(back() instanceof FeedPop);
        assertTrue(back() instanceof CatalogFragment);
        assertTrue(back() instanceof HomeFragment);
    }

    @Test
    public void backRightAfterTypingACatalogSearchReturnsHomeAndTheAppStaysOpen() throws Exception {
        main = signIn("demo@example.com", "demo1234");
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof HomeFragment);
        main.findViewById(R.id.but_add_content).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) main.findViewById(R.id.catalog_search_edit)).setText("exa");
        assertTrue(back() instanceof HomeFragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // past the search's half second
        assertFalse(main.isFinishing());
        // Opening the catalog again still lists the search's feeds.
        catalogFeeds(true);   // a search left to run still lists its feeds
    }
}
