/*
 * Starts widgets, push messages, share intents and offline sync the way the system would, against
 * the test server, and checks what the app shows or sends. Three shadows make TabHost and its tab
 * specs run Android's own code and start each tab's activity inside its tab, so the widget
 * configuration screen's tab strip and shared list work. Helpers play the launcher and other apps:
 * share sends a text intent and picks a dialog choice, and push builds a message carrying a token
 * checksum. addWidget installs and configures a widget, factory and firstRow fetch views from a
 * widget's view service, and click delivers a widget button's broadcast to the provider alone.
 * Results are checked on the server through onServer, in posted notifications, in started
 * activities and in widget views.
 */
package com.obroto.inoreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterViewFlipper;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TabHost;
import android.widget.TextView;

import com.obroto.inoreader.activities.ActionShareActivity;
import com.obroto.inoreader.activities.BootstrapActivity;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.activities.PageActivity;
import com.obroto.inoreader.activities.SettingsActivity;
import com.obroto.inoreader.activities.WidgetConfigActivity;
import com.obroto.inoreader.fcm.InoFcmListenerService;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoOfflineItem;
import com.obroto.inoreader.services.SyncFeedsService;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;

import java.lang.reflect.Method;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowViewGroup;

/** Widgets, push messages, sharing into the app and offline sync, as Android starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetsPushShareTest.RealTabHost.class, WidgetsPushShareTest.RealTabSpec.class, WidgetsPushShareTest.TabActivities.class})
public class WidgetsPushShareTest extends ServerTestBase {

    /** TabHost and its tabs as Android runs them: Robolectric's stand-ins keep the tabs out of the tab strip. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup { }
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec { }
    /** A tab's activity, started inside its tab as LocalActivityManager does. */
    @Implements(LocalActivityManager.class)
    public static class TabActivities {
        @Implementation
        protected Window startActivity(String id, Intent intent) throws Exception {
            // Builds the activity class named in the intent's component with that intent and runs
            // only its create step. It returns the activity's window, which becomes the tab's
            // content; the id argument is not used.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create().get().getWindow();
        }
    }

    private static String onServer(String path) {
        // Fetches the JSON at a server path and turns escaped slashes back into plain ones, so
        // callers can search the text for links and paths.
        return new NetRequests().getJSONFromUrl(InoReaderApp.server_address + path).toString().replace("\\/", "/");
    }

    /** Shares text into the app as another app would, and picks the given choice. */
    private static void share(String text, int choice) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // setup takes the share activity through resume, after which the choice dialog is the
        // latest alert dialog.
        Robolectric.buildActivity(ActionShareActivity.class, send).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the item at the choice position, using the position as the id as well; the tests
        // pass 0 to save the link and 1 to subscribe.
        dialog.getListView().performItemClick(null, choice, choice);
    }

    @Test
    public void aSharedLinkIsReadLaterOrSubscribed() throws Exception {
        signIn("second@example.com", "second1234");
        // Choice 0 keeps the page: the test then finds it in the starred stream and among the
        // saved web pages.
        share("https://pages.example.org/notes/bread-basics", 0);
        waitFor(() -> onServer("stream/contents/user/-/state/com.google/starred").contains("bread-basics"));
        // Once the starred stream has the link, the saved-pages stream is checked only once.
        assertTrue(onServer("stream/contents/user/-/state/com.google/saved-web-pages").contains("bread-basics"));

        // Choice 1 subscribes to the shared link, so it shows up in the subscription list.
        share("https://circuit.example.org/feed", 1);
        waitFor(() -> onServer("subscription/list").contains("circuit.example.org"));
    }

    @Test
    public void aShareWithoutTextOffersNothing() throws Exception {
        signIn("second@example.com", "second1234");
        ShadowAlertDialog.reset();
        // An image share that carries only a subject has no text, and no dialog is shown.
        Robolectric.buildActivity(ActionShareActivity.class, new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_SUBJECT, "A picture")).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aShareWithNothingAttachedOpensQuietlyWithNoChoices() throws Exception {
        signIn("second@example.com", "second1234");
        ShadowAlertDialog.reset();
        ActionShareActivity share = Robolectric.buildActivity(ActionShareActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")).setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A text share with no text shows no dialog, and the activity stays open instead of
        // finishing.
        assertFalse(share.isFinishing());
    }

    /** A push message for this account as the messaging service hands it over, with the token checksum it is sent for. */
    private static void push(String userId, String token, String link) {
        InoFcmListenerService service = Robolectric.setupService(InoFcmListenerService.class);
        Bundle data = new Bundle();
        data.putString("userId", userId);
        // The token field carries the CRC32 checksum of the device token as a decimal string,
        // taken from the service's own calcCRC32. A message built for token-1 therefore carries
        // the checksum the service derives from token-1.
        data.putString("token", Long.toString(service.calcCRC32(token)));
        data.putString("link", link);
        data.putString("text", "New in your feeds");
        // Calls the handler directly, as if the messaging library had delivered the message.
        service.onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void aPushOpensItsArticleAndAStaleTokenIsDropped() throws Exception {
        open("Kitchen Table");
        InoFeedArticle first = articles().get(0);
        // Registers token-1 as this device's token before any push arrives.
        Robolectric.setupService(InoFcmListenerService.class).onNewToken("token-1");
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

        // A push for a user id other than the signed-in one must post nothing.
        push("1002", "token-1", "a/" + first.id);
        assertEquals(0, shadowOf(notifications).size());
        // With the signed-in user and the registered token, one notification is posted, and it is
        // read as the first entry.
        push(InoReaderApp.dataManager.userId, "token-1", "a/" + first.id);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        // The intent saved in the notification's content pending intent is what a tap would start.
        // It is replayed into a new bootstrap activity, which goes on through the main activity to
        // the article page.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        BootstrapActivity boot = Robolectric.buildActivity(BootstrapActivity.class, open).setup().get();
        PageActivity page = next(next(boot, MainActivity.class), PageActivity.class);
        // Waits until the first page exists and its web view has been handed HTML; that HTML must
        // contain the pushed article's title.
        waitFor(() -> page.mPageReferenceMap.get(0) != null && shadowOf(page.mPageReferenceMap.get(0).htmlContent).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page.mPageReferenceMap.get(0).htmlContent).getLastLoadDataWithBaseURL().data.contains(first.title));

        int posted = shadowOf(notifications).size();
        // A push carrying the checksum of token-0 instead of the registered token.
        push(InoReaderApp.dataManager.userId, "token-0", "a/" + first.id);
        String stale = Long.toString(new InoFcmListenerService().calcCRC32("token-0"));
        // The test expects the app to report that stale checksum to the server as dropped for this
        // account, and the notification count must not change.
        waitFor(() -> server.droppedPushTokens("demo@example.com").contains(stale));
        assertEquals(posted, shadowOf(notifications).size());
    }

    @Test
    public void aPushWithoutItsTokenOrItsUserShowsNoNotification() throws Exception {
        main = signIn("demo@example.com", "demo1234");
        InoFcmListenerService service = Robolectric.setupService(InoFcmListenerService.class);
        service.onNewToken("token-1");
        Bundle noToken = new Bundle();
        noToken.putString("userId", InoReaderApp.dataManager.userId);
        noToken.putString("text", "New in your feeds");
        // A message with a user but no token field.
        service.onMessageReceived(new RemoteMessage(noToken));
        Bundle noUser = new Bundle();
        noUser.putString("token", Long.toString(service.calcCRC32("token-1")));
        noUser.putString("text", "New in your feeds");
        // A message with a token checksum but no user id; neither of the two messages may post a
        // notification.
        service.onMessageReceived(new RemoteMessage(noUser));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
    }

    private static String texts(View v) {
        // A TextView gives its own text. A group gives its children's texts joined depth first
        // with no separator, so a row showing 5 and Kitchen Table reads 5Kitchen Table; any other
        // view gives an empty string.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** Adds a widget of this provider to the home screen and configures it on the given tab's row, as a person would. */
    private static int addWidget(Class<? extends AppWidgetProvider> provider, int layout, String tab, String row) throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(main, provider);
        // The provider is registered as installed before the widget is created, and createWidget
        // returns the new widget's id.
        widgets.addInstalledProvider(info);
        int id = widgets.createWidget(provider, layout);
        // The configure intent carries only the widget id, as the launcher sends it after placing
        // a widget.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class, configure).setup().get();
        ListView list = config.findViewById(R.id.listViewWidget);
        ((TabHost) config.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tab);
        waitFor(() -> list.getCount() > 0);
        int at = -1;
        // Renders each row through the adapter and keeps the index of the last row whose text
        // contains the given title.
        for (int i = 0; i < list.getCount(); i++) if (texts(list.getAdapter().getView(i, null, list)).contains(row)) at = i;
        list.performItemClick(null, at, at);
        // Picking a row must finish the activity with RESULT_OK, which tells the launcher that the
        // widget is configured.
        waitFor(() -> shadowOf(config).getResultCode() == Activity.RESULT_OK && config.isFinishing());
        return id;
    }

    @Test
    public void aCounterWidgetShowsTheChosenFeedsUnreadCount() throws Exception {
        open("Kitchen Table");
        int id = addWidget(InoReaderWidget.class, R.layout.counter_widget, "2", "Kitchen Table");
        // The chosen feed's id is stored against this widget's id.
        assertEquals(row("Kitchen Table").id, InoReaderApp.loadIdPref(main, id));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        MainActivity.mNavigationDrawerFragment.loadItems(); // the counts refresh, which tells the widgets
        // The widget's texts read as the feed's unread count followed directly by its title.
        waitFor(() -> texts(widgets.getViewFor(id)).equals(row("Kitchen Table").unread_cnt + "Kitchen Table"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theWidgetConfigureTabsShowTheirTitlesAndEachItsList() throws Exception {
        open("Kitchen Table");
        // Creates the widget without the installed-provider step that addWidget takes.
        int id = shadowOf(AppWidgetManager.getInstance(main)).createWidget(InoReaderWidget.class, R.layout.counter_widget);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class, configure).setup().get();
        TabHost tabs = config.findViewById(android.R.id.tabhost);
        ListView list = config.findViewById(R.id.listViewWidget);
        String[] titles = {"ACCOUNT", "FOLDERS", "FEEDS"};
        // Expected list text for each tab, with rows joined with no separator as texts does: one
        // account row, four folders and five feeds, each group in title order.
        String[] rows = {"All articles", "ProjectsRead laterScienceTech", "Circuit NotesField JournalKitchen TableOpen Source WeeklyOrbit Report"};
        for (int i = 0; i < 3; i++) {
            View tab = tabs.getTabWidget().getChildTabViewAt(i);
            assertEquals(titles[i], ((TextView) tab.findViewById(android.R.id.title)).getText().toString());
            // Clicking the tab view switches tabs, and the shared list must then show only that
            // tab's rows before the screenshot.
            tab.performClick();
            // A copy of the loop index that the lambda can capture.
            int at = i;
            waitFor(() -> texts(list).equals(rows[at]));
            StartAppTest.screenshot(config, "widget-tab-" + i);
        }
    }

    /** A widget's view service's views, as the launcher gets them. */
    private static RemoteViewsService.RemoteViewsFactory factory(Class<? extends RemoteViewsService> service, int id) throws Exception {
        Method factory = RemoteViewsService.class.getDeclaredMethod("onGetViewFactory", Intent.class);
        // Looks up onGetViewFactory on the base class and invokes it on a started service of the
        // given subclass, so that subclass's override runs with the widget id in the intent.
        RemoteViewsService.RemoteViewsFactory views = (RemoteViewsService.RemoteViewsFactory) factory.invoke(
                Robolectric.setupService(service), new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // onDataSetChanged loads the rows before they are requested, as the launcher does. A
        // factory that yields no rows fails the assertion.
        views.onDataSetChanged();
        assertTrue(views.getCount() > 0);
        return views;
    }

    /** The first row a widget's view service gives the home screen, as the launcher shows it. */
    private static View firstRow(Class<? extends RemoteViewsService> service, int id) throws Exception {
        // Applies the first RemoteViews into a throwaway frame, which gives a real view whose
        // texts can be read.
        return factory(service, id).getViewAt(0).apply(main, new FrameLayout(main));
    }

    @Test
    public void aListWidgetShowsItsFoldersArticles() throws Exception {
        open("Kitchen Table");
        int id = addWidget(InoReaderListWidget.class, R.layout.list_widget, "1", "Tech");
        String info = ((TextView) firstRow(InoReaderListWidget.ListWidgetService.class, id).findViewById(R.id.text_list_widget_info)).getText().toString();
        // The Tech list widget shows that folder's articles, so its first row's info text starts
        // with one of the two feeds in Tech.
        assertTrue(info, info.startsWith("Circuit Notes") || info.startsWith("Open Source Weekly"));
    }

    @Test
    public void anArticlesWidgetShowsItsStreamPagesRefreshesAndOpensAnArticle() throws Exception {
        open("Kitchen Table");
        int id = addWidget(InoReaderArticlesWidget.class, R.layout.articles_widget, "2", "Kitchen Table");
        // Runs the widget's articles job directly with null parameters.
        Robolectric.setupService(InoReaderArticlesWidget.WidgetArticlesJobService.class).onStartJob(null);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        View loading = widgets.getViewFor(id).findViewById(R.id.pb_widget_articles_loading);
        // The loading bar is gone once the job's articles are in the widget.
        waitFor(() -> loading.getVisibility() == View.GONE);
        // The launcher's binding of the flipper to the widget's view service, which Robolectric doesn't make.
        RemoteViewsService.RemoteViewsFactory pages = factory(InoReaderArticlesWidget.ArticlesWidgetService.class, id);
        AdapterViewFlipper flipper = widgets.getViewFor(id).findViewById(R.id.page_flipper);
        flipper.setAdapter(new BaseAdapter() {
            public int getCount() { return pages.getCount(); }
            public Object getItem(int i) { return i; }
            public long getItemId(int i) { return i; }
            // Each page is the factory's RemoteViews for that position, applied under the flipper.
            public View getView(int i, View old, ViewGroup parent) { return pages.getViewAt(i).apply(main, parent); }
        });
        View page = flipper.getCurrentView();
        // The first page's whole text and article title are kept, to check the way back and the
        // article opened later.
        String first = texts(page), title = ((TextView) page.findViewById(R.id.text_article_title)).getText().toString();
        assertEquals("Kitchen Table", ((TextView) page.findViewById(R.id.text_feed_title)).getText().toString());
        // The right arrow moves the flipper to page 1, whose text must match the factory's second
        // view.
        click(widgets.getViewFor(id), R.id.ll_arrow_right);
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals(texts(pages.getViewAt(1).apply(main, flipper)), texts(flipper.getCurrentView()));
        click(widgets.getViewFor(id), R.id.ll_arrow_left);
        // The left arrow must bring back the first page's text.
        assertEquals(first, texts(flipper.getCurrentView()));

        click(widgets.getViewFor(id), R.id.ll_refresh);
        // Refresh shows the loading bar again and schedules the articles job, which the test then
        // runs itself.
        assertEquals(View.VISIBLE, loading.getVisibility());
        JobScheduler jobs = (JobScheduler) main.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertTrue(jobs.getAllPendingJobs().stream().anyMatch(j -> j.getService().getClassName().endsWith("WidgetArticlesJobService")));
        Robolectric.setupService(InoReaderArticlesWidget.WidgetArticlesJobService.class).onStartJob(null);
        waitFor(() -> loading.getVisibility() == View.GONE);

        // A tap on the page: the widget's click template filled in with the page's article, as the launcher sends it.
        InoFeedArticle shown = null;
        // Finds the listed article whose title the first page showed.
        for (InoFeedArticle a : articles()) if (a.title.equals(title)) shown = a;
        // Sends the provider the action with the widget id and the shown article's id, the extras
        // a tap on the page would deliver.
        new InoReaderArticlesWidget().onReceive(main, new Intent("com.obroto.inoreader.WIDGET_ACTION")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("ARTICLE_ID", shown.id));
        // The provider starts an activity. Its intent is replayed into a bootstrap activity, which
        // leads through the main activity to the article page.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        BootstrapActivity boot = Robolectric.buildActivity(BootstrapActivity.class, open).setup().get();
        PageActivity reading = next(next(boot, MainActivity.class), PageActivity.class);
        waitFor(() -> reading.mPageReferenceMap.get(0) != null && shadowOf(reading.mPageReferenceMap.get(0).htmlContent).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(reading.mPageReferenceMap.get(0).htmlContent).getLastLoadDataWithBaseURL().data.contains(title));
    }

    /**
     * Clicks a widget's button: the launcher sends the broadcast its pending intent holds to the provider. Robolectric
     * would also hand it to the provider's runtime registration, which Android doesn't, so that one sits it out.
     */
    private static void click(View widget, int button) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ShadowApplication.Wrapper runtime = null;
        // The provider registered at runtime is the one whose filter lists more than one action.
        // It is taken out of the registered receivers, so only the manifest provider receives the
        // button's broadcast.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (w.broadcastReceiver instanceof InoReaderArticlesWidget && w.intentFilter.countActions() > 1) runtime = w;
        app.unregisterReceiver(runtime.broadcastReceiver);
        widget.findViewById(button).performClick();
        // A wait whose condition already holds; it sits here so the broadcast is handled while the
        // runtime receiver is still out.
        waitFor(() -> true);
        // The receiver is registered again with the same filter and is not exported.
        app.registerReceiver(runtime.broadcastReceiver, runtime.intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Test
    public void aStreamKeptOfflineSyncsWithItsProgressShownAndIsReadWithTheServerStopped() throws Exception {
        // Offline keeping is used with the account on the Pro plan, which is set on the server
        // first.
        server.setPlan("demo@example.com", "Pro");
        open("Kitchen Table");
        int count = articles().size();
        main.findViewById(R.id.top_bar_offline).performClick();
        // The click starts the sync, and its progress row shows at once.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_pb_offline).getVisibility());   // its progress, then the offline mark
        // The data manager's offline record for the stream. After the sync it must read 100
        // percent and one added article for each article listed before.
        InoOfflineItem item = InoReaderApp.dataManager.getOfflineItem(row("Kitchen Table").id);
        waitFor(() -> main.findViewById(R.id.img_offline).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.ll_pb_offline).getVisibility());
        assertEquals(100, item.percentComplete);
        assertEquals(count, item.addedArticlesCount);
        Thread.sleep(500);   // the list reads from the kept stream what the sync added: nothing new
        waitFor(() -> true);
        assertEquals(count, articles().size());

        // A forced sync from the settings: its button waits while the job Android starts syncs the kept streams again.
        SettingsActivity settings = SettingsTest.settings();
        settings.findViewById(R.id.tab_settings_misc).performClick();
        settings.findViewById(R.id.llOffline).performClick();
        Button sync = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.force_sync);
        waitFor(sync::isEnabled);
        sync.performClick();
        // The button stays disabled while the forced sync is pending or running.
        waitFor(() -> !sync.isEnabled());
        JobScheduler jobs = (JobScheduler) main.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertTrue(jobs.getAllPendingJobs().stream().anyMatch(j -> j.getService().getClassName().endsWith("SyncFeedsJobService")));
        // Runs the scheduled sync job directly. When it is done, the button is enabled again and a
        // notification is posted.
        Robolectric.setupService(SyncFeedsService.SyncFeedsJobService.class).onStartJob(null);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> sync.isEnabled() && shadowOf(notifications).size() > 0);
        // The notification text is the sync-done string formatted with the number of articles
        // kept.
        assertEquals(main.getString(R.string.offline_sync_done, count), shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        // With the server stopped and the in-memory article list cleared, reopening the stream
        // must list every article from the offline copy.
        server.stop();
        InoReaderApp.dataManager.mListInoArticles.clear();
        open("Kitchen Table");
        assertEquals(count, articles().size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFolderKeptOfflineDownloadsItsArticlesAndOpensThemWithTheServerStopped() throws Exception {
        server.setPlan("demo@example.com", "Pro");
        open("Science");
        int count = articles().size();
        main.findViewById(R.id.top_bar_offline).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_pb_offline).getVisibility());
        waitFor(() -> main.findViewById(R.id.img_offline).getVisibility() == View.VISIBLE);
        // For a folder, the offline record's added count equals the number of articles listed for
        // it.
        assertEquals(count, InoReaderApp.dataManager.getOfflineItem(row("Science").id).addedArticlesCount);

        server.stop();
        InoReaderApp.dataManager.mListInoArticles.clear();
        open("Science");
        assertEquals(count, articles().size());
        // The screenshot shows the folder's articles opened while the server is stopped.
        StartAppTest.screenshot(main, "offline-folder");
    }
}
