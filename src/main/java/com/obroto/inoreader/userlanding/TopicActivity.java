/*
 * Keeps two collections that the list adapter reads directly: feeds, the rows of the selected
 * sub-catalog, and dictArticles, each feed's article strip keyed by "feed/" plus its xmlUrl.
 * loadFeeds clears both, shows a placeholder row and runs the network calls on a worker thread.
 * Each result is posted back to the main thread and applied only if loadSerial still holds the
 * value that load started with, so a tab switch or onDestroy voids earlier loads. A tab tap
 * changes currentSubtopic and starts a new load, and a theme change repaints the bar and rebuilds
 * the tabs. Each CategoriesChild carries its own subscribedForFeed flag, set from the downloaded
 * subscriptions and after a successful add.
 */
package com.obroto.inoreader.userlanding;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.ThemedActivity;
import com.obroto.inoreader.datamanager.DataManager;
import com.obroto.inoreader.dialogs.UpgradeDialog;
import com.obroto.inoreader.fragments.DiveInSubscriptionsFragment;
import com.obroto.inoreader.httpreq.JsonInoArticles;
import com.obroto.inoreader.inotypes.CategoriesChild;
import com.obroto.inoreader.inotypes.CategoriesChildResult;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoFeedArticleResult;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.listviews.InoListView;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Vector;

/**
 * One discover topic (dataManager.topicItems[TopicIndex]): a tab for each of its sub-catalogs and,
 * for the selected one, the directory's feeds with a strip of each feed's latest articles. The
 * SubTopic extra (a sub-catalog's url_slug) picks the first tab shown, otherwise the first
 * sub-catalog. A feed row opens its preview, an article its page, and the plus subscribes (signed
 * out, it leads to sign-in, which subscribes the feed afterwards). Works signed in and out.
 */
public class TopicActivity extends ThemedActivity implements AppActionListener {
    private static String TAG_LOG = "IR_TOPIC";

    /** Feeds asked of the directory for one sub-catalog. */
    private static final int FEEDS_PER_PAGE = 20;
    /** Latest articles shown in a feed's strip, and skeleton cards while they load. */
    private static final int ARTICLES_PER_FEED = 5;
    private static final int SKELETON_ARTICLES = 3;

    /**
     * Always this activity; the anonymous listeners use it as their Context.
     */
    Activity activity;
    Toolbar mToolbar;
    HorizontalScrollView scrollSubtopics;
    LinearLayout llSubtopics;
    LinearLayout lineSubtopics;
    InoListView listFeeds;
    SubscriptionsAdapter adapterFeeds;

    /**
     * The entry of dataManager.topicItems at topicIndex; onCreate finishes the screen when it
     * stays null, so later code can assume it is set.
     */
    JSONObject topic;
    /**
     * Never null once onCreate gets past the topic check: a missing sub_catalogs becomes an empty
     * array.
     */
    JSONArray subtopics;
    int topicIndex;
    /**
     * Index into subtopics. It stays 0 for a topic without sub-catalogs, and currentSlug then
     * falls back to the topic's own slug.
     */
    int currentSubtopic = 0;

    /**
     * The adapter holds this same Vector, so every change here is followed by notifyDataSetChanged
     * on the main thread.
     */
    Vector<CategoriesChild> feeds = new Vector<CategoriesChild>();
    /**
     * A feed with no entry here has no articles to show yet, either because they are still loading
     * or because none came back.
     */
    HashMap<String, Vector<InoFeedArticle>> dictArticles = new HashMap<String, Vector<InoFeedArticle>>();

    /** Bumped on every load, so replies for a sub-catalog that is no longer shown are dropped. */
    int loadSerial = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activity = this;
        // The topic lives in dataManager, not in saved state: a recreated screen restarts the app.
        if (!onCreateFresh(savedInstanceState, R.layout.activity_topic)) return;

        topicIndex = getIntent().getIntExtra("TopicIndex", 0);
        // No topicItems, or an index at or past the end, leaves topic null. A negative index makes
        // getJSONObject throw, the exception is swallowed, and the screen closes the same way.
        if (InoReaderApp.dataManager.topicItems != null && topicIndex < InoReaderApp.dataManager.topicItems.length()) {
            try {
                topic = InoReaderApp.dataManager.topicItems.getJSONObject(topicIndex);
            } catch (JSONException je) {
            }
        }
        if (topic == null) {
            finish();
            return;
        }
        subtopics = topic.optJSONArray("sub_catalogs");
        if (subtopics == null)
            subtopics = new JSONArray();

        // The first sub-catalog whose slug matches wins; a slug that matches none keeps tab 0.
        String subTopic = getIntent().getStringExtra("SubTopic");
        if (subTopic != null) {
            for (int i = 0; i < subtopics.length(); i++) {
                JSONObject sub = subtopics.optJSONObject(i);
                if (sub != null && subTopic.equals(sub.optString("url_slug"))) {
                    currentSubtopic = i;
                    break;
                }
            }
        }

        mToolbar = findViewById(R.id.toolbar);
        // A tap on the bar scrolls the list back to the top; the touch still reaches the toolbar.
        mToolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    onActionBarTap();
                return false;
            }
        });
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        scrollSubtopics = findViewById(R.id.hsv_subtopics);
        llSubtopics = findViewById(R.id.ll_subtopics);
        lineSubtopics = findViewById(R.id.line_subtopics);

        listFeeds = findViewById(R.id.list_topic_feeds);
        // The plus callback passes a row index; an index outside feeds is dropped instead of
        // throwing.
        adapterFeeds = new SubscriptionsAdapter(this, feeds, dictArticles, SKELETON_ARTICLES,
                new SubscriptionsAdapter.OnImagePlusListener() {
                    @Override
                    public void onItemImagePlusClick(int idx) {
                        if (idx < feeds.size())
                            subscribe(feeds.get(idx));
                    }
                });
        listFeeds.setAdapter(adapterFeeds);

        // setTheme needs adapterFeeds, and loadFeeds needs the currentSubtopic chosen above, so
        // these calls come last.
        setTheme();
        updateTabs();
        loadFeeds();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A feed may have been subscribed meanwhile (its preview, or sign-in from a plus tap).
        for (CategoriesChild cc : feeds)
            checkFeedSubscribed(cc);
        // adapterFeeds is null when onCreate returned before building it.
        if (adapterFeeds != null)
            adapterFeeds.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // Replies still on their way are dropped.
        loadSerial++;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through the back-key path, so both exits play the same slide-out animation.
            onKeyUp(KeyEvent.KEYCODE_BACK, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onActionBarTap() {
        if (UIutils.listViewScrollOffset(listFeeds) > 0)
            listFeeds.smoothScrollToPosition(0);
    }

    @Override
    public void onThemeChanged() {
        setTheme();
        updateTabs();
    }

    void setTheme() {
        ActionBar bar = getSupportActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));
        bar.setElevation(0);
        // If the arrow cannot be loaded or tinted, the default up indicator stays.
        try {
            Drawable upArrow = getResources().getDrawable(R.drawable.ud_back_arrow_black);
            upArrow.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            bar.setHomeAsUpIndicator(upArrow);
        } catch (Exception e) {
        }

        // A topic without a title shows a single space.
        String title = topic.optString("title", " ");
        Spannable spannableString = new SpannableString(title);
        spannableString.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]),
                0, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // TextAppearanceSpan takes its size in pixels, hence the dp2px conversion.
        spannableString.setSpan(new TextAppearanceSpan("sans-serif", Typeface.BOLD, UIutils.dp2px(16), null, null),
                0, title.length(), 0);
        bar.setTitle(spannableString);

        scrollSubtopics.setBackgroundColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
        lineSubtopics.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        listFeeds.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        Colors.setScrollBarColor(listFeeds, Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        adapterFeeds.notifyDataSetChanged();
    }

    /**
     * One tab per sub-catalog, the selected one underlined; rebuilt on every change. A topic with
     * a single sub-catalog (or none) shows no tab row.
     */
    void updateTabs() {
        llSubtopics.removeAllViews();
        scrollSubtopics.setVisibility(subtopics.length() > 1 ? View.VISIBLE : View.GONE);

        for (int i = 0; i < subtopics.length(); i++) {
            RelativeLayout mi = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.item_subtopic, null);
            mi.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

            TextView textSubtopic = (TextView) mi.findViewById(R.id.text_subtopic);
            // An entry that is not an object still gets an empty tab, so the tab indexes stay
            // aligned with subtopics.
            JSONObject sub = subtopics.optJSONObject(i);
            textSubtopic.setText(sub == null ? "" : sub.optString("title"));
            textSubtopic.setTextColor(i == currentSubtopic ? Colors.CONTENT_MAIN_TEXT[Colors.currentTheme] : Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

            View line = mi.findViewById(R.id.line_subtopic);
            line.setVisibility(i == currentSubtopic ? View.VISIBLE : View.INVISIBLE);
            line.setBackgroundColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);

            // The tab's index travels as its tag, and the click handler reads it back from the
            // view.
            mi.setTag(i);
            mi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int ndx = (int) v.getTag();
                    // A tap on the tab already selected does nothing; otherwise the tabs are
                    // redrawn first, then the new sub-catalog is loaded.
                    if (ndx != currentSubtopic) {
                        currentSubtopic = ndx;
                        updateTabs();
                        loadFeeds();
                    }
                }
            });
            llSubtopics.addView(mi);
        }
    }

    /**
     * The directory name of what is shown: the selected sub-catalog's url_slug, or the topic's own
     * for a topic without sub-catalogs.
     */
    String currentSlug() {
        JSONObject sub = subtopics.optJSONObject(currentSubtopic);
        // Example: with sub_catalogs [{url_slug:"a"}] and currentSubtopic 0 this returns "a"; with
        // no sub-catalogs it returns the topic's url_slug, or "" if that is missing.
        return sub != null ? sub.optString("url_slug", "") : topic.optString("url_slug", "");
    }

    /**
     * Fetches the selected sub-catalog's feeds, then each feed's latest articles one after the
     * other, off the UI thread; the list shows the loading row first, then the feeds with
     * skeleton cards that fill in as their articles arrive.
     */
    void loadFeeds() {
        // Pre-increment gives this load the new value, so replies from any earlier load no longer
        // match and are dropped.
        final int serial = ++loadSerial;
        final boolean logged = InoReaderApp.dataManager.isLogged();
        // Signed out, skip_auth=1 is added to both the directory request and every article
        // request.
        final String skipAuth = "&ino=reader" + (logged ? "" : "&skip_auth=1");
        // Example: for slug "tech" this requests
        // directory/category/tech?n=20&offset=0&fs=64&is=(50dp in px)&ino=reader, with
        // &skip_auth=1 added when signed out.
        final String url = InoReaderApp.server_address + "directory/category/" + InoReaderApp.dataManager.urlEncode(currentSlug()) +
                "?n=" + FEEDS_PER_PAGE + "&offset=0&fs=64&is=" + UIutils.dp2px(50) + skipAuth;
        // The Java syntax shows JsonInoItems is an inner class, so it needs an outer instance; a
        // new DiveInSubscriptionsFragment supplies one.
        final DiveInSubscriptionsFragment.JsonInoItems parser = new DiveInSubscriptionsFragment().new JsonInoItems();
        final int imageWidth = UIutils.dp2px(190);

        // Until the reply arrives, the list holds only dataManager's poping placeholder row and is
        // scrolled back to the top.
        feeds.clear();
        dictArticles.clear();
        feeds.add(InoReaderApp.dataManager.poping);
        adapterFeeds.notifyDataSetChanged();
        listFeeds.setSelection(0);

        new Thread(new Runnable() {
            public void run() {
                // This is a blocking network call, which is why it runs on the worker thread.
                final CategoriesChildResult result = parser.GetPopFeeds(url);
                InoReaderApp.mainHandler.post(new Runnable() {
                    public void run() {
                        // A mismatch means another load or onDestroy has bumped loadSerial since
                        // this load began.
                        if (serial != loadSerial)
                            return;
                        // Clearing removes the placeholder; on failure the list stays empty and a
                        // toast is shown.
                        feeds.clear();
                        if (result.success) {
                            for (CategoriesChild cc : result.CategoriesChild) {
                                checkFeedSubscribed(cc);
                                feeds.add(cc);
                            }
                        } else {
                            InoToast.show(null, getString(R.string.text_error_please_try_again),
                                    Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                        }
                        adapterFeeds.notifyDataSetChanged();
                    }
                });
                // The worker reads result.success itself and does not wait for the runnable posted
                // above.
                if (!result.success)
                    return;

                // Articles are fetched one feed at a time in directory order. The serial check on
                // each pass ends the loop soon after a new load starts, though a request already
                // in flight still runs to completion.
                for (CategoriesChild cc : result.CategoriesChild) {
                    if (serial != loadSerial)
                        return;
                    // The key under which this feed's articles go into dictArticles: "feed/"
                    // followed by its xmlUrl.
                    final String key = "feed/" + cc.xmlUrl;
                    String articlesUrl = InoReaderApp.server_address + "stream/contents/feed/" + URLEncoder.encode(cc.xmlUrl) +
                            "?output=json&pictures=1&n=" + ARTICLES_PER_FEED + skipAuth;
                    final InoFeedArticleResult articles = new JsonInoArticles().GetInoWidgetArticles(articlesUrl, null, imageWidth);
                    Log.i(TAG_LOG, "articles of " + key + ": " + articles.inoFeedArticles.size());
                    // A failed or empty fetch posts nothing, so that feed simply has no entry in
                    // dictArticles.
                    if (!articles.success || articles.inoFeedArticles.size() < 1)
                        continue;
                    InoReaderApp.mainHandler.post(new Runnable() {
                        public void run() {
                            if (serial != loadSerial)
                                return;
                            dictArticles.put(key, articles.inoFeedArticles);
                            adapterFeeds.notifyDataSetChanged();
                        }
                    });
                }
            }
        }).start();
    }

    /** Marks a feed the signed-in user already follows (same xmlUrl as a downloaded subscription). */
    void checkFeedSubscribed(CategoriesChild cc) {
        // Signed out nothing is marked, and feeds whose visual is not 0 are skipped. The flag is
        // only ever set here, never cleared.
        if (!InoReaderApp.dataManager.isLogged() || cc.visual != 0)
            return;
        for (InoTagSubscription its : InoReaderApp.dataManager.mDownloadedItems) {
            if (its.url.equals(cc.xmlUrl)) {
                cc.subscribedForFeed = true;
                break;
            }
        }
    }

    /**
     * The plus of a feed row. Signed out, it opens sign-up with the feed, which is subscribed once
     * the account exists; signed in, it subscribes the feed unless it already is.
     */
    void subscribe(final CategoriesChild cc) {
        // Rows whose visual is not 0 get no subscribe action, whether signed in or not.
        if (cc.visual != 0)
            return;
        if (!InoReaderApp.dataManager.isLogged()) {
            // The feed's title and xmlUrl travel in the intent so that the sign-up flow can
            // subscribe to it.
            Intent intent = new Intent(activity, UserSignInActivity.class);
            intent.putExtra("CreateAccount", true);
            intent.putExtra("item_name", cc.title);
            intent.putExtra("item_xml_url", cc.xmlUrl);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
            return;
        }
        // A feed already marked as followed sends no request.
        if (cc.subscribedForFeed)
            return;

        // The callback hides this progress indicator first, whatever the outcome.
        UIutils.showProgress(activity);
        InoReaderApp.dataManager.addSubscription(cc.xmlUrl, null, new DataManager.OnAddSubscriptionListener() {
            @Override
            public void onAddSubscription(int retCode, String retStr) {
                UIutils.hideProgress(activity);
                // A 403 whose text starts with overSubscriptionLimit opens the upgrade dialog with
                // that text instead of the error toast.
                if (retCode == 403 && retStr != null && retStr.startsWith("overSubscriptionLimit")) {
                    (new UpgradeDialog()).show(activity, retStr);
                    return;
                }
                // Any other non-200 code, or a 200 with no body, shows the generic error toast.
                if (retCode != 200 || retStr == null) {
                    InoToast.show(null, getString(R.string.text_error_please_try_again),
                            Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                    return;
                }
                // A 200 whose body does not start with OK ends silently, with no flag set and no
                // toast.
                if (!retStr.startsWith("OK"))
                    return;

                cc.subscribedForFeed = true;
                adapterFeeds.notifyDataSetChanged();
                InoToast.show(null, String.format(getString(R.string.text_subscribed_to_s), cc.title),
                        Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);

                // Two local broadcasts ask listeners for RELOAD_ITEMS and RELOAD_ARTICLES to
                // reload now that the new subscription exists.
                LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent(Constants.RELOAD_ITEMS));
                LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent(Constants.RELOAD_ARTICLES));
            }
        });
    }
}
