package com.obroto.inoreader.datamanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.obroto.inoreader.utils.MiscUtils;

import java.util.Locale;

/**
 * The user's settings, kept in SharedPreferences.
 */
public class AppSettings {
    private final SharedPreferences prefs;
    /** After marking all as read: 1 goes on to the next unread stream, 0 stays. */
    public int mark_all_beahaviour;

    public AppSettings(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        mark_all_beahaviour = prefs.getInt("mark_all_behaviour", 0);
    }

    public boolean GetEnableGoogleAnalytics() {
        return prefs.getBoolean("enable_analytics", true);
    }

    public int GetArticlesFilter() {
        return prefs.getInt("articles_filter", 0);
    }

    public int GetArticlesGroup() {
        return prefs.getInt("articles_group", 0);
    }

    public int GetArticlesSortOrder() {
        return prefs.getInt("articles_sort_order", 0);
    }

    public int GetNumberOfArticlesToPreload() {
        return prefs.getInt("articles_preload", 20);
    }

    public int GetPopularityIndicator() {
        return prefs.getInt("popularity_indicator", 0);
    }

    public int GetTextSize() {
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
        return prefs.getBoolean("show_pull_tip", true);
    }

    public boolean GetSortAlphabetically() {
        return prefs.getBoolean("sort_alphabetically", false);
    }

    public boolean GetVolumeKeyNavigation() {
        return prefs.getBoolean("volume_key_navigation", false);
    }

    public boolean isDisableLoadingImages() {
        return prefs.getBoolean("disable_images", false);
    }

    public void SetArticlesFilter(int value) {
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

    /** The list style for streams that have none of their own: -2..2, negative picks by content. */
    public int GetDefaultLayout() {
        return prefs.getInt("default_layout", -1);
    }

    public boolean isStarCountHidden() {
        return prefs.getBoolean("star_count_hidden", false);
    }

    public boolean GetOptimizedArticleView() {
        return prefs.getBoolean("optimized_article_view", true);
    }

    /** The chosen language code; "" follows the system. */
    public String GetLanguage() {
        return prefs.getString("language", "");
    }

    public void SetLanguage(String language) {
        prefs.edit().putString("language", language).apply();
    }

    public Locale getLocale() {
        return GetLanguage().length() > 0 ? MiscUtils.getLocale(GetLanguage()) : Locale.getDefault();
    }
}
