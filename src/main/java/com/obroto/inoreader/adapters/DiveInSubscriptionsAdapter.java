/*
 * Builds rows for a list of subscription suggestions in which each CategoriesChild is either a
 * bold 20sp section title or a subscription row. A subscription row loads its image through the
 * shared image loader and shows the title, an optional description and a reader and article-rate
 * line. Its plus or remove icon reflects the item's selected flag, and a tap only reports the row
 * position to the OnImagePlusListener. The adapter never changes selected itself, so the caller
 * must update the item and refresh the list. Any binding exception yields a no-articles row as
 * tall as the parent.
 */
package com.obroto.inoreader.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.components.RoundedImageView;
import com.obroto.inoreader.inotypes.CategoriesChild;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

import java.util.Vector;

public class DiveInSubscriptionsAdapter extends BaseAdapter 
{
	/**
	 * These view fields are reassigned for every subscription row, so they only point at the row
	 * most recently bound.
	 */
	RoundedImageView image;
	LinearLayout popFrame;
	TextView text;
	TextView info;
	ImageView imgPlus;
	TextView subscribs;

	private Vector<CategoriesChild> data;
	private LayoutInflater inflater=null;
    private Activity activity;
    private OnImagePlusListener listener;

    private float screenDensity = 0.0f;

	public DiveInSubscriptionsAdapter(Activity inActivity, Vector<CategoriesChild> inData, OnImagePlusListener inListener)
	{
		activity = inActivity;
		screenDensity = activity.getResources().getDisplayMetrics().density;
		data=inData;
		listener = inListener;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	}
	
	@Override
	public int getCount() 
	{ 
		return data.size(); 
	}

	@Override
	public Object getItem(int inPosition) { return inPosition; }
	@Override
	public long getItemId(int inPosition) { return inPosition; }

	@Override
	public View getView(int position, View inConvertView, ViewGroup inParent) 
	{
		View vi = null;

		try
		{
			// -109 marks a category title row
	        if(data.get(position).visual == Constants.LISTITEM_SECTION_TITLE) 
	        {
	        	vi = inflater.inflate(R.layout.item_cat_title, null);

	        	((TextView)vi.findViewById(R.id.item_txt)).setText(data.get(position).title);
	        	((TextView)vi.findViewById(R.id.item_txt)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
   	        	((TextView)vi.findViewById(R.id.item_txt)).setTextSize(20.0f);
	        	((TextView)vi.findViewById(R.id.item_txt)).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
	        }
	        else
	        {
				vi = inflater.inflate(R.layout.item_divein_subscription, null);

				popFrame = (LinearLayout)vi.findViewById(R.id.pop_frame);
				// Gives the image frame a 50dp rounded background in the content background color.
				Colors.setShape(popFrame, Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme], UIutils.dp2px(50));

				imgPlus = (ImageView)vi.findViewById(R.id.pop_plus);

				image = (RoundedImageView)vi.findViewById(R.id.pop_img);
				text = (TextView)vi.findViewById(R.id.pop_txt);
				info = (TextView)vi.findViewById(R.id.sub_pop_txt);
				subscribs = (TextView)vi.findViewById(R.id.item_subs);

				InoReaderApp.dataManager.imageLoader.DisplayCategoriesChild(data.get(position), image);
				text.setText(data.get(position).title);
				text.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

				// An empty description hides the second line; a null description throws here and
				// falls through to the no-articles row.
				info.setVisibility((data.get(position).description.length() > 0) ? View.VISIBLE : View.GONE);
				info.setText(data.get(position).description);
				info.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
				// Tablets get larger text: 16 for the title and 14 for the description.
				if(InoReaderApp.isTablet)
				{
					text.setTextSize(16);
					info.setTextSize(14);
				}

				subscribs.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
				// Produces text such as "<subscribers> READERS <articlesPerWeek> ARTICLES PER
				// WEEK", with both counts abbreviated by UIutils and the labels uppercased.
				subscribs.setText(UIutils.getIntAbbreviated(data.get(position).subscribers) + " readers ".toUpperCase() + "" + 
								  UIutils.getIntAbbreviated(data.get(position).articlesPerWeek) + " articles per week".toUpperCase());

				// Selected items show the remove icon and the others show the add icon; tapping
				// never toggles this flag here.
				if(data.get(position).selected)
				{
					imgPlus.setImageResource(R.drawable.ud_remove_feed);
				}
				else
				{
					imgPlus.setImageResource(R.drawable.ud_add_feed);
				}

				// The tag carries the position for the listener callback.
				imgPlus.setTag(position);
				imgPlus.setOnClickListener(new View.OnClickListener()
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
		}
		catch(Exception e)
		{
            // The failed row is replaced by a no-articles view as tall as the parent, and the
            // method still returns it normally.
            Log.e("INOREADER", "PopFeedAdapter getView exception: " + e.toString());
	        vi = inflater.inflate(R.layout.item_no_articles, null);
	        vi.setMinimumHeight(inParent.getHeight());
		}

		return vi;
	}

	/**
	 * Receives the position of the row whose add or remove icon was tapped.
	 */
	public static interface OnImagePlusListener 
	{
	    public void onItemImagePlusClick(int pos);
	}

}
