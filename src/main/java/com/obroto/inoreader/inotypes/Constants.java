/*
 * Holds the app-wide static values that other classes read directly: view-type codes for list
 * rows, intent action strings for broadcasts between screens, key names, bit masks and status
 * codes for article state, and text sizes for phone and tablet layouts. BLOGGER_IMAGE_SIZE is the
 * only value computed at runtime, by calling UIutils.dp2px once during class initialization. Most
 * members are compile-time constants, so the compiler copies their values into callers, and
 * changing one means rebuilding those callers. FEED_PICTURE_SIZE and the TAG_ ids are not final
 * and can be reassigned at runtime.
 */
package com.obroto.inoreader.inotypes;

import com.obroto.inoreader.utils.UIutils;

public class Constants {

    // Listing item view type codes
    public static final int LISTITEM_DISCOVER = -1;
    public static final int LISTITEM_LIBRARY = -10;
    public static final int LISTITEM_STARRED= -3;
    public static final int LISTITEM_RECENTLY_READ = -11;
    public static final int LISTITEM_SAVED_WEB_PAGES = -12;
    public static final int LISTITEM_TAG_LIST = -13;
    public static final int LISTITEM_TAGS = -14;
    public static final int LISTITEM_SEARCHES = -15;
    public static final int LISTITEM_SUBSCRIPTIONS = -21;
    public static final int LISTITEM_ANNOTATED = -16;
    public static final int LISTITEM_AUTOMATION = -54;
    public static final int LISTITEM_AUTOMATION_RULES = -55;
    public static final int LISTITEM_AUTOMATION_HIGHLIGHTERS = -56;
    public static final int LISTITEM_LIMITED_FEEDS = -31;

    public static final int LISTITEM_CHANNELS = -52;
    public static final int LISTITEM_TEAMS = -51;
    public static final int LISTITEM_MY_CHANNEL = -53;
    public static final int LISTITEM_ALL_ARTICLES = -2;
    /**
     * Codes from -100 down to -109 mark placeholder and status rows rather than content, and the
     * next free code in this run is -110.
     */
    public static final int LISTITEM_DIVIDER = -100;
    public static final int LISTITEM_LOADING = -101;
    public static final int LISTITEM_NO_ARTICLES = -102;
    public static final int LISTITEM_NO_CONNECTION = -103;
    public static final int LISTITEM_DIVIDER_EMPTY = -104;
    public static final int LISTITEM_NO_ITEMS = -105;
    public static final int LISTITEM_WELCOME = -106;
    public static final int LISTITEM_DOWNLOAD_OLDER = -107;
    public static final int LISTITEM_NO_MORE_ARTICLES = -108;
    public static final int LISTITEM_SECTION_TITLE = -109;

    /**
     * Article rows use positive codes above 1000, so they can never collide with the negative
     * drawer and placeholder codes.
     */
    public static final int LISTITEM_ART_FEED = 1001;
    public static final int LISTITEM_ART_DATE = 1002;
    public static final int LISTITEM_ART_SKELETON = 1003;



    public static final String BACKUP_FILE="inoreader_backup.zip";
    /**
     * Action strings carry the package name as a prefix so they stay unique among intents on the
     * device, and a receiver must register the exact same string to get them.
     */
    public static final String DB_ITEMS_LOADED = "com.obroto.inoreader.DB_ITEMS_LOADED";
    public static final String SHOW_LIMIT_EXCEEDED_POPUP = "com.obroto.inoreader.SHOW_LIMIT_EXCEEDED_POPUP";
    public static final String SHOW_PLAN_POPUP = "com.obroto.inoreader.SHOW_PLAN_POPUP";
    public static final String SHOW_CONTACT_SUPPORT = "com.obroto.inoreader.SHOW_CONTACT_SUPPORT";
    public static final String SHOW_HIGHLIGHTERS = "com.obroto.inoreader.SHOW_HIGHLIGHTERS";
    public static final String SHOW_RULES = "com.obroto.inoreader.SHOW_RULES";
    public static final String REFRESH_ITEMS = "com.obroto.inoreader.REFRESH_ITEMS";
    public static final String ITEMS_UPDATED = "com.obroto.inoreader.ITEMS_UPDATED";
    public static final String TREE_UPDATED = "com.obroto.inoreader.TREE_UPDATED";
    public static final String SHOW_DISCOVER = "com.obroto.inoreader.SHOW_DISCOVER";
    public static final String SHOW_SETTINGS="com.obroto.inoreader.SHOW_SETTINGS";
    public static final String SHOW_SERVICE_STATUS="com.obroto.inoreader.SHOW_SERVICE_STATUS";
    public static final String UPGRARDE_ACCOUNT="com.obroto.inoreader.UPGRARDE_ACCOUNT";
    /**
     * These two have no package prefix, so they match only the same bare literal.
     */
    public static final String RUN_AFTER_TASK_KILLER="RUN_AFTER_TASK_KILLER";
    public static final String HIGHLIGHT_COMMENT="HIGHLIGHT_COMMENT";
    public static final String HIGHLIGHT_ITEM="com.obroto.inoreader.HIGHLIGHT_ITEM";
    public static final String RELOAD_ITEMS_ARTICLES="com.obroto.inoreader.RELOAD_ITEMS_ARTICLES";

    public static final String CHECK_NEW_ARTICLES="com.obroto.inoreader.CHECK_NEW_ARTICLES"; //Requests to load new articles

    // Intents to control the swipe pager
    public static final String REFRESH_ARTICLES="com.obroto.inoreader.REFRESH_ARTICLES"; //Requests to refresh the pager
    /**
     * Each request and its matching notification use different strings, so a receiver registered
     * for the notification is not triggered by the request. RELOAD_COUNTERS and COUNTERS_CHANGED
     * pair up in the same way.
     */
    public static final String PAGER_REFRESH_ARTICLES="com.obroto.inoreader.PAGER_REFRESH_ARTICLES"; //Notify that articles are loaded
    public static final String RELOAD_COUNTERS="com.obroto.inoreader.RELOAD_COUNTERS"; // Request to reload counters in Drawers
    public static final String COUNTERS_CHANGED="com.obroto.inoreader.COUNTERS_CHANGED"; // Notify that Counters are reloaded
    public static final String RELOAD_ARTICLES="com.obroto.inoreader.RELOAD_ARTICLES"; // Request to reload articles (from DB)
    public static final String PAGER_REFRESH_ART_STATE="com.obroto.inoreader.PAGER_REFRESH_ART_STATE"; // Notify that article state is changed (for Swipe menu)
    public static final String PAGER_REFRESH_WEBVIEW="com.obroto.inoreader.PAGER_REFRESH_WEBVIEW"; // Notify that data in WebView have changed and it should be reloaded

    // Intents to manage ListView of items in Drawer menu
    public static final String ITEMS_LOADED="com.obroto.inoreader.ITEMS_LOADED";
    /**
     * RELOAD_ITEMS, RELOAD_ITEMS_ARTICLES and RELOAD_ARTICLES are separate actions, and each needs
     * its own receiver registration; ITEMS_LOADED and DB_ITEMS_LOADED likewise do not match each
     * other.
     */
    public static final String RELOAD_ITEMS="com.obroto.inoreader.RELOAD_ITEMS";
    public static final String RELOAD_HIGHLIGHTERS="com.obroto.inoreader.RELOAD_HIGHLIGHTERS";
    public static final String REFRESH_ART_HIGHLIGHTERS="com.obroto.inoreader.REFRESH_ART_HIGHLIGHTERS";

    public static final String RELOAD_RULES="com.obroto.inoreader.RELOAD_RULES";


    //Offline reader mechanism
    public static final String OFFLINE_SYNC="com.obroto.inoreader.OFFLINE_SYNC"; // Request to manually run synchronization with server (from Settings)


    public static final String MARK_ALL_CONFIRMATION="com.obroto.inoreader.MARK_ALL_CONFIRMATION";  // Show toast to confirm bulk actions (like Mark All As Read)
    public static final String SUBSCRIBED_FOR_FEED="com.obroto.inoreader.SUBSCRIBED_FOR_FEED";  // Callback to Discover when subscribed to feed in Discover section
    public static final String TOAST_SHOW="com.obroto.inoreader.TOAST_SHOW";  // Show toast in Discover section
    public static final String TOAST_HIDE="com.obroto.inoreader.TOAST_HIDE";  // Hide toast in Discover section
    public static final String CONNECTIVITY_CHANGE="com.obroto.inoreader.CONNECTIVITY_CHANGE"; // Notify that connectivity state has changed. Used to trigger sync and load new articles
    public static final String COMMENTS_RELOAD="com.obroto.inoreader.COMMENTS_RELOAD"; // Request to reload comments for current article

    /**
     * These are plain key names without the package prefix used by the action strings above.
     */
    public static final String TOAST_POS_Y = "TOAST_POS_Y";
    public static final String TOAST_HEIGHT = "TOAST_HEIGHT";


    public static final String APPLICATION_NAME="Inoreader";
    public static final String TAG_LOG="INOREADER";

    /**
     * This field is not final, so any code can change it at runtime and every later reader sees
     * the new value. Reading it also triggers initialization of this class.
     */
    public static int FEED_PICTURE_SIZE=24;
    /**
     * UIutils.dp2px converts 36 dp to pixels when Constants is first initialized, so this is a
     * runtime value that is not copied into callers. PROFILE_PICTURE_SIZE below stays a raw number
     * with no conversion.
     */
    public static final int BLOGGER_IMAGE_SIZE=UIutils.dp2px(36.0F);
    public static final int PROFILE_PICTURE_SIZE=56;
    public static final int DB_VERSION=33; // upgrade DB if version mismatch


    /**
     * The values equal the field names of InoContext (folder_id, item_id, item_title, item_url),
     * while ARTICLE_URL is a separate key with the value article_url.
     */
    public static final String ARTICLES_FOLDER_ID="folder_id";
    public static final String ARTICLES_ITEM_ID="item_id";
    public static final String ARTICLES_ITEM_TITTLE="item_title";
    public static final String ARTICLES_ITEM_URL="item_url";
    public static final String ARTICLE_URL="article_url";
    public static final String CATEGORY_NAME="";

    public static final int GROUP_NOTIFICATIONS_ID = 123456;
    public static final String GROUP_NOTIFICATIONS_KEY = "group_inoreader_nofications";

    public static final String PREFS_NAME = "com.obroto.inoreader.InoReaderWidget";
    public static final String PREF_ID = "id_";

    /**
     * This is bit 0 and is read as (flags & ART_FLAG_OFFLINE) != 0. For example, flags 3 gives 3 &
     * 1 = 1, so offline mode is on whatever the other bits are.
     */
    public static final int ART_FLAG_OFFLINE=1; // mask for  offline read mode

    /**
     * These are distinct powers of two, so the offline download options combine with bitwise OR
     * into one int: Wi-Fi only plus images is 1 | 4 = 5. A new option needs the next bit, 16.
     */
    public static final int FLAG_OFFLINE_DOWNLOAD_ONLY_ON_WIFI=1;
    public static final int FLAG_OFFLINE_DOWNLOAD_ONLY_UNREAD=2;
    public static final int FLAG_OFFLINE_DOWNLOAD_IMAGES=4;
    public static final int FLAG_OFFLINE_DOWNLOAD_FULL_CONTENT=8;

    /**
     * These are the values for InoFeedArticle.playStatus, which starts at ART_NOT_PLAYED.
     */
    public static final int ART_NOT_PLAYED=0;
    public static final int ART_PLAYED=1;

    /**
     * These are the values for InoFeedArticle.translationStatus, which starts at
     * ART_NOT_TRANSLATED.
     */
    public static final int ART_NOT_TRANSLATED=0;
    public static final int ART_TRANSLATING=1;
    public static final int ART_TRANSLATED=2;

    public static final int THEME_LIGHT=0;
    public static final int THEME_DARK=1;
    public static final int THEME_BLACK=2;
    public static final int THEME_AQUA=0;


    public static final int HOME_PORTION=6; //Portion size to load channel preview in Home section
    public static final int HOME_PORTION_ARTICLES=2; //Number of articles to request from server for Home section
    public static final int MAX_RECENT_SEARCHES=20; //Number of entries in RecentSearches list
    public static final int MAX_SEARCH_FEED_COUNT=10; //Number of feeds acceptable for search

    public static final int MAX_TABLET_WIDE=800;

    public static final String app_id="YOUR_APP_ID";
    public static final String app_key="YOUR_APP_KEY";
    public static final String app_backup_key="YOUR_BACKUP_API_KEY";
    public static final String server_api_address="https://www.inoreader.com/reader/api/0/";
    public static final String INVALID_CONTINUATION="XXXXXXXXXXXXXXXXXXXX";


    // Parameters for Phone layouts

    public static final int PHONE_LARGE_MAX_LINES=3;
    /**
     * Large phone layouts use bigger text and fewer lines than normal ones: title 18, content 16
     * and 3 lines, against 16, 14 and 4 lines for normal. Date sizes are 14 and 12.
     */
    public static final int PHONE_LARGE_TITLE_SIZE=18;
    public static final int PHONE_LARGE_CONTENT_SIZE=16;
    public static final int PHONE_LARGE_DATE_SIZE=14;
    public static final int PHONE_LARGE_CARD_TITLE_SIZE=18;
    public static final int PHONE_LARGE_CARD_MAX_LINES=3;
    public static final int PHONE_LARGE_CARD_CONTENT_SIZE=16;
    public static final int PHONE_LARGE_CARD_DATE_SIZE=14;

    public static final int PHONE_NORMAL_MAX_LINES=4;
    public static final int PHONE_NORMAL_TITLE_SIZE=16;
    public static final int PHONE_NORMAL_CONTENT_SIZE=14;
    public static final int PHONE_NORMAL_DATE_SIZE=12;
    public static final int PHONE_NORMAL_CARD_MAX_LINES=4;
    public static final int PHONE_NORMAL_CARD_TITLE_SIZE=16;
    public static final int PHONE_NORMAL_CARD_CONTENT_SIZE=14;
    public static final int PHONE_NORMAL_CARD_DATE_SIZE=12;

    // Parameters for Tablet layouts

    public static final int TABLET_LARGE_MAX_LINES=3;
    /**
     * Tablet text sizes are equal to or larger than the phone ones. The large card title, 22, is
     * the only value that differs between the plain and card variants of any size set.
     */
    public static final int TABLET_LARGE_TITLE_SIZE=20;
    public static final int TABLET_LARGE_CONTENT_SIZE=18;
    public static final int TABLET_LARGE_DATE_SIZE=14;
    public static final int TABLET_LARGE_CARD_TITLE_SIZE=22;
    public static final int TABLET_LARGE_CARD_MAX_LINES=3;
    public static final int TABLET_LARGE_CARD_CONTENT_SIZE=18;
    public static final int TABLET_LARGE_CARD_DATE_SIZE=14;

    public static final int TABLET_NORMAL_MAX_LINES=3;
    public static final int TABLET_NORMAL_TITLE_SIZE=18;
    public static final int TABLET_NORMAL_CONTENT_SIZE=16;
    public static final int TABLET_NORMAL_DATE_SIZE=12;
    public static final int TABLET_NORMAL_CARD_MAX_LINES=3;
    public static final int TABLET_NORMAL_CARD_TITLE_SIZE=18;
    public static final int TABLET_NORMAL_CARD_CONTENT_SIZE=16;
    public static final int TABLET_NORMAL_CARD_DATE_SIZE=12;

    /**
     * These view tag ids are not final, so they are not compile-time constants: they cannot be
     * case labels in a switch, and any code can reassign one. They count up from 10001 to 10014
     * and again from 10101 to 10103, and each value is distinct.
     */
    public static int TAG_BUT_TRIGGER=10001;
    public static int TAG_BUT_TRIGGER_FILTER=10002;
    public static int TAG_BUT_ADD_CONDITION=10003;
    public static int TAG_BUT_ADD_ACTION=10004;

    public static int TAG_BUT_MATCH_ALL=10005;
    public static int TAG_BUT_MATCH_ANY=10006;

    public static int TAG_BUT_MATCH_FIELD=10007;
    public static int TAG_BUT_MATCH_TYPE=10008;
    public static int TAG_BUT_MATCH_LANG=10009;

    public static int TAG_BUT_ACTION_TYPE=10010;
    public static int TAG_BUT_ACTION_PARAMS=10011;
    public static int TAG_BUT_ACTION_CONNECT=10012;

    public static int TAG_TOOLTIP=10013;
    public static int TAG_TOOLTIP_CONTENT=10014;

    public static int TAG_EDIT_RULE_TITLE=10101;
    public static int TAG_EDIT_CONDITION=10102;
    public static int TAG_EDIT_ACTION=10103;

    public static final int PAGER_DOT_SIZE=10;

}
