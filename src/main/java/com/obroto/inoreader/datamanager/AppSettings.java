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

    public AppSettings(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public boolean GetEnableGoogleAnalytics() {
        return prefs.getBoolean("enable_analytics", true);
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
