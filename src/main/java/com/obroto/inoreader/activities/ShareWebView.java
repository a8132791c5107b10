package com.obroto.inoreader.activities;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.utils.Log;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;

/**
 * The web page that connects a sharing service (the server's service_connect page, given in the
 * "link" extra) to the signed-in account. The page ends on the server with a plain answer, "OK"
 * when the service was connected or "Error=..." when it was not, as the service_connect endpoint
 * answers the app's own requests; that sets successAdded and closes the page. The screen that
 * opened it reads successAdded when it resumes (1 connected, 2 failed) and sets it back to 0.
 */
public class ShareWebView extends WebViewActivity {
    public static int successAdded = 0;

    @Override
    protected void loadLink(String url) {
        // Cleared on each load, so a result left over from an earlier page is never read as this
        // page's answer.
        successAdded = 0;
        // The page belongs to the account, so it is asked for with the account's key.
        Map<String, String> headers = new HashMap<String, String>();
        if (InoReaderApp.dataManager.userKey != null && InoReaderApp.dataManager.userKey.length() > 0)
            headers.put("Authorization", "GoogleLogin auth=" + InoReaderApp.dataManager.userKey);
        webView.loadUrl(url, headers);
    }

    @Override
    protected void onPageLoaded(WebView view, final String url) {
        // Only a page of the app's own server can give the answer; the service's sign-in pages
        // in between are left alone.
        String base = InoReaderApp.server_address.replace("reader/api/0/", "");
        if (url == null || !url.startsWith(base)) return;
        // A page without a body gives an empty string, which matches neither answer.
        view.evaluateJavascript("document.body ? document.body.innerText : ''", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // If the value can't be parsed, text stays empty, neither answer matches, and the
                // page stays open.
                String text = "";
                try {
                    // The value comes back as a JSON string literal.
                    text = new JSONArray("[" + value + "]").getString(0).trim();
                } catch (Exception e) {
                }
                Log.i("INOREADER", "ShareWebView answer: " + text);
                if (text.startsWith("OK")) {
                    successAdded = 1;
                    finish();
                } else if (text.startsWith("Error=")) {
                    successAdded = 2;
                    finish();
                }
            }
        });
    }
}
