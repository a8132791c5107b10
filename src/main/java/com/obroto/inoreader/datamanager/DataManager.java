package com.obroto.inoreader.datamanager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.inotypes.CategoriesChild;
import com.obroto.inoreader.inotypes.InoCategory;
import com.obroto.inoreader.inotypes.InoContext;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoHomeItem;
import com.obroto.inoreader.inotypes.InoOfflineItem;
import com.obroto.inoreader.inotypes.InoProfile;
import com.obroto.inoreader.inotypes.InoSavedState;
import com.obroto.inoreader.inotypes.InoTeamInfo;
import com.obroto.inoreader.inotypes.SearchFilter;
import com.obroto.inoreader.inotypes.InoLoggedUser;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.inotypes.UserInfo;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.MiscUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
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
    public InoTeamInfo teamInfo = new InoTeamInfo();
    public InoProfile channelProfile = new InoProfile();
    public List<InoOfflineItem> mOfflineItems = new ArrayList<InoOfflineItem>();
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
     * sort ids one after another; items it doesn't name follow, by title.
     */
    public static List<InoTagSubscription> sortBySortIds(List<InoTagSubscription> items, final String preference) {
        List<InoTagSubscription> sorted = new ArrayList<InoTagSubscription>(items);
        Collections.sort(sorted, new Comparator<InoTagSubscription>() {
            @Override
            public int compare(InoTagSubscription a, InoTagSubscription b) {
                int ia = position(a), ib = position(b);
                return ia != ib ? Integer.compare(ia, ib) : a.title.compareToIgnoreCase(b.title);
            }

            private int position(InoTagSubscription item) {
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

    private static void removeUser(Vector<InoLoggedUser> users, String id) {
        for (int i = users.size() - 1; i >= 0; i--) {
            if (users.get(i).userId.equals(id)) users.remove(i);
        }
    }
}
