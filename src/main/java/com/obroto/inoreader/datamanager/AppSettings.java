/*
 * Reads and writes the user's settings in a private SharedPreferences file named "settings".
 * Getters pass a default that applies until the key is first written, so a new install works
 * without setup. Setters use apply(), which updates the in-memory values at once and saves to disk
 * in the background. The mark-all behaviour is also kept in a field, loaded by the constructor and
 * updated by SetMarkAllBehaviour. Setting the sync interval or notifications can restart the sync
 * job.
 */
package com.obroto.inoreader.datamanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.utils.MiscUtils;

import java.util.Locale;

/**
 * The user's settings, kept in SharedPreferences.
 */
public class AppSettings {
    /**
     * Every key below lives in this one file, so renaming a key string makes its saved value
     * unreadable.
     */
    private final SharedPreferences prefs;
    /** After marking all as read: 1 goes on to the next unread stream, 0 stays. */
    public int mark_all_beahaviour;

    /** The article fonts: CSS family names, and the names shown for them. */
    public String[] font_names = {"sans-serif", "serif", "monospace"};
    /**
     * Parallel to font_names: index i of each array names the same font, which GetFontName relies
     * on.
     */
    public String[] font_display_names = {"Sans serif", "Serif", "Monospace"};

    public AppSettings(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Read only here; later reads go through the field, so a write to "mark_all_behaviour"
        // that bypasses SetMarkAllBehaviour is not seen by this instance.
        mark_all_beahaviour = prefs.getInt("mark_all_behaviour", 0);
    }

    public boolean GetEnableGoogleAnalytics() {
        return prefs.getBoolean("enable_analytics", true);
    }

    public int GetArticlesFilter() {
        // Filter, group and sort order are stored as choice indexes and read as 0 while unset.
        return prefs.getInt("articles_filter", 0);
    }

    public int GetArticlesGroup() {
        return prefs.getInt("articles_group", 0);
    }

    public int GetArticlesSortOrder() {
        return prefs.getInt("articles_sort_order", 0);
    }

    public int GetNumberOfArticlesToPreload() {
        // 20 articles are preloaded until the user picks another number.
        return prefs.getInt("articles_preload", 20);
    }

    public int GetPopularityIndicator() {
        return prefs.getInt("popularity_indicator", 0);
    }

    public int GetTextSize() {
        // A step index, 2 while unset.
        return prefs.getInt("text_size", 2);
    }

    public int GetUsedBrowser() {
        return prefs.getInt("used_browser", 0);
    }

    public boolean GetConfirmMarkAllRead() {
        return prefs.getBoolean("confirm_mark_all", true);
    }

    public boolean GetFloatingMarkAll() {
        return prefs.getBoolean("floating_mark_all", false);
    }

    public boolean GetKeyboardShortcuts() {
        return prefs.getBoolean("keyboard_shortcuts", true);
    }

    public boolean GetLargeFonts() {
        return prefs.getBoolean("large_fonts", false);
    }

    public boolean GetMarkOnScroll() {
        return prefs.getBoolean("mark_on_scroll", false);
    }

    public boolean GetOpenWebDirectly() {
        return prefs.getBoolean("open_web_directly", false);
    }

    public boolean GetSharingDialog() {
        return prefs.getBoolean("sharing_dialog", true);
    }

    public boolean GetShowMarkAboveButton() {
        return prefs.getBoolean("show_mark_above", true);
    }

    public boolean GetShowPullTip() {
        // The tip keeps showing until SetShowPullTip(false) is stored.
        return prefs.getBoolean("show_pull_tip", true);
    }

    public boolean GetSortAlphabetically() {
        return prefs.getBoolean("sort_alphabetically", false);
    }

    public boolean GetVolumeKeyNavigation() {
        return prefs.getBoolean("volume_key_navigation", false);
    }

    public boolean isDisableLoadingImages() {
        // true means images are not loaded; the default of false loads them.
        return prefs.getBoolean("disable_images", false);
    }

    public void SetArticlesFilter(int value) {
        // apply() updates the in-memory preferences at once, so the matching getter sees the new
        // value straight away even before the file is written.
        prefs.edit().putInt("articles_filter", value).apply();
    }

    public void SetArticlesGroup(int value) {
        prefs.edit().putInt("articles_group", value).apply();
    }

    public void SetArticlesSortOrder(int value) {
        prefs.edit().putInt("articles_sort_order", value).apply();
    }

    public void SetShowPullTip(boolean value) {
        prefs.edit().putBoolean("show_pull_tip", value).apply();
    }

    public String GetFontFace() {
        // Stores the CSS family name, not the display name, and falls back to the first entry,
        // "sans-serif".
        return prefs.getString("font_face", font_names[0]);
    }

    public void SetFontFace(String face) {
        prefs.edit().putString("font_face", face).apply();
    }

    public String GetFontName() {
        // Finds the stored face in font_names and returns the display name at the same index;
        // GetFontFace is read again on each pass. An unknown face, for example "cursive", gets the
        // first display name.
        for (int i = 0; i < font_names.length; i++) if (font_names[i].equals(GetFontFace())) return font_display_names[i];
        return font_display_names[0];
    }

    public boolean isExpandImages() {
        return prefs.getBoolean("expand_images", true);
    }

    public int GetLeftSwipeFunc() {
        return prefs.getInt("left_swipe_func", 0);
    }

    public int GetSyncInterval() {
        // 30 minutes while unset.
        return prefs.getInt("sync_interval", 30);
    }

    public int GetTheme() {
        return prefs.getInt("theme", 0);
    }

    public boolean GetConfirmOnExit() {
        return prefs.getBoolean("confirm_on_exit", false);
    }

    public boolean GetHideUnreadCounts() {
        return prefs.getBoolean("hide_unread_counts", false);
    }

    public boolean GetShowBadgeCount() {
        return prefs.getBoolean("show_badge_count", true);
    }

    public boolean GetShowNotify() {
        return prefs.getBoolean("show_notify", true);
    }

    public boolean GetShowUpdated() {
        return prefs.getBoolean("show_updated", false);
    }

    public boolean GetUseDefaultIcons() {
        return prefs.getBoolean("use_default_icons", false);
    }

    public boolean isDown_pull() {
        // Both pull gestures and both swipes default to on, while the inverted pull defaults to
        // off.
        return prefs.getBoolean("down_pull", true);
    }

    public boolean isUp_pull() {
        return prefs.getBoolean("up_pull", true);
    }

    public boolean isInvertUpDown_pull() {
        return prefs.getBoolean("invert_up_down_pull", false);
    }

    public boolean isLeft_swipe() {
        return prefs.getBoolean("left_swipe", true);
    }

    public boolean isRight_swipe() {
        return prefs.getBoolean("right_swipe", true);
    }

    public void SetDefaultLayout(int value) {
        prefs.edit().putInt("default_layout", value).apply();
    }

    public void SetLeftSwipeFunc(int value) {
        prefs.edit().putInt("left_swipe_func", value).apply();
    }

    public void SetNumberOfArticlesToPreload(int value) {
        prefs.edit().putInt("articles_preload", value).apply();
    }

    public void SetPopularityIndicator(int value) {
        prefs.edit().putInt("popularity_indicator", value).apply();
    }

    public void SetSortAlphabetically(boolean value) {
        prefs.edit().putBoolean("sort_alphabetically", value).apply();
    }

    public void SetTextSize(int value) {
        prefs.edit().putInt("text_size", value).apply();
    }

    public void SetUsedBrowser(int value) {
        prefs.edit().putInt("used_browser", value).apply();
    }

    public int GetMarkAllBehaviour() {
        // Returns the field instead of reading the preferences.
        return mark_all_beahaviour;
    }

    /** Minutes between offline syncs; with reschedule, the sync job starts over on the new interval. */
    public void SetSyncInterval(int minutes, boolean reschedule) {
        prefs.edit().putInt("sync_interval", minutes).apply();
        // The new interval is stored before the restart is requested; with reschedule false only
        // the stored value changes.
        if (reschedule) InoReaderApp.startSyncFeedsJobService();
    }

    /** Notifications of new articles after an offline sync; with reschedule, as SetSyncInterval. */
    public void SetShowNotify(boolean show, boolean reschedule) {
        prefs.edit().putBoolean("show_notify", show).apply();
        // Same order as SetSyncInterval: store first, then restart only when asked.
        if (reschedule) InoReaderApp.startSyncFeedsJobService();
    }

    public void SetLargeFonts(boolean value) {
        prefs.edit().putBoolean("large_fonts", value).apply();
    }

    public void SetSharingDialog(boolean value) {
        prefs.edit().putBoolean("sharing_dialog", value).apply();
    }

    public void SetFloatingMarkAll(boolean value) {
        prefs.edit().putBoolean("floating_mark_all", value).apply();
    }

    public void SetOptimizedArticleView(boolean value) {
        prefs.edit().putBoolean("optimized_article_view", value).apply();
    }

    public void setUp_pull(boolean value) {
        prefs.edit().putBoolean("up_pull", value).apply();
    }

    public void setDown_pull(boolean value) {
        prefs.edit().putBoolean("down_pull", value).apply();
    }

    public void setInvertUpDown_pull(boolean value) {
        prefs.edit().putBoolean("invert_up_down_pull", value).apply();
    }

    public void setLeft_swipe(boolean value) {
        prefs.edit().putBoolean("left_swipe", value).apply();
    }

    public void setRight_swipe(boolean value) {
        prefs.edit().putBoolean("right_swipe", value).apply();
    }

    public void SetShowUpdated(boolean value) {
        prefs.edit().putBoolean("show_updated", value).apply();
    }

    public void SetHideUnreadCounts(boolean value) {
        prefs.edit().putBoolean("hide_unread_counts", value).apply();
    }

    public void SetUseDefaultIcons(boolean value) {
        prefs.edit().putBoolean("use_default_icons", value).apply();
    }

    public void SetMarkOnScroll(boolean value) {
        prefs.edit().putBoolean("mark_on_scroll", value).apply();
    }

    public void SetOpenWebDirectly(boolean value) {
        prefs.edit().putBoolean("open_web_directly", value).apply();
    }

    public void SetKeyboardShortcuts(boolean value) {
        prefs.edit().putBoolean("keyboard_shortcuts", value).apply();
    }

    public void SetConfirmMarkAllRead(boolean value) {
        prefs.edit().putBoolean("confirm_mark_all", value).apply();
    }

    public void SetVolumeKeyNavigation(boolean value) {
        prefs.edit().putBoolean("volume_key_navigation", value).apply();
    }

    public void SetDisableLoadingImages(boolean value) {
        prefs.edit().putBoolean("disable_images", value).apply();
    }

    public void SetExpandImages(boolean value) {
        prefs.edit().putBoolean("expand_images", value).apply();
    }

    public void SetShowBadgeCount(boolean value) {
        prefs.edit().putBoolean("show_badge_count", value).apply();
    }

    public void SetStarCountHidden(boolean value) {
        prefs.edit().putBoolean("star_count_hidden", value).apply();
    }

    public void SetMarkAllBehaviour(int behaviour) {
        mark_all_beahaviour = behaviour;
        // The field is set first, so GetMarkAllBehaviour returns the new value at once, whatever
        // apply has written to disk.
        prefs.edit().putInt("mark_all_behaviour", behaviour).apply();
    }

    /** The list style for streams that have none of their own: -2..2, negative picks by content. */
    public int GetDefaultLayout() {
        // Reads as -1 while unset, which is one of the negative, content-based choices.
        return prefs.getInt("default_layout", -1);
    }

    public boolean isStarCountHidden() {
        return prefs.getBoolean("star_count_hidden", false);
    }

    public boolean GetOptimizedArticleView() {
        // true while unset, the value SetOptimizedArticleView stores under the same key.
        return prefs.getBoolean("optimized_article_view", true);
    }

    /** The chosen language code; "" follows the system. */
    public String GetLanguage() {
        return prefs.getString("language", "");
    }

    public void SetLanguage(String language) {
        // Storing "" goes back to following the system language.
        prefs.edit().putString("language", language).apply();
    }

    public Locale getLocale() {
        // An empty code falls back to the device's default locale, read on each call; any other
        // code is passed to MiscUtils.getLocale.
        return GetLanguage().length() > 0 ? MiscUtils.getLocale(GetLanguage()) : Locale.getDefault();
    }
}
