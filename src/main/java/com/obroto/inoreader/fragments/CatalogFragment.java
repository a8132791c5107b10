/*
 * Shows the directory's feed categories as a grid, or, when the search box holds two or more
 * characters that are not a URL, a paged list of found feeds in its place. Edits pass through
 * searchTextChanged, which waits 500 ms before startSearch runs a FeedsSearch. Each page is
 * appended to dataManager.mCategoriesChild, and scrolling to the end fetches the next page until a
 * short page or a failure sets searchDone. CategoriesLoad fills dataManager.mCategories when no
 * earlier instance has. A task applies its result only while its field still points to it, and the
 * static fields carry text and scroll positions to the next instance.
 */
package com.obroto.inoreader.fragments;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.adapters.FeedPopularAdapter;
import com.obroto.inoreader.adapters.PopFeedAdapter;
import com.obroto.inoreader.inotypes.Categories;
import com.obroto.inoreader.inotypes.CategoriesChild;
import com.obroto.inoreader.inotypes.CategoriesChildResult;
import com.obroto.inoreader.inotypes.CategoriesResult;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

import java.net.URLEncoder;

/**
 * The discover catalog: a grid of the directory's feed categories (a tap opens FeedPop for the
 * category) and a search box; two or more characters list the directory feeds found, and a tap
 * on one opens ArtPop. Categories live in dataManager.mCategories, found feeds in
 * dataManager.mCategoriesChild. The statics keep the screen as it was when ArtPop returns to a
 * new instance; HomeFragment resets them to open it fresh.
 */
public class CatalogFragment extends Fragment implements AppActionListener {
    /**
     * Scroll states saved in onPause and restored by the next instance in onCreateView.
     */
    public static Parcelable stateGrid;
    public static Parcelable stateList;
    /**
     * Last trimmed search text handled; an edit that trims to the same text is ignored.
     */
    public static String searchText = "";
    /**
     * Set after the first creation, so later instances reuse the loaded categories.
     */
    public static boolean catalog_created = false;
    /** True while the catalog lists search results; FeedPop and its parser read it. */
    public static boolean searching = false;

    /**
     * Rows asked for per page (the n parameter); a page shorter than this is taken as the last
     * one.
     */
    static final int PAGE_SIZE = 20;

    View view;
    GridView gridCategories;
    ListView listFeeds;
    EditText etSearch;
    ImageView clearButton;
    RelativeLayout rlLoading;
    FeedPopularAdapter adapterCategories;
    PopFeedAdapter adapterFeeds;
    // the directory parsers of the screens that show these lists
    DiveInCatalogFragment.JsonInoItems categoriesParser;
    FeedPop.JsonInoItems feedsParser;
    /**
     * Null when nothing is running. Each task's onPostExecute checks that it is still the one held
     * here, so clearing or replacing a field drops a late result.
     */
    CategoriesLoad categoriesTask = null;
    FeedsSearch searchTask = null;
    /**
     * True once no more pages are expected, which stops onScroll from asking.
     */
    boolean searchDone = false;

    // a view that has left the window keeps what it posted, so the delayed search goes on a queue of its own
    final Handler searchHandler = new Handler(Looper.getMainLooper());
    final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // The delayed run starts the list over from the first page.
            startSearch(0);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INOREADER", "CatalogFragment onCreateView");
        view = inflater.inflate(R.layout.fragment_catalog, container, false);
        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();

        // JsonInoItems are inner classes, so each parser needs an instance of its outer fragment
        // to be created.
        categoriesParser = new DiveInCatalogFragment().new JsonInoItems();
        feedsParser = new FeedPop().new JsonInoItems();

        rlLoading = (RelativeLayout) view.findViewById(R.id.catalog_loading);

        gridCategories = (GridView) view.findViewById(R.id.catalog_grid);
        setColumns(InoReaderApp.getScreenOrientation(getActivity()));
        // The adapters wrap the shared lists directly, so changes to them show after
        // notifyDataSetChanged.
        adapterCategories = new FeedPopularAdapter(getActivity(), InoReaderApp.dataManager.mCategories);
        gridCategories.setAdapter(adapterCategories);
        gridCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openCategory(position);
            }
        });

        listFeeds = (ListView) view.findViewById(R.id.catalog_list);
        adapterFeeds = new PopFeedAdapter(getActivity(), InoReaderApp.dataManager.mCategoriesChild);
        listFeeds.setAdapter(adapterFeeds);
        listFeeds.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openFeed(position);
            }
        });
        listFeeds.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView v, int scrollState) {
            }

            // Example: with 20 rows, 14 first visible and 6 shown, 14 + 6 ≥ 20 asks for offset 20.
            // The searchTask == null check keeps only one page in flight.
            @Override
            public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // next page when the end of the list shows
                if (searching && !searchDone && searchTask == null && totalItemCount > 0 &&
                        firstVisibleItem + visibleItemCount >= totalItemCount)
                    startSearch(InoReaderApp.dataManager.mCategoriesChild.size());
            }
        });

        etSearch = (EditText) view.findViewById(R.id.catalog_search_edit);
        clearButton = (ImageView) view.findViewById(R.id.catalog_search_clear);
        // set before the watcher, so coming back shows the same search without a new request
        etSearch.setText(searchText);
        // Puts the cursor at the end of the restored text.
        etSearch.setSelection(searchText.length());
        clearButton.setVisibility(searchText.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etSearch.setText("");
            }
        });
        // afterTextChanged passes trimmed text that searchTextChanged compares with searchText, so
        // the text restored above does not start a search.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                searchTextChanged(s.toString().trim());
            }
        });
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions go back to default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
                UIutils.hideKeyboard(getActivity());
                // The search key skips the 500 ms wait and reloads from the first page; for
                // non-search text nothing is sent.
                if (searching) {
                    searchHandler.removeCallbacks(searchRunnable);
                    startSearch(0);
                }
                return true;
            }
        });

        // The categories are loaded once; a later instance shows the same ones where it was.
        if (catalog_created && InoReaderApp.dataManager.mCategories.size() > 0) {
            if (stateGrid != null) gridCategories.onRestoreInstanceState(stateGrid);
        } else
            loadCategories();
        catalog_created = true;

        // Search mode is rebuilt from the restored text.
        searching = isSearchText(searchText);
        showSearch(searching);
        if (searching) {
            InoReaderApp.dataManager.search_term = searchText;
            // The saved list is reused only with both a saved state and results. Example: 40 rows
            // gives 40 % 20 = 0, so more may follow; 47 rows, or the single "no feeds" row, mean
            // the end was reached.
            if (stateList != null && InoReaderApp.dataManager.mCategoriesChild.size() > 0) {
                markSubscribed(0); // a feed may have been added meanwhile
                // a short last page was the end of the results
                searchDone = InoReaderApp.dataManager.mCategoriesChild.size() % PAGE_SIZE != 0;
                listFeeds.onRestoreInstanceState(stateList);
            } else
                startSearch(0);
        }

        setTheme();
        return view;
    }

    static boolean isSearchText(String text) {
        // "ab" searches and "a" does not; text that URLUtil accepts as a URL never searches,
        // however long.
        return text.length() > 1 && !URLUtil.isValidUrl(text);
    }

    void setColumns(int orientation) {
        // Two columns in portrait, three in any other orientation.
        gridCategories.setNumColumns(orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3);
    }

    void showSearch(boolean show) {
        listFeeds.setVisibility(show ? View.VISIBLE : View.GONE);
        gridCategories.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /** Typing waits 500 ms before searching, so only the text the user stops at is sent. */
    void searchTextChanged(String text) {
        // Adding a trailing space, for example, trims to the same text and changes nothing.
        if (text.equals(searchText)) return;
        searchText = text;
        clearButton.setVisibility(text.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        // Each edit cancels the pending run, so only text left unchanged for 500 ms is searched.
        searchHandler.removeCallbacks(searchRunnable);

        searching = isSearchText(text);
        if (searching) {
            InoReaderApp.dataManager.search_term = text;
            searchHandler.postDelayed(searchRunnable, 500);
        } else {
            // Leaving search mode cancels paging, empties the results and forgets their scroll
            // state. The loader stays only while categories still load.
            if (searchTask != null) searchTask.cancel(true);
            searchTask = null;
            InoReaderApp.dataManager.search_term = "";
            InoReaderApp.dataManager.mCategoriesChild.clear();
            adapterFeeds.notifyDataSetChanged();
            stateList = null;
            rlLoading.setVisibility(categoriesTask != null ? View.VISIBLE : View.GONE);
        }
        showSearch(searching);
    }

    void loadCategories() {
        // signed out, the directory is read without an account
        String skipAuth = InoReaderApp.dataManager.isLogged() ? "" : "?ino=reader&skip_auth=1";
        categoriesTask = new CategoriesLoad(InoReaderApp.server_address + "directory/categories" + skipAuth);
        // Runs on the thread pool, so it can overlap a search task.
        categoriesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /** Loads a page of found feeds from offset; offset 0 starts the list over. */
    void startSearch(int offset) {
        if (!searching) return;
        // A page still loading is cancelled, and replacing searchTask also makes any late result
        // of it ignored.
        if (searchTask != null) searchTask.cancel(true);
        if (offset == 0) {
            searchDone = false;
            stateList = null;
        }
        String term = InoReaderApp.dataManager.search_term;
        String skipAuth = InoReaderApp.dataManager.isLogged() ? "" : "&ino=reader&skip_auth=1";
        // 50 dp in pixels: at density 3 this is 150.
        int imageWidth = (int) (50 * getResources().getDisplayMetrics().density);
        // Example: offset 40 asks for "?n=20&offset=40"; the term is URL-encoded, so a space
        // becomes '+'.
        String url = InoReaderApp.server_address + "directory/search/" + URLEncoder.encode(term) +
                "?n=" + PAGE_SIZE + "&offset=" + offset + "&fs=64&is=" + imageWidth + skipAuth;
        searchTask = new FeedsSearch(url, term, offset);
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /** Flags the found feeds from start on that the user already follows. */
    void markSubscribed(int start) {
        // Starts at start, so a new page checks only its own rows. Each feed is matched by URL
        // against every subscription, and flags are only ever set, never cleared.
        for (int i = start; i < InoReaderApp.dataManager.mCategoriesChild.size(); i++) {
            CategoriesChild feed = InoReaderApp.dataManager.mCategoriesChild.get(i);
            for (int x = 0; x < InoReaderApp.dataManager.mDownloadedItems.size(); x++) {
                if (InoReaderApp.dataManager.mDownloadedItems.get(x).url.equals(feed.xmlUrl)) {
                    feed.subscribedForFeed = true;
                    break;
                }
            }
        }
        adapterFeeds.notifyDataSetChanged();
    }

    boolean checkOnline() {
        if (InoReaderApp.isOnline()) return true;
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), Colors.dialog_theme[Colors.currentTheme]);
        alert.setTitle(getResources().getString(R.string.articles_message));
        alert.setMessage(getResources().getString(R.string.articles_available_online_mode));
        alert.create().show();
        return false;
    }

    void openCategory(int position) {
        // A position outside the list opens nothing.
        if (position < 0 || position >= InoReaderApp.dataManager.mCategories.size()) return;
        if (!checkOnline()) return;
        Categories category = InoReaderApp.dataManager.mCategories.get(position);

        // FeedPop reads these shared fields, so search mode is left and its paging statics are
        // reset to open the category from the top.
        searching = false;
        InoReaderApp.dataManager.search_term = "";
        InoReaderApp.dataManager.category_name = category.title;
        FeedPop.state = null;
        FeedPop.offset = 0;

        Fragment fragment = new FeedPop();
        Bundle args = new Bundle();
        // FeedPop reads the category title under the empty key
        args.putString("", category.title);
        fragment.setArguments(args);
        replaceWith(fragment);
    }

    void openFeed(int position) {
        if (position < 0 || position >= InoReaderApp.dataManager.mCategoriesChild.size()) return;
        CategoriesChild feed = InoReaderApp.dataManager.mCategoriesChild.get(position);
        // Rows with a negative visual value are not feeds and open nothing; FeedsSearch sets found
        // feeds to 1.
        if (feed.visual < 0) return;
        if (!checkOnline()) return;

        // Clears the shared article list and its paging state, so ArtPop loads this feed from the
        // start.
        InoReaderApp.dataManager.mListInoArticles.clear();
        InoReaderApp.dataManager.continuation = "";
        InoReaderApp.dataManager.mDone = false;
        InoReaderApp.dataManager.catalogDone = false;
        InoReaderApp.isSubscribed = feed.subscribedForFeed;
        InoReaderApp.dataManager.selectedItem.main_idx = position;
        InoReaderApp.dataManager.feed_idx = position;
        UIutils.hideKeyboard(getActivity());

        Fragment fragment = new ArtPop();
        Bundle args = new Bundle();
        args.putString("item_url", feed.xmlUrl);
        args.putString("item_id", "");
        args.putString("item_title", feed.title);
        fragment.setArguments(args);
        replaceWith(fragment);
    }

    /** The next screen takes this one's place, in whichever frame the activity gave it. */
    void replaceWith(Fragment fragment) {
        // getId() is the container this fragment sits in, so the new screen takes its place there.
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .replace(getId(), fragment).commit();
    }

    void setTheme() {
        view.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        view.findViewById(R.id.catalog_search_bar).setBackgroundColor(Colors.SUBSECTION_TITLE_BACKGROUND_COLOR[Colors.currentTheme]);
        Colors.setShape(etSearch, Colors.CONTENT_EDIT_BG[Colors.currentTheme], UIutils.dp2px(5));
        etSearch.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        etSearch.setHintTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        clearButton.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        listFeeds.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        Colors.setScrollBarColor(listFeeds, Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        Colors.setScrollBarColor(gridCategories, Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        adapterCategories.notifyDataSetChanged();
        adapterFeeds.notifyDataSetChanged();
    }

    void setActionBar() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar == null) return;
        actionBar.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));
        actionBar.setDisplayHomeAsUpEnabled(true);
        try {
            Drawable upArrow = getResources().getDrawable(R.drawable.ud_back_arrow_black);
            upArrow.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            actionBar.setHomeAsUpIndicator(upArrow);
        } catch (Exception e) {
        }
        SpannableString title = new SpannableString(getResources().getString(R.string.text_discover));
        title.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(title);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes any items the activity or other fragments added, leaving this screen's action
        // bar without them.
        menu.clear();
        setActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (InoReaderApp.settings.GetEnableGoogleAnalytics())
            ((InoReaderApp) getActivity().getApplication()).trackView(getActivity(), "Catalog Screen");
        setActionBar();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here so the next instance can restore where each list was scrolled.
        stateGrid = gridCategories.onSaveInstanceState();
        stateList = listFeeds.onSaveInstanceState();
        UIutils.hideKeyboard(getActivity());
    }

    @Override
    public void onDestroyView() {
        // The pending delayed search is removed before the views it would use go away.
        searchHandler.removeCallbacks(searchRunnable);
        // results that come after the screen is gone are dropped
        if (categoriesTask != null) categoriesTask.cancel(true);
        if (searchTask != null) searchTask.cancel(true);
        categoriesTask = null;
        searchTask = null;
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setColumns(newConfig.orientation);
        adapterCategories.notifyDataSetChanged();
    }

    // interface AppActionListener
    @Override
    public void onThemeChanged() {
        setTheme();
    }

    @Override
    public void onActionBarTap() {
        if (searching) listFeeds.setSelection(0);
        else gridCategories.setSelection(0);
    }

    /** True when the session has expired: the user is signed out. */
    boolean signedOut() {
        if (!InoReaderApp.expiredAuth) return false;
        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).doSignOut(false);
        return true;
    }

    class CategoriesLoad extends AsyncTask<String, int[], CategoriesResult> {
        String mUrl;

        CategoriesLoad(String url) {
            mUrl = url;
            rlLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected CategoriesResult doInBackground(String... args) {
            return categoriesParser.GetInoItems(mUrl, null);
        }

        @Override
        protected void onPostExecute(CategoriesResult result) {
            // A cancelled or replaced task leaves its result unused.
            if (categoriesTask != this) return;
            categoriesTask = null;
            // The loader stays up while a search is still running.
            if (searchTask == null) rlLoading.setVisibility(View.GONE);
            // An expired session signs the user out and the result is dropped.
            if (signedOut()) return;
            // A failed load leaves the categories shown before unchanged.
            if (!result.success) return;

            InoReaderApp.dataManager.mCategories.clear();
            InoReaderApp.dataManager.mCategories.addAll(result.Categories);
            adapterCategories.notifyDataSetChanged();
        }
    }

    class FeedsSearch extends AsyncTask<String, int[], CategoriesChildResult> {
        String mUrl;
        String mTerm;
        int mOffset;

        FeedsSearch(String url, String term, int offset) {
            mUrl = url;
            mTerm = term;
            mOffset = offset;
            // Only a first page shows the loader; later pages load behind the list.
            if (offset == 0) rlLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected CategoriesChildResult doInBackground(String... args) {
            return feedsParser.GetPopFeeds(mUrl);
        }

        @Override
        protected void onPostExecute(CategoriesChildResult result) {
            if (searchTask != this) return;
            searchTask = null;
            // The loader stays only while categories still load and the grid is the view on show.
            rlLoading.setVisibility(categoriesTask != null && !searching ? View.VISIBLE : View.GONE);
            if (signedOut()) return;
            // the text changed while this page loaded
            if (!searching || !mTerm.equals(InoReaderApp.dataManager.search_term)) return;

            // The old results are cleared here, not when the search starts, so they stay visible
            // until the new first page arrives.
            if (mOffset == 0) InoReaderApp.dataManager.mCategoriesChild.clear();
            if (!result.success) {
                // A failure ends paging; on a first page the list is left empty, without the "no
                // feeds" row.
                searchDone = true;
                adapterFeeds.notifyDataSetChanged();
                return;
            }
            int start = InoReaderApp.dataManager.mCategoriesChild.size();
            for (CategoriesChild feed : result.CategoriesChild) {
                // visual 1 marks a real feed, which openFeed accepts.
                feed.visual = 1;
                InoReaderApp.dataManager.mCategoriesChild.add(feed);
            }
            // Example: a page of 20 may have more after it; 13 rows is the last page.
            if (result.CategoriesChild.size() < PAGE_SIZE) searchDone = true;
            // nothing found: the list shows its "no feeds" row
            if (InoReaderApp.dataManager.mCategoriesChild.size() == 0) {
                CategoriesChild none = new CategoriesChild();
                none.visual = Constants.LISTITEM_NO_ITEMS;
                InoReaderApp.dataManager.mCategoriesChild.add(none);
            }
            // start is the size before this page (0 after a first-page clear), so only the new
            // rows are matched.
            markSubscribed(start);
        }
    }
}
