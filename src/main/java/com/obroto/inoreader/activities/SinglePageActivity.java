/*
 * Loads one article on a background task and shows it as a themed HTML page in a WebView. onCreate
 * colours the views, routes every link tap to WebViewActivity and starts GetArticleTask with the
 * id from the intent. When the task finishes, onPostExecute hides the spinner and either stores
 * the article and calls showArticle, which builds the page and the action bar title from it, or
 * shows the error text. The article field is only set on success, so showArticle runs only after a
 * successful load.
 */
package com.obroto.inoreader.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;


import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.httpreq.JsonInoArticles;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoFeedArticleResult;
import com.obroto.inoreader.utils.Log;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shows one article, given by its id in the "art_id" extra (a long), read from the server's
 * stream/contents/article/<id>: its title, source, author, date and content. Links in it open in
 * the in-app browser.
 */
public class SinglePageActivity extends ThemedActivity {
    WebView webView;
    ProgressBar progress;
    TextView textError;
    InoFeedArticle article;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ThemedActivity's variant applies the chosen locale, calls super.onCreate and sets the
        // layout, so the findViewById calls below already see the inflated views.
        onCreate(savedInstanceState, R.layout.activity_single_page);
        themeActionBar(true);
        showTitle(getString(R.string.single_article_title));

        findViewById(R.id.fl_single_content).setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        progress = findViewById(R.id.pb_single);
        textError = findViewById(R.id.tv_single_error);
        textError.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        webView = findViewById(R.id.web_single);
        webView.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        // Every navigation inside the page, including the headline link, opens a new
        // WebViewActivity; returning true keeps this WebView on the article.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                intent.putExtra("link", url);
                startActivity(intent);
                overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
                return true;
            }
        });

        // A missing extra gives id 0, which is still requested; an empty answer then ends in the
        // error text rather than a crash.
        long id = getIntent().getLongExtra("art_id", 0);
        // The thread pool lets this request run alongside other AsyncTasks instead of waiting in
        // the default serial queue.
        new GetArticleTask(id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void showTitle(String title) {
        Spannable text = new SpannableString(title);
        text.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
    }

    /**
     * Drops the alpha byte for CSS, e.g. 0xFF336699 becomes "#336699".
     */
    static String css(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }

    void showArticle() {
        showTitle(article.origin_title.length() > 0 ? article.origin_title : getString(R.string.single_article_title));
        StringBuilder meta = new StringBuilder(TextUtils.htmlEncode(article.origin_title));
        if (article.author.length() > 0) meta.append(" &middot; ").append(TextUtils.htmlEncode(article.author));
        // published is in seconds, so it is multiplied by 1000 for Date; the date is formatted as
        // medium date and short time in the language chosen in the settings.
        if (article.published > 0)
            meta.append(" &middot; ").append(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT,
                    InoReaderApp.settings.getLocale()).format(new Date(article.published * 1000L)));
        // The font size grows 2px per text size step, e.g. step 3 gives 14 + 6 = 20px. Title,
        // author and source are HTML-escaped, while article.content is inserted as the article's
        // own markup. Any direction other than "rtl" is laid out left to right.
        String html = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>body{margin:16px;font-family:sans-serif;font-size:" + (14 + 2 * InoReaderApp.settings.GetTextSize()) + "px;"
                + "color:" + css(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]) + ";background:" + css(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]) + ";"
                + "direction:" + (article.direction.equals("rtl") ? "rtl" : "ltr") + "}"
                + "a{color:" + css(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]) + ";text-decoration:none}"
                + "h1{font-size:1.4em} .meta{color:" + css(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]) + ";font-size:0.85em}"
                + "img,video,iframe{max-width:100%;height:auto}</style></head><body>"
                + "<h1><a href=\"" + TextUtils.htmlEncode(article.canonical) + "\">" + TextUtils.htmlEncode(article.title) + "</a></h1>"
                + "<p class=\"meta\">" + meta + "</p>" + article.content + "</body></html>";
        // With the canonical address as base URL, relative links and images in the content resolve
        // against the article's site; an empty canonical passes null.
        webView.loadDataWithBaseURL(article.canonical.length() > 0 ? article.canonical : null, html, "text/html", "utf-8", null);
        webView.setVisibility(View.VISIBLE);
    }

    /** Reads the article from the server without touching the article list's paging state. */
    class GetArticleTask extends AsyncTask<Void, Void, InoFeedArticleResult> {
        final long id;

        GetArticleTask(long id) {
            this.id = id;
        }

        @Override
        protected InoFeedArticleResult doInBackground(Void... voids) {
            String url = InoReaderApp.server_address + "stream/contents/article/" + id + "?ino=reader&output=json";
            return new JsonInoArticles().GetInoWidgetArticles(url, null, InoReaderApp.magazineImageSize);
        }

        @Override
        protected void onPostExecute(InoFeedArticleResult result) {
            // If the screen is already closing, its views are left untouched.
            if (isFinishing()) return;
            progress.setVisibility(View.GONE);
            // A load counts only if it succeeded and returned at least one article; only the first
            // is shown.
            if (result.success && result.inoFeedArticles.size() > 0) {
                article = result.inoFeedArticles.get(0);
                showArticle();
            } else {
                Log.e("INOREADER", "SinglePageActivity: article " + id + " not loaded");
                textError.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // No enter animation; the screen slides out downward.
        overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (InoReaderApp.settings.GetEnableGoogleAnalytics()) {
            ((InoReaderApp) getApplication()).trackView(this, "Single Article Screen");
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity so it releases its resources while the
        // window still exists.
        webView.destroy();
        super.onDestroy();
    }
}
