/*
 * Drives the settings screens end to end in Robolectric against the replacement server, signing in
 * as the demo account and opening SettingsActivity from the main screen's menu. Most tests share
 * the helpers near the top: settings() reuses or creates the signed-in main screen kept in the
 * shared field main, type() fills fields, and ok() and pick() answer the latest AlertDialog. Each
 * test changes a choice through the UI and then checks the result in one or more places:
 * AppSettings, user-info fetched again from the server, the redrawn views, or a restarted app.
 * Asynchronous steps are awaited with waitFor, and some tests replace the shared main or server
 * fields before calling the helpers.
 */
package com.obroto.inoreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obroto.inoreader.activities.AdvancedSettingsActivity;
import com.obroto.inoreader.activities.BootstrapActivity;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.activities.PageActivity;
import com.obroto.inoreader.activities.SettingsActivity;
import com.obroto.inoreader.activities.UpgradeActivity;
import com.obroto.inoreader.datamanager.AppSettings;
import com.obroto.inoreader.fragments.ContentFragment;
import com.obroto.inoreader.fragments.TabProfile;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.jellytogglebutton.JellyToggleButton;
import com.obroto.inoreader.login.LandingActivity;
import com.obroto.inoreader.login.SignInActivity;
import com.obroto.inoreader.search.SearchDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import stubserver.ReplacementServer;

/** The settings, as the main screen's menu opens them, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ServerTestBase {

    /** Signs in as demo and opens the settings from the main screen's menu. */
    static SettingsActivity settings() throws Exception {
        // The signed-in main screen lives in the shared field main, so later calls reuse that
        // session instead of signing in again; tests that restart the app or sign in themselves
        // set main before calling this.
        if (main == null) main = signIn("demo@example.com", "demo1234");
        // the user's own info, not the blank one that the landing screen leaves
        waitFor(() -> InoReaderApp.dataManager.userInfo != null && !InoReaderApp.dataManager.userInfo.accountType.isEmpty());
        // Opening through the menu item takes the same path a user does; next() then picks up the
        // SettingsActivity that this click starts from main.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        return next(main, SettingsActivity.class);
    }

    /**
     * Fetches the account as the server holds it at this moment, so tests can tell a change that
     * reached the server from one that only sits in the app's cached userInfo.
     */
    static JSONObject userInfo() {
        return new NetRequests().getJSONFromUrl(InoReaderApp.server_address + "user-info");
    }

    /**
     * Only the text is set, so the change is seen only by code that reads the field or listens for
     * text changes.
     */
    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Presses OK on the latest dialog, and lets it act. */
    static void ok() throws Exception {
        // Relies on the dialog being the latest one shown; a dialog opened by an earlier click
        // replaces it, so each ok() answers only the most recent dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition is true at once; the pass through waitFor is what lets the dialog's action
        // run before the caller checks its effect.
        waitFor(() -> true);
    }

    @Test
    public void opensFromTheMenuOnEachTab() throws Exception {
        SettingsActivity settings = settings();
        ViewPager pager = settings.findViewById(R.id.settings_pager);
        // The two arrays are parallel. Clicking tabs[i] must move the pager to page i and show
        // content[i]; for example i = 4 clicks the Pro tab, expects page 4 and a visible upgrade
        // button.
        int[] tabs = {R.id.tab_settings_profile, R.id.tab_settings_interface, R.id.tab_settings_notifications,
                R.id.tab_settings_misc, R.id.tab_settings_pro, R.id.tab_settings_about};
        int[] content = {R.id.etEMail, R.id.llLanguage, R.id.swTipsAndTricks, R.id.llBrowser, R.id.btn_upgrade, R.id.btnClearCache};
        for (int i = 0; i < tabs.length; i++) {
            settings.findViewById(tabs[i]).performClick();
            assertEquals(i, pager.getCurrentItem());
            assertTrue(settings.findViewById(content[i]).isShown());
        }
    }

    @Test
    public void profileRefusesABadEmailThenSavesNameEmailPasswordAndPictureAndResendsTheConfirmation() throws Exception {
        SettingsActivity settings = settings();
        // The first save uses a malformed address and must stop at the invalid-email alert.
        type(settings, R.id.etEMail, "not an email");
        settings.findViewById(R.id.buttonSaveChanges).performClick();
        assertEquals(settings.getString(R.string.text_invalid_email), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        File picture = File.createTempFile("picture", ".png");
        Files.write(picture.toPath(), "a picture".getBytes());
        // Only the TabProfile fragment is handed the picked file; every other fragment in the
        // manager is skipped.
        for (Fragment tab : settings.getSupportFragmentManager().getFragments())   // the gallery's answer
            if (tab instanceof TabProfile) tab.onActivityResult(TabProfile.PICK_IMAGE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        type(settings, R.id.etName, "Demo Reader");
        type(settings, R.id.etEMail, "reader@example.com");
        // The current password is the one signed in with, and the new one is typed twice with the
        // same value, so this save includes a password change.
        type(settings, R.id.etCurrentPassword, "demo1234");
        type(settings, R.id.etNewPassword, "reader99");
        type(settings, R.id.etNewPasswordAgain, "reader99");
        settings.findViewById(R.id.buttonSaveChanges).performClick();
        // Polls the server until it reports a profile picture; the other fields are then checked
        // against fresh fetches.
        waitFor(() -> !userInfo().optString("profilePicture").isEmpty());
        assertEquals("reader@example.com", userInfo().optString("userEmail"));
        assertEquals("Demo Reader", userInfo().optString("name"));
        // Downloading the stored picture must return the exact bytes written to the temp file,
        // which shows the upload carried the file's content.
        assertEquals("a picture", new NetRequests().sendUrl(null, userInfo().optString("profilePicture")));
        // Signing in at ClientLogin with the new address and password proves the password change;
        // a successful answer starts with SID=, and the full response becomes the failure message
        // otherwise.
        String login = new NetRequests().sendUrl(null, "https://www.app.example/accounts/ClientLogin",
                Arrays.asList(new NameValuePair("Email", "reader@example.com"), new NameValuePair("Passwd", "reader99")));
        assertTrue(login, login.startsWith("SID="));

        // The new address is unconfirmed: the profile offers to send the confirmation again.
        waitFor(() -> InoReaderApp.dataManager.userInfo.confirmed.equals("0"));
        // Finishing and reopening rebuilds the profile tab from the now unconfirmed userInfo,
        // which is when the not-confirmed banner should appear.
        settings.finish();
        settings = settings();
        assertTrue(settings.findViewById(R.id.rl_mail_not_confirmed).isShown());
        // Opens the banner's details, then asks for the confirmation again; the dialog title is
        // waited for because it shows up only after the request.
        settings.findViewById(R.id.but_mail_not_confirmed).performClick();
        settings.findViewById(R.id.but_resend_mail).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_title) != null);
        TextView sent = ShadowDialog.getLatestDialog().findViewById(R.id.tv_title);
        // The title must end with the new address, the one the confirmation was sent to.
        assertTrue(sent.getText().toString().endsWith("reader@example.com"));
    }

    /** Picks a row of the latest dialog's list and presses OK. */
    static void pick(int row) throws Exception {
        // The row is a zero-based position in the dialog's list and is passed as both position and
        // id.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((ListView) shadowOf(dialog).getView()).performItemClick(null, row, row);
        ok();
    }

    @Test
    public void interfaceChoicesAreKeptAndApplyAfterARestart() throws Exception {
        SettingsActivity settings = settings();
        settings.findViewById(R.id.tab_settings_interface).performClick();
        // The largest option stores text size 4, checked below.
        settings.findViewById(R.id.llTextSize).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.largest).performClick();
        ok();
        settings.findViewById(R.id.llDefaultLayout).performClick();
        // Card view is stored as layout 2.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rb_card_view).performClick();
        ok();
        settings.findViewById(R.id.llFontFace).performClick();
        // Row 1 of the font list is stored as "serif" and shown as "Serif".
        pick(1);
        // Large fonts is a toggle row, so one click turns it on.
        settings.findViewById(R.id.llLargeFonts).performClick();
        settings.findViewById(R.id.llLanguage).performClick();
        pick(1);   // English: the screen is made again in it

        // A new AppSettings read from the context checks what was stored, not only what the screen
        // holds in memory.
        AppSettings stored = new AppSettings(InoReaderApp.context);
        assertEquals(4, stored.GetTextSize());
        assertEquals(2, stored.GetDefaultLayout());
        assertEquals("serif", stored.GetFontFace());
        assertTrue(stored.GetLargeFonts());
        // Restarts through BootstrapActivity and replaces main, so settings() opens from the new
        // main screen and the stored choices must be read back from storage.
        main = next(Robolectric.buildActivity(BootstrapActivity.class).setup().get(), MainActivity.class);
        settings = settings();
        // The rebuilt screen's first locale being English shows the language choice was applied
        // after the restart.
        assertEquals(new Locale("en"), settings.getResources().getConfiguration().getLocales().get(0));
        assertEquals("English", ((TextView) settings.findViewById(R.id.langTextValue)).getText().toString());
        // Text size 4 is shown with the text_size_huge label.
        assertEquals(settings.getString(R.string.text_size_huge), ((TextView) settings.findViewById(R.id.tvTextSizeValue)).getText().toString());
        assertEquals("Serif", ((TextView) settings.findViewById(R.id.tvFontFaceValue)).getText().toString());
        assertTrue(((JellyToggleButton) settings.findViewById(R.id.cbLargeFonts)).isChecked());
    }

    @Test
    public void notificationSwitchesAreSavedOnTheServer() throws Exception {
        SettingsActivity settings = settings();
        settings.findViewById(R.id.tab_settings_notifications).performClick();
        // One click turns the tips switch off.
        settings.findViewById(R.id.swTipsAndTricks).performClick();
        waitFor(() -> InoReaderApp.dataManager.userInfo.mobile_notifications_tips == 0);
        // The app's userInfo is waited on first, and then the server is asked; offers must still
        // read 1, so turning off tips did not change the other switch.
        assertEquals("0", userInfo().optString("mobile_notifications_tips"));
        assertEquals("1", userInfo().optString("mobile_notifications_offers"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void miscChoosesTheBrowserAndThePreloadCountAndKeepsItsSwitches() throws Exception {
        SettingsActivity settings = settings();
        settings.findViewById(R.id.tab_settings_misc).performClick();
        settings.findViewById(R.id.llBrowser).performClick();
        // The external browser option is stored as browser 2.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.br_external).performClick();
        ok();
        assertEquals(2, InoReaderApp.settings.GetUsedBrowser());
        // Entering "1" leaves the count at 20, and entering "50" stores 50.
        for (String count : new String[]{"1", "50"}) {   // fewer than 2 isn't kept
            settings.findViewById(R.id.llPreload).performClick();
            ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(count);
            ok();
            assertEquals(count.equals("1") ? 20 : 50, InoReaderApp.settings.GetNumberOfArticlesToPreload());
        }
        // One click on this row turns the mark-all-read confirmation off; it is read back from
        // storage after leaving the screen.
        settings.findViewById(R.id.llConfirm).performClick();
        // The images row must be labelled "Don't load images…" before it is switched on.
        assertTrue(((TextView) settings.findViewById(R.id.tvLoadImages)).getText().toString().startsWith("Don't load images"));
        settings.findViewById(R.id.llLoadImages).performClick();
        // The NATIVE graphics mode on this test lets the screenshot draw real pixels.
        StartAppTest.screenshot(settings, "settings-misc");
        // Leaving with back comes before the checks, which read both switches from a fresh
        // AppSettings.
        settings.onBackPressed();
        assertFalse(new AppSettings(InoReaderApp.context).GetConfirmMarkAllRead());
        assertTrue(new AppSettings(InoReaderApp.context).isDisableLoadingImages());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h800dp")
    public void navigationTreeSwitchesChangeTheDrawerAndBack() throws Exception {
        // Signs in here instead of through settings() because the drawer on this main screen is
        // what gets checked.
        main = signIn("demo@example.com", "demo1234");
        waitFor(() -> InoReaderApp.dataManager.mMainInoItems.stream().anyMatch(item -> item.title.equals("Tech")));
        // Marks the root feed Kitchen Table and the first feed in Tech as read straight on the
        // server, so the hide-read switch has feeds to hide.
        for (String read : new String[]{row("Kitchen Table").id, InoReaderApp.dataManager.feedsIn(row("Tech").id).get(0).id})   // Circuit Notes
            new NetRequests().sendUrl(InoReaderApp.dataManager.userKey, InoReaderApp.server_address + "mark-all-as-read", Arrays.asList(new NameValuePair("s", read)));
        // Reloads the drawer so the app picks up the new unread counts before the switches are
        // tried.
        MainActivity.mNavigationDrawerFragment.loadItems();
        waitFor(() -> row("Kitchen Table").unread_cnt == 0);
        ExpandableListView drawer = main.findViewById(R.id.drawer_list);
        // The same three rows are clicked in each pass: the first pass turns them on, the second
        // turns them off again.
        for (boolean on : new boolean[]{true, false}) {
            SettingsActivity settings = settings();
            settings.findViewById(R.id.tab_settings_interface).performClick();
            for (int id : new int[]{R.id.rl_show_updated, R.id.rl_hide_unread_counts, R.id.rl_hide_feed_icons}) settings.findViewById(id).performClick();
            // Back closes settings; the pass through waitFor lets the drawer rebuild before it is
            // checked.
            settings.onBackPressed();
            waitFor(() -> true);
            // on: the read feeds (Kitchen Table at the root, Circuit Notes in Tech) go, and counts and feed icons hide; off: as before
            assertEquals(!on, InoReaderApp.dataManager.mMainInoItems.stream().anyMatch(item -> item.title.equals("Kitchen Table")));
            // Tech's position is looked up on each pass because removing Kitchen Table shifts the
            // group indexes.
            int tech = InoReaderApp.dataManager.mMainInoItems.indexOf(row("Tech"));
            drawer.expandGroup(tech);
            // With the switches on, Tech keeps one child, Open Source Weekly at position 0; with
            // them off it has two, Circuit Notes at 0 and Open Source Weekly at 1.
            assertEquals(on ? 1 : 2, drawer.getExpandableListAdapter().getChildrenCount(tech));
            View feed = drawer.getExpandableListAdapter().getChildView(tech, on ? 0 : 1, true, null, drawer);
            assertEquals("Open Source Weekly", ((TextView) feed.findViewById(R.id.drawer_item_title)).getText().toString());
            // With counts hidden the count text is empty; otherwise it must equal the server's
            // unread count for that feed.
            assertEquals(on ? "" : String.valueOf(serverUnread("oss.example.net/rss")), ((TextView) feed.findViewById(R.id.drawer_item_count)).getText().toString());
            assertEquals(on ? View.GONE : View.VISIBLE, feed.findViewById(R.id.drawer_item_icon).getVisibility());
            // Opens the drawer without animation and scrolls to its last row before the
            // screenshot.
            main.mDrawerLayout.openDrawer(GravityCompat.START, false);
            drawer.setSelection(drawer.getCount() - 1);
            waitFor(() -> true);
            StartAppTest.screenshot(main, "drawer-switches-" + (on ? "on" : "off"));
        }
    }

    @Test
    public void aFontOrTextSizePickedFromAnArticleRedrawsItAndTheNextOnes() throws Exception {
        // Opens the feed and reads its first article; at is that article's index, and at + 1 is
        // the next page, checked as well.
        open("Kitchen Table");
        PageActivity page = ArticlePageTest.read(articles().get(0));
        int at = InoReaderApp.dataManager.article_idx;
        // Unchanged settings draw the article with an 18px font.
        waitFor(() -> drawnIn(page, at, "font-size:18px") && drawnIn(page, at + 1, "font-size:18px"));
        for (int pick : new int[]{1, 2, -1}) {   // Serif, Monospace, then the largest text size
            // Alt+P on the article page opens the settings.
            page.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_P, 0, KeyEvent.META_ALT_ON));
            SettingsActivity settings = next(page, SettingsActivity.class);
            settings.findViewById(R.id.tab_settings_interface).performClick();
            // A negative pick takes the text size path instead of the font list.
            settings.findViewById(pick < 0 ? R.id.llTextSize : R.id.llFontFace).performClick();
            if (pick < 0) {
                ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.largest).performClick();
                ok();
            } else pick(pick);
            settings.onBackPressed();
            // The page is cycled through pause and resume before its HTML is checked, and the new
            // style is expected after this.
            controllers.get(page).pause().resume();
            // The largest text size draws at 23px; a font pick draws font_names at that position,
            // e.g. pick 2 uses font_names[2].
            String drawn = pick < 0 ? "font-size:23px" : "font-family:'" + InoReaderApp.settings.font_names[pick] + "'";
            waitFor(() -> drawnIn(page, at, drawn) && drawnIn(page, at + 1, drawn));
        }
    }

    /** Whether the page of this article was given HTML holding the text. */
    static boolean drawnIn(PageActivity page, int idx, String text) {
        // Pages are looked up by article index; an index without a created page gives null and the
        // check fails.
        ContentFragment shown = page.mPageReferenceMap.get(idx);
        // Checks the HTML last loaded into the page's web view, so this turns true only after a
        // load that holds the text.
        return shown != null && shown.htmlContent != null && shadowOf(shown.htmlContent).getLastLoadDataWithBaseURL() != null
                && shadowOf(shown.htmlContent).getLastLoadDataWithBaseURL().data.contains(text);
    }

    /** The upgrade screen shows the Free plan, and choosing a paid one doesn't change it. */
    static void upgradeLeavesTheAccountFree(Activity from) throws Exception {
        waitFor(() -> true);   // a popup's dismissal acts later
        UpgradeActivity upgrade = next(from, UpgradeActivity.class);
        assertTrue(((TextView) upgrade.findViewById(R.id.tv_upgrade_current)).getText().toString().contains("Free"));
        ((ViewGroup) upgrade.findViewById(R.id.ll_upgrade_plans)).getChildAt(1).findViewById(R.id.btn_plan_choose).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Free", userInfo().optString("accountType"));
    }

    @Test
    public void proTabShowsTheFreePlanAndItsUpgradePath() throws Exception {
        SettingsActivity settings = settings();
        settings.findViewById(R.id.tab_settings_pro).performClick();
        // The not-pro section is visible for the Free account.
        assertTrue(settings.findViewById(R.id.llNotPro).isShown());
        settings.findViewById(R.id.btn_upgrade).performClick();
        upgradeLeavesTheAccountFree(settings);
    }

    @Test
    public void proTabSavesTheLanguagesToTranslateFromAndTicksThemAgain() throws Exception {
        // The plan is set on the server before settings open, so the app loads the account as Pro.
        server.setPlan("demo@example.com", "Pro");
        SettingsActivity settings = settings();
        settings.findViewById(R.id.tab_settings_pro).performClick();
        // Waits until the server's languages have loaded, so the list opened below holds all of
        // them.
        waitFor(() -> InoReaderApp.dataManager.dictSupportedLanguagesTranslate.size() > 3);
        settings.findViewById(R.id.llOfferTranslations).performClick();
        pick(1);   // offer translations, which shows the languages to translate from
        waitFor(() -> settings.findViewById(R.id.llArticleTranslateFrom).isShown());
        settings.findViewById(R.id.llArticleTranslateFrom).performClick();
        ListView from = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        from.performItemClick(null, 1, 1);   // the list follows the server's languages: en, de, es, fr
        from.performItemClick(null, 3, 3);
        ok();
        waitFor(() -> InoReaderApp.dataManager.userInfo.articleTranslateFrom.equals("de,fr"));   // set once the server has it
        assertEquals("de,fr", userInfo().optString("articleTranslateFrom"));

        // Reopening the list must tick positions 1 and 3 again from the saved "de,fr".
        settings.findViewById(R.id.llArticleTranslateFrom).performClick();
        ListView again = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The checked positions are compared in the map-style text that their toString produces.
        assertEquals("{1=true, 3=true}", again.getCheckedItemPositions().toString());
    }

    @Test
    public void aboutClearsTheSearchHistoryAndTheCache() throws Exception {
        // A search word and a cache file are created before the screen opens, so both clear
        // buttons have something to remove.
        SearchDatabase.SearchOpenHelper searches = new SearchDatabase.SearchOpenHelper(InoReaderApp.context);
        searches.addWord("lentil", 0);
        File cached = new File(InoReaderApp.context.getCacheDir(), "page.html");
        Files.write(cached.toPath(), "cached".getBytes());
        SettingsActivity settings = settings();
        settings.findViewById(R.id.tab_settings_about).performClick();
        settings.findViewById(R.id.btnClearSearchHistory).performClick();
        // The empty prefix with a limit of 10 matches any recent word, so an empty result means
        // the history was cleared.
        waitFor(() -> searches.resentWordsStartWith("", 10).isEmpty());
        settings.findViewById(R.id.btnClearCache).performClick();
        waitFor(() -> !cached.exists());
    }

    @Test
    public void advancedSettingsPointTheAppAtAnotherServer() throws Exception {
        SettingsActivity settings = settings();
        // The advanced settings are reached from the settings screen's own menu.
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_advanced_settings));
        AdvancedSettingsActivity advanced = next(settings, AdvancedSettingsActivity.class);
        // The first server is kept so it can be stopped, while the shared server field now points
        // at a second one, so later calls to server.baseUrl() use the new address.
        ReplacementServer first = server;
        server = ReplacementServer.start(0);
        type(advanced, R.id.edit_server_api_address, server.baseUrl() + "reader/api/0/");
        // Leaving through the home button comes before the sign-out and sign-in steps that run
        // against the new address.
        advanced.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        first.stop();
        // The new server doesn't know the old session: reloading signs out, and signing in again works there.
        MainActivity.mNavigationDrawerFragment.loadItems();
        // Waits for the sign-out that follows the reload, then goes through the landing and
        // sign-in screens.
        waitFor(() -> !InoReaderApp.dataManager.isLogged());
        LandingActivity landing = next(main, LandingActivity.class);
        landing.findViewById(R.id.but_sign).performClick();
        SignInActivity signIn = next(landing, SignInActivity.class);
        type(signIn, R.id.email, "demo@example.com");
        type(signIn, R.id.password, "demo1234");
        signIn.findViewById(R.id.sign_in_button).performClick();
        waitFor(() -> InoReaderApp.dataManager.isLogged());
        // The address must be stored under server_address in the app's InoReaderApp preferences.
        assertEquals(server.baseUrl() + "reader/api/0/", InoReaderApp.context.getSharedPreferences("InoReaderApp", 0).getString("server_address", ""));
    }

    @Test
    public void contactSupportSendsFeedback() throws Exception {
        // Contact support is reached from the main screen, not from the settings.
        main = signIn("demo@example.com", "demo1234");
        waitFor(() -> InoReaderApp.dataManager.userInfo != null);
        main.findViewById(R.id.ll_contact_support).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.edit_feedback)).setText("The settings work.");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until a dialog other than the form is the latest one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != form);
        // The thank-you dialog's title is the feedback string followed by "!".
        assertEquals(main.getString(R.string.text_thank_send_feedback) + "!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
