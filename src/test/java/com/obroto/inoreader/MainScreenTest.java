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
import com.obroto.inoreader.inotypes.InoCategory;
import com.obroto.inoreader.inotypes.InoTagSubscription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen's drawer, through MainActivity as BootstrapActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ServerTestBase {

    @Test
    public void drawerShowsMainItemsAndTreeWithTheServersCounts() throws Exception {
        signIn("demo@example.com", "demo1234");
        waitFor(() -> InoReaderApp.dataManager.mMainInoItems.size() > 3 && !InoReaderApp.dataManager.mDownloadedItems.isEmpty());   // the tree with the server's items
        assertEquals("state/com.google/root", InoReaderApp.dataManager.mMainInoItems.get(0).id);
        assertEquals(serverUnread("state/com.google/reading-list"), InoReaderApp.dataManager.mMainInoItems.get(0).unread_cnt);
        InoTagSubscription tech = row("Tech");
        assertEquals(serverUnread(tech.id), tech.unread_cnt);
        assertEquals(2, InoReaderApp.dataManager.feedsIn(tech.id).size());
    }

    @Test
    public void pullToRefreshReloadsTheCounts() throws Exception {
        MainActivity main = signIn("demo@example.com", "demo1234");
        waitFor(() -> InoReaderApp.dataManager.mMainInoItems.size() > 3);
        int before = InoReaderApp.dataManager.mMainInoItems.get(0).unread_cnt;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("s", row("Tech").id));
        new NetRequests().sendUrl(InoReaderApp.dataManager.userKey, InoReaderApp.server_address + "mark-all-as-read", params);

        MainActivity.mNavigationDrawerFragment.loadItems();
        waitFor(() -> InoReaderApp.dataManager.mMainInoItems.size() > 3 && row("Tech").unread_cnt == 0);
        assertTrue(InoReaderApp.dataManager.mMainInoItems.get(0).unread_cnt < before);
    }

    /** A finger drawn right to left across the row, as a person swipes it. */
    private static void swipeLeft(View row) {
        long t = SystemClock.uptimeMillis();
        int w = row.getWidth(), y = row.getHeight() / 2;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 5, y, 0));
        for (int x = w - 25; x > 0; x -= 20) row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 0, y, 0));
    }

    private static MainActivity restarted(MainActivity from) {
        return next(next(from, BootstrapActivity.class), MainActivity.class);
    }

    @Test
    public void accountsAddSwitchAndSignOutBySwiping() throws Exception {
        MainActivity main = signIn("demo@example.com", "demo1234");
        waitFor(() -> InoReaderApp.dataManager.userInfo != null);
        main.findViewById(R.id.drawer_add_account).performClick();
        SignInActivity signIn = next(main, SignInActivity.class);
        ((EditText) signIn.findViewById(R.id.email)).setText("second@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("second1234");
        signIn.findViewById(R.id.sign_in_button).performClick();
        waitFor(() -> "second@example.com".equals(InoReaderApp.dataManager.userEmail));
        MainActivity second = next(signIn, MainActivity.class);
        waitFor(() -> InoReaderApp.dataManager.userInfo != null);
        LinearLayout users = second.findViewById(R.id.drawer_users);
        assertEquals(2, users.getChildCount());

        users.getChildAt(1).findViewById(R.id.rl_logged_user).performClick();
        MainActivity demo = restarted(second);
        assertEquals("demo@example.com", InoReaderApp.dataManager.userEmail);
        waitFor(() -> InoReaderApp.dataManager.userInfo != null);

        swipeLeft(((LinearLayout) demo.findViewById(R.id.drawer_users)).getChildAt(0));
        waitFor(() -> "second@example.com".equals(InoReaderApp.dataManager.userEmail));
        restarted(demo);
        assertTrue(InoReaderApp.dataManager.loggedUsers().isEmpty());
    }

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
        List<InoTagSubscription> sorted = DataManager.sortBySortIds(Arrays.asList(a, b, c), "0000000C0000000A");
        assertEquals(Arrays.asList(c, a, b), sorted);

        DataManager dm = InoReaderApp.dataManager;
        dm.mDownloadedItems.addAll(Arrays.asList(a, b, c, folder));
        dm.setFolderFeedCounts();
        assertEquals(5, folder.unread_cnt);
        assertEquals(9, dm.getUnredCount("state/com.google/root"));
    }
}
