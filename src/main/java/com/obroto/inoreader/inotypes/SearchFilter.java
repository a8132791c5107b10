package com.obroto.inoreader.inotypes;

/**
 * Options of an article search. A new filter holds the defaults that SearchFilterDialog's reset
 * restores: all words, title and content, newest first, past year (age 4), no custom interval and
 * all languages. rangeFrom and rangeTo are seconds from 1.1.1970, and rangeTo 0 means no custom
 * interval.
 */
public class SearchFilter {

    public SearchFilter() {
    }

    /**
     * Copies every field. All are Strings or ints, so changing the copy never changes src. A new
     * field must be added here too.
     */
    public SearchFilter(SearchFilter src) {
        resultsInId=src.resultsInId;
        resultsInTitle=src.resultsInTitle;
        articlesFrom=src.articlesFrom;
        match=src.match;
        searchIn=src.searchIn;
        sortBy=src.sortBy;
        age=src.age;
        rangeFrom=src.rangeFrom;
        rangeTo=src.rangeTo;
        sl=src.sl;
    }

    public String resultsInId="";    // stream searched in
    public String resultsInTitle="";
    public int articlesFrom=0;       // search_feed_popularity
    public int match=0;              // search_match
    public int searchIn=0;           // search_filters
    public int sortBy=0;             // search_order
    public int age=4;                // search_range
    public int rangeFrom=0;
    public int rangeTo=0;
    public String sl="";             // language code, "" for all languages
}
