package com.obroto.inoreader;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obroto.inoreader.activities.BootstrapActivity;
import com.obroto.inoreader.datamanager.AppDatabase;
import com.obroto.inoreader.datamanager.AppSettings;
import com.obroto.inoreader.datamanager.DataManager;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.MiscUtils;

/**
 * The Application: holds the state every screen reads (data manager, settings, database, the
 * server's address) and the few app-wide helpers.
 */
public class InoReaderApp extends Application {
    private static final String PREFS_APP = "InoReaderApp";

    public static DataManager dataManager;
    public static AppSettings settings;
    public static AppDatabase db;
    public static Context context;
    public static Handler mainHandler;
    public static String server_address = Constants.server_api_address;
    public static boolean isTablet;
    public static boolean appDebuggable;
    public static boolean expiredAuth;
    public static boolean exit_application;
    public static int max_unread_count = 1000;
    public static Activity activeActivity;

    private static InoReaderApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        mainHandler = new Handler(Looper.getMainLooper());
        appDebuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        isTablet = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        SharedPreferences prefs = getSharedPreferences(PREFS_APP, MODE_PRIVATE);
        server_address = prefs.getString("server_address", Constants.server_api_address);
        max_unread_count = prefs.getInt("unread_count_limit", max_unread_count);
        settings = new AppSettings(context);
        db = new AppDatabase(context);
        dataManager = new DataManager();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
    }

    public static InoReaderApp getInstance() {
        return instance;
    }

    public static int getNavigationBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    public static boolean isOnline() {
        return MiscUtils.isNetworkAvailable();
    }

    /** Persists server_address, as AdvancedSettingsActivity edits it. */
    public static void writeServerApi() {
        context.getSharedPreferences(PREFS_APP, MODE_PRIVATE).edit().putString("server_address", server_address).apply();
    }

    public static void saveUnreadCountLimit(Context ctx, int limit) {
        ctx.getSharedPreferences(PREFS_APP, MODE_PRIVATE).edit().putInt("unread_count_limit", limit).apply();
    }

    /** Starts the app over from the launcher, dropping the task the activity is in. */
    public static void restartActivityStack(Activity activity) {
        Intent intent = new Intent(activity, BootstrapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    // Analytics: no analytics service here, so events and views are only logged.
    public static void trackEvent(Context ctx, String category, String action, String label, long value) {
        Log.i("INOREADER", "event " + category + "/" + action + "/" + label + "/" + value);
    }

    public void trackView(Context ctx, String screenName) {
        Log.i("INOREADER", "view " + screenName);
    }

    public static void logCompletedRegistrationEvent(String method) {
        trackEvent(context, "registration", "completed", method, 1L);
    }
}
