package com.obroto.inoreader;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obroto.inoreader.activities.BootstrapActivity;
import com.obroto.inoreader.datamanager.AppDatabase;
import com.obroto.inoreader.datamanager.AppSettings;
import com.obroto.inoreader.datamanager.DataManager;
import com.obroto.inoreader.datamanager.WidgetDatabase;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.services.SyncFeedsService;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.MiscUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Application: holds the state every screen reads (data manager, settings, database, the
 * server's address) and the few app-wide helpers.
 */
public class InoReaderApp extends Application {
    private static final String PREFS_APP = "InoReaderApp";

    public static DataManager dataManager;
    public static AppSettings settings;
    public static AppDatabase db;
    public static WidgetDatabase db_widget;
    public static Context context;
    public static Handler mainHandler;
    public static String server_address = Constants.server_api_address;
    public static boolean isTablet;
    public static boolean appDebuggable;
    public static boolean expiredAuth;
    public static boolean exit_application;
    public static int max_unread_count = 1000;
    public static Activity activeActivity;
    public static PackageInfo pInfo;
    /** The WebView's version, for support requests. */
    public static String infoWebView = "";
    /** The push token. */
    public static String regid = "";
    public static boolean active;
    // Widgets redraw from the server when these are set.
    public static boolean update_widget_articles;
    public static boolean update_widget_counters;
    public static boolean update_widget_list;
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
        db_widget = new WidgetDatabase(context);
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            PackageInfo webView = WebView.getCurrentWebViewPackage();
            if (webView != null) infoWebView = webView.packageName + " " + webView.versionName;
        } catch (Exception e) {
            Log.e("INOREADER", "package info: " + e);
        }
        dataManager = new DataManager();
        // The signed-in user, for whatever Android starts first: a screen, a widget or a push.
        dataManager.LoadUserData();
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

    private static final int JOB_SYNC_PERIODIC = 2002;
    private static final int JOB_SYNC_NOW = 2003;

    /** Syncs the offline streams now, and again every sync interval from then on. */
    public static void startSyncFeedsJobService() {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName job = new ComponentName(context, SyncFeedsService.SyncFeedsJobService.class);
        scheduler.schedule(new JobInfo.Builder(JOB_SYNC_PERIODIC, job)
                .setPeriodic(settings.GetSyncInterval() * DateUtils.MINUTE_IN_MILLIS)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build());
        scheduler.schedule(new JobInfo.Builder(JOB_SYNC_NOW, job).setOverrideDeadline(0).build());
    }

    /** The push token, kept where the push service reads it. */
    public void storeRegistrationId(Context ctx, String token) {
        regid = token;
        ctx.getSharedPreferences(PREFS_APP, MODE_PRIVATE).edit().putString("registration_id", token).apply();
    }

    /** The stream a widget shows, or null while it has none. */
    public static String loadIdPref(Context ctx, int appWidgetId) {
        return ctx.getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE).getString(Constants.PREF_ID + appWidgetId, null);
    }

    /** Sets the stream a widget shows; now writes it before returning. */
    public static void saveIdPref(Context ctx, int appWidgetId, InoTagSubscription item, boolean now) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE).edit()
                .putString(Constants.PREF_ID + appWidgetId, item.id);
        if (now) editor.commit();
        else editor.apply();
    }

    /** When each widget was last updated (ms), by widget id. */
    public static LinkedHashMap<Integer, Long> loadWidgetUpdateTimes(String key) {
        LinkedHashMap<Integer, Long> times = new LinkedHashMap<Integer, Long>();
        try {
            JSONObject stored = new JSONObject(context.getSharedPreferences(PREFS_APP, MODE_PRIVATE).getString(key, "{}"));
            for (Iterator<String> it = stored.keys(); it.hasNext(); ) {
                String id = it.next();
                times.put(Integer.valueOf(id), stored.getLong(id));
            }
        } catch (Exception e) {
            Log.e("INOREADER", "loadWidgetUpdateTimes: " + e);
        }
        return times;
    }

    public static void saveWidgetUpdateTimes(String key, LinkedHashMap<Integer, Long> times) {
        JSONObject stored = new JSONObject();
        try {
            for (Map.Entry<Integer, Long> e : times.entrySet()) stored.put(e.getKey().toString(), e.getValue());
        } catch (Exception e) {
            Log.e("INOREADER", "saveWidgetUpdateTimes: " + e);
        }
        context.getSharedPreferences(PREFS_APP, MODE_PRIVATE).edit().putString(key, stored.toString()).apply();
    }

    public static long getDatabaseSize() {
        return context.getDatabasePath(db.getDatabaseName()).length();
    }

    /** Deletes everything the app has stored on the device. */
    public void clearApplicationData() {
        File root = getFilesDir().getParentFile();
        String[] children = root == null ? null : root.list();
        if (children == null) return;
        for (String name : children) {
            if (!name.equals("lib")) deleteTree(new File(root, name));
        }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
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
