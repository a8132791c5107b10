/*
 * A ListView adapter over a caller-supplied Vector of InoTagSubscription. It works on that same
 * vector, so remove also changes the caller's data. Each row is inflated anew, gets an icon chosen
 * from the subscription's id and type, and shows the title in the theme's main text color.
 */
package com.obroto.inoreader.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoTagSubscription;

import java.util.Vector;

public class ListAdapterWidget extends BaseAdapter {
    private Activity activity;
    private Vector<InoTagSubscription> data;
    /**
     * The inflater is static, so all instances share it, and each constructor call replaces it.
     */
    private static LayoutInflater inflater=null;

    public ListAdapterWidget(Activity a, Vector<InoTagSubscription> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the subscription. getItemId does the same.
        return position;
    }

    /**
     * Removes the entry from the shared vector only. The list is not told to refresh here.
     */
    public void remove(int position) {
        data.remove(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position){
        return true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is never reused, so every call inflates a new row.
        View vi = inflater.inflate(R.layout.item_widget, null);

        ImageView image = (ImageView) vi.findViewById(R.id.image_widget);

        // An id starting with "feed/" is treated as a feed. An id containing "/label/" is a
        // folder, tag or saved search. Any other id gets the news-feed icon.
        if (data.get(position).id.startsWith("feed/")) {  //  feeds
            // The generic feed icon is shown first, centered, so the row has an image while the
            // loader fetches the feed's own one.
            image.setImageResource(R.drawable.ic_action_feed);
            image.setScaleType(ImageView.ScaleType.CENTER);
            InoReaderApp.dataManager.imageLoader.DisplayImage(data.get(position), image);
        } else if (data.get(position).id.contains("/label/")) { // folders, tags & searches
            // The folder icon is the default. Type "tag" switches it to the tag icon and
            // "active_search" to the search icon, while any other type, such as "folder", keeps
            // the folder icon.
            int res = R.drawable.ud_folder_icon_widget;
            if (!data.get(position).type.equals("folder")) {
                if (data.get(position).type.equals("tag")) {
                    res = R.drawable.ud_tags_tag;
                } else if (data.get(position).type.equals("active_search")) {
                    res = R.drawable.ud_tree_active_search;
                }
            }

            image.setImageResource(res);
            // Label and fallback icons are tinted to the main text color. Feed images are left
            // untinted.
            image.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        } else {
            image.setImageResource(R.drawable.ud_main_nav_news_feed_black);
            image.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        }

        TextView text = (TextView) vi.findViewById(R.id.text_widget);
        text.setText(data.get(position).title);
        text.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        return vi;
    }
}
