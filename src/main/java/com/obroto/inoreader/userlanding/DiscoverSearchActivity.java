/*
 * Drives a discovery search screen with seven source tabs, a query box and one result list whose
 * header is rebuilt per tab to show filters, result counts, examples or upgrade and connect
 * prompts. A query flows through getSearchSubsriptions, which builds a per-tab server path,
 * fetches JSON on a new thread, parses rows with processFeeds and merges them into the
 * subscriptions vector on the main thread, where the adapter reads them. The counter searchSerial
 * is bumped on each reset and tab change, so replies from older requests are dropped. Tapping a
 * row's plus subscribes through the data manager or, when signed out, opens sign-up.
 */
package com.obroto.inoreader.userlanding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.ShareWebView;
import com.obroto.inoreader.activities.UpgradeActivity;
import com.obroto.inoreader.activities.WebViewActivity;
import com.obroto.inoreader.adapters.DiscoverSearchAdapter;
import com.obroto.inoreader.datamanager.DataManager;
import com.obroto.inoreader.dialogs.BlueskyConnectDialog;
import com.obroto.inoreader.dialogs.SelectFromDictDialog;
import com.obroto.inoreader.dialogs.UpgradeDialog;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.BlueskyConnectParams;
import com.obroto.inoreader.inotypes.CategoriesChild;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.inotypes.InoContextWrapper;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.listviews.InoListView;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.MiscUtils;
import com.obroto.inoreader.utils.UIutils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields fall into three groups: views looked up in initViews, search bookkeeping read by the
 * header and scroll logic, and filter strings placed into request paths and filter dialogs.
 */
public class DiscoverSearchActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Log tag used only by initFilters, when a language entry cannot be split into key and label.
     */
    private static String TAG_LOG = "IR_DC";

    /**
     * Currently selected tab, one of the TAB_ constants. It picks the request path in
     * getSearchSubsriptions, the JSON array read by processFeeds, the header layout and which
     * filter dialog opens. Only onCreate and setTabIndex assign it.
     */
    public int tabIndex;
    /**
     * The same object as this, set at the start of onCreate; inner listeners and main-thread
     * callbacks use it as the Context for views, dialogs, progress and intents.
     */
    Activity activity;

    /**
     * Tab constants double as positions in the tab strip: updateTabs adds labels in this same
     * order and tags each tab view with its position, so reordering the constants without the
     * label list changes which search a tab runs.
     */
    public static final int TAB_WEBSITES = 0;
    public static final int TAB_GOOGLE_NEWS = 1;
    public static final int TAB_BLUESKY = 2;
    public static final int TAB_FACEBOOK_PAGES = 3;
    public static final int TAB_REDDIT = 4;
    public static final int TAB_TELEGRAM = 5;
    public static final int TAB_TWITTER = 6;

    /**
     * View references looked up in initViews; the list header and its click handler are built in
     * code rather than taken from the layout.
     */
    LinearLayout rootView;
    LinearLayout topBar;
    ImageView imgBack;
    LinearLayout llSearch;
    EditText editSearch;
    ImageView imgClear;
    HorizontalScrollView scrollSearchTabs;
    LinearLayout searchTabsContent;
    LinearLayout lineSearchTabs;
    InoListView  listSearch;
    DiscoverSearchAdapter adapterSearch;

    /**
     * Follow button for the Google News result feed; updateHeaderView shows it only on that tab
     * once a reply has arrived and a feed URL is known.
     */
    TextView butFollow;
    /**
     * Total hit count from the reply's found field; compared with subscriptions.size() to decide
     * when paging stops, and shown in the header as the result count.
     */
    int feeds_found = 0;
    /**
     * True once every reported hit is loaded; the scroll listener will not ask for another page
     * until a reset search clears it.
     */
    boolean searchDone;
    /**
     * True after the latest request's reply reached the main thread, whether it succeeded or
     * failed; the header uses it to show the no-results help instead of nothing while a request is
     * pending.
     */
    boolean searchCompleted;
    /**
     * Guards against firing several page requests while one is in flight; set by the scroll
     * listener, cleared when the list goes idle or a reply arrives.
     */
    boolean scrolling;
    /**
     * Result rows shared by reference with the adapter, so every change must be followed by
     * notifyDataSetChanged. Rows are added and removed only on the main thread; worker threads
     * build separate vectors that are merged later.
     */
    Vector<CategoriesChild> subscriptions = new Vector<CategoriesChild>();
    /**
     * List header holding the filter row and empty-state content; attached once in initViews, then
     * cleared and refilled by updateHeaderView.
     */
    LinearLayout headerView;
    /**
     * Single click handler shared by header controls: views with an integer tag run the matching
     * TAG_BUT_ action, untagged text views act as example queries.
     */
    View.OnClickListener headerButtonTap;
    /**
     * Feed URL for the whole Google News search, taken from the reply's xmlUrl field; cleared on
     * reset, when the same URL is already among the downloaded subscriptions, or after subscribing
     * to it.
     */
    String googleNewsXmlUrl = null;

    /**
     * Google News language choices keyed country:language, with an empty key first meaning all
     * languages; insertion order is kept so the dialog lists them as declared.
     */
    LinkedHashMap<String, String> dictLangs;
    /**
     * Filter values used in request paths and dialogs. Empty strings mean no filter;
     * filterSubredditBy starts at new, the first key offered by the Reddit sort dialog.
     */
    String filterLang;
    String filterGoogleLang;
    String filterWebsite;
    String filterSubreddit;
    String filterSubredditBy;

    /**
     * Last dialog opened by showSearchSpecific, kept so onConfigurationChanged can lay out its
     * buttons again while it is active.
     */
    SearchSpecificDialog ssd;

    /**
     * Generation counter for searches. Each request captures its value, and a reply whose captured
     * value no longer matches is dropped on the main thread. Example: a search runs with serial 4,
     * the user switches tabs, which makes it 5; the reply tagged 4 then changes nothing.
     */
    int searchSerial;

    /**
     * One parameter object handed to every BlueskyConnectDialog opened from the header, so the
     * same instance is passed each time the dialog opens.
     */
    BlueskyConnectParams bscParams = new BlueskyConnectParams();

    /**
     * Applies the app-level language setting to the base context before any resources are read; an
     * empty setting keeps the system locale.
     */
    @Override
    protected void attachBaseContext(Context base) {
        if (InoReaderApp.settings.GetLanguage().length() > 0)
            super.attachBaseContext(InoContextWrapper.wrap(base, InoReaderApp.settings.GetLanguage()));
        else
            super.attachBaseContext(base);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Copies the current configuration, swaps in the app locale and updates resources before
        // super.onCreate and setContentView, so the inflated layout and getString calls resolve in
        // that language.
        Configuration configuration = new Configuration(getResources().getConfiguration());
        Locale locale = InoReaderApp.settings.getLocale();
        configuration.locale = locale;
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());

        activity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover_search);

        // A non-null bundle means the process is being restored; instead of rebuilding this
        // screen, the whole activity stack is restarted and onCreate returns before views, filters
        // or the broadcast receiver are set up. Any failure of the restart is ignored.
        if (savedInstanceState != null) {
            // the app was restored
            try {
                InoReaderApp.restartActivityStack(this);
            }
            catch (Exception ex)
            {
            }
            return;
        }

        Window window = getWindow();
        // Below API level 35 the window draws a theme-colored status bar and a black navigation
        // bar; from 35 on, the layout extends under both bars and the content view pads itself.
        if (Build.VERSION.SDK_INT < 35) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Colors.STATUSBAR_COLOR[Colors.currentTheme]);

            // Clears the light-status-bar bit and then ORs in the current theme's value from
            // STATUSBAR_TEXT_COLOR, so the theme index decides the status icon style.
            int flags = window.getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            window.getDecorView().setSystemUiVisibility(flags | Colors.STATUSBAR_TEXT_COLOR[Colors.currentTheme]);

            // The navigation bar stays black on these versions, whatever the theme.
            window.setNavigationBarColor(Color.BLACK);
        }
        else
        {
            // From API level 35 both bars take the top bar color of the current theme.
            getWindow().setStatusBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
            getWindow().setNavigationBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);

            // Theme 0 also requests light status and navigation bars; every theme asks for a
            // stable layout that extends under both system bars.
            int flags = Colors.currentTheme == 0
                    ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            getWindow().getDecorView().setSystemUiVisibility(flags);

            final View contentView = findViewById(android.R.id.content);
            // Because the layout extends under the bars, the content view is padded by the system
            // window insets on every side; top and bottom padding drop to zero while the
            // fullscreen flag is set. The insets are returned unchanged so children still receive
            // them.
            contentView.setOnApplyWindowInsetsListener((v, insets) -> {
                v.setPadding(insets.getSystemWindowInsetLeft(),
                        (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 ? 0 : insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 ? 0 : insets.getSystemWindowInsetBottom());

                return insets;
            });
        }

        // Fills the area behind the system bars with the top bar color on both branches.
        window.getDecorView().setBackgroundColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
        getWindow().getDecorView().setSystemUiVisibility(Colors.STATUSBAR_TEXT_COLOR[Colors.currentTheme]);

        Intent intent = getIntent();
        // Callers choose the opening tab with the TabIndex extra; without it the websites tab
        // opens.
        tabIndex = intent.getIntExtra("TabIndex", TAB_WEBSITES);

        // initFilters has to run before setTabIndex, because building the header reads
        // filterWebsite and filterSubreddit and any search builds its path from the filter fields.
        initFacebook();
        initFilters();
        initViews();

        // First tab setup: marks the tab, empties the list, builds the header and, only if the box
        // already holds more than two characters, searches.
        setTabIndex(tabIndex);

        // Listens for item-update broadcasts inside the app; the handler logs each matching
        // action.
        bReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i("INOREADER", "NavigationDrawerFragment Broadcast receive: " + intent.getAction());
                if (intent.getAction().equals("com.obroto.inoreader.ITEMS_UPDATED"))
                {
                }
            }
        };
        // LocalBroadcastManager keeps the broadcast inside the app process; the same manager
        // unregisters the receiver in onDestroy.
        bManager = LocalBroadcastManager.getInstance(activity);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obroto.inoreader.ITEMS_UPDATED");

        // Registered last, so the unregister in onDestroy pairs with it whenever onCreate got this
        // far.
        bManager.registerReceiver(bReceiver, intentFilter);
    }


    /**
     * Kept as fields so onDestroy can unregister the receiver; both stay null when onCreate
     * returned early for a restored state.
     */
    private LocalBroadcastManager bManager;
    private BroadcastReceiver bReceiver;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers the restored-state path of onCreate, where nothing was registered.
        if (bManager != null & bReceiver != null) {
            bManager.unregisterReceiver(bReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinds the visible rows on return to this screen; the flags held in subscriptions are
        // not recomputed here, only redrawn.
        adapterSearch.notifyDataSetChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Only an open search-specific dialog needs its buttons laid out again after a
        // configuration change.
        if (ssd != null && ssd.active) {
            ssd.layoutButtons();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            case android.R.id.home: {
                // The toolbar home button reuses the back-key path, so both close the screen
                // without a transition.
                onKeyUp(KeyEvent.KEYCODE_BACK, null);
            }
            return true;
        }
        return (super.onOptionsItemSelected(item));
    }

    /**
     * Adds no items; returning true keeps the menu enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)    {
        return true;
    }

    // do not finish the activity
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Home key is handled by starting the launcher in a new task instead of the default
        // handling, leaving this activity in place.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back closes the screen with overridePendingTransition(0, 0), so there is no exit animation;
     * imgBack and the home menu item call this with a null event.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event)    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, 0);
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Hides the soft keyboard for whichever view has focus and drops that focus; with nothing
     * focused it does nothing. Tapping the root layout calls it.
     */
    void hideKeyboard() {
        Log.i("INOREADER", "hideKeyboard===");
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                view.clearFocus();
            }
        }
        catch (Exception ex)
        {
            Log.e("INOREADER", "hideKeyboard exception: "+ex.toString());
        }
    }

    /**
     * Focuses the given view and asks for the soft keyboard for it; any exception is logged rather
     * than thrown.
     */
    void showKeyboard(View view) {
        Log.i("INOREADER", "showKeyboard===");
        try {
            view.requestFocus();
            view.setFocusableInTouchMode(true);

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED keeps the keyboard open until the user closes it explicitly.
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }
        catch (Exception ex)
        {
            Log.e("INOREADER", "showKeyboard exception: "+ex.toString());
        }
    }

    /**
     * Looks up the layout views, wires their listeners, creates the adapter over subscriptions,
     * adds the code-built header to the list and builds the shared header click handler, then
     * draws the tabs and applies theme colors. Must run after setContentView and before
     * setTabIndex, which uses editSearch, listSearch, adapterSearch and headerView.
     */
    private void initViews()
    {
        rootView = (LinearLayout) findViewById(R.id.ll_discover_search);
        // Tapping empty space in the root layout dismisses the keyboard.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
            }
        });

        topBar = (LinearLayout) findViewById(R.id.ll_top_bar);
        // Tapping the top bar scrolls the results back to the first position.
        topBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listSearch.smoothScrollToPosition(0);
            }
        });

        imgBack = (ImageView) findViewById(R.id.img_back);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onKeyUp(KeyEvent.KEYCODE_BACK, null);
            }
        });

        llSearch = (LinearLayout) findViewById(R.id.ll_search);
        editSearch = (EditText) findViewById(R.id.et_search);
        // Starts unfocused so the keyboard does not open on entry; the hint uses the main text
        // color at half alpha.
        editSearch.clearFocus();
        editSearch.setHintTextColor(Colors.withAlpha(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme], 0.5f));
        editSearch.setHint(getString(R.string.text_search));
        // The Done key starts a fresh search with reset true. Returning false lets the editor also
        // apply its default Done handling.
        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    getSearchSubsriptions(true);
                }
                return false;
            }
        });
        editSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // The clear icon appears once the query is longer than one character. Example:
                // typing a keeps it hidden, ab shows it, which is also the length at which a
                // search is allowed.
                if (editSearch.getText().toString().length() > 1)
                    imgClear.setVisibility(View.VISIBLE);
                else
                    imgClear.setVisibility(View.INVISIBLE);


            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void onTextChanged(CharSequence s, int start, int before, int count){}
        });

        // Clearing only empties the box; the list and header keep the previous results until the
        // next search or tab change.
        imgClear = (ImageView) findViewById(R.id.img_clear);
        imgClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editSearch.setText("");
            }
        });

        scrollSearchTabs = (HorizontalScrollView) findViewById(R.id.hsv_search_tabs);
        searchTabsContent = (LinearLayout)findViewById(R.id.ll_search_tabs_container);
        lineSearchTabs = (LinearLayout) findViewById(R.id.line_search_tabs);

        listSearch = (InoListView) findViewById(R.id.list_search);
        // The adapter receives the shared subscriptions vector and reports plus-icon taps by row
        // index.
        adapterSearch = new DiscoverSearchAdapter((DiscoverSearchActivity)activity, subscriptions, new DiscoverSearchAdapter.OnImagePlusListener() {
            @Override
            public void onItemImagePlusClick(int index) {
                // The index can point past the end if the list shrank since the row was drawn;
                // such taps are ignored.
                if (index >= subscriptions.size())
                    return;
                CategoriesChild cc = subscriptions.get(index);

                // Signed-out users are sent to the sign-in screen in create-account mode, with the
                // feed title and URL as extras, and no subscription is attempted.
                if (!InoReaderApp.dataManager.isLogged()) {
                    // need to signin/register
                    Intent intent = new Intent(activity, UserSignInActivity.class);
                    intent.putExtra("CreateAccount", true);
                    intent.putExtra("item_name", cc.title);
                    intent.putExtra("item_xml_url", cc.xmlUrl);

                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                    return;
                }
                // Rows already marked subscribed ignore the tap, so a feed is not added twice from
                // this screen.
                if (!cc.subscribedForFeed)
                {
                    addSubscription(cc);
                }
            }
        });
        listSearch.setAdapter(adapterSearch);

        // Setup the OnScrollListener
        listSearch.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When the list stops moving the paging guard is released, so a later scroll to
                // the end can ask for the next page.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    scrolling = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                try {
                    // Fires when the last visible row reaches the end. totalItemCount counts the
                    // header row too: with one header and 20 results the total is 21, and first 12
                    // plus 1 plus 9 visible gives 22, which exceeds 21 and requests more.
                    if (((firstVisibleItem + 1 + visibleItemCount) > totalItemCount)) {
                        // The guard is set before the request so repeated scroll callbacks during
                        // one fling start only one page request. Only the websites tab pages;
                        // other tabs ignore the end of the list.
                        if (!scrolling && !searchDone) {
                            scrolling = true;
                            if (tabIndex == TAB_WEBSITES)
                                getSearchSubsriptions(false);
                        }
                    }
                }
                catch (Exception ex)
                {
                    Log.e("INOREADER", "Scroll exception: " + ex.toString());
                }
            }
        });

        // Follow subscribes to the Google News result feed itself rather than a listed row; it
        // needs a non-empty googleNewsXmlUrl and, like row taps, sends signed-out users to
        // sign-up.
        butFollow = (TextView)findViewById(R.id.but_follow);
        butFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!MiscUtils.isNullOrEmpty(googleNewsXmlUrl))
                {
                    // A new CategoriesChild with the fixed title Google News wraps the URL so the
                    // same addSubscription path can be used.
                    CategoriesChild cc = new CategoriesChild();
                    cc.title = "Google News";
                    cc.xmlUrl = googleNewsXmlUrl;

                    // Same sign-up redirect as row taps, carrying the fixed title and the result
                    // feed URL.
                    if (!InoReaderApp.dataManager.isLogged()) {
                        // need to signin/register
                        Intent intent = new Intent(activity, UserSignInActivity.class);
                        intent.putExtra("CreateAccount", true);
                        intent.putExtra("item_name", cc.title);
                        intent.putExtra("item_xml_url", cc.xmlUrl);

                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                        return;
                    }
                    if (!cc.subscribedForFeed)
                    {
                        addSubscription(cc);
                    }
                }
            }
        });

        // The header is a vertical LinearLayout with 20dp side padding, inserted as the list
        // header so it scrolls with the results; updateHeaderView fills it.
        headerView = new LinearLayout(activity);
        headerView.setOrientation(LinearLayout.VERTICAL);
        headerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        headerView.setPadding(UIutils.dp2px(20), 0, UIutils.dp2px(20), 0);
        listSearch.addHeaderView(headerView);

        // Assigned before updateTabs and before any header content exists; header views read this
        // field when they are created, so it must be set before updateHeaderView runs.
        headerButtonTap = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Untagged views are example buttons made by headerButton: their text becomes the
                // query and a reset search runs.
                if (v.getTag() == null)
                {
                    editSearch.setText(((TextView) v).getText().toString());
                    getSearchSubsriptions(true);
                    return;
                }

                // Tagged views carry one of the TAG_BUT_ constants; the Google News and Reddit
                // filter rows both open the search-specific dialog, whose mode is then chosen from
                // tabIndex.
                switch ((int)v.getTag()) {
                    case TAG_BUT_UPGRADE:
                        startActivity(new Intent(activity, UpgradeActivity.class));
                        break;
                    case TAG_BUT_GOOGLE_NEWS: {
                        showSearchSpecific();
                    }
                    break;
                    case TAG_BUT_REDDIT: {
                        showSearchSpecific();
                    }
                    break;
                    case TAG_BUT_CONNECT_FACEBOOK:
                    {
                        // Facebook is not connected in-app from here; a themed alert tells the
                        // user where to connect, and OK only closes it.
                        AlertDialog.Builder d = new AlertDialog.Builder(activity,  Colors.dialog_theme[Colors.currentTheme]);
                        d.setMessage("\nPlease use feedapp.example to connect your Facebook account.\n");
                        d.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        AlertDialog ad = d.create();

                        ad.show();
                    }
                    break;
                    case TAG_BUT_CONNECT_TWITTER: {
                        Intent intent = new Intent(InoReaderApp.context, ShareWebView.class);

                        // The data manager's server field is set to Twitter before a web view
                        // opens the server's service_connect page for twitter.
                        InoReaderApp.dataManager.server = "Twitter";

                        intent.putExtra("link", InoReaderApp.server_address + "service_connect?service_name=twitter&AppId=YOUR_APP_ID&AppKey=YOUR_APP_KEY");

                        startActivity(intent);
                    }
                    break;
                    // Opens the Bluesky connect dialog. Its link callback opens the app-password
                    // settings page through OpenURL; its connect callback starts a
                    // BlueskyConnectTask with the entered username and password and, only when the
                    // custom option is set, the custom server value.
                    case TAG_BUT_CONNECT_BLUESKY:
                        {
                            (new BlueskyConnectDialog()).show(activity, bscParams,
                                    new BlueskyConnectDialog.OnBlueskyConnectListener() {
                                        @Override
                                        public void onHereClick() {
                                            Log.d("INOREADER", "BlueskyConnectParams: onHereClick");
                                            OpenURL("https://bsky.app/settings/app-passwords");
                                        }

                                        @Override
                                        public void onConnect(BlueskyConnectParams bcd) {
                                            Log.d("INOREADER", "BlueskyConnectParams: onConnect");
                                            // A new task is created per connect attempt, since an
                                            // AsyncTask instance can be executed only once.
                                            BlueskyConnectTask bct = new BlueskyConnectTask();
                                            bct.mActivity = activity;
                                            bct.mUser = bcd.str_username;
                                            bct.mPassword = bcd.str_addpassword;
                                            // mPDS stays empty unless the custom option was
                                            // chosen, and an empty value is not sent by the task.
                                            if (bcd.custom)
                                                bct.mPDS = bcd.str_custom;
                                            bct.execute((Void) null);
                                        }
                                    });
                        }
                        break;
                    // All three filter icons share one handler; showFilter chooses the dialog from
                    // tabIndex.
                    case TAG_BUT_FILTER_GOOGLE_NEWS:
                    case TAG_BUT_FILTER_WEBSITES:
                    case TAG_BUT_FILTER_REDDIT:
                        showFilter();
                        break;
                }
            }
        };

        // Tabs are drawn after headerButtonTap exists; setTheme then colors the static views and
        // redraws the list.
        updateTabs();

        setTheme();
    }

    /**
     * Applies the current theme's colors to the static views. The search box and Follow button get
     * rounded 5dp backgrounds built as GradientDrawables. Ends with an adapter refresh so rows
     * pick up the theme too.
     */
    void setTheme()
    {
        rootView.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        topBar.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        imgBack.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
        gd.setCornerRadius(UIutils.dp2px(5));
        llSearch.setBackground(gd);

        editSearch.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        imgClear.setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        lineSearchTabs.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

        gd = new GradientDrawable();
        gd.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        gd.setCornerRadius(UIutils.dp2px(5));
        butFollow.setBackground(gd);
        butFollow.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

        adapterSearch.notifyDataSetChanged();
    }

    /**
     * Rebuilds the whole tab strip on every call: removes old tab views, inflates one item per
     * label, underlines the selected index and tags each view with its position for the click
     * handler.
     */
    void updateTabs()
    {
        searchTabsContent.removeAllViews();

        // Label order must match the TAB_ constants, because position i is used as the tab index.
        ArrayList<String> stypes = new ArrayList<>();
        stypes.add(getString(R.string.text_websites));
        stypes.add(getString(R.string.text_google_news));
        stypes.add(getString(R.string.text_bluesky));
        stypes.add(getString(R.string.text_facebook_pages));
        stypes.add("Reddit");
        stypes.add("Telegram");
        stypes.add(getString(R.string.text_twitter));

        int i;
        for (i = 0; i < stypes.size(); i++) {
            // Each tab is inflated with a null parent, so its layout params are set explicitly to
            // wrap content.
            RelativeLayout mi = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.item_subtopic, null);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            mi.setLayoutParams(layoutParams);

            TextView textStypes = (TextView) mi.findViewById(R.id.text_subtopic);
            textStypes.setText(stypes.get(i));

            ((TextView) mi.findViewById(R.id.text_subtopic)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            // Only the selected tab shows its underline, in the active color; others hide it with
            // INVISIBLE so every tab keeps the same height.
            if (tabIndex == i) {
                mi.findViewById(R.id.line_subtopic).setVisibility(View.VISIBLE);
                mi.findViewById(R.id.line_subtopic).setBackgroundColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            } else {
                mi.findViewById(R.id.line_subtopic).setVisibility(View.INVISIBLE);
            }
            // Bluesky and Twitter tabs are hidden with GONE when user info is missing or the
            // integration flag is 0. Hidden tabs are still added with their position tag, so later
            // tabs keep their indices.
            if (i == TAB_BLUESKY && (InoReaderApp.dataManager.userInfo == null || InoReaderApp.dataManager.userInfo.bluesky_integration_enabled == 0))
                mi.setVisibility(View.GONE);
            if (i == TAB_TWITTER && (InoReaderApp.dataManager.userInfo == null || InoReaderApp.dataManager.userInfo.twitter_integration_enabled == 0))
                mi.setVisibility(View.GONE);
            mi.setTag(i);
            mi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag set above is the tab index, which setTabIndex turns into fresh state
                    // for that tab.
                    int ndx = (Integer) v.getTag();

                    setTabIndex(ndx);
                }
            });

            searchTabsContent.addView(mi);
        }
    }

    /**
     * Switches to a tab and resets visible state. Order matters: tabIndex is set before updateTabs
     * and updateHeaderView read it, the serial is bumped so replies for the old tab are dropped,
     * and a search runs only for queries of three or more characters. Selecting the current tab
     * again performs the same reset.
     */
    void setTabIndex(int ndx)
    {
        tabIndex = ndx;

        updateTabs();

        subscriptions.clear();
        // Bumping the serial here, not only in reset searches, discards replies still in flight
        // for the previous tab even when no new search starts.
        searchSerial++;
        updateHeaderView();
        adapterSearch.notifyDataSetChanged();

        // The threshold here is more than two characters, stricter than the two-character minimum
        // inside getSearchSubsriptions. Example: with ab typed, a tab change clears the list
        // without searching, while Done would still search.
        if (editSearch.getText().toString().length() > 2)
            getSearchSubsriptions(true);

        // Scrolls to position 0, which is the header row.
        listSearch.setSelection(0);
    }

    /**
     * Marks a parsed row as subscribed when its feed URL exactly equals the url of an item in the
     * data manager's downloaded subscriptions; for signed-out users the check is skipped and the
     * flag keeps its initial value.
     */
    void checkFeedSubscribed(CategoriesChild cc)
    {
        if (!InoReaderApp.dataManager.isLogged())
            return;

        // Linear scan that stops at the first match; a row with a null xmlUrl never matches
        // because equals is called on the subscription's url.
        for (InoTagSubscription its: InoReaderApp.dataManager.mDownloadedItems)
            if (its.url.equals(cc.xmlUrl))
            {
                cc.subscribedForFeed = true;
                break;
            }
    }

    /**
     * Appends the data manager's shared loading placeholder while a next page loads, unless the
     * last row already has the loading visual. getSearchSubsriptions calls it only when offset is
     * above 0 and after reading the offset, so the placeholder is not counted in the page offset.
     */
    void AddLoadingItem()
    {
        int sz = subscriptions.size();
        if (sz < 1 || (sz >= 0 && subscriptions.get(sz - 1).visual != Constants.LISTITEM_LOADING)) {
            subscriptions.add(InoReaderApp.dataManager.poping);
            adapterSearch.notifyDataSetChanged();
            listSearch.setSelection(sz - 1);
        }
    }

    /**
     * Removes a trailing loading row if present; called on the main thread before a page's rows
     * are appended, so the placeholder does not end up inside the list.
     */
    void RemoveLoadingItem()
    {
        int sz = subscriptions.size();
        if (sz >= 1 && subscriptions.get(sz - 1).visual == Constants.LISTITEM_LOADING)
        {
            subscriptions.remove(sz - 1);
            adapterSearch.notifyDataSetChanged();
        }
    }

    /**
     * Turns one search reply into rows. The websites tab reads the feeds array, every other tab
     * reads items. Null or missing fields leave the row's defaults, each row is checked against
     * current subscriptions and marked selected. Runs on the worker thread and does not touch the
     * shared list.
     */
    Vector<CategoriesChild> processFeeds(JSONObject jObject)
    {
        Vector<CategoriesChild> entries = new Vector<CategoriesChild>();

        try {
            JSONArray feeds = (tabIndex == TAB_WEBSITES) ? jObject.getJSONArray("feeds") : jObject.getJSONArray("items");
            for (int i = 0; i < feeds.length(); i++) {
                JSONObject feed = feeds.getJSONObject(i);
                CategoriesChild newCc = new CategoriesChild();

                if (!feed.isNull("title")) {
                    newCc.title = feed.getString("title").toString();
                }

                if (!feed.isNull("description")) {
                    newCc.description = feed.getString("description").toString();
                }

                if (!feed.isNull("xmlUrl")) {
                    newCc.xmlUrl = feed.getString("xmlUrl").toString();
                }

                if (!feed.isNull("iconUrl")) {
                    newCc.iconUrl = feed.getString("iconUrl").toString();
                }

                if (!feed.isNull("imageUrl")) {
                    newCc.imageUrl = feed.getString("imageUrl").toString();
                }

                if (!feed.isNull("bigImageUrl")) {
                    newCc.bigImageUrl = feed.getString("bigImageUrl").toString();
                }

                if (!feed.isNull("link")) {
                    newCc.bigImageUrl = feed.getString("link").toString();
                }

                if (!feed.isNull("subscribers")) {
                    newCc.subscribers = feed.getInt("subscribers");
                }

                // articlesPerWeek may arrive as an empty string; it is read as an int only when
                // non-empty, because getInt on an empty string throws and would end the whole
                // parse.
                if (!feed.isNull("articlesPerWeek") && !feed.getString("articlesPerWeek").isEmpty()) {
                    newCc.articlesPerWeek = feed.getInt("articlesPerWeek");
                }

                // Uses the downloaded subscriptions list, so the flag reflects subscriptions known
                // at parse time.
                checkFeedSubscribed(newCc);

                newCc.selected = true;

                entries.add(newCc);
            }
        }
        catch (JSONException e) {
            // Any parse error ends the loop; rows built before it are still returned, so a partial
            // page can be shown. A reply without the expected array yields no rows.
            return entries;
        }
        return entries;
    }

    /**
     * Starts a search or fetches the next page. With reset true it clears state and the list and
     * bumps searchSerial; with false it continues from the current row count. It builds the server
     * path for the tab, fetches and parses on a new thread, then merges results on the main
     * thread. Queries shorter than two characters do nothing.
     */
    void getSearchSubsriptions(boolean reset)
    {
        // One-element arrays let the worker Runnable store results that the later main-thread
        // Runnable reads, since captured locals must be effectively final.
        final JSONObject[] jsonObj = {null};
        final Vector<CategoriesChild>[] items = new Vector[]{new Vector<CategoriesChild>()};

        // Minimum query length is 2; shorter input returns before any state is reset.
        if (!(editSearch.getText().toString().length() >= 2))
        {
            return;
        }
        final String q = editSearch.getText().toString();
        // A reset clears the follow URL, hit count and done flags before the request, so the
        // header and Follow button do not carry values from the previous query.
        if (reset) {
            searchCompleted = false;
            googleNewsXmlUrl = null;
            searchDone = false;
            feeds_found = 0;
            subscriptions.clear();
            adapterSearch.notifyDataSetChanged();
            // Incremented after clearing so replies for any earlier query are dropped.
            searchSerial++;
        }
        // Captured after any reset bump, tying this request to the current generation; offset is
        // read before a loading row is added, so it equals the number of real results.
        final int serial = searchSerial;
        final int offset = subscriptions.size();
        String uri = "";
        // Tab values outside the seven constants fall to default and return without a request.
        switch (tabIndex)
        {
            case TAB_WEBSITES:
                // Websites requests pages of 20 starting at offset, plus fs set to 64 and the is
                // parameter set to 58dp in pixels for this screen. Example: query tesla with 20
                // rows loaded gives directory/search/tesla?n=20&offset=20&fs=64&is= followed by
                // that pixel value.
                uri = "directory/search/" + InoReaderApp.dataManager.urlEncode(q) + "?n=20&offset=" + offset;
                uri += "&fs=" + 64 + "&is=" + UIutils.dp2px(58);
                break;
            case TAB_GOOGLE_NEWS:
                // Google News adds the chosen language key and the site filter; there is no offset
                // parameter, so this tab gets a single page.
                uri = "directory/search/" + InoReaderApp.dataManager.urlEncode(q) + "?section=google_news" + "&language=" + filterGoogleLang;
                uri += "&website=" + InoReaderApp.dataManager.urlEncode(filterWebsite);
                break;
            case TAB_REDDIT:
                // Reddit adds the subreddit filter and the sort key from the sort dialog, sort=new
                // by default.
                uri = "directory/search/" + InoReaderApp.dataManager.urlEncode(q) + "?section=reddit&subreddit=" + InoReaderApp.dataManager.urlEncode(filterSubreddit) + "&sort=" + InoReaderApp.dataManager.urlEncode(filterSubredditBy);
                break;
            case TAB_BLUESKY:
                // Bluesky, Facebook pages and Twitter need a professional account with that
                // service in connectedAccounts; Telegram needs only the professional account.
                // Otherwise the method returns silently, after a reset has already emptied the
                // list, and no request is made.
                if (!InoReaderApp.dataManager.isProfessionalUser() || InoReaderApp.dataManager.userInfo.connectedAccounts == null || !InoReaderApp.dataManager.userInfo.connectedAccounts.contains("bluesky"))
                    return;
                uri = "directory/search/" + InoReaderApp.dataManager.urlEncode(q) + "?section=bluesky";
                break;
            case TAB_FACEBOOK_PAGES:
                if (!InoReaderApp.dataManager.isProfessionalUser() || InoReaderApp.dataManager.userInfo.connectedAccounts == null || !InoReaderApp.dataManager.userInfo.connectedAccounts.contains("facebook"))
                    return;
                uri = "directory/search/" + InoReaderApp.dataManager.urlEncode(q) + "?section=facebook";
                break;
            case TAB_TELEGRAM:
                if (!InoReaderApp.dataManager.isProfessionalUser())
                    return;
                uri = "directory/search/" + InoReaderApp.dataManager.urlEncode(q) + "?section=telegram";
                break;
            case TAB_TWITTER:
                if (!InoReaderApp.dataManager.isProfessionalUser() || InoReaderApp.dataManager.userInfo.connectedAccounts == null || !InoReaderApp.dataManager.userInfo.connectedAccounts.contains("twitter"))
                    return;
                uri = "directory/search/" + InoReaderApp.dataManager.urlEncode(q) + "?section=twitter";
                break;
            default:
                return;
        }
        // Every path gets ino=reader; signed-out users also add skip_auth=1. The path is then
        // appended to the server address.
        uri = uri + "&ino=reader" + (InoReaderApp.dataManager.isLogged() ? "" : "&skip_auth=1");
        final String url = InoReaderApp.server_address + uri;

        // Later pages show a loading row at the end of the list, while first pages show the
        // blocking progress indicator instead.
        if (offset > 0)
            AddLoadingItem();
        if (reset)
            UIutils.showProgress(activity);
        // A plain thread per request; nothing cancels it, so staleness is handled by the serial
        // check when it finishes.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    NetRequests request = new NetRequests();
                    // Network and parse errors are swallowed here; a null reply is reported later
                    // as a server error toast.
                    jsonObj[0] = request.getJSONFromUrl(url);
                    // This runs on the worker thread. Parsed rows are kept in items and only
                    // merged into subscriptions on the main thread. feeds_found and
                    // googleNewsXmlUrl are written here directly, unless a newer search started.
                    if (jsonObj[0] != null && serial == searchSerial) {
                        items[0] = processFeeds(jsonObj[0]);
                        try {
                            // found is the total number of hits, used for the result count and to
                            // stop paging.
                            if (!jsonObj[0].isNull("found")) {
                                feeds_found = jsonObj[0].getInt("found");
                            }
                            // The reply's xmlUrl is dropped when an identical URL is already
                            // subscribed, which keeps the Follow button hidden.
                            if (!jsonObj[0].isNull("xmlUrl")) {
                                googleNewsXmlUrl = jsonObj[0].getString("xmlUrl");
                                for (InoTagSubscription its : InoReaderApp.dataManager.mDownloadedItems) {
                                    if (its.url.equals(googleNewsXmlUrl)) {
                                        googleNewsXmlUrl = null;
                                        break;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                } catch (Exception ex) {
                }
                // All UI work and the merge into subscriptions are posted to the main thread.
                InoReaderApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Progress is hidden before the staleness check, so even a dropped reply
                        // clears the indicator.
                        UIutils.hideProgress(activity);
                        // Replies for an older query or tab stop here and leave the list
                        // untouched.
                        if (serial != searchSerial)
                            return;
                        // The loading row is removed before rows are appended, so it never stays
                        // inside the list.
                        RemoveLoadingItem();

                        searchCompleted = true;
                        // Releasing the paging guard allows the next page once the user scrolls to
                        // the end again.
                        scrolling = false;
                        String err_msg = null;
                        if (jsonObj[0] != null) {
                            // A first page replaces the list; later pages append in server order.
                            if (offset == 0)
                                subscriptions.clear();
                            subscriptions.addAll(items[0]);
                            adapterSearch.notifyDataSetChanged();
                        } else {
                            err_msg = "Server error";
                        }
                        // Paging ends once loaded rows reach the reported total. Example: found 45
                        // with pages of 20 stops after the third reply, at 20, 40, then 45 rows. A
                        // first reply without found leaves the count at 0, so paging stops right
                        // away.
                        if (subscriptions.size() >= feeds_found)
                            searchDone = true;
                        if (err_msg != null) {
                            InoToast.show(null, err_msg, Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Subscribes the row's feed URL through the data manager and updates the screen from its
     * callback: upgrade dialog for subscription-limit replies, a red toast for other non-200
     * codes, and on an OK reply marks the row subscribed and asks other screens to reload.
     */
    void addSubscription(final CategoriesChild cc)
    {
        UIutils.showProgress(activity);
        InoReaderApp.dataManager.addSubscription(cc.xmlUrl, null, new DataManager.OnAddSubscriptionListener() {
            @Override
            public void onAddSubscription(int retCode, String retStr) {
                UIutils.hideProgress(activity);
                // A 403 whose text begins with overSubscriptionLimit opens the upgrade dialog with
                // that text.
                if (retCode == 403 && retStr != null && (retStr.startsWith("overSubscriptionLimit") || retStr.startsWith("overSubscriptionLimitHard"))) {
                    (new UpgradeDialog()).show(activity, retStr);
                    return;
                }
                if (retCode != 200) {
                    InoToast.show(null, getString(R.string.text_error_please_try_again), Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                    return;

                }
                // A 200 reply must start with OK; any other text ends here without a message, with
                // the progress indicator already hidden.
                if (!retStr.startsWith("OK")) {
                    return;
                }

                // For list rows this is the object the adapter shows, so the redraw below updates
                // that row.
                cc.subscribedForFeed = true;

                // Subscribing to the Google News result feed also clears googleNewsXmlUrl and
                // shows a green confirmation toast; regular rows only redraw.
                if (cc.xmlUrl.equals(googleNewsXmlUrl)) {
                    googleNewsXmlUrl = null;
                    InoToast.show(null, getString(R.string.text_1036), Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);
                }

                adapterSearch.notifyDataSetChanged();
                // Local broadcasts ask other screens to reload their subscription and article
                // lists.
                LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent("com.obroto.inoreader.RELOAD_ITEMS"));
                LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent("com.obroto.inoreader.RELOAD_ARTICLES"));
            }
        });
    }

    /**
     * Resets every filter to its default and builds dictLangs from the built-in Google News
     * language table.
     */
    void initFilters() {
        filterLang = "";
        filterGoogleLang = "";
        filterWebsite = "";
        filterSubreddit = "";
        filterSubredditBy = "new";

        // Each entry is key;label, with a country:language key. Example: US:en;English (United
        // States) becomes key US:en with label English (United States), later sent as
        // language=US:en in Google News requests.
        String[] gLangs = {
                "US:en;English (United States)", "AU:en;English (Australia)", "BW:en;English (Botswana)", "CA:en;English (Canada)", "ET:en;English (Ethiopia)", "GH:en;English (Ghana)",
                "IN:en;English (India)", "ID:en;English (Indonesia)", "IE:en;English (Ireland)", "IL:en;English (Israel)", "KE:en;English (Kenya)", "LV:en;English (Latvia)", "MY:en;English (Malaysia)",
                "NA:en;English (Namibia)", "NG:en;English (Nigeria)", "NZ:en;English (New Zealand)", "PK:en;English (Pakistan)", "PH:en;English (Philippines)", "SG:en;English (Singapore)", "ZA:en;English (South Africa)",
                "TZ:en;English (Tanzania)", "UG:en;English (Uganda)", "GB:en;English (United Kingdom)", "ZW:en;English (Zimbabwe)", "ID:id;Bahasa Indonesia (Indonesia)", "CZ:cs;Čeština (Česko)",
                "DE:de;Deutsch (Deutschland)", "AT:de;Deutsch (Österreich)", "CH:de;Deutsch (Schweiz)", "AR:es-419;Español (Argentina)", "CL:es-419;Español (Chile)", "CO:es-419;Español (Colombia)",
                "CU:es-419;Español (Cuba)", "ES:es-419;Español (España)", "US:es-419;Español (Estados Unidos)", "MX:es-419;Español (México)", "PE:es-419;Español (Perú)", "VE:es-419;Español (Venezuela)",
                "BE:fr;Français (Belgique)", "CA:fr;Français (Canada)", "FR:fr;Français (France)", "MA:fr;Français (Maroc)", "SN:fr;Français (Sénégal)", "CH:fr;Français (Suisse)",
                "IT:it;Italiano (Italia)", "LV:lv;Latviešu (Latvija)", "LT:lt;Lietuvių (Lietuva)", "HU:hu;Magyar (Magyarország)", "BE:nl;Nederlands (België)", "NL:nl;Nederlands (Nederland)",
                "NO:no;Norsk (Norge)", "PL:pl;Polski (Polska)", "BR:pt-419;Português (Brasil)", "PT:pt-150;Português (Portugal)", "RO:ro;Română (România)", "SK:sk;Slovenčina (Slovensko)",
                "SI:sl;Slovenščina (Slovenija)", "SE:sv;Svenska (Sverige)", "VN:vi;Tiếng Việt (Việt Nam)", "TR:tr;Türkçe (Türkiye)", "GR:el;Ελληνικά (Ελλάδα)", "BG:bg;Български (България)",
                "RU:ru;Русский (Россия)", "UA:ru;Русский (Украина)", "RS:sr;Српски (Србија)", "UA:uk;Українська (Україна)", "IL:he;עברית (ישראל)", "AE:ar;العربية (الإمارات العربية المتحدة)",
                "SA:ar;العربية (المملكة العربية السعودية)", "LB:ar;العربية (لبنان)", "EG:ar;العربية (مصر)", "IN:mr;मराठी (भारत)", "IN:hi;हिन्दी (भारत)", "BD:bn;বাংলা (বাংলাদেশ)",
                "IN:bn;বাংলা (ভারত)", "IN:ta;தமிழ் (இந்தியா)", "IN:te;తెలుగు (భారతదేశం)", "IN:ml;മലയാളം (ഇന്ത്യ)", "TH:th;ไทย (ไทย)", "CN:zh-Hans;中文 (中国)",
                "TW:zh-Hant;中文 (台灣)", "HK:zh-Hant;中文 (香港)", "JP:ja;日本語 (日本)", "KR:ko;한국어 (대한민국)",
        };
        // The empty key goes in first so all languages heads the dialog and matches the initial
        // empty filterGoogleLang.
        dictLangs = new LinkedHashMap<String, String>();
        dictLangs.put("", getString(R.string.text_all_languages));
        int i;
        for (i = 0; i < gLangs.length; i++) {
            // The pattern allows spaces around the semicolon. An entry that does not split into
            // exactly two parts is logged and stops the loop, keeping only the entries before it.
            String[] kv = gLangs[i].split("\\s*;\\s*");
            if (kv.length != 2) {
                Log.e(TAG_LOG, "=== Invalid lang string: " + gLangs[i]);
                break;
            }
            dictLangs.put(kv[0], kv[1]);
        }
    }

    /**
     * Downloads the server's supported languages on a new thread, then on the main thread replaces
     * the data manager's cached map and calls showFilter again. Pairs missing code or name are
     * skipped; on any failure or an empty list the cache is left as it was and no dialog appears,
     * so the next filter tap retries.
     */
    void getSupportedLanguages()
    {
        // Written only by the worker thread and read only after the post to the main thread.
        final LinkedHashMap<String, String> dictSupportedLanguages = new LinkedHashMap<String, String>();
        UIutils.showProgress(activity);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String serverRequestUrl = InoReaderApp.server_address + "rules/supported-languages";
                    NetRequests netReq = new NetRequests();
                    JSONObject jObject = netReq.postJSONToUrl(serverRequestUrl, null);
                    if (jObject != null && !jObject.isNull("languages")) {
                        JSONArray jsonItems = jObject.getJSONArray("languages");
                        for (int i = 0; i < jsonItems.length(); i++) {
                            JSONObject jItem = jsonItems.getJSONObject(i);
                            if (jItem.isNull("code") || jItem.isNull("name"))
                                continue;

                            dictSupportedLanguages.put(jItem.getString("code"), jItem.getString("name"));
                        }
                    }
                }
                catch (Exception ex)
                {
                }
                InoReaderApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UIutils.hideProgress(activity);
                        if (dictSupportedLanguages.size() > 0)
                        {
                            InoReaderApp.dataManager.dictSupportedLanguages.clear();
                            InoReaderApp.dataManager.dictSupportedLanguages.putAll(dictSupportedLanguages);

                            // Calling showFilter here completes the tap that started the download,
                            // now that the cache is filled.
                            showFilter();
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Returns text with the first occurrence of each listed string set bold in sans-serif at
     * fontSize pixels; later occurrences stay plain.
     */
    SpannableString boldSpan(String text, String[] boldStrings, int fontSize)
    {
        SpannableString ss = new SpannableString(text);
        for (String b: boldStrings)
        {
            int indexStart = text.indexOf(b);
            ss.setSpan(new TextAppearanceSpan("sans-serif", Typeface.BOLD, fontSize, null, null), indexStart, indexStart + b.length(), 0);
        }
        return ss;
    }

    /**
     * Builds the rounded, centered notice shown after a search found nothing, with the given
     * strings in bold and a 20dp top margin.
     */
    TextView suggestionsHeader(String title, String[] boldStrings)
    {
        TextView text = new TextView(activity);
        text.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        text.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        text.setPadding(UIutils.dp2px(20), UIutils.dp2px(16), UIutils.dp2px(20), UIutils.dp2px(16));
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
        gd.setCornerRadius(UIutils.dp2px(5));
        text.setBackground(gd);

        // getTextSize is in pixels after the 14sp setting, which is the unit TextAppearanceSpan
        // takes, so bold parts keep the same size as the rest.
        text.setText(boldSpan(title, boldStrings, (int)text.getTextSize()));
        UIutils.setMargins(text, 0, UIutils.dp2px(20), 0, 0);

        return text;
    }

    /**
     * Builds one bullet line: a 6dp dot with a 3dp corner radius, which draws as a circle, pushed
     * 7dp down, followed by text with optional bold parts 8dp to its right.
     */
    LinearLayout suggestionLayout(String title, String[] boldStrings)
    {
        LinearLayout ll = new LinearLayout(activity);
        ll.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout point = new LinearLayout(activity);
        point.setLayoutParams(new FrameLayout.LayoutParams(UIutils.dp2px(6), UIutils.dp2px(6)));
        UIutils.setMargins(point, 0, UIutils.dp2px(7), 0, 0);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        gd.setCornerRadius(UIutils.dp2px(3));
        point.setBackground(gd);
        ll.addView(point);

        TextView text = new TextView(activity);
        text.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        text.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        text.setGravity(Gravity.LEFT);
        text.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        text.setText(boldSpan(title, boldStrings, (int)text.getTextSize()));
        UIutils.setMargins(text, UIutils.dp2px(8), 0, 0, 0);

        ll.addView(text);

        return ll;
    }

    /**
     * Makes a tappable example in monospace text on a rounded background. It carries no tag, so
     * headerButtonTap copies its text into the search box and searches for it.
     */
    TextView headerButton(String title)
    {
        TextView text = new TextView(activity);
        text.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        text.setTypeface(Typeface.create("courier", Typeface.NORMAL));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        text.setGravity(Gravity.LEFT);
        text.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        text.setPadding(UIutils.dp2px(0), UIutils.dp2px(3), UIutils.dp2px(0), UIutils.dp2px(3));
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
        gd.setCornerRadius(UIutils.dp2px(3));
        text.setBackground(gd);

        text.setText(title);
        text.setOnClickListener(headerButtonTap);

        return text;
    }

    /**
     * Bold 22sp section title placed above example lists, with a 20dp top margin.
     */
    TextView explainTitle(String title)
    {
        TextView text = new TextView(activity);
        text.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        text.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        text.setGravity(Gravity.LEFT);
        text.setText(title);
        text.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        UIutils.setMargins(text, 0, UIutils.dp2px(20), 0, 0);

        return text;
    }

    /**
     * Lays out description and example pairs: each name becomes a line of text, and a non-empty
     * value adds a tappable example below it with a 4dp gap. An empty value adds no button and
     * moves the name's own top margin from 20dp to 4dp.
     */
    LinearLayout explainContent(NameValuePair[] names)
    {
        LinearLayout layout = new LinearLayout(activity);
        layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);

        for (NameValuePair nv: names)
        {
            TextView text = new TextView(activity);
            text.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            text.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            text.setGravity(Gravity.LEFT);
            text.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            text.setText(nv.getName());
            UIutils.setMargins(text, 0, UIutils.dp2px(20), 0, 0);
            layout.addView(text);
            if (nv.getValue().length() > 0)
            {
                TextView value = headerButton(nv.getValue());
                UIutils.setMargins(value, 0, UIutils.dp2px(4), 0, 0);
                layout.addView(value);
            }
            else
            {
                UIutils.setMargins(text, 0, UIutils.dp2px(4), 0, 0);
            }
        }

        return layout;
    }

    /**
     * Rebuilds the list header for the current tab from current state: Follow button visibility, a
     * filter row for websites, Google News and Reddit, the result count and, when no rows are
     * loaded, an empty-state panel that depends on the tab, the query, the account level and
     * connected services. setTabIndex calls it after clearing the list.
     */
    public void updateHeaderView()
    {
        // Follow shows only on Google News with a result feed URL after a reply has arrived; any
        // other state hides it with GONE.
        butFollow.setVisibility(tabIndex == TAB_GOOGLE_NEWS && !MiscUtils.isNullOrEmpty(googleNewsXmlUrl) && searchCompleted ? View.VISIBLE : View.GONE);
        String text;
        String search = editSearch.getText().toString();
        headerView.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        // All previous header content is discarded; every view below is created fresh in the
        // current theme colors.
        headerView.removeAllViews();
        switch(tabIndex)
        {
            // Websites: a 44dp row with the result count and a filter icon for the language
            // dialog, then a 1dp separator.
            case TAB_WEBSITES: {
                // results count and filter button
                LinearLayout layoutFilter = new LinearLayout(activity);
                layoutFilter.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UIutils.dp2px(44)));
                layoutFilter.setOrientation(LinearLayout.HORIZONTAL);
                headerView.addView(layoutFilter);

                TextView languageTitle = new TextView(activity);
                languageTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                languageTitle.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                languageTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                languageTitle.setGravity(Gravity.CENTER_VERTICAL);
                languageTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                // Example: found 45 shows 45 followed by the results label; 0 leaves the text
                // empty.
                text = feeds_found > 0 ? feeds_found + " " + getString(R.string.text_results) : "";
                languageTitle.setText(text);
                layoutFilter.addView(languageTitle);

                ImageView arrow = new ImageView(activity);
                arrow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f));
                arrow.setImageResource(R.drawable.search_filter);
                arrow.setScaleType(ImageView.ScaleType.CENTER);
                arrow.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                // The tag routes this icon through headerButtonTap to showFilter.
                arrow.setTag(TAG_BUT_FILTER_WEBSITES);
                arrow.setOnClickListener(headerButtonTap);
                layoutFilter.addView(arrow);

                LinearLayout separator = new LinearLayout(activity);
                separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UIutils.dp2px(1)));
                separator.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
                headerView.addView(separator);

            } break;
            // Google News: the left part of the row shows the site filter or a default label and
            // opens the site dialog when tapped; the right icon opens the language filter. A count
            // line follows only when the reply reported hits.
            case TAB_GOOGLE_NEWS: {
                // select filter
                LinearLayout layoutFilter = new LinearLayout(activity);
                layoutFilter.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UIutils.dp2px(44)));
                layoutFilter.setOrientation(LinearLayout.HORIZONTAL);
                headerView.addView(layoutFilter);

                LinearLayout layoutList = new LinearLayout(activity);
                layoutList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                layoutList.setOrientation(LinearLayout.HORIZONTAL);
                layoutList.setTag(TAG_BUT_GOOGLE_NEWS);
                layoutList.setOnClickListener(headerButtonTap);
                layoutFilter.addView(layoutList);

                TextView languageTitle = new TextView(activity);
                languageTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f));
                languageTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                languageTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                languageTitle.setGravity(Gravity.CENTER_VERTICAL);
                languageTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                // An empty site filter shows the default label string instead.
                text = filterWebsite.length() > 0 ? filterWebsite : getString(R.string.text_1028);
                languageTitle.setText(text);
                layoutList.addView(languageTitle);

                ImageView arrow = new ImageView(activity);
                arrow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f));
                arrow.setImageResource(R.drawable.ud_subscription_expand);
                arrow.setScaleType(ImageView.ScaleType.CENTER);
                arrow.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                layoutList.addView(arrow);

                arrow = new ImageView(activity);
                arrow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f));
                arrow.setImageResource(R.drawable.search_filter);
                arrow.setScaleType(ImageView.ScaleType.CENTER);
                arrow.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                arrow.setTag(TAG_BUT_FILTER_GOOGLE_NEWS);
                arrow.setOnClickListener(headerButtonTap);
                layoutFilter.addView(arrow);

                LinearLayout separator = new LinearLayout(activity);
                separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UIutils.dp2px(1)));
                separator.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
                headerView.addView(separator);

                if (feeds_found > 0) {
                    TextView result = new TextView(activity);
                    result.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    result.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                    result.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    result.setGravity(Gravity.CENTER_VERTICAL);
                    result.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    if (feeds_found > 0)
                        result.setText(feeds_found + " " + getString(R.string.text_results));
                    UIutils.setMargins(result, 0, UIutils.dp2px(8), 0, 0);
                    headerView.addView(result);
                }
            } break;
            // Reddit uses the same row layout; the left part shows the subreddit filter or all
            // sites and opens the subreddit dialog, the icon opens the sort dialog.
            case TAB_REDDIT: {
                // select filter
                LinearLayout layoutFilter = new LinearLayout(activity);
                layoutFilter.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UIutils.dp2px(44)));
                layoutFilter.setOrientation(LinearLayout.HORIZONTAL);
                headerView.addView(layoutFilter);

                LinearLayout layoutList = new LinearLayout(activity);
                layoutList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                layoutList.setOrientation(LinearLayout.HORIZONTAL);
                layoutList.setTag(TAG_BUT_REDDIT);
                layoutList.setOnClickListener(headerButtonTap);
                layoutFilter.addView(layoutList);

                TextView languageTitle = new TextView(activity);
                languageTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f));
                languageTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                languageTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                languageTitle.setGravity(Gravity.CENTER_VERTICAL);
                languageTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                text = filterSubreddit.length() > 0 ? filterSubreddit : getString(R.string.text_all_sites);
                languageTitle.setText(text);
                layoutList.addView(languageTitle);

                ImageView arrow = new ImageView(activity);
                arrow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f));
                arrow.setImageResource(R.drawable.ud_subscription_expand);
                arrow.setScaleType(ImageView.ScaleType.CENTER);
                arrow.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                layoutList.addView(arrow);

                arrow = new ImageView(activity);
                arrow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f));
                arrow.setImageResource(R.drawable.search_filter);
                arrow.setScaleType(ImageView.ScaleType.CENTER);
                arrow.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                arrow.setTag(TAG_BUT_FILTER_REDDIT);
                arrow.setOnClickListener(headerButtonTap);
                layoutFilter.addView(arrow);

                LinearLayout separator = new LinearLayout(activity);
                separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UIutils.dp2px(1)));
                separator.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
                headerView.addView(separator);

                if (feeds_found > 0) {
                    TextView result = new TextView(activity);
                    result.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    result.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                    result.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    result.setGravity(Gravity.CENTER_VERTICAL);
                    result.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    if (feeds_found > 0)
                        result.setText(feeds_found + " " + getString(R.string.text_results));
                    UIutils.setMargins(result, 0, UIutils.dp2px(8), 0, 0);
                    headerView.addView(result);
                }
            } break;
            // Bluesky, Facebook pages, Telegram and Twitter get no filter row, only the count line
            // when hits are known.
            default:
                if (feeds_found > 0) {
                    TextView result = new TextView(activity);
                    result.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    result.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                    result.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    result.setGravity(Gravity.CENTER_VERTICAL);
                    result.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    if (feeds_found > 0)
                        result.setText(feeds_found + " " + getString(R.string.text_results));
                    UIutils.setMargins(result, 0, UIutils.dp2px(8), 0, 0);
                    headerView.addView(result);
                }
                break;
        }

        // Empty-state panels appear only while the list holds no rows at all; with rows present
        // the header keeps just its top part.
        if (subscriptions.size() < 1) {
            String[] boldStrings1;
            String[] boldStrings2;
            switch (tabIndex) {
                case TAB_WEBSITES: {
                    // With an empty query the websites tab shows an illustration and a prompt to
                    // search; once a search completes with no rows it shows the no-feeds notice
                    // and two suggestions. While a search is pending nothing is added.
                    if (search.length() < 1) {
                        ImageView empty = new ImageView(activity);
                        empty.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        empty.setImageResource(Colors.empty_search[Colors.currentTheme]);
                        empty.setScaleType(ImageView.ScaleType.CENTER);
                        UIutils.setMargins(empty, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(empty);

                        TextView msgTitle = new TextView(activity);
                        msgTitle.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        msgTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                        msgTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                        msgTitle.setGravity(Gravity.CENTER);
                        msgTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                        msgTitle.setText(getString(R.string.text_time_to_search));
                        UIutils.setMargins(msgTitle, 0, UIutils.dp2px(30), 0, 0);
                        headerView.addView(msgTitle);

                        TextView searchText = new TextView(activity);
                        searchText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        searchText.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                        searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        searchText.setGravity(Gravity.CENTER);
                        searchText.setText(getString(R.string.text_search_for_websites_url));
                        searchText.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                        UIutils.setMargins(searchText, 0, UIutils.dp2px(4), 0, 0);
                        headerView.addView(searchText);

                    } else
                    if (searchCompleted) {
                        // The notice is filled with the query, a language label from dictLangs and
                        // the service name, and the query and label are bolded.
                        boldStrings1 = new String[]{search, dictLangs.get(filterGoogleLang)};
                        TextView suggestions = suggestionsHeader(String.format(getString(R.string.text_sorry_there_are_no_feeds_about_s), search, dictLangs.get(filterGoogleLang), "Inoreader"), boldStrings1);
                        headerView.addView(suggestions);

                        TextView reasonsTitle = new TextView(activity);
                        reasonsTitle.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        reasonsTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                        reasonsTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        reasonsTitle.setGravity(Gravity.LEFT);
                        reasonsTitle.setText(getString(R.string.text_our_suggestions));
                        reasonsTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                        UIutils.setMargins(reasonsTitle, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(reasonsTitle);

                        boldStrings1 = new String[]{getString(R.string.text_suggestion_1_sub)};
                        LinearLayout suggestionReason = suggestionLayout(String.format(getString(R.string.text_suggestion_1), boldStrings1[0]), boldStrings1);
                        UIutils.setMargins(suggestionReason, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(suggestionReason);

                        boldStrings1 = new String[]{getString(R.string.text_suggestion_3_sub)};
                        suggestionReason = suggestionLayout(String.format(getString(R.string.text_suggestion_3), boldStrings1[0]), boldStrings1);
                        UIutils.setMargins(suggestionReason, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(suggestionReason);
                    }

                } break;
                // Google News without a query explains search operators with tappable examples;
                // tapping one runs it as the query.
                case TAB_GOOGLE_NEWS: {
                    if (search.length() < 1) {
                        TextView explainTitle = explainTitle("Google News");
                        headerView.addView(explainTitle);

                        TextView explainText = new TextView(activity);
                        explainText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        explainText.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                        explainText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        explainText.setGravity(Gravity.LEFT);
                        explainText.setText(getString(R.string.text_1006));
                        explainText.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                        UIutils.setMargins(explainText, 0, UIutils.dp2px(5), 0, 0);
                        headerView.addView(explainText);

                        // Each value is a ready-to-run query shown as an example button.
                        LinearLayout explainValues = explainContent(new NameValuePair[]{
                            new NameValuePair(getString(R.string.text_1001), "\"Nikola Tesla\""),
                            new NameValuePair(getString(R.string.text_1002), "intitle:\"electric vehicles\""),
                            new NameValuePair(getString(R.string.text_1003), "\"Nikola Tesla\" -experiment"),
                            new NameValuePair(getString(R.string.text_1004), "\"Nikola Tesla\" AND experiment"),
                            new NameValuePair(getString(R.string.text_1005), "\"Nikola Tesla\" OR \"Thomas Edison\"")
                        });
                        UIutils.setMargins(explainValues, 0, UIutils.dp2px(10), 0, 0);
                        headerView.addView(explainValues);
                    }
                    else
                    if (searchCompleted)
                    {
                        // After an empty search the notice bolds the query and two general
                        // suggestions follow.
                        boldStrings1 = new String[]{search};
                        TextView suggestions = suggestionsHeader(String.format(getString(R.string.text_sorry_google_news), search), boldStrings1);
                        headerView.addView(suggestions);

                        TextView reasonsTitle = new TextView(activity);
                        reasonsTitle.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        reasonsTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                        reasonsTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        reasonsTitle.setGravity(Gravity.LEFT);
                        reasonsTitle.setText(getString(R.string.text_our_suggestions));
                        reasonsTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                        UIutils.setMargins(reasonsTitle, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(reasonsTitle);

                        boldStrings1 = new String[]{getString(R.string.text_suggestion_1_sub)};
                        LinearLayout suggestionReason = suggestionLayout(String.format(getString(R.string.text_suggestion_1), boldStrings1[0]), boldStrings1);
                        UIutils.setMargins(suggestionReason, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(suggestionReason);

                        boldStrings1 = new String[]{getString(R.string.text_suggestion_3_sub)};
                        suggestionReason = suggestionLayout(String.format(getString(R.string.text_suggestion_3), boldStrings1[0]), boldStrings1);
                        UIutils.setMargins(suggestionReason, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(suggestionReason);
                    }
                } break;
                // Bluesky checks in order: no professional account shows the upgrade panel; a
                // known connected-accounts list without bluesky shows the connect panel; otherwise
                // the query decides between examples and the no-results help. A null
                // connected-accounts list skips the connect panel.
                case TAB_BLUESKY: {
                    if (!InoReaderApp.dataManager.isProfessionalUser()) {
                        // The service picture and a shield image are stacked in a RelativeLayout,
                        // the shield moved 146dp right and 84dp down by its margins.
                        RelativeLayout shields = new RelativeLayout(activity);
                        ImageView butterfly = new ImageView(activity);
                        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp1.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                        butterfly.setLayoutParams(lp1);
                        butterfly.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        butterfly.setImageResource(Colors.imageEmptyBluesky[Colors.currentTheme]);
                        butterfly.setScaleType(ImageView.ScaleType.CENTER);
                        ImageView shield = new ImageView(activity);
                        lp1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp1.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                        shield.setLayoutParams(lp1);
                        shield.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        shield.setImageResource(Colors.imageDiscoverShield[Colors.currentTheme]);
                        shield.setScaleType(ImageView.ScaleType.CENTER);
                        UIutils.setMargins(shield, UIutils.dp2px(146), UIutils.dp2px(84), 0, 0);
                        shields.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        UIutils.setMargins(shields, 0, UIutils.dp2px(20), 0, 0);
                        shields.addView(butterfly);
                        shields.addView(shield);
                        headerView.addView(shields);

                        TextView msgTitle = new TextView(activity);
                        msgTitle.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        msgTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                        msgTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                        msgTitle.setGravity(Gravity.CENTER);
                        msgTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                        msgTitle.setText(getString(R.string.text_1095));
                        UIutils.setMargins(msgTitle, 0, UIutils.dp2px(30), 0, 0);
                        headerView.addView(msgTitle);

                        TextView secondTitle = new TextView(activity);
                        secondTitle.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        secondTitle.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                        secondTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        secondTitle.setGravity(Gravity.CENTER);
                        secondTitle.setText(getString(R.string.text_feature_pro));
                        secondTitle.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                        UIutils.setMargins(secondTitle, 0, UIutils.dp2px(4), 0, 0);
                        headerView.addView(secondTitle);

                        TextView signinTxt = new TextView(activity);
                        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, UIutils.dp2px(44));
                        lp2.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                        signinTxt.setLayoutParams(lp2);
                        signinTxt.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                        signinTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        signinTxt.setGravity(Gravity.CENTER);

                        signinTxt.setText(getString(R.string.menu_item_update_to_pro));
                        GradientDrawable gd = new GradientDrawable();
                        gd.setColor(Colors.CONTENT_GREEN_COLOR[Colors.currentTheme]);
                        gd.setCornerRadius(UIutils.dp2px(5));
                        signinTxt.setBackground(gd);
                        signinTxt.setPadding(UIutils.dp2px(12), 0, UIutils.dp2px(12), 0);
                        signinTxt.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                        // Tagged TAG_BUT_UPGRADE, so the shared handler opens UpgradeActivity.
                        signinTxt.setTag(TAG_BUT_UPGRADE);
                        signinTxt.setOnClickListener(headerButtonTap);

                        RelativeLayout ll = new RelativeLayout(activity);
                        ll.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        UIutils.setMargins(ll, 0, UIutils.dp2px(36), 0, 0);
                        ll.addView(signinTxt);

                        headerView.addView(ll);
                    }
                    else
                    if (InoReaderApp.dataManager.userInfo.connectedAccounts != null && !InoReaderApp.dataManager.userInfo.connectedAccounts.contains("bluesky"))
                    {
                        // Connect panel: service picture, title, explanation and a button tagged
                        // TAG_BUT_CONNECT_BLUESKY that opens the connect dialog.
                        ImageView facebook = new ImageView(activity);
                        facebook.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        facebook.setImageResource(Colors.imageEmptyBluesky[Colors.currentTheme]);
                        facebook.setScaleType(ImageView.ScaleType.CENTER);
                        UIutils.setMargins(facebook, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(facebook);

                        TextView msgTitle = new TextView(activity);
                        msgTitle.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        msgTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                        msgTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                        msgTitle.setGravity(Gravity.CENTER);
                        msgTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                        msgTitle.setText(getString(R.string.text_1095));
                        UIutils.setMargins(msgTitle, 0, UIutils.dp2px(30), 0, 0);
                        headerView.addView(msgTitle);

                        TextView secondTitle = new TextView(activity);
                        secondTitle.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        secondTitle.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                        secondTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        secondTitle.setGravity(Gravity.CENTER);
                        secondTitle.setText(getString(R.string.text_1096));
                        secondTitle.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                        UIutils.setMargins(secondTitle, 0, UIutils.dp2px(4), 0, 0);
                        headerView.addView(secondTitle);

                        TextView signinTxt = new TextView(activity);
                        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, UIutils.dp2px(44));
                        lp1.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                        signinTxt.setLayoutParams(lp1);
                        signinTxt.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                        signinTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        signinTxt.setGravity(Gravity.CENTER);
                        signinTxt.setText(String.format(getString(R.string.text_connect_your_s_account), "Bluesky"));
                        GradientDrawable gd = new GradientDrawable();
                        gd.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                        gd.setCornerRadius(UIutils.dp2px(5));
                        signinTxt.setBackground(gd);
                        signinTxt.setPadding(UIutils.dp2px(12), 0, UIutils.dp2px(12), 0);
                        signinTxt.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                        signinTxt.setTag(TAG_BUT_CONNECT_BLUESKY);
                        signinTxt.setOnClickListener(headerButtonTap);

                        RelativeLayout ll = new RelativeLayout(activity);
                        ll.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        UIutils.setMargins(ll, 0, UIutils.dp2px(36), 0, 0);
                        ll.addView(signinTxt);

                        headerView.addView(ll);

                        // Leaves the switch after the connect panel, the same effect as the break
                        // at the end of the case.
                        break;
                    }
                    else
                    if (search.length() < 1) {
                        // Connected users with no query see the query forms Bluesky search
                        // accepts, each with a tappable example.
                        TextView explainTitle = explainTitle(getString(R.string.text_1097));
                        headerView.addView(explainTitle);

                        LinearLayout explainValues = explainContent(new NameValuePair[]{
                            new NameValuePair(getString(R.string.text_1098), "inoreader"),
                            new NameValuePair(getString(R.string.text_1099), "@feedapp.bsky.social"),
                            new NameValuePair(getString(R.string.text_1100), "#inoreader"),
                            new NameValuePair(getString(R.string.text_1101), "https://bsky.app")
                        });
                        UIutils.setMargins(explainValues, 0, UIutils.dp2px(10), 0, 0);
                        headerView.addView(explainValues);
                    }
                    else
                    if (searchCompleted) {
                        // After an empty Bluesky search the notice reuses the Twitter text with
                        // Bluesky filled in, then lists handle, hashtag and timeline examples.
                        boldStrings1 = new String[]{search};
                        TextView suggestions = suggestionsHeader(String.format(getString(R.string.text_sorry_twitter), search, "Bluesky"), boldStrings1);
                        headerView.addView(suggestions);

                        TextView reasonsTitle = new TextView(activity);
                        reasonsTitle.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        reasonsTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                        reasonsTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        reasonsTitle.setGravity(Gravity.LEFT);
                        reasonsTitle.setText(getString(R.string.text_our_suggestions));
                        reasonsTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                        UIutils.setMargins(reasonsTitle, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(reasonsTitle);

                        boldStrings1 = new String[]{getString(R.string.text_suggestion_1_sub)};
                        LinearLayout suggestionReason = suggestionLayout(String.format(getString(R.string.text_suggestion_1), boldStrings1[0]), boldStrings1);
                        UIutils.setMargins(suggestionReason, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(suggestionReason);

                        // Format strings are filled with an empty argument and given no bold
                        // parts, so these bullets are plain text.
                        suggestionReason = suggestionLayout(String.format(getString(R.string.text_if_you_want_to_account), ""), new String[]{});
                        UIutils.setMargins(suggestionReason, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(suggestionReason);

                        TextView example = headerButton("@handle");
                        UIutils.setMargins(example, UIutils.dp2px(14), UIutils.dp2px(0), 0, 0);
                        headerView.addView(example);

                        suggestionReason = suggestionLayout(String.format(getString(R.string.text_if_you_want_to_hashtag), ""), new String[]{});
                        UIutils.setMargins(suggestionReason, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(suggestionReason);

                        example = headerButton("#hashtag");
                        UIutils.setMargins(example, UIutils.dp2px(14), UIutils.dp2px(0), 0, 0);
                        headerView.addView(example);

                        suggestionReason = suggestionLayout(String.format(getString(R.string.text_if_you_want_to_timeline), ""), new String[]{});
                        UIutils.setMargins(suggestionReason, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(suggestionReason);

                        example = headerButton("https://bsky.app");
                        UIutils.setMargins(example, UIutils.dp2px(14), UIutils.dp2px(0), 0, 0);
                        headerView.addView(example);
                    }
                } break;
                // Telegram has only the professional-account gate; there is no connect panel for
                // it.
                case TAB_TELEGRAM: {
                    if (!InoReaderApp.dataManager.isProfessionalUser()) {
                        RelativeLayout shields = new RelativeLayout(activity);
                        ImageView emptyImage = new ImageView(activity);
                        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp1.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                        emptyImage.setLayoutParams(lp1);
                        emptyImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        emptyImage.setImageResource(Colors.imageEmptyTelegram[Colors.currentTheme]);
                        emptyImage.setScaleType(ImageView.ScaleType.CENTER);
                        ImageView shield = new ImageView(activity);
                        lp1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp1.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                        shield.setLayoutParams(lp1);
                        shield.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        shield.setImageResource(Colors.imageDiscoverShield[Colors.currentTheme]);
                        shield.setScaleType(ImageView.ScaleType.CENTER);
                        UIutils.setMargins(shield, UIutils.dp2px(146), UIutils.dp2px(84), 0, 0);
                        shields.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        UIutils.setMargins(shields, 0, UIutils.dp2px(20), 0, 0);
                        shields.addView(emptyImage);
                        shields.addView(shield);
                        headerView.addView(shields);

                        TextView msgTitle = new TextView(activity);
                        msgTitle.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        msgTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                        msgTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                        msgTitle.setGravity(Gravity.CENTER);
                        msgTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                        msgTitle.setText(getString(R.string.text_1020));
                        UIutils.setMargins(msgTitle, 0, UIutils.dp2px(30), 0, 0);
                        headerView.addView(msgTitle);

                        TextView secondTitle = new TextView(activity);
                        secondTitle.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        secondTitle.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                        secondTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        secondTitle.setGravity(Gravity.CENTER);
                        secondTitle.setText(getString(R.string.text_feature_pro));
                        secondTitle.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                        UIutils.setMargins(secondTitle, 0, UIutils.dp2px(4), 0, 0);
                        headerView.addView(secondTitle);

                        TextView signinTxt = new TextView(activity);
                        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, UIutils.dp2px(44));
                        lp2.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                        signinTxt.setLayoutParams(lp2);
                        signinTxt.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                        signinTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        signinTxt.setGravity(Gravity.CENTER);

                        signinTxt.setText(getString(R.string.menu_item_update_to_pro));
                        GradientDrawable gd = new GradientDrawable();
                        gd.setColor(Colors.CONTENT_GREEN_COLOR[Colors.currentTheme]);
                        gd.setCornerRadius(UIutils.dp2px(5));
                        signinTxt.setBackground(gd);
                        signinTxt.setPadding(UIutils.dp2px(12), 0, UIutils.dp2px(12), 0);
                        signinTxt.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                        signinTxt.setTag(TAG_BUT_UPGRADE);
                        signinTxt.setOnClickListener(headerButtonTap);

                        RelativeLayout ll = new RelativeLayout(activity);
                        ll.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        UIutils.setMargins(ll, 0, UIutils.dp2px(36), 0, 0);
                        ll.addView(signinTxt);

                        headerView.addView(ll);
                    }
                    else
                    if (search.length() < 1) {
                        TextView explainTitle = explainTitle(getString(R.string.text_1020));
                        headerView.addView(explainTitle);

                        LinearLayout explainValues = explainContent(new NameValuePair[]{
                            new NameValuePair(getString(R.string.text_1021), "coins"),
                            new NameValuePair(getString(R.string.text_1022), "Cointelegraph")
                        });
                        UIutils.setMargins(explainValues, 0, UIutils.dp2px(10), 0, 0);
                        headerView.addView(explainValues);
                    }
                    else
                    if (searchCompleted) {
                        // After an empty Telegram search the notice bolds the query, then lists
                        // suggestions ending with a tappable channel link example.
                        boldStrings1 = new String[]{search};
                        TextView suggestions = suggestionsHeader(String.format(getString(R.string.text_sorry_telegram), search), boldStrings1);
                        headerView.addView(suggestions);

                        TextView reasonsTitle = new TextView(activity);
                        reasonsTitle.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        reasonsTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                        reasonsTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        reasonsTitle.setGravity(Gravity.LEFT);
                        reasonsTitle.setText(getString(R.string.text_our_suggestions));
                        reasonsTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                        UIutils.setMargins(reasonsTitle, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(reasonsTitle);

                        boldStrings1 = new String[]{getString(R.string.text_suggestion_1_sub)};
                        LinearLayout suggestionReason = suggestionLayout(String.format(getString(R.string.text_suggestion_1), boldStrings1[0]), boldStrings1);
                        UIutils.setMargins(suggestionReason, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(suggestionReason);

                        suggestionReason = suggestionLayout(getString(R.string.text_if_you_want_to_channels), new String[]{});
                        UIutils.setMargins(suggestionReason, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(suggestionReason);

                        suggestionReason = suggestionLayout(getString(R.string.text_if_you_want_to_specific), new String[]{});
                        UIutils.setMargins(suggestionReason, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(suggestionReason);

                        suggestionReason = suggestionLayout(String.format(getString(R.string.text_you_can_also_telegram), ""), new String[]{});
                        UIutils.setMargins(suggestionReason, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(suggestionReason);

                        TextView example = headerButton("https://t.me/msfs2020");
                        UIutils.setMargins(example, UIutils.dp2px(14), UIutils.dp2px(0), 0, 0);
                        headerView.addView(example);
                    }
                } break;
                // Reddit has no account gates; it shows query examples or, after an empty search,
                // help that reuses the Twitter notice text with Reddit filled in.
                case TAB_REDDIT: {
                    if (search.length() < 1) {
                        TextView explainTitle = explainTitle(getString(R.string.text_1017));
                        headerView.addView(explainTitle);

                        LinearLayout explainValues = explainContent(new NameValuePair[]{
                            new NameValuePair(getString(R.string.text_1018), "tesla"),
                            new NameValuePair(getString(R.string.text_1019), "r/electricvehicles")
                        });
                        UIutils.setMargins(explainValues, 0, UIutils.dp2px(10), 0, 0);
                        headerView.addView(explainValues);
                    }
                    else
                    if (searchCompleted) {
                        boldStrings2 = new String[]{search};
                        TextView suggestions = suggestionsHeader(String.format(getString(R.string.text_sorry_twitter), search, "Reddit"), boldStrings2);
                        headerView.addView(suggestions);

                        TextView reasonsTitle = new TextView(activity);
                        reasonsTitle.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        reasonsTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                        reasonsTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        reasonsTitle.setGravity(Gravity.LEFT);
                        reasonsTitle.setText(getString(R.string.text_our_suggestions));
                        reasonsTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                        UIutils.setMargins(reasonsTitle, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(reasonsTitle);

                        boldStrings2 = new String[]{getString(R.string.text_suggestion_1_sub)};
                        LinearLayout suggestionReason = suggestionLayout(String.format(getString(R.string.text_suggestion_1), boldStrings2[0]), boldStrings2);
                        UIutils.setMargins(suggestionReason, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(suggestionReason);

                        suggestionReason = suggestionLayout(String.format(getString(R.string.text_you_can_also_paste), ""), new String[]{});
                        UIutils.setMargins(suggestionReason, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(suggestionReason);

                        // A full search URL example; tapping it runs it as the query.
                        TextView example = headerButton("https://www.reddit.com/search?q=keyword&sort=new&type=link");
                        UIutils.setMargins(example, UIutils.dp2px(14), UIutils.dp2px(0), 0, 0);
                        headerView.addView(example);
                    }
                } break;
                // Facebook pages follow the Bluesky pattern: upgrade panel, then a connect panel
                // whose button is tagged TAG_BUT_CONNECT_FACEBOOK, then examples or no-results
                // help.
                case TAB_FACEBOOK_PAGES: {
                    if (!InoReaderApp.dataManager.isProfessionalUser()) {
                        RelativeLayout shields = new RelativeLayout(activity);
                        ImageView emptyImage = new ImageView(activity);
                        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp1.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                        emptyImage.setLayoutParams(lp1);
                        emptyImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        emptyImage.setImageResource(Colors.imageEmptyFacebookPages[Colors.currentTheme]);
                        emptyImage.setScaleType(ImageView.ScaleType.CENTER);
                        ImageView shield = new ImageView(activity);
                        lp1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp1.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                        shield.setLayoutParams(lp1);
                        shield.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        shield.setImageResource(Colors.imageDiscoverShield[Colors.currentTheme]);
                        shield.setScaleType(ImageView.ScaleType.CENTER);
                        UIutils.setMargins(shield, UIutils.dp2px(146), UIutils.dp2px(84), 0, 0);
                        shields.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        UIutils.setMargins(shields, 0, UIutils.dp2px(20), 0, 0);
                        shields.addView(emptyImage);
                        shields.addView(shield);
                        headerView.addView(shields);

                        TextView msgTitle = new TextView(activity);
                        msgTitle.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        msgTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                        msgTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                        msgTitle.setGravity(Gravity.CENTER);
                        msgTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                        msgTitle.setText(getString(R.string.text_1023));
                        UIutils.setMargins(msgTitle, 0, UIutils.dp2px(30), 0, 0);
                        headerView.addView(msgTitle);

                        TextView secondTitle = new TextView(activity);
                        secondTitle.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        secondTitle.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                        secondTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        secondTitle.setGravity(Gravity.CENTER);
                        secondTitle.setText(getString(R.string.text_feature_pro));
                        secondTitle.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                        UIutils.setMargins(secondTitle, 0, UIutils.dp2px(4), 0, 0);
                        headerView.addView(secondTitle);

                        TextView signinTxt = new TextView(activity);
                        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, UIutils.dp2px(44));
                        lp2.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                        signinTxt.setLayoutParams(lp2);
                        signinTxt.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                        signinTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        signinTxt.setGravity(Gravity.CENTER);

                        signinTxt.setText(getString(R.string.menu_item_update_to_pro));
                        GradientDrawable gd = new GradientDrawable();
                        gd.setColor(Colors.CONTENT_GREEN_COLOR[Colors.currentTheme]);
                        gd.setCornerRadius(UIutils.dp2px(5));
                        signinTxt.setBackground(gd);
                        signinTxt.setPadding(UIutils.dp2px(12), 0, UIutils.dp2px(12), 0);
                        signinTxt.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                        signinTxt.setTag(TAG_BUT_UPGRADE);
                        signinTxt.setOnClickListener(headerButtonTap);

                        RelativeLayout ll = new RelativeLayout(activity);
                        ll.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        UIutils.setMargins(ll, 0, UIutils.dp2px(36), 0, 0);
                        ll.addView(signinTxt);

                        headerView.addView(ll);
                    }
                    else
                    if (InoReaderApp.dataManager.userInfo.connectedAccounts != null && !InoReaderApp.dataManager.userInfo.connectedAccounts.contains("facebook"))
                    {
                        ImageView facebook = new ImageView(activity);
                        facebook.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        facebook.setImageResource(Colors.imageEmptyFacebookPages[Colors.currentTheme]);
                        facebook.setScaleType(ImageView.ScaleType.CENTER);
                        UIutils.setMargins(facebook, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(facebook);

                        TextView msgTitle = new TextView(activity);
                        msgTitle.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        msgTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                        msgTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                        msgTitle.setGravity(Gravity.CENTER);
                        msgTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                        msgTitle.setText(getString(R.string.text_1023));
                        UIutils.setMargins(msgTitle, 0, UIutils.dp2px(30), 0, 0);
                        headerView.addView(msgTitle);

                        TextView secondTitle = new TextView(activity);
                        secondTitle.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        secondTitle.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                        secondTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        secondTitle.setGravity(Gravity.CENTER);
                        secondTitle.setText(getString(R.string.text_1024));
                        secondTitle.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                        UIutils.setMargins(secondTitle, 0, UIutils.dp2px(4), 0, 0);
                        headerView.addView(secondTitle);

                        TextView signinTxt = new TextView(activity);
                        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, UIutils.dp2px(44));
                        lp1.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                        signinTxt.setLayoutParams(lp1);
                        signinTxt.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                        signinTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        signinTxt.setGravity(Gravity.CENTER);
                        signinTxt.setText(String.format(getString(R.string.text_connect_your_s_account), "Facebook"));
                        GradientDrawable gd = new GradientDrawable();
                        gd.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                        gd.setCornerRadius(UIutils.dp2px(5));
                        signinTxt.setBackground(gd);
                        signinTxt.setPadding(UIutils.dp2px(12), 0, UIutils.dp2px(12), 0);
                        signinTxt.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                        signinTxt.setTag(TAG_BUT_CONNECT_FACEBOOK);
                        signinTxt.setOnClickListener(headerButtonTap);

                        RelativeLayout ll = new RelativeLayout(activity);
                        ll.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        UIutils.setMargins(ll, 0, UIutils.dp2px(36), 0, 0);
                        ll.addView(signinTxt);

                        headerView.addView(ll);
                    }
                    else
                    if (search.length() < 1) {
                        // Connected users with no query see example forms: a keyword and a page
                        // URL.
                        TextView explainTitle = explainTitle(getString(R.string.text_facebook_pages));
                        headerView.addView(explainTitle);

                        LinearLayout explainValues = explainContent(new NameValuePair[]{
                            new NameValuePair(getString(R.string.text_1007), "tesla"),
                            new NameValuePair(getString(R.string.text_1008), "https://www.facebook.com/FeedApp")
                        });
                        UIutils.setMargins(explainValues, 0, UIutils.dp2px(10), 0, 0);
                        headerView.addView(explainValues);
                    }
                    else
                    if (searchCompleted) {
                        boldStrings1 = new String[]{search};
                        TextView suggestions = suggestionsHeader(String.format(getString(R.string.text_sorry_facebook_pages), search), boldStrings1);
                        headerView.addView(suggestions);

                        TextView reasonsTitle = new TextView(activity);
                        reasonsTitle.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        reasonsTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                        reasonsTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        reasonsTitle.setGravity(Gravity.LEFT);
                        reasonsTitle.setText(getString(R.string.text_our_suggestions));
                        reasonsTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                        UIutils.setMargins(reasonsTitle, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(reasonsTitle);

                        boldStrings1 = new String[]{getString(R.string.text_suggestion_1_sub)};
                        LinearLayout suggestionReason = suggestionLayout(String.format(getString(R.string.text_suggestion_1), boldStrings1[0]), boldStrings1);
                        UIutils.setMargins(suggestionReason, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(suggestionReason);

                        suggestionReason = suggestionLayout(String.format(getString(R.string.text_you_can_also_paste), ""), new String[]{});
                        UIutils.setMargins(suggestionReason, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(suggestionReason);

                        // The example page URL is tappable and runs as the query.
                        TextView example = headerButton("https://www.facebook.com/FeedApp");
                        UIutils.setMargins(example, UIutils.dp2px(14), UIutils.dp2px(0), 0, 0);
                        headerView.addView(example);

                        suggestionReason = suggestionLayout(getString(R.string.text_facebook_group_and), new String[]{});
                        UIutils.setMargins(suggestionReason, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(suggestionReason);
                    }
                } break;
                // Twitter: upgrade panel, then a connect panel tagged TAG_BUT_CONNECT_TWITTER,
                // then examples; the no-results help lists account, hashtag, timeline and
                // search-URL examples.
                case TAB_TWITTER: {
                    if (!InoReaderApp.dataManager.isProfessionalUser())
                    {
                        RelativeLayout shields = new RelativeLayout(activity);
                        ImageView emptyImage = new ImageView(activity);
                        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp1.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                        emptyImage.setLayoutParams(lp1);
                        emptyImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        emptyImage.setImageResource(Colors.imageEmptyTwitter[Colors.currentTheme]);
                        emptyImage.setScaleType(ImageView.ScaleType.CENTER);
                        ImageView shield = new ImageView(activity);
                        lp1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp1.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                        shield.setLayoutParams(lp1);
                        shield.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        shield.setImageResource(Colors.imageDiscoverShield[Colors.currentTheme]);
                        shield.setScaleType(ImageView.ScaleType.CENTER);
                        UIutils.setMargins(shield, UIutils.dp2px(146), UIutils.dp2px(84), 0, 0);
                        shields.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        UIutils.setMargins(shields, 0, UIutils.dp2px(20), 0, 0);
                        shields.addView(emptyImage);
                        shields.addView(shield);
                        headerView.addView(shields);

                        TextView msgTitle = new TextView(activity);
                        msgTitle.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        msgTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                        msgTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                        msgTitle.setGravity(Gravity.CENTER);
                        msgTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                        msgTitle.setText(getString(R.string.text_1025));
                        UIutils.setMargins(msgTitle, 0, UIutils.dp2px(30), 0, 0);
                        headerView.addView(msgTitle);

                        TextView secondTitle = new TextView(activity);
                        secondTitle.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        secondTitle.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                        secondTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        secondTitle.setGravity(Gravity.CENTER);
                        secondTitle.setText(getString(R.string.text_feature_pro));
                        secondTitle.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                        UIutils.setMargins(secondTitle, 0, UIutils.dp2px(4), 0, 0);
                        headerView.addView(secondTitle);

                        TextView signinTxt = new TextView(activity);
                        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, UIutils.dp2px(44));
                        lp2.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                        signinTxt.setLayoutParams(lp2);
                        signinTxt.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                        signinTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        signinTxt.setGravity(Gravity.CENTER);

                        signinTxt.setText(getString(R.string.menu_item_update_to_pro));
                        GradientDrawable gd = new GradientDrawable();
                        gd.setColor(Colors.CONTENT_GREEN_COLOR[Colors.currentTheme]);
                        gd.setCornerRadius(UIutils.dp2px(5));
                        signinTxt.setBackground(gd);
                        signinTxt.setPadding(UIutils.dp2px(12), 0, UIutils.dp2px(12), 0);
                        signinTxt.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                        signinTxt.setTag(TAG_BUT_UPGRADE);
                        signinTxt.setOnClickListener(headerButtonTap);

                        RelativeLayout ll = new RelativeLayout(activity);
                        ll.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        UIutils.setMargins(ll, 0, UIutils.dp2px(36), 0, 0);
                        ll.addView(signinTxt);

                        headerView.addView(ll);
                    }
                    else
                    if (InoReaderApp.dataManager.userInfo.connectedAccounts != null && !InoReaderApp.dataManager.userInfo.connectedAccounts.contains("twitter"))
                    {
                        ImageView twitter = new ImageView(activity);
                        twitter.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        twitter.setImageResource(Colors.imageEmptyTwitter[Colors.currentTheme]);
                        twitter.setScaleType(ImageView.ScaleType.CENTER);
                        UIutils.setMargins(twitter, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(twitter);

                        TextView msgTitle = new TextView(activity);
                        msgTitle.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        msgTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                        msgTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                        msgTitle.setGravity(Gravity.CENTER);
                        msgTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                        msgTitle.setText(getString(R.string.text_1025));
                        UIutils.setMargins(msgTitle, 0, UIutils.dp2px(30), 0, 0);
                        headerView.addView(msgTitle);

                        TextView secondTitle = new TextView(activity);
                        secondTitle.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        secondTitle.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                        secondTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        secondTitle.setGravity(Gravity.CENTER);
                        secondTitle.setText(getString(R.string.text_1026));
                        secondTitle.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                        UIutils.setMargins(secondTitle, 0, UIutils.dp2px(4), 0, 0);
                        headerView.addView(secondTitle);

                        TextView signinTxt = new TextView(activity);
                        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, UIutils.dp2px(44));
                        lp1.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                        signinTxt.setLayoutParams(lp1);
                        signinTxt.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                        signinTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        signinTxt.setGravity(Gravity.CENTER);
                        signinTxt.setText(String.format(getString(R.string.text_connect_your_s_account), "Twitter"));
                        GradientDrawable gd = new GradientDrawable();
                        gd.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                        gd.setCornerRadius(UIutils.dp2px(5));
                        signinTxt.setBackground(gd);
                        signinTxt.setPadding(UIutils.dp2px(12), 0, UIutils.dp2px(12), 0);
                        signinTxt.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                        signinTxt.setTag(TAG_BUT_CONNECT_TWITTER);
                        signinTxt.setOnClickListener(headerButtonTap);

                        RelativeLayout ll = new RelativeLayout(activity);
                        ll.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        UIutils.setMargins(ll, 0, UIutils.dp2px(36), 0, 0);
                        ll.addView(signinTxt);

                        headerView.addView(ll);
                    }
                    else
                    if (search.length() < 1) {
                        TextView explainTitle = explainTitle(getString(R.string.text_1009));
                        headerView.addView(explainTitle);

                        // One pair has an empty value, so explainContent shows that name as a text
                        // line without a button.
                        LinearLayout explainValues = explainContent(new NameValuePair[]{
                            new NameValuePair(getString(R.string.text_1010), "https://twitter.com/search?q=tesla"),
                            new NameValuePair(getString(R.string.text_1011), ""),
                            new NameValuePair(getString(R.string.text_1012), "@FeedApp"),
                            new NameValuePair(getString(R.string.text_1013), "#inoreader"),
                            new NameValuePair(getString(R.string.text_1014), "https://twitter.com/feedapp/lists/rss"),
                            new NameValuePair(getString(R.string.text_1015), "https://twitter.com/feedapp/likes"),
                            new NameValuePair(getString(R.string.text_1016), "https://twitter.com/home")
                        });
                        UIutils.setMargins(explainValues, 0, UIutils.dp2px(10), 0, 0);
                        headerView.addView(explainValues);
                    }
                    else
                    if (searchCompleted) {
                        boldStrings1 = new String[]{search};
                        TextView suggestions = suggestionsHeader(String.format(getString(R.string.text_sorry_twitter), search, "Twitter"), boldStrings1);
                        headerView.addView(suggestions);

                        TextView reasonsTitle = new TextView(activity);
                        reasonsTitle.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        reasonsTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                        reasonsTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        reasonsTitle.setGravity(Gravity.LEFT);
                        reasonsTitle.setText(getString(R.string.text_our_suggestions));
                        reasonsTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                        UIutils.setMargins(reasonsTitle, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(reasonsTitle);

                        boldStrings1 = new String[]{getString(R.string.text_suggestion_1_sub)};
                        LinearLayout suggestionReason = suggestionLayout(String.format(getString(R.string.text_suggestion_1), boldStrings1[0]), boldStrings1);
                        UIutils.setMargins(suggestionReason, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(suggestionReason);

                        suggestionReason = suggestionLayout(String.format(getString(R.string.text_if_you_want_to_account), ""), new String[]{});
                        UIutils.setMargins(suggestionReason, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(suggestionReason);

                        TextView example = headerButton("@account");
                        UIutils.setMargins(example, UIutils.dp2px(14), UIutils.dp2px(0), 0, 0);
                        headerView.addView(example);

                        suggestionReason = suggestionLayout(String.format(getString(R.string.text_if_you_want_to_hashtag), ""), new String[]{});
                        UIutils.setMargins(suggestionReason, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(suggestionReason);

                        example = headerButton("#hashtag");
                        UIutils.setMargins(example, UIutils.dp2px(14), UIutils.dp2px(0), 0, 0);
                        headerView.addView(example);

                        suggestionReason = suggestionLayout(String.format(getString(R.string.text_if_you_want_to_timeline), ""), new String[]{});
                        UIutils.setMargins(suggestionReason, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(suggestionReason);

                        example = headerButton("https://twitter.com/home");
                        UIutils.setMargins(example, UIutils.dp2px(14), UIutils.dp2px(0), 0, 0);
                        headerView.addView(example);

                        suggestionReason = suggestionLayout(String.format(getString(R.string.text_you_can_also_paste), ""), new String[]{});
                        UIutils.setMargins(suggestionReason, 0, UIutils.dp2px(20), 0, 0);
                        headerView.addView(suggestionReason);

                        example = headerButton("https://twitter.com/search?q=keyword");
                        UIutils.setMargins(example, UIutils.dp2px(14), UIutils.dp2px(0), 0, 0);
                        headerView.addView(example);
                    }
                } break;
            }
        }
    }

    /**
     * Opens the filter dialog for the current tab; other tabs have no filter. Each dialog reports
     * the chosen key, and only a changed value reruns the search with reset.
     */
    void showFilter() {
        switch (tabIndex)
        {
            case TAB_WEBSITES: {
                // Website languages come from the server and load on first use;
                // getSupportedLanguages calls showFilter again when they arrive, which then
                // reaches the dialog below.
                if (InoReaderApp.dataManager.dictSupportedLanguages.size() < 1) {
                    getSupportedLanguages();
                    break;
                }
                // A local map puts an all-languages entry with an empty key ahead of the server
                // list; the cached map itself is not modified.
                LinkedHashMap<String, String> dictLangs = new LinkedHashMap<String, String>();
                dictLangs.put("", getString(R.string.text_all_languages));
                dictLangs.putAll(InoReaderApp.dataManager.dictSupportedLanguages);
                (new SelectFromDictDialog()).show(activity, getString(R.string.menu_item_language), filterLang, dictLangs, new SelectFromDictDialog.OnSelectFromDictDismissListener() {
                    @Override
                    public void onSelectFromDictDismissed(String retCode) {
                        // Choosing the current value again does nothing.
                        if (!filterLang.equals(retCode)) {
                            filterLang = retCode;
                            getSearchSubsriptions(true);
                        }
                    }
                });
            } break;
            case TAB_GOOGLE_NEWS: {
                LinkedHashMap<String, String> dictLangs = new LinkedHashMap<String, String>();
                // Copies the field built in initFilters; the local variable shadows the field,
                // hence this.dictLangs.
                dictLangs.putAll(this.dictLangs);
                (new SelectFromDictDialog()).show(activity, getString(R.string.menu_item_language), filterGoogleLang, dictLangs, new SelectFromDictDialog.OnSelectFromDictDismissListener() {
                    @Override
                    public void onSelectFromDictDismissed(String retCode) {
                        if (!filterGoogleLang.equals(retCode)) {
                            filterGoogleLang = retCode;
                            getSearchSubsriptions(true);
                        }
                    }
                });
            } break;
            case TAB_REDDIT: {
                LinkedHashMap<String, String> dictLangs = new LinkedHashMap<String, String>();
                // Keys are the sort values placed into the Reddit request; values are the labels
                // shown.
                dictLangs.put("new", "New");
                dictLangs.put("relevance", "Relevance");
                dictLangs.put("hot", "Hot");
                dictLangs.put("top", "Top");
                dictLangs.put("comments", "Comments");
                (new SelectFromDictDialog()).show(activity, getString(R.string.text_1029), filterSubredditBy, dictLangs, new SelectFromDictDialog.OnSelectFromDictDismissListener() {
                    @Override
                    public void onSelectFromDictDismissed(String retCode) {
                        if (!filterSubredditBy.equals(retCode)) {
                            filterSubredditBy = retCode;
                            getSearchSubsriptions(true);
                        }
                    }
                });
            } break;
        }
    }

    /**
     * Opens a SearchSpecificDialog: mode 1 for the Google News site filter, mode 2 for the
     * subreddit filter. Showing results stores the entered text as the filter, reset clears it,
     * and both rerun the search with reset. On other tabs the dialog object is created but not
     * shown.
     */
    void showSearchSpecific() {
        // Replacing ssd drops the reference to any earlier dialog, so only the newest one is laid
        // out again on configuration changes.
        ssd = new SearchSpecificDialog();
        switch (tabIndex)
        {
            case TAB_GOOGLE_NEWS: {
                ssd.show(activity, 1, new SearchSpecificDialog.OnSearchSpecificListener() {
                    @Override
                    public void onShowResults(String text) {
                        filterWebsite = text;
                        getSearchSubsriptions(true);
                    }
                    @Override
                    public void onReset() {
                        filterWebsite = "";
                        getSearchSubsriptions(true);
                    }
                });
            } break;
            case TAB_REDDIT: {
                ssd.show(activity, 2, new SearchSpecificDialog.OnSearchSpecificListener() {
                    @Override
                    public void onShowResults(String text) {
                        filterSubreddit = text;
                        getSearchSubsriptions(true);
                    }
                    @Override
                    public void onReset() {
                        filterSubreddit = "";
                        getSearchSubsriptions(true);
                    }
                });
            } break;
        }
    }

// socials ===========================================

    static final int TAG_BUT_UPGRADE = 100;
    /**
     * Tags for header controls routed through headerButtonTap, numbered from 100 so they stay
     * distinct from the 0 to 6 tab indices stored as tags on tab views.
     */
    static final int TAG_BUT_CONNECT_FACEBOOK = 101;
    static final int TAG_BUT_CONNECT_TWITTER = 102;
    static final int TAG_BUT_FILTER_WEBSITES = 103;
    static final int TAG_BUT_FILTER_GOOGLE_NEWS = 104;
    static final int TAG_BUT_FILTER_REDDIT = 105;
    static final int TAG_BUT_GOOGLE_NEWS = 106;
    static final int TAG_BUT_REDDIT = 107;
    static final int TAG_BUT_CONNECT_BLUESKY = 108;

    /**
     * Called in onCreate before filters and views are set up; its body is empty.
     */
    void initFacebook() {
    }

    /**
     * Associates a Facebook token with the signed-in account on a new thread, then on the main
     * thread adds facebook to connectedAccounts when the status is 200 and the body starts with
     * OK, or shows a red toast with the status code. Signed-out users return at once.
     */
    void connectFacebook(final String token) {
        if (!InoReaderApp.dataManager.isLogged())
            return;

        // Holders for the HTTP status and body written by the worker; a request that throws leaves
        // the status at 0, which the toast then reports.
        final int[] retStatus = new int[1];
        final String[] retVale = new String[1];
        // The token is appended to the query string as given.
        final String url = InoReaderApp.server_address + "service_assoc/?Service=facebook&Token=" + token;

        UIutils.showProgress(activity);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    NetRequests request = new NetRequests();
                    retVale[0] = request.sendUrlRetStatus(InoReaderApp.dataManager.userKey, url, retStatus);
                } catch (Exception ex) {
                }
                InoReaderApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UIutils.hideProgress(activity);
                        String err_msg = null;
                        if (retStatus[0] == 200 && !MiscUtils.isNullOrEmpty(retVale[0]) && retVale[0].startsWith("OK")) {
                            InoReaderApp.dataManager.userInfo.connectedAccounts.add("facebook");
                            // Only rows are redrawn here; the header panel keeps its current
                            // content.
                            adapterSearch.notifyDataSetChanged();
                        } else {
                            err_msg = "Unable to connect facebook: " + retStatus[0];
                        }
                        if (err_msg != null) {
                            InoToast.show(null, err_msg, Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Results from launched activities are only logged and passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v("INOREADER", "ActivityResult: " + Integer.toString(requestCode) + ":" + Integer.toString(resultCode));
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens a URL according to the user's browser setting: 2 uses an external VIEW intent, 1 uses
     * Custom Tabs when available, anything else opens the built-in WebViewActivity with the link
     * extra.
     */
    void OpenURL(String url)
    {
        // A failing external intent is logged and the method returns without trying another
        // browser.
        if (InoReaderApp.settings.GetUsedBrowser() == 2) {
            try {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
                return;
            }
            catch (Exception ex) {
                Log.e("INOREADER", "shouldOverrideUrlLoading EXCEPTION: " + ex.toString());
                return;
            }
        }
        else if (InoReaderApp.settings.GetUsedBrowser() == 1 && InoReaderApp.isChromeTabsAvailable()) {
            InoReaderApp.dataManager.showCustomChromeTabs(url, activity);
            return;
        }

        // open in the built-in web view
        Intent intent = new Intent(activity.getApplicationContext(), WebViewActivity.class);
        intent.putExtra("link", url);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
    }

    /**
     * Posts Bluesky credentials to the server's service_connect endpoint off the main thread and
     * applies the result on it. As an inner class, onPostExecute can call setTabIndex on the
     * enclosing activity; the caller fills the fields before execute.
     */
    public class BlueskyConnectTask extends AsyncTask<Void, Void, Boolean> {
        public Activity mActivity;
        public String mUser = "";
        public String mPassword = "";
        public String mPDS = "";
        public String mAuthResult = "";

        /**
         * Username and Password are always sent, PDS only when non-empty. The reply text is stored
         * for onPostExecute and the Boolean result is always true, so success is judged from the
         * text.
         */
        @Override
        protected Boolean doInBackground(Void... p) {
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new NameValuePair("Username", mUser));
            nameValuePairs.add(new NameValuePair("Password", mPassword));
            if (mPDS.length() > 0)
                nameValuePairs.add(new NameValuePair("PDS", mPDS));

            String authUrl = InoReaderApp.server_address + "service_connect?service_name=bluesky&AppId=YOUR_APP_ID&AppKey=YOUR_APP_KEY";

            // The user key authenticates the call; onPostExecute checks the stored reply for null
            // before reading it.
            mAuthResult = new NetRequests().sendUrl(InoReaderApp.dataManager.userKey, authUrl, nameValuePairs);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Any reply containing OK counts as success: bluesky is added to connectedAccounts, a
            // green toast confirms it, and setTabIndex on the current tab rebuilds the header and
            // reruns a query of three or more characters.
            if (mAuthResult != null && mAuthResult.contains("OK")) {
                InoReaderApp.dataManager.userInfo.connectedAccounts.add("bluesky");

                InoToast.show(mActivity, mActivity.getResources().getString(R.string.connected_to_toast) + " " + "bluesky", Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);

                setTabIndex(tabIndex);
                return;
            }
            // Replies beginning with Error= show the text after that 6-character prefix; for
            // example Error=bad password shows bad password. Any other reply, including null,
            // gives no feedback.
            if (mAuthResult != null && mAuthResult.startsWith("Error=")) {
                InoToast.show(mActivity, mAuthResult.substring(6), Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
            }
        }
    }
}
