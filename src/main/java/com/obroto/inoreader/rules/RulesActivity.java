package com.obroto.inoreader.rules;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.ThemedActivity;
import com.obroto.inoreader.inotypes.Colors;

/**
 * The automation rules screen. It holds one fragment at a time in R.id.fragment_frame: the rules
 * list (RulesFragment), a rule's details (RuleInfoFragment) or a rule's log (RuleLogFragment).
 * The list opens the other two by replacing itself; back and the close button bring the list
 * back, reloaded from the server and scrolled to the row kept in firstVisbleItem, and close the
 * screen when the list is already shown.
 */
public class RulesActivity extends ThemedActivity implements AppActionListener {

    public Toolbar mToolbar;

    /** The list's first visible row and its top, kept by RulesFragment while another fragment is shown. */
    public int firstVisbleItem = 0;
    public int listRulesScrollOffset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The app's chosen locale goes into the resources before the theme and layout are set, so
        // every string inflated below comes out in that language.
        Configuration config = new Configuration(getResources().getConfiguration());
        config.locale = InoReaderApp.settings.getLocale();
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        // setTheme must come before super.onCreate and setContentView; the toolbar below is the
        // action bar, so the theme has none of its own.
        if (InoReaderApp.isTablet) {
            setTheme(R.style.full_screen_dialog_activity);
        } else {
            setTheme(R.style.AppThemeNoActionBar);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rules);

        Window window = getWindow();
        // Below API 35 the bars get the theme's own colors. From API 35 the content is drawn
        // behind the bars instead, and the inset listener below pads it.
        if (Build.VERSION.SDK_INT < 35) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Colors.STATUSBAR_COLOR[Colors.currentTheme]);
            // The light-status-bar bit is cleared before the theme's bit is added. Otherwise a
            // light theme's dark icons would stay under a dark theme.
            int flags = window.getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            window.getDecorView().setSystemUiVisibility(flags | Colors.STATUSBAR_TEXT_COLOR[Colors.currentTheme]);
            window.setNavigationBarColor(Color.BLACK);
        } else {
            window.setStatusBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
            window.setNavigationBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
            window.getDecorView().setSystemUiVisibility(Colors.currentTheme == 0 ? 10000 : 1792);
            // Edge to edge from API 35: the system bar insets become the content's padding.
            findViewById(android.R.id.content).setOnApplyWindowInsetsListener((v, insets) -> {
                // While the status bar is hidden, only the side insets are kept as padding. The
                // top and bottom padding drop to 0.
                boolean fullScreen = (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
                v.setPadding(insets.getSystemWindowInsetLeft(), fullScreen ? 0 : insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), fullScreen ? 0 : insets.getSystemWindowInsetBottom());
                return insets;
            });
        }
        // The window background is the top bar color, so any strip left uncovered around the
        // content matches the toolbar.
        window.getDecorView().setBackgroundColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Returning false leaves the touch to the toolbar (the close button); a tap scrolls the
        // shown list to the top.
        mToolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) onActionBarTap();
                return false;
            }
        });
        setSupportActionBar(mToolbar);

        ActionBar ab = getSupportActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));
        ab.setElevation(0);
        ab.setDisplayHomeAsUpEnabled(true);
        // If the close icon cannot be loaded or tinted, the toolbar keeps the default up arrow.
        try {
            Drawable drawable = getResources().getDrawable(R.drawable.ic_close_black_24dp);
            // The drawable is mutated before tinting, so the color filter does not reach other
            // users of the same drawable resource.
            drawable.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            ab.setHomeAsUpIndicator(drawable);
        } catch (Exception ignored) {}

        // The list rows and a rule's details show the filter, field and action labels.
        InoReaderApp.dataManager.initDictionaries(this);

        // The rules live in dataManager, not in saved state: a recreated screen starts again at
        // the list, which loads them.
        showRules(false);
    }

    /** Shows the rules list, loading the rules from the server once its views exist. */
    void showRules(boolean back) {
        RulesFragment rulesFragment = new RulesFragment();
        rulesFragment.loadRules = true;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The slide animation is used only when coming back from a rule's details or log. The
        // first list shown on create appears without it.
        if (back) ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        // The transaction is allowed to commit after the state has been saved, because back can
        // arrive then. Any fragment restored by super.onCreate is replaced here anyway.
        ft.replace(R.id.fragment_frame, rulesFragment).commitAllowingStateLoss();
    }

    /** Back from a rule's details or log goes to the list; back from the list closes the screen. */
    @Override
    protected void goBack() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        // An empty frame counts as the list: back then closes the screen.
        if (f != null && !(f instanceof RulesFragment)) {
            showRules(true);
        } else {
            finish();
            // The transition is set after finish() so the screen leaves with the browser-style
            // close animation.
            overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
        }
    }

    @Override
    public void onActionBarTap() {
        // The toolbar tap is forwarded only to a shown fragment that implements AppActionListener;
        // other fragments ignore it.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        if (f instanceof AppActionListener) {
            ((AppActionListener) f).onActionBarTap();
        }
    }

    @Override
    public void onThemeChanged() {

    }
}
