package com.obroto.inoreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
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
import com.obroto.inoreader.userlanding.TopicActivity;
import com.obroto.inoreader.userlanding.UserLandingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** Landing, onboarding and discover, from the app's start against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiscoverTest extends ServerTestBase {

    /** The texts of a list's rows (view id: the row's title), as its adapter builds them. */
    private static List<String> rows(ListView list, int titleId) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(titleId);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    private static UserLandingActivity landing() {
        return next(Robolectric.buildActivity(BootstrapActivity.class).setup().get(), UserLandingActivity.class);
    }

    @Test
    @Config(qualifiers = "w360dp-h1000dp")
    public void landingShowsTheTopicsWhichOpenTheirFeedsAndLeadsToAccounts() throws Exception {
        UserLandingActivity landing = landing();
        LinearLayout topics = landing.findViewById(R.id.ll_topics);
        waitFor(() -> topics.getChildCount() == 3);
        // the intro plays the server's steps once the video has its surface; skipping them ends it
        TextureView video = landing.findViewById(R.id.video_view);
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 480);
        LinearLayout steps = landing.findViewById(R.id.ll_steps);
        waitFor(() -> steps.getChildCount() == 2);
        landing.findViewById(R.id.but_skip).performClick();
        landing.findViewById(R.id.but_skip).performClick();
        waitFor(() -> landing.findViewById(R.id.ll_intro_container).getVisibility() == View.GONE);
        assertTrue(InoReaderApp.dataManager.introPresented());
        StartAppTest.screenshot(landing, "landing");

        assertEquals("Science", ((TextView) topics.getChildAt(1).findViewById(R.id.text_topic)).getText().toString());
        topics.getChildAt(1).performClick();
        TopicActivity topic = next(landing, TopicActivity.class);
        ListView feeds = topic.findViewById(R.id.list_topic_feeds);
        waitFor(() -> rows(feeds, R.id.feed_title).equals(List.of("Field Journal", "Tide Pool Times")));

        landing.findViewById(R.id.but_account).performClick();
        next(next(landing, SignInActivity.class), RegistrationActivity.class);
        landing.findViewById(R.id.text_sign_in).performClick();
        next(landing, SignInActivity.class);
    }

    /** The folder or feed rows of the drawer, by title. */
    private static List<String> drawer() {
        List<String> titles = new ArrayList<>();
        for (InoTagSubscription item : InoReaderApp.dataManager.mMainInoItems) if (item.visual >= 0) titles.add(item.title);
        return titles;
    }

    /** The titles of the signed-in account's feeds in that folder. */
    private static List<String> feedsIn(String folder) {
        List<String> titles = new ArrayList<>();
        for (InoTagSubscription item : InoReaderApp.dataManager.mDownloadedItems)
            if (item.inoCategories.stream().anyMatch(c -> c.label.equals(folder))) titles.add(item.title);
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
        HeaderGridView grid = discovery.findViewById(R.id.add_drawer_list);
        waitFor(() -> InoReaderApp.dataManager.mCategories.size() == 3);
        grid.performItemClick(null, grid.getNumColumns() + 1, 0);   // Science
        grid.performItemClick(null, grid.getNumColumns() + 2, 0);   // Lifestyle
        discovery.findViewById(R.id.but_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<CategoriesChild> rows = InoReaderApp.dataManager.mCategoriesChild;
        waitFor(() -> rows.size() == 7);   // two category rows, their feeds all picked
        ListView list = discovery.findViewById(R.id.add_cat_list);
        int orbit = rows.indexOf(rows.stream().filter(r -> r.title.equals("Orbit Report")).findFirst().get());
        list.getAdapter().getView(orbit + list.getHeaderViewsCount(), null, list).findViewById(R.id.pop_plus).performClick();
        discovery.findViewById(R.id.but_next).performClick();

        SignInActivity signIn = next(discovery, SignInActivity.class);
        ((EditText) signIn.findViewById(R.id.email)).setText("second@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("second1234");
        signIn.findViewById(R.id.sign_in_button).performClick();
        waitFor(() -> InoReaderApp.dataManager.isLogged());
        next(signIn, MainActivity.class);
        waitFor(() -> drawer().containsAll(List.of("Science", "Lifestyle")));
        assertEquals(List.of("Field Journal", "Tide Pool Times"), feedsIn("Science"));
        assertEquals(List.of("Kitchen Table", "Bread Basket"), feedsIn("Lifestyle"));
    }
}
