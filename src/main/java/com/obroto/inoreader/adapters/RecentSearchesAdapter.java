/*
 * A ListView adapter over the caller's ArrayList of recent search strings. remove deletes from
 * that same list. Each row is inflated anew and shows the term with theme colors, a selector and a
 * separator. Its delete icon reports the row's position through OnViewClickListener.
 */
package com.obroto.inoreader.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroto.inoreader.R;
import com.obroto.inoreader.inotypes.Colors;

import java.util.ArrayList;

public class RecentSearchesAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<String> data;
    /**
     * The inflater is static, so instances share it, and each constructor replaces it.
     */
    private static LayoutInflater inflater=null;
    private OnViewClickListener listener;
    /**
     * Receives the position of the row whose delete icon was tapped.
     */
    public interface OnViewClickListener {
        void onItemImageClick(int position);
    }
    public RecentSearchesAdapter(Activity a, ArrayList<String> d, OnViewClickListener clickListener) {
        activity = a;
        data=d;
        listener = clickListener;
        inflater=(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public void remove(int position) {
        data.remove(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public boolean isEnabled(int position){
        return true;
    }

    /**
     * convertView is ignored, and a fresh row is inflated on every call.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        View vi = inflater.inflate(R.layout.recent_search_item, null);
        // Gives the row a selector built from the theme's selector color and subsection
        // background.
        Colors.setColorSelector(vi, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.SUBSECTION_BACKGROUND_COLOR[Colors.currentTheme]);
        TextView name = (TextView) vi.findViewById(R.id.search_text);
        name.setText(data.get(position));
        name.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ImageView closeImage = (ImageView) vi.findViewById(R.id.search_del);
        closeImage.setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        // Only the delete icon forwards taps here. Taps on the rest of the row are left to the
        // ListView's own item-click handling, since isEnabled returns true for every row.
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.onItemImageClick(position);
            }
        });
        // The separator strip is recolored on each row to match the current theme.
        LinearLayout layout = (LinearLayout)vi.findViewById(R.id.ll_separator);
        layout.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        return vi;

    }
}
