/*
 * GetComments fetches the JSON, turns each entry of its comments array into an InoArticleComment
 * through parseComment, then marks each comment that some other comment names as its parent. Any
 * exception, whether from the request or from a malformed field, clears every parsed comment and
 * sets success false, so a caller gets either the whole list or an empty one.
 */
package com.obroto.inoreader.httpreq;

import com.obroto.inoreader.inotypes.InoArticleComment;
import com.obroto.inoreader.inotypes.InoCommentResult;
import com.obroto.inoreader.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * Fetches the comments of one article (comments/get, the article id in the "i" parameter). The
 * answer's "comments" array holds the comments flat, in the same form as an article's comments
 * in a stream: replies carry their parent's id (parentId) and their thread's first comment
 * (rootId). success is false when no JSON came back or it could not be read.
 */
public class JsonInoComments {

    /**
     * Keys of the answer and of each comment object in it.
     */
    private static final String TAG_comments = "comments";

    private static final String TAG_commentBody = "commentBody";
    private static final String TAG_commentPic = "userProfilePicture";
    private static final String TAG_commentUser = "userUserName";
    private static final String TAG_commentRealname = "userRealName";
    private static final String TAG_commentId = "id";
    private static final String TAG_commentParentId = "parentId";
    private static final String TAG_commentRootId = "rootId";
    private static final String TAG_commentDate = "commentDate";
    private static final String TAG_commentLikes = "likesCount";
    private static final String TAG_commentUserId = "userId";
    private static final String TAG_commentPrivacy = "privacy";
    private static final String TAG_commentFlag = "isFlaggedByUser";
    private static final String TAG_commentFlagCount = "flagsCount";
    private static final String TAG_isDeleted = "isDeleted";
    private static final String TAG_isBroadcast = "isBroadcast";
    private static final String TAG_isLikedByUser = "isLikedByUser";
    private static final String TAG_broadcastTeams = "broadcastTeams";

    /**
     * pairs holds the request's parameters, among them the article id.
     */
    public InoCommentResult GetComments(String url, List<NameValuePair> pairs) {
        InoCommentResult result = new InoCommentResult();

        try {
            JSONObject json = new NetRequests().getJSONFromUrl(url, pairs);
            // Returns before success is set to true.
            if (json == null) return result;

            // A missing or null comments array leaves the list empty but still counts as success.
            if (!json.isNull(TAG_comments)) {
                JSONArray arr = json.getJSONArray(TAG_comments);
                for (int j = 0; j < arr.length(); j++) {
                    result.artComments.add(parseComment(arr.getJSONObject(j)));
                }
            }

            // A comment that has replies is marked, as the stream's comments are.
            for (InoArticleComment parent : result.artComments) {
                for (InoArticleComment child : result.artComments) {
                    if (parent.commentId == child.commentParentId) {
                        parent.nestedComment = 1;
                        break;
                    }
                }
            }
            result.success = true;
        } catch (Exception e) {
            // One bad field fails the whole fetch; comments parsed before it are dropped.
            Log.e("INOREADER", "JsonInoComments exception: " + e.getMessage());
            result.success = false;
            result.artComments.clear();
        }

        return result;
    }

    /** Numbers may come as JSON numbers or as strings; both are read through their text. */
    private static InoArticleComment parseComment(JSONObject c) throws Exception {
        // Absent or null fields keep InoArticleComment's own defaults. getString returns a
        // number's text, so 12 and "12" both give 12, but text such as "12.5" makes parseInt throw
        // and fails the whole fetch.
        InoArticleComment com = new InoArticleComment();
        if (!c.isNull(TAG_commentBody)) com.commentBody = c.getString(TAG_commentBody);
        if (!c.isNull(TAG_commentPic)) com.commentPic = c.getString(TAG_commentPic);
        if (!c.isNull(TAG_commentUser)) com.commentUser = c.getString(TAG_commentUser);
        if (!c.isNull(TAG_commentRealname)) com.commentRealName = c.getString(TAG_commentRealname);
        if (!c.isNull(TAG_commentId)) com.commentId = Integer.parseInt(c.getString(TAG_commentId));
        if (!c.isNull(TAG_commentParentId)) com.commentParentId = Integer.parseInt(c.getString(TAG_commentParentId));
        if (!c.isNull(TAG_commentRootId)) com.commentRootId = Integer.parseInt(c.getString(TAG_commentRootId));
        // The date is read as a double, so decimal values are accepted here, unlike the integer
        // fields.
        if (!c.isNull(TAG_commentDate)) com.commentDate = Double.parseDouble(c.getString(TAG_commentDate));
        if (!c.isNull(TAG_commentLikes)) com.commentLikes = Integer.parseInt(c.getString(TAG_commentLikes));
        if (!c.isNull(TAG_commentUserId)) com.commentUserId = Integer.parseInt(c.getString(TAG_commentUserId));
        if (!c.isNull(TAG_commentPrivacy)) com.commentPrivacy = Integer.parseInt(c.getString(TAG_commentPrivacy));
        if (!c.isNull(TAG_commentFlag)) com.commentFlag = Integer.parseInt(c.getString(TAG_commentFlag));
        if (!c.isNull(TAG_commentFlagCount)) com.commentFlagCount = Integer.parseInt(c.getString(TAG_commentFlagCount));
        if (!c.isNull(TAG_isDeleted)) com.isDeleted = Integer.parseInt(c.getString(TAG_isDeleted));
        if (!c.isNull(TAG_isBroadcast)) com.isBroadcast = Integer.parseInt(c.getString(TAG_isBroadcast));
        if (!c.isNull(TAG_isLikedByUser)) com.isLikedByUser = Integer.parseInt(c.getString(TAG_isLikedByUser));
        // Each team entry is stored as its text, whatever its JSON type.
        if (!c.isNull(TAG_broadcastTeams)) {
            JSONArray teams = c.getJSONArray(TAG_broadcastTeams);
            for (int k = 0; k < teams.length(); k++) com.broadcastTeams.add(teams.get(k).toString());
        }
        return com;
    }
}
