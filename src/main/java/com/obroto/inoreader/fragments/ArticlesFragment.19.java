package com.obroto.inoreader.fragments;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.KeyListener;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.dialogs.UpgradeDialog;
import com.obroto.inoreader.httpreq.JsonInoItem;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.ConnectedUser;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoProfile;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.inotypes.InoTagSubscriptionResult;
import com.obroto.inoreader.login.SignInActivity;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticlesFragment extends Fragment implements AppActionListener, KeyListener {

    // Views
    RelativeLayout rlLoadArticles;
    TextView textTitle;
	TextView viewNewArticles;

    public Context context = null;
    public Activity activity = null;

    int maxScroll;
	int newArticlesCount = 0;
	int oldNewArticlesCount = 0;


	// Run background task to check new articles count

	class GetNewArticlesCountTask extends AsyncTask<String, int[], Integer > {
		String mUrl;
		List<NameValuePair> mPairs;

		GetNewArticlesCountTask(String url, List<NameValuePair> pairs) {
			mUrl = url;
			mPairs = pairs;
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Any network or parse failure leaves the count at 0, which onPostExecute treats as no
			// new articles.
			Integer newArticlesCount = 0;
			try {
				NetRequests netRequests = new NetRequests();
				JSONObject json = netRequests.getJSONFromUrl(mUrl);

				if (json != null) {
					Log.i("INOREADER", "GetNewArticlesCountTask: " + json.toString());
					// The count is just the number of entries in itemRefs; a missing key throws
					// and yields 0.
					JSONArray jArray = json.getJSONArray("itemRefs");
					newArticlesCount = jArray.length();
				}
			}
			catch (Exception ignored) {}

			return newArticlesCount;
		}



		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (!isCancelled()) {

					Log.i("INOREADER", "New articles count: " + result);

					newArticlesCount = result;

					if (!InoReaderApp.expiredAuth) {
						if (newArticlesCount > 0) {
							// An empty list, or a first article with negative visual, means
							// nothing new is on screen yet, so paging state is reset and the list
							// is reloaded from the start instead of showing the counter.
							if (InoReaderApp.dataManager.mListInoArticles.size() < 1 ||
									InoReaderApp.dataManager.mListInoArticles.get(0).visual < 0.0f
							) {
								InoReaderApp.dataManager.continuation = "";
								InoReaderApp.dataManager.art_req_nt = "";
								InoReaderApp.dataManager.mDone = false;
								InoReaderApp.dataManager.dbOfset = 0;
								GetArticles(true);
							} else {
								// The badge only slides in when the count grows since the last
								// poll, so an unchanged or smaller count leaves it where it is.
								if (newArticlesCount > oldNewArticlesCount) {

									// Show counter
									final String strNewArticles;

									// Counts of 20 and above all read "20+", so the text never
									// shows an exact number past 19.
									if (newArticlesCount == 1)
										strNewArticles = "1 " + getResources().getString(R.string.txt_new_article);
									else if (newArticlesCount < 20)
										strNewArticles = newArticlesCount + " " + getResources().getString(R.string.txt_new_articles);
									else
										strNewArticles = "20+ " + getResources().getString(R.string.txt_new_articles);

									viewNewArticles.setText(strNewArticles);

									float startPosition = viewNewArticles.getY();

									// Animates only while the badge is above maxScroll; a badge
									// already at or below it stays put.
									if (startPosition < maxScroll) {
										// ofInt truncates the float start position, so a Y of 12.7
										// starts the animation from 12.
										ValueAnimator anim = ValueAnimator.ofInt((int) startPosition, maxScroll).setDuration(250);
										anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
											@Override
											public void onAnimationUpdate(ValueAnimator animation) {
												//get the current value
												Integer value = (Integer) animation.getAnimatedValue();
												viewNewArticles.setY(value);
											}
										});

										AnimatorSet animSetXY = new AnimatorSet();
										animSetXY.play(anim);
										animSetXY.setInterpolator(new DecelerateInterpolator());
										animSetXY.start();
									}
								}
							}
						}
					} else {
						// Call SignOut
						if (getActivity() instanceof MainActivity) {
							((MainActivity) getActivity()).doSignOut(false);
						}
						return;
					}
				} else {
					return;
				}
			}
			catch (Exception e) {
				Log.e("INOREADER", "GetNewArticlesCountTask onPostExecute exception: " + e.toString());
			}

			// Recorded after every non-cancelled result, including zero, so a later rise is
			// measured from the last shown value; the expired-auth and cancelled paths return
			// earlier and keep the old value.
			oldNewArticlesCount = newArticlesCount;
		}
	}


	// Save Web Page
	class SaveWebPageTask extends AsyncTask<String, int[], Boolean > {
		String url;
		String resTxt;

		SaveWebPageTask(String url) {
			this.url = url;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;

			NetRequests httpReq = new NetRequests();
			String answer = httpReq.sendUrl(InoReaderApp.dataManager.userKey, url);

			Log.i("INOREADER", "Answer: " + answer);

			if (answer != null) {
				// Any answer containing "Error" counts as handled, so the success toast is shown
				// for it too; the text after "Error=" is kept in resTxt. For "Error=Quota", resTxt
				// is "Quota".
				if (answer.contains("Error")) {
					// Keep the error text
					resTxt = answer.substring(answer.indexOf("Error=") + 6, answer.length());
					result = true;
				}
				else if (answer.equals("OK")) {
					// Show successful toast
					result = true;
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				refreshArticles();

				InoToast.show((Activity)activity, activity.getResources().getString(R.string.successful_saved_page_toast),
						Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);
			}
			else {
				InoToast.show((Activity)activity, activity.getResources().getString(R.string.error_saved_page_toast),
						Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
			}

			if (resTxt != null && !resTxt.equals("")) {
			}
		}
	}


	// Create active search (actionType 0) or subscribe to channel (actionType 1)
	class CreateActionTask extends AsyncTask<String, int[], Boolean > {
		int actionType;
		String activeSearchId;
		String activeSearchTitle = "";
		String errorMsg;
		int userOutput = 0;
		int needUpgrade = 0;
		ArrayList <Long> arts = new ArrayList<>();

		CreateActionTask(int actionType) {
			this.actionType = actionType;
			// The constructor runs on the caller's thread, so the loading overlay is shown before
			// the task starts.
			rlLoadArticles.setVisibility(View.VISIBLE);

			if (this.actionType == 0) {
				// Article ids are copied here, before the background work, so the request carries
				// the list as it was when the task was built.
				for (InoFeedArticle item : InoReaderApp.dataManager.mListInoArticles) {
					arts.add(item.id);
				}
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;

			try {
				if (actionType == 0) {
					// Create Active Search
					JSONObject jMain = new JSONObject();
					String folderId = "0";
					String filterType = "folder";

					// Feed ids take priority over labels, and both over global search; when none
					// match, the filter stays "folder" with id "0".
					if (InoReaderApp.dataManager.item_id.startsWith("feed/")) {
						filterType = "subscription";
						folderId = InoReaderApp.dataManager.item_id;
					}
					else if (InoReaderApp.dataManager.item_id.contains("/label/")) {
						filterType = "folder";
						folderId = InoReaderApp.dataManager.item_id;
					}
					else if (InoReaderApp.dataManager.search_global) {
						filterType = "public";
						folderId = "0";
					}

					jMain.put("term", InoReaderApp.dataManager.search_term);
					jMain.put("filter_type", filterType);
					jMain.put("filter_id", folderId);
					jMain.put("article_ids", new JSONArray(arts));

					// Unknown match values fall back to all_words, and unknown searchIn values to
					// all.
					switch (InoReaderApp.dataManager.searchFilter.match) {
						case 1:
							jMain.put("search_match", "any_word");
							break;
						case 2:
							jMain.put("search_match", "full_phrase");
							break;
						case 3:
							jMain.put("search_match", "advanced");
							break;
						default:
							jMain.put("search_match", "all_words");
							break;
					}

					switch (InoReaderApp.dataManager.searchFilter.searchIn) {
						case 1:
							jMain.put("search_filters", "contents");
							break;
						case 2:
							jMain.put("search_filters", "titles");
							break;
						default:
							jMain.put("search_filters", "all");
							break;
					}

					// Feed popularity is sent only for global searches.
					if (InoReaderApp.dataManager.search_global) {
						switch (InoReaderApp.dataManager.searchFilter.articlesFrom) {
							case 1:
								jMain.put("search_feed_popularity", "popular_sites");
								break;
							case 2:
								jMain.put("search_feed_popularity", "most_popular_sites");
								break;
							default:
								jMain.put("search_feed_popularity", "all_sites");
								break;
						}
					}

					jMain.put("search_language", InoReaderApp.dataManager.searchFilter.sl);

					Log.i("INOREADER", "JSON FOR CREATE ACTIVE SEARCH: " + jMain.toString());

					String url = InoReaderApp.server_address + "active_search/create";
					NetRequests net = new NetRequests();
					JSONObject responseJSON = net.postJSONToUrl(url, jMain.toString());

					if (responseJSON != null) {
						Log.i("INOREADER", "CREATE ACTIVE SEARCH RETURN JSON: " + responseJSON.toString());

						// A missing or null id means failure; error, userOutput and needUpgrade
						// are then read when present.
						if (responseJSON.isNull("id")) {
							if (!responseJSON.isNull("error")) {
								Object tmp = responseJSON.get("error");
								if (tmp instanceof String) {
									errorMsg = responseJSON.getString("error");
								}
								else if (tmp instanceof JSONArray) {
									JSONArray jErr = responseJSON.getJSONArray("error");
									if (jErr.get(0) instanceof String) {
										errorMsg = (String)jErr.get(0);
									}
								}
							}

							if (!responseJSON.isNull("userOutput")) {
								userOutput = responseJSON.getInt("userOutput");
							}

							if (!responseJSON.isNull("needUpgrade")) {
								needUpgrade = responseJSON.getInt("needUpgrade");
							}
						}
						else { // id = returned id
							activeSearchId = responseJSON.getString("id");
							if (!responseJSON.isNull("title")) {
								activeSearchTitle = responseJSON.getString("title");
							}
							result = true;
						}
					}
				}
				else if (actionType == 1) { // Subscribe
					// Success is any answer starting with "OK".
					String url = InoReaderApp.server_address + "channel/subscribe?id=" + InoReaderApp.dataManager.channelProfile.id;

					NetRequests httpReq = new NetRequests();

					String answer = httpReq.sendJSONToUrl(url, null);

					if (answer != null) {
						if (answer.startsWith("OK")) {
							result = true;
						}
					}
				}
			}
			catch (Exception ignored) {}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Skips all UI work once the fragment is detached, since getResources would fail.
			if (isAdded()) {
				if (actionType == 0) { // Create active search
					if (result) {
						// Go to created active search

						String successTxt = String.format(getResources().getString(R.string.active_search_created), activeSearchTitle);

						InoToast.show((Activity) activity, successTxt,
								Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);

						// If getInoItems reports false the overlay is hidden here; otherwise it
						// stays until the items task finishes.
						if (!getInoItems(activeSearchId)) {
							rlLoadArticles.setVisibility(View.GONE);
						}
					} else {
						rlLoadArticles.setVisibility(View.GONE);
						if (errorMsg != null) {
							// An upgrade prompt wins over the error toast; with neither flag set
							// the failure is silent.
							if (needUpgrade == 1)
								new UpgradeDialog().show((Activity) activity, "ActiveSearchProUpgrade");
							else if (userOutput == 1)
								InoToast.show((Activity) activity, errorMsg,
										Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
						}
					}
				}
				else if (actionType == 1) { // Subscribe
					rlLoadArticles.setVisibility(View.GONE);
					if (result) {
						ConnectedUser user = new ConnectedUser();
						// Throws NumberFormatException if the channel id is not numeric, after the
						// overlay is already hidden.
						user.userId = Integer.parseInt(InoReaderApp.dataManager.channelProfile.id);
						user.isSubscribedTo = true;
						InoReaderApp.dataManager.userInfo.connectedUsers.add(user);

						Intent intent = new Intent("com.obroto.inoreader.RELOAD_ITEMS");
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

						// Paging state is reset so GetArticles reloads from the first page.
						InoReaderApp.dataManager.mDone = false;
						InoReaderApp.dataManager.continuation = "";
						InoReaderApp.dataManager.art_req_nt = "";
						InoReaderApp.dataManager.dbOfset = 0;

						GetArticles(true);
					}
				}
			}
		}
	}


	class GetInoItemsTask extends AsyncTask<String, int[], InoTagSubscriptionResult>{
		String activeSearchId;
		boolean itemsDiff = false;
		List<String> oldInoItemsIds = new ArrayList<>();

		GetInoItemsTask(String activeSearchId) {
			this.activeSearchId = activeSearchId;

			// Ids are taken before the request so the new list can be compared with what was
			// shown.
			for (int i = 0; i < InoReaderApp.dataManager.mDownloadedItems.size(); i++) {
				oldInoItemsIds.add(InoReaderApp.dataManager.mDownloadedItems.get(i).id);
			}
		}

		@Override
		protected InoTagSubscriptionResult doInBackground(String... params) {

			JsonInoItem JResponse = new JsonInoItem();
			InoTagSubscriptionResult Result;
			Result = JResponse.GetInoItems();

			for (InoTagSubscription item : Result.inoTagSubscriptions) {
				// itemsDiff is set only when a returned id is new; removed ids alone do not set
				// it.
				if (!oldInoItemsIds.contains(item.id))
					itemsDiff = true;
				if (InoReaderApp.dataManager.isSavedOfflineItem(item.id))
					item.offline = true;
			}

			// Cleared because the snapshot is not needed once itemsDiff is known.
			oldInoItemsIds.clear();

			return Result;
		}

		@Override
		protected void onPostExecute(InoTagSubscriptionResult Result) {
			InoReaderApp.dataManager.mMainLoading = false;
			rlLoadArticles.setVisibility(View.GONE);

			if (InoReaderApp.expiredAuth) {
				SignInActivity.revokeAccess = true;
				// Call SignOut
				((MainActivity)getActivity()).doSignOut(false);
			}
			else if (Result.success)
			{
				InoReaderApp.dataManager.root_preference = Result.root_preference;

                InoReaderApp.dataManager.userInfo = Result.userInfo;
                if (InoReaderApp.dataManager.userInfo.userId != null) {
                    InoReaderApp.dataManager.userId = InoReaderApp.dataManager.userInfo.userId;
                    InoReaderApp.dataManager.userName = InoReaderApp.dataManager.userInfo.userName;
                    InoReaderApp.dataManager.userEmail = InoReaderApp.dataManager.userInfo.userEmail;
                    InoReaderApp.dataManager.userPictureUrl = InoReaderApp.dataManager.userInfo.profilePicture;
                }

				// An empty result keeps the previous item list and skips the database update.
				if (Result.inoTagSubscriptions.size() > 0)
				{
					Log.i("INOREADER", " =========== CLEAR 7");

					InoReaderApp.dataManager.mDownloadedItems.clear();
					InoReaderApp.dataManager.mDownloadedItems.addAll(Result.inoTagSubscriptions);

					Log.i("INOREADER", "itemsDiff: " + itemsDiff);

					// Replace items
					boolean finalItemsDiff = itemsDiff;
					// Database writes and the counter broadcast run off the main thread.
					Thread t = new Thread(new Runnable() {
						public void run() {
							try {
								// Save root_preference
								InoReaderApp.db.setParamValue("root_preference", InoReaderApp.dataManager.root_preference);

								int allUnreadCount = 0;
								// 1. Counting Unread
								for (int i = 0; i < Result.inoTagSubscriptions.size(); i++) {
									// Only feed subscriptions are summed, so labels and folders do
									// not count unread articles twice.
									if (Result.inoTagSubscriptions.get(i).id.startsWith("feed/")) {
										allUnreadCount += Result.inoTagSubscriptions.get(i).unread_cnt;
									}
								}

								// 2. Update items DataBase
								if (finalItemsDiff)
									InoReaderApp.db.replaceItems(Result.inoTagSubscriptions);

								// 3. Update All unread
								InoReaderApp.db.setParamValue("all_unread_count", Integer.toString(allUnreadCount));

								// 4. Send broadcast message
								Intent intent = new Intent();
								// getActivity may be null by the time this thread runs; the
								// exception is then swallowed and no broadcast is sent.
								intent.setPackage(getActivity().getPackageName());
								intent.setAction("inoreader.intent.action.UPDATE_COUNTERS_DB");
								intent.putExtra("AllUnreadCount", allUnreadCount);
								getActivity().sendBroadcast(intent);
							} catch (Exception ignored) {}
						}
					});
					t.start();
				}

				if (activeSearchId != null) {
					// Set new folder
					// Get new active search title
					String title = "";
					// The title comes from the freshly stored list; if the new search is absent
					// the title stays empty.
					for (InoTagSubscription item : InoReaderApp.dataManager.mDownloadedItems) {
						if (item.id.equals(activeSearchId)) {
							title = item.title;
							break;
						}
					}

					// 1.1. Leave search mode
					setSearchMode(false);

					getActivity().invalidateOptionsMenu();

					// Negative indexes clear the sidebar selection, since the new search is not
					// one of the selected entries.
					InoReaderApp.dataManager.selectedItem.main_idx = -1;
					InoReaderApp.dataManager.selectedItem.sub_idx = -1;

					// All paging and list state is reset before GetArticles so the first page of
					// the new search replaces the old articles.
					InoReaderApp.dataManager.folder_id = activeSearchId;
					InoReaderApp.dataManager.item_id = activeSearchId;
					InoReaderApp.dataManager.item_title = title;
					InoReaderApp.dataManager.item_url = "";
					InoReaderApp.dataManager.mDone = false;
					InoReaderApp.dataManager.mArticlesLoading = false;
					InoReaderApp.dataManager.continuation = "";
					InoReaderApp.dataManager.dbOfset = 0;
					InoReaderApp.dataManager.search_query = "";
					InoReaderApp.dataManager.search_global = false;
					InoReaderApp.dataManager.mListInoArticles.clear();
					InoReaderApp.dataManager.articlesScrollY = 0;
					InoReaderApp.dataManager.article_idx = -1;

					textTitle.setText(InoReaderApp.dataManager.item_title);

					setBarTitle(false);

					// 2. Run Get articles Task
					GetArticles(true);
				}

				Log.i("INOREADER", "Tags and subscription list loaded. Send broadcast: REFRESH_ITEMS");
				// Sent even when the list was empty or unchanged, so listeners refresh from the
				// current items.
				Intent intent = new Intent("com.obroto.inoreader.REFRESH_ITEMS");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

			}
		}
	}


	class ClearStarsTask extends AsyncTask<String, int[], Boolean > {
		String answer;

		ClearStarsTask() {
			// The overlay is shown on the caller's thread before the request starts.
			rlLoadArticles.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			String url = InoReaderApp.server_address + "clear-stars";

			NetRequests httpReq = new NetRequests();
			answer = httpReq.sendUrl(InoReaderApp.dataManager.userKey, url, null);

			if (answer != null) {
				if (answer.startsWith("OK")) {
					result = true;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {

				Log.i("INOREADER", "SubscribeTask onPostExecute: " + result);

				rlLoadArticles.setVisibility(View.GONE);

				// Throws if the request returned null; the catch below only logs, and the overlay
				// is already hidden.
				answer = answer.trim();

				Log.i("INOREADER", "ClearStars answer: " + answer);

				// Reloads both items and articles so star counts and starred lists stay in step.
				if (answer.startsWith("OK")) {
					Intent intent1 = new Intent("com.obroto.inoreader.RELOAD_ITEMS");
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);

					Intent intent2 = new Intent("com.obroto.inoreader.RELOAD_ARTICLES");
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);

				}
			}
			catch (Exception e) {
				Log.e("INOREADER", "SubscribeTask onPostExecute exception: " + e.toString());
			}
		}
	}


	class CreateSendMessageTask extends AsyncTask<String, int[], Boolean > {
		int actionType;
		boolean actionValue;

		CreateSendMessageTask(int actionType, boolean actionValue) {
			this.actionType = actionType;
			this.actionValue = actionValue;
			rlLoadArticles.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;

			try {
				// actionType 0 selects broadcast_notification and any other value
				// comment_notification.
				String url = InoReaderApp.server_address + "team/membership-settings?team_id=" + InoReaderApp.dataManager.teamInfo.id + "&setting=";

				if (actionType == 0) { // broadcast_notification
					url += "broadcast_notification&state=" + (actionValue ? "true" : "false");
				}
				else { // comment_notification
					url += "comment_notification&state=" + (actionValue ? "true" : "false");
				}

				NetRequests httpReq = new NetRequests();
				String answer = httpReq.sendJSONToUrl(url, null);

				if (answer != null) {
					result = answer.startsWith("OK");
				}
			}
			catch (Exception ignored) {}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			rlLoadArticles.setVisibility(View.GONE);

			if (result) {
				// The local member is updated only after the server confirms, and only the first
				// entry matching the user's id.
				for (InoProfile member : InoReaderApp.dataManager.teamInfo.members) {
					if (member.id.equals(InoReaderApp.dataManager.userInfo.userId)) {
						if (actionType == 0) { // broadcast_notification
							member.broadcastNotification = actionValue;
						}
						else { // comment_notification
							member.commentNotification = actionValue;
						}
						break;
					}
				}
			}
		}
	}

}
