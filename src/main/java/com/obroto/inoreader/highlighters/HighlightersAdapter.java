/*
 * Binds each stored highlighter to a list row, fading its colour and greying its name when it is
 * disabled and joining its terms into one line. Each clickable view carries its position as a tag,
 * and its listener reads that tag, so taps report the row the view shows now, even in a recycled
 * view. A row whose data cannot be read is replaced by an empty layout so the rest of the list
 * still shows.
 */
package com.obroto.inoreader.highlighters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.jellytogglebutton.JellyToggleButton;
import com.obroto.inoreader.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The rows of the highlighters list, one per entry of dataManager.userInfo.highlighters (read at
 * every bind, since the activity replaces that array after each change): the colour, the name,
 * the terms, an on/off switch and a "more" button. Taps go back to the HighlightersActivity by
 * position: the row to itemClick, the switch to highlighterStateChanged, the button to moreClick.
 */
public class HighlightersAdapter extends BaseAdapter {

    /**
     * The host whose itemClick, highlighterStateChanged and moreClick receive row positions.
     */
    private final HighlightersActivity activity;
    private final LayoutInflater inflater;

    public HighlightersAdapter(HighlightersActivity activity) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Without userInfo there is no list, and getCount reports 0 rows.
     */
    private static JSONArray highlighters() {
        if (InoReaderApp.dataManager.userInfo == null) return null;
        return InoReaderApp.dataManager.userInfo.highlighters;
    }

    public int getCount() {
        JSONArray hls = highlighters();
        return hls == null ? 0 : hls.length();
    }

    public Object getItem(int position) {
        JSONArray hls = highlighters();
        // opt gives null for a position past the end of the array.
        return hls == null ? null : hls.opt(position);
    }

    public long getItemId(int position) {
        // Rows have no stable id, so the position is used instead.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        try {
            // Throws if the entry is missing or is not an object, and the catch below then
            // supplies an empty row.
            JSONObject hl = highlighters().getJSONObject(position);
            // A missing "enabled" counts as on; any value other than 1 counts as off.
            boolean enabled = hl.optInt("enabled", 1) == 1;

            // A recycled row is used only when it is a highlighter row.
            if (vi == null || vi.findViewById(R.id.highlighter_content) == null)
                vi = inflater.inflate(R.layout.item_list_highlighter, parent, false);
            vi.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

            RelativeLayout content = (RelativeLayout) vi.findViewById(R.id.highlighter_content);
            // The listener reads this tag rather than a captured position, so a recycled row
            // reports the position it shows now.
            content.setTag(position);
            content.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
            Colors.setColorSelector(content, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
            content.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    activity.itemClick((Integer) v.getTag());
                }
            });

            // color_id 1..10 picks a colour of the theme's highlight palette.
            ImageView color = (ImageView) vi.findViewById(R.id.img_highlighter_color);
            Integer[] palette = Colors.HIGHLIGHT_COLORS[Colors.currentTheme];
            // Example: color_id 3 picks index 2; a missing value defaults to 1 and index 0; 0 or a
            // negative value clamps to 0, and a value past the palette clamps to its last colour.
            int colorIdx = Math.max(0, Math.min(palette.length - 1, hl.optInt("color_id", 1) - 1));
            color.setBackgroundResource(R.drawable.border_circle);
            ((GradientDrawable) color.getBackground().mutate()).setColor(palette[colorIdx]);
            // A disabled highlighter's colour is drawn at 40% opacity.
            color.setAlpha(enabled ? 1f : 0.4f);

            TextView name = (TextView) vi.findViewById(R.id.tv_highlighter_name);
            name.setTextColor(enabled ? Colors.CONTENT_MAIN_TEXT[Colors.currentTheme] : Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            name.setText(hl.isNull("name") ? "" : hl.optString("name"));

            // The terms, comma separated; an old-form highlighter has a single top-level "term".
            StringBuilder terms = new StringBuilder();
            JSONArray arr = hl.optJSONArray("terms");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject t = arr.optJSONObject(i);
                    String term = (t == null || t.isNull("term")) ? "" : t.optString("term");
                    // Empty or null terms are skipped so no stray commas appear; for example "a",
                    // "" and "b" show as "a, b".
                    if (term.isEmpty()) continue;
                    if (terms.length() > 0) terms.append(", ");
                    terms.append(term);
                }
            } else if (!hl.isNull("term")) {
                terms.append(hl.optString("term"));
            }
            TextView tvTerms = (TextView) vi.findViewById(R.id.tv_highlighter_terms);
            tvTerms.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvTerms.setText(terms.toString());
            // With no terms the line is hidden instead of leaving a blank gap.
            tvTerms.setVisibility(terms.length() > 0 ? View.VISIBLE : View.GONE);

            JellyToggleButton state = (JellyToggleButton) vi.findViewById(R.id.highlighter_state);
            state.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
            state.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
            state.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
            state.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);
            // Cleared before the state is set, so setting a recycled switch for this row reports
            // no change.
            state.setOnStateChangeListener(null);
            state.setCheckedImmediately(enabled, false);
            state.setTag(position);
            // One call per tap, once the switch has started to slide.
            state.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    activity.highlighterStateChanged((Integer) v.getTag());
                }
            });

            ImageView more = (ImageView) vi.findViewById(R.id.icon_more);
            more.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            more.setTag(position);
            more.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    activity.moreClick((Integer) v.getTag());
                }
            });
        } catch (Exception e) {
            Log.e("INOREADER", "HighlightersAdapter getView exception: " + e.toString());
            // Any failure while binding gives this position the empty row layout.
            vi = inflater.inflate(R.layout.item_empty, parent, false);
        }
        return vi;
    }
}
