/*
 * Shows the articles of one feed as swipeable pages, with action-bar buttons to star, mark read,
 * tag and share the current article, and a subscribe button when the feed isn't subscribed yet.
 * All article state lives in the shared InoReaderApp.dataManager: mListInoArticles holds the
 * loaded articles and article_idx the current one, so the pager listener, the menu handlers and
 * the share dialog all read and write through that one index. When the user swipes within three
 * pages of the end, AddPopFeeds starts a PopFeedsAdd task, which fetches the next page through
 * JsonInoArticles and appends it to the list. A local subscribe broadcast starts GetInoItemsTask,
 * which reloads user info, tags, subscriptions and stream preferences through JsonInoItems and
 * then pops the back stack. Static fields hold the pager, the adapter, the loading overlay and the
 * context of the most recently created view, and the static tasks reach the UI through them.
 */
package com.obroto.inoreader.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.plus.PlusShare;
import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.EditSubscriptionsActivity;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.activities.ShareWebView;
import com.obroto.inoreader.datamanager.DataManager;
import com.obroto.inoreader.httpreq.JsonInoItem;
import com.obroto.inoreader.httpreq.MessageToServer;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.ConnectedUser;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.inotypes.InoCategory;
import com.obroto.inoreader.inotypes.InoEnclosure;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoFeedArticleResult;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.inotypes.InoTagSubscriptionResult;
import com.obroto.inoreader.inotypes.InoTeam;
import com.obroto.inoreader.inotypes.UserInfo;
import com.obroto.inoreader.login.DiscoveryActivity;
import com.obroto.inoreader.login.SignInActivity;
import com.obroto.inoreader.utils.Boast;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Fragment whose host must be an AppCompatActivity, because onCreateOptionsMenu and onResume
 * cast getActivity() to it to reach the support action bar; after a subscribe it replaces itself
 * with FeedPop in one of three container ids chosen by the host's type.
 */
public class DiscoverContent extends Fragment {
	
	/**
	 * The receiver is kept in a field so that onDestroy can unregister the same instance that
	 * onCreateView registered with bManager.
	 */
	private BroadcastReceiver bReceiver;
	private LocalBroadcastManager bManager;
	
	/**
	 * Builds the page: it registers the subscribe receiver, wires the subscribe button, resolves
	 * the theme background, creates an adapter whose page count follows mListInoArticles, moves
	 * the pager to article_idx and, for a subscribed feed, marks the starting article read on the
	 * server.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {	
		// view and context are static, so every static task below works with whichever
		// DiscoverContent instance created its view last.
		view = inflater.inflate(R.layout.discover_content, container, false);
		setHasOptionsMenu(true);
		context = getActivity();
		// Asks the host to rebuild its options menu, so onCreateOptionsMenu runs and replaces any
		// earlier items with this fragment's star, read, tag and share items.
		getActivity().invalidateOptionsMenu();
		
		//Localy broadcast to reload the whole tree
		bReceiver = new BroadcastReceiver() {			
			@Override
			public void onReceive(Context context, Intent intent) {
				// The filter below registers only this action, so the comparison is a guard; a
				// matching broadcast reloads the whole subscription tree, and GetInoItemsTask then
				// pops the back stack when it finishes.
				if(intent.getAction().equals("com.obroto.inoreader.SUBSCRIBED_FOR_FEED")) {
					// The thread-pool executor lets this reload run alongside other AsyncTasks
					// instead of queueing behind them on the serial default executor; the empty
					// argument is ignored by doInBackground.
					new GetInoItemsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				}
			} 
		};	
		// A LocalBroadcastManager only delivers intents sent through the same manager inside this
		// process, so system or other-app broadcasts never reach bReceiver.
		bManager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.obroto.inoreader.SUBSCRIBED_FOR_FEED");
		bManager.registerReceiver(bReceiver,  intentFilter);
		
		// The progress bar is made visible by a subscribe click and hidden again by
		// GetInoItemsTask.onPostExecute.
		pbDiscover = (ProgressBar)view.findViewById(R.id.pb_load_page_content);
		Page_context = getActivity();
		
		// fl_load_content is the loading overlay: AddPopFeeds and GetSingleArticleFromDbTask show
		// it and hide the pager while they load, and their completion callbacks swap the two back.
		fl_load_content = (FrameLayout) view.findViewById(R.id.fl_load_page);		
		fl_load_content.setVisibility(View.GONE);
		RelativeLayout rl = (RelativeLayout)view.findViewById(R.id.rl_content_fragment);
		// Every Colors table holds one entry per theme and is indexed by Colors.currentTheme, so
		// each lookup in this file follows the active theme.
		rl.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);		
		
		buttonSubscribe = (Button)view.findViewById(R.id.buttonSubscribe);
		// The button shows only while the feed isn't subscribed; the bottom padding set on the
		// pager below follows the same flag, so pages don't sit under it.
		buttonSubscribe.setVisibility(InoReaderApp.isSubscribed ? View.GONE : View.VISIBLE);
		// The border_radius resource must inflate to a GradientDrawable, otherwise the cast on the
		// next line throws; setColor then fills that shape with the theme's active colour.
		buttonSubscribe.setBackgroundResource(R.drawable.border_radius);
		GradientDrawable gd = (GradientDrawable) buttonSubscribe.getBackground();
		gd.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme].intValue());
		
		buttonSubscribe.setTextColor(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme].intValue());
		
		buttonSubscribe.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {			
				// Offline, the click shows only a red toast; nothing is sent and no flags change.
				if (InoReaderApp.isOnline()) {
					pbDiscover.setVisibility(View.VISIBLE);
					// Nothing is sent when item_url, the URL of the feed being shown, is empty.
					if(InoReaderApp.dataManager.item_url.length()>0) {
						// A user who isn't logged in gets no subscribe request from here: the URL
						// is kept in anonimSubscriptonUrl, the userKey file in the app's files
						// directory is deleted, two static flags are set and the host activity
						// finishes.
						if(!InoReaderApp.dataManager.isLogged()) {
					            InoReaderApp.dataManager.anonimSubscriptonUrl = InoReaderApp.dataManager.item_url;
					            File f = new File(getActivity().getFilesDir(), "userKey");
					            f.delete();
						    InoReaderApp.active = true;
						    SignInActivity.revokeAccess = true;
						    getActivity().finish();
						    return;
					    }
						// The request carries "ac"="subscribe" and "s"=the feed URL; an "a" pair
						// with editSubscriptionId is added only when that id contains "/label/",
						// for example "user/-/label/Tech".
						List<NameValuePair> nvp = new ArrayList<NameValuePair>();
						nvp.add(new NameValuePair("ac", "subscribe"));
						String subUrl = InoReaderApp.dataManager.item_url;
						nvp.add(new NameValuePair("s", subUrl));
						
						if (InoReaderApp.dataManager.editSubscriptionId.contains("/label/")) {	
							String addTo = InoReaderApp.dataManager.editSubscriptionId;
							nvp.add(new NameValuePair("a", addTo));
						}						
						MessageToServer.SendEditSubscriptionToServer(nvp, "");			

							// The null check skips navigation when the fragment has already left
							// its activity; resetting catalogDone and continuation means the next
							// catalog paging starts again without a "c" parameter.
							if(getActivity()!=null) {
							InoReaderApp.dataManager.catalogDone = false;
							InoReaderApp.dataManager.continuation = "";
							Fragment contentFragment = new FeedPop();
							Bundle args = new Bundle();
							args.putString("", InoReaderApp.dataManager.category_name);
							contentFragment.setArguments(args);
							FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
							transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
							// The container id depends on the host: the edit-subscriptions,
							// discovery and main activities each use their own frame; with any
							// other host the transaction is built but never committed.
							if (getActivity() instanceof EditSubscriptionsActivity) {
							    transaction.replace(R.id.edit_subscriptions_frame, contentFragment).commit();
							} else if (getActivity() instanceof DiscoveryActivity) {
							    transaction.replace(R.id.add_content_frame, contentFragment).commit();
							} else if (getActivity() instanceof MainActivity) {
							    transaction.replace(R.id.main_content_frame, contentFragment).commit();
							}
						}
					}
				}
		        else {
		    		InoToast.show(getActivity(),
		    				"Network not responding.",
		    				Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
		        }    
			}
		});	
		
		// The theme's windowBackground is resolved so that themeBgColor and themeBgDrawable can be
		// read elsewhere through their static fields.
		final TypedValue value = new TypedValue ();
		getActivity().getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);	

		// The type range from TYPE_FIRST_COLOR_INT to TYPE_LAST_COLOR_INT covers every inline
		// colour form, so value.data is a usable ARGB int only in this branch.
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {			
		   themeBgColor = value.data;
		}  else { 			
			// When the attribute names a resource such as a drawable, white is used as the colour
			// and the drawable is loaded from value.resourceId.
			themeBgColor = Color.WHITE;
			themeBgDrawable = getResources().getDrawable (value.resourceId);
		}
		
		// Both scrolling flags start cleared for a newly created view.
		mScrolling = false;	
		InoReaderApp.dataManager.mContentLoading = false;
		// The adapter holds no list of its own: getCount reads mListInoArticles on each call, so
		// appending articles and calling notifyDataSetChanged is enough to grow the pager.
		adapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {
			@Override
			public int getCount() {
				return InoReaderApp.dataManager.mListInoArticles.size();
			}

			@Override
			public Fragment getItem(int position){
				// Each page is a ContentFrameFragment built for its position; the page fragment
				// finds its article through that index in the shared list.
				return ContentFrameFragment.newInstance(position);
			} 
			
            @Override
            public boolean isViewFromObject(View view, Object object) {
                // A page object counts as the given view only when the object is a non-null
                // fragment whose root view is that exact view.
                return object != null && ((Fragment)object).getView() == view;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                return super.instantiateItem(container, position);
            }

            @Override
            public int getItemPosition(Object object){
                // POSITION_NONE makes every notifyDataSetChanged destroy and rebuild all live
                // pages, which is how replaced content (a full article, a database copy) and
                // appended pages get redrawn.
                return PagerAdapter.POSITION_NONE;
            }        
            @Override
            public Parcelable saveState() {
    				// Returning null means no page fragment state is saved; together with
    				// pager.setSaveEnabled(false), the pager always starts from article_idx
    				// instead of a restored position.
    				return null;
            }
		};	
		PageListener pageListener = new PageListener();
		pager = (ViewPager) view.findViewById(R.id.page_pager);

		// Leave room at the bottom for the subscribe button
		int pageMargin = Math.round(DiscoverContent.this.getResources().getDisplayMetrics().density) * 72;
		// The margin is the density rounded to a whole number times 72 px: a density of 2.625
		// rounds to 3 and gives 216 px, a density of 1.5 rounds to 2 and gives 144 px;
		// rightPadding is applied as the bottom padding.
		int rightPadding = InoReaderApp.isSubscribed ? 0 : pageMargin;
		pager.setPadding(0, 0, 0, rightPadding);
		// With clipping off, pages may draw into the padded strip under the subscribe button
		// instead of being cut at the padding edge.
		pager.setClipToPadding(false);
		pager.setClipChildren(false);
		
		// The adapter must be set before setCurrentItem, since ViewPager ignores a current item
		// while it has no adapter.
		pager.setSaveEnabled(false);
		pager.setAdapter(adapter);		
		pager.setOnPageChangeListener(pageListener);		
		
        // ViewPager calls onPageSelected only when the index differs from its current one, so
        // starting at position 0 gets no callback; the block below marks the starting article read
        // directly for that reason.
        pager.setCurrentItem(InoReaderApp.dataManager.article_idx);   

		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		
		// article_idx must point at an existing article here, since this get has neither a bounds
		// check nor a try.
		if (InoReaderApp.isSubscribed) {
			if (InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_readed == 0) {
				InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_readed = 1;
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// category_readed was set to 1 on the line above, so this ternary yields "a", and
				// the request adds the read state to the article whose id goes into "i".
				nameValuePairs.add(new NameValuePair(
						InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_readed == 0 ? "r" : "a",
						"user/-/state/com.google/read"));				
				nameValuePairs.add(new NameValuePair("i",
						Long.toString(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).id)));
				MessageToServer.SendEditTagToServer(nameValuePairs, "", InoReaderApp.dataManager.article_idx);				
			}			
		}
		
		return view;
	}	
		
	/**
	 * Rebuilds the action bar for this fragment: the menu is cleared, the bar is coloured, the
	 * back arrow and every menu icon are tinted with the top-bar text colour, and the star, read
	 * and tag items get the state of article_idx.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.i("INOREADER", "DiscoverContent onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing first removes items left by the host or an earlier fragment, so only this
		// fragment's inflated items remain.
		menu.clear();
	    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));
		actionBar.setDisplayHomeAsUpEnabled(true);	
		// A failure while loading or tinting the arrow is swallowed, so the rest of the menu still
		// builds.
		try {
			Drawable drawable = getResources().getDrawable(R.drawable.ud_back_arrow_black);
			// mutate() gives this drawable its own state, so the colour filter doesn't tint other
			// users of the same resource.
			drawable.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN); 
			actionBar.setHomeAsUpIndicator(drawable);
		} catch (Exception e) {
		}
		inflater.inflate(R.menu.menu_fragment_discovercontent, menu);
		for(int i = 0; i < menu.size(); i++){    	         
	         MenuItem item = menu.getItem(i);
	         // Every item in menu_fragment_discovercontent must have an icon; a missing icon would
	         // make getIcon return null and the mutate call throw.
	         Drawable drawable = item.getIcon();
	         drawable.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN); 
	         item.setIcon(drawable);
		}
		// These references are kept for setIconsColor and the handlers below, which change titles
		// and icons in place.
		imagePageStar = menu.findItem(R.id.action_page_star);
		imagePageRead = menu.findItem(R.id.action_page_read);
		imagePageTag = menu.findItem(R.id.action_page_tag);
		imagePageShare = menu.findItem(R.id.action_page_share);
		// Titles and icons start from the article at article_idx; setIconsColor also hides the
		// star, read and tag items for a feed that isn't subscribed.
		setIconsColor(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], InoReaderApp.dataManager.article_idx);
	}
	
	/**
	 * Each handled item returns true to consume the click; any other id goes to the base
	 * implementation.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {	
		case R.id.action_page_share:
			Log.i("INOREADER", "PageFragment action_page_share");		
			// With the sharing-dialog setting on, the system chooser opens directly; otherwise the
			// custom share dialog opens, and any exception it throws is swallowed.
			if(InoReaderApp.settings.GetSharingDialog()) {
				defaultShare();
			} else {
			    try {
				openShareMenu();
			    } catch (Exception e) {}
			}
		return(true);			
		case R.id.action_page_star:
			Log.i("INOREADER", "PageFragment action_page_star");	
		    InoReaderApp.trackEvent(context,  InoReaderApp.dataManager.category_event_phone,
				    InoReaderApp.dataManager.button_press, "Favorites(Page Fragment)", 1L);
		    try {
		        // With one article or none, article_idx is forced to 0 so the lines below target
		        // the only article; with an empty list the get below throws and the catch ignores
		        // the click.
		        if (InoReaderApp.dataManager.mListInoArticles.size() <= 1) {
			        InoReaderApp.dataManager.article_idx = 0;
		        }
			// The title and icon are set for the state after the toggle at the next step: an
			// article starred now (category_fav 1) gets the empty star and the "removed" toast.
			if (InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_fav != 0) {			
				imagePageStar.setTitle(getResources().getString(R.string.star_article));
				imagePageStar.setIcon(R.drawable.ic_star_border_black_24dp);	
				setItemColor(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], imagePageStar);				
				InoToast.show(getActivity(),
					getActivity().getResources().getString(R.string.content_removed_from_stars),
					Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);				
			} else {
				imagePageStar.setTitle(getResources().getString(R.string.remove_star));
				imagePageStar.setIcon(R.drawable.ic_star_black_24dp);
				setItemColor(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], imagePageStar);				
				InoToast.show(getActivity(), 
				    getActivity().getResources().getString(R.string.content_added_to_stars),					
				    Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);
			}
			// Toggles the local flag before the request is built, so the ternaries below read the
			// new value: 0 becomes 1 and sends "a" with the starred state, 1 becomes 0 and sends
			// "r".
			InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_fav = 
				InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_fav == 0 ? 1 : 0;
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new NameValuePair(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_fav == 0 ? "r" : "a",
				"user/-/state/com.google/starred"));
			nvps.add(new NameValuePair("i",	Long.toString(
				InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).id)));
			// The message string passed along is chosen from the new state as well, "added" after
			// starring and "removed" after unstarring.
			MessageToServer.SendEditTagToServer(nvps, 
				InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_fav == 0 ? 
				getResources().getString(R.string.content_removed_from_stars) : getResources().getString(R.string.content_added_to_stars),
				InoReaderApp.dataManager.article_idx);
		    } catch (Exception e) {}
		    return(true);
		// Toggles the read state of the current article locally and on the server, and moves the
		// unread count of the selected main item by one in the matching direction.
		case R.id.action_page_read:
			Log.i("INOREADER", "PageFragment action_page_read");
		    InoReaderApp.trackEvent(context,  InoReaderApp.dataManager.category_event_phone,
				    InoReaderApp.dataManager.button_press, "Mark unread(Page Fragment)", 1L);
		    try {			    
		        // An index outside the list ends the handler quietly, but still consumes the
		        // click.
		        if (InoReaderApp.dataManager.article_idx < 0 || InoReaderApp.dataManager.article_idx >= InoReaderApp.dataManager.mListInoArticles.size()) {
		    	    return(true);
		        }
			// As with the star, the icon shows the state after the toggle: an article that is read
			// now gets the "mark as read" title, because it is about to become unread.
			if (InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_readed != 0) {	    	
				imagePageRead.setTitle(getResources().getString(R.string.mark_as_read));
				imagePageRead.setIcon(R.drawable.ic_action_unread);
				setItemColor(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], imagePageRead);				
		    	} else {
	    		    imagePageRead.setTitle(getResources().getString(R.string.mark_as_unread));
	    		    imagePageRead.setIcon(R.drawable.ic_action_read);
				setItemColor(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], imagePageRead);
			}		    
	    	// Trace: category_readed 0 (unread) clears markedAsUnread, lowers unread_cnt by one
	    	// and later becomes 1; category_readed 1 sets markedAsUnread, raises unread_cnt and
	    	// later becomes 0.
	    	if (InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_readed == 0) {
	    		InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).markedAsUnread = false;
	    		InoToast.show(getActivity(), 
				    getActivity().getResources().getString(R.string.articles_marked_as_read), 
	    				Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);
	    		
	    		// selectedItem.main_idx must index mMainInoItems; any exception here skips the
	    		// toggle and the server call below, because they share this try.
	    		InoReaderApp.dataManager.mMainInoItems.get(InoReaderApp.dataManager.selectedItem.main_idx).unread_cnt--;
	    	} else {
	    		InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).markedAsUnread = true;
	    		InoToast.show(getActivity(),
				    getActivity().getResources().getString(R.string.articles_marked_as_unread), 
	    				Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);
	    		
	    		InoReaderApp.dataManager.mMainInoItems.get(InoReaderApp.dataManager.selectedItem.main_idx).unread_cnt++;
	    	}
	    	// The toggle happens after the counter update, so the ternaries below read the new
	    	// value.
	    	InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_readed = 
	    		InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_readed == 0 ? 1 : 0;

		// After the toggle a read article (category_readed 1) sends "a" with the read state and an
		// unread one sends "r"; the message string follows the same new value.
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();			
		nvps.add(new NameValuePair(
		    InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_readed != 0 ? "a" : "r",
		    "user/-/state/com.google/read"));
		nvps.add(new NameValuePair("i",	Long.toString(
		    InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).id)));
		MessageToServer.SendEditTagToServer(nvps, 
	    	InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_readed == 0 ? 
			getResources().getString(R.string.articles_marked_as_unread) : getResources().getString(R.string.articles_marked_as_read),
			InoReaderApp.dataManager.article_idx);
		    } catch (Exception e) {}
		    return(true);

		// Opens a multiple-choice dialog of label names; on Done it sends one request that adds
		// and removes labels on the current article and rebuilds its inoCategories and
		// category_tagged from the choices.
		case R.id.action_page_tag:
			Log.i("INOREADER", "PageFragment action_page_tag");
			if (InoReaderApp.dataManager.mListInoArticles.size() <= 1) {
			    InoReaderApp.dataManager.article_idx = 0;
			}
		    InoReaderApp.trackEvent(context,  InoReaderApp.dataManager.category_event_tablet,
				    InoReaderApp.dataManager.button_press, "Tag(Page Fragment)", 1L);
		    // folders_label and folders_selected are parallel lists: row i shows folders_label[i],
		    // and folders_selected[i] holds whether the article had that label when the dialog
		    // opened.
		    final ArrayList<String> folders_label = new ArrayList<String>();
		    final ArrayList<Boolean> folders_selected = new ArrayList<Boolean>();
		    AlertDialog.Builder alert = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);
		    alert.setTitle(getResources().getString(R.string.content_choose_tags));	
		    folders_label.clear();
		    folders_selected.clear();
	    	    // Only label streams are offered: the id must contain "/label/" and the type must
	    	    // be neither "folder" nor "active_search".
	    	    for (int i=0; i<InoReaderApp.dataManager.mDownloadedItems.size(); i++) {
    	    		if (InoReaderApp.dataManager.mDownloadedItems.get(i).id.contains("/label/") && 
	    	    		    !InoReaderApp.dataManager.mDownloadedItems.get(i).type.equals("folder") &&
				    !InoReaderApp.dataManager.mDownloadedItems.get(i).type.equals("active_search")) {
		    	    		folders_label.add(InoReaderApp.dataManager.mDownloadedItems.get(i).title);
		    	    		folders_selected.add(false);
	    	    		} 
	    	    }	    	    
	    	    // Every folders_selected entry is still false at this point, so sorting only the
	    	    // labels keeps the two lists aligned; the comparison ignores case, so "apple"
	    	    // sorts before "Banana".
	    	    Collections.sort(folders_label, new Comparator<String>() { 
                        @Override 
	                public int compare(String s1, String s2) { 
	                    return s1.compareToIgnoreCase(s2);
	                } 
	            });
	    	// A tag typed earlier in the new-tag dialog is appended after the sort, marked as
	    	// initially selected, unless the list already contains that name.
	    	if (!newTag.equals("") && !folders_label.contains(newTag)) {
	    	    folders_label.add(newTag);
	    	    folders_selected.add(true);
	    	}
		// The adapter wraps folders_label directly, so names appended by the new-tag dialog appear
		// after notifyDataSetChanged.
		final ListView listFolders = new ListView(context);
		// The system multiple-choice row is a CheckedTextView, so the cast only recolours its
		// text; any other row type leaves the default colour.
		final ArrayAdapter<String> adapter_folders = 
		new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, folders_label) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
			try {
			    ((CheckedTextView)v).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
			} catch (Exception e) {}
                        return v;
                    }
                };
                listFolders.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                listFolders.setAdapter(adapter_folders);		
		// Each label already on the article is matched against every row; a match checks the row
		// and sets folders_selected, so the Done handler can compare final choices with this
		// starting state.
		for (int i=0; i<InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).inoCategories.size(); i++) {
		    for (int y=0; y<listFolders.getCount(); y++) {
			if (InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).inoCategories.get(i).label
			    .equals(folders_label.get(y))) {
				listFolders.setItemChecked(y, true);
				folders_selected.set(y, true);
			}
		    }
		}
	    	alert.setView(listFolders);
	    	// This listener does nothing; after show() the neutral button's click listener is
	    	// replaced below so that pressing it doesn't close the dialog.
	    	alert.setNeutralButton(getResources().getString(R.string.button_NewTag), new DialogInterface.OnClickListener() {								
			public void onClick(DialogInterface dialog, int whichButton) {
			}
	    	});
	    	// On Done, only rows whose checked state differs from folders_selected are sent: newly
	    	// checked rows send "a" and unchecked ones send "r", each with "user/-/label/"
	    	// followed by the row's name.
	    	alert.setPositiveButton(getResources().getString(R.string.button_Done), new DialogInterface.OnClickListener() {								
		    public void onClick(DialogInterface dialog, int whichButton) {
			// "i" goes first and holds the article id; every "a" or "r" pair that follows applies
			// to that article.
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new NameValuePair("i",	Long.toString(
			    InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).id)));
			// inoCategories is rebuilt from the dialog rows: rows checked during this dialog are
			// added at the "a" step, and rows that stay initially selected are added at the end of
			// the loop.
			InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).inoCategories.clear();
			for (int i=0; i<listFolders.getCount(); i++) {
			    // Trace with rows [A, B] and the article labelled A, so folders_selected is [true,
			    // false]: unchecking A and checking B sends "r" for A and "a" for B, and leaves
			    // inoCategories as [B].
			    if (listFolders.isItemChecked(i) != folders_selected.get(i)) {
			        if (listFolders.isItemChecked(i)) {
	    			    nvps.add(new NameValuePair("a",	"user/-/label/" + folders_label.get(i)));
	    		            InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).inoCategories
					.add(new InoCategory("user/-/label/" + folders_label.get(i), folders_label.get(i)));
	    			    InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_tagged = 1;		
			        } else {
	    			    nvps.add(new NameValuePair("r",	"user/-/label/" + folders_label.get(i)));
	    			    folders_selected.set(i, false);
				    // After a removal, category_tagged drops to 0 only when no row is still marked
				    // in folders_selected; a later newly checked row sets it back to 1.
				    boolean delStar = false;
				    for (int y=0; y<folders_selected.size(); y++) {
					if (folders_selected.get(y)) {
					    delStar = true;
					}
				    }			             
			            if (!delStar) {
					InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_tagged = 0;
				    }
			        } 
			        SetIconStates(InoReaderApp.dataManager.article_idx);
			    }
			    // Rows checked during this dialog keep folders_selected false, so they aren't
			    // added a second time here.
			    if (folders_selected.get(i)) {
				    InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).inoCategories
					.add(new InoCategory("user/-/label/" + folders_label.get(i),folders_label.get(i)));
			    }
			} //for
		    	// All changes go in a single request; if nothing changed, only the "i" pair is
		    	// sent.
		    	MessageToServer.SendEditTagToServer(nvps, "", InoReaderApp.dataManager.article_idx);
		    }//positive 								
	        });
		// The dialog has to be shown before getButton can return its neutral button.
		final AlertDialog dialog = alert.create();
	        dialog.show();		
		//Handle the neutral button here so the tag dialog stays open
                final Button b = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {			        
		        // The new-tag dialog is built on the static context and sits on top of the tag
		        // dialog, which stays open behind it.
		        final AlertDialog.Builder alert = new AlertDialog.Builder(DiscoverContent.context, Colors.dialog_theme[Colors.currentTheme]);
		        alert.setTitle(getResources().getString(R.string.tag_name));
		        final EditText input_new = new EditText(DiscoverContent.context);
    			// The keyboard is forced up for the input field and hidden again by both the Ok
    			// and the Cancel button.
    			input_new.setSingleLine();
			((InputMethodManager)DiscoverContent.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput
				(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			input_new.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);		
		        // The field starts with the button's label text and selectAllOnFocus, so the first
		        // keystroke replaces it.
		        input_new.setText(getResources().getString(R.string.button_NewTag));
		        input_new.setSelectAllOnFocus(true);
		        alert.setView(input_new);
    		        // An accepted name becomes a checked row with folders_selected false; Done
    		        // then sees checked differing from false and sends "a" for it.
    		        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
	    			String input_new_str = input_new.getText().toString();
				((InputMethodManager)DiscoverContent.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow
	   				(input_new.getWindowToken(), 0);
	    			// An empty entry is ignored; a name that already exists as a folder or a tag
	    			// is rejected with an error dialog instead of being added.
	    			if (input_new_str.length() > 0) {
	    		    	    if (!InoReaderApp.dataManager.folderExists(input_new_str) && !InoReaderApp.dataManager.tagExists(input_new_str)) {
				    	    folders_label.add(input_new_str); 
				    	    folders_selected.add(false); 				    		    
	    				    adapter_folders.notifyDataSetChanged();
	    				    listFolders.setItemChecked(folders_label.size()-1, true);		
	    				    listFolders.setSelection(folders_label.size()-1);
				    	    // newTag outlives this dialog, so the next tag dialog built by this
				    	    // fragment lists the name again even when mDownloadedItems doesn't
				    	    // contain it.
				    	    newTag = input_new_str;
	    		        } else {
            	        		AlertDialog.Builder alert = new AlertDialog.Builder(DiscoverContent.this.getActivity(), Colors.dialog_theme[Colors.currentTheme]);
            	        		alert.setTitle(getResources().getString(R.string.error_new_folder));
            	        		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                 	        	        public void onClick(DialogInterface dialog, int which) {
                 	                    	    dialog.cancel();
                 	        		}
            	        		});
            	        		alert.show();
	    		        }
			        }
			    }
		        });
			// Cancel only hides the keyboard; the field and the lists stay as they were.
			alert.setNegativeButton(getResources().getString(R.string.button_Cancel), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
	    			((InputMethodManager)DiscoverContent.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow
	   					(input_new.getWindowToken(), 0);
			    }
			});
			alert.show();			
		    }
		});		
		return(true);
		
		default:
		return(super.onOptionsItemSelected(item));
		}
	}
		
	
	
    /**
     * Offline, this shows only an information dialog; online it opens a full-screen dialog
     * anchored at the top right with share rows and, for logged-in users, save-to rows whose taps
     * either toggle a state tag on the article or start connecting the matching service.
     */
    public void openShareMenu() {
	    if(!InoReaderApp.isOnline()) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);
		alert.setTitle(getResources().getString(R.string.articles_message));
		alert.setMessage(getResources().getString(R.string.articles_available_online_mode));
		alert.setPositiveButton(getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener() {								
		    public void onClick(DialogInterface dialog, int whichButton) {
		    }
		});
		alert.create().show();
	    } else {    	
	        // The window animation and dim amount are set on the dialog's window before it is
	        // shown, so they apply when it appears.
	        final Dialog dialog = new Dialog(context, R.style.full_screen_dialog);	        
	        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationFromRight;
		dialog.getWindow().setDimAmount(0.5f);
		
	        // requestWindowFeature has to be called before setContentView, otherwise the platform
	        // throws.
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        dialog.setContentView(R.layout.share_menu);	        
		
		LinearLayout ll_title_share_with = (LinearLayout)dialog.findViewById(R.id.ll_title_share_with);
		ll_title_share_with.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		TextView share_with = (TextView)dialog.findViewById(R.id.share_with);
		share_with.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
	        share_with.setText(getResources().getString(R.string.context_menu_label_share));
		
		LinearLayout ll_title_save_to = (LinearLayout)dialog.findViewById(R.id.ll_title_save_to);
		ll_title_save_to.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		TextView save_to = (TextView)dialog.findViewById(R.id.save_to);
		save_to.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
	        save_to.setText(getResources().getString(R.string.context_menu_label_save));
	    
		// The fb, messenger and g_plus rows are hidden, so their click listeners below can't be
		// reached from this dialog.
		LinearLayout fb_ll = (LinearLayout)dialog.findViewById(R.id.fb_ll);
		fb_ll.setVisibility(View.GONE);
		LinearLayout messenger_ll = (LinearLayout)dialog.findViewById(R.id.messenger_ll);
		messenger_ll.setVisibility(View.GONE);
		LinearLayout tweet_ll = (LinearLayout)dialog.findViewById(R.id.tweet_ll);
		LinearLayout g_plus_ll = (LinearLayout)dialog.findViewById(R.id.g_plus_ll);
		g_plus_ll.setVisibility(View.GONE);
		LinearLayout mail_ll = (LinearLayout)dialog.findViewById(R.id.mail_ll);
		LinearLayout more_options_ll = (LinearLayout)dialog.findViewById(R.id.more_options_ll);
		
		LinearLayout pocket_ll = (LinearLayout)dialog.findViewById(R.id.pocket_ll);
		LinearLayout insta_ll = (LinearLayout)dialog.findViewById(R.id.insta_ll);
		LinearLayout googledrive_ll = (LinearLayout)dialog.findViewById(R.id.googledrive_ll);
		LinearLayout evernote_ll = (LinearLayout)dialog.findViewById(R.id.evernote_ll);
		LinearLayout one_note_ll = (LinearLayout)dialog.findViewById(R.id.one_note_ll);
		LinearLayout drop_box_ll = (LinearLayout)dialog.findViewById(R.id.drop_box_ll);

		LinearLayout copy_link_ll = (LinearLayout)dialog.findViewById(R.id.copy_link_ll);
		
		ImageView fb_ico = (ImageView)dialog.findViewById(R.id.fb_ico);
		fb_ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		ImageView messenger_ico = (ImageView)dialog.findViewById(R.id.messenger_ico);
		messenger_ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		ImageView tweet_ico = (ImageView)dialog.findViewById(R.id.tweet_ico);
		tweet_ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		ImageView g_plus_ico = (ImageView)dialog.findViewById(R.id.g_plus_ico);
		g_plus_ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		ImageView mail_ico = (ImageView)dialog.findViewById(R.id.mail_ico);
		mail_ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		ImageView more_options_ico = (ImageView)dialog.findViewById(R.id.more_options_ico);
		more_options_ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		
		// The whole save-to section is hidden for users who aren't logged in, since those rows
		// depend on the user's connected accounts.
		if (!InoReaderApp.dataManager.isLogged()) {
			LinearLayout ll_save_to = (LinearLayout)dialog.findViewById(R.id.ll_save_to);
			ll_save_to.setVisibility(View.GONE);
		}

		// Each row gets a pressed-state selector made from the top-bar colour at 10% opacity.
		Colors.setColorSelector(fb_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.10f));
		Colors.setColorSelector(messenger_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.10f));
		Colors.setColorSelector(tweet_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.10f));
		Colors.setColorSelector(g_plus_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.10f));
		Colors.setColorSelector(mail_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.10f));
		Colors.setColorSelector(more_options_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.10f));
		Colors.setColorSelector(copy_link_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.10f));
		
		//Save to
		if (InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_pocket == 0) {
			Colors.setColorSelector(pocket_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.10f));
			ImageView pocket_ico = (ImageView)dialog.findViewById(R.id.pocket_ico);
			pocket_ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		} else {
			Colors.setColorSelector(pocket_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.10f));
			ImageView pocket_ico = (ImageView)dialog.findViewById(R.id.pocket_ico);
			pocket_ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		}
		if (InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_instapaper == 0) {
			Colors.setColorSelector(insta_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.10f));
			ImageView insta_ico = (ImageView)dialog.findViewById(R.id.insta_ico);
			insta_ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		} else {
			Colors.setColorSelector(insta_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.10f));
			ImageView insta_ico = (ImageView)dialog.findViewById(R.id.insta_ico);
			insta_ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		}
		if (InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_gdrive == 0) {
			Colors.setColorSelector(googledrive_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.10f));
			ImageView googledrive_ico = (ImageView)dialog.findViewById(R.id.googledrive_ico);
			googledrive_ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		} else {
			Colors.setColorSelector(googledrive_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.10f));
			ImageView googledrive_ico = (ImageView)dialog.findViewById(R.id.googledrive_ico);
			googledrive_ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		}
		if (InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_evernote == 0) {
			Colors.setColorSelector(evernote_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.10f));
			ImageView evernote_ico = (ImageView)dialog.findViewById(R.id.evernote_ico);
			evernote_ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		} else {
			Colors.setColorSelector(evernote_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.10f));
			ImageView evernote_ico = (ImageView)dialog.findViewById(R.id.evernote_ico);
			evernote_ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		}
		if (InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_onenote == 0) {
			Colors.setColorSelector(one_note_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.10f));
			ImageView one_note_ico = (ImageView)dialog.findViewById(R.id.one_note_ico);
			one_note_ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		} else {
			Colors.setColorSelector(one_note_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.10f));
			ImageView one_note_ico = (ImageView)dialog.findViewById(R.id.one_note_ico);
			one_note_ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		}
		if (InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_dropbox == 0) {
			Colors.setColorSelector(drop_box_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.10f));
			ImageView drop_box_ico = (ImageView)dialog.findViewById(R.id.drop_box_ico);
			drop_box_ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		} else {
			Colors.setColorSelector(drop_box_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.10f));
			ImageView drop_box_ico = (ImageView)dialog.findViewById(R.id.drop_box_ico);
			drop_box_ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		}
		
		ImageView copy_link_ico = (ImageView)dialog.findViewById(R.id.copy_link_ico);
		copy_link_ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);	
	
		fb_ll.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View arg0) {
		    }
		});
		
		messenger_ll.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View arg0) {
		    }
		});
		
		// Builds a web intent for posting the title and link; the link is URL-encoded through
		// urlEncode.
		tweet_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            		String original_referer = "https://twitter.com/intent/tweet?original_referer=http%3A%2F%2F" +
          				  "www.feedapp.example%2F" + 
          				  "&related=feedapp" + 
          				  "&text=" + InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).title +
          				  "&url=" + urlEncode(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).canonical) + 
          				  "&via=FeedApp" +
          				  "&AppId=YOUR_APP_ID" +
          				  "&AppKey=YOUR_APP_KEY";
    			
				// Among the apps that can open the intent, the one whose package name starts with
				// "com.twitter" is chosen; if several match the last wins, and with no match the
				// system resolves the intent as usual.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(original_referer));
				PackageManager pm = getActivity().getPackageManager();
				List<ResolveInfo> activity = pm.queryIntentActivities(intent, 0);
				for(ResolveInfo app : activity) {
					if (app.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
						intent.setPackage(app.activityInfo.packageName);
				    	}
				}				
				getActivity().startActivity(intent);
				dialog.dismiss();
            }
        });
		
        // The intent is started with request code 0 from the activity, so any result goes to the
        // activity's onActivityResult, not to this fragment.
        g_plus_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {  
                // Launch the Google+ share dialog
                Intent shareIntent = new PlusShare.Builder(getActivity())
                    .setType("text/plain")
                    .setText(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).title)
                    .setContentUrl(Uri.parse(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).canonical))                    
                    .getIntent();

        		getActivity().startActivityForResult(shareIntent, 0);
        		dialog.dismiss();
            }
        });
        
        // A "mailto:" URI with ACTION_SENDTO limits the choice to email apps; with none installed
        // startActivity throws and the red toast below is shown instead.
        mail_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {                
				try {
					Intent shareIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, 
							InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).title);
					shareIntent.putExtra(Intent.EXTRA_TEXT, 
							InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).canonical);
        		    getActivity().startActivity(shareIntent);
				} catch (Exception e) {
					InoToast.show(getActivity(), "Send mail failde!", 
							Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
				}
            }
        });
        
        // Opens the system chooser through defaultShare, then closes the share dialog.
        more_options_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                defaultShare();
                dialog.dismiss();
            }
        });
            
        // Each save-to row follows one pattern: if any connectedAccounts entry contains the
        // service's key, the article's state tag for that service is toggled with one request;
        // otherwise the user is asked to connect the service first.
        insta_ll.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(final View v) {
            	boolean isInstapaperConnected = false;
            	for (int i=0; i<InoReaderApp.dataManager.userInfo.connectedAccounts.size(); i++)  {
            		if (InoReaderApp.dataManager.userInfo.connectedAccounts.get(i).contains("instapaper")) {
            			isInstapaperConnected = true;
            		}
            	}
				// The request adds the state when category_instapaper is 0 and removes it
				// otherwise; this method doesn't change the local flag.
				if (isInstapaperConnected) {
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new NameValuePair(
							InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_instapaper == 0 ? 
							"a" : "r",							
							"user/-/state/com.google/instapaper"));
					nvps.add(new NameValuePair("i",
							Long.toString(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).id)));
					MessageToServer.SendEditTagToServer(nvps, InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_instapaper == 0 ? 
							getActivity().getResources().getString(R.string.articles_added_to_instapaper) : 
							getActivity().getResources().getString(R.string.articles_removed_from_instapaper),
							InoReaderApp.dataManager.article_idx);
            		dialog.dismiss(); 
            		return;
				}
		        // Not connected yet: the email and password fields are stacked in a vertical
		        // layout and shown in a confirmation dialog.
		        final EditText editTextName = new EditText(DiscoverContent.context);
		        editTextName.setHint(getActivity().getResources().getString(R.string.email_label));
		        editTextName.setFocusable(true);
		        editTextName.setClickable(true);
		        editTextName.setFocusableInTouchMode(true);
		        editTextName.setSelectAllOnFocus(true);
		        editTextName.setSingleLine(true);
		        editTextName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		        
		        final EditText editTextPassword = new EditText(DiscoverContent.context);
		        editTextPassword.setHint(getActivity().getResources().getString(R.string.prompt_password));
		        editTextPassword.setFocusable(true);
		        editTextPassword.setClickable(true);
		        editTextPassword.setFocusableInTouchMode(true);
		        editTextPassword.setSelectAllOnFocus(true);
		        editTextPassword.setSingleLine(true);
		        editTextPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
		        
		        LinearLayout ll = new LinearLayout(DiscoverContent.context);
		        ll.setOrientation(LinearLayout.VERTICAL);       
		        ll.addView(editTextName);
		        ll.addView(editTextPassword);
		        
		        // An AsyncTask can run only once, so each tap creates its own UserLoginTask for
		        // the dialog it opens.
		        final UserLoginTask mAuthTask = new UserLoginTask();	            
		        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialogInterface, int which) {
		                switch (which){
		                case AlertDialog.BUTTON_POSITIVE:		                	
						    // server is set before the task runs because
						    // UserLoginTask.onPostExecute adds its lowercase form, "instapaper",
						    // to connectedAccounts, which makes the next tap take the connected
						    // branch.
						    InoReaderApp.dataManager.server = "Instapaper";
	        		                    mUser = String.valueOf(editTextName.getText());
				            mPassword = String.valueOf(editTextPassword.getText());
				            mAuthTask.execute((Void) null);	
	        		                    dialog.dismiss();	        		        
		                	break;
		                case AlertDialog.BUTTON_NEGATIVE:
		                    break;
		                }
		            }
		        };	        
		
				final AlertDialog alert = new AlertDialog.Builder(DiscoverContent.context, 
					Colors.dialog_theme[Colors.currentTheme])
					.setMessage(getActivity().getResources().getString(R.string.share_instapaper_confirmation))
					.setView(ll)
					.setTitle(String.format(getActivity().getResources().getString(
									R.string.share_connect_title), "Instapaper"))
					.setPositiveButton(getActivity().getResources().getString(
									R.string.button_OK), listener)
			        .setNegativeButton(getActivity().getResources().getString(
									R.string.button_Cancel), listener)
						.create();
							
				// The IME Next action moves focus to the password field, and Done on the password
				// field clicks the positive button, so the form can be sent from the keyboard.
				editTextName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {					
						editTextPassword.requestFocus();
						return false;
					}
				});
				
				editTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {					
						alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
						return false;
					}
				});

				// The text class with the password variation. The transformation method is set
				// separately so the text is masked.
				editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				// The transformation method masks the characters on screen; the input type alone
				// sets the keyboard and text variation.
				editTextPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				alert.getWindow().setDimAmount(0.9f);
				alert.show();
            }                   
        }); 
        
        // Toggles the onenote state tag when a connected account matches; otherwise, after
        // confirmation, it sets server and opens ShareWebView on the server's service_connect page
        // for onenote.
        one_note_ll.setOnClickListener(new View.OnClickListener() {        	
            @Override
            public void onClick(final View v) {
            	boolean isCorrectAccount = false;
            	for (int i=0; i<InoReaderApp.dataManager.userInfo.connectedAccounts.size(); i++)  {
            		if (InoReaderApp.dataManager.userInfo.connectedAccounts.get(i).contains("onenote")) {
            			isCorrectAccount = true;
            		}
            	}
				if (isCorrectAccount) {
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new NameValuePair(
							InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_onenote == 0 ? 
							"a" : "r",							
							"user/-/state/com.google/onenote"));
					nvps.add(new NameValuePair("i",
							Long.toString(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).id)));
					MessageToServer.SendEditTagToServer(nvps, InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_onenote == 0 ? 
							getActivity().getResources().getString(R.string.articles_added_to_one_note) : 
							getActivity().getResources().getString(R.string.articles_removed_from_one_note),
							InoReaderApp.dataManager.article_idx);
					dialog.dismiss();
					return;
				}
				AlertDialog.Builder alert = new AlertDialog.Builder(DiscoverContent.this.getActivity(), 
					Colors.dialog_theme[Colors.currentTheme]);
				alert.setTitle(String.format(getActivity().getResources().getString(R.string.share_connect_title), "OneNote"));
				alert.setMessage(DiscoverContent.this.getResources().getString(R.string.share_onenote_confirmation));
				alert.setNeutralButton(DiscoverContent.this.getResources().getString(R.string.button_Cancel), new DialogInterface.OnClickListener() {								
		        	    public void onClick(DialogInterface dialogInterface, int whichButton) {
		        	    }
		        });
				// Only the positive button launches the web view and closes the share dialog; the
				// neutral button closes just this confirmation.
				alert.setPositiveButton(DiscoverContent.this.getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener() {								
		        	    public void onClick(DialogInterface dialogInterface, int whichButton) {
					    	Intent intent = new Intent(DiscoverContent.context, ShareWebView.class);
					    	InoReaderApp.dataManager.server = "OneNote";
					    	intent.putExtra("link", InoReaderApp.server_address + "service_connect?service_name=onenote&AppId=YOUR_APP_ID" + 
							"&AppKey=YOUR_APP_KEY");
					    	DiscoverContent.this.getActivity().startActivity(intent);
		        	    	dialog.dismiss();
		        	    }						
		        });	  
		        final AlertDialog al = alert.create();
				al.getWindow().setDimAmount(0.9f);
		        al.show();				
            }            
        });           
        
        // Same flow as the onenote row, with "dropbox" as the account key, state tag and service
        // name.
        drop_box_ll.setOnClickListener(new View.OnClickListener() {        	
            @Override
            public void onClick(final View v) {
				boolean isCorrectAccount = false;
            	for (int i=0; i<InoReaderApp.dataManager.userInfo.connectedAccounts.size(); i++)  {
            		if (InoReaderApp.dataManager.userInfo.connectedAccounts.get(i).contains("dropbox")) {
            			isCorrectAccount = true;
            		}
            	}
				if (isCorrectAccount) {
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new NameValuePair(
							InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_dropbox == 0 ? 
							"a" : "r",							
							"user/-/state/com.google/dropbox"));
					nvps.add(new NameValuePair("i",
							Long.toString(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).id)));
					MessageToServer.SendEditTagToServer(nvps, InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_dropbox == 0 ? 
							getActivity().getResources().getString(R.string.articles_added_to_drop_box) : 
							getActivity().getResources().getString(R.string.articles_removed_from_drop_box),
							InoReaderApp.dataManager.article_idx);
					dialog.dismiss();
					return;
				}
				AlertDialog.Builder alert = new AlertDialog.Builder(DiscoverContent.this.getActivity(), 
					Colors.dialog_theme[Colors.currentTheme]);
				alert.setTitle(String.format(getActivity().getResources().getString(R.string.share_connect_title), "Dropbox"));
				alert.setMessage(DiscoverContent.this.getResources().getString(R.string.share_dropbox_confirmation));
				alert.setNeutralButton(DiscoverContent.this.getResources().getString(R.string.button_Cancel), new DialogInterface.OnClickListener() {								
		        	    public void onClick(DialogInterface dialogInterface, int whichButton) {
		        	    }
		        });
				alert.setPositiveButton(DiscoverContent.this.getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener() {								
		        	    public void onClick(DialogInterface dialogInterface, int whichButton) {
					    	Intent intent = new Intent(DiscoverContent.context, ShareWebView.class);
					    	InoReaderApp.dataManager.server = "DropBox";
					    	intent.putExtra("link", InoReaderApp.server_address + "service_connect?service_name=dropbox&AppId=YOUR_APP_ID" + 
							"&AppKey=YOUR_APP_KEY");
					    	DiscoverContent.this.getActivity().startActivity(intent);
		        	    	dialog.dismiss();
		        	    }						
		        });	  
		        final AlertDialog al = alert.create();
				al.getWindow().setDimAmount(0.9f);
		        al.show();			
            }            
        });           
        
        // Same flow with "pocket"; unlike the other rows it shows its own toast and passes an
        // empty message to SendEditTagToServer.
        pocket_ll.setOnClickListener(new View.OnClickListener() {        	
            @Override
            public void onClick(final View v) {
            	boolean isPocketConnected = false;
            	for (int i=0; i<InoReaderApp.dataManager.userInfo.connectedAccounts.size(); i++)  {
            		if (InoReaderApp.dataManager.userInfo.connectedAccounts.get(i).contains("pocket")) {
            			isPocketConnected = true;
            		}
            	}
				if (isPocketConnected) {
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new NameValuePair(
							InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_pocket == 0 ? 
							"a" : "r",							
							"user/-/state/com.google/pocket"));
					nvps.add(new NameValuePair("i",
							Long.toString(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).id)));
					// The message is picked from the flag before any change: 0 means the state is
					// about to be added, anything else that it is about to be removed.
					String message = InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_pocket == 0 ? 
							getActivity().getResources().getString(R.string.articles_added_to_pocket) : 
							getActivity().getResources().getString(R.string.articles_removed_from_pocket);
					InoToast.show(getActivity(), message,
							Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);
					MessageToServer.SendEditTagToServer(nvps, "", InoReaderApp.dataManager.article_idx);
					dialog.dismiss();
					return;
				}
				AlertDialog.Builder alert = new AlertDialog.Builder(DiscoverContent.this.getActivity(), 
					Colors.dialog_theme[Colors.currentTheme]);
				alert.setTitle(String.format(getActivity().getResources().getString(R.string.share_connect_title), "Pocket"));
				alert.setMessage(DiscoverContent.this.getResources().getString(R.string.share_pocket_confirmation));
				alert.setNeutralButton(DiscoverContent.this.getResources().getString(R.string.button_Cancel), new DialogInterface.OnClickListener() {								
		        	    public void onClick(DialogInterface dialogInterface, int whichButton) {
		        	    }
		        });
				alert.setPositiveButton(DiscoverContent.this.getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener() {								
		        	    public void onClick(DialogInterface dialogInterface, int whichButton) {
					    	Intent intent = new Intent(DiscoverContent.context, ShareWebView.class);
					    	InoReaderApp.dataManager.server = "Pocket";
					    	intent.putExtra("link", InoReaderApp.server_address + "service_connect?service_name=pocket&AppId=YOUR_APP_ID" + 
							"&AppKey=YOUR_APP_KEY");
					    	DiscoverContent.this.getActivity().startActivity(intent);
		        	    	dialog.dismiss();
		        	    }						
		        });	  
		        final AlertDialog al = alert.create();
				al.getWindow().setDimAmount(0.9f);
		        al.show();							
            }  
        });	
        
        // Same flow with "evernote" as the account key, state tag and service name.
        evernote_ll.setOnClickListener(new View.OnClickListener() {        	
            @Override
            public void onClick(final View v) {
				boolean isCorrectAccount = false;
            	for (int i=0; i<InoReaderApp.dataManager.userInfo.connectedAccounts.size(); i++)  {
            		if (InoReaderApp.dataManager.userInfo.connectedAccounts.get(i).contains("evernote")) {
            			isCorrectAccount = true;
            		}
            	}
				if (isCorrectAccount) {
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new NameValuePair(
							InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_evernote == 0 ? 
							"a" : "r",							
							"user/-/state/com.google/evernote"));
					nvps.add(new NameValuePair("i",
							Long.toString(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).id)));
					MessageToServer.SendEditTagToServer(nvps, InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_evernote == 1 ? 
							getActivity().getResources().getString(R.string.articles_added_to_evernote) : 
							getActivity().getResources().getString(R.string.articles_removed_from_evernote),
							InoReaderApp.dataManager.article_idx);
            		dialog.dismiss();
            		return;
				}
				AlertDialog.Builder alert = new AlertDialog.Builder(DiscoverContent.this.getActivity(), 
					Colors.dialog_theme[Colors.currentTheme]);
				alert.setTitle(String.format(getActivity().getResources().getString(R.string.share_connect_title), "Evernote"));
				alert.setMessage(DiscoverContent.this.getResources().getString(R.string.share_evernote_confirmation));
				alert.setNeutralButton(DiscoverContent.this.getResources().getString(R.string.button_Cancel), new DialogInterface.OnClickListener() {								
		        	    public void onClick(DialogInterface dialogInterface, int whichButton) {
		        	    }
		        });
				alert.setPositiveButton(DiscoverContent.this.getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener() {								
		        	    public void onClick(DialogInterface dialogInterface, int whichButton) {
					    	Intent intent = new Intent(DiscoverContent.context, ShareWebView.class);
					    	InoReaderApp.dataManager.server = "Evernote";
					    	intent.putExtra("link", InoReaderApp.server_address + "service_connect?service_name=evernote&AppId=YOUR_APP_ID" + 
							"&AppKey=YOUR_APP_KEY");
					    	DiscoverContent.this.getActivity().startActivity(intent);
		        	    	dialog.dismiss();
		        	    }						
		        });	  
		        final AlertDialog al = alert.create();
				al.getWindow().setDimAmount(0.9f);
		        al.show();		
            }
        });		        
        
        // Same flow with "gdrive" as the account key, state tag and service name.
        googledrive_ll.setOnClickListener(new View.OnClickListener() {        	
            @Override
            public void onClick(final View v) {
				boolean isCorrectAccount = false;
            	for (int i=0; i<InoReaderApp.dataManager.userInfo.connectedAccounts.size(); i++)  {
            		if (InoReaderApp.dataManager.userInfo.connectedAccounts.get(i).contains("gdrive")) {
            			isCorrectAccount = true;
            		}
            	}
				if (isCorrectAccount) {
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new NameValuePair(
							InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_gdrive == 0 ? 
							"a" : "r",							
							"user/-/state/com.google/gdrive"));
					nvps.add(new NameValuePair("i",
							Long.toString(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).id)));
					MessageToServer.SendEditTagToServer(nvps, InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_gdrive == 0 ? 
							getActivity().getResources().getString(R.string.articles_added_to_google_drive) : 
							getActivity().getResources().getString(R.string.articles_removed_from_google_drive),
							InoReaderApp.dataManager.article_idx);
            		dialog.dismiss();
            		return;
				}	
				AlertDialog.Builder alert = new AlertDialog.Builder(DiscoverContent.this.getActivity(), 
					Colors.dialog_theme[Colors.currentTheme]);
				alert.setTitle(String.format(getActivity().getResources().getString(R.string.share_connect_title), "Google Drive"));
				alert.setMessage(DiscoverContent.this.getResources().getString(R.string.share_gdrive_confirmation));
				alert.setNeutralButton(DiscoverContent.this.getResources().getString(R.string.button_Cancel), new DialogInterface.OnClickListener() {								
		        	    public void onClick(DialogInterface dialogInterface, int whichButton) {
		        	    }
		        });
				alert.setPositiveButton(DiscoverContent.this.getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener() {								
		        	    public void onClick(DialogInterface dialogInterface, int whichButton) {
					    	Intent intent = new Intent(DiscoverContent.context, ShareWebView.class);
					    	InoReaderApp.dataManager.server = "gdrive";
					    	intent.putExtra("link", InoReaderApp.server_address + "service_connect?service_name=gdrive&AppId=YOUR_APP_ID" + 
							"&AppKey=YOUR_APP_KEY");
					    	DiscoverContent.this.getActivity().startActivity(intent);
		        	    	dialog.dismiss();
		        	    }						
		        });	  
		        final AlertDialog al = alert.create();
				al.getWindow().setDimAmount(0.9f);
		        al.show();		
            }
        });	
        
        // Puts the article's canonical link on the clipboard under the label "simple text", then
        // confirms with a toast and closes the dialog.
        copy_link_ll.setOnClickListener(new View.OnClickListener() {        	
            @Override
            public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("simple text", InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).canonical);
				clipboard.setPrimaryClip(clip);
				InoToast.show(getActivity(), getActivity().getResources().getString(R.string.share_copy_link),
					Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);
				dialog.dismiss();
			}
		});
		
        //setting the window on the right side
		WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();				
        // The attributes are changed on the dialog's window before show(), so the window is added
        // at the top right, offset downward by 45 dp converted to pixels.
        wmlp.gravity = Gravity.TOP | Gravity.RIGHT;
        wmlp.y = UIutils.dp2px(45);   //y position
        wmlp.x = 0x00000002;   //x position
		dialog.show(); 
	}      
    }
	
	/**
	 * Sends a plain-text ACTION_SEND with the title as subject and the title, a space and the
	 * canonical link as text; for a title "News" the text starts with "News ".
	 */
	private void defaultShare() {
	    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	    shareIntent.setType("text/plain");
	    shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);		
	    shareIntent.putExtra(Intent.EXTRA_SUBJECT, InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).title);
	    shareIntent.putExtra(Intent.EXTRA_TEXT, InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).title + " " +
	  	    InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).canonical);
	    // createChooser makes the system ask for a target app each time instead of using a
	    // remembered default.
	    getActivity().startActivity(Intent.createChooser(shareIntent, getActivity().getResources().getString(
		    R.string.content_select_an_action)));		 
    }

	//check if a package is installed
	public boolean isAppInstalled(String packageName) {
		// getApplicationInfo throws NameNotFoundException for a package that isn't installed or
		// isn't visible to this app, and that case returns false.
		try {
			getActivity().getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Form-encodes the string as UTF-8: "a b&c" becomes "a+b%26c", so spaces turn into "+" rather
	 * than "%20".
	 */
	public String urlEncode(String str) {
		try {
			// UTF-8 is one of the charsets every Java platform must support, so this encode
			// doesn't reach the catch in practice.
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e("INOREADER", "UTF-8 should always be supported   " + e.toString());
			throw new RuntimeException("URLEncoder.encode() failed for " + str);
		}
	}
	
	/**
	 * The item must already have an icon; mutate() keeps the filter off the shared drawable state.
	 */
	private void setItemColor(int color, MenuItem item) {
	    Drawable drawable = item.getIcon();
	    drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN); 
	    item.setIcon(drawable);
	}
	
	/**
	 * Sets the star, read and tag items for the article at page_idx: the star and read items get a
	 * title and an icon, the tag item gets an icon only, and all three are tinted with themeColor.
	 */
	public void setIconsColor(int themeColor, int page_idx) {      
	    try {
	    	// A starred article (category_fav not 0) shows the filled star with the "remove star"
	    	// title; an unstarred one shows the empty star.
	    	if (InoReaderApp.dataManager.mListInoArticles.get(page_idx).category_fav == 0) {
	    		imagePageStar.setTitle(getResources().getString(R.string.star_article));
	    		imagePageStar.setIcon(R.drawable.ic_star_border_black_24dp);
	    	} else {
	    		imagePageStar.setTitle(getResources().getString(R.string.remove_star));	    	    
	    		imagePageStar.setIcon(R.drawable.ic_star_black_24dp);
	    	}
	    	// An unread article (category_readed 0) offers "mark as read"; a read one offers "mark
	    	// as unread".
	    	if (InoReaderApp.dataManager.mListInoArticles.get(page_idx).category_readed == 0) {
	    		imagePageRead.setTitle(getResources().getString(R.string.mark_as_read));
	    		imagePageRead.setIcon(R.drawable.ic_action_unread);
	    	} else {
	    		imagePageRead.setTitle(getResources().getString(R.string.mark_as_unread));
	    		imagePageRead.setIcon(R.drawable.ic_action_read);
	    	}
		if (InoReaderApp.dataManager.mListInoArticles.get(page_idx).category_tagged == 0) {
		    imagePageTag.setIcon(R.drawable.ic_action_tags_empty);
		} else {
		    imagePageTag.setIcon(R.drawable.ic_action_tags);
		}
	    	// Tinting comes after the setIcon calls because setIcon with a resource id loads a
	    	// fresh, untinted drawable.
	    	setItemColor(themeColor, imagePageStar);
	   	setItemColor(themeColor, imagePageRead);
	   	setItemColor(themeColor, imagePageTag);		    
		// For a feed that isn't subscribed, these three actions are hidden and only share stays
		// visible.
		if (!InoReaderApp.isSubscribed) {
			imagePageStar.setVisible(false);
			imagePageRead.setVisible(false);
			imagePageTag.setVisible(false);
		}		    	
	    } catch (Exception e) {}	
		}
	
	/**
	 * Puts the origin feed title of article p into the activity title and refreshes the menu
	 * icons; an index outside the list returns without changes.
	 */
	public void SetIconStates(int p) {
	    try {
		if(p<0 || p >= InoReaderApp.dataManager.mListInoArticles.size()) {
		    return;
		}	
		getActivity().setTitle(InoReaderApp.dataManager.mListInoArticles.get(p).origin_title);
		setIconsColor(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], p);
		for (int i=0; i<InoReaderApp.dataManager.mDownloadedItems.size(); i++) {
			if (InoReaderApp.dataManager.mListInoArticles.get(p).origin_id.equals(InoReaderApp.dataManager.mDownloadedItems.get(i).id)) {
				long firstItemAge = InoReaderApp.dataManager.mDownloadedItems.get(i).firstitemmsec;
				break;
			}
		}	    
		long systemTime = System.currentTimeMillis();
	    } catch (Exception e) {
		Log.e("INOREADER", "SetIconStates exception: " + e.toString());
	    }
	}	
		
	@Override
	public void onStop() {		
		// Only a running page load is cancelled. Its onCancelled then clears the loading flag
		// and hides fl_load_content.
		if ((pfa != null) && (pfa.getStatus() == AsyncTask.Status.RUNNING)) {
			pfa.cancel(true);
		}		
		super.onStop();
	}
	
	@Override
	public void onDetach() {	
		super.onDetach();
	}
	
	/**
	 * Unregisters the receiver that onCreateView registered, once both references exist.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(bManager != null & bReceiver != null) bManager.unregisterReceiver(bReceiver);
	}
	
	/**
	 * Reapplies the action bar's background and tinted back arrow on every resume, records a
	 * screen view when analytics is enabled in settings, and sets two catalog flags on
	 * dataManager.
	 */
	@Override
	public void onResume() {	
		super.onResume();
		if(InoReaderApp.settings.GetEnableGoogleAnalytics()) {
			InoReaderApp appG = (InoReaderApp) this.getActivity().getApplication();
			appG.trackView(context, "Discovery Content Screen");
		}
		ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));
		try {
			Drawable drawable = getResources().getDrawable(R.drawable.ud_back_arrow_black);
			drawable.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN); 
			ab.setHomeAsUpIndicator(drawable);
		} catch (Exception e) {
		}
		
		// catalogContent and catalogSection are shared flags set to true each time this screen
		// resumes.
		InoReaderApp.dataManager.catalogContent = true;
		InoReaderApp.dataManager.catalogSection = true;				
	}	

	/**
	 * Keeps article_idx in step with the visible page, marks newly shown articles read for
	 * subscribed feeds, and asks for the next page when the user gets close to the end.
	 */
	private class PageListener extends ViewPager.SimpleOnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
		    // Positions beyond the loaded list are ignored and leave article_idx unchanged.
		    if(position >= InoReaderApp.dataManager.mListInoArticles.size()) {
			return;
		    } 	
		    try {
			InoReaderApp.dataManager.article_idx = position;
			// Only an unread article of a subscribed feed is marked; as in onCreateView, the flag
			// is set to 1 first, so the ternary below yields "a".
			if (InoReaderApp.isSubscribed && InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_readed == 0) {
	    			InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_readed = 1;
	    			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    			nameValuePairs.add(new NameValuePair(
	    				InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_readed == 0 ? "r" : "a",
	    				"user/-/state/com.google/read"));	    					
	    			nameValuePairs.add(new NameValuePair("i",
	    				Long.toString(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).id)));
	    			MessageToServer.SendEditTagToServer(nameValuePairs, "", InoReaderApp.dataManager.article_idx);
			}
				      		
	    		// With 20 loaded articles, pages 17, 18 and 19 each call AddPopFeeds, whose
	    		// loading flag stops a second request while one is running.
	    		if (InoReaderApp.dataManager.article_idx >= InoReaderApp.dataManager.mListInoArticles.size() - 3) {
	    			if (!InoReaderApp.dataManager.mDone) {
	    				DiscoverContent.this.AddPopFeeds();
	    			}
	    		}
		    } catch (Exception e) {
		        Log.e("INOREADER", "EXCEPTION in onPageSelected: " + e.toString());
	            }
		}
	} 
	
	/**
	 * The adapter is static so the static full-article and database tasks can call
	 * notifyDataSetChanged on it.
	 */
	static FragmentStatePagerAdapter adapter;
	/**
	 * gifat_idx is the list index that GetInoFullArticleTask writes its content to; -1 means no
	 * target, and the task resets it to -1 after applying content.
	 */
	static int gifat_idx = -1;
	static GetInoFullArticleTask gifat;
	/**
	 * gsafdb is non-null only while a database load is running; GetSingleArticleFromDb starts a
	 * new one only when it is null.
	 */
	static GetSingleArticleFromDbTask gsafdb;
	
	/**
	 * These static references are overwritten by each onCreateView, so they always point at the
	 * most recently built view.
	 */
	public static View view;
	public static Context context;
	public static int oldConfigInt;
	private static ViewPager pager;
	static FrameLayout fl_load_content;
	/**
	 * Set in onCreateView from the theme: the background colour, or white with themeBgDrawable
	 * when the theme background isn't a colour.
	 */
	public static int themeBgColor;
	public static Drawable themeBgDrawable;
	MenuItem imagePageStar;
	MenuItem imagePageRead;
	MenuItem imagePageTag;
	MenuItem imagePageShare;
	public static Context Page_context;
	private static ProgressBar pbDiscover;
	/**
	 * When set, this toast is shown after GetInoItemsTask has popped the back stack.
	 */
	public static Boast toast;
	boolean mScrolling = false;
	/**
	 * The page load in progress, or null; onStop cancels it, and PopFeedsAdd clears it when it
	 * finishes or is cancelled.
	 */
	PopFeedsAdd pfa = null;
	String language = "";
	Button buttonSubscribe = null;
	
	/**
	 * These sizes are read once when the fragment object is created; GetTextSize must be a valid
	 * index into fontSizes, or construction throws.
	 */
	int textSize = InoReaderApp.settings.GetTextSize() + 1;
    int sizeTitle = InoReaderApp.dataManager.fontSizes.get(InoReaderApp.settings.GetTextSize()).sizeTitle;
	int sizeSubtitle = InoReaderApp.dataManager.fontSizes.get(InoReaderApp.settings.GetTextSize()).sizeSubtitle;
	int sizeBody = InoReaderApp.dataManager.fontSizes.get(InoReaderApp.settings.GetTextSize()).sizeBody;
	float lineHeight = InoReaderApp.dataManager.fontSizes.get(InoReaderApp.settings.GetTextSize()).lineHeight;
	
	/**
	 * The name of the last tag created through the new-tag dialog; empty means none.
	 */
	String newTag = "";
	/**
	 * Filled from the connect dialog just before UserLoginTask runs; that task posts them as the
	 * "Email" and "Passwd" form values.
	 */
	String mUser = "";
	String mPassword = "";
	/**
	 * Written by UserLoginTask in the background and read in its onPostExecute to decide between
	 * the success and error toasts.
	 */
	String mAuthResult = "";
	
	/**
	 * Starts loading the next page of the current feed unless the catalog is finished or a load is
	 * already running; the flag is set before the task starts, so repeated page swipes don't start
	 * duplicate loads.
	 */
	private void AddPopFeeds() {   

		String url;
		// The feed URL is URL-encoded into the stream path, so its "/" and ":" characters don't
		// split the path.
		url = InoReaderApp.server_address + 
			  "stream/contents/" 
		      + "feed/" + URLEncoder.encode(InoReaderApp.dataManager.item_url);
		if (!InoReaderApp.dataManager.catalogDone && !InoReaderApp.dataManager.mArticlesLoading) {
		      InoReaderApp.dataManager.mArticlesLoading = true;
		      	fl_load_content.setVisibility(View.VISIBLE);
			pager.setVisibility(View.GONE);
		      
        	  String n = url + "?ino=reader&output=json";
          
        	  // Sort order setting 0 adds no parameter, 1 adds "r=o" and 2 adds "r=m"; any other
        	  // value also adds nothing.
        	  switch(InoReaderApp.settings.GetArticlesSortOrder()) {
        	  case 0:
        		  break;
        	  case 1:
        		  n += "&r=o";			  
        		  break;
        	  case 2:
        		  n += "&r=m";
        		  break;
        	  }
        	  // Pages are requested 20 items at a time. A successful page shorter than this
        	  // size marks the last page.
        	  n = n + "&n=20";
        	  // search_query is appended as it stands, so it must already start with "&" and be
        	  // encoded.
        	  n = n + InoReaderApp.dataManager.search_query;
        	  // The continuation token saved from the previous page makes the server return the
        	  // next one; for example, token "abc" adds "&c=abc", and an empty token asks for the
        	  // first page.
        	  n = n + (InoReaderApp.dataManager.continuation.equals("") ? "" : 
        		      ("&c=" + InoReaderApp.dataManager.continuation));
        	  n = n + "&AppId=YOUR_APP_ID" + 
                      "&AppKey=YOUR_APP_KEY";
        	  // Users who aren't logged in also get "skip_auth=1".
        	  if (!InoReaderApp.dataManager.isLogged()) {
        		  n += "&ino=reader&skip_auth=1";
          }
        	  url = n;
	          // pfa keeps the task so onStop can cancel it and the completion callbacks can tell
	          // whether they are still current.
	          pfa = new PopFeedsAdd(url, null);  
	          pfa.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}
    }
	
/**
 * An inner class, so it can reach pfa, mScrolling and getActivity of the fragment that started it.
 */
class PopFeedsAdd extends AsyncTask<String, int[], InoFeedArticleResult> {
	String mUrl;
    List<NameValuePair> mPairs;
    	
    PopFeedsAdd(String url, List<NameValuePair> lnvp) {
    	mUrl = url;
    	mPairs = lnvp;
	}    		 
    /**
     * Runs on a worker thread; parsing also writes the new continuation token into dataManager
     * before onPostExecute runs.
     */
    @Override
    protected InoFeedArticleResult doInBackground(String... params) {    		
    	JsonInoArticles jsonArticles = new JsonInoArticles();
    	InoFeedArticleResult ifar = jsonArticles.GetInoArticles(mUrl, mPairs);
    	// A task cancelled during the download is turned into an empty failure, so nothing from it
    	// gets appended.
    	if (isCancelled()) {
    		ifar.success = false;
    		ifar.inoFeedArticles.clear();
    	}    
    	// textContent is a plain-text copy of each article's HTML content, made here so the
    	// conversion stays off the UI thread.
    	for (InoFeedArticle ifa:ifar.inoFeedArticles) {
    		ifa.textContent = Html.fromHtml(ifa.content).toString();
    	}
    	return ifar;
    }

    /**
     * Runs instead of onPostExecute after cancel(): it clears the loading flag and puts the pager
     * back in place of the overlay.
     */
    @Override
    protected void onCancelled(InoFeedArticleResult result) {
    	InoReaderApp.dataManager.mArticlesLoading = false;
    	// pfa is cleared only when it still refers to this task, so a newer task stored there
    	// isn't lost.
    	if (pfa == this) {
    		pfa = null;
    	}
    	fl_load_content.setVisibility(View.GONE);
    	pager.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostExecute(InoFeedArticleResult result) {
    	// With expired authentication the result is dropped; a MainActivity host also signs the
    	// user out without clearing data first.
    	if (InoReaderApp.expiredAuth) {
    		if (getActivity() instanceof MainActivity) {
    			((MainActivity) getActivity()).doSignOut(false);
    		}
    		return;
    	}
    	InoReaderApp.dataManager.mArticlesLoading = false;
		// The result is applied only while pfa is set, so a task whose reference was already
		// cleared changes nothing.
		if (pfa != null) {		
			pfa = null;
	    	// A successful page shorter than the requested 20 items means the server has no more items.
	    	// catalogDone then stops AddPopFeeds from requesting further pages.
	    	if (result.success && result.inoFeedArticles.size() < 20) {
		    		InoReaderApp.dataManager.catalogDone = true;
    			}
    			// New articles are appended in server order and the adapter is told to rebuild;
    			// with 20 loaded and 20 received there are 40 pages and paging goes on, while a
    			// later page of 7 gives 47 and sets catalogDone.
    			if (result.inoFeedArticles.size() > 0) {
    				for (int i = 0; i < result.inoFeedArticles.size(); i++) {
    					InoReaderApp.dataManager.mListInoArticles.add(result.inoFeedArticles.get(i));
    				}
    				mScrolling = false;
					InoReaderApp.dataManager.mArticlesLoading = false;
    				adapter.notifyDataSetChanged();
    			}
    			fl_load_content.setVisibility(View.GONE);
			pager.setVisibility(View.VISIBLE);
		}				
    }
}

/**
 * Starts a database load only when none is running; a call made while one is pending is dropped
 * together with its id.
 */
public static void GetSingleArticleFromDb(Long id) {
	if (null == gsafdb) {
		gsafdb = new GetSingleArticleFromDbTask(id);
		gsafdb.execute();
	}
}
	
static class GetSingleArticleFromDbTask extends AsyncTask<String, int[], InoFeedArticle> {
	Long id;

	/**
	 * The constructor changes views, so the task must be created on the main thread; it shows the
	 * loading overlay before the load begins.
	 */
	GetSingleArticleFromDbTask(Long id) {
		this.id = id;
		fl_load_content.setVisibility(View.VISIBLE);
		pager.setVisibility(View.GONE);
	}

	@Override
	protected InoFeedArticle doInBackground(String... params) {
		// The database read runs on a worker thread; a cancelled task returns null.
		InoFeedArticle ifa = InoReaderApp.db.getArticle(id);
		if (isCancelled()) {
			return null;
		} else {
			return ifa;
		}
	}

	@Override
	protected void onPostExecute(InoFeedArticle ifa) {
		// The reference is cleared first, so a new load can start even when this one produced
		// nothing.
		gsafdb = null;
		if (isCancelled()) {
			return;
		}
		// The loaded content goes to the article at article_idx when the task finishes, not to the
		// one with the loaded id; a stored original title and direction replace the translated
		// ones, and the status returns to not translated.
		if (null != ifa) {
		    InoFeedArticle lifa = InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx);
		    if (lifa.originalTitle != null) {
		        lifa.title = lifa.originalTitle;
		    }
		    if (lifa.originalDirection != null) {
		        lifa.direction = lifa.originalDirection;
		    }
		    lifa.translationStatus = Constants.ART_NOT_TRANSLATED;
		    lifa.content = ifa.content;
		    // With POSITION_NONE in the adapter this rebuilds every live page, so the new content
		    // shows at once.
		    adapter.notifyDataSetChanged();
		}
		fl_load_content.setVisibility(View.GONE);
		pager.setVisibility(View.VISIBLE);
	}
	
}

/**
 * Parses one page of a stream-contents response into InoFeedArticle objects; the TAG constants are
 * the JSON keys it reads.
 */
static class JsonInoArticles {  
    private static final String TAG_author = "author";
    private static final String TAG_canonical = "canonical";
    private static final String TAG_canonical_href = "href";

    //From Json
    private static final String TAG_origin_htmlUrl = "htmlUrl";
    private static final String TAG_origin_title = "title";
    private static final String TAG_id = "id";
    private static final String TAG_title = "title";
    private static final String TAG_summary = "summary";
    private static final String TAG_summary_content = "content";
    private static final String TAG_summary_direction = "direction";
    private static final String TAG_continuation = "continuation";
    
    private static final String TAG_origin = "origin";
    private static final String TAG_origin_streamId = "streamId";
    private static final String TAG_published = "published";    
    private static final String TAG_updated = "updated";
    private static final String TAG_crawlTimeMsec = "crawlTimeMsec";
    private static final String TAG_timestampUsec = "timestampUsec";
    private static final String TAG_categories = "categories";
    
    private final String TAG_articleType = "articleType";
    private final String TAG_authorHandle = "authorHandle";
    private final String TAG_authorPicture = "authorPicture";
    private final String TAG_authorLink = "authorLink";
    
    private final String TAG_score = "score";
    private final String TAG_scoreIcon = "scoreIcon";
    
    private static final String TAG_enhancedLayout = "enhancedLayout";
    private static final String TAG_mobilizable = "mobilizable";
	
    private static final String TAG_enclosure = "enclosure";
    private static final String TAG_type = "type";
    private static final String TAG_length = "length";
    private static final String TAG_href = "href";
    
    private static final String TAG_detected_languages = "detected_languages";
    
    

    int id;
    
    JsonInoArticles() {
    	
    }
    
    /**
     * Downloads and parses one page of articles: a null response is a failure, the continuation
     * token goes into dataManager, and each item in "items" becomes an InoFeedArticle with its
     * flags, labels, links, enclosures and languages.
     */
    public InoFeedArticleResult GetInoArticles(String url, List<NameValuePair> lnvp) {  
        InoFeedArticleResult result = new InoFeedArticleResult();
        result.success = true;
        NetRequests nr = new NetRequests();
        JSONObject jsonObject = null;
        try {
            jsonObject = nr.getJSONFromUrl(url, lnvp);
            if (jsonObject == null) {
            	result.success = false;
            	return result;
            }
            // Without a continuation key in the response, the previous token in dataManager is
            // left as it was.
            if (!jsonObject.isNull(TAG_continuation)) {
            	InoReaderApp.dataManager.continuation = jsonObject.getString(TAG_continuation);
            }
            JSONArray jsonArray = jsonObject.getJSONArray("items");
            for (int i=0; i<jsonArray.length(); i++) {
            	JSONObject j = jsonArray.getJSONObject(i);
            	InoFeedArticle inoFeedArticle = new InoFeedArticle();
                // Items are parsed one by one and added as they finish, so when a later item
                // throws, the articles parsed before it stay in the result, which is then marked
                // unsuccessful.
                if (!j.isNull(TAG_id)) {      
                	// The id text is cut at index 32 and the rest is read as hexadecimal, so a
                	// tail of "ff" gives 255; a tail beyond the long range throws and ends the
                	// parse as a failure.
                	inoFeedArticle.id = Long.parseLong(j.getString(TAG_id).substring(32), 16);
                }
                if (!j.isNull(TAG_title)) {
                	inoFeedArticle.title = Html.fromHtml(j.getString(TAG_title)).toString();
                }
                if (!j.isNull(TAG_published)) {
                    // getString returns the text of a JSON number too, so "published" and
                    // "updated" may arrive as numbers or numeric strings; anything else throws
                    // NumberFormatException.
                    inoFeedArticle.published = Integer.parseInt(j.getString(TAG_published));
                }
                if (!j.isNull(TAG_enhancedLayout)) {
                	inoFeedArticle.enhancedLayout = Boolean.parseBoolean(j.getString(TAG_enhancedLayout));
                }
                if (!j.isNull(TAG_mobilizable)) {
                	inoFeedArticle.mobilizable = Boolean.parseBoolean(j.getString(TAG_mobilizable));
                }
                if (!j.isNull(TAG_updated)) {
                	inoFeedArticle.updated = Integer.parseInt(j.getString(TAG_updated));
                }      
                if (!j.isNull(TAG_crawlTimeMsec)) {
                	inoFeedArticle.crawlTimeMsec = Long.parseLong(j.getString(TAG_crawlTimeMsec));
                }     
                if (!j.isNull(TAG_timestampUsec)) {
	                inoFeedArticle.timestampUsec = Long.parseLong(j.getString(TAG_timestampUsec));
                } 
                if (!j.isNull(TAG_author)) {
                	inoFeedArticle.author = Html.fromHtml(j.getString(TAG_author)).toString();
                }
                if (!j.isNull(TAG_articleType)) {
                	inoFeedArticle.articleType = j.getString(TAG_articleType);
                }
                if (!j.isNull(TAG_authorHandle)) {
                	inoFeedArticle.authorHandle = Html.fromHtml(j.getString(TAG_authorHandle)).toString();
                }
                if (!j.isNull(TAG_authorPicture)) {
                	String pic_url = j.getString(TAG_authorPicture);
                	// The author picture URL is rewritten by the user's imageProxyMethod: 1 wraps
                	// it in a fetch path with a width parameter, 2 uses encodeImageUrl, and 3 or
                	// any other case, including a user who isn't logged in, uses
                	// encodeImageUrlCamo.
                	if (InoReaderApp.dataManager.isLogged() && 
                	    (InoReaderApp.dataManager.userInfo != null && 
                	     InoReaderApp.dataManager.userInfo.imageProxyMethod == 1)) {
                		pic_url = 
                			"https://www.feedapp.example/" + 
            			    "imgvault/fetch/" + 
            			    pic_url + 
            			    "?w=" + 
            			    Constants.BLOGGER_IMAGE_SIZE;
	                } else if (InoReaderApp.dataManager.isLogged() && 
	                        (InoReaderApp.dataManager.userInfo != null && 
	                         InoReaderApp.dataManager.userInfo.imageProxyMethod == 2)) {
	                    	pic_url = 
	                			DataManager.encodeImageUrl(pic_url, Constants.BLOGGER_IMAGE_SIZE);
	                } else if (InoReaderApp.dataManager.isLogged() && 
	                        (InoReaderApp.dataManager.userInfo != null && 
	                         InoReaderApp.dataManager.userInfo.imageProxyMethod == 3)) {
	                    	pic_url = 
	                			DataManager.encodeImageUrlCamo(pic_url, Constants.BLOGGER_IMAGE_SIZE);
	                } else {
	                    pic_url = 
        			    DataManager.encodeImageUrlCamo(pic_url, Constants.BLOGGER_IMAGE_SIZE);
	                }
                	inoFeedArticle.authorPicture = pic_url;
                }
                if (!j.isNull(TAG_authorLink)) {
                	inoFeedArticle.authorLink = j.getString(TAG_authorLink);
                } 
                if (!j.isNull(TAG_score)) {
                	inoFeedArticle.score = Integer.parseInt(j.getString(TAG_score));
                }
                if (!j.isNull(TAG_scoreIcon)) {
                	inoFeedArticle.scoreIcon = j.getString(TAG_scoreIcon);
                } 
                
                // Category ids are matched by suffix, so the read, starred, like and broadcast
                // flags are set whatever user segment precedes "state/com.google/".
                if (!j.isNull(TAG_categories)) {      
    	        
    	        	JSONArray jsonArray_c;
    				jsonArray_c = j.getJSONArray(TAG_categories);
    	            for (int y=0; y<jsonArray_c.length(); y++) {
    	            	if (jsonArray_c.get(y).toString().endsWith("state/com.google/read")) {
		                	inoFeedArticle.category_readed = 1;
		            	}
    	        		if (jsonArray_c.get(y).toString().endsWith("state/com.google/starred")) {
    	                	inoFeedArticle.category_fav = 1;
    	            	} 
                        if (jsonArray_c.get(y).toString().endsWith("state/com.google/like")) {
    	                   	inoFeedArticle.category_liked = 1;
    	                } 
    	        		if (jsonArray_c.get(y).toString().endsWith("state/com.google/broadcast")) {
    	                  	inoFeedArticle.category_broadcasted = 1;
    	                } 
    	            	// Any id containing "/label/" becomes a category named after its last "/"
    	            	// segment: "user/1/label/Tech" gives "Tech", so a label name containing
    	            	// "/" keeps only its last part.
    	            	if (jsonArray_c.get(y).toString().contains("/label/")) {
    	            		InoCategory ic = new InoCategory();
		                	ic.id = jsonArray_c.get(y).toString();
		                	ic.label = ic.id.substring(ic.id.lastIndexOf("/") + 1);
		                	inoFeedArticle.inoCategories.add(ic);
		            	}	            	
    	            }  	            
                }

                // Only the first canonical entry's href is used; an empty array or a missing href
                // is swallowed and leaves canonical unset.
                if (!j.isNull(TAG_canonical)) {
                	try {
			    JSONArray jsonArray_cn = j.getJSONArray(TAG_canonical);
			    JSONObject jsonObject_cn = jsonArray_cn.getJSONObject(0);
			    inoFeedArticle.canonical = jsonObject_cn.getString(TAG_canonical_href);
			} catch (Exception e) {}
                }
                // The summary's HTML body becomes the article content, and its direction value is
                // kept alongside it.
                if (!j.isNull(TAG_summary)) {                      
                	JSONObject jsonObject_o = j.getJSONObject(TAG_summary);
                	if (!jsonObject_o.isNull(TAG_summary_content)) {
		    		inoFeedArticle.content = jsonObject_o.getString(TAG_summary_content);
		    	}
                	if (!jsonObject_o.isNull(TAG_summary_direction)) {
		    		inoFeedArticle.direction = jsonObject_o.getString(TAG_summary_direction);
		    	}		    		    	
                }  
                if (!j.isNull(TAG_origin)) {                      
	                JSONObject jsonObject_o = j.getJSONObject(TAG_origin);
	                if (!jsonObject_o.isNull(TAG_origin_streamId)) {
			    inoFeedArticle.origin_id = jsonObject_o.getString(TAG_origin_streamId);
			}
	                if (!jsonObject_o.isNull(TAG_origin_title)) {
			    inoFeedArticle.origin_title = Html.fromHtml(jsonObject_o.getString(TAG_origin_title)).toString();
			}		      
			if (!jsonObject_o.isNull(TAG_origin_htmlUrl)) {
			    inoFeedArticle.origin_htmlUrl = jsonObject_o.getString(TAG_origin_htmlUrl);
			}
                }
                // Each enclosure keeps its href with HTML entities decoded, plus its type and
                // length as strings.
                if (!j.isNull(TAG_enclosure)) {                      
	                JSONArray jsonArray_e = j.getJSONArray(TAG_enclosure);
	                for (int y=0; y<jsonArray_e.length(); y++) {
	                	JSONObject jsonObject_e = jsonArray_e.getJSONObject(y);   
				InoEnclosure ie = new InoEnclosure();
	                		if (!jsonObject_e.isNull(TAG_href)) {
				    ie.href = Html.fromHtml(jsonObject_e.getString(TAG_href)).toString();
				}		      
				if (!jsonObject_e.isNull(TAG_type)) {
				    ie.type = jsonObject_e.getString(TAG_type);
				}
				if (!jsonObject_e.isNull(TAG_length)) {
				    ie.length = jsonObject_e.getString(TAG_length);
				}		  
	                	inoFeedArticle.enclosure.add(ie);
	                } 
                } 
                // Detected language codes are copied in order into detectedLanguages.
                if (!j.isNull(TAG_detected_languages)) {                      
	                JSONArray jsonArray_e = j.getJSONArray(TAG_detected_languages);
	                for (int y=0; y<jsonArray_e.length(); y++) {
	                	String s = jsonArray_e.getString(y);		      
				if (s != null)
	                	    inoFeedArticle.detectedLanguages.add(s);
	                } 
                }                 
                
                result.inoFeedArticles.add(inoFeedArticle);
            }            
        } catch (JSONException e1) {
        	// Any JSON error fails the page, except when the whole response is exactly
        	// {"items":null}, which the next check treats as a successful empty page.
        	Log.e("INOREADER", "EXCEPTION: " + e1.getMessage());
        	e1.printStackTrace();
            result.success = false;
        	if (jsonObject != null && jsonObject.toString().equals("{\"items\":null}")) {
            	result.success = true;
            }
        } catch (Exception e) {
        	// Other errors, such as a number format error in an id or timestamp, also fail the
        	// page.
        	Log.e("INOREADER", "EXCEPTION: " + e.getMessage());
            result.success = false;
        }            
        return result;
    } 
}

/**
 * Reloads the user's account data in four steps (user info, tags, subscriptions, stream
 * preferences), each run only after the earlier ones succeed.
 */
public class JsonInoItems {
	int id;
	private static final String TAG_id = "id";
	private static final String TAG_sortid = "sortid";
	private static final String TAG_title = "title";
	private static final String TAG_url = "url";
	private static final String TAG_firstitemmsec = "firstitemmsec";	
	
	private static final String TAG_htmlUrl = "htmlUrl";
	private static final String TAG_iconUrl = "iconUrl";
	private static final String TAG_categories = "categories";
	private static final String TAG_filterId = "filter_rule_id";
	private static final String TAG_filterState = "filter_rule_state";
	
	private static final String TAG_unread_count = "unread_count";
	private static final String TAG_unseen_count = "unseen_count";
	
	private static final String TAG_label = "label";
	

	private static final String TAG_userName = "userName";
	private static final String TAG_userProfileId = "userProfileId";
	private static final String TAG_userEmail = "userEmail";
	private static final String TAG_isMultiLoginEnabled = "isMultiLoginEnabled";
	private static final String TAG_confirmed = "confirmed";
	private static final String TAG_registeredOn = "registeredOn";
	private static final String TAG_accountTypeValidUntil = "accountTypeValidUntil";
	private static final String TAG_timezone = "timezone";
	private static final String TAG_locale = "locale";
	private static final String TAG_dateFormat = "dateFormat";
	private static final String TAG_profilePicture = "profilePicture";
	private static final String TAG_signupTimeSec = "signupTimeSec";
	private static final String TAG_disableSocial = "disableSocial";
	private static final String TAG_separateTags = "separateTags";
	private static final String TAG_subscriptionsCount = "subscriptionsCount";
	private static final String TAG_subscriptionsLimit = "subscriptionsLimit";
	private static final String TAG_subscriptionsLimitPro = "subscriptionsLimitPro";
	private static final String TAG_imageProxyMethod = "imageProxyMethod";
	private static final String TAG_unreadCountLimit = "unreadCountLimit";
	private static final String TAG_accountType = "accountType";
	private static final String TAG_connectedAccounts = "connectedAccounts";
	private static final String TAG_connectedUsers = "connectedUsers";
	private static final String TAG_isBloggerUser = "isBloggerUser";
	private static final String TAG_userId = "userId";	
	private static final String TAG_teams = "teams";
	private static final String TAG_type = "type";
	
	private static final String TAG_name = "name";
	private static final String TAG_summary = "summary";
	private static final String TAG_confirmedOn = "confirmedOn";
	private static final String TAG_feedType = "feedType";
	private static final String TAG_articleTranslations = "articleTranslations";	 
	private static final String TAG_articleTranslateTo = "articleTranslateTo";
    private static final String TAG_articleTranslateFrom = "articleTranslateFrom";	
	
	private static final String TAG_isSubscriber = "isSubscriber";
	private static final String TAG_isSubscribedTo = "isSubscribedTo";	
	private static final String TAG_newestItemTimestampUsec = "newestItemTimestampUsec";
	private static final String TAG_connectUserId = "userId";

	private static final String TAG_value = "value";
	
	public JsonInoItems() {	
	}
	
	/**
	 * Returns one result holding the user info, a combined list of tags and subscriptions, and the
	 * root ordering preference; success is false as soon as a step fails, and later steps are
	 * skipped.
	 */
	public InoTagSubscriptionResult GetInoItems() {  
		InoTagSubscriptionResult result = new InoTagSubscriptionResult();
		result.success = true;
		NetRequests nr = new NetRequests();
        
		//Get User Info
        UserInfo userInfo = null;
        try {
        	String userInfoUrl = InoReaderApp.server_address + 
        			"user-info?ino=reader&AppId=YOUR_APP_ID" + 
        			"&AppKey=YOUR_APP_KEY";
        	// A null response, or one that can't be parsed into UserInfo, ends the whole reload as
        	// a failure before any tag or subscription request is made.
        	JSONObject jsonObject_o = nr.getJSONFromUrl(userInfoUrl, null);
            if (jsonObject_o == null) {
            	result.success = false;
            	return result;
            }

			userInfo = new UserInfo();		
			if (!jsonObject_o.isNull(TAG_userId)) {
	            userInfo.userId = jsonObject_o.getString(TAG_userId);			
			}
			if (!jsonObject_o.isNull(TAG_userName)) {
			    userInfo.userName = jsonObject_o.getString(TAG_userName);			
			}
			if (!jsonObject_o.isNull(TAG_userProfileId)) {
			    userInfo.userProfileId = jsonObject_o.getString(TAG_userProfileId);			
			}
			if (!jsonObject_o.isNull(TAG_userEmail)) {
			    userInfo.userEmail = jsonObject_o.getString(TAG_userEmail);			
			}
			if (!jsonObject_o.isNull(TAG_confirmed)) {
			    userInfo.confirmed = jsonObject_o.getString(TAG_confirmed);			
			}
			if (!jsonObject_o.isNull(TAG_isBloggerUser)) {
			    userInfo.isBloggerUser = jsonObject_o.getBoolean(TAG_isBloggerUser);			
			}
			if (!jsonObject_o.isNull(TAG_signupTimeSec)) {
			    userInfo.signupTimeSec = jsonObject_o.getInt(TAG_signupTimeSec);			
			}
			if (!jsonObject_o.isNull(TAG_isMultiLoginEnabled)) {
			    userInfo.isMultiLoginEnabled = jsonObject_o.getBoolean(TAG_isMultiLoginEnabled);			
			}
			if (!jsonObject_o.isNull(TAG_confirmed)) {
			    userInfo.confirmed = jsonObject_o.getString(TAG_confirmed);			
			}
			if (!jsonObject_o.isNull(TAG_registeredOn)) {
			    userInfo.registeredOn = jsonObject_o.getString(TAG_registeredOn);			
			}
			if (!jsonObject_o.isNull(TAG_confirmedOn)) {
			    userInfo.confirmedOn = jsonObject_o.getString(TAG_confirmedOn);			
			}
			if (!jsonObject_o.isNull(TAG_accountTypeValidUntil)) {
			    userInfo.accountTypeValidUntil = jsonObject_o.getString(TAG_accountTypeValidUntil);			
			}
			if (!jsonObject_o.isNull(TAG_timezone)) {
			    userInfo.timezone = jsonObject_o.getString(TAG_timezone);			
			}
			if (!jsonObject_o.isNull(TAG_locale)) {
			    userInfo.locale = jsonObject_o.getString(TAG_locale);			
			}
			if (!jsonObject_o.isNull(TAG_dateFormat)) {
			    userInfo.dateFormat = jsonObject_o.getString(TAG_dateFormat);			
			}
			// disableSocial is normalised through an integer: "1" stays "1", while a non-numeric
			// value such as "yes" becomes "0".
			if (!jsonObject_o.isNull(TAG_disableSocial)) {
			    int disSoc = 0;
			    try {
			        disSoc = Integer.valueOf(jsonObject_o.getString(TAG_disableSocial));
			    } catch (NumberFormatException e) {}
			    userInfo.disableSocial = "" + disSoc;			
			}
			if (!jsonObject_o.isNull(TAG_separateTags)) {
			    userInfo.separateTags = jsonObject_o.getString(TAG_separateTags);			
			}
			if (!jsonObject_o.isNull(TAG_unreadCountLimit)) {
			    userInfo.unreadCountLimit = jsonObject_o.getString(TAG_unreadCountLimit);			
			}
			if (!jsonObject_o.isNull(TAG_subscriptionsLimit)) {
			    userInfo.subscriptionsLimit = jsonObject_o.getString(TAG_subscriptionsLimit);			
			}
			if (!jsonObject_o.isNull(TAG_subscriptionsCount)) {
			    userInfo.subscriptionsCount = jsonObject_o.getString(TAG_subscriptionsCount);			
			}
			if (!jsonObject_o.isNull(TAG_subscriptionsLimitPro)) {
			    userInfo.subscriptionsLimitPro = jsonObject_o.getString(TAG_subscriptionsLimitPro);			
			}
			if (!jsonObject_o.isNull(TAG_imageProxyMethod)) {
			    // A non-numeric imageProxyMethod throws; the generic catch below then drops the
			    // user info, and the reload fails.
			    userInfo.imageProxyMethod = Integer.parseInt(jsonObject_o.getString(TAG_imageProxyMethod));			
			}
			if (!jsonObject_o.isNull(TAG_profilePicture)) {
			    userInfo.profilePicture = jsonObject_o.getString(TAG_profilePicture);			
			}
			if (!jsonObject_o.isNull(TAG_accountType)) {
			    userInfo.accountType = jsonObject_o.getString(TAG_accountType);			
			}	
			// Each connected account is stored as a plain string; the share dialog's save-to rows
			// test these strings with contains() to decide whether a service is connected.
			if (!jsonObject_o.isNull(TAG_connectedAccounts)) {
			    JSONArray jsonAccounts = jsonObject_o.getJSONArray(TAG_connectedAccounts);
			    for (int y=0; y<jsonAccounts.length(); y++) {
					String acLabel = jsonAccounts.optString(y);
					userInfo.connectedAccounts.add(acLabel);	
			    }
			}			
			if (!jsonObject_o.isNull(TAG_connectedUsers)) {
			    JSONArray jsonUsers = jsonObject_o.getJSONArray(TAG_connectedUsers);
			    for (int y=0; y<jsonUsers.length(); y++) {
					ConnectedUser user = new ConnectedUser();
					JSONObject jUser = jsonUsers.getJSONObject(y);
					if (!jUser.isNull(TAG_userId)) {
						user.userId = jUser.getInt(TAG_userId);
					}
					if (!jUser.isNull(TAG_isSubscriber)) {
						user.isSubscriber = jUser.getBoolean(TAG_isSubscriber);
					}
					if (!jUser.isNull(TAG_isSubscribedTo)) {
						user.isSubscribedTo = jUser.getBoolean(TAG_isSubscribedTo);
					}
					// realConnection is true only when both flags are true.
					if (user.isSubscriber && user.isSubscribedTo) {
	                    user.realConnection = true;
					}
					userInfo.connectedUsers.add(user);
			    }
			}	
			if (!jsonObject_o.isNull(TAG_teams)) {
				// teams is read only when it is a JSON array; any other value leaves the list
				// empty.
				if (jsonObject_o.get(TAG_teams) instanceof JSONArray) {
				    JSONArray jsonTeams = jsonObject_o.getJSONArray(TAG_teams);
				    for (int y=0; y<jsonTeams.length(); y++) {
				    	InoTeam it = new InoTeam();
				    	JSONObject jTeam = jsonTeams.getJSONObject(y);
				    	if (!jTeam.isNull(TAG_id)) {
				    		it.id = jTeam.getString(TAG_id);
				    	}
				    	if (!jTeam.isNull(TAG_name)) {
				    		it.name = jTeam.getString(TAG_name);
				    	}
				    	userInfo.teams.add(it);
				    }	
				}
			}
			if (!jsonObject_o.isNull(TAG_name)) {
			    userInfo.name = jsonObject_o.getString(TAG_name);			
			}
			if (!jsonObject_o.isNull(TAG_summary)) {
			    userInfo.summary = jsonObject_o.getString(TAG_summary);			
			}

            // The promo values end up as "" whether the key is missing, null or empty.
            String promoText = jsonObject_o.isNull("promoText") ? "" : jsonObject_o.getString("promoText");
            if (promoText != null && promoText.length() > 0) {
                userInfo.promoText = promoText;
            } else {
                userInfo.promoText = "";
            }
            String promoColor = jsonObject_o.isNull("promoColor") ? "" : jsonObject_o.getString("promoColor");
            if (promoColor != null && promoColor.length() > 0) {
                userInfo.promoColor = promoColor;
            } else {
                userInfo.promoColor = "";
            }
            String promoBgColor = jsonObject_o.isNull("promoBgColor") ? "" : jsonObject_o.getString("promoBgColor");
            if (promoBgColor != null && promoBgColor.length() > 0) {
                userInfo.promoBgColor = promoBgColor;
            }  else {
                userInfo.promoBgColor = "";
            }
            // articleTranslations defaults to 0 when the key is missing or null.
            userInfo.articleTranslations = jsonObject_o.isNull("articleTranslations") ? 0 : jsonObject_o.getInt("articleTranslations");
            String articleTranslateTo = jsonObject_o.isNull(TAG_articleTranslateTo) ? "" : jsonObject_o.getString(TAG_articleTranslateTo);
            if (articleTranslateTo != null && articleTranslateTo.length() > 0) {
                userInfo.articleTranslateTo = articleTranslateTo;
            } else {
                userInfo.articleTranslateTo = "";
            }
            String articleTranslateFrom = jsonObject_o.isNull(TAG_articleTranslateFrom) ? "" : jsonObject_o.getString(TAG_articleTranslateFrom);
            if (articleTranslateFrom != null && articleTranslateFrom.length() > 0) {
                userInfo.articleTranslateFrom = articleTranslateFrom;
            } else {
                userInfo.articleTranslateFrom = "";
            }

		} catch (JSONException e1) {
			Log.e("INOREADER", "EXCEPTION3: " + e1.getMessage());
            e1.printStackTrace();
            userInfo = null;
	    } catch (Exception e) {          
	        Log.e("INOREADER", "EXCEPTION4: " + e.getMessage());
            userInfo = null;
	    }
        // Valid user info is saved to the database, and a non-empty unread limit is saved as a
        // setting and copied into max_unread_count.
        if (userInfo != null) {
	        result.userInfo = userInfo;		
			InoReaderApp.db.setParamValue("userId", result.userInfo.userId);
			InoReaderApp.db.setUserInfo(userInfo);
           	if (!result.userInfo.unreadCountLimit.equals("")) {
           		InoReaderApp.saveUnreadCountLimit(InoReaderApp.context, Integer.parseInt(result.userInfo.unreadCountLimit));
           		InoReaderApp.max_unread_count = Integer.parseInt(result.userInfo.unreadCountLimit);
           	}	        
        } else {
        	result.success = false;
        	return result;
        }
		
		//Get Tags
		String tagUrl = InoReaderApp.server_address + 
			  "tag/list?ino=reader&AppId=YOUR_APP_ID" + 
			  "&AppKey=YOUR_APP_KEY";
		try {
			JSONObject jsonObject = nr.getJSONFromUrl(tagUrl, null);
            if (jsonObject == null) {
            	result.success = false;
            	return result;
            }
            // Only tag entries whose id contains "/label/" are kept; the title is the text after
            // the last "/label/", so "user/1/label/News" becomes "News".
            JSONArray jsonArray = jsonObject.getJSONArray("tags");
            for (int i=0; i<jsonArray.length(); i++) {
            	JSONObject j = jsonArray.getJSONObject(i);
            	InoTagSubscription inoTagSubscription = new InoTagSubscription();
            	if (!j.isNull(TAG_id)) {
				    if (j.getString(TAG_id).contains("/label/")) {
				    	inoTagSubscription.id = j.getString(TAG_id);
				    	inoTagSubscription.title = inoTagSubscription.id
						.substring(inoTagSubscription.id.lastIndexOf("/label/") + 7);
				    } else {
					    // Non-label entries are skipped; an entry with no id at all is kept with
					    // the default id and title of a new InoTagSubscription.
					    continue;
				    }
				}
                if (!j.isNull(TAG_sortid)) {
				    inoTagSubscription.sortid = j.getString(TAG_sortid);
				}
				if (!j.isNull(TAG_unread_count)) {
	                inoTagSubscription.unread_cnt = j.getInt(TAG_unread_count);
                }
	            if (!j.isNull(TAG_unseen_count)) {
	                inoTagSubscription.unseen_cnt = j.getInt(TAG_unseen_count);
                }
	            if (!j.isNull(TAG_type)) {
	            	inoTagSubscription.type = j.getString(TAG_type);
                } 
	            if (!j.isNull(TAG_feedType)) {
	            	inoTagSubscription.feedType = j.getString(TAG_feedType);
                }
	            if (!j.isNull(TAG_filterId)) {
			    inoTagSubscription.filterId = String.valueOf(j.getInt(TAG_filterId));
	            } 
	            if (!j.isNull(TAG_filterState)) {
			    inoTagSubscription.filterState = j.getInt(TAG_filterState);
	            }
	            // Entries of type "tag" get their title passed through fix_tag_name.
	            if (inoTagSubscription.type.equals("tag")) {
			    inoTagSubscription.title = JsonInoItem.fix_tag_name(inoTagSubscription.title);
	            }
	            result.inoTagSubscriptions.add(inoTagSubscription);                       
			}
		} catch (JSONException e1) {
	        Log.e("INOREADER", "EXCEPTION5: " + e1.getMessage());
            result.success = false;
	        e1.printStackTrace();
	    } catch (Exception e) {  
            result.success = false;
	        Log.e("INOREADER", "EXCEPTION6: " + e.getMessage());
	    } 
		//Get subscriptions
		if (result.success) {
			String subscriptionUrl = InoReaderApp.server_address + 
					"subscription/list?ino=reader&AppId=YOUR_APP_ID" + 
					"&AppKey=YOUR_APP_KEY";
			try {
	            JSONObject jsonObject = nr.getJSONFromUrl(subscriptionUrl, null);
	            if (jsonObject == null) {
	            	result.success = false;
	            	return result;
	            }
	            JSONArray jsonArray = jsonObject.getJSONArray("subscriptions");
	        
	            for (int i = 0; i<jsonArray.length(); i++) {
	            	JSONObject j = jsonArray.getJSONObject(i);
				    InoTagSubscription inoTagSubscription = new InoTagSubscription();
	                if (!j.isNull(TAG_id)) {
					inoTagSubscription.id = j.getString(TAG_id); //id
				    }
	                if (!j.isNull(TAG_sortid)) {
					inoTagSubscription.sortid = j.getString(TAG_sortid); //sortid
				    }
	                if (!j.isNull(TAG_title)) {
					inoTagSubscription.title = Html.fromHtml(j.getString(TAG_title)).toString(); //title
				    }
	                if (!j.isNull(TAG_firstitemmsec)) {
					inoTagSubscription.firstitemmsec = Long.parseLong(j.getString(TAG_firstitemmsec)); //firstitemmsec
				    }		                   
	                // The same "url" value is stored both as url and as xmlUrl.
	                if (!j.isNull(TAG_url)) {
					inoTagSubscription.url = j.getString(TAG_url);
				    }
	                if (!j.isNull(TAG_url)) {
					inoTagSubscription.xmlUrl = j.getString(TAG_url); //url
				    }
	                if (!j.isNull(TAG_htmlUrl)) {
					inoTagSubscription.htmlUrl = j.getString(TAG_htmlUrl); //htmlUrl
				    }
	                if (!j.isNull(TAG_iconUrl)) {
					inoTagSubscription.iconUrl = j.getString(TAG_iconUrl); //iconUrl
				    }
	                // Each category object gives an id and a label, which later tell which folder
	                // a subscription belongs to.
	                if (!j.isNull(TAG_categories)) {      
	    	        	JSONArray jsonArray_c = j.getJSONArray(TAG_categories);
	    	            for (int y=0; y<jsonArray_c.length(); y++) {
	    	            	InoCategory inoCategory = new InoCategory();
						    JSONObject jsonObject_c = jsonArray_c.getJSONObject(y);		    		
						    if (!jsonObject_c.isNull(TAG_id)) {
							inoCategory.id = jsonObject_c.getString(TAG_id);
						    }
						    if (!jsonObject_c.isNull(TAG_label)) {
							inoCategory.label = jsonObject_c.getString(TAG_label);
						    }
	    	                inoTagSubscription.inoCategories.add(inoCategory);
	    	            }	        	    
	                }
	                if (!j.isNull(TAG_unread_count)) {
	    	        	inoTagSubscription.unread_cnt = j.getInt(TAG_unread_count);
			}
	                if (!j.isNull(TAG_unseen_count)) {
	    	        	inoTagSubscription.unseen_cnt = j.getInt(TAG_unseen_count);
			}
			if (!j.isNull(TAG_feedType)) {
				inoTagSubscription.feedType = j.getString(TAG_feedType);
	            }
	
	                if (inoTagSubscription.type.equals("tag")) {
					inoTagSubscription.title = JsonInoItem.fix_tag_name(inoTagSubscription.title);
	                }
	                result.inoTagSubscriptions.add(inoTagSubscription);
	            }
			} catch (JSONException e1) {
			    Log.e("INOREADER", "EXCEPTION7: " + e1.getMessage());
	            result.success = false;
			    e1.printStackTrace();
			} catch (Exception e) {
			    result.success = false;
			    Log.e("INOREADER", "EXCEPTION8: " + e.getMessage());
			}
			// Preferences are fetched only after tags and subscriptions succeeded; a null response
			// marks the result failed but keeps the lists gathered so far.
			if (result.success) {
		      //Get preferences
			String preferenceUrl = InoReaderApp.server_address + 
					"preference/stream/list?ino=reader&AppId=YOUR_APP_ID" + 
					"&AppKey=YOUR_APP_KEY";
			try {
	            JSONObject jsonObjectPref = nr.getJSONFromUrl(preferenceUrl, null);
	            if (jsonObjectPref == null) {
	            	result.success = false;
	            } else {
	        	JSONObject jsonObjectStreamPrefs = jsonObjectPref.getJSONObject("streamprefs");
	        	// names() is null for an empty streamprefs object, in which case the loop doesn't
	        	// run.
	        	for (int y=0; jsonObjectStreamPrefs.names() != null && y<jsonObjectStreamPrefs.names().length(); y++) {
	        	    String key = (String)jsonObjectStreamPrefs.names().get(y);
	        	    JSONArray ja = jsonObjectStreamPrefs.getJSONArray(key);
			    // For a stream key other than the root, the last "subscription-ordering" value
			    // found wins and is stored on the first list entry with the same id; keys with no
			    // matching entry are dropped.
			    if (!key.endsWith("state/com.google/root")) {
	        	        String prefValue = "";
	        	        for (int z=0; z<ja.length(); z++) {
		            	    JSONObject jo = ja.getJSONObject(z);		            
			            if (!jo.isNull(TAG_id) && jo.getString(TAG_id).contains("subscription-ordering")) {
					        if (!jo.isNull(TAG_value)) {
						    prefValue = jo.getString(TAG_value);
					        }
			            }
	        	        }
	        	        for (int z=0; z<result.inoTagSubscriptions.size(); z++) {
			            if (key.equals(result.inoTagSubscriptions.get(z).id)) {
				            result.inoTagSubscriptions.get(z).preference = prefValue;
				            break;
			    	    }
	        	        }
			    } else {
	        	        // The root stream's ordering value is stored on the result itself, since
	        	        // no list entry stands for the root.
	        	        for (int z=0; z<ja.length(); z++) {
		            	    JSONObject jo = ja.getJSONObject(z);		            
			            if (!jo.isNull(TAG_id) && jo.getString(TAG_id).contains("subscription-ordering")) {
					        if (!jo.isNull(TAG_value)) {
					    	    result.root_preference = jo.getString(TAG_value);
					        }
			            }
	        	        }
			    }
	        	}
	    	    }
	    	} catch (JSONException e1) {
			Log.e("INOREADER", "EXCEPTION9: " + e1.getMessage());
	                result.success = false;
			e1.printStackTrace();
	    	} catch (Exception e) {
	            result.success = false;
		        Log.e("INOREADER", "EXCEPTION10 " + e.getMessage());
	    	}
			}
		}
        return result;
	}
}

/**
 * An inner task that runs JsonInoItems on a worker thread and, on success, replaces the shared
 * item list, stores it in the database and broadcasts new unread counts; it then hides the
 * progress bar and pops the whole back stack.
 */
class GetInoItemsTask extends AsyncTask<String, int[], InoTagSubscriptionResult> {
   
    @Override
    protected InoTagSubscriptionResult doInBackground(String... params) {    		
    	JsonInoItems jsonItems = new JsonInoItems();
        return jsonItems.GetInoItems();
    }

	@Override
    protected void onPostExecute(final InoTagSubscriptionResult Result) {
		// A failed reload leaves mDownloadedItems, userInfo and root_preference as they were, but
		// the progress bar and back stack are handled below either way.
		if (Result.success) {
       		Log.i("INOREADER", " =========== CLEAR 5");
			InoReaderApp.dataManager.mDownloadedItems.clear();            
			InoReaderApp.dataManager.root_preference = Result.root_preference;
            if (Result.userInfo != null) {
               	InoReaderApp.dataManager.userInfo = Result.userInfo;			         
			}
            // addAll copies the element references, so clearing Result.inoTagSubscriptions later
            // in the worker thread doesn't empty mDownloadedItems.
            if (Result.inoTagSubscriptions.size() > 0) {
            	InoReaderApp.dataManager.mDownloadedItems.addAll(Result.inoTagSubscriptions);
            	InoReaderApp.dataManager.setFolderFeedCounts();
      
            	//Set Root Preference in DB and run the thread
            	new Thread(new Runnable() {				
					@Override
					public void run() {
						InoReaderApp.db.setParamValue("root_preference", InoReaderApp.dataManager.root_preference);
	                	// The total counts only ids starting with "feed/": feeds with 3 and 5
	                	// unread plus a label with 8 give 8, since label counts would repeat the
	                	// feed counts.
	                	int allUnreadCount = 0;
	                	for (int i=0; i<Result.inoTagSubscriptions.size(); i++) {
	                		if (Result.inoTagSubscriptions.get(i).id.startsWith("feed/")) {
	                			allUnreadCount += Result.inoTagSubscriptions.get(i).unread_cnt;
	                		}
	                	}
			        InoReaderApp.db.replaceItems(Result.inoTagSubscriptions);											
			        InoReaderApp.db.setParamValue("all_unread_count", Integer.toString(allUnreadCount));			
			        Result.inoTagSubscriptions.clear();
			        //Send intent to update the counters from DB			
			        Intent count_intent = new Intent();
				// Limiting the broadcast to this app's package keeps other apps from receiving the
				// counter update.
				count_intent.setPackage(InoReaderApp.context.getPackageName());
			        count_intent.setAction("inoreader.intent.action.UPDATE_COUNTERS_DB");
			        count_intent.putExtra("AllUnreadCount", allUnreadCount);
			        if(isAdded()) getActivity().sendBroadcast(count_intent);			    				        
					}
				}).start();
			}            
	        InoReaderApp.dataManager.doRefresh = false;
		}
		// Cleared whatever the outcome, so a failed reload doesn't leave the main list marked as
		// loading.
		InoReaderApp.dataManager.mMainLoading = false;
        pbDiscover.setVisibility(View.GONE);
		if(getActivity() != null) {
		try {
			// With a null name and POP_BACK_STACK_INCLUSIVE every back-stack entry is popped,
			// returning the host to its base fragment.
			getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			if(toast != null) {
			    toast.show();
			}
		} catch (Exception e) {
			Log.e("INOREADER", "pbDiscover.setVisibility exception: " + e.getMessage());
		}
		}
   	   
    }
}

/**
 * Fetches full article content and writes it into the article at gifat_idx; a static class, so it
 * reaches the adapter and context only through the static fields.
 */
static class GetInoFullArticleTask extends AsyncTask<String, int[], InoFeedArticleResult> {
    String mUrl;
    List<NameValuePair> mPairs;
    	
    GetInoFullArticleTask(String url, List<NameValuePair> lnvp) {
    		mUrl = url;
    		mPairs = lnvp;
	}    		 
    @Override
    protected InoFeedArticleResult doInBackground(String... params) {    		
    	JsonFullArticle jsonFullArticle = new JsonFullArticle();
        return jsonFullArticle.GetInoFullArticle(mUrl, mPairs);
    }

    @Override
    protected void onPostExecute(InoFeedArticleResult result) {
   	gifat = null;
		try {
		    // Content is applied only for a successful result holding exactly one article while
		    // gifat_idx is set; every other case shows the red "full content" toast.
		    if (result.success && result.inoFeedArticles.size() == 1 && gifat_idx > -1) {
		    InoFeedArticle lifa = InoReaderApp.dataManager.mListInoArticles.get(gifat_idx);
		    if (lifa.originalTitle != null) {
			lifa.title = lifa.originalTitle;
		    }
		    if (lifa.originalDirection != null) {
			lifa.direction = lifa.originalDirection;
		    }
		    // The full content replaces any translation: a stored original title and direction are
		    // restored and the status goes back to not translated.
		    lifa.translationStatus = Constants.ART_NOT_TRANSLATED;
		    lifa.content = result.inoFeedArticles.get(0).content;
			gifat_idx = -1;
		    } else {
		    	// The static context must be an Activity for this cast.
		    	InoToast.show((Activity)context, context.getResources().getString(R.string.error_toast_full_content),
		    			Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
		    }
		    // The adapter is refreshed on both paths, so every page is rebuilt either way.
		    adapter.notifyDataSetChanged();
		} catch (Exception e) {
		    Log.e("INOREADER", "DiscoverContent GetInoFullArticleTask onPostExecute: " + e.toString());
		}
    }
}

/**
 * Parses a single full-content response holding a content string and a direction.
 */
static class JsonFullArticle { 
    private static final String TAG_CONTENT = "content";
    private static final String TAG_DIRECTION = "direction";

    JsonFullArticle() {
	
    }
    
    public InoFeedArticleResult GetInoFullArticle(String url, List<NameValuePair> lnvp) {  
        InoFeedArticleResult result = new InoFeedArticleResult();
        result.success = true;
        NetRequests nr = new NetRequests();
        try {
        	// A null response fails the call without adding an article.
        	JSONObject jsonObject = nr.getJSONFromUrl(url);
            if (jsonObject == null) {
            	result.success = false;
            	return result;
            }
            InoFeedArticle inoFeedArticle = new InoFeedArticle();
            if (!jsonObject.isNull(TAG_CONTENT)) {
                inoFeedArticle.content = jsonObject.getString(TAG_CONTENT);
                inoFeedArticle.content = inoFeedArticle.content.replace("href=\"//", "href=\"https://"); 
                inoFeedArticle.content = inoFeedArticle.content.replace("href='//", "href='https://");
            }	
            if (!jsonObject.isNull(TAG_DIRECTION)) {
                inoFeedArticle.direction = jsonObject.getString(TAG_DIRECTION);
            }   
            result.inoFeedArticles.add(inoFeedArticle);	
        } catch (JSONException e) {   
        	Log.e("INOREADER", "EXCEPTION: " + e.getMessage());
            result.success = false;
            e.printStackTrace();
        } catch (Exception e) {
        	Log.e("INOREADER", "EXCEPTION: " + e.getMessage());
            result.success = false;
        }              
        return result;
    } 
}

/**
 * Sends the entered credentials to connect the user's Instapaper account.
 */
public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Posts the email and password as "Email" and "Passwd" form values together with the user key,
	 * keeps the raw reply in mAuthResult and always returns true; onPostExecute reads the reply
	 * text, not the returned value.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new NameValuePair("Email", mUser));
		nameValuePairs.add(new NameValuePair("Passwd", mPassword));		
		NetRequests rh = new NetRequests();
		mAuthResult = rh.sendUrl(
			InoReaderApp.dataManager.userKey, 
			"https://www.feedapp.example/reader/api/0/service_connect?service_name=instapaper" +  
			"&AppId=YOUR_APP_ID" + 
			"&AppKey=YOUR_APP_KEY", 
			nameValuePairs);		
		return true;
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		// Any reply containing "OK" counts as connected: the lowercase server name ("instapaper"
		// after the share dialog set "Instapaper") is added to connectedAccounts, and a green
		// toast names the service.
		if (mAuthResult.contains("OK")) {
	    		InoReaderApp.dataManager.userInfo.connectedAccounts.add(InoReaderApp.dataManager.server.toLowerCase());					
	    		InoToast.show((Activity)context, 
	    			context.getResources().getString(R.string.connected_to_toast) + " " + InoReaderApp.dataManager.server,
						Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);	
		} else { 
    		// Any other reply text is shown as it is in a red toast, and connectedAccounts stays
    		// unchanged.
    		InoToast.show((Activity)context, mAuthResult,
					Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);    				   		
		}	
	}	
}
}
