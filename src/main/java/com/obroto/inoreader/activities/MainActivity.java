package com.obroto.inoreader.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.datamanager.DataManager;
import com.obroto.inoreader.dialogs.ContactSupport;
import com.obroto.inoreader.dialogs.LimitExceededDialog;
import com.obroto.inoreader.dialogs.PlanDialog;
import com.obroto.inoreader.dialogs.UpgradeDialog;
import com.obroto.inoreader.fragments.ArtPop;
import com.obroto.inoreader.fragments.CatalogFragment;
import com.obroto.inoreader.fragments.DiscoverFragment;
import com.obroto.inoreader.fragments.FeedPop;
import com.obroto.inoreader.fragments.HomeFragment;
import com.obroto.inoreader.fragments.LoadingFragment;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.inotypes.InoLoggedUser;
import com.obroto.inoreader.inotypes.NotifBody;
import com.obroto.inoreader.fragments.NavigationDrawerFragment;
import com.obroto.inoreader.login.LandingActivity;
import com.obroto.inoreader.rules.RulesActivity;
import com.obroto.inoreader.userlanding.UserLandingActivity;

import java.io.File;
import java.util.Vector;

/**
 * The signed-in user's home: the drawer beside the content frame; signs the user out.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Static, so the receiver and other screens reach the drawer of the latest main screen.
     */
    public static NavigationDrawerFragment mNavigationDrawerFragment = new NavigationDrawerFragment();
    public DrawerLayout mDrawerLayout;
    public FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mDrawerLayout = findViewById(R.id.drawer_layout);
        fragmentManager = getSupportFragmentManager();
        // A fresh instance for each main screen, since the static one may still belong to an
        // earlier one.
        mNavigationDrawerFragment = new NavigationDrawerFragment();
        // The drawer and a loading screen are put in place in one transaction.
        fragmentManager.beginTransaction()
                .replace(R.id.navigation_drawer, mNavigationDrawerFragment)
                .replace(R.id.main_content_frame, new LoadingFragment())
                .commit();
        // REFRESH_ITEMS and COUNTERS_CHANGED have no branch of their own; the receiver's last
        // branch handles both.
        IntentFilter filter = new IntentFilter(Constants.RELOAD_ITEMS);
        filter.addAction(Constants.REFRESH_ITEMS);
        filter.addAction(Constants.COUNTERS_CHANGED);
        filter.addAction(Constants.SHOW_RULES);
        filter.addAction(Constants.SHOW_LIMIT_EXCEEDED_POPUP);
        filter.addAction(Constants.UPGRARDE_ACCOUNT);
        filter.addAction(Constants.SHOW_PLAN_POPUP);
        filter.addAction(Constants.SHOW_CONTACT_SUPPORT);
        filter.addAction(Constants.SHOW_SETTINGS);
        // Unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // A push message or an article widget opens its article (extra "link": "/<article id>").
        Bundle extras = getIntent().getExtras();
        // Only on a first create, so a recreated screen doesn't reopen the article; a link of "/"
        // alone is skipped.
        if (savedInstanceState == null && extras != null && extras.getBoolean("FromNotification") && extras.getString("link", "").length() > 1) {
            InoReaderApp.dataManager.notification = new NotifBody();
            InoReaderApp.dataManager.notification.link = extras.getString("link");
            // The stream state is reset before the page screen opens: item id "/article/", no
            // continuation, an empty list at index 0.
            InoReaderApp.dataManager.item_id = "/article/";
            InoReaderApp.dataManager.continuation = "";
            InoReaderApp.dataManager.mListInoArticles.clear();
            InoReaderApp.dataManager.article_idx = 0;
            startActivity(new Intent(this, PageActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * What the screens ask of the main screen: reload the tree from the server, show new counts,
     * open the rules, the settings or contact support, or tell of the plan (its limits, its end or switch).
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the filtered actions arrive, so action is set.
            if (action.equals(Constants.RELOAD_ITEMS)) mNavigationDrawerFragment.loadItems();
            else if (action.equals(Constants.SHOW_RULES)) startActivity(new Intent(MainActivity.this, RulesActivity.class));
            else if (action.equals(Constants.SHOW_LIMIT_EXCEEDED_POPUP)) new LimitExceededDialog().show(MainActivity.this, "LimitExceeded", "Upgrade");
            else if (action.equals(Constants.UPGRARDE_ACCOUNT)) new UpgradeDialog().show(MainActivity.this, intent.getStringExtra("Action"));
            else if (action.equals(Constants.SHOW_PLAN_POPUP)) new PlanDialog().show(MainActivity.this);
            else if (action.equals(Constants.SHOW_CONTACT_SUPPORT)) new ContactSupport().contactSupport(MainActivity.this);
            else if (action.equals(Constants.SHOW_SETTINGS)) startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            else mNavigationDrawerFragment.buildTree();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // A signed-out user, or an app told to exit, never stays on this screen.
        if (InoReaderApp.exit_application || !InoReaderApp.dataManager.isLogged()) {
            finish();
            return;
        }
        if (getSupportActionBar() != null) getSupportActionBar().setSubtitle(InoReaderApp.dataManager.userEmail);
    }

    /** The discover screen, in the content frame. */
    public void showTopics() {
        fragmentManager.beginTransaction().replace(R.id.main_content_frame, new DiscoverFragment()).commitAllowingStateLoss();
    }

    /** The system bars and the action bar come back after a full-screen article. */
    public void exitFullScreen() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        if (getSupportActionBar() != null) getSupportActionBar().show();
    }

    /**
     * Back walks the catalog up one level, as DiscoveryActivity does: a preview returns where its
     * subscribe returns (the category, or the catalog after its search), a category to the
     * catalog, the catalog to Home. Elsewhere back leaves as before.
     */
    @Override
    public void onBackPressed() {
        Fragment current = fragmentManager.findFragmentById(R.id.main_content_frame);
        Fragment up = null;
        if (current instanceof ArtPop) {
            InoReaderApp.dataManager.catalogDone = false;
            // A search text of under 2 characters means no search, so back returns to the
            // category; otherwise to the catalog and its search.
            up = CatalogFragment.searchText.length() < 2 ? new FeedPop() : new CatalogFragment();
        } else if (current instanceof FeedPop) up = new CatalogFragment();
        else if (current instanceof CatalogFragment) up = new HomeFragment();
        if (up == null) {
            super.onBackPressed();
            return;
        }
        Bundle args = new Bundle();
        args.putString("", InoReaderApp.dataManager.category_name);   // FeedPop's category
        up.setArguments(args);
        // Back can arrive after the state was saved, when a plain commit would throw.
        fragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.main_content_frame, up).commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            mDrawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        // Tablets reorder on the multi-column board, phones in the list.
        if (item.getItemId() == R.id.action_edit_subscriptions) {
            startActivity(new Intent(this, InoReaderApp.isTablet ? ReorderActivity.class : EditSubscriptionsActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_sign_out) {
            doSignOut(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Signs the current account out: another signed-in account takes over, or a landing screen opens.
     * byUser is false when the server no longer accepts the session, true when the user asked.
     */
    public void doSignOut(boolean byUser) {
        // The other accounts are read before this one's key file is removed.
        Vector<InoLoggedUser> others = InoReaderApp.dataManager.loggedUsers();
        // The stored key of this account goes; a missing file is ignored.
        new File(getFilesDir(), "userKey").delete();
        // Cleared so a switch to another account doesn't start out expired.
        InoReaderApp.expiredAuth = false;
        if (!others.isEmpty()) {
            // The key is emptied before switchToUser takes the next account.
            InoReaderApp.dataManager.userKey = "";
            InoReaderApp.dataManager.switchToUser(others.get(0));
            // Return here: the landing path below is only for the last account.
            InoReaderApp.restartActivityStack(this);
            return;
        }
        // A new DataManager, so nothing of the signed-out account stays in memory.
        InoReaderApp.dataManager = new DataManager();
        // The landing screen after the user's own sign-out; after a session the server no longer
        // accepts, the one that tells so (it reads and clears expiredAuth).
        InoReaderApp.expiredAuth = !byUser;
        Intent intent = new Intent(this, byUser ? UserLandingActivity.class : LandingActivity.class);
        // The landing screen becomes the only screen of a new task; back can't reach a signed-in
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    // The screen shown in the content frame takes its keyboard shortcuts before the activity does.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        // The fragment consumes the event only when it is a KeyListener and returns true.
        if (fragment instanceof KeyListener && ((KeyListener) fragment).keyDispatched(event)) return true;
        return super.dispatchKeyEvent(event);
    }
}
