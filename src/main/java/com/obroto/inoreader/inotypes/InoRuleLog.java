package com.obroto.inoreader.inotypes;

/**
 * One entry of a rule's match log. date is seconds from 1.1.1970.
 */
public class InoRuleLog {
    public int date=0;
    public String title="";
    public String feed_title="";
    public String cover_image="";
    public double matchedPercent=0;
    /**
     * The ids are long while date stays int seconds, and all start at 0.
     */
    public long article_id=0;
    public long parent_id=0;
}
