package com.obroto.inoreader;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import com.obroto.inoreader.activities.BootstrapActivity;
import com.obroto.inoreader.httpreq.JsonInoItem;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.inotypes.InoTagSubscriptionResult;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.MiscUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The counter widget: the unread count and title of the stream chosen in WidgetConfigActivity
 * (InoReaderApp.loadIdPref), read from the local database. The app keeps the subscription tree
 * and "all_unread_count" there after each refresh and then broadcasts UPDATE_COUNTERS_DB; while
 * the app is not open, a periodic job (every sync interval) fetches the counts from the server.
 * Tapping the widget opens the app on that stream.
 */
public class InoReaderWidget extends AppWidgetProvider
{
	public static final String TAG_WIDGET = "COUNTER_WIDGET";
	public static final String UPDATE_COUNTERS_DB = "inoreader.intent.action.UPDATE_COUNTERS_DB";
	static final String READING_LIST = "state/com.google/reading-list";
	private static final int JOB_COUNTERS_ID = 2001;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		Log.i(TAG_WIDGET, "InoReaderWidget onUpdate ...");
		updateWidgetsFromDb(context);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);

		if (UPDATE_COUNTERS_DB.equals(intent.getAction()))
		{
			Log.i(TAG_WIDGET, "InoReaderWidget counters changed in db");
			updateWidgetsFromDb(context);
		}

		// The periodic job runs while any counter widget exists; onDisabled has cancelled it when
		// the last one went.
		if (widgetIds(context).length > 0 && !isJobServiceOn(context))
			startJobService();
	}

	@Override
	public void onDisabled(Context context)
	{
		Log.i(TAG_WIDGET, "InoReaderWidget onDisabled ...");
		stopJobService();
	}

	static int[] widgetIds(Context context)
	{
		return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, InoReaderWidget.class));
	}

	/**
	 * Shows each configured counter widget's stream with its unread count as the database holds
	 * it: "all_unread_count" for all articles, the item's unread_cnt for a folder, tag or feed.
	 * A count at or above the account's limit shows as the limit with "+". Widgets not configured
	 * yet are left as they are.
	 */
	public static void updateWidgetsFromDb(Context context)
	{
		try
		{
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] appWidgetIds = widgetIds(context);
			if (appWidgetIds.length == 0)
				return;
			List<InoTagSubscription> items = InoReaderApp.db.getAllItems();
			for (int widgetId : appWidgetIds)
			{
				String stream = InoReaderApp.loadIdPref(context, widgetId);
				Log.i(TAG_WIDGET, "Widget id(updateWidgetsFromDb): " + widgetId + " -->" + stream);
				if (stream == null)
					continue;

				int count = 0;
				if (stream.equals(READING_LIST))
				{
					try
					{
						count = Integer.parseInt(InoReaderApp.db.getParamValue("all_unread_count"));
					}
					catch (Exception e)
					{
					}
				}
				else
				{
					InoTagSubscription item = itemWithId(items, stream);
					if (item != null)
						count = item.unread_cnt;
				}

				RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.counter_widget);
				rv.setInt(R.id.counter_widget, "setBackgroundColor", Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
				rv.setTextViewText(R.id.text_counter_widget_count, count >= InoReaderApp.max_unread_count ? InoReaderApp.max_unread_count + "+" : String.valueOf(count));
				rv.setTextColor(R.id.text_counter_widget_count, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
				rv.setTextViewText(R.id.text_counter_widget_title, streamTitle(context, items, stream));
				rv.setTextColor(R.id.text_counter_widget_title, Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
				rv.setOnClickPendingIntent(R.id.counter_widget, openStreamIntent(context, widgetId, stream));
				appWidgetManager.updateAppWidget(widgetId, rv);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG_WIDGET, "updateWidgetsFromDb exception: " + e.toString());
		}
	}

	static InoTagSubscription itemWithId(List<InoTagSubscription> items, String id)
	{
		for (InoTagSubscription item : items)
			if (item.id.equals(id))
				return item;
		return null;
	}

	/** "All articles" for the reading list, else the item's title as the database holds it. */
	static String streamTitle(Context context, List<InoTagSubscription> items, String stream)
	{
		if (stream.equals(READING_LIST))
			return context.getResources().getString(R.string.item_all_articles);
		InoTagSubscription item = itemWithId(items, stream);
		return item != null ? item.title : stream;
	}

	/**
	 * Opens the app through BootstrapActivity on the widget's stream (extra "Stream"; all
	 * articles open as the root stream, as from the articles widget).
	 */
	static PendingIntent openStreamIntent(Context context, int widgetId, String stream)
	{
		Intent intent = new Intent(context, BootstrapActivity.class);
		intent.putExtra("Stream", stream.equals(READING_LIST) ? "state/com.google/root" : stream);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The widget id as request code keeps each widget's stream in its own PendingIntent.
		return PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | InoReaderApp.Pending_Intent_FLAG_MUTABLE);
	}

	/**
	 * Fetches the unread counts from the server into the database (the items' unread_cnt and
	 * "all_unread_count", the sum over the feeds, as the app keeps them). Nothing is fetched
	 * without a signed-in user or a connection.
	 */
	static void fetchCounts()
	{
		String userKey = InoReaderApp.dataManager.userKey;
		if (MiscUtils.isNullOrEmpty(userKey) || !InoReaderApp.isOnline())
		{
			Log.e(TAG_WIDGET, "No user key or no connection ...");
			return;
		}
		InoTagSubscriptionResult result = new JsonInoItem().updateInoCounts();
		if (!result.success)
			return;

		Map<String, Integer> counts = new HashMap<>();
		for (InoTagSubscription unread : result.inoTagSubscriptions)
			counts.put(unread.id, unread.unread_cnt);

		List<InoTagSubscription> items = InoReaderApp.db.getAllItems();
		int allUnreadCount = 0;
		for (InoTagSubscription item : items)
		{
			Integer count = counts.get(item.id);
			if (count != null)
				item.unread_cnt = count;
			if (item.id.startsWith("feed/"))
				allUnreadCount += item.unread_cnt;
		}
		InoReaderApp.db.replaceItems(new Vector<>(items));
		InoReaderApp.db.setParamValue("all_unread_count", Integer.toString(allUnreadCount));
	}

	public static class CountersWidgetJobService extends JobService
	{
		/** The fetch runs on its own thread; the job finishes once the widgets show the counts. */
		@Override
		public boolean onStartJob(final JobParameters params)
		{
			Log.i(TAG_WIDGET, "Counters job started");
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						fetchCounts();
					}
					catch (Exception e)
					{
						Log.e(TAG_WIDGET, "fetchCounts exception: " + e.toString());
					}
					updateWidgetsFromDb(getApplicationContext());
					InoReaderApp.mainHandler.post(new Runnable()
					{
						public void run()
						{
							jobFinished(params, false);
						}
					});
				}
			}).start();
			return true;
		}

		@Override
		public boolean onStopJob(JobParameters params)
		{
			// An interrupted run is not retried; the next period fetches again.
			return false;
		}
	}

	static boolean isJobServiceOn(Context context)
	{
		for (JobInfo jobInfo : ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs())
			if (jobInfo.getId() == JOB_COUNTERS_ID)
				return true;
		return false;
	}

	/**
	 * Schedules the periodic counters job on the current sync interval; scheduling again with the
	 * same id replaces the pending job.
	 */
	public static void startJobService()
	{
		try
		{
			JobInfo.Builder builder = new JobInfo.Builder(JOB_COUNTERS_ID, new ComponentName(InoReaderApp.context, CountersWidgetJobService.class));
			builder.setPeriodic(InoReaderApp.settings.GetSyncInterval() * DateUtils.MINUTE_IN_MILLIS);
			builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
			builder.setPersisted(true);
			Log.i(TAG_WIDGET, "Scheduling counters job");
			((JobScheduler) InoReaderApp.context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(builder.build());
		}
		catch (Exception e)
		{
			Log.e(TAG_WIDGET, "Counter widget startJobService exception: " + e.toString());
		}
	}

	static void stopJobService()
	{
		try
		{
			((JobScheduler) InoReaderApp.context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(JOB_COUNTERS_ID);
		}
		catch (Exception e)
		{
			Log.e(TAG_WIDGET, "Counter widget stopJobService exception: " + e.toString());
		}
	}
}
