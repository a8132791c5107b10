/*
 * The sign-in screen checks the two fields and sends them in a background LoginTask. It reads the
 * server's "Name=Value" lines into the shared dataManager and then opens MainActivity in a fresh
 * task. Signing in also sends two kinds of pending work: a feed chosen while signed out, and, when
 * diveInSubscribe is set, the feeds picked in dive-in, each added to a folder named by its
 * category. onResume opens the main screen directly when loginSuccess was set elsewhere, for
 * example by registration.
 */
package com.obroto.inoreader.login;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.datamanager.DataManager;
import com.obroto.inoreader.httpreq.MessageToServer;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.CategoriesChild;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The sign-in screen: e-mail and password against the account server, with the ways to
 * create an account and to reset a password.
 */
public class SignInActivity extends AppCompatActivity {
    /** Set when sign-in was asked for to subscribe the feeds picked in dive-in (subscribePicked). */
    public static boolean diveInSubscribe;
    /** Set when the session was revoked; there is no third-party sign-in here to revoke. */
    public static boolean revokeAccess;

    private EditText emailView;
    private EditText passwordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        // Cleared on each creation, so it is true only until this screen is shown.
        revokeAccess = false;
        emailView = (EditText) findViewById(R.id.email);
        passwordView = (EditText) findViewById(R.id.password);
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                attemptLogin();
            }
        });
        findViewById(R.id.text_create_account).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(SignInActivity.this, RegistrationActivity.class));
            }
        });
        findViewById(R.id.text_forgot_password).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(SignInActivity.this, ResetPwdActivity.class));
            }
        });
        // The CreateAccount extra opens registration only on first creation, not again after the
        // activity is recreated.
        if (savedInstanceState == null && getIntent().getBooleanExtra("CreateAccount", false)) {
            startActivity(new Intent(this, RegistrationActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // RegistrationActivity signs the new account in and finishes.
        if (InoReaderApp.dataManager.loginSuccess) openMain();
    }

    private void attemptLogin() {
        emailView.setError(null);
        passwordView.setError(null);
        String email = emailView.getText().toString();
        String password = passwordView.getText().toString();
        // Both fields are checked so both errors show. Email is checked last, so focus ends on it
        // when both are empty.
        if (TextUtils.isEmpty(password)) {
            passwordView.setError(getString(R.string.error_field_required));
            passwordView.requestFocus();
        }
        if (TextUtils.isEmpty(email)) {
            emailView.setError(getString(R.string.error_field_required));
            emailView.requestFocus();
        }
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) return;
        // The order matters: doInBackground reads credentials[0] as the e-mail and credentials[1]
        // as the password.
        new LoginTask().execute(email, password);
    }

    private class LoginTask extends AsyncTask<String, Void, String> {
        /**
         * A one-element array, so the status set in the background can be read in onPostExecute.
         */
        private final int[] status = new int[1];

        @Override
        protected String doInBackground(String... credentials) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new NameValuePair("Email", credentials[0]));
            params.add(new NameValuePair("Passwd", credentials[1]));
            params.add(new NameValuePair("getUid", "1"));
            // No user key is passed because no one is signed in yet. The status code is written
            // into status.
            return new NetRequests().sendUrlRetStatus(null, "https://www.app.example/accounts/ClientLogin", params, status);
        }

        @Override
        protected void onPostExecute(String answer) {
            // A 200 answer containing "Auth=" signs in, and a 200 answer without it means wrong
            // credentials. Any other status shows the server's text after "Error=", so
            // "Error=Account locked" shows "Account locked"; without that prefix it shows the
            // connection-problem message.
            if (status[0] == 200 && answer != null && answer.contains("Auth=")) {
                signedIn(answer);
            } else if (status[0] == 200) {
                showError(getString(R.string.login_user_password));
            } else {
                showError(answer != null && answer.startsWith("Error=") ? answer.substring(6).trim()
                        : getString(R.string.login_server_connection_problem));
            }
        }
    }

    /** Takes the user from ClientLogin's "Name=Value" lines, as RegistrationActivity does. */
    private void signedIn(String answer) {
        Map<String, String> map = new HashMap<String, String>();
        // Each line is split at its first '=', so "Auth=ab=c" gives key Auth and value "ab=c".
        // Lines with no '=' or starting with '=' are skipped.
        for (String line : answer.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) map.put(line.substring(0, eq), line.substring(eq + 1));
        }
        String uid = map.containsKey("UID") ? map.get("UID") : "";
        // Runs while the fields still hold the previous account, and only when that account
        // differs from the one now signed in.
        if (InoReaderApp.dataManager.isLogged() && !InoReaderApp.dataManager.userId.equals(uid))
            InoReaderApp.dataManager.addLoggedUser();
        // Missing keys give empty strings, except Auth, which the success check requires in the
        // answer.
        InoReaderApp.dataManager.userKey = map.get("Auth");
        InoReaderApp.dataManager.userId = uid;
        InoReaderApp.dataManager.userName = map.containsKey("Username") ? map.get("Username") : "";
        InoReaderApp.dataManager.userEmail = map.containsKey("Email") ? map.get("Email") : "";
        InoReaderApp.dataManager.userPictureUrl = map.containsKey("Picture") ? map.get("Picture") : "";
        InoReaderApp.dataManager.SaveUserData();
        InoReaderApp.dataManager.removeLogedUser();
        // The feed chosen before signing in, subscribed with the new key
        if (!InoReaderApp.dataManager.anonimSubscriptonUrl.equals("")) {
            List<NameValuePair> msgParams = new ArrayList<NameValuePair>();
            msgParams.add(new NameValuePair("ac", "subscribe"));
            msgParams.add(new NameValuePair("s", InoReaderApp.dataManager.anonimSubscriptonUrl));
            MessageToServer.SendEditSubscriptionToServer(msgParams, "");
            // Cleared after sending so the same feed is not subscribed again.
            InoReaderApp.dataManager.anonimSubscriptonUrl = "";
        }
        // Set and then cleared at once by openMain; the flag matters only for the path through
        // onResume.
        InoReaderApp.dataManager.loginSuccess = true;
        openMain();
    }

    private void openMain() {
        // Cleared first, so a later onResume does not open the main screen a second time.
        InoReaderApp.dataManager.loginSuccess = false;
        InoReaderApp.dataManager.mHomeItems.clear();   // Home and the tree are loaded for the account now signed in
        InoReaderApp.dataManager.mDownloadedItems.clear();
        // Dive-in subscriptions start before this screen finishes; they use the key just saved.
        if (diveInSubscribe) subscribePicked();
        Intent intent = new Intent(this, MainActivity.class);
        // The new task replaces this one, so Back from the main screen does not return to sign-in.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Subscribes the feeds picked in dive-in (still selected in dataManager.selecetedCategories),
     * each into a folder named by its category; the drawer reloads once the last one is in.
     */
    private void subscribePicked() {
        diveInSubscribe = false;
        // A counter in an array so the callbacks can decrement it. The callback that brings it to
        // 0 sends the reload broadcast.
        final int[] left = {0};
        for (Map.Entry<String, Vector<CategoriesChild>> category : InoReaderApp.dataManager.selecetedCategories.entrySet()) {
            for (CategoriesChild feed : category.getValue()) {
                // Unselected feeds are skipped and not counted. If none is selected, the counter
                // stays 0 and no broadcast is sent.
                if (!feed.selected) continue;
                left[0]++;
                // The folder is named by the category key; the key "Tech" gives
                // "user/-/label/Tech".
                InoReaderApp.dataManager.addSubscription(feed.xmlUrl, "user/-/label/" + category.getKey(), new DataManager.OnAddSubscriptionListener() {
                    public void onAddSubscription(int httpStatus, String body) {
                        if (--left[0] == 0)
                            LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent(Constants.RELOAD_ITEMS));
                    }
                });
            }
        }
        // The selection is cleared after every request has started.
        InoReaderApp.dataManager.selecetedCategories.clear();
    }

    private void showError(String message) {
        // The dialog uses the current theme's dialog style.
        new AlertDialog.Builder(this, Colors.dialog_theme[Colors.currentTheme])
                .setTitle(R.string.error_message)
                .setMessage(message)
                .setNegativeButton(R.string.button_Cancel, null)
                .show();
    }
}
