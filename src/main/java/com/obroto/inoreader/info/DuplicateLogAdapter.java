/*
 * Turns a vector of InoRuleLog entries into list rows: getView reuses a recycled row or inflates
 * item_duplicate_log, then fills in the cover, title, feed and an info line. The adapter keeps the
 * vector by reference and copies nothing, so changes to it show once the list is told the data
 * changed. Colours are read from Colors.currentTheme each time a row is bound.
 */
package com.obroto.inoreader.info;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoRuleLog;

import java.util.Locale;
import java.util.Vector;

/**
 * Rows of the duplicate filter's log on the info screen: each article the filter took out, with
 * its cover image, title, feed, when it was filtered and how closely it matched an earlier one.
 * The list is InfoActivity's own vector, refilled there.
 */
public class DuplicateLogAdapter extends BaseAdapter {
    private final Vector<InoRuleLog> data;
    private final LayoutInflater inflater;

    public DuplicateLogAdapter(Activity a, Vector<InoRuleLog> d) {
        data = d;
        inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        // The article id serves as the row id, so two log entries for the same article share an
        // id.
        return data.get(position).article_id;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still holds its previous binding, so every view below is set on each
        // call, visibility included in both directions.
        View vi = convertView != null ? convertView : inflater.inflate(R.layout.item_duplicate_log, parent, false);
        InoRuleLog log = data.get(position);

        ImageView cover = vi.findViewById(R.id.img_log_cover);
        // cover_image must not be null; setting VISIBLE again undoes a GONE left behind by a
        // recycled row.
        if (log.cover_image.length() > 0) {
            cover.setVisibility(View.VISIBLE);
            InoReaderApp.dataManager.imageLoader.DisplayUrl(log.cover_image, cover);
        } else {
            cover.setVisibility(View.GONE);
        }

        TextView title = vi.findViewById(R.id.tv_log_title);
        title.setText(log.title);
        title.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        TextView feed = vi.findViewById(R.id.tv_log_feed);
        feed.setText(log.feed_title);
        // An empty feed title hides the line instead of leaving a blank gap.
        feed.setVisibility(log.feed_title.length() > 0 ? View.VISIBLE : View.GONE);
        feed.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        // date is in seconds
        TextView info = vi.findViewById(R.id.tv_log_info);
        // The multiplication uses 1000L so it runs in long arithmetic and does not overflow int;
        // date 90 gives 90000 ms, shown relative to now in minute steps. matchedPercent is rounded
        // to no decimals with US digits, so 87.6 shows as 88.
        info.setText(vi.getContext().getString(R.string.duplicate_log_info,
                DateUtils.getRelativeTimeSpanString(log.date * 1000L, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS),
                String.format(Locale.US, "%.0f", log.matchedPercent)));
        info.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        return vi;
    }
}
