package com.obroto.inoreader.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.KeyListener;
import com.obroto.inoreader.adapters.ArticlesAdapter;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoOfflineItem;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.swipetoloadlayout.SwipeToLoadLayout;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;
import java.net.URLEncoder;
import java.util.List;
import java.util.ListIterator;

public class ArticlesFragment extends Fragment implements AppActionListener, KeyListener
{
    public  Context              context = null;
    public  Activity             activity;
    public  ArticlesAdapter      adapter_articles;
    RelativeLayout               rlLoadArticles;
    private SwipeToLoadLayout    swipeToLoadLayout;
    TextView                     viewNewArticles;
    LinearLayout                 llButtonMarkAbove;
    LinearLayout                 viewOfflineSync;
    Animation                    animHide;
    int minScroll;
    GetArticlesFromDbTask giafdb = null;
    GetInoArticlesTask    giat   = null;
    int currentTrending = 0;
    int     newArticlesCount = 0;
    int     oldNewArticlesCount = 0;
    boolean downloadOlderArticles;
    InoOfflineItem offlineItem;
    boolean loadingNewOfflineArticles = false;


    public void GetArticles(boolean firstLoad)
    {
        //nothing to load for these items, only stop a pending refresh
        if (InoReaderApp.dataManager.item_id.equals("/article/"))
        {
            if (swipeToLoadLayout.isRefreshing())
                swipeToLoadLayout.setRefreshing(false);
            return;
        }

        if (InoReaderApp.dataManager.modeSearch && InoReaderApp.dataManager.search_query.isEmpty())
        {
            if (swipeToLoadLayout.isRefreshing())
                swipeToLoadLayout.setRefreshing(false);
            return;
        }
        else if (InoReaderApp.dataManager.item_id.isEmpty())
        {
            if (swipeToLoadLayout.isRefreshing())
                swipeToLoadLayout.setRefreshing(false);
            return;
        }
        else if (InoReaderApp.dataManager.mArticlesLoading)
            return;


        // Skipped during pull-to-refresh, so the button is hidden only for other loads.
        if (InoReaderApp.settings.GetShowMarkAboveButton() && !swipeToLoadLayout.isRefreshing())
        {
            //hide Mark All Above when loading or refreshing
            llButtonMarkAbove.setVisibility(View.GONE);
            llButtonMarkAbove.startAnimation(animHide);
        }

        if (newArticlesCount > 0 || (offlineItem != null && offlineItem.addedArticlesCount > 0))
        {
            //reset the new articles counters and move the new articles notice back
            if (InoReaderApp.dataManager.continuation.equals(""))
            {
                oldNewArticlesCount = newArticlesCount =  0;

                if (offlineItem != null)
                    offlineItem.addedArticlesCount = 0;

                // Slides the notice from its current Y back to minScroll over 250 ms.
                ValueAnimator anim = ValueAnimator.ofInt((int)viewNewArticles.getY(), minScroll).setDuration(250);

                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation)
                    {
                        Integer value = (Integer) animation.getAnimatedValue();
                        viewNewArticles.setY(value);
                    }
                });

                AnimatorSet set = new AnimatorSet();
                set.play(anim);
                set.setInterpolator(new DecelerateInterpolator());
                set.start();
            }
        }

        // On the first load the request is tried even when connectionProblem is set. Later loads
        // respect the flag and fall back to the database.
        boolean hasNetwork = firstLoad || !InoReaderApp.dataManager.connectionProblem;
        // Goes to the network unless the user is a professional user with this item marked
        // offline. A pending "&nt=" older-articles request always goes to the network, because
        // art_req_nt is non-empty.
        if (InoReaderApp.isOnline() && hasNetwork && (InoReaderApp.dataManager.userInfo == null || !InoReaderApp.dataManager.isProfessionalUser() ||
                !InoReaderApp.dataManager.isOfflineItem(InoReaderApp.dataManager.item_id) || InoReaderApp.dataManager.art_req_nt.length() > 0))
        {
            //async load articles
            final String oauth = "ino=reader";
            final String output = "output=json";
            final String pictures = "pictures=1";
            final String annotations = "annotations=1";
            final String summaries = "summaries=1";

            final String appId = "AppId=YOUR_APP_ID";
            final String appKey = "AppKey=YOUR_APP_KEY";

            // A new search (no continuation yet) starts from empty lists so results from the
            // previous query are not mixed in.
            if (InoReaderApp.dataManager.continuation.length() < 2 && InoReaderApp.dataManager.modeSearch)
            {
                //clear mListInoArticles and mCategoriesChild lists when starting a new search
                InoReaderApp.dataManager.mListInoArticles.clear();
                InoReaderApp.dataManager.mCategoriesChild.clear();
            }

            // Set before the task starts. While it is true, later calls return early at the
            // mArticlesLoading check above, so two requests never overlap.
            InoReaderApp.dataManager.mArticlesLoading = true;

            String search_item_id = InoReaderApp.dataManager.item_id;
            if (InoReaderApp.dataManager.modeSearch && InoReaderApp.dataManager.searchFilter != null)
            {
                // A global search always queries the root stream. Otherwise the query goes to the
                // stream the search filter names.
                if (InoReaderApp.dataManager.search_global)
                    search_item_id = "state/com.google/root";
                else
                    search_item_id = InoReaderApp.dataManager.searchFilter.resultsInId;
            }

            String str = "";
            if (search_item_id.endsWith("state/com.google/root"))
            {
                    str = InoReaderApp.server_address + "stream/contents?" + oauth + "&" + output + "&" + pictures + "&" + annotations + "&" + summaries;
            }
            else if (search_item_id.endsWith("state/com.google/annotated") || search_item_id.endsWith("state/com.google/annotated"))
            {
                    str = InoReaderApp.server_address+"stream/contents/user/-/"+"state/com.google/annotated"+"?"+ oauth +"&"+output+"&"+pictures+"&"+ annotations +"&"+summaries;
            }
            else if (search_item_id.endsWith("state/com.google/trending"))
            {
                    str = InoReaderApp.server_address+"stream/contents/user/-/"+"state/com.google/trending"+"?"+ oauth +"&"+output+"&"+pictures+"&"+ annotations +"&"+summaries;
                if (currentTrending == 0)
                    str += "&tab=hot";
                else if (currentTrending == 1)
                    str += "&tab=day";
                else if (currentTrending == 2)
                    str += "&tab=top_week";
            }
            else if (search_item_id.endsWith("state/com.google/recently-read"))
            {
                    str = InoReaderApp.server_address + "stream/contents/user/-/" + "state/com.google/recently-read" + "?" + oauth + "&" + output + "&" + pictures + "&" + annotations + "&" + summaries;
            }
            else if (search_item_id.endsWith("state/com.google/saved-web-pages"))
            {
                    str = InoReaderApp.server_address + "stream/contents/user/-/" + "state/com.google/saved-web-pages" + "?" + oauth + "&" + output + "&" + pictures + "&" + annotations + "&" + summaries;
            }
            else if (search_item_id.endsWith("state/com.google/starred"))
            {
                    str = InoReaderApp.server_address + "stream/contents/user/-/" + "state/com.google/starred" + "?" + oauth + "&" + output + "&" + pictures + "&" + annotations + "&" + summaries;
            }
            else if (search_item_id.endsWith("state/com.google/tags"))
            {
                // With no extra download parameters the tags stream path is used. Otherwise the
                // root contents endpoint is used with the parameters appended.
                String tags_params = addDownloadParams();
                if (tags_params.length() == 0)
                {
                        str = InoReaderApp.server_address + "stream/contents/user/-/" + "state/com.google/tags" + "?" + oauth + "&" + output + "&" + pictures + "&" + annotations + "&" + summaries;
                }
                else
                {
                        str = InoReaderApp.server_address+"stream/contents?"+oauth+"&"+output+"&"+pictures+"&"+annotations+"&"+summaries+tags_params;
                }
            }
            else if (search_item_id.endsWith("state/com.google/searches"))
            {
                    str = InoReaderApp.server_address + "stream/contents/user/-/" + "state/com.google/searches" + "?" + oauth + "&" + output + "&" + pictures + "&" + annotations + "&" + summaries;
            }
            else if (search_item_id.startsWith("feed/") || search_item_id.startsWith("user/-/team/") ||
                    search_item_id.equals("user/-/state/com.google/broadcast") || search_item_id.startsWith("user/-/channel/"))
            {
                String itid = "";
                // If encoding fails, itid stays "" and the request goes to "stream/contents/" with
                // no stream id.
                try { itid = URLEncoder.encode(search_item_id, "utf-8"); } catch(Exception e){}
                    str = InoReaderApp.server_address + "stream/contents/" + itid + "?" + oauth + "&" + output + "&" + pictures + "&" + annotations + "&" + summaries;
            }
            else if (search_item_id.contains("/label/"))
            {
                String itid = "";
                try { itid = URLEncoder.encode(search_item_id, "utf-8"); } catch(Exception e){}
                    str = InoReaderApp.server_address + "stream/contents/" + itid + "?" + oauth + "&" + output + "&" + pictures + "&" + annotations + "&" + summaries;
            }

            if (InoReaderApp.dataManager.modeSearch && InoReaderApp.dataManager.searchFilter != null)
                str += "&search_feed_popularity=" + InoReaderApp.dataManager.searchFilter.articlesFrom +
                        "&search_match=" + InoReaderApp.dataManager.searchFilter.match +
                        "&search_filters=" + InoReaderApp.dataManager.searchFilter.searchIn +
                        "&search_order=" + InoReaderApp.dataManager.searchFilter.sortBy +
                        "&search_range=" + InoReaderApp.dataManager.searchFilter.age +
                        "&search_range_from=" + InoReaderApp.dataManager.searchFilter.rangeFrom +
                        "&search_range_to=" + InoReaderApp.dataManager.searchFilter.rangeTo +
                        "&sl=" + InoReaderApp.dataManager.searchFilter.sl;

            int sort_order = InoReaderApp.settings.GetArticlesSortOrder();
            if (sort_order == 1)
                str = str + "&r=o";
            else if (sort_order == 2)
                str = str + "&r=m";

            // The unread-only exclusion is not added in search mode or for annotated items. The
            // starred inclusion is skipped for saved web pages.
            int filter = InoReaderApp.settings.GetArticlesFilter();// 1-unread only, 2-starred
            if (filter == 1)
            {
                //do not add the op in search mode
                if (!InoReaderApp.dataManager.modeSearch && !search_item_id.endsWith("state/com.google/annotated"))
                    str = str + "&xt=user/-/state/com.google/read";
            }
            else if (filter == 2)
            {
                if (!search_item_id.endsWith("state/com.google/saved-web-pages"))
                    str = str + "&it=user/-/state/com.google/starred";
            }

            // Grouping by feed applies only outside search, with unread-only filtering, and for
            // aggregate streams. Single feeds and the listed special states are excluded.
            if (!InoReaderApp.dataManager.modeSearch && InoReaderApp.settings.GetArticlesGroup() == 1 &&
                    InoReaderApp.settings.GetArticlesFilter() == 1 && !search_item_id.startsWith("feed/") &&
                            !search_item_id.endsWith("state/com.google/trending") && !search_item_id.endsWith("state/com.google/annotated") &&
                    !search_item_id.endsWith("state/com.google/recently-read") && !search_item_id.endsWith("state/com.google/saved-web-pages"))
            {
                //grouped per feed
                str = str + "&groupByFeed=1&feedOrder=" + (InoReaderApp.settings.GetSortAlphabetically() ? "0" : "1");
            }

            str = str + "&n=" + InoReaderApp.settings.GetNumberOfArticlesToPreload();
            // search_query already holds its own "&sq=" prefix, as set in handleIntent, so it is
            // appended as is. When not searching it is expected to be empty.
            str = str + InoReaderApp.dataManager.search_query;

            //add global search param
            if (InoReaderApp.dataManager.search_query.length() > 0 && InoReaderApp.dataManager.search_global)
                str = str + "&globalSearch=1";

            if (InoReaderApp.dataManager.userInfo != null && InoReaderApp.dataManager.userInfo.disableSocial != null &&
                    InoReaderApp.dataManager.userInfo.disableSocial.equals("0"))
            {
                //ask for social stats in articles
                str = str + "&likes=1&comments=1";
            }

            if (InoReaderApp.settings.isDisableLoadingImages())
                str = str + "&disableImages=1";

            if (InoReaderApp.dataManager.userInfo != null && InoReaderApp.dataManager.userInfo.imageProxyEnabled.equals("1"))
                str = str + "&imageProxy=1";

            if (!InoReaderApp.dataManager.isFreeOrSupporterUser())
                str = str + "&versions=1";

            str = str + InoReaderApp.dataManager.art_req_nt;

            // Any continuation shorter than two characters counts as none. It is normalised to ""
            // so that no "&c=" is appended and the skeleton branch below is reached.
            if (InoReaderApp.dataManager.continuation.length() < 2)
                InoReaderApp.dataManager.continuation = "";

            str = str + (InoReaderApp.dataManager.continuation.equals("") ? "" : "&c=" + InoReaderApp.dataManager.continuation);
            str = str + "&" + appId + "&" + appKey;

            // When paging, only a loading row is appended to the existing list. Placeholder rows
            // are added only for a fresh, non-offline, non-pull-to-refresh load.
            if (!InoReaderApp.dataManager.continuation.isEmpty()) {
                AddLoadingItem();
            }
            else if (!InoReaderApp.dataManager.isOfflineItem(search_item_id) && !swipeToLoadLayout.isRefreshing())
            {
                filter = InoReaderApp.settings.GetArticlesFilter();
                // At most 20 placeholder rows, cut down to the known unread or starred count so an
                // almost empty stream does not flash a full page. If the count is 0 or negative,
                // none are added.
                int skeletonCount = 20;
                switch(filter)
                {
                    case 1:
                        //unread
                        if (search_item_id.equals("state/com.google/root"))
                            skeletonCount = Math.min(skeletonCount, InoReaderApp.dataManager.getUnredCount("state/com.google/root"));
                        else if (search_item_id.equals("state/com.google/starred"))
                            skeletonCount = Math.min(skeletonCount, InoReaderApp.dataManager.starredCount);
                        else {
                            // Only the first subscription whose id matches limits the count. If no
                            // subscription matches, the cap stays 20.
                            for (InoTagSubscription s: InoReaderApp.dataManager.mDownloadedItems)
                                if (s.id.equals(search_item_id)) {
                                    skeletonCount = Math.min(skeletonCount, s.unread_cnt);
                                    break;
                                }
                        }
                        break;

                    case 2:
                        //starred
                        skeletonCount = Math.min(skeletonCount, InoReaderApp.dataManager.starredCount);
                        break;

                    default:
                        break;
                }
                Log.i("INOREADER", "skeletonCount = " + skeletonCount);
                if (skeletonCount > 0) {
                    for (int i=0; i<skeletonCount; ++i) {
                        InoFeedArticle article = new InoFeedArticle();
                        article.visual = 1003;
                        InoReaderApp.dataManager.mListInoArticles.add(article);
                    }
                    adapter_articles.notifyDataSetChanged();
                }
            }

            giat = new GetInoArticlesTask(str, null);
            giat.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
        else if (InoReaderApp.dataManager.item_id.equals("state/com.google/root") || InoReaderApp.dataManager.isOfflineItem(InoReaderApp.dataManager.item_id))
        {
            //load local articles for all articles on the column and if the item is marked as offline
            GetArticlesFromDb();
        }
        else
        {
            if (firstLoad)
                showNoConnectionItem();
        }
    }

    public void DownloadOlderArticles()
    {
        Log.i("INOREADER", "DownloadOlderArticles");
        if (!InoReaderApp.isOnline() || InoReaderApp.dataManager.connectionProblem)
        {
            InoToast.show(activity, activity.getResources().getString(R.string.check_connection), Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
            return;
        }

        String search_item_id = InoReaderApp.dataManager.item_id;
        if (InoReaderApp.dataManager.isOfflineItem(search_item_id) && !InoReaderApp.dataManager.mArticlesLoading)
        {
            long nt = 0;

            if (!InoReaderApp.dataManager.modeSearch)
            {
                // Walks backwards from the tail to find the oldest non-favourite article, whose
                // timestampUsec becomes the "&nt=" cutoff. Favourite articles found at the tail on
                // the way are removed from the list. If nothing qualifies, nt stays 0.
                ListIterator<InoFeedArticle> iter = InoReaderApp.dataManager.mListInoArticles.listIterator(InoReaderApp.dataManager.mListInoArticles.size());
                while(iter.hasPrevious())
                {
                    InoFeedArticle article = iter.previous();
                    if (article.visual < 0)
                        continue; //skip non-article items

                    if (article.category_fav == 0)
                    {
                        nt = article.timestampUsec;
                        break;
                    }
                    else
                        iter.remove();  //drop favourite articles from the tail of the list
                }

                // Removing tail items can leave article_idx past the end, so it is clamped to the
                // last index. On an empty list it becomes -1.
                if (InoReaderApp.dataManager.article_idx >= InoReaderApp.dataManager.mListInoArticles.size())
                    InoReaderApp.dataManager.article_idx = InoReaderApp.dataManager.mListInoArticles.size() - 1;

                adapter_articles.notifyDataSetChanged();
            }
            else
            {
                // Search mode has no list tail to page from, so the cutoff is "now", scaled from
                // milliseconds to microseconds to match timestampUsec. For example, 1,000 ms
                // becomes 1,000,000.
                nt = System.currentTimeMillis();
                nt *= 1000;
                InoReaderApp.dataManager.mListInoArticles.clear();
                adapter_articles.notifyDataSetChanged();
            }

            downloadOlderArticles = true;
            InoReaderApp.dataManager.art_req_nt = "&nt=" + Long.toString(nt);
            // "O" is longer than one character, so the continuation check in GetArticles keeps it
            // and sends "&c=O". A shorter value would be reset to "" and treated as a fresh load.
            InoReaderApp.dataManager.continuation = "O";
            InoReaderApp.dataManager.mDone = false;
            // Passes firstLoad=false, so a connection problem makes GetArticles skip the network
            // branch rather than bypass the check.
            GetArticles(false);
        }
    }

    void GetArticlesFromDb()
    {
        //load local articles for all articles on the column and if the item is marked as offline
        if (!InoReaderApp.dataManager.item_id.equals("state/com.google/root") && !InoReaderApp.dataManager.isOfflineItem(InoReaderApp.dataManager.item_id)) {
            showNoConnectionItem();
            return;
        }

        InoReaderApp.dataManager.mArticlesLoading = true;

        // The list is cleared only for the first page (offset 0) and not during a pull-to-refresh.
        // Later pages append to it.
        if (InoReaderApp.dataManager.dbOfset == 0 && !swipeToLoadLayout.isRefreshing())
        {
            InoReaderApp.dataManager.mListInoArticles.clear();
        }

        // Clearing these stops a later GetArticles call from reusing a network continuation or an
        // "&nt=" cutoff after a database load.
        InoReaderApp.dataManager.continuation = "";
        InoReaderApp.dataManager.art_req_nt = "";

        // An empty list shows the full-screen loader. Otherwise a loading row is added at the end.
        if (InoReaderApp.dataManager.mListInoArticles.size() < 1)
            rlLoadArticles.setVisibility(View.VISIBLE);
        else
            AddLoadingItem();

        // Offset 0 starts from the newest article (time and id 0). Later pages continue after the
        // last loaded article.
        Long artTime = InoReaderApp.dataManager.dbOfset == 0 ? 0 : InoReaderApp.dataManager.getLastArtTime();
        Long artId = InoReaderApp.dataManager.dbOfset == 0 ? 0 : InoReaderApp.dataManager.getLastArtId();

        Log.i("INOREADER",  " GetArticlesFromDb: " + InoReaderApp.dataManager.item_id + " : " + InoReaderApp.settings.GetNumberOfArticlesToPreload() + " : " + InoReaderApp.dataManager.dbOfset  + " : " + InoReaderApp.dataManager.search_term  + " : " + artTime + " : " + artId);

        giafdb = new GetArticlesFromDbTask(InoReaderApp.dataManager.item_id, InoReaderApp.settings.GetNumberOfArticlesToPreload(),
                InoReaderApp.dataManager.dbOfset, InoReaderApp.dataManager.search_term, artTime, artId);
        giafdb.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    void loadNewOfflineArticles()
    {
        // A guard so only one background read runs at a time. It is cleared on the main thread
        // once results are posted.
        if (loadingNewOfflineArticles)
            return;

        loadingNewOfflineArticles = true;

        // Fetches only articles newer than the current head. If the list is empty or the first
        // entry is not an article, the time is 0.
        final long artTime = InoReaderApp.dataManager.mListInoArticles.size() > 0 &&
                InoReaderApp.dataManager.mListInoArticles.get(0).visual >= 0 ?
                InoReaderApp.dataManager.mListInoArticles.get(0).timestampUsec : 0;

        Thread th = new Thread()
        {
            @Override
            public void run()
            {
                // Reads at most 200 rows on a background thread so the database work and HTML
                // stripping stay off the UI thread.
                final List<InoFeedArticle> articles = InoReaderApp.db.getArticlesWithParentId(InoReaderApp.dataManager.item_id, 200, -1,
                        InoReaderApp.dataManager.search_term, artTime, 0L);

                for (InoFeedArticle a : articles)
                    a.textContent = Html.fromHtml(a.content).toString().replace('\n', ' ').replace('\u00A0', ' ').replace('\uFFFC', ' ').trim();

                // If the fragment has lost its context, the results are discarded and the guard
                // flag stays set.
                if (context != null)
                {
                    Handler mainHandler = new Handler(context.getMainLooper());
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                loadingNewOfflineArticles = false;

                                if (articles.size() > 0) {
                                    // New articles go in front, so a selected index must shift by
                                    // the number inserted to keep pointing at the same article.
                                    // For example, index 3 with 5 inserted becomes 8.
                                    InoReaderApp.dataManager.mListInoArticles.addAll(0, articles);
                                    if (InoReaderApp.dataManager.article_idx >= 0)
                                        InoReaderApp.dataManager.article_idx += articles.size();
                                    // Lets the pager rebuild its pages after the indexes shifted.
                                    Intent i = new Intent("com.obroto.inoreader.PAGER_REFRESH_ARTICLES");
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                                    adapter_articles.notifyDataSetChanged();
                                }

                                // UI work is done only while the fragment is attached. The end
                                // listener checks again, because detaching can happen during the
                                // 250 ms animation.
                                if (isAdded() && viewOfflineSync.getVisibility() == View.VISIBLE) {
                                    viewOfflineSync.setAlpha(1.f);
                                    viewOfflineSync
                                            .animate()
                                            .setDuration(250)
                                            .setInterpolator(new DecelerateInterpolator(1f))
                                            .translationY(viewOfflineSync.getHeight())
                                            .alpha(0f)
                                            .setListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    super.onAnimationEnd(animation);
                                                    if (!isAdded())
                                                        return;
                                                    viewOfflineSync.setVisibility(View.GONE);
                                                    // Restores the offset and alpha after hiding, so the
                                                    // view appears in place the next time it is shown.
                                                    viewOfflineSync.setTranslationY(0);
                                                    viewOfflineSync.setAlpha(1);
                                                }
                                            });
                                }
                            }
                            catch (Exception e) {}
                        }
                    });
                }
            }
        };
        th.start();
    }

    /**
     * Replaces the whole list with the single shared no-connection entry and stops any refresh
     * spinner.
     */
    void showNoConnectionItem()
    {
        swipeToLoadLayout.setRefreshing(false);
        InoReaderApp.dataManager.mListInoArticles.clear();
        InoReaderApp.dataManager.mListInoArticles.add(InoReaderApp.dataManager.item_no_connection);
        updateHeaders(false);
        adapter_articles.notifyDataSetChanged();
    }

    private void handleIntent(Intent intent_)
    {
        final Intent intent = intent_;
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            // A new search is ignored while either loading task reference is set.
            if (giafdb != null || giat != null)
                return; //already searching

            //searching in articles activity
            String query = intent.getStringExtra(SearchManager.QUERY);

            // The query is stored with its parameter name and URL-encoded, ready to append to the
            // request. If encoding fails, the previous query is kept.
            try {InoReaderApp.dataManager.search_query = "&sq=" + URLEncoder.encode(query, "utf-8");}
            catch(Exception e){}

            refreshArticles();

            Thread thr = new Thread(new Runnable() {
                @Override
                public void run()
                {
                }
            });
            thr.start();
        }
        else if (Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            if (giafdb != null || giat != null)
                return; //already searching
        }
    }

}
