package com.obroto.inoreader.inotypes;

/**
 * A folder or feed kept for offline reading, with its sync progress. flags holds bit flags from
 * the local database; newestArtTime is in seconds.
 */
public class InoOfflineItem {
    public String id="";
    /**
     * The counts start at zero, and flags 0 means no bit is set.
     */
    public int count=0;
    public int flags=0;
    public boolean syncing=false;
    public int percentComplete=0;
    public int addedArticlesCount=0;
    public long newestArtTime=0;
}
