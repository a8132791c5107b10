package com.obroto.inoreader.fragments;
import android.app.Activity;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import androidx.fragment.app.Fragment;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.KeyListener;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.adapters.ArticlesAdapter;
import com.obroto.inoreader.httpreq.JsonInoArticles;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoEnclosure;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoFeedArticleResult;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.listviews.InoListView;
import com.obroto.inoreader.swipetoloadlayout.SwipeToLoadLayout;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.MiscUtils;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ArticlesFragment extends Fragment implements AppActionListener, KeyListener {

    public ArticlesAdapter adapter_articles;
    public InoListView list_articles;

    public Activity activity;
    FrameLayout frameSearchBegin;
    boolean mScrolling = false;
    GetInoArticlesTask giat = null;

    private SwipeToLoadLayout swipeToLoadLayout;
    Button buttonBottomAction;
    RelativeLayout rlLoadArticles;
    int scope_idx = 0;
    InoTagSubscription nextSection;
    boolean downloadOlderArticles;
    boolean refreshArtHighlighters = false;

    /**
     * Background loader for one page of articles. Extra headers are built off the UI thread;
     * onPostExecute merges the page into the shared article list.
     */
    class GetInoArticlesTask extends AsyncTask<String, int[], InoFeedArticleResult> {
        String mUrl;
        List<NameValuePair> mPairs;
        boolean clearList;

        @Override
        protected InoFeedArticleResult doInBackground(String... args) {

            // If the task was cancelled while the request ran, the page is emptied and marked
            // failed, so onPostExecute adds nothing from it.
            InoFeedArticleResult result = new JsonInoArticles().GetInoArticles(mUrl, mPairs, InoReaderApp.magazineImageSize);
            if (this.isCancelled()) {
                result.success = false;
                result.inoFeedArticles.clear();
                return result;
            }
            for (InoFeedArticle ifa : result.inoFeedArticles) {
                ifa.category_seen = 0;
                // Builds a one-line plain-text version of the HTML body. Newlines, non-breaking
                // spaces and object-replacement characters become spaces, then the ends are
                // trimmed.
                ifa.textContent = Html.fromHtml(ifa.content).toString().replace('\n', ' ').replace('\u00A0', ' ').replace('\uFFFC', ' ').trim();
                try {
                    // If this check throws, canBeMarked keeps its default and the article is still
                    // kept.
                    ifa.canBeMarked = InoReaderApp.dataManager.isArtReadUnreadEnabled(ifa);
                } catch (Exception ex) {
                }
            }
            // Group headers are never inserted in search mode.
            if (!InoReaderApp.dataManager.modeSearch) {
                if (InoReaderApp.settings.GetArticlesGroup() != 0) {
                    InoFeedArticle lastArt = null;
                    ListIterator<InoFeedArticle> li1 = result.inoFeedArticles.listIterator(0);
                    while (li1.hasNext()) {
                        InoFeedArticle ifa = li1.next();
                        // Grouping by source (group 1) needs a non-zero filter. It is skipped for
                        // single feeds and for the trending, annotated, recently-read and
                        // saved-web-pages streams, because those lists are not grouped by origin.
                        if (InoReaderApp.settings.GetArticlesGroup() == 1 && InoReaderApp.settings.GetArticlesFilter() != 0
                                && !InoReaderApp.dataManager.item_id.startsWith("feed/") && !InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending")
                                && !InoReaderApp.dataManager.item_id.endsWith("state/com.google/annotated") && !InoReaderApp.dataManager.item_id.endsWith("state/com.google/recently-read")
                                && !InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages")) {
                            // lastArt is always the previous real article of this page, never a
                            // header, because it is set from ifa at the end of each pass.
                            if (lastArt != null) {
                                // A source header goes in only where origin_id changes between two
                                // adjacent articles of this page.
                                if (lastArt.visual != 1001 && !lastArt.origin_id.equals(ifa.origin_id)) {
                                    InoFeedArticle ifaTemp = new InoFeedArticle();
                                    ifaTemp.visual = 1001;
                                    ifaTemp.origin_id = ifa.origin_id;
                                    ifaTemp.origin_title = ifa.origin_title;
                                    ifaTemp.timestampUsec = ifa.timestampUsec;
                                    ifaTemp.crawlTimeMsec = ifa.crawlTimeMsec;
                                    ifaTemp.category_seen = 1;
                                    ifaTemp.category_readed = 1;
                                    try {
                                        for (InoTagSubscription url : InoReaderApp.dataManager.mDownloadedItems) {
                                            if (ifaTemp.origin_id.equals(url.id)) {
                                                ifaTemp.hrefImageUrl = url.iconUrl;
                                                break;
                                            }
                                        }
                                    } catch (Exception ex) {
                                    }

                                    // set() puts the header where the article was, and add() puts
                                    // the article back right after it. The cursor then sits past
                                    // the article, so the next next() returns the following item
                                    // and the article is not visited again.
                                    li1.set(ifaTemp);
                                    li1.add(ifa);
                                }
                            } else {
                                // For the first article of a page, the decision depends on the
                                // list already shown. A header is needed on a fresh load or an
                                // empty list. It is also needed when the last shown article
                                // (visual 0) is from another source. When the list ends in a -101
                                // item, the item before it is compared instead.
                                boolean found = false;
                                try {
                                    if (clearList || InoReaderApp.dataManager.mListInoArticles.size() == 0 || (InoReaderApp.dataManager.mListInoArticles.lastElement().visual == 0 && !InoReaderApp.dataManager.mListInoArticles.lastElement().origin_id.equals(ifa.origin_id))
                                            || (InoReaderApp.dataManager.mListInoArticles.lastElement().visual == -101 && InoReaderApp.dataManager.mListInoArticles.size() > 1 && !InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.mListInoArticles.size() - 2).origin_id.equals(ifa.origin_id))) {
                                        found = true;
                                    }
                                } catch (Exception e) {
                                }

                                if (found) {
                                    InoFeedArticle ifaTemp = new InoFeedArticle();
                                    ifaTemp.visual = 1001;
                                    ifaTemp.origin_id = ifa.origin_id;
                                    ifaTemp.origin_title = ifa.origin_title;
                                    ifaTemp.timestampUsec = ifa.timestampUsec;
                                    ifaTemp.crawlTimeMsec = ifa.crawlTimeMsec;
                                    ifaTemp.category_seen = 1;
                                    ifaTemp.category_readed = 1;
                                    try {
                                        for (InoTagSubscription url : InoReaderApp.dataManager.mDownloadedItems) {
                                            if (ifaTemp.origin_id.equals(url.id)) {
                                                ifaTemp.hrefImageUrl = url.iconUrl;
                                                break;
                                            }
                                        }
                                    } catch (Exception ex) {
                                    }

                                    li1.set(ifaTemp);
                                    li1.add(ifa);
                                }
                            }
                        }
                        // Group 2 groups by the range returned by getArticleRange, and the header
                        // title shows that range. Groups 1 and 2 exclude each other because both
                        // compare the same setting.
                        if (InoReaderApp.settings.GetArticlesGroup() == 2) {
                            if (lastArt != null) {
                                // As with source headers, a range header goes in only where the
                                // range of two adjacent articles differs.
                                if (lastArt.visual != 1002 && !InoReaderApp.dataManager.getArticleRange(getActivity(), lastArt).equals(InoReaderApp.dataManager.getArticleRange(getActivity(), ifa))) {
                                    InoFeedArticle ifaTemp = new InoFeedArticle();
                                    ifaTemp.visual = 1002;
                                    ifaTemp.title = InoReaderApp.dataManager.getArticleRange(getActivity(), ifa);
                                    ifaTemp.origin_id = ifa.origin_id;
                                    ifaTemp.origin_title = ifa.origin_title;
                                    ifaTemp.timestampUsec = ifa.timestampUsec;
                                    ifaTemp.crawlTimeMsec = ifa.crawlTimeMsec;
                                    ifaTemp.category_seen = 1;
                                    ifaTemp.category_readed = 1;
                                    try {
                                        for (InoTagSubscription url : InoReaderApp.dataManager.mDownloadedItems) {
                                            if (ifaTemp.origin_id.equals(url.id)) {
                                                ifaTemp.hrefImageUrl = url.iconUrl;
                                                break;
                                            }
                                        }
                                    } catch (Exception ex) {
                                    }

                                    li1.set(ifaTemp);
                                    li1.add(ifa);
                                }
                            } else {
                                // Same first-article rule as for source headers, but ranges are
                                // compared instead of origin_id. Exceptions here skip the header.
                                try {
                                    if (clearList || InoReaderApp.dataManager.mListInoArticles.size() == 0 || (InoReaderApp.dataManager.mListInoArticles.lastElement().visual == 0 && !InoReaderApp.dataManager.getArticleRange(getActivity(), InoReaderApp.dataManager.mListInoArticles.lastElement()).equals(InoReaderApp.dataManager.getArticleRange(getActivity(), ifa)))
                                            || (InoReaderApp.dataManager.mListInoArticles.lastElement().visual == -101 && InoReaderApp.dataManager.mListInoArticles.size() > 1) && !InoReaderApp.dataManager.getArticleRange(getActivity(), InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.mListInoArticles.size() - 2)).equals(InoReaderApp.dataManager.getArticleRange(getActivity(), ifa))) {
                                        InoFeedArticle ifaTemp = new InoFeedArticle();
                                        ifaTemp.visual = 1002;
                                        ifaTemp.title = InoReaderApp.dataManager.getArticleRange(getActivity(), ifa);
                                        ifaTemp.origin_id = ifa.origin_id;
                                        ifaTemp.origin_title = ifa.origin_title;
                                        ifaTemp.timestampUsec = ifa.timestampUsec;
                                        ifaTemp.crawlTimeMsec = ifa.crawlTimeMsec;
                                        ifaTemp.category_seen = 1;
                                        ifaTemp.category_readed = 1;
                                        try {
                                            for (InoTagSubscription url : InoReaderApp.dataManager.mDownloadedItems) {
                                                if (ifaTemp.origin_id.equals(url.id)) {
                                                    ifaTemp.hrefImageUrl = url.iconUrl;
                                                    break;
                                                }
                                            }
                                        } catch (Exception ex) {
                                        }

                                        li1.set(ifaTemp);
                                        li1.add(ifa);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }

                        // Tracks the real article, not the header, for the next comparison.
                        lastArt = ifa;
                    }
                }
            }

            return result;
        }


        @Override
        protected void onPostExecute(InoFeedArticleResult result) {
            Log.i("INOREADER", "GetArticlesTask onPostExecute: " + result.success);
            // Cleared before any early return, so a finished task never leaves the loading flag
            // set.
            InoReaderApp.dataManager.mArticlesLoading = false;

            mScrolling = false;
            rlLoadArticles.setVisibility(View.GONE);

            // With expired auth the page is dropped and the user is signed out. The list and
            // headers are left untouched.
            if (InoReaderApp.expiredAuth) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).doSignOut(false);
                }

                return;
            }

            // A null giat means the fragment no longer tracks this task. Its result is discarded
            // and only the loading item is removed. Otherwise giat is cleared so a new load can
            // start.
            if (giat == null) {
                RemoveLoadingItem();
                if (adapter_articles != null)
                    adapter_articles.notifyDataSetChanged();

                return;
            }
            else {
                giat = null;
            }

            boolean removed = false;
            // Items with visual 1003 are removed before any new articles are added.
            Iterator<InoFeedArticle> li = InoReaderApp.dataManager.mListInoArticles.iterator();
            while (li.hasNext()) {
                InoFeedArticle ifa = li.next();
                if (ifa.visual == 1003) {
                    li.remove();
                    removed = true;
                }
            }
            if (removed)
                adapter_articles.notifyDataSetChanged();

            // A cancelled task still cleans up the loading item, but applies no data.
            if (isCancelled()) {
                RemoveLoadingItem();
                adapter_articles.notifyDataSetChanged();
                return;
            }

            ShowUnreadValue();

            // On failure the list is reloaded from the database, starting from offset 0.
            InoReaderApp.dataManager.connectionProblem = !result.success;
            if (!result.success) {
                int ci = 0;
                InoReaderApp.dataManager.dbOfset = ci;
                GetArticlesFromDb();
                return;
            }

            boolean saved_for_later = InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages");
            // Only a fresh, non-search load replaces the list and resets team and channel info.
            // Search results and later pages are appended.
            if (clearList && !InoReaderApp.dataManager.modeSearch) {
                InoReaderApp.dataManager.teamInfo = null;
                InoReaderApp.dataManager.channelProfile = null;
                InoReaderApp.dataManager.mListInoArticles.clear();
                InoReaderApp.dataManager.article_idx = 0;
            }

            // No-internet header is removed only when articles came online (or the stream is not
            // root) and the item is not a saved-offline one for a non-professional user.
            boolean isOnlineArticles = (InoReaderApp.isOnline() && !InoReaderApp.dataManager.connectionProblem) || !InoReaderApp.dataManager.item_id.endsWith("state/com.google/root");
            boolean isDownloadedArticles = !InoReaderApp.dataManager.isProfessionalUser() && InoReaderApp.dataManager.isSavedOfflineItem(InoReaderApp.dataManager.item_id);
            if (isOnlineArticles && !isDownloadedArticles)
                RemoveNoInternetHeader();

            // Exactly one header kind is kept, depending on the stream: tags, channel or
            // broadcast, team, or a feed with a filter other than "0".
            if (InoReaderApp.dataManager.item_id.equals("state/com.google/tags")) {
                RemoveFilterHeader();
                RemoveTeamHeader();
                RemoveChannelHeader();
                AddArtTagsHeader();
            } else {
                if (InoReaderApp.dataManager.item_id.startsWith("user/-/channel/") || InoReaderApp.dataManager.item_id.equals("user/-/state/com.google/broadcast")) {
                    RemoveArtTagsHeader();
                    RemoveFilterHeader();
                    RemoveTeamHeader();
                    AddChannelHeader();
                } else {
                    if (InoReaderApp.dataManager.item_id.startsWith("user/-/team/")) {
                        RemoveArtTagsHeader();
                        RemoveFilterHeader();
                        RemoveChannelHeader();
                        AddTeamHeader();
                    } else {
                        if (InoReaderApp.dataManager.item_id.startsWith("feed") && !MiscUtils.isNullOrEmpty(InoReaderApp.dataManager.item_filter_id)) {
                            if (!InoReaderApp.dataManager.item_filter_id.equals("0")) {
                                RemoveArtTagsHeader();
                                RemoveChannelHeader();
                                RemoveTeamHeader();
                                AddFilterHeader();
                            }
                        }
                    }
                }
            }
            if (buttonBottomAction != null)
                buttonBottomAction.setVisibility(InoReaderApp.dataManager.search_query.isEmpty() ? View.GONE : View.VISIBLE);

            // Team and channel info only replace the stored values when the response carries them.
            // A fresh load has already nulled them above.
            if (result.teamInfo != null) {
                InoReaderApp.dataManager.teamInfo = result.teamInfo;
            }
            if (result.channelProfile != null) {
                InoReaderApp.dataManager.channelProfile = result.channelProfile;
            }

            updateHeaders(false);

            if (result.inoFeedArticles.size() > 0) {

                int style = InoReaderApp.dataManager.viewType;
                // The view style is chosen anew only when the list is empty or starts with a
                // non-article item (visual < 0). Otherwise the current viewType is kept for
                // appended pages.
                if (InoReaderApp.dataManager.mListInoArticles.size() < 1 || InoReaderApp.dataManager.mListInoArticles.get(0).visual < 0) {
                    style = InoReaderApp.dataManager.getItemViewStyle(InoReaderApp.dataManager.item_id);
                    Log.i("INOREADER", "===== item: " + InoReaderApp.dataManager.item_id + " | style: " + style + " | size: " + result.inoFeedArticles.size());
                }

                for (int i = 0; i < result.inoFeedArticles.size(); i++) {
                    InoReaderApp.dataManager.mListInoArticles.add(result.inoFeedArticles.get(i));

                    // A negative style means the style is still undecided. The first appended
                    // article with a non-empty "parsedImg" enclosure settles it: -2 becomes 1, any
                    // other negative value becomes 2.
                    if (style < 0) {
                        for (InoEnclosure enclosure : result.inoFeedArticles.get(i).enclosure) {
                            if (enclosure.type == null || enclosure.href == null)
                                continue;
                            if (enclosure.type.equals("parsedImg") && !enclosure.href.equals("")) {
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

                // If no article had an image, the undecided style falls back to 0.
                if (style < 0)
                    InoReaderApp.dataManager.viewType = 0;
                else
                    InoReaderApp.dataManager.viewType = style;

                // Scrolls to the top after the list is replaced. The scroll is posted so it runs
                // after the adapter update, and it is guarded in case the view is gone by then.
                if (list_articles != null && clearList && InoReaderApp.dataManager.mListInoArticles.size() > 0) {
                    list_articles.post(new Runnable() {
                        public void run() {
                            try {
                                if (list_articles != null) {
                                    list_articles.setSelection(0);
                                }
                            } catch (Exception ex) {
                            }
                        }
                    });
                }
                // A page shorter than the preload count is taken as the end of the stream. For
                // example, 12 items with a preload count of 20 sets mDone and no further page is
                // requested.
                if (result.inoFeedArticles.size() < InoReaderApp.settings.GetNumberOfArticlesToPreload()) {
                    Log.i("INOREADER", "==== ARTICLES DONE 2 ==== [" + result.inoFeedArticles.size() + "]");
                    InoReaderApp.dataManager.mDone = true;
                    InoReaderApp.dataManager.continuation = "XXXXXXXXXXXXXXXXXXXX";
                }

                if (!InoReaderApp.dataManager.search_query.equals("")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String search_text = InoReaderApp.dataManager.search_query.substring(4);
                        }
                    }).start();
                }

                // Highlight sections are processed again for the whole list, not just the new
                // page, and only once per request of the flag.
                if (refreshArtHighlighters) {
                    refreshArtHighlighters = false;

                    for (InoFeedArticle ifa : InoReaderApp.dataManager.mListInoArticles) {
                        JsonInoArticles jia = new JsonInoArticles();
                        jia.processHighlightedSetcions(ifa);
                    }
                }

            } else {
                Log.i("INOREADER", "==== ARTICLES DONE 3 ====");
                InoReaderApp.dataManager.mDone = true;
                InoReaderApp.dataManager.continuation = "XXXXXXXXXXXXXXXXXXXX";

                // The "no more articles" toast shows only when the user explicitly asked for older
                // articles, and the flag is reset so it shows once.
                if (downloadOlderArticles) {
                    downloadOlderArticles = false;
                    InoToast.show(activity, activity.getResources().getString(R.string.no_more_articles_here), Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);
                }
            }

            // Helper items are cleared first, so at most one of the no-articles, no-connection or
            // no-more items is added below.
            RemoveNonArticleItems();

            if (InoReaderApp.dataManager.modeSearch) {
                // The search-begin frame is hidden for professional users or scope 0, and shown
                // otherwise.
                if (InoReaderApp.dataManager.isProfessionalUser() || scope_idx == 0) {
                    frameSearchBegin.setVisibility(View.GONE);
                } else {
                    frameSearchBegin.setVisibility(View.VISIBLE);
                }
            }

            if (InoReaderApp.dataManager.mListInoArticles.size() == 0) {
                // An empty list shows "no articles" when online or when the item is stored
                // offline. Otherwise it shows "no connection".
                if ((InoReaderApp.isOnline() && !InoReaderApp.dataManager.connectionProblem) || InoReaderApp.dataManager.isOfflineItem(InoReaderApp.dataManager.item_id)) {
                    AddNoArticlesItem();
                } else {
                    AddNoConnectionItem();
                }
            } else {
                if (InoReaderApp.dataManager.mDone) {
                    AddNoMoreArticlesItem();
                }
            }

            if (swipeToLoadLayout.isRefreshing())
                swipeToLoadLayout.setRefreshing(false);

            // Pull-to-load-more is only enabled at the end of the stream, with filter 1, a next
            // section to move to, and a logged-in user.
            swipeToLoadLayout.setLoadMoreEnabled(InoReaderApp.dataManager.mDone && InoReaderApp.settings.GetArticlesFilter() == 1 && nextSection != null && InoReaderApp.dataManager.isLogged());

            UpdateSearchItem();
        }


    }


}
