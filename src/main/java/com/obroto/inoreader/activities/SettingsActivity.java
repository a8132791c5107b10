package com.obroto.inoreader.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.adapters.TabsSettingsAdapter;
import com.obroto.inoreader.datamanager.AppSettings;
import com.obroto.inoreader.fragments.TabProfile;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.inotypes.UserInfo;
import com.obroto.inoreader.jellytogglebutton.JellyToggleButton;
import com.obroto.inoreader.utils.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * The settings screen: the six tabs of TabsSettingsAdapter (profile, interface, notifications,
 * misc, pro, about) under a row of tab titles. Extras: "TAB_INDEX" the tab to open (0..5),
 * "BACK_HIDDEN" hides the close arrow of the action bar (the system back still leaves).
 * The tabs' dialogs store their own choices; the plain switches of TabInterface and TabMisc are
 * stored by SaveSettings, whenever the screen is left or paused.
 */
public class SettingsActivity extends ThemedActivity {
    /**
     * Positions in the pager, in the order of TAB_IDS.
     */
    static final int TAB_PROFILE = 0, TAB_INTERFACE = 1, TAB_MISC = 3, TAB_COUNT = 6;
    /**
     * Tab i opens page i, so this order must follow TabsSettingsAdapter's pages.
     */
    static final int[] TAB_IDS = {R.id.tab_settings_profile, R.id.tab_settings_interface, R.id.tab_settings_notifications,
            R.id.tab_settings_misc, R.id.tab_settings_pro, R.id.tab_settings_about};

    ViewPager pager;
    TabsSettingsAdapter adapter;
    HorizontalScrollView hsvTabs;
    TextView[] tabs = new TextView[TAB_COUNT];
    /**
     * Read when the screen is created; SaveSettings compares against them to spot a change made by
     * the dialogs, then updates them.
     */
    int textSize = InoReaderApp.settings.GetTextSize();   // the size and font the open articles were drawn in
    String fontFace = InoReaderApp.settings.GetFontFace();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, R.layout.activity_settings);
        // Set again only by a tab that closes this screen on purpose (rules, saved profile, ...).
        InoReaderApp.dataManager.dismissActivity = false;

        // BACK_HIDDEN true hides the arrow, so themeActionBar gets false.
        ActionBar actionBar = themeActionBar(!getIntent().getBooleanExtra("BACK_HIDDEN", false));
        Spannable title = new SpannableString(getString(R.string.settings_title));
        title.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(title);

        hsvTabs = findViewById(R.id.hsv_settings_tabs);
        hsvTabs.setBackgroundColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
        for (int i = 0; i < TAB_COUNT; i++) {
            final int position = i;
            tabs[i] = findViewById(TAB_IDS[i]);
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // pager is assigned further down; a click can only come after onCreate, when
                    // it is set.
                    pager.setCurrentItem(position);
                }
            });
        }

        pager = findViewById(R.id.settings_pager);
        pager.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        adapter = new TabsSettingsAdapter(getSupportFragmentManager(), TAB_COUNT);
        // All tabs stay alive, so SaveSettings finds the switches of a tab left long ago.
        pager.setOffscreenPageLimit(TAB_COUNT - 1);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // A recreated screen (a new language) keeps the page the pager saved.
        if (savedInstanceState == null)
            pager.setCurrentItem(Math.max(0, Math.min(TAB_COUNT - 1, getIntent().getIntExtra("TAB_INDEX", 0))), false);
        // The tab row is colored for the page shown, whether it was set here or restored.
        selectTab(pager.getCurrentItem());
    }

    void selectTab(final int position) {
        for (int i = 0; i < TAB_COUNT; i++) {
            tabs[i].setTextColor(i == position ? Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme] :
                    Colors.withAlpha(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], 0.6f));
            tabs[i].setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
        }
        hsvTabs.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the widths are known after layout; it centers the tab, for example
                // left 400, width 200 and row width 600 scroll to 200.
                hsvTabs.smoothScrollTo(tabs[position].getLeft() - (hsvTabs.getWidth() - tabs[position].getWidth()) / 2, 0);
            }
        });
    }

    /** The view of a tab, null while it isn't made. */
    View tabView(int position) {
        // Null before onCreate sets the adapter, or for a tab the pager hasn't made.
        Fragment fragment = adapter == null ? null : adapter.getRegisteredFragment(position);
        return fragment == null ? null : fragment.getView();
    }

    static boolean isOn(View root, int id) {
        // Each id must be a JellyToggleButton in that tab's layout.
        return ((JellyToggleButton) root.findViewById(id)).isChecked();
    }

    /**
     * Stores the switches of TabInterface and TabMisc that have no setter of their own. A change
     * (or a new text size or font from TabInterface's dialogs) marks the settings changed for the open
     * article pages, and a change of the navigation tree switches redraws the drawer. (The offline
     * sync dialog of TabMisc stores its own values.)
     */
    public void SaveSettings() {
        AppSettings s = InoReaderApp.settings;
        boolean changed = false, treeChanged = false, b;

        // A tab not made is skipped, and its settings stay as stored.
        View v = tabView(TAB_INTERFACE);
        if (v != null) {
            if ((b = isOn(v, R.id.cbLargeFonts)) != s.GetLargeFonts()) { s.SetLargeFonts(b); changed = true; }
            if ((b = isOn(v, R.id.cbShareDialog)) != s.GetSharingDialog()) { s.SetSharingDialog(b); changed = true; }
            // Stored as an int: on gives 1, off gives 0, and any non-zero value reads as on.
            if ((b = isOn(v, R.id.cbMarkAllBehave)) != (s.GetMarkAllBehaviour() != 0)) { s.SetMarkAllBehaviour(b ? 1 : 0); changed = true; }
            if ((b = isOn(v, R.id.cbFloatingMarkAll)) != s.GetFloatingMarkAll()) { s.SetFloatingMarkAll(b); changed = true; }
            if ((b = isOn(v, R.id.cbOptimizedArticleView)) != s.GetOptimizedArticleView()) { s.SetOptimizedArticleView(b); changed = true; }
            if ((b = isOn(v, R.id.cbPullUp)) != s.isUp_pull()) { s.setUp_pull(b); changed = true; }
            if ((b = isOn(v, R.id.cbPullDown)) != s.isDown_pull()) { s.setDown_pull(b); changed = true; }
            if ((b = isOn(v, R.id.cbInvertPullUpDown)) != s.isInvertUpDown_pull()) { s.setInvertUpDown_pull(b); changed = true; }
            if ((b = isOn(v, R.id.cbSwipeLeft)) != s.isLeft_swipe()) { s.setLeft_swipe(b); changed = true; }
            if ((b = isOn(v, R.id.cbPSwipeRight)) != s.isRight_swipe()) { s.setRight_swipe(b); changed = true; }
            // These four change how the tree is drawn, so they mark treeChanged, not changed.
            if ((b = isOn(v, R.id.switch_show_updated)) != s.GetShowUpdated()) { s.SetShowUpdated(b); treeChanged = true; }
            if ((b = isOn(v, R.id.switch_sort_alphabetically)) != s.GetSortAlphabetically()) { s.SetSortAlphabetically(b); treeChanged = true; }
            if ((b = isOn(v, R.id.switch_hide_unread_counts)) != s.GetHideUnreadCounts()) { s.SetHideUnreadCounts(b); treeChanged = true; }
            // The hide feed icons switch is stored as UseDefaultIcons as it stands.
            if ((b = isOn(v, R.id.switch_hide_feed_icons)) != s.GetUseDefaultIcons()) { s.SetUseDefaultIcons(b); treeChanged = true; }
        }

        // Set by the dialogs, not by a switch; the fields are updated so a later call doesn't
        // report the same change again.
        if (s.GetTextSize() != textSize || !s.GetFontFace().equals(fontFace)) { textSize = s.GetTextSize(); fontFace = s.GetFontFace(); changed = true; }

        v = tabView(TAB_MISC);
        if (v != null) {
            if ((b = isOn(v, R.id.cbScrollTracking)) != s.GetMarkOnScroll()) { s.SetMarkOnScroll(b); changed = true; }
            if ((b = isOn(v, R.id.cbOpenWebDirectly)) != s.GetOpenWebDirectly()) { s.SetOpenWebDirectly(b); changed = true; }
            if ((b = isOn(v, R.id.cbKeyboardShortcuts)) != s.GetKeyboardShortcuts()) { s.SetKeyboardShortcuts(b); changed = true; }
            if ((b = isOn(v, R.id.cbConfirmAllRead)) != s.GetConfirmMarkAllRead()) { s.SetConfirmMarkAllRead(b); changed = true; }
            if ((b = isOn(v, R.id.cbUseVolumeKey)) != s.GetVolumeKeyNavigation()) { s.SetVolumeKeyNavigation(b); changed = true; }
            // The switch's state is stored as DisableLoadingImages as it stands.
            if ((b = isOn(v, R.id.cbLoadImages)) != s.isDisableLoadingImages()) { s.SetDisableLoadingImages(b); changed = true; }
            if ((b = isOn(v, R.id.cbExpandImages)) != s.isExpandImages()) { s.SetExpandImages(b); changed = true; }
            if ((b = isOn(v, R.id.cbShowBadge)) != s.GetShowBadgeCount()) { s.SetShowBadgeCount(b); changed = true; }
            if ((b = isOn(v, R.id.cbStarCount)) != s.isStarCountHidden()) { s.SetStarCountHidden(b); changed = true; }
        }

        if (changed || treeChanged) {
            Log.i("INOREADER", "SaveSettings: settings changed");
            // Only set here, never cleared; the article pages read it.
            InoReaderApp.dataManager.mSettingsChanged = true;
        }
        // Only the tree switches make the drawer redraw.
        if (treeChanged)
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Constants.REFRESH_ITEMS));
    }

    /** The text of a file in the app's files directory, "" when there is none. */
    public String readFromFile(String fileName) {
        StringBuilder text = new StringBuilder();
        // Lines are joined without separators, for example "a\nb" gives "ab", and the result is
        // trimmed.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput(fileName)))) {
            String line;
            while ((line = reader.readLine()) != null)
                text.append(line);
        } catch (FileNotFoundException e) {
            // nothing written yet
        } catch (IOException e) {
            // Other read errors are logged, and the text read so far is returned.
            Log.e("INOREADER", "readFromFile " + fileName + ": " + e);
        }
        return text.toString().trim();
    }

    /** Replaces a file in the app's files directory with data. */
    public void writeToFile(String data, String fileName) {
        // MODE_PRIVATE replaces whatever the file held.
        try (OutputStreamWriter writer = new OutputStreamWriter(openFileOutput(fileName, Context.MODE_PRIVATE))) {
            writer.write(data);
        } catch (IOException e) {
            Log.e("INOREADER", "writeToFile " + fileName + ": " + e);
        }
    }

    static String text(View root, int id) {
        return ((EditText) root.findViewById(id)).getText().toString();
    }

    /** Whether the profile form holds edits that weren't saved (a new password counts). */
    boolean profileChanged() {
        View v = tabView(TAB_PROFILE);
        UserInfo info = InoReaderApp.dataManager.userInfo;
        // With no profile view or no user info there is nothing to compare, so the screen closes
        // without asking.
        if (v == null || info == null) return false;
        return !text(v, R.id.etUserName).equals(info.userName) || !text(v, R.id.etName).equals(info.name)
                || !text(v, R.id.etEMail).equals(info.userEmail) || !text(v, R.id.etProfileDecription).equals(info.summary)
                || text(v, R.id.etNewPassword).length() > 0;
    }

    /**
     * Leaves the screen. Unsaved profile edits are offered for saving first: saving them closes
     * the screen once the server took them (TabProfile.saveProfile(true)).
     */
    void closeSettings() {
        if (profileChanged()) {
            new AlertDialog.Builder(this, Colors.dialog_theme[Colors.currentTheme])
                    .setTitle(getString(R.string.settings_profile_unsaved_title))
                    .setMessage(getString(R.string.settings_profile_unsaved_message))
                    .setPositiveButton(getString(R.string.button_save), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The profile tab is shown first; its fragment exists, as
                            // profileChanged found its view.
                            pager.setCurrentItem(TAB_PROFILE);
                            ((TabProfile) adapter.getRegisteredFragment(TAB_PROFILE)).saveProfile(true);
                        }
                    })
                    .setNegativeButton(getString(R.string.settings_profile_discard), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Discarding drops only the profile edits; finishSettings still stores
                            // the switches.
                            finishSettings();
                        }
                    })
                    .setNeutralButton(getString(R.string.button_Cancel), null)
                    .show();
            return;
        }
        finishSettings();
    }

    void finishSettings() {
        // The switches are stored before finish; the onPause call that follows then finds nothing
        // changed.
        SaveSettings();
        finish();
        overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
    }

    @Override
    protected void goBack() {
        closeSettings();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_advanced_settings) {
            startActivity(new Intent(this, AdvancedSettingsActivity.class));
            overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Leaving in any way (another screen, a recreation for a new language, a tab closing
        // this one) keeps what the switches show.
        SaveSettings();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (InoReaderApp.settings.GetEnableGoogleAnalytics()) {
            ((InoReaderApp) getApplication()).trackView(this, "Settings Screen");
        }
    }
}
