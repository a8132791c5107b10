package com.obroto.inoreader.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.KeyListener;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.activities.UsersActivity;
import com.obroto.inoreader.adapters.ArticlesAdapter;
import com.obroto.inoreader.httpreq.MessageToServer;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoCategory;
import com.obroto.inoreader.inotypes.InoContext;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.listviews.InoListView;
import com.obroto.inoreader.swipetoloadlayout.SwipeToLoadLayout;
import com.obroto.inoreader.utils.Log;
import java.util.Iterator;

public class ArticlesFragment extends Fragment
		implements AppActionListener, KeyListener {

	public View view;
	public Context context=null;
	public Activity activity;

	public InoListView list_articles;
	public ArticlesAdapter adapter_articles;

	TextView textTitle;
	RelativeLayout topBar;
	Button buttonBottomAction;

	int position_counter = 0;

	boolean readOlderArts = false;
	private SwipeToLoadLayout swipeToLoadLayout;

	ViewGroup headerSearch = null;
	ViewGroup headerTeam = null;
	ViewGroup headerChannel = null;
	ViewGroup headerFilter = null;


	void ConfirmClearStars() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);
		builder.setTitle(getResources().getString(R.string.text_clear_all_starred));
		builder.setMessage(getResources().getString(R.string.text_warning_2dots) + " " + getResources().getString(R.string.text_there_is_no_undo));
		builder.setNegativeButton(getResources().getString(R.string.button_No), new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(getResources().getString(R.string.button_Yes), new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The empty string is passed only because execute needs an argument list. The task
				// runs on the shared thread pool, not the serial executor.
				new ArticlesFragment.ClearStarsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	void ConfirmMarkAllRead() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);
		builder.setTitle(getResources().getString(R.string.articles_confirm));
		builder.setMessage(getResources().getString(R.string.articles_mark_all_articles_as_read));
		builder.setNegativeButton(getResources().getString(R.string.button_No), new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(getResources().getString(R.string.button_Yes), new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Clearing readOlderArts here makes SendMarkAll take its in-place path for this
				// confirmation.
				readOlderArts = false;
				ArticlesFragment.this.SendMarkAll();
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Marks the selected section read with a caller-supplied cutoff. It stores date_before as the
	 * shared ts, zeroes the unread count of the item at position_counter, and stamps ts as the
	 * first item time on the matching items. Then it sends the server request for that kind of
	 * section. An index outside the list is caught and logged.
	 */
	void SendMarkAll(long date_before) {
		try{
			InoReaderApp.dataManager.ts = date_before;
			InoTagSubscription item = InoReaderApp.dataManager.mDownloadedItems.get(position_counter);
			item.unread_cnt = 0;
			// Feed ids start with "feed/" and only the item with the same id is stamped. The root
			// id stamps every item, and a label id stamps each item filed under a category with
			// the current title.
			if(InoReaderApp.dataManager.item_id.startsWith("feed/")) {
				for (int x = 0; x < InoReaderApp.dataManager.mDownloadedItems.size(); x++)
					if (InoReaderApp.dataManager.mDownloadedItems.get(x).id.equals(InoReaderApp.dataManager.item_id)) {
						InoReaderApp.dataManager.mDownloadedItems.get(x).firstitemmsec = InoReaderApp.dataManager.ts;
					}
				MessageToServer.SendFeedMarkAllAsReadToServer(InoReaderApp.dataManager.item_url);
				return;
			}else if(InoReaderApp.dataManager.item_id.endsWith("state/com.google/root")){
				for (int x=0;x<InoReaderApp.dataManager.mDownloadedItems.size();x++) {
					InoReaderApp.dataManager.mDownloadedItems.get(x).firstitemmsec = InoReaderApp.dataManager.ts;
				}
				MessageToServer.SendAllMarkAllAsReadToServer();
				return;
			}else if(InoReaderApp.dataManager.item_id.contains("/label/")){
				for (int x = 0; x < InoReaderApp.dataManager.mDownloadedItems.size(); x++)
					for (InoCategory mCategorie : InoReaderApp.dataManager.mDownloadedItems.get(x).inoCategories)
						if (mCategorie.label.equals(InoReaderApp.dataManager.item_title)) {
							InoReaderApp.dataManager.mDownloadedItems.get(x).firstitemmsec = InoReaderApp.dataManager.ts;
						}
				MessageToServer.SendFolderMarkAllAsReadToServer(InoReaderApp.dataManager.item_title);
				return;
			}else if(InoReaderApp.dataManager.item_id.endsWith("state/com.google/tags")) {
				MessageToServer.SendTagsMarkAllAsReadToServer();
				return;
			}else if(InoReaderApp.dataManager.item_id.endsWith("state/com.google/searches")) {
				MessageToServer.SendSearchesMarkAllAsReadToServer();
				return;
			}
		} catch(java.lang.ArrayIndexOutOfBoundsException e){
			Log.e("INOREADER", "SendMarkAll exception: "+e.toString());
		}catch (Exception e){
			Log.e("INOREADER", "SendMarkAll exception: "+e.toString());
		}
	}

	/**
	 * Marks the whole current section read. It first resets counters on the matching list items,
	 * and then either updates the loaded articles in place or, for older articles, flags a
	 * refresh. The id checks use the same order as SendMarkAll(long), so an id that matches more
	 * than one pattern takes the first branch.
	 */
	void SendMarkAll() {
		try{
			if(InoReaderApp.dataManager.item_id.endsWith("state/com.google/root")) {
				for (int x = 0; x < InoReaderApp.dataManager.mDownloadedItems.size(); x++) {
					InoReaderApp.dataManager.mDownloadedItems.get(x).unread_cnt = 0;
					InoReaderApp.dataManager.mDownloadedItems.get(x).firstitemmsec = InoReaderApp.dataManager.ts;
				}
			}else {
				for (int x = 0; x < InoReaderApp.dataManager.mDownloadedItems.size(); x++) {
					if (InoReaderApp.dataManager.item_id.equals(InoReaderApp.dataManager.mDownloadedItems.get(x).id)) {
						InoReaderApp.dataManager.mDownloadedItems.get(x).unread_cnt = 0;
						InoReaderApp.dataManager.mDownloadedItems.get(x).firstitemmsec = InoReaderApp.dataManager.ts;
					}
					// For a label, an item counts as a match when any of its categories has the
					// section's title as its label, not when its id matches.
					if(InoReaderApp.dataManager.item_id.contains("/label/")) {
						for (InoCategory mCategorie : InoReaderApp.dataManager.mDownloadedItems.get(x).inoCategories) {
							if (mCategorie.label.equals(InoReaderApp.dataManager.item_title)) {
								InoReaderApp.dataManager.mDownloadedItems.get(x).unread_cnt = 0;
								InoReaderApp.dataManager.mDownloadedItems.get(x).firstitemmsec = InoReaderApp.dataManager.ts;
							}
						}
					}
				}
			}

			// This path runs when no older-article cutoff was requested. It updates the local list
			// directly, so the screen shows the change without a reload.
			if(!readOlderArts) {
				InoReaderApp.dataManager.ts = InoReaderApp.dataManager.ts;
				// The current time is taken in microseconds: 1,700,000,000,000 ms times 1000 gives
				// 1,700,000,000,000,000, stored after rounding as the first item time.
				double since = System.currentTimeMillis()*1000;
				// mark the current section's first item time with the current time in microseconds
				if(position_counter<InoReaderApp.dataManager.mDownloadedItems.size()) {
					InoReaderApp.dataManager.mDownloadedItems.get(position_counter).firstitemmsec = Math.round(since);
				}

				InoReaderApp.dataManager.mDownloadedItems.get(position_counter).unread_cnt = 0;

				if(InoReaderApp.dataManager.item_id.startsWith("feed/")) {
					MessageToServer.SendFeedMarkAllAsReadToServer(InoReaderApp.dataManager.item_url);
				}else if(InoReaderApp.dataManager.item_id.endsWith("state/com.google/root")) {
					MessageToServer.SendAllMarkAllAsReadToServer();
				}else if(InoReaderApp.dataManager.item_id.contains("/label/")) {
					MessageToServer.SendFolderMarkAllAsReadToServer(InoReaderApp.dataManager.item_title);
				}else if(InoReaderApp.dataManager.item_id.endsWith("state/com.google/tags")) {
					MessageToServer.SendTagsMarkAllAsReadToServer();
				}else if(InoReaderApp.dataManager.item_id.endsWith("state/com.google/searches")) {
					MessageToServer.SendSearchesMarkAllAsReadToServer();
				}

				//mark all articles as read
				for (int x = 0; x < InoReaderApp.dataManager.mListInoArticles.size(); x++) {
					InoReaderApp.dataManager.mListInoArticles.get(x).category_readed = 1;
				}

				//remove read articles
				if(InoReaderApp.settings.GetArticlesFilter() == 1) {
					InoReaderApp.dataManager.mListInoArticles.clear();
					InoReaderApp.dataManager.mListInoArticles.add(InoReaderApp.dataManager.item_no_articles);
				}


				adapter_articles.notifyDataSetChanged();
			}else{
				// For older articles only the server is told, and refreshArts asks for the list to
				// be reloaded later. readOlderArts is then cleared so the next call takes the
				// default path.
				InoReaderApp.dataManager.refreshArts = true;
				if(InoReaderApp.dataManager.item_id.startsWith("feed/")) {
					MessageToServer.SendFeedMarkAllAsReadToServer(InoReaderApp.dataManager.item_url);
				}else if(InoReaderApp.dataManager.item_id.endsWith("state/com.google/root")) {
					MessageToServer.SendAllMarkAllAsReadToServer();
				}else if(InoReaderApp.dataManager.item_id.contains("/label/")) {
					MessageToServer.SendFolderMarkAllAsReadToServer(InoReaderApp.dataManager.item_title);
				}else if(InoReaderApp.dataManager.item_id.endsWith("state/com.google/tags")) {
					MessageToServer.SendTagsMarkAllAsReadToServer();
				}else if(InoReaderApp.dataManager.item_id.endsWith("state/com.google/searches")) {
					MessageToServer.SendSearchesMarkAllAsReadToServer();
				}
				readOlderArts = false;

				adapter_articles.notifyDataSetChanged();
			}
			// The unread counter is refreshed after both paths, and only if no exception was
			// thrown before this point.
			ShowUnreadValue();
		} catch(java.lang.ArrayIndexOutOfBoundsException e){
			Log.e("INOREADER", "SendMarkAll exception: "+e.toString());
		}catch (Exception e){
			Log.e("INOREADER", "SendMarkAll exception: "+e.toString());
		}
	}

	/**
	 * Runs after a mark-all is confirmed. With mark_all_beahaviour at 1 and outside search mode it
	 * moves on to the next unread section, and otherwise it leaves the view as it is.
	 */
	void markAllConfirmed(){

		//go to the next unread section if the mark_all_beahaviour setting says so and not in search mode
		if(InoReaderApp.settings.mark_all_beahaviour == 1 && !InoReaderApp.dataManager.modeSearch){
						Log.i("INOREADER", "== GOTO NEXT UNREAD SECTION: [" + InoReaderApp.dataManager.folder_id+"]["+InoReaderApp.dataManager.item_id+"]");
						// When no next unread section exists, the navigation and paging state is
						// reset to All articles. The article list is cleared so GetArticles starts
						// again from the beginning.
						if(!InoReaderApp.dataManager.setupNextUnreadSection()){
							// we are here - we have no next unread section- return to all articles
							InoReaderApp.dataManager.selectedItem.main_idx = -1;
							InoReaderApp.dataManager.selectedItem.sub_idx = -1;
							InoReaderApp.dataManager.folder_id = "state/com.google/root";
							InoReaderApp.dataManager.item_id = "state/com.google/root";
							InoReaderApp.dataManager.item_title = getResources().getString(R.string.item_all_articles);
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
						}
						textTitle.setText(InoReaderApp.dataManager.item_title);
						setBarTitle(false);
						GetArticles(true); //load articles for next unread section
						adapter_articles.notifyDataSetChanged();
						// Scrolling to the first row is posted so it runs after the list has taken
						// in the new data.
						list_articles.post(new Runnable() {
							public void run() {
								if (list_articles != null) {
									list_articles.setSelectionAfterHeaderView();
								}
							}
						});

		}else{
			//default: stay on the same section
			Log.i("INOREADER", "== STAY ON THE SAME SECTION");
		}
	}

	public void AddNoConnectionItem() {
		InoReaderApp.dataManager.mListInoArticles.add(InoReaderApp.dataManager.item_no_connection);
		adapter_articles.notifyDataSetChanged();
	}

	public void AddNoArticlesItem() {
		if(adapter_articles!=null) {
			InoReaderApp.dataManager.mListInoArticles.add(InoReaderApp.dataManager.item_no_articles);
			adapter_articles.notifyDataSetChanged();
		}
	}

	public void AddNoMoreArticlesItem() {
		if(adapter_articles!=null) {
			InoReaderApp.dataManager.mListInoArticles.add(InoReaderApp.dataManager.item_no_more_articles);
			adapter_articles.notifyDataSetChanged();
		}
	}

	void AddLoadingItem() {
		Log.i("INOREADER", "--- AddLoadingItem ---");
		// No loading row is added while the pull-to-refresh indicator is active.
		if(!swipeToLoadLayout.isRefreshing()) {
			int aSize = InoReaderApp.dataManager.mListInoArticles.size() - 1;
			// Add the loading row only if the list's last row is not already one with visual -101,
			// or if the list is empty in search mode. This keeps a second loading row from
			// stacking up on repeated calls.
			if ((aSize >= 0 && InoReaderApp.dataManager.mListInoArticles.get(aSize).visual != -101) || (aSize == -1 && InoReaderApp.dataManager.modeSearch)) {
				InoReaderApp.dataManager.mListInoArticles.add(InoReaderApp.dataManager.item_load);
				adapter_articles.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Removes every row whose visual is -101, not only the last one. The iterator is used so rows
	 * can be removed while looping without a concurrent modification error.
	 */
	void RemoveLoadingItem() {
		boolean flag = false;
		Iterator<InoFeedArticle> iterator = InoReaderApp.dataManager.mListInoArticles.iterator();
		while (iterator.hasNext()) {
			InoFeedArticle temp = iterator.next();
			if(temp.visual == -101) {
				iterator.remove();
				flag = true;
			}
		}
		Log.i("INOREADER", "--- RemoveLoadingItem ---> " + flag);

		// The adapter may not exist yet, so the null check lets this run before the list is set
		// up.
		if(adapter_articles!=null) adapter_articles.notifyDataSetChanged();
	}

	/**
	 * Removes every row with the given visual value.
	 */
	void RemoveNonArticleItem(int visual) {
		boolean flag = false;
		Iterator<InoFeedArticle> iterator = InoReaderApp.dataManager.mListInoArticles.iterator();
		while (iterator.hasNext()) {
			InoFeedArticle temp = iterator.next();
			if(temp.visual == visual) {
				iterator.remove();
				flag = true;
			}
		}
		Log.i("INOREADER", "--- RemoveNonArticleItem:[" + visual + "]"+flag );

		if(adapter_articles!=null) adapter_articles.notifyDataSetChanged();
	}

	/**
	 * Rows with a negative visual are the non-article rows, such as the loading and notice rows,
	 * and all of them are removed.
	 */
	void RemoveNonArticleItems() {
		boolean flag = false;
		Iterator<InoFeedArticle> iterator = InoReaderApp.dataManager.mListInoArticles.iterator();
		while (iterator.hasNext()) {
			InoFeedArticle temp = iterator.next();
			if(temp.visual < 0) {
				iterator.remove();
				flag = true;
			}
		}
		Log.i("INOREADER", "--- RemoveNonArticleItems:"+flag );

		if(adapter_articles!=null) adapter_articles.notifyDataSetChanged();
	}

	public void AddTopBarHeader(){

		Log.i("INOREADER", "AddTopBarHeader: "+topBar );
		// The trending section never gets these header changes, in either the add or the remove
		// method.
		if(InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending")) return;
		if( (topBar != null) && (topBar.getVisibility() == View.VISIBLE)) {
			try {
				list_articles.addHeaderView(topBar, null, false);

				// Remove and re-add each existing header so it ends up below the top bar that was
				// just added. The resulting order is top bar, channel, team, filter.
				if (headerChannel != null) {
					list_articles.removeHeaderView(headerChannel);
					list_articles.addHeaderView(headerChannel, null, false);
				}

				if (headerTeam != null) {
					list_articles.removeHeaderView(headerTeam);
					list_articles.addHeaderView(headerTeam, null, false);
				}
				if (headerFilter != null) {
					list_articles.removeHeaderView(headerFilter);
					list_articles.addHeaderView(headerFilter, null, false);
				}

			}catch (Exception e){
				Log.e("INOREADER", "AddTopBarHeader exception: "+e.toString());
			}
		}
	}

	void RemoveTopBarHeader(){

		Log.i("INOREADER", "RemoveTopBarHeader: "+topBar );

		if(InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending")) return;
		// The top bar header is removed only once the top bar itself has been hidden.
		if( (topBar != null) && (topBar.getVisibility() == View.GONE)) {
			try {
				list_articles.removeHeaderView(topBar);
			} catch (Exception e){
				Log.e("INOREADER", "RemoveTopBarHeader exception: "+e.toString());
			}
		}
	}

	public void AddSearchHeader(){

		Log.i("INOREADER", "AddSearchItem: "+headerSearch );
		buttonBottomAction.setVisibility(View.VISIBLE);
		buttonBottomAction.setText(activity.getString(R.string.create_active_search));
		// Only one search header is ever inflated. The bottom button is still shown and relabelled
		// on every call.
		if(headerSearch != null) return;

		try {
			headerSearch = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.item_search_header, list_articles, false);
			UpdateSearchItem();
			list_articles.addHeaderView(headerSearch, null, false);

			setTheme();
		}catch (Exception e){
			Log.e("INOREADER", "AddSearchHeader exception: "+e.toString());
		}
	}

	void RemoveSearchHeader(){

		Log.i("INOREADER", "RemoveSearchHeader: "+headerSearch );
		buttonBottomAction.setVisibility(View.GONE);
		// The bottom button is hidden even when there is no search header to remove.
		if(headerSearch == null) return;
		try {
			list_articles.removeHeaderView(headerSearch);
			headerSearch = null;
		} catch (Exception e){
			Log.e("INOREADER", "RemoveSearchHeader exception: "+e.toString());
		}

		// The field is cleared even if removing the view failed, so the next AddSearchHeader
		// inflates a new header.
		headerSearch = null;
	}

	void AddChannelHeader(){

		// The header and its click listener are created only once. updateHeaders still runs on
		// every call.
		if(headerChannel == null) {
			headerChannel = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.art_header_channel, list_articles, false);
			list_articles.addHeaderView(headerChannel, null, false);
			headerChannel.findViewById(R.id.ll_user_subscribers).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					InoContext mContext = new InoContext();
					mContext.folder_id = InoReaderApp.dataManager.folder_id;
					mContext.item_id = InoReaderApp.dataManager.item_id;
					mContext.item_title = InoReaderApp.dataManager.item_title;
					mContext.item_url = InoReaderApp.dataManager.item_url;
					mContext.item_channel = InoReaderApp.dataManager.item_channel;
					// The current section is pushed onto the front of mStack before its fields are
					// overwritten with the channel taken from the tapped view's tag.
					InoReaderApp.dataManager.mStack.insertElementAt(mContext, 0);
					InoReaderApp.dataManager.folder_id = "user/-/channel/"+view.getTag();
					InoReaderApp.dataManager.item_id =  "user/-/channel/"+view.getTag();
					InoReaderApp.dataManager.item_title = "";
					InoReaderApp.dataManager.item_url = "";
					InoReaderApp.dataManager.item_channel = view.getTag()+"";

					if(getActivity() instanceof MainActivity) {
						// The team and channel headers are removed after a delay of 500 ms, while
						// the users screen opens.
						ArticlesFragment.this.view.postDelayed(new Runnable() {
							public void run() {
								RemoveTeamHeader();
								RemoveChannelHeader();
							}
						}, 500);

						Intent intent = new Intent(getActivity(), UsersActivity.class);
						intent.putExtra("USER_ID", "" + view.getTag());
						startActivity(intent);
					}else if(getActivity() instanceof UsersActivity){
						UsersFragment mUsersFragment = new UsersFragment();
						final FragmentTransaction fragmentTransaction =
								getActivity().getSupportFragmentManager().beginTransaction();
						fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
						// commitAllowingStateLoss lets the swap go ahead even after the activity
						// has saved its state, at the risk of that change being lost on restore.
						fragmentTransaction.replace(R.id.users_frame, mUsersFragment)
								 .commitAllowingStateLoss();
					}
				}
			});
		}
		updateHeaders(false);
	}

	void RemoveChannelHeader(){
		if(headerChannel == null) return;
		try {
			list_articles.removeHeaderView(headerChannel);
			// The field is set to null only when the removal succeeds, so a failed removal keeps
			// the reference for a later attempt.
			headerChannel = null;
		} catch (Exception e){
			Log.e("INOREADER", "RemoveChannelHeader exception: "+e.toString());
		}
	}

	void AddTeamHeader(){
		// The team header is inflated and attached only if one does not already exist.
		if(headerTeam == null) {
			headerTeam = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.art_header_team, list_articles, false);
			list_articles.addHeaderView(headerTeam, null, false);
		}
		updateHeaders(false);
	}

	void RemoveTeamHeader(){
		if(headerTeam == null) return;
		try {
			list_articles.removeHeaderView(headerTeam);
			headerTeam = null;
		} catch (Exception e){
			Log.e("INOREADER", "RemoveTeamHeader exception: "+e.toString());
		}
	}

	void AddFilterHeader(){
		// The filter header is inflated and attached only if one does not already exist.
		if(headerFilter == null) {
			headerFilter = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.art_header_filter, list_articles, false);
			list_articles.addHeaderView(headerFilter, null, false);
		}
		updateHeaders(false);
	}

}
