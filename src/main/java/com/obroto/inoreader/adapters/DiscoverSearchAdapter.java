/*
 * Builds the rows of the discover search results held by a DiscoverSearchActivity. Each
 * CategoriesChild becomes either a loading placeholder or a result row whose height, image and
 * subtitle depend on the activity's current tabIndex. A result row shows a subscribed icon when
 * the item is subscribed and a user is logged in; otherwise it shows a dimmed plus button that
 * reports the row position to the OnImagePlusListener. Tapping a row on the websites tab fills
 * shared navigation fields on the data manager and opens DiveInArticlesActivity. On the Google
 * News tab it opens the item's bigImageUrl in a viewer chosen by the browser setting.
 * notifyDataSetChanged also asks the activity to refresh its header.
 */
package com.obroto.inoreader.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.WebViewActivity;
import com.obroto.inoreader.components.RoundedImageView;
import com.obroto.inoreader.inotypes.CategoriesChild;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.userlanding.DiscoverSearchActivity;
import com.obroto.inoreader.userlanding.DiveInArticlesActivity;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

import java.io.Serializable;
import java.util.Vector;

public class DiscoverSearchAdapter extends BaseAdapter 
{
	/**
	 * These view fields are overwritten by every getView call, and the block after the try reads
	 * them, so they always refer to the row inflated in that same call.
	 */
	RoundedImageView image;
	TextView text;
	TextView subText;
	ImageView imgAdd;
	LinearLayout imgFrame;

	private Vector<CategoriesChild> data;
	private LayoutInflater inflater=null;
    private DiscoverSearchActivity activity;
    private OnImagePlusListener listener;

	public DiscoverSearchAdapter(DiscoverSearchActivity inActivity, Vector<CategoriesChild> inData, OnImagePlusListener inListener)
	{
		activity = inActivity;
		data=inData;
		listener = inListener;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	}
	
	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
		// Runs after the base notification, so every data change also updates the activity's
		// header.
		activity.updateHeaderView();
	}
    
    @Override
    public boolean isEnabled(int inPosition) 
    {
		return true;
	 }
	
	@Override
	public int getCount() 
	{ 
		return data.size(); 
	}

	@Override
	public Object getItem(int inPosition) 
	{ 
		return inPosition; 
	}
	@Override
	public long getItemId(int inPosition) 
	{ 
		return inPosition; 
	}

	@Override
	public View getView(int position, View inConvertView, ViewGroup inParent) 
	{
		View vi = null;

		try
		{
			// -101 marks the "loading" placeholder row
	        if(data.get(position).visual == Constants.LISTITEM_LOADING)
	        {
	        	vi = inflater.inflate(R.layout.item_article_load, null);

				TextView title = (TextView)vi.findViewById(R.id.load);
				title.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
				
				if(0 == position)
				{
					// Only a placeholder at position 0 is stretched to the parent's full height.
					vi.setMinimumHeight(inParent.getHeight());					
				}
				
				return vi;
	        }
	        
	        vi = inflater.inflate(R.layout.item_discover_search, null);
	        
			imgFrame = (LinearLayout)vi.findViewById(R.id.img_frame); 
			// Paints the image frame with a 40dp rounded shape in the content background color.
			Colors.setShape(imgFrame, Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme], UIutils.dp2px(40));
	
			image = (RoundedImageView)vi.findViewById(R.id.pop_img);
			text = (TextView)vi.findViewById(R.id.title);
			subText = (TextView)vi.findViewById(R.id.sub_title);
			
			imgAdd = (ImageView)vi.findViewById(R.id.img_add);
			text.setText(data.get(position).title);
			text.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
			subText.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
	
			imgAdd.setVisibility(View.VISIBLE);
		
			// A subscribed item only shows as subscribed while logged in; when logged out, the
			// dimmed plus button and its click handler appear even for subscribed items.
			if(data.get(position).subscribedForFeed && InoReaderApp.dataManager.isLogged())
			{
				imgAdd.setImageResource(R.drawable.ud_search_feeds_subscribed);
				imgAdd.setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
			}
			else
			{
				imgAdd.setImageResource(R.drawable.subscribe_to_user);
				imgAdd.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
				imgAdd.setAlpha(0.4f);
				
				// The position is stored in the tag so the shared click handler can read it back
				// and pass it to the listener.
				imgAdd.setTag(position);
				imgAdd.setOnClickListener(new View.OnClickListener() 
												{
											        @Override
											        public void onClick(View inView) 
											        {
										            	if(null != listener)
										            	{ 
										            		listener.onItemImagePlusClick((Integer) inView.getTag());
										            	}
											        }
												});
			}
		
			vi.setTag(position);
			vi.setOnClickListener(new View.OnClickListener() 
											{
										        @Override
										        public void onClick(View inView) 
										        {
										        	// The position comes back from the row tag; the pos
										        	// < data.size() checks skip clicks on rows whose
										        	// data has since shrunk.
										        	int pos = (Integer) inView.getTag();
										        	
										        	if(activity.tabIndex == DiscoverSearchActivity.TAB_WEBSITES)
										        	{
										        		if(pos < data.size())
										        		{
															InoReaderApp.dataManager.item_title = data.get(pos).title;
															// The item id is the feed's xmlUrl with a "feed/"
															// prefix, while item_url keeps the bare xmlUrl.
															InoReaderApp.dataManager.item_id = "feed/" + data.get(pos).xmlUrl;
															InoReaderApp.dataManager.item_url = data.get(pos).xmlUrl;
															// The shared article-list state is reset and the
															// list is cleared before DiveInArticlesActivity
															// starts, and the item itself goes in as a
															// Serializable extra.
															InoReaderApp.dataManager.article_idx = -1;
															InoReaderApp.dataManager.continuation = "";
															InoReaderApp.dataManager.mDone = true;
															InoReaderApp.dataManager.mListInoArticles.clear();

															Intent i = new Intent(activity, DiveInArticlesActivity.class);
															i.putExtra("subscription", (Serializable) data.get(pos));
															activity.startActivity(i);
															activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
										        		}
										        	}
										        	else if(activity.tabIndex == DiscoverSearchActivity.TAB_GOOGLE_NEWS && pos < data.size())
										        	{
														// A browser setting of 2 sends an ACTION_VIEW
														// intent; 1 uses custom Chrome tabs only when they
														// are available; every other case, including 1
														// without Chrome tabs, opens WebViewActivity with
														// the URL as the "link" extra.
														if(InoReaderApp.settings.GetUsedBrowser() == 2)
														{
															try
															{
																Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get(pos).bigImageUrl));
																activity.startActivity(browserIntent);
																activity.overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
															}
															catch(Exception e)
															{
																// A failed external launch, for example when no app
																// handles the URL, is only logged.
																Log.e("INOREADER", "shouldOverrideUrlLoading EXCEPTION: " + e.toString());
															}
														}
														else if((InoReaderApp.settings.GetUsedBrowser() == 1) && InoReaderApp.isChromeTabsAvailable())
														{
															InoReaderApp.dataManager.showCustomChromeTabs(data.get(pos).bigImageUrl, activity);
														}
														else
														{
															Intent i = new Intent(activity.getApplicationContext(), WebViewActivity.class);
															i.putExtra("link", data.get(pos).bigImageUrl);
															activity.startActivity(i);
															activity.overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
														}
										        	}
										        }
											});
		}
		catch(Exception e)
		{
            Log.e("INOREADER", "===== DiscoverSearchAdapter getView exception: " + e.toString());
	        // On any binding error, the row is replaced by an empty view as tall as the parent and
	        // returned early, skipping the tab-specific setup below.
	        vi = inflater.inflate(R.layout.item_empty, null);
	        vi.setMinimumHeight(inParent.getHeight());
	        return vi;
		}

		// Loading rows have already returned, so only result rows get here: non-news tabs use 72dp
		// rows with an image, and the websites tab shows an abbreviated follower count instead of
		// the description.
		if (activity.tabIndex != DiscoverSearchActivity.TAB_GOOGLE_NEWS)
		{
			vi.setMinimumHeight(UIutils.dp2px(72));
			InoReaderApp.dataManager.imageLoader.DisplayCategoriesChild(data.get(position), image);

			if (activity.tabIndex == DiscoverSearchActivity.TAB_WEBSITES)
			{
				subText.setText(UIutils.getIntAbbreviated(data.get(position).subscribers) + " followers");
			}
			else
			{
				subText.setText(data.get(position).description);
			}
		}
		else
		{
			// Google News rows are 60dp high, hide both the image frame and the add button, and
			// use the description as the subtitle.
			vi.setMinimumHeight(UIutils.dp2px(60));
			imgFrame.setVisibility(View.GONE);
			imgAdd.setVisibility(View.GONE);
			subText.setText(data.get(position).description);
		}

		return vi;
	}

	/**
	 * Receives the adapter position of the row whose plus button was tapped.
	 */
	public static interface OnImagePlusListener
	{
	    public void onItemImagePlusClick(int pos);
	}

}
