/*
 * Builds the rows of a selection list of subscriptions, each with an icon picked from the
 * subscription's id, its title and a check mark shown when it is checked. Every call inflates a
 * new row; feeds, teams and channels that are not newsletters switch to a second layout whose icon
 * is loaded from the item's icon URL. Any exception while building a row yields the empty-item
 * layout instead.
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
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

import java.util.ArrayList;

public class SelectItemAdapter extends  BaseAdapter {
    /**
     * Holds the caller's list reference, so later changes to that list show up once the adapter is
     * notified.
     */
    private ArrayList<InoTagSubscription> data;
    private LayoutInflater inflater = null;
    private Context mContext;

    public SelectItemAdapter(Activity a, ArrayList<InoTagSubscription> d) {
        mContext=a;
        data = d;
        inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        // Returns the position, not the subscription; callers read the item from the list they
        // passed in.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        try {
            InoTagSubscription sub = data.get(position);
            TextView title_local;
            ImageView img_local;
            ImageView img_follow;

            // convertView is never reused: each call inflates a fresh row, which the feed branch
            // may swap again for another layout.
            vi = inflater.inflate(R.layout.item_list_select_tem, null);
            img_local = (ImageView) vi.findViewById(R.id.img_item);
            vi.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
            img_local.setScaleType(ImageView.ScaleType.CENTER);
            img_local.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            // The checks run in order and the first matching prefix wins; these fixed state ids
            // keep the default background and a tinted built-in icon.
            if (sub.id.startsWith("state/com.google/root")) {
                img_local.setImageResource(R.drawable.ud_main_nav_news_feed_black);
            } else if (sub.id.startsWith("state/com.google/starred")) {
                img_local.setImageResource(R.drawable.ud_main_nav_read_later_black);
            } else if (sub.id.startsWith("state/com.google/saved-web-pages")) {
                img_local.setImageResource(R.drawable.ud_saved_web_pages);
            } else if (sub.id.startsWith("state/com.google/folders")) {
                img_local.setImageResource(R.drawable.ud_folders);
            } else if (sub.id.startsWith("state/com.google/tags")) {
                img_local.setImageResource(R.drawable.ud_tree_all_tags);
            } else if (sub.id.startsWith("state/com.google/searches")) {
                img_local.setImageResource(R.drawable.ud_tree_all_active_searches);
            } else if (sub.id.startsWith("state/com.google/subscriptions")) {
                img_local.setImageResource(R.drawable.ud_feeds);
            } else if (sub.id.startsWith("state/com.google/teams")) {
                img_local.setImageResource(R.drawable.ud_teams);
            } else if (sub.id.startsWith("state/com.google/channels")) {
                img_local.setImageResource(R.drawable.ud_channels);
            } else if (sub.id.startsWith("feed/") || sub.id.startsWith("user/-/team/") || sub.id.startsWith("user/-/channel/")) {
                // Newsletter feeds stay on the first layout and show the inbox icon instead of a
                // loaded one.
                if (sub.feedType.equals("user_newsletter")) {
                    vi.setBackgroundColor(Colors.CONTENT_SELECT_COLOR[Colors.currentTheme]);
                    img_local.setImageResource(R.drawable.ud_inbox);
                    UIutils.setMargins(img_local, UIutils.DpToPx(12), UIutils.DpToPx(8), 0, 0);
                } else {
                    // Swapping layouts drops the background and icon set on the first row, so both
                    // are set again on the new view.
                    vi = inflater.inflate(R.layout.item_list_select_ci_tem, null);
                    img_local = (ImageView) vi.findViewById(R.id.img_item);

                    // color the selected cell
                    vi.setBackgroundColor(Colors.CONTENT_SELECT_COLOR[Colors.currentTheme]);

                    UIutils.setMargins(img_local, UIutils.DpToPx(12), UIutils.DpToPx(8), 0, 0);
                    // A filter of 0 clears the tint so the loaded icon keeps its own colors.
                    img_local.setColorFilter(0);

                    InoReaderApp.dataManager.imageLoader.DisplayUrl(sub.iconUrl, img_local);
                }
            } else if (sub.id.contains("/label/")) {
                vi.setBackgroundColor(Colors.CONTENT_SELECT_COLOR[Colors.currentTheme]);
                if (!sub.type.equals("tag"))
                    if (sub.type.equals("active_search"))
                        img_local.setImageResource(R.drawable.ud_tree_active_search);
                    else
                        img_local.setImageResource(R.drawable.ud_folder_choose);
                else
                    img_local.setImageResource(R.drawable.ud_tags_tag);
                UIutils.setMargins(img_local, UIutils.DpToPx(12), UIutils.DpToPx(8), 0, 0);
            }
            // The title is looked up in whichever layout vi holds by now.
            title_local = (TextView) vi.findViewById(R.id.text_item);
            title_local.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            title_local.setText(data.get(position).title);
            if (sub.checked) {
                img_follow = (ImageView) vi.findViewById(R.id.img_check);
                img_follow.setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                img_follow.setVisibility(ImageView.VISIBLE);
            } else {
                img_follow = (ImageView) vi.findViewById(R.id.img_check);
                // INVISIBLE rather than GONE keeps the check mark's space, so unchecked rows stay
                // laid out like checked ones.
                img_follow.setVisibility(ImageView.INVISIBLE);
            }

        } catch (Exception e) {
            Log.e("INOREADER", "SelectItemAdapter getView exception: " + e.toString());

            // Any failure above, such as a missing view in the inflated layout, gives an empty row
            // instead of an error.
            vi = inflater.inflate(R.layout.item_empty, null);
        }
        return vi;
    }
}
