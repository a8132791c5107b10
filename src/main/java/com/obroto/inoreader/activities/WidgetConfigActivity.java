/*
 * Lets the user choose what an app widget shows: a single all-articles entry on the first tab, one
 * label on the second, or one feed on the third. onCreate reads the widget id from the intent and
 * the provider's short class name from AppWidgetManager, then builds the tabs and starts
 * GetItemsFromDbTask. That task loads and sorts the stored subscriptions into the static
 * inoDbItems list. Both a tab change and the end of the load refill the adapter-backed items
 * vector from that list with the same id filters. Tapping a row runs ConfigureWidgetTask, which
 * saves the choice for the widget id, refreshes the matching widget type, returns RESULT_OK and
 * finishes. onDestroy then removes any widget id of that provider that still has no saved
 * preference.
 */
package com.obroto.inoreader.activities;

import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.InoReaderArticlesWidget;
import com.obroto.inoreader.InoReaderListWidget;
import com.obroto.inoreader.InoReaderWidget;
import com.obroto.inoreader.R;
import com.obroto.inoreader.adapters.ListAdapterWidget;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoContextWrapper;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * The configuration screen for the app widgets.
 */
public class WidgetConfigActivity extends TabActivity
{
    /**
     * Set to the activity itself in onCreate, and used by both tasks and by onDestroy for widget
     * and preference calls.
     */
    private Context context;
    /**
     * Widget being configured; stays INVALID_APPWIDGET_ID unless the launching intent carries
     * EXTRA_APPWIDGET_ID, and is sent back to the host in the result intent.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Short class name of the widget's provider, compared with three literal names to pick the
     * refresh path and the analytics label; while it is empty none of those branches match.
     */
    String  mProviderClass = "";
    /**
     * Taken from the "RECONFIG" extra; it only changes the wording of the analytics event sent
     * after a successful save.
     */
    boolean mReconfig = false;

    TabHost tabHost;
    ListAdapterWidget adapter;
    ProgressBar pb;

    /**
     * Rows shown by the list; the adapter holds this same vector, so the list's click positions
     * index straight into it.
     */
    Vector<InoTagSubscription> items = new Vector();
    /**
     * Static, so the full sorted item list outlives this activity instance; the tabs filter it
     * rather than querying the database again.
     */
    static ArrayList<InoTagSubscription> inoDbItems = new ArrayList<>();

    /**
     * Reference to the running load, cleared in onPostExecute so that onDestroy cancels only a
     * load that is still in flight.
     */
    GetItemsFromDbTask gifdb = null;

    /**
     * TabHost.setup needs this manager to start the intent-based tab content; creating it in the
     * constructor makes it exist before onCreate.
     */
    LocalActivityManager mlam;
    private String[] tabs;
    private String[] tabIds;

    ListView listView;

    public WidgetConfigActivity()
    {
        super();
        mlam = new LocalActivityManager(this, false);
    }

    /**
     * Wraps the base context with the configured language when one is set, so resources resolve in
     * that language from the first lookup; with no language set the system context is used
     * unchanged.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // This fires before onCreate(), which is very early
        Context newContext = InoReaderApp.settings.GetLanguage().length() > 0 ?
                InoContextWrapper.wrap(newBase, InoReaderApp.settings.GetLanguage()) : newBase;
        super.attachBaseContext(newContext);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Forces the app locale on the resources again before any layout is inflated, so the tab
        // titles and the all-articles title are read in that locale.
        Configuration configuration = new Configuration(getResources().getConfiguration());
        configuration.locale = InoReaderApp.settings.getLocale();
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());

        Log.i("INOREADER", "Activity onCreate");
        super.onCreate(savedInstanceState);
        // When the activity is restored from saved state, the app restarts its activity stack and
        // onCreate returns without building any of the screen below.
        if(savedInstanceState != null)
        {
            // recreated from saved state: restart the activity stack instead
            try
            {
                InoReaderApp.restartActivityStack(WidgetConfigActivity.this);
            }
            catch(Exception ex)
            {

            }
            return;
        }

        // Set before anything else, so leaving the screen without tapping a row reports a cancel
        // to the widget host; only ConfigureWidgetTask replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.activity_widget_config);

        context = WidgetConfigActivity.this;

        Window w = getWindow();

        // On releases before VANILLA_ICE_CREAM the bars are coloured directly from the theme
        // tables and the navigation bar is black.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(Colors.STATUSBAR_COLOR[Colors.currentTheme]);

            // Clears the light-status-bar bit first and then ORs in the theme's
            // STATUSBAR_TEXT_COLOR entry, so the current theme alone decides that bit.
            int flags = getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags | Colors.STATUSBAR_TEXT_COLOR[Colors.currentTheme]);
            w.setNavigationBarColor(Color.BLACK);
        }
        else
        {
            getWindow().setStatusBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
            getWindow().setNavigationBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);

            // On newer releases the content is laid out edge to edge behind both bars; light bar
            // icons are requested only for theme 0.
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if (Colors.currentTheme == 0)
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);

            // correct for window insets
            View content = findViewById(android.R.id.content);
            // Pads the content by the system insets so views are not drawn under the bars; top and
            // bottom padding drop to 0 while the decor has SYSTEM_UI_FLAG_FULLSCREEN set.
            content.setOnApplyWindowInsetsListener((view, insets) -> {

                view.setPadding(
                        insets.getSystemWindowInsetLeft(),

                        (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 ? 0 : insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),

                        (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 ? 0 : insets.getSystemWindowInsetBottom()
                );
                // The insets are returned unchanged, so child views still receive them after the
                // padding is applied.
                return insets;
            });
        }
        // The decor background shows through any padded strip around the content, so it gets the
        // top bar colour.
        w.getDecorView().setBackgroundColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);

        pb = findViewById(R.id.pb_widget_loading);

        tabHost = findViewById(android.R.id.tabhost);
        // Tab tags must equal their index as text ("0" at index 0, and so on), because the tab
        // listener compares the selected tag with String.valueOf(i) and the filters test these
        // literals.
        tabIds = new String[]{"0", "1", "2"};
        tabs = new String[] {
                getResources().getString(R.string.widget_cfg_tab_account).toUpperCase(),
                getResources().getString(R.string.widget_cfg_tab_labels).toUpperCase(),
                getResources().getString(R.string.widget_cfg_tab_feeds).toUpperCase()
        };

        Colors.setColorSelector(tabHost, Colors.TOPBAR_COLOR[Colors.currentTheme], Colors.TOPTAB_BACKGROUND_COLOR[Colors.currentTheme]);

        ArrayList<TabHost.TabSpec> ts = new ArrayList<>();
        for(String s : tabIds)
            ts.add(tabHost.newTabSpec(s));
        // setup tabs
        try
        {
            // The manager is moved to the created state before TabHost.setup uses it, so each tab
            // can launch its placeholder activity. The list below the tabs is shared by all of
            // them.
            mlam.dispatchCreate(null);
            tabHost.setup(mlam);

            // add tabs
            for (int i = 0; i < tabs.length; i++)
            {
                ts.get(i).setIndicator(tabs[i]);
                // Every tab gets the same TabNullActivity as content; the real rows live in the
                // single list below the tabs.
                ts.get(i).setContent(new Intent().setClass(this, TabNullActivity.class));
                tabHost.addTab(ts.get(i));
            }

            // style tabs
            for (int i=0; i<tabHost.getTabWidget().getChildCount(); i++)
            {
                View tabView;
                tabView = tabHost.getTabWidget().getChildTabViewAt(i);
                Colors.setColorSelector(tabView, Colors.TOPBAR_COLOR[Colors.currentTheme], Colors.TOPTAB_BACKGROUND_COLOR[Colors.currentTheme]);
                TextView tm = (TextView)tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                if(InoReaderApp.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT)
                {
                    tabView.setPadding(0, 0, 0, 0);
                    tm.setSingleLine();
                }
                tm.setTextSize((InoReaderApp.isTablet ? 14 : 12));
                if (i == 0)
                    tm.setTextColor(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]);
                else
                    tm.setTextColor((Colors.withAlpha(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], 0.5f)));
            }
        }
        catch(Exception ex)
        {
            // A failure while building or styling the tabs is only logged, so the list and the
            // background load are still set up.
            Log.e("INOREADER", "WIDGET SETTINS Exception: " + ex.toString());
        }

        listView = (ListView)findViewById(R.id.listViewWidget);

        adapter = new ListAdapterWidget(WidgetConfigActivity.this, items);
        listView.setAdapter(adapter);

        // The task constructor shows the progress bar, and its onPostExecute hides it again.
        gifdb = new GetItemsFromDbTask(""); // Return all items
        gifdb.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, "");

        // Until the load finishes, the first tab, which is current at start, already shows the
        // all-articles row.
        items.clear();
        InoTagSubscription its = new InoTagSubscription();
        its.id = "state/com.google/reading-list";
        its.sortid = "state/com.google/reading-list";
        its.title = getResources().getString(R.string.item_all_articles);

        items.add(its);
        adapter.notifyDataSetChanged();

        setColors();

        // Rebuilds items for the selected tab. Tab "0" gets the synthetic all-articles row, tab
        // "1" gets ids containing "/label/", and tab "2" gets ids starting with "feed/". Before
        // the load completes, inoDbItems holds whatever an earlier load left there, and may be
        // empty.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String tabId)
            {
                Log.i("INOREADER", "Tab changed: " + tabId);
                items.clear();
                if(tabId.equals("0"))
                {
                    // all articles
                    InoTagSubscription its = new InoTagSubscription();
                    its.id = "state/com.google/reading-list";
                    its.sortid = "state/com.google/reading-list";
                    its.title = getResources().getString(R.string.item_all_articles);

                    items.add(its);
                    adapter.notifyDataSetChanged();
                }
                else if(tabId.equals("1"))
                {
                    // labels
                    for(int i = 0; i < inoDbItems.size(); i++)
                    {
                        if(inoDbItems.get(i).id.contains("/label/"))
                        {
                            InoTagSubscription s = inoDbItems.get(i);
                            items.add(s);
                        }
                    }
                }
                else if(tabId.equals("2"))
                {
                    // feeds
                    for(int i = 0; i < inoDbItems.size(); i++)
                    {
                        if(inoDbItems.get(i).id.startsWith("feed/"))
                        {
                            InoTagSubscription s = inoDbItems.get(i);
                            items.add(s);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                // style tabs
                try
                {
                    // Recolours the titles so that only the tab whose index string equals tabId is
                    // at full colour.
                    for (int i=0; i<tabHost.getTabWidget().getChildCount(); i++)
                    {
                        tabHost.getTabWidget().getChildTabViewAt(i);
                        TextView tm = (TextView)tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                        if (tabId.equals(String.valueOf(i)))
                        {
                            tm.setTextColor(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]);
                        }
                        else
                        {
                            tm.setTextColor((Colors.withAlpha(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], 0.5f)));
                        }
                    }
                }
                catch(Exception ex)
                {
                    Log.e("INOREADER", "setOnTabChangedListener Exception: " + ex.toString());
                }

                // Also redraws the tab backgrounds, so the underline follows the new selection.
                styleTabs();
            }
        });
        // Posted so the styling runs after the tab views have been laid out and the current tab is
        // known.
        tabHost.post(new Runnable() {
            @Override
            public void run() {
                styleTabs();
            }
        });

        listView.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> p, View v, int position, long L)
            {
                // The position indexes items directly, since the adapter shows that same vector.
                Log.i("INOREADER", "Item clicked: " + items.get(position).id + " : " + items.get(position).title);

                widgetConfigure(position);
            }
        });

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // A missing "RECONFIG" extra means the widget is being created for the first time.
            mReconfig = extras.getBoolean("RECONFIG", false);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            finish();
        }

        // Find out who we are
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        if(mProviderClass != null)
        {
            if(awm.getAppWidgetInfo(mAppWidgetId) != null && awm.getAppWidgetInfo(mAppWidgetId).provider != null)
            {
                mProviderClass = awm.getAppWidgetInfo(mAppWidgetId).provider.getShortClassName();
                Log.i("INOREADER", "=== WIDGET PROVIDER CLASS: " + mProviderClass);
            }
            else
                finish();
        }
    }

    /**
     * Reports a screen view when analytics is enabled, then recolours the tab titles by the
     * current tab, since the selection may differ from the initial styling.
     */
    @Override public void onResume()
    {
        super.onResume();

        if(InoReaderApp.settings.GetEnableGoogleAnalytics())
        {
            // Get tracker.
            ((InoReaderApp) getApplication()).trackView(WidgetConfigActivity.this, "Widget Config Screen");
        }

        // style tabs
        try
        {
            for (int i=0; i<tabHost.getTabWidget().getChildCount(); i++)
            {
                tabHost.getTabWidget().getChildTabViewAt(i);
                TextView tm = (TextView)tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                if (i == tabHost.getCurrentTab())
                {
                    tm.setTextColor(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]);
                }
                else
                {
                    tm.setTextColor((Colors.withAlpha(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], 0.5f)));
                }
            }
        }
        catch(Exception ex)
        {
            Log.e("INOREADER", "setOnTabChangedListener Exception: " + ex.toString());
        }
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // The HOME key opens the home screen in a new task and consumes the event; every other key
        // gets default handling.
        switch(keycode) {
            case KeyEvent.KEYCODE_HOME:
                Intent setIntent = new Intent(Intent.ACTION_MAIN);
                setIntent.addCategory(Intent.CATEGORY_HOME);
                setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(setIntent);
                return true;
        }
        return super.onKeyDown(keycode, e);
    }

    @Override
    protected void onDestroy()
    {
        // cancel(true) also interrupts the load's worker, and a cancelled AsyncTask runs
        // onCancelled instead of onPostExecute, so the finished load never touches the views of a
        // destroyed activity.
        if(gifdb != null)
        {
            gifdb.cancel(true);
            gifdb = null;
        }

        // Delete the ids of widgets of this provider that have no saved configuration
        try
        {
            ComponentName thisWidget = null;

            // Maps the provider's short class name back to its component; for any other name,
            // thisWidget stays null and no ids are removed.
            if(mProviderClass.equals(".InoReaderWidget"))
                thisWidget = new ComponentName(context, InoReaderWidget.class);
            else if(mProviderClass.equals(".InoReaderArticlesWidget"))
                thisWidget = new ComponentName(context, InoReaderArticlesWidget.class);
            else if(mProviderClass.equals(".InoReaderListWidget"))
                thisWidget = new ComponentName(context, InoReaderListWidget.class);

            if(thisWidget != null)
            {
                int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
                for (int i = 0; i < ids.length; i++)
                {
                    // A widget of this provider with no saved preference, for example one whose
                    // configuration was cancelled, has its id deleted through a host with id 0. A
                    // widget whose choice was saved keeps its id.
                    if (InoReaderApp.loadIdPref(context, ids[i]) == null)
                    {
                        AppWidgetHost appWidgetHost = new AppWidgetHost(context, 0);
                        appWidgetHost.deleteAppWidgetId(ids[i]);
                    }
                }
            }
        }
        catch(Exception e)
        {

        }

        // The parent teardown runs last, after the load is cancelled and the unconfigured ids are
        // removed.
        super.onDestroy();
    }

    /**
     * The selected tab gets full-colour text and a background with a 3 dp border in
     * CONTENT_ACTIVE_COLOR. Every other tab gets half-alpha text and a 1 dp border in
     * SEPARATOR_COLOR, the width being the last getBorders argument in both cases.
     */
    void styleTabs()
    {
        // style tabs
        try
        {
            for (int i=0; i<tabHost.getTabWidget().getChildCount(); i++)
            {
                View tabView;
                tabView = tabHost.getTabWidget().getChildTabViewAt(i);
                TextView tm = (TextView)tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                if (i == tabHost.getCurrentTab())
                {
                    tm.setTextColor(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]);
                    tabView.setBackground(UIutils.getBorders(Colors.TOPTAB_BACKGROUND_COLOR[Colors.currentTheme], Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], 0, 0, 0,UIutils.dp2px(3)));
                }
                else
                {
                    tm.setTextColor((Colors.withAlpha(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], 0.5f)));
                    tabView.setBackground(UIutils.getBorders(Colors.TOPTAB_BACKGROUND_COLOR[Colors.currentTheme], Colors.SEPARATOR_COLOR[Colors.currentTheme], 0, 0, 0, UIutils.dp2px(1)));
                }
            }
        }
        catch(Exception ex)
        {
            Log.e("INOREADER", "setOnTabChangedListener Exception: " + ex.toString());
        }
    }

    static void deleteIdPref(Context context, int appWidgetId)
    {
    }

    static void loadAllIdPrefs(Context context, ArrayList<Integer> ids, ArrayList<String> items)
    {
    }

    /**
     * Static helper that replaces a view's background with the given drawable.
     */
    public static void setColor(View view, Drawable d)
    {
        view.setBackground(d);
    }

    /**
     * Applies the theme to the tab host background, the tab titles, the list background and the
     * header icon and text. Every title is set to full colour here; styleTabs later dims the tabs
     * that are not selected.
     */
    void setColors()
    {
        Log.i("INOREADER", "=== WidgetConfig: setColor ===");

        setColor(tabHost, getResources().getDrawable(Colors.icon_press[Colors.currentTheme]));

        for (int i=0; i<tabHost.getTabWidget().getChildCount(); i++)
        {
            View tabView;
            tabView = tabHost.getTabWidget().getChildTabViewAt(i);
            TextView tm = (TextView)tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            if(InoReaderApp.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT)
            {
                tabView.setPadding(0, 0, 0, 0);
                tm.setSingleLine();
            }
            tm.setTextColor(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]);

        }
        listView.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        // set color on icons and text
        ((ImageView)findViewById(R.id.image_widget_settings)).setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]);
        ((TextView)findViewById(R.id.text_widget_settings)).setTextColor(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]);
    }

    /**
     * Runs the save on the thread pool; the task reads the index from its field, set in its
     * constructor, and not from the execute argument.
     */
    void widgetConfigure(int itemIdx)
    {
        //Save widget id into shared prefs (for specified label or feed)
        (new ConfigureWidgetTask(itemIdx)).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, itemIdx);
    }

    //
    // === Fill data from local database. ===
    //     Returns all items, sorted by id prefix (descending) and then by title
    //
    class GetItemsFromDbTask extends AsyncTask<String, int[], List<InoTagSubscription>>
    {
        /**
         * Kept from the constructor argument; onCreate passes an empty string to load every item.
         */
        String pid; //parent item id
        GetItemsFromDbTask(String pid)
        {
            // Constructed on the UI thread in onCreate, so changing the progress bar here is
            // allowed.
            pb.setVisibility(View.VISIBLE);
            this.pid = pid;
        }
        /**
         * Sorts by the first three characters of the id in descending order, then by title
         * ignoring case. Comparing "use" with "fee", for example, puts ids starting "user" before
         * those starting "feed". Each id must have at least three characters for substring(0, 3).
         */
        protected List<InoTagSubscription>  doInBackground(String ... pid)
        {
            Log.i("INOREADER", "=== db.getAllItems() === 2");
            List<InoTagSubscription> items = InoReaderApp.db.getAllItems();

            Collections.sort(items, new Comparator<InoTagSubscription>()
            {
                @Override
                public int compare(InoTagSubscription o1, InoTagSubscription o2)
                {
                    int result = -o1.id.substring(0, 3).compareTo(o2.id.substring(0, 3));
                    if (result == 0)
                    {
                        result = o1.title.compareToIgnoreCase(o2.title);
                    }
                    return result;
                }
            });
            return items;
        }
        protected void onPostExecute(List<InoTagSubscription> allitems)
        {
            // Cleared first, so a later onDestroy does not try to cancel a task that has already
            // finished.
            gifdb = null;

            inoDbItems.clear();
            for(int i = 0; i < allitems.size(); i++)
                inoDbItems.add(allitems.get(i));
            // inoDbItems already holds references to the same elements, so clearing the returned
            // list leaves them in place.
            allitems.clear();

            items.clear();

            // Uses the same per-tab filters as the tab listener; the two copies must stay in step
            // or a tab would show different rows depending on when the load ends.
            String tabId = tabHost.getCurrentTabTag();
            if(tabId.equals("0"))
            {
                // all articles
                InoTagSubscription its = new InoTagSubscription();
                its.id = "state/com.google/reading-list";
                its.sortid = "state/com.google/reading-list";
                its.title = getResources().getString(R.string.item_all_articles);

                items.add(its);
                adapter.notifyDataSetChanged();
            }
            else if(tabId.equals("1"))
            {
                // labels
                for(int i = 0; i < inoDbItems.size(); i++)
                {
                    if(inoDbItems.get(i).id.contains("/label/"))
                    {
                        InoTagSubscription s = inoDbItems.get(i);
                        items.add(s);
                    }
                }
            }
            else if(tabId.equals("2"))
            {
                // feeds
                for(int i = 0; i < inoDbItems.size(); i++)
                {
                    if(inoDbItems.get(i).id.startsWith("feed/"))
                    {
                        InoTagSubscription s = inoDbItems.get(i);
                        items.add(s);
                    }
                }
            }

            adapter.notifyDataSetChanged();

            // Hides the progress bar that was shown in the constructor.
            pb.setVisibility(View.GONE);
        }
    }
    //
    // ===================== WIDGET CONFIGURE ASYNCTASK ===========================
    //
    class ConfigureWidgetTask extends AsyncTask<Integer, int[], Boolean>
    {
        /**
         * Index into items of the tapped row, read by doInBackground.
         */
        int itemIdx;
        ConfigureWidgetTask(int itemIdx)
        {
            // Runs on the UI thread from the click handler, so the progress bar shows before the
            // background work starts.
            pb.setVisibility(View.VISIBLE);
            this.itemIdx = itemIdx;
        }
        /**
         * Saves the chosen item for mAppWidgetId and then refreshes the widget type named by
         * mProviderClass. Below N_MR1 the counter and article widgets only set an app flag; on
         * newer releases they start their job service. The list widget always clears its data and
         * sets a flag. Any exception is logged and returns false.
         */
        protected Boolean doInBackground(Integer ... idx)
        {
            Log.i("INOREADER", "ConfigureWidgetTask doInBackground ...");
            try
            {
                //Save widget id into shared prefs (for specified label or feed)
                InoReaderApp.saveIdPref(context, mAppWidgetId, items.get(itemIdx), true);
                AppWidgetManager.getInstance(context);

                if(mProviderClass.equals(".InoReaderWidget"))
                {
                    InoReaderWidget.updateWidgetsFromDb(context);

                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
                    {
                        // Update next scheduled update
                        InoReaderApp.update_widget_counters = true;
                    }
                    else
                    {
                        // Update next scheduled update
                        InoReaderWidget.startJobService();
                    }
                }
                else if(mProviderClass.equals(".InoReaderArticlesWidget"))
                {
                    InoReaderArticlesWidget.updateWidgetsFromDb(context, true);

                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
                    {
                        // Update next scheduled update
                        InoReaderApp.update_widget_articles = true;
                    }
                    else
                    {
                        // Update next scheduled update
                        InoReaderArticlesWidget.startJobService();
                    }
                }
                else if(mProviderClass.equals(".InoReaderListWidget"))
                {
                    InoReaderListWidget.clearWidgetData(context, mAppWidgetId);
                    InoReaderApp.update_widget_list = true;
                }
            }
            catch(Exception ex)
            {
                Log.e("INOREADER", "ConfigureWidgetTask exception: " + ex.toString());
                return false;
            }
            return true;
        }
        protected void onPostExecute(Boolean result)
        {
            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            // The result is set before result is checked, so the host receives RESULT_OK with the
            // widget id in both branches.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);

            pb.setVisibility(View.GONE);

            // On success, a green toast shows for 3000 ms and an event is sent whose label depends
            // on provider and mode; for ".InoReaderListWidget" with mReconfig true the label is
            // "Widget list reconfigured". On failure a red toast is shown instead.
            if(result)
            {
                InoToast.show(null, getResources().getString(R.string.widget_create_success), Colors.TEXT_COLOR_POPUP[Colors.currentTheme],   Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);
                if(mProviderClass.equals(".InoReaderWidget"))
                {
                    String action = mReconfig ? "Widget counter reconfigured" : "Widget counter created";
                    long value = 1;
                    InoReaderApp.trackEvent(context, "Widget", "Action", action, value);
                }
                else if(mProviderClass.equals(".InoReaderArticlesWidget"))
                {
                    String action = mReconfig ? "Widget article reconfigured" : "Widget article created";
                    long value = 1;
                    InoReaderApp.trackEvent(context, "Widget", "Action", action, value);
                }
                else if(mProviderClass.equals(".InoReaderListWidget"))
                {
                    String action = mReconfig ? "Widget list reconfigured" : "Widget list created";
                    long value = 1;
                    InoReaderApp.trackEvent(context, "Widget", "Action", action, value);
                }
            }
            else
            {
                InoToast.show(null, getResources().getString(R.string.widget_create_failed), Colors.TEXT_COLOR_POPUP[Colors.currentTheme],   Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
            }

            Log.i("INOREADER", "ConfigureWidgetTask finish");

            // Finish the activity
            finish();
        }
    }
}
