/*
 * Opens the info screen for a folder, a feed or the all-articles row through the article list's
 * view options. It checks what the screen shows and what its edits send to the replacement server,
 * both on the seeded Free plan and after server.setPlan switches to Pro. Static helpers reach the
 * screen, read its text, answer prompts and tap the keep-days slider. Other helpers read folders
 * and tags straight from the server API, so assertions check the server and not only the screen.
 * Free-plan paths end by following the upgrade prompt into
 * SettingsTest.upgradeLeavesTheAccountFree.
 */
package com.obroto.inoreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obroto.inoreader.fragments.ArticlesFragment;
import com.obroto.inoreader.info.InfoActivity;
import com.obroto.inoreader.httpreq.JsonInoItem;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.InoRuleLog;
import com.obroto.inoreader.inotypes.InoTagSubscription;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The feed and folder info screen, as the article list's view options open it. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreenTest extends ServerTestBase {

    /** Opens the drawer row's stream, then its info from the view options' item menu. */
    static InfoActivity info(String title) throws Exception {
        // open returns null when the row opens a tag list, so only rows that open an article list
        // work here.
        ArticlesFragment list = open(title);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_articles_view_type));
        // The view-options dialog's settings row opens an item menu whose first entry starts the
        // info screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.item_settings).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // next asserts that main's most recently started intent targets InfoActivity, then builds
        // that activity.
        InfoActivity info = next(main, InfoActivity.class);
        // A non-empty header title shows the screen has received its data.
        waitFor(() -> info.findViewById(R.id.tv_head_title) != null && text(info, R.id.tv_head_title).length() > 0);
        return info;
    }

    static String text(InfoActivity info, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    /** Answers the latest dialog's text field and presses OK. */
    static void answer(String text) throws Exception {
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
        SettingsTest.ok();
    }

    /** Taps the latest full-screen prompt's button. */
    static void promptButton() {
        ShadowDialog.getLatestDialog().findViewById(R.id.button_action).performClick();
    }

    /** The folders the server has the feed in. */
    static String folders(String title) {
        // Fetches subscriptions fresh from the server and returns the labels as List.toString,
        // e.g. ["Science","Tech"] gives "[Science, Tech]", which callers test with contains.
        for (InoTagSubscription item : new JsonInoItem().GetInoItems().inoTagSubscriptions)
            if (item.title.equals(title)) return item.inoCategories.stream().map(c -> c.label).toList().toString();
        // A missing feed fails the test rather than returning null.
        throw new AssertionError(title);
    }

    @Test
    public void folderShowsItsDetailsRenamesAndPromptsAFreeAccountForPro() throws Exception {
        InfoActivity info = info("Tech");
        assertEquals("Tech", text(info, R.id.tv_head_title));
        // The seeded Tech folder holds two feeds.
        assertEquals("2", text(info, R.id.tv_subscriptions_value));
        // On the Free plan the keep-days slider and the duplicate box are disabled, and their
        // icons lead to the upgrade prompt instead.
        assertFalse(info.findViewById(R.id.sb_keep_days).isEnabled());
        assertFalse(info.findViewById(R.id.cb_remove_duplicate).isEnabled());
        info.findViewById(R.id.img_keep_unread).performClick();
        promptButton();
        SettingsTest.upgradeLeavesTheAccountFree(info);
        info.findViewById(R.id.img_duplicate_articles).performClick();
        promptButton();
        SettingsTest.upgradeLeavesTheAccountFree(info);

        info.findViewById(R.id.img_edit_title).performClick();
        answer("Gadgets");
        // The rename must reach both the screen header and the drawer rows.
        waitFor(() -> text(info, R.id.tv_head_title).equals("Gadgets"));
        waitFor(() -> InoReaderApp.dataManager.mMainInoItems.stream().anyMatch(item -> item.title.equals("Gadgets")));
    }

    @Test
    public void feedShowsItsDetailsRenamesMovesToAFolderAndPromptsAFreeAccountToBoost() throws Exception {
        InfoActivity info = info("Kitchen Table");
        assertEquals("2", text(info, R.id.tv_subscribers_value));
        // Subscriber and posts-per-week figures come from the server's seed data.
        assertEquals("7", text(info, R.id.tv_posts_week_value));
        info.findViewById(R.id.but_update_interval).performClick();
        promptButton();
        SettingsTest.upgradeLeavesTheAccountFree(info);

        info.findViewById(R.id.but_custom_title).performClick();
        answer("Kitchen");
        waitFor(() -> text(info, R.id.tv_custom_title_value).equals("Kitchen"));
        info.findViewById(R.id.but_folders).performClick();
        // The folder picker keeps checked rows (isItemChecked is read in the next test), so a
        // click toggles one folder.
        ListView folders = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        folders.performItemClick(null, 1, 1);   // Tech, after Science
        SettingsTest.ok();
        // Polls the server, not the screen, to prove the move was sent.
        waitFor(() -> folders("Kitchen").contains("Tech"));
    }

    @Test
    public void feedAddedToAnotherFolderStaysTickedInTheOneItWasIn() throws Exception {
        InfoActivity info = info("Kitchen Table");
        info.findViewById(R.id.but_folders).performClick();
        ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(null, 1, 1);   // Tech
        SettingsTest.ok();
        // Waits for the screen to show Tech before reopening the picker, so the second dialog
        // starts from the saved state.
        waitFor(() -> ((TextView) ((ViewGroup) info.findViewById(R.id.ll_folders_content)).getChildAt(0)).getText().toString().equals("Tech"));
        info.findViewById(R.id.but_folders).performClick();
        ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(null, 0, 0);   // Science
        SettingsTest.ok();
        info.findViewById(R.id.but_folders).performClick();
        ListView folders = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Adding Science must not untick Tech; each assertion is labelled with the folder it
        // checks.
        assertTrue("Science", folders.isItemChecked(0));
        assertTrue("Tech", folders.isItemChecked(1));
        waitFor(() -> folders("Kitchen Table").contains("Science") && folders("Kitchen Table").contains("Tech"));
    }

    @Test
    public void proAccountFiltersDuplicatesAndReadsTheFilterLog() throws Exception {
        // The plan is set before the screen opens, so the info screen loads as Pro.
        server.setPlan("demo@example.com", "Pro");
        InfoActivity info = info(InoReaderApp.context.getString(R.string.item_all_articles));
        // Turning the filter on reveals the duplicate options, and choosing identical titles then
        // reveals the log link.
        info.findViewById(R.id.cb_remove_duplicate).performClick();
        waitFor(() -> info.findViewById(R.id.ll_duplicate_value).isShown());
        info.findViewById(R.id.ll_duplicate_value).performClick();
        info.findViewById(R.id.ll_identical_titles).performClick();
        waitFor(() -> info.findViewById(R.id.ll_view_log).isShown());
        info.findViewById(R.id.tv_view_log).performClick();
        ListView log = info.findViewById(R.id.list_log);
        // Exactly one article is caught by the identical-title rule in the seed data.
        waitFor(() -> log.getAdapter().getCount() == 1);
        assertEquals("The Lichen That Survived a Year in Orbit", ((InoRuleLog) log.getAdapter().getItem(0)).title);
        // The filtered article must also be gone from the article list.
        assertTrue(articles().stream().noneMatch(a -> a.title.equals("The Lichen That Survived a Year in Orbit")));
    }

    /** A tap on the slider at that share of its width. */
    static void tap(View slider, float at) {
        long t = SystemClock.uptimeMillis();
        // x is a share of the width, e.g. at 0.2 on a 500 px slider gives 100; y is the vertical
        // middle.
        float x = slider.getWidth() * at, y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN and UP at the same point, 50 ms apart, make a tap with no drag.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static JSONObject tag(String name) {
        // Reads the tag's settings from the server API and returns its "tag" object.
        return new NetRequests().getJSONFromUrl(InoReaderApp.server_address + "tag/info?s=user/-/label/" + name).optJSONObject("tag");
    }

    /** The title of the latest full-screen prompt. */
    static String prompt() throws Exception {
        // Waits until the latest dialog is showing and has a title view.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.tv_action_title) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_action_title)).getText().toString();
    }

    @Test
    public void proAccountKeepsUnreadDaysAndBoostsUntilThePlanEnds() throws Exception {
        server.setPlan("demo@example.com", "Pro");
        InfoActivity folder = info("Tech");
        tap(folder.findViewById(R.id.sb_keep_days), 0.2f);
        // A tap at 20% must lower the server's keep_unread_days below 30.
        waitFor(() -> tag("Tech").optInt("keep_unread_days") < 30);
        int days = tag("Tech").optInt("keep_unread_days");
        // Waits for the label to start with the server's value and a space, e.g. 6 gives "6 ".
        waitFor(() -> text(folder, R.id.tv_keep_days).startsWith(days + " "));
        InfoActivity feed = info("Kitchen Table");
        feed.findViewById(R.id.but_update_interval).performClick();
        // On Pro the update-interval button boosts the feed to 10m.
        waitFor(() -> text(feed, R.id.tv_update_interval_value).equals("10m"));

        server.setPlan("demo@example.com", "Free");   // while the screens still show Pro
        feed.findViewById(R.id.but_update_interval).performClick();   // taking a boost off is allowed
        waitFor(() -> text(feed, R.id.tv_update_interval_value).equals("1h"));
        // A second press tries to boost again while the server is already on Free.
        feed.findViewById(R.id.but_update_interval).performClick();
        // The expected title is the limit message formatted with the boosted-feeds wording.
        assertEquals(String.format(feed.getString(R.string.text_maximum_allowed_number), feed.getString(R.string.text_boosted_feeds)), prompt());
        ShadowDialog.getLatestDialog().dismiss();
        tap(folder.findViewById(R.id.sb_keep_days), 0.9f);
        assertEquals("Control folders' unread duration", prompt());
        // The refused slider change leaves the server's value as it was.
        assertEquals(days, tag("Tech").optInt("keep_unread_days"));
    }
}
