/*
 * Sets up one WebView in onCreate and hands it the link through the loadLink hook. Its
 * WebViewClient keeps http and https pages inside and sends other schemes to other apps, and calls
 * the onPageLoaded hook after each finished page; ShareWebView overrides both hooks to add
 * authorization and read the server's answer. The WebChromeClient drives the progress bar and puts
 * each page's title and address in the action bar. The lifecycle methods forward pause, resume and
 * destroy to the WebView.
 */
package com.obroto.inoreader.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.utils.Log;

/**
 * The in-app browser: shows the page given in the "link" extra, with a close button, the page's
 * title and address in the action bar, and reload / open in browser / share in its menu. Back
 * walks the page history first, then closes.
 */
public class WebViewActivity extends ThemedActivity {
    protected WebView webView;
    /**
     * Holds the trimmed link from the intent; currentUrl falls back to it while the WebView has no
     * address yet.
     */
    protected String link = "";
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, R.layout.activity_web_view);

        link = getIntent().getStringExtra("link");
        // A null or blank link closes the screen before the WebView is set up, so webView stays
        // null; the null checks in the key and lifecycle methods cover that case.
        if (link == null || link.trim().length() == 0) {
            finish();
            return;
        }
        link = link.trim();

        themeActionBar(true);
        // Until the page reports its own title, the bar shows a loading text with the requested
        // address.
        showTitle(getString(R.string.progress_loading), link);

        findViewById(R.id.ll_web_content).setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        progressBar = findViewById(R.id.pb_web);
        progressBar.setProgressTintList(ColorStateList.valueOf(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]));

        webView = findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage let ordinary sites run; overview mode with a wide viewport
        // fits the page to the screen width; pinch zoom works without on-screen zoom buttons.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Web pages stay here; other schemes (mailto:, market:, intent: ...) go to the app
                // that handles them.
                if (url.startsWith("http://") || url.startsWith("https://")) return false;
                try {
                    // A scheme no app handles throws, which is only logged; returning true stops
                    // the WebView from trying to load it either way.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    Log.e("INOREADER", "WebViewActivity: no app for " + url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs for every page that finishes, including intermediate and redirect pages, so
                // overrides must check the address themselves.
                onPageLoaded(view, url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                // The bar is shown while loading and hidden once progress reaches 100.
                progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The subtitle uses the page's current address, which can differ from the original
                // link after redirects or navigation.
                showTitle(title, view.getUrl());
            }
        });
        Log.i("INOREADER", "WebViewActivity: " + link);
        loadLink(link);
    }

    /** Loads the page; ShareWebView adds the account's authorization. */
    protected void loadLink(String url) {
        webView.loadUrl(url);
    }

    /** Called when a page has finished loading. */
    protected void onPageLoaded(WebView view, String url) {
    }

    void showTitle(String title, String url) {
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar the title is simply not shown.
        if (actionBar == null) return;
        Spannable text = new SpannableString(title == null ? "" : title);
        text.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(text);
        Spannable sub = new SpannableString(url == null ? "" : url);
        sub.setSpan(new ForegroundColorSpan(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]), 0, sub.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setSubtitle(sub);
    }

    String currentUrl() {
        // Used by open in browser and share, so both act on the page now shown rather than the
        // first link.
        return webView.getUrl() != null ? webView.getUrl() : link;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_web_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_web_reload) {
            webView.reload();
            return true;
        } else if (id == R.id.action_web_open_in_browser) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl())));
            } catch (Exception e) {
                Log.e("INOREADER", "WebViewActivity: no browser: " + e);
            }
            return true;
        } else if (id == R.id.action_web_share_link) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, currentUrl());
            startActivity(Intent.createChooser(share, getString(R.string.web_share_link)));
            return true;
        }
        // Other items, including the close button, go to ThemedActivity, which closes the screen
        // without walking the page history.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history; with none left, the default handling reaches
        // ThemedActivity's onBackPressed, which closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        super.finish();
        // The callers slide the browser in from the bottom; it leaves the same way.
        overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming and pausing the WebView with the screen pauses its timers and media while the
        // screen is hidden.
        if (webView != null) webView.onResume();
        if (InoReaderApp.settings.GetEnableGoogleAnalytics()) {
            ((InoReaderApp) getApplication()).trackView(this, "Web View Screen");
        }
    }

    @Override
    public void onPause() {
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Loading is stopped before destroying so no callback reaches a destroyed WebView.
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }
}
