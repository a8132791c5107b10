/*
 * Turns JSON article-stream responses into InoFeedArticleResult objects. Each of the three Get
 * methods fetches a response through NetRequests and passes it to processArticleItems.
 * processArticleItems fills optional team and channel profile data, then builds one InoFeedArticle
 * per entry of the items array, covering category flags, comments with reply marking, enclosures,
 * a proxied card image and fields limited by user tier. processHighlightedSetcions then derives
 * plain text and highlight ranges from the user's highlighter rules. Only GetInoArticles reads and
 * writes the paging state in InoReaderApp.dataManager (continuation, ts, found counts, done flag),
 * so pages of one stream must be requested in order.
 */
package com.obroto.inoreader.httpreq;

import android.text.Html;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.components.Utils;
import com.obroto.inoreader.datamanager.DataManager;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.inotypes.InoArticleComment;
import com.obroto.inoreader.inotypes.InoCategory;
import com.obroto.inoreader.inotypes.InoEnclosure;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoFeedArticleResult;
import com.obroto.inoreader.inotypes.InoHighlightedSection;
import com.obroto.inoreader.inotypes.InoProfile;
import com.obroto.inoreader.inotypes.InoRange;
import com.obroto.inoreader.inotypes.InoTeamInfo;
import com.obroto.inoreader.utils.Log;

import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonInoArticles {


	 /**
	  * Keys read from the top-level response by GetInoArticles for paging and the refresh
	  * timestamp.
	  */
	 private final String TAG_continuation = "continuation";
	 private final String TAG_updatedUsec = "updatedUsec";
	 
	 /**
	  * Keys read from each object in the items array. Most values are read as strings and then
	  * parsed, so a value that fails to parse throws and ends the whole parse in
	  * processArticleItems.
	  */
	 private final String TAG_id = "id";
	 private final String TAG_title = "title";
	 private final String TAG_published = "published";
	 private final String TAG_enhancedLayout = "enhancedLayout";
	 private final String TAG_mobilizable = "mobilizable";
	 private final String TAG_mobilized = "mobilized";
	 private final String TAG_translated = "translated";
	 private final String TAG_translated_from = "translated_from";
	 private final String TAG_version = "version";
	 private final String TAG_updated = "updated";
	 private final String TAG_crawlTimeMsec = "crawlTimeMsec";
	 private final String TAG_timestampUsec = "timestampUsec";
	 private final String TAG_author = "author";
	 
	 private final String TAG_categories = "categories";
	 private final String TAG_canonical = "canonical";
	 private final String TAG_canonical_href = "href";

     private final String TAG_summary = "summary";
     private final String TAG_summary_content = "content";
     private final String TAG_summary_direction = "direction";

     private final String TAG_origin = "origin";
	 private final String TAG_origin_streamId = "streamId";
	 private final String TAG_origin_title = "title";
	 private final String TAG_origin_htmlUrl = "htmlUrl";
	 private final String TAG_original_origin = "original_origin";
	 
	 private final String TAG_enclosure = "enclosure";
	 private final String TAG_href = "href";
	 private final String TAG_type = "type";
	 private final String TAG_length = "length";
	 
	 private final String TAG_likes = "likingUsers";
	 private final String TAG_comments = "comments";

	 private final String TAG_ads = "ads";
	 private final String TAG_banners = "banners";

    /**
     * Keys read from each comment object. TAG_commentId is "id" like TAG_id, but it is looked up
     * in the comment, not in the article.
     */
    private final String TAG_commentBody = "commentBody";
     private final String TAG_commentPic = "userProfilePicture";
  	 private final String TAG_commentUser = "userUserName";
  	 private final String TAG_commentRealname = "userRealName";
  	 private final String TAG_commentId = "id";
     private final String TAG_commentParentId = "parentId";
     private final String TAG_commentRootId = "rootId";
     private final String TAG_commentDate = "commentDate";
     private final String TAG_commentLikes = "likesCount";
     private final String TAG_commentUserId = "userId";
     private final String TAG_commentPrivacy = "privacy";
     private final String TAG_commentFlag = "isFlaggedByUser";
     private final String TAG_commentFlagCount = "flagsCount";
     private final String TAG_isDeleted = "isDeleted";
     private final String TAG_isBroadcast = "isBroadcast";
     private final String TAG_isLikedByUser = "isLikedByUser";
     private final String TAG_broadcastTeams = "broadcastTeams";
     
     private final String TAG_articleType = "articleType";
         
     private final String TAG_authorHandle = "authorHandle";
     private final String TAG_authorPicture = "authorPicture";
     private final String TAG_authorLink = "authorLink";
     
     private final String TAG_score = "score";
     private final String TAG_scoreIcon = "scoreIcon";
     
     private static final String TAG_detected_languages = "detected_languages";
	
	public JsonInoArticles() {
	}
	
	/**
	 * Fills feedArticles in place from json, and cardImageWidth is the width given to the image
	 * proxy for hrefImageUrl. Every exception is caught and logged inside, so a failure stops
	 * parsing at that point. Articles already added remain, later items are dropped and the caller
	 * is not told. teamInfo and profileInfo are read before items, so a bad value there leaves the
	 * article list empty.
	 */
	public void processArticleItems(JSONObject json, InoFeedArticleResult feedArticles, int cardImageWidth) {
		
		try {
			
			if (!json.isNull("teamInfo")) {
				feedArticles.teamInfo = new InoTeamInfo();
				JSONObject teaminfo = json.getJSONObject("teamInfo");
				if (!teaminfo.isNull("id")) {
					feedArticles.teamInfo.id = teaminfo.getString("id");
				}
				if (!teaminfo.isNull("createdBy")) {
					feedArticles.teamInfo.createdBy = teaminfo.getString("createdBy");
				}
				if (!teaminfo.isNull("createdOn")) {
					feedArticles.teamInfo.createdOn = teaminfo.getInt("createdOn");
				}
				if (!teaminfo.isNull("name")) {
					feedArticles.teamInfo.name = teaminfo.getString("name");
				}
				if (!teaminfo.isNull("description")) {
					feedArticles.teamInfo.description = teaminfo.getString("description");
				}
				if (!teaminfo.isNull("image")) {
					feedArticles.teamInfo.image = teaminfo.getString("image");
				}
				if (!teaminfo.isNull("exportEnabled")) {
					feedArticles.teamInfo.exportEnabled = teaminfo.getBoolean("exportEnabled");
				}
				// Numeric member fields arrive as strings and go through Integer.parseInt. A
				// non-numeric value throws NumberFormatException, which aborts the rest of the
				// parse, items included.
				if (!teaminfo.isNull("members")) {
					JSONArray arr = teaminfo.getJSONArray("members");
					for (int i = 0; i < arr.length(); i++) {
						JSONObject trmInfo = arr.getJSONObject(i);
						InoProfile tMember = new InoProfile();
						if (!trmInfo.isNull("id")) {
							tMember.id = trmInfo.getString("id");
						}
						if (!trmInfo.isNull("name")) {
							tMember.name = trmInfo.getString("name");
						}
						if (!trmInfo.isNull("username")) {
							tMember.username = trmInfo.getString("username");
						}
						if (!trmInfo.isNull("summary")) {
							tMember.summary = trmInfo.getString("summary");
						}
						if (!trmInfo.isNull("profileURL")) {
							tMember.profileURL = trmInfo.getString("profileURL");
						}
						if (!trmInfo.isNull("profilePicture")) {
							tMember.profilePicture = trmInfo.getString("profilePicture");
						}
						if (!trmInfo.isNull("registeredOn")) {
							tMember.registeredOn = Integer.parseInt(trmInfo.getString("registeredOn"));
						}
						if (!trmInfo.isNull("subscribers")) {
							tMember.subscribers = Integer.parseInt(trmInfo.getString("subscribers"));
						}
						if (!trmInfo.isNull("broadcasts")) {
							tMember.broadcasts = Integer.parseInt(trmInfo.getString("broadcasts"));
						}
						if (!trmInfo.isNull("access")) {
							tMember.access = trmInfo.getString("access");
						}
						if (!trmInfo.isNull("addedOn")) {
							tMember.addedOn = Integer.parseInt(trmInfo.getString("addedOn"));
						}
						if (!trmInfo.isNull("broadcastNotification")) {
							tMember.broadcastNotification = trmInfo.getBoolean("broadcastNotification");
						}
						if (!trmInfo.isNull("commentNotification")) {
							tMember.commentNotification = trmInfo.getBoolean("commentNotification");
						}
						feedArticles.teamInfo.members.add(tMember);
					}
				}
			}
			
			if (!json.isNull("profileInfo")) {
				feedArticles.channelProfile = new InoProfile();
				JSONObject pinfo = json.getJSONObject("profileInfo");
				if (!pinfo.isNull("id")) {
					feedArticles.channelProfile.id = pinfo.getString("id");
				}
				if (!pinfo.isNull("name")) {
					feedArticles.channelProfile.name = pinfo.getString("name");
				}
				if (!pinfo.isNull("username")) {
					feedArticles.channelProfile.username = pinfo.getString("username");
				}
				if (!pinfo.isNull("summary")) {
					feedArticles.channelProfile.summary = pinfo.getString("summary");
				}
				if (!pinfo.isNull("profileURL")) {
					feedArticles.channelProfile.profileURL = pinfo.getString("profileURL");
				}
				if (!pinfo.isNull("profilePicture")) {
					feedArticles.channelProfile.profilePicture = pinfo.getString("profilePicture");
				}
				if (!pinfo.isNull("registeredOn")) {
					feedArticles.channelProfile.registeredOn = Integer.parseInt(pinfo.getString("registeredOn"));
				}
				if (!pinfo.isNull("subscribers")) {
					feedArticles.channelProfile.subscribers = Integer.parseInt(pinfo.getString("subscribers"));
				}
				if (!pinfo.isNull("broadcasts")) {
					feedArticles.channelProfile.broadcasts = Integer.parseInt(pinfo.getString("broadcasts"));
				}
			}
			
			// Each array entry becomes one article, appended in response order. A key that is
			// absent or JSON null leaves that article field at its default.
			if (!json.isNull("items")) {
				JSONArray arr = json.getJSONArray("items");
				for (int i=0; i< arr.length(); i++) {
					
					JSONObject item = arr.getJSONObject(i);
					InoFeedArticle tmpArt = new InoFeedArticle();
					if (!item.isNull(TAG_id)) {
						// the numeric id is the hex tail of the item id string
						tmpArt.id = Long.parseLong((item.getString(TAG_id).substring(32)), 16);
					}
					if (!item.isNull(TAG_title)) {
						// Title, author, handle and origin titles go through Html.fromHtml, so
						// entities and markup become plain text.
						tmpArt.title = Html.fromHtml(item.getString(TAG_title)).toString();
					}
					if (!item.isNull(TAG_published)) {
						tmpArt.published = Long.parseLong(item.getString(TAG_published));
					}
					
					// The server's layout flag is honored only when the optimized view setting is
					// on; otherwise it is forced false, which also skips the card image removal
					// further down.
					if (!item.isNull(TAG_enhancedLayout)) {
						tmpArt.enhancedLayout = InoReaderApp.settings.GetOptimizedArticleView() ? Boolean.parseBoolean(item
								.getString(TAG_enhancedLayout)) : false;
					}

					if (!item.isNull(TAG_updated)) {
						tmpArt.updated = Integer.parseInt(item
								.getString(TAG_updated));
					}

					if (!item.isNull(TAG_crawlTimeMsec)) {
						tmpArt.crawlTimeMsec = Long.parseLong(item.getString(TAG_crawlTimeMsec));
					}
					if (!item.isNull(TAG_timestampUsec)) {
						tmpArt.timestampUsec = Long.parseLong(item.getString(TAG_timestampUsec));
					}
					if (!item.isNull(TAG_author)) {
						tmpArt.author = Html.fromHtml(item.getString(TAG_author)).toString();
					}

					if (!item.isNull(TAG_articleType)) {
						tmpArt.articleType = item.getString(TAG_articleType);
					}
					
					if (!item.isNull(TAG_authorHandle)) {
						tmpArt.authorHandle = Html.fromHtml(item.getString(TAG_authorHandle)).toString();
					}
					
					// The picture URL is wrapped according to the logged-in user's
					// imageProxyMethod, sized by BLOGGER_IMAGE_SIZE. When the user is not logged
					// in or userInfo is null, the last branch applies.
					if (!item.isNull(TAG_authorPicture)) {
						String author_pic = item.getString(TAG_authorPicture);
						String proxycheckurl = (InoReaderApp.dataManager.isLogged() && InoReaderApp.dataManager.userInfo != null && InoReaderApp.dataManager.userInfo.imageProxyMethod == 1) ? "https://www.inoreader.com/imgvault/fetch/"+ author_pic+ "?w=" + Constants.BLOGGER_IMAGE_SIZE :
							((InoReaderApp.dataManager.isLogged() && InoReaderApp.dataManager.userInfo != null && InoReaderApp.dataManager.userInfo.imageProxyMethod == 2) ? 
							DataManager.encodeImageUrl(author_pic, Constants.BLOGGER_IMAGE_SIZE) :
							((InoReaderApp.dataManager.isLogged() && InoReaderApp.dataManager.userInfo != null && InoReaderApp.dataManager.userInfo.imageProxyMethod == 3) ? 
							DataManager.encodeImageUrlCamo(author_pic, Constants.BLOGGER_IMAGE_SIZE) :
							DataManager.encodeImageUrlCamo(author_pic, Constants.BLOGGER_IMAGE_SIZE)));
						tmpArt.authorPicture = proxycheckurl;
					}
					
					if (!item.isNull(TAG_authorLink)) {
						tmpArt.authorLink = item.getString(TAG_authorLink);
					}
					
					if (!item.isNull(TAG_score)) {
						tmpArt.score = Integer.parseInt(item.getString(TAG_score));
					}
					
					if (!item.isNull(TAG_scoreIcon)) {
						tmpArt.scoreIcon = item.getString(TAG_scoreIcon);
					}
					
					// Annotations and summaries are kept as raw JSON arrays, not parsed here.
					if (!item.isNull("annotations")) {
						tmpArt.annotations = item.getJSONArray("annotations");
					}
					
					if (!item.isNull("summaries")) {
						tmpArt.summaries = item.getJSONArray("summaries");
					}
					
					// Only the number of liking users is kept, not who they are.
					if (!item.isNull(TAG_likes)) {
						tmpArt.likesCount = item.getJSONArray(TAG_likes).length();
					}

					// All comments are collected first so the pass below can compare each one
					// against every other.
					if (!item.isNull(TAG_comments)) {
						JSONArray arrco = item.getJSONArray(TAG_comments);
						for (int j = 0; j < arrco.length(); j++) {
							InoArticleComment tmpCom = new InoArticleComment();
							JSONObject jsoncom = arrco.getJSONObject(j);
							if (!jsoncom.isNull(TAG_commentBody)) {
								tmpCom.commentBody = jsoncom.getString(TAG_commentBody);
							}
							if (!jsoncom.isNull(TAG_commentPic)) {
								tmpCom.commentPic = jsoncom.getString(TAG_commentPic);
							}
							if (!jsoncom.isNull(TAG_commentUser)) {
								tmpCom.commentUser = jsoncom.getString(TAG_commentUser);
							}
							if (!jsoncom.isNull(TAG_commentRealname)) {
								tmpCom.commentRealName = jsoncom.getString(TAG_commentRealname);
							}
							if (!jsoncom.isNull(TAG_commentId)) {
								tmpCom.commentId = Integer.parseInt(jsoncom.getString(TAG_commentId));
							}
							if (!jsoncom.isNull(TAG_commentParentId)) {
								tmpCom.commentParentId = Integer.parseInt(jsoncom.getString(TAG_commentParentId));
							}
							if (!jsoncom.isNull(TAG_commentRootId)) {
								tmpCom.commentRootId = Integer.parseInt(jsoncom.getString(TAG_commentRootId));
							}
							if (!jsoncom.isNull(TAG_commentDate)) {
								tmpCom.commentDate = Double.parseDouble(jsoncom.getString(TAG_commentDate));
							}
							if (!jsoncom.isNull(TAG_commentLikes)) {
								tmpCom.commentLikes = Integer.parseInt(jsoncom.getString(TAG_commentLikes));
							}
							if (!jsoncom.isNull(TAG_commentUserId)) {
								tmpCom.commentUserId = Integer.parseInt(jsoncom.getString(TAG_commentUserId));
							}
							if (!jsoncom.isNull(TAG_commentPrivacy)) {
								tmpCom.commentPrivacy = Integer.parseInt(jsoncom.getString(TAG_commentPrivacy));
							}
							if (!jsoncom.isNull(TAG_commentFlag)) {
								tmpCom.commentFlag = Integer.parseInt(jsoncom.getString(TAG_commentFlag));
							}
							if (!jsoncom.isNull(TAG_commentFlagCount)) {
								tmpCom.commentFlagCount = Integer.parseInt(jsoncom.getString(TAG_commentFlagCount));
							}
							if (!jsoncom.isNull(TAG_isDeleted)) {
								tmpCom.isDeleted = Integer.parseInt(jsoncom.getString(TAG_isDeleted));
							}
							if (!jsoncom.isNull(TAG_isBroadcast)) {
								tmpCom.isBroadcast = Integer.parseInt(jsoncom.getString(TAG_isBroadcast));
							}
							if (!jsoncom.isNull(TAG_isLikedByUser)) {
								tmpCom.isLikedByUser = Integer.parseInt(jsoncom.getString(TAG_isLikedByUser));
							}
							// Each broadcast team entry is stored through toString, so numbers and
							// strings both end up as strings.
							if (!jsoncom.isNull(TAG_broadcastTeams)) {
								JSONArray btsarr = jsoncom.getJSONArray(TAG_broadcastTeams);
								for (int k = 0; k < btsarr.length(); k++) {
									tmpCom.broadcastTeams.add(btsarr.get(k).toString());
								}
							}
							tmpArt.inoComments.add(tmpCom);
						}
						
						// mark comments that have replies
						for (int j = 0; j < tmpArt.inoComments.size(); j++) {
							// Comment j gets nestedComment = 1 when any comment of the same
							// article has j's commentId as its parentId. For ids 5, 6, 7 with
							// parents 0, 5, 5, only comment 5 is marked. The work grows with the
							// square of the comment count.
							for (int k = 0; k < tmpArt.inoComments.size(); k++) {
								if (tmpArt.inoComments.get(j).commentId == tmpArt.inoComments.get(k).commentParentId) {
									tmpArt.inoComments.get(j).nestedComment = 1;
								}
							}
						}
					}

                    // Each category is a stream id string. A matching state suffix sets the
                    // corresponding flag to 1, and one article can carry several flags.
                    if (!item.isNull(TAG_categories)) {
						JSONArray tmpcat = item.getJSONArray(TAG_categories);
						for (int j = 0; j < tmpcat.length(); j++) {
							if (tmpcat.get(j).toString().endsWith("state/com.google/read") == true) {
								tmpArt.category_readed = 1;
							}
							if (tmpcat.get(j).toString().endsWith("state/com.google/starred") == true) {
								tmpArt.category_fav = 1;
							}
							if (tmpcat.get(j).toString().endsWith("state/com.google/like") == true) {
								tmpArt.category_liked = 1;
							}
							if (tmpcat.get(j).toString().endsWith("state/com.google/broadcast") == true) {
								tmpArt.category_broadcasted = 1;
							}
							
							if (tmpcat.get(j).toString().endsWith("state/com.google/saved-web-page") == true) {
								tmpArt.category_saved_web_page = 1;
							}
							if (tmpcat.get(j).toString().endsWith("state/com.google/pocket") == true) {
								tmpArt.category_pocket = 1;
							}
							if (tmpcat.get(j).toString().endsWith("state/com.google/instapaper") == true) {
								tmpArt.category_instapaper = 1;
							}
							if (tmpcat.get(j).toString().endsWith("state/com.google/readability") == true) {
								tmpArt.category_readability = 1;
							}
							if (tmpcat.get(j).toString().endsWith("state/com.google/evernote") == true) {
								tmpArt.category_evernote = 1;
							}
							if (tmpcat.get(j).toString().endsWith("state/com.google/raindrop") == true) {
								tmpArt.category_raindrop = 1;
							}
							if (tmpcat.get(j).toString().endsWith("state/com.google/onenote") == true) {
								tmpArt.category_onenote = 1;
							}
							if (tmpcat.get(j).toString().endsWith("state/com.google/dropbox") == true) {
								tmpArt.category_dropbox = 1;
							}
							if (tmpcat.get(j).toString().endsWith("state/com.google/gdrive") == true) {
								tmpArt.category_gdrive = 1;
							}
							
							// A label category keeps its full id and takes the text after the last
							// slash as its label; an id ending in /label/Tech gives Tech.
							// category_tagged becomes 1 when a downloaded item of type tag has
							// exactly that title.
							if (tmpcat.get(j).toString().contains("/label/")) {
								InoCategory inoCategory = new InoCategory();
								inoCategory.id = tmpcat.get(j).toString();
								inoCategory.label = inoCategory.id.substring(inoCategory.id.lastIndexOf("/")+1);
								tmpArt.inoCategories.add(inoCategory);
								for (int z = 0; z< InoReaderApp.dataManager.mDownloadedItems.size(); z++) {
									if (InoReaderApp.dataManager.mDownloadedItems.get(z).type.equals("tag") && InoReaderApp.dataManager.mDownloadedItems.get(z).title.equals(inoCategory.label)) {
										tmpArt.category_tagged = 1;
									}
								}
							}
						}
					}
					// Only the first canonical entry's href is kept. The local catch means a
					// missing or malformed entry leaves canonical unset without stopping the
					// article.
					if (!item.isNull(TAG_canonical)) {
						try {
							JSONArray can_array = item.getJSONArray(TAG_canonical);
							JSONObject can_item = can_array.getJSONObject(0);
							tmpArt.canonical = can_item.getString(TAG_canonical_href);
						} catch (Exception e) {
						}
					}
					
					if (!item.isNull(TAG_summary)) {
						JSONObject tmpSum = item.getJSONObject(TAG_summary);
						if (!tmpSum.isNull(TAG_summary_content)) {
							tmpArt.content = tmpSum.getString(TAG_summary_content);
							tmpArt.content = tmpArt.content.replace("href=\"//", "href=\"https://");
							tmpArt.content = tmpArt.content.replace("href='//", "href='https://");
						}
						if (!tmpSum.isNull(TAG_summary_direction)) {
							tmpArt.direction = tmpSum.getString(TAG_summary_direction);
						}
					}
					
					if (!item.isNull(TAG_origin)) {
						JSONObject tmpOrigin = item.getJSONObject(TAG_origin);
						if (!tmpOrigin.isNull(TAG_origin_streamId)) {
							tmpArt.origin_id = tmpOrigin.getString(TAG_origin_streamId);
						}
						if (!tmpOrigin.isNull(TAG_origin_title)) {
							tmpArt.origin_title = Html.fromHtml(tmpOrigin.getString(TAG_origin_title)).toString();
						}
						if (!tmpOrigin.isNull(TAG_origin_htmlUrl)) {
							tmpArt.origin_htmlUrl = tmpOrigin.getString(TAG_origin_htmlUrl);
						}
					}
					// original_origin reuses the origin sub-keys but fills a separate set of
					// article fields.
					if (!item.isNull(TAG_original_origin)) {
						JSONObject tmpOrigOrigin = item.getJSONObject(TAG_original_origin);
						if (!tmpOrigOrigin.isNull(TAG_origin_streamId)) {
							tmpArt.original_origin_id = tmpOrigOrigin.getString(TAG_origin_streamId);
						}
						if (!tmpOrigOrigin.isNull(TAG_origin_title)) {
							tmpArt.original_origin_title = Html.fromHtml(tmpOrigOrigin.getString(TAG_origin_title)).toString();
						}
						if (!tmpOrigOrigin.isNull(TAG_origin_htmlUrl)) {
							tmpArt.original_origin_htmlUrl = tmpOrigOrigin.getString(TAG_origin_htmlUrl);
						}
					}
					// Enclosures keep response order, which matters because the card image below
					// is the first one of type parsedImg.
					if (!item.isNull(TAG_enclosure)) {
						JSONArray tmpEnc = item.getJSONArray(TAG_enclosure);
						for (int j = 0; j < tmpEnc.length(); j++) {
							JSONObject encitem = tmpEnc.getJSONObject(j);
							InoEnclosure tmpInoenc = new InoEnclosure();
							if (!encitem.isNull(TAG_href)) {
								tmpInoenc.href = Html.fromHtml(encitem.getString(TAG_href)).toString();
								tmpInoenc.href = Utils.unescapeHTML(encitem.getString(TAG_href));
							}
							if (!encitem.isNull(TAG_type)) {
								tmpInoenc.type = encitem.getString(TAG_type);
							}
							if (!encitem.isNull(TAG_length)) {
								tmpInoenc.length = encitem.getString(TAG_length);
							}
							tmpArt.enclosure.add(tmpInoenc);
						}
					}
					
					if(!item.isNull(TAG_detected_languages)) {
						JSONArray arrlang = item.getJSONArray(TAG_detected_languages);
						for (int il = 0; il < arrlang.length(); il++) {
							String tmpstr = arrlang.getString(il);
							if (tmpstr != null) {
								tmpArt.detectedLanguages.add(tmpstr);
							}
						}
					}
					
					// commentsCount skips comments whose isDeleted is 1, so it can be lower than
					// inoComments.size().
					for (int al = 0; al < tmpArt.inoComments.size(); al++) {
						if (tmpArt.inoComments.get(al).isDeleted != 1) {
							tmpArt.commentsCount++;
						}
					}
					
					String cardimg_url = "";
					
					// With proxy method 1, the chosen href is URL-encoded so it can sit inside the
					// proxy path built below.
					if (tmpArt.enclosure.isEmpty() == false) {
						for (int j = 0; j < tmpArt.enclosure.size(); j++) {
							if (tmpArt.enclosure.get(j).type.equals("parsedImg")) {
								if (InoReaderApp.dataManager.isLogged()&& InoReaderApp.dataManager.userInfo != null && InoReaderApp.dataManager.userInfo.imageProxyMethod == 1) {
									cardimg_url = URLEncoder.encode(tmpArt.enclosure.get(j).href);
								}
								else if (InoReaderApp.dataManager.isLogged() && InoReaderApp.dataManager.userInfo != null && InoReaderApp.dataManager.userInfo.imageProxyMethod == 2) {
									cardimg_url = tmpArt.enclosure.get(j).href;
								}
								else if (InoReaderApp.dataManager.isLogged() && InoReaderApp.dataManager.userInfo != null && InoReaderApp.dataManager.userInfo.imageProxyMethod == 3) {
									cardimg_url = tmpArt.enclosure.get(j).href;
								}
								else {
									cardimg_url = tmpArt.enclosure.get(j).href;
								}
								break;
							}
						}
						// cardImageUrl keeps the unproxied value, URL-encoded for method 1, for
						// matching against content, while hrefImageUrl gets the proxied URL at
						// cardImageWidth. When enclosures exist but none is parsedImg, the empty
						// string still goes through the proxy branch. With no enclosures,
						// hrefImageUrl stays empty.
						tmpArt.cardImageUrl = cardimg_url;
						if (InoReaderApp.dataManager.isLogged()&& InoReaderApp.dataManager.userInfo != null && InoReaderApp.dataManager.userInfo.imageProxyMethod == 1) {
							cardimg_url = "https://www.inoreader.com/imgvault/fetch/" + cardimg_url + "?w="+cardImageWidth;
						}
						else if (InoReaderApp.dataManager.isLogged()&& InoReaderApp.dataManager.userInfo != null && InoReaderApp.dataManager.userInfo.imageProxyMethod == 2) {
							cardimg_url = DataManager.encodeImageUrl(cardimg_url, cardImageWidth);
						}
						else if (InoReaderApp.dataManager.isLogged()&& InoReaderApp.dataManager.userInfo != null && InoReaderApp.dataManager.userInfo.imageProxyMethod == 3) {
							cardimg_url = DataManager.encodeImageUrlCamo(cardimg_url, cardImageWidth);
						}
						else {
							cardimg_url = DataManager.encodeImageUrlCamo(cardimg_url, cardImageWidth);
						}
					}
					tmpArt.hrefImageUrl = cardimg_url;
					
					// In enhanced layout the card image is shown on its own, so the first img tag
					// in content whose src or data-original-src equals cardImageUrl is deleted.
					// The loop breaks right after the delete, so the matcher offsets still refer
					// to the unchanged article_content.
					if (tmpArt.enhancedLayout && tmpArt.cardImageUrl != null && tmpArt.cardImageUrl.length() > 0) {
						
						String article_content = tmpArt.content;
						String card_img_url = tmpArt.cardImageUrl;
						final Matcher imgMatcher = Pattern.compile("<img[^>]*>", Pattern.CASE_INSENSITIVE).matcher(article_content);
						while (imgMatcher.find()) {
							final Matcher srcMatcher = Pattern.compile("src=\"(.*?)\"", Pattern.CASE_INSENSITIVE).matcher(imgMatcher.group());
							if (srcMatcher.find()) {
								// substring(5, len - 1) strips the leading src=" and the closing
								// quote. For example, src="a.jpg" becomes a.jpg, which is then
								// HTML-unescaped so &amp; compares equal to &.
								String tmpSrc = Html.fromHtml(srcMatcher.group().substring(5, srcMatcher.group().length() - 1)).toString();
								if (tmpSrc.equals(card_img_url)) {
									StringBuilder strBuilder = new StringBuilder(article_content);
									strBuilder.delete(imgMatcher.start(), imgMatcher.end());
									tmpArt.content = strBuilder.toString();
									break;
								}
								// This is to check if the picture is lazy loaded
								final Matcher orgSrcMatcher = Pattern.compile("data-original-src=\"(.*?)\"", Pattern.CASE_INSENSITIVE).matcher(imgMatcher.group());
								if (orgSrcMatcher.find()) {
									// 19 is the length of data-original-src=" so the slice keeps
									// only the quoted value; data-original-src="b.png" gives
									// b.png.
									tmpSrc = Html.fromHtml(orgSrcMatcher.group().substring(19, orgSrcMatcher.group().length() - 1)).toString();
									if (tmpSrc.equals(card_img_url)) {
										StringBuilder strBuilder = new StringBuilder(article_content);
										strBuilder.delete(imgMatcher.start(), imgMatcher.end());
										tmpArt.content = strBuilder.toString();
										break;
									}
								}
							}
						}
					}
					
					if (!item.isNull(TAG_mobilizable)) {
						tmpArt.mobilizable = Boolean.parseBoolean(item.getString(TAG_mobilizable));
					}
					// Mobilized, translation and version fields are read only for users who are
					// neither free nor supporter tier. For those two tiers the fields keep their
					// defaults.
					if (InoReaderApp.dataManager.isFreeOrSupporterUser() == false) {
						if (!item.isNull(TAG_mobilized)) {
							tmpArt.mobilized = Integer.parseInt(item.getString(TAG_mobilized));
						}
	
						if (!item.isNull(TAG_translated)) {
							tmpArt.translated = Integer.parseInt(item.getString(TAG_translated));
						}
						if (!item.isNull(TAG_translated_from)) {
							tmpArt.translated_from = item.getString(TAG_translated_from);
						}
						if (!item.isNull(TAG_version)) {
							tmpArt.version = Integer.parseInt(item.getString(TAG_version));
						}
	
						// A mobilized article's content is the full web text, so it moves into
						// webContent and rssContent is cleared. readability and translationStatus
						// are derived from the same two flags.
						if (tmpArt.mobilized == 1) {
							tmpArt.webContent = tmpArt.content;
							tmpArt.rssContent = "";
						}
						
						tmpArt.readability = tmpArt.mobilized == 1 ? 1 : 0;
						if (tmpArt.translated == 1) {
							tmpArt.translationLang = tmpArt.translated_from;
						}
						tmpArt.translationStatus = tmpArt.translated == 1 ? Constants.ART_TRANSLATED : Constants.ART_NOT_TRANSLATED;
					}

					// This call must come after content is final, since highlight offsets come
					// from text derived from content after any card image removal.
					processHighlightedSetcions(tmpArt);

					feedArticles.inoFeedArticles.add(tmpArt);
				}
			}
		} catch (JSONException e) {
			// The exception is only logged, and feedArticles.success keeps whatever value the
			// caller set.
			Log.e("INOREADER", "EXCEPTION: " + e.getMessage());
			if (json != null) {
				if(json.toString().equals("{\"items\":null}") == true)  {
				}
			}
		} catch (Exception e) {
			Log.e("INOREADER", "EXCEPTION: " + e.getMessage());
		}
	}

	/**
	 * Rebuilds article.textContent and article.highlightedSections from userInfo.highlighters. Old
	 * sections are cleared first, so a repeat call with the same inputs gives the same sections.
	 * Type 1 ranges index into title and type 2 ranges index into textContent.
	 */
	public void processHighlightedSetcions(InoFeedArticle article) {
		// Newlines, no-break spaces and object replacement characters each become one space, and
		// then the text is trimmed. Type 2 offsets refer to this stored string, so changing the
		// normalization shifts every such range.
		article.textContent = Html.fromHtml(article.content).toString()
				.replace('\n', ' ').replace('\u00A0',' ').replace('\uFFFC',' ').trim();
		article.highlightedSections.clear();
		JSONArray jsonHighlightedArr = InoReaderApp.dataManager.userInfo != null ? InoReaderApp.dataManager.userInfo.highlighters : null;
		if (jsonHighlightedArr == null || jsonHighlightedArr.length() < 1) {
			return;
		}

		for (int i = 0; i < jsonHighlightedArr.length(); i++) {
			try {
				// A malformed highlighter or term throws JSONException, which skips the rest of
				// that highlighter and moves on to the next one.
				JSONObject jsonHighlighted = jsonHighlightedArr.getJSONObject(i);
				// A highlighter is used only when enabled is exactly 1 and terms is present.
				if (jsonHighlighted.isNull("enabled") || jsonHighlighted.getInt("enabled") != 1) {
					continue;
				}

				int color_id = 0;
				if (!jsonHighlighted.isNull("color_id")) {
					color_id = jsonHighlighted.getInt("color_id");
				}

				if (jsonHighlighted.isNull("terms")) {
					continue;
				}

				JSONArray terms = jsonHighlighted.getJSONArray("terms");
				for (int j = 0; j < terms.length(); j++) {
					JSONObject term = terms.getJSONObject(j);
					int case_sensitive = term.isNull("case_sensitive") ? 0
							: term.getInt("case_sensitive");
					String text = term.isNull("term") ? null : term
							.getString("term");

					// A term is skipped when it is missing or empty, or when the highlighter's
					// color_id is outside 1..10. A missing color_id defaults to 0 and so disables
					// all of that highlighter's terms.
					if (text == null || text.length() < 1 || color_id < 1
							|| color_id > 10) {
						continue;
					}

					// A term made only of word characters has no regex metacharacters, so it is
					// embedded directly and matched as a whole word between \b boundaries.
					// Matching ignores case unless case_sensitive is non-zero. For example, cat
					// matches in "a cat." but not in "concatenate".
					Matcher matcher = Pattern.compile("^\\w+$").matcher(text);
					if (matcher.matches()) {
						int flags = case_sensitive == 0 ? Pattern.CASE_INSENSITIVE
								: 0;
						Pattern patt = Pattern.compile("\\b" + text + "\\b",
								flags);

						matcher = patt.matcher(article.title);
						while (matcher.find()) {
							InoHighlightedSection section = new InoHighlightedSection();
							section.type = 1;
							section.range = new InoRange(matcher.start(),
									matcher.end());
							section.color = color_id;
							article.highlightedSections.add(section);
						}

						matcher = patt.matcher(article.textContent);
						while (matcher.find()) {
							InoHighlightedSection section = new InoHighlightedSection();
							section.type = 2;
							section.range = new InoRange(matcher.start(),
									matcher.end());
							section.color = color_id;
							article.highlightedSections.add(section);
						}

					} else {
						// Any other term is matched as a literal substring, always case-sensitive,
						// with hits that do not overlap: aa in aaaa gives ranges 0-2 and 2-4. The
						// index advances by the term length, which is at least 1, so the loop
						// ends.
						int index = 0;
						while (index != -1) {
							index = article.title.indexOf(text, index);
							if (index != -1) {
								InoHighlightedSection section = new InoHighlightedSection();
								section.type = 1;
								section.range = new InoRange(index, index
										+ text.length());
								section.color = color_id;
								article.highlightedSections.add(section);

								index += text.length();
							}
						}
						index = 0;
						while (index != -1) {
							index = article.textContent.indexOf(text, index);
							if (index != -1) {
								InoHighlightedSection section = new InoHighlightedSection();
								section.type = 2;
								section.range = new InoRange(index, index
										+ text.length());
								section.color = color_id;
								article.highlightedSections.add(section);

								index += text.length();
							}
						}
					}
				}
			} catch (JSONException e) {
			}
		}
	}
	
	/**
	 * Fetches one page of a stream, parses it and updates the shared paging state in dataManager.
	 * success is false when no JSON arrives or a top-level read fails. A response that is exactly
	 * {"items":null} still counts as success with no articles.
	 */
	public InoFeedArticleResult GetInoArticles(String reqtype, List<NameValuePair> params, int cardImageWidth) {
		InoFeedArticleResult feedArticles = new InoFeedArticleResult();
		feedArticles.success = true;
		
		NetRequests reqParser = new NetRequests();
		JSONObject json = null;
		
		try {
			json = reqParser.getJSONFromUrl(reqtype, params);
			if (json == null) {
				feedArticles.success = false;
				return feedArticles;
			}

			// Found counts are recorded only for the first page, while continuation is still
			// empty.
			if (!json.isNull("found") && InoReaderApp.dataManager.continuation.length() < 1 ) {
				InoReaderApp.dataManager.articlesFound = json.getInt("found");
			}
			
			if (!json.isNull("found_exact") && InoReaderApp.dataManager.continuation.length() < 1 ) {
				InoReaderApp.dataManager.foundExact = json.getInt("found_exact");
			}

			try {
				// updatedUsec is in microseconds and ts is in seconds; 1700000000123456 / 1000000
				// gives 1700000000. Without updatedUsec the current time in seconds is used. Like
				// the counts, ts is set only on the first page, and a parse failure leaves ts
				// unchanged.
				if (!json.isNull(TAG_updatedUsec)) {
					if (InoReaderApp.dataManager.continuation == null || InoReaderApp.dataManager.continuation.isEmpty() == true) {
						InoReaderApp.dataManager.ts = (Long.parseLong(json.getString(TAG_updatedUsec)))
										/ 1000000;
					}
				} else {
					if (InoReaderApp.dataManager.continuation == null || InoReaderApp.dataManager.continuation.isEmpty() == true) {
						InoReaderApp.dataManager.ts = System.currentTimeMillis() / 1000;
					}
				}
			} catch (Exception e) {
			}

			
			// With a continuation, the next call asks for the following page. Without one, the
			// stream is marked done and continuation is set to a fixed non-empty string, so later
			// calls no longer count as a first page.
			if (!json.isNull(TAG_continuation)) {
				InoReaderApp.dataManager.continuation = json.getString(TAG_continuation);
				feedArticles.continuation = InoReaderApp.dataManager.continuation;
			}
			else {
				InoReaderApp.dataManager.mDone = true;
				InoReaderApp.dataManager.continuation = "XXXXXXXXXXXXXXXXXXXX";
			}

			// processArticleItems catches its own exceptions, so a failure inside it does not turn
			// success false.
			processArticleItems(json, feedArticles, cardImageWidth);
			
			for (InoFeedArticle article : feedArticles.inoFeedArticles)  {
				// localDB shows whether the article is already stored locally. The database is
				// checked only for professional users; every other user gets false.
				article.localDB = InoReaderApp.dataManager.isProfessionalUser() ? InoReaderApp.db.articleExists(article.id) : false;
			}

		} catch (JSONException e) {
			Log.e("INOREADER", "EXCEPTION: " + e.getMessage());
			feedArticles.success = false;
			if (json != null) {
				if(json.toString().equals("{\"items\":null}") == true)  {
					feedArticles.success = true;
				}
			}
		} catch (Exception e) {
			Log.e("INOREADER", "EXCEPTION: " + e.getMessage());
			feedArticles.success = false;
		}

		return feedArticles;
	}

	/**
	 * Fetches and parses a page without reading or changing continuation, ts, the found counts or
	 * the done flag. A null response or any exception sets success to false.
	 */
	public InoFeedArticleResult GetInoWidgetArticles(String reqtype, List<NameValuePair> params, int cardImageWidth) {
		InoFeedArticleResult feedArticles = new InoFeedArticleResult();
		feedArticles.success = true;
		
		NetRequests reqParser = new NetRequests();
		JSONObject json = null;
		
		try {
			json = reqParser.getJSONFromUrl(reqtype, params);
			if (json == null) {
				feedArticles.success = false;
				return feedArticles;
			}
			
			processArticleItems(json, feedArticles, cardImageWidth);

		} catch (Exception e) {
			Log.e("INOREADER", "EXCEPTION: " + e.getMessage());
			feedArticles.success = false;
		}

		return feedArticles;
	}
	
	/**
	 * Follows the same flow as GetInoWidgetArticles: no paging state, and success is false on a
	 * null response or any exception.
	 */
	public InoFeedArticleResult GetInoOfflineArticles(String reqtype, List<NameValuePair> params, int cardImageWidth) {

		InoFeedArticleResult feedArticles = new InoFeedArticleResult();
		feedArticles.success = true;
		NetRequests reqParser = new NetRequests();
		JSONObject json = null;
		
		try {
			json = reqParser.getJSONFromUrl(reqtype, params);
			if (json == null) {
				feedArticles.success = false;
				return feedArticles;
			}
			processArticleItems(json, feedArticles, cardImageWidth);
		} catch (Exception e) {
			Log.e("INOREADER", "EXCEPTION: " + e.getMessage());
			feedArticles.success = false;
		}
		return feedArticles;
	}
}
