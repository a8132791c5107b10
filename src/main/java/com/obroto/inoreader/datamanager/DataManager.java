package com.obroto.inoreader.datamanager;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.plus.PlusShare;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.ShareWebView;
import com.obroto.inoreader.activities.WebViewActivity;
import com.obroto.inoreader.httpreq.JsonInoArticles;
import com.obroto.inoreader.httpreq.MessageToServer;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.inotypes.Categories;
import com.obroto.inoreader.inotypes.CategoriesChild;
import com.obroto.inoreader.inotypes.InoCategory;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.FontSizes;
import com.obroto.inoreader.inotypes.InoContext;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoFeedArticleResult;
import com.obroto.inoreader.inotypes.InoHomeItem;
import com.obroto.inoreader.inotypes.InoOfflineItem;
import com.obroto.inoreader.inotypes.InoProfile;
import com.obroto.inoreader.inotypes.InoRule;
import com.obroto.inoreader.inotypes.InoSavedState;
import com.obroto.inoreader.inotypes.InoTeamInfo;
import com.obroto.inoreader.inotypes.LanguageTableEntry;
import com.obroto.inoreader.inotypes.NotifBody;
import com.obroto.inoreader.inotypes.SearchFilter;
import com.obroto.inoreader.inotypes.InoLoggedUser;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.inotypes.UserInfo;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.MiscUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.List;
import java.util.Vector;

/**
 * The app's state: the signed-in user and what the screens share while they run.
 */
public class DataManager {
    private static final String USER_FILE = "userKey";

    /** Feeds over the plan's limit, as subscription/list reports them. */
    public static class LimitedFeeds {
        public boolean disabled_feeds_notification;
        public boolean show_overusage_feeds_popup;
        public int overusage_data_count;
        public int overusage_data_limit;
    }

    /** The drawer row that is open: main_idx in mMainInoItems, sub_idx inside a folder (-1 none). */
    public static class SelectedItem {
        public int main_idx = 0;
        public int sub_idx = -1;
    }

    public final AppImageLoader imageLoader = new AppImageLoader();
    public String userKey = "";
    public String userId = "";
    public String userName = "";
    public String userEmail = "";
    public String userPictureUrl = "";
    public UserInfo userInfo;
    public boolean loginSuccess;
    public boolean coldStart = true;
    public String anonimSubscriptonUrl = "";

    // The stream that is open and the state of its article list.
    public String folder_id = "";
    public String item_id = "";
    public String item_title = "";
    public String item_url = "";
    public String item_channel = "";
    public String item_filter_id = "";
    public int item_filter_status;
    public Vector<InoFeedArticle> mListInoArticles = new Vector<InoFeedArticle>();
    public Vector<InoFeedArticle> mSavedListInoArticles = new Vector<InoFeedArticle>();
    public Vector<InoContext> mStack = new Vector<InoContext>();
    public int article_idx = -1;
    public int feed_idx;
    public int viewType;
    public int dbOfset;
    public int articlesScrollIdx;
    public int articlesScrollY;
    public boolean mArticlesLoading;
    public boolean connectionProblem;
    public boolean reloadArticles;
    public boolean refreshArts;
    public boolean loadNextUnreadSection;
    public boolean isArticleView;
    public boolean show_feed_title;
    public boolean backToHome;
    public boolean backArtToHome;
    public String art_req_nt = "";
    public String savedArtReqNT = "";
    public String savedContinuation = "";
    public InoSavedState inoSavedInstance;
    public boolean mContentLoading;
    public boolean mSettingsChanged;
    public boolean catalogContent;
    /** The push message or widget link the app was opened from (an empty link when none). */
    public NotifBody notification = new NotifBody();
    /** Title, subtitle and body sizes and line height for each text size setting (0..4). */
    public final List<FontSizes> fontSizes = Arrays.asList(new FontSizes(18, 12, 14, 1.3f), new FontSizes(20, 13, 16, 1.4f),
            new FontSizes(22, 14, 18, 1.5f), new FontSizes(25, 15, 20, 1.5f), new FontSizes(28, 17, 23, 1.6f));

    // Search
    public boolean modeSearch;
    public boolean search_global;
    public String search_term = "";
    public String search_query = "";
    public int search_tab_idx;
    public SearchFilter searchFilter = new SearchFilter();

    // Rows that stand for a state of the list rather than an article.
    public final InoFeedArticle item_load = placeholder(Constants.LISTITEM_LOADING);
    public final InoFeedArticle item_no_articles = placeholder(Constants.LISTITEM_NO_ARTICLES);
    public final InoFeedArticle item_no_connection = placeholder(Constants.LISTITEM_NO_CONNECTION);
    public final InoFeedArticle item_no_more_articles = placeholder(Constants.LISTITEM_NO_MORE_ARTICLES);
    public final InoFeedArticle item_download_older = placeholder(Constants.LISTITEM_DOWNLOAD_OLDER);
    public final InoHomeItem item_home_load = new InoHomeItem(Constants.LISTITEM_LOADING);

    // Home, tags, teams and channels
    public List<InoHomeItem> mHomeItems = new ArrayList<InoHomeItem>();
    public int homePageItemsCount;
    public int homeScrollY;
    public int home_idx;
    public boolean catalogSection;
    public Vector<InoTagSubscription> mListInoTags = new Vector<InoTagSubscription>();
    public Vector<CategoriesChild> mCategoriesChild = new Vector<CategoriesChild>();
    public Vector<Categories> mCategories = new Vector<Categories>();
    public String category_name = "";
    public InoTeamInfo teamInfo = new InoTeamInfo();
    public InoProfile channelProfile = new InoProfile();
    public List<InoOfflineItem> mOfflineItems = new ArrayList<InoOfflineItem>();
    // Discover and catalog
    public JSONObject catalogJSON;
    public boolean catalogDone;
    public JSONArray topicItems = new JSONArray();
    public Map<String, Vector<CategoriesChild>> selecetedCategories = new HashMap<String, Vector<CategoriesChild>>();
    public final CategoriesChild poping = new CategoriesChild();
    public Map<String, Integer> mapItemColors = new HashMap<String, Integer>();
    public String editSubscriptionId = "";
    public boolean dismissActivity;
    public boolean doRefresh;

    /** Called back with the server's answer when a feed is added. */
    public interface OnAddSubscriptionListener {
        void onAddSubscription(int httpStatus, String body);
    }

    // Rules and filters
    public List<InoRule> mListInoRules = new ArrayList<InoRule>();
    public List<InoRule> mListInoFilters = new ArrayList<InoRule>();
    public InoRule ruleEdit;
    public InoRule filterEdit;
    public int rules_item_idx = -1;
    public int filters_item_idx = -1;
    public int accountMaxRules;
    public int accountMaxRuleConditions;
    public int accountMaxRuleActions;
    public LinkedHashMap<String, String> dictFilterType = new LinkedHashMap<String, String>();
    public LinkedHashMap<String, String> dictMatchField = new LinkedHashMap<String, String>();
    public LinkedHashMap<String, String> dictMatchType = new LinkedHashMap<String, String>();
    public LinkedHashMap<String, String> dictActionType = new LinkedHashMap<String, String>();
    public LinkedHashMap<String, String> dictSupportedLanguagesTranslate = new LinkedHashMap<String, String>();
    public Map<String, LanguageTableEntry> supportedLanguages = new LinkedHashMap<String, LanguageTableEntry>();
    public LinkedHashMap<String, String> dictSupportedLanguages = new LinkedHashMap<String, String>();

    // Analytics labels
    public String category_event_phone = "phone";
    public String category_event_tablet = "tablet";
    public String button_press = "button_press";
    public String context_menu = "context_menu";

    public Vector<InoTagSubscription> mDownloadedItems = new Vector<InoTagSubscription>();
    public List<InoTagSubscription> mMainInoItems = new ArrayList<InoTagSubscription>();
    public List<InoTagSubscription> mainHeaderItems = new ArrayList<InoTagSubscription>();
    public final SelectedItem selectedItem = new SelectedItem();
    public String root_preference = "";
    public boolean mMainLoading;
    public final LimitedFeeds limitedFeeds = new LimitedFeeds();
    public int starredCount;
    public String continuation = "";
    public long ts;
    public boolean mDone;
    public int articlesFound;
    public int foundExact;
    public int toastAddTop;
    /** The name of the service being connected or saved to, for its messages. */
    public String server = "";

    public DataManager() {
        poping.visual = Constants.LISTITEM_LOADING;
        // The languages the screens can be shown in: the system's, then those the strings are
        // translated to (English only here).
        String[][] languages = {{"", InoReaderApp.context.getString(R.string.language_system)}, {"en-US", "English"}};
        for (String[] language : languages) {
            LanguageTableEntry entry = new LanguageTableEntry();
            entry.inoId = language[0];
            entry.title = language[1];
            entry.localyEnabled = true;
            supportedLanguages.put(language[0], entry);
        }
    }

    private static InoFeedArticle placeholder(int visual) {
        InoFeedArticle row = new InoFeedArticle();
        row.visual = visual;
        return row;
    }

    /** An image through the server's image proxy, the URL passed whole and encoded. */
    public static String encodeImageUrl(String url, int width) {
        return proxyBase() + "imgvault/fetch/" + urlEncode(url) + "?w=" + width;
    }

    /** An image through the server's camo proxy, the URL passed as hex. */
    public static String encodeImageUrlCamo(String url, int width) {
        return proxyBase() + "camo/" + MiscUtils.convertStringToHex(url) + "?w=" + width;
    }

    private static String proxyBase() {
        return Constants.server_api_address.replace("reader/api/0/", "");
    }

    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    public InoTagSubscription itemWithId(String id) {
        for (InoTagSubscription item : mDownloadedItems) {
            if (item.id.equals(id)) return item;
        }
        return null;
    }

    public boolean folderExists(String title) {
        return kindExists("folder", title);
    }

    public boolean tagExists(String title) {
        return kindExists("tag", title);
    }

    private boolean kindExists(String type, String title) {
        for (InoTagSubscription item : mDownloadedItems) {
            if (item.type.equals(type) && item.title.equalsIgnoreCase(title)) return true;
        }
        return false;
    }

    /** The feeds filed in a folder. */
    public List<InoTagSubscription> feedsIn(String folderId) {
        List<InoTagSubscription> feeds = new ArrayList<InoTagSubscription>();
        for (InoTagSubscription item : mDownloadedItems) {
            if (!item.id.startsWith("feed/")) continue;
            for (InoCategory c : item.inoCategories) {
                if (c.id.equals(folderId)) {
                    feeds.add(item);
                    break;
                }
            }
        }
        return feeds;
    }

    /** A folder's feeds in the folder's own order. */
    public List<InoTagSubscription> childrenOf(InoTagSubscription folder) {
        return folder.type.equals("folder") ? sortBySortIds(feedsIn(folder.id), folder.preference)
                : new ArrayList<InoTagSubscription>();
    }

    /** The streams of the drawer's tree in the order shown: each folder followed by its feeds. */
    private List<InoTagSubscription> sections() {
        List<InoTagSubscription> sections = new ArrayList<InoTagSubscription>();
        for (InoTagSubscription row : mMainInoItems) {
            if (!row.type.equals("folder") && !row.id.startsWith("feed/")) continue;
            sections.add(row);
            sections.addAll(childrenOf(row));
        }
        return sections;
    }

    /** The first stream after the open one, in the drawer's order, that has unread articles. */
    public InoTagSubscription nextSection() {
        List<InoTagSubscription> sections = sections();
        int start = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.get(i).id.equals(item_id)) start = i + 1;
        }
        for (int i = start; i < sections.size(); i++) {
            if (sections.get(i).unread_cnt > 0 && !sections.get(i).id.equals(item_id)) return sections.get(i);
        }
        return null;
    }

    /** Makes the next unread stream the open one; false when there is none. */
    public boolean prepareNextUnreadSection() {
        InoTagSubscription next = nextSection();
        if (next == null) return false;
        folder_id = next.id;
        for (InoCategory c : next.inoCategories) {
            if (c.id.contains("/label/")) folder_id = c.id;
        }
        item_id = next.id;
        item_title = next.title;
        item_url = next.id.startsWith("feed/") ? next.url : "";
        setCurrentSectionIdx();
        return true;
    }

    /** As prepareNextUnreadSection, and the list starts over for the new stream. */
    public boolean setupNextUnreadSection() {
        if (!prepareNextUnreadSection()) return false;
        mListInoArticles.clear();
        continuation = "";
        mDone = false;
        mArticlesLoading = false;
        dbOfset = 0;
        articlesScrollY = 0;
        return true;
    }

    /** Points the drawer's selection at the open stream. */
    public void setCurrentSectionIdx() {
        selectedItem.main_idx = -1;
        selectedItem.sub_idx = -1;
        for (int i = 0; i < mMainInoItems.size(); i++) {
            InoTagSubscription row = mMainInoItems.get(i);
            if (row.id.equals(item_id)) {
                selectedItem.main_idx = i;
                return;
            }
            List<InoTagSubscription> children = childrenOf(row);
            for (int j = 0; j < children.size(); j++) {
                if (children.get(j).id.equals(item_id)) {
                    selectedItem.main_idx = i;
                    selectedItem.sub_idx = j;
                    return;
                }
            }
        }
    }

    /** One article read: its feed, folders and all articles count one less. */
    public void decrementUnreadCounters(int articleIdx) {
        changeUnread(articleIdx, -1);
    }

    /** One article unread again. */
    public void incrementUnreadCounters(int articleIdx) {
        changeUnread(articleIdx, 1);
    }

    private void changeUnread(int articleIdx, int delta) {
        if (articleIdx < 0 || articleIdx >= mListInoArticles.size()) return;
        InoTagSubscription feed = itemWithId(mListInoArticles.get(articleIdx).origin_id);
        if (feed != null) feed.unread_cnt = Math.max(0, feed.unread_cnt + delta);
        countersChanged();
    }

    public void incDecStarred(int delta) {
        starredCount = Math.max(0, starredCount + delta);
        countersChanged();
    }

    /** Folder and total counts follow the feeds'; the screens showing counts are told. */
    private void countersChanged() {
        setFolderFeedCounts();
        if (mMainInoItems.size() > 1) {
            mMainInoItems.get(0).unread_cnt = getUnredCount("state/com.google/root");
            mMainInoItems.get(1).unread_cnt = starredCount;
        }
        LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent(Constants.COUNTERS_CHANGED));
    }

    /**
     * Whether an article's read state may change: not for articles 30 days old or more, nor for
     * those older than the feed's first item kept for this account.
     */
    public boolean isArtReadUnreadEnabled(InoFeedArticle article) {
        if ((System.currentTimeMillis() / 1000.0D - 30 * 24.0D * 3600.0D) * 1000000L >= article.timestampUsec) return false;
        InoTagSubscription feed = itemWithId(article.origin_id);
        return feed == null || article.timestampUsec / 1000 >= feed.firstitemmsec;
    }

    /** The list style chosen for a stream; without one, the default layout setting. */
    public int getItemViewStyle(String itemId) {
        String style = InoReaderApp.db.getParamValue("view_style:" + itemId);
        return style != null ? Integer.parseInt(style) : InoReaderApp.settings.GetDefaultLayout();
    }

    public void setItemViewStyle(String itemId, int style) {
        InoReaderApp.db.setParamValue("view_style:" + itemId, String.valueOf(style));
    }

    private InoFeedArticle lastArticle() {
        for (int i = mListInoArticles.size() - 1; i >= 0; i--) {
            if (mListInoArticles.get(i).visual >= 0) return mListInoArticles.get(i);
        }
        return null;
    }

    /** The newest-first paging key of the last article loaded from the database. */
    public long getLastArtTime() {
        InoFeedArticle last = lastArticle();
        return last == null ? 0 : last.timestampUsec;
    }

    public long getLastArtId() {
        InoFeedArticle last = lastArticle();
        return last == null ? 0 : last.id;
    }

    /** The search filter is as SearchFilter starts; a global search always names its scope. */
    public boolean isDefaultFilter(boolean searchGlobal) {
        SearchFilter d = new SearchFilter();
        return searchFilter.age == d.age && searchFilter.articlesFrom == d.articlesFrom && searchFilter.match == d.match
                && searchFilter.searchIn == d.searchIn && searchFilter.sortBy == d.sortBy
                && searchFilter.rangeFrom == d.rangeFrom && searchFilter.rangeTo == d.rangeTo
                && (!searchGlobal || searchFilter.resultsInId.equals(d.resultsInId));
    }

    /** The title of the date group an article falls in, for lists grouped by date. */
    public String getArticleRange(Context context, InoFeedArticle article) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long time = article.published * 1000L;
        if (time >= day.getTimeInMillis()) return context.getString(R.string.range_today);
        day.add(Calendar.DAY_OF_YEAR, -1);
        if (time >= day.getTimeInMillis()) return context.getString(R.string.range_yesterday);
        day.add(Calendar.DAY_OF_YEAR, -6);
        if (time >= day.getTimeInMillis()) return context.getString(R.string.range_this_week);
        return DateFormat.format("MMMM yyyy", time).toString();
    }

    /**
     * Subscribes to a feed, into a folder when categoryId names one; the listener hears the
     * server's status and answer ("OK", or why not) on the main thread.
     */
    public void addSubscription(final String url, final String categoryId, final OnAddSubscriptionListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new NameValuePair("ac", "subscribe"));
                params.add(new NameValuePair("s", url.startsWith("feed/") ? url : "feed/" + url));
                if (categoryId != null) params.add(new NameValuePair("a", categoryId));
                final int[] status = new int[1];
                final String answer = new NetRequests().sendUrlRetStatus(userKey, InoReaderApp.server_address + "subscription/edit", params, status);
                InoReaderApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAddSubscription(status[0], answer);
                    }
                });
            }
        }).start();
    }

    /** Takes a saved web page out of the saved pages, here and on the server. */
    public void deleteSavedPage(int position) {
        InoFeedArticle page = mListInoArticles.remove(position);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("r", "user/-/state/com.google/saved-web-pages"));
        params.add(new NameValuePair("i", Long.toString(page.id)));
        MessageToServer.SendEditTagToServer(params, "", -1);
    }

    /** Where the pages of articles kept offline are stored. */
    public File getArticlesCacheDir() {
        File dir = new File(InoReaderApp.context.getFilesDir(), "articles");
        dir.mkdirs();
        return dir;
    }

    /** The next article after the open one, skipping group headers; -1 at the end. */
    public int getNextArtIdx() {
        for (int i = article_idx + 1; i < mListInoArticles.size(); i++) {
            if (mListInoArticles.get(i).visual >= 0) return i;
        }
        return -1;
    }

    public int getPrevArtIdx() {
        for (int i = Math.min(article_idx, mListInoArticles.size()) - 1; i >= 0; i--) {
            if (mListInoArticles.get(i).visual >= 0) return i;
        }
        return -1;
    }

    public boolean isSubscribedForFeed(InoFeedArticle article) {
        return itemWithId(article.origin_id) != null;
    }

    // Streams kept for offline reading: flag 2 pauses one, 4 keeps images, 8 full content.

    public int idxOfflineItem(String id) {
        for (int i = 0; i < mOfflineItems.size(); i++) {
            if (mOfflineItems.get(i).id.equals(id)) return i;
        }
        return -1;
    }

    /** The stream's offline entry, whether or not it is paused. */
    public InoOfflineItem getSavedOfflineItem(String id) {
        int idx = idxOfflineItem(id);
        return idx < 0 ? null : mOfflineItems.get(idx);
    }

    public boolean isSavedOfflineItem(String id) {
        return getSavedOfflineItem(id) != null;
    }

    /** The stream's offline entry when it is kept offline now (not paused). */
    public InoOfflineItem getOfflineItem(String id) {
        InoOfflineItem item = getSavedOfflineItem(id);
        return item != null && (item.flags & 2) == 0 ? item : null;
    }

    public boolean isOfflineItem(String id) {
        return getOfflineItem(id) != null;
    }

    /** Downloads the stream's newest articles (item.count) into the database, in the background. */
    public void syncOfflineItem(final InoOfflineItem item) {
        if (item.syncing) return;
        item.syncing = true;
        item.percentComplete = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = InoReaderApp.server_address + "stream/contents/" + urlEncode(item.id.startsWith("feed/") || item.id.startsWith("user/") ? item.id : "user/-/" + item.id)
                        + "?n=" + item.count + "&output=json";
                InoFeedArticleResult result = new JsonInoArticles().GetInoOfflineArticles(url, null, InoReaderApp.magazineImageSize);
                if (result.success) {
                    InoReaderApp.db.addArticlesToStream(result.inoFeedArticles, item.id);
                    item.addedArticlesCount = result.inoFeedArticles.size();
                    if (result.inoFeedArticles.size() > 0) item.newestArtTime = result.inoFeedArticles.get(0).published;
                }
                item.percentComplete = 100;
                item.syncing = false;
                InoReaderApp.db.addOfflineItem(item);
                LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent(Constants.OFFLINE_SYNC));
            }
        }).start();
    }

    /**
     * Keeps one article for offline reading; with fullContent its page text is fetched first.
     * Images are shown from the image loader's cache. False when nothing could be kept.
     */
    public boolean DownloadOfflineArticle(InoFeedArticle article, boolean fullContent, boolean images) {
        if (fullContent) {
            JSONObject page = new NetRequests().getJSONFromUrl(InoReaderApp.server_address + "mobilize?article_id=" + article.id);
            if (page != null && page.optString("content").length() > 0) article.webContent = page.optString("content");
        }
        Vector<InoFeedArticle> one = new Vector<InoFeedArticle>();
        one.add(article);
        InoReaderApp.db.addArticlesToStream(one, "state/com.google/starred");
        return InoReaderApp.db.articleExists(article.id);
    }

    // Sharing the open article (article_idx).

    private InoFeedArticle openArticle() {
        return mListInoArticles.get(article_idx);
    }

    public void defaultShare(Activity activity) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, openArticle().title);
        share.putExtra(Intent.EXTRA_TEXT, openArticle().title + " " + openArticle().canonical);
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.content_select_an_action)));
    }

    public void CopyLink(Activity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", openArticle().canonical));
        InoToast.show(activity, activity.getString(R.string.share_copy_link), Colors.TEXT_COLOR_POPUP[Colors.currentTheme],
                Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);
    }

    /** Hands the link to the app that owns a package, or to any that takes it. */
    private void sendToApp(Activity activity, String packageName) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, openArticle().canonical);
        share.setPackage(packageName);
        if (share.resolveActivity(activity.getPackageManager()) == null) share.setPackage(null);
        activity.startActivity(share);
    }

    public void SendToFaceBook(Activity activity) {
        sendToApp(activity, "com.facebook.katana");
    }

    public void SendToMessenger(Activity activity) {
        sendToApp(activity, "com.facebook.orca");
    }

    public void SendToTwitter(Activity activity) {
        sendToApp(activity, "com.twitter.android");
    }

    public void SendToGooglePlus(Activity activity) {
        activity.startActivity(new PlusShare.Builder(activity).setType("text/plain").setText(openArticle().title)
                .setContentUrl(Uri.parse(openArticle().canonical)).getIntent());
    }

    public void SendToMail(Activity activity) {
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        mail.putExtra(Intent.EXTRA_SUBJECT, openArticle().title);
        mail.putExtra(Intent.EXTRA_TEXT, openArticle().canonical);
        activity.startActivity(mail);
    }

    public void SendToGMail(Activity activity) {
        Intent mail = new Intent(Intent.ACTION_SEND);
        mail.setType("message/rfc822");
        mail.putExtra(Intent.EXTRA_SUBJECT, openArticle().title);
        mail.putExtra(Intent.EXTRA_TEXT, openArticle().canonical);
        mail.setPackage("com.google.android.gm");
        if (mail.resolveActivity(activity.getPackageManager()) == null) mail.setPackage(null);
        activity.startActivity(mail);
    }

    public void SendToPocket(Activity activity) {
        sendToService(activity, "pocket", "Pocket");
    }

    public void SendToEvernote(Activity activity) {
        sendToService(activity, "evernote", "Evernote");
    }

    public void SendToInstapaper(Activity activity) {
        sendToService(activity, "instapaper", "Instapaper");
    }

    public void SendToOneNote(Activity activity) {
        sendToService(activity, "onenote", "OneNote");
    }

    public void SendToDropBox(Activity activity) {
        sendToService(activity, "dropbox", "Dropbox");
    }

    public void SendToGoogleDrive(Activity activity) {
        sendToService(activity, "gdrive", "Google Drive");
    }

    public void SendToRaindrop(Activity activity) {
        sendToService(activity, "raindrop", "Raindrop");
    }

    /**
     * Saves the open article to a connected service, or takes it out again; a service not yet
     * connected is connected first, on the server's service_connect page.
     */
    private void sendToService(Activity activity, String service, String title) {
        if (!isConnected(service)) {
            connectWith(activity, service, title);
            return;
        }
        server = title;
        InoFeedArticle article = openArticle();
        int saved;
        try {
            Field flag = InoFeedArticle.class.getField("category_" + service);
            saved = flag.getInt(article) == 0 ? 1 : 0;
            flag.setInt(article, saved);
        } catch (Exception e) {
            return;
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair(saved == 1 ? "a" : "r", "user/-/state/com.google/" + service));
        params.add(new NameValuePair("i", Long.toString(article.id)));
        MessageToServer.SendEditTagToServer(params, activity.getString(saved == 1 ? R.string.share_saved_to : R.string.share_removed_from, title), article_idx);
    }

    public boolean isAvailablePocket() {
        return isConnected("pocket");
    }

    public boolean isAvailableEvernote() {
        return isConnected("evernote");
    }

    public boolean isAvailableInstapaper() {
        return isConnected("instapaper");
    }

    public boolean isAvailableOnenote() {
        return isConnected("onenote");
    }

    public boolean isAvailableDropbox() {
        return isConnected("dropbox");
    }

    public boolean isAvailableGdrive() {
        return isConnected("gdrive");
    }

    public boolean isAvailableRaindrop() {
        return isConnected("raindrop");
    }

    private boolean isConnected(String service) {
        return userInfo != null && userInfo.connectedAccounts.contains(service);
    }

    public void connectWithPocket(Activity activity) {
        connectWith(activity, "pocket", "Pocket");
    }

    public void connectWithEvernote(Activity activity) {
        connectWith(activity, "evernote", "Evernote");
    }

    public void connectWithInstapaper(Activity activity) {
        connectWith(activity, "instapaper", "Instapaper");
    }

    public void connectWithOneNote(Activity activity) {
        connectWith(activity, "onenote", "OneNote");
    }

    public void connectWithDropBox(Activity activity) {
        connectWith(activity, "dropbox", "Dropbox");
    }

    public void connectWithGoogleDrive(Activity activity) {
        connectWith(activity, "gdrive", "Google Drive");
    }

    public void connectWithRaindrop(Activity activity) {
        connectWith(activity, "raindrop", "Raindrop");
    }

    /** Connects an outside service to the account, on the server's service_connect page. */
    private void connectWith(Activity activity, String service, String title) {
        server = title;
        Intent connect = new Intent(activity, ShareWebView.class);
        connect.putExtra("link", InoReaderApp.server_address + "service_connect?service_name=" + service);
        activity.startActivity(connect);
    }

    /** The rule editors' choices: each key the server knows, with the text shown for it. */
    public void initDictionaries(Activity activity) {
        fill(activity, dictFilterType, R.array.dict_filter_type_keys, R.array.dict_filter_type_labels);
        fill(activity, dictMatchField, R.array.dict_match_field_keys, R.array.dict_match_field_labels);
        fill(activity, dictMatchType, R.array.dict_match_type_keys, R.array.dict_match_type_labels);
        fill(activity, dictActionType, R.array.dict_action_type_keys, R.array.dict_action_type_labels);
    }

    private static void fill(Activity activity, LinkedHashMap<String, String> dict, int keys, int labels) {
        String[] k = activity.getResources().getStringArray(keys);
        String[] l = activity.getResources().getStringArray(labels);
        dict.clear();
        for (int i = 0; i < k.length; i++) dict.put(k[i], l[i]);
    }

    /** A language's name for its code; "" is the system's language. */
    public String GetCurLanguage(String langId) {
        if (langId == null || langId.isEmpty()) return InoReaderApp.context.getString(R.string.language_system);
        if (dictSupportedLanguages.containsKey(langId)) return dictSupportedLanguages.get(langId);
        return MiscUtils.getLocale(langId).getDisplayName();
    }

    /** The language the app speaks, as the server names languages. */
    public String GetInoLang() {
        String lang = InoReaderApp.settings.GetLanguage();
        return lang.isEmpty() ? Locale.getDefault().getLanguage() : lang;
    }

    /** The time since a moment (epoch ms) as the shortest readable text: "5m", "3h", "2d". */
    public String timeDif(double millis) {
        long minutes = (long) ((System.currentTimeMillis() - millis) / 60000);
        if (minutes < 60) return Math.max(minutes, 1) + "m";
        if (minutes < 24 * 60) return (minutes / 60) + "h";
        return (minutes / (24 * 60)) + "d";
    }

    public boolean introPresented() {
        return "1".equals(InoReaderApp.db.getParamValue("intro_presented"));
    }

    public void setIntroPresented() {
        InoReaderApp.db.setParamValue("intro_presented", "1");
    }

    /** Remembers that a popup was shown, so it is not shown again. */
    public void setStoredKey(String key) {
        addToParamSet("shown_popups", key);
    }

    /** The promotion shown last (user-info's current_promo). */
    public JSONObject currentPromo;

    /** Remembers the promotion the user has seen, by its id. */
    public void saveViewedPromoIds() {
        if (currentPromo != null) addToParamSet("viewed_promos", currentPromo.optString("id"));
    }

    public boolean promoViewed(JSONObject promo) {
        String stored = InoReaderApp.db.getParamValue("viewed_promos");
        return stored != null && stored.contains(JSONObject.quote(promo.optString("id")));
    }

    private static void addToParamSet(String param, String value) {
        try {
            String stored = InoReaderApp.db.getParamValue(param);
            JSONArray set = new JSONArray(stored == null ? "[]" : stored);
            for (int i = 0; i < set.length(); i++) if (set.getString(i).equals(value)) return;
            InoReaderApp.db.setParamValue(param, set.put(value).toString());
        } catch (Exception e) {
            Log.e("INOREADER", "addToParamSet: " + e);
        }
    }

    public void saveCatalogJSON() {
        if (catalogJSON != null) InoReaderApp.db.setParamValue("catalog_json", catalogJSON.toString());
    }

    public void saveSupportedLanguagesTranslate() {
        InoReaderApp.db.setParamValue("languages_translate", new JSONObject(dictSupportedLanguagesTranslate).toString());
    }

    /** Removes the kept pages of articles that are no longer in the database. */
    public void deleteCahceForArticlesNotInDB() {
        File[] files = getArticlesCacheDir().listFiles();
        if (files == null) return;
        for (File f : files) {
            try {
                if (!InoReaderApp.db.articleExists(Long.parseLong(f.getName().replaceAll("\\D.*", "")))) f.delete();
            } catch (NumberFormatException e) {
                f.delete();
            }
        }
    }

    /** Opens a link in the browser the settings name: the app's own view, custom tabs or another app. */
    public void showCustomChromeTabs(String url, Activity activity) {
        int browser = InoReaderApp.settings.GetUsedBrowser();
        if (browser == 1 && InoReaderApp.isChromeTabsAvailable()) {
            new CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(url));
        } else if (browser == 2) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            activity.startActivity(new Intent(activity, WebViewActivity.class).putExtra("link", url));
        }
    }

    /** A folder's unread count is the sum of its feeds'. */
    public void setFolderFeedCounts() {
        for (InoTagSubscription item : mDownloadedItems) {
            if (!item.type.equals("folder")) continue;
            item.unread_cnt = 0;
            for (InoTagSubscription feed : feedsIn(item.id)) item.unread_cnt += feed.unread_cnt;
        }
    }

    /** Unread articles of a stream; all articles ("state/com.google/root") counts every feed. */
    public int getUnredCount(String itemId) {
        if (itemId.endsWith("state/com.google/root")) {
            int all = 0;
            for (InoTagSubscription item : mDownloadedItems) if (item.id.startsWith("feed/")) all += item.unread_cnt;
            return all;
        }
        InoTagSubscription item = itemWithId(itemId);
        return item == null ? 0 : item.unread_cnt;
    }

    /**
     * Orders items as a stream preference lists them: the preference is the items' 8-character
     * sort ids one after another; items it doesn't name follow, by title. With "sort
     * alphabetically" on, folders come first, then feeds, each by title (as the subscription editor).
     */
    public static List<InoTagSubscription> sortBySortIds(List<InoTagSubscription> items, final String preference) {
        final boolean alphabetically = InoReaderApp.settings.GetSortAlphabetically();
        List<InoTagSubscription> sorted = new ArrayList<InoTagSubscription>(items);
        Collections.sort(sorted, new Comparator<InoTagSubscription>() {
            @Override
            public int compare(InoTagSubscription a, InoTagSubscription b) {
                int ia = position(a), ib = position(b);
                return ia != ib ? Integer.compare(ia, ib) : a.title.compareToIgnoreCase(b.title);
            }

            private int position(InoTagSubscription item) {
                if (alphabetically) return item.id.startsWith("feed/") ? 1 : 0;
                for (int i = 0; preference != null && i + 8 <= preference.length(); i += 8) {
                    if (preference.startsWith(item.sortid, i) && item.sortid.length() == 8) return i / 8;
                }
                return Integer.MAX_VALUE;
            }
        });
        return sorted;
    }

    public boolean isLogged() {
        return userKey != null && userKey.length() > 0;
    }

    public boolean isFreeOrSupporterUser() {
        return userInfo == null || userInfo.accountType.equals("Free") || userInfo.accountType.equals("Supporter");
    }

    public boolean isProfessionalUser() {
        return !isFreeOrSupporterUser();
    }

    /** Writes the signed-in user to the user file; an empty key signs out. */
    public void SaveUserData() {
        JSONObject o = new JSONObject();
        try {
            o.put("userKey", userKey).put("userId", userId).put("userName", userName)
                    .put("userEmail", userEmail).put("userPictureUrl", userPictureUrl);
            try (FileOutputStream out = new FileOutputStream(userFile())) {
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.e("INOREADER", "SaveUserData: " + e);
        }
    }

    /** Reads the user file; true when a signed-in user was stored. */
    public boolean LoadUserData() {
        File f = userFile();
        if (!f.exists()) return false;
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] data = new byte[(int) f.length()];
            int n = in.read(data);
            JSONObject o = new JSONObject(new String(data, 0, Math.max(n, 0), StandardCharsets.UTF_8));
            userKey = o.optString("userKey");
            userId = o.optString("userId");
            userName = o.optString("userName");
            userEmail = o.optString("userEmail");
            userPictureUrl = o.optString("userPictureUrl");
            userInfo = InoReaderApp.db.getUserInfo();
            String catalog = InoReaderApp.db.getParamValue("catalog_json");
            if (catalog != null) catalogJSON = new JSONObject(catalog);
            String languages = InoReaderApp.db.getParamValue("languages_translate");
            if (languages != null) {
                JSONObject l = new JSONObject(languages);
                for (Iterator<String> it = l.keys(); it.hasNext(); ) {
                    String code = it.next();
                    dictSupportedLanguagesTranslate.put(code, l.getString(code));
                }
            }
            mOfflineItems.addAll(InoReaderApp.db.getOfflineItems());
        } catch (Exception e) {
            Log.e("INOREADER", "LoadUserData: " + e);
            return false;
        }
        return isLogged();
    }

    private File userFile() {
        return new File(InoReaderApp.context.getFilesDir(), USER_FILE);
    }

    /** The other accounts signed in on this device, kept so the user can switch back to them. */
    public Vector<InoLoggedUser> loggedUsers() {
        Vector<InoLoggedUser> users = new Vector<InoLoggedUser>();
        try {
            String stored = InoReaderApp.db.getParamValue("logged_users");
            JSONArray a = new JSONArray(stored == null ? "[]" : stored);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                users.add(new InoLoggedUser(o.optString("userId"), o.optString("userName"), o.optString("userEmail"),
                        o.optString("userPictureUrl"), o.optString("userKey")));
            }
        } catch (Exception e) {
            Log.e("INOREADER", "loggedUsers: " + e);
        }
        return users;
    }

    private void saveLoggedUsers(Vector<InoLoggedUser> users) {
        JSONArray a = new JSONArray();
        try {
            for (InoLoggedUser u : users) {
                a.put(new JSONObject().put("userId", u.userId).put("userName", u.userName).put("userEmail", u.userEmail)
                        .put("userPictureUrl", u.userPictureUrl).put("userKey", u.userKey));
            }
        } catch (Exception e) {
            Log.e("INOREADER", "saveLoggedUsers: " + e);
        }
        InoReaderApp.db.setParamValue("logged_users", a.toString());
    }

    /** Keeps the current account in the list before another one signs in. */
    public void addLoggedUser() {
        Vector<InoLoggedUser> users = loggedUsers();
        removeUser(users, userId);
        users.add(new InoLoggedUser(userId, userName, userEmail, userPictureUrl, userKey));
        saveLoggedUsers(users);
    }

    /** The current account is no longer one to switch to. */
    public void removeLogedUser() {
        Vector<InoLoggedUser> users = loggedUsers();
        removeUser(users, userId);
        saveLoggedUsers(users);
    }

    /**
     * Makes another signed-in account the current one, without Home and the tree loaded for the
     * one before; a current one stays in the list.
     */
    public void switchToUser(InoLoggedUser user) {
        if (isLogged()) addLoggedUser();
        userKey = user.userKey;
        userId = user.userId;
        userName = user.userName;
        userEmail = user.userEmail;
        userPictureUrl = user.userPictureUrl;
        userInfo = null;
        mHomeItems.clear();
        mDownloadedItems.clear();
        SaveUserData();
        removeLogedUser();
    }

    private static void removeUser(Vector<InoLoggedUser> users, String id) {
        for (int i = users.size() - 1; i >= 0; i--) {
            if (users.get(i).userId.equals(id)) users.remove(i);
        }
    }
}
