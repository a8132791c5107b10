package com.obroto.inoreader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.obroto.inoreader.activities.BootstrapActivity;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.fragments.ArticlesFragment;
import com.obroto.inoreader.fragments.TagListFragment;
import com.obroto.inoreader.httpreq.JsonInoItem;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.login.SignInActivity;
import com.obroto.inoreader.userlanding.UserLandingActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.ReplacementServer;

/** Starts the replacement server and points the app at it, as AdvancedSettingsActivity would. */
public abstract class ServerTestBase {
    /**
     * Static so the static helpers can reach it; a new server replaces it before each test.
     */
    protected static ReplacementServer server;

    /** Each test gets a server fresh from its seed, and the app pointed at it. */
    @Before
    public void pointAppAtServer() throws Exception {
        // These are statics: clearing them keeps one test from using the activities another test
        // left behind.
        main = null;
        controllers.clear();
        server = ReplacementServer.start(0);
        InoReaderApp.expiredAuth = false; // statics outlive the Application between tests
        InoReaderApp.server_address = server.baseUrl() + "reader/api/0/";
        InoReaderApp.writeServerApi();
    }

    protected static MainActivity main;

    /** The articles the list holds, without its group headers and end rows. */
    protected static List<InoFeedArticle> articles() {
        List<InoFeedArticle> list = new ArrayList<InoFeedArticle>();
        // Rows with visual below 0 or at 1000 and above are headers and end rows, not articles.
        for (InoFeedArticle a : InoReaderApp.dataManager.mListInoArticles) if (a.visual >= 0 && a.visual < 1000) list.add(a);
        return list;
    }

    /** Opens the drawer row with this title, signed in as demo, and waits for its first page. */
    protected static ArticlesFragment open(String title) throws Exception {
        if (main == null) {
            main = signIn("demo@example.com", "demo1234");
        }
        // Noted before the tap so the wait knows a new fragment has replaced it.
        Object before = main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        tap(title);
        // Done when a new fragment with a view is in place and either its loading has ended with
        // articles or at the end of the list (mDone), or the row is a folder that opens a tag
        // list, which loads no articles.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) != before
                && main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame).getView() != null
                && (!InoReaderApp.dataManager.mArticlesLoading && (!articles().isEmpty() || InoReaderApp.dataManager.mDone)
                || main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof TagListFragment));
        // A folder gives null.
        if (!(main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof ArticlesFragment)) return null;
        return (ArticlesFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    /** Taps the drawer row with this title once the drawer shows it. */
    protected static void tap(String title) throws InterruptedException {
        waitFor(() -> InoReaderApp.dataManager.mMainInoItems.stream().anyMatch(item -> item.title.equals(title)));
        List<InoTagSubscription> rows = InoReaderApp.dataManager.mMainInoItems;
        int group = -1;
        // With duplicate titles the last match wins. The wait above rules out -1.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).title.equals(title)) group = i;
        ExpandableListView drawer = main.findViewById(R.id.drawer_list);
        // Collapsed first, so every click starts from a collapsed group.
        drawer.collapseGroup(group);
        drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
    }

    protected static InoTagSubscription row(String title) {
        for (InoTagSubscription item : InoReaderApp.dataManager.mMainInoItems) if (item.title.equals(title)) return item;
        throw new AssertionError(title);
    }

    protected static int serverUnread(String id) {
        // Counts are fetched from the server, not the app's cache. Ids are matched on their
        // ending, so "circuit.example.org/feed" finds that feed whatever prefix its id has.
        for (InoTagSubscription c : new JsonInoItem().updateInoCounts().inoTagSubscriptions) if (c.id.endsWith(id)) return c.unread_cnt;
        throw new AssertionError(id);
    }

    /** Starts the app signed out and taps the landing screen's sign-in. */
    protected static SignInActivity launch() {
        // Signed out, the bootstrap screen goes on to the landing screen.
        UserLandingActivity landing = next(Robolectric.buildActivity(BootstrapActivity.class).setup().get(), UserLandingActivity.class);
        landing.findViewById(R.id.text_sign_in).performClick();
        return next(landing, SignInActivity.class);
    }

    /** Signs in from the app's start, as a person would, and returns the main screen. */
    protected static MainActivity signIn(String email, String password) throws Exception {
        SignInActivity signIn = launch();
        ((EditText) signIn.findViewById(R.id.email)).setText(email);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.sign_in_button).performClick();
        // The main screen is started only after the session exists.
        waitFor(() -> InoReaderApp.dataManager.isLogged());
        return next(signIn, MainActivity.class);
    }

    /** Ends the activities the test started, so their receivers hear no later test's broadcasts. */
    @After
    public void stopServer() {
        for (ActivityController<?> c : controllers.values()) {
            // One controller failing to tear down must not stop the others or leave the server
            // running.
            try { c.pause().stop().destroy(); } catch (RuntimeException ignored) { }
        }
        server.stop();
    }

    /** Runs the main looper (and its clock) until the background work that the screens start has answered. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1500 rounds of 20 ms of looper time, so 30 s, and at least 15 s of real time.
        // The sleep lets background threads answer.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // Runs whatever is already due once more before the final check, even when the condition
        // held at once.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The lifecycle of each activity that next() started, to take it back to the front. */
    protected static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /** Starts the activity that the given one started last, as Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // This takes the intent, so a second call returns the next one, or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + ", got " + intent,
                intent != null && intent.getComponent().getClassName().equals(type.getName()));
        // Built from the same intent, so its extras reach the new activity.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // Kept so teardown can end it and tests can pause and resume it.
        controllers.put(controller.setup().get(), controller);
        return controller.get();
    }
}
