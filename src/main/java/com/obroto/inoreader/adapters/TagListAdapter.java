package com.obroto.inoreader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.fragments.TagListFragment;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.utils.Log;

import java.util.Vector;

/**
 * Builds the rows of the tag list, each with a tag's title, its total and today's article counts,
 * and a pin toggle. Each clickable view stores its row position as a tag, and its click handler
 * passes that position to the owning fragment's itemClick, moreClick, pinClick or
 * totalAriclesClick when that fragment is a TagListFragment. A total near the account's
 * tagged-article limit turns red and becomes clickable.
 */
public class TagListAdapter extends BaseAdapter {

    /**
     * Holds the caller's Vector reference; rows always read its current contents.
     */
    private Vector<InoTagSubscription> data;
    private LayoutInflater inflater = null;
    private Fragment fragment;

    public TagListAdapter(Fragment fragment, Vector<InoTagSubscription> d) {
        this.fragment=fragment;
        data = d;
        // The fragment must be attached when the adapter is built, since its context supplies the
        // inflater.
        inflater = (LayoutInflater)fragment.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        try {
            InoTagSubscription sub = data.get(position);

            // A fresh row is inflated on every call; convertView is never reused.
            vi = inflater.inflate(R.layout.item_list_tag, null);
            vi.setBackgroundColor(Colors.RULE_CONTENT_BG[Colors.currentTheme]);

            RelativeLayout cont = (RelativeLayout) vi.findViewById(R.id.tag_content);
            // The position rides on the view as a tag and is read back as an Integer on click, so
            // each handler reports the row it was bound to.
            cont.setTag(position);
            cont.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

            // Gives the content area a touch selector built from the theme's selector and
            // background colors.
            Colors.setColorSelector((RelativeLayout) vi.findViewById(R.id.tag_content), Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

            ((RelativeLayout) vi.findViewById(R.id.tag_content)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (fragment instanceof TagListFragment) {
                        ((TagListFragment) fragment).itemClick((Integer) v.getTag());
                    }
                }
            });

            ((ImageView) vi.findViewById(R.id.icon_tag)).setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            ((ImageView) vi.findViewById(R.id.icon_more)).setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            ((ImageView) vi.findViewById(R.id.icon_more)).setTag(position);
            ((ImageView) vi.findViewById(R.id.icon_more)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (fragment instanceof TagListFragment) {
                        ((TagListFragment) fragment).moreClick((Integer) v.getTag());
                    }
                }
            });

            ((TextView) vi.findViewById(R.id.text_tag_title)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            ((TextView) vi.findViewById(R.id.text_tag_title)).setText(sub.title);

            // highlight tags that are close to the tagged articles limit
            if (InoReaderApp.dataManager.userInfo.max_tagged_articles == 0 || sub.article_count < InoReaderApp.dataManager.userInfo.max_tagged_articles*0.9) {
                ((ImageView) vi.findViewById(R.id.icon_tag_art_total)).setVisibility(ImageView.GONE);
                ((TextView) vi.findViewById(R.id.text_tag_art_total)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            } else {
                ((ImageView) vi.findViewById(R.id.icon_tag_art_total)).setVisibility(ImageView.VISIBLE);
                ((ImageView) vi.findViewById(R.id.icon_tag_art_total)).setColorFilter(Colors.MAGIC_RED[Colors.currentTheme]);
                ((TextView) vi.findViewById(R.id.text_tag_art_total)).setTextColor(Colors.MAGIC_RED[Colors.currentTheme]);
                ((LinearLayout) vi.findViewById(R.id.ll_tag_art_total)).setTag(position);
                ((LinearLayout) vi.findViewById(R.id.ll_tag_art_total)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (fragment instanceof TagListFragment) {
                            ((TagListFragment) fragment).totalAriclesClick((Integer) v.getTag());
                        }
                    }
                });
            }
            ((TextView) vi.findViewById(R.id.text_tag_art_total)).setText(String.format(fragment.getString(R.string.text_total_articles_s), String.valueOf(sub.article_count)));

            // Today's count uses the active color when above zero and the secondary color when
            // zero or less.
            int colTo = (sub.article_count_today > 0) ? Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme] : Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme];
            ((TextView) vi.findViewById(R.id.text_tag_art_today)).setTextColor(colTo);
            ((TextView) vi.findViewById(R.id.text_tag_art_today)).setText(String.valueOf(sub.article_count_today) + " " + fragment.getString(R.string.text_1068));

            // Only a value of 1 counts as pinned; any other value shows the unpinned icon.
            if (sub.pinned == 1) {
                ((ImageView) vi.findViewById(R.id.icon_pin)).setImageResource(R.drawable.ud_pinned_tag);
                ((ImageView) vi.findViewById(R.id.icon_pin)).setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            } else {
                ((ImageView) vi.findViewById(R.id.icon_pin)).setImageResource(R.drawable.ud_pin_tag);
                ((ImageView) vi.findViewById(R.id.icon_pin)).setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            }
            ((ImageView) vi.findViewById(R.id.icon_pin)).setTag(position);
            ((ImageView) vi.findViewById(R.id.icon_pin)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (fragment instanceof TagListFragment) {
                        ((TagListFragment) fragment).pinClick((Integer) v.getTag());
                    }
                }
            });

        } catch (Exception e) {
            // On any failure the row falls back to the empty-item layout, which has none of the
            // click handlers.
            Log.e("INOREADER", "TagListAdapter getView exception: " + e.toString());
            vi = inflater.inflate(R.layout.item_empty, null);
        }

        return vi;
    }
}
