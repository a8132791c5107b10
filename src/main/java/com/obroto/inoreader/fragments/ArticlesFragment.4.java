package com.obroto.inoreader.fragments;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.KeyListener;
import com.obroto.inoreader.adapters.ArticlesAdapter;
import com.obroto.inoreader.adapters.RecentSearchesAdapter;
import com.obroto.inoreader.httpreq.MessageToServer;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoOfflineItem;
import com.obroto.inoreader.inotypes.SearchFilter;
import com.obroto.inoreader.listviews.InoListView;
import com.obroto.inoreader.search.SearchDatabase;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ArticlesFragment extends Fragment implements AppActionListener, KeyListener {
    public Context context = null;
    public InoListView list_articles;
    public View view;
    public Activity activity;
    public ArticlesAdapter adapter_articles;
    MenuItem imageOptions;
    MenuItem imageMark;
    boolean mScrolling = false;

    public LinearLayout llRecentSearches = null;
    ListView listRecentSearches = null;
    private RecentSearchesAdapter adapterRecentSearches = null;
    ArrayList<String> recentSearces = new ArrayList<String>();
    boolean recentSearchTapped = false;
    boolean isTrending = false;

    FrameLayout frameListArticles;
    FrameLayout frameSearchBegin;
    RelativeLayout rlSearchScope;

    LinearLayout topView;
    ImageButton buttonMark;
    RelativeLayout topBar;

    LinearLayout searchBar, searchBarBg;
    ImageView searchBarCancel, searchBarIcon, searchBarClear;
    EditText searchBarEdit;

    int scope_idx = 0;

    void sendSearchQuery(final String query) {
        final String finalQuery = query.trim();

        // Queries that are empty or whitespace only do nothing, not even touching the
        // recent-searches table.
        if (finalQuery.length() > 0) {

            try {
                llRecentSearches.setVisibility(View.GONE);

                // Non-professional users may search only in scope 0. Any other scope shows the
                // start panel again and sends no request.
                if (!InoReaderApp.dataManager.isProfessionalUser() && scope_idx != 0) {
                    frameSearchBegin.setVisibility(View.VISIBLE);
                    return;
                }
                frameSearchBegin.setVisibility(View.GONE);

                setSearchMode(true);
                InoReaderApp.dataManager.search_term = finalQuery;
                // The query is URL-encoded as UTF-8 and stored as a ready-made "&sq=" parameter.
                // search_term keeps the raw text for display.
                InoReaderApp.dataManager.search_query = "&sq=" + URLEncoder.encode(finalQuery, "utf-8");
                // Paging state is reset so GetArticles(true) starts a fresh first page for the new
                // query instead of continuing the previous one.
                mScrolling = false;
                InoReaderApp.dataManager.mDone = false;
                InoReaderApp.dataManager.dbOfset = 0;
                InoReaderApp.dataManager.continuation = "";
                InoReaderApp.dataManager.art_req_nt = "";
                GetArticles(true);
                hideKeyboard();
            } catch (Exception ignored) {
            }

            // The word is saved to the recent-searches table off the UI thread. This runs even if
            // the request above threw, as long as the trimmed query was not empty.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //insert or update word in the recent searches table
                    new SearchDatabase.SearchOpenHelper(context)
                            .addWord(finalQuery, R.drawable.ic_action_clock);
                }
            }).start();
        }
    }

    /**
     * The views and listeners are set up once, guarded by the searchBar null check. The theme
     * colours below are applied on every call, so calling it again after a theme change recolours
     * the bar.
     */
    void setupSearchBar() {
        if (searchBar == null) {
            searchBar = (LinearLayout) view.findViewById(R.id.search_bar);
            searchBarBg = (LinearLayout) searchBar.findViewById(R.id.bar_search_bg);
            searchBarCancel = (ImageView) searchBar.findViewById(R.id.bar_search_cancel);
            searchBarIcon = (ImageView) searchBar.findViewById(R.id.bar_search_icon);
            searchBarEdit = (EditText) searchBar.findViewById(R.id.bar_search_edit);
            searchBarClear = (ImageView) searchBar.findViewById(R.id.bar_search_clear);

            searchBarIcon.setVisibility(View.GONE);
            searchBarEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

            searchBarClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    searchBarEdit.setText("");
                    searchBarClear.setVisibility(View.INVISIBLE);
                }
            });

            searchBarCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    setSearchMode(false);
                    frameListArticles.setVisibility(View.VISIBLE);
                    llRecentSearches.setVisibility(View.GONE);
                    getActivity().invalidateOptionsMenu();
                }
            });

            searchBarEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    final String newText = s.toString();
                    searchBarClear.setVisibility(newText.length() > 0 ? View.VISIBLE : View.INVISIBLE);

                    // A tap on a recent search sets this text itself. The flag makes that one
                    // change hide the suggestions instead of querying for them again, and it
                    // clears itself, so the next keystroke acts as normal.
                    if (recentSearchTapped) {
                        recentSearchTapped = false;
                        llRecentSearches.setVisibility(View.GONE);
                        return;
                    }

                    // Suggestions are read off the UI thread. The list and adapter are only
                    // changed inside the posted runnable on the main handler, since the adapter
                    // has to be updated on the UI thread. It fetches at most 20 matches.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            final ArrayList<String> recent = new SearchDatabase.SearchOpenHelper(context)
                                    .resentWordsStartWith(newText, 20);

                            InoReaderApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        recentSearces.clear();
                                        recentSearces.addAll(recent);
                                        adapterRecentSearches.notifyDataSetChanged();

                                        if (recentSearces.size() > 0)
                                            llRecentSearches.setVisibility(View.VISIBLE);
                                        else
                                            llRecentSearches.setVisibility(View.GONE);
                                    } catch (Exception ignored) {
                                    }
                                }
                            });
                        }
                    }).start();
                }
            });

            searchBarEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        final String query = v.getText().toString();
                        Log.i("INOREADER", "onQueryTextSubmit: " + query);
                        sendSearchQuery(query);

                        return true;
                    }
                    return false;
                }
            });
        }
        searchBar.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
        drawable.setCornerRadius(UIutils.dp2px(5));
        searchBarBg.setBackground(drawable);
        searchBarCancel.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        searchBarIcon.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        searchBarEdit.setTextColor(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]);
        searchBarEdit.setHintTextColor(Colors.withAlpha(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], 0.4f));
        searchBarClear.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
    }

    void InitRecentSearches() {
        listRecentSearches = (ListView) view.findViewById(R.id.list_recent_searches);
        listRecentSearches.setBackgroundColor(Colors.SUBSECTION_BACKGROUND_COLOR[Colors.currentTheme]);
        adapterRecentSearches = new RecentSearchesAdapter(getActivity(), recentSearces,
                new RecentSearchesAdapter.OnViewClickListener() {
                    @Override
                    public void onItemImageClick(final int itemPosition) {
                        Log.i("INOREADER", "onItemImageClick: " + itemPosition);

                        // The position is checked before the background delete. The removal after
                        // it still uses the same index, so it expects the list to be unchanged in
                        // the meantime.
                        if (itemPosition >= 0 && itemPosition < recentSearces.size()) {
                            //delete firstly from base and then delete from list
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    new SearchDatabase.SearchOpenHelper(context)
                                            .deleteWord(recentSearces.get(itemPosition));

                                    InoReaderApp.mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            recentSearces.remove(itemPosition);
                                            adapterRecentSearches.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }).start();
                        }
                    }
                });
        listRecentSearches.setAdapter(adapterRecentSearches);

        listRecentSearches.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                String item = recentSearces.get(position);
                Log.i("INOREADER", "Item click: " + item);
                sendSearchQuery(item);
                // The flag must be set before setText, because setText fires afterTextChanged
                // straight away and reads it.
                try {
                    recentSearchTapped = true;
                    searchBarEdit.setText(item);//also update query text
                } catch (Exception ignored) {
                }
            }
        });
    }

    public void setSearchMode(boolean t) {
        if (imageOptions != null)
            imageOptions.setVisible(!t);//if search mode then hide options

        if (t) {
            topView.setVisibility(View.GONE);
            topBar.setVisibility(View.GONE);
            rlSearchScope.setVisibility(View.VISIBLE);
        } else {
            topView.setVisibility(isTrending ? View.VISIBLE : View.GONE);
            topBar.setVisibility(View.VISIBLE);
            rlSearchScope.setVisibility(View.GONE);
        }

        if (imageMark != null && !InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages")
                && !InoReaderApp.dataManager.item_id.endsWith("state/com.google/recently-read")
                && !InoReaderApp.dataManager.item_id.endsWith("state/com.google/annotated")
                && !InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending")
                && !InoReaderApp.dataManager.item_id.endsWith("state/com.google/starred")) {
            imageMark.setVisible(!InoReaderApp.settings.GetFloatingMarkAll()
                    && !t);//if search mode then hide options
        }

        // Everything below runs only when the mode really changes. Repeat calls with the same flag
        // only refresh the menu and bar visibility, so the saved article list and continuation are
        // not overwritten by an empty search list.
        if (InoReaderApp.dataManager.modeSearch != t) {
            Log.i("INOREADER", "++++ setSearchMode t: ++++");
            InoReaderApp.dataManager.modeSearch = t;

            // Running downloads are cancelled before the article list is swapped, so results for
            // the old mode are not added to the new list.
            cancelArticlesDownload();

            // Every switch resets the scope to 0, the only scope that sendSearchQuery allows for
            // non-professional users.
            scope_idx = 0;

            if (InoReaderApp.dataManager.modeSearch) { //mode search

                hideActionBar();

                searchBar.setVisibility(View.VISIBLE);
                frameSearchBegin.setVisibility(View.VISIBLE);

                InoReaderApp.dataManager.searchFilter = new SearchFilter();
                InoReaderApp.dataManager.searchFilter.resultsInId = InoReaderApp.dataManager.item_id;
                InoReaderApp.dataManager.searchFilter.resultsInTitle = InoReaderApp.dataManager.item_title;

                // modeSearch is true here, so this always picks GONE.
                buttonMark.setVisibility((InoReaderApp.settings.GetFloatingMarkAll()
                        || InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages"))
                        && !InoReaderApp.dataManager.modeSearch ? View.VISIBLE : View.GONE);
                // Combined with false, this always hides the menu mark item in this state.
                if (imageMark != null) imageMark.setVisible(InoReaderApp.settings.GetFloatingMarkAll()
                        && false);

                // The feed's paging state is stashed here and cleared, so search results page from
                // the start. The else branch puts it back when search ends. Both savedContinuation
                // and savedArtReqNT must be non-null by then, or new String throws.
                InoReaderApp.dataManager.savedContinuation = new String(InoReaderApp.dataManager.continuation);
                InoReaderApp.dataManager.savedArtReqNT = new String(InoReaderApp.dataManager.art_req_nt);
                InoReaderApp.dataManager.continuation = "";
                InoReaderApp.dataManager.art_req_nt = "";

                InoReaderApp.dataManager.mCategoriesChild.clear();

                // The visible articles are copied aside before the list is cleared. Leaving search
                // copies them back, so the feed returns without reloading.
                InoReaderApp.dataManager.mSavedListInoArticles.clear();
                InoReaderApp.dataManager.mSavedListInoArticles.addAll(InoReaderApp.dataManager.mListInoArticles);
                InoReaderApp.dataManager.mListInoArticles.clear();

                // The scroll position is saved as an article index, not a row index, so it
                // survives a change in cardsPerRow. For example, first visible row 7 with 3 cards
                // per row gives index 21.
                InoReaderApp.dataManager.articlesScrollIdx = list_articles.getFirstVisiblePosition()
                        * adapter_articles.cardsPerRow;
                int idx = list_articles.getFirstVisiblePosition();
                // getFirstVisiblePosition() counts list rows, while articlesScrollIdx counts
                // articles (row times cardsPerRow), so this child index is only right when
                // cardsPerRow is 1. Otherwise it can point past the visible rows, v comes back
                // null and the saved offset falls back to 0.
                View v = list_articles.getChildAt(InoReaderApp.dataManager.articlesScrollIdx - idx);
                InoReaderApp.dataManager.articlesScrollY = (v == null) ? 0 : (v.getTop());

                InoReaderApp.dataManager.search_query = "";
                InoReaderApp.dataManager.search_global = false;

                if (adapter_articles != null)
                    adapter_articles.notifyDataSetChanged();

                UpdateSearchItem();

                searchBarEdit.requestFocus();

                // simulate a tap on the search field to bring up the keyboard
                searchBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchBarEdit.dispatchTouchEvent(MotionEvent.obtain(
                                SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_DOWN, 0, 0, 0));
                        searchBarEdit.dispatchTouchEvent(MotionEvent.obtain(
                                SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_UP, 0, 0, 0));
                    }
                }, 150);

            } else {
                //exit mode search, will restore articles
                InoReaderApp.dataManager.searchFilter = null;
                frameSearchBegin.setVisibility(View.GONE);

                if (InoReaderApp.dataManager.item_id.endsWith("state/com.google/recently-read")
                        || InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending")
                        || InoReaderApp.dataManager.item_id.endsWith("state/com.google/annotated")) {
                    buttonMark.setVisibility(View.GONE);

                } else {
                    buttonMark.setVisibility((InoReaderApp.settings.GetFloatingMarkAll()
                            || InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages"))
                            && !InoReaderApp.dataManager.modeSearch ? View.VISIBLE : View.GONE);
                    // This always hides the menu mark item, as above.
                    if (imageMark != null) imageMark.setVisible(InoReaderApp.settings.GetFloatingMarkAll()
                            && false);
                }

                InoReaderApp.dataManager.continuation = new String(InoReaderApp.dataManager.savedContinuation);
                InoReaderApp.dataManager.art_req_nt = new String(InoReaderApp.dataManager.savedArtReqNT);
                InoReaderApp.dataManager.savedContinuation = "";
                InoReaderApp.dataManager.savedArtReqNT = "";
                InoReaderApp.dataManager.search_query = "";
                InoReaderApp.dataManager.search_global = false;
                InoReaderApp.dataManager.search_term = "";

                Log.i("INOREADER", "CONTINUATION: " + InoReaderApp.dataManager.continuation);
                InoReaderApp.dataManager.mListInoArticles.clear();
                InoReaderApp.dataManager.mListInoArticles.addAll(InoReaderApp.dataManager.mSavedListInoArticles);
                mScrolling = false;
                InoReaderApp.dataManager.mDone = false;

                if (adapter_articles != null) {
                    adapter_articles.notifyDataSetChanged();

                    // Restoring scroll and hiding the bar are posted, so they run after the
                    // adapter has laid out the restored rows.
                    list_articles.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("INOREADER", "setSearchMode scroll to: " + InoReaderApp.dataManager.articlesScrollIdx);
                            showActionBar();
                            // This turns the saved article index back into a list row. On a tablet
                            // the index is divided by 2 or 3 to match cardsPerRow. On a phone it
                            // is divided by 2 only for two-card grids (viewType 2), else it is
                            // used as is. So index 21 with 3 per row gives row 7.
                            int pos;

                            try {
                                // An offset larger than the list's height would put the target row
                                // off screen, so it is dropped to 0.
                                if (InoReaderApp.dataManager.articlesScrollY > list_articles.getHeight())
                                    InoReaderApp.dataManager.articlesScrollY = 0;

                                Log.i("INOREADER", "====== list_articles.getHeaderViewsCount = " + list_articles.getHeaderViewsCount());
                                if (InoReaderApp.isTablet) {
                                    if (adapter_articles.viewType == 2 && adapter_articles.cardsPerRow == 2)
                                        pos = InoReaderApp.dataManager.articlesScrollIdx / 2;
                                    else if (adapter_articles.viewType == 2 && adapter_articles.cardsPerRow == 3)
                                        pos = InoReaderApp.dataManager.articlesScrollIdx / 3;
                                    else
                                        pos = InoReaderApp.dataManager.articlesScrollIdx / 2;
                                } else {
                                    if (adapter_articles.viewType == 2 && adapter_articles.cardsPerRow == 2)
                                        pos = InoReaderApp.dataManager.articlesScrollIdx / 2;
                                    else
                                        pos = InoReaderApp.dataManager.articlesScrollIdx;
                                }

                                if (InoReaderApp.dataManager.article_idx >= 0)
                                    list_articles.setSelectionFromTop(pos, InoReaderApp.dataManager.articlesScrollY);

                                hideKeyboard();
                            } catch (Exception ignored) {
                            }

                            searchBar.setVisibility(View.GONE);

                            // The offset is used for this one restore only, so a later restore
                            // cannot apply a stale value.
                            InoReaderApp.dataManager.articlesScrollY = 0;//valid only one time
                        }
                    });
                }
            }

            if (InoReaderApp.dataManager.modeSearch) {
                RemoveTopBarHeader();
                AddSearchHeader();

                styleScopeButtons(false);
            } else {
                RemoveSearchHeader();
                AddTopBarHeader();
            }

            if (adapter_articles != null)
                adapter_articles.notifyDataSetChanged();

            updateHeaders(false);
        }
    }


    /**
     * Unlike AddToStars, idx is not range-checked here. A bad index throws and is swallowed by the
     * catch, so nothing happens.
     */
    void MarkUnmarkAsRead(final int idx) {
        try {
            InoReaderApp.trackEvent(context, InoReaderApp.dataManager.category_event_phone,
                    InoReaderApp.dataManager.context_menu, "Mark as read (Articles Fragment)", 1);

            // Items with a negative visual value are skipped, since they are not articles that can
            // be marked.
            if (InoReaderApp.dataManager.mListInoArticles.get(idx).visual >= 0) {
                // The read flag is flipped first, and the server tag, toast text and unread
                // counters all follow its new value. Read (1) adds the read tag and lowers the
                // counters. Unread (0) removes it and raises them.
                InoReaderApp.dataManager.mListInoArticles.get(idx).category_readed =
                        (InoReaderApp.dataManager.mListInoArticles.get(idx).category_readed == 0) ? 1 : 0;
                List<NameValuePair> data = new ArrayList<NameValuePair>();
                data.add(new NameValuePair(InoReaderApp.dataManager.mListInoArticles.get(idx).category_readed == 0 ? "r" : "a", "user/-/state/com.google/read"));
                data.add(new NameValuePair("i", Long.toString(InoReaderApp.dataManager.mListInoArticles.get(idx).id)));

                MessageToServer.SendEditTagToServer(data, (InoReaderApp.dataManager.mListInoArticles.get(idx).category_readed == 0 ?
                        activity.getResources().getString(R.string.articles_marked_as_unread) :
                        activity.getResources().getString(R.string.articles_marked_as_read)), idx);
                if (InoReaderApp.dataManager.mListInoArticles.get(idx).category_readed == 1) {
                    InoReaderApp.dataManager.mListInoArticles.get(idx).markedAsUnread = false;
                    InoReaderApp.dataManager.decrementUnreadCounters(idx);
                } else {
                    InoReaderApp.dataManager.mListInoArticles.get(idx).markedAsUnread = true;
                    InoReaderApp.dataManager.incrementUnreadCounters(idx);
                }

                adapter_articles.notifyDataSetChanged();
            }
        } catch (Exception ignored) {
        }
    }

    void AddToStars(final int idx) {
        try {
            if (idx >= 0 && idx < InoReaderApp.dataManager.mListInoArticles.size() &&
                    InoReaderApp.dataManager.mListInoArticles.get(idx).visual >= 0) {
                final InoFeedArticle art = InoReaderApp.dataManager.mListInoArticles.get(idx);

                // The star flag is toggled, and the server request adds or removes the starred tag
                // to match the new value.
                art.category_fav = (art.category_fav == 0) ? 1 : 0;

                List<NameValuePair> data = new ArrayList<NameValuePair>();
                data.add(new NameValuePair(InoReaderApp.dataManager.mListInoArticles.get(idx).category_fav == 0 ? "r" : "a", "user/-/state/com.google/starred"));
                data.add(new NameValuePair("i", Long.toString(art.id)));

                MessageToServer.SendEditTagToServer(data, (art.category_fav == 0 ?
                        getResources().getString(R.string.content_removed_from_stars) :
                        getResources().getString(R.string.content_added_to_stars)), idx);

                final int fav_val = art.category_fav;

                adapter_articles.notifyDataSetChanged();
                final InoOfflineItem offlineReadLater = InoReaderApp.dataManager.getOfflineItem("state/com.google/starred");

                // Only a new star is downloaded for offline use, and only when an offline entry
                // exists for starred items. Its flag bits 8 and 4 are passed through as the two
                // download options.
                if (offlineReadLater != null && fav_val != 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (InoReaderApp.dataManager.DownloadOfflineArticle(art,
                                    (offlineReadLater.flags & 8) != 0,
                                    (offlineReadLater.flags & 4) != 0)) {
                                InoReaderApp.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter_articles.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        } catch (Exception ignored) {
        }
    }

}
