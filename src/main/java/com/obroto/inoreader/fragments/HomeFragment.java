/*
 * Shows the home screen as a paged list of feeds, each with a few of its articles, backed by the
 * shared list InoReaderApp.dataManager.mHomeItems that HomeAdapter renders. GetHomeItems builds a
 * paged request and starts GetInoHomeItemsTask, which parses the reply off the UI thread through
 * JsonInoHomeItems and merges it into the shared list in onPostExecute.
 * dataManager.homePageItemsCount holds the next page number: 1 means the first page, whose result
 * replaces the list, and -1 means no more pages. The mLoading flag keeps requests from
 * overlapping; reaching the list end loads the next page and a pull-to-refresh reloads from page
 * 1. The scroll position is saved in DataManager before leaving for search and restored when the
 * view is rebuilt, and the orientation picks one or two items per row.
 */
package com.obroto.inoreader.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.adapters.HomeAdapter;
import com.obroto.inoreader.datamanager.DataManager;
import com.obroto.inoreader.httpreq.JsonInoItem;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.inotypes.InoArticleComment;
import com.obroto.inoreader.inotypes.InoCategory;
import com.obroto.inoreader.inotypes.InoEnclosure;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoHomeItem;
import com.obroto.inoreader.inotypes.InoHomeItemsResult;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.inotypes.InoTagSubscriptionResult;
import com.obroto.inoreader.utils.Log;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment
        implements AppActionListener
{
    /**
     * Set to the hosting activity in onCreateView; used as the context for view tracking in
     * onResume.
     */
    public Context mContext = null;

    public static Parcelable state;

    private SwipeRefreshLayout listRefreshLayout;
    private ListView list_home;
    private HomeAdapter adapter_home;
    private RelativeLayout rlLoading;
    public View view;
    int scrollStatus;
    int lastItem;

    /**
     * One-element array so the anonymous scroll listener can write into it; it holds the first
     * visible row from the latest scroll callback.
     */
    final int[] prevScrollState = {0};

    int prevFirstVisibleItem;

    /**
     * First visible row from the latest onScroll call; setOrientation reads it to keep roughly the
     * same content on screen after rotation.
     */
    int firstVisItem = 0;

    /**
     * True while a home-page request is in flight; set in GetHomeItems and cleared first thing in
     * GetInoHomeItemsTask.onPostExecute, so later requests are ignored until the current one
     * finishes.
     */
    boolean mLoading = false;
    /**
     * Set when reaching the list end starts a page load, so repeated onScroll calls near the end
     * don't start more loads; cleared in onPostExecute.
     */
    boolean mScrolling = false;
    /**
     * The running home-items task, or null. onPostExecute returns early when this is already null,
     * so a result is applied once at most.
     */
    GetInoHomeItemsTask homeItemsTask = null;
    GetInoCountsTask countsTask = null;

    public ImageButton butAdd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    super.onCreate(null);
	    Log.i("INOREADER", "HomeFragment onCreateView");

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_home, container, false);

        mContext = getActivity();

        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();

        view.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        rlLoading = (RelativeLayout)view.findViewById(R.id.ll_loading);

        listRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.refresh_home_list);
        listRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                GetHomeItems(true);
            }
        });

        list_home = (ListView)view.findViewById(R.id.list_home);
        // The adapter wraps the shared DataManager list directly, so every add, remove or clear on
        // mHomeItems must be followed by notifyDataSetChanged.
        adapter_home = new HomeAdapter(getActivity(), this, InoReaderApp.dataManager.mHomeItems);
        // 1 item per row in portrait, 2 items per row in landscape
        adapter_home.itemsPerRow =
                InoReaderApp.getScreenOrientation(getActivity()) == Configuration.ORIENTATION_PORTRAIT ?
                        1 : 2;
        list_home.setAdapter(adapter_home);
        list_home.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Scroll state 0 is SCROLL_STATE_IDLE: the rows are refreshed once scrolling
                // stops.
                if(scrollState == 0)
                {
					// Update screen
                    adapter_home.notifyDataSetChanged();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                try {
                    firstVisItem = firstVisibleItem;
                    // Fires when the last row is on screen: firstVisibleItem + visibleItemCount >=
                    // totalItemCount. Example with 16 rows and 5 visible: first row 10 gives 16 >
                    // 16, false; first row 11 shows rows 11 to 15 and gives 17 > 16, true.
                    if (firstVisibleItem + 1 + visibleItemCount > totalItemCount)
                    {
                        prevFirstVisibleItem = firstVisibleItem;

                        // The page count is above 1 only after a full first page has been merged,
                        // so paging never starts before the first load or after the count is set
                        // to -1 for the last page; mScrolling blocks repeat calls until the reply
                        // arrives.
                        if(InoReaderApp.dataManager.homePageItemsCount > 1 &&
                            !mScrolling)
                        {
                            mScrolling = true;
                            GetHomeItems(false);
                        }
                    } // reaches end
                    if (scrollStatus == SCROLL_STATE_TOUCH_SCROLL || scrollStatus == SCROLL_STATE_IDLE)
                        lastItem = list_home.getLastVisiblePosition();

                    prevScrollState[0] = firstVisibleItem;
                } catch(Exception e) { Log.e("INOREADER", "Scroll exception: " + e.toString()); }

            }
        });

        butAdd = (ImageButton)view.findViewById(R.id.but_add_content);
        butAdd.setContentDescription("Add subscriptions");
        butAdd.setImageResource(R.drawable.ic_add_black_24dp);
        butAdd.setColorFilter(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

        // Gives the floating button a circular outline so its shadow and clipping follow a circle
        // rather than the square view bounds.
        ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {

                try {
                    int diameterDP = 56;
                    float density = getResources().getDisplayMetrics().density;
                    // Converts the 56 dp diameter to pixels; for example a density of 2.0 gives a
                    // 112 by 112 pixel oval.
                    int diameterPX = (int) (diameterDP * density);
                    outline.setOval(0, 0, diameterPX, diameterPX);
                } catch(Exception ex) {}
            }
        };

        butAdd.setOutlineProvider(viewOutlineProvider);

        butAdd.setBackgroundColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        // The resource replaces the color set on the line above. The cast below expects
        // border_circle to inflate to a GradientDrawable and would throw ClassCastException
        // otherwise; setColor then tints the circle with the theme color.
        butAdd.setBackgroundResource(R.drawable.border_circle);
        GradientDrawable bgShape = (GradientDrawable)butAdd.getBackground();
        bgShape.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);

        // Floating button
        butAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INOREADER", "Add subscriptions on click");

                // Locks the navigation drawer while the catalog is open; onResume unlocks it when
                // this screen returns.
                MainActivity.mNavigationDrawerFragment.setDrawerState(false);

                // Open the catalog
                InoReaderApp.dataManager.catalogSection = true;
                // Clears the catalog's static saved scroll state, search text and created flag, so
                // the catalog opens fresh instead of restoring an earlier session.
                CatalogFragment.stateGrid = null;
                CatalogFragment.stateList = null;
                CatalogFragment.searchText = "";
                CatalogFragment.catalog_created = false;

                CatalogFragment fragmentA = new CatalogFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                // commitAllowingStateLoss lets the replace go through even if the activity has
                // already saved its state, at the risk of losing this transaction on restore.
                transaction.replace(R.id.main_content_frame, fragmentA).commitAllowingStateLoss();
            }
        });

        // A full reload runs when the list is empty or its head is a placeholder with a negative
        // visual, such as a status row. Otherwise the cached items are reused and only the scroll
        // position is restored.
        if(InoReaderApp.dataManager.mHomeItems.size() == 0 || InoReaderApp.dataManager.mHomeItems.get(0).visual < 0) {
            GetHomeItems(true);
        } else {
            // drop feeds that no longer have unread articles
            Iterator<InoHomeItem> iterator = InoReaderApp.dataManager.mHomeItems.iterator();
            while (iterator.hasNext()) {
                InoHomeItem home_item = iterator.next();
                // Only real feed items (visual >= 0) are dropped when their unread count has
                // fallen below 1; rows with a negative visual are kept.
                if(home_item.visual >= 0 && home_item.feed.unread_cnt < 1) iterator.remove();
            }
                // Posted so the position is restored after the list has been laid out and has a
                // height to compare against.
                list_home.post(new Runnable() {
                    @Override
                    public void run() {

                        Log.i("INOREADER", "--- homeScrollY = " + InoReaderApp.dataManager.homeScrollY);

                        try {
                            // A saved offset larger than the whole list height cannot be valid, so
                            // it falls back to the top of the row.
                            if (InoReaderApp.dataManager.homeScrollY > list_home.getHeight())
                                InoReaderApp.dataManager.homeScrollY = 0;

                            int savedIndex = InoReaderApp.dataManager.home_idx;
                            // home_idx is saved as a row index, and with two items per row it is
                            // halved, for example 7 becomes row 3. The try block drops any
                            // failure, and the saved values are reset below either way, so a later
                            // rebuild does not jump back to a stale place.
                            if(adapter_home.itemsPerRow == 2) savedIndex = InoReaderApp.dataManager.home_idx/2;
                            list_home.setSelectionFromTop(savedIndex, InoReaderApp.dataManager.homeScrollY);
                        } catch (Exception e) { }
                        InoReaderApp.dataManager.home_idx = 0;
                        InoReaderApp.dataManager.homeScrollY = 0;
                    }
                });
        }

        // Applies the theme colors and calls invalidateOptionsMenu, which makes the action bar
        // icons be re-tinted in onCreateOptionsMenu.
        setTheme();

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Only the orientation is read; the adapter's row layout is switched without rebuilding
        // the fragment.
        int orientation = newConfig.orientation;

        //set 1 or 2 items per row depending from the orientation
        setOrientation(orientation);
    }

    /**
     * Maps the current first row to the matching row in the new layout. Going to portrait gives
     * (first + 1) * 2, so landscape row 4 becomes 10. Going to landscape gives (first + 1) / 2
     * with integer division, so portrait row 9 becomes 5.
     */
    void setOrientation(int orientation) {

        Log.i("INOREADER", "setOrientation: " + orientation);
        Log.i("INOREADER", "setOrientation firstVisItem = " + firstVisItem);

        int newPos = 0;

        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            adapter_home.itemsPerRow = 1;
            newPos = (firstVisItem + 1) * 2;
        }
        else {
            adapter_home.itemsPerRow = 2;
            newPos = (firstVisItem + 1) / 2;
        }

        // The adapter regroups its items by the new itemsPerRow only after this notify, so it must
        // come before the selection below.
        adapter_home.notifyDataSetChanged();

        // clear any current focus
        list_home.clearFocus();

        // new position
        final int finalPos = newPos;
        // The selection is delayed 250 ms so the list can finish re-laying out its rows first;
        // setting it at once could be undone by that layout pass.
        list_home.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i("INOREADER", "=====setSelection to " + finalPos);
                list_home.setSelection(finalPos);
            }
        }, 250);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i("INOREADER", "HomeFragment onCreateOptionsMenu");

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Styles the action bar with the current theme each time the menu is rebuilt, which
        // setTheme triggers through invalidateOptionsMenu.
        actionBar.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));

        actionBar.setDisplayHomeAsUpEnabled(true);

        try {
            Drawable d = getResources().getDrawable(R.drawable.ud_hamburger);

            // mutate gives this drawable its own state, so tinting the hamburger icon does not
            // change other users of the same resource.
            d.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            actionBar.setHomeAsUpIndicator(d);
        } catch(Exception ex) {}

        inflater.inflate(R.menu.menu_fragment_home, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable drawable = item.getIcon();
            if (drawable != null) {
                // If we don't mutate the drawable, then all drawable's with this id will have a
                // color filter applied to it.
                drawable.mutate();

                drawable.setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);

                item.setIcon(drawable);
            }
        } // for

        // The span covers the whole title, from 0 to its length, so all of it takes the top bar
        // text color.
        Spannable title = new SpannableString(getResources().getString(R.string.str_home));
        title.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.action_home_search:

                Log.i("INOREADER", "HomeFragment action_home_search");

                // remember scroll position
                InoReaderApp.dataManager.home_idx = list_home.getFirstVisiblePosition();
                View v = list_home.getChildAt(0);
                // With no child rows yet, the offset is saved as 0.
                InoReaderApp.dataManager.homeScrollY = (v == null) ? 0 : v.getTop();

                // Resets the article list state (selected index, continuation token, loaded
                // articles) so the search screen starts empty.
                InoReaderApp.dataManager.article_idx = -1;
                InoReaderApp.dataManager.continuation = "";
                InoReaderApp.dataManager.mListInoArticles.clear();
                // The second main header entry supplies the folder, item, title and URL used as
                // the search scope; mainHeaderItems must hold at least two entries or get(1)
                // throws.
                InoReaderApp.dataManager.folder_id = InoReaderApp.dataManager.mainHeaderItems.get(1).id;
                InoReaderApp.dataManager.item_id = InoReaderApp.dataManager.mainHeaderItems.get(1).id;
                InoReaderApp.dataManager.item_title = InoReaderApp.dataManager.mainHeaderItems.get(1).title;
                InoReaderApp.dataManager.item_url = InoReaderApp.dataManager.mainHeaderItems.get(1).url;
                InoReaderApp.dataManager.search_query = "";
                InoReaderApp.dataManager.search_global = false;
                InoReaderApp.dataManager.modeSearch = true;

                // Prepare search
                InoReaderApp.dataManager.backArtToHome = true;

                ArticlesFragment fragmentA = new ArticlesFragment();
                // The search screen opens showing recent searches instead of running a query,
                // since search_query was just cleared.
                fragmentA.showRecentSearches = true;

                Bundle args = new Bundle();

                // The same scope values go both into DataManager and into the fragment arguments,
                // so the new fragment can read them from either place.
                args.putString("folder_id", InoReaderApp.dataManager.folder_id);
                args.putString("item_id", InoReaderApp.dataManager.item_id);
                args.putString("item_title", InoReaderApp.dataManager.item_title);
                args.putString("item_url", InoReaderApp.dataManager.item_url);
                fragmentA.setArguments(args);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                transaction.replace(R.id.main_content_frame, fragmentA).commitAllowingStateLoss();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Static helper that replaces a view's background with the given drawable.
     */
    public static void setColor(View v, Drawable d) { v.setBackground(d); }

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
	    // View tracking runs only when the user has enabled analytics in the app settings.
	    if(InoReaderApp.settings.GetEnableGoogleAnalytics()) {
		    InoReaderApp appl = (InoReaderApp) getActivity().getApplication();
		    appl.trackView(mContext, "Home Screen");
	    }

        // Both back-navigation flags are cleared once home is visible, so later screens don't send
        // the user back here because of an old flag.
        InoReaderApp.dataManager.backToHome = false;
        InoReaderApp.dataManager.backArtToHome = false;
        // Unlocks the navigation drawer, which the catalog button locked.
        MainActivity.mNavigationDrawerFragment.setDrawerState(true);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        // Repeats the action bar styling from onCreateOptionsMenu, so the bar color, indicator and
        // title match the theme whenever this screen resumes.
        actionBar.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));

        actionBar.setDisplayHomeAsUpEnabled(true);

        try {
            Drawable d = getResources().getDrawable(R.drawable.ud_hamburger);

            d.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            actionBar.setHomeAsUpIndicator(d);
        } catch(Exception ex) {}

        Spannable title = new SpannableString(getResources().getString(R.string.str_home));
        title.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(title);
    }

    /**
     * Re-applies theme colors to the root view, the rows and the scroll bar, then asks the
     * activity to rebuild the menu so the icon tints follow; onCreateView and onThemeChanged both
     * call it.
     */
    void setTheme()
    {
        view.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        adapter_home.notifyDataSetChanged();

        Colors.setScrollBarColor(list_home, Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        getActivity().invalidateOptionsMenu();
    }

    // interface AppActionListener ---------------+
    @Override
    public void onThemeChanged() {
        setTheme();
    }

    @Override
    public void onActionBarTap() {
        // Jumps to the first row when the action bar is tapped.
        list_home.setSelection(0);
    }
    // ----------------------------------------+

    void AddLoadingItem() {

        Log.i("INOREADER", "--- Home AddLoadingItem ---");

        // No loading row is added during a pull-to-refresh, since the refresh spinner already
        // shows progress.
        if(!listRefreshLayout.isRefreshing()) {
            // add loading item
            int idx = InoReaderApp.dataManager.mHomeItems.size() - 1;
            // idx >= 0 fails on an empty list, so nothing is added there; GetHomeItems shows the
            // full-screen loader in that case instead.
            if (idx >= 0 && idx < InoReaderApp.dataManager.mHomeItems.size()) {
                // Appends the shared loading item only when the last entry is not already a
                // loading row, so repeated calls can't stack several of them.
                if(InoReaderApp.dataManager.mHomeItems.get(idx).visual != Constants.LISTITEM_LOADING) {
                    InoReaderApp.dataManager.mHomeItems.add(InoReaderApp.dataManager.item_home_load);

                    adapter_home.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Removes every loading row, not just the last, and always notifies the adapter even when
     * nothing was removed.
     */
    void RemoveLoadingItem() {
        Log.i("INOREADER", "--- Home RemoveLoadingItem ---");

        // remove loading item
        for (Iterator<InoHomeItem> iterator = InoReaderApp.dataManager.mHomeItems.iterator(); iterator.hasNext(); ) {
            InoHomeItem home_item = iterator.next();
            if (home_item.visual == Constants.LISTITEM_LOADING) iterator.remove();
        } // iterator

        // update screen
        adapter_home.notifyDataSetChanged();
    }

    /**
     * Starts loading one home page. With clear true it restarts from page 1, and the reply
     * replaces the list; with clear false it asks for the page in homePageItemsCount, and the
     * reply is appended. Calls while offline, past the last page, or while a request is running
     * end without starting a task.
     */
    void GetHomeItems(boolean clear)
    {
        // Offline, the whole list is replaced with a single no-connection row and paging is
        // stopped with -1, so a later refresh with clear true is needed to load again.
        if(InoReaderApp.isOnline() == false)
        {
            if(listRefreshLayout.isRefreshing()) listRefreshLayout.setRefreshing(false);

            InoReaderApp.dataManager.mHomeItems.clear();
            // "no internet" item
            InoReaderApp.dataManager.mHomeItems.add(new InoHomeItem(Constants.LISTITEM_NO_CONNECTION));
            adapter_home.notifyDataSetChanged();

            InoReaderApp.dataManager.homePageItemsCount = -1;
            return;
        }

        // No more pages to load
        if(clear == false && InoReaderApp.dataManager.homePageItemsCount == -1)
        {
            if(listRefreshLayout.isRefreshing()) listRefreshLayout.setRefreshing(false);
            return;
        }

        // Prevent several requests if current is already running
        if(mLoading == true) return;

        // Page 1 marks a fresh load; onPostExecute clears the list before adding the reply when
        // the count is still 1.
        if(clear == true)
            InoReaderApp.dataManager.homePageItemsCount = 1;

        mLoading = true;

        // A non-empty list gets a loading row at its end; an empty one shows the full-screen
        // loading layout instead.
        if(InoReaderApp.dataManager.mHomeItems.size() > 0) AddLoadingItem();
        else {
            rlLoading.setVisibility(View.VISIBLE);
        }

        // Asks for 6 feeds with 2 articles each on page homePageItemsCount; onPostExecute treats
        // fewer than 6 feeds as the last page, so the two numbers must change together.
        String myURL = InoReaderApp.server_address + "stream/home?ino=reader&pictures=1&annotations=1&summaries=1&numFeeds=6&numArticles=2&pg=" + InoReaderApp.dataManager.homePageItemsCount;

        homeItemsTask = new GetInoHomeItemsTask(myURL, null);
        // Runs on the thread pool executor, so this task does not wait behind other AsyncTasks on
        // the serial executor.
        homeItemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Builds a dialog with four number fields, prefilled from the adapter's title, content, date
     * and max-lines values in that order. The adapter takes the typed values only when OK is
     * pressed.
     */
    void showDialogSizes() {
        FragmentActivity activity = getActivity();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText titleSizeBox = new EditText(activity);
        titleSizeBox.setText(String.valueOf(adapter_home.titleSize));
        titleSizeBox.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(titleSizeBox);

        final EditText contentSizeBox = new EditText(activity);
        contentSizeBox.setText(String.valueOf(adapter_home.contentSuze));
        contentSizeBox.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(contentSizeBox);

        final EditText dateSizeBox = new EditText(activity);
        dateSizeBox.setText(String.valueOf(adapter_home.dateSize));
        dateSizeBox.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(dateSizeBox);

        final EditText maxLinesBox = new EditText(activity);
        maxLinesBox.setText(String.valueOf(adapter_home.maxLines));
        maxLinesBox.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(maxLinesBox);

        // The dialog style is picked per theme from Colors.dialog_theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, Colors.dialog_theme[Colors.currentTheme].intValue());
        builder.setView(layout);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each field is parsed as an int; TYPE_CLASS_NUMBER limits the keyboard to digits.
                int titleSize = Integer.parseInt(titleSizeBox.getText().toString());
                int contentSize = Integer.parseInt(contentSizeBox.getText().toString());
                int dateSize = Integer.parseInt(dateSizeBox.getText().toString());
                int maxLines = Integer.parseInt(maxLinesBox.getText().toString());
                Log.i("INOREADER", "Sizes: [" + titleSize + "][" + contentSize + "][" + dateSize + "][" + maxLines + "]");
                adapter_home.titleSize = titleSize;
                adapter_home.contentSuze = contentSize;
                adapter_home.dateSize = dateSize;
                adapter_home.maxLines = maxLines;
                // Redraws the rows so the new sizes take effect at once.
                adapter_home.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Fetches unread counts for all subscriptions in the background and copies them into both the
     * downloaded subscriptions and the home feed items, then drops home items with nothing unread.
     */
    class GetInoCountsTask extends AsyncTask<String, int[], InoTagSubscriptionResult> {

        @Override
        protected InoTagSubscriptionResult doInBackground(final String... args) {

            // 19 is the lowest thread priority, so this refresh yields to UI and other work.
            android.os.Process.setThreadPriority(19);//Process.THREAD_PRIORITY_LOWEST

            return new JsonInoItem().updateInoCounts();
        }

        @Override
        protected void onPostExecute(InoTagSubscriptionResult result) {
            // Clears the main loading flag first, so the flag is reset even if this method returns
            // early or the code below throws.
            InoReaderApp.dataManager.mMainLoading = false;
            try {
                // An expired session signs the user out instead of applying counts.
                if(InoReaderApp.expiredAuth == true) {
                    if(getActivity() instanceof MainActivity)
                        ((MainActivity)getActivity()).doSignOut(false);
                    return;
                }

                if(result.success == false) return;

                // compare downloaded and updated items and assign new unread counts
                if (result.inoTagSubscriptions.size() > 0) {

                    for (int i = 0; i < InoReaderApp.dataManager.mDownloadedItems.size(); i++) {
                        for (int j = 0; j < result.inoTagSubscriptions.size(); j++) {
                            // Matches by id; a matched entry is removed from the result and the
                            // inner loop breaks, so each server entry updates one local item at
                            // most and later searches scan a shorter list.
                            if (result.inoTagSubscriptions.get(j).id.equals(InoReaderApp.dataManager.mDownloadedItems.get(i).id)) {
                                InoReaderApp.dataManager.mDownloadedItems.get(i).unread_cnt = result.inoTagSubscriptions.get(j).unread_cnt;

                                // remove compared item
                                result.inoTagSubscriptions.remove(j);

                                break;
                            }//if
                        } // for j
                    } // for i

                } // if(inoTagSubscriptions.size())

                // assign global unread counts
                for(InoHomeItem home_item : InoReaderApp.dataManager.mHomeItems)
                    for (InoTagSubscription tag : InoReaderApp.dataManager.mDownloadedItems) {

                        if (home_item.feed.id.equals(tag.id)) {
                            home_item.feed.unread_cnt = tag.unread_cnt;

                            break;
                        }
                    } // for pos


                // remove no unread items
                for (Iterator<InoHomeItem> iterator = InoReaderApp.dataManager.mHomeItems.iterator(); iterator.hasNext(); ) {
                    InoHomeItem home_item = iterator.next();
                    // Items whose count is exactly 0 are removed here. Any exception in this
                    // method is swallowed, leaving the list as it was at that point.
                    if (home_item.feed.unread_cnt == 0) iterator.remove();
                } // iterator

                adapter_home.notifyDataSetChanged();

            } catch(Exception e)
            {}
        }

    }

    /**
     * Background task for one home page: doInBackground downloads and parses it, and onPostExecute
     * merges the reply into the shared list on the UI thread.
     */
    class GetInoHomeItemsTask extends AsyncTask<String, int[], InoHomeItemsResult> {
        String mUrl;
        List<NameValuePair> mPairs;

        /**
         * The constructor runs on the calling thread, so it may touch rlLoading; it shows the
         * full-screen loader only when the page count is 0 and no pull-to-refresh is running.
         */
        GetInoHomeItemsTask(String url, List<NameValuePair> pairs) {
            mUrl = url;
            mPairs = pairs;

            if(InoReaderApp.dataManager.homePageItemsCount == 0 &&
                listRefreshLayout.isRefreshing() == false) {
	            rlLoading.setVisibility(View.VISIBLE);
	        }
        }

        @Override
        protected InoHomeItemsResult doInBackground(final String... args) {

            InoHomeItemsResult ret = new JsonInoHomeItems().GetInoHomeItems(mUrl, mPairs, InoReaderApp.magazineImageSize);
            // A task cancelled during download returns an empty failed result, so nothing from it
            // is merged.
            if(this.isCancelled()) {
                ret.success = false;
                ret.inoHomeItems.clear();
            }

            return ret;
        }

        @Override
        protected void onPostExecute(InoHomeItemsResult result) {
            // Both flags are cleared before any early return below, so a failed, cancelled or
            // stale reply never blocks the next load.
            mLoading = false;
            mScrolling = false;

            rlLoading.setVisibility(View.GONE);

            // session expired: sign out
            if(InoReaderApp.expiredAuth) {
                if(getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).doSignOut(false);
                return;
            }

            // Acts as a one-shot guard: the first reply to arrive clears the field, and any reply
            // that finds it already null is ignored.
            if(homeItemsTask == null) return;
            homeItemsTask = null;
            if(this.isCancelled()) return;

            // The loading row is removed before new items are appended, so it never ends up in the
            // middle of the list.
            RemoveLoadingItem();

            if(result.success == false) {
                // A failed request stops paging; only a call with clear true, such as a
                // pull-to-refresh, starts over.
                InoReaderApp.dataManager.homePageItemsCount = -1;
                if (listRefreshLayout.isRefreshing()) listRefreshLayout.setRefreshing(false);
                return;
            }

            // The first page replaces the cached list instead of extending it.
            if(InoReaderApp.dataManager.homePageItemsCount == 1)
                InoReaderApp.dataManager.mHomeItems.clear();

            if (result.inoHomeItems.size() > 0) {
                // fewer than 6 feeds means this was the last page
                if(result.inoHomeItems.size() < 6) InoReaderApp.dataManager.homePageItemsCount = -1;
                else InoReaderApp.dataManager.homePageItemsCount++;

                InoReaderApp.dataManager.mHomeItems.addAll(result.inoHomeItems);
            } else {
                // no items downloaded: there are no more pages
                InoReaderApp.dataManager.homePageItemsCount = -1;
            }

            // *** Refresh events --------
            if (listRefreshLayout.isRefreshing()) listRefreshLayout.setRefreshing(false);

            // An empty result shows a single status row: the welcome row when no subscriptions are
            // downloaded, otherwise the no-items row. The list is disabled so the row can't be
            // tapped.
            if (InoReaderApp.dataManager.mHomeItems.size() == 0) {
                InoReaderApp.dataManager.homePageItemsCount = -1;
                if(InoReaderApp.dataManager.mDownloadedItems.size() < 1) {
                    InoReaderApp.dataManager.mHomeItems.add(new InoHomeItem(Constants.LISTITEM_WELCOME));
                } else
                    InoReaderApp.dataManager.mHomeItems.add(new InoHomeItem(Constants.LISTITEM_NO_ITEMS));
                list_home.setEnabled(false);
            } else {
                list_home.setEnabled(true);
            }

            adapter_home.notifyDataSetChanged();
        }

    }

    /**
     * Turns one home-page JSON reply into InoHomeItemsResult: a home item per feed, carrying the
     * feed, its categories and its parsed articles. Any exception during parsing marks the whole
     * result as failed.
     */
    class JsonInoHomeItems
    {
        // TAG elements
        private static final String TAG_feed_id = "streamId";
        private static final String TAG_feed_title = "title";
        private static final String TAG_feed_url = "htmlUrl";
        private static final String TAG_label = "label";
        private static final String TAG_unread_count = "unread_count";
        private static final String TAG_continuation = "continuation";

        private static final String TAG_id = "id";
        private static final String TAG_title = "title";
        private static final String TAG_published = "published";
        private static final String TAG_enhancedLayout = "enhancedLayout";
        private static final String TAG_mobilizable = "mobilizable";
        private static final String TAG_updated = "updated";
        private static final String TAG_crawlTimeMsec = "crawlTimeMsec";
        private static final String TAG_timestampUsec = "timestampUsec";
        private static final String TAG_author = "author";
        private static final String TAG_categories = "categories";
        private static final String TAG_canonical = "canonical";
        private static final String TAG_canonical_href = "href";

        private static final String TAG_summary = "summary";
        private static final String TAG_summary_content = "content";
        private static final String TAG_summary_direction = "direction";

        private static final String TAG_origin = "origin";
        private static final String TAG_origin_streamId = "streamId";
        private static final String TAG_origin_title = "title";
        private static final String TAG_origin_htmlUrl = "htmlUrl";
        private static final String TAG_enclosure = "enclosure";
        private static final String TAG_href = "href";
        private static final String TAG_type = "type";
        private static final String TAG_length = "length";

        private static final String TAG_detected_languages = "detected_languages";
        private static final String TAG_likes = "likingUsers";
        private static final String TAG_comments = "comments";
        private static final String TAG_ads = "ads";
        private static final String TAG_banners = "banners";

        private static final String TAG_commentBody = "commentBody";
        private static final String TAG_commentPic = "userProfilePicture";
        private static final String TAG_commentUser = "userUserName";
        private static final String TAG_commentRealname = "userRealName";
        private static final String TAG_commentId = "id";
        private static final String TAG_commentParentId = "parentId";
        private static final String TAG_commentRootId = "rootId";
        private static final String TAG_commentDate = "commentDate";
        private static final String TAG_commentLikes = "likesCount";
        private static final String TAG_commentUserId = "userId";
        private static final String TAG_commentPrivacy = "privacy";
        private static final String TAG_commentFlag = "isFlaggedByUser";
        private static final String TAG_commentFlagCount = "flagsCount";
        private static final String TAG_isDeleted = "isDeleted";
        private static final String TAG_isBroadcast = "isBroadcast";
        private static final String TAG_isLikedByUser = "isLikedByUser";
        private static final String TAG_broadcastTeams = "broadcastTeams";

        private static final String TAG_articleType = "articleType";
        private static final String TAG_authorHandle = "authorHandle";
        private static final String TAG_authorPicture = "authorPicture";
        private static final String TAG_authorLink = "authorLink";

        private static final String TAG_score = "score";
        private static final String TAG_scoreIcon = "scoreIcon";

        /**
         * Parses a home-page reply. The result starts as successful and is set to failed when the
         * request gives no JSON, the feeds array is missing, or any parse step throws. Each feed
         * object gives an InoHomeItem with its origin, unread count and categories, and each
         * article is parsed into an InoFeedArticle.
         */
        public InoHomeItemsResult GetInoHomeItems(String url, List<NameValuePair> nameValuePairs, int magazineImageSize)
        {
            JSONObject json = null;
            InoHomeItemsResult result = new InoHomeItemsResult();
            result.success = true;

            NetRequests jParser = new NetRequests();

            // HTTP request --------------------
            try {
                // A null reply from the request means it failed, and the empty result is returned
                // as failed.
                json = jParser.getJSONFromUrl(url, nameValuePairs);
                if (json == null) {
                    result.success = false;
                    return result;
                }

                JSONArray feeds = json.getJSONArray("feeds");

                if (feeds == null) {
                    result.success = false;
                    return result;
                }

                for(int i = 0; i < feeds.length(); i++)
                {
                    // json is reused for each feed and later for each article, so after an
                    // exception it holds whichever object was parsed last; the JSONException
                    // handler depends on that.
                    json = feeds.getJSONObject(i);
                    InoHomeItem homeItem = new InoHomeItem();
                    // The item is added before its fields are filled, so an exception later in
                    // this feed leaves a partly filled item in the result.
                    result.inoHomeItems.add(homeItem);

                    JSONObject origin = json.getJSONObject(TAG_origin);
                    if (origin != null) {
                        if (!origin.isNull(TAG_origin_streamId))
                            homeItem.feed.id = origin.getString(TAG_origin_streamId);
                        if (!origin.isNull(TAG_origin_title))
                            homeItem.feed.title = Html.fromHtml(origin.getString(TAG_origin_title)).toString();
                        if (!origin.isNull(TAG_origin_htmlUrl))
                            homeItem.feed.xmlUrl = origin.getString(TAG_origin_htmlUrl);
                    }

                    if (!json.isNull(TAG_unread_count))
                        homeItem.feed.unread_cnt = Integer.parseInt(json.getString(TAG_unread_count));

                    JSONArray categories = json.getJSONArray(TAG_categories);
                    if (categories != null) {
                        for (int k = 0; k < categories.length(); k++) {
                            InoCategory category = new InoCategory();
                            JSONObject ob = categories.getJSONObject(k);
                            if (ob != null) {
                                if (!ob.isNull(TAG_id)) category.id = ob.getString(TAG_id);
                                // Category labels are decoded from HTML the same way as titles.
                                if (!ob.isNull(TAG_label)) category.label = Html.fromHtml(ob.getString(TAG_label)).toString();
                                if (!ob.isNull(TAG_unread_count)) category.unread_count = Integer.parseInt(ob.getString(TAG_unread_count));

                                homeItem.inoCategories.add(category);
                            } // if(ob != null)
                        }
                    } // if categories

                    JSONArray items = json.getJSONArray("articles");
                    if (items == null) continue;
                    for(int j = 0; j < items.length(); j++) {
                        json = items.getJSONObject(j);

                        InoFeedArticle inoArticle = new InoFeedArticle();

                        if (!json.isNull(TAG_id))
                            inoArticle.id = Long.parseLong(json.getString(TAG_id).substring(32), 16); //only 16 last digits are necessary
                        if (!json.isNull(TAG_title))
                            inoArticle.title = Html.fromHtml(json.getString(TAG_title)).toString();
                        if (!json.isNull(TAG_published))
                            inoArticle.published = Long.parseLong(json.getString(TAG_published));
                        if (!json.isNull(TAG_enhancedLayout))
                            inoArticle.enhancedLayout = Boolean.parseBoolean(json.getString(TAG_enhancedLayout));
                        if (!json.isNull(TAG_mobilizable))
                            inoArticle.mobilizable = Boolean.parseBoolean(json.getString(TAG_mobilizable));
                        if (!json.isNull(TAG_updated))
                            inoArticle.updated = Integer.parseInt(json.getString(TAG_updated));
                        if (!json.isNull(TAG_crawlTimeMsec))
                            inoArticle.crawlTimeMsec = Long.parseLong(json.getString(TAG_crawlTimeMsec));
                        if (!json.isNull(TAG_timestampUsec))
                            inoArticle.timestampUsec = Long.parseLong(json.getString(TAG_timestampUsec));
                        if (!json.isNull(TAG_author))
                            inoArticle.author = Html.fromHtml(json.getString(TAG_author)).toString();
                        if (!json.isNull(TAG_articleType))
                            inoArticle.articleType = json.getString(TAG_articleType);

                        if (!json.isNull(TAG_authorHandle))
                            inoArticle.authorHandle = Html.fromHtml(json.getString(TAG_authorHandle)).toString();
                        if (!json.isNull(TAG_authorPicture)) {
                            // replace URL with optimized one using imgproxy
                            String ttmp = json.getString(TAG_authorPicture);
                            // Picks how the author picture is fetched from the user's
                            // imageProxyMethod: 1 wraps the raw URL in a fixed fetch address with
                            // a width parameter, 2 uses DataManager.encodeImageUrl, and 3, any
                            // other value, a missing user or a logged-out state all use
                            // encodeImageUrlCamo. All of them use the blogger image size.
                            if (InoReaderApp.dataManager.isLogged() &&
                                        InoReaderApp.dataManager.userInfo != null &&
                                        InoReaderApp.dataManager.userInfo.imageProxyMethod == 1)
                                ttmp = "https://www.feedservice.example/imgvault/fetch/" + ttmp + "?w=" + Constants.BLOGGER_IMAGE_SIZE;
                            else if (InoReaderApp.dataManager.isLogged() &&
                                             InoReaderApp.dataManager.userInfo != null &&
                                             InoReaderApp.dataManager.userInfo.imageProxyMethod == 2)
                                ttmp = DataManager.encodeImageUrl(ttmp, Constants.BLOGGER_IMAGE_SIZE);
                            else if (InoReaderApp.dataManager.isLogged() &&
                                             InoReaderApp.dataManager.userInfo != null &&
                                             InoReaderApp.dataManager.userInfo.imageProxyMethod == 3)
                                ttmp = DataManager.encodeImageUrlCamo(ttmp, Constants.BLOGGER_IMAGE_SIZE);
                            else ttmp = DataManager.encodeImageUrlCamo(ttmp, Constants.BLOGGER_IMAGE_SIZE);
                            inoArticle.authorPicture = ttmp;
                        }
                        if (!json.isNull(TAG_authorLink))
                            inoArticle.authorLink = json.getString(TAG_authorLink);
                        if (!json.isNull(TAG_score))
                            inoArticle.score = Integer.parseInt(json.getString(TAG_score));
                        if (!json.isNull(TAG_scoreIcon))
                            inoArticle.scoreIcon = json.getString(TAG_scoreIcon);

                        if (!json.isNull(TAG_likes)) {
                            // Only the number of liking users is kept, not the users themselves.
                            inoArticle.likesCount = json.getJSONArray(TAG_likes).length();
                        }

                        if (!json.isNull(TAG_comments)) {
                            JSONArray comments = json.getJSONArray(TAG_comments);
                            for (int k = 0; k < comments.length(); k++) {
                                InoArticleComment inoComment = new InoArticleComment();

                                JSONObject comment = comments.getJSONObject(k);

                                if (!comment.isNull(TAG_commentBody))
                                    inoComment.commentBody = comment.getString(TAG_commentBody);
                                if (!comment.isNull(TAG_commentPic))
                                    inoComment.commentPic = comment.getString(TAG_commentPic);
                                if (!comment.isNull(TAG_commentUser))
                                    inoComment.commentUser = comment.getString(TAG_commentUser);
                                if (!comment.isNull(TAG_commentRealname))
                                    inoComment.commentRealName = comment.getString(TAG_commentRealname);
                                if (!comment.isNull(TAG_commentId))
                                    inoComment.commentId = Integer.parseInt(comment.getString(TAG_commentId));
                                if (!comment.isNull(TAG_commentParentId))
                                    inoComment.commentParentId = Integer.parseInt(comment.getString(TAG_commentParentId));
                                if (!comment.isNull(TAG_commentRootId))
                                    inoComment.commentRootId = Integer.parseInt(comment.getString(TAG_commentRootId));
                                if (!comment.isNull(TAG_commentDate))
                                    inoComment.commentDate = Double.parseDouble(comment.getString(TAG_commentDate));
                                if (!comment.isNull(TAG_commentLikes))
                                    inoComment.commentLikes = Integer.parseInt(comment.getString(TAG_commentLikes));
                                if (!comment.isNull(TAG_commentUserId))
                                    inoComment.commentUserId = Integer.parseInt(comment.getString(TAG_commentUserId));
                                if (!comment.isNull(TAG_commentPrivacy))
                                    inoComment.commentPrivacy = Integer.parseInt(comment.getString(TAG_commentPrivacy));
                                if (!comment.isNull(TAG_commentFlag))
                                    inoComment.commentFlag = Integer.parseInt(comment.getString(TAG_commentFlag));
                                if (!comment.isNull(TAG_commentFlagCount))
                                    inoComment.commentFlagCount = Integer.parseInt(comment.getString(TAG_commentFlagCount));
                                if (!comment.isNull(TAG_isDeleted))
                                    inoComment.isDeleted = Integer.parseInt(comment.getString(TAG_isDeleted));
                                if (!comment.isNull(TAG_isBroadcast))
                                    inoComment.isBroadcast = Integer.parseInt(comment.getString(TAG_isBroadcast));
                                if (!comment.isNull(TAG_isLikedByUser))
                                    inoComment.isLikedByUser = Integer.parseInt(comment.getString(TAG_isLikedByUser));
                                if (!comment.isNull(TAG_broadcastTeams)) {
                                    JSONArray bc_users = comment.getJSONArray(TAG_broadcastTeams);
                                    for (int l = 0; l < bc_users.length(); l++) {
                                        // Each team entry is stored as its string form.
                                        inoComment.broadcastTeams.add(bc_users.get(l).toString());
                                    }
                                }

                                // add comment to article
                                inoArticle.inoComments.add(inoComment);

                            } // for k comments length

                            // mark comments that have replies
                            for (int k = 0; k < inoArticle.inoComments.size(); k++) {
                                // Marks a comment as nested when any comment in the same article
                                // names it as parent. This checks every pair, so n comments cost n
                                // squared comparisons.
                                for (int l = 0; l < inoArticle.inoComments.size(); l++) {
                                    if (inoArticle.inoComments.get(k).commentId == inoArticle.inoComments.get(l).commentParentId)
                                        inoArticle.inoComments.get(k).nestedComment = 1;
                                }
                            }
                        }


                        if (!json.isNull(TAG_categories)) {
                            JSONArray cat = json.getJSONArray(TAG_categories);

                            for (int k = 0; k < cat.length(); k++) {

                                // Each category string is matched by its ending against the known
                                // state suffixes, setting one flag per match; one entry can match
                                // one state suffix and still be checked for a label below.
                                if (cat.get(k).toString().endsWith("state/com.google/read"))
                                    inoArticle.category_readed = 1;
                                if (cat.get(k).toString().endsWith("state/com.google/starred"))
                                    inoArticle.category_fav = 1;
                                if (cat.get(k).toString().endsWith("state/com.google/like"))
                                    inoArticle.category_liked = 1;
                                if (cat.get(k).toString().endsWith("state/com.google/broadcast"))
                                    inoArticle.category_broadcasted = 1;
                                if (cat.get(k).toString().endsWith("state/com.google/pocket"))
                                    inoArticle.category_pocket = 1;
                                if (cat.get(k).toString().endsWith("state/com.google/instapaper"))
                                    inoArticle.category_instapaper = 1;
                                if (cat.get(k).toString().endsWith("state/com.google/readability"))
                                    inoArticle.category_readability = 1;
                                if (cat.get(k).toString().endsWith("state/com.google/evernote"))
                                    inoArticle.category_evernote = 1;
                                if (cat.get(k).toString().endsWith("state/com.google/raindrop"))
                                    inoArticle.category_raindrop = 1;
                                if (cat.get(k).toString().endsWith("state/com.google/onenote"))
                                    inoArticle.category_onenote = 1;
                                if (cat.get(k).toString().endsWith("state/com.google/dropbox"))
                                    inoArticle.category_dropbox = 1;
                                if (cat.get(k).toString().endsWith("state/com.google/gdrive"))
                                    inoArticle.category_gdrive = 1;

                                // A label category keeps its full id and, as its label, the text
                                // after the last slash; for example an id ending in "/label/Tech"
                                // gives the label "Tech".
                                if (cat.get(k).toString().contains("/label/")) {
                                    InoCategory category = new InoCategory();
                                    category.id = cat.get(k).toString();
                                    category.label = category.id.substring(category.id.lastIndexOf("/") + 1);
                                    inoArticle.inoCategories.add(category);

                                    // check for local tag
                                    for(int m = 0; m < InoReaderApp.dataManager.mDownloadedItems.size(); m++)
                                        if(InoReaderApp.dataManager.mDownloadedItems.get(m).type.equals("tag") &&
                                              InoReaderApp.dataManager.mDownloadedItems.get(m).title.equals(category.label))
                                            inoArticle.category_tagged = 1;
                                }
                            } // for categories
                        } // if categories

                        if (!json.isNull(TAG_canonical)) {
                            try {
                                // Only the first canonical entry's href is kept; any failure here
                                // is swallowed, and canonical keeps its default.
                                inoArticle.canonical = json.getJSONArray(TAG_canonical).getJSONObject(0).getString(TAG_canonical_href);
                            } catch (Exception ex) {
                            }
                        }

                        if (!json.isNull(TAG_summary)) {
                            JSONObject summary = json.getJSONObject(TAG_summary);
                            if (summary != null) {
                                if (!summary.isNull(TAG_summary_content)) {
                                    inoArticle.content = summary.getString(TAG_summary_content);
                                    // make protocol-relative links absolute
                                    inoArticle.content = inoArticle.content.replace("href=\"//", "href=\"https://");
                                    inoArticle.content = inoArticle.content.replace("href='//", "href='https://");
                                }
                                if (!summary.isNull(TAG_summary_direction))
                                    inoArticle.direction = summary.getString(TAG_summary_direction);
                            }
                        }

                        // The article's own origin is stored apart from the feed origin read
                        // above; on the home page the two can differ.
                        if (!json.isNull(TAG_origin)) {
                            JSONObject origin_local = json.getJSONObject(TAG_origin);
                            if (origin_local != null) {
                                if (!origin_local.isNull(TAG_origin_streamId))
                                    inoArticle.origin_id = origin_local.getString(TAG_origin_streamId);
                                if (!origin_local.isNull(TAG_origin_title))
                                    inoArticle.origin_title = Html.fromHtml(origin_local.getString(TAG_origin_title)).toString();
                                if (!origin_local.isNull(TAG_origin_htmlUrl))
                                    inoArticle.origin_htmlUrl = origin_local.getString(TAG_origin_htmlUrl);
                            }
                        }

                        if (!json.isNull(TAG_enclosure)) {
                            JSONArray enclosures = json.getJSONArray(TAG_enclosure);
                            if (enclosures != null) {
                                for (int k = 0; k < enclosures.length(); k++) {
                                    JSONObject enc = enclosures.getJSONObject(k);
                                    InoEnclosure enclosure = new InoEnclosure();
                                    if (!enc.isNull(TAG_href))
                                        enclosure.href = Html.fromHtml(enc.getString(TAG_href)).toString();
                                    if (!enc.isNull(TAG_type)) enclosure.type = enc.getString(TAG_type);
                                    if (!enc.isNull(TAG_length)) enclosure.length = enc.getString(TAG_length);

                                    inoArticle.enclosure.add(enclosure);
                                } // for enclosures
                            }//if
                        }//enclosure

                        if (!json.isNull(TAG_detected_languages)) {
                            JSONArray detected_languages = json.getJSONArray(TAG_detected_languages);
                            if (detected_languages != null) {
                                for (int k = 0; k < detected_languages.length(); k++) {
                                    String dl = detected_languages.getString(k);
                                    if (dl != null)
                                        inoArticle.detectedLanguages.add(dl);
                                }//k
                            }//if
                        }//detected_languages

                        // count comments that are not deleted
                        for (int k = 0; k < inoArticle.inoComments.size(); k++) {
                            // Comments flagged as deleted are left out of the visible comment
                            // count.
                            if (inoArticle.inoComments.get(k).isDeleted != 1) inoArticle.commentsCount++;
                        }

                        // article image: last parsed image, else the first enclosure
                        String overlayImgUrl = "";

                        if (!inoArticle.enclosure.isEmpty()) {
                            // The loop does not break, so when several enclosures have type
                            // parsedImg the last one wins.
                            for (int k = 0; k < inoArticle.enclosure.size(); k++)
                                if(inoArticle.enclosure.get(k).type.equals("parsedImg")) {
                                    if (InoReaderApp.dataManager.isLogged() &&
                                                InoReaderApp.dataManager.userInfo != null &&
                                                InoReaderApp.dataManager.userInfo.imageProxyMethod == 1)
                                        overlayImgUrl = URLEncoder.encode(inoArticle.enclosure.get(k).href);
                                    else if (InoReaderApp.dataManager.isLogged() &&
                                                     InoReaderApp.dataManager.userInfo != null &&
                                                     InoReaderApp.dataManager.userInfo.imageProxyMethod == 2)
                                        overlayImgUrl = inoArticle.enclosure.get(k).href;
                                    else if (InoReaderApp.dataManager.isLogged() &&
                                                     InoReaderApp.dataManager.userInfo != null &&
                                                     InoReaderApp.dataManager.userInfo.imageProxyMethod == 3)
                                        overlayImgUrl = inoArticle.enclosure.get(k).href;
                                    else overlayImgUrl = inoArticle.enclosure.get(k).href;
                                } // if array contains parsedImg

                            // With no parsedImg enclosure the first enclosure's href is used,
                            // whatever its type.
                            if (overlayImgUrl.isEmpty()) {
                                if (InoReaderApp.dataManager.isLogged() &&
                                            InoReaderApp.dataManager.userInfo != null &&
                                            InoReaderApp.dataManager.userInfo.imageProxyMethod == 1)
                                    overlayImgUrl = URLEncoder.encode(inoArticle.enclosure.get(0).href);
                                else if (InoReaderApp.dataManager.isLogged() &&
                                                 InoReaderApp.dataManager.userInfo != null &&
                                                 InoReaderApp.dataManager.userInfo.imageProxyMethod == 2)
                                    overlayImgUrl = inoArticle.enclosure.get(0).href;
                                else if (InoReaderApp.dataManager.isLogged() &&
                                                 InoReaderApp.dataManager.userInfo != null &&
                                                 InoReaderApp.dataManager.userInfo.imageProxyMethod == 3)
                                    overlayImgUrl = inoArticle.enclosure.get(0).href;
                                else
                                    overlayImgUrl = inoArticle.enclosure.get(0).href;
                            }

                            // replace URL with optimized one using imgproxy
                            if (InoReaderApp.dataManager.isLogged() &&
                                        InoReaderApp.dataManager.userInfo != null &&
                                        InoReaderApp.dataManager.userInfo.imageProxyMethod == 1)
                                overlayImgUrl = "https://www.feedservice.example/imgvault/fetch/" + overlayImgUrl + "?w=" + magazineImageSize;
                            else if (InoReaderApp.dataManager.isLogged() &&
                                             InoReaderApp.dataManager.userInfo != null &&
                                             InoReaderApp.dataManager.userInfo.imageProxyMethod == 2)
                                overlayImgUrl = DataManager.encodeImageUrl(overlayImgUrl, magazineImageSize);
                            else if (InoReaderApp.dataManager.isLogged() &&
                                             InoReaderApp.dataManager.userInfo != null &&
                                             InoReaderApp.dataManager.userInfo.imageProxyMethod == 3)
                                overlayImgUrl = DataManager.encodeImageUrlCamo(overlayImgUrl, magazineImageSize);
                            else
                                overlayImgUrl = DataManager.encodeImageUrlCamo(overlayImgUrl, magazineImageSize);
                        }  // if enclosure not empty

                        // The image URL stays empty when the article has no enclosures, and the
                        // adapter then has no image URL for it.
                        inoArticle.hrefImageUrl = overlayImgUrl;

                        // The article is added only after every field is parsed, so an article
                        // that throws midway is left out while its earlier siblings stay.
                        homeItem.inoArticles.add(inoArticle);
                    } // for j
                } // for i

            } catch (JSONException e) {
                Log.e("INOREADER", "EXCEPTION: " + e.getMessage());
                result.success = false;
                // After a JSONException the result still counts as successful when the last parsed
                // object is exactly {"items":null}; any items parsed before that are kept.
                if(json != null && json.toString().equals("{\"items\":null}")) result.success = true;
                return result;
            }
            catch (Exception e) {
                // Any other exception, such as a number parse failure, marks the result as failed
                // and returns what was parsed so far.
                Log.e("INOREADER", "EXCEPTION: " + e.getMessage());
                result.success = false;
                return result;
            }

            return result;
        } // GetInoHomeItems

    } // JsonInoHomeItems

}
