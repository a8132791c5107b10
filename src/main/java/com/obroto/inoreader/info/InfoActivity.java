/*
 * Shows and edits the properties of one subscription scope, picked by the subscription_id intent
 * extra: the all-articles stream, a feed or email newsletter, a folder, an active search or a tag.
 * onCreate resolves the scope into inoTagSubscription and builds the toolbar and views. getInfo
 * then fetches the scope's JSON on a worker thread and, back on the main handler, stores it in
 * infoData and calls showInfo, which discards the content and rebuilds it from that object.
 * Rename, boost, keep-unread and duplicate-filter edits each run a request on their own thread,
 * post the outcome to the main handler and, on success, call getInfo so the screen mirrors the
 * server. infoData also carries local state between rebuilds, most notably deduplicator_type,
 * which the duplicate toggle, the overlay menu and sendDeduplicator all read and write. Two layers
 * can cover the content: a dimmed menu for choosing the duplicate rule and a list of that rule's
 * log, and Back closes the log list before the screen.
 */
package com.obroto.inoreader.info;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.SinglePageActivity;
import com.obroto.inoreader.activities.WebViewActivity;
import com.obroto.inoreader.datamanager.DataManager;
import com.obroto.inoreader.dialogs.UpgradeDialog;
import com.obroto.inoreader.httpreq.MessageToServer;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoCategory;
import com.obroto.inoreader.inotypes.InoContextWrapper;
import com.obroto.inoreader.inotypes.InoRuleLog;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.jellytogglebutton.JellyToggleButton;
import com.obroto.inoreader.jellytogglebutton.State;
import com.obroto.inoreader.listviews.InoListView;
import com.obroto.inoreader.tooltips.SimpleTooltip;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.MiscUtils;
import com.obroto.inoreader.utils.UIutils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity holds every scope's layout and swaps them inside layoutContainer. It implements
 * AppActionListener so that a tap on the toolbar reaches onActionBarTap, which scrolls whichever
 * layer is showing back to its top.
 */
public class InfoActivity extends AppCompatActivity implements AppActionListener {
    private static int  TAG_BUTTON_CUSTOM_NAME      = 10001;
    private static int  TAG_BUTTON_BOOST            = 10002;
    private static int  TAG_BUTTON_FEED_URL         = 10003;
    private static int  TAG_BUTTON_FEED_RSS         = 10004;
    private static int  TAG_BUTTON_FOLDERS          = 10005;
    private static int  TAG_BUTTON_LABEL_NAME       = 10006;
    private static int  TAG_BUTTON_PRO_UPGRADE      = 10007;

    private static int TAG_LABEL_URL = 10051;
    private static int TAG_LABEL_RSS = 10052;
    private static int TAG_LABEL_DAYS= 10053;
    private static int TAG_TOOLTIP = 10101;
    private static int TAG_TOOLTIP_CONTENT = 10102;

    private static String TAG_LOG = "IR_INFO";

    /**
     * Passed to sendDeduplicator to pick the success toast: created when no real rule type existed
     * before, updated when one did, removed when the toggle is switched off. Any other value gives
     * an empty toast text.
     */
    private static int SEND_TYPE_CREATE       = 1;
    private static int SEND_TYPE_UPDATE       = 2;
    private static int SEND_TYPE_REMOVE       = 3;

    public Toolbar              mToolbar;
    Activity                    activity;
    /**
     * rootView hosts both the scrolling content and the duplicate-filter overlay, which
     * initMenuDuplicateFilter adds last so that it draws above the content.
     */
    RelativeLayout              rootView, menuDuplicateFilter;
    ScrollView                  scrollContainer;
    LinearLayout                layoutContainer;
    private BroadcastReceiver   bReceiver;
    private LocalBroadcastManager bManager;
    /**
     * Log list laid over the content. Its visibility decides what Back and a toolbar tap do: while
     * it is visible, Back fades it out instead of closing the screen.
     */
    InoListView listLog;
    /**
     * The scope being shown. The ITEMS_UPDATED receiver replaces it with the freshly downloaded
     * object of the same id, and RenameFolder rewrites its title and id. Worker threads read its
     * id and url to build requests.
     */
    InoTagSubscription inoTagSubscription;
    Bitmap imageHead;
    /**
     * Last server object for the scope. It starts as an empty object, so code that queries it
     * before the first response sees every key as null. deduplicator_type holds "" for no filter,
     * "0" when the toggle is on but no rule type is chosen yet, or one of url, title_exact,
     * title_fuzzy.
     */
    JSONObject infoData;
    /**
     * Keep-unread days for folders, kept in the range 1 to 30 by the seek bar mapping. getInfo and
     * the failure path of sendKeepUnread reset it from keep_unread_days, or to 30 when that key is
     * absent.
     */
    int sliderValue;
    String newLabelName;
    /**
     * Duplicate rule id copied from infoData when the user opens the log. getLogs builds its
     * request from it, so it must be set before getLogs runs.
     */
    String ruleId = "";
    /**
     * The same Vector is handed to DuplicateLogAdapter. getLogs therefore refills it in place on
     * the main thread and notifies the adapter, rather than assigning a new list.
     */
    private Vector<InoRuleLog> ruleLogs = new Vector<>();
    DuplicateLogAdapter adapterLog;

    /**
     * Runs before onCreate. When the settings hold a non-empty language code, the base context is
     * wrapped so that resources load in that language; an empty code keeps the system context
     * unchanged.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        String lang;

        if(InoReaderApp.settings.GetLanguage().length() > 0) {
            lang = InoReaderApp.settings.GetLanguage();
            super.attachBaseContext(InoContextWrapper.wrap(newBase, lang));
        }
        else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved locale is pushed into the resource configuration before super.onCreate and
        // setContentView, so inflated layouts and getString calls resolve in that locale.
        Configuration config = new Configuration(getResources().getConfiguration());
        config.locale = InoReaderApp.settings.getLocale();
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        activity = this;

        // setTheme has to come before super.onCreate and setContentView to take effect. Tablets
        // get a full-screen dialog style; phones get a theme without an action bar, because the
        // layout's own Toolbar is installed as the action bar further down.
        if(InoReaderApp.isTablet) {
            setTheme(R.style.full_screen_dialog_activity);
        }
        else
        {
            setTheme(R.style.AppThemeNoActionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        Window   win = getWindow();
        // Below API level 35 the bars are coloured directly. The light-status-bar bit is cleared
        // first, so the value ORed in from STATUSBAR_TEXT_COLOR for the current theme is the only
        // thing that decides the icon contrast.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            win.setStatusBarColor(Colors.STATUSBAR_COLOR[Colors.currentTheme]);
            int flags = getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

            getWindow().getDecorView().setSystemUiVisibility(flags | Colors.STATUSBAR_TEXT_COLOR[Colors.currentTheme]);
            win.setNavigationBarColor(Color.BLACK);
        }
        else {
            // From API level 35 the layout is drawn edge to edge behind both bars, which take the
            // top-bar colour. Theme 0 also requests light status and navigation bars so that the
            // icons stay readable on a light bar.
            getWindow().setStatusBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
            getWindow().setNavigationBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
            int flags = Colors.currentTheme == 0
                    ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            getWindow().getDecorView().setSystemUiVisibility(flags);
            View decorViewContent = findViewById(android.R.id.content);
            // Because the content now extends under the system bars, it is padded by their insets.
            // Top and bottom padding drop to 0 while the fullscreen flag is set. For example, a 24
            // px status inset with no fullscreen flag gives a top padding of 24.
            decorViewContent.setOnApplyWindowInsetsListener((view, windowInsets) -> {
                view.setPadding(windowInsets.getSystemWindowInsetLeft(),
                        ((getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) ? 0 : windowInsets.getSystemWindowInsetTop(),
                        windowInsets.getSystemWindowInsetRight(),
                        ((getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) ? 0 : windowInsets.getSystemWindowInsetBottom());
                return windowInsets;
            });

        }
        // The decor background takes the top-bar colour, so any area left uncovered under the bars
        // matches the toolbar.
        win.getDecorView().setBackgroundColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);

        mToolbar = findViewById(R.id.toolbar);
        // Returning false leaves the event to the toolbar, so the up button keeps working. Only
        // the finger-up action triggers onActionBarTap.
        mToolbar.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            Log.i("ZZZ", "=== ACTION BAR TOUCH : " + event.getAction());
                                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                                onActionBarTap();
                                            }
                                            return false;
                                        }
                                    });
        setSupportActionBar(mToolbar);
        // A fresh empty object lets initViews and the overlay query infoData before any response
        // has arrived.
        infoData = new JSONObject();

        // -----------------------------------
        // get params from intent
        // -----------------------------------
        Intent intent = getIntent();
        // Without an id there is nothing to show, so the activity closes at once. Closing here
        // also happens before the receiver is registered, which onDestroy allows for.
        String id = intent.getStringExtra("subscription_id");
        if(id == null) {
            finish();
            return;
        }

        // The all-articles stream is built locally with a fixed id and the localized title rather
        // than looked up in the data manager. Every other id must match a downloaded item, or the
        // screen closes.
        if(id.equals("state/com.google/root")) {
            inoTagSubscription = new InoTagSubscription(-2, "state/com.google/root", "", getString(R.string.item_all_articles), 0, "", "", "all_items", null);
        }
        else {
            inoTagSubscription = InoReaderApp.dataManager.itemWithId(id);
            if(inoTagSubscription == null) {
                finish();
                return;
            }
        }
        // barTitle returns an empty string for any scope that is not a feed, the root stream, a
        // folder, a tag or an active search. Such a scope cannot be shown, so the activity
        // finishes.
        String title = barTitle();
        if (title.length() == 0) {
            finish();
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));
        actionBar.setElevation(0);

        actionBar.setDisplayHomeAsUpEnabled(true);
        Spannable text;
        // The close icon is tinted to the toolbar text colour. mutate() keeps that tint from
        // spreading to other users of the same drawable. Any failure here leaves the default up
        // indicator in place.
        try {
            Drawable drawable = getResources().getDrawable(R.drawable.ic_close_black_24dp);
            drawable.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            actionBar.setHomeAsUpIndicator(drawable);
        }
        catch (Exception e) {}
        text = new SpannableString(title);
        text.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(text);

        // Listens for ITEMS_UPDATED on the local broadcast bus. When the downloaded list holds an
        // item with the same id, that object replaces inoTagSubscription and the info is fetched
        // again. Only the first match is used.
        bReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals("com.obroto.inoreader.ITEMS_UPDATED")) {
                    Log.i("INOREADER", "Broadcast receive: ITEMS_UPDATED");
                    for(InoTagSubscription tmpSubscription: InoReaderApp.dataManager.mDownloadedItems) {
                        if(tmpSubscription.id.equals(inoTagSubscription.id)) {
                            inoTagSubscription = tmpSubscription;
                            getInfo();
                            break;
                        }
                    }
                }
            }
        };
        // Registered on the local broadcast manager and removed in onDestroy. Both fields are
        // non-null only when onCreate gets this far.
        bManager = LocalBroadcastManager.getInstance(activity);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obroto.inoreader.ITEMS_UPDATED");
        bManager.registerReceiver(bReceiver, intentFilter);

        // initViews must run before getInfo, because the response handler calls showInfo, which
        // writes into scrollContainer, layoutContainer and the overlay that initViews finds or
        // creates.
        initViews();
        getInfo();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The early finish paths in onCreate return before the manager and receiver are assigned,
        // so unregistering happens only when both exist.
        if(bManager != null & bReceiver != null)
            bManager.unregisterReceiver(bReceiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onActionBarTap() {
        // If the log list is showing it scrolls smoothly to its first row; otherwise the property
        // content jumps to its top.
        if(listLog.getVisibility() == View.VISIBLE) {
            listLog.smoothScrollToPosition(0);
        }
        else {
            scrollContainer.scrollTo(0, 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The up/close button is routed through onKeyUp with a null event so that it follows
            // the same rules as Back. event.KEYCODE_BACK is a static constant, so reading it
            // through a null reference does not throw.
            case android.R.id.home:
                onKeyUp(KeyEvent.KEYCODE_BACK, null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A Home key press starts the launcher in a new task and consumes the event. All other
        // keys go to the default handling.
        if (keyCode == event.KEYCODE_HOME) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == event.KEYCODE_BACK) {
            // Back first dismisses the log list if it is visible. Only when it is hidden does Back
            // finish the screen with the browser-style exit animation.
            if(listLog.getVisibility() == View.VISIBLE) {
                // After a 250 ms fade the list is removed from layout and the toolbar title, which
                // getLogs replaced with a count, is restored to the scope title from barTitle.
                listLog.animate()
                        .alpha(0f)
                        .setDuration(250)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                listLog.setVisibility(View.GONE);
                                ActionBar actionBar = getSupportActionBar();
                                Spannable text = new SpannableString(barTitle());
                                text.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                actionBar.setTitle(text);
                            }
                        });
            }
            else {
                finish();
                overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
            }
            return true;
        }
        else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Only phones hide the keyboard here. The focused view is also cleared so that the cursor
     * disappears. With no focused view nothing happens, and any exception is logged instead of
     * being thrown.
     */
    void hideKeyboard() {
        Log.i("INOREADER", "hideKeyboard===");
        if(!InoReaderApp.isTablet) {
            try {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                View currentFocusedView = getCurrentFocus();
                if (currentFocusedView != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
                    currentFocusedView.clearFocus();
                }
            } catch (Exception e) {
                Log.e("INOREADER", "hideKeyboard exception: " + e.toString());
            }
        }
    }

    /**
     * Focuses the view and asks the input method to show the keyboard for it. Exceptions are only
     * logged.
     */
    void showKeyboard(View view) {
        Log.i("INOREADER", "showKeyboard===");
        try {
            view.requestFocus();
            view.setFocusableInTouchMode(true);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }
        catch (Exception e) {
            Log.e("INOREADER", "showKeyboard exception: " + e.toString());
        }
    }

    //-------------------------------------------------
    // Methods
    //-------------------------------------------------
    String barTitle() {
        // Picks the toolbar title from the scope. The feed prefix and the root id are tested
        // before the type, so feeds and the all-articles stream both get the feed-properties
        // title. An unknown type returns "", which onCreate treats as a reason to close.
        String title = "";
        if(inoTagSubscription.id.startsWith("feed/") || inoTagSubscription.id.equals("state/com.google/root")) {
            title = getString(R.string.text_feed_properties);
        }
        else if(inoTagSubscription.type.equals("folder")) {
            title = getString(R.string.text_folder_properties);
        }
        else if(inoTagSubscription.type.equals("tag")) {
            title = getString(R.string.text_tag_properties);
        }
        else if(inoTagSubscription.type.equals("active_search")) {
            title = getString(R.string.text_active_search_properties);
        }

        return(title);
    }

    // =============================================
    // VIEW INITIALIZATION
    // =============================================
    private void initViews()
    {
        // Listeners are set up first. The overlay needs rootView, so initMenuDuplicateFilter runs
        // last, after the views are found.
        initListeners();

        rootView = findViewById(R.id.info_rl);
        scrollContainer = findViewById(R.id.scroll_container);
        layoutContainer = findViewById(R.id.ll_container);
        // A tap on empty background around the cards dismisses the keyboard, for instance after
        // editing.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
            }
        });
        layoutContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
            }
        });
        rootView.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        listLog = findViewById(R.id.list_log);
        listLog.setBackgroundColor(Colors.RULE_CONTENT_BG[Colors.currentTheme]);
        // Single choice mode lets a tapped row stay highlighted. The scroll bar colour is set both
        // on the custom field and through Colors, which styles the list's scroll bar.
        listLog.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listLog.scrollBarColor = Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme];
        Colors.setScrollBarColor(listLog, Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        // The adapter wraps ruleLogs itself, so getLogs only has to refill that Vector and call
        // notifyDataSetChanged.
        adapterLog = new DuplicateLogAdapter(activity, ruleLogs);
        listLog.setAdapter(adapterLog);
        // A tap on a log row opens that article in SinglePageActivity by its article_id, using the
        // same slide animation as the web view.
        listLog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(i >= 0 && i <= ruleLogs.size()) {
                    Intent intent = new Intent(activity, SinglePageActivity.class);
                    intent.putExtra("art_id", ruleLogs.get(i).article_id);
                    startActivity(intent);
                    overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
                }
            }
        });
        initMenuDuplicateFilter();
    }

    void initListeners() {
        contentButtonTap = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG_LOG, "contentButtonTap: "+view.toString());
                int tag = (view.getTag() != null)? ((int) view.getTag()) : -1;
                if(tag == TAG_BUTTON_CUSTOM_NAME) {
                    return;
                }
                else if(tag == TAG_BUTTON_BOOST) {
                    return;
                }
            }
        };
    }

    View.OnClickListener    contentButtonTap;

    void     initMenuDuplicateFilter()
    {
        // The menu is inflated without a parent and added to rootView at full size. Being added
        // last, it covers the whole screen when visible. It starts GONE.
        menuDuplicateFilter = (RelativeLayout) getLayoutInflater().inflate(R.layout.dialog_duplicate_filter, null);
        menuDuplicateFilter.setVisibility(View.GONE);

        rootView.addView(menuDuplicateFilter, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The full-screen view carries the dim colour, while the scroll view inside gets a rounded
        // card background; setClipToOutline makes the contents follow its 5 dp corners.
        menuDuplicateFilter.setBackgroundColor(Colors.DIALOG_DIM_COLOR[Colors.currentTheme]);
        GradientDrawable  shape = new GradientDrawable();
        shape.setColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        shape.setCornerRadius(UIutils.dp2px(5));

        ScrollView scrView = menuDuplicateFilter.findViewById(R.id.sv_menu);

        scrView.setBackground(shape);
        scrView.setClipToOutline(true);

        ((TextView)menuDuplicateFilter.findViewById(R.id.tv_url)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ((TextView)menuDuplicateFilter.findViewById(R.id.tv_title)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ((TextView)menuDuplicateFilter.findViewById(R.id.tv_identical_titles)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        ((ImageView)menuDuplicateFilter.findViewById(R.id.img_url)).setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        ((ImageView)menuDuplicateFilter.findViewById(R.id.img_title)).setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        ((ImageView)menuDuplicateFilter.findViewById(R.id.img_identical_titles)).setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);

        ((ImageView)menuDuplicateFilter.findViewById(R.id.img_url)).setVisibility(View.INVISIBLE);
        ((ImageView)menuDuplicateFilter.findViewById(R.id.img_title)).setVisibility(View.INVISIBLE);
        ((ImageView)menuDuplicateFilter.findViewById(R.id.img_identical_titles)).setVisibility(View.INVISIBLE);

        // At this point infoData is normally still the empty object from onCreate, so no mark is
        // shown. showMenu applies the marks again each time the menu opens.
        try {
            if(!infoData.isNull("deduplicator_type")) {
                String deduplicatorType = infoData.getString("deduplicator_type");

                if(deduplicatorType.equals("url"))          ((ImageView)menuDuplicateFilter.findViewById(R.id.img_url)).setVisibility(View.VISIBLE);
                else if(deduplicatorType.equals("title_exact")) {
                    ((ImageView)menuDuplicateFilter.findViewById(R.id.img_title)).setVisibility(View.VISIBLE);
                }
                else if(deduplicatorType.equals("title_fuzzy")) {
                    ((ImageView)menuDuplicateFilter.findViewById(R.id.img_identical_titles)).setVisibility(View.VISIBLE);
                }
            }
        }
        catch (JSONException e) {}

        // A tap on the dimmed backdrop closes the menu without rebuilding the content, because
        // nothing has changed.
        menuDuplicateFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu(false);
            }
        });
        // Selecting "same URL". A previous value longer than one character is a real rule type, so
        // the request counts as an update; "" and the placeholder "0" count as a create. For
        // example, switching from title_exact to url sends an update.
        menuDuplicateFilter.findViewById(R.id.ll_url).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int sendType = SEND_TYPE_CREATE;
                    if(!infoData.isNull("deduplicator_type")  &&  infoData.getString("deduplicator_type").length() > 1)
                        sendType = SEND_TYPE_UPDATE;
                    // The new type is stored before the request, because sendDeduplicator reads it
                    // from infoData and the rebuild after hideMenu shows the chosen value.
                    infoData.put("deduplicator_type", "url");

                    ((ImageView) menuDuplicateFilter.findViewById(R.id.img_url)).setVisibility(View.INVISIBLE);
                    ((ImageView) menuDuplicateFilter.findViewById(R.id.img_title)).setVisibility(View.INVISIBLE);
                    ((ImageView) menuDuplicateFilter.findViewById(R.id.img_identical_titles)).setVisibility(View.INVISIBLE);

                    if (!infoData.isNull("deduplicator_type")) {
                        String deduplicatorType = infoData.getString("deduplicator_type");

                        if (deduplicatorType.equals("url"))
                            ((ImageView) menuDuplicateFilter.findViewById(R.id.img_url)).setVisibility(View.VISIBLE);
                        else if (deduplicatorType.equals("title_exact")) {
                            ((ImageView) menuDuplicateFilter.findViewById(R.id.img_title)).setVisibility(View.VISIBLE);
                        } else if (deduplicatorType.equals("title_fuzzy")) {
                            ((ImageView) menuDuplicateFilter.findViewById(R.id.img_identical_titles)).setVisibility(View.VISIBLE);
                        }
                    }
                    // Must follow the put, since sendDeduplicator takes the rule type from
                    // infoData rather than from a parameter.
                    sendDeduplicator(sendType);
                }
                catch (JSONException e) {}
                // Runs outside the try, so the menu closes and the content is rebuilt even if a
                // JSON call failed.
                hideMenu(true);
            }
        });
        // Selecting "same title" stores title_exact, using the same create/update rule as the URL
        // row.
        menuDuplicateFilter.findViewById(R.id.ll_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int sendType = SEND_TYPE_CREATE;
                    if(!infoData.isNull("deduplicator_type")  &&  infoData.getString("deduplicator_type").length() > 1)
                        sendType = SEND_TYPE_UPDATE;
                    infoData.put("deduplicator_type", "title_exact");

                    ((ImageView) menuDuplicateFilter.findViewById(R.id.img_url)).setVisibility(View.INVISIBLE);
                    ((ImageView) menuDuplicateFilter.findViewById(R.id.img_title)).setVisibility(View.INVISIBLE);
                    ((ImageView) menuDuplicateFilter.findViewById(R.id.img_identical_titles)).setVisibility(View.INVISIBLE);

                    if (!infoData.isNull("deduplicator_type")) {
                        String deduplicatorType = infoData.getString("deduplicator_type");

                        if (deduplicatorType.equals("url"))
                            ((ImageView) menuDuplicateFilter.findViewById(R.id.img_url)).setVisibility(View.VISIBLE);
                        else if (deduplicatorType.equals("title_exact")) {
                            ((ImageView) menuDuplicateFilter.findViewById(R.id.img_title)).setVisibility(View.VISIBLE);
                        } else if (deduplicatorType.equals("title_fuzzy")) {
                            ((ImageView) menuDuplicateFilter.findViewById(R.id.img_identical_titles)).setVisibility(View.VISIBLE);
                        }
                    }
                    sendDeduplicator(sendType);
                }
                catch (JSONException e) {}

                hideMenu(true);
            }
        });
        // Selecting "nearly identical titles" stores title_fuzzy, again with the create/update
        // rule of the URL row.
        menuDuplicateFilter.findViewById(R.id.ll_identical_titles).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int sendType = SEND_TYPE_CREATE;
                    if(!infoData.isNull("deduplicator_type")  &&  infoData.getString("deduplicator_type").length() > 1)
                        sendType = SEND_TYPE_UPDATE;
                    infoData.put("deduplicator_type", "title_fuzzy");

                    ((ImageView) menuDuplicateFilter.findViewById(R.id.img_url)).setVisibility(View.INVISIBLE);
                    ((ImageView) menuDuplicateFilter.findViewById(R.id.img_title)).setVisibility(View.INVISIBLE);
                    ((ImageView) menuDuplicateFilter.findViewById(R.id.img_identical_titles)).setVisibility(View.INVISIBLE);

                    if (!infoData.isNull("deduplicator_type")) {
                        String deduplicatorType = infoData.getString("deduplicator_type");

                        if (deduplicatorType.equals("url"))
                            ((ImageView) menuDuplicateFilter.findViewById(R.id.img_url)).setVisibility(View.VISIBLE);
                        else if (deduplicatorType.equals("title_exact")) {
                            ((ImageView) menuDuplicateFilter.findViewById(R.id.img_title)).setVisibility(View.VISIBLE);
                        } else if (deduplicatorType.equals("title_fuzzy")) {
                            ((ImageView) menuDuplicateFilter.findViewById(R.id.img_identical_titles)).setVisibility(View.VISIBLE);
                        }
                    }
                    sendDeduplicator(sendType);
                }
                catch (JSONException e) {}
                hideMenu(true);
            }
        });
    }

    /**
     * Does nothing unless the menu is visible. With reloadContent true, showInfo runs only after
     * the 250 ms fade has finished, so the rebuild reflects the value just stored in infoData.
     */
    void     hideMenu(boolean reloadContent) {
        if(menuDuplicateFilter.getVisibility() == View.VISIBLE) {
            menuDuplicateFilter.animate()
                    .alpha(0f)
                    .setDuration(250)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            menuDuplicateFilter.setVisibility(View.GONE);
                            if(reloadContent)
                                showInfo();
                        }
                    });
        }
    }

    /**
     * Ignored while the menu is already visible. It resets all three marks, shows the one matching
     * the current deduplicator_type, and fades the menu in from alpha 0, since hideMenu leaves it
     * transparent.
     */
    void     showMenu()
    {
        if(menuDuplicateFilter.getVisibility() != View.VISIBLE) {
            ((ImageView) menuDuplicateFilter.findViewById(R.id.img_url)).setVisibility(View.INVISIBLE);
            ((ImageView) menuDuplicateFilter.findViewById(R.id.img_title)).setVisibility(View.INVISIBLE);
            ((ImageView) menuDuplicateFilter.findViewById(R.id.img_identical_titles)).setVisibility(View.INVISIBLE);

            try {
                if (!infoData.isNull("deduplicator_type")) {
                    String deduplicatorType = infoData.getString("deduplicator_type");

                    if (deduplicatorType.equals("url"))
                        ((ImageView) menuDuplicateFilter.findViewById(R.id.img_url)).setVisibility(View.VISIBLE);
                    else if (deduplicatorType.equals("title_exact")) {
                        ((ImageView) menuDuplicateFilter.findViewById(R.id.img_title)).setVisibility(View.VISIBLE);
                    } else if (deduplicatorType.equals("title_fuzzy")) {
                        ((ImageView) menuDuplicateFilter.findViewById(R.id.img_identical_titles)).setVisibility(View.VISIBLE);
                    }
                }
            }
            catch (JSONException e) {}

            // setListener(null) drops the listener left by hideMenu. ViewPropertyAnimator keeps
            // its listener between animations, so without this the fade-in would end by setting
            // the menu GONE again.
            menuDuplicateFilter.setVisibility(View.VISIBLE);
            menuDuplicateFilter.setAlpha(0.f);

            menuDuplicateFilter.animate()
                    .alpha(1f)
                    .setDuration(250)
                    .setListener(null);
        }
    }

    // =============================================
    // SHOW INFO - SWITCH THROUGH SCOPES
    // =============================================
    void     showInfo()
    {
        // Rebuilds the whole content from infoData. The branch is chosen by the scope: the root
        // id, then feed ids split by feedType into newsletter or regular feed, and everything else
        // by infoData's type field. Any JSON or other exception stops the build and is only
        // logged, so a failing branch can leave the container empty.
        if (infoData == null) return;
        LayoutInflater  inflater = getLayoutInflater();

        View layout;
        TextView          tv, tv1;
        ImageView         img;
        int               num_subscriptions;

        // Old views are removed first, so repeated calls from getInfo, the toggle and hideMenu
        // never stack layouts.
        scrollContainer.setVisibility(View.VISIBLE);
        layoutContainer.removeAllViews();

        try {
            scrollContainer.setBackgroundColor(Colors.RULE_CONTENT_BG[Colors.currentTheme]);
            if(inoTagSubscription.id.equals("state/com.google/root")) {

                // -----------------------------------
                // all articles
                // -----------------------------------
                layout = inflater.inflate(R.layout.info_all_articles, null);

                // A missing subscription count is treated as 0.
                if(!infoData.isNull("num_subscriptions")) num_subscriptions = infoData.getInt("num_subscriptions");
                else num_subscriptions = 0;
                // The limit is parsed from a string on each call. With 120 subscriptions and a
                // limit of "100", the red limit header appears and the count turns red. A
                // non-numeric limit throws NumberFormatException, which the outer catch logs, so
                // the layout is not added.
                if (num_subscriptions > Integer.parseInt(InoReaderApp.dataManager.userInfo.subscriptionsLimit)){
                    layout.findViewById(R.id.ll_header_limits).setVisibility(View.VISIBLE);
                    layout.findViewById(R.id.ll_header_limits).setBackgroundColor(Colors.MAGIC_RED[Colors.currentTheme]);

                    ((TextView) layout.findViewById(R.id.header_title_limits)).setText(getString(R.string.text_your_usage_exceeds_the_limit));
                    ((TextView) layout.findViewById(R.id.header_title_limits)).setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

                    TextView tvInfo = (layout.findViewById(R.id.header_links_limits));
                    tvInfo.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

                    SpannableString ss = new SpannableString(getResources().getString(R.string.menu_item_update_plan));
                    ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
                    tvInfo.setText(ss);

                    // The underlined "update plan" text opens the upgrade dialog for the
                    // subscription-limit case.
                    tvInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            UpgradeDialog dialog = new UpgradeDialog();
                            dialog.show(activity,"overSubscriptionLimit");
                        }
                    });
                }

                layout.findViewById(R.id.ll_header_content).setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                img = layout.findViewById(R.id.img);
                img.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                img.setImageResource(R.drawable.ud_main_nav_news_feed_black);

                tv = layout.findViewById(R.id.tv_head_title);
                tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                if(!infoData.isNull("title"))
                    tv.setText(infoData.getString("title"));

                tv1 = layout.findViewById(R.id.tv_articles_read);
                tv1.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                tv1.setText(getString(R.string.text_articles_read));

                tv = layout.findViewById(R.id.tv_articles_read_value);
                tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                if(!infoData.isNull("read_last_month"))
                    tv.setText(String.valueOf(infoData.getInt("read_last_month")));

                ((ImageView)layout.findViewById(R.id.img_articles_read_value)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                ((ImageView)layout.findViewById(R.id.img_articles_read_value)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, Colors.dialog_theme[Colors.currentTheme]);

                        builder.setMessage(getString(R.string.text_articles_read_for_the_last_30_days));
                        builder.setPositiveButton(getResources().getString(R.string.button_OK),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
                tv1 = layout.findViewById(R.id.tv_subscriptions);
                tv1.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                tv1.setText(getString(R.string.item_subscriptions));

                tv = layout.findViewById(R.id.tv_subscriptions_value);
                tv.setText(String.valueOf(num_subscriptions));

                if (num_subscriptions > Integer.parseInt(InoReaderApp.dataManager.userInfo.subscriptionsLimit))
                    tv.setTextColor(Colors.MAGIC_RED[Colors.currentTheme]);
                else
                    tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                tv1 = layout.findViewById(R.id.tv_subscriptions_limit);
                tv1.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                // Non-pro users see the limit after the count, so 120 with a limit of 100 reads
                // "120" followed by "/100". Pro users get no suffix.
                if(!InoReaderApp.dataManager.isProfessionalUser()) {
                    tv1.setText("/" + InoReaderApp.dataManager.userInfo.subscriptionsLimit);
                    tv1.setVisibility(View.VISIBLE);
                }

                tv1 = layout.findViewById(R.id.tv_folders);
                tv1.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                tv1.setText(getString(R.string.widget_cfg_tab_labels));

                tv = layout.findViewById(R.id.tv_folders_value);
                tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                if(!infoData.isNull("num_folders"))
                    tv.setText(String.valueOf(infoData.getInt("num_folders")));

                // The shared duplicate-articles section is filled in before the layout is added to
                // the container.
                duplicateArticles(layout.findViewById(R.id.duplicate));
                layoutContainer.addView(layout);
            }
            else if(inoTagSubscription.id.startsWith("feed/")) {
                // Feeds whose feedType is user_newsletter get the email layout; all other feeds
                // fall through to the regular feed layout.
                if(inoTagSubscription.feedType.equals("user_newsletter")) {
                    // -----------------------------------
                    // feed newsletter
                    // -----------------------------------
                    layout = inflater.inflate(R.layout.info_newsletter, null);

                    layout.findViewById(R.id.ll_header_feed_content).setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                    ((ImageView)layout.findViewById(R.id.img_feed)).setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                    tv = layout.findViewById(R.id.tv_head_title);
                    tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    if(!infoData.isNull("custom_title"))
                        tv.setText(infoData.getString("custom_title"));

                    ((ImageView)layout.findViewById(R.id.img_edit_title)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    ((ImageView)layout.findViewById(R.id.img_edit_title)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DlgRenameFeed();
                        }
                    });
                    tv1 = layout.findViewById(R.id.tv_newsletter_subscription);
                    tv1.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    tv1.setText(getString(R.string.text_newsletter_subscription));

                    layout.findViewById(R.id.content_feed_content).setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

                    tv1 = layout.findViewById(R.id.tv_date_subscribed);
                    tv1.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    tv1.setText(getString(R.string.text_date_subscribed));

                    tv = layout.findViewById(R.id.tv_date_subscribed_value);
                    tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    if(!infoData.isNull("subscribed_on")) {
                        // The server sends seconds. Multiplying by 1000D does the arithmetic in
                        // double before the cast to long, because int arithmetic would overflow:
                        // 1,700,000,000 s times 1000 is far above the int maximum of
                        // 2,147,483,647.
                        Date date = new java.util.Date((long) (infoData.getInt("subscribed_on") * 1000D));
                        // The pattern is formatted in the default locale and the device time zone.
                        SimpleDateFormat df = new SimpleDateFormat("E, d MMM yyyy HH:mm");
                        df.setTimeZone(TimeZone.getDefault());
                        tv.setText(df.format(date));
                    }

                    tv1 = layout.findViewById(R.id.tv_emails_week);
                    tv1.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    tv1.setText(getString(R.string.text_emails_this_week));

                    tv = layout.findViewById(R.id.tv_emails_week_value);
                    tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    if(!infoData.isNull("week_posts"))
                        tv.setText(infoData.getInt("week_posts")+"");

                    tv1 = layout.findViewById(R.id.tv_last_email);
                    tv1.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    tv1.setText(getString(R.string.text_emails_this_week));

                    tv = layout.findViewById(R.id.tv_last_email_value);
                    tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    if(!infoData.isNull("last_post")) {
                        Date date = new java.util.Date((long)(infoData.getInt("last_post")*1000D));
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        df.setTimeZone(TimeZone.getDefault());
                        tv.setText(df.format(date));
                    }

                    tv1 = layout.findViewById(R.id.tv_email);
                    tv1.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    tv1.setText(getString(R.string.email_label));

                    // The newsletter's receiving address comes from the rss_url field. A long
                    // press offers to copy it, and the false return lets normal long-press
                    // handling continue.
                    final TextView tvURL = layout.findViewById(R.id.tv_email_value);
                    tvURL.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    if(!infoData.isNull("rss_url")) {
                        tvURL.setText(infoData.getString("rss_url"));
                    }
                    tvURL.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            addCopyToolTip(tvURL, getString(R.string.text_email_address_copied));
                            return false;
                        }
                    });

                    duplicateArticles(layout.findViewById(R.id.duplicate));
                    LinearLayout ll = layout.findViewById(R.id.ll_folders_content);
                    ll.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

                    tv1 = layout.findViewById(R.id.tv_folders);
                    tv1.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    tv1.setText(getString(R.string.widget_cfg_tab_labels));

                    ((ImageView)layout.findViewById(R.id.but_folders)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    ((ImageView)layout.findViewById(R.id.but_folders)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DlgChooseFolders();
                        }
                    });

                    // Only categories whose id contains /label/ are folders. Each becomes a text
                    // view showing the part after the last slash, so "user/-/label/Tech" shows
                    // "Tech".
                    int labelCount = 0;
                    for(InoCategory category: inoTagSubscription.inoCategories) {
                        if(category.id.contains("/label/")) {
                            labelCount++;
                            tv = new TextView(getApplicationContext());
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT);

                            tv.setLayoutParams(lp);
                            UIutils.setMargins(tv, 0, 0, UIutils.dp2px(8), 0);
                            tv.setGravity(Gravity.CENTER_VERTICAL);
                            tv.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                            tv.setTextSize(14);
                            tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                            tv.setText(category.id.substring(category.id.lastIndexOf('/') + 1));
                            ll.addView(tv);
                        }
                    }
                    // A feed in no folder gets one italic "uncategorized" entry instead of an
                    // empty row.
                    if(labelCount == 0) {
                        tv = new TextView(getApplicationContext());
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);

                        tv.setLayoutParams(lp);
                        UIutils.setMargins(tv, 0, 0, UIutils.dp2px(8), 0);
                        tv.setGravity(Gravity.CENTER_VERTICAL);
                        tv.setTypeface(Typeface.create("sans-serif", Typeface.ITALIC));
                        tv.setTextSize(13);
                        tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                        tv.setText(getString(R.string.text_uncategorized));
                        ll.addView(tv);
                    }
                    layoutContainer.addView(layout);
                }
                else {
                    // -----------------------------------
                    // feed
                    // -----------------------------------
                    layout = inflater.inflate(R.layout.info_feed, null);

                    layout.findViewById(R.id.ll_header_feed_content).setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                    img = layout.findViewById(R.id.img_feed);
                    // The feed icon is loaded by URL through the shared image loader rather than
                    // set from a resource.
                    InoReaderApp.dataManager.imageLoader.DisplayUrl(inoTagSubscription.iconUrl, img);

                    tv = layout.findViewById(R.id.tv_head_title);
                    tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    if(!infoData.isNull("title"))
                        tv.setText(infoData.getString("title"));

                    tv1 = layout.findViewById(R.id.tv_subscribers);
                    tv1.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    tv1.setText(getString(R.string.text_subscribers));

                    tv = layout.findViewById(R.id.tv_subscribers_value);
                    tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    if(!infoData.isNull("subscribers"))
                        tv.setText(String.valueOf(infoData.getInt("subscribers")));

                    tv1 = layout.findViewById(R.id.tv_posts_week);
                    tv1.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    tv1.setText(getString(R.string.text_posts_this_week));

                    tv = layout.findViewById(R.id.tv_posts_week_value);
                    tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    if(!infoData.isNull("week_posts"))
                        tv.setText(String.valueOf(infoData.getInt("week_posts")));

                    tv1 = layout.findViewById(R.id.tv_last_post);
                    tv1.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    tv1.setText(getString(R.string.text_last_post));

                    tv = layout.findViewById(R.id.tv_last_post_value);
                    tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    // The last post time is converted from seconds to milliseconds before timeDif
                    // formats it.
                    if(!infoData.isNull("last_post"))
                        tv.setText(InoReaderApp.dataManager.timeDif(infoData.getInt("last_post")* 1000.f));

                    layout.findViewById(R.id.content_feed_content).setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

                    tv1 = layout.findViewById(R.id.tv_custom_title);
                    tv1.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    tv1.setText(getString(R.string.text_custom_title));

                    tv = layout.findViewById(R.id.tv_custom_title_value);
                    tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    if(!infoData.isNull("custom_title"))
                        tv.setText(infoData.getString("custom_title"));

                    ((ImageView)layout.findViewById(R.id.but_custom_title)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    ((ImageView)layout.findViewById(R.id.but_custom_title)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DlgRenameFeed();
                        }
                    });

                    tv1 = layout.findViewById(R.id.tv_date_subscribed);
                    tv1.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    tv1.setText(getString(R.string.text_date_subscribed));

                    tv = layout.findViewById(R.id.tv_date_subscribed_value);
                    tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    if(!infoData.isNull("subscribed_on")) {
                        Date date = new java.util.Date((long) (infoData.getInt("subscribed_on") * 1000D));
                        SimpleDateFormat df = new SimpleDateFormat("E, d MMM yyyy HH:mm");
                        df.setTimeZone(TimeZone.getDefault());
                        tv.setText(df.format(date));
                    }

                    tv1 = layout.findViewById(R.id.tv_update_interval);
                    tv1.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    tv1.setText(getString(R.string.text_update_interval));

                    tv = layout.findViewById(R.id.tv_update_interval_value);
                    tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    // Both update_interval and is_realtime must be present. Realtime feeds show
                    // the realtime text. An interval above 21,600 s (6 hours) shows ">6h".
                    // Otherwise, for example, an interval of 1800 s hands timeDif the moment
                    // 1,800,000 ms before now, so the interval appears as that time difference.
                    if(!infoData.isNull("update_interval") && !infoData.isNull("is_realtime")) {
                        long interval = infoData.getInt("update_interval");
                        tv.setText((infoData.getInt("is_realtime") != 0)? getString(R.string.text_realtime) : (interval > 3600*6)? ">6h" : InoReaderApp.dataManager.timeDif(System.currentTimeMillis() - interval * 1000D));
                    }

                    // The PRO badge appears next to the update interval only for non-pro users.
                    tv1 = layout.findViewById(R.id.tv_pro);
                    if(InoReaderApp.dataManager.isProfessionalUser()) {
                        tv1.setVisibility(View.GONE);
                    }
                    else
                    {
                        tv1.setVisibility(View.VISIBLE);
                        tv1.setTextColor(Colors.MAGIC_ORANGE[Colors.currentTheme]);
                        tv1.setText("PRO");
                    }

                    ((ImageView)layout.findViewById(R.id.but_update_interval)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    // getInt throws when is_boosted is absent, which ends the build before this
                    // layout is added. A value of 2 dims the boost icon to half alpha, 1 shows it
                    // in the active colour, and any other value shows it as secondary.
                    final int boosted = infoData.getInt("is_boosted");
                    switch(boosted) {
                        case 2:
                            ((ImageView)layout.findViewById(R.id.but_update_interval)).setColorFilter(Colors.withAlpha(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], 0.5f));
                            break;
                        case 1:
                            ((ImageView)layout.findViewById(R.id.but_update_interval)).setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                            break;
                        default:
                            ((ImageView)layout.findViewById(R.id.but_update_interval)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                            break;
                    }
                    ((ImageView)layout.findViewById(R.id.but_update_interval)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // If is_realtime is missing, the feed is treated as not realtime.
                            int isRealTime = 0;
                            try {
                                isRealTime = infoData.getInt("is_realtime");
                            }
                            catch (JSONException e) {}
                            if(boosted == 2) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity, Colors.dialog_theme[Colors.currentTheme]);

                                builder.setMessage(getString(R.string.text_this_feed_is_already_boosted));
                                builder.setPositiveButton(getResources().getString(R.string.button_OK),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                            else {
                                if (boosted == 0 && isRealTime != 0) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, Colors.dialog_theme[Colors.currentTheme]);

                                    builder.setTitle(activity.getString(R.string.text_this_feed_indicates));
                                    builder.setMessage(activity.getString(R.string.text_do_you_still_want_to_boost_it));
                                    builder.setPositiveButton(activity.getString(R.string.button_Yes),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    boostFeed();
                                                }
                                            });
                                    builder.setNegativeButton(activity.getString(R.string.button_No),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                } else {
                                    boostFeed();
                                }
                            }
                        }
                    });

                    tv1 = layout.findViewById(R.id.tv_last_crawled);
                    tv1.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    tv1.setText(getString(R.string.text_last_crawled));

                    tv = layout.findViewById(R.id.tv_last_crawled_value);
                    tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    if(!infoData.isNull("last_update")) {
                        Date date = new java.util.Date((long)(infoData.getInt("last_update")*1000D));
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        df.setTimeZone(TimeZone.getDefault());
                        tv.setText(df.format(date));
                    }
                    // The status line is filled only when a crawl time exists. last_status is read
                    // only in that case, and any status other than 1 or 2 shows the server's error
                    // message in red.
                    tv =  layout.findViewById(R.id.tv_last_crawled_subvalue);
                    if(!infoData.isNull("last_update")) {
                        int status = infoData.getInt("last_status");
                        switch (status) {
                            case 1: // success
                                tv.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                                tv.setText("(" + getString(R.string.text_success) + ")");
                                break;
                            case 2: // not modified
                                tv.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                                tv.setText("(" + getString(R.string.text_success) + " - " + getString(R.string.text_not_modified) + ")");
                                break;
                            default: // failed
                                tv.setTextColor(Colors.MAGIC_RED[Colors.currentTheme]);
                                tv.setText(infoData.getString("last_error_message"));
                                break;
                        }
                    }

                    tv1 = layout.findViewById(R.id.tv_feed_webside);
                    tv1.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    tv1.setText(getString(R.string.text_feed_website));

                    // The website line can be copied with a long press, and its button opens
                    // html_url in the in-app web view. If html_url is missing, the getString call
                    // throws and the tap does nothing.
                    final TextView tvURL = layout.findViewById(R.id.tv_feed_webside_value);
                    tvURL.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    if(!infoData.isNull("html_url")) {
                        tvURL.setText(infoData.getString("html_url"));
                    }
                    tvURL.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            addCopyToolTip(tvURL, getString(R.string.share_copy_link));
                            return false;
                        }
                    });
                    ((ImageView)layout.findViewById(R.id.but_feed_webside)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    ((ImageView)layout.findViewById(R.id.but_feed_webside)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                openWeb(infoData.getString("html_url"));
                            } catch (JSONException e) {
                            }
                        }
                    });

                    tv1 = layout.findViewById(R.id.tv_xml_address);
                    tv1.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    tv1.setText(getString(R.string.text_xml_address));

                    // The feed's XML address works like the website line: a long press copies it
                    // and the button opens rss_url in the web view.
                    final TextView tvRSS = layout.findViewById(R.id.tv_xml_address_value);
                    tvRSS.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    if(!infoData.isNull("rss_url")) {
                        tvRSS.setText(infoData.getString("rss_url"));
                    }
                    tvRSS.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            addCopyToolTip(tvRSS, getString(R.string.share_copy_link));
                            return false;
                        }
                    });
                    ((ImageView)layout.findViewById(R.id.but_xml_address)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    ((ImageView)layout.findViewById(R.id.but_xml_address)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                openWeb(infoData.getString("rss_url"));
                            } catch (JSONException e) {
                            }
                        }
                    });

                    duplicateArticles(layout.findViewById(R.id.duplicate));
                    LinearLayout ll = layout.findViewById(R.id.ll_folders_content);
                    ll.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

                    tv1 = layout.findViewById(R.id.tv_folders);
                    tv1.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    tv1.setText(getString(R.string.widget_cfg_tab_labels));

                    ((ImageView)layout.findViewById(R.id.but_folders)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    ((ImageView)layout.findViewById(R.id.but_folders)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DlgChooseFolders();
                        }
                    });

                    // Same folder listing as in the newsletter branch: /label/ categories are
                    // shown by their last path segment, or a single "uncategorized" entry when
                    // there are none.
                    int labelCount = 0;
                    for(InoCategory category: inoTagSubscription.inoCategories) {
                        if(category.id.contains("/label/")) {
                            labelCount++;
                            tv = new TextView(getApplicationContext());
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT);

                            tv.setLayoutParams(lp);
                            UIutils.setMargins(tv, 0, 0, UIutils.dp2px(8), 0);
                            tv.setGravity(Gravity.CENTER_VERTICAL);
                            tv.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                            tv.setTextSize(14);
                            tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                            tv.setText(category.id.substring(category.id.lastIndexOf('/') + 1));
                            ll.addView(tv);
                        }
                    }
                    if(labelCount == 0) {
                        tv = new TextView(getApplicationContext());
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                        tv.setLayoutParams(lp);
                        UIutils.setMargins(tv, 0, 0, UIutils.dp2px(8), 0);
                        tv.setGravity(Gravity.CENTER_VERTICAL);
                        tv.setTypeface(Typeface.create("sans-serif", Typeface.ITALIC));
                        tv.setTextSize(13);
                        tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                        tv.setText(getString(R.string.text_uncategorized));
                        ll.addView(tv);
                    }

                    layoutContainer.addView(layout);
                }
            }
            else {
                // Non-feed scopes are told apart by the server's type field, not by
                // inoTagSubscription.type. A missing type throws and nothing is shown; a type
                // other than folder, active_search or tag adds no layout.
                String type = infoData.getString("type");

                if(type.equals("folder")) {
                    // -----------------------------------
                    // folder
                    // -----------------------------------
                    layout = inflater.inflate(R.layout.info_folder, null);

                    layout.findViewById(R.id.ll_header_folder_content).setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                    img = layout.findViewById(R.id.img_folder);
                    img.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                    tv = layout.findViewById(R.id.tv_head_title);
                    tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    if(!infoData.isNull("title"))
                        tv.setText(infoData.getString("title"));

                    // Folder renames go through DlgRenameFolder, which refuses a name already used
                    // by a folder or tag.
                    img = layout.findViewById(R.id.img_edit_title);
                    img.setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DlgRenameFolder();
                        }
                    });

                    tv1 = layout.findViewById(R.id.tv_subscriptions);
                    tv1.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    tv1.setText(getString(R.string.item_subscriptions));

                    tv = layout.findViewById(R.id.tv_subscriptions_value);
                    tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    if(!infoData.isNull("num_subscriptions"))
                        tv.setText(""+infoData.getInt("num_subscriptions"));

                    layout.findViewById(R.id.content_folder_content).setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

                    tv1 = layout.findViewById(R.id.tv_keep_unread);
                    tv1.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    tv1.setText(getString(R.string.text_keep_unread));

                    ((ImageView)layout.findViewById(R.id.img_keep_unread)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    ((ImageView)layout.findViewById(R.id.img_keep_unread)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            UpgradeDialog   dialog = new UpgradeDialog();

                            if(InoReaderApp.dataManager.isProfessionalUser())
                                dialog.show(activity, "DurationProInfo");
                            else
                                dialog.show(activity, "DurationProUpgrade");
                        }
                    });

                    // Pro users keep the badge's space with INVISIBLE; others see it in orange.
                    tv = layout.findViewById(R.id.tv_pro_folder);
                    if(InoReaderApp.dataManager.isProfessionalUser()) {
                        tv.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        tv.setTextColor(Colors.MAGIC_ORANGE[Colors.currentTheme]);
                    }

                    // Declared final so that the seek bar listener can update the label. The label
                    // uses the singular form only for 1, so 7 reads "7 days" and 1 reads "1 day".
                    final TextView tvTmp = layout.findViewById(R.id.tv_keep_days);
                    tvTmp.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    tvTmp.setText(""+sliderValue+" "+((sliderValue > 1)? getString(R.string.text_days) : getString(R.string.text_day)));
                    final SeekBar sb = layout.findViewById(R.id.sb_keep_days);
                    // The bar runs from 0 to 29 and maps to 1 to 30 days. Progress 6 means 7 days,
                    // and sliderValue 30 sets progress 29.
                    sb.setMax(29);
                    sb.setProgress(sliderValue-1);
                    // The label follows every movement, but the request goes out once, when the
                    // finger lifts in onStopTrackingTouch.
                    sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            sliderValue = progress + 1;
                            tvTmp.setText(""+sliderValue+" "+((sliderValue > 1)? getString(R.string.text_days) : getString(R.string.text_day)));
                        }
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            sendKeepUnread();
                        }
                    });
                    // Non-pro users cannot drag the bar, so the listener never sends for them.
                    if(!InoReaderApp.dataManager.isProfessionalUser()) sb.setEnabled(false);
                    // In this branch the layout is added before the duplicate section is
                    // configured; since the views are already inflated, the order does not change
                    // the result.
                    layoutContainer.addView(layout);
                    duplicateArticles(layout.findViewById(R.id.duplicate));
                }
                else if(type.equals("active_search")) {
                    // -----------------------------------
                    // search
                    // -----------------------------------
                    layout = inflater.inflate(R.layout.info_search, null);

                    layout.findViewById(R.id.ll_header_search_content).setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                    img = layout.findViewById(R.id.img_search);
                    img.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                    tv = layout.findViewById(R.id.tv_head_title);
                    tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    if(!infoData.isNull("title"))
                        tv.setText(infoData.getString("title"));

                    img = layout.findViewById(R.id.img_edit_title);
                    img.setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    // Active searches are renamed through the same dialog as folders, which sets a
                    // search-specific title.
                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DlgRenameFolder();
                        }
                    });

                    layout.findViewById(R.id.content_search_content).setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

                    tv1 = layout.findViewById(R.id.tv_search_term);
                    tv1.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    tv1.setText(getString(R.string.text_search_term));

                    tv = layout.findViewById(R.id.tv_search_term_value);
                    tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    if(!infoData.isNull("search_term"))
                        tv.setText(infoData.getString("search_term"));

                    tv1 = layout.findViewById(R.id.tv_added_on);
                    tv1.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    tv1.setText(getString(R.string.text_added_on));

                    tv = layout.findViewById(R.id.tv_added_on_value);
                    tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    // search_added_on is in seconds and shown as year-month-day and time in the
                    // device time zone.
                    if(!infoData.isNull("search_added_on")) {
                        Date date = new java.util.Date((long)(infoData.getInt("search_added_on")*1000D));
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        df.setTimeZone(TimeZone.getDefault());
                        tv.setText(df.format(date));
                    }

                    tv1 = layout.findViewById(R.id.tv_searching_in);
                    tv1.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    tv1.setText(getString(R.string.text_searching_in));

                    tv = layout.findViewById(R.id.tv_searching_in_value);
                    tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    if(!infoData.isNull("search_in"))
                        tv.setText(infoData.getString("search_in"));

                    tv1 = layout.findViewById(R.id.tv_searching_in_subvalue);
                    tv1.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    // The search fields are shown as a secondary line under the "searching in"
                    // value.
                    if(!infoData.isNull("search_fields"))
                        tv1.setText(infoData.getString("search_fields"));

                    layoutContainer.addView(layout);
                    duplicateArticles(layout.findViewById(R.id.duplicate));
                }
                else if(type.equals("tag")) {
                    // -----------------------------------
                    // tag
                    // -----------------------------------
                    layout = inflater.inflate(R.layout.info_tag, null);

                    layout.findViewById(R.id.ll_header_tag_content).setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                    img = layout.findViewById(R.id.img_tag);
                    img.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                    tv = layout.findViewById(R.id.tv_head_title);
                    tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    if(!infoData.isNull("title"))
                        tv.setText(infoData.getString("title"));

                    img = layout.findViewById(R.id.img_edit_title);
                    img.setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    // Tags reuse the folder rename dialog. This branch has no duplicate-articles
                    // section.
                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DlgRenameFolder();
                        }
                    });
                    layoutContainer.addView(layout);
                }
            }
        }
        catch(JSONException e) {
            // A JSON error is only logged, so the screen keeps whatever this call managed to add,
            // which may be nothing.
            Log.e("INOREADER", "JSONException exception: " + e.toString());

        }
        catch(Exception e) {
            e.printStackTrace();
        }

    }

    void     duplicateArticles(View layout)
    {
        // Fills the shared duplicate-articles section inside a scope layout. It sets the wording
        // for the scope, ties the toggle to deduplicator_type, and shows the rule chooser and the
        // log link only when the state allows them. Toggle changes and rule choices both lead back
        // into showInfo, which calls this method again on a new layout.
        try {

            layout.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
            TextView tv1 = layout.findViewById(R.id.tv_duplicate_articles);
            tv1.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tv1.setText(getString(R.string.text_duplicate_articles)+":");

            ((ImageView) layout.findViewById(R.id.img_duplicate_articles)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            ((ImageView) layout.findViewById(R.id.img_duplicate_articles)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UpgradeDialog dialog = new UpgradeDialog();

                    if (InoReaderApp.dataManager.isProfessionalUser())
                        dialog.show(activity, "DupilcateArticlesProInfo");
                    else
                        dialog.show(activity, "DupilcateArticlesProUpgrade");
                }
            });
            TextView tv = layout.findViewById(R.id.tv_pro);
            if (InoReaderApp.dataManager.isProfessionalUser()) {
                tv.setVisibility(View.INVISIBLE);
            } else {
                tv.setTextColor(Colors.MAGIC_ORANGE[Colors.currentTheme]);
            }

            tv = layout.findViewById(R.id.tv_remove_duplicate);
            tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            tv.setText(getString(R.string.text_duplicate_articles));

            // The sentence is chosen by scope: all feeds, this feed, this folder or this active
            // search. For a tag the empty statement keeps the generic text set just above.
            if (inoTagSubscription.id.equals("state/com.google/root")) {
                tv.setText(getString(R.string.text_remove_duplicate_articles_across_all_feeds));
            } else {
                if (inoTagSubscription.id.startsWith("feed/")) {
                    tv.setText(getString(R.string.text_remove_duplicate_articles_from_this_feed));
                } else {
                    if (!infoData.isNull("type")) {
                        String type = infoData.getString("type");

                        if (type.equals("folder"))
                            tv.setText(getString(R.string.text_remove_duplicate_articles_from_this_folder));
                        else if (type.equals("tag"))
                            ;
                        else if (type.equals("active_search"))
                            tv.setText(getString(R.string.text_remove_duplicate_articles_from_this_active_search));
                        else tv.setText(getString(R.string.text_remove_duplicate_articles_from_this_feed));
                    }
                }
            }

            JellyToggleButton toggle = layout.findViewById(R.id.cb_remove_duplicate);

            toggle.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
            toggle.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
            toggle.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
            toggle.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);

            // Only pro users can use the toggle. It is checked whenever deduplicator_type is
            // non-empty, including the placeholder "0".
            if(InoReaderApp.dataManager.isProfessionalUser()) {
                toggle.setEnabled(true);

                if(!infoData.isNull("deduplicator_type") && infoData.getString("deduplicator_type").length() > 0) {
                    // setCheckedImmediately is used here, while the listener is not yet attached,
                    // so setting the initial state sends nothing.
                    toggle.setCheckedImmediately(true);
                }
                else {
                    toggle.setCheckedImmediately(false);
                }

                toggle.setOnStateChangeListener(new JellyToggleButton.OnStateChangeListener() {
                    @Override
                    public void onStateChange(float v, State state, JellyToggleButton jtb) {
                        // Only the end values 0 and 1 of the reported state value act;
                        // intermediate values are ignored, so a half-finished movement changes
                        // nothing.
                        if (v == 0.0f || v == 1.0f) {
                            try {
                                // Switching on stores the placeholder "0", so the rebuilt section
                                // shows "please select an option" and the chooser. No request goes
                                // out until a rule type is picked in the menu.
                                if (jtb.isChecked())
                                    infoData.put("deduplicator_type", "0");
                                else {
                                    // Switching off sends a remove request only when a real rule
                                    // type (longer than one character) existed. A placeholder "0"
                                    // is just cleared locally. In both cases the value becomes "",
                                    // and it is cleared before sendDeduplicator runs, so the
                                    // request carries "0".
                                    if (!infoData.isNull("deduplicator_type") && infoData.getString("deduplicator_type").length() > 1) {
                                        infoData.put("deduplicator_type", "");
                                        sendDeduplicator(SEND_TYPE_REMOVE);
                                    }
                                    else
                                        infoData.put("deduplicator_type", "");
                                }
                                // Rebuilds the content so that the chooser and log rows match the
                                // new toggle state.
                                showInfo();
                            } catch (JSONException e) {
                            }
                        }
                    }
                });
            }
            else {
                toggle.setEnabled(false);
            }

            // The yellow recommendation band is shown only for the all-articles stream and hidden
            // in every other scope.
            TextView tvInfo = layout.findViewById(R.id.tv_duplicate_info);
            if (inoTagSubscription.id.equals("state/com.google/root")) {
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(Colors.CONTENT_BAND_YELLOW_COLOR[Colors.currentTheme]);
                shape.setCornerRadius(UIutils.dp2px(2));
                tvInfo.setBackground(shape);
                tvInfo.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                tvInfo.setText(getString(R.string.text_we_recommend_using_this_functionality));
            } else {
                tvInfo.setVisibility(View.GONE);
            }

            // hasFilter becomes true only for the three known rule types. The placeholder "0"
            // leaves the prompt text and hides the log link.
            boolean hasFilter = false;
            if (toggle.isChecked()) {
                layout.findViewById(R.id.ll_duplicate_value).setVisibility(View.VISIBLE);
                ((ImageView) layout.findViewById(R.id.img_duplicate_value)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                ((TextView) layout.findViewById(R.id.tv_duplicate_value)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                String sTmp = getString(R.string.text_please_select_an_option);

                if (!infoData.isNull("deduplicator_type")) {
                    String deduplicatorType = infoData.getString("deduplicator_type");

                    if (deduplicatorType.equals("url")) {
                        hasFilter = true;
                        sTmp = getString(R.string.text_when_they_have_the_same_URL);
                    } else if (deduplicatorType.equals("title_exact")) {
                        hasFilter = true;
                        sTmp = getString(R.string.text_when_they_have_the_same_title);
                    } else if (deduplicatorType.equals("title_fuzzy")) {
                        hasFilter = true;
                        sTmp = getString(R.string.text_when_they_have_nearly_identical_titles);
                    }
                }
                ((TextView) layout.findViewById(R.id.tv_duplicate_value)).setText(sTmp);
                // Tapping the current rule opens the overlay menu to pick another one.
                layout.findViewById(R.id.ll_duplicate_value).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showMenu();
                    }
                });

                if (hasFilter) {
                    layout.findViewById(R.id.ll_view_log).setVisibility(View.VISIBLE);

                    layout.findViewById(R.id.line_view_log).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
                    ((TextView) layout.findViewById(R.id.tv_view_log)).setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                    ((TextView) layout.findViewById(R.id.tv_view_log)).setText(getString(R.string.text_view_log));
                    ((TextView) layout.findViewById(R.id.tv_view_log)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // The log opens only when the server supplied a rule id. The list
                                // fades in over the content right away, and getLogs fills it when
                                // the response arrives.
                                if (!infoData.isNull("deduplicator_rule_id")) {
                                    ruleId = infoData.getString("deduplicator_rule_id");

                                    listLog.setVisibility(View.VISIBLE);
                                    listLog.setAlpha(0.f);

                                    listLog.animate()
                                            .alpha(1f)
                                            .setDuration(250)
                                            .setListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    super.onAnimationEnd(animation);
                                                }
                                            });
                                    getLogs();
                                }
                            } catch (JSONException e) {
                            }
                        }
                    });
                }
                else {
                    layout.findViewById(R.id.ll_view_log).setVisibility(View.GONE);
                }

            } else {
                // With the toggle off, both the rule chooser and the log link are hidden.
                layout.findViewById(R.id.ll_duplicate_value).setVisibility(View.GONE);
                layout.findViewById(R.id.ll_view_log).setVisibility(View.GONE);
            }
        }
        catch (JSONException e) {}
    }

    void    addCopyToolTip(TextView v1, String toastText) {
        // Shows a "copy" tooltip above the given text view; it closes on any touch. Paddings are
        // in dp times the screen density, so 16 dp becomes 32 px at density 2. A tap on the
        // tooltip copies the view's current text to the clipboard and shows toastText in a green
        // toast for 3000 ms.
        new SimpleTooltip.Builder(activity)
                .anchorView(v1)
                .text(getString(R.string.text_copy))
                .gravity(Gravity.TOP)
                .backgroundColor(Colors.TOPTAB_BACKGROUND_COLOR[Colors.currentTheme])
                .arrowColor(Colors.TOPTAB_BACKGROUND_COLOR[Colors.currentTheme])
                .textColor(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme])
                .paddingLeft(16 * getResources().getDisplayMetrics().density)
                .paddingRight(16 * getResources().getDisplayMetrics().density)
                .paddingTop(6 * getResources().getDisplayMetrics().density)
                .paddingBottom(6 * getResources().getDisplayMetrics().density)
                .arrowWidth(UIutils.dp2px(12))
                .arrowHeight(UIutils.dp2px(6))
                .dismissOnOutsideTouch(true)
                .dismissOnInsideTouch(true)
                .onDismissListener(new SimpleTooltip.OnDismissListener() {
                    @Override
                    public void onDismiss(SimpleTooltip tooltip) {
                    }
                })
                .onClickListener(new SimpleTooltip.OnClickListener() {
                    @Override
                    public void onClick(SimpleTooltip tooltip) {
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText("simple text", v1.getText().toString()));
                        InoToast.show(activity, toastText, Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);

                    }
                })
                .build()
                .show();
    }

    void DlgRenameFeed() {
        // Asks for a new feed title, prefilled with the current one and fully selected. An empty
        // entry is ignored; any other entry goes to RenameFeed.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, Colors.dialog_theme[Colors.currentTheme]);

        builder.setTitle(getResources().getString(R.string.folder_rename_subscription));
        builder.setMessage(getResources().getString(R.string.folder_rename_subscription_question));
        final EditText input = new EditText(activity);
        input.setPadding(UIutils.dp2px(22), input.getPaddingTop(), UIutils.dp2px(22), input.getPaddingBottom());
        input.setSingleLine();
        input.setText(inoTagSubscription.title, TextView.BufferType.EDITABLE);
        input.setSelectAllOnFocus(true);
        input.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        builder.setView(input);

        builder.setPositiveButton(getResources().getString(R.string.button_OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String newName = input.getText().toString();

                        if(newName.length() > 0)
                            RenameFeed(newName);
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.button_Cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {}
                });
        builder.show();
    }

    /**
     * Renames a folder, tag or active search. The generic rename title is replaced by a
     * type-specific one when the type matches. A non-empty name is renamed only if no folder or
     * tag already uses it; otherwise an error dialog appears and nothing is sent.
     */
    void DlgRenameFolder()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, Colors.dialog_theme[Colors.currentTheme]);

        builder.setTitle(getResources().getString(R.string.main_rename));
        if(inoTagSubscription.type.equals("folder"))
            builder.setTitle(getResources().getString(R.string.folder_name));
        else if(inoTagSubscription.type.equals("active_search"))
            builder.setTitle(getResources().getString(R.string.text_search));
        else if(inoTagSubscription.type.equals("tag"))
            builder.setTitle(getResources().getString(R.string.tag_name));
        final EditText input = new EditText(activity);
        input.setPadding(UIutils.dp2px(22), input.getPaddingTop(), UIutils.dp2px(22), input.getPaddingBottom());
        input.setSingleLine();
        input.setText(inoTagSubscription.title, TextView.BufferType.EDITABLE);
        input.setSelectAllOnFocus(true);
        input.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        builder.setView(input);

        builder.setPositiveButton(getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newName = input.getText().toString();

                if(newName.length() > 0) {
                    if(!InoReaderApp.dataManager.folderExists(newName) && !InoReaderApp.dataManager.tagExists(newName))
                        RenameFolder(newName);
                    else {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(activity, Colors.dialog_theme[Colors.currentTheme]);
                        builder1.setTitle(getResources().getString(R.string.error_new_folder));
                        builder1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        builder1.show();
                    }
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.button_Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        builder.show();
        Log.i("ZZZ", "NOTIFY DATA SET CHANGED 8");
    }

    /**
     * Lets the user change which folders a feed belongs to. It lists every downloaded item whose
     * type contains "folder", sorted by name, and pre-checks the feed's current folders. Done
     * sends only the differences. The neutral button adds a new folder name to the list without
     * closing the dialog.
     */
    void    DlgChooseFolders()
    {
        List<String>    folders_label = new ArrayList<String>();
        // folders_selected records each row's checked state when the dialog opened, in the same
        // order as folders_label. It is filled before the sort, but every entry is false then, so
        // sorting only the labels cannot misalign the two lists.
        List<Boolean> folders_selected = new ArrayList<Boolean>();
        AlertDialog.Builder builder;

        InoReaderApp.trackEvent(InoReaderApp.context, InoReaderApp.dataManager.category_event_phone, InoReaderApp.dataManager.context_menu, "Choose new folder (Folder Fragment)", 1);
        builder = new AlertDialog.Builder(activity, Colors.dialog_theme[Colors.currentTheme]);
        builder.setTitle(getResources().getString(R.string.folder_change_folders));
        folders_label.clear();
        folders_selected.clear();
        for(int i = 0; i < InoReaderApp.dataManager.mDownloadedItems.size(); i++) {
            if(InoReaderApp.dataManager.mDownloadedItems.get(i).type.contains("folder")) {
                folders_label.add(InoReaderApp.dataManager.mDownloadedItems.get(i).title);
                folders_selected.add(false);
            }
        }
        Collections.sort(folders_label, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return s1.compareToIgnoreCase(s2);
            }
        });
        final ListView listFolders = new ListView(activity);

        // The stock multiple-choice row is used with its text recoloured for the current theme. A
        // row that is not a CheckedTextView keeps its default colour.
        final  ArrayAdapter adapter_folders = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, folders_label){

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view =super.getView(position, convertView, parent);

                try {
                    ((CheckedTextView)view).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                }
                catch (Exception ignored) {}
                return view;
            }
        };

        listFolders.setChoiceMode(listFolders.CHOICE_MODE_MULTIPLE);
        listFolders.setAdapter(adapter_folders);
        // A row is pre-checked when any category label equals its folder name, and its initial
        // state is set to true so that Done treats it as unchanged.
        for (int i=0; i <inoTagSubscription.inoCategories.size(); i++) {
            for(int i1=0; i1<listFolders.getCount(); i1++) {
                if(inoTagSubscription.inoCategories.get(i).label.equals(folders_label.get(i1))) {
                    listFolders.setItemChecked(i1, true);
                    folders_selected.set(i1, true);
                }
            }
        }

        builder.setView(listFolders);
        // The listener set here is a placeholder. The real handler is attached to the button after
        // show, so pressing New Folder does not close the dialog.
        builder.setNeutralButton(getResources().getString(R.string.button_NewFolder), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.button_Done), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                nameValuePairs.add(new NameValuePair("ac", "edit"));
                nameValuePairs.add(new NameValuePair("s", inoTagSubscription.url));
                // The local category list is updated with the same adds and removes that are sent.
                // Folders that stayed checked are kept.
                for(int i=0; i < listFolders.getCount(); i++) {
                    // Only rows whose state changed are sent. With A, B, C and only B checked at
                    // first, checking A and unchecking B sends a=user/-/label/A and
                    // r=user/-/label/B and sends nothing for C. The local category list gets the
                    // same add and remove.
                    if(listFolders.isItemChecked(i) != folders_selected.get(i)) {
                        if(listFolders.isItemChecked(i)) {
                            nameValuePairs.add(new NameValuePair("a", "user/-/label/" + folders_label.get(i)));
                            inoTagSubscription.inoCategories.add(new InoCategory("user/-/label/" + folders_label.get(i), folders_label.get(i)));
                        }
                        else {
                            nameValuePairs.add(new NameValuePair("r", "user/-/label/" + folders_label.get(i)));
                            for(int j = inoTagSubscription.inoCategories.size() - 1; j >= 0; j--) {
                                if(inoTagSubscription.inoCategories.get(j).label.equals(folders_label.get(i)))
                                    inoTagSubscription.inoCategories.remove(j);
                            }
                        }
                    }
                }
                MessageToServer.SendEditSubscriptionToServer(nameValuePairs, "");
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns the neutral button only after show has created the dialog, which is
        // why the listener is attached here.
        Button b = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(activity, Colors.dialog_theme[Colors.currentTheme]);
                boolean wantToCloseDialog = false;
                builder1.setTitle(getResources().getString(R.string.folder_name));
                // Use an EditText view to get user input.
                final EditText input_new = new EditText(activity);
                input_new.setSingleLine();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is toggled on for the name field; both the OK and Cancel buttons
                // hide it again.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                input_new.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                input_new.setText(getResources().getString(R.string.button_NewFolder));
                input_new.setSelectAllOnFocus(true);
                builder1.setView(input_new);
                builder1.setPositiveButton(getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input_new.getWindowToken(), 0);
                        String newFolder = input_new.getText().toString();

                        // A new name is accepted when it is non-empty and unused by any folder or
                        // tag. Clashing names get an error dialog.
                        if(newFolder.length() > 0) {
                            if(!InoReaderApp.dataManager.folderExists(newFolder) && !InoReaderApp.dataManager.tagExists(newFolder))
                            {
                                // The new row is appended with an initial state of false and then
                                // checked, so Done sees a change and sends an add for it. The list
                                // scrolls to the new last row.
                                folders_label.add(newFolder);
                                folders_selected.add(false);
                                adapter_folders.notifyDataSetChanged();
                                listFolders.setItemChecked(folders_label.size()-1, true);
                                listFolders.setSelection(folders_label.size()-1);
                            }
                            else{
                                AlertDialog.Builder builder1 = new AlertDialog.Builder(activity, Colors.dialog_theme[Colors.currentTheme]);
                                builder1.setTitle(getResources().getString(R.string.error_new_folder));
                                builder1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                builder1.show();
                            }
                        }
                    }
                });
                builder1.setNegativeButton(getResources().getString(R.string.button_Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input_new.getWindowToken(), 0);
                    }
                });
                builder1.show();

                if(wantToCloseDialog)
                    dialog.dismiss();
            }
        });

    }

    /**
     * Opens the address in the in-app WebViewActivity with the browser-style slide animation.
     */
    void openWeb(String address) {
        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
        intent.putExtra("link", address);
        startActivity(intent);
        this.overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
    }

    /**
     * Sends the new title on a worker thread with a progress indicator shown. Success needs HTTP
     * 200 and a body starting with "OK"; any exception leaves it false. The one-element array lets
     * the worker set the flag that the main-thread runnable reads.
     */
    void        RenameFeed(final String newName) {
        UIutils.showProgress(activity);

        final boolean[] responseOK = {false};
        new Thread(new Runnable() {
            @Override
            public void run() {
                int[]   statusCode;
                String  response;
                List<NameValuePair> nameValuePairs;

                try {
                    String  request;

                    request = InoReaderApp.server_address + "subscription/edit";
                    nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new NameValuePair("ac", "edit"));
                    nameValuePairs.add(new NameValuePair("s", inoTagSubscription.url));
                    nameValuePairs.add(new NameValuePair("t", newName));

                    statusCode = new int[1];
                    NetRequests     net = new NetRequests();
                    response = net.sendUrlRetStatus(InoReaderApp.dataManager.userKey, request, nameValuePairs, statusCode);
                    if(statusCode[0] == 200 && response != null && response.startsWith("OK"))
                        responseOK[0] = true;
                }
                catch(Exception e) {}

                // UI work is posted back to the main handler. On success a RELOAD_ITEMS broadcast
                // asks other screens to reload, the local title is updated and the info is fetched
                // again. Failure shows a red toast.
                InoReaderApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UIutils.hideProgress(activity);

                        if (responseOK[0]) {
                            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(InoReaderApp.context);
                            localBroadcastManager.sendBroadcast(new Intent("com.obroto.inoreader.RELOAD_ITEMS"));

                            inoTagSubscription.title = newName;
                            getInfo();
                        } else {
                            InoToast.show(null, "Rename failed", Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                        }
                    }
                });
            }}).start();
    }

    /**
     * Renames a label on a worker thread. The s and dest parameters both use the user/-/label/
     * prefix with the old and new names. The same HTTP 200 plus "OK" body rule decides success.
     */
    void        RenameFolder(final String newName) {
        UIutils.showProgress(activity);

        final boolean[] renameOK = {false};
        new Thread(new Runnable() {
            @Override
            public void run() {
                int[]   statusCode;
                String  response;
                List<NameValuePair> nameValuePairs;

                try {
                    String  request;

                    request = InoReaderApp.server_address + "rename-tag?ino=reader";
                    nameValuePairs = new ArrayList<NameValuePair>();

                    nameValuePairs.add(new NameValuePair("s", "user/-/label/"+inoTagSubscription.title));
                    nameValuePairs.add(new NameValuePair("dest", "user/-/label/"+newName));
                    MessageToServer.SendRenameFolderToServer(nameValuePairs, "");

                    statusCode = new int[1];
                    NetRequests     net = new NetRequests();
                    response = net.sendUrlRetStatus(InoReaderApp.dataManager.userKey, request, nameValuePairs, statusCode);
                    if(statusCode[0] == 200 && response != null && response.startsWith("OK"))
                        renameOK[0] = true;
                }
                catch(Exception e) {}

                InoReaderApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UIutils.hideProgress(activity);

                        if (renameOK[0]) {
                            inoTagSubscription.title = newName;
                            // On success the id is rebuilt from the user id and the new name, so
                            // the next getInfo asks the server about the renamed label rather than
                            // the old one.
                            inoTagSubscription.id = "user/" + InoReaderApp.dataManager.userInfo.userId + "/label/" + inoTagSubscription.title;

                            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(InoReaderApp.context);
                            localBroadcastManager.sendBroadcast(new Intent("com.obroto.inoreader.RELOAD_ITEMS"));

                            getInfo();
                        } else {
                            InoToast.show(null, "Rename failed", Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                        }
                    }
                });
            }}).start();
    }

    // ------------------------------------------
    // requests and send handlers
    // ------------------------------------------
    void     getInfo()
    {
        // Fetches the scope's details on a worker thread while a progress indicator shows. The
        // result is held in a one-element array so the posted runnable can read it on the main
        // thread. Parsing and showInfo happen there.
        final JSONObject[] jsonObj = new JSONObject[1];
        UIutils.showProgress(activity);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String  request;

                    // The default request is subscription/info with the encoded id. The root
                    // stream instead asks tag/info about the reading list, and label ids with a
                    // non-empty type also use tag/info.
                    request = InoReaderApp.server_address+"subscription/info?s="+InoReaderApp.dataManager.urlEncode(inoTagSubscription.id);
                    if(inoTagSubscription.id.equals("state/com.google/root")) {
                        request = InoReaderApp.server_address + "tag/info?s=user/-/state/com.google/reading-list";
                    }
                    else {
                        if (inoTagSubscription.id.contains("/label/") && !MiscUtils.isNullOrEmpty(inoTagSubscription.type))
                            request = InoReaderApp.server_address + "tag/info?s=" + InoReaderApp.dataManager.urlEncode(inoTagSubscription.id);
                    }

                    NetRequests     net = new NetRequests();
                    // If the request throws, jsonObj stays null and the main-thread handler
                    // reports a server error.
                    jsonObj[0] = net.getJSONFromUrl(request);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }

                InoReaderApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String  error = null;

                        UIutils.hideProgress(activity);

                        if (jsonObj[0] != null) {
                            try {
                                Log.i(TAG_LOG, "data: "+jsonObj[0].toString());
                                // Feeds read their details from the "feed" object and everything
                                // else from "tag". Only tag scopes reset sliderValue, falling back
                                // to 30 days when keep_unread_days is absent.
                                if(inoTagSubscription.id.startsWith("feed/"))
                                    infoData = jsonObj[0].getJSONObject("feed");
                                else {
                                    infoData = jsonObj[0].getJSONObject("tag");
                                    if(!infoData.isNull("keep_unread_days"))
                                        sliderValue = infoData.getInt("keep_unread_days");
                                    else
                                        sliderValue = 30;
                                }
                                // A missing rule type is normalised to "", so later length checks
                                // treat it as no filter instead of throwing.
                                if(infoData.isNull("deduplicator_type"))
                                    infoData.put("deduplicator_type", "");
                            }
                            catch (JSONException e) {}
                            // showInfo runs even when parsing failed partway; it then works from
                            // whatever infoData holds.
                            showInfo();
                        } else {
                            error = "Server error";
                        }
                        if (error != null) {
                            InoToast.show(null, error, Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                        }
                    }
                });
            }}).start();
    }

    /**
     * Non-pro users get the boost upgrade dialog and no request. For pro users the boost state is
     * flipped: a non-zero is_boosted sends boost=0, and 0 sends boost=1. If is_boosted cannot be
     * read, the array keeps 0 and the request sends boost=0.
     */
    void    boostFeed()
    {
        if(!InoReaderApp.dataManager.isProfessionalUser()) {
            UpgradeDialog dlg = new UpgradeDialog();
            dlg.show(activity,"BoostProUpgrade");
            return;
        }

        final String[] errmsg = new String[1];
        final int[] boosted = new int[1];
        try {
            boosted[0] = (infoData.getInt("is_boosted") != 0)? 0 : 1;
        }
        catch (JSONException e) {}

        UIutils.showProgress(activity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String request = InoReaderApp.server_address + "subscription/boost?s=" + InoReaderApp.dataManager.urlEncode(inoTagSubscription.id) + "&boost=" + boosted[0];

                    int[] statusCode = new int[1];
                    NetRequests net = new NetRequests();
                    String response = net.sendUrlRetStatus(InoReaderApp.dataManager.userKey, request, null, statusCode);
                    // Any non-200 status, null body or body not starting with "OK" is a failure. A
                    // 403 with a body keeps that body as the reason; otherwise the message records
                    // the status code. An exception leaves the message null, which the handler
                    // treats as success.
                    if(statusCode[0] != 200 || response==null || !response.startsWith("OK")) {
                        // a 403 carries the reason code in the response body
                        if(statusCode[0] == 403 && !MiscUtils.isNullOrEmpty(response))
                            errmsg[0] = response;
                        else
                            errmsg[0] = "HTTP error: " + statusCode[0];
                    }
                }
                catch (Exception e) {}

                InoReaderApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UIutils.hideProgress(activity);
                        if (!MiscUtils.isNullOrEmpty(errmsg[0])) {
                        // A reason starting with boostingDisabled shows an explanation dialog,
                        // overLimit shows the boost upgrade dialog, and anything else shows a red
                        // toast and skips the reload.
                        if(errmsg[0].startsWith("boostingDisabled")) {
                            String errmsg = getString(R.string.text_boosting_is_disabled)+" "+getString(R.string.text_the_most_common_reason);
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity, Colors.dialog_theme[Colors.currentTheme]);

                            builder.setMessage(errmsg);
                            builder.setPositiveButton(getResources().getString(R.string.button_OK),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                        else if(errmsg[0].startsWith("overLimit")) {
                            UpgradeDialog dlg = new UpgradeDialog();
                            dlg.show(activity, "BoostOverUpgrade");
                        }
                            else {
                                InoToast.show(null, null, Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                                return;
                            }
                        } else {
                            // On success the info is fetched again, and the toast formats the feed
                            // title into the boosted or removed message according to the value
                            // that was sent.
                            getInfo();

                            InoToast.show(null, String.format((boosted[0] != 0)? getString(R.string.text_boosted_update_interval) : getString(R.string.text_removed_update_interval), inoTagSubscription.title), Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);
                        }
                    }
                });
            }}).start();
    }

    /**
     * Saves the slider's day count for the folder. Non-pro users get the upgrade dialog instead of
     * a request. A 401 maps to UserNotPro, and any other failure records the status code.
     */
    void     sendKeepUnread()
    {
        if(!InoReaderApp.dataManager.isProfessionalUser()) {
            UpgradeDialog dlg = new UpgradeDialog();
            dlg.show(activity,"DurationProInfo");
            return;
        }

        final String[] errmsg = new String[1];
        UIutils.showProgress(activity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String request = InoReaderApp.server_address + "tag/save_keep_unread_days?s=" + InoReaderApp.dataManager.urlEncode(inoTagSubscription.id) + "&days=" + sliderValue;

                    int[] statusCode = new int[1];
                    NetRequests net = new NetRequests();
                    String response = net.sendUrlRetStatus(InoReaderApp.dataManager.userKey, request, null, statusCode);
                    if(statusCode[0] != 200 || response==null || !response.startsWith("OK"))
                        if(statusCode[0] == 401)
                            errmsg[0] = "UserNotPro";
                        else
                            errmsg[0] = "HTTP error: " + statusCode[0];
                }
                catch (Exception e) {}

                InoReaderApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UIutils.hideProgress(activity);

                        if (!MiscUtils.isNullOrEmpty(errmsg[0])) {
                            if(errmsg[0].startsWith("UserNotPro")) {
                                UpgradeDialog dlg = new UpgradeDialog();
                                dlg.show(activity, "DurationProInfo");
                            }
                            else {
                                InoToast.show(null, null, Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                            }

                            // On failure the slider value is restored from the last server data,
                            // or 30, and the content is rebuilt, so the bar snaps back to the
                            // saved value.
                            if (infoData != null) {
                                try {
                                    if (!infoData.isNull("keep_unread_days"))
                                        sliderValue = infoData.getInt("keep_unread_days");
                                    else
                                        sliderValue = 30;
                                    showInfo();
                                } catch (JSONException e) {
                                }
                            }

                        } else {
                            // On success a green toast confirms the save, and the info is fetched
                            // again.
                            InoToast.show(null, getString(R.string.text_saved)+". "+getString(R.string.text_changes_will_take), Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);
                            getInfo();
                        }
                    }
                });
            }}).start();
    }

    /**
     * Sends the rule type in infoData as the scope's duplicate filter. Non-pro users get the
     * upgrade dialog instead. A 200 response is parsed as JSON and must have status "Success";
     * otherwise error_msg or a generic message is kept. A 401 and other statuses each get their
     * own message, and exceptions keep their text.
     */
    void     sendDeduplicator(int type)
    {
        if(!InoReaderApp.dataManager.isProfessionalUser()) {
            UpgradeDialog dlg = new UpgradeDialog();
            dlg.show(activity, "DupilcateArticlesProUpgrade");
            return;
        }

        final int[] httpStatus = new int[1];
        // The type defaults to "0" and is replaced only by a real type longer than one character.
        // A remove request therefore sends "0", because the toggle clears the type before calling
        // here.
        final String[] deduplicator_type = new String[]{"0"};
        try {
            if(!infoData.isNull("deduplicator_type")  &&  infoData.getString("deduplicator_type").length() > 1)
                deduplicator_type[0] = infoData.getString("deduplicator_type");
        }
        catch (JSONException e) {}

        final String[] errmsg = new String[1];
        UIutils.showProgress(activity);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String request = InoReaderApp.server_address + "deduplicator/set?s=" + InoReaderApp.dataManager.urlEncode(inoTagSubscription.id) + "&deduplication_type=" + deduplicator_type[0];

                    NetRequests net = new NetRequests();
                    String response = net.sendUrlRetStatus(InoReaderApp.dataManager.userKey, request, null, httpStatus);
                    int status = httpStatus[0];
                    if(status==200 && response != null) {
                        JSONObject   jsonObj = new JSONObject(response);
                        if(!jsonObj.isNull("status") && jsonObj.getString("status").equals("Success")) {

                        }
                        else {
                            if(!jsonObj.isNull("error_msg"))
                                errmsg[0] = jsonObj.getString("error_msg");
                            else
                                errmsg[0] = "Unknown server error";
                        }
                    }
                    else if(status == 401){
                        errmsg[0] = "User is not pro";
                    }
                    else
                        errmsg[0] = "HTTP error: " + httpStatus[0];
                }
                catch (Exception e) {
                    errmsg[0] = e.toString();
                }

                InoReaderApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UIutils.hideProgress(activity);

                        // HTTP 429 is checked before the error message: the info is fetched again
                        // so the toggle returns to the server's state, and the filter upgrade
                        // dialog opens.
                        if(httpStatus[0] == 429) {
                            getInfo();
                            UpgradeDialog dlg = new UpgradeDialog();
                            dlg.show(activity, "DuplicateFilterOverUpgrade");
                        }
                        else {
                            // Any other error shows a red toast and stops, with no reload.
                            if (!MiscUtils.isNullOrEmpty(errmsg[0])) {
                                InoToast.show(null, null, Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                                return;
                            }

                            // The success toast text depends on the send type; an unknown type
                            // gives an empty message.
                            InoToast.show(null,
                                    (type == SEND_TYPE_CREATE) ? getString(R.string.text_deduplication_filter_created) :
                                            (type == SEND_TYPE_UPDATE) ? getString(R.string.text_deduplication_filter_updated) :
                                                    (type == SEND_TYPE_REMOVE) ? getString(R.string.text_deduplication_filter_removed) : "",
                                    Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);

                            getInfo();

                            // Article lists are reloaded only if the screen currently shown in the
                            // data manager is affected: this scope, the all-articles stream, or a
                            // label that this scope belongs to.
                            if (InoReaderApp.dataManager.item_id.equals(inoTagSubscription.id))
                                LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent("com.obroto.inoreader.RELOAD_ARTICLES"));
                            else if (InoReaderApp.dataManager.item_id.equals("state/com.google/root"))
                                LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent("com.obroto.inoreader.RELOAD_ARTICLES"));
                            else if ((inoTagSubscription != null) && InoReaderApp.dataManager.item_id.contains("/label/")) {
                                for (InoCategory category : inoTagSubscription.inoCategories) {
                                    if (category.id.contains("/label/") && category.id.equals(InoReaderApp.dataManager.item_id)) {
                                        LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent("com.obroto.inoreader.RELOAD_ARTICLES"));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                });
            }}).start();
    }

    /**
     * Loads the duplicate rule's log for ruleId on a worker thread. Each server item becomes an
     * InoRuleLog, with fields set only when present. The collected items are then copied into
     * ruleLogs on the main thread, so the adapter's list is never changed from the worker.
     */
    void        getLogs() {
        final Vector<InoRuleLog>    items = new Vector<>();

        UIutils.showProgress(activity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String request = InoReaderApp.server_address + "rules/log?ruleId=" + ruleId;

                    NetRequests     net = new NetRequests();
                    // The log is fetched with a POST without a body. A null response or a missing
                    // items array leaves the list empty, and any exception stops the parse,
                    // keeping the items read so far.
                    JSONObject jsonObj = net.postJSONToUrl(request, null);
                    if(jsonObj != null) {
                        if(!jsonObj.isNull("items")) {
                            JSONArray   jsonArray = jsonObj.getJSONArray("items");
                            for(int i=0; i<jsonArray.length(); i++) {
                                JSONObject   tmpItem = jsonArray.getJSONObject(i);
                                InoRuleLog   ruleLog = new InoRuleLog();

                                if(!tmpItem.isNull("date"))
                                    ruleLog.date = tmpItem.getInt("date");
                                if(!tmpItem.isNull("title"))
                                    ruleLog.title = Html.fromHtml(tmpItem.getString("title")).toString();
                                if(!tmpItem.isNull("matched_percent"))
                                    ruleLog.matchedPercent = tmpItem.getDouble("matched_percent");
                                if(!tmpItem.isNull("article_id"))
                                    ruleLog.article_id = tmpItem.getLong("article_id");
                                if(!tmpItem.isNull("parent_id"))
                                    ruleLog.parent_id = tmpItem.getLong("parent_id");
                                // Cover images are requested 88 dp wide in pixels. For a logged-in
                                // user with user info, proxy method 1 builds a fetch URL with the
                                // width as its w parameter and method 2 uses encodeImageUrl.
                                // Method 3, any other method and a logged-out state all use
                                // encodeImageUrlCamo.
                                if(!tmpItem.isNull("cover_image")) {
                                    String coverImage = tmpItem.getString("cover_image");
                                    int width = UIutils.dp2px(88);

                                    if(InoReaderApp.dataManager.isLogged() && (InoReaderApp.dataManager.userInfo != null) && (InoReaderApp.dataManager.userInfo.imageProxyMethod == 1))
                                        ruleLog.cover_image = "https://www.inoreader.com/imgvault/fetch/"+coverImage+"?w=" + width;
                                    else if(InoReaderApp.dataManager.isLogged() && (InoReaderApp.dataManager.userInfo != null) && (InoReaderApp.dataManager.userInfo.imageProxyMethod == 2))
                                        ruleLog.cover_image = DataManager.encodeImageUrl(coverImage, width);
                                    else if(InoReaderApp.dataManager.isLogged() && (InoReaderApp.dataManager.userInfo != null) && (InoReaderApp.dataManager.userInfo.imageProxyMethod == 3))
                                        ruleLog.cover_image = DataManager.encodeImageUrlCamo(coverImage, width);
                                    else
                                        ruleLog.cover_image = DataManager.encodeImageUrlCamo(coverImage, width);
                                }
                                if(!tmpItem.isNull("feed_title"))
                                    ruleLog.feed_title = tmpItem.getString("feed_title");
                                items.add(ruleLog);
                            }
                        }
                    }
                }
                catch (Exception e) {}

                InoReaderApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UIutils.hideProgress(activity);

                        // The shared Vector is emptied and refilled rather than replaced, because
                        // the adapter holds a reference to it.
                        ruleLogs.clear();
                        ruleLogs.addAll(items);
                        adapterLog.notifyDataSetChanged();

                        ActionBar actionBar = getSupportActionBar();
                        // While the log is open, the toolbar shows the number of entries, for
                        // example the filtered-duplicates text followed by ": 12". Closing the log
                        // with Back restores the scope title.
                        Spannable text = new SpannableString(getString(R.string.text_filtered_duplicates)+": "+items.size());
                        text.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        actionBar.setTitle(text);
                    }
                });
            }}).start();
    }

    @Override
    public void onThemeChanged() {

    }
}
