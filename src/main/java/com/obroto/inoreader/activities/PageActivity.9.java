package com.obroto.inoreader.activities;
import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.fragments.ContentFragment;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;

import java.net.URLEncoder;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one article per pager page; article list, index and paging state are held in
 * InoReaderApp.dataManager and changed here only on the main thread.
 */
public class PageActivity extends AppCompatActivity implements  KeyListener, AppActionListener
{
	public Activity context = null;
	public PageActivity self = null;
	public ViewPager pager = null;
	public FragmentStatePagerAdapter adapter = null;

	public Map<Integer, ContentFragment> mPageReferenceMap;

	FrameLayout fl_load_content;

	TextView tv_loadArticles;

	GetArticlesFromDbTask giafdb = null;
	GetInoArticlesTask giat = null;

	GetSingleArticleFromDbTask gsafdb = null;

	boolean loadingNewOfflineArticles;

	int textSize = InoReaderApp.settings.GetTextSize() + 1;
	int pagerPreviousItem = -1;

	@SuppressWarnings("deprecation")
	public class GetUserInfo extends AsyncTask<Void, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Void... params)
		{
			NetRequests nr = new NetRequests();
			JSONObject jo = nr.getJSONFromUrl(InoReaderApp.server_address + "user-info?ino=reader&AppId=YOUR_APP_ID&AppKey=YOUR_APP_KEY", null);
			return jo;
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{
			JSONArray arraySources  = null;
			try
			{
				// An expired login closes the activity before the response is read.
				if (InoReaderApp.expiredAuth)
				{
					finish();
					return;
				}
				arraySources = result.getJSONArray("connectedAccounts");
			}
			catch (JSONException e)
			{
			}
			// Accounts are appended, so repeated calls can add the same account again.
			if(arraySources!=null)
				for (int i = 0; i < arraySources.length(); i++)
					InoReaderApp.dataManager.userInfo.connectedAccounts.add(arraySources.optString(i));
		}
	}

	public void GetArticles()
	{
		String item_id = InoReaderApp.dataManager.item_id;
		// Only one load at a time; a call while articles or content are loading does nothing.
		if (InoReaderApp.dataManager.mArticlesLoading || InoReaderApp.dataManager.mContentLoading) return;

		// Falls back to the local database when offline, on a connection problem, or for an
		// offline item of a professional user with no pending "nt" bound; a single "/article/"
		// item always goes online.
		if(!InoReaderApp.isOnline() || InoReaderApp.dataManager.connectionProblem || (InoReaderApp.dataManager.userInfo != null && InoReaderApp.dataManager.isProfessionalUser() && InoReaderApp.dataManager.isOfflineItem(InoReaderApp.dataManager.item_id) && InoReaderApp.dataManager.art_req_nt.length()<=0 && !item_id.equals("/article/")))
		{
			GetArticlesFromDb();
			return;
		}

		tv_loadArticles.setText(getResources().getString(R.string.content_loading));

		fl_load_content.setVisibility(View.VISIBLE);
		pager.setVisibility(View.GONE);

		InoReaderApp.dataManager.mContentLoading = true;

		// An empty continuation means a fresh first page, so the old list is dropped before
		// loading.
		if (InoReaderApp.dataManager.continuation.equals(""))InoReaderApp.dataManager.mListInoArticles.clear();
		String urlString="";

		if(item_id.equals("/article/"))
		{
			// A single article already loaded (first item real) needs no request; the loading view
			// is hidden again.
			if(InoReaderApp.dataManager.mListInoArticles.size()>0 && InoReaderApp.dataManager.mListInoArticles.get(0).visual>=0)
			{
				InoReaderApp.dataManager.mContentLoading = false;
				fl_load_content.setVisibility(View.GONE);
				pager.setVisibility(View.VISIBLE);
				return;
			}
			InoReaderApp.dataManager.modeSearch = false;
			InoReaderApp.dataManager.searchFilter = null;
			// Takes the article id from the notification link after the first '/', up to "/c/" if
			// present, otherwise to the end.
			String id =  InoReaderApp.dataManager.notification.link.contains("/c/")?InoReaderApp.dataManager.notification.link.substring(InoReaderApp.dataManager.notification.link.indexOf("/")+1, InoReaderApp.dataManager.notification.link.indexOf("/c/")):InoReaderApp.dataManager.notification.link.substring(InoReaderApp.dataManager.notification.link.indexOf("/")+1, InoReaderApp.dataManager.notification.link.length());
			urlString = InoReaderApp.server_address + "stream/contents/article/" + id;
			urlString += "?ino=reader&likes=1&comments=1";
		}
		else
		{
			if(InoReaderApp.dataManager.modeSearch && InoReaderApp.dataManager.searchFilter != null)
				item_id = InoReaderApp.dataManager.searchFilter.resultsInId;

			if (item_id.endsWith("state/com.google/root"))
				urlString = InoReaderApp.server_address+"stream/contents?ino=reader&output=json&pictures=1&annotations=1&summaries=1";
			else if (item_id.endsWith("state/com.google/annotated"))
				urlString = InoReaderApp.server_address+"stream/contents/user/-/state/com.google/annotated?ino=reader&output=json&pictures=1&annotations=1&summaries=1";
			else if (item_id.endsWith("state/com.google/recently-read"))
				urlString = InoReaderApp.server_address+"stream/contents/user/-/state/com.google/recently-read?ino=reader&output=json&pictures=1&annotations=1&summaries=1";
			else if (item_id.endsWith("state/com.google/saved-web-pages"))
				urlString = InoReaderApp.server_address+"stream/contents/user/-/state/com.google/saved-web-pages?ino=reader&output=json&pictures=1&annotations=1&summaries=1";
			else if (item_id.endsWith("state/com.google/starred"))
				urlString = InoReaderApp.server_address+"stream/contents/user/-/state/com.google/starred?ino=reader&output=json&pictures=1&annotations=1&summaries=1";
			else if (item_id.endsWith("state/com.google/tags"))
				urlString = InoReaderApp.server_address+"stream/contents/user/-/state/com.google/tags?ino=reader&output=json&pictures=1&annotations=1&summaries=1";
			else if (item_id.endsWith("state/com.google/searches"))
				urlString = InoReaderApp.server_address+"stream/contents/user/-/state/com.google/searches?ino=reader&output=json&pictures=1&annotations=1&summaries=1";
			else if (item_id.startsWith("feed/") || item_id.startsWith("user/-/team/") || item_id.equals("user/-/state/com.google/broadcast") || item_id.startsWith("user/-/channel/"))
			{
				// If encoding fails the id stays empty and the URL has an empty stream path.
				String itId = "";
				try
				{
					itId = URLEncoder.encode(item_id, "utf-8");
				}
				catch (Exception e)
				{
				}
				urlString = InoReaderApp.server_address+"stream/contents/"+itId+"?ino=reader&output=json&pictures=1&annotations=1&summaries=1";
			}
			else if (item_id.contains("/label/"))
			{
				String itId = "";
				try
				{
					itId = URLEncoder.encode(item_id, "utf-8");
				}
				catch (Exception e)
				{
				}
				urlString = InoReaderApp.server_address+"stream/contents/"+itId+"?ino=reader&output=json&pictures=1&annotations=1&summaries=1";
			}
			// An item that matches no known stream builds no URL; loading is marked done instead
			// of requesting.
			if (urlString.length() < 1)
			{
				InoReaderApp.dataManager.mDone = true;

				fl_load_content.setVisibility(View.GONE);
				pager.setVisibility(View.VISIBLE);
				InoReaderApp.dataManager.mContentLoading = false;

				return;
			}


			if(InoReaderApp.dataManager.modeSearch && InoReaderApp.dataManager.searchFilter != null)
			{
				urlString += "&search_feed_popularity=" + InoReaderApp.dataManager.searchFilter.articlesFrom +
						"&search_match=" + InoReaderApp.dataManager.searchFilter.match +
						"&search_filters=" + InoReaderApp.dataManager.searchFilter.searchIn +
						"&search_order=" + InoReaderApp.dataManager.searchFilter.sortBy +
						"&search_range=" + InoReaderApp.dataManager.searchFilter.age +
						"&search_range_from=" + InoReaderApp.dataManager.searchFilter.rangeFrom +
						"&search_range_to=" + InoReaderApp.dataManager.searchFilter.rangeTo;

			}

			if(!InoReaderApp.dataManager.isLogged())
				urlString+="&skip_auth=1";



			int ch = InoReaderApp.settings.GetArticlesSortOrder();
			if (ch == 1)  urlString += "&r=o";
			else if (ch == 2) urlString += "&r=m";
			ch = InoReaderApp.settings.GetArticlesFilter();
			// The "skip read" filter is not applied to annotated items and the "only starred"
			// filter not to saved web pages.
			if (ch == 1 && !item_id.endsWith("state/com.google/annotated")) urlString+="&xt=user/-/state/com.google/read";	//skip read
			else if (ch == 2 && !item_id.endsWith("state/com.google/saved-web-pages")) urlString+="&it=user/-/state/com.google/starred";	//only starred

			//groupByFeed
			if(!InoReaderApp.dataManager.modeSearch && InoReaderApp.settings.GetArticlesGroup() == 1 && InoReaderApp.settings.GetArticlesFilter() == 1 && !item_id.startsWith("feed/") && !item_id.endsWith("state/com.google/annotated") && !item_id.endsWith("state/com.google/recently-read") && !item_id.endsWith("state/com.google/saved-web-pages"))
				urlString+="&groupByFeed=1&feedOrder="+(InoReaderApp.settings.GetSortAlphabetically()?"0":"1");

			urlString+="&n="+InoReaderApp.settings.GetNumberOfArticlesToPreload();


			urlString+=InoReaderApp.dataManager.search_query;
			urlString+=(InoReaderApp.dataManager.search_query.length()>0 && InoReaderApp.dataManager.search_global)?"&globalSearch=1":"";

			urlString+=InoReaderApp.dataManager.art_req_nt;

			// A continuation shorter than two characters counts as none and is not sent.
			if(InoReaderApp.dataManager.continuation.length() < 2)
				InoReaderApp.dataManager.continuation = "";
			urlString+=!InoReaderApp.dataManager.continuation.equals("")?"&c="+InoReaderApp.dataManager.continuation:"";
			urlString+="&AppId=YOUR_APP_ID&AppKey=YOUR_APP_KEY";
			urlString+="&likes=1&comments=1&pictures=1&annotations=1&summaries=1";
			if(InoReaderApp.settings.isDisableLoadingImages())
				urlString += "&disableImages=1";
			if(InoReaderApp.dataManager.userInfo!=null && InoReaderApp.dataManager.userInfo.imageProxyEnabled.equals("1"))
				urlString+="&imageProxy=1";
		}

		// Applies to the single-article URL too, since it sits outside the else branch.
		if(!InoReaderApp.dataManager.isFreeOrSupporterUser())
			urlString+="&versions=1";

		giat = new GetInoArticlesTask(urlString, null);
		giat.execute();
	}

	void loadNewOfflineArticles()
	{
		if(loadingNewOfflineArticles) return;
		loadingNewOfflineArticles = true;

		// Offline refresh starts from the timestamp of the first real article (visual >= 0); with
		// an empty list or a placeholder first item it passes 0.
		final Long artTime = (InoReaderApp.dataManager.mListInoArticles.size() > 0 && InoReaderApp.dataManager.mListInoArticles.get(0).visual>=0)?InoReaderApp.dataManager.mListInoArticles.get(0).timestampUsec:0L;
		new Thread()
		{
			public void run()
			{
				// Runs off the main thread and fetches at most 200 articles; the list is only
				// touched later inside the posted Runnable.
				final List<InoFeedArticle> articles = InoReaderApp.db.getArticlesWithParentId(InoReaderApp.dataManager.item_id, 200, -1, InoReaderApp.dataManager.search_term, artTime, 0L);
				for(InoFeedArticle art: articles)
					art.textContent = Html.fromHtml(art.content).toString().replace('\n', ' ').replace('\u00A0', ' ').replace('\uFFFC', ' ').trim();
				// If the activity has no context there is no main looper to post to, and the
				// loaded articles are dropped; the loading flag then stays set.
				if(context!=null)
					new Handler(context.getMainLooper()).post(new Runnable()
					{
						public void run()
						{
							try
							{
								loadingNewOfflineArticles = false;
								if(articles.size()>0)
								{
									// New offline articles are older-first in the list's head, so
									// the current index is shifted by the number inserted to stay
									// on the same article; e.g. 5 inserted at index 3 moves it to
									// 8.
									InoReaderApp.dataManager.mListInoArticles.addAll(0, articles);
									if(InoReaderApp.dataManager.article_idx>=0)
										InoReaderApp.dataManager.article_idx += articles.size();

									adapter.notifyDataSetChanged();
									// Set before setActivePage so the page change caused by the
									// jump is seen as no move from the previous item.
									pagerPreviousItem = InoReaderApp.dataManager.article_idx;
									setActivePage(InoReaderApp.dataManager.article_idx, true);
								}
							}
							catch(Exception e)
							{
								return;
							}

						}
					});
			}
		}.start();
	}

	public void DownloadOlderArticles()
	{
		Log.i("INOREADER", "DownloadOlderArticles");

		if(!InoReaderApp.isOnline() || InoReaderApp.dataManager.connectionProblem)
		{
			InoToast.show(self, getResources().getString(R.string.check_connection), Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
			return;
		}

		if(!InoReaderApp.dataManager.isOfflineItem(InoReaderApp.dataManager.item_id) || InoReaderApp.dataManager.mArticlesLoading) return;
		Long newCont = Long.valueOf(0);

		if(!InoReaderApp.dataManager.modeSearch)
		{
			// Walks backwards from the end, dropping trailing favourite articles (category_fav !=
			// 0) until the first non-favourite real article, whose timestamp becomes the new "nt"
			// bound; placeholder items (visual < 0) are skipped but kept.
			ListIterator<InoFeedArticle> li = InoReaderApp.dataManager.mListInoArticles.listIterator(InoReaderApp.dataManager.mListInoArticles.size());
			while(li.hasPrevious())
			{
				InoFeedArticle art = li.previous();
				if(art.visual<0) continue;
				if(art.category_fav == 0)
				{
					newCont = art.timestampUsec;
					break;
				}
				li.remove();
			}

			// Removing items may leave the index past the end; it is clamped to the last item, or
			// -1 when the list is empty.
			if(InoReaderApp.dataManager.article_idx>=InoReaderApp.dataManager.mListInoArticles.size())
				InoReaderApp.dataManager.article_idx=InoReaderApp.dataManager.mListInoArticles.size()-1;

			adapter.notifyDataSetChanged();
		}
		else
		{
			// In search mode the bound is "now" in microseconds (ms * 1000) and the whole list is
			// discarded.
			newCont = System.currentTimeMillis()*1000;
			InoReaderApp.dataManager.mListInoArticles.clear();
			adapter.notifyDataSetChanged();
		}

		InoReaderApp.dataManager.art_req_nt="&nt="+Long.toString(newCont);

		// A continuation of at least two characters is kept by GetArticles; this single character
		// is cleared there, so the request starts from the "nt" bound instead.
		InoReaderApp.dataManager.continuation="O";
		InoReaderApp.dataManager.mDone = false;
		GetArticles();



	}

	@SuppressWarnings("deprecation")
	void GetArticlesFromDb()
	{
		try
		{
			// Offset 0 means the first database page, so the current list is replaced instead of
			// appended.
			if(InoReaderApp.dataManager.dbOfset==0)
				InoReaderApp.dataManager.mListInoArticles.clear();

			InoReaderApp.dataManager.continuation = "";

			tv_loadArticles.setText(getResources().getString(R.string.content_loading));

			fl_load_content.setVisibility(View.VISIBLE);
			pager.setVisibility(View.GONE);

			InoReaderApp.dataManager.mContentLoading = true;

			giafdb = new GetArticlesFromDbTask(
					InoReaderApp.dataManager.item_id,
					InoReaderApp.settings.GetNumberOfArticlesToPreload(),
					InoReaderApp.dataManager.dbOfset,
					InoReaderApp.dataManager.search_term,
					InoReaderApp.dataManager.getLastArtTime(),
					InoReaderApp.dataManager.getLastArtId());
			giafdb.execute();
		}
		catch(Exception e)
		{
			return;
		}
	}

	public void AddNoMoreArticlesItem()
	{
		// A single article gets no end-of-list item; only the pager is refreshed.
		if(InoReaderApp.dataManager.item_id.equals("/article/"))
			adapter.notifyDataSetChanged();
		else
		{
			InoReaderApp.dataManager.mListInoArticles.add(InoReaderApp.dataManager.item_no_more_articles);
			adapter.notifyDataSetChanged();
		}
	}

	public void GetSingleArticleFromDb(Long article_id)
	{
		// Only one single-article task is ever started while gsafdb stays set; later calls are
		// ignored.
		if(gsafdb==null)
		{
			gsafdb = new GetSingleArticleFromDbTask(article_id);
			gsafdb.execute();
		}
	}

	public boolean ContentKey(int keyCode, android.view.KeyEvent event)
	{
		if(keyCode == android.view.KeyEvent.KEYCODE_MENU)
		{
			if(InoReaderApp.settings.GetSharingDialog())
				InoReaderApp.dataManager.defaultShare(self);
			else
				try
				{
					openShareMenu();
				}
				catch(Exception e)
				{
				}
			return true;
		}
		// This calls itself with the same arguments for every key but MENU.
		return ContentKey(keyCode, event);

	}

	@Override
	public void onPause()
	{
		pager.setBackgroundColor(Color.TRANSPARENT);

		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		Log.i("INOREADER", "*****PageActivity onResume BEGIN");

		// Black while visible, transparent while paused.
		pager.setBackgroundColor(Color.BLACK);

		if(InoReaderApp.settings.GetEnableGoogleAnalytics())
			((InoReaderApp) getApplication()).trackView(context, "Content Screen");

		InoReaderApp.dataManager.catalogContent = false;

		// successAdded is 1 after a connected account was added and 2 after it failed; it is reset
		// to 0 so the toast shows once.
		if (ShareWebView.successAdded==1)
		{
			GetUserInfo gui = new GetUserInfo();
			gui.execute((Void)null);
			InoToast.show(self, getResources().getString(R.string.connected_to_toast) + " " + InoReaderApp.dataManager.server, Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);
			ShareWebView.successAdded = 0;
		}
		else if(ShareWebView.successAdded==2)
		{
			InoToast.show(self, getResources().getString(R.string.not_connected_to_toast) + " " + InoReaderApp.dataManager.server, Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
			ShareWebView.successAdded = 0;
		}

		textSize = InoReaderApp.settings.GetTextSize() + 1;

		markArticle();
		SetIconsVisibility(InoReaderApp.dataManager.article_idx);

		Log.i("INOREADER", "*****PageActivity onResume END");


	}

	@Override
	public void onStart()
	{
        super.onStart();
    }


	@Override
	public void onStop()
	{
		super.onStop();
     	if(InoReaderApp.settings.GetEnableGoogleAnalytics())
 	       	;
	}

	public GetInoFullArticleTask getGifat(String url)
	{
		return new GetInoFullArticleTask(url, null);
	}

	public UndoInoFullArticleTask undoGifat(String url)
	{
		return new UndoInoFullArticleTask(url, null);
	}

	Thread menuVisibleDelay;
	public boolean menuIsVisible = false;

	@Override
	public void onActionModeFinished(ActionMode mode)
	{
		super.onActionModeFinished(mode);

		Log.i("++++++", "onActionModeFinished");

		// menuIsVisible stays true for 400 ms after the action mode ends; a new action mode
		// interrupts this thread so the flag is not cleared under it.
		menuVisibleDelay = new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					Thread.sleep(400);
					menuIsVisible = false;
				}
				catch (Exception e)
				{

				}

			}
		});

		menuVisibleDelay.start();
	}

	@Override
	public void onActionModeStarted(final ActionMode mode)
	{
		Log.i("++++++", "onActionModeStarted");

		if (menuVisibleDelay != null && menuVisibleDelay.isAlive())
		{
			menuVisibleDelay.interrupt();
			menuVisibleDelay = null;
		}


		final Menu menu = mode.getMenu();

		// Removes the two custom item ids from the system selection menu before they may be added
		// again below.
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getItemId() == 22122)
				menu.removeItem(22122);
			else if (menu.getItem(i).getItemId() == 22121)
				menu.removeItem(22121);
		}

		if(mPageReferenceMap.get(InoReaderApp.dataManager.article_idx) != null && mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).htmlContent != null)
			mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).htmlContent.evaluateJavascript("get_selection_offset(document.getElementById('article_content_div'));", new ValueCallback<String>()
				{
					@Override
					public void onReceiveValue(String value)
					{
						Log.i("===", "annotationsMenuEnabled string = " + value);
						try
						{
							int annotationsMenuEnabled = -1;
							// The JavaScript result arrives as a JSON string; the object text
							// between the first '{' and last '}' is parsed.
							JSONObject jval = new JSONObject(value.substring(value.indexOf("{"), value.lastIndexOf("}")+1));
							if(jval.isNull("start")) return;
							annotationsMenuEnabled = jval.getInt("start");

							// The annotation items are added only when the selection start is a
							// number above 0; null, 0 or a parse error leave the menu as it is.
							if(annotationsMenuEnabled <= 0)  return;
						}
						catch(Exception e)
						{
							Log.e("===", "annotationsMenuEnabled exception = " + e);
							return;
						}
						addAnootationMenu(menu);
						// The menu is changed asynchronously, so the mode is invalidated to redraw
						// it.
						mode.invalidate();
					}
				});
		menuIsVisible = true;
		super.onActionModeStarted(mode);
	}
}
