/*
 * Every public call ends in request, which maps the URL through onServer, sends a GET or POST and
 * returns the answer body as text. The JSON variants then parse that text in toJSON and give null
 * on any failure. A caller that wants the HTTP code passes a one-element int array, which request
 * fills; sendMsg uses it to report success. Form parameters become a URL-encoded UTF-8 body in
 * formBody, and a null parameter list means no body, which makes the request a GET.
 */
package com.obroto.inoreader.httpreq;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.utils.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP requests to the reader server. The user key goes with each request; a parameter list is
 * sent as a form POST; an HTTP 401 to a signed-in request sets InoReaderApp.expiredAuth, which
 * the callers check.
 */
public class NetRequests {
    private static final String LOG_TAG = "NetRequests";
    private static final String FORM = "application/x-www-form-urlencoded; charset=UTF-8";
    private static final Pattern FIXED_HOST = Pattern.compile("^https://www\\.[a-z]+\\.example/");

    public JSONObject getJSONFromUrl(String url) {
        return getJSONFromUrl(url, null);
    }

    /**
     * Only the first varargs array is used, and its element 0 receives the code; without one the
     * code is dropped. The user key is taken from dataManager here, while sendUrl takes it from
     * the caller.
     */
    public JSONObject getJSONFromUrl(String url, List<NameValuePair> params, int[]... status) {
        return toJSON(request(InoReaderApp.dataManager.userKey, url, formBody(params), FORM, status.length > 0 ? status[0] : null));
    }

    public JSONObject postJSONToUrl(String url, String jsonBody) {
        // The one-element outer array is needed because postJSONToUrlRetStatus reads status[0] and
        // would throw on an empty one.
        return postJSONToUrlRetStatus(url, jsonBody, new int[][]{new int[1]});
    }

    public JSONObject postJSONToUrlRetStatus(String url, String jsonBody, int[][] status) {
        return toJSON(sendJSON(url, jsonBody, status[0]));
    }

    public String sendJSONToUrl(String url, String jsonBody) {
        return sendJSON(url, jsonBody, null);
    }

    public String sendUrl(String userKey, String url) {
        return sendUrl(userKey, url, null);
    }

    public String sendUrl(String userKey, String url, List<NameValuePair> params) {
        return sendUrlRetStatus(userKey, url, params, null);
    }

    public String sendUrlRetStatus(String userKey, String url, int[] status) {
        return sendUrlRetStatus(userKey, url, null, status);
    }

    public String sendUrlRetStatus(String userKey, String url, List<NameValuePair> params, int[] status) {
        return request(userKey, url, formBody(params), FORM, status);
    }

    public boolean sendMsg(String userKey, String url) {
        return sendMsg(userKey, url, null);
    }

    public boolean sendMsg(String userKey, String url, List<NameValuePair> params) {
        int[] status = new int[1];
        request(userKey, url, formBody(params), FORM, status);
        // Only exactly 200 counts as sent: any other code, other 2xx ones included, is false, and
        // so is an IOException, which leaves status[0] at 0.
        return status[0] == 200;
    }

    private String sendJSON(String url, String jsonBody, int[] status) {
        // A null JSON body still becomes an empty array, so the request stays a POST rather than
        // turning into a GET.
        byte[] body = jsonBody == null ? new byte[0] : jsonBody.getBytes(StandardCharsets.UTF_8);
        return request(InoReaderApp.dataManager.userKey, url, body, "application/json; charset=UTF-8", status);
    }

    private static byte[] formBody(List<NameValuePair> params) {
        // Null means no body, so request does a GET; an empty list instead gives an empty byte
        // array and thus a POST with an empty body.
        if (params == null) return null;
        StringBuilder sb = new StringBuilder();
        try {
            for (NameValuePair p : params) {
                if (sb.length() > 0) sb.append('&');
                // Example: name q with value a b&c encodes to q=a+b%26c; a null value is sent
                // empty, as q=.
                sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            return null;
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The code names the account and service hosts in full; they stand beside the API, at the
     * address that server_address (the setting) points to.
     */
    public static String onServer(String url) {
        String base = InoReaderApp.server_address.replace("reader/api/0/", "");
        String apiHost = Constants.server_api_address.replace("reader/api/0/", "");
        Matcher m = FIXED_HOST.matcher(url);
        if (m.find()) return base + url.substring(m.end());
        // The fixed-host pattern is tried first; a URL under the built-in API host also moves to
        // base, and any other URL passes through unchanged.
        if (url.startsWith(apiHost)) return base + url.substring(apiHost.length());
        return url;
    }

    /** GET without a body, POST with one; returns the answer's body, or null when none came. */
    private String request(String userKey, String url, byte[] body, String contentType, int[] status) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(onServer(url)).openConnection();
            // A timeout surfaces as an IOException, which the catch turns into a null result.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (userKey != null && userKey.length() > 0) {
                conn.setRequestProperty("Authorization", "GoogleLogin auth=" + userKey);
            }
            // The method must be set before getOutputStream, and the body is written in full
            // before getResponseCode sends the request.
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = conn.getResponseCode();
            // The code is stored before the body is read, so a caller sees it even when reading
            // the body fails and null is returned.
            if (status != null) status[0] = code;
            // Only a request made with a user key can find the session expired; a refused
            // sign-in is a 401 too.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED && userKey != null && userKey.length() > 0) {
                InoReaderApp.expiredAuth = true;
            }
            // Error answers are returned as text too, so callers must check the status, not only
            // whether the result is non-null; the error stream can be null.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) return null;
            try (InputStream is = in) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                // Reads until the stream reports its end; the whole body is held in memory.
                for (int n; (n = is.read(chunk)) > 0; ) buf.write(chunk, 0, n);
                return buf.toString("UTF-8");
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "request failed: " + e);
            return null;
        } finally {
            // Runs on every path, including the early null return and the catch.
            if (conn != null) conn.disconnect();
        }
    }

    private static JSONObject toJSON(String body) {
        // A missing body and text that is not a JSON object both give null, so callers cannot tell
        // a transport failure from a bad answer.
        if (body == null) return null;
        try {
            return new JSONObject(body);
        } catch (Exception e) {
            Log.e(LOG_TAG, "not JSON: " + e.getMessage());
            return null;
        }
    }
}
