package com.obroto.inoreader.rules;

import android.content.Context;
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
import com.obroto.inoreader.inotypes.InoRule;
import com.obroto.inoreader.jellytogglebutton.JellyToggleButton;
import com.obroto.inoreader.utils.Log;

import java.util.List;

/**
 * The rows of the rules list: a rule's name, what it watches (filter type and target), today's
 * matches, its on/off switch and its "more" button. Taps go back to the RulesFragment by
 * position: the row to itemClick, the switch to ruleStateChanged, the button to moreClick. The
 * switch only asks for the change; the row shows the rule's state again once the fragment has
 * refreshed the list.
 */
public class RulesAdapter extends BaseAdapter {

    private final RulesFragment fragment;
    private final List<InoRule> data;
    private final LayoutInflater inflater;

    /**
     * The fragment must be attached here, since its activity supplies the inflater. The list is
     * kept as given, so the rows follow it on the next notifyDataSetChanged.
     */
    public RulesAdapter(RulesFragment fragment, List<InoRule> d) {
        this.fragment = fragment;
        data = d;
        inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        // The id is the row position, not a rule id, so ids are not stable across reloads.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        try {
            InoRule rule = data.get(position);
            // Only a ruleState of "1" counts as on. If ruleState is null, the exception path below
            // shows the empty row.
            boolean active = rule.ruleState.equals("1");

            // A recycled row is used only when it is a rule row (not the empty row of a failed bind).
            if (vi == null || vi.findViewById(R.id.rule_content) == null) vi = inflater.inflate(R.layout.item_list_rule, parent, false);
            vi.setBackgroundColor(Colors.RULE_CONTENT_BG[Colors.currentTheme]);

            RelativeLayout content = (RelativeLayout) vi.findViewById(R.id.rule_content);
            // Each click reads the position from the tag set on this bind, so a recycled row
            // reports the rule it now shows.
            content.setTag(position);
            content.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
            Colors.setColorSelector(content, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
            content.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    fragment.itemClick((Integer) v.getTag());
                }
            });

            TextView name = (TextView) vi.findViewById(R.id.tv_rule_name);
            name.setTextColor(active ? Colors.CONTENT_MAIN_TEXT[Colors.currentTheme] : Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            name.setText(rule.name);

            // "Subscription Tech news", "All articles", ...: the target's title follows its type.
            String type = InoReaderApp.dataManager.dictFilterType.get(rule.filterType);
            // An unknown filter type contributes "", which leaves only the title. For example,
            // type "Folder" with title "News" gives "Folder News".
            String target = (type == null ? "" : type)
                    + ((rule.filterId.title == null || rule.filterId.title.isEmpty()) ? "" : " " + rule.filterId.title);
            TextView tvTarget = (TextView) vi.findViewById(R.id.tv_rule_target);
            tvTarget.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvTarget.setText(target.trim());
            // The target line is hidden when the filter type and the title are both empty.
            tvTarget.setVisibility(target.trim().isEmpty() ? View.GONE : View.VISIBLE);

            TextView matches = (TextView) vi.findViewById(R.id.tv_rule_matches);
            // The match count is highlighted only when the rule matched at least once today.
            matches.setTextColor(rule.ruleTodayMatches > 0 ? Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme] : Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            matches.setText(String.format(fragment.getString(R.string.text_rule_matches_today_s), String.valueOf(rule.ruleTodayMatches)));

            JellyToggleButton state = (JellyToggleButton) vi.findViewById(R.id.rule_state);
            state.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
            state.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
            state.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
            state.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);
            // The state listener is removed before the state is set, so binding a row does not
            // report a change.
            state.setOnStateChangeListener(null);
            state.setCheckedImmediately(active, false);
            state.setTag(position);
            // The click comes after the switch has started to slide; one call per tap.
            state.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    fragment.ruleStateChanged((Integer) v.getTag());
                }
            });

            ImageView more = (ImageView) vi.findViewById(R.id.icon_more);
            more.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            more.setTag(position);
            more.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    fragment.moreClick((Integer) v.getTag());
                }
            });
        } catch (Exception e) {
            Log.e("INOREADER", "RulesAdapter getView exception: " + e.toString());
            vi = inflater.inflate(R.layout.item_empty, parent, false);
        }

        return vi;
    }
}
