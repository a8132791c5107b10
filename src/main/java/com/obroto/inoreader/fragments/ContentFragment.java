package com.obroto.inoreader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.PageActivity;
import com.obroto.inoreader.activities.WebViewActivity;
import com.obroto.inoreader.dialogs.WriteCommentDialog;
import com.obroto.inoreader.httpreq.MessageToServer;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.inotypes.FontSizes;
import com.obroto.inoreader.inotypes.InoEnclosure;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of PageActivity's pager: the article at an index of dataManager.mListInoArticles,
 * shown in a WebView (title, feed, author, date, summaries, content, enclosures) with the text
 * size and font of the settings, the user's highlighter terms and the article's annotations
 * marked in it. Scrolling moves the host's bars; a tap on the text toggles full screen. The list's
 * status rows (no more articles, download older) get their own small views instead.
 *
 * The page's script offers get_selection_offset(root) to the host's selection menu, and a small
 * stand-in for the rangy highlighter calls it makes.
 */
public class ContentFragment extends Fragment {

    /**
     * The Bundle key under which the page's index in the article list is passed.
     */
    static final String ARG_IDX = "article_idx";
    /** Height in CSS px (dp) of the picture an enhanced-layout article opens with. */
    static final int HERO_HEIGHT = 220;

    /** Null while the page has no view or shows no article; the hosts check it before each use. */
    public WebView htmlContent = null;

    /**
     * -1 means no index; article() then returns null.
     */
    int idx = -1;
    FrameLayout root;
    GestureDetector tapDetector;
    /** The article opens with a picture under a see-through top bar. */
    boolean heroShown = false;
    /** Room left above the article, in CSS px, as last put into the page. */
    int lastTopSpace = -1;
    /** Scroll position to go back to once a reloaded page has loaded; 0 for none. */
    int restoreScrollY = 0;

    /**
     * Marks add no text, so offsets counted over root's text stay valid after marking. unwrap
     * normalizes the parent to merge the split text nodes back. Annotations whose stored offsets
     * no longer match their text go to the first place the text is found. Non-word terms are
     * escaped to match literally, and empty matches are stepped over so the loop ends.
     */
    private static final String PAGE_SCRIPT =
            "function text_nodes(root){var w=document.createTreeWalker(root,NodeFilter.SHOW_TEXT,null,false),l=[],n;while((n=w.nextNode()))l.push(n);return l;}"
            // Offsets of the selection in the text of root: {start, end, text}, start null when none.
            + "function get_selection_offset(root){var s=window.getSelection(),none={start:null,end:null,text:''};"
            + "if(!root||!s||s.rangeCount<1||s.isCollapsed)return none;var r=s.getRangeAt(0);"
            + "if(!root.contains(r.startContainer)||!root.contains(r.endContainer))return none;"
            + "var p=document.createRange();p.selectNodeContents(root);p.setEnd(r.startContainer,r.startOffset);"
            + "var t=r.toString(),st=p.toString().length;return {start:st,end:st+t.length,text:t};}"
            + "function wrap_offsets(root,start,end,make){var pos=0,parts=[];text_nodes(root).forEach(function(n){"
            + "var len=n.nodeValue.length,s=Math.max(start,pos),e=Math.min(end,pos+len);if(s<e)parts.push([n,s-pos,e-pos]);pos+=len;});"
            + "parts.forEach(function(p){var n=p[0];if(p[2]<n.nodeValue.length)n.splitText(p[2]);if(p[1]>0)n=n.splitText(p[1]);"
            + "var m=make();n.parentNode.insertBefore(m,n);m.appendChild(n);});}"
            + "function unwrap(sel){var l=document.querySelectorAll(sel);for(var i=0;i<l.length;i++){var m=l[i],p=m.parentNode;"
            + "while(m.firstChild)p.insertBefore(m.firstChild,m);p.removeChild(m);p.normalize();}}"
            + "function mark(cls,id,color){return function(){var m=document.createElement('mark');m.className=cls;"
            + "if(id!==null)m.setAttribute('data-ann-id',id);if(color)m.style.backgroundColor=color;return m;};}"
            + "function highlight_annotations(list){var root=document.getElementById('article_content_div');if(!root)return;"
            + "unwrap('mark.article_annotation_inline');var txt=root.textContent;list.forEach(function(a){var s=a.start,e=a.end;"
            + "if(a.text&&txt.substring(s,e)!=a.text){var i=txt.indexOf(a.text);if(i>=0){s=i;e=i+a.text.length;}}"
            + "if(e>s)wrap_offsets(root,s,e,mark('article_annotation_inline',a.id,null));});}"
            + "function scroll_to_annotation(id){var m=document.querySelector('mark.article_annotation_inline[data-ann-id=\"'+id+'\"]');"
            + "if(m)window.scrollTo(0,Math.max(0,m.getBoundingClientRect().top+window.pageYOffset-window.innerHeight/3));}"
            + "function set_top_space(px){var d=document.getElementById('top_space');if(d)d.style.height=px+'px';}"
            // Word terms match whole words; other terms match as written.
            + "function highlight_terms(list){unwrap('mark.hl_term');var roots=[document.getElementById('art_title'),document.getElementById('article_content_div')];"
            + "list.forEach(function(h){var src=/^\\w+$/.test(h.term)?'\\\\b'+h.term+'\\\\b':h.term.replace(/[.*+?^${}()|[\\]\\\\]/g,'\\\\$&');"
            + "var re=new RegExp(src,h.cs?'g':'gi');roots.forEach(function(root){if(!root)return;text_nodes(root).forEach(function(n){"
            + "if(n.parentNode.closest('mark.hl_term,script,style'))return;var t=n.nodeValue,last=0,f=null,m;re.lastIndex=0;"
            + "while((m=re.exec(t))){if(!m[0].length){re.lastIndex++;continue;}f=f||document.createDocumentFragment();"
            + "f.appendChild(document.createTextNode(t.substring(last,m.index)));var k=mark('hl_term',null,h.color)();k.textContent=m[0];"
            + "f.appendChild(k);last=m.index+m[0].length;}"
            + "if(f){f.appendChild(document.createTextNode(t.substring(last)));n.parentNode.replaceChild(f,n);}});});});}"
            // The calls the host's Highlight menu makes, on the article text.
            + "var rangy={createClassApplier:function(cls,opt){return {cls:cls};},createHighlighter:function(){return {"
            + "addClassApplier:function(a){},highlightSelection:function(cls){var root=document.getElementById('article_content_div'),"
            + "o=get_selection_offset(root);if(o.start!==null&&o.end>o.start)wrap_offsets(root,o.start,o.end,mark(cls,null,null));}};},"
            + "getSelection:function(){return window.getSelection();}};";

    public static Fragment newInstance(int idx) {
        return withIndex(new ContentFragment(), idx);
    }

    static Fragment withIndex(ContentFragment fragment, int idx) {
        Bundle args = new Bundle();
        args.putInt(ARG_IDX, idx);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the index is -1, and the page shows no article.
        idx = getArguments() != null ? getArguments().getInt(ARG_IDX, -1) : -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = (FrameLayout) inflater.inflate(R.layout.content_fragment, container, false);
        root.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        InoFeedArticle art = article();
        // An index past the list gives an empty page in the theme's background.
        if (art == null) return root;

        if (art.visual == Constants.LISTITEM_NO_MORE_ARTICLES) {
            View v = inflater.inflate(R.layout.item_no_more_articles, root, false);
            TextView tv = (TextView) v.findViewById(R.id.txt_no_more_articles);
            tv.setText(getString(R.string.text_no_more_articles));
            tv.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            root.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } else if (art.visual == Constants.LISTITEM_DOWNLOAD_OLDER) {
            View v = inflater.inflate(R.layout.item_download_older, root, false);
            TextView tv = (TextView) v.findViewById(R.id.txt_download_older);
            tv.setText(getString(InoReaderApp.dataManager.modeSearch ? R.string.text_more_articles : R.string.text_older_articles));
            tv.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    downloadOlder();
                }
            });
            root.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } else if (art.visual >= 0 && art.visual < Constants.LISTITEM_ART_FEED) {
            // Group headers and skeleton rows (LISTITEM_ART_*) are no articles either.
            createWebView();
            loadHtmlData();
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        // Nulled after destroy, so a late scroll, load or delayed restore finds no WebView and
        // returns.
        if (htmlContent != null) {
            root.removeView(htmlContent);
            htmlContent.destroy();
            htmlContent = null;
        }
        super.onDestroyView();
    }

    /** The article this page shows, or null when the list no longer reaches its index. */
    InoFeedArticle article() {
        // The pager can outlive changes to the list, so the index is checked on every use.
        if (idx < 0 || idx >= InoReaderApp.dataManager.mListInoArticles.size()) return null;
        return InoReaderApp.dataManager.mListInoArticles.get(idx);
    }

    boolean isCurrentPage() {
        // Only the page being shown moves the host's bars.
        return idx == InoReaderApp.dataManager.article_idx;
    }

    // ---- The host: PageActivity here; ContentFrameFragment answers for PageFragment ----

    PageActivity pageActivity() {
        // Null under any other host, so the bar and download calls below do nothing there.
        return getActivity() instanceof PageActivity ? (PageActivity) getActivity() : null;
    }

    void showBars() {
        PageActivity pa = pageActivity();
        if (pa != null) {
            pa.showTopBar();
            pa.showButtonBar();
        }
    }

    void hideBars() {
        PageActivity pa = pageActivity();
        if (pa != null) {
            pa.hideTopBar();
            pa.hideButtonBar();
        }
    }

    View hostTopBar() {
        PageActivity pa = pageActivity();
        return pa != null ? pa.topBar : null;
    }

    View hostBackForm() {
        PageActivity pa = pageActivity();
        return pa != null ? pa.llTopBackForm : null;
    }

    void downloadOlder() {
        PageActivity pa = pageActivity();
        if (pa != null) pa.DownloadOlderArticles();
    }

    boolean isFullScreen() {
        // Read from the decor view's system UI flags, as the host sets them.
        return getActivity() != null
                && (getActivity().getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
    }

    /** Height in px of the host's top bar that lies over the page, 0 when there is none. */
    int topBarHeight() {
        View bar = hostTopBar();
        if (bar == null) return 0;
        // Before the bar is laid out, its height is 0, so 56 dp is used instead.
        return bar.getHeight() > 0 ? bar.getHeight() : UIutils.dp2px(56);
    }

    /** Room in CSS px above the article: under the top bar, or none in full screen or with a picture on top. */
    int topSpace() {
        if (heroShown || isFullScreen()) return 0;
        // Pixels to CSS px, e.g. 168 px at density 3 gives 56.
        return Math.round(topBarHeight() / getResources().getDisplayMetrics().density);
    }

    // ---- The WebView ----

    void createWebView() {
        // A subclass, so scrolling can be reported to onContentScrolled.
        htmlContent = new WebView(getActivity()) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                onContentScrolled(t, oldt);
            }
        };
        htmlContent.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        WebSettings ws = htmlContent.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // Text size comes only from the settings' font sizes and ignores the system font scale.
        ws.setTextZoom(100);
        ws.setSupportZoom(false);
        // Offline articles keep their pictures in the articles cache directory.
        ws.setAllowFileAccess(true);
        // Lets an https page load http content such as images.
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        ws.setBlockNetworkImage(InoReaderApp.settings.isDisableLoadingImages());

        htmlContent.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                InoFeedArticle art = article();
                // Anchors inside the article stay in the page.
                if (art != null && art.canonical.length() > 0 && url.startsWith(art.canonical + "#")) return false;
                openUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                onHtmlLoaded();
            }
        });

        tapDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onContentTap();
                // Returns false, so the tap is still passed on and handled as usual.
                return false;
            }
        });
        htmlContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The WebView still gets every touch: links, selection and scrolling work as usual.
                tapDetector.onTouchEvent(event);
                return false;
            }
        });
        root.addView(htmlContent, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /** Builds the article's page and loads it; the marks are put in once it has loaded. */
    public void loadHtmlData() {
        InoFeedArticle art = article();
        if (htmlContent == null || art == null || art.visual < 0) return;
        // Relative links and pictures resolve against the article. For offline articles, the
        // trailing "/" makes names resolve inside the cache directory.
        String baseUrl = art.canonical.length() > 0 ? art.canonical : null;
        if ((art.flags & Constants.ART_FLAG_OFFLINE) != 0) {
            baseUrl = Uri.fromFile(InoReaderApp.dataManager.getArticlesCacheDir()).toString() + "/";
        }
        htmlContent.loadDataWithBaseURL(baseUrl, buildHtml(art), "text/html", "UTF-8", null);
    }

    /**
     * Loads the page again after its data changed; with keepPosition it goes back to where the
     * reader was.
     */
    public void refreshWebview(boolean keepPosition) {
        if (htmlContent == null) return;
        // Read before the reload, which resets the scroll.
        restoreScrollY = keepPosition ? htmlContent.getScrollY() : 0;
        loadHtmlData();
    }

    void onHtmlLoaded() {
        if (htmlContent == null) return;
        // Term marks go in first. Annotations then unwrap only their own marks, so the terms stay.
        applyHighlighters();
        highlightAnotations();
        checkFullScreen();
        if (restoreScrollY > 0) {
            final int y = restoreScrollY;
            restoreScrollY = 0;
            // The content is laid out a moment after the page reports it has loaded.
            htmlContent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The page may be gone by the time this runs.
                    if (htmlContent != null) htmlContent.scrollTo(0, y);
                }
            }, 150);
        }
        if (isCurrentPage()) topBarOpacity(true);
    }

    /** Marks the article's annotations in its text, replacing the marks made before. */
    public void highlightAnotations() {
        InoFeedArticle art = article();
        if (htmlContent == null || art == null) return;
        // The JSON array goes into the call as a script literal. With no annotations, an empty
        // list still clears the old marks.
        String list = art.annotations != null ? art.annotations.toString() : "[]";
        htmlContent.evaluateJavascript("highlight_annotations(" + list + ");", null);
    }

    /** Scrolls the page to the annotation with this id, a third of the screen from the top. */
    public void scrollToAnnotation(Long annotationId) {
        if (htmlContent == null || annotationId == null) return;
        htmlContent.evaluateJavascript("scroll_to_annotation(" + annotationId + ");", null);
    }

    /**
     * Marks the terms of the user's enabled highlighters in the title and the text, each in its
     * highlighter's colour, as the article list does.
     */
    void applyHighlighters() {
        JSONArray highlighters = InoReaderApp.dataManager.userInfo != null ? InoReaderApp.dataManager.userInfo.highlighters : null;
        if (htmlContent == null || highlighters == null) return;
        JSONArray terms = new JSONArray();
        for (int i = 0; i < highlighters.length(); i++) {
            JSONObject hl = highlighters.optJSONObject(i);
            if (hl == null || hl.optInt("enabled") != 1) continue;
            int colorId = hl.optInt("color_id");
            JSONArray hlTerms = hl.optJSONArray("terms");
            // Colour ids 1 to 10 index HIGHLIGHT_COLORS as colorId - 1; other ids are skipped.
            if (colorId < 1 || colorId > 10 || hlTerms == null) continue;
            for (int j = 0; j < hlTerms.length(); j++) {
                JSONObject term = hlTerms.optJSONObject(j);
                // Terms that are null or empty are skipped, since they would match everywhere.
                if (term == null || term.isNull("term") || term.optString("term").length() == 0) continue;
                try {
                    terms.put(new JSONObject()
                            .put("term", term.optString("term"))
                            .put("cs", term.optInt("case_sensitive") != 0)
                            .put("color", css(Colors.HIGHLIGHT_COLORS[Colors.currentTheme][colorId - 1])));
                } catch (JSONException e) {
                }
            }
        }
        // Always called, so an empty list also removes the old term marks.
        htmlContent.evaluateJavascript("highlight_terms(" + terms + ");", null);
    }

    /**
     * Keeps the room above the article in step with the host: under the top bar normally, none in
     * full screen, where the bars are away.
     */
    public void checkFullScreen() {
        if (htmlContent == null) return;
        int space = topSpace();
        // buildHtml sets lastTopSpace to the height the page was built with, so only a change is
        // sent.
        if (space == lastTopSpace) return;
        lastTopSpace = space;
        htmlContent.evaluateJavascript("set_top_space(" + space + ");", null);
    }

    /**
     * The top bar's opacity for this page, from 0 to 1: an article that opens with a picture has a
     * see-through bar over it that fills in as the picture scrolls away; other pages have a solid
     * bar. With apply, the host's bar and the pill behind its back button take it on.
     */
    public float topBarOpacity(boolean apply) {
        float opacity = 1f;
        if (heroShown && htmlContent != null) {
            // At density 2 with a 56 dp bar, span is 440 - 112 = 328 px. A scroll of 164 px then
            // gives 0.5.
            int span = UIutils.dp2px(HERO_HEIGHT) - topBarHeight();
            opacity = span > 0 ? Math.max(0f, Math.min(1f, htmlContent.getScrollY() / (float) span)) : 1f;
        }
        if (apply) {
            View bar = hostTopBar();
            if (bar != null) bar.setBackgroundColor(Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], opacity));
            View backForm = hostBackForm();
            // The pill behind the back button fades out as the bar fills in.
            if (backForm != null) backForm.setAlpha(1f - opacity);
        }
        return opacity;
    }

    /** Scrolling down past the top bar puts the bars away; scrolling up, the top or the end brings them back. */
    void onContentScrolled(int y, int oldY) {
        if (htmlContent == null || !isCurrentPage()) return;
        topBarOpacity(true);
        int barHeight = topBarHeight();
        boolean atEnd = !htmlContent.canScrollVertically(1);
        // The bars go away only when scrolling down below the bar and not at the end. With no
        // vertical movement in the middle of the page, the bars stay as they are.
        if (y > oldY && y > barHeight && !atEnd) {
            hideBars();
        } else if (y < oldY || y <= barHeight || atEnd) {
            showBars();
        }
    }

    /** A tap on the text (not on a link or a picture) turns PageActivity's full screen on or off. */
    void onContentTap() {
        PageActivity pa = pageActivity();
        if (pa == null || htmlContent == null || pa.menuIsVisible) return;
        WebView.HitTestResult hit = htmlContent.getHitTestResult();
        int type = hit != null ? hit.getType() : WebView.HitTestResult.UNKNOWN_TYPE;
        // Taps on links and pictures are left to the WebView.
        if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
                || type == WebView.HitTestResult.IMAGE_TYPE) return;
        pa.toggleFullScreen();
        // Leaving full screen brings the bars back through the host's system UI listener.
        if (isFullScreen()) hideBars();
        checkFullScreen();
    }

    /** Opens a link of the article in the browser the settings name. */
    void openUrl(String url) {
        Activity activity = getActivity();
        if (activity == null || url == null) return;
        try {
            // Schemes other than http and https go to whichever app handles them.
            if (!url.startsWith("http")) {
                // mailto:, tel: and the like go to the app that handles them.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return;
            }
            // Setting 2 opens the system handler, and 1 opens custom tabs when they are available.
            // Anything else opens WebViewActivity.
            if (InoReaderApp.settings.GetUsedBrowser() == 2) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                activity.overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
            } else if (InoReaderApp.settings.GetUsedBrowser() == 1 && InoReaderApp.isChromeTabsAvailable()) {
                InoReaderApp.dataManager.showCustomChromeTabs(url, activity);
            } else {
                Intent intent = new Intent(activity.getApplicationContext(), WebViewActivity.class);
                intent.putExtra("link", url);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
            }
        } catch (Exception e) {
            Log.e("INOREADER", "shouldOverrideUrlLoading EXCEPTION: " + e.toString());
        }
    }

    /** Likes the article, or takes the like back, on the server and in the list. */
    public void LikeArticle() {
        InoFeedArticle art = article();
        if (art == null || art.visual < 0) return;
        // A liked article is unliked. The count never drops below 0.
        boolean like = art.category_liked == 0;
        art.category_liked = like ? 1 : 0;
        art.likesCount = Math.max(0, art.likesCount + (like ? 1 : -1));
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // "a" adds the like tag and "r" removes it.
        pairs.add(new NameValuePair(like ? "a" : "r", "user/-/state/com.google/like"));
        pairs.add(new NameValuePair("i", Long.toString(art.id)));
        MessageToServer.SendEditTagToServer(pairs, "", idx);
    }

    /**
     * Broadcasts the article to the user's channel through the comment dialog, where a note and
     * the audience are chosen; a broadcast article is taken back from the channel.
     */
    public void BroadcastArticle() {
        InoFeedArticle art = article();
        if (art == null || art.visual < 0 || getActivity() == null) return;
        if (art.category_broadcasted == 0) {
            new WriteCommentDialog().show(getActivity(), idx, 0, true, 0, null);
        } else {
            art.category_broadcasted = 0;
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new NameValuePair("r", "user/-/state/com.google/broadcast"));
            pairs.add(new NameValuePair("i", Long.toString(art.id)));
            MessageToServer.SendEditTagToServer(pairs, "", idx);
        }
    }

    // ---- The page ----

    FontSizes fontSizes() {
        List<FontSizes> sizes = InoReaderApp.dataManager.fontSizes;
        // Sizes used when the list is missing or empty.
        if (sizes == null || sizes.isEmpty()) return new FontSizes(24, 14, 17, 1.5f);
        // The setting is clamped to the list, e.g. 7 with five sizes gives index 4.
        int i = Math.max(0, Math.min(sizes.size() - 1, InoReaderApp.settings.GetTextSize()));
        return sizes.get(i);
    }

    static String css(int color) {
        // Alpha 0 to 255 becomes 0 to 1 with three decimals. Locale.US keeps the decimal point a
        // "." that CSS reads.
        return String.format(Locale.US, "rgba(%d,%d,%d,%.3f)", Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255f);
    }

    static String esc(String s) {
        // Null becomes an empty string, so no "null" text reaches the page.
        return s == null ? "" : TextUtils.htmlEncode(s);
    }

    String buildHtml(InoFeedArticle art) {
        int t = Colors.currentTheme;
        FontSizes fs = fontSizes();
        String face = InoReaderApp.settings.GetFontFace();
        // The chosen face is quoted, with sans-serif as the fallback.
        String family = (face == null || face.length() == 0 ? "" : "'" + face + "', ") + "sans-serif";
        String heroUrl = art.cardImageUrl.length() > 0 ? art.cardImageUrl : art.hrefImageUrl;
        // Must come before topSpace below, which gives no room under the bar when a picture is
        // shown.
        heroShown = art.enhancedLayout && heroUrl.length() > 0 && !InoReaderApp.settings.isDisableLoadingImages();
        lastTopSpace = topSpace();

        StringBuilder h = new StringBuilder(art.content.length() + 8192);
        h.append("<!DOCTYPE html><html").append(art.direction.equals("rtl") ? " dir=\"rtl\"" : "").append("><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\"><style>")
                .append("html,body{margin:0;padding:0;background:").append(css(Colors.CONTENT_BACKGROUND_COLOR[t])).append(";}")
                .append("body{padding-bottom:96px;color:").append(Colors.colorContentFont[t]).append(";font-family:").append(family)
                .append(";font-size:").append(fs.sizeBody).append("px;line-height:").append(fs.lineHeight)
                .append(";word-wrap:break-word;overflow-wrap:break-word;}")
                .append("#article_header,#article_summaries,#article_content_div,#article_enclosures{padding:0 16px;}")
                .append("a{color:").append(Colors.linkColor[t]).append(";}")
                .append(".art_title{display:block;margin:16px 0 8px 0;font-size:").append(fs.sizeTitle)
                .append("px;line-height:1.25;font-weight:bold;text-decoration:none;color:").append(Colors.colorContentTitle[t]).append(";}")
                .append(".art_meta{margin-bottom:16px;font-size:").append(fs.sizeSubtitle).append("px;line-height:1.4;color:")
                .append(Colors.colorContentAutor[t]).append(";}")
                .append(".art_meta a{text-decoration:none;color:").append(Colors.colorContentActive[t]).append(";}")
                .append("img,video,iframe,embed,object{max-width:100%;height:auto;}")
                .append(InoReaderApp.settings.isExpandImages() ? "#article_content_div img{width:100%;}" : "")
                .append("pre,code{white-space:pre-wrap;}")
                .append("blockquote{margin:0;padding-left:12px;border-left:3px solid ").append(Colors.html_summary_border[t]).append(";}")
                .append("figure{margin:0;}figcaption{padding:8px;font-size:0.85em;color:").append(Colors.html_img_caption_wrapper[t])
                .append(";background:").append(Colors.html_img_caption_wrapper_bg[t]).append(";}")
                .append("mark{color:inherit;}mark.article_annotation_inline{background:").append(css(Colors.ANNOTATION_COLOR[t])).append(";}")
                .append(".art_hero{display:block;width:100%;height:").append(HERO_HEIGHT).append("px;object-fit:cover;}")
                .append(".art_summary{margin-bottom:16px;padding:8px 12px;border-radius:8px;border:1px solid ").append(Colors.html_summary_border[t])
                .append(";color:").append(Colors.html_summary_body[t]).append(";}.art_summary b{color:").append(Colors.html_summary_title[t]).append(";}")
                .append(".art_enclosure{display:block;margin:8px 0;max-width:100%;color:").append(Colors.enclosureTitleColor[t]).append(";}")
                .append("</style><script>").append(PAGE_SCRIPT).append("</script></head><body>")
                .append("<div id=\"top_space\" style=\"height:").append(lastTopSpace).append("px\"></div>");

        // Shown above the header, under the see-through bar.
        if (heroShown) h.append("<img class=\"art_hero\" src=\"").append(esc(heroUrl)).append("\">");

        h.append("<div id=\"article_header\">");
        // Microblog items show no title.
        if (!art.articleType.equals("microblog") && art.title.length() > 0) {
            h.append("<a id=\"art_title\" class=\"art_title\" href=\"").append(esc(art.canonical)).append("\">").append(esc(art.title)).append("</a>");
        }
        List<String> meta = new ArrayList<String>();
        if (art.origin_title.length() > 0) {
            meta.add(art.origin_htmlUrl.length() > 0
                    ? "<a href=\"" + esc(art.origin_htmlUrl) + "\">" + esc(art.origin_title) + "</a>" : esc(art.origin_title));
        }
        if (art.author.length() > 0) meta.add(esc(getString(R.string.article_page_by_author, art.author)));
        if (art.published > 0) {
            // published is in seconds. The long factor gives milliseconds as long arithmetic.
            meta.add(esc(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, InoReaderApp.settings.getLocale())
                    .format(new Date(art.published * 1000L))));
        }
        if (art.playStatus == Constants.ART_PLAYED) meta.add(esc(getString(R.string.article_page_listened)));
        // Each item is escaped on its own. The origin link is built from escaped parts.
        h.append("<div class=\"art_meta\">").append(TextUtils.join(" &middot; ", meta)).append("</div></div>");

        // Summaries made for the article, in the order the server gave them.
        h.append("<div id=\"article_summaries\">");
        for (int i = 0; art.summaries != null && i < art.summaries.length(); i++) {
            JSONObject s = art.summaries.optJSONObject(i);
            if (s == null) continue;
            // isNull is checked first, so a JSON null is skipped rather than shown. "summary" is
            // preferred over "text".
            String text = !s.isNull("summary") ? s.optString("summary") : (!s.isNull("text") ? s.optString("text") : "");
            if (text.length() == 0) continue;
            String head = !s.isNull("custom_prompt") && s.optString("custom_prompt").length() > 0
                    ? s.optString("custom_prompt") : getString(R.string.article_page_summary);
            h.append("<div class=\"art_summary\"><b>").append(esc(head)).append("</b><div>")
                    .append(esc(text).replace("\n", "<br>")).append("</div></div>");
        }
        h.append("</div>");

        h.append("<div id=\"article_content_div\"").append(art.direction.length() > 0 ? " dir=\"" + esc(art.direction) + "\"" : "")
                .append(">").append(art.content).append("</div>");

        // Enclosures the content does not already show.
        h.append("<div id=\"article_enclosures\">");
        for (InoEnclosure e : art.enclosure) {
            // An enclosure whose href already appears in the content would show twice, so it is
            // skipped.
            if (e.href == null || e.href.length() == 0 || art.content.contains(e.href)) continue;
            String type = e.type == null ? "" : e.type;
            if (type.startsWith("image/")) {
                h.append("<img class=\"art_enclosure\" src=\"").append(esc(e.href)).append("\">");
            } else if (type.startsWith("audio/")) {
                // preload="none" downloads nothing until the user plays it.
                h.append("<audio class=\"art_enclosure\" controls preload=\"none\" src=\"").append(esc(e.href)).append("\"></audio>");
            } else if (type.startsWith("video/")) {
                h.append("<video class=\"art_enclosure\" controls preload=\"none\" src=\"").append(esc(e.href)).append("\"></video>");
            } else {
                h.append("<a class=\"art_enclosure\" href=\"").append(esc(e.href)).append("\">").append(esc(e.href)).append("</a>");
            }
        }
        h.append("</div></body></html>");
        return h.toString();
    }
}
