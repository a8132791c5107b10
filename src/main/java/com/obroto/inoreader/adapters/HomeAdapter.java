/*
 * Turns a shared list of home items into list rows and draws each row, then turns taps into
 * navigation through the shared DataManager. buildRows groups runs of real feeds (visual >= 0) up
 * to itemsPerRow per row and gives each negative-visual item a row of its own, storing only start
 * index and length per row. getView reads those pairs and fills a horizontal LinearLayout with
 * inflated feed cards, or builds a placeholder view. A tap on a feed header or an article first
 * saves the scroll position. It then writes folder, item and article-list state into DataManager,
 * and either swaps in an ArticlesFragment or starts PageActivity. Text sizes are fixed once in the
 * constructor from the large-fonts setting and the tablet flag.
 */
package com.obroto.inoreader.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.PageActivity;
import com.obroto.inoreader.datamanager.DataManager;
import com.obroto.inoreader.fragments.ArticlesFragment;
import com.obroto.inoreader.fragments.HomeFragment;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.inotypes.InoCategory;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoHomeItem;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.MiscUtils;
import com.obroto.inoreader.utils.UIutils;

import java.util.ArrayList;
import java.util.List;

/**
 * The Home dashboard: one card per feed with unread articles, showing the feed and its latest
 * articles, itemsPerRow cards to a row. Placeholder items (negative visual) take a whole row.
 * The list is shared with dataManager.mHomeItems; rows are worked out again on every
 * notifyDataSetChanged.
 */
public class HomeAdapter extends BaseAdapter {
    private Activity activity;
    private Fragment fragment;
    private List<InoHomeItem> data;
    private LayoutInflater inflater;
    /**
     * Set from the parent in getView, so it stays null until the first row is drawn;
     * saveScrollPosition does nothing while it is null.
     */
    private ListView listView;
    // each row: {index of its first item, number of items}
    private List<int[]> rows = new ArrayList<int[]>();
    private int rowsPerRow = 1; // the itemsPerRow that rows were built with

    /**
     * Public so the host can pick a column count; getCount compares it with rowsPerRow and
     * rebuilds rows when they differ.
     */
    public int itemsPerRow = 1;
    /**
     * Read at bind time in bindArticle, so a change takes effect on the next redraw; these values
     * go to TextView.setTextSize, which treats them as sp.
     */
    public int titleSize;
    public int contentSuze;
    public int dateSize;
    public int maxLines;

    public HomeAdapter(Activity activity, Fragment fragment, List<InoHomeItem> data) {
        this.activity = activity;
        this.fragment = fragment;
        this.data = data;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // For example, large fonts on a tablet gives 20/18/14, and normal fonts on a phone gives
        // 16/14/12.
        if (InoReaderApp.settings.GetLargeFonts()) {
            titleSize = InoReaderApp.isTablet ? 20 : 18;
            contentSuze = InoReaderApp.isTablet ? 18 : 16;
            dateSize = 14;
        } else {
            titleSize = InoReaderApp.isTablet ? 18 : 16;
            contentSuze = InoReaderApp.isTablet ? 16 : 14;
            dateSize = 12;
        }
        // Limits how many lines of the plain-text preview each article shows.
        maxLines = 3;
        // Rows are built here so that getCount is right even before the first
        // notifyDataSetChanged.
        rows = buildRows();
    }

    /** Real feeds are grouped itemsPerRow to a row; each placeholder is a row of its own. */
    private List<int[]> buildRows() {
        List<int[]> result = new ArrayList<int[]>();
        // Records the column count these rows were built with, so getCount can detect a later
        // change to itemsPerRow.
        rowsPerRow = itemsPerRow;
        // The floor of 1 keeps the inner loop advancing; with 0 it would add empty rows without
        // moving i and never end.
        int perRow = Math.max(1, itemsPerRow);
        int i = 0;
        while (i < data.size()) {
            if (data.get(i).visual < 0) {
                result.add(new int[]{i, 1});
                i++;
                continue;
            }
            // A run of real feeds stops at itemsPerRow, at the end of the data or at a
            // placeholder; e.g. visuals [0,0,0,-1,0] with itemsPerRow 2 give rows
            // {0,2},{2,1},{3,1},{4,1}.
            int n = 0;
            while (n < perRow && i + n < data.size() && data.get(i + n).visual >= 0) n++;
            result.add(new int[]{i, n});
            i += n;
        }
        return result;
    }

    @Override
    public void notifyDataSetChanged() {
        // Rows are rebuilt before the superclass notifies the list, so the list's next getCount
        // already sees the new grouping.
        rows = buildRows();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // itemsPerRow is set before the list first asks, or together with notifyDataSetChanged
        if (rowsPerRow != itemsPerRow) rows = buildRows();
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows have no single backing object, so the position itself is returned; getView reaches
        // the data through rows.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** Rows are not tapped as a whole: the feed header and each article take the taps. */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Keeps the list so that saveScrollPosition can read its first visible row and offset.
        if (parent instanceof ListView) listView = (ListView) parent;
        // Any exception while binding is logged, and an empty item layout is drawn so that one bad
        // item cannot break the whole list.
        try {
            int[] row = rows.get(position);
            InoHomeItem first = data.get(row[0]);
            // Placeholder rows always hold exactly one item, so checking the first item is enough.
            if (first.visual < 0) return placeholderView(first.visual, position, parent);

            // A fresh row is built on every call and convertView is not reused.
            LinearLayout rowView = new LinearLayout(activity);
            rowView.setOrientation(LinearLayout.HORIZONTAL);
            rowView.setPadding(UIutils.dp2px(6), 0, UIutils.dp2px(6), 0);
            rowView.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
            // Every row gets max(1, itemsPerRow) cards so the cards in all rows line up at the
            // same widths; cards past row[1] are hidden.
            for (int k = 0; k < Math.max(1, itemsPerRow); k++) {
                View card = inflater.inflate(R.layout.item_home_feed, rowView, false);
                if (k < row[1]) bindFeedCard(card, data.get(row[0] + k));
                else card.setVisibility(View.INVISIBLE); // keeps the width of a missing card
                rowView.addView(card);
            }
            return rowView;
        } catch (Exception e) {
            Log.e("INOREADER", "HomeAdapter getView exception: " + e.toString());
            return inflater.inflate(R.layout.item_empty, null);
        }
    }

    private void bindFeedCard(View card, final InoHomeItem homeItem) {
        // Rounds each card's background with a 5dp radius in the theme's subsection colour.
        Colors.setShape(card, Colors.SUBSECTION_TITLE_BACKGROUND_COLOR[Colors.currentTheme], UIutils.dp2px(5));

        // The downloaded subscription, when found, takes priority for the icon URL; otherwise the
        // feed's own iconUrl is used.
        InoTagSubscription subscription = findSubscription(homeItem.feed.id);
        ImageView icon = (ImageView) card.findViewById(R.id.home_feed_icon);
        String iconUrl = subscription != null ? subscription.iconUrl : homeItem.feed.iconUrl;
        // A null or empty URL hides the icon rather than leaving an empty space.
        if (iconUrl != null && iconUrl.length() > 0)
            InoReaderApp.dataManager.imageLoader.DisplayUrl(iconUrl, icon);
        else
            icon.setVisibility(View.GONE);

        TextView title = (TextView) card.findViewById(R.id.home_feed_title);
        title.setText(homeItem.feed.title);
        title.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        TextView unread = (TextView) card.findViewById(R.id.home_feed_unread);
        unread.setText(String.valueOf(homeItem.feed.unread_cnt));
        unread.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);

        // Only the header opens the feed; the rest of the card is taken up by the article views.
        card.findViewById(R.id.home_feed_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFeed(homeItem);
            }
        });

        LinearLayout articles = (LinearLayout) card.findViewById(R.id.home_feed_articles);
        // One article view is added for every article the home item carries, with no cap applied
        // here.
        for (int i = 0; i < homeItem.inoArticles.size(); i++) {
            View articleView = inflater.inflate(R.layout.item_home_article, articles, false);
            bindArticle(articleView, homeItem, i);
            articles.addView(articleView);
        }
    }

    private void bindArticle(View articleView, final InoHomeItem homeItem, final int index) {
        InoFeedArticle article = homeItem.inoArticles.get(index);

        articleView.findViewById(R.id.home_article_separator)
                .setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

        TextView title = (TextView) articleView.findViewById(R.id.home_article_title);
        title.setText(article.title);
        title.setTextSize(titleSize);
        title.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        // The plain-text preview is derived once from the HTML and stored back on the article, so
        // later binds skip the parsing; line breaks, no-break spaces and object-replacement
        // characters become spaces before trimming.
        if (article.textContent.length() == 0 && article.content.length() > 0)
            article.textContent = Html.fromHtml(article.content).toString().replace('\n', ' ')
                    .replace('\u00A0', ' ').replace('\uFFFC', ' ').trim();
        TextView content = (TextView) articleView.findViewById(R.id.home_article_content);
        content.setText(article.textContent);
        content.setTextSize(contentSuze);
        content.setMaxLines(maxLines);
        content.setTextColor(Colors.CONTENT_PRIMARY_TEXT[Colors.currentTheme]);
        // Articles whose plain text comes out empty show no preview line at all.
        content.setVisibility(article.textContent.length() > 0 ? View.VISIBLE : View.GONE);

        TextView date = (TextView) articleView.findViewById(R.id.home_article_date);
        // Shows the publish time as a distance from now, in the format MiscUtils produces.
        date.setText(MiscUtils.getTimeDistance(article.published));
        date.setTextSize(dateSize);
        date.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        ImageView image = (ImageView) articleView.findViewById(R.id.home_article_image);
        // An empty image URL hides the image; otherwise it is dimmed to the theme's picture
        // opacity.
        if (article.hrefImageUrl.length() > 0) {
            image.setAlpha(Colors.picture_opacity[Colors.currentTheme]);
            InoReaderApp.dataManager.imageLoader.DisplayUrl(article.hrefImageUrl, image);
        } else
            image.setVisibility(View.GONE);

        // Read articles are shown faded.
        articleView.setAlpha(article.category_readed == 1 ? 0.5f : 1f);

        // The click passes this article's index so the reader opens on it.
        articleView.findViewById(R.id.home_article).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openArticle(homeItem, index);
            }
        });
    }

    /**
     * Builds the single-row view for LOADING, NO_CONNECTION, WELCOME and NO_ITEMS; any other
     * negative visual returns a bare empty item, skipping the background and height set at the
     * end.
     */
    private View placeholderView(int visual, int position, ViewGroup parent) {
        View view;
        if (visual == Constants.LISTITEM_LOADING) {
            view = inflater.inflate(R.layout.item_article_load, null);
            ((TextView) view.findViewById(R.id.load)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        } else if (visual == Constants.LISTITEM_NO_CONNECTION) {
            view = inflater.inflate(R.layout.item_no_connection, null);
            ((ImageView) view.findViewById(R.id.img_no_connection)).setAlpha(0.2f);
            ((ImageView) view.findViewById(R.id.img_no_connection)).setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            ((TextView) view.findViewById(R.id.txt_no_connection_title)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            ((TextView) view.findViewById(R.id.txt_no_connection_subtitle)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            // The tip and the retry button of the no-connection layout are hidden on Home.
            view.findViewById(R.id.txt_no_connection_tip).setVisibility(View.GONE);
            view.findViewById(R.id.txt_no_connection_button).setVisibility(View.GONE);
        } else if (visual == Constants.LISTITEM_WELCOME || visual == Constants.LISTITEM_NO_ITEMS) {
            // WELCOME: no subscriptions yet, the button opens the catalog. NO_ITEMS: nothing unread.
            boolean welcome = visual == Constants.LISTITEM_WELCOME;
            view = inflater.inflate(R.layout.item_no_articles, null);
            ((ImageView) view.findViewById(R.id.no_items_iv)).setImageResource(welcome ?
                    Colors.empty_news_subscriptions[Colors.currentTheme] : Colors.empty_news_feed[Colors.currentTheme]);
            TextView text = (TextView) view.findViewById(R.id.no_items);
            text.setText(welcome ?
                    activity.getString(R.string.item_no_articles_subscriptions_1) + "\n" + activity.getString(R.string.item_no_articles_subscriptions_2) :
                    activity.getString(R.string.home_no_unread) + "\n" + activity.getString(R.string.home_no_unread_subtitle));
            text.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            TextView button = (TextView) view.findViewById(R.id.view_all_txt);
            // The discover button appears only for WELCOME when hosted by HomeFragment, and it
            // triggers the fragment's butAdd.
            if (welcome && fragment instanceof HomeFragment) {
                button.setText(activity.getString(R.string.home_discover_feeds));
                button.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((HomeFragment) fragment).butAdd.performClick();
                    }
                });
            } else
                button.setVisibility(View.GONE);
        } else
            return inflater.inflate(R.layout.item_empty, null);

        view.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        // A placeholder that is the only row fills the list.
        if (position == 0) view.setMinimumHeight(parent.getHeight());
        return view;
    }

    /**
     * Linear search of the downloaded subscriptions by id; the first match wins and null means the
     * feed is not among them.
     */
    private InoTagSubscription findSubscription(String id) {
        for (InoTagSubscription item : InoReaderApp.dataManager.mDownloadedItems)
            if (item.id.equals(id)) return item;
        return null;
    }

    /** Keeps the list position so HomeFragment comes back to it; home_idx counts feeds, not rows. */
    private void saveScrollPosition() {
        // Without a captured list there is no position to save.
        if (listView == null) return;
        // Rows are converted back to items by multiplying; e.g. first visible row 3 with
        // itemsPerRow 2 stores home_idx 6.
        InoReaderApp.dataManager.home_idx = listView.getFirstVisiblePosition() * Math.max(1, itemsPerRow);
        View top = listView.getChildAt(0);
        // Pixel offset of the top visible row, negative when it is partly scrolled off, and 0 for
        // an empty list.
        InoReaderApp.dataManager.homeScrollY = (top == null) ? 0 : top.getTop();
    }

    /** Opens the feed's article list; back returns to Home. */
    void openFeed(InoHomeItem homeItem) {
        // Swapping fragments needs a FragmentActivity; in other hosts the tap is ignored, and even
        // the scroll position is not saved.
        if (!(activity instanceof FragmentActivity)) return;
        saveScrollPosition();

        DataManager dm = InoReaderApp.dataManager;
        InoTagSubscription subscription = findSubscription(homeItem.feed.id);

        // Resets the paging state so that ArticlesFragment loads this feed from the start, not
        // from where another list left off.
        dm.article_idx = -1;
        dm.continuation = "";
        dm.art_req_nt = "";
        dm.mListInoArticles.clear();
        dm.mDone = false;

        // A feed inside a folder is opened within that folder.
        dm.folder_id = homeItem.feed.id;
        // Categories come from the downloaded subscription when found, otherwise from the home
        // item.
        List<InoCategory> categories = subscription != null ? subscription.inoCategories : homeItem.inoCategories;
        // If several categories are labels, the last one in the list becomes folder_id; with none,
        // folder_id stays the feed id.
        for (InoCategory category : categories)
            if (category.id.contains("/label/")) dm.folder_id = category.id;
        dm.item_id = homeItem.feed.id;
        dm.item_title = homeItem.feed.title;
        dm.item_url = subscription != null ? subscription.url : homeItem.feed.xmlUrl;
        // Clears any search so the feed opens in normal browsing mode.
        dm.search_query = "";
        dm.search_global = false;
        dm.search_term = "";
        dm.modeSearch = false;
        InoReaderApp.isSubscribed = true;
        dm.backArtToHome = true;

        // The fragment arguments copy the same folder, item, title and URL just written to
        // DataManager.
        ArticlesFragment articlesFragment = new ArticlesFragment();
        Bundle args = new Bundle();
        args.putString("folder_id", dm.folder_id);
        args.putString("item_id", dm.item_id);
        args.putString("item_title", dm.item_title);
        args.putString("item_url", dm.item_url);
        articlesFragment.setArguments(args);

        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .replace(R.id.main_content_frame, articlesFragment).commitAllowingStateLoss();

        // Runs after the transaction is queued, so the section index and the REFRESH_ITEMS
        // listeners see the new item.
        dm.setCurrentSectionIdx();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(Constants.REFRESH_ITEMS));
    }

    /** Opens the article in the reader, paging through this feed's articles on Home. */
    void openArticle(InoHomeItem homeItem, int index) {
        saveScrollPosition();

        DataManager dm = InoReaderApp.dataManager;
        // This item id with article_idx tells the reader to show the given list as it is.
        dm.item_id = "-1-1-1-1-";
        // The reader starts at this article and can page through the rest of this feed's home
        // articles.
        dm.article_idx = index;
        dm.mListInoArticles.clear();
        // The shared list is replaced with this card's articles, and mDone true marks it as
        // complete so nothing more is fetched.
        dm.mListInoArticles.addAll(homeItem.inoArticles);
        dm.mDone = true;
        dm.backToHome = true;

        // Launches the reader with a slide-in-from-the-right transition.
        activity.startActivity(new Intent(activity, PageActivity.class));
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
