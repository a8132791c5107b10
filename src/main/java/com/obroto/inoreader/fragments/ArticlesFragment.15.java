package com.obroto.inoreader.fragments;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.KeyListener;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.adapters.ArticlesAdapter;
import com.obroto.inoreader.customViews.CircleProgressBar;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoOfflineItem;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.listviews.ArtRefreshList;
import com.obroto.inoreader.listviews.InoListView;
import com.obroto.inoreader.utils.InoButtonToast;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;
import java.net.URLEncoder;
import java.util.Timer;

public class ArticlesFragment extends Fragment implements AppActionListener, KeyListener {

    public Context context = null;
    public Activity activity;
    public InoListView list_articles;
	boolean mScrolling = false;
    
	GetArticlesFromDbTask giafdb = null;
	GetInoArticlesTask giat = null;
	GetNewArticlesCountTask gnat = null;

	private BroadcastReceiver bReceiver;
	private LocalBroadcastManager bManager;

	public ArticlesAdapter adapter_articles;
	
	static boolean starScreen = false;

    final int[] prevScrollState = { 0 };
    int firstVisItem = 0;
    int prevFirstVisibleItem = 0;

    int scope_idx = 0;
    
    Timer newArticlesTimer = new Timer();

    int maxScroll;
    int newArticlesCount = 0;
    TextView viewNewArticles;
    
    int savedArticleIdx = -1;
    int lastItem;

	ImageButton buttonMark;
	Animation animHide;

	LinearLayout viewOfflineSync;
	ImageView imgOffline;

    int scrollStatus;

    RelativeLayout rlOffline;

    CircleProgressBar pbOffline;
    LinearLayout llPbOffline;
    TextView tvOfflineSync;

  	LinearLayout llButtonMarkAbove;

  	TextView textTitle;

    InoOfflineItem offlineItem;


	/**
	 * Handles list scroll events: it triggers paging near the bottom and toggles the mark-above
	 * button. Any exception is logged and swallowed so a scroll event cannot crash the screen.
	 */
	public void listArticlesScrolled(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        try {

            firstVisItem = firstVisibleItem;

            // The extra 1 makes the next page load start one row before the true bottom. For
            // example, first=10, visible=10, total=20 gives 21 > 20, so loading starts.
            if (firstVisibleItem + 1 + visibleItemCount > totalItemCount) {

                prevFirstVisibleItem = firstVisibleItem;
                if (InoReaderApp.dataManager.mListInoArticles.size() > 0) {
                    // A negative visual on the first article marks a placeholder list, and paging
                    // from it is skipped.
                    if (InoReaderApp.dataManager.mListInoArticles.get(0).visual < 0)
                        return;
                }

                // mScrolling keeps a second page request from starting while one is already
                // pending. onStop clears it so paging can resume after the fragment returns.
                if (!InoReaderApp.dataManager.mDone && !mScrolling) {

                    mScrolling = true;
                    Log.i("INOREADER", "=== 8 ===GetArticles(): " + firstVisibleItem + ":" + visibleItemCount + ":" + totalItemCount);
                    GetArticles(false);
                }
            }

            // lastItem is only sampled during touch scrolls or when idle, so a fling does not
            // change which row counts as last.
            if (scrollStatus == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || scrollStatus == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                lastItem = list_articles.getLastVisiblePosition();
            }

            if (InoReaderApp.settings.GetShowMarkAboveButton() && !InoReaderApp.dataManager.mArticlesLoading) {
                // Scrolling down shows the mark-above button and scrolling up hides it.
                // prevScrollState holds the first visible item from the previous callback for this
                // comparison.
                if (firstVisibleItem > prevScrollState[0] && llButtonMarkAbove.getVisibility() == View.GONE) {

                    llButtonMarkAbove.setVisibility(View.VISIBLE);
                    if (lastItem != InoReaderApp.dataManager.mListInoArticles.size() && lastItem != InoReaderApp.dataManager.mListInoArticles.size() - 1) {
                        llButtonMarkAbove.setVisibility(View.VISIBLE);
                    }

                } else if (firstVisibleItem < prevScrollState[0] && llButtonMarkAbove.getVisibility() == View.VISIBLE) {

                    llButtonMarkAbove.setVisibility(View.GONE);
                    llButtonMarkAbove.startAnimation(animHide);
                }
            }

            prevScrollState[0] = firstVisibleItem;

        } catch (Exception e) {
            Log.e("INOREADER", "Scroll exception: " + e.toString());
        }
	}

	/**
	 * Animations are cleared and the receiver unregistered before the adapter is freed. The
	 * exception guard keeps a partly built view from stopping the activity and context from being
	 * released.
	 */
	public void onDestroy() {
		super.onDestroy();

		Log.i("INOREADER", "ArticlesFragment onDestroy: ");
		try {
			if (tvOfflineSync != null) {
				tvOfflineSync.clearAnimation();
			}
			if (viewOfflineSync != null) {
				viewOfflineSync.clearAnimation();
			}
			if (bManager != null & bReceiver != null) {
				bManager.unregisterReceiver(bReceiver);
			}
			bReceiver = null;
			bManager = null;
			if (giafdb != null) {
				// cancel(true) interrupts the running tasks. After this, the fields are nulled so
				// no callback reaches this fragment.
				giafdb.cancel(true);
				giafdb = null;
			}
			if (giat != null) {
				giat = null;
			}
			if (gnat != null) {
				gnat.cancel(true);
				gnat = null;
			}
			RemoveLoadingItem();
			list_articles.setAdapter(null);
			adapter_articles.free();
			adapter_articles = null;
			list_articles = null;
			// A Timer cannot be restarted after cancel, so this fragment's timer is finished for
			// good here.
			newArticlesTimer.cancel();

		} catch (Exception e) {
			Log.e("INOREADER", "ArticlesFragment onDestroy exception: " + e.toString());
		}
		activity = null;
		context = null;
	}


 	public void onDetach() {
		super.onDetach();
		Log.i("INOREADER", "ArticlesFragment onDetach");

	}

	/**
	 * Resets the paging state (done flag, continuation tokens and database offset) before a forced
	 * reload. Otherwise GetArticles would continue from the old page.
	 */
	public void refreshArticles() {
		InoReaderApp.dataManager.mDone = false;
		InoReaderApp.dataManager.continuation = "";
		InoReaderApp.dataManager.art_req_nt = "";
		InoReaderApp.dataManager.dbOfset = 0;
		Log.i("INOREADER", "=== 9 ===GetArticles()");
		GetArticles(true);
	}


	public void onStart() {
        super.onStart();
		Log.i("INOREADER", "ArticlesFragment onStart");

		InoReaderApp.dataManager.item_filter_id = "";
		InoReaderApp.dataManager.item_filter_status = 0;
		// Only feed subscriptions carry a filter. The first one matching the current item supplies
		// the filter id and state.
		for (InoTagSubscription tag : InoReaderApp.dataManager.mDownloadedItems) {
			if (tag.id.startsWith("feed/") && InoReaderApp.dataManager.item_id.equals(tag.id)) {
				InoReaderApp.dataManager.item_filter_id = tag.filterId;
				InoReaderApp.dataManager.item_filter_status = tag.filterState;
				updateHeaders(false);
				break;
			}
		}

		// Banner text for newly added offline articles: "1" uses the singular string, 2 to 19 show
		// the count, and 20 or more show "20+".
		if (offlineItem != null && offlineItem.addedArticlesCount > 0) {
			String sText = "";
			if (offlineItem.addedArticlesCount == 1) {
				sText = "1 " + getResources().getString(R.string.txt_new_article);
			} else {
				if (offlineItem.addedArticlesCount < 20) {
					sText = offlineItem.addedArticlesCount + " " + getResources().getString(R.string.txt_new_articles);
				} else {
					sText = "20+ " + getResources().getString(R.string.txt_new_articles);
				}
			}
			viewNewArticles.setText(sText);
			float fShowY = viewNewArticles.getY();
			// The banner slides down to maxScroll over 250 ms, but only if it is currently above
			// that point.
			if (fShowY < maxScroll) {
				ValueAnimator animator = ValueAnimator.ofInt((int)fShowY, maxScroll).setDuration(250);
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						Integer value = (Integer)animation.getAnimatedValue();
						viewNewArticles.setY(value);
					}
				});

				AnimatorSet animat = new AnimatorSet();
				animat.play(animator);
				animat.setInterpolator(new DecelerateInterpolator());
				animat.start();
			}
		}

    }


	public void onAttach(Context context) {
		super.onAttach(context);

	}

	public void onStop() {
		super.onStop();
		Log.i("INOREADER", "ArticlesFragment onStop");

		// Background loads end when the fragment stops. Clearing mScrolling lets paging start
		// again after a restart.
		if (giafdb != null) {
			giafdb.cancel(true);
			giafdb = null;
		}
		if (giat != null) {
			giat = null;
		}
		if (gnat != null) {
			gnat.cancel(true);
			gnat = null;
		}
		RemoveLoadingItem();
		mScrolling = false;
	}

	public void onResume() {
		super.onResume();

        Log.i("INOREADER", "ArticlesFragment onResume");

        if (InoReaderApp.settings.GetEnableGoogleAnalytics()) {
				InoReaderApp app = (InoReaderApp)getActivity().getApplication();
				app.trackView(context, "Articles Screen");
		}

		setActionBarState();

		MainActivity.mNavigationDrawerFragment.setDrawerState(true);
		InoReaderApp.dataManager.isArticleView = true;
        InoReaderApp.isSubscribed = true;

		ArtRefreshList.refreshNow = true;

		// Starred, trending, annotated, recently-read and saved-web-pages streams count as star
		// screens.
		if (InoReaderApp.dataManager.item_id.endsWith("state/com.google/starred") ||
		    InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending") ||
		    InoReaderApp.dataManager.item_id.endsWith("state/com.google/annotated") ||
		    InoReaderApp.dataManager.item_id.endsWith("state/com.google/recently-read") ||
		    InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages") ) {
			starScreen = true;
		} else {
			starScreen = false;
		}

		for (InoFeedArticle article : InoReaderApp.dataManager.mListInoArticles) {
			if (article.visual == -101) {
				InoReaderApp.dataManager.mListInoArticles.remove(article);
			}
		}

		adapter_articles.notifyDataSetChanged();
		
		ShowUnreadValue();

		if (InoReaderApp.dataManager.modeSearch) {

			AddSearchHeader();
			// Only tab indexes 1 and 2 change the search scope. Index 0 keeps the current scope.
			if (InoReaderApp.dataManager.search_tab_idx > 0 && InoReaderApp.dataManager.search_tab_idx < 3) {
				scope_idx = InoReaderApp.dataManager.search_tab_idx;
				setScopeColors();
			}
			
		} else {
			RemoveSearchHeader();
		}


		// Scroll to position from last closed folder or feed
		if (InoReaderApp.dataManager.loadNextUnreadSection) {

			InoReaderApp.dataManager.loadNextUnreadSection = false;
			InoReaderApp.dataManager.articlesScrollY = 0;
			savedArticleIdx = -1;
			loadNextUnreadSection();

		} else {
		    try {
                // The position is restored only if the user opened a different article than the
                // one selected at pause.
                if (savedArticleIdx >= 0 && savedArticleIdx != InoReaderApp.dataManager.article_idx) {
                    // An offset larger than the list height would push the row off screen, so the
                    // row is aligned to the top instead.
                    if (InoReaderApp.dataManager.articlesScrollY > list_articles.getHeight()) {
                        InoReaderApp.dataManager.articlesScrollY = 0;
                    }

                    Log.i("INOREADER", "====== list_articles.getHeaderViewsCount = " + list_articles.getHeaderViewsCount());

                    int selPos = InoReaderApp.dataManager.article_idx;
                    // In card view, list rows hold several articles, so the article index is
                    // divided by cards per row. For example, article 7 with 2 cards per row is row
                    // 3. On phones only the 2-per-row layout is divided.
                    if (!InoReaderApp.isTablet) {
                        if (adapter_articles.viewType == 2 && adapter_articles.cardsPerRow == 2) {
                            selPos = InoReaderApp.dataManager.article_idx / 2;
                        } else {
                            selPos = InoReaderApp.dataManager.article_idx;
                        }
                    } else {
                        if (adapter_articles.viewType == 2) {
                            selPos = InoReaderApp.dataManager.article_idx / adapter_articles.cardsPerRow;
                        }
                    }

                    final int finalPos = selPos;
                    if (adapter_articles.viewType == 2) {
                        list_articles.setSelection(finalPos);
                    } else {
                        list_articles.setSelectionFromTop(finalPos, InoReaderApp.dataManager.articlesScrollY);
                    }
                    // The same selection is applied again after 500 ms. Rows laid out after this
                    // resume can shift the first placement.
                    list_articles.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (adapter_articles.viewType == 2) {
                                    list_articles.setSelection(finalPos);
                                } else {
                                    list_articles.setSelectionFromTop(finalPos, InoReaderApp.dataManager.articlesScrollY);
                                }
                            } catch (Exception e) {}
                        }
                    }, 500);

                }
            } catch (Exception e) {}
			// The saved offset is used once and then cleared.
			InoReaderApp.dataManager.articlesScrollY = 0;
		}

		if (InoReaderApp.dataManager.reloadArticles) {

			// These are the same paging resets as refreshArticles. They must happen before
			// GetArticles(true) so the reload starts from the first page.
			InoReaderApp.dataManager.mDone = false;
			InoReaderApp.dataManager.continuation = "";
			InoReaderApp.dataManager.art_req_nt = "";
			InoReaderApp.dataManager.dbOfset = 0;

			// An item id of "/article/" with a folder set means the view came from a single
			// article. It falls back to the folder, and the folder is kept only when it is a
			// label.
			if (InoReaderApp.dataManager.item_id.equals("/article/") && InoReaderApp.dataManager.folder_id.length() > 0) {
				InoReaderApp.dataManager.item_id = InoReaderApp.dataManager.folder_id;
				if (!InoReaderApp.dataManager.folder_id.contains("/label/")) {
					InoReaderApp.dataManager.folder_id = "";
				}
				if (InoReaderApp.dataManager.item_id.equals("state/com.google/root")) {
					InoReaderApp.dataManager.item_title = getResources().getString(R.string.item_all_articles);
				} else {
					for (InoTagSubscription subscription : InoReaderApp.dataManager.mDownloadedItems) {
						if (subscription.id.equals(InoReaderApp.dataManager.item_id)) {
							InoReaderApp.dataManager.item_title = subscription.title;
							break;
						}
					}
				}
			}
			getActivity().invalidateOptionsMenu();

			GetArticles(true);

			// The flag is cleared after the reload has been requested, so later resumes keep the
			// list as it is.
			InoReaderApp.dataManager.reloadArticles = false;
		}
		
		// When a toast is covering the bottom, the floating mark-all button is raised so it sits
		// just above the toast. For example, a parent height of 1000, a button height of 100 and a
		// toast height of 150 give y = 750.
		if (InoReaderApp.settings.GetFloatingMarkAll() && buttonMark.getVisibility() == View.VISIBLE) {
			if (InoToast.isShown() && InoToast.activityToUse == getActivity()) {
				float tbSize = ((View) buttonMark.getParent()).getHeight();
				float tbY = ((View) buttonMark.getParent()).getTop();
				ViewGroup.MarginLayoutParams layoutParameters = (ViewGroup.MarginLayoutParams) buttonMark.getLayoutParams();
				int toastHeight = (int)InoToast.getHeight();
				float fButtonY = buttonMark.getY() + buttonMark.getHeight();
				if (fButtonY > (tbSize - toastHeight)) {
					buttonMark.setY(tbSize - buttonMark.getHeight() - toastHeight);
				}
			} else if (InoButtonToast.isShown() && InoButtonToast.activityToUse == getActivity()) {
				float tbSize = ((View) buttonMark.getParent()).getHeight();
				float tbY = ((View) buttonMark.getParent()).getTop();
				ViewGroup.MarginLayoutParams layoutParameters = (ViewGroup.MarginLayoutParams) buttonMark.getLayoutParams();
				int toastHeight = (int)InoButtonToast.getHeight();
				float fButtonY = buttonMark.getY() + buttonMark.getHeight();
				if (fButtonY > (tbSize - toastHeight)) {
					buttonMark.setY(tbSize - buttonMark.getHeight() - toastHeight);
				}
			}
		}

		textTitle.setText(InoReaderApp.dataManager.item_title);

		updateOfflineUI();
	}

    public void onPause() {
        super.onPause();
        
        Log.i("INOREADER", "ArticlesFragment onPause");

		// Flags are reset on pause so the pull-to-refresh list starts clean when the screen
		// returns.
		ArtRefreshList.refreshNow = true;
		ArtRefreshList.mIsRefreshing = false;

		llButtonMarkAbove.setVisibility(View.GONE);
        
		// Save scroll position
		int firstVisPos = list_articles.getFirstVisiblePosition();
		// The child index is relative to the first visible row. If the selected article is off
		// screen, getChildAt returns null and the offset falls back to 0.
		final View childView = list_articles.getChildAt(InoReaderApp.dataManager.article_idx - firstVisPos);
		if (childView != null) {
			InoReaderApp.dataManager.articlesScrollY = childView.getTop();
		} else {
			InoReaderApp.dataManager.articlesScrollY = 0;
		}
		// onResume compares this index against the current article_idx to decide whether to scroll
		// back.
		savedArticleIdx = InoReaderApp.dataManager.article_idx;
    }
 
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	/**
	 * The offline toggle is shown only for starred, annotated, saved-web-pages, feeds and labels.
	 * A saved offline item shows either sync progress or the "on" icon. Without one, the "off"
	 * icon is tinted with the theme text color.
	 */
	void updateOfflineUI() {

		if (InoReaderApp.dataManager.item_id.startsWith("state/com.google/starred") ||
				InoReaderApp.dataManager.item_id.startsWith("state/com.google/annotated") ||
				InoReaderApp.dataManager.item_id.startsWith("state/com.google/saved-web-pages") ||
				InoReaderApp.dataManager.item_id.startsWith("feed/") ||
				InoReaderApp.dataManager.item_id.contains("/label/")) {

			rlOffline.setVisibility(View.VISIBLE);

			offlineItem = InoReaderApp.dataManager.getSavedOfflineItem(InoReaderApp.dataManager.item_id);

			if (offlineItem != null) {

				if (offlineItem.syncing) {
					pbOffline.setVisibility(View.VISIBLE);
					llPbOffline.setVisibility(View.VISIBLE);
					pbOffline.setProgress(offlineItem.percentComplete);
					imgOffline.setVisibility(View.GONE);
				} else {
					pbOffline.setVisibility(View.GONE);
					llPbOffline.setVisibility(View.GONE);
					imgOffline.setVisibility(View.VISIBLE);
					imgOffline.setImageResource(R.drawable.ud_offline_mode_on);
					// A color filter of 0 clears the theme tint that the "off" state applies.
					imgOffline.setColorFilter(0);
				}

			} else {
				pbOffline.setVisibility(View.GONE);
				llPbOffline.setVisibility(View.GONE);
				imgOffline.setVisibility(View.VISIBLE);
				imgOffline.setImageResource(R.drawable.ud_offline_mode_off);
				imgOffline.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
			}

		} else {
			rlOffline.setVisibility(View.GONE);
		}

	}

	/**
	 * Polls the server for ids of articles newer than the top of the list. It bails out in search
	 * mode, offline, on a connection problem, when not logged in, or once 20 or more new articles
	 * are already counted, since the banner only shows up to "20+".
	 */
	public void checkForNewArticles() {
        if (InoReaderApp.dataManager.modeSearch)
            return;

        if (!InoReaderApp.isOnline())
            return;

        if (InoReaderApp.dataManager.connectionProblem)
            return;

        if (!InoReaderApp.dataManager.isLogged())
            return;

        if (newArticlesCount > 19)
            return;

        // New-article checks only run for sort order 0. With any other order, the first article is
        // not necessarily the newest, so its timestamp is no usable bound.
        if (InoReaderApp.settings.GetArticlesSortOrder() != 0)
            return;

        // With grouping mode 1, only the root stream and single feeds are polled.
        if (InoReaderApp.settings.GetArticlesGroup() == 1 &&
                !InoReaderApp.dataManager.item_id.endsWith("state/com.google/root") &&
                !InoReaderApp.dataManager.item_id.startsWith("feed/")) {
            return;
        }

        try {
            // The newest loaded article's timestampUsec is the lower bound. With an empty list it
            // stays 0.0, so every article in the stream counts as new.
            double timestamp = 0.0;
            if (InoReaderApp.dataManager.mListInoArticles.size() > 0)
                timestamp = InoReaderApp.dataManager.mListInoArticles.get(0).timestampUsec;

            String urlString = "";
            if (InoReaderApp.dataManager.item_id.endsWith("state/com.google/root")) {
                urlString = InoReaderApp.server_address + "stream/items/ids?ino=reader&output=json&s=user/-/state/com.google/root";
            } else if (InoReaderApp.dataManager.item_id.endsWith("state/com.google/starred")) {
                urlString = InoReaderApp.server_address + "stream/items/ids?ino=reader&output=json&s=user/-/state/com.google/starred";
            } else if (InoReaderApp.dataManager.item_id.endsWith("state/com.google/annotated")) {
                urlString = InoReaderApp.server_address + "stream/items/ids?ino=reader&output=json&s=user/-/state/com.google/annotated";
            } else if (InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending")) {
                urlString = InoReaderApp.server_address + "stream/items/ids?ino=reader&output=json&s=user/-/state/com.google/trending";
            } else if (InoReaderApp.dataManager.item_id.endsWith("state/com.google/recently-read")) {
                urlString = InoReaderApp.server_address + "stream/items/ids?ino=reader&output=json&s=user/-/state/com.google/recently-read";
            } else if (InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages")) {
                urlString = InoReaderApp.server_address + "stream/items/ids?ino=reader&output=json&s=user/-/state/com.google/saved-web-pages";
            } else if (InoReaderApp.dataManager.item_id.endsWith("state/com.google/tags")) {
                urlString = InoReaderApp.server_address + "stream/items/ids?ino=reader&output=json&s=user/-/state/com.google/tags";
            } else if (InoReaderApp.dataManager.item_id.endsWith("state/com.google/searches")) {
                urlString = InoReaderApp.server_address + "%@stream/items/ids?ino=reader&output=json&s=user/-/state/com.google/searches";
            } else if (InoReaderApp.dataManager.item_id.startsWith("feed/")) {
                urlString = InoReaderApp.server_address + "stream/items/ids?ino=reader&output=json&s=" + URLEncoder.encode(InoReaderApp.dataManager.item_id);
            } else if (InoReaderApp.dataManager.item_id.contains("/label/")) {
                urlString = InoReaderApp.server_address + "stream/items/ids?ino=reader&output=json&s=" + URLEncoder.encode(InoReaderApp.dataManager.item_id);
            }

            // Item ids that match none of the known streams leave the URL empty, and then no
            // request is sent.
            if (!urlString.isEmpty()) {

                // n=20 caps the response at twenty ids, which matches the "20+" ceiling in
                // onStart. ot takes the timestamp, for example 1.5E15 written by String.valueOf as
                // "1.5E15".
                urlString += "&n=20&includeAllDirectStreamIds=false&ot=" + String.valueOf(timestamp);

                // Articles filter: 1 - unread only, 2 - starred only
                int ixmode = InoReaderApp.settings.GetArticlesFilter();

                // In unread-only mode, annotated streams keep read articles, so the read-state
                // exclusion is not added for them.
                if (ixmode == 1) {
                    // Unread only
                    if (!InoReaderApp.dataManager.item_id.endsWith("state/com.google/annotated")) {
                        urlString += "&xt=user/-/state/com.google/read";
                    }
                } else if (ixmode == 2) {
                    // Starred only
                    urlString += "&it=user/-/state/com.google/starred";
                }

                gnat = new GetNewArticlesCountTask(urlString, null);
                gnat.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }

        } catch (Exception e) {
            return;
        }
    }


}
