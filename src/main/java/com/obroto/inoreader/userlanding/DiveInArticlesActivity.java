package com.obroto.inoreader.userlanding;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.KeyListener;
import com.obroto.inoreader.activities.ThemedActivity;
import com.obroto.inoreader.datamanager.DataManager;
import com.obroto.inoreader.dialogs.UpgradeDialog;
import com.obroto.inoreader.fragments.ArticlesFragment;
import com.obroto.inoreader.inotypes.CategoriesChild;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.UIutils;

/**
 * Preview of one stream from Discover (a directory feed, or the trending stream): an
 * ArticlesFragment in R.id.dive_in_articles_frame under this screen's own toolbar, where the list
 * puts a back arrow. The opener points dataManager at the stream (item_id, item_title, item_url,
 * an empty article list) and passes the feed as the "subscription" extra (a CategoriesChild); while
 * that feed is not subscribed, a Subscribe button shows under the list. Back (or the arrow) first
 * closes a running search, then leaves.
 */
public class DiveInArticlesActivity extends ThemedActivity {

    CategoriesChild subscription;
    Toolbar mToolbar;
    TextView butSubscribe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The stream lives in dataManager, not in saved state: a recreated screen starts over.
        if (!onCreateFresh(savedInstanceState, R.layout.activity_dive_in_articles)) return;

        // The article list colours the bar, sets its title and home arrow.
        mToolbar = findViewById(R.id.toolbar);
        // Returns false so the toolbar still gets the touch; the list is told on release only.
        mToolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.dive_in_articles_frame);
                    if (fragment instanceof AppActionListener)
                        ((AppActionListener) fragment).onActionBarTap();
                }
                return false;
            }
        });
        setSupportActionBar(mToolbar);

        // With no extra, subscription is null and the button stays hidden, so subscribe() is only
        // reached with a feed.
        subscription = (CategoriesChild) getIntent().getSerializableExtra("subscription");

        butSubscribe = findViewById(R.id.but_subscribe);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        gd.setCornerRadius(UIutils.dp2px(5));
        butSubscribe.setBackground(gd);
        butSubscribe.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        butSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subscribe();
            }
        });
        updateSubscribeButton();

        // A preview is a stream of its own: no search or pending load is carried over from the
        // list it was opened from.
        DataManager dm = InoReaderApp.dataManager;
        // Cleared before the fragment is created, since the list reads these fields from
        // dataManager.
        dm.modeSearch = false;
        dm.search_query = "";
        dm.search_global = false;
        dm.search_term = "";
        dm.searchFilter = null;
        dm.mArticlesLoading = false;

        ArticlesFragment fragment = new ArticlesFragment();
        Bundle args = new Bundle();
        // folder_id and item_id are both the stream's id.
        args.putString("folder_id", dm.item_id);
        args.putString("item_id", dm.item_id);
        args.putString("item_title", dm.item_title);
        args.putString("item_url", dm.item_url);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.dive_in_articles_frame, fragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sign-in from the Subscribe button subscribes the feed; the button goes once it has.
        updateSubscribeButton();
    }

    /** Shown for a feed not yet followed; the trending stream comes marked as subscribed. */
    void updateSubscribeButton() {
        // Only signed in and only while the feed is not yet marked: a feed is subscribed when a
        // downloaded subscription has the same url as its xmlUrl. Once marked, it is never
        // unmarked here.
        if (subscription != null && !subscription.subscribedForFeed && InoReaderApp.dataManager.isLogged()) {
            for (InoTagSubscription its : InoReaderApp.dataManager.mDownloadedItems) {
                if (its.url.equals(subscription.xmlUrl)) {
                    subscription.subscribedForFeed = true;
                    break;
                }
            }
        }
        // An empty xmlUrl hides the button, as there is nothing to subscribe. xmlUrl must not be
        // null here.
        boolean show = subscription != null && !subscription.subscribedForFeed && subscription.xmlUrl.length() > 0;
        butSubscribe.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Signed out, opens sign-up with the feed, which is subscribed once the account exists;
     * signed in, subscribes it at the root and tells the drawer and lists to reload.
     */
    void subscribe() {
        if (!InoReaderApp.dataManager.isLogged()) {
            Intent intent = new Intent(this, UserSignInActivity.class);
            intent.putExtra("CreateAccount", true);
            // Name and url ride along so sign-up can subscribe the feed afterwards; onResume then
            // hides the button.
            intent.putExtra("item_name", subscription.title);
            intent.putExtra("item_xml_url", subscription.xmlUrl);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
            return;
        }

        UIutils.showProgress(this);
        InoReaderApp.dataManager.addSubscription(subscription.xmlUrl, null, new DataManager.OnAddSubscriptionListener() {
            @Override
            public void onAddSubscription(int retCode, String retStr) {
                UIutils.hideProgress(DiveInArticlesActivity.this);
                // Going over the plan's subscription limit brings the upgrade dialog instead of
                // the error toast.
                if (retCode == 403 && retStr != null && retStr.startsWith("overSubscriptionLimit")) {
                    (new UpgradeDialog()).show(DiveInArticlesActivity.this, retStr);
                    return;
                }
                if (retCode != 200 || retStr == null) {
                    InoToast.show(null, getString(R.string.text_error_please_try_again),
                            Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                    return;
                }
                // A 200 reply not starting with "OK" ends without a message, and the button stays.
                if (!retStr.startsWith("OK"))
                    return;

                subscription.subscribedForFeed = true;
                updateSubscribeButton();
                InoToast.show(DiveInArticlesActivity.this, String.format(getString(R.string.text_subscribed_to_s), subscription.title),
                        Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);

                // Sent on the application context, so the drawer and lists reload whatever screen
                // they are on.
                LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent(Constants.RELOAD_ITEMS));
            }
        });
    }

    /** Closes the list's search the way its own close item does; false when none was open. */
    boolean closeSearch() {
        DataManager dm = InoReaderApp.dataManager;
        if (!dm.modeSearch)
            return false;
        dm.search_query = "";
        dm.search_global = false;
        dm.search_term = "";
        dm.modeSearch = false;
        dm.searchFilter = null;
        // Redraws the menu so the search items match the closed search.
        invalidateOptionsMenu();
        return true;
    }

    @Override
    protected void goBack() {
        // The first back with a search open only closes the search; the next back leaves the
        // screen.
        if (closeSearch())
            return;
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    // The article list takes its keyboard shortcuts before the screen does.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.dive_in_articles_frame);
        // When the list consumes the key, the screen never sees it.
        if (fragment instanceof KeyListener && ((KeyListener) fragment).keyDispatched(event)) return true;
        return super.dispatchKeyEvent(event);
    }
}
