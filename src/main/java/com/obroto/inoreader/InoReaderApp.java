package com.obroto.inoreader;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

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
    /** Whether the open stream is one the user is subscribed to (previews of others are not). */
    public static boolean isSubscribed = true;
    public static boolean restart_application;
    /** Width in pixels asked of the server for magazine and card images. */
    public static int magazineImageSize;
    public static CustomTabsClient mCustomTabsClient;
    public static int Pending_Intent_FLAG_MUTABLE = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;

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
        magazineImageSize = getResources().getDisplayMetrics().widthPixels;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                activeActivity = activity;
            }

            public void onActivityPaused(Activity activity) {
                if (activeActivity == activity) activeActivity = null;
            }

            public void onActivityCreated(Activity activity, Bundle state) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
        CustomTabsClient.bindCustomTabsService(this, "com.android.chrome", new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                mCustomTabsClient = client;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mCustomTabsClient = null;
            }
        });
    }

    public static int getScreenOrientation(Activity activity) {
        return activity.getResources().getConfiguration().orientation;
    }

    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    /** Custom tabs can be used when a browser that offers them is bound. */
    public static boolean isChromeTabsAvailable() {
        return mCustomTabsClient != null;
    }

    public static boolean isKindleFire() {
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon");
    }

    public static boolean isChromeOS() {
        return context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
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
