package com.obroto.inoreader.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.userlanding.UserLandingActivity;

/**
 * The launcher: a signed-in user goes on to the main screen, anyone else to the landing screen. The
 * intent's extras (from a widget or a notification) go along to the main screen.
 */
public class BootstrapActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MainActivity.onResume closes itself while exit_application is set, so a fresh launch
        // clears it before anything opens.
        InoReaderApp.exit_application = false;
        // LoadUserData runs only when no user is signed in yet in this process.
        boolean logged = InoReaderApp.dataManager.isLogged() || InoReaderApp.dataManager.LoadUserData();
        Intent next = new Intent(this, logged ? MainActivity.class : UserLandingActivity.class);
        // Extras go only to the main screen; the landing screen never gets them.
        if (logged && getIntent().getExtras() != null) next.putExtras(getIntent().getExtras());
        startActivity(next);
        finish();
    }
}
