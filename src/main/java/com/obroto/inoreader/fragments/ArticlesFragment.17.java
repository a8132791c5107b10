package com.obroto.inoreader.fragments;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import androidx.fragment.app.Fragment;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.KeyListener;
import com.obroto.inoreader.adapters.ArticlesAdapter;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.inotypes.InoEnclosure;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoFeedArticleResult;
import com.obroto.inoreader.inotypes.InoOfflineItem;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.swipetoloadlayout.SwipeToLoadLayout;
import com.obroto.inoreader.utils.Log;
import java.util.List;
import java.util.ListIterator;

public class ArticlesFragment extends Fragment implements AppActionListener, KeyListener {

    FrameLayout frameSearchBegin;
    RelativeLayout rlLoadArticles;
    public ArticlesAdapter adapter_articles;
    boolean mScrolling = false;
    InoTagSubscription nextSection;
    InoOfflineItem offlineItem;
    private SwipeToLoadLayout swipeToLoadLayout;

    GetArticlesFromDbTask giafdb = null;
    /**
     * Reads one page of articles from the local database off the UI thread. It adds grouping
     * headers there, then appends the page to the shared article list on the UI thread.
     */
    class GetArticlesFromDbTask extends AsyncTask<String, int[], List<InoFeedArticle>> {

        String fid;
        int limit;
        int ofset;
        String searchTerm;

        Long lastArtTime;
        Long lastArtId;

        GetArticlesFromDbTask(String f, int l, int o, String s, Long lti, Long li) {
            super();
            fid = f;
            limit = l;
            ofset = o;
            searchTerm = s;
            lastArtTime = lti;
            lastArtId = li;
        }

        @Override
        protected List<InoFeedArticle> doInBackground(String... params) {

            List<InoFeedArticle> itemsFromDb = InoReaderApp.db.getArticlesWithParentId(fid, limit, ofset, searchTerm, lastArtTime, lastArtId);
            for (InoFeedArticle inoFeedArticle : itemsFromDb) {
                // Real articles start with category_seen 0, while inserted headers are created
                // with 1.
                inoFeedArticle.category_seen = 0;
                // Builds a one-line plain-text preview. Newlines, non-breaking spaces and object
                // replacement characters left by image tags all become spaces before trimming.
                String decoded = Html.fromHtml(inoFeedArticle.content).toString().replace('\n', ' ').replace('\u00a0', ' ').replace('\ufffc', ' ').trim();
                inoFeedArticle.textContent = decoded;
            }

            // Insert header items (1001 = per feed, 1002 = per date range) between groups of articles
            if (!InoReaderApp.dataManager.modeSearch) {
                if (InoReaderApp.settings.GetArticlesGroup() != 0) {
                    InoFeedArticle lastInoArticle = null;
                    ListIterator<InoFeedArticle> listIterator = itemsFromDb.listIterator(0);
                    while (listIterator.hasNext()) {

                        InoFeedArticle item = listIterator.next();

                        // Feed headers are added only when a filter is active and the current
                        // stream is not a single feed or one of the listed state streams. The
                        // other grouping modes never pass this test.
                        if (InoReaderApp.settings.GetArticlesGroup() == 1 && InoReaderApp.settings.GetArticlesFilter() != 0 && !InoReaderApp.dataManager.item_id.startsWith("feed/") && !InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending") && !InoReaderApp.dataManager.item_id.endsWith("state/com.google/annotated") && !InoReaderApp.dataManager.item_id.endsWith("state/com.google/recently-read") && !InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages")) {
                            if (lastInoArticle != null) {
                                // A header opens only where the feed changes between neighbours.
                                // lastInoArticle is always assigned a real article, never a
                                // header, so consecutive articles of one feed share a single
                                // header.
                                if (lastInoArticle.visual != 1001 && !lastInoArticle.origin_id.equals(item.origin_id)) {
                                    InoFeedArticle category = new InoFeedArticle();
                                    category.visual = 1001;
                                    category.origin_id = item.origin_id;
                                    category.origin_title = item.origin_title;
                                    category.timestampUsec = item.timestampUsec;
                                    category.crawlTimeMsec = item.crawlTimeMsec;
                                    category.category_seen = 1;
                                    category.category_readed = 1;

                                    try {
                                        // The header icon is taken from the first downloaded
                                        // subscription whose id matches the feed. If none matches,
                                        // or the lookup throws, the header keeps no icon.
                                        for (InoTagSubscription sub : InoReaderApp.dataManager.mDownloadedItems) {
                                            if (category.origin_id.equals(sub.id)) {
                                                category.hrefImageUrl = sub.iconUrl;
                                                break;
                                            }
                                        }
                                    } catch (Exception ignored) {
                                    }

                                    // The header replaces the current article, and the article is
                                    // then re-inserted after it. The cursor ends up past both, so
                                    // the next call to next() returns the following article and
                                    // the new header is never visited.
                                    listIterator.set(category);
                                    listIterator.add(item);
                                }
                            } else {
                                try {
                                    // The first article of a batch has no predecessor in this
                                    // batch, so it is compared with the tail of the list already
                                    // shown. An empty list always gets a header. If the last shown
                                    // entry has visual -101, the entry before it is compared
                                    // instead. Any exception here skips the header rather than
                                    // failing the load.
                                    if (InoReaderApp.dataManager.mListInoArticles.size() == 0 || (InoReaderApp.dataManager.mListInoArticles.lastElement().visual == 0 && !InoReaderApp.dataManager.mListInoArticles.lastElement().origin_id.equals(item.origin_id)) || (InoReaderApp.dataManager.mListInoArticles.lastElement().visual == -101 && (InoReaderApp.dataManager.mListInoArticles.size() > 1 && !InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.mListInoArticles.size() - 2).origin_id.equals(item.origin_id)))) {
                                        InoFeedArticle category = new InoFeedArticle();
                                        category.visual = 1001;
                                        category.origin_id = item.origin_id;
                                        category.origin_title = item.origin_title;
                                        category.timestampUsec = item.timestampUsec;
                                        category.crawlTimeMsec = item.crawlTimeMsec;

                                        try {
                                            for (InoTagSubscription sub : InoReaderApp.dataManager.mDownloadedItems) {
                                                if (category.origin_id.equals(sub.id)) {
                                                    category.hrefImageUrl = sub.iconUrl;
                                                    break;
                                                }
                                            }
                                        } catch (Exception ignored) {
                                        }

                                        listIterator.set(category);
                                        listIterator.add(item);
                                    }
                                } catch (Exception ignored) {
                                }
                            }

                        }


                        if (InoReaderApp.settings.GetArticlesGroup() == 2) {

                            if (lastInoArticle != null) {
                                // The same rule as feed grouping, but the key is the date range
                                // label from getArticleRange. The label is computed separately for
                                // each side of the comparison.
                                if (lastInoArticle.visual != 1002 && !InoReaderApp.dataManager.getArticleRange(getActivity(), lastInoArticle).equals(InoReaderApp.dataManager.getArticleRange(getActivity(), item))) {
                                    InoFeedArticle category = new InoFeedArticle();
                                    category.visual = 1002;
                                    category.title = InoReaderApp.dataManager.getArticleRange(getActivity(), item);
                                    category.origin_id = item.origin_id;
                                    category.origin_title = item.origin_title;
                                    category.timestampUsec = item.timestampUsec;
                                    category.crawlTimeMsec = item.crawlTimeMsec;
                                    category.category_seen = 1;
                                    category.category_readed = 1;

                                    try {
                                        for (InoTagSubscription sub : InoReaderApp.dataManager.mDownloadedItems) {
                                            if (category.origin_id.equals(sub.id)) {
                                                category.hrefImageUrl = sub.iconUrl;
                                                break;
                                            }
                                        }
                                    } catch (Exception ignored) {
                                    }

                                    listIterator.set(category);
                                    listIterator.add(item);
                                }
                            } else {
                                try {
                                    // The date-range version of the batch-boundary check: an empty
                                    // list gets a header, and otherwise the first item's range is
                                    // compared with the range of the last shown article, or the
                                    // one before a trailing -101 entry.
                                    if (InoReaderApp.dataManager.mListInoArticles.size() == 0 || (InoReaderApp.dataManager.mListInoArticles.lastElement().visual == 0 && !InoReaderApp.dataManager.getArticleRange(getActivity(), InoReaderApp.dataManager.mListInoArticles.lastElement()).equals(InoReaderApp.dataManager.getArticleRange(getActivity(), item))) || (InoReaderApp.dataManager.mListInoArticles.lastElement().visual == -101 && (InoReaderApp.dataManager.mListInoArticles.size() > 1 && !InoReaderApp.dataManager.getArticleRange(getActivity(), InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.mListInoArticles.size() - 2)).equals(InoReaderApp.dataManager.getArticleRange(getActivity(), item))))) {
                                        InoFeedArticle category = new InoFeedArticle();
                                        category.visual = 1002;
                                        category.title = InoReaderApp.dataManager.getArticleRange(getActivity(), item);
                                        category.origin_id = item.origin_id;
                                        category.origin_title = item.origin_title;
                                        category.timestampUsec = item.timestampUsec;
                                        category.crawlTimeMsec = item.crawlTimeMsec;
                                        category.category_seen = 1;
                                        category.category_readed = 1;

                                        try {
                                            for (InoTagSubscription sub : InoReaderApp.dataManager.mDownloadedItems) {
                                                if (category.origin_id.equals(sub.id)) {
                                                    category.hrefImageUrl = sub.iconUrl;
                                                    break;
                                                }
                                            }
                                        } catch (Exception ignored) {
                                        }

                                        listIterator.set(category);
                                        listIterator.add(item);
                                    }
                                } catch (Exception ignored) {
                                }
                            }

                        }
                        lastInoArticle = item;
                    }
                }
            }

            return itemsFromDb;
        }

        @Override
        protected void onPostExecute(List<InoFeedArticle> itemsFromDb) {

            InoReaderApp.dataManager.mArticlesLoading = false;
            mScrolling = false;

            Log.i("INOREADER", "GetArticlesFromDbTask onPostExecute");

            // giafdb is null when this task has been detached from the fragment. Its results are
            // dropped, but the loading row is still removed so the list does not keep a spinner.
            if (giafdb == null) {
                Log.i("INOREADER", "DB READ POST EXEC RETURN 111");
                RemoveLoadingItem();
                adapter_articles.notifyDataSetChanged();
                return;
            }
            // The reference is released before the cancel check, so a cancelled task also frees
            // the slot for a new one.
            giafdb = null;

            if (isCancelled()) {
                Log.i("INOREADER", "DB READ POST EXEC RETURN 222");
                RemoveLoadingItem();
                adapter_articles.notifyDataSetChanged();
                return;
            }

            ShowUnreadValue();
            rlLoadArticles.setVisibility(View.GONE);
            RemoveLoadingItem();
            // A pull-to-refresh replaces the list instead of appending. The list is cleared here,
            // after the stale-task checks, so an abandoned refresh leaves the old items in place.
            if (swipeToLoadLayout.isRefreshing()) {
                InoReaderApp.dataManager.mListInoArticles.clear();
                InoReaderApp.dataManager.article_idx = 0;
            }

            updateHeaders(false);

            if (itemsFromDb.size() > 0) {
                int style = InoReaderApp.dataManager.viewType;
                // The view style is recalculated only when nothing is shown yet or the first entry
                // has a negative visual. Otherwise the style already in use is kept.
                if (InoReaderApp.dataManager.mListInoArticles.size() < 1 || InoReaderApp.dataManager.mListInoArticles.get(0).visual < 0) {
                    style = InoReaderApp.dataManager.getItemViewStyle(InoReaderApp.dataManager.item_id);
                    Log.i("INOREADER", "===== item: " + InoReaderApp.dataManager.item_id + " | style: " + style + " | size: " + itemsFromDb.size());
                }

                for (int i = 0; i < itemsFromDb.size(); i++) {
                    InoReaderApp.dataManager.mListInoArticles.add(itemsFromDb.get(i));
                    // An undecided style is resolved by the first article that has a parsed image
                    if (style < 0) {
                        for (InoEnclosure item : itemsFromDb.get(i).enclosure) {
                            if (item.type != null && item.href != null && item.type.equals("parsedImg") && !item.href.equals("")) {
                                // An undecided style of -2 becomes 1 once an article with a parsed
                                // image appears, and any other negative style becomes 2. If no
                                // such image appears, line 253 falls back to 1.
                                if (style == -2) {
                                    style = 1;
                                } else {
                                    style = 2;
                                }
                                break;
                            }
                        }
                    }
                }

                if (style < 0) {
                    InoReaderApp.dataManager.viewType = 1;
                } else {
                    InoReaderApp.dataManager.viewType = style;
                }
            }

            // A page shorter than the preload size means the database has no more rows. The list
            // is marked done, and a closing entry is appended.
            if (itemsFromDb.size() < InoReaderApp.settings.GetNumberOfArticlesToPreload()) {
                Log.i("INOREADER", "==== ARTICLES DONE 1 ====");
                InoReaderApp.dataManager.mDone = true;
                InoReaderApp.dataManager.continuation = "XXXXXXXXXXXXXXXXXXXX";
                // For professional users on an offline stream, the closing entry is the
                // download-older item, added only for sort order 0. Everyone else gets the
                // no-more-articles entry.
                if (InoReaderApp.dataManager.userInfo != null && InoReaderApp.dataManager.isProfessionalUser() && InoReaderApp.dataManager.isOfflineItem(InoReaderApp.dataManager.item_id)) {
                    if (InoReaderApp.settings.GetArticlesSortOrder() == 0) {
                        InoReaderApp.dataManager.mListInoArticles.add(InoReaderApp.dataManager.item_download_older);
                    }
                } else {
                    InoReaderApp.dataManager.mListInoArticles.add(InoReaderApp.dataManager.item_no_more_articles);
                }

            }

            if (swipeToLoadLayout.isRefreshing()) {
                swipeToLoadLayout.setRefreshing(false);
            }

            adapter_articles.notifyDataSetChanged();
            InoReaderApp.dataManager.dbOfset = InoReaderApp.dataManager.dbOfset + itemsFromDb.size();

            mScrolling = false;
            // The articles were already copied by reference into the shared list, so clearing this
            // list only empties the task's own container.
            itemsFromDb.clear();
            // Loading more is allowed only after the current stream is exhausted, filter 1 is
            // active, a next section exists, and the user is logged in.
            swipeToLoadLayout.setLoadMoreEnabled(InoReaderApp.dataManager.mDone && InoReaderApp.settings.GetArticlesFilter() == 1 && nextSection != null && InoReaderApp.dataManager.isLogged());

            if (InoReaderApp.dataManager.modeSearch && InoReaderApp.dataManager.mListInoArticles.size() > 0) {
                frameSearchBegin.setVisibility(View.GONE);
            }

            // Offline sync runs only after the first page, offset 0, and not on later pages.
            if (ofset == 0) {
                if (offlineItem != null) {
                    InoReaderApp.dataManager.syncOfflineItem(offlineItem);
                    updateViewOfflineSync(offlineItem);
                }
            }

        }
    }

    /**
     * Fetches articles from the server. The constructor runs on the calling thread and decides
     * from the current continuation state whether this request starts a new list.
     */
    class GetInoArticlesTask extends AsyncTask<String, int[], InoFeedArticleResult> {
        boolean clearList;
        String mUrl;
        List<NameValuePair> mPairs;

        GetInoArticlesTask(String url, List<NameValuePair> pairs) {
            super();
            clearList = false;
            mUrl = url;
            mPairs = pairs;
            // A spinner row is added only for a fresh search with no continuation yet.
            // Pull-to-refresh has its own indicator, so it is skipped there.
            if (InoReaderApp.dataManager.continuation.isEmpty() && !swipeToLoadLayout.isRefreshing()) {
                if (InoReaderApp.dataManager.modeSearch) {
                    AddLoadingItem();
                }
            }
            // With no continuation and no pending newer-than marker, the result replaces the list
            // instead of extending it.
            if (InoReaderApp.dataManager.continuation.isEmpty() && InoReaderApp.dataManager.art_req_nt.isEmpty()) {
                clearList = true;
            }

            Log.i("INOREADER", "GetInoArticlesTask continuation: " + InoReaderApp.dataManager.continuation);
        }

    }

}
