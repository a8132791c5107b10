package com.obroto.inoreader.inotypes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A comment on an article. It is Serializable, so changing fields affects stored or passed
 * instances unless serialVersionUID is kept in step.
 */
public class InoArticleComment implements Serializable, Comparable<InoArticleComment> {
    static final long serialVersionUID=2886L;

    public String commentBody="";
    public String commentPic="";
    public String commentUser="";   // may be Share note for Own comment or commenter name
    public String commentRealName="";   //Not For Own comment - Real name of commenter if no Share note exists
    public String parentName="";    // for Comment, this id is article title
    public int commentId=0;
    public int commentParentId=0;
    public int commentRootId=0;
    /**
     * Seconds, not milliseconds, hence the double type.
     */
    public double commentDate=0; // seconds from 1.1.1970
    public int commentLikes=0;
    public int commentUserId=0;
    public int commentPrivacy=0;    // Only for Own articles?
    public int commentFlag=0; // Only for Own articles?
    public int commentFlagCount=0; // Only for Own articles?
    public int nestedComment=0; // 0 = direct comment, 1= Comment On Comment
    public int isBroadcast=0; // 1=broadcasted to team. Only for the team=Filter

    public int isDeleted=0; // 1=This comment is deleted. Only if isBroadcast=0 (own comments) or isBroadcast==1 && filtered by current channelId
    public int isLikedByUser=0; // 1=Current user likes this comment. Only if isBroadcast=0 (own comments) or isBroadcast==1 && filtered by current channelId

    public List<InoArticleComment> childComments=new ArrayList<InoArticleComment>(); // sub-comments for inoCommentsAll list only
    public List<String> broadcastTeams=new ArrayList<String>(); // folder ids (without teamId prefix) where this comment is broadcasted currently

    @Override
    public int compareTo(InoArticleComment another) {
        if(another.commentDate>commentDate) return 1;
        if(another.commentDate<commentDate) return -1;
        return 0;
    }
}
