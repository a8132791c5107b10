/*
 * Screen for editing the server API base address. onCreate styles the window, action bar and
 * fields from the Colors tables for the current theme and fills the edit box with
 * InoReaderApp.server_address. Leaving through the up button, the back key or the home key copies
 * the text into server_address and persists it with writeServerApi. This happens only when URLUtil
 * accepts the text as a valid URL; otherwise the old address stays. A restored instance restarts
 * the activity stack instead of building the screen.
 */
package com.obroto.inoreader.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoContextWrapper;

public class AdvancedSettingsActivity extends AppCompatActivity{
    EditText editURL;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(InoReaderApp.settings.GetLanguage().length() > 0 ?
                InoContextWrapper.wrap(base, InoReaderApp.settings.GetLanguage()) : base);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale is applied before super.onCreate so the inflated layout uses the saved
        // language.
        Configuration config = new Configuration(getResources().getConfiguration());
        config.locale = InoReaderApp.settings.getLocale();
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_advanced_settings);
        // A restored instance restarts the whole activity stack through the app and returns before
        // any setup below; exceptions from the restart are ignored.
        if(savedInstanceState != null)
        {
            try {
                InoReaderApp.restartActivityStack(this);
            } catch (Exception e) {
            }

            return;
        }

        Window window = getWindow();
        // Below the VANILLA_ICE_CREAM API level the status bar is colored directly. The
        // light-status-bar bit is cleared first, so only the theme's STATUSBAR_TEXT_COLOR flag
        // decides the icon color.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Colors.STATUSBAR_COLOR[Colors.currentTheme]);

            int flags = getWindow().getDecorView().getSystemUiVisibility(); // get current flag

            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

            getWindow().getDecorView().setSystemUiVisibility(flags | Colors.STATUSBAR_TEXT_COLOR[Colors.currentTheme]);

            window.setNavigationBarColor(Color.BLACK);
        } else {
            // On newer levels the content is laid out edge to edge behind the system bars, and
            // light bar icons are used only for theme 0.
            getWindow().setStatusBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
            getWindow().setNavigationBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);

            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if(Colors.currentTheme == 0) {
                int flags_ = flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                getWindow().getDecorView().setSystemUiVisibility(flags_);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(flags);
            }

            // Pads the content by the system window insets so it is not drawn under the bars;
            // while FLAG_FULLSCREEN is set, the top and bottom padding become 0.
            findViewById(android.R.id.content).setOnApplyWindowInsetsListener((v, insets) -> {
                int flags2 = getWindow().getDecorView().getSystemUiVisibility();

                v.setPadding(
                        insets.getSystemWindowInsetLeft(),
                        (flags2 & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 ? 0 : insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        (flags2 & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0
                                ? insets.getSystemWindowInsetBottom() : 0
                );
                return insets;
            });
        }

        // The decor background matches the top bar color, so the area behind the bars shows that
        // color.
        window.getDecorView().setBackgroundColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
        final ActionBar actionBar = this.getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));
        actionBar.setElevation(0);
        actionBar.setDisplayHomeAsUpEnabled(true);

        try {
            // The close icon is tinted with the top bar text color, and mutate() keeps the tint
            // from reaching other users of the drawable; on any failure the default up indicator
            // stays.
            Drawable upArrow = getResources().getDrawable(R.drawable.ic_close_black_24dp);
            upArrow.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            actionBar.setHomeAsUpIndicator(upArrow);
        } catch(Exception e) {}

        Spannable Font;
        // The title is colored over its full length with the theme's top bar text color.
        Font = new SpannableString("Advanced Settings");
        Font.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]), 0, Font.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(Font);

        findViewById(R.id.advanced_settings_content).setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        TextView textView = findViewById(R.id.text_api_base_url);
        textView.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        textView = findViewById(R.id.text_do_not_change);
        textView.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        editURL = findViewById(R.id.edit_server_api_address);
        editURL.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        editURL.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        editURL.setText(InoReaderApp.server_address);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The screen view is tracked only when analytics is enabled in settings.
        if(InoReaderApp.settings.GetEnableGoogleAnalytics()) {
            ((InoReaderApp) this.getApplication()).trackView(this, "Advanced Settings Screen");
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Invalid text is dropped without a message, and the screen closes anyway.
                if(URLUtil.isValidUrl(editURL.getText().toString())) {
                    InoReaderApp.server_address = editURL.getText().toString();
                    InoReaderApp.writeServerApi();
                }

                this.finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The home key saves in the same way, then opens the launcher home screen in a new task
        // instead of finishing this activity.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            if(URLUtil.isValidUrl(editURL.getText().toString())) {
                InoReaderApp.server_address = editURL.getText().toString();
                InoReaderApp.writeServerApi();
            }
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key-up: the address is saved if valid, then the screen finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(URLUtil.isValidUrl(editURL.getText().toString())) {
                InoReaderApp.server_address = editURL.getText().toString();
                InoReaderApp.writeServerApi();
            }

            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
