/*
 * Runs a home-screen widget that pages through recent articles of a chosen stream, one article per
 * page of a flipper. Below API 25 a started service with a one-second timer does the background
 * fetching; from API 25 a periodic JobScheduler job does it. Both call fetchData, which merges
 * results into the shared static mapWidgetArticles cache, writes it to the widget database and
 * then broadcasts ARTICLES_DATA_FETCHED. The provider receives that broadcast through a receiver
 * it registers on the application context and rebinds every widget via updateWidgetsFromDb.
 * ArticlesWidgetService's factory then builds the pages from that same cache. Refresh, arrow and
 * article clicks come back to onReceive as broadcasts that carry the widget id.
 */
package com.obroto.inoreader;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.bumptech.glide.Glide;
import com.obroto.inoreader.activities.BootstrapActivity;
import com.obroto.inoreader.httpreq.JsonInoArticles;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoFeedArticleResult;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.MiscUtils;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class InoReaderArticlesWidget extends AppWidgetProvider
{
	public static final String TAG_WIDGET = "ART_WIDGET";
	/**
	 * Sent with this package set after each fetch; onReceive answers it by rebinding all widgets
	 * from the in-memory cache without a database reload.
	 */
	private static final String ARTICLES_DATA_FETCHED = "com.obroto.inoreader.ARTICLES_DATA_FETCHED";
	/**
	 * Actions for the refresh and arrow buttons; getPendingSelfIntent wraps them per widget, and
	 * onReceive dispatches on them.
	 */
	private static final String REFRESH_CLICKED = "artWidgetRefreshClick";
	private static final String LEFT_CLICKED = "artWidgetLeftClick";
	private static final String RIGHT_CLICKED = "artWidgetRightClick";
	private static final String IMAGE_CLICKED = "artWidgetImageClick";
	/**
	 * isJobServiceOn, startJobService and stopJobService all find the job by this fixed id, so
	 * scheduling again with it replaces the pending job instead of adding a second one.
	 */
	private static final int JOB_ARTICLES_ID = 2000;

	/**
	 * Per-widget article cache, keyed by widget id, newest first and capped at MAX_WIDGET_ARTICLES
	 * by fetchData; written by fetchData and by database reloads, read by the view factory through
	 * the widget id it was bound with.
	 */
	public static LinkedHashMap<Integer, List<InoFeedArticle>> mapWidgetArticles = new LinkedHashMap<>();
	/**
	 * Time in ms of each widget's last successful fetch, loaded once when the class initialises;
	 * an entry of 0 or no entry makes the next fetchData pass treat that widget as due.
	 */
	public static LinkedHashMap<Integer, Long> mapLastUpdate = InoReaderApp.loadWidgetUpdateTimes("WIDGET_ARTICLES");
	private static final int MAX_WIDGET_ARTICLES = 20;
	/**
	 * Keeps registerReceivers from registering a provider on the application context more than
	 * once per process.
	 */
	private static boolean receiversRegistered = false;
	int widgetCount = 0;
	public static String userKey = "";
	static int mScreenHeight;
	static int mScreenWidth;
	boolean service_active;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		Log.i(TAG_WIDGET, "InoReaderArticlesWidget OnUpdate ...");
		widgetCount = appWidgetIds.length;
		// Registers for screen and data broadcasts first, then reloads from the database because
		// the static cache starts empty in a fresh process.
		InoReaderArticlesWidget.registerReceivers(this);
		updateWidgetsFromDb(context, true);
	}


	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		super.onDeleted(context, appWidgetIds);
		Iterator it;
		boolean removed = false;
		Log.i("===", "Articles widget onDelete");
		it = mapLastUpdate.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<Integer, Long> e = (Map.Entry) it.next();
			boolean found = false;
			for (int i = 0; i < appWidgetIds.length; i++)
			{
				if (e.getKey().intValue() == appWidgetIds[i])
				{
					found = true;
					break;
				}
			}

			if (!found)
			{
				e.setValue(0L);
				removed = true;
			}
		}
		// The map is written back only when an entry was changed, so an unchanged map costs no
		// write.
		if (removed)
			InoReaderApp.saveWidgetUpdateTimes("WIDGET_ARTICLES", mapLastUpdate);

		InoReaderApp.trackEvent(context, "Widget", "Action", "Widget article deleted", 1L);
	}


	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
	{
		Log.i(TAG_WIDGET, "InoReaderArticlesWidget onAppWidgetOptionsChanged ...");

		// Below a min height of 120 the logo and refresh button are hidden; updateWidgetFromDb
		// applies the same threshold, so a later rebind keeps the same choice.
		int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.articles_widget);
		rv.setViewVisibility(R.id.ll_logo, minHeight < 120 ? View.GONE : View.VISIBLE);
		rv.setViewVisibility(R.id.ll_refresh, minHeight < 120 ? View.GONE : View.VISIBLE);

		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.page_flipper);
		appWidgetManager.updateAppWidget(appWidgetId, rv);
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
	}

	static void registerReceivers(BroadcastReceiver receiver)
	{
		if (!receiversRegistered)
		{
			// Screen on/off broadcasts reach only receivers registered at run time, so the
			// provider registers itself here to learn when the screen turns on and when fetched
			// data arrives.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			intentFilter.addAction(Intent.ACTION_SCREEN_ON);
			intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
			intentFilter.addAction(ARTICLES_DATA_FETCHED);
			// The three-argument form exists from API 26; with RECEIVER_NOT_EXPORTED, outside apps
			// cannot send it ARTICLES_DATA_FETCHED, which this app sends with its own package set.
			if (Build.VERSION.SDK_INT >= 26)
				InoReaderApp.context.getApplicationContext().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			else
				InoReaderApp.context.getApplicationContext().registerReceiver(receiver, intentFilter);

			receiversRegistered = true;
		}
	}


	@Override
	public void onReceive(final Context context, Intent intent)
	{
		// AppWidgetProvider dispatches the standard widget broadcasts to onUpdate, onDeleted and
		// the rest before the custom actions below are examined.
		super.onReceive(context, intent);

		Log.i(TAG_WIDGET, "onReceive ...[" + intent.getIntExtra("appWidgetId", 0) + "]");
		// A no-op after the first call; it covers a process that was started by a broadcast other
		// than an update.
		registerReceivers(this);

		// Screen On/Off
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = pm.isScreenOn();

		ComponentName thisWidget = new ComponentName(context.getApplicationContext(), InoReaderArticlesWidget.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
		try
		{
			// If the lookup throws, widgetCount keeps its previous value.
			widgetCount = appWidgetManager.getAppWidgetIds(thisWidget).length;
		}
		catch (Exception e)
		{
		}

		// Below API 25 the timer service does the fetching, from 25 the periodic job, so only the
		// matching mechanism is checked.
		if (Build.VERSION.SDK_INT < 25)
			service_active = isWidgetServiceRunning(context);
		else
			service_active = isJobServiceOn(context);

		Log.i(TAG_WIDGET, "Screen status is " + (isScreenOn ? "On" : "Off") + " [widgetCount=" + Integer.toString(widgetCount) + "] [service_active=" + (service_active ? "TRUE]" : "FALSE]"));

		// Background work is started only when at least one widget exists and the screen is on, so
		// a broadcast arriving with the screen off never starts it.
		if (widgetCount > 0 && isScreenOn && !service_active)
		{
			if (Build.VERSION.SDK_INT < 25)
			{
				Log.i(TAG_WIDGET, "Starting InoReaderArticlesWidget service");
				try
				{
					Intent i_service = new Intent(context, ArticlesWidgetUpdateService.class);
					context.startService(i_service);
				}
				catch (Exception e)
				{
				}
			}
			else
				startJobService();
		}

		if (intent.getAction() != null)
		{
			if (intent.getAction().equals("android.intent.action.SCREEN_ON"))
				Log.i(TAG_WIDGET, Intent.ACTION_SCREEN_ON);
			else if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE"))
				Log.i(TAG_WIDGET, "android.net.conn.CONNECTIVITY_CHANGE");
			else if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED))
			{
				Log.i(TAG_WIDGET, Intent.ACTION_CONFIGURATION_CHANGED);
				// From API 25 no service instance watches configuration changes, so the widgets
				// are rebound here; below 25, ArticlesWidgetUpdateService.onConfigurationChanged
				// sends ARTICLES_DATA_FETCHED instead.
				if (Build.VERSION.SDK_INT >= 25)
					updateWidgetsFromDb(context, false);
			}
		}


		String action = intent.getAction();
		// Update widget data
		if (action != null)
		{
			if (action.equals(ARTICLES_DATA_FETCHED))
			{
				Log.i(TAG_WIDGET, "InoReaderArticlesWidget data fetched");
				// false: fetchData has just filled the cache in this process, so the views are
				// rebound from memory.
				updateWidgetsFromDb(context, false);
			}
			else if (action.equals("com.obroto.inoreader.WIDGET_ACTION"))
			{
				// User pressed on particular article
				InoReaderApp.trackEvent(context, "Widget", "Button", "Open article", 1L);
				// The widget id comes from the click template set in updateWidgetFromDb, and the
				// article id from the per-page fill-in intent set in getViewAt.
				String stream = InoReaderApp.loadIdPref(context, intent.getIntExtra("appWidgetId", 0));
				// The reading-list stream is handed to the app as the root stream.
				if (stream.equals("state/com.google/reading-list"))
					stream = "state/com.google/root";
				Log.i(TAG_WIDGET, "WIDGET STREAM: " + stream);
				Long articleId = intent.getExtras().getLong("ARTICLE_ID");
				Log.i("WIDGET", "article id: " + articleId);
				Intent mainActivityIntent = new Intent(context, BootstrapActivity.class);
				mainActivityIntent.putExtra("NotificationId", -1);
				mainActivityIntent.putExtra("FromNotification", true);
				mainActivityIntent.putExtra("link", "/" + articleId);
				mainActivityIntent.putExtra("Stream", stream);
				// NEW_TASK is required to start an activity from a receiver context; together with
				// CLEAR_TASK the activity starts in a fresh task.
				mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(mainActivityIntent);
			}
			else if (action.equals(REFRESH_CLICKED))
			{
				// Refresh widget data
				InoReaderApp.trackEvent(context, "Widget", "Button", "Refresh", 1L);
				int widgetId = intent.getIntExtra("appWidgetId", 0);
				if (mapLastUpdate != null)
				{
					// A stored time of 0 makes fetchData treat this widget as due on its next
					// pass, whatever the sync interval.
					mapLastUpdate.put(widgetId, 0L);
					InoReaderApp.saveWidgetUpdateTimes("WIDGET_ARTICLES", mapLastUpdate);
				}
				// When the widget has no cached list yet, only the stored time is reset.
				if (mapWidgetArticles.get(widgetId) != null)
				{
					Log.i(TAG_WIDGET, "WIDGET DATA SIZE: " + widgetId + "[" + mapWidgetArticles.get(widgetId).size() + "]");
					// Below 25 the running timer picks up the flag on its next one-second tick;
					// from 25 the periodic job is scheduled anew.
					if (Build.VERSION.SDK_INT < 25)
						InoReaderApp.update_widget_articles = true;
					else
						startJobService();

					RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.articles_widget);
					// Shows the spinner; updateWidgetFromDb hides it again when the
					// ARTICLES_DATA_FETCHED rebind runs.
					rv.setViewVisibility(R.id.pb_widget_articles_loading, View.VISIBLE);
					AppWidgetManager.getInstance(context).updateAppWidget(widgetId, rv);
				}
			}
			else if (action.equals(LEFT_CLICKED))
			{
				// Left
				InoReaderApp.trackEvent(context, "Widget", "Button", "Left article", 1L);
				int widgetId = intent.getIntExtra("appWidgetId", 0);
				if (mapWidgetArticles.get(widgetId) != null)
				{
					Log.i(TAG_WIDGET, "WIDGET DATA SIZE: " + widgetId + "[" + mapWidgetArticles.get(widgetId).size() + "]");
				}
				RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.articles_widget);
				// Moves the flipper one page back on the widget named in the intent; the size log
				// above does not affect the view.
				rv.showPrevious(R.id.page_flipper);
				AppWidgetManager.getInstance(context).updateAppWidget(widgetId, rv);
			}
			else if (action.equals(RIGHT_CLICKED))
			{
				// Right
				InoReaderApp.trackEvent(context, "Widget", "Button", "Right article", 1L);
				int widgetId = intent.getIntExtra("appWidgetId", 0);
				if (mapWidgetArticles.get(widgetId) != null)
				{
					Log.i(TAG_WIDGET, "WIDGET DATA SIZE: " + widgetId + "[" + mapWidgetArticles.get(widgetId).size() + "]");
				}
				RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.articles_widget);
				// Moves the flipper one page forward on the widget named in the intent.
				rv.showNext(R.id.page_flipper);
				AppWidgetManager.getInstance(context).updateAppWidget(widgetId, rv);
			}
		}
	}


	@Override
	public void onDisabled(Context context)
	{
		// Stop service
		Log.i(TAG_WIDGET, "InoReaderArticlesWidget onDisabled ...");
		// Called when the last widget instance is removed, so whichever background fetching
		// mechanism matches the API level is stopped.
		widgetCount = 0;
		if (Build.VERSION.SDK_INT < 25)
		{
			Intent i_service = new Intent(context, ArticlesWidgetUpdateService.class);
			context.stopService(i_service);
		}
		else
			stopJobService();

		service_active = false;
	}

	/**
	 * Started service used below API 25: a one-second Timer decides on each tick whether to fetch,
	 * and counts seconds in csec so that a fetch falls due once per sync interval.
	 */
	public static class ArticlesWidgetUpdateService extends Service
	{
		Context con;
		private Timer syncWidgetsTimer;
		/**
		 * Cleared in onDestroy; a tick that finds it false calls stopSelf.
		 */
		boolean active = true;
		/**
		 * True only while fetchData runs on the timer thread; the tick condition skips fetching
		 * while it is set.
		 */
		boolean processing = false;
		int count = 0;
		/**
		 * Seconds counter shared by all instances; it wraps to 0 every finalMinutes*60 ticks, and
		 * a value of 0 triggers a fetch.
		 */
		static int csec = 0;

		@Override
		public IBinder onBind(Intent intent)
		{
			return null;
		}


		@Override
		public void onCreate()
		{
			Log.i(TAG_WIDGET, "Service create ...");
			con = this;
			active = true;
		}


		@Override
		public int onStartCommand(Intent intent, int flags, int startId)
		{
			handleStart();
			// With NOT_STICKY the system does not recreate the service after killing it; onReceive
			// starts it again when the screen is on and it is not running.
			return Service.START_NOT_STICKY;
		}


		void handleStart()
		{
			// Forces a fetch on the first tick of the new timer.
			InoReaderApp.update_widget_articles = true;
			// Cancels any earlier timer so that repeated starts never leave two timers ticking.
			if (syncWidgetsTimer != null)
			{
				try
				{
					syncWidgetsTimer.cancel();
					syncWidgetsTimer.purge();
					syncWidgetsTimer = null;
				}
				catch (Exception e)
				{
				}
			}
			// Falls back to 30 minutes when settings are not loaded yet.
			int minutes = (InoReaderApp.settings != null ? InoReaderApp.settings.GetSyncInterval() : 30);
			// Baseline for change detection, so the first tick does not count as a status change.
			oldStat = isOnline() && isScreenOn();

			final int finalMinutes = minutes;
			syncWidgetsTimer = new Timer();
			syncWidgetsTimer.schedule(new TimerTask()
			{
				public void run()
				{
					boolean newStat;
					newStat = isOnline() && isScreenOn();
					// Check if we're in Network connectivity change or re-new over finalMinutes
					if ((((oldStat != newStat) && isScreenOn()) || (csec == 0) || InoReaderApp.update_widget_articles) && !processing)
					{
						Log.i(TAG_WIDGET, "Service is updating articles ...[" + oldStat + "," + newStat + "][" + csec + "][" + InoReaderApp.update_widget_articles + "]");
						oldStat = newStat;
						// Cleared before the fetch, so a refresh request that arrives during the
						// fetch triggers another pass.
						InoReaderApp.update_widget_articles = false;
						if (!active)
						{
							Log.i(TAG_WIDGET, "Not active stop ...");
							stopSelf();
						}
						// An offline tick still consumes the request; when the network returns,
						// the status change brings the fetch.
						if (isOnline())
						{
							processing = true;
							try
							{
								InoReaderArticlesWidget.fetchData();
							}
							catch (Exception e)
							{
							}
							processing = false;
							// Broadcast even when fetchData threw, so each widget is rebound and
							// its spinner is hidden.
							Intent intent = new Intent(ARTICLES_DATA_FETCHED);
							intent.setPackage(getPackageName());
							InoReaderApp.context.sendBroadcast(intent);
							Log.i(TAG_WIDGET, "SEND LIST DATA FETCHED");
						}
					}
					// With 15 minutes the counter runs 0..899 and then wraps, giving one scheduled
					// fetch per interval.
					csec = (csec + 1) % (finalMinutes * 60);
				}
			}, 0, 1000);
		}


		@Override
		public void onConfigurationChanged(Configuration newConfig)
		{
			Log.i(TAG_WIDGET, "=== onConfigurationChanged ...");
			super.onConfigurationChanged(newConfig);
			// Update articles widget
			Intent intent = new Intent(ARTICLES_DATA_FETCHED);
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}


		@Override
		public void onDestroy()
		{
			Log.i(TAG_WIDGET, "Service destroy ...");
			// Clears active and cancels the timer so that no further ticks are scheduled.
			active = false;
			if (syncWidgetsTimer != null)
			{
				syncWidgetsTimer.cancel();
				syncWidgetsTimer = null;
			}
			if (processing)
			{
			}
			else
				stopSelf();
		}

		boolean isOnline()
		{
			// Starts as true, so a failure while querying the ConnectivityManager reads as online.
			boolean connected = true;
			try
			{
				ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting())
					connected = true;
				else
					connected = false;

			}
			catch (Exception e)
			{
			}
			return connected;
		}


		/**
		 * Shared by all instances; handleStart resets it on each start.
		 */
		static boolean oldStat = false;
		// Screen On/Off
		boolean isScreenOn()
		{
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			return pm.isScreenOn();
		}
	}


	/**
	 * Job used from API 25: each run fetches on a worker thread, broadcasts ARTICLES_DATA_FETCHED,
	 * and then reports completion on the main thread.
	 */
	public static class WidgetArticlesJobService extends JobService
	{
		private static final String TAG = "JOB_WIDGET_ARTICLES";
		boolean isWorking = false;

		@Override
		public int onStartCommand(Intent intent, int flags, int startId)
		{
			return Service.START_NOT_STICKY;
		}


		@Override
		public void onCreate()
		{
			super.onCreate();
			Log.i(TAG, "Articles job service created");
		}


		@Override
		public void onDestroy()
		{
			super.onDestroy();
			Log.i(TAG, "Articles job service destroyed");
		}


		@Override
		public boolean onStartJob(final JobParameters params)
		{
			// Below 25 the timer service does this work, so the job ends at once.
			if (Build.VERSION.SDK_INT < 25)
			{
				jobFinished(params, false);
				return false;
			}

			// Network work runs off the main thread; returning true tells the scheduler the job is
			// still running until jobFinished is called.
			new Thread(new Runnable()
			{
				public void run()
				{
					isWorking = true;

					try
					{
						InoReaderArticlesWidget.fetchData();
					}
					catch (Exception e)
					{
						Log.e(TAG_WIDGET, "fetchData exception: " + e.toString());
					}


					try
					{
						// Sent whether or not fetchData threw, so the widgets are rebound either
						// way.
						Intent intent = new Intent(ARTICLES_DATA_FETCHED);
						intent.setPackage(getPackageName());
						InoReaderApp.context.sendBroadcast(intent);
						Log.i(TAG_WIDGET, "SEND LIST DATA FETCHED");
						Thread.sleep(10);
					}
					catch (InterruptedException e)
					{
					}
					// jobFinished runs on the main handler after the broadcast; false asks for no
					// retry, and the periodic schedule still applies.
					Runnable aRunnable = new Runnable()
									{
										public void run()
										{
											isWorking = false;
											jobFinished(params, false);
										}
									};
					InoReaderApp.mainHandler.post(aRunnable);
				}
			}).start();

			return true;
		}


		@Override
		public boolean onStopJob(JobParameters params)
		{
			Log.i(TAG, "Articles job service OnStopJob: " + params.getJobId());
			// false: a stopped run is not rescheduled on its own; the next period still runs.
			return false;
		}
	}


	/**
	 * The request code is the widget id and each button has its own action, so every widget/button
	 * pair gets a distinct PendingIntent; EXTRA_APPWIDGET_ID is the "appWidgetId" key that
	 * onReceive reads.
	 */
	protected static PendingIntent getPendingSelfIntent(Context context, String action, int appWidgetId)
	{
		Log.i(TAG_WIDGET, "=-=-=-= getPendingSelfIntent[" + action + "][" + appWidgetId + "]");
		Intent intent = new Intent(context, InoReaderArticlesWidget.class);
		intent.setAction(action);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		return PendingIntent.getBroadcast(context, appWidgetId, intent, InoReaderApp.Pending_Intent_FLAG_MUTABLE);
	}


	/**
	 * Turns the crawl time into a short age label from the whole minutes elapsed: under 2 gives
	 * "now", under 60 gives minutes, under 1440 gives hours, under 10080 gives days, under 50400
	 * gives weeks, and beyond that month and year. For example, 90 minutes gives "1h" and 3000
	 * minutes gives "2d".
	 */
	static String getArtTime(InoFeedArticle item)
	{
		// Parsing goes through the value's string form, so it works whatever numeric type
		// crawlTimeMsec has.
		double dbl_time = Double.parseDouble(String.valueOf(item.crawlTimeMsec));

		long curDate = (long) (double) System.currentTimeMillis();
		long artDate = (long) dbl_time;

		long dif = (curDate - artDate) / 60000;

		if (dif < 2)
			return "now";
		else if (dif < 60)
			return dif + "m";
		else if (dif >= 60 && dif < 1440)	// 60m to 24h
			return (dif / 60) + "h";
		else if (dif >= 1440 && dif < 10080)	// 24h to 7d
			return (dif / 1440) + "d";
		else if (dif >= 10080 && dif < 50400)	// Less 1 year to weeks
		{
			// Adding 0.33 before rounding makes a fraction of .17 or more round up: 20160 minutes
			// is 2.0+0.33=2.33, giving 2w; 26000 minutes is 2.58+0.33=2.91, giving 3w.
			dif = Math.round((dif / 10080.0f) + 0.33);
			return "" + dif + "w";
		}
		else if (dif >= 50400)				// Else to years
		{
			// Ages of 50400 minutes or more show the crawl month and year in the default locale.
			Date d = new Date(artDate);
			SimpleDateFormat df = new SimpleDateFormat("MMM yyyy");
			return df.format(d);
		}
		return "";
	}


	/**
	 * Restarts background fetching only where it is already running, which makes it read the sync
	 * interval again without starting work when no fetching is active.
	 */
	public static void restartServices()
	{
		// Restart service if needed
		try
		{
			if (Build.VERSION.SDK_INT < 25)
			{
				Log.d(TAG_WIDGET, "Starting InoReaderWidget service");
				if (isWidgetServiceRunning(InoReaderApp.context))
				{
					Intent i_service = new Intent(InoReaderApp.context, ArticlesWidgetUpdateService.class);
					InoReaderApp.context.stopService(i_service);
					i_service = new Intent(InoReaderApp.context, ArticlesWidgetUpdateService.class);
					InoReaderApp.context.startService(i_service);
				}
			}
			else
			{
				if (isJobServiceOn(InoReaderApp.context))
					startJobService();
			}
		}
		catch (Exception e)
		{
		}
	}


	/**
	 * Matches by class name in the running-services list; the nested class is named with the $
	 * separator.
	 */
	private static boolean isWidgetServiceRunning(Context context)
	{
		// Check if service is running
		ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			if ("com.obroto.inoreader.InoReaderArticlesWidget$ArticlesWidgetUpdateService".equals(service.service.getClassName()))
			{
				return true;
			}
		}
		return false;
	}


	/**
	 * True when a job with JOB_ARTICLES_ID is scheduled; from API 25, onReceive takes this as the
	 * sign that background fetching is on.
	 */
	public static boolean isJobServiceOn(Context context)
	{
		List<JobInfo> jobs = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();

		for (JobInfo jobInfo : jobs)
		{
			if (jobInfo.getId() == JOB_ARTICLES_ID)
			{
				android.util.Log.i(TAG_WIDGET, "Scheduling jobs ID: " + jobInfo.getId());
				return true;
			}
		}
		return false;
	}


	public static void startJobService()
	{
		try
		{
			List<JobInfo> pending_jobs = ((JobScheduler) InoReaderApp.context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();

			// Output currently pending jobs...
			if (pending_jobs.size() > 0)
			{
				for (JobInfo jobInfo : pending_jobs)
					Log.i("INOREADER", "Pending jobs: " + jobInfo.getId());
			}
			JobInfo.Builder builder = new JobInfo.Builder(JOB_ARTICLES_ID, new ComponentName(InoReaderApp.context, WidgetArticlesJobService.class));
			// The period is the sync interval in minutes times 60000 ms; for example, 30 gives
			// 1,800,000 ms.
			builder.setPeriodic(InoReaderApp.settings.GetSyncInterval() * DateUtils.MINUTE_IN_MILLIS);
			// Persisted, so the job remains scheduled across a device reboot.
			builder.setPersisted(true);
			Log.i(TAG_WIDGET, "Scheduling job");
			JobScheduler jobScheduler = (JobScheduler) InoReaderApp.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			// Any exception, such as settings not yet loaded, is only logged and leaves the
			// previous schedule in place.
			jobScheduler.schedule(builder.build());
		}
		catch (Exception e)
		{
			Log.i(TAG_WIDGET, "Wricled widget startJobService exception: " + e.toString());
		}
	}


	public static void stopJobService()
	{
		try
		{
			JobScheduler jobScheduler = (JobScheduler) InoReaderApp.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

			List<JobInfo> pending_jobs = (jobScheduler).getAllPendingJobs();

			if (pending_jobs.size() > 0)
			{
				for (JobInfo jobInfo : pending_jobs)
					Log.i("INOREADER", "Pending jobs: " + jobInfo.getId());

				// Cancel runs only when some job is pending, and it removes only this widget job's
				// id.
				jobScheduler.cancel(JOB_ARTICLES_ID);
			}
		}
		catch (Exception e)
		{
			Log.i(TAG_WIDGET, "Wricled widget stopJobService exception: " + e.toString());
		}
	}


	/**
	 * Supplies the flipper's pages; each widget gets its own factory through the widget id in its
	 * adapter intent.
	 */
	public static class ArticlesWidgetService extends RemoteViewsService
	{
		@Override
		public RemoteViewsFactory onGetViewFactory(Intent intent)
		{
			Log.i(TAG, "onGetViewFactory()");
			return new ViewFactory(intent);
		}

		private static final String TAG = "ArticlesWidgetService";

		/**
		 * Fallback backgrounds for pages that have neither an image nor a usable feed colour,
		 * picked by page position.
		 */
		private static String[] colors =
		{
			"#458AFF",		// Opera Blue
			"#FF4545",		// Red
			"#9C45FF",		// Violet
			"#DA45FF",		// Magenta
			"#FF7300",		// Orange
			"#12C705",		// Green
			"#CA0075",		// Dark Pink
			"#45BBFF",		// Opera light Blue
			"#FFCF27",		// Gold
			"#7C7D7D",		// Opera Grey
		};

		private static int color_idx = 0;

		private class ViewFactory implements RemoteViewsFactory
		{
			/**
			 * Widget id taken from the adapter intent; 0 when the extra is missing.
			 */
			private int mInstanceId = 0;
			private Date mUpdateDate = new Date();

			public ViewFactory(Intent intent)
			{
				mInstanceId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			}


			@Override
			public void onCreate()
			{
				Log.i(TAG, "onCreate()");
			}

			@Override
			public void onDataSetChanged()
			{
				Log.i(TAG, "onDataSetChanged()");
				mUpdateDate = new Date();
			}


			@Override
			public void onDestroy()
			{
				Log.i(TAG, "onDestroy()");
			}


			@Override
			public int getCount()
			{
				int result = 0;

				try
				{
					// The page count is the size of this widget's cached list, or 0 when none is
					// cached.
					if (mapWidgetArticles.get(mInstanceId) != null)
						result = mapWidgetArticles.get(mInstanceId).size();
				}
				catch (Exception e)
				{
					Log.e(TAG, "getCount() [Ex1][" + e.toString() + "]");
				}
				Log.i(TAG, "getCount(): " + result + "[" + mInstanceId + "]");
				return result;
			}


			@Override
			public RemoteViews getViewAt(int position)
			{
				Log.i(TAG, "getViewAt(): " + position + "[" + mInstanceId + "]");
				// A missing list or an out-of-range position returns this layout blank.
				RemoteViews result = new RemoteViews(getPackageName(), R.layout.articles_widget_page);

				SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance();

				int widgetId = mInstanceId;
				try
				{
					if (mapWidgetArticles.get(widgetId) != null)
						if (position < mapWidgetArticles.get(widgetId).size())
						{
							InoFeedArticle article = mapWidgetArticles.get(widgetId).get(position);
							Bitmap imageMain = null;
							int bgColor = 0;
							// Loads the image synchronously; getViewAt runs off the main thread,
							// so blocking on Glide's future is allowed here. Any failure leaves
							// imageMain null, and the page falls back to a solid colour.
							if (article.cardImageUrl != null && article.cardImageUrl.length() > 0)
							{
								try
								{
									imageMain = Glide
													.with(InoReaderApp.context).
													asBitmap().
													load(article.cardImageUrl).
													submit(512, 512).
													get();
									result.setImageViewBitmap(R.id.image_article, imageMain);
								}
								catch (Exception e)
								{
								}
							}
							if (imageMain != null)
							{
								result.setViewVisibility(R.id.image_article, View.VISIBLE);
							}
							else
							{
								result.setViewVisibility(R.id.image_article, View.GONE);
								// The feed colour is used only when the map holds a non-zero entry
								// for the article's origin.
								if (InoReaderApp.dataManager.mapItemColors.get(article.origin_id) != null)
									if (InoReaderApp.dataManager.mapItemColors.get(article.origin_id) != 0)
										bgColor = InoReaderApp.dataManager.mapItemColors.get(article.origin_id);
								Log.i(TAG, "BGCOLOR: " + String.format("%08X", bgColor) + "DARK_INTENSITY: " + Colors.dartIntensity(bgColor));
								// Fall back to a palette color when there is no usable feed color
								if (bgColor == 0 || Colors.dartIntensity(bgColor) < 0.20)
								{
									// The palette index cycles with position; for example, page 13
									// with ten colours uses index 3.
									color_idx = position % colors.length;
									bgColor = Color.parseColor(colors[color_idx]);
								}

								result.setInt(R.id.widget_page, "setBackgroundColor", bgColor);
								// Transparent overlays let the solid page colour show through
								// behind the text.
								result.setInt(R.id.ll_top_gradient, "setBackgroundColor", 0);
								result.setInt(R.id.ll_info, "setBackgroundColor", 0);

							}

							AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
							Bundle options = appWidgetManager.getAppWidgetOptions(mInstanceId);
							int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

							Log.i(TAG, "WIDGET HEIGHT: " + minHeight);
							result.setTextViewText(R.id.text_article_title, article.title);
							result.setTextViewText(R.id.text_feed_title, article.origin_title);
							result.setTextViewText(R.id.text_art_date, " / " + getArtTime(article));

							// Only ARTICLE_ID travels in the fill-in intent; the action and widget
							// id come from the template PendingIntent set in updateWidgetFromDb,
							// and onReceive reads both.
							Bundle bundle = new Bundle();
							bundle.putLong("ARTICLE_ID", article.id);
							Intent intent = new Intent();
							intent.setPackage(getPackageName());
							intent.putExtras(bundle);

							// Set click action
							result.setOnClickFillInIntent(R.id.articles_widget_content, intent);
						}
				}
				catch (Exception e)
				{
					Log.e(TAG, "getViewAt(): [Ex]" + position + "[" + e.toString() + "]");
				}

				return result;
			}


			@Override
			public RemoteViews getLoadingView()
			{
				Log.i(TAG, "getLoadingView()");
				// Returning null makes the host show its default loading view.
				return null;
			}


			@Override
			public int getViewTypeCount()
			{
				Log.i(TAG, "getViewTypeCount(): 1[" + mInstanceId + "]");
				return 1;
			}


			@Override
			public long getItemId(int position)
			{
				Log.i(TAG, "getItemId(): " + position);
				// The position serves as the item id and is reported as stable.
				return position;
			}


			@Override
			public boolean hasStableIds()
			{
				Log.i(TAG, "hasStableIds()");
				return true;
			}
		}
	}

	/**
	 * Rebinds one widget: if reloadDB is true it reads the widget's articles from the database on
	 * the calling thread, then builds and pushes the full RemoteViews on the main thread.
	 */
	public static void updateWidgetFromDb(final Context context, final int widgetId, final boolean reloadDB)
	{
		Log.i(TAG_WIDGET, "InoReaderArticlesWidget updateWidgetFromDb: " + widgetId + "{RELOAD: " + reloadDB + "}");
		String stream = InoReaderApp.loadIdPref(context, widgetId);
		Log.i(TAG_WIDGET, "Widget id(updateWidgetFromDb): " + Integer.toString(widgetId) + " -->" + stream);
		// Widgets for which loadIdPref returns null are left untouched.
		if (stream != null)
		{
			try
			{
				final List<InoFeedArticle> finalWidgetArticles = (reloadDB ? InoReaderApp.db_widget.getArticles(widgetId) : null);
				Runnable aRunnable = new Runnable()
				{
					public void run()
					{
						// An empty or absent database result keeps the current cache instead of
						// blanking the widget.
						if (finalWidgetArticles != null && finalWidgetArticles.size() > 0)
							mapWidgetArticles.put(widgetId, finalWidgetArticles);

						AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
						RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.articles_widget);
						rv.setViewVisibility(R.id.pb_widget_articles_loading, View.GONE);

						// Set the adapter for the page flipper.
						Intent intent = new Intent(context, ArticlesWidgetService.class);
						intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
						// Putting the intent's own URI into its data makes each widget's adapter
						// intent distinct, so the system keeps a separate factory per widget
						// instead of sharing one.
						intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
						rv.setRemoteAdapter(R.id.page_flipper, intent);

						// to perform any action on click of list item .
						Intent clickIntent = new Intent(context, InoReaderArticlesWidget.class);
						clickIntent.setAction("com.obroto.inoreader.WIDGET_ACTION");
						clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
						// The same technique applies to the click template: request code 0 is
						// shared, so the per-widget data is what keeps the PendingIntents apart.
						clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
						PendingIntent clickPI = PendingIntent.getBroadcast(context,
										0, clickIntent,
										PendingIntent.FLAG_UPDATE_CURRENT |
														InoReaderApp.Pending_Intent_FLAG_MUTABLE);
						// The template has to accept the fill-in extras from getViewAt so that
						// ARTICLE_ID reaches onReceive.
						rv.setPendingIntentTemplate(R.id.page_flipper, clickPI);

						// When the image is clicked open the app
						Intent mainActivityIntent = new Intent(Intent.ACTION_MAIN);
						mainActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						mainActivityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
						mainActivityIntent.setComponent(new ComponentName("com.obroto.inoreader", "com.obroto.inoreader.activities.BootstrapActivity"));
						PendingIntent pendingIntentMain = PendingIntent.getActivity(context, widgetId, mainActivityIntent, InoReaderApp.Pending_Intent_FLAG_MUTABLE);
						rv.setOnClickPendingIntent(R.id.image_article, pendingIntentMain);

						rv.setOnClickPendingIntent(R.id.ll_refresh, getPendingSelfIntent(context, REFRESH_CLICKED, widgetId));
						rv.setOnClickPendingIntent(R.id.ll_arrow_left, getPendingSelfIntent(context, LEFT_CLICKED, widgetId));
						rv.setOnClickPendingIntent(R.id.ll_arrow_right, getPendingSelfIntent(context, RIGHT_CLICKED, widgetId));
						Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
						int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

						rv.setViewVisibility(R.id.ll_logo, minHeight < 120 ? View.GONE : View.VISIBLE);
						rv.setViewVisibility(R.id.ll_refresh, minHeight < 120 ? View.GONE : View.VISIBLE);

						// Rebinding always returns the flipper to the first, newest article.
						rv.setDisplayedChild(R.id.page_flipper, 0);
						// This makes the factory's onDataSetChanged run and the pages be requested
						// again from the cache.
						appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.page_flipper);
						appWidgetManager.updateAppWidget(widgetId, rv);
					}
				};
				InoReaderApp.mainHandler.post(aRunnable);
			}
			catch (Exception e)
			{
				Log.e(TAG_WIDGET, "updateWidgetsFromDb exception: " + e.toString());
			}
		}
	}

	/**
	 * Holds the running rebind thread; while it is set, further updateWidgetsFromDb calls are
	 * ignored, and the thread clears it when done.
	 */
	private static Thread threadUpdateWidgetsFromDB = null;
	public static void updateWidgetsFromDb(final Context context, final boolean reloadDB)
	{
		Log.i(TAG_WIDGET, "InoReaderArticlesWidget updateWidgetsFromDb ...");
		if (threadUpdateWidgetsFromDB == null)
		{
			try
			{
				threadUpdateWidgetsFromDB = new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							ComponentName widgetIds = new ComponentName(context, InoReaderArticlesWidget.class);
							AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
							int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetIds);

							// Each call posts its own main-thread update; with reloadDB, the
							// database reads happen on this worker thread.
							for (int i = 0; i < appWidgetIds.length; i++)
								updateWidgetFromDb(context, appWidgetIds[i], reloadDB);
						}
						catch (Exception e)
						{
						}
						// Cleared even after an exception, so later calls can start a new pass.
						threadUpdateWidgetsFromDB = null;
					}
				});
				if (threadUpdateWidgetsFromDB.getState() == Thread.State.NEW)
					threadUpdateWidgetsFromDB.start();
			}
			catch (Exception e)
			{
			}
		}
	}


	private static Thread threadJobService = null;
	/**
	 * Fetches new articles for each widget whose interval has elapsed and merges them into the
	 * cache. It then saves the cache to the database and deletes files in widget_data that belong
	 * to no cached article. It runs on the timer or job worker thread and blocks on network I/O.
	 */
	public static void fetchData()
	{
		WindowManager wm = (WindowManager) InoReaderApp.context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		mScreenWidth = size.x;
		mScreenHeight = size.y;


		String path = InoReaderApp.context.getFilesDir() + File.separator + "widget_data";
		File f = new File(path);
		// Creates the widget_data folder before the cleanup at the end lists it.
		f.mkdirs();

		userKey = InoReaderApp.dataManager.userKey;
		// Without a user key nothing is fetched, and the database and files are left as they are.
		if (MiscUtils.isNullOrEmpty(userKey))
		{
			Log.e(TAG_WIDGET, "Empty user key ...");
			return;
		}
		long sync_interval = InoReaderApp.settings.GetSyncInterval();
		ComponentName widgetIds = new ComponentName(InoReaderApp.context.getApplicationContext(), InoReaderArticlesWidget.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(InoReaderApp.context.getApplicationContext());
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetIds);
		for (int i = 0; i < appWidgetIds.length; i++)
		{
			int widgetId = appWidgetIds[i];
			long lastUpdate;
			if (InoReaderArticlesWidget.mapLastUpdate != null && InoReaderArticlesWidget.mapLastUpdate.get(widgetId) != null)
				lastUpdate = InoReaderArticlesWidget.mapLastUpdate.get(widgetId);
			else
				lastUpdate = 0;

			long curTime = System.currentTimeMillis();
			// Due when the elapsed time is within one second of the interval: with 30 minutes and
			// lastUpdate 1,000,000, any curTime from 2,799,000 on qualifies, and a lastUpdate of 0
			// is always due.
			if ((curTime + 1000) >= (lastUpdate + 1000 * 60 * sync_interval))
			{
				long newestTimestamp = 0L;
				String stream = InoReaderApp.loadIdPref(InoReaderApp.context.getApplicationContext(), widgetId);
				Log.i(TAG_WIDGET, "Widget id(fetchData): " + Integer.toString(widgetId) + " -->" + stream);
				if (stream != null)
				{
					try
					{
						// The first cached article is taken as the newest, since merging keeps new
						// results in front.
						if (mapWidgetArticles.get(widgetId) != null && mapWidgetArticles.get(widgetId).size() > 0)
							newestTimestamp = mapWidgetArticles.get(widgetId).get(0).timestampUsec;
					}
					catch (Exception e)
					{
						Log.i(TAG_WIDGET, "fetchData exception: " + e.toString());
					}
					try
					{
						String url = "", params = "";
						String encodedStream = URLEncoder.encode(stream, "utf-8");
						url = InoReaderApp.server_address + "stream/contents/" + encodedStream;

						params += "?ino=reader&output=json" +
										"&pictures=1" +
										"&annotations=1" +
										"&summaries=1";

						// The exclusion parameter is added only when cached articles exist, that
						// is, on incremental fetches; the first fetch requests the latest items
						// without it.
						String param_date = (newestTimestamp > 0 ? "&xt=user/-/state/com.google/read" : "");

						params += param_date +
										"&ot=" + newestTimestamp +
										"&n=" + MAX_WIDGET_ARTICLES;

						url += params;
						url = url + "&AppId=" + "YOUR_APP_ID" + "&AppKey=" + "YOUR_APP_KEY";

						JsonInoArticles task = new JsonInoArticles();
						InoFeedArticleResult object = task.GetInoWidgetArticles(url, null, InoReaderApp.magazineImageSize);

						// A failed or empty response leaves both the cache and the last-update
						// time unchanged, so the widget stays due and is tried again on the next
						// pass.
						if (object != null && object.success && object.inoFeedArticles.size() > 0)
						{
							Log.i("INOREADER", "Get widget articles service fetched: " + stream + "[" + object.inoFeedArticles.size() + "]");
							for (InoFeedArticle article : object.inoFeedArticles)
							{
								article.non_removeable = 1;
								// Plain-text copy of the HTML body, built once here.
								article.textContent = Html.fromHtml(article.content).toString();
							}
							if (object.inoFeedArticles.size() > 0)
							{
								List<InoFeedArticle> prevList = mapWidgetArticles.get(widgetId);
								// New articles go in front of the previous ones; the combined list
								// is then trimmed from the end, so the oldest articles drop out.
								mapWidgetArticles.put(widgetId, object.inoFeedArticles);
								if (prevList != null)
									mapWidgetArticles.get(widgetId).addAll(prevList);

								// Keep at most MAX_WIDGET_ARTICLES articles
								while (mapWidgetArticles.get(widgetId).size() > MAX_WIDGET_ARTICLES)
									mapWidgetArticles.get(widgetId).remove(mapWidgetArticles.get(widgetId).size() - 1);
							}
							if (InoReaderArticlesWidget.mapLastUpdate != null)
							{
								// The recorded time is when this widget's check began, not when
								// the request ended.
								InoReaderArticlesWidget.mapLastUpdate.put(widgetId, curTime);
								InoReaderApp.saveWidgetUpdateTimes("WIDGET_ARTICLES", InoReaderArticlesWidget.mapLastUpdate);
							}
						}
					}
					catch (Exception e)
					{
						Log.e("INOREADER", "Get widget articles service exception: " + e.toString());
					}
				}
			}
			else
				Log.i(TAG_WIDGET, "Last update time: [" + lastUpdate + ":" + sync_interval + "]");
		}


		Log.i("INOREADER", "==== UPDATING WIDGET ARTICLE ====");
		try
		{
			// Update widget articles
			InoReaderApp.db_widget.updateArticles(mapWidgetArticles);
			// Remove widget articles
			String root = InoReaderApp.context.getFilesDir() + "/widget_data";
			File widget_dir = new File(root);
			File[] widget_files = widget_dir.listFiles();
			for (int i = 0; i < widget_files.length; i++)
			{
				// Names with at least one underscore are read as widget id, then article id; other
				// names are skipped.
				String[] split = widget_files[i].getName().split("_");
				if (split.length > 1)
				{
					String widgetId = split[0];
					String articlId = split[1];
					if (widgetId != null && articlId != null)
					{
						boolean found = false;
						if (mapWidgetArticles.get(Integer.parseInt(widgetId)) != null)
							for (InoFeedArticle art : mapWidgetArticles.get(Integer.parseInt(widgetId)))
							{
								if (art.id == Long.parseLong(articlId))
								{
									found = true;
									break;
								}
							}
						// Delete files of articles no longer shown in the widget
						if (!found)
						{
							File artFile = new File(widget_files[i].getAbsolutePath());
							artFile.delete();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any listing or parse failure ends the cleanup for this pass; the database update
			// above has already run.
			Log.e(TAG_WIDGET, "Files romve exception: " + e.toString());
		}
	}
}
