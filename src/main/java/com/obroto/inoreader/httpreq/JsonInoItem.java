/*
 * Turns the reader service's JSON replies into UserInfo and InoTagSubscription objects, and stores
 * the user data in the app-wide database. updateUserInfo and updateInoCounts each make one
 * request. GetInoItems_MR makes up to three requests (tag list, subscription list, stream
 * preferences), while GetInoItems reads the same sections plus user info from one bootstrap reply.
 * In both list builders each later stage runs only while result.success is still true, so the
 * first failure stops the chain and the caller gets whatever entries were added so far, with
 * success false. Besides the returned result, these methods write shared InoReaderApp state: the
 * database, max_unread_count, dataManager.starredCount and, in GetInoItems, the limited-feed
 * fields and a popup broadcast.
 */
package com.obroto.inoreader.httpreq;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.text.Html;
import android.util.DisplayMetrics;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.inotypes.ConnectedUser;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.inotypes.InoCategory;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.inotypes.InoTagSubscriptionResult;
import com.obroto.inoreader.inotypes.InoTeam;
import com.obroto.inoreader.inotypes.UserInfo;
import com.obroto.inoreader.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches and parses user info, tags, subscriptions and stream preferences from the API.
 */
public class JsonInoItem {
	
	/**
	 * Tag passed to every error log call in this class, so parse and network failures from all
	 * four fetch methods can be filtered under one name.
	 */
	private static final String LOG_TAG = "JSON Ino Item";

    /**
     * JSON key names read from the service replies. Each constant holds the exact key, including
     * case and underscores, so a mismatch makes the isNull guard skip the field and leaves the
     * target field at its default.
     */
    private static final String TAG_userId = "userId";
    private static final String TAG_userName = "userName";
    private static final String TAG_userProfileId = "userProfileId";
    private static final String TAG_userEmail = "userEmail";
    private static final String TAG_isBloggerUser = "isBloggerUser";
    private static final String TAG_signupTimeSec = "signupTimeSec";
    private static final String TAG_isMultiLoginEnabled = "isMultiLoginEnabled";
    private static final String TAG_confirmed = "confirmed";
    private static final String TAG_registeredOn = "registeredOn";
    private static final String TAG_confirmedOn = "confirmedOn";
    private static final String TAG_accountTypeValidUntil = "accountTypeValidUntil";
    private static final String TAG_timezone = "timezone";
    private static final String TAG_locale = "locale";
    /**
     * The unread limit is kept as text on UserInfo, but after a successful parse it is passed
     * through Integer.parseInt and becomes the app's running unread cap.
     */
    private static final String TAG_unreadCountLimit = "unreadCountLimit";
    private static final String TAG_subscriptionsLimit = "subscriptionsLimit";
    private static final String TAG_subscriptionsLimitPro = "subscriptionsLimitPro";
    /**
     * Per-stream key used by updateUserInfo's sibling updateInoCounts and for the starred total in
     * the subscription list's counts array; tag and subscription entries use unread_count instead.
     */
    private static final String TAG_count = "count";
    private static final String TAG_subscriptionsCount = "subscriptionsCount";
    private static final String TAG_type = "type";
    private static final String TAG_sortid = "sortid";
    private static final String TAG_label = "label";
    private static final String TAG_adsEnabled = "adsEnabled";
    /**
     * The first-item timestamp in milliseconds is read as text and converted with Long.parseLong,
     * so values beyond int range still fit.
     */
    private static final String TAG_firstitemmsec = "firstitemmsec";
    private static final String TAG_disableSocial = "disableSocial";
    private static final String TAG_imageProxyEnabled = "imageProxyEnabled";
    /**
     * Read only by GetInoItems, where the value is parsed to an int.
     */
    private static final String TAG_imageProxyMethod = "imageProxyMethod";
    private static final String TAG_url = "url";
    private static final String TAG_htmlUrl = "htmlUrl";
    private static final String TAG_iconUrl = "iconUrl";
    private static final String TAG_categories = "categories";
    private static final String TAG_id = "id";
    private static final String TAG_profilePicture = "profilePicture";
    private static final String TAG_accountType = "accountType";
    private static final String TAG_accountTypeDisplay = "accountTypeDisplay";
    /**
     * Per-entry counters present on both tag and subscription objects; each is copied only when
     * present and not JSON null.
     */
    private static final String TAG_unread_count = "unread_count";
    private static final String TAG_unseen_count = "unseen_count";
    private static final String TAG_title = "title";
    /**
     * The three translation settings are assigned in both user-info parsers with fallbacks, so a
     * missing key resets them to 0 or an empty string rather than leaving an older value.
     */
    private static final String TAG_articleTranslations = "articleTranslations";
    private static final String TAG_articleTranslateTo = "articleTranslateTo";
    private static final String TAG_articleTranslateFrom = "articleTranslateFrom";
    private static final String TAG_name = "name";
    private static final String TAG_summary = "summary";
    private static final String TAG_dateFormat = "dateFormat";
    /**
     * These notification, integration and quota keys are parsed only in GetInoItems, each through
     * Integer.parseInt on the string form of the value.
     */
    private static final String TAG_mobile_notifications_offers = "mobile_notifications_offers";
    private static final String TAG_mobile_notifications_rec_content = "mobile_notifications_rec_content";
    private static final String TAG_mobile_notifications_tips = "mobile_notifications_tips";
    private static final String TAG_bluesky_integration_enabled = "bluesky_integration_enabled";
    private static final String TAG_twitter_integration_enabled = "twitter_integration_enabled";
    private static final String TAG_max_tagged_articles = "max_tagged_articles";
    private static final String TAG_tts_daily_limit = "tts_daily_limit";
    private static final String TAG_tts_daily_usage = "tts_daily_usage";
    private static final String TAG_translate_daily_limit = "translate_daily_limit";
    private static final String TAG_translate_daily_usage = "translate_daily_usage";
    /**
     * The two flags of a connected user; when both are true the parser marks the link as real,
     * i.e. two-way.
     */
    private static final String TAG_isSubscriber = "isSubscriber";
    private static final String TAG_isSubscribedTo = "isSubscribedTo";
    private static final String TAG_connectUserId = "userId";
    /**
     * connectedAccounts is a plain array whose elements are read with optString, which returns
     * text for each element instead of throwing on a non-string value.
     */
    private static final String TAG_connectedAccounts = "connectedAccounts";
    private static final String TAG_connectedUsers = "connectedUsers";

// Tags info
    private static final String TAG_filterId = "filter_rule_id";
    /**
     * filter_rule_id is read as an int and stored as its decimal text (12 becomes "12"), while
     * filter_rule_state stays an int.
     */
    private static final String TAG_filterState = "filter_rule_state";
    /**
     * Last fetch status and its timestamp are read only for subscriptions in GetInoItems, both as
     * ints.
     */
    private static final String TAG_lastStatus = "last_status";
    private static final String TAG_lastStatusTimestamp = "last_status_timestamp";
    /**
     * Pairs with "id" inside each stream-preference entry; GetInoItems uses these constants while
     * GetInoItems_MR uses the same words as literals.
     */
    private static final String TAG_value = "value";

    /**
     * In GetInoItems the teams value is read only when it is a JSON array; updateUserInfo requires
     * it to be one.
     */
    private static final String TAG_teams = "teams";

    private static final String TAG_separateTags = "separateTags";

    /**
     * Read for both tag and subscription entries in every list parser.
     */
    private static final String TAG_feedType = "feedType";

    /**
     * Fetches user-info with one request, copies each present key into a fresh UserInfo, and on
     * success saves it and applies the unread limit. Any exception while parsing drops the whole
     * UserInfo, so a half-filled object is never stored; the result then has success false and
     * userInfo null. A null reply returns at once, before any database write.
     */
    public InoTagSubscriptionResult updateUserInfo() {
        InoTagSubscriptionResult result = new InoTagSubscriptionResult();
        // Starts as true and is cleared by each failure path; callers should check it before
        // trusting userInfo or catalogJSON.
        result.success = true;
        NetRequests jParser = new NetRequests();
        UserInfo userInfo = null;
        try {
            // Plain user-info endpoint; unlike the other fetches in this class, no AppId, AppKey
            // or picture size is appended.
            String urlUserInfo = InoReaderApp.server_address + "user-info?ino=reader";
            JSONObject jUserInfo = jParser.getJSONFromUrl(urlUserInfo, null);
            // A null reply means the request produced no JSON object, so the method returns before
            // creating a UserInfo and leaves the stored user data untouched.
            if(jUserInfo == null){
                result.success = false;
                return result;
            } else {
                userInfo = new UserInfo();
                // Every optional key follows the same guard: copy only when present and not JSON
                // null, so an absent key keeps whatever default UserInfo gives the field.
                if(!jUserInfo.isNull(TAG_userId))
                    userInfo.userId = jUserInfo.getString(TAG_userId);
                if(!jUserInfo.isNull(TAG_userName))
                    userInfo.userName = jUserInfo.getString(TAG_userName);
                if(!jUserInfo.isNull(TAG_userProfileId))
                    userInfo.userProfileId = jUserInfo.getString(TAG_userProfileId);
                if(!jUserInfo.isNull(TAG_userEmail))
                    userInfo.userEmail = jUserInfo.getString(TAG_userEmail);
                if(!jUserInfo.isNull(TAG_isBloggerUser))
                    userInfo.isBloggerUser = jUserInfo.getBoolean(TAG_isBloggerUser);
                if(!jUserInfo.isNull(TAG_signupTimeSec))
                    userInfo.signupTimeSec = jUserInfo.getInt(TAG_signupTimeSec);
                if(!jUserInfo.isNull(TAG_isMultiLoginEnabled))
                    userInfo.isMultiLoginEnabled = jUserInfo.getBoolean(TAG_isMultiLoginEnabled);
                if(!jUserInfo.isNull(TAG_confirmed))
                    userInfo.confirmed = jUserInfo.getString(TAG_confirmed);
                if(!jUserInfo.isNull(TAG_registeredOn))
                    userInfo.registeredOn = jUserInfo.getString(TAG_registeredOn);
                if(!jUserInfo.isNull(TAG_confirmedOn))
                    userInfo.confirmedOn = jUserInfo.getString(TAG_confirmedOn);
                if(!jUserInfo.isNull(TAG_accountTypeValidUntil))
                    userInfo.accountTypeValidUntil = jUserInfo.getString(TAG_accountTypeValidUntil);
                if(!jUserInfo.isNull(TAG_timezone))
                    userInfo.timezone = jUserInfo.getString(TAG_timezone);
                if(!jUserInfo.isNull(TAG_locale))
                    userInfo.locale = jUserInfo.getString(TAG_locale);
                if(!jUserInfo.isNull(TAG_dateFormat))
                    userInfo.dateFormat = jUserInfo.getString(TAG_dateFormat);
                
                // The value is read as text and parsed to an int; an unparsable value falls back
                // to 0, and the number is stored back as text. For example "1" stays "1", while
                // "true" becomes "0". getString also turns a JSON number such as 1 into "1" first.
                if(!jUserInfo.isNull(TAG_disableSocial))
                {
                	int tmp = 0;
                	try{ tmp = Integer.valueOf(jUserInfo.getString(TAG_disableSocial)); }
                	catch (NumberFormatException e) { };
                	userInfo.disableSocial = tmp + "";
                } 
                // Same parse-and-fallback rule as disableSocial: anything that is not an integer
                // string is stored as "0".
                if(!jUserInfo.isNull(TAG_imageProxyEnabled))
                {
                	int tmp = 0;
                	try{ tmp = Integer.valueOf(jUserInfo.getString(TAG_imageProxyEnabled)); }
                	catch (NumberFormatException e) { };
                	userInfo.imageProxyEnabled = tmp + "";
                } 
                    
                if(!jUserInfo.isNull(TAG_separateTags))
                    userInfo.separateTags = jUserInfo.getString(TAG_separateTags);
                    
                if(!jUserInfo.isNull(TAG_adsEnabled))
                    userInfo.adsEnabled = jUserInfo.getString(TAG_adsEnabled);

                if(!jUserInfo.isNull(TAG_unreadCountLimit))
                    userInfo.unreadCountLimit = jUserInfo.getString(TAG_unreadCountLimit);
                if(!jUserInfo.isNull(TAG_subscriptionsLimit))
                    userInfo.subscriptionsLimit = jUserInfo.getString(TAG_subscriptionsLimit);
                if(!jUserInfo.isNull(TAG_subscriptionsCount))
                    userInfo.subscriptionsCount = jUserInfo.getString(TAG_subscriptionsCount);
                if(!jUserInfo.isNull(TAG_subscriptionsLimitPro))
                    userInfo.subscriptionsLimitPro = jUserInfo.getString(TAG_subscriptionsLimitPro);
                
                if(!jUserInfo.isNull(TAG_profilePicture))
                    userInfo.profilePicture = jUserInfo.getString(TAG_profilePicture);
                if(!jUserInfo.isNull(TAG_accountType))
                    userInfo.accountType = jUserInfo.getString(TAG_accountType);
                if(!jUserInfo.isNull(TAG_accountTypeDisplay))
                    userInfo.accountTypeDisplay = jUserInfo.getString(TAG_accountTypeDisplay);
                // Account entries are appended to the UserInfo list in reply order; an empty array
                // adds nothing.
                if(!jUserInfo.isNull(TAG_connectedAccounts))
                {
                    JSONArray connectedAccounts = jUserInfo.getJSONArray(TAG_connectedAccounts);
                    for(int ii = 0; ii < connectedAccounts.length(); ii++)
                    {
                        userInfo.connectedAccounts.add(connectedAccounts.optString(ii));
                    }
                }
                // Each connected-user object becomes a ConnectedUser whose userId is read as an
                // int; a non-object element throws and discards the whole UserInfo.
                if(!jUserInfo.isNull(TAG_connectedUsers))
                {
                    JSONArray connectedUsers = jUserInfo.getJSONArray(TAG_connectedUsers);

                    for(int ii = 0; ii < connectedUsers.length(); ii++)
                    {
                        ConnectedUser connectedUser = new ConnectedUser();

                        JSONObject connUser = connectedUsers.getJSONObject(ii);
                        if(!connUser.isNull(TAG_userId))
                            connectedUser.userId = connUser.getInt(TAG_userId);
                        if(!connUser.isNull(TAG_isSubscriber))
                            connectedUser.isSubscriber = connUser.getBoolean(TAG_isSubscriber);
                        if(!connUser.isNull(TAG_isSubscribedTo))
                            connectedUser.isSubscribedTo = connUser.getBoolean(TAG_isSubscribedTo);
                        // realConnection is set only when both flags are true; for example
                        // isSubscriber true with isSubscribedTo false leaves it at its default.
                        if(connectedUser.isSubscriber && connectedUser.isSubscribedTo)
                        {
                            connectedUser.realConnection = true;
                        }
                        userInfo.connectedUsers.add(connectedUser);
                    }
                }
                // Here teams must be an array of objects; any other value throws and discards the
                // whole UserInfo.
                if(!jUserInfo.isNull(TAG_teams))
                {
                	JSONArray teams = jUserInfo.getJSONArray(TAG_teams);

                	for(int ii = 0; ii < teams.length(); ii++)
                	{
                		InoTeam inoTeam = new InoTeam();

                		JSONObject iTeam = teams.getJSONObject(ii);
                		if(!iTeam.isNull(TAG_id))
                			inoTeam.id = iTeam.getString(TAG_id);
                		if(!iTeam.isNull(TAG_name))
                			inoTeam.name = iTeam.getString(TAG_name);
                		userInfo.teams.add(inoTeam);
                	}
                }
                
                // Unlike the guarded fields above, these three always get a value: the reply's
                // value or 0 / "" when missing.
                userInfo.articleTranslations = !jUserInfo.isNull(TAG_articleTranslations) ? jUserInfo.getInt(TAG_articleTranslations) : 0;
                userInfo.articleTranslateTo = !jUserInfo.isNull(TAG_articleTranslateTo) ? jUserInfo.getString(TAG_articleTranslateTo) : "";
                userInfo.articleTranslateFrom = !jUserInfo.isNull(TAG_articleTranslateFrom) ? jUserInfo.getString(TAG_articleTranslateFrom) : "";

                if(!jUserInfo.isNull(TAG_name))
                    userInfo.name = jUserInfo.getString(TAG_name);

                if(!jUserInfo.isNull(TAG_summary))
                    userInfo.summary = jUserInfo.getString(TAG_summary);

                // The directory categories object is looked up inside the user-info reply here,
                // whereas GetInoItems reads it from the bootstrap root. It is handed to
                // result.catalogJSON unparsed, and it is still set even if a later failure clears
                // userInfo.
                if(!jUserInfo.isNull("reader/api/0/directory/categories"))
                {
                    JSONObject cat = jUserInfo.getJSONObject("reader/api/0/directory/categories");
                    result.catalogJSON = cat;
                }

            }
        } catch (JSONException e) {
            // Clearing userInfo routes control to the failure branch below, so nothing from a
            // partly parsed reply reaches the database.
            Log.e(LOG_TAG, "EXCEPTION: " + e.getMessage());   
            userInfo = null; 
        } catch (Exception e) {
            Log.e(LOG_TAG, "EXCEPTION: " + e.getMessage());                
            userInfo = null; 
        }
        // Persistence happens only after a complete parse: first the userId parameter, then the
        // whole UserInfo object.
        if(userInfo != null){
            result.userInfo = userInfo;
            InoReaderApp.db.setParamValue("userId", result.userInfo.userId);
            InoReaderApp.db.setUserInfo(userInfo);
            // An empty limit string skips the update. Otherwise, for example "1000" is saved
            // through saveUnreadCountLimit for later launches and also set on max_unread_count, so
            // the running app uses it at once.
            if(!result.userInfo.unreadCountLimit.equals("")){
                InoReaderApp.saveUnreadCountLimit(InoReaderApp.context, Integer.parseInt(result.userInfo.unreadCountLimit) );
                InoReaderApp.max_unread_count = Integer.parseInt(result.userInfo.unreadCountLimit);
            }
        } else {
            result.success = false;
            // userInfo is null on this path, so the result carries no user data alongside success
            // false.
            result.userInfo = userInfo;
        }
        return result;

    }
    
    /**
     * Fetches per-stream unread counts and returns them as InoTagSubscription objects holding only
     * id and unread_cnt; nothing is stored or shared. A missing unreadcounts array throws, which
     * marks the result failed. A bad element fails the result after earlier entries were already
     * added.
     */
    public InoTagSubscriptionResult updateInoCounts() {
    	
    	InoTagSubscriptionResult result = new InoTagSubscriptionResult();
    			
    	result.success = true;

    	NetRequests jParser = new NetRequests();

    	// The os parameter carries the device API level from Build.VERSION.SDK_INT, for example
    	// 34, alongside the app credentials.
    	String url = InoReaderApp.server_address + "unread-count?ino=reader&AppId=YOUR_APP_ID&AppKey=YOUR_APP_KEY&request_source=app&os=" + Build.VERSION.SDK_INT;
    	try {
    		JSONObject jTagUnread = jParser.getJSONFromUrl(url, null);

    		if(jTagUnread == null){
    			result.success = false;
    		} else {

    			// getJSONArray throws JSONException when the key is missing or not an array, which
    			// the catch below turns into success false.
    			JSONArray unreadCount = jTagUnread.getJSONArray("unreadcounts");

    			for(int ii = 0; ii < unreadCount.length(); ii++)
    			{
    				JSONObject unreadUnit = unreadCount.getJSONObject(ii);
    				InoTagSubscription inoTagSubscription = new InoTagSubscription();
    				if(!unreadUnit.isNull(TAG_id))
    					inoTagSubscription.id = unreadUnit.getString(TAG_id);
    				// This endpoint names the counter "count", not unread_count as in the tag and
    				// subscription lists.
    				if(!unreadUnit.isNull(TAG_count))
    					inoTagSubscription.unread_cnt = unreadUnit.getInt(TAG_count);
    				result.inoTagSubscriptions.add(inoTagSubscription);
    			}

    		}
    	} catch (JSONException e) {
    		Log.e(LOG_TAG, "EXCEPTION: " + e.getMessage());   
    		result.success = false;
    	} catch (Exception e) {
    		result.success = false;
    		Log.e(LOG_TAG, "EXCEPTION: " + e.getMessage());                
    	}
    	return result;
    }
    
    // Strips the "org-<n>-" / "usr-<n>-" prefix from tag names
    public static String fix_tag_name(String t){
    	// The pattern matches org- or usr-, then one or more digits, an optional f and a dash.
    	// replaceAll removes every match anywhere in the string, so usr-123-News becomes News and
    	// org-45f-Team becomes Team, while a name with no such part is returned unchanged. A null
    	// argument throws.
    	String tags_pattern = "(org|usr)-\\d+f?-";
    	String MyRegex = tags_pattern;
    	String MyRepString = "";

    	return t.replaceAll(MyRegex, MyRepString);
    
    }

    
    /**
     * Builds the tag and subscription list from three requests made in order: tag/list,
     * subscription/list, then preference/stream/list. Each stage after the first runs only if
     * success is still true. Tags and subscriptions go into the same result.inoTagSubscriptions
     * list, tags first. The preference stage has to come last because it matches preference keys
     * against ids already in that list.
     */
    public InoTagSubscriptionResult GetInoItems_MR() {
    	
    	InoTagSubscriptionResult result = new InoTagSubscriptionResult();
    			
    	result.success = true;

    	NetRequests jParser = new NetRequests();

    	String url = InoReaderApp.server_address + "tag/list?ino=reader&AppId=YOUR_APP_ID&AppKey=YOUR_APP_KEY";

    	try {
    		// One NetRequests instance is reused for all three requests of this method.
    		JSONObject jTagSubscriotions = jParser.getJSONFromUrl(url, null);

    		if(jTagSubscriotions == null){
    			result.success = false;
    			// Returning here gives an empty list with success false.
    			return result;
    		} else {

    			JSONArray tags = jTagSubscriotions.getJSONArray("tags");

    			for(int ii = 0; ii < tags.length(); ii++)
    			{
    				JSONObject jTag = tags.getJSONObject(ii);
    				InoTagSubscription inoTagSubscription = new InoTagSubscription();
    				
    				// Only entries whose id contains /label/ are kept; other ids skip the rest of
    				// the loop body through continue. An entry with no id is not skipped and is
    				// added with the default id and title.
    				boolean s = jTag.isNull(TAG_id);
    				
    				if(!s)
    				{
    					String s_id = jTag.getString(TAG_id);
    					
    					if(s_id.contains("/label/"))
    					{
    						inoTagSubscription.id = jTag.getString(TAG_id);
    						// The title is the text after the last /label/, and the offset 7 is
    						// the length of "/label/". For user/-/label/Tech the title becomes
    						// Tech.
    						inoTagSubscription.title = inoTagSubscription.id.substring(inoTagSubscription.id.lastIndexOf("/label/") + 7);
    	    				
    					} else continue;
    				}
    				
    				if(!jTag.isNull(TAG_sortid))
    					inoTagSubscription.sortid = jTag.getString(TAG_sortid);
    				if(!jTag.isNull(TAG_unread_count))
    					inoTagSubscription.unread_cnt = jTag.getInt(TAG_unread_count);
    				if(!jTag.isNull(TAG_unseen_count))
    					inoTagSubscription.unseen_cnt = jTag.getInt(TAG_unseen_count);
    				
    				if(!jTag.isNull(TAG_type))
    					inoTagSubscription.type = jTag.getString(TAG_type);
    				
    				if(!jTag.isNull(TAG_feedType))
    					inoTagSubscription.feedType = jTag.getString(TAG_feedType);
    				if(!jTag.isNull(TAG_filterId))
    					inoTagSubscription.filterId = String.valueOf(jTag.getInt(TAG_filterId));
    				if(!jTag.isNull(TAG_filterState))
    					inoTagSubscription.filterState = jTag.getInt(TAG_filterState);
    				
    				// For type tag the title is then cleaned with fix_tag_name, so usr-12-Work
    				// becomes Work; other types keep the extracted title.
    				if(inoTagSubscription.type.equals("tag"))						
    					inoTagSubscription.title = fix_tag_name(inoTagSubscription.title);

    				result.inoTagSubscriptions.add(inoTagSubscription);
    			}

    		}
    	} catch (JSONException e) {
    		Log.e(LOG_TAG, "EXCEPTION: " + e.getMessage());   
    		// A parse failure keeps the tag entries already added but marks failure, which skips
    		// the subscription and preference stages.
    		result.success = false;
    	} catch (Exception e) {
    		result.success = false;
    		Log.e(LOG_TAG, "EXCEPTION: " + e.getMessage());                
    	}
    	if(result.success)
    	{
    		// fs is fixed at 32 here, while GetInoItems sends Constants.FEED_PICTURE_SIZE in the
    		// same parameter.
    		String urlCat = InoReaderApp.server_address + "subscription/list?ino=reader&fs=32&AppId=YOUR_APP_ID&AppKey=YOUR_APP_KEY";
    		try{
    			JSONObject jSubscripotions = jParser.getJSONFromUrl(urlCat, null);
    			if(jSubscripotions == null){
    				result.success = false;
    				// Returning here leaves the tags from the first stage in the result, with
    				// success false.
    				return result;
    			} else {
    				JSONArray subscriptions = jSubscripotions.getJSONArray("subscriptions");

    				for(int ii = 0; ii < subscriptions.length(); ii++){
    					JSONObject jSubscription = subscriptions.getJSONObject(ii);
    					InoTagSubscription inoTagSubscription = new InoTagSubscription();
    					if(!jSubscription.isNull(TAG_id))
    						inoTagSubscription.id = jSubscription.getString(TAG_id);
    					if(!jSubscription.isNull(TAG_sortid))
    						inoTagSubscription.sortid = jSubscription.getString(TAG_sortid);
    					if(!jSubscription.isNull(TAG_title))
    						inoTagSubscription.title = Html.fromHtml(jSubscription.getString(TAG_title)).toString();
    					if(!jSubscription.isNull(TAG_firstitemmsec))
    						inoTagSubscription.firstitemmsec = Long.parseLong(jSubscription.getString(TAG_firstitemmsec));
    					if(!jSubscription.isNull(TAG_url))
    						inoTagSubscription.url = jSubscription.getString(TAG_url);
    					if(!jSubscription.isNull(TAG_htmlUrl))
    						inoTagSubscription.htmlUrl = jSubscription.getString(TAG_htmlUrl);
    					if(!jSubscription.isNull(TAG_iconUrl))
    						inoTagSubscription.iconUrl = jSubscription.getString(TAG_iconUrl);
    					// Each category object becomes an InoCategory with its id and label,
    					// appended to the subscription in reply order.
    					if(!jSubscription.isNull(TAG_categories)){
    						JSONArray categories = jSubscription.getJSONArray(TAG_categories);
    						for(int jj = 0; jj < categories.length(); jj++){
    							InoCategory inoCategory = new InoCategory();
    							JSONObject jCategory = categories.getJSONObject(jj);
    							if(!jCategory.isNull(TAG_id))
    								inoCategory.id = jCategory.getString(TAG_id);
    							if(!jCategory.isNull(TAG_label))
    								inoCategory.label = jCategory.getString(TAG_label);
    							inoTagSubscription.inoCategories.add(inoCategory);
    						}
    					}
    					if(!jSubscription.isNull(TAG_unread_count))
    						inoTagSubscription.unread_cnt = jSubscription.getInt(TAG_unread_count);
    					if(!jSubscription.isNull(TAG_unseen_count))
    						inoTagSubscription.unseen_cnt = jSubscription.getInt(TAG_unseen_count);
    					
    					if(!jSubscription.isNull(TAG_feedType))
    						inoTagSubscription.feedType = jSubscription.getString(TAG_feedType);
    					if(!jSubscription.isNull(TAG_filterId))
    						inoTagSubscription.filterId = String.valueOf(jSubscription.getInt(TAG_filterId));
    					if(!jSubscription.isNull(TAG_filterState))
    						inoTagSubscription.filterState = jSubscription.getInt(TAG_filterState);
    					
        				if(inoTagSubscription.type.equals("tag"))						
        					inoTagSubscription.title = fix_tag_name(inoTagSubscription.title);
        				
    					result.inoTagSubscriptions.add(inoTagSubscription);
    				}
    				// starred items count
    				JSONArray cnt = jSubscripotions.getJSONArray("counts");
    				// The starred total comes from the first element of counts. A missing or empty
    				// counts array throws and marks the stage failed, even though every
    				// subscription was already added.
    				JSONObject cntObj = cnt.getJSONObject(0);
    				
    				// The count is written to shared dataManager only when the user has not hidden
    				// the star count; if it is hidden, the previous value is kept.
    				if(!cntObj.isNull(TAG_count) && !InoReaderApp.settings.isStarCountHidden())
    					InoReaderApp.dataManager.starredCount = cntObj.getInt(TAG_count);
    			}
    		} catch (JSONException e) {
    			Log.e(LOG_TAG, "EXCEPTION: " + e.getMessage());
    			result.success = false;
    		} catch (Exception e) {
    			result.success = false;
    			Log.e(LOG_TAG, "EXCEPTION: " + e.getMessage());  
    		}

    	}
    	// Preference stage: runs only when both list stages succeeded, and attaches ordering
    	// strings to entries already in the list.
    	if(result.success)
    	{
    		String url_pref = InoReaderApp.server_address + "preference/stream/list?ino=reader&AppId=YOUR_APP_ID&AppKey=YOUR_APP_KEY";
    		try {
    			JSONObject jPref = jParser.getJSONFromUrl(url_pref, null);
    			if(jPref == null)
    			{
    				result.success = false;
    				return result;
    			}
    			// streamprefs is an object keyed by stream id; a missing key throws and marks the
    			// result failed.
    			JSONObject streamprefs = jPref.getJSONObject("streamprefs");

    			String label;
    			String preference;
    			// Each key of streamprefs is a stream id. An empty streamprefs runs no
    			// iterations.
    			for(int ii = 0; ii < streamprefs.length(); ii++)
    			{
    				preference = "";
    				// names() returns the keys as an array, and index ii walks it while length()
    				// bounds the loop. Each key maps to an array of id/value objects.
    				label = (String) streamprefs.names().get(ii);
    				JSONArray pref = streamprefs.getJSONArray(label);
    				// A key ending in state/com.google/root holds the root folder's ordering,
    				// which goes to result.root_preference; every other key is matched against a
    				// list entry.
    				if(!label.endsWith("state/com.google/root"))
    				{
    					for(int jj = 0; jj < pref.length(); jj++)
    					{
    						JSONObject nnn = pref.getJSONObject(jj);
    						if(!nnn.isNull("id"))
    						{
    							// Among a key's entries, the value of the last one whose id
    							// contains subscription-ordering wins; entries without a value are
    							// ignored.
    							if(nnn.getString("id").contains("subscription-ordering"))
    							if(!nnn.isNull("value"))
    							{
    								preference = nnn.getString("value");
    							}
    						}
    					}
    					// A linear search gives the preference to the first list entry whose id
    					// equals the key, then stops; keys with no matching entry are dropped.
    					// Because preference is reset at the top of each pass, a matching entry
    					// with no ordering item receives an empty string.
    					for(int jj = 0; jj < result.inoTagSubscriptions.size(); jj++)
    					{
    						if(label.equals(result.inoTagSubscriptions.get(jj).id))
    						{
    							result.inoTagSubscriptions.get(jj).preference = preference;
    							break;
    						}
    					}
    				} else
    				{
    					for(int jj = 0; jj < pref.length(); jj++)
    					{
    						JSONObject nnn = pref.getJSONObject(jj);
    						if(!nnn.isNull("id"))
    						{
    							if(nnn.getString("id").contains("subscription-ordering"))
    							if(!nnn.isNull("value"))
    							{
    								// If several entries carry an ordering, the last one read
    								// becomes the root preference.
    								result.root_preference = nnn.getString("value");
    							}
    						}
    					}
    					
    				}
    			}
    		} catch (JSONException e) {
    			Log.e(LOG_TAG, "EXCEPTION: " + e.getMessage());
    			// A failure here keeps both lists and any preferences already assigned, but
    			// reports success false.
    			result.success = false;
    		} catch (Exception e) {
    			result.success = false;
    			Log.e(LOG_TAG, "EXCEPTION: " + e.getMessage());  
    		}
    		for(int ii = 0; ii < result.inoTagSubscriptions.size(); ii++)
    		{
    			boolean t = result.inoTagSubscriptions.get(ii).id.contains("label");
    		}

    	}
    	return result;

    }
    
    /**
     * Loads everything from one bootstrap request: user info, tag list, subscription list and
     * stream preferences, each read from a section named after its own endpoint path. It fills and
     * stores UserInfo as updateUserInfo does, then parses tags, subscriptions and preferences in
     * that order, each only while success is true. If the request throws, jBootstrap stays null;
     * the failure flag from the user-info stage is what keeps later stages from reading it.
     */
    public InoTagSubscriptionResult GetInoItems() {
        
    	InoTagSubscriptionResult result = new InoTagSubscriptionResult();
        
    	Resources res = InoReaderApp.context.getResources();
    	DisplayMetrics metrics = res.getDisplayMetrics();
    	
        // 56 density-independent pixels converted to physical pixels and truncated: density 2.0
        // gives 112, and density 2.625 gives 147. The result is sent as profilePictureSize.
        int s2 = (int) (56 * metrics.density);
        
        // The feed picture size is taken from the app constants and sent as fs.
        int dim = Constants.FEED_PICTURE_SIZE;
        
        result.success = true;
    	
        NetRequests jParser = new NetRequests();
        // The other query flags (v=2, highlighters=2, channels=1) are passed as fixed values
        // together with the app credentials.
        String url = InoReaderApp.server_address + "bootstrap?ino=reader&v=2&highlighters=2" + "&fs=" + dim + "&profilePictureSize=" + s2 + "&channels=1&AppId=YOUR_APP_ID&AppKey=YOUR_APP_KEY";


       
        UserInfo userInfo = null;
        JSONObject jBootstrap = null;
        try {
            jBootstrap = jParser.getJSONFromUrl(url, null);
            if(jBootstrap == null)
            {
            	result.success = false;
            	// A null bootstrap reply returns before any parsing, with no database write.
            	return result;
            }
            // getJSONObject throws JSONException when the user-info section is absent; the catch
            // below turns that into userInfo null and a failed result.
            JSONObject jUserInfo = jBootstrap.getJSONObject("reader/api/0/user-info");
            if(jUserInfo == null)
            {
            	result.success = false;
            	return result;
            } else {
                userInfo = new UserInfo();
                if(!jUserInfo.isNull(TAG_userId))
                    userInfo.userId = jUserInfo.getString(TAG_userId);
                if(!jUserInfo.isNull(TAG_userName))
                    userInfo.userName = jUserInfo.getString(TAG_userName);
                if(!jUserInfo.isNull(TAG_userProfileId))
                    userInfo.userProfileId = jUserInfo.getString(TAG_userProfileId);
                if(!jUserInfo.isNull(TAG_userEmail))
                    userInfo.userEmail = jUserInfo.getString(TAG_userEmail);
                if(!jUserInfo.isNull(TAG_isBloggerUser))
                    userInfo.isBloggerUser = jUserInfo.getBoolean(TAG_isBloggerUser);
                if(!jUserInfo.isNull(TAG_signupTimeSec))
                    userInfo.signupTimeSec = jUserInfo.getInt(TAG_signupTimeSec);
                if(!jUserInfo.isNull(TAG_isMultiLoginEnabled))
                    userInfo.isMultiLoginEnabled = jUserInfo.getBoolean(TAG_isMultiLoginEnabled);
                if(!jUserInfo.isNull(TAG_confirmed))
                    userInfo.confirmed = jUserInfo.getString(TAG_confirmed);
                if(!jUserInfo.isNull(TAG_registeredOn))
                    userInfo.registeredOn = jUserInfo.getString(TAG_registeredOn);
                if(!jUserInfo.isNull(TAG_confirmedOn))
                    userInfo.confirmedOn = jUserInfo.getString(TAG_confirmedOn);
                if(!jUserInfo.isNull(TAG_accountTypeValidUntil))
                    userInfo.accountTypeValidUntil = jUserInfo.getString(TAG_accountTypeValidUntil);
                if(!jUserInfo.isNull(TAG_timezone))
                    userInfo.timezone = jUserInfo.getString(TAG_timezone);
                if(!jUserInfo.isNull(TAG_locale))
                    userInfo.locale = jUserInfo.getString(TAG_locale);
                if(!jUserInfo.isNull(TAG_dateFormat))
                    userInfo.dateFormat = jUserInfo.getString(TAG_dateFormat);
                
                // Same rule as in updateUserInfo: unparsable text is stored as "0", and an integer
                // is stored as its decimal text.
                if(!jUserInfo.isNull(TAG_disableSocial))
                {
                	int tmp = 0;
                	try{ tmp = Integer.valueOf(jUserInfo.getString(TAG_disableSocial)); }
                	catch (NumberFormatException e) { };
                	userInfo.disableSocial = tmp + "";
                } 
                if(!jUserInfo.isNull(TAG_imageProxyEnabled))
                {
                	int tmp = 0;
                	try{ tmp = Integer.valueOf(jUserInfo.getString(TAG_imageProxyEnabled)); }
                	catch (NumberFormatException e) { };
                	userInfo.imageProxyEnabled = tmp + "";
                } 
                if(!jUserInfo.isNull(TAG_separateTags))
                    userInfo.separateTags = jUserInfo.getString(TAG_separateTags);
                    
                if(!jUserInfo.isNull(TAG_adsEnabled))
                    userInfo.adsEnabled = jUserInfo.getString(TAG_adsEnabled);

                if(!jUserInfo.isNull(TAG_unreadCountLimit))
                    userInfo.unreadCountLimit = jUserInfo.getString(TAG_unreadCountLimit);
                if(!jUserInfo.isNull(TAG_subscriptionsLimit))
                    userInfo.subscriptionsLimit = jUserInfo.getString(TAG_subscriptionsLimit);
                if(!jUserInfo.isNull(TAG_subscriptionsCount))
                    userInfo.subscriptionsCount = jUserInfo.getString(TAG_subscriptionsCount);
                if(!jUserInfo.isNull(TAG_subscriptionsLimitPro))
                    userInfo.subscriptionsLimitPro = jUserInfo.getString(TAG_subscriptionsLimitPro);

                // These settings are parsed with Integer.parseInt on their string form: "1" or a
                // JSON 1 becomes 1, but a non-numeric value throws NumberFormatException. The
                // generic catch then discards the UserInfo and fails the whole call.
                if(!jUserInfo.isNull(TAG_imageProxyMethod))
                    userInfo.imageProxyMethod = Integer.parseInt((jUserInfo.getString(TAG_imageProxyMethod)));
                if(!jUserInfo.isNull(TAG_mobile_notifications_offers))
                    userInfo.mobile_notifications_offers = Integer.parseInt((jUserInfo.getString(TAG_mobile_notifications_offers)));
                if(!jUserInfo.isNull(TAG_mobile_notifications_rec_content))
                    userInfo.mobile_notifications_rec_content = Integer.parseInt((jUserInfo.getString(TAG_mobile_notifications_rec_content)));
                if(!jUserInfo.isNull(TAG_mobile_notifications_tips))
                    userInfo.mobile_notifications_tips = Integer.parseInt((jUserInfo.getString(TAG_mobile_notifications_tips)));
                if(!jUserInfo.isNull(TAG_bluesky_integration_enabled))
                    userInfo.bluesky_integration_enabled = Integer.parseInt((jUserInfo.getString(TAG_bluesky_integration_enabled)));
                if(!jUserInfo.isNull(TAG_twitter_integration_enabled))
                    userInfo.twitter_integration_enabled = Integer.parseInt((jUserInfo.getString(TAG_twitter_integration_enabled)));
                if(!jUserInfo.isNull(TAG_tts_daily_limit))
                    userInfo.tts_daily_limit = Integer.parseInt((jUserInfo.getString(TAG_tts_daily_limit)));
                if(!jUserInfo.isNull(TAG_tts_daily_usage))
                    userInfo.tts_daily_usage = Integer.parseInt((jUserInfo.getString(TAG_tts_daily_usage)));
                if(!jUserInfo.isNull(TAG_translate_daily_limit))
                    userInfo.translate_daily_limit = Integer.parseInt((jUserInfo.getString(TAG_translate_daily_limit)));
                if(!jUserInfo.isNull(TAG_translate_daily_usage))
                    userInfo.translate_daily_usage = Integer.parseInt((jUserInfo.getString(TAG_translate_daily_usage)));
                if(!jUserInfo.isNull(TAG_max_tagged_articles))
                    userInfo.max_tagged_articles = Integer.parseInt((jUserInfo.getString(TAG_max_tagged_articles)));
                if(!jUserInfo.isNull(TAG_profilePicture))
                    userInfo.profilePicture = jUserInfo.getString(TAG_profilePicture);
                if(!jUserInfo.isNull(TAG_accountType))
                    userInfo.accountType = jUserInfo.getString(TAG_accountType);
                if(!jUserInfo.isNull(TAG_accountTypeDisplay))
                    userInfo.accountTypeDisplay = jUserInfo.getString(TAG_accountTypeDisplay);
                if(!jUserInfo.isNull(TAG_connectedAccounts))
                {
                    JSONArray connectedAccounts = jUserInfo.getJSONArray(TAG_connectedAccounts);
                    for(int ii = 0; ii < connectedAccounts.length(); ii++)
                    {
                        userInfo.connectedAccounts.add(connectedAccounts.optString(ii));
                    }
                }
                if(!jUserInfo.isNull(TAG_connectedUsers))
                {
                    JSONArray connectedUsers = jUserInfo.getJSONArray(TAG_connectedUsers);
                    
                    for(int ii = 0; ii < connectedUsers.length(); ii++)
                    {
                        ConnectedUser connectedUser = new ConnectedUser();
                        
                        JSONObject connUser = connectedUsers.getJSONObject(ii);
                        if(!connUser.isNull(TAG_userId))
                            connectedUser.userId = connUser.getInt(TAG_userId);
                        if(!connUser.isNull(TAG_isSubscriber))
                            connectedUser.isSubscriber = connUser.getBoolean(TAG_isSubscriber);
                        if(!connUser.isNull(TAG_isSubscribedTo))
                            connectedUser.isSubscribedTo = connUser.getBoolean(TAG_isSubscribedTo);
                        if(connectedUser.isSubscriber && connectedUser.isSubscribedTo)
                        {
                            connectedUser.realConnection = true;
                        }
                        userInfo.connectedUsers.add(connectedUser);
                    }
                }
                // A teams value that is present but not an array, such as an object or a string,
                // is skipped here instead of failing the parse as it would in updateUserInfo.
                if(!jUserInfo.isNull(TAG_teams) && jUserInfo.get(TAG_teams) instanceof JSONArray)
                {
                	JSONArray teams = jUserInfo.getJSONArray(TAG_teams);
                	
                	for(int ii = 0; ii < teams.length(); ii++)
                	{
                		InoTeam inoTeam = new InoTeam();
                		
                		JSONObject iTeam = teams.getJSONObject(ii);
                		if(!iTeam.isNull(TAG_id))
                			inoTeam.id = iTeam.getString(TAG_id);
                		if(!iTeam.isNull(TAG_name))
                			inoTeam.name = iTeam.getString(TAG_name);
                		userInfo.teams.add(inoTeam);
                	}
                }
                // The promo fields always receive a value, falling back to empty strings, so
                // screens can test for "" instead of null.
                userInfo.promoText = !jUserInfo.isNull("promoText") ? jUserInfo.getString("promoText") : "";
                userInfo.promoColor = !jUserInfo.isNull("promoColor") ? jUserInfo.getString("promoColor") : "";
                userInfo.promoBgColor = !jUserInfo.isNull("promoBgColor") ? jUserInfo.getString("promoBgColor") : "";
                
                userInfo.articleTranslations = !jUserInfo.isNull(TAG_articleTranslations) ? jUserInfo.getInt(TAG_articleTranslations) : 0;
                userInfo.articleTranslateTo = !jUserInfo.isNull(TAG_articleTranslateTo) ? jUserInfo.getString(TAG_articleTranslateTo) : "";
                userInfo.articleTranslateFrom = !jUserInfo.isNull(TAG_articleTranslateFrom) ? jUserInfo.getString(TAG_articleTranslateFrom) : "";                

                if(!jUserInfo.isNull(TAG_name))
                    userInfo.name = jUserInfo.getString(TAG_name);

                if(!jUserInfo.isNull(TAG_summary))
                    userInfo.summary = jUserInfo.getString(TAG_summary);

                // The catalog sits at the bootstrap root, not inside user-info, and is stored
                // unparsed in result.catalogJSON.
                if(!jBootstrap.isNull("reader/api/0/directory/categories"))
                {
                    JSONObject cat = jBootstrap.getJSONObject("reader/api/0/directory/categories");
                    result.catalogJSON = cat;
                }
                
                if(!jUserInfo.isNull("plan_end"))
                    userInfo.plan_end = jUserInfo.getString("plan_end");

                if(!jUserInfo.isNull("plan_switch"))
                    userInfo.plan_switch = jUserInfo.getString("plan_switch");
                if(!jUserInfo.isNull("plan_switch"))
                    userInfo.plan_switch = jUserInfo.getString("plan_switch");
                // Highlighters and intelligence prompts are kept as raw JSONArray objects; nothing
                // in this method reads their elements.
                if(!jUserInfo.isNull("highlighters"))
                    userInfo.highlighters = jUserInfo.getJSONArray("highlighters");

                if(!jUserInfo.isNull("intelligence_prompts"))
                    userInfo.intelligence_prompts = jUserInfo.getJSONArray("intelligence_prompts");
                if(!jUserInfo.isNull("plan_switch"))
                    userInfo.plan_switch = jUserInfo.getString("plan_switch");

                // The current promotion is captured only when accountType is exactly Free,
                // case-sensitive; other account types leave result.currentPromo unset.
                if(userInfo.accountType.equals("Free") ) {
                    if (!jUserInfo.isNull("current_promo"))
                    {
                        JSONObject cat = jUserInfo.getJSONObject("current_promo");
                        result.currentPromo = cat;
                    }
                }
            }
        } catch (JSONException e) {
        	Log.e(LOG_TAG, "EXCEPTION: " + e.getMessage());   
            // As in updateUserInfo, dropping userInfo on any exception makes the branch below
            // report failure and skip every later stage.
            userInfo = null; 
        } catch (Exception e) {
        	Log.e(LOG_TAG, "EXCEPTION: " + e.getMessage());                
            userInfo = null; 
        }
        // Persists the user and the unread limit exactly as updateUserInfo does, and only after
        // the user-info section parsed fully.
        if(userInfo != null){
        	result.userInfo = userInfo;
        	InoReaderApp.db.setParamValue("userId", result.userInfo.userId);
        	InoReaderApp.db.setUserInfo(userInfo);
        	if(!result.userInfo.unreadCountLimit.equals("")){
        		InoReaderApp.saveUnreadCountLimit(InoReaderApp.context, Integer.parseInt(result.userInfo.unreadCountLimit) );
        		InoReaderApp.max_unread_count = Integer.parseInt(result.userInfo.unreadCountLimit);
			}
        } else {
        	result.success = false;
        }
        // Tag stage: reads the tag/list section of the same bootstrap reply; it runs only after
        // user info was stored.
        if(result.success)
        {
        	try {
        		JSONObject jTags = jBootstrap.getJSONObject("reader/api/0/tag/list");
        		if(jTags == null){
        			result.success = false;
        			return result;
        		} else {
        			JSONArray tags = jTags.getJSONArray("tags");
        			if(tags == null){
        				result.success = false;
        				return result;
        			} else {

        				for(int ii = 0; ii < tags.length(); ii++)
        				{
        					JSONObject jTag = tags.getJSONObject(ii);
        					InoTagSubscription inoTagSubscription = new InoTagSubscription();
        					// The same /label/ filter and title extraction as in GetInoItems_MR:
        					// only label ids are kept, and the title is the text after the last
        					// /label/.
        					if(!jTag.isNull(TAG_id))
        					{
        						String toTest = jTag.getString(TAG_id);

        						if(toTest.contains("/label/"))
        						{
        							inoTagSubscription.id = jTag.getString(TAG_id);
        							inoTagSubscription.title = inoTagSubscription.id.substring(inoTagSubscription.id.lastIndexOf("/label/") + 7);

        						} else continue;

        					}
        					if(!jTag.isNull(TAG_sortid))
        						inoTagSubscription.sortid = jTag.getString(TAG_sortid);
        					if(!jTag.isNull(TAG_unread_count))
        						inoTagSubscription.unread_cnt = jTag.getInt(TAG_unread_count);
        					if(!jTag.isNull(TAG_unseen_count))
        						inoTagSubscription.unseen_cnt = jTag.getInt(TAG_unseen_count);

        					if(!jTag.isNull(TAG_type))
        						inoTagSubscription.type = jTag.getString(TAG_type);

        					if(!jTag.isNull(TAG_feedType))
        						inoTagSubscription.feedType = jTag.getString(TAG_feedType);

        					if(!jTag.isNull(TAG_filterId))
        						inoTagSubscription.filterId = String.valueOf(jTag.getInt(TAG_filterId));
        					if(!jTag.isNull(TAG_filterState))
        						inoTagSubscription.filterState = jTag.getInt(TAG_filterState);

                            // Counters for tags only: pinned, article_count and
                            // article_count_today are parsed from text with Integer.parseInt, so a
                            // non-numeric value fails the tag stage and skips everything after it.
                            if(inoTagSubscription.type.equals("tag")) {
                                if(!jTag.isNull("pinned"))
                                    inoTagSubscription.pinned = Integer.parseInt(jTag.getString("pinned"));
                                if(!jTag.isNull("article_count"))
                                    inoTagSubscription.article_count = Integer.parseInt(jTag.getString("article_count"));
                                if(!jTag.isNull("article_count_today"))
                                    inoTagSubscription.article_count_today = Integer.parseInt(jTag.getString("article_count_today"));
                            }
        					if(inoTagSubscription.type.equals("tag"))
        						inoTagSubscription.title = fix_tag_name(inoTagSubscription.title);

        					result.inoTagSubscriptions.add(inoTagSubscription);
        				}

        			}
        		}
        	} catch (JSONException e) {
        		Log.e(LOG_TAG, "EXCEPTION: " + e.getMessage());   
        		result.success = false;
        	} catch (Exception e) {
        		result.success = false;
        		Log.e(LOG_TAG, "EXCEPTION: " + e.getMessage());                
        	}
        }
    	// Subscription stage: appends feeds after the tags in the same list, reading the
    	// subscription/list section of the bootstrap reply.
    	if(result.success)
    	{
    		try {
    			JSONObject jSubscripotions = jBootstrap.getJSONObject("reader/api/0/subscription/list");
    			if(jSubscripotions == null){
    				result.success = false;
    				return result;
    			} else {
    				// A missing subscriptions key throws rather than returning null, and the catch
    				// below marks the stage failed.
    				JSONArray subscriptions = jSubscripotions.getJSONArray("subscriptions");
    				if(subscriptions == null){
    					result.success = false;
    					return result;
    				} else {

    					for(int ii = 0; ii < subscriptions.length(); ii++){
    						JSONObject jSubscription = subscriptions.getJSONObject(ii);
    						InoTagSubscription inoTagSubscription = new InoTagSubscription();
    						if(!jSubscription.isNull(TAG_id))
    							inoTagSubscription.id = jSubscription.getString(TAG_id);
    						if(!jSubscription.isNull(TAG_sortid))
    							inoTagSubscription.sortid = jSubscription.getString(TAG_sortid);
    						if(!jSubscription.isNull(TAG_title))
    							inoTagSubscription.title = Html.fromHtml(jSubscription.getString(TAG_title)).toString();
    						if(!jSubscription.isNull(TAG_firstitemmsec))
    							inoTagSubscription.firstitemmsec = Long.parseLong(jSubscription.getString(TAG_firstitemmsec));
    						if(!jSubscription.isNull(TAG_url))
    							inoTagSubscription.url = jSubscription.getString(TAG_url);
    						if(!jSubscription.isNull(TAG_htmlUrl))
    							inoTagSubscription.htmlUrl = jSubscription.getString(TAG_htmlUrl);
    						if(!jSubscription.isNull(TAG_iconUrl))
    							inoTagSubscription.iconUrl = jSubscription.getString(TAG_iconUrl);
    						if(!jSubscription.isNull(TAG_categories)){
    							JSONArray categories = jSubscription.getJSONArray(TAG_categories);
    							for(int jj = 0; jj < categories.length(); jj++){
    								InoCategory inoCategory = new InoCategory();
    								JSONObject jCategory = categories.getJSONObject(jj);
    								if(!jCategory.isNull(TAG_id))
    									inoCategory.id = jCategory.getString(TAG_id);
    								if(!jCategory.isNull(TAG_label))
    									inoCategory.label = jCategory.getString(TAG_label);
    								inoTagSubscription.inoCategories.add(inoCategory);
    							}
    						}
    						if(!jSubscription.isNull(TAG_unread_count))
    							inoTagSubscription.unread_cnt = jSubscription.getInt(TAG_unread_count);
    						if(!jSubscription.isNull(TAG_unseen_count))
    							inoTagSubscription.unseen_cnt = jSubscription.getInt(TAG_unseen_count);

    						if(!jSubscription.isNull(TAG_feedType))
    							inoTagSubscription.feedType = jSubscription.getString(TAG_feedType);
    						if(!jSubscription.isNull(TAG_filterId))
    							inoTagSubscription.filterId = String.valueOf(jSubscription.getInt(TAG_filterId));
    						if(!jSubscription.isNull(TAG_filterState))
    							inoTagSubscription.filterState = jSubscription.getInt(TAG_filterState);

    						// Fetch status and its timestamp are read only here, both as ints; a
    						// timestamp outside int range throws and fails the stage.
    						if(!jSubscription.isNull(TAG_lastStatus))
    							inoTagSubscription.lastStatus = jSubscription.getInt(TAG_lastStatus);
    						if(!jSubscription.isNull(TAG_lastStatusTimestamp))
    							inoTagSubscription.lastStatusTimestamp = jSubscription.getInt(TAG_lastStatusTimestamp);

    						if(inoTagSubscription.type.equals("tag"))						
    							inoTagSubscription.title = fix_tag_name(inoTagSubscription.title);

    						result.inoTagSubscriptions.add(inoTagSubscription);

    					}
    					// starred items count
    					JSONArray cnt = jSubscripotions.getJSONArray("counts");
    					// Starred total from the first counts element, under the same hidden-count
    					// rule as GetInoItems_MR; an empty array throws after all subscriptions
    					// were added.
    					JSONObject cntObj = cnt.getJSONObject(0);
    					if(!cntObj.isNull(TAG_count) && !InoReaderApp.settings.isStarCountHidden())
    						InoReaderApp.dataManager.starredCount = cntObj.getInt(TAG_count);

                        // Limited-feed flags and overusage numbers go straight into shared
                        // dataManager.limitedFeeds, and absent keys keep earlier values.
                        // overusage_data is read only when it is an object, and then its count and
                        // limit are both required.
                        if(!jSubscripotions.isNull("disabled_feeds_notification"))
                            InoReaderApp.dataManager.limitedFeeds.disabled_feeds_notification = jSubscripotions.getBoolean("disabled_feeds_notification");
                        if(!jSubscripotions.isNull("show_overusage_feeds_popup"))
                            InoReaderApp.dataManager.limitedFeeds.show_overusage_feeds_popup = jSubscripotions.getBoolean("show_overusage_feeds_popup");
                        if(!jSubscripotions.isNull("overusage_data") && jSubscripotions.get("overusage_data") instanceof JSONObject) {
                            JSONObject cat = jSubscripotions.getJSONObject("overusage_data");
                            InoReaderApp.dataManager.limitedFeeds.overusage_data_count = cat.getInt("count");
                            InoReaderApp.dataManager.limitedFeeds.overusage_data_limit = cat.getInt("limit");
                        }

                        // The limit popup is requested at most once per cold start. coldStart is
                        // cleared before posting, so a later call in the same session with the
                        // flag still set posts nothing.
                        if(InoReaderApp.dataManager.coldStart && InoReaderApp.dataManager.limitedFeeds.show_overusage_feeds_popup) {
                            InoReaderApp.dataManager.coldStart = false;
                            // The broadcast is posted through mainHandler, so it is sent on that
                            // handler's thread rather than on the thread running this parse.
                            // Receivers listen for this action string through
                            // LocalBroadcastManager.
                            InoReaderApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    Intent broadcastIntent = new Intent("com.obroto.inoreader.SHOW_LIMIT_EXCEEDED_POPUP");
                                    LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(broadcastIntent);

                                }
                            });
                        }

                    }
    			}
    		} catch (JSONException e) {
    			Log.e(LOG_TAG, "EXCEPTION: " + e.getMessage());
    			result.success = false;
    		} catch (Exception e) {
    			result.success = false;
    			Log.e(LOG_TAG, "EXCEPTION: " + e.getMessage());  
    		}
    	}
    	// Preference stage: the same matching as in GetInoItems_MR, reading the
    	// preference/stream/list section and running only after both list stages succeeded.
    	if(result.success)
    	{
    		try {
    			JSONObject jPref = jBootstrap.getJSONObject("reader/api/0/preference/stream/list");
    			if(jPref == null)
    			{
    				result.success = false;
    				return result;
    			}
    			JSONObject streamprefs = jPref.getJSONObject("streamprefs");

    			if(streamprefs == null)
    			{
    				result.success = false;
    				return result;
    			}

    			String label;
    			String preference;
    			for(int ii = 0; ii < streamprefs.length(); ii++)
    			{
    				preference = "";
    				label = (String) streamprefs.names().get(ii);
    				JSONArray pref = streamprefs.getJSONArray(label);
    				// Root-ordering keys fill result.root_preference; all other keys set the
    				// preference of the first list entry with the same id, or an empty string if
    				// the key has no ordering item.
    				if(!label.endsWith("state/com.google/root"))
    				{
    					for(int jj = 0; jj < pref.length(); jj++)
    					{
    						JSONObject nnn = pref.getJSONObject(jj);
    						if(!nnn.isNull(TAG_id))
    						{
    							if(nnn.getString(TAG_id).contains("subscription-ordering"))
    								if(!nnn.isNull(TAG_value))
    								{
    									preference = nnn.getString(TAG_value);
    								}
    						}
    					}
    					for(int jj = 0; jj < result.inoTagSubscriptions.size(); jj++)
    					{
    						if(label.equals(result.inoTagSubscriptions.get(jj).id))
    						{
    							result.inoTagSubscriptions.get(jj).preference = preference;
    							break;
    						}
    					}
    				} else
    				{
    					for(int jj = 0; jj < pref.length(); jj++)
    					{
    						JSONObject nnn = pref.getJSONObject(jj);
    						if(!nnn.isNull(TAG_id))
    						{
    							if(nnn.getString(TAG_id).contains("subscription-ordering"))
    								if(!nnn.isNull(TAG_value))
    								{
    									result.root_preference = nnn.getString(TAG_value);
    								}
    						}
    					}

    				}
    			}
    		} catch (JSONException e) {
    			Log.e(LOG_TAG, "EXCEPTION: " + e.getMessage());
    			// As in the earlier stages, a failure keeps the lists and any preferences already
    			// set, but reports success false.
    			result.success = false;
    		} catch (Exception e) {
    			result.success = false;
    			Log.e(LOG_TAG, "EXCEPTION: " + e.getMessage());  
    		}
    		for(int ii = 0; ii < result.inoTagSubscriptions.size(); ii++)
    		{
    			boolean t = result.inoTagSubscriptions.get(ii).id.contains("label");
    		}

    	}
    	// The result carries user info, tags then subscriptions, preferences and the catalog; on
    	// failure it still holds whatever the completed stages produced.
    	return result;
    }
    
}
