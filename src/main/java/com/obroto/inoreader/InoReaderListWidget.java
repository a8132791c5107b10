package com.obroto.inoreader;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.obroto.inoreader.activities.BootstrapActivity;
import com.obroto.inoreader.httpreq.JsonInoArticles;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoFeedArticleResult;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.MiscUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The list widget: the newest articles (at most MAX_WIDGET_ARTICLES) of the stream chosen in
 * WidgetConfigActivity, in a scrolling list under the stream's title. The list's factory fetches
 * them from the server when they are due (once per sync interval, on the refresh button, after a
 * new configuration) and keeps them in db_widget for when it cannot. Tapping an article opens it
 * through BootstrapActivity; tapping the title opens the app on the stream.
 */
public class InoReaderListWidget extends AppWidgetProvider
{
	public static final String TAG_WIDGET = "LIST_WIDGET";
	private static final String LIST_ITEM_CLICKED = "com.obroto.inoreader.LIST_WIDGET_ACTION";
	private static final String REFRESH_CLICKED = "listWidgetRefreshClick";
	private static final int MAX_WIDGET_ARTICLES = 20;

	/** Each widget's articles, newest first, as last fetched or read back from db_widget. */
	public static LinkedHashMap<Integer, List<InoFeedArticle>> mapWidgetArticles = new LinkedHashMap<>();
	/** When each widget's articles were last fetched (0: due now). */
	public static LinkedHashMap<Integer, Long> mapLastUpdate = InoReaderApp.loadWidgetUpdateTimes("WIDGET_LIST");

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		Log.i(TAG_WIDGET, "InoReaderListWidget onUpdate ...");
		for (int widgetId : appWidgetIds)
			updateWidget(context, widgetId);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		super.onDeleted(context, appWidgetIds);
		LinkedHashMap<Integer, List<InoFeedArticle>> cleared = new LinkedHashMap<>();
		for (int widgetId : appWidgetIds)
		{
			mapWidgetArticles.remove(widgetId);
			mapLastUpdate.remove(widgetId);
			cleared.put(widgetId, new ArrayList<InoFeedArticle>());
		}
		InoReaderApp.db_widget.updateArticles(cleared);
		InoReaderApp.saveWidgetUpdateTimes("WIDGET_LIST", mapLastUpdate);
		InoReaderApp.trackEvent(context, "Widget", "Action", "Widget list deleted", 1L);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);
		String action = intent.getAction();
		int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		if (LIST_ITEM_CLICKED.equals(action))
		{
			// The user tapped an article: opened as from a notification, in the widget's stream.
			InoReaderApp.trackEvent(context, "Widget", "Button", "Open list article", 1L);
			String stream = InoReaderApp.loadIdPref(context, widgetId);
			if (stream == null || stream.equals(InoReaderWidget.READING_LIST))
				stream = "state/com.google/root";
			long articleId = intent.getLongExtra("ARTICLE_ID", 0L);
			Log.i(TAG_WIDGET, "List widget article: " + articleId + " [" + stream + "]");
			Intent mainActivityIntent = new Intent(context, BootstrapActivity.class);
			mainActivityIntent.putExtra("NotificationId", -1);
			mainActivityIntent.putExtra("FromNotification", true);
			mainActivityIntent.putExtra("link", "/" + articleId);
			mainActivityIntent.putExtra("Stream", stream);
			mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mainActivityIntent);
		}
		else if (REFRESH_CLICKED.equals(action))
		{
			// The widget becomes due, and its list fetches again.
			InoReaderApp.trackEvent(context, "Widget", "Button", "Refresh list", 1L);
			mapLastUpdate.put(widgetId, 0L);
			InoReaderApp.saveWidgetUpdateTimes("WIDGET_LIST", mapLastUpdate);
			AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(widgetId, R.id.list_widget_list);
		}
	}

	/**
	 * Drops the widget's articles (in memory and in db_widget) and makes it due, then shows the
	 * widget again, so its list fetches the stream it is configured for now.
	 */
	public static void clearWidgetData(Context context, int widgetId)
	{
		Log.i(TAG_WIDGET, "clearWidgetData: " + widgetId);
		mapWidgetArticles.put(widgetId, new ArrayList<InoFeedArticle>());
		LinkedHashMap<Integer, List<InoFeedArticle>> cleared = new LinkedHashMap<>();
		cleared.put(widgetId, new ArrayList<InoFeedArticle>());
		InoReaderApp.db_widget.updateArticles(cleared);
		mapLastUpdate.put(widgetId, 0L);
		InoReaderApp.saveWidgetUpdateTimes("WIDGET_LIST", mapLastUpdate);
		updateWidget(context, widgetId);
	}

	/** The widget's views: the stream's title, the list with its adapter and the click intents. */
	static void updateWidget(Context context, int widgetId)
	{
		String stream = InoReaderApp.loadIdPref(context, widgetId);
		Log.i(TAG_WIDGET, "Widget id(updateWidget): " + widgetId + " -->" + stream);
		if (stream == null)
			return;

		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.list_widget);
		rv.setInt(R.id.list_widget_header, "setBackgroundColor", Colors.TOPBAR_COLOR[Colors.currentTheme]);
		rv.setTextViewText(R.id.text_list_widget_title, InoReaderWidget.streamTitle(context, InoReaderApp.db.getAllItems(), stream));
		rv.setTextColor(R.id.text_list_widget_title, Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]);
		rv.setInt(R.id.image_list_widget_refresh, "setColorFilter", Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]);
		rv.setInt(R.id.list_widget_list, "setBackgroundColor", Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		rv.setInt(R.id.list_widget_empty, "setBackgroundColor", Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		rv.setTextColor(R.id.list_widget_empty, Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

		Intent intent = new Intent(context, ListWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// The intent as its own data URI makes it differ per widget, so widgets don't share one
		// adapter.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		rv.setRemoteAdapter(R.id.list_widget_list, intent);
		rv.setEmptyView(R.id.list_widget_list, R.id.list_widget_empty);

		Intent clickIntent = new Intent(context, InoReaderListWidget.class);
		clickIntent.setAction(LIST_ITEM_CLICKED);
		clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
		rv.setPendingIntentTemplate(R.id.list_widget_list, PendingIntent.getBroadcast(context, widgetId, clickIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | InoReaderApp.Pending_Intent_FLAG_MUTABLE));

		Intent refreshIntent = new Intent(context, InoReaderListWidget.class);
		refreshIntent.setAction(REFRESH_CLICKED);
		refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		rv.setOnClickPendingIntent(R.id.image_list_widget_refresh, PendingIntent.getBroadcast(context, widgetId, refreshIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | InoReaderApp.Pending_Intent_FLAG_MUTABLE));
		rv.setOnClickPendingIntent(R.id.text_list_widget_title, InoReaderWidget.openStreamIntent(context, widgetId, stream));

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.updateAppWidget(widgetId, rv);
		appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.list_widget_list);
	}

	/**
	 * Fetches the stream's newest articles into the widget's list and db_widget, and marks the
	 * widget updated. Nothing changes without a signed-in user, a connection or an answer.
	 */
	static void fetchArticles(int widgetId, String stream)
	{
		String userKey = InoReaderApp.dataManager.userKey;
		if (MiscUtils.isNullOrEmpty(userKey) || !InoReaderApp.isOnline())
		{
			Log.e(TAG_WIDGET, "No user key or no connection ...");
			return;
		}
		try
		{
			String url = InoReaderApp.server_address + "stream/contents/" + URLEncoder.encode(stream, "utf-8")
					+ "?ino=reader&output=json&n=" + MAX_WIDGET_ARTICLES
					+ "&AppId=YOUR_APP_ID&AppKey=YOUR_APP_KEY";
			InoFeedArticleResult result = new JsonInoArticles().GetInoWidgetArticles(url, null, InoReaderApp.magazineImageSize);
			if (result == null || !result.success)
				return;

			List<InoFeedArticle> articles = new ArrayList<>();
			for (InoFeedArticle article : result.inoFeedArticles)
			{
				if (articles.size() == MAX_WIDGET_ARTICLES)
					break;
				article.non_removeable = 1;
				articles.add(article);
			}
			Log.i(TAG_WIDGET, "List widget articles fetched: " + stream + "[" + articles.size() + "]");
			mapWidgetArticles.put(widgetId, articles);
			LinkedHashMap<Integer, List<InoFeedArticle>> fetched = new LinkedHashMap<>();
			fetched.put(widgetId, articles);
			InoReaderApp.db_widget.updateArticles(fetched);
			mapLastUpdate.put(widgetId, System.currentTimeMillis());
			InoReaderApp.saveWidgetUpdateTimes("WIDGET_LIST", mapLastUpdate);
			InoReaderApp.update_widget_list = false;
		}
		catch (Exception e)
		{
			Log.e(TAG_WIDGET, "List widget fetch exception: " + e.toString());
		}
	}

	public static class ListWidgetService extends RemoteViewsService
	{
		@Override
		public RemoteViewsFactory onGetViewFactory(Intent intent)
		{
			return new ViewFactory(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		}

		private class ViewFactory implements RemoteViewsFactory
		{
			private final int widgetId;
			/** What the list shows: a copy taken in onDataSetChanged. */
			private List<InoFeedArticle> articles = new ArrayList<>();

			ViewFactory(int widgetId)
			{
				this.widgetId = widgetId;
			}

			@Override
			public void onCreate()
			{
			}

			/**
			 * Runs off the main thread: reads the stored articles the first time, fetches when
			 * the widget is due (its sync interval has passed, or update_widget_list asks for it).
			 */
			@Override
			public void onDataSetChanged()
			{
				String stream = InoReaderApp.loadIdPref(ListWidgetService.this, widgetId);
				if (stream == null)
				{
					articles = new ArrayList<>();
					return;
				}
				if (mapWidgetArticles.get(widgetId) == null)
				{
					List<InoFeedArticle> stored = InoReaderApp.db_widget.getArticles(widgetId);
					mapWidgetArticles.put(widgetId, stored != null ? stored : new ArrayList<InoFeedArticle>());
				}
				Long lastUpdate = mapLastUpdate.get(widgetId);
				long interval = InoReaderApp.settings.GetSyncInterval() * 60000L;
				if (InoReaderApp.update_widget_list || lastUpdate == null || System.currentTimeMillis() >= lastUpdate + interval)
					fetchArticles(widgetId, stream);
				articles = new ArrayList<>(mapWidgetArticles.get(widgetId));
			}

			@Override
			public void onDestroy()
			{
			}

			@Override
			public int getCount()
			{
				return articles.size();
			}

			@Override
			public RemoteViews getViewAt(int position)
			{
				RemoteViews rv = new RemoteViews(getPackageName(), R.layout.list_widget_item);
				if (position >= articles.size())
					return rv;
				InoFeedArticle article = articles.get(position);
				rv.setTextViewText(R.id.text_list_widget_article, article.title);
				rv.setTextColor(R.id.text_list_widget_article, Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
				rv.setTextViewText(R.id.text_list_widget_info, article.origin_title + " / " + InoReaderArticlesWidget.getArtTime(article));
				rv.setTextColor(R.id.text_list_widget_info, Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

				// Filled into the list's click template: which article was tapped.
				Intent fillIn = new Intent();
				fillIn.putExtra("ARTICLE_ID", (long) article.id);
				rv.setOnClickFillInIntent(R.id.list_widget_item, fillIn);
				return rv;
			}

			@Override
			public RemoteViews getLoadingView()
			{
				return null;
			}

			@Override
			public int getViewTypeCount()
			{
				return 1;
			}

			@Override
			public long getItemId(int position)
			{
				return position < articles.size() ? articles.get(position).id : position;
			}

			@Override
			public boolean hasStableIds()
			{
				return true;
			}
		}
	}
}
