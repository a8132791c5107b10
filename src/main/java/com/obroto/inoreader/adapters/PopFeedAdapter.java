/*
 * A ListView adapter over a Vector of CategoriesChild. Two sentinel values of visual mark rows
 * that stand for states rather than feeds: one renders a loading row and the other a "no feeds"
 * row. Other entries are built as a card with image, title, description, a line of readers and
 * articles per week, and a subscribed marker. Any exception while a row is built is logged, and a
 * "no articles" row is returned in its place.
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

public class PopFeedAdapter extends BaseAdapter {
    private Activity activity;
    private Vector<CategoriesChild> data;
    private LayoutInflater inflater=null;
    /**
     * These view fields are reassigned on every getView call, so they only ever refer to the most
     * recently built card.
     */
    LinearLayout popFrame;
    RoundedImageView image;
    TextView text;
    TextView info;
    TextView subscribs;
    ImageView imgPlus;
    /**
     * The density is read once in the constructor and used to turn 100dp into pixels for the
     * no-items row.
     */
    private float screenDensity=0;
    public PopFeedAdapter(Activity activity, Vector<CategoriesChild> data) {
        this.activity = activity;
        screenDensity = activity.getResources().getDisplayMetrics().density;
        this.data = data;
        inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            // For the loading sentinel, when it is the first row it takes the parent's height, so
            // a lone loading row fills the list.
            if(data.get(position).visual == Constants.LISTITEM_LOADING) {
                View vi2 = inflater.inflate(R.layout.item_article_load, null);
                TextView t = (TextView) vi2.findViewById(R.id.load);
                t.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                if(position == 0) {
                    vi2.setMinimumHeight(parent.getHeight());
                }
                return vi2; // loading item
            }
            // The no-items sentinel hides the row's icon and shows the "no feeds" text in small
            // bold secondary-color type.
            if (data.get(position).visual == Constants.LISTITEM_NO_ITEMS) {
                View view = inflater.inflate(R.layout.item_no_items, null);
                ((ImageView) view.findViewById(R.id.item_ico)).setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.item_txt)).setText(activity.getResources().getString(R.string.item_no_feeds));
                ((TextView) view.findViewById(R.id.item_txt)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                ((TextView) view.findViewById(R.id.item_txt)).setTextSize(12);
                ((TextView) view.findViewById(R.id.item_txt)).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                if(position == 0) {
                    // 100dp scaled by density, truncated to int. For example, a density of 3.0
                    // gives 300 px.
                    view.setMinimumHeight((int) (100 * screenDensity));
                }
                return view; // no feeds to display
            }
            View vi2 = inflater.inflate(R.layout.item_categories_child, null);

            popFrame = (LinearLayout) vi2.findViewById(R.id.pop_frame);
            // The frame background is set through Colors.setShape with the theme's content color
            // and 50dp converted to pixels.
            Colors.setShape(popFrame, Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme], UIutils.dp2px(50));
            imgPlus = (ImageView) vi2.findViewById(R.id.pop_plus);
            image = (RoundedImageView) vi2.findViewById(R.id.pop_img); // image
            text = (TextView) vi2.findViewById(R.id.pop_txt); // title
            info = (TextView) vi2.findViewById(R.id.sub_pop_txt); // description
            subscribs = (TextView) vi2.findViewById(R.id.item_subs);

            InoReaderApp.dataManager.imageLoader.DisplayCategoriesChild(data.get(position), image);
            text.setText(data.get(position).title);
            text.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            info.setText(data.get(position).description);
            info.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            subscribs.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            // Builds the abbreviated subscriber count, then " READERS ", then the abbreviated
            // articles per week, then " ARTICLES PER WEEK". Only the literal words are
            // upper-cased, not the abbreviated numbers.
            subscribs.setText(UIutils.getIntAbbreviated(data.get(position).subscribers).concat(" readers ".toUpperCase()+
                    UIutils.getIntAbbreviated(data.get(position).articlesPerWeek).concat(" articles per week".toUpperCase())));
            // The marker is shown only for a subscribed feed while a user is logged in. Otherwise
            // it is hidden entirely rather than swapped for an add icon.
            if(data.get(position).subscribedForFeed && InoReaderApp.dataManager.isLogged()) {
                imgPlus.setVisibility(View.VISIBLE);
                imgPlus.setImageResource(R.drawable.ud_search_feeds_subscribed);
                imgPlus.setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            } else {
                imgPlus.setVisibility(View.GONE);
                text.setEnabled(true);
            }
            return vi2;
        }
        catch(Exception e) {
            Log.e("INOREADER", "PopFeedAdapter getView exception: "+e.toString());
            View vi2 = inflater.inflate(R.layout.item_no_articles, null);
            vi2.setMinimumHeight(parent.getHeight());
            return vi2; // For no articles to display
        }
    }
}
