/*
 * Handles text shared into the app through ACTION_SEND. Once stored user data loads, onResume
 * shows a two-item dialog: save the shared text as a starred web page, or subscribe to it as a
 * feed. Each choice starts an AsyncTask that calls the server off the main thread. Its
 * onPostExecute then shows a short toast and a themed in-activity popup and finishes the activity.
 * Any dismissal of the dialog also finishes the activity. The context field is cleared in
 * onDestroy, so the popup appears only while the activity still exists.
 */
package com.obroto.inoreader.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoContextWrapper;
import com.obroto.inoreader.utils.Boast;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionShareActivity extends Activity {
    Context context;

    /**
     * When a language is saved, the base context is wrapped with it; an empty language string
     * keeps the system context unchanged.
     */
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(InoReaderApp.settings.GetLanguage().length() > 0 ?
                InoContextWrapper.wrap(base, InoReaderApp.settings.GetLanguage()) : base);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;

        com.obroto.inoreader.utils.Log.i("INOREADER", "ActionShareActivity onCreate: savedInstanceState = " + (savedInstanceState != null ? savedInstanceState.toString() : "null"));

        // The saved locale is forced onto the resources before super.onCreate and setContentView,
        // so the layout and strings inflate in that language.
        Configuration config = new Configuration(getResources().getConfiguration());
        config.locale = InoReaderApp.settings.getLocale();
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_action_share);
        context = this;
        com.obroto.inoreader.utils.Log.i("INOREADER", "ActionShareActivity onCreate: END");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        com.obroto.inoreader.utils.Log.i("INOREADER", "ActionShareActivity onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {

        super.onStart();
        com.obroto.inoreader.utils.Log.i("INOREADER", "ActionShareActivity onStart: " + InoReaderApp.exit_application);

        com.obroto.inoreader.utils.Log.i("INOREADER", "ActionShareActivity onStart END");
    }

    @Override
    public void onResume() {
        super.onResume();
        com.obroto.inoreader.utils.Log.i("INOREADER", "ActionShareActivity onResume: " + InoReaderApp.exit_application);
        context = this;

        // Nothing below runs unless stored user data loads, since the save task sends
        // dataManager.userKey; on failure no dialog is shown and nothing here finishes the
        // activity.
        if(InoReaderApp.dataManager.LoadUserData()) {
            Intent intent = getIntent();
            final Bundle extras = intent.getExtras();

            // This runs on every resume, so it reads whichever intent onNewIntent stored most
            // recently.
            if (Intent.ACTION_SEND.equals(intent.getAction())) {
                if (extras != null && extras.containsKey(Intent.EXTRA_TEXT)) {
                    // Item order fixes the switch cases below: index 0 is read later (save page),
                    // index 1 is subscribe.
                    final CharSequence[] items = {getResources().getString(R.string.text_read_later), getResources().getString(R.string.discover_subscribe)};

                    // Creating and Building the Dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            String url="";

                            switch (item) {
                                case 0:
                                    try {
                                        if (extras.getString(Intent.EXTRA_TEXT) != null) {
                                            url = extras.getString(Intent.EXTRA_TEXT).toString();
                                            // The shared text is URL-encoded as UTF-8 and appended
                                            // to the save-web-page endpoint with star=1; for
                                            // example "a b&c" becomes "a+b%26c".
                                            url = InoReaderApp.server_address + "save-web-page?star=1&url=" +  java.net.URLEncoder.encode(url, "utf-8");

                                            saveWebPage(url);
                                        }
                                        dialog.dismiss();
                                    } catch(UnsupportedEncodingException e) {}
                                    break;

                                case 1:
                                    if (extras.getString(Intent.EXTRA_TEXT) != null) {
                                        url = extras.getString(Intent.EXTRA_TEXT).toString();
                                        // The raw text is passed on, because subscribeFeedTask
                                        // does its own encoding.
                                        subscribeFeed(url);
                                    }
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    // Every dismissal, including the one each choice triggers, finishes the
                    // activity with no exit animation; the task already started still runs and
                    // calls finish again when it completes.
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface d) {
                            finish();
                            overridePendingTransition(0, 0);
                        }
                    });

                }
            }
        }

        com.obroto.inoreader.utils.Log.i("INOREADER", "ActionShareActivity onResume END");
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // The stored intent is replaced so the next onResume reads the newly shared text instead
        // of the first one.
        setIntent(newIntent);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    public void onPause()
    {
        com.obroto.inoreader.utils.Log.i("INOREADER", "BootstrapActivity onPause");
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        com.obroto.inoreader.utils.Log.i("INOREADER", "BootstrapActivity onDestroy");
        super.onDestroy();

        // Clearing this makes the tasks' onPostExecute skip the themed popup once the activity is
        // destroyed.
        context = null;
    }

    void saveWebPage(String url) {

        new SaveWebPageTask(url).execute();
    }

    /**
     * Sends the prebuilt save URL together with the user key in the background; the result is true
     * only when the server answers exactly "OK".
     */
    class SaveWebPageTask extends AsyncTask<String, int[], Boolean> {
        String resTxt;
        String url;

        SaveWebPageTask(String url) {
            this.url = url;
        }

        @Override
        protected Boolean doInBackground(String... args) {
            boolean result_ = false;

            NetRequests netRequests = new NetRequests();
            String res = netRequests.sendUrl(InoReaderApp.dataManager.userKey, url);
            com.obroto.inoreader.utils.Log.i("INOREADER", "Save web page answer: " + res);
            if(res != null) {
                if(res.contains("Error")) {
                    // Keeps the text after "Error="; for example "Error=Bad url" gives "Bad url".
                    // If "Error" appears without "=", indexOf returns -1 and the substring starts
                    // at index 5.
                    resTxt = res.substring(res.indexOf("Error=") + 6, res.length());
                }
                if(res.equals("OK")) {
                    result_ = true;
                } else {
                    result_ = false;
                }
            } else {
                result_ = false;
            }

            return result_;
        }

        /**
         * Both branches show a short global toast through the app context and add the colored
         * popup only while context is non-null; the activity is then finished either way.
         */
        protected void onPostExecute(Boolean result) {

            if(result) {
                Boast.makeText(InoReaderApp.context, InoReaderApp.context.getResources().getString(R.string.successful_saved_page_toast), Toast.LENGTH_SHORT).show();
                if (context != null) {
                    InoToast.show((Activity) context, context.getResources().getString(R.string.successful_saved_page_toast), Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);
                }
            } else {

                Boast.makeText(InoReaderApp.context, InoReaderApp.context.getResources().getString(R.string.error_saved_page_toast), Toast.LENGTH_SHORT).show();
                if (context != null) {
                    InoToast.show((Activity) context, context.getResources().getString(R.string.error_saved_page_toast), Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                }
            }

            finish();
        }
    }

    void subscribeFeed(String url) {
        new subscribeFeedTask(url).execute();
    }

    /**
     * Subscribes through the quickadd endpoint, with the encoded text prefixed by feed/; valueUrl
     * keeps the unencoded text for the success message.
     */
    class subscribeFeedTask extends AsyncTask<String, int[], Boolean> {
        String url;
        String valueUrl;
        subscribeFeedTask(String val) {
            try {
                url = InoReaderApp.server_address + "subscription/quickadd?quickadd=feed/" + URLEncoder.encode(val, "utf-8");
            } catch (UnsupportedEncodingException e) {
            }

            valueUrl = val;
        }

        @Override
        protected Boolean doInBackground(String... args) {
            boolean result = false;
            JSONObject json;

            NetRequests netRequests = new NetRequests();
            json = netRequests.getJSONFromUrl(url);

            int numResults = 0;
            try {
                // A reply counts only when streamId is present and numResults is exactly 1. A
                // missing numResults throws JSONException, which is logged and leaves numResults
                // at 0, so the result is false.
                if (json != null && !json.isNull("streamId")) {
                    numResults = json.getInt("numResults");
                }
            } catch (JSONException e) {
                com.obroto.inoreader.utils.Log.e("INOREADER JSON Parser", "Error parsing data " + e.toString());
            } catch (OutOfMemoryError e1) {
                com.obroto.inoreader.utils.Log.e("INOREADER JSON Parser", "Error parsing data " + e1.toString());
            }

            if(numResults == 1) {
                result = true;
            }

            return result;
        }

        protected void onPostExecute(Boolean result) {
            if(result) {
                Boast.makeText(InoReaderApp.context, InoReaderApp.context.getResources().getString(R.string.successful_subscribed_toast) + " " + valueUrl, Toast.LENGTH_SHORT).show();
                if (context != null) {
                    InoToast.show((Activity) context, context.getResources().getString(R.string.successful_subscribed_toast) + " " + valueUrl, Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);
                }


                // Only a successful subscribe sets the shared doRefresh flag; a failure leaves it
                // as it was.
                InoReaderApp.dataManager.doRefresh = true;
            } else {
                Boast.makeText(InoReaderApp.context, InoReaderApp.context.getResources().getString(R.string.error_subscribed_toast), Toast.LENGTH_SHORT).show();
                if (context != null) {
                    InoToast.show((Activity) context, context.getResources().getString(R.string.error_subscribed_toast), Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                }
            }

            finish();
        }
    }
}
