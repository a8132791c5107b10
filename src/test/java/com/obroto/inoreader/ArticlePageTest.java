/*
 * Robolectric tests that drive the article reader (PageActivity) against the test server held by
 * the base class. Each test opens a feed, taps an article row through read, acts on the page
 * through views, keys and dialogs, then waits until the shared InoReaderApp.dataManager state, the
 * drawer row or the server's record of the article changes. shown reads the HTML a page's WebView
 * was handed, and onServer refetches the article's JSON so that tag changes can be checked. The
 * read-aloud test wires ArticlePlayService to the page through carrySession and proxy, which
 * answer the media session's binder calls with dynamic proxies, and reads results back through
 * playing and tapNotification.
 */
package com.obroto.inoreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.support.v4.media.session.MediaSessionCompat;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.ServiceInfo;
import android.content.Intent;
import android.view.KeyEvent;
import android.os.Looper;
import android.service.media.MediaBrowserService;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obroto.inoreader.activities.BootstrapActivity;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.activities.PageActivity;
import com.obroto.inoreader.activities.WebViewActivity;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.services.ArticlePlayService;

import org.junit.Test;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.function.BiFunction;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Reading an article, through PageActivity as the article list opens it. */
@RunWith(RobolectricTestRunner.class)
public class ArticlePageTest extends ServerTestBase {

    /** Taps the article's row in the list and returns the page it opens. */
    static PageActivity read(InoFeedArticle article) throws Exception {
        ListView list = main.findViewById(R.id.swipe_target);
        // pos indexes the data list, but the ListView counts header rows in its positions and
        // numbers its children from the first visible row. With one header and no scrolling, pos 0
        // becomes child 1 and adapter position 1.
        int pos = InoReaderApp.dataManager.mListInoArticles.indexOf(article);
        list.performItemClick(list.getChildAt(pos + list.getHeaderViewsCount() - list.getFirstVisiblePosition()), pos + list.getHeaderViewsCount(), pos);
        // next takes the activity that the main screen started. The wait then holds until the
        // pager has built the page object for the index that dataManager now reports as current.
        PageActivity page = next(main, PageActivity.class);
        waitFor(() -> page.mPageReferenceMap.get(InoReaderApp.dataManager.article_idx) != null);
        return page;
    }

    /** The HTML the page of this article was given to show. */
    private static String shown(PageActivity page, int idx) throws Exception {
        // Both conditions are needed: the page object must exist, and its WebView's shadow must
        // have recorded a loadDataWithBaseURL call. Only then does the last call carry the
        // article's HTML.
        waitFor(() -> page.mPageReferenceMap.get(idx) != null && shadowOf(page.mPageReferenceMap.get(idx).htmlContent).getLastLoadDataWithBaseURL() != null);
        return shadowOf(page.mPageReferenceMap.get(idx).htmlContent).getLastLoadDataWithBaseURL().data;
    }

    /** The server's record of an article, as the page reloads it. */
    private static String onServer(InoFeedArticle a) {
        // Serializing the JSON writes slashes as \/, so they are unescaped here. This lets the tag
        // strings the tests search for, such as state/com.google/starred, match with contains.
        return new NetRequests().getJSONFromUrl(InoReaderApp.server_address + "stream/contents/article/" + a.id).toString().replace("\\/", "/");
    }

    @Test
    public void openingAnArticleShowsItAndMarksItRead() throws Exception {
        open("Kitchen Table");
        String feed = row("Kitchen Table").id;
        // Both the server's unread count and the drawer row's count are taken before reading, so
        // the test can check that each falls by exactly one.
        int unread = serverUnread(feed), drawer = row("Kitchen Table").unread_cnt;
        InoFeedArticle first = articles().get(0);
        PageActivity page = read(first);
        assertTrue(shown(page, InoReaderApp.dataManager.article_idx).contains(first.title));
        // Marking as read reaches the server asynchronously, so the test waits for it. The drawer
        // count is checked only after that.
        waitFor(() -> serverUnread(feed) == unread - 1);
        assertEquals(drawer - 1, row("Kitchen Table").unread_cnt);
    }

    @Test
    public void swipingGoesToTheNextAndPreviousArticle() throws Exception {
        open("Kitchen Table");
        InoFeedArticle first = articles().get(0), second = articles().get(1);
        PageActivity page = read(first);
        // The test relies on pager items matching list indices. Moving to at + 1 must therefore
        // show the second article.
        int at = InoReaderApp.dataManager.article_idx;
        page.pager.setCurrentItem(at + 1);
        assertTrue(shown(page, at + 1).contains(second.title));
        // Swiping onto an article marks it read locally (category_readed 1), not only the article
        // that was opened.
        waitFor(() -> second.category_readed == 1);
        page.pager.setCurrentItem(at);
        // Swiping back must move dataManager's current index back with the pager.
        assertEquals(at, InoReaderApp.dataManager.article_idx);
    }

    @Test
    public void withArticlesGroupedASwipeGoesToTheNextArticleAndReadsIt() throws Exception {
        // Grouping by date puts a date header item at list index 0. List positions and article
        // order then differ, which the swipe must account for.
        InoReaderApp.settings.SetArticlesGroup(2); // by date, as the view options set it
        open("Kitchen Table");
        assertEquals(Constants.LISTITEM_ART_DATE, InoReaderApp.dataManager.mListInoArticles.get(0).visual);
        InoFeedArticle first = articles().get(0), second = articles().get(1);
        PageActivity page = read(first);
        page.pager.setCurrentItem(page.pager.getCurrentItem() + 1);
        // The expected index is the second article's place in the grouped list, so a swipe that
        // lands on a date header fails here.
        assertEquals(InoReaderApp.dataManager.mListInoArticles.indexOf(second), InoReaderApp.dataManager.article_idx);
        waitFor(() -> second.category_readed == 1);
    }

    @Test
    public void theLastPageLoadsTheNextUnreadSection() throws Exception {
        // Filter 1 keeps only unread articles. That makes the last page offer the next unread
        // section.
        InoReaderApp.settings.SetArticlesFilter(1); // unread only, as the view options set it
        open("Science");
        List<InoFeedArticle> shown = articles();
        PageActivity page = read(shown.get(shown.size() - 1));
        // The last pager item, getCount() - 1, is where the load-next-section button appears.
        page.pager.setCurrentItem(page.pager.getAdapter().getCount() - 1);
        waitFor(() -> page.findViewById(R.id.button_load_next_section) != null);
        TextView next = page.findViewById(R.id.next_section);
        // The label's text must end with the title of the section that dataManager reports as
        // next.
        String section = InoReaderApp.dataManager.nextSection().title;
        assertTrue(next.getText().toString().endsWith(section));
        page.findViewById(R.id.button_load_next_section).performClick();
        assertTrue(page.isFinishing());
        // The page finishes and the main screen is cycled through pause and resume. Only then does
        // the test wait for the next section's title and its articles.
        controllers.get(main).pause().resume();
        waitFor(() -> InoReaderApp.dataManager.item_title.equals(section) && !articles().isEmpty());
    }

    @Test
    public void theBarStarsKeepsUnreadAndTags() throws Exception {
        open("Kitchen Table");
        String feed = row("Kitchen Table").id;
        InoFeedArticle first = articles().get(0);
        PageActivity page = read(first);
        // Waits until the article's read state has settled both locally and on the server, so the
        // baseline taken next does not move.
        waitFor(() -> first.category_readed == 1 && serverUnread(feed) == row("Kitchen Table").unread_cnt);
        int unread = serverUnread(feed);

        // The article may start starred or not. The test only checks that one tap flips the
        // server's state.
        boolean starred = onServer(first).contains("state/com.google/starred");
        page.findViewById(R.id.btn_star).performClick();
        waitFor(() -> onServer(first).contains("state/com.google/starred") != starred);
        // The read button on an already-read article makes it unread again. The server count and
        // the drawer row should each rise by one.
        page.findViewById(R.id.btn_read).performClick();
        waitFor(() -> serverUnread(feed) == unread + 1);
        assertEquals(unread + 1, row("Kitchen Table").unread_cnt);

        page.findViewById(R.id.btn_tag).performClick();
        Dialog tags = ShadowDialog.getLatestDialog();
        ListView choices = tags.findViewById(R.id.list_items);
        // getView builds a fresh row for each position only to read its label. The row whose
        // main_text equals Projects is then clicked by position, with no view passed.
        for (int i = 0; i < choices.getCount(); i++)
            if (((TextView) choices.getAdapter().getView(i, null, choices).findViewById(R.id.main_text)).getText().toString().equals("Projects")) choices.performItemClick(null, i, i);
        // The label is looked for on the server only after the tag dialog has been dismissed.
        tags.dismiss();
        waitFor(() -> onServer(first).contains("label/Projects"));
    }

    @Test
    public void helpSheetAndKeysOpenTheBrowser() throws Exception {
        open("Kitchen Table");
        InoFeedArticle first = articles().get(0);
        PageActivity page = read(first);
        // The H key opens the help sheet. The V key starts WebViewActivity with the article's
        // canonical link in the link extra.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_H));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_V));
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(first.canonical, browser.getStringExtra("link"));
    }

    @Test
    public void shareHandsTheLinkToTheSystemAndCopiesIt() throws Exception {
        open("Kitchen Table");
        InoFeedArticle first = articles().get(0);
        PageActivity page = read(first);
        // With the settings as they stand, share starts a system chooser. Its wrapped intent's
        // EXTRA_TEXT carries the canonical link.
        page.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(first.canonical));

        // With this setting off, the same button shows the app's own share dialog instead. Its
        // copy row puts exactly the canonical link on the clipboard.
        InoReaderApp.settings.SetSharingDialog(false);
        page.findViewById(R.id.btn_share).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        share.findViewById(R.id.copy_link_ll).performClick();
        ClipboardManager clip = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(first.canonical, clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void fullContentLoadsAndGoesBackOnAPaidPlan() throws Exception {
        server.setPlan("demo@example.com", "Pro");
        open("Kitchen Table");
        InoFeedArticle first = articles().get(0);
        // The feed's version of the content is kept, so the test can check that the first call
        // replaces it and the second call restores it.
        String feedContent = first.content;
        PageActivity page = read(first);
        page.loadFromReadability();
        waitFor(() -> first.webContent != null && !first.content.equals(feedContent));
        page.loadFromReadability();
        waitFor(() -> first.content.equals(feedContent));
    }

    @Test
    public void likeAndBroadcastByTheirKeys() throws Exception {
        open("Kitchen Table");
        InoFeedArticle first = articles().get(0);
        PageActivity page = read(first);
        // The L key likes the article. The S key opens the broadcast dialog, where a note is typed
        // and sent.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_L));
        waitFor(() -> onServer(first).contains("state/com.google/like"));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S));
        Dialog note = ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.txt_to_send)).setText("Worth a try");
        note.findViewById(R.id.comment_send_ico).performClick();
        waitFor(() -> onServer(first).contains("state/com.google/broadcast"));
    }

    @Test
    public void summarizeAddsASummaryOnAPaidPlan() throws Exception {
        server.setPlan("demo@example.com", "Pro");
        open("Kitchen Table");
        InoFeedArticle first = articles().get(0);
        PageActivity page = read(first);
        page.findViewById(R.id.btn_summarize).performClick();
        ViewGroup prompts = ShadowDialog.getLatestDialog().findViewById(R.id.ll_prompts);
        // Taps the first prompt in the list. The server's summary, which mentions lentils, should
        // be appended as the only entry of summaries.
        prompts.getChildAt(0).performClick();
        waitFor(() -> first.summaries.length() == 1);
        assertTrue(first.summaries.getJSONObject(0).getString("summary").contains("lentils"));
    }

    @Test
    public void aSelectionIsAnnotatedAndListed() throws Exception {
        server.setPlan("demo@example.com", "Pro");
        open("Kitchen Table");
        InoFeedArticle first = articles().get(0);
        PageActivity page = read(first);
        // The page's script reports the selection's offsets in the text; a WebView here runs no script.
        Method post = PageActivity.class.getDeclaredMethod("postAnnotation", int.class, int.class, String.class);
        post.setAccessible(true);
        // The offsets run from 4 to 11, which spans the 7 characters of lentils, the text passed
        // as the third argument.
        post.invoke(page, 4, 11, "lentils");
        waitFor(() -> first.annotations.length() == 1);
        // The annotate button in the top bar lists the article's annotations. The dialog's text
        // view shows the selected text.
        page.findViewById(R.id.rl_top_bar_annotate).performClick();
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.tv_annotation_text);
        assertEquals("lentils", text.getText().toString());
    }

    @Test
    public void aTapOnTheTextTogglesFullScreen() throws Exception {
        open("Kitchen Table");
        PageActivity page = read(articles().get(0));
        View web = page.mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).htmlContent;
        for (int taps = 1; taps <= 2; taps++) {
            // Each pass sends a down and an up 50 ms apart at the same point, a short tap on the
            // WebView.
            long t = SystemClock.uptimeMillis();
            web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
            web.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 200, 0));
            // Advancing the paused main looper by a second runs any delayed handlers that the tap
            // handling posts, before the window flags are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The first tap must set SYSTEM_UI_FLAG_FULLSCREEN and the second must clear it, so
            // the expected state is taps == 1.
            boolean full = (page.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
            assertEquals(taps == 1, full);
        }
    }

    @Test
    public void theBackArrowAndCountShowAndTheArrowClosesThePage() throws Exception {
        open("Kitchen Table");
        PageActivity page = read(articles().get(0));
        TextView count = page.findViewById(R.id.text_count);
        assertTrue(count.getText().length() > 0);
        for (View shown : new View[]{count, page.findViewById(R.id.bar_image_back)})
            for (View v = shown; v != page.getWindow().getDecorView(); v = (View) v.getParent()) assertTrue(v.isShown() && v.getAlpha() == 1f);
        page.findViewById(R.id.rl_top_bar_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void theSummarizeDialogLetsTheLooperIdle() throws Exception {
        server.setPlan("demo@example.com", "Pro");
        open("Kitchen Table");
        PageActivity page = read(articles().get(0));
        page.findViewById(R.id.btn_summarize).performClick();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs at most 500 main-looper tasks one at a time. If opening the dialog keeps reposting
        // work, the looper never idles and the assertion fails.
        for (int task = 0; task < 500 && !looper.isIdle(); task++) looper.runOneTask();
        assertTrue(looper.isIdle() && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPushOrWidgetLinkOpensItsArticleWithItsBar() throws Exception {
        open("Kitchen Table");
        InoFeedArticle first = articles().get(0);
        // Builds the intent a notification or widget link carries: the FromNotification flag and
        // the link "/" plus the article id.
        Intent push = new Intent(main, BootstrapActivity.class).putExtra("FromNotification", true).putExtra("link", "/" + first.id);
        BootstrapActivity boot = Robolectric.buildActivity(BootstrapActivity.class, push).setup().get();
        MainActivity opened = next(boot, MainActivity.class);
        // The link passes from BootstrapActivity to MainActivity and on to PageActivity, each
        // started by the one before.
        PageActivity page = next(opened, PageActivity.class);
        // The linked article is expected at page index 0.
        waitFor(() -> InoReaderApp.dataManager.mListInoArticles.size() > 0 && page.mPageReferenceMap.get(0) != null);
        assertTrue(shown(page, 0).contains(first.title));
        // The button bar must become visible on a page opened this way, and its star button must
        // reach the server.
        waitFor(() -> page.findViewById(R.id.rl_button_bar).getVisibility() == View.VISIBLE);
        boolean starred = onServer(first).contains("state/com.google/starred");
        page.findViewById(R.id.btn_star).performClick();
        waitFor(() -> onServer(first).contains("state/com.google/starred") != starred);
    }

    /** Android's media session service, which Robolectric lacks: it carries the controllers' calls to the player's session and the session's state to the page. */
    private static void carrySession(ArticlePlayService player, PageActivity page) throws Exception {
        // Reads the service's private callback and session by field name. Renaming those fields
        // breaks this helper.
        MediaSessionCompat.Callback callback = ReflectionHelpers.getField(player, "mMediaSessionCallback");
        MediaSession session = (MediaSession) ((MediaSessionCompat) ReflectionHelpers.getField(player, "mMediaSession")).getMediaSession();
        // The session's link to the system is replaced by an ISession proxy. Only setPlaybackState
        // is acted on: it replays the state to the page's controller callbacks, and every other
        // call gets null.
        ReflectionHelpers.setField(session, "mBinder", proxy("android.media.session.ISession", (call, args) -> {
            if (call.equals("setPlaybackState") && page.getMediaController() != null) shadowOf(page.getMediaController()).executeOnPlaybackStateChanged((PlaybackState) args[0]);
            return null;
        }));
        // The token's controller binder is replaced, so controls issued through the page's
        // MediaController reach the service's callback directly.
        ReflectionHelpers.setField(session.getSessionToken(), "mBinder", proxy("android.media.session.ISessionController", (call, args) -> {
            if (call.equals("playFromUri")) callback.onPlayFromUri((Uri) args[1], (Bundle) args[2]);
            if (call.equals("pause")) callback.onPause();
            if (call.equals("stop")) callback.onStop();
            // sendMediaButton wraps the key event in an ACTION_MEDIA_BUTTON intent and returns the
            // callback's result. Every other call returns null.
            return call.equals("sendMediaButton") ? callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1])) : null;
        }));
    }

    private static Object proxy(String type, BiFunction<String, Object[], Object> calls) throws Exception {
        // The binder interfaces are loaded by name, as they are not part of the public SDK.
        Class<?> binder = Class.forName(type);
        // Methods declared on Object, such as equals, hashCode and toString, go to the BiFunction
        // itself. Every other method passes its name and arguments to it.
        return Proxy.newProxyInstance(binder.getClassLoader(), new Class<?>[]{binder},
                (self, method, args) -> method.getDeclaringClass() == Object.class ? method.invoke(calls, args) : calls.apply(method.getName(), args));
    }

    /** Taps the media notification's button with this title, as Android sends its intent. */
    private static void tapNotification(String title) throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under the player's notification id and sends the
        // PendingIntent of each action whose title matches.
        for (Notification.Action action : shadowOf(nm).getNotification(ArticlePlayService.MEDIA_NOTIFICATION_ID).actions)
            if (action.title.toString().equals(title)) action.actionIntent.send();
    }

    private static String playing() {
        MediaPlayer media = ArticlePlayService.mMediaPlayer;
        // Gives the player's data source only while it is STARTED and null otherwise. The source
        // is read from the shadow's private dataSource field.
        return shadowOf(media).getState() == ShadowMediaPlayer.State.STARTED ? ReflectionHelpers.getField(shadowOf(media).getDataSource(), "dataSource") : null;
    }

    @Test
    public void readAloudPlaysTheSpeechAndTheNotificationButtonsAct() throws Exception {
        server.setPlan("demo@example.com", "Pro");
        // The device's audio decoder: every stream lasts five seconds and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        open("Kitchen Table");
        PageActivity page = read(articles().get(0));
        int at = InoReaderApp.dataManager.article_idx;
        // Android's part of binding: it starts the media browser service that the manifest declares.
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the service that the manifest declares for the media browser intent, to get the
        // component name that binding will use.
        ServiceInfo declared = app.getPackageManager().resolveService(new Intent(MediaBrowserService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0).serviceInfo;
        ArticlePlayService player = Robolectric.setupService(ArticlePlayService.class);
        // Robolectric hands this binder, taken from the real service, to any bindService call for
        // that component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, declared.name), player.onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
        carrySession(player, page);

        // The media button on the top bar starts speech for the current article. Its stream URL
        // contains /tts/, and the play/pause icon turns to pause.
        page.findViewById(R.id.rl_top_bar_media_player).performClick();
        waitFor(() -> playing() != null);
        String first = playing();
        assertTrue(first.contains("/tts/"));
        ImageView playPause = page.findViewById(R.id.image_media_play_pause);
        assertEquals(R.drawable.ud_tts_player_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        // Next must both change the stream and move the pager to at + 1. Previous returns to at
        // with something playing.
        tapNotification("Next");
        waitFor(() -> playing() != null && !playing().equals(first));
        assertEquals(at + 1, page.pager.getCurrentItem());
        tapNotification("Previous");
        waitFor(() -> page.pager.getCurrentItem() == at && playing() != null);
        // Close hides the play bar and leaves the player STOPPED.
        tapNotification("Close");
        waitFor(() -> page.findViewById(R.id.rl_bar_art_play).getVisibility() == View.GONE);
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(ArticlePlayService.mMediaPlayer).getState());
    }
}
