/*
 * Lists directory feeds from the server, either for one category taken from the fragment arguments
 * or for a search term typed into the search box, and opens a feed's articles in ArtPop when a row
 * is tapped. The rows live in the shared list InoReaderApp.dataManager.mCategoriesChild, which the
 * adapter shows directly. AddPopFeeds builds a directory URL, may append a loading row and starts
 * PopFeedsAdd, whose background step parses the JSON through JsonInoItems and whose onPostExecute
 * merges the rows and marks subscribed ones. Paging rests on the static offset, the mScrolling and
 * stopRefresh flags and the shared mArticlesLoading flag, which AddPopFeeds checks before starting
 * any request. The static state keeps the list position across pause and resume, and a non-null
 * state makes onResume skip reloading.
 */
package com.obroto.inoreader.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.EditSubscriptionsActivity;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.adapters.PopFeedAdapter;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.CategoriesChild;
import com.obroto.inoreader.inotypes.CategoriesChildResult;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.login.DiscoveryActivity;
import com.obroto.inoreader.utils.Log;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedPop extends Fragment {

	ListView listFeeds;
	private SwipeRefreshLayout listRefreshLayout;
	Context context;
	PopFeedAdapter adapterFeeds;
	String message;
	PopFeedsAdd pfa = null;
	/**
	 * Number of rows already loaded, sent as the offset query parameter; setting it to 0 makes
	 * AddPopFeeds clear the list and fetch the first page. It is static, so it outlives a
	 * recreated fragment.
	 */
	public static int offset;
	/**
	 * Saved in onPause and restored in onCreateView; while non-null, onResume shows the list
	 * without fetching again.
	 */
	public static Parcelable state;
	/**
	 * True while a next-page request started by scrolling is pending. It blocks further page
	 * requests and tells onPostExecute to append rather than replace.
	 */
	boolean mScrolling = false;
	/**
	 * Set by JsonInoItems once the server has no more pages, and reset at the start of every
	 * AddPopFeeds call.
	 */
	boolean stopRefresh = false;
	RelativeLayout searchField;
	public EditText etSearch;
	ImageView clearButtton;
	/**
	 * Last text read from the search box, used by listScrolled to page further through the same
	 * search.
	 */
	String answerString;
	private LocalBroadcastManager bManager;
	private BroadcastReceiver bReceiver;
	int prevFirstVisibleItem;
	/**
	 * Extra query text added to the URL when the user is not logged in; once set it stays for this
	 * fragment instance.
	 */
	String skipAuth = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Log.i("INOREADER", "FeedPop onCreateView");
		
		View rootView = inflater.inflate(R.layout.phone_popular, container, false);
		rootView.setOnClickListener(null);

		context = this.getActivity();
		setHasOptionsMenu(true);
		getActivity().invalidateOptionsMenu();
		prevFirstVisibleItem = 0; 

		etSearch = (EditText) rootView.findViewById(R.id.search_feed);
		etSearch.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		etSearch.setHintTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
		
		rootView.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);	
		
		clearButtton = (ImageView) rootView.findViewById(R.id.image_clear);
		clearButtton.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		
	    listFeeds = (ListView) rootView.findViewById(R.id.add_cat_list);
	    listFeeds.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
	    Colors.setScrollBarColor(listFeeds, Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
	    
	    listRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_add_cat_list);
	    
	    // Pull to refresh restarts from offset 0 with the current search term or with the category
	    // from the arguments. An empty search term returns without a request.
	    listRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
					if(CatalogFragment.searching)
					{
						if(InoReaderApp.dataManager.search_term.equals(""))
							return;
						
				        offset = 0;
						AddPopFeeds("search/"+URLEncoder.encode(InoReaderApp.dataManager.search_term));
					}
					else
					{
						Bundle bund = getArguments();
						String cat_name = bund.getString("");
						InoReaderApp.dataManager.category_name = cat_name;
						
				        offset = 0;
						AddPopFeeds("category/"+URLEncoder.encode(InoReaderApp.dataManager.category_name));
					}
			}
		});
	    
		message = getActivity().getResources().getString(R.string.subscribed_message);
		// The adapter is built over the shared row list itself, so changes to mCategoriesChild
		// show after notifyDataSetChanged.
		adapterFeeds = new PopFeedAdapter(getActivity(), InoReaderApp.dataManager.mCategoriesChild);	 
		
		searchField = (RelativeLayout) rootView.findViewById(R.id.ll_search);
		
		listFeeds.setAdapter(adapterFeeds);
		
		// Puts the list back at the position saved in onPause before any new data arrives.
		if(state != null)
		{
			Log.i("INOREADER", "FeedPop onRestoreInstanceState ===");
			listFeeds.onRestoreInstanceState(state);
		}
		
		// onScroll also fires after layout and data changes, so listScrolled can request the next
		// page without an actual user scroll.
		listFeeds.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
						
			}
			
			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
				listScrolled(firstVisibleItem, visibleItemCount, totalItemCount);

			}
		});
		
		listFeeds.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int main_idx, long id) {
				
				if(InoReaderApp.isOnline())
				{
					// The article list and its paging tokens are reset so ArtPop loads the chosen
					// feed from the start.
					InoReaderApp.dataManager.mListInoArticles.clear();

					InoReaderApp.dataManager.continuation = "";	
					InoReaderApp.dataManager.mDone = false;
					InoReaderApp.dataManager.catalogDone = false;
				
					// The row's subscribed flag, set earlier by checkSubscriptions, is copied into
					// a global for the article screen.
					InoReaderApp.isSubscribed = InoReaderApp.dataManager.mCategoriesChild.get(main_idx).subscribedForFeed;
					
					// The keyboard is hidden before leaving, since the search box may still have
					// focus.
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);			
					
					Fragment fragment = new ArtPop();
					Bundle args = new Bundle();
					args.putString("item_url", InoReaderApp.dataManager.mCategoriesChild.get(main_idx).xmlUrl);
					args.putString("item_id","");	
					args.putString("item_title", InoReaderApp.dataManager.mCategoriesChild.get(main_idx).title);
					
					InoReaderApp.dataManager.selectedItem.main_idx = main_idx;
					InoReaderApp.dataManager.feed_idx = main_idx;
					fragment.setArguments(args);
		    		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		    		FragmentTransaction ft = fragmentManager.beginTransaction();
		    		
				   ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
					
				   // The container id depends on which activity hosts this fragment.
				   if(getActivity() instanceof EditSubscriptionsActivity)
				   {
					  ft.replace(R.id.edit_subscriptions_frame, fragment).commit();		
				   }
				   else if(getActivity() instanceof DiscoveryActivity)
				   {
					  ft.replace(R.id.add_content_frame, fragment).commit();	
				   }		
				   else if(getActivity() instanceof MainActivity)
				   {
					  ft.replace(R.id.main_content_frame, fragment).commit();	
				   }				
	    		}
				else
				{
					// Articles need a network connection, so offline taps show only a dialog.
					AlertDialog.Builder alert_box = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);
					alert_box.setTitle(getResources().getString(R.string.articles_message));
					alert_box.setMessage(getResources().getString(R.string.articles_available_online_mode));
					alert_box.create().show();
				}
			}
		});
		
		etSearch.addTextChangedListener(textWatcher);
			
		clearButtton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				etSearch.setText("");
			}
		});
		
		// On ITEMS_UPDATED, subscription flags are rechecked from row 0 so feeds subscribed
		// elsewhere show as subscribed. The receiver is registered here and unregistered in
		// onDestroy.
		bReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals("com.obroto.inoreader.ITEMS_UPDATED")) 
                {
                	Log.i("INOREADER","Broadcast receive: RELOAD_ITEMS");
                	checkSubscriptions();
                	
                }
            }
        };
        
        bManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obroto.inoreader.ITEMS_UPDATED");
        bManager.registerReceiver(bReceiver, intentFilter);
		
		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) 
	{
		Log.i("INOREADER", "FeedPop onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu, inflater);
		// Items left from the host or earlier fragments are removed before this fragment's menu is
		// inflated.
		menu.clear();
		
		ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
		ab.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));
		ab.setDisplayHomeAsUpEnabled(true);
		try{
		// mutate gives this drawable its own state so the tint does not spread to other users of
		// the same resource. Any exception is swallowed, leaving the default arrow.
		Drawable upArrow = getResources().getDrawable(R.drawable.ud_back_arrow_black);
		upArrow.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
		ab.setHomeAsUpIndicator(upArrow);	
		}
		catch(Exception e){}
		
		inflater.inflate(R.menu.menu_fragment_feedpop, menu);
		
		// Every inflated menu icon is tinted with the top bar text color for the current theme.
		for (int i = 0; i < menu.size(); i++) 
		{
		    MenuItem item = menu.getItem(i);
		    Drawable drawableTemp = item.getIcon();
		    drawableTemp.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
		    item.setIcon(drawableTemp);
		}		
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
        return super.onOptionsItemSelected(item);
    }
    
	@Override
	public void onResume() {
		super.onResume();

		if(InoReaderApp.settings.GetEnableGoogleAnalytics())
		{
			((InoReaderApp)getActivity().getApplication()).trackView(context, "Discovery Feed Screen");
		}
		
		ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));	
		try{
		Drawable upArrow = getResources().getDrawable(R.drawable.ud_back_arrow_black);
		upArrow.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
		ab.setHomeAsUpIndicator(upArrow);
		}
		catch(Exception e){}
		
		InoReaderApp.dataManager.catalogContent = false;
		
		// Puts the caret at the end of any text already in the search box.
		if(etSearch.length() > 0)
		{	
			int pos = etSearch.getText().length();
			etSearch.setSelection(pos,pos);		
		}
				
		if(CatalogFragment.searching)
		{
			searchField.setVisibility(View.VISIBLE);
			searchField.setBackgroundColor(Colors.SUBSECTION_TITLE_BACKGROUND_COLOR[Colors.currentTheme]);
			SpannableString s = new SpannableString(getResources().getString(R.string.text_search));
			s.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(s);  
		  
		    // The keyboard is forced open and focus given to the search box only on a fresh show,
		    // not when returning with a saved list state.
		    if(state == null)
		    {
		    	InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);  
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
		
		    	etSearch.requestFocus();
		    }
			// The text is set to exactly search_term, so the watcher sees no change and returns
			// early; the only fetch here is the one guarded by state == null.
			if(!InoReaderApp.dataManager.search_term.equals(""))
			{
				if(state == null)
				AddPopFeeds("search/"+URLEncoder.encode(InoReaderApp.dataManager.search_term));
				
				etSearch.setText(InoReaderApp.dataManager.search_term);
				etSearch.setSelection(InoReaderApp.dataManager.search_term.length());
			}
		}
		else
		{
			// Category mode reads the category name from the arguments, publishes it globally,
			// shows it as the title and loads the first page unless a saved state exists.
			Bundle bund = getArguments();
			String cat_name = bund.getString("");
			InoReaderApp.dataManager.category_name = cat_name;
			
			SpannableString s = new SpannableString(InoReaderApp.dataManager.category_name);
			s.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(s);  
						
			if(state == null)
			AddPopFeeds("category/"+URLEncoder.encode(InoReaderApp.dataManager.category_name));
		}
	}
	
	/**
	 * Appends the shared poping placeholder as the last row, unless a pull to refresh is running
	 * or the last row is already a loading row, so at most one marker is added. Example: with 20
	 * rows the marker lands at index 20 and the list is scrolled to row 19; with an empty list pos
	 * is -1.
	 */
	void AddLoadingItem()
	{		
		if(listRefreshLayout.isRefreshing())
			return;
				
		int pos = InoReaderApp.dataManager.mCategoriesChild.size()-1;
		
		if(pos >= 0)
		{
			if(InoReaderApp.dataManager.mCategoriesChild.get(pos).visual == Constants.LISTITEM_LOADING)
				return;
		}
		
		InoReaderApp.dataManager.mCategoriesChild.add(InoReaderApp.dataManager.poping);
		
		adapterFeeds.notifyDataSetChanged();	
		
		listFeeds.setSelection(pos);
	}
	
	/**
	 * Removes the last row only when it is the loading marker; an empty list or any other last row
	 * leaves the list unchanged.
	 */
	void RemoveLoadingItem()
	{
		int pos = InoReaderApp.dataManager.mCategoriesChild.size()-1;
		
		if(pos >= 0)
		{
			if(InoReaderApp.dataManager.mCategoriesChild.get(pos).visual != Constants.LISTITEM_LOADING)
				return;
		}
		else
			return;
		
		InoReaderApp.dataManager.mCategoriesChild.remove(pos);
		
		adapterFeeds.notifyDataSetChanged();
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    
	    // Both must exist before unregistering, since onDestroy can run without onCreateView
	    // having finished.
	    boolean clear = bManager != null & bReceiver != null;

        if (clear)
        {	
        	bManager.unregisterReceiver(bReceiver);
        }
	}

	@Override
	public void onDetach() {
        super.onDetach();
	}
	
	  /**
	   * Runs after each edit; text equal to the stored search term is ignored, which also skips
	   * setText calls made from onResume.
	   */
	  TextWatcher textWatcher = new TextWatcher()
	    {

			@Override
			public void afterTextChanged(Editable editable) {
					
				answerString = etSearch.getText().toString();
				
				if(answerString.equals(InoReaderApp.dataManager.search_term))
					return;
				
				mScrolling = false;
				
				// Rows are cleared at once so results for the old text disappear while the new
				// search is pending.
				InoReaderApp.dataManager.mCategoriesChild.clear();
				
				SpannableString s = new SpannableString(getResources().getString(R.string.text_search));
				s.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				
				if(getActivity() != null)
					if(((AppCompatActivity) getActivity()).getSupportActionBar() != null)
					    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(s);
				
				// Text that URLUtil accepts as a URL starts no search and leaves the list empty.
				if (!URLUtil.isValidUrl(answerString)) 
				{
					CatalogFragment.searching = true;
					
					final String cat_name = answerString;
					InoReaderApp.dataManager.search_term = answerString;
					
					offset = 0;
					
					// Each edit schedules a search 500 ms later with the text captured at that
					// moment. AddPopFeeds ignores calls while mArticlesLoading is set, so a later
					// search can be dropped while an earlier one runs.
					listFeeds.postDelayed(new Runnable() {
					
						@Override
						public void run() {
							AddPopFeeds("search/"+URLEncoder.encode(cat_name));
						}
					}, 500);
				}
				
				adapterFeeds.notifyDataSetChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
										
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
							
			}	    	
	};
	
	/**
	 * Holds the first visible row from the latest listScrolled call.
	 */
	final int[] prevScrollState = {0};
	
	/**
	 * The last row is visible when firstVisibleItem + 1 + visibleItemCount > totalItemCount: first
	 * 12, visible 8, total 20 gives 21 > 20 and loads; first 11 gives 20, which does not. Search
	 * paging needs answerString longer than one character and not a URL; category paging needs
	 * offset > 0, which onPostExecute sets after the first page.
	 */
	public void listScrolled(int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		if(CatalogFragment.searching)
		{
			if(!URLUtil.isValidUrl(answerString) && answerString != null && answerString.length() > 1)
			if(firstVisibleItem + 1 + visibleItemCount > totalItemCount )			
		    {   
		    	try{
			    prevFirstVisibleItem = firstVisibleItem;
			    
			    if( !stopRefresh && !mScrolling )
			    {
			    mScrolling = true;
							    
		    	// In search mode the offset is taken here from the current row count, before
		    	// AddPopFeeds appends the loading row, because onPostExecute does not update it
		    	// for searches.
		    	offset = InoReaderApp.dataManager.mCategoriesChild.size();

		    	AddPopFeeds("search/"+URLEncoder.encode(answerString));
			    }
			    }
			    catch(Exception e)
			    {
			    	Log.e("INOREADER","Scroll exception: "+e.toString());
			    }
		    }
		}
		else
		{
			/////// normal loading: scrolling down
			if(firstVisibleItem + 1 + visibleItemCount > totalItemCount )
		    {   
				try{					
				prevFirstVisibleItem = firstVisibleItem;
				
				if( !stopRefresh && !mScrolling && offset > 0)
				{
				mScrolling = true;
								    
				AddPopFeeds("category/"+URLEncoder.encode(InoReaderApp.dataManager.category_name));
				}
				}
				catch(Exception e)
				{
					Log.e("INOREADER","Scroll exception: "+e.toString());
				}		    	
			}
		}		

		prevScrollState[0] = firstVisibleItem;
	}
  
 /**
  * cat_name is the path after directory/, such as category/ or search/ followed by the encoded
  * name. mArticlesLoading is set here and cleared in onPostExecute, so calls in between do
  * nothing.
  */
 private void AddPopFeeds(String cat_name)
 {
  if(!InoReaderApp.dataManager.mArticlesLoading)	
  {
	InoReaderApp.dataManager.mArticlesLoading = true;
	
	stopRefresh = false;
	
	if(offset == 0)
		InoReaderApp.dataManager.mCategoriesChild.clear();
		
	if(!InoReaderApp.dataManager.isLogged())
		skipAuth = "&ino=reader&skip_auth=1";
		
	// Requested image width is 50 dp in pixels; at density 2.0 that is 100.
	int image_width = (int)(50*context.getResources().getDisplayMetrics().density);
	
    // n=20 is the page size that GetPopFeeds compares against to detect the last page.
    String url = InoReaderApp.server_address+"directory/"+cat_name+"?n=20&offset="+offset+"&fs=64&is="+image_width+skipAuth;
    
    // the app credentials are appended after logging so they stay out of the log
    Log.e("INOREADER","Searching:  " + url);

    pfa = new PopFeedsAdd(url+"&AppId=YOUR_APP_ID&AppKey=YOUR_APP_KEY",null);
    
    // Category loads always show the loading row; searches show it only while paging, because a
    // new search has already cleared the list.
    if(!CatalogFragment.searching)
       AddLoadingItem();
    else if(mScrolling)
    	AddLoadingItem();
    else
   		adapterFeeds.notifyDataSetChanged();
	
    // The thread pool executor lets this request run without waiting behind other AsyncTasks on
    // the default serial executor.
    pfa.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
  }
 }

 /**
  * Checks every row, starting at index 0.
  */
 public void checkSubscriptions()
 {
 	checkSubscriptions(0);
 }
 
 /**
  * Marks every row from start onward as visual 1, except the loading marker row (-101). A
  * row is flagged subscribed when its xmlUrl matches a downloaded item's url. Rows are never
  * unflagged here.
  */
 public void checkSubscriptions(final int start)
 {
	 for(int i = start; i < InoReaderApp.dataManager.mCategoriesChild.size(); i++)
	 {
		 if(InoReaderApp.dataManager.mCategoriesChild.get(i).visual == Constants.LISTITEM_LOADING)
			 continue;
		 
		 InoReaderApp.dataManager.mCategoriesChild.get(i).visual = 1;
		 
		 // Linear scan of the downloaded items for each row, so the cost grows with rows times
		 // downloaded items.
		 for(int x=0; x < InoReaderApp.dataManager.mDownloadedItems.size(); x++)
		 {	 
			 if(InoReaderApp.dataManager.mDownloadedItems.get(x).url.equals(InoReaderApp.dataManager.mCategoriesChild.get(i).xmlUrl))
			 {
				 InoReaderApp.dataManager.mCategoriesChild.get(i).subscribedForFeed = true;
				 break;
			 }	 
		 }
	 }
	 
	 adapterFeeds.notifyDataSetChanged();
 }
 
 /**
  * The URL is fetched and parsed off the UI thread, and the rows are merged on the UI thread in
  * onPostExecute.
  */
 class PopFeedsAdd extends AsyncTask<String, int[], CategoriesChildResult> 
 {
	 String mUrl;
	 List<NameValuePair> mPairs;

	 PopFeedsAdd(String url, List<NameValuePair> pairs)
	 {
		 mUrl = url;
		 mPairs = pairs;
	 }
	
	 @Override
	 protected CategoriesChildResult doInBackground(String... uri) 
	 {
		 CategoriesChildResult rez = new JsonInoItems().GetPopFeeds(mUrl);
			
		 // A cancelled task returns an empty failed result, so nothing gets merged.
		 if (isCancelled()) 
		 {
			 rez.success = false;
			 rez.CategoriesChild.clear();
		 }
		 
		 return rez;
	 }

	 @Override
	 protected void onPostExecute(CategoriesChildResult result) {
		 Log.i("INOREADER", "=-=-=FeedPop onPostExec: BEGIN");
			
		 // With expired authentication MainActivity signs out, and the method returns before the
		 // list or loading flag is touched.
		 if(InoReaderApp.expiredAuth)
		 {
			 if(getActivity() instanceof MainActivity)
				((MainActivity) getActivity()).doSignOut(false);
					
			 return;
		 }
		 
		 InoReaderApp.dataManager.mArticlesLoading = false;
		
		 //////// removing loading item
		 RemoveLoadingItem();
			
		 // Merging goes ahead only while pfa is still set; it is then cleared.
		 if( pfa == null )
		 	return;
		 else 
		 	pfa = null;
		 
		 // A first page, a new search or a pull to refresh replaces the rows; a scroll-triggered
		 // page is appended.
		 if(!mScrolling || listRefreshLayout.isRefreshing()) 
		 {
		 	InoReaderApp.dataManager.mCategoriesChild.clear();
		 }

		 if(result.CategoriesChild.size() > 0) 	
		 	InoReaderApp.dataManager.mCategoriesChild.addAll(result.CategoriesChild);

		 try{
		 ////// checking for subscribed items
		 int prev_pos = InoReaderApp.dataManager.mCategoriesChild.size() - result.CategoriesChild.size();	
		 
		 checkSubscriptions(prev_pos);
		 }
		 catch(Exception e){}
		 
		 // For categories the next page starts after all rows now shown; searches take their
		 // offset in listScrolled.
		 if(!CatalogFragment.searching)
		 offset = InoReaderApp.dataManager.mCategoriesChild.size();
	
		 mScrolling = false;
			
		 InoReaderApp.dataManager.mArticlesLoading = false;
		 InoReaderApp.dataManager.mDone = false;
			
		 adapterFeeds.notifyDataSetChanged();

		 // Ends the pull-to-refresh spinner if this load came from a refresh.
		 if(listRefreshLayout.isRefreshing()) 
		 {
			 listRefreshLayout.setRefreshing(false);
		 }
		 
		 Log.i("INOREADER", "=-=-=FeedPop onPostExec: END");
	 }
 }

 /**
  * Inner class, so parsing on the background thread sets the fragment's stopRefresh and reads the
  * static offset directly.
  */
 public class JsonInoItems {
	
	private static final String TAG_title = "title";
	private static final String TAG_description = "description";
	private static final String TAG_xmlURL = "xmlUrl";
	private static final String TAG_iconUrl = "iconUrl";
	private static final String TAG_imageUrl = "imageUrl";
	private static final String TAG_subscribers = "subscribers";
	private static final String TAG_articlesPerWeek = "articlesPerWeek";
		
    public CategoriesChildResult GetPopFeeds(String url) {
		   
        JSONObject json = null;
        	
        CategoriesChildResult list = new CategoriesChildResult();
        list.success = true;
        
        NetRequests jParser = new NetRequests();
        
        try{
         	
        	// A null response gives a failed, empty result.
        	json = jParser.getJSONFromUrl(url,null);
           	if(json == null)
        	{
        		  list.success = false;
        		  return list;
        	}

        	/////// checking end of the list
        	if(!CatalogFragment.searching)
        	{
        	  JSONArray ja = json.getJSONArray("feeds");
        		
              if(ja.length() < 20)
              {
        	    stopRefresh = true;
              }
        	}  	
        	else
        	{
              int i_fnd = json.getInt("found");
              if((offset+20) >= i_fnd)
  		      {
        	 	    stopRefresh = true; 
  		      }	
        	}		
        	
        	JSONArray jItems = json.getJSONArray("feeds");
         	
         	for (int i = 0; i < jItems.length(); i++) 
         	{

        		JSONObject jItem = jItems.getJSONObject(i);
        		
        		CategoriesChild stb = new CategoriesChild();
        		
        		//////// title
        		if(!jItem.isNull(TAG_title)) 
        		   stb.title = jItem.getString(TAG_title).toString();
    	
        		//////// description
        		if(!jItem.isNull(TAG_description)) 
        		   stb.description = jItem.getString(TAG_description).toString();
        		
        		//////// xmlURL (feed URL)
        		if(!jItem.isNull(TAG_xmlURL)) 
         		   stb.xmlUrl = jItem.getString(TAG_xmlURL).toString();            		
         		
        		//////// icon url
        		if(!jItem.isNull(TAG_iconUrl)) 
          		   stb.iconUrl = jItem.getString(TAG_iconUrl).toString();            		
        		
        		//////// channel image url
        		if(!jItem.isNull(TAG_imageUrl)) 
        		  stb.imageUrl = jItem.getString(TAG_imageUrl).toString();  	
        		
        		//////// channel subscribers count
        		if(!jItem.isNull(TAG_subscribers)) 
          		  stb.subscribers = jItem.getInt(TAG_subscribers);
        		
        		//////// channel articles per week
        		if(!jItem.isNull(TAG_articlesPerWeek))
        		  if(!jItem.getString(TAG_articlesPerWeek).isEmpty()) 
        			stb.articlesPerWeek = jItem.getInt(TAG_articlesPerWeek);
        		
        		// Each feed is added as soon as it is parsed, so a later parse error leaves the
        		// rows before it in the result.
        		list.CategoriesChild.add(stb); 
        	}  	
        }
        catch (JSONException e1) 
        {
        	list.success = false;
        	Log.e("INOREADER", "EXCEPTION: " + e1.getMessage());
        	if(json != null && json.toString().equals("{\"items\":null}")) 
        	{
        		list.success = true;
        	}	
        }
        catch(Exception e)
        {
        	// Any other error, such as a network failure, also gives a failed result with whatever
        	// was parsed so far.
        	list.success = false;
        	Log.e("INOREADER", "EXCEPTION: " + e.getMessage());
        }
		
		return list;
	}
 }

@Override
public void onPause() {
	super.onPause();
	Log.e("INOREADER", "===FeedPop onPause");
	// Saving the list position here makes the next onCreateView restore it and onResume skip the
	// reload.
	state = listFeeds.onSaveInstanceState();		
	
	// The keyboard is hidden so it does not stay open over the next screen.
	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
}
	
}
