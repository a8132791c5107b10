/*
 * Models one feed article as a serializable record of public fields. It holds server data such as
 * title, dates, origin feeds and per-service category flags, plus lists of categories, comments,
 * enclosures, detected languages and highlighted sections. It also carries annotation and summary
 * JSON, and local state for offline storage, playback and in-place translation. Both constructors
 * reset each field they list to the same default as its initializer, so a new object starts empty
 * either way, and the int constructor also stores the view type in visual. canBeTranslatedToLang
 * uses detectedLanguages to decide whether translation is allowed, and longID turns the numeric id
 * into a long tag string.
 */
package com.obroto.inoreader.inotypes;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;

public class InoFeedArticle implements Serializable {
    static final long serialVersionUID=2883L;

    public boolean markedAsUnread=false;
    public int visual=0; // item view type
    /**
     * This is a boxed Long that longID formats as hex, so an article with id 0 yields sixteen
     * zeros.
     */
    public Long id=0L;

    public String title="";
    public long published=0;
    public int updated=0;
    public long crawlTimeMsec=0;
    public long timestampUsec=0;
    public boolean enhancedLayout=false;
    public boolean mobilizable=false;
    public int mobilized=0;
    public int translated=0;
    public String translated_from="";
    public int version=0;
    public String canonical="";
    public String author="";
    public String content="";
    public String direction="";

    public String origin_id="";
    public String origin_title="";
    public String origin_htmlUrl="";

    public String original_origin_id="";
    public String original_origin_title="";
    public String original_origin_htmlUrl="";

    // This information only available for an article which is explicitly requested by its ID
    public int category_readed=0;
    public int category_seen=0;
    public int category_fav=0;
    public int category_broadcasted=0;
    public int category_liked=0;
    public int category_tagged=0;
    public int category_saved_web_page=0;
    public int readability=0;
    public int category_pocket=0;
    public int category_instapaper=0;
    public int category_readability=0;
    public int category_evernote=0;
    public int category_onenote=0;
    public int category_dropbox=0;
    public int category_raindrop=0;
    public int category_gdrive=0;
    public long starred_time=0;
    public int likesCount=0;
    public int commentsCount=0;
    public int non_removeable=0;
    public String articleType="";

    public String authorHandle="";
    public String authorPicture="";
    public String authorLink="";
    public int score=0;
    public String scoreIcon="";

    /**
     * The constructors create fresh Vector objects for each instance, so the lists do not come
     * from any other object.
     */
    public Vector<InoCategory> inoCategories=new Vector<InoCategory>();
    public Vector<InoArticleComment> inoComments=new Vector<InoArticleComment>();   // does not contain comments to comments
    public Vector<InoEnclosure> enclosure=new Vector<InoEnclosure>();
    public Vector<String> detectedLanguages=new Vector<String>();

    // used to construct XML for API update_annotation
    public JSONArray annotations=new JSONArray();
    public JSONArray summaries=new JSONArray();

    /**
     * Returns false when any detected language starts with langStart; for example, ["en-US"] with
     * langStart "en" means the article is already in the target language. Otherwise it returns
     * false when langExceptions contains any detected code. An empty detectedLanguages list always
     * gives true. langStart must not be null while the list is non-empty, because startsWith(null)
     * throws.
     */
    public boolean canBeTranslatedToLang(String langStart, String langExceptions) {
        boolean bTr=true;
        // When we translate to some language, check that article was not originally in this language
        // otherwise allow to translate
        for(String lang : detectedLanguages) {
            if(lang.startsWith(langStart)) {
                bTr=false;
                break;
            }
        }

        // If user specified list of language exceptions, do not translate this language
        if(bTr && langExceptions!=null && !langExceptions.isEmpty()) {
            // This runs only when the prefix check passed, so a null or empty langExceptions skips
            // it and leaves the result true.
            for(String lang : detectedLanguages) {
                // This is a substring test on the whole exception text, so "fr" matches inside
                // "de,fr" wherever it appears.
                if(langExceptions.contains(lang)) {
                    bTr=false;
                    break;
                }
            }
        }

        return bTr;
    }



    public String textContent="";

    public boolean canBeMarked=true;

    // Offline reader mode
    public int flags=0; // bit flags from local database. see Constants for definition
    public String hrefImageUrl=""; // extracted remote IMG ref from text
    public String cardImageUrl=""; // image used to show article in card list/advanced view (remote URL or local file)

    /**
     * rssContent and webContent start as null, not empty like most strings here, so readers must
     * check for null before use.
     */
    public String rssContent=null;
    public String webContent=null;
    public int playStatus=Constants.ART_NOT_PLAYED;
    public int translationStatus=Constants.ART_NOT_TRANSLATED; // Indicates that current article has translation to some language and translated in-place
    public String translationLang="";
    public String originalTitle=null; // used if rssContent translated in place in PagerActivity
    public String originalDirection=null; // used if rssContent translated in place in PagerActivity
    public boolean imageFailed=false; //set if failed to download image  (used for caching in UI)
    public boolean localDB=false; // true if article is fetched from local database  (used for caching in UI)

    public Vector<InoHighlightedSection> highlightedSections=new Vector<InoHighlightedSection>();

    /**
     * Makes the same resets as the no-argument constructor plus visual. The external-service
     * category_ fields, likesCount and commentsCount are not set here and keep their initializer
     * value of 0.
     */
    public InoFeedArticle(int itemType) {
        visual=itemType;
        markedAsUnread=false;
        id=0L;
        title="";
        published=0;
        updated=0;
        crawlTimeMsec=0;
        timestampUsec=0;
        enhancedLayout=false;
        mobilizable=false;
        mobilized=0;
        translated=0;
        translated_from="";
        version=0;
        canonical="";
        author="";
        content="";
        direction="";
        origin_id="";
        origin_title="";
        origin_htmlUrl="";
        original_origin_id="";
        original_origin_title="";
        original_origin_htmlUrl="";
        category_readed=0;
        category_seen=0;
        category_fav=0;
        category_broadcasted=0;
        category_liked=0;
        category_tagged=0;
        category_saved_web_page=0;
        starred_time=0;
        readability=0;
        non_removeable=0;
        articleType="";
        authorHandle="";
        authorPicture="";
        authorLink="";
        score=0;
        scoreIcon="";

        inoCategories=new Vector<InoCategory>();
        inoComments=new Vector<InoArticleComment>();
        enclosure=new Vector<InoEnclosure>();
        detectedLanguages=new Vector<String>();
        annotations=new JSONArray();
        summaries=new JSONArray();

        textContent="";
        canBeMarked=true;

        flags=0;
        hrefImageUrl="";
        cardImageUrl="";
        rssContent=null;
        webContent=null;
        playStatus=Constants.ART_NOT_PLAYED;
        translationStatus=Constants.ART_NOT_TRANSLATED;
        translationLang="";
        originalTitle=null;
        originalDirection=null;
        imageFailed=false;
        localDB=false;

        highlightedSections=new Vector<InoHighlightedSection>();
    };

    /**
     * Leaves visual at its initializer value of 0.
     */
    public InoFeedArticle() {
        markedAsUnread=false;
        id=0L;
        title="";
        published=0;
        updated=0;
        crawlTimeMsec=0;
        timestampUsec=0;
        enhancedLayout=false;
        mobilizable=false;
        mobilized=0;
        translated=0;
        translated_from="";
        version=0;
        canonical="";
        author="";
        content="";
        direction="";
        origin_id="";
        origin_title="";
        origin_htmlUrl="";
        original_origin_id="";
        original_origin_title="";
        original_origin_htmlUrl="";
        category_readed=0;
        category_seen=0;
        category_fav=0;
        category_broadcasted=0;
        category_liked=0;
        category_tagged=0;
        category_saved_web_page=0;
        readability=0;
        category_pocket=0;
        category_instapaper=0;
        category_readability=0;
        category_evernote=0;
        category_onenote=0;
        category_dropbox=0;
        category_raindrop=0;
        category_gdrive=0;

        starred_time=0;
        likesCount=0;
        commentsCount=0;
        non_removeable=0;
        articleType="";
        authorHandle="";
        authorPicture="";
        authorLink="";
        score=0;
        scoreIcon="";

        inoCategories=new Vector<InoCategory>();
        inoComments=new Vector<InoArticleComment>();
        enclosure=new Vector<InoEnclosure>();
        detectedLanguages=new Vector<String>();
        annotations=new JSONArray();
        summaries=new JSONArray();

        textContent="";
        canBeMarked=true;

        flags=0;
        hrefImageUrl="";
        cardImageUrl="";
        rssContent=null;
        webContent=null;
        playStatus=Constants.ART_NOT_PLAYED;
        translationStatus=Constants.ART_NOT_TRANSLATED;
        translationLang="";
        originalTitle=null;
        originalDirection=null;
        imageFailed=false;
        localDB=false;

        highlightedSections=new Vector<InoHighlightedSection>();
    };

    /**
     * Formats id as 16 lowercase hex digits after a fixed tag prefix. For example, id 255 gives
     * item/00000000000000ff, and a negative id prints its two's-complement bits, so -1 gives
     * ffffffffffffffff.
     */
    public String longID() {
        return String.format("tag:google.com,2005:reader/item/%016x", id);
    }
}
