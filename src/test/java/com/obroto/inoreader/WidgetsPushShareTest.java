package com.obroto.inoreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TabHost;
import android.widget.TextView;

import com.obroto.inoreader.activities.ActionShareActivity;
import com.obroto.inoreader.activities.BootstrapActivity;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.activities.PageActivity;
import com.obroto.inoreader.activities.WidgetConfigActivity;
import com.obroto.inoreader.fcm.InoFcmListenerService;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoOfflineItem;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Widgets, push messages, sharing into the app and offline sync, as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsPushShareTest extends ServerTestBase {

    private static String onServer(String path) {
        return new NetRequests().getJSONFromUrl(InoReaderApp.server_address + path).toString().replace("\\/", "/");
    }

    /** Shares text into the app as another app would, and picks the given choice. */
    private static void share(String text, int choice) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        Robolectric.buildActivity(ActionShareActivity.class, send).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, choice, choice);
    }

    @Test
    public void aSharedLinkIsReadLaterOrSubscribed() throws Exception {
        signIn("second@example.com", "second1234");
        share("https://pages.example.org/notes/bread-basics", 0);
        waitFor(() -> onServer("stream/contents/user/-/state/com.google/starred").contains("bread-basics"));
        assertTrue(onServer("stream/contents/user/-/state/com.google/saved-web-pages").contains("bread-basics"));

        share("https://circuit.example.org/feed", 1);
        waitFor(() -> onServer("subscription/list").contains("circuit.example.org"));
    }

    @Test
    public void aShareWithoutTextOffersNothing() throws Exception {
        signIn("second@example.com", "second1234");
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(ActionShareActivity.class, new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_SUBJECT, "A picture")).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A push message for this account as the messaging service hands it over, with the token checksum it is sent for. */
    private static void push(String userId, String token, String link) {
        InoFcmListenerService service = Robolectric.setupService(InoFcmListenerService.class);
        Bundle data = new Bundle();
        data.putString("userId", userId);
        data.putString("token", Long.toString(service.calcCRC32(token)));
        data.putString("link", link);
        data.putString("text", "New in your feeds");
        service.onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void aPushOpensItsArticleAndAStaleTokenIsDropped() throws Exception {
        open("Kitchen Table");
        InoFeedArticle first = articles().get(0);
        Robolectric.setupService(InoFcmListenerService.class).onNewToken("token-1");
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

        push("1002", "token-1", "a/" + first.id);
        assertEquals(0, shadowOf(notifications).size());
        push(InoReaderApp.dataManager.userId, "token-1", "a/" + first.id);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        BootstrapActivity boot = Robolectric.buildActivity(BootstrapActivity.class, open).setup().get();
        PageActivity page = next(next(boot, MainActivity.class), PageActivity.class);
        waitFor(() -> page.mPageReferenceMap.get(0) != null && shadowOf(page.mPageReferenceMap.get(0).htmlContent).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page.mPageReferenceMap.get(0).htmlContent).getLastLoadDataWithBaseURL().data.contains(first.title));

        int posted = shadowOf(notifications).size();
        push(InoReaderApp.dataManager.userId, "token-0", "a/" + first.id);
        String stale = Long.toString(new InoFcmListenerService().calcCRC32("token-0"));
        waitFor(() -> server.droppedPushTokens("demo@example.com").contains(stale));
        assertEquals(posted, shadowOf(notifications).size());
    }

    private static String texts(View v) {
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
        widgets.addInstalledProvider(info);
        int id = widgets.createWidget(provider, layout);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class, configure).setup().get();
        ListView list = config.findViewById(R.id.listViewWidget);
        ((TabHost) config.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tab);
        waitFor(() -> list.getCount() > 0);
        int at = -1;
        for (int i = 0; i < list.getCount(); i++) if (texts(list.getAdapter().getView(i, null, list)).contains(row)) at = i;
        list.performItemClick(null, at, at);
        waitFor(() -> shadowOf(config).getResultCode() == Activity.RESULT_OK && config.isFinishing());
        return id;
    }

    @Test
    public void aCounterWidgetShowsTheChosenFeedsUnreadCount() throws Exception {
        open("Kitchen Table");
        int id = addWidget(InoReaderWidget.class, R.layout.counter_widget, "2", "Kitchen Table");
        assertEquals(row("Kitchen Table").id, InoReaderApp.loadIdPref(main, id));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        MainActivity.mNavigationDrawerFragment.loadItems(); // the counts refresh, which tells the widgets
        waitFor(() -> texts(widgets.getViewFor(id)).equals(row("Kitchen Table").unread_cnt + "Kitchen Table"));
    }

    /** The first row a widget's view service gives the home screen, as the launcher shows it. */
    private static View firstRow(Class<? extends RemoteViewsService> service, int id) throws Exception {
        Method factory = RemoteViewsService.class.getDeclaredMethod("onGetViewFactory", Intent.class);
        RemoteViewsService.RemoteViewsFactory views = (RemoteViewsService.RemoteViewsFactory) factory.invoke(
                Robolectric.setupService(service), new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        views.onDataSetChanged();
        assertTrue(views.getCount() > 0);
        return views.getViewAt(0).apply(main, new FrameLayout(main));
    }

    @Test
    public void aListWidgetShowsItsFoldersArticles() throws Exception {
        open("Kitchen Table");
        int id = addWidget(InoReaderListWidget.class, R.layout.list_widget, "1", "Tech");
        String info = ((TextView) firstRow(InoReaderListWidget.ListWidgetService.class, id).findViewById(R.id.text_list_widget_info)).getText().toString();
        assertTrue(info, info.startsWith("Circuit Notes") || info.startsWith("Open Source Weekly"));
    }

    @Test
    public void anArticlesWidgetShowsItsStreamAndOpensAnArticle() throws Exception {
        open("Kitchen Table");
        int id = addWidget(InoReaderArticlesWidget.class, R.layout.articles_widget, "2", "Kitchen Table");
        InoReaderArticlesWidget.fetchData(); // as its job service does
        View page = firstRow(InoReaderArticlesWidget.ArticlesWidgetService.class, id);
        String title = ((TextView) page.findViewById(R.id.text_article_title)).getText().toString();
        assertEquals("Kitchen Table", ((TextView) page.findViewById(R.id.text_feed_title)).getText().toString());

        // A tap on the page: the widget's click template filled in with the page's article, as the launcher sends it.
        InoFeedArticle shown = null;
        for (InoFeedArticle a : articles()) if (a.title.equals(title)) shown = a;
        new InoReaderArticlesWidget().onReceive(main, new Intent("com.obroto.inoreader.WIDGET_ACTION")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("ARTICLE_ID", shown.id));
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        BootstrapActivity boot = Robolectric.buildActivity(BootstrapActivity.class, open).setup().get();
        PageActivity reading = next(next(boot, MainActivity.class), PageActivity.class);
        waitFor(() -> reading.mPageReferenceMap.get(0) != null && shadowOf(reading.mPageReferenceMap.get(0).htmlContent).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(reading.mPageReferenceMap.get(0).htmlContent).getLastLoadDataWithBaseURL().data.contains(title));
    }

    @Test
    public void aStreamKeptOfflineIsReadWithTheServerStopped() throws Exception {
        server.setPlan("demo@example.com", "Pro");
        open("Kitchen Table");
        int count = articles().size();
        main.findViewById(R.id.top_bar_offline).performClick();
        InoOfflineItem item = InoReaderApp.dataManager.getOfflineItem(row("Kitchen Table").id);
        waitFor(() -> item.percentComplete == 100 && !item.syncing);
        assertEquals(count, item.addedArticlesCount);

        server.stop();
        InoReaderApp.dataManager.mListInoArticles.clear();
        open("Kitchen Table");
        Set<Long> kept = new HashSet<Long>();
        for (InoFeedArticle a : articles()) kept.add(a.id);
        assertEquals(count, kept.size());
    }
}
