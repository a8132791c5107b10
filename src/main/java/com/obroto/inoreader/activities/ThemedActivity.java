package com.obroto.inoreader.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoContextWrapper;

/**
 * A screen in the language chosen in the settings, its status bar and action bar in the theme's
 * colours, as the first commit's screens set them up.
 */
public abstract class ThemedActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        // An empty language setting keeps the system's context.
        super.attachBaseContext(InoReaderApp.settings.GetLanguage().length() > 0 ?
                InoContextWrapper.wrap(base, InoReaderApp.settings.GetLanguage()) : base);
    }

    /** super.onCreate in the chosen locale, then the layout under the theme's status bar. */
    protected void onCreate(Bundle savedInstanceState, int layout) {
        // A copy of the configuration, applied before super.onCreate and setContentView so that
        // the layout's strings come out in the chosen locale.
        Configuration config = new Configuration(getResources().getConfiguration());
        config.locale = InoReaderApp.settings.getLocale();
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        super.onCreate(savedInstanceState);
        setContentView(layout);
        getWindow().setStatusBarColor(Colors.STATUSBAR_COLOR[Colors.currentTheme]);
        // This value is passed as system UI visibility flags, not as a colour.
        getWindow().getDecorView().setSystemUiVisibility(Colors.STATUSBAR_TEXT_COLOR[Colors.currentTheme]);
    }

    /**
     * For a screen whose content lives in dataManager, not in saved state: onCreate without the
     * saved state, on the theme's background. A recreated screen restarts the app instead, and
     * false tells the caller to stop there.
     */
    protected boolean onCreateFresh(Bundle savedInstanceState, int layout) {
        // null keeps anything from being restored from saved state. The layout is set even when
        // the screen then restarts.
        onCreate(null, layout);
        if (savedInstanceState != null) {
            try {
                // A failed restart is ignored, and false is still returned so the caller stops.
                InoReaderApp.restartActivityStack(this);
            } catch (Exception ignored) {
            }
            return false;
        }
        getWindow().getDecorView().setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        return true;
    }

    /** The action bar in the theme's colours; with close, a close button leads back. */
    protected ActionBar themeActionBar(boolean close) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));
        // Zero elevation removes the shadow under the bar.
        actionBar.setElevation(0);
        actionBar.setDisplayHomeAsUpEnabled(close);
        if (close) {
            Drawable icon = getResources().getDrawable(R.drawable.ic_close_black_24dp);
            // mutate() keeps the tint from changing the shared drawable used elsewhere.
            icon.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            actionBar.setHomeAsUpIndicator(icon);
        }
        return actionBar;
    }

    /** Where the action bar's up / close button and the back key lead: out of the screen. */
    protected void goBack() {
        // Subclasses replace this, e.g. UsersActivity walks back through its stack first.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The back key goes through goBack, like the up button, and never reaches super.
        goBack();
    }
}
