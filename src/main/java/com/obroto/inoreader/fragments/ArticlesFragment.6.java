package com.obroto.inoreader.fragments;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.InoReaderApp$$ExternalSyntheticApiModelOutline0;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.KeyListener;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.adapters.ArticlesAdapter;
import com.obroto.inoreader.dialogs.IRMessageBox;
import com.obroto.inoreader.dialogs.UpgradeDialog;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.ConnectedUser;
import com.obroto.inoreader.inotypes.InoProfile;
import com.obroto.inoreader.jellytogglebutton.JellyToggleButton;
import com.obroto.inoreader.jellytogglebutton.State;
import com.obroto.inoreader.listviews.ArtRefreshList;
import com.obroto.inoreader.listviews.InoListView;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

@SuppressWarnings("deprecation")
public class ArticlesFragment extends Fragment implements
														  AppActionListener, KeyListener
{
	public Context context = null;
	public Activity activity;

	public ArticlesAdapter adapter_articles;
	public InoListView list_articles;
	boolean mScrolling = false;
	

	// ---------------------------------------------------------------------------------
	// Open article menu
	// ---------------------------------------------------------------------------------
	public void openArticlesMenu()
	{
		// Only called above API level 24, and only while the fragment is still attached to an
		// activity; the helper is not called when getActivity() returns null.
		if(Build.VERSION.SDK_INT > 24)
			if (getActivity() != null )
				InoReaderApp$$ExternalSyntheticApiModelOutline0.m(getActivity());

		// The menu is a full-screen dialog anchored top-right and slides in from the right; the
		// dim amount of 0.5 keeps the list visible behind it.
		final Dialog dialogMenu = new Dialog(context, R.style.full_screen_dialog);
    	dialogMenu.getWindow().setDimAmount(0.5f);      
		dialogMenu.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationFromRight;
    	dialogMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialogMenu.setContentView(R.layout.art_options);
    	dialogMenu.getWindow().getAttributes().gravity = Gravity.TOP | Gravity.RIGHT;		
		

		LinearLayout art_menu_wrapper = (LinearLayout)dialogMenu.findViewById(R.id.art_menu_wrapper);
        // The wrapper fills the dialog outside the menu panel, so a tap outside the panel closes
        // the menu.
        art_menu_wrapper.setOnClickListener(new View.OnClickListener() 
        {	@Override
        	public void onClick(View v) 
			{
				// close the menu
				dialogMenu.dismiss();
			}
        });
			
		LinearLayout art_menu = (LinearLayout)dialogMenu.findViewById(R.id.art_menu);
		art_menu.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// make the height at least the larger screen dimension
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;
		// Using the larger dimension lets the menu fill the screen height in both orientations
		// without being measured again after rotation.
		art_menu.setMinimumHeight(width > height ? width : height);

		LinearLayout sort_ll = (LinearLayout)dialogMenu.findViewById(R.id.sort_ll);
		LinearLayout title_sort_ll = (LinearLayout)dialogMenu.findViewById(R.id.title_sort_ll);
		LinearLayout separator_sort = (LinearLayout)dialogMenu.findViewById(R.id.separator_sort);
		LinearLayout filter_ll = (LinearLayout)dialogMenu.findViewById(R.id.filter_ll);
		LinearLayout title_filter_ll = (LinearLayout)dialogMenu.findViewById(R.id.title_filter_ll);
		LinearLayout separator_filter = (LinearLayout)dialogMenu.findViewById(R.id.separator_filter);
		LinearLayout title_view_ll = (LinearLayout)dialogMenu.findViewById(R.id.title_view_ll);
		LinearLayout list_ll = (LinearLayout)dialogMenu.findViewById(R.id.list_button);
		LinearLayout magazine_ll = (LinearLayout)dialogMenu.findViewById(R.id.magazine_button);
		LinearLayout card_ll = (LinearLayout)dialogMenu.findViewById(R.id.card_button);
		LinearLayout separator_view = (LinearLayout)dialogMenu.findViewById(R.id.separator_view);
		LinearLayout group_by = (LinearLayout)dialogMenu.findViewById(R.id.group_by_ll);
		LinearLayout title_group_by_ll = (LinearLayout)dialogMenu.findViewById(R.id.title_group_by_ll);
		LinearLayout separator_group_by = (LinearLayout)dialogMenu.findViewById(R.id.separator_group_by);

		LinearLayout notifications = (LinearLayout)dialogMenu.findViewById(R.id.notifications);
		LinearLayout title_notifications_ll = (LinearLayout)dialogMenu.findViewById(R.id.title_notifications_ll);
		LinearLayout notification_broadcasts = (LinearLayout)dialogMenu.findViewById(R.id.notification_broadcasts);
		LinearLayout notification_comments = (LinearLayout)dialogMenu.findViewById(R.id.notification_comments);
		LinearLayout separator_notifications = (LinearLayout)dialogMenu.findViewById(R.id.separator_notifications);

		LinearLayout item_settings = (LinearLayout)dialogMenu.findViewById(R.id.item_settings);
		
		// content settings
		if (InoReaderApp.dataManager.item_id.startsWith("user/-/channel/"))
		{
			item_settings.setVisibility(View.GONE);	
			if (activity instanceof MainActivity)
			{
				// The settings item is shown only for a channel whose user is a connected user
				// this account subscribes to. Otherwise it stays hidden; it is never shown for
				// channels outside MainActivity.
				for (ConnectedUser connectedUser : InoReaderApp.dataManager.userInfo.connectedUsers)
				{
					// substring(15) drops the "user/-/channel/" prefix, which is 15 characters,
					// leaving the id of the channel's user. For "user/-/channel/42", 42 is
					// compared with each connected user's id as text.
					if (InoReaderApp.dataManager.item_id.substring(15).equals(""+connectedUser.userId) && connectedUser.isSubscribedTo)
						item_settings.setVisibility(View.VISIBLE);
				}
			}
		}
			

		// filter for Annotated, Trending, Starred and Saved web Pages is not available - Hide it
		if (InoReaderApp.dataManager.item_id.endsWith("state/com.google/annotated") ||
			InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending") ||
			InoReaderApp.dataManager.item_id.endsWith("state/com.google/starred") ||
			InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages"))
		{
			filter_ll.setVisibility(View.GONE);	
		}
		else
		{
			filter_ll.setVisibility(View.VISIBLE);	
		}				

		TextView label_sort = (TextView)dialogMenu.findViewById(R.id.label_sort);
		TextView label_filter = (TextView)dialogMenu.findViewById(R.id.label_filter);
		TextView label_view = (TextView)dialogMenu.findViewById(R.id.label_view);
		TextView label_group_by = (TextView)dialogMenu.findViewById(R.id.label_group_by);
		TextView label_notifications = (TextView)dialogMenu.findViewById(R.id.label_notifications);
		JellyToggleButton notification_broadcasts_cb = (JellyToggleButton)dialogMenu.findViewById(R.id.notification_broadcasts_cb);
		JellyToggleButton notification_comments_cb = (JellyToggleButton)dialogMenu.findViewById(R.id.notification_comments_cb);

		
		title_sort_ll.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		label_sort.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		label_sort.setText(getResources().getString(R.string.context_menu_label_sort));
		separator_sort.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

		title_filter_ll.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		label_filter.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		label_filter.setText(getResources().getString(R.string.context_menu_label_filter));
		separator_filter.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

		title_view_ll.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		label_view.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		label_view.setText(getResources().getString(R.string.context_menu_label_view));
		separator_view.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

		title_group_by_ll.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		label_group_by.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		label_group_by.setText(getResources().getString(R.string.text_group));
		separator_group_by.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

		title_notifications_ll.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		label_notifications.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		label_notifications.setText(getResources().getString(R.string.settings_notifications_1));
		separator_notifications.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

		
		final TextView latest_txt = (TextView)dialogMenu.findViewById(R.id.latest_txt);
		final TextView oldest_txt = (TextView)dialogMenu.findViewById(R.id.oldest_txt);
		final TextView magic_txt = (TextView)dialogMenu.findViewById(R.id.magic_txt);
		
		latest_txt.setText(getResources().getString(R.string.item_newest_first));
		oldest_txt.setText(getResources().getString(R.string.item_oldest_first));
		
		// PRO users see the plain magic label; others see it with an orange " PRO" suffix. Text
		// sizes are 14dp and 13dp, turned into pixels by the screen density.
		if(InoReaderApp.dataManager.isProfessionalUser())
		{
			magic_txt.setText(getResources().getString(R.string.item_magic));
			// When magic is the current sort, the label uses the background color so it reads on
			// the active shape.
			magic_txt.setTextColor(InoReaderApp.settings.GetArticlesSortOrder() == 2 ? Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme] :	Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
			ImageView magic_ico = (ImageView)dialogMenu.findViewById(R.id.magic_ico);
			magic_ico.setVisibility(View.GONE);
		}
		else
		{
			String stringMagic = getResources().getString(R.string.item_magic);
	        TextAppearanceSpan style = new TextAppearanceSpan("sans-serif-medium", Typeface.NORMAL, (int) (14 * context.getResources().getDisplayMetrics().density), null, null);
	        SpannableStringBuilder builderMagic = new SpannableStringBuilder(stringMagic);
	        builderMagic.setSpan(style, 0, stringMagic.length(), 0);
	        builderMagic.setSpan(new ForegroundColorSpan(InoReaderApp.settings.GetArticlesSortOrder() == 2 ? Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme] :	Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]), 0, stringMagic.length(), 0);

	        String pro = " PRO";
	        TextAppearanceSpan style2 = new TextAppearanceSpan("sans-serif", Typeface.BOLD, (int) (13 * context.getResources().getDisplayMetrics().density), null, null);
	        SpannableStringBuilder builderPro = new SpannableStringBuilder(pro);
	        builderPro.setSpan(style2, 0, pro.length(), 0);
	        builderPro.setSpan(new ForegroundColorSpan(Colors.MAGIC_ORANGE[Colors.currentTheme]), 0, pro.length(), 0);
	        builderMagic.append(builderPro);
	        
			magic_txt.setText(builderMagic);
			
			ImageView magic_ico = (ImageView)dialogMenu.findViewById(R.id.magic_ico);
			magic_ico.setColorFilter(Colors.MAGIC_GREY[Colors.currentTheme]);
			magic_ico.setVisibility(View.GONE);
		}			

    	// Sort order 0 is newest first, 1 is oldest first and 2 is magic; any other value is shown
    	// like 0. The active option gets the accent shape, with the background color for its text.
    	switch (InoReaderApp.settings.GetArticlesSortOrder())
    	{
    		default:
				latest_txt.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
				oldest_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
    			Colors.setShape(latest_txt, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], (UIutils.dp2px(14)));
    			Colors.setShape(oldest_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], (UIutils.dp2px(14)));
    			Colors.setShape(magic_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], (UIutils.dp2px(14)));
    			break;
    			
    		case 1:
				latest_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
				oldest_txt.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
    			Colors.setShape(latest_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], (UIutils.dp2px(14)));
    			Colors.setShape(oldest_txt, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], (UIutils.dp2px(14)));
    			Colors.setShape(magic_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], (UIutils.dp2px(14)));
    			break;
    			
    		case 2:
				latest_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
				oldest_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
    			Colors.setShape(latest_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], (UIutils.dp2px(14)));
    			Colors.setShape(oldest_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], (UIutils.dp2px(14)));
    			Colors.setShape(magic_txt, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], (UIutils.dp2px(14)));
    			break;
    	}
    	
		// This one-element array lets the anonymous listeners set a flag that the dismiss listener
		// reads later.
		final boolean dlg_magic[] = new boolean[] {false}; 	
		
		latest_txt.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				// Changing the sort order restarts paging. The list is emptied, continuation
				// tokens and the database offset are reset, and the done and loading flags are
				// cleared before a full reload.
				InoReaderApp.settings.SetArticlesSortOrder(0);
		    	InoReaderApp.dataManager.mListInoArticles.clear();
		    	adapter_articles.notifyDataSetChanged();
				InoReaderApp.dataManager.continuation = "";
				InoReaderApp.dataManager.art_req_nt = "";		    	
				InoReaderApp.dataManager.dbOfset = 0;
				InoReaderApp.dataManager.mDone = false;
		        mScrolling = false;
				InoReaderApp.dataManager.mArticlesLoading = false;
				Log.i("INOREADER", "=== 3 ===GetArticles()");				
				GetArticles(true);		        
				dialogMenu.dismiss();
			}
		});
		
		oldest_txt.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{	
				InoReaderApp.settings.SetArticlesSortOrder(1);
				InoReaderApp.dataManager.mListInoArticles.clear();
				adapter_articles.notifyDataSetChanged();
				InoReaderApp.dataManager.continuation = "";
				InoReaderApp.dataManager.art_req_nt = "";		    	
				InoReaderApp.dataManager.dbOfset = 0;
				InoReaderApp.dataManager.mDone = false;
		        mScrolling = false;
				InoReaderApp.dataManager.mArticlesLoading = false;
				Log.i("INOREADER", "=== 4 ===GetArticles()");				
				GetArticles(true);		        
				dialogMenu.dismiss();
			}
		});
		
		magic_txt.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{	
				// Non-PRO users get no sort change. The dialog is dismissed first and the flag set
				// after; dismiss() runs the listener later on the UI thread, so it still sees the
				// flag.
				if(InoReaderApp.dataManager.isProfessionalUser())
				{
					InoReaderApp.settings.SetArticlesSortOrder(2);
					// Magic sort and group 2 (by date) cannot be used together, so choosing magic
					// resets grouping to none.
					if(InoReaderApp.settings.GetArticlesGroup() == 2)
						InoReaderApp.settings.SetArticlesGroup(0);
					InoReaderApp.dataManager.mListInoArticles.clear();
					adapter_articles.notifyDataSetChanged();
					InoReaderApp.dataManager.continuation = "";
					InoReaderApp.dataManager.art_req_nt = "";		    	
					InoReaderApp.dataManager.dbOfset = 0;
					InoReaderApp.dataManager.mDone = false;
			        mScrolling = false;
					InoReaderApp.dataManager.mArticlesLoading = false;
					Log.i("INOREADER", "=== 4 ===GetArticles()");				
					GetArticles(true);		        
					dialogMenu.dismiss();
				}
				else
				{
					dialogMenu.dismiss();
					dlg_magic[0] = true;
				}
			}
		});
				
		final TextView all_txt = (TextView)dialogMenu.findViewById(R.id.all_txt);
		final TextView unread_txt = (TextView)dialogMenu.findViewById(R.id.unread_txt);
		final TextView star_txt = (TextView)dialogMenu.findViewById(R.id.star_txt);
		
		all_txt.setText(getResources().getString(R.string.text_all_articles));
		unread_txt.setText(getResources().getString(R.string.item_unread_only));
		star_txt.setText(getResources().getString(R.string.item_starred_only));
		
    	// Filter 0 is all articles, 1 is unread only and 2 is starred only; unknown values are
    	// shown as all.
    	switch (InoReaderApp.settings.GetArticlesFilter())
    	{
    		default:
				all_txt.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
				unread_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
				star_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
    			Colors.setShape(all_txt, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
    			Colors.setShape(unread_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
    			Colors.setShape(star_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
    			break;
    			
    		case 1:
				all_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
				unread_txt.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
				star_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
    			Colors.setShape(all_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
    			Colors.setShape(unread_txt, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
    			Colors.setShape(star_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
    			break;
    			
    		case 2:
				all_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
				unread_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
				star_txt.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
    			Colors.setShape(all_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
    			Colors.setShape(unread_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
    			Colors.setShape(star_txt, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
    			break;
    	}		
		
		all_txt.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				SetFilter(0);	
				dialogMenu.dismiss();
			}
		});		
		
		unread_txt.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				SetFilter(1);			
				dialogMenu.dismiss();
			}
		});
		
		star_txt.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				SetFilter(2);
				dialogMenu.dismiss();
			}
		});

		TextView list_txt = (TextView)dialogMenu.findViewById(R.id.list_txt);
		TextView magazine_txt = (TextView)dialogMenu.findViewById(R.id.magazine_txt);
		TextView card_txt = (TextView)dialogMenu.findViewById(R.id.card_txt);
		
		list_txt.setText(getResources().getString(R.string.menu_item_articles_list_view));
		magazine_txt.setText(getResources().getString(R.string.menu_item_articles_magazine_view));
		card_txt.setText(getResources().getString(R.string.menu_item_articles_card_view));

		TextView notification_broadcasts_txt = (TextView)dialogMenu.findViewById(R.id.notification_broadcasts_txt);
		notification_broadcasts_txt.setText(getResources().getString(R.string.text_broadcasts));
		TextView notification_comments_txt = (TextView)dialogMenu.findViewById(R.id.notification_comments_txt);
		notification_comments_txt.setText(getResources().getString(R.string.social_comments_count));
		
		
		ImageView list_ico = (ImageView)dialogMenu.findViewById(R.id.list_ico);
		ImageView magazine_ico = (ImageView)dialogMenu.findViewById(R.id.magazine_ico);
		ImageView card_ico = (ImageView)dialogMenu.findViewById(R.id.card_ico);

		Colors.setColorSelector(list_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f), Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		Colors.setColorSelector(magazine_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f), Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);	
		Colors.setColorSelector(card_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f), Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);	

		
		// View types 0 and 1 are list and magazine; any other value is shown as cards.
		if (InoReaderApp.dataManager.viewType == 0)
		{
			list_txt.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
			magazine_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
			card_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

			list_ico.setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
			magazine_ico.setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
			card_ico.setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
		}
		else if (InoReaderApp.dataManager.viewType == 1)
		{
			list_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
			magazine_txt.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
			card_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
			
			list_ico.setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
			magazine_ico.setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
			card_ico.setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
		}
		else
		{
			list_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
			magazine_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
			card_txt.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);

			list_ico.setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
			magazine_ico.setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
			card_ico.setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
		}
		
		list_ll.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				// The first visible row is saved before the view type changes and restored after,
				// so the reader keeps their place in the list.
				int index = list_articles.getFirstVisiblePosition();
				SetListView();
				dialogMenu.dismiss();
				list_articles.setSelectionFromTop(index,0);
			}
		});
		
		magazine_ll.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				int index = list_articles.getFirstVisiblePosition();
				SetMagazineView();
				dialogMenu.dismiss();
				list_articles.setSelectionFromTop(index,0);
			}
		});	
		
		card_ll.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				int index = list_articles.getFirstVisiblePosition();
				SetCardsView();
				dialogMenu.dismiss();
				list_articles.setSelectionFromTop(index,0);
			}
		});

		TextView none_txt = (TextView)dialogMenu.findViewById(R.id.none_txt);
		TextView feed_txt = (TextView)dialogMenu.findViewById(R.id.feed_txt);
		TextView date_txt = (TextView)dialogMenu.findViewById(R.id.date_txt);
		
		none_txt.setText(getResources().getString(R.string.text_none));
		feed_txt.setText(getResources().getString(R.string.text_by_feed));
		date_txt.setText(getResources().getString(R.string.text_by_date));

		int artGroup = InoReaderApp.settings.GetArticlesGroup();
    	// Group 0 is none, 1 is by feed and 2 is by date; unknown values are shown as none.
    	switch (artGroup)
    	{
    		default:
				none_txt.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
				feed_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
				date_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
    			Colors.setShape(none_txt, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme],UIutils.dp2px(14));
    			Colors.setShape(feed_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme],UIutils.dp2px(14));
    			Colors.setShape(date_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme],UIutils.dp2px(14));
    			break;
    			
    		case 1:
				none_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
				feed_txt.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
				date_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
    			Colors.setShape(none_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
    			Colors.setShape(feed_txt, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
    			Colors.setShape(date_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
    			break;
	
    		case 2:	
				none_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
				feed_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
				date_txt.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
    			Colors.setShape(none_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
    			Colors.setShape(feed_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
    			Colors.setShape(date_txt, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
    			break;
    	}

		// Group by feed is greyed out when the filter is not unread only, when a single feed is
		// open, or in sections where grouping is not offered. The checks match the reasons given
		// by the feed_txt click handler.
		if (   InoReaderApp.settings.GetArticlesFilter() != 1
			|| InoReaderApp.dataManager.item_id.startsWith("feed/")
			|| InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending")
			|| InoReaderApp.dataManager.item_id.endsWith("state/com.google/annotated")
			|| InoReaderApp.dataManager.item_id.endsWith("state/com.google/recently-read")
			|| InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages")
			)
		{
			feed_txt.setTextColor(Colors.withAlpha(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme], 0.6f));
			Colors.setShape(feed_txt, Colors.SEPARATOR_COLOR[Colors.currentTheme], UIutils.dp2px(14));
		}

		// Group by date is greyed out while sort order 2 (magic) is active; the date_txt click
		// handler refuses it for the same case.
		if (InoReaderApp.settings.GetArticlesSortOrder() == 2)
		{
			date_txt.setTextColor(Colors.withAlpha(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme], 0.6f));
			Colors.setShape(date_txt, Colors.SEPARATOR_COLOR[Colors.currentTheme], UIutils.dp2px(14));
		}

		// This holder keeps the message chosen by a click until the dismiss listener shows it;
		// null means there is nothing to show.
		final String dlg_message[] = new String[] {null}; 	
		
		none_txt.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				SetGroup(0);	
				dialogMenu.dismiss();
			}
		});		
		
		feed_txt.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				// The first matching reason wins: the unread-only filter rule is checked before
				// the single-feed and special-section rules. Only when none applies is the
				// grouping changed.
				if (InoReaderApp.settings.GetArticlesFilter() != 1)
					dlg_message[0] =	context.getString(R.string.text_group_unread_only);
				else if(InoReaderApp.dataManager.item_id.startsWith("feed/"))
					dlg_message[0] =	context.getString(R.string.text_group_folders_only);
				else if(InoReaderApp.dataManager.item_id.endsWith("state/com.google/annotated")   ||
						 InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending")   ||
						 InoReaderApp.dataManager.item_id.endsWith("state/com.google/recently-read")   ||
						 InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages"))
					dlg_message[0] =	context.getString(R.string.text_group_not_avail_section);
				else
					SetGroup(1);
				
				dialogMenu.dismiss();
			}
		});

		date_txt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// not available for magic
				if (InoReaderApp.settings.GetArticlesSortOrder() == 2)
					dlg_message[0] =	context.getString(R.string.text_group_not_avail_magic);
				else
					SetGroup(2);

				dialogMenu.dismiss();
			}
		});

		// team notifications
		if (InoReaderApp.dataManager.item_id.startsWith("user/-/team/") || InoReaderApp.dataManager.teamInfo != null)
		{
			notifications.setVisibility(View.VISIBLE);

			/* ---- invalidate notification switches -----------------------------------------------*/
			notification_broadcasts_txt.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
			notification_comments_txt.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);


			// Notifications : Broadcasts
			notification_broadcasts_cb.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
			notification_broadcasts_cb.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
			notification_broadcasts_cb.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
			notification_broadcasts_cb.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);

			// Notifications : Comments
			notification_comments_cb.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
			notification_comments_cb.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
			notification_comments_cb.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
			notification_comments_cb.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);

			boolean broadcastNotification = false;
			boolean commentNotification = false;

			// The route can be a team stream while teamInfo is still null; then both switches stay
			// off. If the user is not among the members, both also stay off.
			if (InoReaderApp.dataManager.teamInfo != null)
			{
				for (InoProfile prof : InoReaderApp.dataManager.teamInfo.members)
				{
					if (prof.id.equals(InoReaderApp.dataManager.userInfo.userId))
					{
						broadcastNotification = prof.broadcastNotification;
						commentNotification = prof.commentNotification;
						break;
					}
				}
			}

			// The switches are set without animation before the listeners are attached below, so
			// setting the current value sends nothing.
			notification_broadcasts_cb.setCheckedImmediately(broadcastNotification);
			notification_comments_cb.setCheckedImmediately(commentNotification);

			notification_broadcasts_cb.setOnStateChangeListener(new JellyToggleButton.OnStateChangeListener()
			{
				@Override
				public void onStateChange(float progress, State state, JellyToggleButton jtb)
				{
					// The listener is called while the toggle animates; only the end positions 0
					// and 1 count, so one change sends one request with the final checked state.
					if (progress == 0.0f || progress == 1.0f)
					{
						// Type 0 is for broadcasts; the request runs on the thread pool executor
						// so it does not queue behind other AsyncTasks on the serial executor.
						new CreateSendMessageTask(0, notification_broadcasts_cb.isChecked()).
								executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
						dialogMenu.dismiss();
					}
				}
			});

			notification_comments_cb.setOnStateChangeListener(new JellyToggleButton.OnStateChangeListener()
			{
				@Override
				public void onStateChange(float progress, State state, JellyToggleButton jtb)
				{
					// Same rule as the broadcasts switch: only a settled toggle sends its state,
					// here with type 1 for comments.
					if (progress == 0.0f || progress == 1.0f)
					{
						new CreateSendMessageTask(1, notification_comments_cb.isChecked()).
								executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
						dialogMenu.dismiss();
					}
				}
			});
		}

		Colors.setColorSelector(item_settings, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f), Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		String settings = getResources().getString(R.string.menu_item_content_settings);
		TextView settings_txt = (TextView)dialogMenu.findViewById(R.id.settings_txt);
		settings_txt.setText(settings);
		settings_txt.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

		ImageView settings_ico = (ImageView)dialogMenu.findViewById(R.id.settings_ico);
		settings_ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		
		// The item settings are opened first, then the menu is dismissed.
		item_settings.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				showItemSettings();
				dialogMenu.dismiss();
			}
		});
		
		dialogMenu.setOnDismissListener(new DialogInterface.OnDismissListener() 
		{			
			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				// Every way the menu closes sets this refresh flag, including a tap on the dimmed
				// wrapper that changes nothing.
				ArtRefreshList.refreshNow = true;
				
				// dlg_magic is set by the magic sort click for non-PRO users; the upgrade dialog
				// opens only after the menu has closed, and the flag is reset first so a later
				// dismiss does not show it again.
				if(dlg_magic[0])
				{
					dlg_magic[0] = false;
					if (getActivity() != null)
						new UpgradeDialog().show(getActivity(), "sortByMagic");
				}
				else
				{
					// dlg_message is filled by the group-by clicks when grouping is not allowed;
					// the message box opens only after the menu has closed, and never together
					// with the upgrade dialog.
					if (dlg_message[0] != null)
						new IRMessageBox().show(getActivity(), 0, dlg_message[0], null, null, null);
				}
			}
		});
		dialogMenu.show();
	}
	
}
