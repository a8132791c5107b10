package com.obroto.inoreader.inotypes;

import java.util.Vector;

/**
 * A folder, tag, feed subscription or fixed navigation entry, told apart by type. visual is the
 * list view type, one of the Constants LISTITEM_ codes. firstitemmsec is in milliseconds.
 */
public class InoTagSubscription {

    /**
     * Every field starts empty: "" strings, zero numbers, false flags and no categories.
     */
    public InoTagSubscription() {
    }

    /**
     * Builds a fixed entry such as "All articles" or a section header. type names its kind, for
     * example "all_items", "starred", "folders" or "tags". A null inoCategories gives an empty list.
     */
    public InoTagSubscription(int visual, String id, String sortid, String title, long firstitemmsec,
                              String url, String htmlUrl, String type, Vector<InoCategory> inoCategories) {
        // Fields not taken here, such as xmlUrl, iconUrl, feedType and the counts, keep their
        // defaults.
        this.visual=visual;
        this.id=id;
        this.sortid=sortid;
        this.title=title;
        this.firstitemmsec=firstitemmsec;
        this.url=url;
        this.htmlUrl=htmlUrl;
        this.type=type;
        // A non-null list is kept as given, not copied, so later changes to it show here.
        this.inoCategories=(inoCategories!=null) ? inoCategories : new Vector<InoCategory>();
    }

    public int visual=0; // item view type
    public String id="";
    public String sortid="";
    public String title="";
    public String type=""; // "tag", "folder", "active_search", "broadcast", ... or a fixed entry kind
    public String feedType="";
    /**
     * This is long because milliseconds outgrow an int: 2147483647 ms is under 25 days.
     */
    public long firstitemmsec=0;
    public String url="";
    public String xmlUrl="";
    public String htmlUrl="";
    public String iconUrl="";
    public Vector<InoCategory> inoCategories=new Vector<InoCategory>();

    /**
     * The counts start at 0 and are set by neither constructor.
     */
    public int unread_cnt=0;
    public int unseen_cnt=0;
    public int article_count=0;
    public int article_count_today=0;

    public String filterId=""; // id of the filter applied to this item
    public int filterState=0;
    public int lastStatus=0;
    public int lastStatusTimestamp=0;

    public int pinned=0;
    public String preference=""; // stored ordering of the folder's children (8-character sort ids)
    public boolean offline=false;
    public boolean selected=false;
    public boolean checked=false;
}
