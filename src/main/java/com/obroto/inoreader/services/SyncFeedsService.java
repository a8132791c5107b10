package com.obroto.inoreader.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.BootstrapActivity;
import com.obroto.inoreader.inotypes.InoOfflineItem;
import com.obroto.inoreader.utils.Log;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Offline sync: downloads again, one after another, every stream kept offline (those of
 * dataManager.mOfflineItems that are not paused) through DataManager.syncOfflineItem, whose
 * OFFLINE_SYNC broadcasts show each stream's progress. When all are done it clears the
 * "syncing.txt" flag that the force-sync button set, and, when notifications are on, tells how
 * many articles were downloaded. Started as a service below Android 7.1; from there on the
 * periodic job (SyncFeedsJobService, scheduled by InoReaderApp.startSyncFeedsJobService) runs it.
 */
public class SyncFeedsService extends Service {
    public static final String TAG = "SYNC_FEEDS";
    public static final String SYNCING_FILE = "syncing.txt";
    private static final String CHANNEL_ID = "offline_sync";
    private static final int NOTIFICATION_ID = 3000;

    /** One sync at a time, whichever way it was started. */
    private static boolean running = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // The sync thread holds the application context, not the service. stopSelf(startId) stops
        // the service only if no newer start command has arrived.
        startSync(getApplicationContext(), new Runnable() {
            public void run() {
                stopSelf(startId);
            }
        });
        // If the process is killed, the service is not restarted; the next start or job period
        // syncs again.
        return Service.START_NOT_STICKY;
    }

    public static class SyncFeedsJobService extends JobService {
        @Override
        public boolean onStartJob(final JobParameters params) {
            startSync(getApplicationContext(), new Runnable() {
                public void run() {
                    // The job is not rescheduled, even when the run failed.
                    jobFinished(params, false);
                }
            });
            // Returning true means the job is still running on the sync thread; done calls
            // jobFinished.
            return true;
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            // An interrupted run is not retried; the next period syncs again.
            return false;
        }
    }

    /** Runs the sync on its own thread; done runs on the main thread when it is over. */
    static void startSync(final Context context, final Runnable done) {
        synchronized (SyncFeedsService.class) {
            if (running) {
                Log.i(TAG, "Sync already running");
                // The caller is still told the sync is done, so a second service or job ends at
                // once instead of staying open.
                InoReaderApp.mainHandler.post(done);
                return;
            }
            running = true;
        }
        new Thread(new Runnable() {
            public void run() {
                int downloaded = 0;
                try {
                    downloaded = syncAll();
                } catch (Exception e) {
                    Log.e(TAG, "Sync exception: " + e.toString());
                }
                // The flag is cleared even when the sync threw, so the offline settings do not
                // stay in "syncing".
                writeSyncingFlag(context, "0");
                if (downloaded > 0) notifyDownloaded(context, downloaded);
                // running is cleared before done is posted, so a start that follows done is
                // accepted.
                synchronized (SyncFeedsService.class) {
                    running = false;
                }
                InoReaderApp.mainHandler.post(done);
            }
        }).start();
    }

    /**
     * Syncs each stream kept offline and waits for it before the next; returns how many articles
     * were downloaded. Nothing is synced without a signed-in user or a connection.
     */
    static int syncAll() throws InterruptedException {
        // Started by Android with no screen open, the process has not read the user or the list yet.
        if (!InoReaderApp.dataManager.isLogged()) InoReaderApp.dataManager.LoadUserData();
        // The database is read only when the list in memory is empty, so a list the app already
        // holds is not duplicated.
        if (InoReaderApp.dataManager.mOfflineItems.isEmpty()) {
            for (InoOfflineItem item : InoReaderApp.db.getOfflineItems()) {
                item.syncing = false;   // no sync runs yet in this process
                InoReaderApp.dataManager.mOfflineItems.add(item);
            }
        }
        // Sign-in is checked after LoadUserData, so a user stored on the device counts here.
        if (!InoReaderApp.dataManager.isLogged() || !InoReaderApp.isOnline()) {
            Log.i(TAG, "Not signed in or offline: nothing synced");
            return 0;
        }

        int downloaded = 0;
        // A copy is iterated, so the live list may change while the streams sync.
        List<InoOfflineItem> items = new ArrayList<>(InoReaderApp.dataManager.mOfflineItems);
        for (InoOfflineItem item : items) {
            if (!InoReaderApp.dataManager.isOfflineItem(item.id)) continue;   // paused
            Log.i(TAG, "Syncing " + item.id);
            InoReaderApp.dataManager.syncOfflineItem(item);
            while (item.syncing) Thread.sleep(100);
            downloaded += item.addedArticlesCount;
        }
        return downloaded;
    }

    /**
     * The flag file in the app's files dir that the offline settings read: "1" while a forced sync
     * runs, "0" after.
     */
    static void writeSyncingFlag(Context context, String value) {
        // MODE_PRIVATE replaces the file, so it always holds just the last value written.
        try (FileOutputStream out = context.openFileOutput(SYNCING_FILE, Context.MODE_PRIVATE)) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e(TAG, "writeSyncingFlag exception: " + e.toString());
        }
    }

    /** When the user keeps sync notifications on: how many articles are ready offline. */
    static void notifyDownloaded(Context context, int downloaded) {
        if (!InoReaderApp.settings.GetShowNotify() || !NotificationManagerCompat.from(context).areNotificationsEnabled())
            return;
        // Channels exist only from Android 8. Creating one that already exists keeps the user's
        // settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.offline_sync_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Intent intent = new Intent(context, BootstrapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT reuses the pending intent of an earlier notification instead of
        // adding another.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | InoReaderApp.Pending_Intent_FLAG_MUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.notify_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.offline_sync_done, downloaded))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // The fixed id makes each sync's notification replace the previous one.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
    }
}
