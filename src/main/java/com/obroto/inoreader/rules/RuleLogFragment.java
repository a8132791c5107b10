/*
 * Shows the articles one rule matched as a tappable list. onCreateView builds the list and its
 * adapter, then either calls getLogs or, when entries are already held, only refreshes the title
 * count. getLogs fetches on a worker thread into a local vector and posts the result to the main
 * thread, which replaces ruleLogs, refreshes the adapter, the empty text and the title. ruleLogs
 * is read by the adapter and the click listener, and it changes only on the main thread. ruleId
 * must be set before the view is created, because getLogs builds the request from it.
 */
package com.obroto.inoreader.rules;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.SinglePageActivity;
import com.obroto.inoreader.datamanager.DataManager;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoRuleLog;
import com.obroto.inoreader.listviews.InoListView;
import com.obroto.inoreader.utils.UIutils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Vector;

/**
 * The log of one rule (ruleId, set by the rules list before it shows this fragment): the
 * articles the rule matched, newest first as the server gives them, each with its cover, title,
 * feed and time. A tap opens the article. The title bar shows the number of entries.
 */
public class RuleLogFragment extends Fragment implements AppActionListener {

    /**
     * Appended to the request URL exactly as given, with no encoding.
     */
    public String ruleId = "";

    InoListView listLog;
    TextView tvEmpty;
    LogAdapter adapterLog;
    /**
     * Replaced only inside the runnable getLogs posts to the main thread, so the adapter never
     * sees it change between notifications.
     */
    final Vector<InoRuleLog> ruleLogs = new Vector<InoRuleLog>();
    /**
     * Set once a fetch ends, whether it succeeded, failed or returned nothing, so a recreated view
     * never fetches again.
     */
    boolean loaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this onCreateOptionsMenu is not called, and the action bar keeps the previous
        // screen's colors, icon and title.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rule_log, container, false);

        ((RelativeLayout) v.findViewById(R.id.rule_log_rl)).setBackgroundColor(Colors.RULE_CONTENT_BG[Colors.currentTheme]);

        tvEmpty = (TextView) v.findViewById(R.id.tv_empty_log);
        tvEmpty.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        tvEmpty.setText(getString(R.string.text_rule_log_empty));
        // Hidden until a fetch ends; getLogs shows it when no entries came back.
        tvEmpty.setVisibility(View.GONE);

        listLog = (InoListView) v.findViewById(R.id.list_log);
        listLog.setBackgroundColor(Colors.RULE_CONTENT_BG[Colors.currentTheme]);
        listLog.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listLog.scrollBarColor = Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme];
        Colors.setScrollBarColor(listLog, Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        adapterLog = new LogAdapter(getActivity());
        listLog.setAdapter(adapterLog);
        listLog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position indexes ruleLogs directly, because getItemId returns the position;
                // the range check keeps a stray position from throwing.
                if (i >= 0 && i < ruleLogs.size()) {
                    Intent intent = new Intent(getActivity(), SinglePageActivity.class);
                    intent.putExtra("art_id", ruleLogs.get(i).article_id);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
                }
            }
        });

        // Coming back from an article keeps the log already loaded.
        if (!loaded) getLogs();
        else showCount();

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // Assumes the host is an AppCompatActivity; without an action bar nothing here is styled.
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab == null) return;
        ab.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));
        ab.setDisplayHomeAsUpEnabled(true);
        try {
            Drawable drawable = getResources().getDrawable(R.drawable.ic_close_black_24dp);
            // mutate gives this drawable its own state, so the tint does not reach other users of
            // the same icon resource.
            drawable.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            ab.setHomeAsUpIndicator(drawable);
        } catch (Exception ignored) {}
        // Set here as well as after loading, because the menu can be created before or after the
        // fetch ends.
        showCount();
    }

    /** "Rule log: 3" in the title bar. */
    void showCount() {
        // Returns quietly when the fragment is detached, for example when a late fetch result
        // arrives.
        if (getActivity() == null) return;
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab == null) return;
        // The count is passed as a string, so the resource's placeholder must be %s; three entries
        // give "3".
        Spannable s = new SpannableString(String.format(getString(R.string.text_rule_log_s), String.valueOf(ruleLogs.size())));
        s.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ab.setTitle(s);
    }

    @Override
    public void onActionBarTap() {
        listLog.smoothScrollToPosition(0);
    }

    @Override
    public void onThemeChanged() {

    }

    /** Loads the log off the UI thread and swaps it into the list on the UI thread. */
    void getLogs() {
        // Local to this call, so the worker thread never writes to ruleLogs.
        final Vector<InoRuleLog> items = new Vector<InoRuleLog>();

        // Hidden only by the posted runnable, and only while an activity is still attached.
        UIutils.showProgress(getActivity());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String request = InoReaderApp.server_address + "rules/log?ruleId=" + ruleId;
                    // A null reply or a reply without "items" leaves items empty, and the list
                    // then shows the empty text.
                    JSONObject jsonObj = new NetRequests().postJSONToUrl(request, null);
                    if (jsonObj != null && !jsonObj.isNull("items")) {
                        JSONArray jsonArray = jsonObj.getJSONArray("items");
                        // Covers are asked for at the row's picture size, through the image proxy
                        // the account uses.
                        int width = UIutils.dp2px(64);
                        boolean vault = InoReaderApp.dataManager.isLogged() && InoReaderApp.dataManager.userInfo != null
                                && (InoReaderApp.dataManager.userInfo.imageProxyMethod == 1 || InoReaderApp.dataManager.userInfo.imageProxyMethod == 2);
                        // The catch sits outside this loop, so a bad entry stops parsing there and
                        // keeps only the entries read before it.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = jsonArray.getJSONObject(i);
                            InoRuleLog ruleLog = new InoRuleLog();
                            // Seconds since the epoch; a missing field keeps the value InoRuleLog
                            // starts with.
                            if (!item.isNull("date")) ruleLog.date = item.getInt("date");
                            // fromHtml strips markup and decodes entities, so "A &amp; B" is shown
                            // as "A & B".
                            if (!item.isNull("title")) ruleLog.title = Html.fromHtml(item.getString("title")).toString();
                            if (!item.isNull("matched_percent")) ruleLog.matchedPercent = item.getDouble("matched_percent");
                            if (!item.isNull("article_id")) ruleLog.article_id = item.getLong("article_id");
                            if (!item.isNull("parent_id")) ruleLog.parent_id = item.getLong("parent_id");
                            if (!item.isNull("cover_image") && item.getString("cover_image").length() > 0) {
                                String coverImage = item.getString("cover_image");
                                // Logged-in accounts whose imageProxyMethod is 1 or 2 use
                                // encodeImageUrl; all others use encodeImageUrlCamo, both sized to
                                // 64dp.
                                ruleLog.cover_image = vault ? DataManager.encodeImageUrl(coverImage, width) : DataManager.encodeImageUrlCamo(coverImage, width);
                            }
                            if (!item.isNull("feed_title")) ruleLog.feed_title = item.getString("feed_title");
                            items.add(ruleLog);
                        }
                    }
                } catch (Exception ignored) {}

                // Posted even after a failure, so the progress indicator is hidden and the empty
                // text is shown.
                InoReaderApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Once the fragment is detached the result is dropped and loaded stays
                        // false.
                        if (getActivity() == null) return;
                        UIutils.hideProgress(getActivity());

                        loaded = true;
                        ruleLogs.clear();
                        ruleLogs.addAll(items);
                        // Must follow the swap, because the adapter reads ruleLogs directly.
                        adapterLog.notifyDataSetChanged();
                        tvEmpty.setVisibility(ruleLogs.size() == 0 ? View.VISIBLE : View.GONE);
                        showCount();
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the fragment's ruleLogs directly instead of holding a copy.
     */
    class LogAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        LogAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return ruleLogs.size();
        }

        public Object getItem(int position) {
            return ruleLogs.get(position);
        }

        public long getItemId(int position) {
            // The position doubles as the id; nothing else identifies a row.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A reused row keeps its old views, so every field below is set again for each
            // position.
            View vi = convertView != null ? convertView : inflater.inflate(R.layout.item_rule_log, parent, false);
            InoRuleLog log = ruleLogs.get(position);

            vi.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
            Colors.setColorSelector(vi, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

            TextView title = (TextView) vi.findViewById(R.id.tv_log_title);
            title.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            title.setText(log.title);

            TextView feed = (TextView) vi.findViewById(R.id.tv_log_feed);
            feed.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            feed.setText(log.feed_title);

            // "5 minutes ago", "Yesterday", ... from the match time in seconds.
            TextView date = (TextView) vi.findViewById(R.id.tv_log_date);
            date.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            // Times are multiplied by 1000L so the product is a long; for example 90 seconds
            // becomes 90000 ms, and a date of 0 or less shows nothing.
            date.setText(log.date > 0 ? DateUtils.getRelativeTimeSpanString(log.date * 1000L, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS) : "");

            ImageView cover = (ImageView) vi.findViewById(R.id.img_log_cover);
            // With no cover the image is cleared, so a reused row never shows the cover of the
            // entry it held before.
            if (log.cover_image.length() > 0) {
                cover.setVisibility(View.VISIBLE);
                InoReaderApp.dataManager.imageLoader.DisplayUrl(log.cover_image, cover);
            } else {
                cover.setImageDrawable(null);
                cover.setVisibility(View.GONE);
            }
            return vi;
        }
    }
}
