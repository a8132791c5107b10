package com.obroto.inoreader.inotypes;

import java.util.Vector;

/**
 * Result of an article fetch. success starts false, and continuation carries the value for
 * requesting the next page.
 */
public class InoFeedArticleResult {

    public boolean success=false;
    public String continuation="";
    public InoTeamInfo teamInfo=null;
    public InoProfile channelProfile=null; // temporary filled default channel profile for showing member articles
    public Vector<InoFeedArticle> inoFeedArticles=new Vector<InoFeedArticle>();
}
