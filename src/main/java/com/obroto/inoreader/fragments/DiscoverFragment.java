/*
 * Builds a Discover screen whose content is a single header view attached to an InoListView. The
 * header holds a search box, a grid of topic tiles, buttons for special feed types, an upgrade
 * banner and a short trending-articles preview. Topic tiles come from catalog JSON: a cached copy
 * is shown at once, then getCatalog refreshes it on a worker thread and posts the result back
 * through InoReaderApp.mainHandler. Trending articles are loaded by GetInoArticlesTask and
 * rendered by processArticles. Most state is shared through the static InoReaderApp.dataManager.
 * setTheme and setBarTitle need the views that initHeader creates, so onCreateView calls them in
 * that order.
 */
package com.obroto.inoreader.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.activities.PageActivity;
import com.obroto.inoreader.activities.UpgradeActivity;
import com.obroto.inoreader.adapters.DiscoverAdapter;
import com.obroto.inoreader.dialogs.UpgradeDialog;
import com.obroto.inoreader.httpreq.JsonInoArticles;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.CategoriesChild;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.inotypes.InoEnclosure;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoFeedArticleResult;
import com.obroto.inoreader.inotypes.InoHighlightedSection;
import com.obroto.inoreader.listviews.InoListView;
import com.obroto.inoreader.swipelist.SwipeLayout;
import com.obroto.inoreader.userlanding.DiscoverCategoriesActivity;
import com.obroto.inoreader.userlanding.DiscoverSearchActivity;
import com.obroto.inoreader.userlanding.DiveInArticlesActivity;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the Discover screen. As an AppActionListener it provides onActionBarTap, which
 * scrolls the list to the top, and onThemeChanged, which restyles every view. The header views
 * live in package-private fields so that the click handlers, network callbacks and setTheme can
 * all reach them after initHeader has run.
 */
public class DiscoverFragment extends Fragment implements AppActionListener {
    /**
     * Log tag for the raw JSON or response text returned by the catalog, slug and newsletter
     * requests.
     */
    private static String TAG_LOG = "IR_DISCOVER";

    public static Parcelable state;

    /**
     * Tags 1 to 8 are stored with setTag on the search box and the special-feed buttons. The
     * shared listener built in initHeader switches on them, and setTheme uses the same values to
     * decide which buttons are Pro-only.
     */
    private static final int TAG_BUT_SEARCH = 1;
    private static final int TAG_BUT_GOOGLE = 2;
    private static final int TAG_BUT_REDDIT = 3;
    private static final int TAG_BUT_FACEBOOK = 4;
    private static final int TAG_BUT_TELEGRAM = 5;
    private static final int TAG_BUT_NEWSLETTER = 6;
    private static final int TAG_BUT_TWITTER = 7;
    private static final int TAG_BUT_BLUESKY = 8;

    /**
     * Kept above 100 so the upgrade and trending buttons can share the same tag switch without
     * clashing with the feed-type tags.
     */
    private static final int TAG_BUT_UPGRADE = 101;
    private static final int TAG_BUT_TRENDING = 102;

    /**
     * Scroll distance in dp at which the header title hands over to the action bar title. It is
     * also the base for the snap zone in the scroll listener.
     */
    private static int TITLE_PULL_LIMIT = 30;

    /**
     * Passed as the n= parameter in getArticles, so the trending preview asks for three articles.
     */
    private static final int TRENDING_ARTICLES = 3;

    /**
     * Character caps used when truncating preview text. initMaxLegth computes the portrait and
     * landscape values, and SetSpannedText and SetBlogText pick one of them from the current
     * orientation just before truncating.
     */
    int MAX_SMALL_LENTGTH;
    int MAX_SMALL_LENTGTH_PORTRAIT;
    int MAX_SMALL_LENTGTH_LANSCAPE;

    private InoListView list_discover;
    private DiscoverAdapter adapter_discover;
    public View view;

    LinearLayout topLine;

    TextView textTitle;

    public Context mContext = null;

    LinearLayout headerView;
    LinearLayout layoutTopics;

    ImageView imgSearch;
    LinearLayout llSearch;
    TextView tvSearch;
    TextView tvTryOur;

    TextView tvAddSpecial;

    /**
     * Every special-feed button created in initHeader. setTheme walks this list to restyle each
     * button and to enable or disable it.
     */
    ArrayList<RelativeLayout> csf_buttons = new ArrayList<>();

    TextView tvTrendingToday;
    LinearLayout llUpgrade;
    TextView tvUpgrade;
    TextView butUpgrade;
    TextView butTrending;
    LinearLayout llArticles;
    /**
     * Articles shown in the trending preview. processArticles renders from this vector, and a
     * click on a row copies it into dataManager.mListInoArticles before the article page opens.
     */
    Vector<InoFeedArticle> trendingArticles = new Vector<>();

    /**
     * The task started by getArticles. onPostExecute handles a result only while this is non-null,
     * then clears it.
     */
    GetInoArticlesTask  giat = null;

    /**
     * Held in a field so that createNewsletter's success callback can dismiss the dialog that
     * started it.
     */
    Dialog dialogAddnewsletter;

    /**
     * Route consumed by showSubdiscover after the topic tiles are built, such as "trending" or
     * "discover/<slug>/<sub>". It starts as "", so the first build still calls showSubdiscover,
     * which matches nothing. showSubdiscover then sets it to null, so each route runs at most
     * once.
     */
    public String subDiscover = "";

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards the new orientation. setOrientation only logs it and refreshes the adapter.
        setOrientation(newConfig.orientation);
    }

    /**
     * The orientation value is only logged. The real work is notifyDataSetChanged, which makes the
     * list redraw for the new configuration.
     */
    void setOrientation(int orientation) {
        Log.i("INOREADER", "setOrientation: " + orientation);

        Log.i("INOREADER", "setOrientation firstVisItem = ");

        adapter_discover.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(null);
        Log.i("INOREADER", "DiscoverFragment onCreateView");
        view = inflater.inflate(R.layout.fragment_discover, container, false);

        // Stored as mContext because the newsletter dialog, clipboard access and toasts in network
        // callbacks use this activity context later.
        mContext = getActivity();

        // Without setHasOptionsMenu(true) the fragment's onCreateOptionsMenu would not be called.
        // Invalidating the menu makes the activity rebuild it with this fragment's items.
        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();

        // Clears the shared connection-problem flag each time this screen's view is created.
        InoReaderApp.dataManager.connectionProblem = false;

        view.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        topLine = (LinearLayout) view.findViewById(R.id.top_line);
        // The separator under the bar stays hidden until the list scrolls past TITLE_PULL_LIMIT.
        // setBarTitle toggles it.
        topLine.setVisibility(View.INVISIBLE);

        list_discover = (InoListView) view.findViewById(R.id.list_discover);

        adapter_discover = new DiscoverAdapter();
        list_discover.setAdapter(adapter_discover);

        initHeader();

        // scroll listener
        list_discover.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.i("INOREADER", "onScrollStateChanged: " + scrollState);
                // Kept in a field so onScroll can skip title updates while the list is idle, since
                // onScroll also fires during layout.
                listScrollState = scrollState;
                setBarTitle(false);
                // Snaps the list when it stops in the band near the top. Example: at 20dp (below
                // 30) it scrolls back by 20dp to the top. At 34dp (between 30 and 38) it scrolls
                // forward 4dp to 38dp. At 38dp or more it is left where it is, so the title is
                // never left half-swapped.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    int offset = UIutils.listViewScrollOffset(list_discover);
                    if (offset < UIutils.dp2px(TITLE_PULL_LIMIT)) {
                        list_discover.smoothScrollBy(-offset, 250);
                    }
                    else if (offset < UIutils.dp2px(TITLE_PULL_LIMIT + 8)) {
                        list_discover.smoothScrollBy(UIutils.dp2px(TITLE_PULL_LIMIT + 8) - offset, 250);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Title updates run only while the user drags or the list flings. Otherwise layout
                // passes would also restart the title animations.
                if (listScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    setBarTitle(false);
                }
            }
        });

        // Applies colors to the freshly built header and forces the first action bar title update.
        setTheme();

        return view;
    }

    /**
     * Starts at 0, which is the value of SCROLL_STATE_IDLE, so onScroll ignores layout callbacks
     * until real scrolling begins.
     */
    int listScrollState = 0;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i("INOREADER", "DiscoverFragment onCreateOptionsMenu");
        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));
        bar.setDisplayHomeAsUpEnabled(true);

        try {
            Drawable upArrow = getResources().getDrawable(R.drawable.ud_hamburger);

            upArrow.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme],
                    PorterDuff.Mode.SRC_IN);
            bar.setHomeAsUpIndicator(upArrow);

        } catch (Exception ex) {

        }

        inflater.inflate(R.menu.menu_fragment_discover, menu);
        // Every menu icon is tinted to the top-bar text color. mutate() gives each icon its own
        // drawable state, so the color filter does not spread to other users of the same drawable
        // resource.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mitem = menu.getItem(i);
            Drawable drawable = mitem.getIcon();
            if (drawable != null) {
                drawable.mutate();
                drawable.setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
                mitem.setIcon(drawable);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("INOREADER", "HomeFragment onResume");
        InoReaderApp.dataManager.backToHome = false;
        InoReaderApp.dataManager.backArtToHome = false;
        MainActivity.mNavigationDrawerFragment.setDrawerState(true);

        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));
        bar.setDisplayHomeAsUpEnabled(true);

        try {
            Drawable upArrow = getResources().getDrawable(R.drawable.ud_hamburger);
            upArrow.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme],
                    PorterDuff.Mode.SRC_IN);
            bar.setHomeAsUpIndicator(upArrow);
        } catch (Exception ex) {

        }
    }

    /**
     * Stores the catalog's "categories" array in dataManager.topicItems, which showTopic and
     * showSubdiscover index into. It then rebuilds layoutTopics as rows of two tiles. Example:
     * five categories give rows for x = 0, 2 and 4, and the last row holds only tile 4. After the
     * grid is built it handles a pending subDiscover route.
     */
    void processTopicItems(JSONObject object) {

        try {

            InoReaderApp.dataManager.topicItems = object.getJSONArray("categories");

            // Removes earlier rows, because the grid is built twice when the cached catalog is
            // shown first and a changed catalog arrives later.
            if (layoutTopics.getChildCount() > 0) {
                layoutTopics.removeAllViews();
            }

            // Maps file-name prefixes of the server's image URLs to images bundled with the app,
            // so known topics need no download.
            HashMap<String, Integer> imap = new HashMap<>();
            imap.put("top_news", R.drawable.ud_catalog_top_news);
            imap.put("technology", R.drawable.ud_catalog_technology);
            imap.put("business", R.drawable.ud_catalog_business);
            imap.put("industry", R.drawable.ud_catalog_industry_insights);
            imap.put("marketing", R.drawable.ud_catalog_marketing_media);
            imap.put("skills", R.drawable.ud_catalog_skills_learning);
            imap.put("hobby", R.drawable.ud_catalog_hobby_lifestyle);
            imap.put("sports", R.drawable.ud_catalog_sports);

            for (int x = 0; x < InoReaderApp.dataManager.topicItems.length(); x += 2) {
                final LinearLayout newRow = new LinearLayout(InoReaderApp.context);
                newRow.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                UIutils.setMargins(newRow, UIutils.dp2px(20), UIutils.dp2px(10), UIutils.dp2px(20), 0);
                newRow.setOrientation(LinearLayout.HORIZONTAL);
                // A weight sum of 2 with each tile at weight 1 keeps every tile at half the row
                // width, even when the last row has only one tile.
                newRow.setWeightSum((float) 2);
                layoutTopics.addView(newRow);
                for (int i = 0; i < 2; i++) {
                    // If the fragment has been detached, tile creation stops. The row already
                    // added stays empty.
                    if (getActivity() == null)
                        break;
                    int idx = x + i;
                    if (idx < InoReaderApp.dataManager.topicItems.length()) {
                        JSONObject jsonObject = InoReaderApp.dataManager.topicItems.getJSONObject(idx);

                        final LayoutInflater inflater = LayoutInflater.from(getActivity());
                        RelativeLayout item_layout = (RelativeLayout) inflater.inflate(R.layout.item_topic, null);

                        // Tiles are 200dp tall on tablets and 72dp on phones.
                        item_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UIutils.dp2px(InoReaderApp.isTablet ? 200 : 72), 1));

                        // The left tile gets a 5dp right margin and the right tile a 5dp left
                        // margin, giving a 10dp gap between them and flush outer edges.
                        UIutils.setMargins(item_layout, UIutils.dp2px((i % 2 == 0) ? 0 : 5), 0, UIutils.dp2px((i % 2 == 0) ? 5 : 0), 0);

                        // Clips each tile to a rectangle with 5dp rounded corners, so the topic
                        // image gets rounded corners too.
                        item_layout.setOutlineProvider(new ViewOutlineProvider() {
                            @Override
                            public void getOutline(View view, Outline outline) {
                                Resources resources = getActivity().getResources();
                                DisplayMetrics metrics = resources.getDisplayMetrics();
                                float cornerR = UIutils.dp2px(5.0f);
                                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerR);
                            }
                        });
                        item_layout.setClipToOutline(true);

                        // The category index is stored as the tag, so the listener can read which
                        // tile was tapped and pass the index to showTopic.
                        item_layout.setTag(idx);
                        item_layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int idx = (int) v.getTag();

                                Log.i("INOREADER", "topic click idx: " + idx);

                                showTopic(idx, null);
                            }
                        });

                        boolean imageSet = false;
                        ImageView image_topic = (ImageView) item_layout.findViewById(R.id.image_topic);
                        String topic_image = null;
                        try {
                            // Takes the file name after the last '/' of mobile_image_3x and uses
                            // the bundled drawable whose key it starts with. Example:
                            // ".../technology_x.png" gives "technology_x.png", which matches
                            // "technology". No key is a prefix of another, so at most one key can
                            // match.
                            topic_image = InoReaderApp.dataManager.topicItems.getJSONObject(idx).getString("mobile_image_3x");
                            String fileName = topic_image.substring(topic_image.lastIndexOf('/') + 1);
                            for (String key : imap.keySet()) {
                                if (fileName.startsWith(key)) {
                                    try {
                                        int idr = imap.get(key);
                                        image_topic.setImageResource(idr);
                                        imageSet = true;
                                        break;
                                    } catch (Exception exi) {
                                        Log.e("INOREADER", "topic img exception: " + exi.toString());
                                        imageSet = true;
                                        break;
                                    }
                                }
                            }
                        }
                        catch (Exception ex) {
                            Log.e("INOREADER", "topic img exception: " + ex.toString());
                        }

                        // Falls back to loading the remote image only when no bundled image
                        // matched.
                        if (!imageSet && topic_image != null)
                            InoReaderApp.dataManager.imageLoader.DisplayUrl(topic_image, image_topic);

                        TextView text_topic = (TextView) item_layout.findViewById(R.id.text_topic);

                        // Titles are drawn white on every theme, since they sit over the topic
                        // image.
                        text_topic.setTextColor(0xFFFFFFFF);
                        if (!jsonObject.isNull("title"))
                            text_topic.setText(jsonObject.getString("title"));


                        newRow.addView(item_layout);
                    }
                }
            }

            // subDiscover is null once a route has been handled, so a later rebuild does not open
            // the topic again.
            if (subDiscover != null)
                showSubdiscover();

        }
        catch (Exception ex) {

        }
    }

    /**
     * Fetches the catalog on a plain thread and hands the result to the main thread through
     * mainHandler. One-element arrays carry the JSON and status between the two runnables, because
     * anonymous classes can only capture effectively final locals. The grid is rebuilt, the
     * catalog saved and the theme reapplied only when the response text differs from the cached
     * catalogJSON. An identical catalog leaves the grid that initHeader built from the cache
     * untouched.
     */
    void getCatalog() {
        final JSONObject[] jsonObj = new JSONObject[1];
        final int[] retStatus = new int[1];

        (new Thread(new Runnable() {
            public void run() {
                try {
                    // Asks for version 2 of the category directory, with three top feeds per
                    // category and feed icons at size 64.
                    String url = InoReaderApp.server_address + "directory/categories?ino=reader&v=2&get_top_feeds=3&top_feeds_icon_size=" + 64;

                    // Guests are not logged in, so skip_auth=1 lets them read the directory
                    // without credentials.
                    if (!InoReaderApp.dataManager.isLogged()) {
                        url += "&skip_auth=1";
                    }

                    NetRequests nr = new NetRequests();
                    jsonObj[0] = nr.getJSONFromUrl(url, null, new int[][] {retStatus});
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                InoReaderApp.mainHandler.post(new Runnable() {
                    public void run() {
                        String error = null;
                        // Only status 200 with parsed JSON counts as success. A 200 whose body
                        // could not be parsed as JSON shows "Server error", and any other status
                        // shows "Error: <code>".
                        if (retStatus[0] == 200) {
                            if (jsonObj[0] != null) {
                                Log.i(TAG_LOG, "data: " + jsonObj[0].toString());
                                if (InoReaderApp.dataManager.catalogJSON == null ||
                                !InoReaderApp.dataManager.catalogJSON.toString().equals(jsonObj[0].toString())) {
                                    InoReaderApp.dataManager.catalogJSON = jsonObj[0];

                                    InoReaderApp.dataManager.saveCatalogJSON();

                                    processTopicItems(InoReaderApp.dataManager.catalogJSON);

                                    setTheme();
                                }

                            }
                            else {
                                error = "Server error";
                            }
                        }
                        else {
                            error = "Error: " +retStatus[0];
                        }

                        if (error != null) {
                            // The toast is shown with a null activity, so this does not depend on
                            // whether the fragment is still attached.
                            InoToast.show(null, error,
                                    Colors.TEXT_COLOR_POPUP[Colors.currentTheme],
                                    Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                        }
                    }
                });
            }
        })).start();

    }

    @Override
    public void onActionBarTap() {
        if (UIutils.listViewScrollOffset(list_discover) > 0) {
            list_discover.smoothScrollToPosition(0);
        }
    }

    @Override
    public void onThemeChanged() {
        setTheme();
    }

    /**
     * Chooses the action bar title from the scroll position. Below TITLE_PULL_LIMIT the bar title
     * is a single space and the separator is hidden, so the large header title is the visible one.
     * Past it, the bar shows the header's text and the separator appears. The bar is touched only
     * when the title changes or forced is true, so repeated scroll callbacks do not restart the
     * fades.
     */
    void setBarTitle(boolean forced) {
        String newTitle = "";
        if (UIutils.listViewScrollOffset(list_discover) < UIutils.dp2px(TITLE_PULL_LIMIT)) {
            newTitle = " ";
            topLine.setVisibility(View.INVISIBLE);
        } else {
            newTitle = textTitle.getText().toString();
            topLine.setVisibility(View.VISIBLE);
        }

        // Skipped when the fragment is detached, because the bar is reached through getActivity().
        if (getActivity() != null &&
            (!currentTitle.equals(newTitle) || forced)) {

            currentTitle = newTitle;

            final ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            // Colors the title with the top-bar text color and sets it in bold 16dp sans-serif.
            // The text size is given in pixels through dp2px.
            final Spannable sb = new SpannableString(newTitle);
            sb.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]), 0, sb.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            sb.setSpan(new TextAppearanceSpan("sans-serif", Typeface.BOLD, UIutils.dp2px(16), null, null), 0, newTitle.length(), 0);

            // The toolbar's TextView is needed to fade the bar title in and out. Without it, the
            // title is set directly with no animation.
            View toolbarTitle = getToolbarTitle();
            if (toolbarTitle != null) {
                // Hiding branch: the bar title fades out over 250ms and is set to the space only
                // when the fade ends, so the old text stays visible while it fades. At the same
                // time the header title fades back in.
                if (currentTitle.equals(" ")) {
                    AlphaAnimation anim0 = new AlphaAnimation(1.0f, 0.0f);
                    anim0.setDuration(250);
                    anim0.setAnimationListener( new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            bar.setTitle(currentTitle);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    toolbarTitle.startAnimation(anim0);
                    AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setDuration(250);
                    anim.setAnimationListener( new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // A view animation does not change the view's alpha property, so the
                            // final alpha is set here. Otherwise a header title faded out earlier
                            // would stay invisible.
                            textTitle.setAlpha(1.0f);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    textTitle.startAnimation(anim);
                }
                else {
                    // Showing branch: the new title is set at once and faded in, while the header
                    // title fades out and is then held at alpha 0.
                    bar.setTitle(sb);
                    AlphaAnimation anim0 = new AlphaAnimation(0.0f, 1.0f);
                    anim0.setDuration(250);
                    toolbarTitle.startAnimation(anim0);
                    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setDuration(250);
                    anim.setAnimationListener( new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            textTitle.setAlpha(0.0f);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    textTitle.startAnimation(anim);
                }
            }
            else {
                bar.setTitle(sb);
            }
        }
    }

    /**
     * Returns the first TextView child of the activity's R.id.toolbar, which is the title view the
     * toolbar creates, or null when the toolbar has none.
     */
    private View getToolbarTitle() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        int tc = toolbar.getChildCount();
        for (int i = 0; i < tc; i++) {
            View vi = toolbar.getChildAt(i);
            if (vi instanceof TextView) {
                return vi;
            }
        }

        return null;
    }

    /**
     * Starts as "", which matches neither the space nor a real title, so the first setBarTitle
     * call always updates the bar.
     */
    String currentTitle = "";

    /**
     * Reapplies every color in the header from the Colors tables indexed by Colors.currentTheme.
     * New GradientDrawables are built on each call because their colors are fixed when they are
     * created. It also decides which special-feed buttons are usable and whether the upgrade
     * banner shows. It ends by forcing a title refresh so the bar text picks up the new color.
     */
    void setTheme() {
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();

        view.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        adapter_discover.notifyDataSetChanged();

        Colors.setScrollBarColor(list_discover, Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        topLine.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        textTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        GradientDrawable gdltsearch = new GradientDrawable();
        gdltsearch.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
        gdltsearch.setCornerRadius(UIutils.dp2px(5));
        llSearch.setBackground(gdltsearch);

        imgSearch.setColorFilter(Colors.withAlpha(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme], 0.6f));
        tvSearch.setTextColor(Colors.withAlpha(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme], 0.6f));

        tvTryOur.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        tvAddSpecial.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        // Each special-feed button gets a transparent body with a 1dp outline at 6% of the main
        // text color. Its "Pro" badge gets an orange 1dp outline and orange text.
        for (int i = 0; i < csf_buttons.size(); i++) {
            RelativeLayout butSF = csf_buttons.get(i);
            ImageView imageView = (ImageView) butSF.findViewById(R.id.img_feed);
            TextView tvProFeed = (TextView) butSF.findViewById(R.id.tv_pro_feed);
            TextView tvFeed = (TextView) butSF.findViewById(R.id.tv_feed);

            GradientDrawable gdltrss = new GradientDrawable();
            gdltrss.setColor(Color.TRANSPARENT);
            gdltrss.setCornerRadius(UIutils.dp2px(5));
            gdltrss.setStroke(UIutils.dp2px(1), Colors.withAlpha(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme], 0.06f));
            butSF.setBackground(gdltrss);

            GradientDrawable gdltpro = new GradientDrawable();
            gdltpro.setColor(Color.TRANSPARENT);
            gdltpro.setCornerRadius(UIutils.dp2px(1));
            gdltpro.setStroke(UIutils.dp2px(1), Colors.MAGIC_ORANGE[Colors.currentTheme]);
            tvProFeed.setBackground(gdltpro);
            tvProFeed.setTextColor(Colors.MAGIC_ORANGE[Colors.currentTheme]);

            tvFeed.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            int idTag = (int) butSF.getTag();
            // Facebook, Twitter, Newsletter, Telegram and Bluesky are Pro-only. For other users
            // they are drawn at half opacity, cannot be clicked and show the Pro badge. Google
            // News and Reddit fall through the switch, so they keep their inflated state.
            switch (idTag) {
                case TAG_BUT_FACEBOOK:
                case TAG_BUT_TWITTER:
                case TAG_BUT_NEWSLETTER:
                case TAG_BUT_TELEGRAM:
                case TAG_BUT_BLUESKY:
                    if (InoReaderApp.dataManager.isProfessionalUser()) {
                        tvProFeed.setVisibility(View.GONE);
                        butSF.setAlpha(1.0f);
                        butSF.setEnabled(true);
                        butSF.setClickable(true);
                    }
                    else {
                        tvProFeed.setVisibility(View.VISIBLE);
                        butSF.setAlpha(0.5f);
                        butSF.setEnabled(false);
                        butSF.setClickable(false);
                    }
                    break;
            }
        }

        tvTrendingToday.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        GradientDrawable gdltupg = new GradientDrawable();
        gdltupg.setColor(Colors.withAlpha(Colors.MAGIC_ORANGE[Colors.currentTheme], 0.15f));
        gdltupg.setCornerRadius(UIutils.dp2px(5));
        llUpgrade.setBackground(gdltupg);

        tvUpgrade.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        GradientDrawable gdbsub = new GradientDrawable();
        gdbsub.setColor(Colors.CONTENT_GREEN_COLOR[Colors.currentTheme]);
        gdbsub.setCornerRadius(UIutils.dp2px(5));
        butUpgrade.setBackground(gdbsub);
        butUpgrade.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

        // The upgrade banner is shown only to users who are not professional users.
        llUpgrade.setVisibility(InoReaderApp.dataManager.isProfessionalUser() ? View.GONE : View.VISIBLE);

        GradientDrawable gdltbut = new GradientDrawable();
        gdltbut.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        gdltbut.setCornerRadius(UIutils.dp2px(5));
        butTrending.setBackground(gdltbut);
        butTrending.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

        // Forced so the bar title is rebuilt with the new top-bar text color even when its text
        // has not changed.
        setBarTitle(true);
    }

    /**
     * Inflates the header and builds the special-feed grid. Every button in the header shares one
     * listener, which dispatches on the tag stored in each view. The header is then added to the
     * list, the cached catalog is shown at once if there is one, and the catalog and trending
     * loads start. Must run after list_discover exists.
     */
    void initHeader() {
        View.OnClickListener clb = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = (int) v.getTag();
                Log.i("INOREADER", "butClick: " + id);

                switch (id) {
                    case TAG_BUT_SEARCH:
                            showSearch(DiscoverSearchActivity.TAB_WEBSITES);
                        break;
                    case TAG_BUT_GOOGLE:
                            showSearch(DiscoverSearchActivity.TAB_GOOGLE_NEWS);
                        break;
                    case TAG_BUT_REDDIT:
                            showSearch(DiscoverSearchActivity.TAB_REDDIT);
                        break;
                    case TAG_BUT_FACEBOOK:
                            showSearch(DiscoverSearchActivity.TAB_FACEBOOK_PAGES);
                        break;
                    case TAG_BUT_TELEGRAM:
                            showSearch(DiscoverSearchActivity.TAB_TELEGRAM);
                        break;
                    case TAG_BUT_NEWSLETTER:
                        showNewsletterDialog();
                        break;
                    case TAG_BUT_TWITTER:
                            showSearch(DiscoverSearchActivity.TAB_TWITTER);
                        break;
                    case TAG_BUT_BLUESKY:
                        showSearch(DiscoverSearchActivity.TAB_BLUESKY);
                        break;
                    case TAG_BUT_UPGRADE:
                        startActivity(new Intent(getActivity(), UpgradeActivity.class));
                        break;
                    // Opens the full trending stream. The shared dataManager item fields are set
                    // to describe it: title and id, an empty url, article_idx -1, an empty
                    // continuation, mDone true and an empty article list. DiveInArticlesActivity
                    // is then started with the CategoriesChild passed as the "subscription" extra.
                    case TAG_BUT_TRENDING:
                        CategoriesChild sb = new CategoriesChild();
                        sb.xmlUrl = "state/com.google/trending";
                        sb.title = getString(R.string.text_1037);
                        sb.subscribedForFeed = true;

                        InoReaderApp.dataManager.item_title = sb.title;
                        InoReaderApp.dataManager.item_id = sb.xmlUrl;
                        InoReaderApp.dataManager.item_url = "";
                        InoReaderApp.dataManager.article_idx = -1;
                        InoReaderApp.dataManager.continuation = "";
                        InoReaderApp.dataManager.mDone = true;

                        InoReaderApp.dataManager.mListInoArticles.clear();

                        Intent intent = new Intent(getActivity(), DiveInArticlesActivity.class);
                        intent.putExtra("subscription", sb);
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        break;
                }
            }
        };

        // Inflated with no parent, so the LayoutParams are set explicitly below.
        headerView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.item_discover, null);

        android.widget.LinearLayout.LayoutParams params2 =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headerView.setLayoutParams(params2);

        textTitle = (TextView) headerView.findViewById(R.id.tv_discover);

        llSearch = (LinearLayout) headerView.findViewById(R.id.ll_search);
        llSearch.setTag(TAG_BUT_SEARCH);
        llSearch.setOnClickListener(clb);
        imgSearch = (ImageView) headerView.findViewById(R.id.img_search);
        tvSearch = (TextView) headerView.findViewById(R.id.tv_search);

        tvTryOur = (TextView) headerView.findViewById(R.id.tv_try_collections);

        layoutTopics = (LinearLayout) headerView.findViewById(R.id.ll_topics);

        tvAddSpecial = (TextView) headerView.findViewById(R.id.tv_add_special);

        // Button order is Google News, Reddit, Bluesky when enabled for the user, Facebook,
        // Telegram, Newsletter, then Twitter when enabled. That gives five to seven buttons.
        ArrayList<Integer> bnids = new ArrayList<>();
        bnids.add(TAG_BUT_GOOGLE);
        bnids.add(TAG_BUT_REDDIT);
        if (InoReaderApp.dataManager.userInfo != null &&
                InoReaderApp.dataManager.userInfo.bluesky_integration_enabled != 0)
            bnids.add(TAG_BUT_BLUESKY);
        bnids.add(TAG_BUT_FACEBOOK);
        bnids.add(TAG_BUT_TELEGRAM);
        bnids.add(TAG_BUT_NEWSLETTER);
        if (InoReaderApp.dataManager.userInfo != null &&
                InoReaderApp.dataManager.userInfo.twitter_integration_enabled != 0)
            bnids.add(TAG_BUT_TWITTER);

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        LinearLayout container = (LinearLayout) headerView.findViewById(R.id.container_special_feeds);
        LinearLayout containerRow = null;
        // A new row starts at every third button. Example: with seven buttons the rows hold
        // Google, Reddit and Bluesky, then Facebook, Telegram and Newsletter, then Twitter alone.
        for (int i = 0; i <  bnids.size(); i++) {
            if (i % 3 == 0) {
                containerRow = (LinearLayout) inflater.inflate(R.layout.special_feed_row, null).findViewById(R.id.ll_sf_row);
                container.addView(containerRow);
            }

            View special_feed_item = inflater.inflate(R.layout.special_feed_item, null);

            RelativeLayout butSF = (RelativeLayout) special_feed_item.findViewById(R.id.but_feed);
            butSF.setTag(bnids.get(i));
            butSF.setOnClickListener(clb);

            // Padding gives 5dp inner gaps between neighbors and keeps the outer edges flush with
            // the row.
            switch (i % 3) {
                case 0:
                    special_feed_item.setPadding(0,0, UIutils.dp2px(5), 0);
                    break;
                case 1:
                    special_feed_item.setPadding(UIutils.dp2px(5),0, UIutils.dp2px(5), 0);
                    break;
                case 2:
                    special_feed_item.setPadding(UIutils.dp2px(5),0, 0, 0);
                    break;
            }

            // After addView the item carries LinearLayout params generated by the row. Setting
            // weight 1 with width 0 then splits the row width evenly among the items in that row.
            containerRow.addView(special_feed_item);
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) special_feed_item.getLayoutParams();
            param.weight = 1;
            param.width = 0;
            param.height = LinearLayout.LayoutParams.MATCH_PARENT;

            special_feed_item.setLayoutParams(param);

            ImageView imageView = (ImageView) butSF.findViewById(R.id.img_feed);
            TextView tvProFeed = (TextView) butSF.findViewById(R.id.tv_pro_feed);
            TextView tvFeed = (TextView) butSF.findViewById(R.id.tv_feed);

            switch (bnids.get(i)) {
                case TAG_BUT_FACEBOOK:
                    imageView.setImageResource(R.drawable.ud_discover_facebook_feed);
                    tvFeed.setText("Facebook page");
                    break;
                case TAG_BUT_TWITTER:
                    imageView.setImageResource(R.drawable.ud_discover_twitter_feed);
                    tvFeed.setText("Twitter feed");
                    break;
                case TAG_BUT_BLUESKY:
                    imageView.setImageResource(R.drawable.ud_discover_bluesky_feed);
                    tvFeed.setText("Bluesky feed");
                    break;
                case TAG_BUT_REDDIT:
                    imageView.setImageResource(R.drawable.ud_discover_reddit_feed);
                    tvFeed.setText("Reddit feed");
                    break;
                case TAG_BUT_TELEGRAM:
                    imageView.setImageResource(R.drawable.ud_discover_telegram_feed);
                    tvFeed.setText("Telegram feed");
                    break;
                case TAG_BUT_NEWSLETTER:
                    imageView.setImageResource(R.drawable.ud_discover_email_newsletter);
                    tvFeed.setText("Newsletter feed");
                    break;
                case TAG_BUT_GOOGLE:
                    imageView.setImageResource(R.drawable.ud_discover_google_news_feed);
                    tvFeed.setText("Google News");
                    break;
            }

            // Added so setTheme can style the button and apply the Pro gating later.
            csf_buttons.add(butSF);
        }

        tvTrendingToday = (TextView) headerView.findViewById(R.id.tv_trending_today);

        llArticles = (LinearLayout) headerView.findViewById(R.id.ll_articles);

        llUpgrade = (LinearLayout) headerView.findViewById(R.id.ll_upgrade);
        tvUpgrade = (TextView) headerView.findViewById(R.id.tv_upgrade);
        butUpgrade = (TextView) headerView.findViewById(R.id.but_upgrade);
        butUpgrade.setTag(TAG_BUT_UPGRADE);
        butUpgrade.setOnClickListener(clb);
        butTrending = (TextView) headerView.findViewById(R.id.but_trending);
        butTrending.setTag(TAG_BUT_TRENDING);
        butTrending.setOnClickListener(clb);

        // The header scrolls with the list, so the scroll offset used by setBarTitle measures how
        // far the header has moved.
        list_discover.addHeaderView(headerView);

        // The cached catalog gives topic tiles right away. getCatalog replaces them only if the
        // server copy differs.
        if (InoReaderApp.dataManager.catalogJSON != null) {

            processTopicItems(InoReaderApp.dataManager.catalogJSON);
        }

        getCatalog();

        getArticles();
    }

    /**
     * Opens DiscoverSearchActivity on the given tab, passed as the "TabIndex" extra. The (0, 0)
     * transition turns off the enter and exit animations.
     */
    void showSearch(int tabIndex) {
        Intent intent = new Intent(InoReaderApp.context, DiscoverSearchActivity.class);
        intent.putExtra("TabIndex", tabIndex);

        startActivity(intent);
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Shows a full-screen dialog, anchored at the bottom, for creating a newsletter feed. Once the
     * name reaches five characters, every edit asks the server for a suggested address part and
     * writes it into the email field. Shorter names clear that field. The copy button puts prefix
     * + address part + suffix on the clipboard. The save button checks the inputs and calls
     * createNewsletter.
     */
    void showNewsletterDialog() {
        dialogAddnewsletter = new Dialog(mContext, R.style.full_screen_dialog);

        dialogAddnewsletter.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        dialogAddnewsletter.getWindow().setDimAmount((float) 0.5);
        // requestWindowFeature has to come before setContentView; Android throws if a window
        // feature is requested after the content is added.
        dialogAddnewsletter.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogAddnewsletter.setContentView(R.layout.dialog_add_newsletter);
        // The current window attributes are copied first, so the animation style set above
        // survives while size and gravity are overridden.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialogAddnewsletter.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.BOTTOM;

        dialogAddnewsletter.getWindow().setAttributes(layoutParams);

        LinearLayout ll_dialog_wrapper = (LinearLayout) dialogAddnewsletter.findViewById(R.id.ll_dialog_wrapper);
        ll_dialog_wrapper.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        // The outline is drawn taller than the view by the corner radius. That pushes the bottom
        // rounded corners out of sight, so only the top two corners show the 10dp rounding.
        ll_dialog_wrapper.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                float cornerR = UIutils.dp2px(10);
                outline.setRoundRect(0, 0,view.getWidth(),
                        view.getHeight() + (int) cornerR, cornerR);
            }
        });
        ll_dialog_wrapper.setClipToOutline(true);

        ImageView img_close = (ImageView) dialogAddnewsletter.findViewById(R.id.img_close);
        TextView tv_title = (TextView) dialogAddnewsletter.findViewById(R.id.tv_title);
        TextView tv_description = (TextView) dialogAddnewsletter.findViewById(R.id.tv_description);
        TextView tv_newsletter_name = (TextView) dialogAddnewsletter.findViewById(R.id.tv_newsletter_name);
        EditText et_newsletter_name = (EditText) dialogAddnewsletter.findViewById(R.id.et_newsletter_name);
        TextView tv_email_address = (TextView) dialogAddnewsletter.findViewById(R.id.tv_email_address);
        LinearLayout ll_email_address = (LinearLayout) dialogAddnewsletter.findViewById(R.id.ll_email_address);
        TextView tv_email_prefix = (TextView) dialogAddnewsletter.findViewById(R.id.tv_email_prefix);
        EditText et_email_address = (EditText) dialogAddnewsletter.findViewById(R.id.et_email_address);
        TextView tv_email_sufix = (TextView) dialogAddnewsletter.findViewById(R.id.tv_email_suffix);
        TextView but_copy_email_address = (TextView) dialogAddnewsletter.findViewById(R.id.but_copy_email_address);
        TextView tv_email_will = (TextView) dialogAddnewsletter.findViewById(R.id.tv_email_will);
        TextView but_save_newsletter = (TextView) dialogAddnewsletter.findViewById(R.id.but_save_newsletter);

        // One background drawable is shared by the name field and the email row, giving both the
        // same fill and 3dp corners.
        GradientDrawable gdbtnn = new GradientDrawable();
        gdbtnn.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
        gdbtnn.setCornerRadius(UIutils.dp2px(3));

        img_close.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        tv_title.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        tv_description.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        tv_newsletter_name.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        et_newsletter_name.setBackground(gdbtnn);
        et_newsletter_name.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        et_newsletter_name.setHintTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        tv_email_address.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ll_email_address.setBackground(gdbtnn);
        tv_email_prefix.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        et_email_address.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        et_email_address.setHintTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        tv_email_sufix.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        GradientDrawable gdbtnc = new GradientDrawable();
        gdbtnc.setColor(Color.TRANSPARENT);
        gdbtnc.setCornerRadius(UIutils.dp2px(3));
        gdbtnc.setStroke(UIutils.dp2px(1), Colors.withAlpha(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme], 0.6f));
        but_copy_email_address.setBackground(gdbtnc);
        but_copy_email_address.setTextColor(Colors.withAlpha(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme], 0.6f));

        GradientDrawable gdbtnem = new GradientDrawable();
        gdbtnem.setColor(Colors.withAlpha(Colors.INOSTAR_COLOR[Colors.currentTheme], 0.3f));
        gdbtnem.setCornerRadius(UIutils.dp2px(3));
        tv_email_will.setBackground(gdbtnem);
        tv_email_will.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        GradientDrawable gdbtns = new GradientDrawable();
        gdbtns.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        gdbtns.setCornerRadius(UIutils.dp2px(3));
        but_save_newsletter.setBackground(gdbtns);
        but_save_newsletter.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogAddnewsletter.dismiss();
            }
        });

        et_newsletter_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });

        et_newsletter_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: typing "Daily" reaches five characters and sends a slug request. Each
                // later keystroke sends another. Writing the slug into the email field does not
                // loop, because this watcher is attached only to the name field.
                if (et_newsletter_name.getText().toString().length() >= 5) {
                    checkSlug(et_newsletter_name.getText().toString(), et_email_address);
                }
                else
                    et_email_address.setText("");
            }
        });

        et_email_address.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // When the user finishes editing the address part, it is sent back through
                // suggest-slug so the server can return its normalised form.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkSlug(et_email_address.getText().toString(), et_email_address);
                }
                return false;
            }
        });

        but_copy_email_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full address is built from the fixed prefix and suffix labels around the
                // editable part.
                ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("simple text",
                                                    tv_email_prefix.getText().toString() +
                                                            et_email_address.getText().toString() +
                                                    tv_email_sufix.getText().toString());
                clipboard.setPrimaryClip(clip);

                InoToast.show((Activity) mContext, mContext.getString(R.string.text_email_address_copied),
                        Colors.TEXT_COLOR_POPUP[Colors.currentTheme],
                        Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);
            }
        });

        but_save_newsletter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String error = null;
                // Requires a non-empty name and an address part of at least five characters.
                // Example: name "News" with address part "abc" shows the at-least-5 message in an
                // alert whose OK button only closes it.
                if (et_newsletter_name.getText().toString().length() > 0) {
                    if (et_email_address.getText().toString().length() >= 5) {
                        createNewsletter(et_email_address.getText().toString(), et_newsletter_name.getText().toString());
                    }
                    else {
                        error = mContext.getString(R.string.text_please_enter_at_least_5);
                    }
                }
                else {
                    error = mContext.getString(R.string.text_please_enter_newsletter_name);
                }

                if (error != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext, Colors.dialog_theme[Colors.currentTheme]);
                    builder.setMessage(error);
                    builder.setPositiveButton(getResources().getString(R.string.button_OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) { }});

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        dialogAddnewsletter.show();
    }

    /**
     * Requests a suggested slug for prefix on a worker thread. On the main thread, a 200 response
     * whose JSON has a non-null "slug" replaces the text of newTextView. Any other status, a
     * network failure or a missing slug changes nothing and shows nothing.
     */
    void checkSlug(String prefix, final EditText newTextView) {
        final JSONObject[] jsonObj = new JSONObject[1];
        final int[] retStatus = new int[1];

        (new Thread(new Runnable() {
            public void run() {
                try {
                    // The name is URL-encoded before being placed in the query string.
                    String url = InoReaderApp.server_address + "newsletter/suggest-slug?name=" + InoReaderApp.dataManager.urlEncode(prefix);

                    if (!InoReaderApp.dataManager.isLogged()) {
                        url += "&skip_auth=1";
                    }

                    NetRequests nr = new NetRequests();
                    jsonObj[0] = nr.getJSONFromUrl(url, null, new int[][] {retStatus});

                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                InoReaderApp.mainHandler.post(new Runnable() {
                    public void run() {
                        if (retStatus[0] == 200) {
                            if (jsonObj[0] != null) {
                                Log.i(TAG_LOG, "data: " + jsonObj[0].toString());

                                if (!jsonObj[0].isNull("slug")) {
                                    try {
                                        newTextView.setText(jsonObj[0].getString("slug"));
                                    }
                                    catch (JSONException e) {
                                    }
                                }
                            }
                        }
                    }
                });
            }
        })).start();
    }

    /**
     * Posts the address part and name to newsletter/create on a worker thread, signed with
     * dataManager.userKey, and handles the reply on the main thread. A 200 reply starting with
     * "OK" shows a success toast with the name, closes the dialog and broadcasts
     * com.obroto.inoreader.RELOAD_ITEMS locally. A 400 reply starting with "Error=" shows the
     * server message. A 429 opens the upgrade dialog. Other outcomes are silent.
     */
    void createNewsletter(String email, final String name) {
        final String[] retObj = new String[1];
        final int[] retStatus = new int[1];

        // The form pairs are built on the calling thread and only read by the worker thread.
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();

        pairs.add(new NameValuePair("newsletter_email", email));
        pairs.add(new NameValuePair("newsletter_name", name));

        (new Thread(new Runnable() {
            public void run() {
                try {
                    String url = InoReaderApp.server_address + "newsletter/create";

                    if (!InoReaderApp.dataManager.isLogged()) {
                        url += "&skip_auth=1";
                    }

                    NetRequests nr = new NetRequests();
                    retObj[0] = nr.sendUrlRetStatus(InoReaderApp.dataManager.userKey, url, pairs, retStatus);

                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                InoReaderApp.mainHandler.post(new Runnable() {
                    public void run() {
                        if (retStatus[0] == 200) {
                            if (retObj[0] != null) {
                                Log.i(TAG_LOG, "data: " + retObj[0]);
                                if (retObj[0].startsWith("OK")) {
                                    InoToast.show(null, String.format(mContext.getString(R.string.text_newsletter_created), name),
                                            Colors.TEXT_COLOR_POPUP[Colors.currentTheme],
                                            Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);
                                    if (dialogAddnewsletter != null)
                                        dialogAddnewsletter.dismiss();

                                    // A local broadcast, so only receivers registered with
                                    // LocalBroadcastManager in this app see the reload request.
                                    Intent intent = new Intent("com.obroto.inoreader.RELOAD_ITEMS");
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                }
                            }
                        }
                        else if (retStatus[0] == 400) {
                            if (retObj[0].startsWith("Error=")) {
                                // substring(6) removes the six-character "Error=" prefix. Example:
                                // "Error=Name taken" shows "Name taken".
                                InoToast.show(null, retObj[0].substring(6),
                                        Colors.TEXT_COLOR_POPUP[Colors.currentTheme],
                                        Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                            }
                        }
                        else if (retStatus[0] == 429) {
                            // The "NewsletterOverUpgrade" key is passed to UpgradeDialog.show
                            // along with the activity.
                            UpgradeDialog upgradeDialog = new UpgradeDialog();
                            upgradeDialog.show(getActivity(), "NewsletterOverUpgrade");
                        }
                    }
                });
            }
        })).start();
    }

    /**
     * Opens DiscoverCategoriesActivity for the category at idx, with an optional sub-topic extra.
     * It does nothing when idx is at or past the end of topicItems.
     */
    void showTopic(int idx, String subTopic) {
        if (idx < InoReaderApp.dataManager.topicItems.length()) {
            Intent intent = new Intent(InoReaderApp.context, DiscoverCategoriesActivity.class);
            intent.putExtra("TopicIndex", idx);
            if (subTopic != null)
                intent.putExtra("SubTopic", subTopic);

            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Runs a pending deep-link route once the topic tiles exist. "trending" clicks the trending
     * button, reusing its handler. "discover/<slug>" opens the first category whose url_slug
     * equals <slug>, and a third segment is passed on as the sub-topic. Example:
     * "discover/technology/ai" splits into three parts, finds url_slug "technology" and opens it
     * with "ai". "discover/" splits into just ["discover"], because split drops trailing empty
     * strings, so nothing opens.
     */
    void showSubdiscover() {
        if (subDiscover.equals("trending")) {
            butTrending.performClick();
        }
        else if (subDiscover.startsWith("discover/")) {
            String[] subdv = subDiscover.split("/");
            if (subdv.length > 1) {
                String sub = null;
                if (subdv.length >2) {
                    sub = subdv[2];
                }
                for (int i = 0; i < InoReaderApp.dataManager.topicItems.length(); i++) {
                    try {
                        JSONObject jsonObject = InoReaderApp.dataManager.topicItems.getJSONObject(i);
                        // Categories whose JSON cannot be read are skipped, and the search moves
                        // on to the next index.
                        if (!jsonObject.isNull("url_slug") && jsonObject.getString("url_slug").equals(subdv[1])) {
                            showTopic(i, sub);
                            break;
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        }

        // Cleared unconditionally, so unmatched routes are not retried on the next rebuild.
        subDiscover = null;
    }

    /**
     * Starts loading the trending preview unless an article load is already running. It requires
     * the device to be online. It also requires one of these: no user info, a non-Pro user, a
     * current item that is not marked offline, or a non-empty art_req_nt. The mArticlesLoading
     * flag set here is cleared again in onPostExecute.
     */
    public void getArticles() {
        String qurl = InoReaderApp.dataManager.item_id;

        if (!InoReaderApp.dataManager.mArticlesLoading) {
            if (InoReaderApp.isOnline() &&
                    ((InoReaderApp.dataManager.userInfo == null || !InoReaderApp.dataManager.isProfessionalUser() || !InoReaderApp.dataManager.isOfflineItem(InoReaderApp.dataManager.item_id)) || InoReaderApp.dataManager.art_req_nt.length() > 0)) {
                // In search mode, a continuation shorter than two characters means a fresh query,
                // so the shared article and category lists are emptied first.
                if (InoReaderApp.dataManager.continuation.length() < 2 && InoReaderApp.dataManager.modeSearch) {
                    InoReaderApp.dataManager.mListInoArticles.clear();
                    InoReaderApp.dataManager.mCategoriesChild.clear();
                }

                InoReaderApp.dataManager.mArticlesLoading = true;

                String param = "";
                    // Requests the current user's trending stream as JSON, with pictures,
                    // annotations and summaries included. The n= parameter added next limits it to
                    // TRENDING_ARTICLES items.
                    String mUrl = InoReaderApp.server_address + "stream/contents/" + "user/-/" + "state/com.google/trending" + "?ino=reader&output=json&pictures=1&annotations=1&summaries=1";

                    mUrl += param;

                param = "";
                param += "&n=" + TRENDING_ARTICLES;

                mUrl += param;

                // Image proxying is requested only when the user's settings have it enabled as
                // "1".
                if (InoReaderApp.dataManager.userInfo != null && InoReaderApp.dataManager.userInfo.imageProxyEnabled.equals("1")) {
                    mUrl += "&imageProxy=1";
                }

                // Article versions are requested for every plan except free and supporter plans.
                if (!InoReaderApp.dataManager.isFreeOrSupporterUser())
                    mUrl += "&versions=1";

                // The continuation is reset, so the preview always starts from the first page of
                // the stream.
                InoReaderApp.dataManager.continuation = "";
                if (!InoReaderApp.dataManager.continuation.equals(""))
                    mUrl += "&c=" + InoReaderApp.dataManager.continuation;

                mUrl += "&AppId=YOUR_APP_ID&AppKey=YOUR_APP_KEY";

                // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
                // waiting in the default serial queue.
                giat = new GetInoArticlesTask(mUrl, null);
                giat.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }
        }

    }

    /**
     * Rebuilds llArticles with one magazine-style row per entry in trendingArticles. Each row
     * shows an image, a popularity marker, the source and age, and a truncated preview. Tablets
     * use 18 for content text, 16 for titles and 3 lines, and phones use 16, 14 and 4. The
     * starting values are always overwritten. It returns early when the fragment is detached,
     * because the inflater and sizes come from the activity.
     */
    void processArticles() {
        if (getActivity() == null)
            return;

        if (llArticles.getChildCount() > 0) {
            llArticles.removeAllViews();
        }

        // Must run before the text is built, because SetSpannedText and SetBlogText truncate with
        // the caps it computes.
        initMaxLegth();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        int titleSize = 12, textSize = 16;
        int maxLines = 4;
        if (InoReaderApp.isTablet) {
            titleSize = 16;
            textSize = 18;
            maxLines = 3;
        }
        else {
            titleSize = 14;
            textSize = 16;
            maxLines = 4;
        }

        for (int i = 0; i < trendingArticles.size(); i++) {
            InoFeedArticle article = trendingArticles.get(i);

            View view = inflater.inflate(R.layout.item_article_magazine, null);

            FrameLayout art_item_magazine_swipe = (FrameLayout) view.findViewById(R.id.art_item_magazine_swipe);
            if (art_item_magazine_swipe == null) {
                view = inflater.inflate(R.layout.item_article_magazine, null);
                art_item_magazine_swipe = (FrameLayout) view.findViewById(R.id.art_item_magazine_swipe);
            }

            // 20dp side margins line the preview rows up with the topic tiles above.
            UIutils.setMargins(view, UIutils.dp2px(20), 0, UIutils.dp2px(20), 0);

            // tt, the article title, becomes the bold heading inside the content text. tmp, the
            // origin title, goes into the small line above it.
            String tt = article.title;
            String tmp = article.origin_title;

            ImageView img = (ImageView) view.findViewById(R.id.photo_preview);

            TextView title = (TextView) view.findViewById(R.id.title_txt);
            LinearLayout dvlist = (LinearLayout) view.findViewById(R.id.list_divider);
            dvlist.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
            TextView dt = (TextView) view.findViewById(R.id.date);
            TextView content = (TextView) view.findViewById(R.id.content_txt);

            final ImageView image_star_lg = (ImageView) view.findViewById(R.id.image_star_lg);
            image_star_lg.setColorFilter(Colors.INOSTAR_COLOR[Colors.currentTheme]);

            // The star shows only for articles with a non-zero category_fav.
            if (article.category_fav != 0) {
                image_star_lg.setVisibility(View.VISIBLE);
                image_star_lg.setImageResource(R.drawable.ic_star_black_24dp);
            }
            else {
                image_star_lg.setVisibility(View.GONE);
            }

            final ImageView iv_magic = (ImageView) view.findViewById(R.id.image_magic);
            TextView tv_magic = (TextView) view.findViewById(R.id.text_magic);

            // Popularity setting 0 hides the marker. Setting 1 shows only the icon, and any other
            // value also shows the abbreviated score. Scores of "gray", "orange" and "red" use the
            // trending icon in that color, "fire" uses the hot icon, and any other value hides the
            // marker.
            if (InoReaderApp.settings.GetPopularityIndicator() != 0 && article.score > 0) {
                iv_magic.setVisibility(View.VISIBLE);
                tv_magic.setVisibility(InoReaderApp.settings.GetPopularityIndicator() == 1 ? View.GONE : View.VISIBLE);
                tv_magic.setText(UIutils.getIntAbbreviated(article.score));
                if (article.scoreIcon.equals("gray")) {
                    iv_magic.setImageResource(R.drawable.trending);
                    iv_magic.setColorFilter(Colors.MAGIC_GREY[Colors.currentTheme]);
                }
                else if (article.scoreIcon.equals("orange")) {
                    iv_magic.setImageResource(R.drawable.trending);
                    iv_magic.setColorFilter(Colors.MAGIC_ORANGE[Colors.currentTheme]);
                }
                else if (article.scoreIcon.equals("red")) {
                    iv_magic.setImageResource(R.drawable.trending);
                    iv_magic.setColorFilter(Colors.MAGIC_RED[Colors.currentTheme]);
                }
                else if (article.scoreIcon.equals("fire")) {
                    iv_magic.setImageResource(R.drawable.hot);
                    iv_magic.setColorFilter(Colors.MAGIC_FIRE[Colors.currentTheme]);
                }
                else {
                    iv_magic.setVisibility(View.GONE);
                    tv_magic.setVisibility(View.GONE);
                }
            }
            else {
                iv_magic.setVisibility(View.GONE);
                tv_magic.setVisibility(View.GONE);
            }

            content.setTextSize(textSize);
            // Source and date stay at 12 on every device, regardless of titleSize.
            title.setTextSize(12);
            dt.setTextSize(12);

            content.setMaxLines(maxLines);

            content.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            title.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            dt.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

            title.setText(tmp);
            String time = getTime(article);
            // The " / " prefix joins the age to the source name on the same line. Example:
            // "Example News / 3h".
            dt.setText(" / " + time);

            // Right-to-left articles are right-aligned, and all others are left-aligned.
            if (article.direction.equals("rtl")) {
                content.setGravity(Gravity.RIGHT);
            }
            else {
                content.setGravity(Gravity.LEFT);
            }

            // Main text color goes to the heading, secondary color to source, date and score, and
            // primary color to the annotation and preview text.
            int cTextColor = Colors.CONTENT_MAIN_TEXT[Colors.currentTheme];
            int cTitleColor = Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme];
            int cAnnotationColor = Colors.CONTENT_PRIMARY_TEXT[Colors.currentTheme];

            content.setTextColor(cTextColor);
            title.setTextColor(cTitleColor);
            dt.setTextColor(cTitleColor);
            tv_magic.setTextColor(cTitleColor);

            // text stays empty when an annotation is shown, so the content view then holds only
            // the heading.
            String text = "";

            // Microblog posts use shorter rows (108dp on tablets, 100dp on phones) and show the
            // author picture at BLOGGER_IMAGE_SIZE. Rounding is requested with half that size as
            // the radius.
            if (article.articleType.equals("microblog")) {
                art_item_magazine_swipe.setMinimumHeight(InoReaderApp.isTablet ? UIutils.dp2px(108) : UIutils.dp2px(100));

                RelativeLayout front_content = (RelativeLayout) view.findViewById(R.id.front_content);

                front_content.setMinimumHeight(InoReaderApp.isTablet ? UIutils.dp2px(108) : UIutils.dp2px(100));

                if (article.authorPicture == null || article.authorPicture.isEmpty()) {
                    img.setVisibility(View.GONE);
                } else {
                    // The size is changed and a layout requested only when it differs, so no
                    // layout pass is forced when nothing changed.
                    if (img.getLayoutParams().width != Constants.BLOGGER_IMAGE_SIZE) {
                        img.getLayoutParams().width = Constants.BLOGGER_IMAGE_SIZE;
                        img.getLayoutParams().height = Constants.BLOGGER_IMAGE_SIZE;
                        img.requestLayout();
                    }
                    img.setVisibility(View.VISIBLE);
                    img.setAlpha(Colors.picture_opacity[Colors.currentTheme]);
                    InoReaderApp.dataManager.imageLoader.DisplayRoundedUrl(article.authorPicture, img, Constants.BLOGGER_IMAGE_SIZE/2);
                }

                String txt = article.textContent;
                SpannableStringBuilder ssb = annotationString(article);

                if (ssb != null) {
                    final TextView ann_tv = (TextView) view.findViewById(R.id.annotation_txt);
                    ann_tv.setVisibility(View.VISIBLE);
                    ann_tv.setTextColor(cAnnotationColor);
                    ann_tv.setText(ssb);
                    // With an annotation shown, the content loses one line: 2 instead of 3 with
                    // large fonts, 3 instead of 4 without.
                    content.setMaxLines(InoReaderApp.settings.GetLargeFonts() ? 2 : 3);
                    // Runs once after the first layout, then removes itself so its own setLines
                    // call does not trigger it again. It fits the annotation to whole lines of its
                    // measured height. Example: height 100px and line height 40px give n = 2, so
                    // the text is held at 2 lines with an end ellipsis. setText re-applies the
                    // text so the ellipsis is recomputed.
                    ann_tv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            TextView tv = (TextView) v;
                            ann_tv.removeOnLayoutChangeListener(this);
                            float tvl = tv.getLineHeight();
                            int n = (int) (tv.getHeight() / tvl);
                            if (tv.getLineCount() != n) {
                                tv.setLines(n);
                                tv.setEllipsize(TextUtils.TruncateAt.END);
                                tv.setText(tv.getText());
                            }
                        }
                    });
                }
                else {
                    content.setMaxLines(InoReaderApp.settings.GetLargeFonts() ?  3 : 4);
                    TextView ann_tv = (TextView) view.findViewById(R.id.annotation_txt);
                    ann_tv.setVisibility(View.GONE);

                    text = txt;
                }

                // Arguments: author name at textSize in the main color, @handle at titleSize in
                // the secondary color, and the preview text at titleSize in the annotation color.
                // A comment icon is added when the post has comments.
                SetBlogText(article, content, article.author, article.authorHandle, text, 0, 0, 0, textSize, titleSize, titleSize, cTextColor, cTitleColor, cAnnotationColor, article.commentsCount > 0);
            }
            else {
                // Regular articles use 124dp rows with an 88dp square preview image.
                art_item_magazine_swipe.setMinimumHeight(UIutils.dp2px(124));

                RelativeLayout front_content = (RelativeLayout) view.findViewById(R.id.front_content);

                front_content.setMinimumHeight(UIutils.dp2px(124));

                if (article.hrefImageUrl == null || article.hrefImageUrl.isEmpty()) {
                    img.setVisibility(View.GONE);
                } else {
                    if (img.getLayoutParams().width != UIutils.dp2px(88)) {
                        img.getLayoutParams().width = UIutils.dp2px(88);
                        img.getLayoutParams().height = UIutils.dp2px(88);
                        img.requestLayout();
                    }
                    img.setVisibility(View.VISIBLE);
                    img.setAlpha(Colors.picture_opacity[Colors.currentTheme]);

                    // The outline uses the fixed 88dp size set above, not the view's measured
                    // size, giving the image 5dp rounded corners.
                    img.setOutlineProvider(new ViewOutlineProvider() {
                        @Override
                        public void getOutline(View view, Outline outline) {
                            float cornerR = UIutils.dp2px(5.0f);
                            outline.setRoundRect(0, 0,UIutils.dp2px(88), UIutils.dp2px(88), cornerR);
                        }
                    });

                    img.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                    img.setClipToOutline(true);
                    InoReaderApp.dataManager.imageLoader.DisplayArticleImage(article, img);
                }

                String txt = article.textContent;
                SpannableStringBuilder ssb = annotationString(article);

                if (ssb != null) {
                    final TextView ann_tv = (TextView) view.findViewById(R.id.annotation_txt);
                    ann_tv.setVisibility(View.VISIBLE);
                    ann_tv.setTextColor(cAnnotationColor);
                    ann_tv.setText(ssb);
                    content.setMaxLines(InoReaderApp.settings.GetLargeFonts() ? 2 : 3);
                    ann_tv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            TextView tv = (TextView) v;
                            ann_tv.removeOnLayoutChangeListener(this);
                            float tvl = tv.getLineHeight();
                            int n = (int) (tv.getHeight() / tvl);
                            if (tv.getLineCount() != n) {
                                tv.setLines(n);
                                tv.setEllipsize(TextUtils.TruncateAt.END);
                                tv.setText(tv.getText());
                            }
                        }
                    });
                } else {
                    content.setMaxLines(InoReaderApp.settings.GetLargeFonts() ? 3 : 4);
                    TextView ann_tv = (TextView) view.findViewById(R.id.annotation_txt);
                    ann_tv.setVisibility(View.GONE);

                    text = txt;
                }

                // The article title is drawn in the main color at textSize, and the preview text
                // in the annotation color at titleSize.
                SetSpannedText(article, content, tt, text, 0, 0, textSize, titleSize, cTextColor, cAnnotationColor, article.commentsCount > 0);
            }

            // Runs once after layout. If the content is as tall as its parent or taller, it drops
            // one line below its maximum and ends the text with an ellipsis, so the row keeps its
            // height. Example: 4 allowed lines become 3.
            content.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    TextView tv = (TextView) v;
                    tv.removeOnLayoutChangeListener(this);

                    if (tv.getHeight() >= ((View) tv.getParent()).getHeight()) {
                        tv.setLines(tv.getMaxLines() - 1);
                        tv.setEllipsize(TextUtils.TruncateAt.END);
                        tv.setText(tv.getText());

                    }
                }
            });

            // The row layout supports swiping, but the preview rows are kept closed with swiping
            // turned off.
            SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(R.id.art_item_magazine_swipe);
            if (swipeLayout != null) {
                swipeLayout.close(true, false);
                swipeLayout.setSwipeEnabled(false);
            }

            view.setTag(i);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening a preview row replaces the shared article list with the trending
                    // articles and sets article_idx to the tapped position. mDone is set to true
                    // before PageActivity opens. item_id is set to the fixed "-1-1-1-1-" value.
                    InoReaderApp.dataManager.item_id = "-1-1-1-1-";
                    InoReaderApp.dataManager.article_idx = (int) v.getTag();
                    InoReaderApp.dataManager.mListInoArticles.clear();
                    InoReaderApp.dataManager.mListInoArticles.addAll(trendingArticles);
                    InoReaderApp.dataManager.mDone = true;

                    Intent intent = new Intent(getActivity(), PageActivity.class);
                    getActivity().startActivity(intent);

                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });

            llArticles.addView(view);
        }
    }

    /**
     * Formats an article's age from crawlTimeMsec as a short label. Under 2 minutes, including
     * times in the future, it gives "now". Then come whole minutes, hours (150 min gives "2h") and
     * days under a week. Up to 35 days it gives weeks, rounded after adding 0.33: 10 days = 14400
     * min, 14400/10080 = 1.43 + 0.33 = 1.76, rounded to "2w". Older articles show month and year
     * in the device's default locale.
     */
    String getTime(InoFeedArticle item) {
        // Going through String.valueOf and parseDouble accepts the timestamp in whatever numeric
        // form the field holds before it is cut to whole milliseconds.
        double dt = Double.parseDouble(String.valueOf(item.crawlTimeMsec));
        long currentTime = System.currentTimeMillis();
        long articleTime = (long) dt;
        long dtime = (currentTime - articleTime)/60000L;
        if (dtime < 2)
            return "now";
        if (dtime < 60)
            return "" + dtime + "m";
        else if (dtime >= 60 && dtime < 60*24)
            return "" + dtime/60 + "h";
        else if (dtime >= 60*24 && dtime < 60*24*7)
            return "" + dtime/(60*24) + "d";
        else if (dtime >= 60*24*7 && dtime < 60*24*35)
            return ""  + Math.round(dtime/(60*24*7.0f) + 0.33) + "w";
        else if (dtime >= 60*24*35) {
            Date date = new Date(articleTime);
            SimpleDateFormat formatter = new SimpleDateFormat("MMM yyyy");

            return formatter.format(date);
        }

        return "";
    }

    /**
     * Returns a tinted copy of a drawable resource with square bounds of size pixels. ImageSpan
     * draws with the drawable's bounds, so the bounds must be set before the drawable goes into a
     * span.
     */
    private Drawable getTintedDrawable(int drawable, int color, float size) {
        Drawable wrappedDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(InoReaderApp.context, drawable));
        DrawableCompat.setTint(wrappedDrawable.mutate(), color);

        wrappedDrawable.setBounds(0, 0, (int) size, (int) size);
        return wrappedDrawable;
    }

    /**
     * Builds the content text as a heading in sans-serif-medium at tSize and color cAuthor. When
     * text is non-empty, a newline and the truncated text follow in sans-serif at dSize and color
     * cDate. Sizes are scaled by screen density only, not by the user's font scale. normalId and
     * boldId are passed as the span's text style, and 0 gives normal weight. Any exception is
     * logged and leaves the TextView's text unchanged.
     */
    void SetSpannedText(InoFeedArticle article, TextView textView, String title, String text, int normalId, int boldId, int tSize, int dSize, int cAuthor, int cDate, boolean comment) {
        try {
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

            // The extra leading space is the placeholder that the comment ImageSpan replaces, at
            // index 0 to 1.
            if (comment)
                title = " " + title;

            if (text.length() > 0)
                title += "\n";

            TextAppearanceSpan tss = new TextAppearanceSpan("sans-serif-medium", normalId, (int) (tSize * InoReaderApp.context.getResources().getDisplayMetrics().density), null, null);

            SpannableStringBuilder sb1 = new SpannableStringBuilder(title);
            sb1.setSpan(tss, 0, title.length(), 0);
            sb1.setSpan(new ForegroundColorSpan(cAuthor), 0, title.length(), 0);

            if (comment) {
                // The icon is sized to the heading's text size, so it matches the letters next to
                // it.
                sb1.setSpan(new ImageSpan(getTintedDrawable(R.drawable.channel_comment, cAuthor, tss.getTextSize()), DynamicDrawableSpan.ALIGN_CENTER), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            if (text.length() > 0) {
                // The cap is chosen again from the current orientation here, because rotation may
                // have happened since initMaxLegth ran. Example: with a 150-character cap, a
                // 400-character text keeps only its first 150 characters.
                MAX_SMALL_LENTGTH = InoReaderApp.getScreenOrientation(getActivity()) == Configuration.ORIENTATION_PORTRAIT ? MAX_SMALL_LENTGTH_PORTRAIT : MAX_SMALL_LENTGTH_LANSCAPE;
                String stx;
                int css;
                if (text.length() > MAX_SMALL_LENTGTH) {
                    stx = text.substring(0, MAX_SMALL_LENTGTH);
                    css = MAX_SMALL_LENTGTH;
                }
                else {
                    stx = text;
                    css = text.length();
                }

                SpannableStringBuilder sb2 = new SpannableStringBuilder(stx);
                TextAppearanceSpan tss1 = new TextAppearanceSpan("sans-serif", boldId, (int) (dSize * InoReaderApp.context.getResources().getDisplayMetrics().density), null, null);
                sb2.setSpan(tss1, 0, css, 0);
                sb2.setSpan(new ForegroundColorSpan(cDate), 0, css, 0);

                sb1.append(sb2);
            }

            textView.setText(sb1);

        }
        catch (Exception ex) {
            Log.e("INOREADER", "SetSpannedText exception: " + ex.toString());
        }
    }

    void SetBlogText(InoFeedArticle article, TextView textView, String authorName, String authorHandle, String text, int normalId, int boldId, int normalId1, int tSize, int nSize, int hSize, int cAuthor, int cHandle, int cDate, boolean comment) {
        try {
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

            if (comment)
                authorName = " " + authorName;

            // Offset added to highlight ranges when a leading icon placeholder shifts the text by
            // one character.
            int dt = comment ? 1 : 0;

            TextAppearanceSpan tss = new TextAppearanceSpan("sans-serif-medium", normalId, (int) (tSize * InoReaderApp.context.getResources().getDisplayMetrics().density), null, null);

            SpannableStringBuilder sb1 = new SpannableStringBuilder(authorName);
            sb1.setSpan(tss, 0, authorName.length(), 0);
            sb1.setSpan(new ForegroundColorSpan(cAuthor), 0, authorName.length(), 0);

            if (comment) {
                sb1.setSpan(new ImageSpan(getTintedDrawable(R.drawable.channel_comment, cAuthor, tss.getTextSize()), DynamicDrawableSpan.ALIGN_CENTER), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Highlights apply only to articles that are not microblogs, and only sections of type
            // 1. Colors are numbered from 1, so color 1 maps to HIGHLIGHT_COLORS index 0.
            if (article.articleType.equals("microblog") == false && article.highlightedSections.size() > 0) {
                for (InoHighlightedSection section : article.highlightedSections) {
                    if (section.type == 1) {
                        sb1.setSpan(new BackgroundColorSpan(Colors.HIGHLIGHT_COLORS[Colors.currentTheme][(int) section.color-1]), section.range.start + dt, section.range.end+dt, 0);
                    }
                }
            }

            // An empty handle adds nothing, so the name stands alone on its line.
            if (authorHandle.length() > 0) {
                String authdetails = " @" + authorHandle;
                SpannableStringBuilder sb2 = new SpannableStringBuilder(authdetails);
                TextAppearanceSpan tss1 = new TextAppearanceSpan("sans-serif", boldId, (int) (nSize * InoReaderApp.context.getResources().getDisplayMetrics().density), null, null);
                sb2.setSpan(tss1, 0, authdetails.length(), 0);
                sb2.setSpan(new ForegroundColorSpan(cHandle), 0, authdetails.length(), 0);
                sb1.append(sb2);
            }

            if (text.length() > 0) {
                sb1.append(new SpannableStringBuilder("\n"));
                // The same orientation-based cap as in SetSpannedText, applied to the post text.
                MAX_SMALL_LENTGTH = InoReaderApp.getScreenOrientation(getActivity()) == Configuration.ORIENTATION_PORTRAIT ? MAX_SMALL_LENTGTH_PORTRAIT : MAX_SMALL_LENTGTH_LANSCAPE;
                String stx;
                int css;
                if (text.length() > MAX_SMALL_LENTGTH) {
                    stx = text.substring(0, MAX_SMALL_LENTGTH);
                    css = MAX_SMALL_LENTGTH;
                }
                else {
                    stx = text;
                    css = text.length();
                }

                SpannableStringBuilder sb2 = new SpannableStringBuilder(stx);
                TextAppearanceSpan tss1 = new TextAppearanceSpan("sans-serif", normalId1, (int) (hSize * InoReaderApp.context.getResources().getDisplayMetrics().density), null, null);
                sb2.setSpan(tss1, 0, css, 0);
                sb2.setSpan(new ForegroundColorSpan(cDate), 0, css, 0);

                sb1.append(sb2);
            }

            textView.setText(sb1);

        }
        catch (Exception ex) {
            Log.e("INOREADER", "SetSpannedText exception: " + ex.toString());
        }
    }

    /**
     * Returns the first annotation as "● " plus its text, with only the bullet colored in the star
     * color. The "text" field is used when it is non-empty, otherwise "note". Returns null when
     * there are no annotations, both fields are empty, or the JSON cannot be read. processArticles
     * uses the null result to choose the row layout.
     */
    SpannableStringBuilder annotationString(InoFeedArticle article) {
        String atxt = null;
        if (article.annotations != null && article.annotations.length() > 0) {
            try {
                if (!article.annotations.getJSONObject(0).isNull("text") && article.annotations.getJSONObject(0).getString("text").length() > 0) {
                    atxt = article.annotations.getJSONObject(0).getString("text");
                }
                else if (!article.annotations.getJSONObject(0).isNull("note") && article.annotations.getJSONObject(0).getString("note").length() > 0) {
                    atxt = article.annotations.getJSONObject(0).getString("note");
                }
            }
            catch (JSONException e) {
                atxt = null;
            }
        }

        if (atxt != null) {
            SpannableStringBuilder ssb = new SpannableStringBuilder("\u25CF " + atxt);
            ssb.setSpan(new ForegroundColorSpan(Colors.INOSTAR_COLOR[Colors.currentTheme]), 0, 1, 0);
            return ssb;
        }

        return null;
    }

    /**
     * Estimates how many characters of preview text are worth keeping. It measures the bounds of
     * "i" at 12sp and allows three lines' worth across the screen. Integer division runs first.
     * Example: x = 1080 and glyph width 5 give 216 × 3 = 648 characters for portrait, and y = 2340
     * gives 468 × 3 = 1404 for landscape. A zero width falls back to 1000 for both. On an
     * exception the earlier values are kept.
     */
    void initMaxLegth() {
        try {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point pt = new Point();
            display.getSize(pt);
            int vWidth = pt.x;
            int vHeight = pt.y;

            TextView tv = new TextView(getActivity());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            Rect r = new Rect();
            tv.getPaint().getTextBounds("i", 0, 1, r);
            int h = r.height();
            int w = r.width();

            if (w > 0) {
                MAX_SMALL_LENTGTH_PORTRAIT = vWidth / w * 3;
                MAX_SMALL_LENTGTH_LANSCAPE = vHeight / w * 3;
            } else {
                MAX_SMALL_LENTGTH_PORTRAIT = 1000;
                MAX_SMALL_LENTGTH_LANSCAPE = 1000;
            }

            MAX_SMALL_LENTGTH = InoReaderApp.getScreenOrientation(getActivity()) == Configuration.ORIENTATION_PORTRAIT ? MAX_SMALL_LENTGTH_PORTRAIT : MAX_SMALL_LENTGTH_LANSCAPE;

            Log.i("INOREADER", " ===== MAX_SMALL_LENTGTH = " + MAX_SMALL_LENTGTH);
        }
        catch (Exception ex) {

        }

    }

    /**
     * Loads one page of articles off the main thread and prepares them for display. onPostExecute
     * then copies them into the shared article list, settles the list view style and renders the
     * trending preview.
     */
    class GetInoArticlesTask extends AsyncTask<String, int[], InoFeedArticleResult> {

        String      mUrl;
        List<NameValuePair> mPairs;

        GetInoArticlesTask(String url, List<NameValuePair> pairs) {
            mUrl = url;
            mPairs = pairs;

            Log.i("INOREADER", "GetInoArticlesTask continuation: " + InoReaderApp.dataManager.continuation);
        }

        @Override
        protected InoFeedArticleResult doInBackground(String... strings) {

            // The fetch and JSON parsing run on the executor thread, with images sized for the
            // magazine layout.
            InoFeedArticleResult result = new JsonInoArticles().GetInoArticles(mUrl, mPairs, InoReaderApp.magazineImageSize);

            // A cancelled task returns an empty, failed result, so onPostExecute adds nothing.
            if (isCancelled()) {
                result.success = false;
                result.inoFeedArticles.clear();
                return result;
            }

            for (InoFeedArticle article: result.inoFeedArticles) {
                article.category_seen = 0;
                // Builds a one-line plain-text preview. Newlines, non-breaking spaces and the
                // object-replacement characters that Html.fromHtml leaves for images become
                // spaces, and the ends are trimmed. Example: "<p>Hi&nbsp;there</p>" becomes "Hi
                // there".
                article.textContent = Html.fromHtml(article.content).toString().replace('\n',' ').replace('\u00A0',' ').replace('\uFFFC',' ').trim();

                try {
                    // A failure here leaves canBeMarked unchanged for that article, and the other
                    // articles are still processed.
                    article.canBeMarked = InoReaderApp.dataManager.isArtReadUnreadEnabled(article);
                }
                catch (Exception ex) {
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(InoFeedArticleResult result) {
            Log.i("INOREADER", "GetArticlesTask onPostExecute: " + result.success);
            // Cleared first, so a later getArticles call can start again even when this result is
            // dropped below.
            InoReaderApp.dataManager.mArticlesLoading = false;

            // An expired login signs the user out when the host is MainActivity. The result is
            // discarded either way.
            if (InoReaderApp.expiredAuth) {
                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).doSignOut(false);
                return;
            }

            // Only the task stored in giat is processed, once; clearing giat marks its result as
            // handled.
            if (giat != null) {
                giat = null;
                if (!isCancelled() && result.success) {
                    InoReaderApp.dataManager.mListInoArticles.clear();
                    InoReaderApp.dataManager.article_idx = 0;

                    if (result.inoFeedArticles.size() > 0) {
                        int vstyle = InoReaderApp.dataManager.viewType;
                        // The shared list was emptied just above, so this branch always runs and
                        // the style comes from the item's saved setting. A negative value means no
                        // style has been chosen yet.
                        if (InoReaderApp.dataManager.mListInoArticles.size() < 1 || InoReaderApp.dataManager.mListInoArticles.get(0).visual < 0) {
                            vstyle = InoReaderApp.dataManager.getItemViewStyle(InoReaderApp.dataManager.item_id);

                            Log.i("INOREADER", "===== item: " + InoReaderApp.dataManager.item_id + " | style: " + vstyle + " | size: " + result.inoFeedArticles.size());
                        }
                        for (int i = 0; i < result.inoFeedArticles.size(); i++) {
                            InoReaderApp.dataManager.mListInoArticles.add(result.inoFeedArticles.get(i));
                            if (vstyle < 0) {

                                // the first parsed image decides the view style
                                for (InoEnclosure enclosure : result.inoFeedArticles.get(i).enclosure) {
                                    if (enclosure.type != null && enclosure.href != null) {
                                        if (enclosure.type.equals("parsedImg") && !enclosure.href.equals(""))
                                        {
                                            // Example: a saved style of -2 becomes 1 at the first
                                            // article with a parsed image, and any other negative
                                            // value becomes 2. Once vstyle is non-negative, later
                                            // articles are not scanned.
                                            if (vstyle == -2) {
                                                vstyle = 1;
                                            } else {
                                                vstyle = 2;
                                            }
                                            break;
                                        }
                                    }
                                }

                            }
                        }

                        // If no article had a parsed image, the style falls back to 0.
                        if (vstyle < 0)
                            InoReaderApp.dataManager.viewType = 0;
                        else
                            InoReaderApp.dataManager.viewType = vstyle;

                        // The request asks for three articles, so a reply of three or fewer takes
                        // this path. It sets mDone and puts a fixed non-empty string in the shared
                        // continuation.
                        if (result.inoFeedArticles.size() <= 3) {
                            Log.i("INOREADER", "==== ARTICLES DONE 2 ==== [" + result.inoFeedArticles.size() + "]");
                            InoReaderApp.dataManager.mDone = true;
                            InoReaderApp.dataManager.continuation = "XXXXXXXXXXXXXXXXXXXX";
                        }

                        // The preview is rebuilt from its own copy, so later changes to the shared
                        // list do not alter the rows already on screen.
                        trendingArticles.clear();
                        trendingArticles.addAll(InoReaderApp.dataManager.mListInoArticles);

                        processArticles();
                    } else {
                        Log.i("INOREADER", "==== ARTICLES DONE 3 ====");
                        InoReaderApp.dataManager.mDone = true;
                        InoReaderApp.dataManager.continuation = "XXXXXXXXXXXXXXXXXXXX";
                    }

                }
            }
        }
    }
}
