/*
 * Checks the main screen's drawer and home against the replacement server. The counts must match
 * what the server reports, and pull-to-refresh must reload them. Accounts can be added, switched
 * between, and signed out by swiping. On hand-built items, DataManager's sort-id ordering and
 * folder counts must give known totals. The UI tests go through ServerTestBase's signIn, waitFor
 * and next. The last test calls DataManager directly on the shared InoReaderApp.dataManager
 * without starting an activity.
 */
package com.obroto.inoreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obroto.inoreader.activities.BootstrapActivity;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.login.SignInActivity;
import com.obroto.inoreader.datamanager.DataManager;
import com.obroto.inoreader.httpreq.JsonInoItem;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.fragments.HomeFragment;
import com.obroto.inoreader.inotypes.InoCategory;
import com.obroto.inoreader.inotypes.InoHomeItem;
import com.obroto.inoreader.inotypes.InoTagSubscription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

/** The main screen's drawer, through MainActivity as BootstrapActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ServerTestBase {

    @Test
    public void drawerShowsMainItemsAndTreeWithTheServersCounts() throws Exception {
        signIn("demo@example.com", "demo1234");
        waitFor(() -> InoReaderApp.dataManager.mMainInoItems.stream().anyMatch(item -> item.title.equals("Tech")));
        // The first drawer row is the root, and its count must equal the server's reading-list
        // count.
        assertEquals("state/com.google/root", InoReaderApp.dataManager.mMainInoItems.get(0).id);
        assertEquals(serverUnread("state/com.google/reading-list"), InoReaderApp.dataManager.mMainInoItems.get(0).unread_cnt);
        InoTagSubscription tech = row("Tech");
        assertEquals(serverUnread(tech.id), tech.unread_cnt);
        // feedsIn gives the two seeded feeds filed under Tech.
        assertEquals(2, InoReaderApp.dataManager.feedsIn(tech.id).size());
    }

    @Test
    public void pullToRefreshReloadsTheCounts() throws Exception {
        MainActivity main = signIn("demo@example.com", "demo1234");
        waitFor(() -> InoReaderApp.dataManager.mMainInoItems.stream().anyMatch(item -> item.title.equals("Tech")));
        // The baseline is taken before Tech is marked read straight through the API, so the app
        // learns of it only by reloading.
        int before = InoReaderApp.dataManager.mMainInoItems.get(0).unread_cnt;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("s", row("Tech").id));
        new NetRequests().sendUrl(InoReaderApp.dataManager.userKey, InoReaderApp.server_address + "mark-all-as-read", params);

        // loadItems refetches the drawer as a pull-to-refresh would; the wait holds until Tech
        // shows zero unread.
        MainActivity.mNavigationDrawerFragment.loadItems();
        waitFor(() -> InoReaderApp.dataManager.mMainInoItems.stream().anyMatch(item -> item.title.equals("Tech") && item.unread_cnt == 0));
        assertTrue(InoReaderApp.dataManager.mMainInoItems.get(0).unread_cnt < before);
    }

    /** A finger drawn right to left across the row, as a person swipes it. */
    private static void swipeLeft(View row) {
        long t = SystemClock.uptimeMillis();
        // For width 100 the finger goes down at 95, moves through 75, 55, 35 and 15, and lifts at
        // 0.
        int w = row.getWidth(), y = row.getHeight() / 2;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 5, y, 0));
        for (int x = w - 25; x > 0; x -= 20) row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 0, y, 0));
    }

    /** Home, once this main screen shows it, holds these feeds with the server's counts, and the drawer's tree these rows. */
    private static void showsOwnHomeAndTree(MainActivity m, List<String> feeds, List<String> tree) throws InterruptedException {
        // The same list object is polled; an entry whose visual is at least 0 marks home as
        // filled.
        List<InoHomeItem> home = InoReaderApp.dataManager.mHomeItems;
        waitFor(() -> m.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof HomeFragment
                && !home.isEmpty() && home.get(0).visual >= 0);
        List<String> shown = new ArrayList<String>();
        for (InoHomeItem item : home) {
            shown.add(item.feed.title);
            assertEquals(serverUnread(item.feed.id), item.feed.unread_cnt);
        }
        // Comparing TreeSets ignores the order and repeats of the feeds.
        assertEquals(new TreeSet<String>(feeds), new TreeSet<String>(shown));
        List<InoTagSubscription> rows = InoReaderApp.dataManager.mMainInoItems;
        // The comparison skips the first nine rows and covers only the feed and folder rows after
        // them.
        assertEquals(tree, rows.subList(9, rows.size()).stream().map(row -> row.title).collect(Collectors.toList()));
    }

    /**
     * Each account's expected home feeds and drawer rows come from the server seed.
     */
    private static final List<String> DEMO_HOME = Arrays.asList("Circuit Notes", "Open Source Weekly", "Field Journal", "Orbit Report", "Kitchen Table"),
            DEMO_TREE = Arrays.asList("Tech", "Science", "Kitchen Table"), SECOND_HOME = Arrays.asList("Orbit Report", "Kitchen Table"),
            SECOND_TREE = Arrays.asList("Space", "Kitchen Table");

    private static MainActivity restarted(MainActivity from) {
        // Switching or signing out of an account starts BootstrapActivity, which in turn starts a
        // new MainActivity.
        return next(next(from, BootstrapActivity.class), MainActivity.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void accountsAddSwitchAndSignOutBySwiping() throws Exception {
        MainActivity main = signIn("demo@example.com", "demo1234");
        showsOwnHomeAndTree(main, DEMO_HOME, DEMO_TREE);
        main.findViewById(R.id.drawer_add_account).performClick();
        SignInActivity signIn = next(main, SignInActivity.class);
        ((EditText) signIn.findViewById(R.id.email)).setText("second@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("second1234");
        signIn.findViewById(R.id.sign_in_button).performClick();
        waitFor(() -> "second@example.com".equals(InoReaderApp.dataManager.userEmail));
        MainActivity second = next(signIn, MainActivity.class);
        showsOwnHomeAndTree(second, SECOND_HOME, SECOND_TREE);
        LinearLayout users = second.findViewById(R.id.drawer_users);
        // After the second sign-in the drawer lists both accounts.
        assertEquals(2, users.getChildCount());

        // Tapping the second user row switches back to the demo account.
        users.getChildAt(1).findViewById(R.id.rl_logged_user).performClick();
        MainActivity demo = restarted(second);
        assertEquals("demo@example.com", InoReaderApp.dataManager.userEmail);
        showsOwnHomeAndTree(demo, DEMO_HOME, DEMO_TREE);

        // Swiping the current demo row signs it out, and the app falls back to the second account.
        swipeLeft(((LinearLayout) demo.findViewById(R.id.drawer_users)).getChildAt(0));
        waitFor(() -> "second@example.com".equals(InoReaderApp.dataManager.userEmail));
        showsOwnHomeAndTree(restarted(demo), SECOND_HOME, SECOND_TREE);
        // No other account is left in the logged-users list.
        assertTrue(InoReaderApp.dataManager.loggedUsers().isEmpty());
        // opened again while the process runs
        MainActivity again = next(Robolectric.buildActivity(BootstrapActivity.class).setup().get(), MainActivity.class);
        showsOwnHomeAndTree(again, SECOND_HOME, SECOND_TREE);
        // Saves a picture of the relaunched home screen.
        StartAppTest.screenshot(again, "home-after-relaunch");
    }

    /**
     * Builds a bare item; a folder id puts it in one category with the label "F".
     */
    private static InoTagSubscription item(String id, String sortid, String title, String folder, int unread) {
        InoTagSubscription item = new InoTagSubscription();
        item.id = id;
        item.sortid = sortid;
        item.title = title;
        item.unread_cnt = unread;
        if (folder != null) item.inoCategories.add(new InoCategory(folder, "F"));
        return item;
    }

    @Test
    public void orderFollowsSortIdsAndFolderCountsSumTheirFeeds() {
        InoTagSubscription a = item("feed/a", "0000000A", "Alpha", "user/1/label/F", 2);
        InoTagSubscription b = item("feed/b", "0000000B", "Beta", "user/1/label/F", 3);
        InoTagSubscription c = item("feed/c", "0000000C", "Gamma", null, 4);
        InoTagSubscription folder = item("user/1/label/F", "0000000F", "F", null, 99);
        folder.type = "folder";
        // The sort string joins 8-character sort ids in order, so C then A; b is not listed and
        // goes last, giving [c, a, b].
        List<InoTagSubscription> sorted = DataManager.sortBySortIds(Arrays.asList(a, b, c), "0000000C0000000A");
        assertEquals(Arrays.asList(c, a, b), sorted);

        DataManager dm = InoReaderApp.dataManager;
        dm.mDownloadedItems.addAll(Arrays.asList(a, b, c, folder));
        // The folder's 99 is replaced by its feeds' sum, 2 + 3 = 5.
        dm.setFolderFeedCounts();
        assertEquals(5, folder.unread_cnt);
        // The root sums the three feeds, 2 + 3 + 4 = 9, without adding the folder again.
        assertEquals(9, dm.getUnredCount("state/com.google/root"));
    }
}
