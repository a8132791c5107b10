/*
 * Hosts the feed-discovery flow in one fragment container, starting with the catalog fragment and
 * swapping fragments on each back press. onCreate applies the saved locale and theme colors to the
 * window, system bars and action bar, builds a borderless progress dialog, and commits
 * DiveInCatalogFragment into add_content_frame. onKeyUp steps back one level per press: a
 * discovery-mode PageFragment goes to ArtPop, ArtPop to DiveInSubscriptionsFragment, that to
 * DiveInCatalogFragment, and the catalog closes the activity. The action bar Up button reuses this
 * same path. Shared state is read from and written to InoReaderApp.dataManager, and onResume
 * closes the screen once the user is logged in.
 */
package com.obroto.inoreader.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.fragments.ArtPop;
import com.obroto.inoreader.fragments.DiveInCatalogFragment;
import com.obroto.inoreader.fragments.DiveInSubscriptionsFragment;
import com.obroto.inoreader.fragments.PageFragment;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoContextWrapper;

import java.util.Locale;

public class DiscoveryActivity extends AppCompatActivity {
    /**
     * Assigned only on the fresh-start path of onCreate; onKeyUp and onSaveInstanceState use it,
     * so they rely on onCreate having run past the restore check.
     */
    public FragmentManager fragmentManager;
    public TextView title_pop;
    /**
     * Set to this in onCreate and passed as the context argument of every trackEvent call in
     * onKeyUp.
     */
    public Context mContext = null;
    /**
     * Reset to false in onCreate and set to true when back leaves a discovery-mode PageFragment
     * for ArtPop; this class never reads it.
     */
    public boolean isFragmentDestroyed = false;

    public static void setColor(View v, Drawable background) {
        v.setBackground(background);
    }

    @Override
    protected void attachBaseContext(Context context) {
        Context wrappedContext;
        if (InoReaderApp.settings.GetLanguage().length() > 0) {
            wrappedContext = InoContextWrapper.wrap(context, InoReaderApp.settings.GetLanguage());
        } else {
            wrappedContext = context;
        }
        super.attachBaseContext(wrappedContext);
    }

    public Dialog progress;

    @SuppressLint("DefaultLocale")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        {
            // Copies the current configuration so only the locale changes, and applies it before
            // super.onCreate and setContentView so inflated layouts pick up strings in that
            // locale.
            Configuration overrideConfiguration = new Configuration(getResources().getConfiguration());
            Locale customLocale = InoReaderApp.settings.getLocale();
            overrideConfiguration.locale = customLocale;

            getResources().updateConfiguration(overrideConfiguration, getResources().getDisplayMetrics());
        }

        // Passing null keeps the framework from restoring fragments from saved state; a recreation
        // is handled just below by restarting the stack instead.
        super.onCreate(null);
        setContentView(R.layout.activity_discovery);

        // On a system recreation the whole activity stack is restarted and the rest of setup is
        // skipped, so fields such as fragmentManager and progress stay unset on this instance.
        if (savedInstanceState != null) {
            try {
                InoReaderApp.restartActivityStack(this);
            } catch (Exception e) {
            }
            return;
        }

        mContext = this;

        // The dialog is only built here with a full-screen theme and the remove_border layout;
        // this class never shows it.
        progress = new Dialog(this, android.R.style.Theme_Black);
        LayoutInflater inflater = LayoutInflater.from(this);
        View inflatedLayout = inflater.inflate(R.layout.remove_border, null);
        // The window feature is requested before setContentView on the dialog, which Android
        // requires.
        progress.requestWindowFeature(1);

        // Dark transparent background is used when the theme is 1 or item_id is exactly
        // "/article/"; for example theme 0 with any other item_id gets plain transparent.
        if (InoReaderApp.settings.GetTheme() != 1 && !InoReaderApp.dataManager.item_id.equals("/article/"))
            progress.getWindow().setBackgroundDrawableResource(R.color.transparent);
        else
            progress.getWindow().setBackgroundDrawableResource(R.color.dark_transparent);

        progress.setContentView(inflatedLayout);

        Window win = getWindow();

        // Below SDK 35 the status bar gets its own theme color, the light-status flag is cleared
        // and replaced by the theme's entry, and the navigation bar is forced black.
        if(Build.VERSION.SDK_INT < 35) {
            win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            win.setStatusBarColor(Colors.STATUSBAR_COLOR[Colors.currentTheme]);
            int flags = getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; // remove status bar light flag
            flags |= Colors.STATUSBAR_TEXT_COLOR[Colors.currentTheme];                                   // pick colors based on theme
            getWindow().getDecorView().setSystemUiVisibility(flags);
            win.setNavigationBarColor(android.graphics.Color.BLACK);
        }
        else {
            // From SDK 35 both system bars use the top bar color, and the content root is padded
            // by the system insets so the layout does not sit under the bars.
            getWindow().setStatusBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
            getWindow().setNavigationBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
            int flags = Colors.currentTheme == 0 ? 10000 : 1792; // pick system UI flags based on theme
            getWindow().getDecorView().setSystemUiVisibility(flags);

            final View rootView = findViewById(android.R.id.content);
            // For example insets of top 63 and bottom 48 give padding top 63 and bottom 48, or 0
            // and 0 while FULLSCREEN is set; the insets are returned unconsumed so children still
            // receive them.
            rootView.setOnApplyWindowInsetsListener((v, insets) -> {
                // Handle window insets here
                int top = insets.getSystemWindowInsetTop();
                int bottom = insets.getSystemWindowInsetBottom();
                int left = insets.getSystemWindowInsetLeft();
                int right = insets.getSystemWindowInsetRight();

                // Check if status bar is showing or hidden
                if ((getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
                    // Status bar is hidden, set top padding to 0
                    top = 0;
                }

                // In fullscreen mode the bottom padding is dropped as well
                if ((getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
                    bottom = 0;
                }

                // Apply the insets to the root view
                v.setPadding(left, top, right, bottom);

                return insets;
            });
        }

        // Runs on every API level so any area behind the bars or the inset padding matches the top
        // bar color.
        win.getDecorView().setBackgroundColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);

        // The result is used without a null check, so the activity theme must provide an action
        // bar.
        final ActionBar ab = getSupportActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));
        ab.setElevation(0);
        ab.setDisplayHomeAsUpEnabled(true);
        try {
            // mutate keeps the tint from changing other users of the same drawable; if loading or
            // tinting fails the default Up indicator stays.
            Drawable upArrow = getResources().getDrawable(R.drawable.ud_back_arrow_black);
            upArrow.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            ab.setHomeAsUpIndicator(upArrow);
        } catch (Exception e) {
        }

        Spannable text = new SpannableString(getResources().getString(R.string.feed_catalog));
        // The span covers the whole title so every character uses the top bar text color.
        text.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ab.setTitle(text);

        isFragmentDestroyed = false;
        fragmentManager = getSupportFragmentManager();
        Fragment newContent = new DiveInCatalogFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // commitAllowingStateLoss lets this first commit go through even if instance state were
        // already saved.
        transaction.replace(R.id.add_content_frame, newContent).commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_discovery, menu);

        // Each menu icon is tinted to the top bar text color; getIcon is dereferenced, so every
        // item in menu_discovery needs an icon.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
            Drawable drawable = mi.getIcon();
            drawable.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme],
                    PorterDuff.Mode.SRC_IN);
            mi.setIcon(drawable);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Get item selected and deal with it
        switch (item.getItemId()) {
            // Up is routed through onKeyUp with the back keycode and a null event; the four
            // handled branches never read the event, but an unmatched fragment passes that null on
            // to super.onKeyUp.
            case android.R.id.home:
                //called when the up affordance/carat in actionbar is pressed
                onKeyUp(KeyEvent.KEYCODE_BACK, null);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Home starts the launcher in a new task and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // The next screen is chosen by the type of the fragment now in add_content_frame; a
            // PageFragment not in discoveryMode falls through to the later checks.
            Fragment current_Fragment = getSupportFragmentManager().findFragmentById(R.id.add_content_frame);
            if (current_Fragment instanceof PageFragment && ((PageFragment) current_Fragment).discoveryMode) {

                getSupportActionBar().show();
                trackEvent(mContext, InoReaderApp.dataManager.category_event_phone, InoReaderApp.dataManager.button_press, "Back button  (PopContent Fragment)", 1L);

                // ArtPop is rebuilt from the item id, title and url held in dataManager, so it
                // reopens the same item.
                Fragment newContent = new ArtPop();

                Bundle bundle = new Bundle();
                bundle.putString("item_id", InoReaderApp.dataManager.item_id);
                bundle.putString("item_title", InoReaderApp.dataManager.item_title);
                bundle.putString("item_url", InoReaderApp.dataManager.item_url);

                isFragmentDestroyed = true;
                newContent.setArguments(bundle);

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
                transaction.replace(R.id.add_content_frame, newContent).commit();

                return true;
            } else if (current_Fragment instanceof ArtPop) {

                trackEvent(mContext, InoReaderApp.dataManager.category_event_phone, InoReaderApp.dataManager.button_press, "Back button (PopArt Fragment)", 1L);
                // catalogDone is cleared before the subscriptions list is shown again.
                InoReaderApp.dataManager.catalogDone = false;

                Fragment newContent = new DiveInSubscriptionsFragment();

                Bundle bundle = new Bundle();
                // The category name from dataManager is passed under an empty-string key.
                bundle.putString("", InoReaderApp.dataManager.category_name);
                newContent.setArguments(bundle);

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
                transaction.replace(R.id.add_content_frame, newContent).commit();
                return true;
            } else if (current_Fragment instanceof DiveInSubscriptionsFragment) {

                trackEvent(mContext, InoReaderApp.dataManager.category_event_phone, InoReaderApp.dataManager.button_press, "Back button  (DiveInSubscriptionsFragment Fragment)", 1L);
                // Clears the static saved state on DiveInSubscriptionsFragment so a later
                // subscriptions screen starts without it.
                DiveInSubscriptionsFragment.state = null;
                Fragment newContent = new DiveInCatalogFragment();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
                transaction.replace(R.id.add_content_frame, newContent).commitAllowingStateLoss();
                return true;
            } else if (current_Fragment instanceof DiveInCatalogFragment) {

                trackEvent(mContext, InoReaderApp.dataManager.category_event_phone, InoReaderApp.dataManager.button_press, "Back button (AddFeeds Activity)", 1L);
                // Closes the activity; the slide-out animation is applied only when no user is
                // logged in, otherwise the default transition runs.
                finish();
                if(!InoReaderApp.dataManager.isLogged())
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
            }
        }

        // Reached for keys other than back, or for back when the current fragment matches none of
        // the four types.
        return super.onKeyUp(keyCode, event);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public void onResume() {
        super.onResume();

        // Cleared on every resume, before the logged-in check.
        InoReaderApp.isSubscribed = false;

        // Once a user is logged in this screen closes at once with no transition animation.
        if (InoReaderApp.dataManager.isLogged()){
            finish();
            overridePendingTransition(0,0);
        }

        InoReaderApp.settings.GetEnableGoogleAnalytics();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        fragmentManager.beginTransaction().commitAllowingStateLoss();
    }


    public void trackEvent(Context context, String catg, String action, String label, Long value) {
    }

}
