/*
 * Builds the row views for an article list that can be drawn in three ways: single-line rows (view
 * type 0), magazine rows with a thumbnail (type 1), or a grid of cards with one to three per row
 * (type 2). The articles come from a shared Vector of InoFeedArticle. Negative `visual` codes mark
 * a status row (loading, empty, offline, load older, no more), which is only read from the last
 * element; other codes mark feed or date headers and skeleton placeholders. notifyDataSetChanged
 * recomputes the row count and, for grouped cards, the row-to-article map that generateView later
 * reads. Taps, long presses and swipes change the read or starred flags locally, send an edit-tag
 * request through MessageToServer, adjust counters in the global data manager and redraw the list.
 */
package com.obroto.inoreader.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import androidx.fragment.app.Fragment;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.fragments.ArtPop;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.swipelist.BaseSwipeAdapter;
import com.obroto.inoreader.swipetoloadlayout.SwipeToLoadLayout;
import com.obroto.inoreader.utils.Log;
import java.util.LinkedHashMap;
import java.util.Vector;
import android.content.Intent;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.activities.PageActivity;
import com.obroto.inoreader.activities.UpgradeActivity;
import com.obroto.inoreader.activities.WebViewActivity;
import com.obroto.inoreader.dialogs.IRMessageBox;
import com.obroto.inoreader.fragments.ArticlesFragment;
import com.obroto.inoreader.httpreq.MessageToServer;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.inotypes.InoOfflineItem;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.shimmer.ShimmerFrameLayout;
import com.obroto.inoreader.swipelist.SimpleSwipeListener;
import com.obroto.inoreader.swipelist.SwipeLayout;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.MiscUtils;
import com.obroto.inoreader.utils.UIutils;
import java.util.ArrayList;
import java.util.List;
import android.content.res.Configuration;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import com.obroto.inoreader.inotypes.InoHighlightedSection;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.json.JSONException;

/**
 * List adapter whose rows are built by generateView. Each call inflates a new layout and does not
 * reuse the recycled view passed in, so every row starts from the XML defaults. getCount reports
 * rows, which differ from article indices when several cards share a row.
 */
public class ArticlesAdapter extends BaseSwipeAdapter {
    /**
     * One card row's slice of `data`: `offset` is the index of its first element and `count` is
     * how many consecutive elements the row shows. Only notifyDataSetChanged creates these, and
     * only in grouped card mode, where a header element always gets a pair with count 1.
     */
    public class PositionPair {
        public int offset;
        public int count;
        PositionPair(int offset, int count){
            this.offset = offset;
            this.count = count;
        }
    }
    /**
     * The same Vector object passed to the constructor, not a copy. The owner can change its
     * contents, and the adapter picks up the new size only when notifyDataSetChanged recomputes
     * dataSize.
     */
    private final Vector<InoFeedArticle> data;
    /**
     * Set once in the constructor from the activity's layout inflater service. Every row,
     * placeholder and fallback view in generateView is inflated through it.
     */
    private LayoutInflater inflater = null;
    private Activity activity=null;
    private Fragment  fragment=null;
    private SwipeToLoadLayout refresh;
    /**
     * Reread in the constructor and on every notifyDataSetChanged. In list and magazine modes it
     * decides whether swipe actions are wired up; in card mode it decides whether a long press
     * opens the item menu.
     */
    boolean isLogged = true;
    /**
     * When set, the article whose index equals the data manager's article_idx is drawn as
     * selected: a tinted row background in list and magazine modes, a stroked border in card mode.
     */
    boolean isChrome = false;
    /**
     * True when the hosting fragment is an ArtPop. It feeds boldTexts for users without a
     * subscription, and a card tap in such a fragment opens PageActivity directly.
     */
    boolean isArtPop = false;
    /**
     * When true, read articles keep full-strength colors instead of being faded by readAlpha. It
     * is set for the starred, trending and saved-web-pages streams (matched by the suffix of
     * item_id), and for ArtPop hosts when the user is not subscribed.
     */
    boolean boldTexts = false;

    /**
     * Display width and height in pixels, captured once in the constructor. initMaxLegth divides
     * them by a glyph width to size text previews.
     */
    int displayWidth;
    int displayHeight;
    /**
     * Pixel size hint passed to the card image loader and used to estimate how many text lines fit
     * in a card. The constructor overwrites the 200 with the display width. Each card's one-shot
     * layout listener then replaces it with the larger side of that card once measured, which
     * affects rows built after that measurement.
     */
    int cardImageMaxSize = 200;

    /**
     * Line cap for the title in magazine rows, set by initFontSizes to 3 or 4. It is applied
     * before the annotation logic, which may then lower it.
     */
    public int maxLines;
    //max preview length in characters
    int MAX_SMALL_LENTGTH;
    /**
     * Character limits for text previews in portrait and landscape, computed by initMaxLegth.
     * SetSpannedText and SetBlogText copy one of them into MAX_SMALL_LENTGTH for the current
     * orientation every time they build text.
     */
    int MAX_SMALL_LENTGTH_PORTRAIT;
    int MAX_SMALL_LENTGTH_LANSCAPE;

    /**
     * Text sizes used as plain TextView sizes or multiplied by density inside the span builders.
     * initFontSizes sets them from the large-font setting, the tablet flag and viewType.
     */
    public int titleSize;
    public int contentSize;
    public int nickSize;
    public int dateSize;
    /**
     * Row count returned by getCount. It equals data.size() in list and magazine modes. In card
     * mode it is the folded row count from the constructor or notifyDataSetChanged, or the size of
     * mapCards when cards are grouped.
     */
    int dataSize = 0;
    String newTag = "";
    /**
     * Index of an article whose actions were requested. The card loop resets it to -1 when it
     * draws that article, and only logs the event.
     */
    public int showActionsIdx = -1;
    /**
     * 0 = single-line list, 1 = magazine, 2 = cards. Search mode always forces 1; otherwise the
     * value is copied from the data manager.
     */
    public int viewType;
    /**
     * Cards per grid row, starting at 1. Layouts exist for 1 and 2; any larger value inflates the
     * three-card layout. Row count folding and the grouped map both read it, so changing it needs
     * a notifyDataSetChanged.
     */
    public int cardsPerRow = 1;
    /**
     * Set from outside the adapter. A card tap that arrives while it is 1 is ignored and the value
     * is reset to 0, so the next tap goes through.
     */
    public int listScrollState = 0;
    /**
     * Alpha multiplier for the text of read articles: 0.5 in theme 0 and 0.4 in any other theme.
     * It is recomputed in the constructor and in notifyDataSetChanged, so a theme change takes
     * effect on the next refresh.
     */
    float readAlpha = 0.5f;
    // row index -> first article offset and number of articles in that row (grouped cards)
    LinkedHashMap<Integer, PositionPair> mapCards = new LinkedHashMap<>();

    /**
     * Keeps the activity for resources, display size and starting activities, the fragment for
     * callbacks such as GetArticles or openArtItemMenu, and the refresh layout so pull-to-refresh
     * can be disabled during a swipe. The data Vector is kept by reference.
     */
    public ArticlesAdapter(Activity activity, Fragment fragment, SwipeToLoadLayout refresh, Vector<InoFeedArticle> data)
    {
        viewType = InoReaderApp.dataManager.modeSearch ? 1 : InoReaderApp.dataManager.viewType;

        // The inflater is taken from the activity, so inflated rows use the activity's theme
        // context.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        this.fragment = fragment;
        this.refresh = refresh;
        isLogged = InoReaderApp.dataManager.isLogged();
        isChrome = InoReaderApp.isChromeOS();
        this.data = data;
        // dataSize starts as the raw element count and is folded below only in multi-card mode.
        dataSize = data.size();
        initFontSizes();
        // Must be set before boldTexts is computed, because the last clause of that expression
        // reads it.
        isArtPop = fragment instanceof ArtPop;


        // The stream is identified by the suffix of item_id. An exact match is not required, so
        // any id ending with one of these paths counts.
        boldTexts = InoReaderApp.dataManager.item_id.endsWith("state/com.google/starred")
                || InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending")
                || InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages")
                || (isArtPop && !InoReaderApp.isSubscribed);

        // Folds elements into card rows: (n - 1) / k + 1 is the ceiling of n / k. A trailing
        // status element (visual < 0) is taken out first and given a row of its own. For example,
        // 7 elements with the last one loading and 2 cards per row give pairOffset 1 and (7 - 1 -
        // 1) / 2 + 1 + 1 = 4 rows: three rows of articles plus the status row. cardsPerRow is
        // still 1 at this point, so the fold only matters once a caller has raised it and
        // refreshed.
        int pairOffset = 0;
        if (viewType == 2 && cardsPerRow > 1 && dataSize > 1) {
            pairOffset = data.lastElement().visual < 0? 1:0;
            dataSize = (dataSize - 1 - pairOffset)/cardsPerRow + 1 + pairOffset;
        }

        // getDefaultDisplay/getSize gives the app's usable display size in pixels. It is read
        // once, so later rotations do not change displayWidth or displayHeight.
        Display display = this.activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Starting image size hint until a card layout listener measures a real card.
        cardImageMaxSize = size.x;
        displayWidth =size.x;
        displayHeight =size.y;

        // Must run after displayWidth and displayHeight are set, because it divides them by a
        // measured glyph width.
        initMaxLegth();

        // Theme 0 fades read text to 50 %; every other theme uses 40 %.
        readAlpha =Colors.currentTheme == 0? 0.5F:0.4F;
    }

    /**
     * The list treats a row as clickable only when this returns true. No row is enabled while
     * articles are loading or in card mode, where each card sets its own click listener. Otherwise
     * only real articles (visual >= 0) are enabled. Any exception, such as an index past the end
     * of the Vector, yields false.
     */
    @Override
    public boolean isEnabled(int position) {
        try {
            // In card mode, positions are row indices rather than element indices, so the card
            // check has to come before data.get(position).
            if (InoReaderApp.dataManager.mArticlesLoading || viewType == 2)
                return false;
            else
                return (data.get(position).visual >= 0);
        } catch (Exception e){
            // A failed lookup disables the row instead of crashing the list.
            return false;
        }
    }

    /**
     * Drops the adapter's references to its map, activity, fragment and refresh layout. Once
     * mapCards is null, notifyDataSetChanged skips the card-map rebuild because of its null check.
     */
    public void free(){
        // The map is cleared before the field is nulled, so no other holder of the old map still
        // sees stale pairs.
        mapCards.clear();
        mapCards = null;
        activity=null;
       fragment=null;
        refresh=null;
    }

    /**
     * Row count for the list, kept in sync by the constructor and notifyDataSetChanged; see
     * dataSize.
     */
    @Override
    public int getCount() {
        return dataSize;
    }

    // overriden to adjust cards count
    @Override
    public void notifyDataSetChanged(){
        // Refreshes every derived value the rows depend on (fonts, view type, read alpha, row
        // count, bold flag, login state and the grouped-card map) before calling super. The list
        // calls getCount and generateView only after super notifies it, so dataSize must be final
        // by then.
        int pairOffset = 0;
        // initFontSizes reads the viewType field, which is only reassigned on the next line.
        initFontSizes();
        viewType = InoReaderApp.dataManager.modeSearch ? 1 : InoReaderApp.dataManager.viewType;
        readAlpha =Colors.currentTheme == 0? 0.5F:0.4F;

        Log.i("BBB", "=== ArticlesAdapter notifyDataSetChanged :["+data.size()+"]["+InoReaderApp.dataManager.mListInoArticles.size()+"]["+viewType+"]["+cardsPerRow+"]");
        // Closes any swiped-open rows before the data under them changes, so no row stays
        // half-open over a different article.
        closeAllItems();

        // Starts from the raw element count; the same fold as in the constructor follows.
        dataSize = data.size();
        if (viewType == 2 && cardsPerRow > 1 && dataSize > 1) {
            pairOffset = data.lastElement().visual < 0? 1:0;
            dataSize = (dataSize - 1 - pairOffset)/cardsPerRow + 1 + pairOffset;
        }
        // Same stream suffix test as in the constructor. It is repeated because item_id or the
        // subscription state may have changed since the last refresh.
        boldTexts = InoReaderApp.dataManager.item_id.endsWith("state/com.google/starred")
                || InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending")
                || InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages")
                || (isArtPop && !InoReaderApp.isSubscribed);


        // Login state can change while the adapter is alive, and it gates swipes and long presses.
        isLogged = InoReaderApp.dataManager.isLogged();

        if (mapCards != null) {
            mapCards.clear();
            // Walks the elements once and packs them into rows. Headers and status elements each
            // take a row of their own, and runs of plain articles (visual 0) are packed up to
            // cardsPerRow per row. For example, [feed header, a, a, a, date header, a] with 2 per
            // row gives rows 0:(0,1), 1:(1,2), 2:(3,1), 3:(4,1), 4:(5,1), so dataSize becomes 5.
            if (viewType == 2 && InoReaderApp.settings.GetArticlesGroup() != 0) {
                int pos = 0;
                int i = 0;
                while (pos < data.size()) {
                    int count;
                    int next;
                    // Any negative status code and both header kinds get a single-element row.
                    if (data.get(pos).visual < 0 || data.get(pos).visual == Constants.LISTITEM_ART_FEED || data.get(pos).visual == Constants.LISTITEM_ART_DATE) {
                        next = pos + 1;
                        count = 1;
                    } else {
                        // The cardsPerRow > 0 guard matters: with 0, the run would end with zero
                        // items at the same position and the while loop would never advance.
                        if (cardsPerRow > 0 && data.get(pos).visual == 0) {
                            int pos2 = pos;
                            int count2 = 0;
                            // A run stops at the end of the data, after cardsPerRow items, or at
                            // the first element whose visual is not 0. A header therefore always
                            // starts a new row even when the current row is not full.
                            for (; pos2 < data.size() && count2 < cardsPerRow && data.get(pos2).visual == 0; pos2++) {
                                count2++;
                            }
                            count = count2;
                            next = pos2;
                        } else {
                            // An element whose visual is positive and not a header code is stepped
                            // over without a row. The row index i is not advanced, so row numbers
                            // stay contiguous.
                            pos++;
                            continue;
                        }
                    }
                    // The row index is the map key. generateView looks it up by list position, so
                    // keys must run 0..n-1 with no gaps, which the separate counter i ensures.
                    mapCards.put(i, new PositionPair(pos, count));
                    pos = next;
                    i++;
                }
                // In grouped mode the row count is exactly the number of map entries.
                dataSize = mapCards.size();
            }
        }
        // Notifies the list only after all the fields above are consistent.
        super.notifyDataSetChanged();
    }

    /**
     * Tells the swipe base class which child is the swipe layout: the list layout id for type 0,
     * the magazine id for type 1, and 0 for cards, which have no swipe layout.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        if(viewType == 0){
            return R.id.art_item_list_swipe;
        }
        if(viewType == 1) {
            return R.id.art_item_magazine_swipe;
        }

        return 0;
    }

    @Override
	public View generateView(final int position, View v, final ViewGroup pnt) {
        try  {
            // A position outside the current row count gets the empty layout rather than an
            // exception, which can happen when the list asks for a row after the count has shrunk.
            if (position < 0 || position >= dataSize) {
                Log.e("INOREADER", "AdapterArticles getView position < 0 || position >= dataSize");
                return inflater.inflate(R.layout.item_empty, null);
            }

            //======== ART LOAD
            if (position == dataSize - 1 && data.lastElement().visual < 0) {
                // Status rows are matched on the last row index (dataSize - 1) rather than the
                // last element index. That keeps them working in card mode, where a row holds
                // several elements.
                InoFeedArticle tmp = data.lastElement();
                // Loading footer: theme text color on the content background.
                if (tmp.visual == Constants.LISTITEM_LOADING) {
                    View viewLoad = inflater.inflate(R.layout.item_article_load, null);
                    TextView txtLoad = (TextView) viewLoad.findViewById(R.id.load);
                    txtLoad.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    if (viewType == 2)
                        viewLoad.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                    else
                        viewLoad
                                .setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

                    // When the loading row is the only row (position 0) outside search, it takes
                    // the full list height so the spinner area fills the screen instead of a thin
                    // strip.
                    if (position == 0 && !InoReaderApp.dataManager.modeSearch) {
                        viewLoad.setMinimumHeight(pnt.getHeight());
                    }

                    return viewLoad;
                } else if (tmp.visual == Constants.LISTITEM_NO_ARTICLES) {
                    View viewEmpty;
                    // Outside search, the text and image are chosen by the first matching stream
                    // condition in the else-if chain below; a later branch never overrides an
                    // earlier one.
                    if (!InoReaderApp.dataManager.modeSearch) {
                        viewEmpty = inflater.inflate(R.layout.item_no_articles, null);

                        ImageView imgEmpty = (ImageView) viewEmpty.findViewById(R.id.no_items_iv);
                        TextView txtEmpty = (TextView) viewEmpty.findViewById(R.id.no_items);
                        // The button's current label doubles as its mode. The click handler
                        // compares that label against the discover and upgrade strings to decide
                        // what to do, so a branch below that changes the text also changes the
                        // action.
                        final TextView txtButton = (TextView) viewEmpty.findViewById(R.id.view_all_txt);

                        txtEmpty.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                        // Default look is a plain text link; only the annotated and
                        // no-subscriptions branches give it a filled background.
                        txtButton.setBackground(null);
                        txtButton.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                        // Default label: "view all". Clicking it with this label falls through to
                        // the filter-reset branch of onClick.
                        txtButton.setText(activity.getString(R.string.item_view_all));
                        // Three actions depending on the label: open topics, open the upgrade
                        // screen, or clear the article filter and reload.
                        txtButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Discover opens topics only when the host is MainActivity; with
                                // another host this test fails and the handler falls through to
                                // the reset branch.
                                if (txtButton.getText().equals(activity.getString(R.string.text_discover)) &&
                                        activity instanceof MainActivity) {
                                    ((MainActivity)activity).showTopics();
                                } else if (txtButton.getText().equals(activity.getString(R.string.menu_item_update_plan)) && !InoReaderApp.dataManager.isProfessionalUser()) {
                                    // Upgrade is only offered to users who are not professional; a
                                    // professional user who somehow sees this label gets the reset
                                    // branch instead.
                                    Intent upgrade = new Intent(activity, UpgradeActivity.class);
                                    activity.startActivity(upgrade);
                                } else {
                                    // Filter 0 means no filter. The list is then refetched from
                                    // the start.
                                    InoReaderApp.settings.SetArticlesFilter(0);
                                    if (fragment instanceof ArticlesFragment) {
                                        // Clears the paging state (done flag, continuation token,
                                        // request token and local DB offset) so GetArticles(true)
                                        // starts from the first page instead of continuing.
                                        InoReaderApp.dataManager.mDone = false;
                                        InoReaderApp.dataManager.continuation = "";
                                        InoReaderApp.dataManager.art_req_nt = "";
                                        InoReaderApp.dataManager.dbOfset = 0;
                                        ((ArticlesFragment) fragment).GetArticles(true);
                                    } else {
                                        // Hosts other than ArticlesFragment are asked to reload
                                        // through a local broadcast with this action string.
                                        Intent intent = new Intent("com.obroto.inoreader.RELOAD_ARTICLES");
                                        LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(intent);
                                    }
                                    // Cleared after triggering the reload from either path.
                                    InoReaderApp.dataManager.refreshArts = false;
                                }
                            }
                        });

                        // As the only row, the empty view fills the list height minus its vertical
                        // padding so the illustration is centred in the visible area.
                        if (position == 0) {
                            if (!InoReaderApp.dataManager.modeSearch) {
                                viewEmpty.setMinimumHeight(pnt.getHeight() -
                                        pnt.getPaddingTop() - pnt.getPaddingBottom());
                            } else {
                                viewEmpty.setMinimumHeight((int) (activity.getResources().getDisplayMetrics().density *
                                        80.0f));
                            }
                        }

                        // True if any downloaded item has type "tag". It decides below whether the
                        // tags stream shows the "no tags" explanation or falls through to a later
                        // branch.
                        boolean dataContainsTag = false;
                        for (InoTagSubscription m : InoReaderApp.dataManager.mDownloadedItems) {
                            if (m.type.equals("tag")) {
                                dataContainsTag = true;
                                break;
                            }
                        }
                        // Same scan for "active_search" items, used by the saved-searches message
                        // below.
                        boolean dataContainsActiveSearch = false;
                        for (InoTagSubscription m : InoReaderApp.dataManager.mDownloadedItems) {
                            if (m.type.equals("active_search")) {
                                dataContainsActiveSearch = true;
                                break;
                            }
                        }
                        // Ordered chain; each branch sets the image, the text and the button
                        // visibility, and the first matching condition wins.
                        if (InoReaderApp.dataManager.modeSearch) {
                            //====== new search ========
                            imgEmpty.setVisibility(View.GONE);
                            txtEmpty.setVisibility(View.VISIBLE);
                            txtEmpty.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                            txtEmpty.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                            txtEmpty.setTextSize(12);
                            txtEmpty.setText(activity.getResources().getString(
                                    R.string.item_no_articles));
                            txtButton.setVisibility(View.GONE);
                        } else if (InoReaderApp.dataManager.item_id.endsWith(
                                "state/com.google/starred")) {
                            //======== no stars =========
                            imgEmpty.setVisibility(View.VISIBLE);
                            // Image arrays are indexed by the current theme, like every Colors
                            // table in this class.
                            imgEmpty.setImageResource(Colors.empty_star[Colors.currentTheme]);
                            txtEmpty.setVisibility(View.VISIBLE);

                            String firstLine = activity.getResources().getString(
                                    R.string.item_no_stars_1);
                            String secondLine = "\n\n" + activity.getResources().getString(
                                    R.string.item_no_stars_2);
                            // Two-part message: the first line in bold at the view's own text
                            // size, then a blank line and the detail at 12 dp. For example, at
                            // density 2.0 the detail size is 24 px.
                            Spannable spannable = new SpannableString(firstLine + secondLine);
                            int titleSize = (int) txtEmpty.getTextSize();
                            int detailSize = (int) (activity.getResources().getDisplayMetrics().density * 12.0f);
                            spannable.setSpan(
                                    new TextAppearanceSpan(null,
                                            Typeface.BOLD, titleSize, null, null),
                                    0, firstLine.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            // The second span starts right after the first line, so it covers the
                            // two newline characters as well as the detail text.
                            spannable.setSpan(
                                    new TextAppearanceSpan(null,
                                            Typeface.NORMAL, detailSize, null, null),
                                    firstLine.length(),
                                    firstLine.length() + secondLine.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            txtEmpty.setText(spannable);

                            txtButton.setVisibility(View.GONE);
                        } else if (!dataContainsTag && InoReaderApp.dataManager.item_id.endsWith(
                                "state/com.google/tags")) {
                            //======== no tags =========
                            imgEmpty.setVisibility(View.VISIBLE);
                            // Reached only for the tags stream when no downloaded item has type
                            // "tag".
                            imgEmpty.setImageResource(Colors.empty_tag[Colors.currentTheme]);
                            txtEmpty.setVisibility(View.VISIBLE);

                            String firstLine = activity.getResources().getString(
                                    R.string.item_no_tags_1);
                            String secondLine = "\n\n" + activity.getResources().getString(
                                    R.string.item_no_tags_2);
                            Spannable spannable = new SpannableString(firstLine + secondLine);
                            int titleSize = (int) txtEmpty.getTextSize();
                            int detailSize = (int) (activity.getResources().getDisplayMetrics().density * 12.0f);
                            spannable.setSpan(
                                    new TextAppearanceSpan(null,
                                            Typeface.BOLD, titleSize, null, null),
                                    0, firstLine.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannable.setSpan(
                                    new TextAppearanceSpan(null,
                                            Typeface.NORMAL, detailSize, null, null),
                                    firstLine.length(),
                                    firstLine.length() + secondLine.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            txtEmpty.setText(spannable);

                            txtButton.setVisibility(View.GONE);
                        } else if (!dataContainsActiveSearch &&
                                InoReaderApp.dataManager.item_id.endsWith(
                                        "state/com.google/searches")) {
                            //======== no new searches =========
                            imgEmpty.setVisibility(View.VISIBLE);
                            // Reached only for the searches stream when no downloaded item has
                            // type "active_search".
                            imgEmpty.setImageResource(Colors.empty_search[Colors.currentTheme]);
                            txtEmpty.setVisibility(View.VISIBLE);

                            String firstLine = activity.getResources().getString(
                                    R.string.item_no_searches_1);
                            String secondLine = "\n\n" + activity.getResources().getString(
                                    R.string.item_no_searches_2) + " " + activity.getResources().getString(R.string.item_no_searches_3);
                            Spannable spannable = new SpannableString(firstLine + secondLine);
                            int titleSize = (int) txtEmpty.getTextSize();
                            int detailSize = (int) (activity.getResources().getDisplayMetrics().density * 12.0f);
                            spannable.setSpan(
                                    new TextAppearanceSpan(null,
                                            Typeface.BOLD, titleSize, null, null),
                                    0, firstLine.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannable.setSpan(
                                    new TextAppearanceSpan(null,
                                            Typeface.NORMAL, detailSize, null, null),
                                    firstLine.length(),
                                    firstLine.length() + secondLine.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            txtEmpty.setText(spannable);

                            txtButton.setVisibility(View.GONE);
                        } else if (InoReaderApp.dataManager.item_id.
                                endsWith("state/com.google/annotated")) {
                            //======== no annotations =========
                            imgEmpty.setVisibility(View.VISIBLE);
                            // Annotations stream: same two-part text, plus an upgrade button for
                            // users who are not professional.
                            imgEmpty.setImageResource(
                                    Colors.annotations_upgrade[Colors.currentTheme]);
                            txtEmpty.setVisibility(View.VISIBLE);

                            String firstLine = activity.getResources().getString(
                                    R.string.item_annotated);
                            String secondLine = "\n\n" + activity.getResources().getString(
                                    R.string.text_highlight_essential_sections);
                            Spannable spannable = new SpannableString(firstLine + secondLine);
                            int titleSize = (int) txtEmpty.getTextSize();
                            int detailSize = (int) (activity.getResources().getDisplayMetrics().density * 12.0f);
                            spannable.setSpan(
                                    new TextAppearanceSpan(null,
                                            Typeface.BOLD, titleSize, null, null),
                                    0, firstLine.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannable.setSpan(
                                    new TextAppearanceSpan(null,
                                            Typeface.NORMAL, detailSize, null, null),
                                    firstLine.length(),
                                    firstLine.length() + secondLine.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            txtEmpty.setText(spannable);

                            // Professional users see no button at all.
                            if (InoReaderApp.dataManager.isProfessionalUser()) {
                                txtButton.setVisibility(View.GONE);
                            }
                            else {
                                txtButton.setVisibility(View.VISIBLE);

                                // Filled, rounded button using the accent color with 5 dp corners,
                                // replacing the plain-link default.
                                GradientDrawable plan = new GradientDrawable();
                                plan.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                                plan.setCornerRadius(UIutils.dp2px(5.0f));
                                txtButton.setBackground(plan);

                                txtButton.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                                // This label makes the click handler open UpgradeActivity.
                                txtButton.setText(activity.getString(R.string.menu_item_update_plan));
                            }
                        } else if (InoReaderApp.dataManager.item_id.endsWith("state/com.google/recently-read")) {
                            //======== no recently read =========
                            imgEmpty.setVisibility(View.VISIBLE);
                            // Recently-read stream with no entries.
                            imgEmpty.setImageResource(Colors.empty_recent_read[Colors.currentTheme]);
                            txtEmpty.setVisibility(View.VISIBLE);

                            String firstLine = activity.getResources().getString(
                                    R.string.item_no_recently_read_1);
                            String secondLine = "\n\n" + activity.getResources().getString(
                                    R.string.item_no_recently_read_2);
                            Spannable spannable = new SpannableString(firstLine + secondLine);
                            int titleSize = (int) txtEmpty.getTextSize();
                            int detailSize = (int) (activity.getResources().getDisplayMetrics().density * 12.0f);
                            spannable.setSpan(
                                    new TextAppearanceSpan(null,
                                            Typeface.BOLD, titleSize, null, null),
                                    0, firstLine.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannable.setSpan(
                                    new TextAppearanceSpan(null,
                                            Typeface.NORMAL, detailSize, null, null),
                                    firstLine.length(),
                                    firstLine.length() + secondLine.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            txtEmpty.setText(spannable);

                            txtButton.setVisibility(View.GONE);
                        } else if (InoReaderApp.dataManager.item_id.endsWith(
                                "state/com.google/saved-web-pages")) {
                            //======== no saved web pages =========
                            imgEmpty.setVisibility(View.VISIBLE);
                            // Saved-web-pages stream with no entries.
                            imgEmpty.setImageResource(
                                    Colors.empty_saved_web_page[Colors.currentTheme]);
                            txtEmpty.setVisibility(View.VISIBLE);

                            String firstLine = activity.getResources().getString(
                                    R.string.item_no_saved_pages_1);
                            String secondLine = "\n\n" + activity.getResources().getString(
                                    R.string.item_no_saved_pages_2);
                            Spannable spannable = new SpannableString(firstLine + secondLine);
                            int titleSize = (int) txtEmpty.getTextSize();
                            int detailSize = (int) (activity.getResources().getDisplayMetrics().density * 12.0f);
                            spannable.setSpan(
                                    new TextAppearanceSpan(null,
                                            Typeface.BOLD, titleSize, null, null),
                                    0, firstLine.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannable.setSpan(
                                    new TextAppearanceSpan(null,
                                            Typeface.NORMAL, detailSize, null, null),
                                    firstLine.length(),
                                    firstLine.length() + secondLine.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            txtEmpty.setText(spannable);

                            txtButton.setVisibility(View.GONE);
                        } else if (InoReaderApp.dataManager.catalogSection) {
                            //======== empty catalog =========
                            imgEmpty.setVisibility(View.VISIBLE);
                            // Catalog section: a single bold line with the news-feed image and no
                            // button.
                            imgEmpty.setImageResource(Colors.empty_news_feed[Colors.currentTheme]);
                            txtEmpty.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                            txtEmpty.setText(activity.getResources().getString(
                                    R.string.item_no_articles));
                            txtButton.setVisibility(View.GONE);
                        } else if (InoReaderApp.dataManager.item_id.equals(
                                "state/com.google/root") && InoReaderApp.dataManager.mDownloadedItems.size() < 1) {
                            //======== no subscriptions =========
                            imgEmpty.setVisibility(View.VISIBLE);
                            // Root stream with no downloaded items at all: a subscription hint
                            // plus a filled discover button.
                            imgEmpty.setImageResource(
                                    Colors.empty_news_subscriptions[Colors.currentTheme]);
                            txtEmpty.setVisibility(View.VISIBLE);

                            String firstLine = activity.getResources().getString(
                                    R.string.item_no_articles_subscriptions_1);
                            String secondLine = "\n\n" +
                                    activity.getResources().getString(
                                            R.string.item_no_articles_subscriptions_2);
                            Spannable spannable = new SpannableString(firstLine + secondLine);
                            int titleSize = (int) txtEmpty.getTextSize();
                            int detailSize = (int) (activity.getResources().getDisplayMetrics().density * 12.0f);
                            spannable.setSpan(
                                    new TextAppearanceSpan(null,
                                            Typeface.BOLD, titleSize, null, null),
                                    0, firstLine.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannable.setSpan(
                                    new TextAppearanceSpan(null,
                                            Typeface.NORMAL, detailSize, null, null),
                                    firstLine.length(),
                                    firstLine.length() + secondLine.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            txtEmpty.setText(spannable);

                            txtButton.setVisibility(View.VISIBLE);


                            GradientDrawable cat = new GradientDrawable();
                            cat.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                            cat.setCornerRadius(UIutils.dp2px(5.0f));
                            txtButton.setBackground(cat);

                            txtButton.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                            // This label makes the click handler open topics, when the host is
                            // MainActivity.
                            txtButton.setText(activity.getString(R.string.text_discover));
                        } else {
                            //======== Current article filter has no articles =========
                            imgEmpty.setVisibility(View.VISIBLE);
                            // Fallback for every other stream: everything under the current filter
                            // is read.
                            imgEmpty.setImageResource(Colors.empty_news_feed[Colors.currentTheme]);
                            txtEmpty.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                            txtEmpty.setText(activity.getResources().getString(
                                    R.string.item_everything_read));

                            // The reset button appears only when a filter is set; with filter 0
                            // there is nothing to clear.
                            int filter = InoReaderApp.settings.GetArticlesFilter();
                            if (filter == 0)
                                txtButton.setVisibility(View.GONE);
                            else
                                txtButton.setVisibility(View.VISIBLE);
                        }

                        // The illustrated empty row is complete; the search-mode variant below is
                        // built only when modeSearch is true.
                        return viewEmpty;
                    }

                    // Search with no results: the sentence repeats the query, language and scope,
                    // followed by four suggestion lines with bullet dots.
                    viewEmpty = inflater.inflate(R.layout.item_no_search_articles, null);

                    // Rounded field background behind the "no results" sentence.
                    GradientDrawable search = new GradientDrawable();
                    search.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
                    search.setCornerRadius(UIutils.dp2px(5.0f));

                    // A 3 dp corner radius on a small block makes each bullet dot round; one
                    // drawable is shared by all four dots.
                    GradientDrawable dot = new GradientDrawable();
                    dot.setColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    dot.setCornerRadius(UIutils.dp2px(3.0f));

                    ((TextView)viewEmpty.findViewById(R.id.tv_no_search_articles)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    ((TextView)viewEmpty.findViewById(R.id.tv_no_search_articles)).setBackground(search);
                    ((TextView)viewEmpty.findViewById(R.id.tv_suggestions)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    ((LinearLayout)viewEmpty.findViewById(R.id.ll_suggestion_dot_1)).setBackground(dot);
                    ((TextView)viewEmpty.findViewById(R.id.tv_suggestion_text_1)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    ((LinearLayout)viewEmpty.findViewById(R.id.ll_suggestion_dot_2)).setBackground(dot);
                    ((TextView)viewEmpty.findViewById(R.id.tv_suggestion_text_2)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    ((LinearLayout)viewEmpty.findViewById(R.id.ll_suggestion_dot_3)).setBackground(dot);
                    ((TextView)viewEmpty.findViewById(R.id.tv_suggestion_text_3)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    ((LinearLayout)viewEmpty.findViewById(R.id.ll_suggestion_dot_4)).setBackground(dot);
                    ((TextView)viewEmpty.findViewById(R.id.tv_suggestion_text_4)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                   ((TextView)viewEmpty.findViewById(R.id.tv_suggestions)).setText(activity.getResources().getString(R.string.text_our_suggestions));

                    // A null search term becomes an empty string, so String.format below never
                    // prints "null".
                    String term = InoReaderApp.dataManager.search_term == null ? "" : InoReaderApp.dataManager.search_term;
                    // An empty language filter shows the "all languages" string. Otherwise the
                    // language code is looked up in the dictionary of supported languages.
                    String language = MiscUtils.isNullOrEmpty(InoReaderApp.dataManager.searchFilter.sl) ?
                            activity.getResources().getString(R.string.text_all_languages) :
                            InoReaderApp.dataManager.dictSupportedLanguages.get(InoReaderApp.dataManager.searchFilter.sl);
                    // The third slot is a fixed label for global search, or the filter's
                    // resultsInTitle value otherwise.
                    String timePeriod = InoReaderApp.dataManager.search_global ? "Inoreader's Database" : InoReaderApp.dataManager.searchFilter.resultsInTitle;

                    // The format string receives term, language and period in that order.
                    String noSearchArticles = String.format(activity.getResources().getString(R.string.text_sorry_there_are_no_articles),
                            term,
                            language,
                            timePeriod
                    );

                    // The same three strings are passed as terms, so SetSuggestionText bolds the
                    // first place each one appears in the formatted sentence.
                    SetSuggestionText((TextView)viewEmpty.findViewById(R.id.tv_no_search_articles),
                            noSearchArticles,
                            new String[]{term, language, timePeriod}
                    );

                    // Each suggestion line formats a sub-phrase into its template and bolds that
                    // sub-phrase.
                    String suggestion = activity.getResources().getString(R.string.text_suggestion_1_sub);
                    SetSuggestionText((TextView)viewEmpty.findViewById(R.id.tv_suggestion_text_1),
                            String.format(activity.getResources().getString(R.string.text_suggestion_1), suggestion),
                            new String[]{suggestion}
                    );
                    String suggestion_2 = activity.getResources().getString(R.string.text_suggestion_2_sub);
                    SetSuggestionText((TextView)viewEmpty.findViewById(R.id.tv_suggestion_text_2),
                            String.format(activity.getResources().getString(R.string.text_suggestion_2), suggestion_2),
                            new String[]{suggestion_2}
                    );
                    String suggestion_3 = activity.getResources().getString(R.string.text_suggestion_3_sub);
                    SetSuggestionText((TextView)viewEmpty.findViewById(R.id.tv_suggestion_text_3),
                            String.format(activity.getResources().getString(R.string.text_suggestion_3), suggestion_3),
                            new String[]{suggestion_3}
                    );
                    String suggestion_4 = activity.getResources().getString(R.string.text_suggestion_4_sub);
                    SetSuggestionText((TextView)viewEmpty.findViewById(R.id.tv_suggestion_text_4),
                            String.format(activity.getResources().getString(R.string.text_suggestion_4), suggestion_4),
                            new String[]{suggestion_4}
                    );

                    // The second suggestion line is hidden for global search.
                    viewEmpty.findViewById(R.id.ll_suggestion_2).setVisibility(InoReaderApp.dataManager.search_global ? View.GONE : View.VISIBLE);

                    return viewEmpty;
                } else if (tmp.visual == Constants.LISTITEM_NO_CONNECTION) {
                    // Offline row: faded icon, title, subtitle, a tip and an underlined link.
                    View viewNoConn = inflater.inflate(R.layout.item_no_connection, null);

                    // Takes the full list height when it is the only row outside search, like the
                    // loading row.
                    if (position == 0 && !InoReaderApp.dataManager.modeSearch) {
                        viewNoConn.setMinimumHeight(pnt.getHeight());
                    }

                    if (viewType == 2)
                        viewNoConn.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                    else
                        viewNoConn
                                .setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

                    ((ImageView) viewNoConn.findViewById(R.id.img_no_connection)).setAlpha(0.2f);
                    ((ImageView) viewNoConn.findViewById(R.id.img_no_connection)).
                            setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                    ((TextView) viewNoConn.findViewById(R.id.txt_no_connection_title)).
                            setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    ((TextView) viewNoConn.findViewById(R.id.txt_no_connection_subtitle)).
                            setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

                    // The tip is built as "<prefix>: <text>", and only the prefix and its colon
                    // get the bold span below.
                    String tip = activity.getString(R.string.text_1083) + ": ";
                    TextView tipText = (TextView) viewNoConn.findViewById(R.id.txt_no_connection_tip);
                    tipText.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    tipText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    SpannableStringBuilder tipTextSS = new SpannableStringBuilder(tip + activity.getString(R.string.text_1084));
                    // The span ends at tip.length(), so the bold stops right after ": ".
                    tipTextSS.setSpan(new TextAppearanceSpan("sans-serif", Typeface.BOLD, (int)tipText.getTextSize(), null, null), 0, tip.length(), 0);
                    tipText.setText(tipTextSS);

                    TextView button = (TextView) viewNoConn.findViewById(R.id.txt_no_connection_button);
                    button.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                    // The underline covers the whole link text.
                    SpannableString spanButton = new SpannableString(activity.getString(R.string.text_1085));
                    spanButton.setSpan(new UnderlineSpan(), 0, spanButton.length(), 0);
                    button.setText(spanButton);

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens a message box with the offline-mode image, a title, a body
                            // formatted with a fixed product name, and a single button label.
                            // Nothing is passed as the last argument.
                            new IRMessageBox().show(activity, Colors.imageOfflinePro[Colors.currentTheme],
                                    activity.getString(R.string.text_1086),
                                    String.format(activity.getString(R.string.text_1087), "Inoreader Pro") + " " +
                                            activity.getString(R.string.text_1088),
                                    activity.getString(R.string.text_1089), null);
                        }
                    });

                    return viewNoConn;
                } else if (tmp.visual == Constants.LISTITEM_DOWNLOAD_OLDER) {
                    // Footer offering to fetch older articles, or more results in search.
                    View viewOlder = inflater.inflate(R.layout.item_download_older, null);
                    // Outside search this footer takes the full list height.
                    if (!InoReaderApp.dataManager.modeSearch) {
                        viewOlder.setMinimumHeight(pnt.getHeight());
                    }
                    // Search mode asks for "more articles"; normal streams ask for "older
                    // articles".
                    if(InoReaderApp.dataManager.modeSearch)
                        ((TextView) viewOlder.findViewById(R.id.txt_download_older)).
                                setText(activity.getResources().getString(R.string.text_more_articles));
                    else
                        ((TextView) viewOlder.findViewById(R.id.txt_download_older)).
                                setText(activity.getResources().getString(R.string.text_older_articles));

                    ((TextView) viewOlder.findViewById(R.id.txt_download_older))
                            .setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                    ((TextView) viewOlder.findViewById(R.id.txt_download_older)).
                            setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Only ArticlesFragment knows how to fetch older articles;
                                    // other hosts ignore the tap.
                                    if (fragment instanceof ArticlesFragment)
                                        ((ArticlesFragment) fragment).DownloadOlderArticles();
                                }
                            });

                    if (viewType == 2)
                        viewOlder.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                    else
                        viewOlder
                                .setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

                    return viewOlder;
                } else if (tmp.visual == Constants.LISTITEM_NO_MORE_ARTICLES) {
                    // End-of-list row. It always takes the full list height, whatever the
                    // position.
                    View viewNoMore = inflater.inflate(R.layout.item_no_more_articles, null);
                    viewNoMore.setMinimumHeight(pnt.getHeight());
                    ((TextView) viewNoMore.findViewById(R.id.txt_no_more_articles)).
                            setText(activity.getResources().getString(R.string.text_no_more_articles));
                    ((TextView) viewNoMore.findViewById(R.id.txt_no_more_articles))
                            .setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                    if (viewType == 2)
                        viewNoMore.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                    else
                        viewNoMore
                                .setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                    return viewNoMore;
                } else {
                    // A negative visual with no matching code produces no view here.
                    return null;
                }
            }
            //======== ART LOAD - END

            InoFeedArticle tmp = data.get(position);

            // Outside card mode, a header element maps one-to-one onto a list row, so headers are
            // handled before any article layout is inflated.
            if (viewType != 2) {
                //======== GROUP BY FEED ========

                if (tmp.visual == Constants.LISTITEM_ART_FEED) {
                    // Feed header: the feed's origin title at 15 sp and the feed icon loaded from
                    // hrefImageUrl.
                    View groupFeed = inflater.inflate(R.layout.item_list_art_group, null);
                    ((TextView) groupFeed.findViewById(R.id.text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    ((TextView) groupFeed.findViewById(R.id.text)).setText(tmp.origin_title);
                    ((TextView) groupFeed.findViewById(R.id.text)).
                            setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                    if (viewType == 2)
                        groupFeed.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                    else
                        groupFeed
                                .setBackgroundColor(Colors.SUBSECTION_BACKGROUND_COLOR[Colors.currentTheme]);

                    // The image loader fills the icon view; how and when it loads is up to the
                    // loader.
                    InoReaderApp.dataManager.imageLoader.DisplayUrl(tmp.hrefImageUrl, ((ImageView) groupFeed.findViewById(R.id.image)));

                    // Disabled, not clickable and not long-clickable, so a header row never opens
                    // an article or the item menu.
                    groupFeed.setEnabled(false);
                    groupFeed.setClickable(false);
                    groupFeed.setLongClickable(false);

                    return groupFeed;
                }

                if (tmp.visual == Constants.LISTITEM_ART_DATE) {
                    // Date header: the date label is stored in the element's title, and the icon
                    // is hidden.
                    View groupDate = inflater.inflate(R.layout.item_list_art_group, null);
                    ((TextView) groupDate.findViewById(R.id.text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    ((TextView) groupDate.findViewById(R.id.text)).setText(tmp.title);
                    ((TextView) groupDate.findViewById(R.id.text)).
                            setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                    if (viewType == 2)
                        groupDate.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                    else
                        groupDate
                                .setBackgroundColor(Colors.SUBSECTION_BACKGROUND_COLOR[Colors.currentTheme]);

                    groupDate.findViewById(R.id.image).setVisibility(View.GONE);

                    groupDate.setEnabled(false);
                    groupDate.setClickable(false);
                    groupDate.setLongClickable(false);

                    return groupDate;
                }
                //======== GROUP BY FEED - END
            }

            // Skeleton placeholders shown while content loads: grey rounded bars with a shimmer,
            // one layout per view type and card count. All are disabled so they cannot be opened.
            if (tmp.visual == Constants.LISTITEM_ART_SKELETON) {
                if (viewType == 0) {
                    //======== ARTICLES_ITEM_STYLE_SINGLE_LINE - LOADING ========

                    View viewLoad = inflater.inflate(R.layout.item_art_skeleton_list, null);
                    viewLoad.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

                    // One rounded shape drawable is shared by every bar in the placeholder.
                    GradientDrawable shape = new GradientDrawable();
                    shape.setColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
                    shape.setCornerRadius(UIutils.dp2px(5.0f));

                    (viewLoad.findViewById(R.id.text_line_1)).setBackground(shape);
                    (viewLoad.findViewById(R.id.text_line_2)).setBackground(shape);

                    viewLoad.setEnabled(false);
                    viewLoad.setClickable(false);
                    viewLoad.setLongClickable(false);

                    // The shimmer starts as soon as the view is built; nothing in this class stops
                    // it.
                    ShimmerFrameLayout shimmerLoad = (ShimmerFrameLayout) viewLoad.findViewById(R.id.shimmer_view_container);
                    shimmerLoad.startShimmer();

                    return viewLoad;
                    //======== ARTICLES_ITEM_STYLE_SINGLE_LINE - LOADING - END
                } else if (viewType == 2) {
                    //======== ARTICLES_ITEM_STYLE_CARDS - LOADING ========

                    if (cardsPerRow == 1) {
                        // Single-card skeleton with one shimmer container.
                        View viewLoad = inflater.inflate(R.layout.item_art_skeleton_card, null);
                        viewLoad.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

                        GradientDrawable shape = new GradientDrawable();
                        shape.setColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
                        shape.setCornerRadius(UIutils.dp2px(5.0f));

                        (viewLoad.findViewById(R.id.card_content)).setBackground(shape);

                        viewLoad.setEnabled(false);
                        viewLoad.setClickable(false);
                        viewLoad.setLongClickable(false);

                        ShimmerFrameLayout shimmerLoad = (ShimmerFrameLayout) viewLoad.findViewById(R.id.shimmer_view_container);
                        shimmerLoad.startShimmer();

                        return viewLoad;
                    } else if (cardsPerRow == 2) {
                        // Two-card skeleton: each half has its own container and is started
                        // separately.
                        View viewLoad = inflater.inflate(R.layout.item_art_skeleton_card2, null);
                        viewLoad.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

                        GradientDrawable shape = new GradientDrawable();
                        shape.setColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
                        shape.setCornerRadius(UIutils.dp2px(5.0f));

                        (viewLoad.findViewById(R.id.card_content_1)).setBackground(shape);
                        (viewLoad.findViewById(R.id.card_content_2)).setBackground(shape);

                        viewLoad.setEnabled(false);
                        viewLoad.setClickable(false);
                        viewLoad.setLongClickable(false);

                        ShimmerFrameLayout shimmerLoad = (ShimmerFrameLayout) viewLoad.findViewById(R.id.shimmer_view_container_1);
                        shimmerLoad.startShimmer();
                        ShimmerFrameLayout shimmerLoad2 = (ShimmerFrameLayout) viewLoad.findViewById(R.id.shimmer_view_container_2);
                        shimmerLoad2.startShimmer();

                        return viewLoad;
                    } else {
                        // Any cardsPerRow above 2 uses the three-card skeleton.
                        View viewLoad = inflater.inflate(R.layout.item_art_skeleton_card3, null);
                        viewLoad.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

                        GradientDrawable shape = new GradientDrawable();
                        shape.setColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
                        shape.setCornerRadius(UIutils.dp2px(5.0f));

                        (viewLoad.findViewById(R.id.card_content_1)).setBackground(shape);
                        (viewLoad.findViewById(R.id.card_content_2)).setBackground(shape);
                        (viewLoad.findViewById(R.id.card_content_3)).setBackground(shape);

                        viewLoad.setEnabled(false);
                        viewLoad.setClickable(false);
                        viewLoad.setLongClickable(false);

                        ShimmerFrameLayout shimmerLoad = (ShimmerFrameLayout) viewLoad.findViewById(R.id.shimmer_view_container_1);
                        shimmerLoad.startShimmer();
                        ShimmerFrameLayout shimmerLoad2 = (ShimmerFrameLayout) viewLoad.findViewById(R.id.shimmer_view_container_2);
                        shimmerLoad2.startShimmer();
                        ShimmerFrameLayout shimmerLoad3 = (ShimmerFrameLayout) viewLoad.findViewById(R.id.shimmer_view_container_3);
                        shimmerLoad3.startShimmer();

                        return viewLoad;
                    }
                    //======== ARTICLES_ITEM_STYLE_CARDS - LOADING - END
                } else {
                    //======== ARTICLES_ITEM_STYLE_FULL_TEXT - LOADING ========

                    View viewLoad = inflater.inflate(R.layout.item_art_skeleton_magazine, null);
                    // Magazine skeleton: a thumbnail block plus three text bars.
                    viewLoad.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

                    GradientDrawable shape = new GradientDrawable();
                    shape.setColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
                    shape.setCornerRadius(UIutils.dp2px(5.0f));

                    (viewLoad.findViewById(R.id.image)).setBackground(shape);
                    (viewLoad.findViewById(R.id.text_line_1)).setBackground(shape);
                    (viewLoad.findViewById(R.id.text_line_2)).setBackground(shape);
                    (viewLoad.findViewById(R.id.text_line_3)).setBackground(shape);

                    viewLoad.setEnabled(false);
                    viewLoad.setClickable(false);
                    viewLoad.setLongClickable(false);

                    ShimmerFrameLayout shimmerLoad = (ShimmerFrameLayout) viewLoad.findViewById(R.id.shimmer_view_container);
                    shimmerLoad.startShimmer();

                    return viewLoad;
                    //======== ARTICLES_ITEM_STYLE_FULL_TEXT - LOADING - END
                }
            }

            View view;

            // Card mode: one inflated row holds cardsPerRow cards. The arrays below hold each
            // card's child views by slot index.
            if (viewType == 2) {
                //======== ARTICLES_ITEM_STYLE_CARDS =============================================


                final LinearLayout cc[] = new LinearLayout[cardsPerRow];
                // Parallel arrays indexed by card slot (0..cardsPerRow-1). Each is filled from the
                // layout ids ending in _1, _2 or _3. The one-card layout uses the ids without a
                // suffix.
                final ImageView photoPreview[] = new ImageView[cardsPerRow];
                final TextView textContent[] = new TextView[cardsPerRow];
                final LinearLayout authorLayout[] = new LinearLayout[cardsPerRow];
                final ImageView authorImage[] = new ImageView[cardsPerRow];
                final TextView authorText[] = new TextView[cardsPerRow];
                final TextView feedText[] = new TextView[cardsPerRow];
                final TextView annotationText[] = new TextView[cardsPerRow];
                final TextView titleText[] = new TextView[cardsPerRow];
                final ImageView starImage[] = new ImageView[cardsPerRow];
                final ImageView readImage[] = new ImageView[cardsPerRow];
                final RelativeLayout cardLayout[] = new RelativeLayout[cardsPerRow];
                final TextView dateText[] = new TextView[cardsPerRow];
                final ImageView offlineImage[] = new ImageView[cardsPerRow];
                final ImageView magicImage[] = new ImageView[cardsPerRow];
                final TextView magicText[] = new TextView[cardsPerRow];
                final ConstraintLayout cCard[] = new ConstraintLayout[cardsPerRow];
                final LinearLayout stripe[] = new LinearLayout[cardsPerRow];
                final LinearLayout cFrame[] = new LinearLayout[cardsPerRow];

                // The layout is chosen by card count. Values above 2 fall to the three-card
                // layout, and only slots 0-2 get views.
                if (cardsPerRow == 1) {
                    view = inflater.inflate(R.layout.item_article_card, null);

                    // If the expected frame id is missing, the layout is inflated a second time
                    // and looked up again.
                    FrameLayout swipeFrame = (FrameLayout) view.findViewById(R.id.card_item);
                    if (swipeFrame == null) {
                        view = inflater.inflate(R.layout.item_article_card, null);
                        swipeFrame = (FrameLayout) view.findViewById(R.id.card_item);
                    }

                    // Slot 0 of the single-card layout.
                    cc[0] = (LinearLayout) view.findViewById(R.id.card_gradient);
                    photoPreview[0] = (ImageView) view.findViewById(R.id.photo_preview);
                    textContent[0] = (TextView) view.findViewById(R.id.text_content);
                    authorLayout[0] = (LinearLayout) view.findViewById(R.id.ll_avatar);
                    authorImage[0] = (ImageView) view.findViewById(R.id.image_avatar);
                    authorText[0] = (TextView) view.findViewById(R.id.avatar_txt);
                    feedText[0] = (TextView) view.findViewById(R.id.title_txt);
                    annotationText[0] = (TextView) view.findViewById(R.id.annotation_txt);
                    titleText[0] = (TextView) view.findViewById(R.id.content_txt);
                    starImage[0] = (ImageView) view.findViewById(R.id.image_star_lg);
                    readImage[0] = (ImageView) view.findViewById(R.id.image_read_lg);
                    cardLayout[0] = (RelativeLayout) view.findViewById(R.id.card_content);
                    dateText[0] = (TextView) view.findViewById(R.id.date);
                    offlineImage[0] = (ImageView) view.findViewById(R.id.image_offline);
                    magicImage[0] = (ImageView) view.findViewById(R.id.image_magic);
                    magicText[0] = (TextView) view.findViewById(R.id.text_magic);
                    cCard[0] = (ConstraintLayout) view.findViewById(R.id.frame_card);
                    stripe[0] = (LinearLayout) view.findViewById(R.id.card_footer_title);
                    cFrame[0] = (LinearLayout) view.findViewById(R.id.card_border);

                } else if (cardsPerRow == 2) {
                    view = inflater.inflate(R.layout.item_article_card2, null);

                    FrameLayout swipeFrame = (FrameLayout) view.findViewById(R.id.card_item_2);
                    if (swipeFrame == null) {
                        view = inflater.inflate(R.layout.item_article_card2, null);
                        swipeFrame = (FrameLayout) view.findViewById(R.id.card_item_2);
                    }

                    // Slot 0 of the two-card layout.
                    cc[0] = (LinearLayout) view.findViewById(R.id.card_gradient_1);
                    photoPreview[0] = (ImageView) view.findViewById(R.id.photo_preview_1);
                    textContent[0] = (TextView) view.findViewById(R.id.text_content_1);
                    authorLayout[0] = (LinearLayout) view.findViewById(R.id.ll_avatar_1);
                    authorImage[0] = (ImageView) view.findViewById(R.id.image_avatar_1);
                    authorText[0] = (TextView) view.findViewById(R.id.avatar_txt_1);
                    feedText[0] = (TextView) view.findViewById(R.id.title_txt_1);
                    annotationText[0] = (TextView) view.findViewById(R.id.annotation_txt_1);
                    titleText[0] = (TextView) view.findViewById(R.id.content_txt_1);
                    starImage[0] = (ImageView) view.findViewById(R.id.image_star_lg_1);
                    readImage[0] = (ImageView) view.findViewById(R.id.image_read_lg_1);
                    cardLayout[0] = (RelativeLayout) view.findViewById(R.id.card_content_1);
                    dateText[0] = (TextView) view.findViewById(R.id.date_1);
                    offlineImage[0] = (ImageView) view.findViewById(R.id.image_offline_1);
                    magicImage[0] = (ImageView) view.findViewById(R.id.image_magic_1);
                    magicText[0] = (TextView) view.findViewById(R.id.text_magic_1);
                    cCard[0] = (ConstraintLayout) view.findViewById(R.id.frame_card_1);
                    stripe[0] = (LinearLayout) view.findViewById(R.id.card_footer_title_1);
                    cFrame[0] = (LinearLayout) view.findViewById(R.id.card_border_1);

                    // Slot 1 of the two-card layout.
                    cc[1] = (LinearLayout) view.findViewById(R.id.card_gradient_2);
                    photoPreview[1] = (ImageView) view.findViewById(R.id.photo_preview_2);
                    textContent[1] = (TextView) view.findViewById(R.id.text_content_2);
                    authorLayout[1] = (LinearLayout) view.findViewById(R.id.ll_avatar_2);
                    authorImage[1] = (ImageView) view.findViewById(R.id.image_avatar_2);
                    authorText[1] = (TextView) view.findViewById(R.id.avatar_txt_2);
                    feedText[1] = (TextView) view.findViewById(R.id.title_txt_2);
                    annotationText[1] = (TextView) view.findViewById(R.id.annotation_txt_2);
                    titleText[1] = (TextView) view.findViewById(R.id.content_txt_2);
                    starImage[1] = (ImageView) view.findViewById(R.id.image_star_lg_2);
                    readImage[1] = (ImageView) view.findViewById(R.id.image_read_lg_2);
                    cardLayout[1] = (RelativeLayout) view.findViewById(R.id.card_content_2);
                    dateText[1] = (TextView) view.findViewById(R.id.date_2);
                    offlineImage[1] = (ImageView) view.findViewById(R.id.image_offline_2);
                    magicImage[1] = (ImageView) view.findViewById(R.id.image_magic_2);
                    magicText[1] = (TextView) view.findViewById(R.id.text_magic_2);
                    cCard[1] = (ConstraintLayout) view.findViewById(R.id.frame_card_2);
                    stripe[1] = (LinearLayout) view.findViewById(R.id.card_footer_title_2);
                    cFrame[1] = (LinearLayout) view.findViewById(R.id.card_border_2);

                } else {
                    view = inflater.inflate(R.layout.item_article_card3, null);

                    FrameLayout swipeFrame = (FrameLayout) view.findViewById(R.id.card_item_3);
                    if (swipeFrame == null) {
                        view = inflater.inflate(R.layout.item_article_card3, null);
                        swipeFrame = (FrameLayout) view.findViewById(R.id.card_item_3);
                    }

                    // Slots 0-2 of the three-card layout follow the same pattern with suffixes _1,
                    // _2 and _3.
                    cc[0] = (LinearLayout) view.findViewById(R.id.card_gradient_1);
                    photoPreview[0] = (ImageView) view.findViewById(R.id.photo_preview_1);
                    textContent[0] = (TextView) view.findViewById(R.id.text_content_1);
                    authorLayout[0] = (LinearLayout) view.findViewById(R.id.ll_avatar_1);
                    authorImage[0] = (ImageView) view.findViewById(R.id.image_avatar_1);
                    authorText[0] = (TextView) view.findViewById(R.id.avatar_txt_1);
                    feedText[0] = (TextView) view.findViewById(R.id.title_txt_1);
                    annotationText[0] = (TextView) view.findViewById(R.id.annotation_txt_1);
                    titleText[0] = (TextView) view.findViewById(R.id.content_txt_1);
                    starImage[0] = (ImageView) view.findViewById(R.id.image_star_lg_1);
                    readImage[0] = (ImageView) view.findViewById(R.id.image_read_lg_1);
                    cardLayout[0] = (RelativeLayout) view.findViewById(R.id.card_content_1);
                    dateText[0] = (TextView) view.findViewById(R.id.date_1);
                    offlineImage[0] = (ImageView) view.findViewById(R.id.image_offline_1);
                    magicImage[0] = (ImageView) view.findViewById(R.id.image_magic_1);
                    magicText[0] = (TextView) view.findViewById(R.id.text_magic_1);
                    cCard[0] = (ConstraintLayout) view.findViewById(R.id.frame_card_1);
                    stripe[0] = (LinearLayout) view.findViewById(R.id.card_footer_title_1);
                    cFrame[0] = (LinearLayout) view.findViewById(R.id.card_border_1);

                    cc[1] = (LinearLayout) view.findViewById(R.id.card_gradient_2);
                    photoPreview[1] = (ImageView) view.findViewById(R.id.photo_preview_2);
                    textContent[1] = (TextView) view.findViewById(R.id.text_content_2);
                    authorLayout[1] = (LinearLayout) view.findViewById(R.id.ll_avatar_2);
                    authorImage[1] = (ImageView) view.findViewById(R.id.image_avatar_2);
                    authorText[1] = (TextView) view.findViewById(R.id.avatar_txt_2);
                    feedText[1] = (TextView) view.findViewById(R.id.title_txt_2);
                    annotationText[1] = (TextView) view.findViewById(R.id.annotation_txt_2);
                    titleText[1] = (TextView) view.findViewById(R.id.content_txt_2);
                    starImage[1] = (ImageView) view.findViewById(R.id.image_star_lg_2);
                    readImage[1] = (ImageView) view.findViewById(R.id.image_read_lg_2);
                    cardLayout[1] = (RelativeLayout) view.findViewById(R.id.card_content_2);
                    dateText[1] = (TextView) view.findViewById(R.id.date_2);
                    offlineImage[1] = (ImageView) view.findViewById(R.id.image_offline_2);
                    magicImage[1] = (ImageView) view.findViewById(R.id.image_magic_2);
                    magicText[1] = (TextView) view.findViewById(R.id.text_magic_2);
                    cCard[1] = (ConstraintLayout) view.findViewById(R.id.frame_card_2);
                    stripe[1] = (LinearLayout) view.findViewById(R.id.card_footer_title_2);
                    cFrame[1] = (LinearLayout) view.findViewById(R.id.card_border_2);

                    cc[2] = (LinearLayout) view.findViewById(R.id.card_gradient_3);
                    photoPreview[2] = (ImageView) view.findViewById(R.id.photo_preview_3);
                    textContent[2] = (TextView) view.findViewById(R.id.text_content_3);
                    authorLayout[2] = (LinearLayout) view.findViewById(R.id.ll_avatar_3);
                    authorImage[2] = (ImageView) view.findViewById(R.id.image_avatar_3);
                    authorText[2] = (TextView) view.findViewById(R.id.avatar_txt_3);
                    feedText[2] = (TextView) view.findViewById(R.id.title_txt_3);
                    annotationText[2] = (TextView) view.findViewById(R.id.annotation_txt_3);
                    titleText[2] = (TextView) view.findViewById(R.id.content_txt_3);
                    starImage[2] = (ImageView) view.findViewById(R.id.image_star_lg_3);
                    readImage[2] = (ImageView) view.findViewById(R.id.image_read_lg_3);
                    cardLayout[2] = (RelativeLayout) view.findViewById(R.id.card_content_3);
                    dateText[2] = (TextView) view.findViewById(R.id.date_3);
                    offlineImage[2] = (ImageView) view.findViewById(R.id.image_offline_3);
                    magicImage[2] = (ImageView) view.findViewById(R.id.image_magic_3);
                    magicText[2] = (TextView) view.findViewById(R.id.text_magic_3);
                    cCard[2] = (ConstraintLayout) view.findViewById(R.id.frame_card_3);
                    stripe[2] = (LinearLayout) view.findViewById(R.id.card_footer_title_3);
                    cFrame[2] = (LinearLayout) view.findViewById(R.id.card_border_3);
                }

                // Background of the whole row, behind and between the cards.
                view.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

                // Default mapping without grouping: row r starts at element r × cardsPerRow. For
                // example, row 3 with 2 per row shows elements 6 and 7.
                int artIndex = position * cardsPerRow;
                int artLimit = cardsPerRow;

                // With grouping on, the row's PositionPair from notifyDataSetChanged replaces both
                // the start index and the limit.
                if(InoReaderApp.settings.GetArticlesGroup() != 0) {
                    //======== GROUP BY FEED ========

                    PositionPair pp = mapCards.get(position);
                    if(pp != null) {
                        // A header row has count 1 and returns a header view instead of cards.
                        InoFeedArticle tmi = data.get(pp.offset);
                        if (tmi.visual == Constants.LISTITEM_ART_FEED) {
                            // Feed header in card mode; unlike list mode, the text size is not
                            // forced to 15 sp.
                            View groupFeed = inflater.inflate(R.layout.item_list_art_group, null);
                            ((TextView) groupFeed.findViewById(R.id.text)).setText(tmi.origin_title);
                            ((TextView) groupFeed.findViewById(R.id.text)).
                                    setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                            // viewType is 2 on this path, so the content background is used.
                            if (viewType == 2)
                                groupFeed.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                            else
                                groupFeed
                                        .setBackgroundColor(Colors.SUBSECTION_BACKGROUND_COLOR[Colors.currentTheme]);

                            InoReaderApp.dataManager.imageLoader.DisplayUrl(tmi.hrefImageUrl, ((ImageView) groupFeed.findViewById(R.id.image)));

                            groupFeed.setEnabled(false);
                            groupFeed.setClickable(false);
                            groupFeed.setLongClickable(false);

                            return groupFeed;
                        }
                        // Date header in card mode, with the icon hidden.
                        if (tmi.visual == Constants.LISTITEM_ART_DATE) {
                            View groupDate = inflater.inflate(R.layout.item_list_art_group, null);
                            ((TextView) groupDate.findViewById(R.id.text)).setText(tmi.title);
                            ((TextView) groupDate.findViewById(R.id.text)).
                                    setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                            if (viewType == 2)
                                groupDate.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                            else
                                groupDate
                                        .setBackgroundColor(Colors.SUBSECTION_BACKGROUND_COLOR[Colors.currentTheme]);

                            groupDate.findViewById(R.id.image).setVisibility(View.GONE);

                            groupDate.setEnabled(false);
                            groupDate.setClickable(false);
                            groupDate.setLongClickable(false);

                            return groupDate;
                        }
                        //======== GROUP BY FEED - END

                        artIndex = pp.offset;
                        // artLimit caps how many slots are filled; a short run fills the first
                        // slots and hides the rest.
                        artLimit = pp.count;
                    }
                }

                // Every slot is visited. A slot past the end of the data, on a status element, or
                // beyond artLimit is made INVISIBLE rather than GONE, so the remaining cards keep
                // their width in the row.
                for (int cardIdx = 0; cardIdx < cardsPerRow; cardIdx++) {
                    int artIdx = artIndex + cardIdx;
                    if (artIdx >= data.size() || data.get(artIdx).visual < 0 || cardIdx >= artLimit) {
                        cCard[cardIdx].setVisibility(View.INVISIBLE);
                        continue;
                    }
                    // VISIBLE is set explicitly for a slot that will show an article.
                    cCard[cardIdx].setVisibility(View.VISIBLE);

                    // Kept final so the listener below can read it.
                    final RelativeLayout cardContent = cardLayout[cardIdx];
                    // One-shot measurement of the card's larger side, written into
                    // cardImageMaxSize. It runs after layout, so the image load for this card
                    // already used the previous value; later rows use the measured one.
                    cardContent.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    // Removed before doing anything else, so the measurement runs
                                    // only once per card view.
                                    cardContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                    // A zero-sized measurement is ignored so the hint never
                                    // becomes 0.
                                    if (cardContent.getMeasuredWidth() > 0 &&
                                            cardContent.getMeasuredHeight() > 0)
                                        cardImageMaxSize = Math.max(cardContent.getMeasuredWidth(), cardContent.getMeasuredHeight());
                                }
                            }
                    );

                    // Rounds the card corners by 5 dp. A view that has not been measured yet
                    // (width or height 0) gets no outline.
                    ViewOutlineProvider roundedRect = new ViewOutlineProvider() {
                        @Override
                        public void getOutline(View view, Outline outline) {
                            if(view.getWidth() == 0 || view.getHeight() == 0) return;
                            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), UIutils.dp2px(5.0f));
                        }
                    };

                    cardLayout[cardIdx].setOutlineProvider(roundedRect);
                    // Clipping to the outline makes the photo and gradient follow the rounded
                    // corners.
                    cardLayout[cardIdx].setClipToOutline(true);

                    // Title, body, feed and date sizes come from initFontSizes; the feed name uses
                    // the date size.
                    titleText[cardIdx].setTextSize(titleSize);
                    textContent[cardIdx].setTextSize(contentSize);
                    feedText[cardIdx].setTextSize(dateSize);
                    dateText[cardIdx].setTextSize(dateSize);
                    titleText[cardIdx].setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                    textContent[cardIdx].setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                    feedText[cardIdx].setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                    dateText[cardIdx].setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

                    // Marks the article as seen (category_seen = 1) as soon as its card is built.
                    final InoFeedArticle item = data.get(artIdx);
                    item.category_seen = 1;
                    // pos is the element index in `data`, not the row. The click handlers, getTime
                    // and the selection check all use it.
                    final int pos = artIdx;

                    final String title = item.title;
                    final String feedTitle = item.origin_title;

                    // Four layouts: a regular feed article or a microblog post, each with or
                    // without a card image.
                    if (!item.articleType.equals("microblog")) {
                        //======== RSS FEED ========

                        authorLayout[cardIdx].setVisibility(View.GONE);

                        // A card image is used when its URL is non-empty and an earlier load has
                        // not failed. The text is drawn in button color over the photo.
                        if (!item.imageFailed && item.cardImageUrl.length() >= 1) {
                            //======== WITH IMAGE ========

                            titleText[cardIdx].setVisibility(View.VISIBLE);
                            titleText[cardIdx].setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                            feedText[cardIdx].setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                            dateText[cardIdx].setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                            magicText[cardIdx].setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

                            // Photo opacity depends on the theme so light text stays readable over
                            // it.
                            photoPreview[cardIdx].setAlpha(Colors.picture_opacity[Colors.currentTheme]);
                            textContent[cardIdx].setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                            textContent[cardIdx]
                                    .setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

                            readImage[cardIdx].setColorFilter(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                            // The star keeps its accent color when the article is starred;
                            // otherwise it uses the same light color as the text.
                            starImage[cardIdx].setColorFilter(item.category_fav == 0 ? Colors.BUTTON_TEXT_COLOR[Colors.currentTheme] : Colors.INOSTAR_COLOR[Colors.currentTheme]);

                            // The loader receives the card size hint and the text view, which the
                            // loader may use alongside the image.
                            InoReaderApp.dataManager.imageLoader.DisplayArticleCard(item,
                                    photoPreview[cardIdx], cardImageMaxSize, textContent[cardIdx]);
                        } else {
                            //======== TEXT ONLY ========

                            textContent[cardIdx].setVisibility(View.VISIBLE);
                            // Text-only card: the photo and the separate title are hidden, and
                            // title plus body go into textContent.
                            photoPreview[cardIdx].setVisibility(View.GONE);
                            titleText[cardIdx].setVisibility(View.GONE);
                            // Colors at 80 % strength, built with Colors.withAlpha.
                            titleText[cardIdx].setTextColor(Colors.withAlpha(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme], 0.8f));
                            feedText[cardIdx].setTextColor(Colors.withAlpha(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme], 0.8f));
                            dateText[cardIdx].setTextColor(Colors.withAlpha(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme], 0.8f));
                            magicText[cardIdx].setTextColor(Colors.withAlpha(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme], 0.8f));

                            readImage[cardIdx].setColorFilter(Colors.withAlpha(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme], 0.8f));
                            starImage[cardIdx].setColorFilter(Colors.withAlpha(item.category_fav == 0 ? Colors.CONTENT_MAIN_TEXT[Colors.currentTheme] : Colors.INOSTAR_COLOR[Colors.currentTheme], 0.8f));

                            textContent[cardIdx].setTextColor(Colors.withAlpha(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme], 0.8f));
                            textContent[cardIdx]
                                    .setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

                            // Estimates how many lines fit: (hint − top and bottom padding) / line
                            // height, plus one. For example, a 600 px hint, 24 px paddings and 40
                            // px lines give 552 / 40 = 13, so maxLines is 14. The line height is
                            // taken from the hidden title view. With no hint, the cap is 10 lines.
                            if (cardImageMaxSize > 0) {
                                int linesRemaining = (cardImageMaxSize - textContent[cardIdx].getPaddingTop() - textContent[cardIdx].getPaddingBottom()) / titleText[cardIdx].getLineHeight();
                                textContent[cardIdx].setMaxLines(linesRemaining + 1);
                            }
                            else
                                textContent[cardIdx].setMaxLines(10);

                            // The title is drawn as the bold "nick", and the body starts on its
                            // own line because of the leading "\n". No author handle is passed.
                            // When the article has comments, a comment icon is put in front of the
                            // title.
                            SetBlogText(
                                    item,
                                    textContent[cardIdx],
                                    item.title,
                                    "",
                                    "\n" + item.textContent,
                                    0, 0, 0, titleSize, nickSize, contentSize,
                                    Colors.CONTENT_MAIN_TEXT[Colors.currentTheme],
                                    Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme],
                                    Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme],
                                    item.commentsCount > 0
                            );
                        }
                    } else {
                        //======== BLOG POST ========

                        if (!item.imageFailed && item.cardImageUrl.length() >= 1) {
                            //======== BLOG IMAGE ========

                            authorLayout[cardIdx].setVisibility(View.GONE);
                            // Microblog post with an image: shown like a feed article with a
                            // photo, with the author header hidden.
                            titleText[cardIdx].setVisibility(View.VISIBLE);

                            titleText[cardIdx].setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                            feedText[cardIdx].setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                            dateText[cardIdx].setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                            magicText[cardIdx].setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

                            photoPreview[cardIdx].setAlpha(Colors.picture_opacity[Colors.currentTheme]);
                            textContent[cardIdx].setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                            textContent[cardIdx]
                                    .setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

                            readImage[cardIdx].setColorFilter(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                            starImage[cardIdx].setColorFilter(item.category_fav == 0 ? Colors.BUTTON_TEXT_COLOR[Colors.currentTheme] : Colors.INOSTAR_COLOR[Colors.currentTheme]);

                            // Same image call as for feed cards.
                            InoReaderApp.dataManager.imageLoader.DisplayArticleCard(item,
                                    photoPreview[cardIdx], cardImageMaxSize, textContent[cardIdx]);
                        } else {
                            //======== NO IMAGE ========

                            textContent[cardIdx].setVisibility(View.VISIBLE);
                            // Microblog post without an image: the author header with avatar and
                            // name is shown above the body text.
                            photoPreview[cardIdx].setVisibility(View.GONE);
                            authorLayout[cardIdx].setVisibility(View.VISIBLE);
                            titleText[cardIdx].setVisibility(View.GONE);

                            titleText[cardIdx].setTextColor(Colors.withAlpha(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme], 0.8f));
                            feedText[cardIdx].setTextColor(Colors.withAlpha(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme], 0.8f));
                            dateText[cardIdx].setTextColor(Colors.withAlpha(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme], 0.8f));
                            magicText[cardIdx].setTextColor(Colors.withAlpha(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme], 0.8f));

                            readImage[cardIdx].setColorFilter(Colors.withAlpha(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme], 0.8f));
                            starImage[cardIdx].setColorFilter(Colors.withAlpha(item.category_fav == 0 ? Colors.CONTENT_MAIN_TEXT[Colors.currentTheme] : Colors.INOSTAR_COLOR[Colors.currentTheme], 0.8f));

                            textContent[cardIdx].setTextColor(Colors.withAlpha(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme], 0.8f));
                            // Color 0 is fully transparent, so the card background shows through
                            // the body.
                            textContent[cardIdx].setBackgroundColor(0);

                            if (cardImageMaxSize > 0) {
                                int linesRemaining = (cardImageMaxSize - textContent[cardIdx].getPaddingTop() - textContent[cardIdx].getPaddingBottom()) / titleText[cardIdx].getLineHeight();
                                textContent[cardIdx].setMaxLines(linesRemaining + 1);
                            }
                            else
                                textContent[cardIdx].setMaxLines(10);

                            // The author's name is set as the bold "nick" on the header view. The
                            // "@handle" string is passed as content, so it goes on a second line;
                            // an empty handle leaves just the name.
                            SetBlogText(
                                    item,
                                    authorText[cardIdx],
                                    item.author,
                                    "",
                                    item.authorHandle.isEmpty() ? "" : ("@" + item.authorHandle),
                                    0, 0, 0, titleSize, nickSize, contentSize,
                                    Colors.CONTENT_MAIN_TEXT[Colors.currentTheme],
                                    Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme],
                                    Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme],
                                    item.commentsCount > 0
                            );

                            // leave room for the author header drawn above the text
                            textContent[cardIdx].setText("\n\n\n" + item.textContent);

                            // A non-empty authorPicture is drawn with a corner radius of half the
                            // avatar size, which makes it a circle.
                            if (item.authorPicture != null && !item.authorPicture.isEmpty()) {
                                InoReaderApp.dataManager.imageLoader.DisplayRoundedUrl(
                                        item.authorPicture,
                                        authorImage[cardIdx],
                                        Constants.BLOGGER_IMAGE_SIZE / 2
                                );
                            }
                        }
                    }

                    // After the first layout, the body is fitted to the space it really got. For
                    // example, a 300 px height with 20 px of padding and 40 px lines gives 280 /
                    // 40 = 7 lines. If the line count differs, the view is fixed at 7 lines with
                    // an ellipsis at the end.
                    textContent[cardIdx].addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                            TextView tv = (TextView) view;
                            // Removed at once so the resize below, which causes another layout,
                            // does not trigger this again.
                            tv.removeOnLayoutChangeListener(this);
                            float lineHeight = tv.getLineHeight();
                            int linesRemaining = (int)((tv.getHeight() - tv.getPaddingTop() - tv.getPaddingBottom()) / lineHeight);
                            if (tv.getLineCount() != linesRemaining) {
                                tv.setLines(linesRemaining);
                                tv.setEllipsize(TextUtils.TruncateAt.END);
                                // Setting the same text again makes the TextView lay it out with
                                // the new line count and ellipsis.
                                tv.setText(tv.getText());
                            }
                        }
                    });

                    feedText[cardIdx].setText(feedTitle);

                    // The card footer reads "<feed> / <age>", where the age comes from getTime for
                    // this element index.
                    dateText[cardIdx].setText(" / " + getTime(pos));

                    // A right-to-left article gets right-aligned gravity on the title.
                    if (item.direction.equals("rtl")) {
                        titleText[cardIdx].setGravity(Gravity.RIGHT);
                    } else {
                        titleText[cardIdx].setGravity(Gravity.LEFT);
                    }

                    // Non-null when the article has an annotation or an original origin title; see
                    // annotationString.
                    SpannableStringBuilder annotationString = annotationString(item);
                    if (annotationString != null) {
                        annotationText[cardIdx].setVisibility(View.VISIBLE);
                        // Uses the title's current color, so the annotation matches whichever
                        // scheme (image or text-only) was applied above.
                        annotationText[cardIdx].setTextColor(titleText[cardIdx].getCurrentTextColor());
                        annotationText[cardIdx].setText(annotationString);

                        // Fits the annotation to its measured height. Padding is not subtracted
                        // here, unlike the body listener.
                        annotationText[cardIdx].addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                                TextView tv = (TextView) view;
                                tv.removeOnLayoutChangeListener(this);
                                float lineHeight = tv.getLineHeight();
                                int linesRemaining = (int)(tv.getHeight() / lineHeight);
                                if (tv.getLineCount() != linesRemaining) {
                                    tv.setLines(linesRemaining);
                                    tv.setEllipsize(TextUtils.TruncateAt.END);
                                    tv.setText(tv.getText());
                                }
                            }
                        });
                    }
                    else {
                        // GONE rather than INVISIBLE, so the layout closes the gap when there is
                        // no annotation.
                        annotationText[cardIdx].setVisibility(View.GONE);
                    }

                    // The title is rebuilt as spans. Its current pixel size is converted back to
                    // dp, because SetSpannedText multiplies by density again. Content is empty, so
                    // no preview is added.
                    SetSpannedText(item, titleText[cardIdx], title, "", 0, 0,
                            UIutils.PxToDp(titleText[cardIdx].getTextSize()), 0,
                            titleText[cardIdx].getCurrentTextColor(), 0, item.commentsCount > 0);

                    // The read toggle is active only for articles that can be marked, and only for
                    // subscribed users. Otherwise it is disabled at half alpha, and a disabled
                    // view does not deliver clicks to the listener below.
                    if (item.canBeMarked && InoReaderApp.isSubscribed) {
                        readImage[cardIdx].setEnabled(true);
                        readImage[cardIdx].setAlpha(1.0f);
                        if (item.category_readed != 0)
                            readImage[cardIdx].setImageResource(R.drawable.ud_action_read);
                        else
                            readImage[cardIdx].setImageResource(R.drawable.ud_action_unread);
                    } else {
                        // The icon keeps its XML image but at half alpha.
                        readImage[cardIdx].setEnabled(false);
                        readImage[cardIdx].setAlpha(0.5f);
                    }

                    // Toggles the read flag, syncs it with the server and the counters, then
                    // redraws every row.
                    readImage[cardIdx].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Records an analytics event before acting.
                                InoReaderApp.trackEvent(InoReaderApp.context,
                                        InoReaderApp.dataManager.category_event_phone,
                                        InoReaderApp.dataManager.context_menu,
                                        "Mark as read (Articles Fragment)",
                                        1L);
                                // Status elements (visual < 0) are never toggled.
                                if (item.visual >= 0) {
                                    // Flips 0 to 1 and any non-zero value to 0.
                                    item.category_readed = item.category_readed == 0 ? 1 : 0;

                                    List<NameValuePair> postActionEx = new ArrayList<NameValuePair>();
                                    // The request pairs an "a" or "r" key with the read-state id:
                                    // "a" when the article is now read, "r" when now unread. The
                                    // article id is sent under "i".
                                    postActionEx.add(new NameValuePair(item.category_readed == 0 ? "r" : "a", "user/-/state/com.google/read"));
                                    postActionEx.add(new NameValuePair("i", Long.toString(item.id)));

                                    // The toast text follows the new state. The last argument is
                                    // the data manager's article_idx, not this card's index.
                                    MessageToServer.SendEditTagToServer(postActionEx,
                                            item.category_readed == 0 ?
                                                    activity.getResources().getString(R.string.articles_marked_as_unread) :
                                                    activity.getResources().getString(R.string.articles_marked_as_read),
                                            InoReaderApp.dataManager.article_idx
                                    );

                                    // The counter update reads the same index in the data
                                    // manager's article list, so that list and `data` must hold
                                    // the same article at pos.
                                    if (InoReaderApp.dataManager.mListInoArticles.get(pos).category_readed == 1) {
                                        InoReaderApp.dataManager.mListInoArticles.get(pos).markedAsUnread = false;
                                        InoReaderApp.dataManager.decrementUnreadCounters(pos);
                                    }
                                    else {
                                        InoReaderApp.dataManager.mListInoArticles.get(pos).markedAsUnread = true;
                                        InoReaderApp.dataManager.incrementUnreadCounters(pos);
                                    }

                                    // Full refresh so the card's icon and the folded layout
                                    // reflect the new state.
                                    notifyDataSetChanged();
                                }
                            } catch (Exception ex) {
                            }
                        }
                    });

				/* set favorite star state */
                    if (item.category_fav != 0) {
                        starImage[cardIdx].setImageResource(R.drawable.ud_action_star_full);
                    } else {
                        starImage[cardIdx].setImageResource(R.drawable.ud_action_star_empty);
                    }

                    // Toggles the starred flag the same way as the read toggle, and may also
                    // download the article for offline use.
                    starImage[cardIdx].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Flips 0 to 1 and any non-zero value to 0.
                                item.category_fav = item.category_fav == 0 ? 1 : 0;

                                List<NameValuePair> postActionEx = new ArrayList<NameValuePair>();
                                // "a" when the article is now starred, "r" when it is not; an
                                // empty message is passed, so no toast text.
                                postActionEx.add(new NameValuePair(item.category_fav == 0 ? "r" : "a", "user/-/state/com.google/starred"));
                                postActionEx.add(new NameValuePair("i", Long.toString(item.id)));

                                MessageToServer.SendEditTagToServer(postActionEx, "",
                                        InoReaderApp.dataManager.article_idx
                                );

                                // Keeps the starred counter in step: +1 on star, −1 on unstar.
                                InoReaderApp.dataManager.incDecStarred(item.category_fav == 0 ? -1 : 1);

                                boolean isFavorite = false;
                                if (item.category_fav != 0)
                                    isFavorite = true;
                                else
                                    isFavorite = false;

                                // Redraws right away; the offline download below may trigger a
                                // second redraw.
                                notifyDataSetChanged();

                                // If the starred stream is set up for offline use and the article
                                // was just starred, it is downloaded on a background thread. The
                                // item's flag bits decide whether full content and images are
                                // included.
                                final InoOfflineItem ifsItem = InoReaderApp.dataManager.getOfflineItem("state/com.google/starred");
                                if (ifsItem != null && isFavorite) {
                                    // A plain thread keeps the download off the UI thread.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            boolean downloadedArt = InoReaderApp.dataManager.DownloadOfflineArticle(
                                                    item,
                                                    (ifsItem.flags & Constants.FLAG_OFFLINE_DOWNLOAD_FULL_CONTENT) != 0,
                                                    (ifsItem.flags & Constants.FLAG_OFFLINE_DOWNLOAD_IMAGES) != 0
                                            );

                                            // On success the redraw is posted to the main handler,
                                            // because adapter notifications must run on the UI
                                            // thread.
                                            if (downloadedArt) {
                                                InoReaderApp.mainHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        notifyDataSetChanged();
                                                    }
                                                });
                                            }
                                        }
                                    }).start();
                                }
                            } catch (Exception ex) {
                            }
                        }
                    });
                    // The offline icon shows for articles served from the local database.
                    if(item.localDB) {
                        offlineImage[cardIdx].setVisibility(View.VISIBLE);
                        offlineImage[cardIdx].setImageResource(R.drawable.ud_offline_mode_article);
                    } else {
                        offlineImage[cardIdx].setVisibility(View.GONE);
                    }

                    // Set magic text
                    if (InoReaderApp.settings.GetPopularityIndicator() != 0 &&
                            item.score > 0) {

                        // Popularity setting: 0 hides the indicator, 1 shows only the icon, and
                        // any other value also shows the abbreviated score. The icon and tint
                        // depend on scoreIcon.
                        magicImage[cardIdx].setVisibility(View.VISIBLE);
                        magicText[cardIdx].setVisibility(InoReaderApp.settings.GetPopularityIndicator() == 1 ? View.GONE : View.VISIBLE);
                        // The score is abbreviated by UIutils before display.
                        magicText[cardIdx].setText(UIutils.getIntAbbreviated(item.score));

                        // Gray, orange and red share the trending icon with different tints;
                        // "fire" uses the hot icon.
                        if (item.scoreIcon.equals("gray")) {
                            magicImage[cardIdx].setImageResource(R.drawable.trending);
                            magicImage[cardIdx].setColorFilter(Colors.MAGIC_GREY[Colors.currentTheme]);
                        } else if (item.scoreIcon.equals("orange")) {
                            magicImage[cardIdx].setImageResource(R.drawable.trending);
                            magicImage[cardIdx].setColorFilter(Colors.MAGIC_ORANGE[Colors.currentTheme]);
                        } else if (item.scoreIcon.equals("red")) {
                            magicImage[cardIdx].setImageResource(R.drawable.trending);
                            magicImage[cardIdx].setColorFilter(Colors.MAGIC_RED[Colors.currentTheme]);
                        } else if (item.scoreIcon.equals("fire")) {
                            magicImage[cardIdx].setImageResource(R.drawable.hot);
                            magicImage[cardIdx].setColorFilter(Colors.MAGIC_FIRE[Colors.currentTheme]);
                        } else {
                            // An unknown scoreIcon value hides both the icon and the number.
                            magicImage[cardIdx].setVisibility(View.GONE);
                            magicText[cardIdx].setVisibility(View.GONE);
                        }
                    } else {
                        // Hide magic text
                        magicImage[cardIdx].setVisibility(View.GONE);
                        magicText[cardIdx].setVisibility(View.GONE);
                    }

                    // Content background for the card body.
                    cardLayout[cardIdx].setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                    // With isChrome set, the open article's card gets a 1 px border. The border
                    // frame is resized to the card's size after layout.
                    if(isChrome && InoReaderApp.dataManager.article_idx == pos) {
                        final LinearLayout cb = cFrame[cardIdx];
                        // post() defers the resize until the card has been measured, so getWidth
                        // and getHeight are non-zero.
                        cardLayout[cardIdx].post(new Runnable() {
                            @Override
                            public void run() {
                                ViewGroup.LayoutParams lp = cb.getLayoutParams();
                                lp.width = cardContent.getWidth();
                                lp.height = cardContent.getHeight();
                                cb.setLayoutParams(lp);
                            }
                        });

                        // A GradientDrawable with only a stroke draws an outline and leaves the
                        // inside transparent.
                        GradientDrawable card_selected = new GradientDrawable();
                        card_selected.setStroke(1, Colors.TOPTAB_BACKGROUND_COLOR[Colors.currentTheme]);
                        cFrame[cardIdx].setBackground(card_selected);
                    }
                    else {
                        cardLayout[cardIdx].setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                        // Non-selected cards clear the border frame with color 0, which is
                        // transparent.
                        cFrame[cardIdx].setBackgroundColor(0);
                    }

                    // A fresh gradient per card; it darkens the top and bottom edges over the
                    // photo.
                    PaintDrawable grad = getGradient();
                    cc[cardIdx].setBackgroundDrawable(grad);

                    final LinearLayout stripeFinal = stripe[cardIdx];

                    // Clickable but not focusable, so the card reacts to taps without taking
                    // focus.
                    cardLayout[cardIdx].setClickable(true);
                    cardLayout[cardIdx].setFocusable(false);
                    // Opens the tapped article. In ArticlesFragment it shows the reader screen or,
                    // if set, the web page directly; in ArtPop it shows the reader screen.
                    cardLayout[cardIdx].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view1) {
                            Log.i("INOREADER", "Show article: " + pos + "[" + listScrollState + "]");

                            // A tap that arrives while listScrollState is 1 only resets it and
                            // does nothing else.
                            if(listScrollState == 1) {
                                listScrollState = 0;
                                return;
                            }

                            // Clears the loading flag before navigating.
                            InoReaderApp.dataManager.mArticlesLoading = false;

                            // Records which article is open; the reader screen and the selection
                            // highlight read article_idx.
                            InoReaderApp.dataManager.article_idx = pos;

                            // The parent is cast to ListView to save the tapped row's top offset,
                            // so scrolling can be restored later.
                            ListView listView = (ListView)pnt;
                            int scrollPosition = listView.getFirstVisiblePosition();
                            // The child index is the list row minus the first visible row. A row
                            // that is not on screen gives null, and the offset becomes 0.
                            View vCell = listView.getChildAt(position - scrollPosition);
                            InoReaderApp.dataManager.articlesScrollY = vCell != null ? vCell.getTop() : 0;

                            // Closes the navigation drawer before leaving the list.
                            if (fragment instanceof ArticlesFragment) {
                                MainActivity.mNavigationDrawerFragment.setDrawerState(false);

                                // By default the in-app reader opens with a slide transition.
                                if (!InoReaderApp.settings.GetOpenWebDirectly()) {
                                    Intent intent = new Intent(activity.getApplicationContext(), PageActivity.class);
                                    activity.startActivity(intent);

                                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                } else {
                                    // Opening the web page needs a connection; offline, a red
                                    // toast is shown for 3000 ms and nothing opens.
                                    if (!InoReaderApp.isOnline()) {
                                        InoToast.show(
                                                activity,
                                                activity.getResources().getString(R.string.check_connection),
                                                Colors.TEXT_COLOR_POPUP[Colors.currentTheme],
                                                Colors.TOAST_COLOR_RED[Colors.currentTheme],
                                                3000);
                                        return;
                                    }

                                    try {
                                        // Opening the page marks an unread article as read first,
                                        // both locally and on the server.
                                        if (item.category_readed == 0) {
                                            item.category_readed = 1;

                                            List<NameValuePair> postActionEx = new ArrayList<NameValuePair>();

                                            // category_readed was set to 1 on the line above, so
                                            // this always sends "a".
                                            postActionEx.add(new NameValuePair(item.category_readed == 0 ? "r" : "a", "user/-/state/com.google/read"));
                                            postActionEx.add(new NameValuePair("i", Long.toString(item.id)));

                                            // No toast message; this card's element index is
                                            // passed.
                                            MessageToServer.SendEditTagToServer(postActionEx,
                                                    null,
                                                    pos
                                            );
                                            InoReaderApp.dataManager.decrementUnreadCounters(pos);
                                        }

                                        // Browser setting 2 opens an external VIEW intent for the
                                        // canonical URL. Setting 1 uses custom tabs when a client
                                        // is bound. Anything else opens the in-app
                                        // WebViewActivity.
                                        if (InoReaderApp.settings.GetUsedBrowser() == 2) {
                                            try {
                                                // A failure to start the external browser is logged
                                                // and nothing opens.
                                                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(item.canonical)));
                                                activity.overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
                                            } catch (Exception ex) {
                                                Log.e("INOREADER", "shouldOverrideUrlLoading EXCEPTION: " + ex.toString());
                                            }
                                        } else if (InoReaderApp.settings.GetUsedBrowser() == 1 && InoReaderApp.mCustomTabsClient != null) {
                                            // Custom tabs are opened through the data manager with
                                            // the canonical URL.
                                            InoReaderApp.dataManager.showCustomChromeTabs(
                                                    item.canonical,
                                                    activity
                                            );
                                        } else {
                                            // The in-app browser receives the URL in the "link"
                                            // extra.
                                            Intent intent = new Intent(activity.getApplicationContext(), WebViewActivity.class);
                                            intent.putExtra("link", item.canonical);

                                            activity.startActivity(intent);
                                            activity.overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                            } else if (fragment instanceof ArtPop) {
                                // In ArtPop the reader opens directly, with no drawer and no web
                                // option.
                                Intent intent = new Intent(activity.getApplicationContext(), PageActivity.class);
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            }

                        }
                    });

                    // The card footer stripe with feed name and date is always shown for a card
                    // that holds an article.
                    LinearLayout card_item = stripeFinal;
                    card_item.setVisibility(View.VISIBLE);

                    // Only logged-in users get the long-press menu, and only ArticlesFragment can
                    // open it.
                    if (isLogged) {
                        // Returning true consumes the long press, so no click follows it.
                        cardLayout[cardIdx].setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                Log.i("INOREADER", "Show actions: " + pos);
                                if (fragment instanceof ArticlesFragment)
                                    ((ArticlesFragment) fragment).openArtItemMenu(pos);
                                return true;
                            }
                        });
                    }

                    // The request is cleared once the matching card is drawn; the only other
                    // effect is the log line.
                    if (showActionsIdx == pos) {
                        showActionsIdx = -1;
                        Log.i("INOREADER", "Show actions on item: " + pos);
                    }

                }

                // The row with all its cards; slots left over at the end stay invisible.
                return view;

                //======== ARTICLES_ITEM_STYLE_CARDS - END =======================================
            } else if(viewType == 0) {
                //======== ARTICLES_ITEM_STYLE_SINGLE_LINE =======================================

                view = inflater.inflate(R.layout.item_article_list, null);

                // If the swipe frame is missing, the list layout is inflated a second time.
                FrameLayout swipeFrame = (FrameLayout) view.findViewById(R.id.art_item_list_swipe);
                if (swipeFrame == null) {
                    view = inflater.inflate(R.layout.item_article_list, null);
                    swipeFrame = (FrameLayout) view.findViewById(R.id.art_item_list_swipe);
                }

                // The open article (article_idx) gets a solid selection color when isChrome is
                // set. Every other row gets a pressed-state selector over the content background.
                if(isChrome && InoReaderApp.dataManager.article_idx == position)
                    view.findViewById(R.id.content).setBackgroundColor(Colors.CONTENT_SELECT_COLOR[Colors.currentTheme]);
                else
                    Colors.setColorSelector(view.findViewById(R.id.content), Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme], 0);

                // A guard for positions past the data; the bare inflated layout is returned.
                if (position >= data.size())
                    return view;

                // In list mode, list position and element index are the same.
                final InoFeedArticle item = data.get(position);
                item.category_seen = 1;

                final String feedTitle = item.origin_title;

                // In this layout title_txt shows the feed name and content_txt shows the article
                // title, as the setText calls below show.
                final TextView titleText = (TextView) view.findViewById(R.id.title_txt);
                final TextView dateText = (TextView) view.findViewById(R.id.date);
                final TextView textContent = (TextView) view.findViewById(R.id.content_txt);
                final ImageView starImage = (ImageView) view.findViewById(R.id.image_star_lg);
                // The star is shown only for starred articles; the swipe handler animates it in
                // and out.
                starImage.setColorFilter(Colors.INOSTAR_COLOR[Colors.currentTheme]);

                /* set favorite star state */
                if (item.category_fav != 0) {
                    starImage.setVisibility(View.VISIBLE);
                    starImage.setImageResource(R.drawable.ud_star);
                } else {
                    starImage.setVisibility(View.GONE);
                }

                final ImageView offlineImage = (ImageView) view.findViewById(R.id.image_offline);
                if(item.localDB) {
                    offlineImage.setVisibility(View.VISIBLE);
                    offlineImage.setImageResource(R.drawable.ud_offline_mode_article);
                } else {
                    offlineImage.setVisibility(View.GONE);
                }

                // Same popularity indicator rules as the cards.
                final ImageView magicImage = (ImageView) view.findViewById(R.id.image_magic);
                final TextView magicText = (TextView) view.findViewById(R.id.text_magic);
                if(InoReaderApp.settings.GetPopularityIndicator() != 0 &&
                        item.score > 0) {

                    magicImage.setVisibility(View.VISIBLE);
                    magicText.setVisibility(InoReaderApp.settings.GetPopularityIndicator() == 1 ? View.GONE : View.VISIBLE);
                    magicText.setText(UIutils.getIntAbbreviated(item.score));

                    if (item.scoreIcon.equals("gray")) {
                        magicImage.setImageResource(R.drawable.trending);
                        magicImage.setColorFilter(Colors.MAGIC_GREY[Colors.currentTheme]);
                    } else if (item.scoreIcon.equals("orange")) {
                        magicImage.setImageResource(R.drawable.trending);
                        magicImage.setColorFilter(Colors.MAGIC_ORANGE[Colors.currentTheme]);
                    } else if (item.scoreIcon.equals("red")) {
                        magicImage.setImageResource(R.drawable.trending);
                        magicImage.setColorFilter(Colors.MAGIC_RED[Colors.currentTheme]);
                    } else if (item.scoreIcon.equals("fire")) {
                        magicImage.setImageResource(R.drawable.hot);
                        magicImage.setColorFilter(Colors.MAGIC_FIRE[Colors.currentTheme]);
                    } else {
                        magicImage.setVisibility(View.GONE);
                        magicText.setVisibility(View.GONE);
                    }
                } else {
                    // Hide magic text
                    magicImage.setVisibility(View.GONE);
                    magicText.setVisibility(View.GONE);
                }

                int annotationColor;
                int textColor;
                int authorColor;
                // A read article is faded by readAlpha unless boldTexts keeps full strength. The
                // fade applies to the title, the feed line and the annotation.
                if(!boldTexts && item.category_readed != 0) {
                    annotationColor = Colors.withAlpha(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme], readAlpha);
                    textColor = Colors.withAlpha(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme], readAlpha);
                    authorColor = Colors.withAlpha(Colors.CONTENT_PRIMARY_TEXT[Colors.currentTheme], readAlpha);
                }
                else {
                    annotationColor = Colors.CONTENT_MAIN_TEXT[Colors.currentTheme];
                    textColor = Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme];
                    authorColor = Colors.CONTENT_PRIMARY_TEXT[Colors.currentTheme];
                }

                // The article title is medium weight; the feed name and age are regular.
                textContent.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                titleText.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                dateText.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

                textContent.setTextColor(annotationColor);
                titleText.setTextColor(textColor);
                dateText.setTextColor(textColor);
                magicText.setTextColor(textColor);

                titleText.setText(feedTitle);

                // The age suffix for this position, from getTime.
                dateText.setText(" / " + getTime(position));

                // A right-to-left article gets right-aligned gravity on the title.
                if (item.direction.equals("rtl")) {
                    textContent.setGravity(Gravity.RIGHT);
                } else {
                    textContent.setGravity(Gravity.LEFT);
                }

                // Feed articles show only the title. Microblog posts show author, handle and body
                // through SetBlogText.
                if (!item.articleType.equals("microblog")) {
                    //======== RSS FEED ========

                    SpannableStringBuilder annotationString = annotationString(item);
                    // With an annotation the title is capped at 3 lines to leave room for it.
                    if(annotationString != null) {
                        TextView annotationText = (TextView)(view.findViewById(R.id.annotation_txt));
                        annotationText.setVisibility(View.VISIBLE);
                        annotationText.setTextColor(authorColor);
                        annotationText.setText(annotationString);
                        textContent.setMaxLines(3);
                    }
                    else
                        view.findViewById(R.id.annotation_txt).setVisibility(View.GONE);

                    // The title is drawn at titleSize with its current color, a comment icon when
                    // comments exist, and no preview.
                    SetSpannedText(item, textContent, item.title, "",
                            0, 0, titleSize,
                            0,
                            textContent.getCurrentTextColor(), 0, item.commentsCount > 0);

                    //======== RSS FEED - END ========
                } else {
                    //======== BLOG POST ========

                    String articleText = "";

                    // For microblog posts, an annotation replaces the body text. Without one, the
                    // post text is appended after the author line.
                    SpannableStringBuilder annotationString = annotationString(item);
                    if(annotationString != null) {
                        TextView annotationText = (TextView)(view.findViewById(R.id.annotation_txt));
                        annotationText.setVisibility(View.VISIBLE);
                        annotationText.setTextColor(authorColor);
                        annotationText.setText(annotationString);
                        textContent.setMaxLines(3);
                    }
                    else {
                        view.findViewById(R.id.annotation_txt).setVisibility(View.GONE);
                        articleText = item.textContent;
                    }

                    // Author as the bold "nick", the handle after it, and then the optional body,
                    // all with the read-dependent colors.
                    SetBlogText(
                            item,
                            textContent,
                            item.author,
                            item.authorHandle,
                            articleText,
                            0, 0, 0, titleSize, nickSize, contentSize,
                            annotationColor,
                            textColor,
                            authorColor,
                            item.commentsCount > 0
                    );
                }

                // The feed name and age share the small date size.
                titleText.setTextSize(dateSize);
                dateText.setTextSize(dateSize);

                // Logged-in users get swipe actions; others get a swipe layout that is closed and
                // disabled further down.
                if(isLogged) {
                    final SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(R.id.art_item_list_swipe);

                    // Parallax effect with the action panel pulled out from the edge.
                    swipeLayout.paralaxEffect = true;
                    swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
                    // Edges and listeners are cleared before new ones are added, so a swipe layout
                    // never carries a second set.
                    swipeLayout.clearDragEdge();
                    swipeLayout.removeAllSwipeListener();

                    // The left edge (read toggle) is added only for subscribed users and articles
                    // that can be marked; the check reads the data manager's list at this
                    // position.
                    if(InoReaderApp.isSubscribed && InoReaderApp.dataManager.mListInoArticles.get(position).canBeMarked) {
                        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, view.findViewById(R.id.left_wrapper));
                        swipeLayout.leftPassiveColor = Colors.TABLE_MORE_BUTTON_COLOR[Colors.currentTheme];
                        swipeLayout.leftActiveColor = Colors.TABLE_MORE_ACTIVE_COLOR[Colors.currentTheme];

                        // The panel starts in the passive color. The read icon shows the action
                        // the swipe will perform: read when unread, unread when read.
                        swipeLayout.findViewById(R.id.left_wrapper).setBackgroundColor(swipeLayout.leftPassiveColor);
                        ((ImageView) swipeLayout.findViewById(R.id.read_img)).setColorFilter(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                        ((ImageView)swipeLayout.findViewById(R.id.read_img)).setImageResource(item.category_readed == 0 ? R.drawable.ic_action_read : R.drawable.ic_action_unread);
                    }

                    // The right edge (star toggle) is always added for logged-in users.
                    swipeLayout.addDrag(SwipeLayout.DragEdge.Right, view.findViewById(R.id.right_wrapper));
                    swipeLayout.rightPassiveColor = Colors.TABLE_MORE_BUTTON_COLOR[Colors.currentTheme];
                    swipeLayout.rightActiveColor = Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme];

                    swipeLayout.findViewById(R.id.right_wrapper).setBackgroundColor(swipeLayout.rightPassiveColor);
                    ((ImageView) swipeLayout.findViewById(R.id.star_img)).setColorFilter(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                    ((ImageView)swipeLayout.findViewById(R.id.star_img)).setImageResource(item.category_fav == 0 ? R.drawable.ud_save_for_later_black : R.drawable.ud_save_for_later_white);

                    // A full swipe acts as a trigger: the layout closes at once and the action for
                    // that side runs.
                    swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                        @Override
                        public void onStartOpen(SwipeLayout layout) {
                        }

                        @Override
                        public void onOpen(SwipeLayout layout, String side_swiped)  {
                            android.util.Log.i("INOREADER", "=== SWIPE OPENED: " + side_swiped);
                            // Closed first, so the row snaps back before the content changes.
                            layout.close();

                            // A null side is ignored.
                            if(side_swiped == null) {
                                return;
                            }
                            if (side_swiped.equals("LeftSwipeView")) {
                                try {
                                    // When the read toggle is not allowed, one of two toasts is
                                    // shown. The article's timestampUsec is compared with now
                                    // minus 30 days, in microseconds. For example, at 5,000,000 s
                                    // the cutoff is (5,000,000 − 2,592,000) × 1,000,000 =
                                    // 2,408,000,000,000 µs. An article at or before it gets the
                                    // "too old" message, and a newer one gets the other.
                                    if(!InoReaderApp.dataManager.isArtReadUnreadEnabled(item)) {
                                        // older than 30 days
                                        if ((System.currentTimeMillis() / 1000.0D - 30 * 24.0D * 3600.0D) * 1000000L >=
                                                InoReaderApp.dataManager.mListInoArticles.get(position).timestampUsec) {
                                            InoToast.show(
                                                    activity,
                                                    activity.getResources().getString(R.string.cannot_mark_older),
                                                    Colors.TEXT_COLOR_POPUP[Colors.currentTheme],
                                                    Colors.TOAST_COLOR_RED[Colors.currentTheme],
                                                    3000);
                                        }
                                        else {
                                            InoToast.show(
                                                    activity,
                                                    activity.getResources().getString(R.string.cannot_mark_after),
                                                    Colors.TEXT_COLOR_POPUP[Colors.currentTheme],
                                                    Colors.TOAST_COLOR_RED[Colors.currentTheme],
                                                    3000);
                                        }
                                        return;
                                    }

                                    // Mark as read
                                    if (item.visual >= 0) {
                                        // Flips 0 to 1 and any non-zero value to 0. Status
                                        // elements are skipped by the visual >= 0 check.
                                        item.category_readed = item.category_readed == 0 ? 1 : 0;

                                        List<NameValuePair> postActionEx = new ArrayList<NameValuePair>();

                                        // "a" when now read, "r" when now unread, with the article
                                        // id under "i".
                                        postActionEx.add(new NameValuePair(item.category_readed != 0 ? "a" : "r", "user/-/state/com.google/read"));
                                        postActionEx.add(new NameValuePair("i", Long.toString(item.id)));

                                        // The toast text follows the new state, and the list
                                        // position is passed along.
                                        MessageToServer.SendEditTagToServer(postActionEx,
                                                item.category_readed == 0 ?
                                                        activity.getResources().getString(R.string.articles_marked_as_unread) :
                                                        activity.getResources().getString(R.string.articles_marked_as_read),
                                                position
                                                );

                                        // Counters and the markedAsUnread flag are updated on the
                                        // element itself.
                                        if(item.category_readed == 1) {
                                            item.markedAsUnread = false;
                                            InoReaderApp.dataManager.decrementUnreadCounters(position);
                                        }
                                        else {
                                            item.markedAsUnread = true;
                                            InoReaderApp.dataManager.incrementUnreadCounters(position);
                                        }

                                        // Colors are recomputed for the new read state and applied
                                        // to the existing views, with no full refresh of the list.
                                        int annotationColor;
                                        int textColor;
                                        int authorColor;
                                        if(!boldTexts && item.category_readed != 0) {
                                            annotationColor = Colors.withAlpha(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme], readAlpha);
                                            textColor = Colors.withAlpha(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme], readAlpha);
                                            authorColor = Colors.withAlpha(Colors.CONTENT_PRIMARY_TEXT[Colors.currentTheme], readAlpha);
                                        }
                                        else {
                                            annotationColor = Colors.CONTENT_MAIN_TEXT[Colors.currentTheme];
                                            textColor = Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme];
                                            authorColor = Colors.CONTENT_PRIMARY_TEXT[Colors.currentTheme];
                                        }

                                        textContent.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                                        titleText.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                                        dateText.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                                        textContent.setTextColor(annotationColor);
                                        titleText.setTextColor(textColor);
                                        dateText.setTextColor(textColor);
                                        magicText.setTextColor(textColor);

                                        // A feed article gets its title back as plain text at
                                        // titleSize. A microblog post is rebuilt through
                                        // SetBlogText with the full post text.
                                        if (!item.articleType.equals("microblog")) {
                                            //======== RSS FEED ========

                                            textContent.setText(item.title);
                                            textContent.setTextSize(titleSize);
                                        } else {
                                            //======== BLOG POST ========

                                            SetBlogText(
                                                    item,
                                                    textContent,
                                                    item.author,
                                                    item.authorHandle,
                                                    item.textContent,
                                                    0, 0, 0, titleSize, nickSize, contentSize,
                                                    annotationColor,
                                                    textColor,
                                                    authorColor,
                                                    item.commentsCount > 0
                                            );
                                        }

                                        ((ImageView) swipeLayout.findViewById(R.id.read_img)).setColorFilter(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                                        ((ImageView)swipeLayout.findViewById(R.id.read_img)).setImageResource(item.category_readed == 0 ? R.drawable.ic_action_read : R.drawable.ic_action_unread);
                                    }
                                } catch (Exception ex) {
                                }
                            } else if (side_swiped.equals("RightSwipeView"))
                                try {
                                    // Flips the starred flag; counters and icons follow.
                                    item.category_fav = item.category_fav == 0 ? 1 : 0;

                                    List<NameValuePair> postActionEx = new ArrayList<NameValuePair>();
                                    // "a" when now starred, "r" when not, with the article id
                                    // under "i".
                                    postActionEx.add(new NameValuePair(item.category_fav != 0 ? "a" : "r", "user/-/state/com.google/starred"));
                                    postActionEx.add(new NameValuePair("i", Long.toString(item.id)));

                                    // An empty message, so no toast text.
                                    MessageToServer.SendEditTagToServer(postActionEx, "", position);

                                    // Starred count +1 on star, −1 on unstar.
                                    InoReaderApp.dataManager.incDecStarred(item.category_fav == 0 ? -1 : 1);

                                    ((ImageView) swipeLayout.findViewById(R.id.star_img)).setColorFilter(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                                    ((ImageView)swipeLayout.findViewById(R.id.star_img)).setImageResource(item.category_fav == 0 ? R.drawable.ud_save_for_later_black : R.drawable.ud_save_for_later_white);

                                    // Becoming starred: the star is shown and scales from 0 to 1
                                    // around its centre, after a 250 ms delay, over 300 ms, with
                                    // an overshoot of tension 3.
                                    if (item.category_fav != 0) {
                                        starImage.setVisibility(View.VISIBLE);
                                        starImage.setImageResource(R.drawable.ud_star);

                                        Animation anim = new ScaleAnimation(
                                                0f, 1f, // Start and end values for the X axis scaling
                                                0f, 1f, // Start and end values for the Y axis scaling
                                                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                                                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
                                        anim.setDuration(300); // animation duration in milliseconds
                                        anim.setStartOffset(250);
                                        anim.setInterpolator(new OvershootInterpolator(3));
                                        starImage.startAnimation(anim);
                                    } else {
                                        // No longer starred: the star shrinks from 1 to 0 with an
                                        // anticipate curve, and the listener hides it (GONE) when
                                        // the animation ends.
                                        Animation anim = new ScaleAnimation(
                                                1f, 0f, // Start and end values for the X axis scaling
                                                1f, 0f, // Start and end values for the Y axis scaling
                                                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                                                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
                                        anim.setDuration(300); // animation duration in milliseconds
                                        anim.setStartOffset(250);
                                        anim.setInterpolator(new AnticipateInterpolator(3));
                                        starImage.startAnimation(anim);
                                        anim.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation arg0) {
                                            }
                                            @Override
                                            public void onAnimationRepeat(Animation arg0) {
                                            }
                                            @Override
                                            public void onAnimationEnd(Animation arg0) {
                                                // GONE after the shrink, so the row's layout closes
                                                // the gap.
                                                starImage.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                } catch (Exception ex) {
                                }
                        };

                        @Override
                        public void onClose(SwipeLayout layout) {
                        };

                        @Override
                        public void onActionStart(SwipeLayout layout) {
                            Log.i("INOREADER", "=== SWIPE onActionStart: ");
                            // Pull-to-refresh is turned off during a swipe, unless a refresh is
                            // already running, so the horizontal drag is not taken as a refresh.
                            if (refresh != null && !refresh.isRefreshing())
                                refresh.setEnabled(false);
                        }

                        @Override
                        public void onActionStop(SwipeLayout layout) {
                            Log.i("INOREADER", "=== SWIPE onActionStop: ");
                            // Re-enables pull-to-refresh once the swipe ends, with the same
                            // running-refresh check.
                            if (refresh != null && !refresh.isRefreshing())
                                refresh.setEnabled(true);
                        }

                    });
                    // Every new row starts with its swipe panels closed.
                    swipeLayout.close(true, false);
                    return view;
                }

                // Users who are not logged in get the swipe layout closed and disabled.
                SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(R.id.art_item_list_swipe);
                if (swipeLayout != null) {
                    swipeLayout.close(true, false);
                    swipeLayout.setSwipeEnabled(false);
                }

                return view;

    		} else {
                //======== ARTICLES_ITEM_STYLE_FULL_TEXT =========================================

                view = inflater.inflate(R.layout.item_article_magazine, null);

                // If the swipe frame is missing, the magazine layout is inflated a second time.
                FrameLayout swipeFrame = (FrameLayout) view.findViewById(R.id.art_item_magazine_swipe);
                if (swipeFrame == null) {
                    view = inflater.inflate(R.layout.item_article_magazine, null);
                    swipeFrame = (FrameLayout) view.findViewById(R.id.art_item_magazine_swipe);
                }

                // Same selection and selector logic as the list row.
                if(isChrome && InoReaderApp.dataManager.article_idx == position)
                    view.findViewById(R.id.content).setBackgroundColor(Colors.CONTENT_SELECT_COLOR[Colors.currentTheme]);
                else
                    Colors.setColorSelector(view.findViewById(R.id.content), Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme], 0);

                if (position >= data.size())
                    return view;

                // In magazine mode, list position and element index are the same.
                final InoFeedArticle item = data.get(position);
                item.category_seen = 1;

                final String title = item.title;
                final String feedTitle = item.origin_title;

                // The thumbnail shows the article image for feed articles, or the author avatar
                // for microblog posts.
                final ImageView photoPreview = (ImageView) view.findViewById(R.id.photo_preview);
                final TextView titleText = (TextView) view.findViewById(R.id.title_txt);
                ((LinearLayout) view.findViewById(R.id.list_divider))
                        .setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
                final TextView dateText = (TextView) view.findViewById(R.id.date);
                final TextView textContent = (TextView) view.findViewById(R.id.content_txt);
                final ImageView starImage = (ImageView) view.findViewById(R.id.image_star_lg);
                // The star is shown only for starred articles, as in list mode.
                starImage.setColorFilter(Colors.INOSTAR_COLOR[Colors.currentTheme]);

                /* set favorite star state */
                if (item.category_fav != 0) {
                    starImage.setVisibility(View.VISIBLE);
                    starImage.setImageResource(R.drawable.ud_star);
                } else {
                    starImage.setVisibility(View.GONE);
                }

                final ImageView offlineImage = (ImageView) view.findViewById(R.id.image_offline);
                if(item.localDB) {
                    offlineImage.setVisibility(View.VISIBLE);
                    offlineImage.setImageResource(R.drawable.ud_offline_mode_article);
                } else {
                    offlineImage.setVisibility(View.GONE);
                }

                // Same popularity indicator rules as the list and cards.
                final ImageView magicImage = (ImageView) view.findViewById(R.id.image_magic);
                final TextView magicText = (TextView) view.findViewById(R.id.text_magic);
                if(InoReaderApp.settings.GetPopularityIndicator() != 0 &&
                        item.score > 0) {

                    magicImage.setVisibility(View.VISIBLE);
                    magicText.setVisibility(InoReaderApp.settings.GetPopularityIndicator() == 1 ? View.GONE : View.VISIBLE);
                    magicText.setText(UIutils.getIntAbbreviated(item.score));

                    if (item.scoreIcon.equals("gray")) {
                        magicImage.setImageResource(R.drawable.trending);
                        magicImage.setColorFilter(Colors.MAGIC_GREY[Colors.currentTheme]);
                    } else if (item.scoreIcon.equals("orange")) {
                        magicImage.setImageResource(R.drawable.trending);
                        magicImage.setColorFilter(Colors.MAGIC_ORANGE[Colors.currentTheme]);
                    } else if (item.scoreIcon.equals("red")) {
                        magicImage.setImageResource(R.drawable.trending);
                        magicImage.setColorFilter(Colors.MAGIC_RED[Colors.currentTheme]);
                    } else if (item.scoreIcon.equals("fire")) {
                        magicImage.setImageResource(R.drawable.hot);
                        magicImage.setColorFilter(Colors.MAGIC_FIRE[Colors.currentTheme]);
                    } else {
                        magicImage.setVisibility(View.GONE);
                        magicText.setVisibility(View.GONE);
                    }
                } else {
                    // Hide magic text
                    magicImage.setVisibility(View.GONE);
                    magicText.setVisibility(View.GONE);
                }

                // The title uses titleSize and the feed name and age use dateSize; maxLines is
                // then set, and the annotation logic below may override it.
                textContent.setTextSize(titleSize);
                titleText.setTextSize(dateSize);
                dateText.setTextSize(dateSize);
                textContent.setMaxLines(maxLines);
                textContent.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                titleText.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                dateText.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

                // The feed name goes into title_txt; content_txt carries the article title and
                // preview.
                titleText.setText(feedTitle);
                dateText.setText(" / " + getTime(position));

                if (item.direction.equals("rtl")) {
                    textContent.setGravity(Gravity.RIGHT);
                } else {
                    textContent.setGravity(Gravity.LEFT);
                }

                int annotationColor;
                int textColor;
                int authorColor;
                // Unlike list mode, fading also requires login, so the rows of a user who is not
                // logged in are never faded.
                if(isLogged && !boldTexts && item.category_readed != 0) {
                    annotationColor = Colors.withAlpha(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme], readAlpha);
                    textColor = Colors.withAlpha(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme], readAlpha);
                    authorColor = Colors.withAlpha(Colors.CONTENT_PRIMARY_TEXT[Colors.currentTheme], readAlpha);
                }
                else {
                    annotationColor = Colors.CONTENT_MAIN_TEXT[Colors.currentTheme];
                    textColor = Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme];
                    authorColor = Colors.CONTENT_PRIMARY_TEXT[Colors.currentTheme];
                }

                // The same three colors are applied to title, feed line and indicator text.
                textContent.setTextColor(annotationColor);
                titleText.setTextColor(textColor);
                dateText.setTextColor(textColor);
                magicText.setTextColor(textColor);

                if (!item.articleType.equals("microblog")) {
                    //======== RSS FEED ========

                    swipeFrame.setMinimumHeight(UIutils.dp2px(124.0f));
                    ((RelativeLayout) view.findViewById(R.id.front_content))
                            .setMinimumHeight(UIutils.dp2px(124.0f));

                    // A feed article with an image URL gets an 88 dp square thumbnail. Layout
                    // params are changed only when the width differs, so a layout pass is
                    // requested only when the size really changes.
                    if (item.hrefImageUrl != null && !item.hrefImageUrl.isEmpty()) {
                        if (photoPreview.getLayoutParams().width != UIutils.dp2px(88.0f)) {
                            photoPreview.getLayoutParams().width = UIutils.dp2px(88.0f);
                            photoPreview.getLayoutParams().height = UIutils.dp2px(88.0f);
                            photoPreview.requestLayout();
                        }
                        photoPreview.setVisibility(View.VISIBLE);
                        photoPreview.setAlpha(Colors.picture_opacity[Colors.currentTheme]);
                        // The outline uses the fixed 88 dp size rather than the view's measured
                        // size, with 5 dp corners.
                        photoPreview.setOutlineProvider(new ViewOutlineProvider() {
                            @Override
                            public void getOutline(View view, Outline outline) {
                                outline.setRoundRect(0, 0, UIutils.dp2px(88.0f),
                                        UIutils.dp2px(88.0f), UIutils.dp2px(5.0f));
                            }
                        });
                        // Content background behind the thumbnail while it loads or if it is
                        // transparent.
                        photoPreview.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                        photoPreview.setClipToOutline(true);
                        // The loader fills the thumbnail from the article.
                        InoReaderApp.dataManager.imageLoader.DisplayArticleImage(item, photoPreview);
                    } else {
                        photoPreview.setVisibility(View.GONE);
                    }

                    // By default the article text is previewed under the title.
                    String articleText = item.textContent;

                    SpannableStringBuilder annotationString = annotationString(item);
                    // With an annotation: the title gets 2 lines with large fonts or 3 otherwise,
                    // the annotation is fitted to its height, and the text preview is dropped.
                    if(annotationString != null) {
                        TextView annotationText = (TextView)(view.findViewById(R.id.annotation_txt));
                        annotationText.setVisibility(View.VISIBLE);
                        annotationText.setTextColor(authorColor);
                        annotationText.setText(annotationString);
                        textContent.setMaxLines(InoReaderApp.settings.GetLargeFonts() ? 2 : 3);
                        // Same one-shot fitting as the card annotation: height / line height, with
                        // no padding subtracted.
                        annotationText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                                TextView tv = (TextView) view;
                                tv.removeOnLayoutChangeListener(this);
                                float lineHeight = tv.getLineHeight();
                                int linesRemaining = (int)(tv.getHeight() / lineHeight);
                                if(tv.getLineCount() != linesRemaining) {
                                    tv.setLines(linesRemaining);
                                    tv.setEllipsize(TextUtils.TruncateAt.END);
                                    tv.setText(tv.getText());
                                }
                            }
                        });
                        // An empty content string means SetSpannedText builds the title alone.
                        articleText = "";
                    }
                    else {
                        // Without an annotation: 4 lines with normal fonts, 3 with large fonts.
                        textContent.setMaxLines(!InoReaderApp.settings.GetLargeFonts() ? 4 : 3);
                        view.findViewById(R.id.annotation_txt).setVisibility(View.GONE);
                    }

                    // Title and preview are built as one text. The preview length is capped by
                    // MAX_SMALL_LENTGTH inside SetSpannedText.
                    SetSpannedText(item, textContent, title, articleText,
                            0, 0, titleSize,
                            contentSize,
                            annotationColor, authorColor, item.commentsCount > 0);

                    //======== RSS FEED - END ========
                } else {
                    //======== BLOG POST ========

                    swipeFrame.setMinimumHeight(InoReaderApp.isTablet ? UIutils.dp2px(108.0f) : UIutils.dp2px(100.0f));
                    ((RelativeLayout) view.findViewById(R.id.front_content))
                            .setMinimumHeight(InoReaderApp.isTablet ? UIutils.dp2px(108.0f) : UIutils.dp2px(100.0f));

                    // A microblog author picture is shown at BLOGGER_IMAGE_SIZE, with a corner
                    // radius of half that size, so it is round.
                    if (item.authorPicture != null && !item.authorPicture.isEmpty()) {
                        if (photoPreview.getLayoutParams().width != Constants.BLOGGER_IMAGE_SIZE) {
                            photoPreview.getLayoutParams().width = Constants.BLOGGER_IMAGE_SIZE;
                            photoPreview.getLayoutParams().height = Constants.BLOGGER_IMAGE_SIZE;
                            photoPreview.requestLayout();
                        }
                        photoPreview.setVisibility(View.VISIBLE);
                        photoPreview.setAlpha(Colors.picture_opacity[Colors.currentTheme]);
                        InoReaderApp.dataManager.imageLoader.DisplayRoundedUrl(item.authorPicture,
                                photoPreview, Constants.BLOGGER_IMAGE_SIZE / 2);
                    } else {
                        photoPreview.setVisibility(View.GONE);
                    }

                    // By default the post text follows the author line.
                    String articleText = item.textContent;

                    SpannableStringBuilder annotationString = annotationString(item);
                    // Same annotation handling as for feed articles: the body is dropped and the
                    // title is capped at 2 or 3 lines.
                    if(annotationString != null) {
                        TextView annotationText = (TextView)(view.findViewById(R.id.annotation_txt));
                        annotationText.setVisibility(View.VISIBLE);
                        annotationText.setTextColor(authorColor);
                        annotationText.setText(annotationString);
                        textContent.setMaxLines(InoReaderApp.settings.GetLargeFonts() ? 2 : 3);
                        annotationText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                                TextView tv = (TextView) view;
                                tv.removeOnLayoutChangeListener(this);
                                float lineHeight = tv.getLineHeight();
                                int linesRemaining = (int)(tv.getHeight() / lineHeight);
                                if(tv.getLineCount() != linesRemaining) {
                                    tv.setLines(linesRemaining);
                                    tv.setEllipsize(TextUtils.TruncateAt.END);
                                    tv.setText(tv.getText());
                                }
                            }
                        });
                        articleText = "";
                    }
                    else {
                        // Same line limits as for feed articles without an annotation.
                        textContent.setMaxLines(!InoReaderApp.settings.GetLargeFonts() ? 4 : 3);
                        view.findViewById(R.id.annotation_txt).setVisibility(View.GONE);
                    }

                    // Author, handle and optional body in one text.
                    SetBlogText(
                            item,
                            textContent,
                            item.author,
                            item.authorHandle,
                            articleText,
                            0, 0, 0, titleSize, nickSize, contentSize,
                            annotationColor,
                            textColor,
                            authorColor,
                            item.commentsCount > 0
                    );
                }

                // drop the last line when the text would overflow its parent
                textContent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                        TextView tv = (TextView) view;
                        tv.removeOnLayoutChangeListener(this);
                        // After the first layout, if the text is at least as tall as its parent,
                        // one line is removed and the end ellipsized. For example, maxLines 4
                        // becomes setLines(3).
                        if (tv.getHeight() >= ((View) tv.getParent()).getHeight()) {
                            tv.setLines(tv.getMaxLines() - 1);
                            tv.setEllipsize(TextUtils.TruncateAt.END);
                            tv.setText(tv.getText());
                        }
                    }
                });

                if(isLogged) {
                    SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(R.id.art_item_magazine_swipe);

                    swipeLayout.paralaxEffect = true;
                    swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
                    swipeLayout.clearDragEdge();
                    swipeLayout.removeAllSwipeListener();

                    // The left (read) edge requires a subscription and an article that can be
                    // marked, read from the data manager's list at this position.
                    if(InoReaderApp.isSubscribed && InoReaderApp.dataManager.mListInoArticles.get(position).canBeMarked) {
                        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, view.findViewById(R.id.left_wrapper));
                        swipeLayout.leftPassiveColor = Colors.TABLE_MORE_BUTTON_COLOR[Colors.currentTheme];
                        swipeLayout.leftActiveColor = Colors.TABLE_MORE_ACTIVE_COLOR[Colors.currentTheme];

                        swipeLayout.findViewById(R.id.left_wrapper).setBackgroundColor(swipeLayout.leftPassiveColor);
                        ((ImageView) swipeLayout.findViewById(R.id.read_img)).setColorFilter(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                        ((ImageView)swipeLayout.findViewById(R.id.read_img)).setImageResource(item.category_readed == 0 ? R.drawable.ic_action_read : R.drawable.ic_action_unread);
                    }

                    // The right (star) edge is always added for logged-in users.
                    swipeLayout.addDrag(SwipeLayout.DragEdge.Right, view.findViewById(R.id.right_wrapper));
                    swipeLayout.rightPassiveColor = Colors.TABLE_MORE_BUTTON_COLOR[Colors.currentTheme];
                    swipeLayout.rightActiveColor = Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme];

                    swipeLayout.findViewById(R.id.right_wrapper).setBackgroundColor(swipeLayout.rightPassiveColor);
                    ((ImageView) swipeLayout.findViewById(R.id.star_img)).setColorFilter(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                    ((ImageView)swipeLayout.findViewById(R.id.star_img)).setImageResource(item.category_fav == 0 ? R.drawable.ud_save_for_later_black : R.drawable.ud_save_for_later_white);

                    // A full swipe triggers the action for its side; the layout closes first.
                    swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                        @Override
                        public void onStartOpen(SwipeLayout layout) {
                        }

                        @Override
                        public void onOpen(SwipeLayout layout, String side_swiped)  {
                            android.util.Log.i("INOREADER", "=== SWIPE OPENED: " + side_swiped);
                            layout.close();

                            if(side_swiped == null) {
                                return;
                            }
                            if (side_swiped.equals("LeftSwipeView")) {
                                try {
                                    // Same age-based refusal message as in list mode when the read
                                    // toggle is not allowed.
                                    if(!InoReaderApp.dataManager.isArtReadUnreadEnabled(item)) {
                                        // older than 30 days
                                        if ((System.currentTimeMillis() / 1000.0D - 30 * 24.0D * 3600.0D) * 1000000L >=
                                                InoReaderApp.dataManager.mListInoArticles.get(position).timestampUsec) {
                                            InoToast.show(
                                                    activity,
                                                    activity.getResources().getString(R.string.cannot_mark_older),
                                                    Colors.TEXT_COLOR_POPUP[Colors.currentTheme],
                                                    Colors.TOAST_COLOR_RED[Colors.currentTheme],
                                                    3000);
                                        }
                                        else {
                                            InoToast.show(
                                                    activity,
                                                    activity.getResources().getString(R.string.cannot_mark_after),
                                                    Colors.TEXT_COLOR_POPUP[Colors.currentTheme],
                                                    Colors.TOAST_COLOR_RED[Colors.currentTheme],
                                                    3000);
                                        }
                                        return;
                                    }

                                    // Mark as read
                                    if (item.visual >= 0) {
                                        // Flips 0 to 1 and any non-zero value to 0.
                                        item.category_readed = item.category_readed == 0 ? 1 : 0;

                                        List<NameValuePair> postActionEx = new ArrayList<NameValuePair>();

                                        // "a" when now read, "r" when now unread.
                                        postActionEx.add(new NameValuePair(item.category_readed != 0 ? "a" : "r", "user/-/state/com.google/read"));
                                        postActionEx.add(new NameValuePair("i", Long.toString(item.id)));

                                        MessageToServer.SendEditTagToServer(postActionEx,
                                                item.category_readed == 0 ?
                                                        activity.getResources().getString(R.string.articles_marked_as_unread) :
                                                        activity.getResources().getString(R.string.articles_marked_as_read),
                                                position
                                                );

                                        // Updates the element's markedAsUnread flag and the unread
                                        // counters.
                                        if(item.category_readed == 1) {
                                            item.markedAsUnread = false;
                                            InoReaderApp.dataManager.decrementUnreadCounters(position);
                                        }
                                        else {
                                            item.markedAsUnread = true;
                                            InoReaderApp.dataManager.incrementUnreadCounters(position);
                                        }

                                        // View-level colors follow the new read state directly
                                        // from readAlpha; the boldTexts exception is not checked
                                        // here. The spans built below do check boldTexts.
                                        if (item.category_readed == 0) {
                                            textContent.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                                            titleText.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                                            dateText.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                                            magicText.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                                        } else {
                                            textContent.setTextColor(Colors.withAlpha(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme], readAlpha));
                                            titleText.setTextColor(Colors.withAlpha(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme], readAlpha));
                                            dateText.setTextColor(Colors.withAlpha(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme], readAlpha));
                                            magicText.setTextColor(Colors.withAlpha(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme], readAlpha));
                                        }

                                        ((ImageView) layout.findViewById(R.id.read_img)).setColorFilter(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                                        ((ImageView)layout.findViewById(R.id.read_img)).setImageResource(item.category_readed == 0 ? R.drawable.ic_action_read : R.drawable.ic_action_unread);

                                        // Sizes and the magazine line cap are reapplied, so an
                                        // annotation's smaller cap is replaced by maxLines.
                                        textContent.setTextSize(titleSize);
                                        titleText.setTextSize(dateSize);
                                        dateText.setTextSize(dateSize);
                                        textContent.setMaxLines(maxLines);

                                        int annotationColor;
                                        int textColor;
                                        int authorColor;
                                        if(!boldTexts && item.category_readed != 0) {
                                            annotationColor = Colors.withAlpha(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme], readAlpha);
                                            textColor = Colors.withAlpha(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme], readAlpha);
                                            authorColor = Colors.withAlpha(Colors.CONTENT_PRIMARY_TEXT[Colors.currentTheme], readAlpha);
                                        }
                                        else {
                                            annotationColor = Colors.CONTENT_MAIN_TEXT[Colors.currentTheme];
                                            textColor = Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme];
                                            authorColor = Colors.CONTENT_PRIMARY_TEXT[Colors.currentTheme];
                                        }

                                        // The text is rebuilt with the full article text, whether
                                        // or not an annotation is shown.
                                        if (!item.articleType.equals("microblog")) {
                                            //======== RSS FEED ========

                                            SetSpannedText(item, textContent, item.title, item.textContent,
                                                    0, 0, titleSize,
                                                    contentSize,
                                                    annotationColor, authorColor, item.commentsCount > 0);
                                        } else {
                                            //======== BLOG POST ========

                                            SetBlogText(
                                                    item,
                                                    textContent,
                                                    item.author,
                                                    item.authorHandle,
                                                    item.textContent,
                                                    0, 0, 0, titleSize, nickSize, contentSize,
                                                    annotationColor,
                                                    textColor,
                                                    authorColor,
                                                    item.commentsCount > 0
                                            );
                                        }
                                    }
                                } catch (Exception ex) {
                                }
                            } else if (side_swiped.equals("RightSwipeView"))
                                try {
                                    // Flips the starred flag, as in list mode.
                                    item.category_fav = item.category_fav == 0 ? 1 : 0;

                                    List<NameValuePair> postActionEx = new ArrayList<NameValuePair>();
                                    // "a" when now starred, "r" when not.
                                    postActionEx.add(new NameValuePair(item.category_fav != 0 ? "a" : "r", "user/-/state/com.google/starred"));
                                    postActionEx.add(new NameValuePair("i", Long.toString(item.id)));

                                    MessageToServer.SendEditTagToServer(postActionEx, "", position);

                                    InoReaderApp.dataManager.incDecStarred(item.category_fav == 0 ? -1 : 1);

                                    ((ImageView) layout.findViewById(R.id.star_img)).setColorFilter(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                                    ((ImageView)layout.findViewById(R.id.star_img)).setImageResource(item.category_fav == 0 ? R.drawable.ud_save_for_later_black : R.drawable.ud_save_for_later_white);

                                    // The star pops in with an overshoot, after 250 ms, over 300
                                    // ms.
                                    if (item.category_fav != 0) {
                                        starImage.setVisibility(View.VISIBLE);
                                        starImage.setImageResource(R.drawable.ud_star);

                                        Animation anim = new ScaleAnimation(
                                                0f, 1f, // Start and end values for the X axis scaling
                                                0f, 1f, // Start and end values for the Y axis scaling
                                                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                                                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
                                        anim.setDuration(300); // animation duration in milliseconds
                                        anim.setStartOffset(250);
                                        anim.setInterpolator(new OvershootInterpolator(3));
                                        starImage.startAnimation(anim);
                                    } else {
                                        // Made INVISIBLE before the shrink animation starts, then
                                        // GONE once it ends.
                                        starImage.setVisibility(View.INVISIBLE);

                                        Animation anim = new ScaleAnimation(
                                                1f, 0f, // Start and end values for the X axis scaling
                                                1f, 0f, // Start and end values for the Y axis scaling
                                                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                                                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
                                        anim.setDuration(300); // animation duration in milliseconds
                                        anim.setStartOffset(250);
                                        anim.setInterpolator(new AnticipateInterpolator(3));
                                        starImage.startAnimation(anim);
                                        anim.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation arg0) {
                                            }
                                            @Override
                                            public void onAnimationRepeat(Animation arg0) {
                                            }
                                            @Override
                                            public void onAnimationEnd(Animation arg0) {
                                                // GONE at the end so the space closes.
                                                starImage.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                } catch (Exception ex) {
                                }
                        };

                        @Override
                        public void onClose(SwipeLayout layout) {
                        };

                        @Override
                        public void onActionStart(SwipeLayout layout) {
                            Log.i("INOREADER", "=== SWIPE onActionStart: ");
                            // Pull-to-refresh is disabled while swiping unless a refresh is
                            // already running.
                            if (refresh != null && !refresh.isRefreshing())
                                refresh.setEnabled(false);
                        }

                        @Override
                        public void onActionStop(SwipeLayout layout) {
                            Log.i("INOREADER", "=== SWIPE onActionStop: ");
                            // Re-enabled once the swipe stops.
                            if (refresh != null && !refresh.isRefreshing())
                                refresh.setEnabled(true);
                        }

                    });
                    // New rows start closed.
                    swipeLayout.close(true, false);
                    return view;
                }

                // Users who are not logged in get a closed, disabled swipe layout.
                SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(R.id.art_item_magazine_swipe);
                if (swipeLayout != null) {
                    swipeLayout.close(true, false);
                    swipeLayout.setSwipeEnabled(false);
                }

                return view;
    		}
        } catch (Exception e) {
            Log.e("INOREADER", "AdapterArticles getView exception: " + e.toString());
            // Any exception while building the row is logged and replaced by the empty layout, so
            // one bad article does not break the list.
            return inflater.inflate(R.layout.item_empty, null);
        }
	}

    /**
     * Turns the crawl time of the article at this index in the data manager's list into a short
     * age. Under 2 minutes gives "now", under an hour "Nm", under a day "Nh", under a week "Nd",
     * and under 50,400 minutes (35 days) weeks. Anything older gives the month and year. Card mode
     * passes the element index, so it matches that list rather than the row.
     */
    String getTime(int position) {
        // An index past the list gives an empty age instead of an exception.
        if (position >= InoReaderApp.dataManager.mListInoArticles.size())
            return "";

        // The crawl time in milliseconds is converted through its string form to a double, then
        // back to a long below.
        double creationtime = Double.parseDouble(String.valueOf(InoReaderApp.dataManager.mListInoArticles.get(position).crawlTimeMsec));
        // Integer division gives whole minutes since the crawl.
        long ticks = (System.currentTimeMillis() - (long) creationtime) / 60000;
        if (ticks < 2)
            return "now";
        if (ticks < 60)
            return ticks + "m";
        if (ticks >= 60 && ticks < 24 * 60)
            return ticks / 60 + "h";
        if (ticks >= 24 * 60 && ticks < 24 * 7 * 60)
            return ticks / (24 * 60) + "d";
        // Weeks are rounded with a +0.33 bias. For example, 13,000 minutes is 13,000 / 10,080 ≈
        // 1.29, plus 0.33 gives 1.62, which rounds to "2w"; 11,000 minutes gives 1.09 + 0.33 =
        // 1.42, or "1w".
        if (ticks >= 24 * 7 * 60 && ticks < 50400)
            return Math.round(ticks / (24.0f * 7 * 60) + 0.33) + "w";
        if (ticks >= 50400) {
            Date date = new Date(Long.valueOf((long) creationtime));
            // SimpleDateFormat uses the default locale, so month names follow the device language.
            SimpleDateFormat formatter = new SimpleDateFormat("MMM yyyy");
            return formatter.format(date);
        }
        return "";
    }

    /**
     * Returns a square, tinted copy of a drawable resource. mutate() gives the wrapped drawable
     * its own state, so the tint does not leak to other users of the same resource. Bounds are set
     * because ImageSpan draws with the drawable's bounds.
     */
    private Drawable getTintedDrawable(int resId, int color, int size) {
        Drawable icon = DrawableCompat.wrap(ContextCompat.getDrawable(InoReaderApp.context, resId));
        DrawableCompat.setTint(icon.mutate(), color);
        icon.setBounds(0, 0, size, size);
        return icon;
    }

    /**
     * Builds a TextView's text from a styled first part (`nick`, the title) and an optional
     * preview of `content`. Sizes are dp values multiplied by density. Type-1 highlights are
     * applied to the first part and type-2 highlights to the preview. Any exception is logged and
     * the view keeps whatever text it had.
     */
    void SetSpannedText(InoFeedArticle article, TextView textView, String nick, String content, int nickStyle, int messageStyle,
                        int nickSize, int messageSize, int nickColor, int messageColor, boolean cacheMode) {
        try {

            // Resets the view's typeface; the spans below set the real font families.
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            // With comments (cacheMode), a leading space is reserved and later covered by the
            // comment icon.
            String sComment = cacheMode ? (" " + nick) : nick;
            // A preview starts on a new line after the title.
            if (content.length() > 0)
                sComment = sComment + "\n";

            // Converts dp to pixels for the span. For example, size 16 at density 2.75 gives 44
            // px.
            int ns = (int) (nickSize * InoReaderApp.context.getResources().getDisplayMetrics().density);
            TextAppearanceSpan tSpan = new TextAppearanceSpan("sans-serif-medium", nickStyle, ns, null,  null);
            SpannableStringBuilder s = new SpannableStringBuilder(sComment);
            s.setSpan(tSpan, 0, sComment.length(), 0);
            s.setSpan(new ForegroundColorSpan(nickColor), 0, sComment.length(), 0);

            // the leading space is replaced by the comment icon, shifting highlight ranges by one
            int offset = 0;
            if (cacheMode) {
                offset = 1;
                // The icon is tinted with the title color and sized to the title's pixel size.
                Drawable ico = getTintedDrawable(R.drawable.channel_comment, nickColor, tSpan.getTextSize());
                // The icon span replaces only the reserved space at index 0.
                s.setSpan(new ImageSpan(ico, ImageSpan.ALIGN_CENTER), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }

            // Type-1 sections highlight the title. Their ranges are shifted by one when the icon
            // space is present; color is a 1-based index into the theme's highlight colors.
            if (article.highlightedSections.size() > 0) {
                for (InoHighlightedSection hssec : article.highlightedSections)
                    if (hssec.type == 1) {
                        s.setSpan(new BackgroundColorSpan(Colors.HIGHLIGHT_COLORS[Colors.currentTheme][hssec.color - 1]), hssec.range.start + offset, hssec.range.end + offset, 0);
                    }
            }

            if (content.length() > 0) {
                // The orientation is checked each time, so a rotation changes the preview length
                // on the next render.
                MAX_SMALL_LENTGTH = InoReaderApp.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT ? MAX_SMALL_LENTGTH_PORTRAIT : MAX_SMALL_LENTGTH_LANSCAPE;
                // max is the preview length: the content length, capped at the limit.
                int max = content.length() > MAX_SMALL_LENTGTH ? MAX_SMALL_LENTGTH : content.length();

                // The content is cut at the limit with no ellipsis.
                String preview = content.length() > MAX_SMALL_LENTGTH ? content.substring(0, MAX_SMALL_LENTGTH) : content;

                SpannableStringBuilder p = new SpannableStringBuilder(preview);

                ns = (int) (messageSize * InoReaderApp.context.getResources().getDisplayMetrics().density);
                // The preview uses the regular sans-serif family at messageSize dp.
                tSpan = new TextAppearanceSpan("sans-serif", messageStyle, ns, null,  null);

                p.setSpan(tSpan, 0, max, 0);
                p.setSpan(new ForegroundColorSpan(messageColor), 0, max, 0);

                if (article.highlightedSections.size() > 0) {
                    for (InoHighlightedSection hssec : article.highlightedSections)
                        if (hssec.type == 2) {
                            // Type-2 ranges are relative to the content start. Only sections that
                            // end inside the preview are drawn, so a section cut off by the limit
                            // gets no highlight.
                            if (hssec.range.end <= max)
                                p.setSpan(new BackgroundColorSpan(Colors.HIGHLIGHT_COLORS[Colors.currentTheme][hssec.color - 1]), hssec.range.start, hssec.range.end, 0);
                        }
                }
                // append copies the preview's spans into the combined text.
                s.append(p);
            }
            textView.setText(s);
        } catch (Exception e) {
            Log.e("INOREADER", "SetSpannedText exception: " + e.toString());
        }
    }


    void SetBlogText(InoFeedArticle article, TextView textView, String nick, String author_id, String content, int nickStyle, int authorStyle, int messageStyle,
                     int nickSize, int authorSize, int messageSize, int nickColor, int authorColor, int messageColor, boolean cacheMode) {
        try {

            textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

            // The leading space for the comment icon, as in SetSpannedText.
            String sComment = cacheMode ? (" " + nick) : nick;
            // Type-1 ranges shift by one when the icon space is present.
            int offset = cacheMode ? 1 : 0;

            int ns = (int) (nickSize * InoReaderApp.context.getResources().getDisplayMetrics().density);
            TextAppearanceSpan tSpan = new TextAppearanceSpan("sans-serif-medium", nickStyle, ns, null,  null);

            SpannableStringBuilder s = new SpannableStringBuilder(sComment);

            s.setSpan(tSpan, 0, sComment.length(), 0);
            s.setSpan(new ForegroundColorSpan(nickColor), 0, sComment.length(), 0);

            if (cacheMode) {
                Drawable ico = getTintedDrawable(R.drawable.channel_comment, nickColor, tSpan.getTextSize());
                // The icon span covers only index 0.
                s.setSpan(new ImageSpan(ico, ImageSpan.ALIGN_CENTER), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Type-1 highlights are skipped for microblog posts; for other articles they land on
            // the nick text.
            if(!article.articleType.equals("microblog") && article.highlightedSections.size() > 0) {
                for (InoHighlightedSection hssec : article.highlightedSections)
                    if (hssec.type == 1) {
                        s.setSpan(new BackgroundColorSpan(Colors.HIGHLIGHT_COLORS[Colors.currentTheme][hssec.color - 1]), hssec.range.start + offset, hssec.range.end + offset, 0);
                    }
            }

            // A non-empty handle is appended after a space with an "@" in front, with its own size
            // and color.
            if (author_id.length() > 0) {
                sComment = " @" + author_id;
                SpannableStringBuilder a = new SpannableStringBuilder(sComment);

                ns = (int) (authorSize * InoReaderApp.context.getResources().getDisplayMetrics().density);
                tSpan = new TextAppearanceSpan("sans-serif", authorStyle, ns, null,  null);

                a.setSpan(tSpan, 0, sComment.length(), 0);
                a.setSpan(new ForegroundColorSpan(authorColor), 0, sComment.length(), 0);
                s.append(a);
            }

            //expanded blog text
            if (content.length() > 0) {
                // The body always starts on a new line.
                s.append(new SpannableStringBuilder("\n"));

                // The preview limit is chosen by the current orientation.
                MAX_SMALL_LENTGTH = InoReaderApp.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT ? MAX_SMALL_LENTGTH_PORTRAIT : MAX_SMALL_LENTGTH_LANSCAPE;
                int max = content.length() > MAX_SMALL_LENTGTH ? MAX_SMALL_LENTGTH : content.length();

                // The body is cut at the limit with no ellipsis.
                String preview = content.length() > MAX_SMALL_LENTGTH ? content.substring(0, MAX_SMALL_LENTGTH) : content;

                SpannableStringBuilder p = new SpannableStringBuilder(preview);

                ns = (int) (messageSize * InoReaderApp.context.getResources().getDisplayMetrics().density);
                tSpan = new TextAppearanceSpan("sans-serif", messageStyle, ns, null,  null);

                p.setSpan(tSpan, 0, max, 0);
                p.setSpan(new ForegroundColorSpan(messageColor), 0, max, 0);

                //highlight cues
                if (article.highlightedSections.size() > 0) {
                    // If the preview starts with a newline (as in the card's "\n" + text), type-2
                    // ranges are shifted by one so they still cover the intended words. For
                    // example, "\nHello world" with range 0-5 highlights indices 1-6, "Hello".
                    boolean nl = preview.startsWith("\n");
                    int delta = nl ? 1 : 0;
                    for (InoHighlightedSection hssec : article.highlightedSections)
                        if (hssec.type == 2) {
                            if (hssec.range.end <= max)
                                p.setSpan(new BackgroundColorSpan(Colors.HIGHLIGHT_COLORS[Colors.currentTheme][hssec.color - 1]), hssec.range.start + delta, hssec.range.end + delta, 0);
                        }
                }
                // The body's spans are copied along with it when appended.
                s.append(p);
            }
            textView.setText(s);
        } catch (Exception e) {
            Log.e("INOREADER", "SetSpannedText exception: " + e.toString());
        }
    }

    // make sure the whole lines are annotated
    // note that what you give to this function isn't exactly what will get annotated,
    // but what will get annotation along with the paragraph
    private void addParagraphSpan(final Spannable text, final Object what, final int start0, final int end0) {
        // Widens the range to whole lines: the start moves back to the character after the
        // previous '\n', and the end moves forward to just after the next '\n'. For example, in
        // "ab\ncd\nef", range 4-5 becomes 3-6, the whole "cd\n". A range that already starts or
        // ends at 0 or at the text end is left as it is at that side.
        final int textLength = text.length();
        int start = start0, end = end0;

        // Only moves the start when it is inside the text and not already at a line start.
        if (start != 0 && start != textLength)
            if (text.charAt(start - 1) != '\n')
                do
                    start--;
                while (start > 0 && text.charAt(start - 1) != '\n');

        // Only moves the end when it is inside the text and not already just after a newline.
        if (end != 0 && end != textLength)
            if (text.charAt(end - 1) != '\n')
                do
                    end++;
                while (end < textLength && text.charAt(end - 1) != '\n');

        // SPAN_PARAGRAPH spans must start and end on paragraph boundaries, which the widening
        // above provides.
        text.setSpan(what, start, end, Spanned.SPAN_PARAGRAPH);
    }


    /**
     * Estimates how many characters a preview may hold: three times the number of "i" glyphs at 12
     * sp that fit across the display. For example, a 1080 px width and a 9 px glyph give 3 × 120 =
     * 360. The landscape limit uses displayHeight, the other side captured at construction. A
     * zero-width glyph falls back to 1000 characters.
     */
    void initMaxLegth() {
        //init max preview length from the width of a small character
        TextView tv = new TextView(activity);
        // A throwaway TextView supplies the paint for measuring at 12 sp.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        Rect bounds = new Rect();
        Paint textPaint = tv.getPaint();
        // getTextBounds gives the pixel box of the drawn glyph.
        textPaint.getTextBounds("i", 0, 1, bounds);
        bounds.height();
        int w = bounds.width();
        // The zero check also prevents division by zero.
        if (w > 0) {
            MAX_SMALL_LENTGTH_PORTRAIT = 3 * (displayWidth / w);
            MAX_SMALL_LENTGTH_LANSCAPE = 3 * (displayHeight / w);
        } else {
            MAX_SMALL_LENTGTH_PORTRAIT = 1000;
            MAX_SMALL_LENTGTH_LANSCAPE = 1000;
        }
        // The current value is picked for the present orientation; the span builders pick again
        // each time they run.
        MAX_SMALL_LENTGTH = InoReaderApp.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT ? MAX_SMALL_LENTGTH_PORTRAIT : MAX_SMALL_LENTGTH_LANSCAPE;
        Log.i("INOREADER", " ===== MAX_SMALL_LENTGTH = " + MAX_SMALL_LENTGTH);
    }

    //take in account the viewtype and the device type
    void initFontSizes() {
        // Sets title, author, body and date sizes plus the magazine line cap, from the large-font
        // setting, card mode and tablet flag. For example, a phone with normal fonts gets
        // 16/14/14/12 and 4 lines. Card and non-card values differ only for large fonts on a
        // tablet (title 22 vs 20).
        if (InoReaderApp.settings.GetLargeFonts()) {
            // Without braces, the first else belongs to the tablet check and the second to the
            // view-type check.
            if (viewType == 2)
                if (InoReaderApp.isTablet) {
                    titleSize = 22;
                    nickSize = 18;
                    contentSize = 18;
                    dateSize = 14;
                    maxLines = 3;
                } else {
                    titleSize = 18;
                    nickSize = 16;
                    contentSize = 16;
                    dateSize = 14;
                    maxLines = 3;
                }
            else {
                if (InoReaderApp.isTablet) {
                    titleSize = 20;
                    nickSize = 18;
                    contentSize = 18;
                    dateSize = 14;
                    maxLines = 3;
                } else {
                    titleSize = 18;
                    nickSize = 16;
                    contentSize = 16;
                    dateSize = 14;
                    maxLines = 3;
                }
            }
        } else { //small font or normal font
            // Normal and small fonts share one table; only phones get 4 lines.
            if (viewType == 2)
                if (InoReaderApp.isTablet) {
                    titleSize = 18;
                    nickSize = 16;
                    contentSize = 16;
                    dateSize = 12;
                    maxLines = 3;
                } else {
                    titleSize = 16;
                    nickSize = 14;
                    contentSize = 14;
                    dateSize = 12;
                    maxLines = 4;
                }
            else {
                if (InoReaderApp.isTablet) {
                    titleSize = 18;
                    nickSize = 16;
                    contentSize = 16;
                    dateSize = 12;
                    maxLines = 3;
                } else {
                    titleSize = 16;
                    nickSize = 14;
                    contentSize = 14;
                    dateSize = 12;
                    maxLines = 4;
                }
            }
        }
    }

    /**
     * Builds a rectangular drawable whose vertical gradient is regenerated for each size through a
     * ShaderFactory. It is dark at the top, light through the middle and darkest at the bottom,
     * which keeps light text over a photo readable.
     */
    PaintDrawable getGradient() {

        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // Nine stops with a fixed RGB and rising or falling alpha. The two 0.12 values
                // keep the middle band flat.
                int c1 = Colors.rgba(16, 14, 26, 0.5f);
                int c2 = Colors.rgba(16, 14, 26, 0.31f);
                int c3 = Colors.rgba(16, 14, 26, 0.23f);
                int c4 = Colors.rgba(16, 14, 26, 0.15f);
                int c5 = Colors.rgba(16, 14, 26, 0.12f);
                int c6 = Colors.rgba(16, 14, 26, 0.12f);
                int c7 = Colors.rgba(16, 14, 26, 0.23f);
                int c8 = Colors.rgba(16, 14, 26, 0.6f);
                int c9 = Colors.rgba(16, 14, 26, 0.8f);

                // Any theme other than 0 uses black, with stronger alpha at the top two stops.
                if (Colors.currentTheme != 0) {
                    c1 = Colors.rgba(0, 0, 0, 0.9f);
                    c2 = Colors.rgba(0, 0, 0, 0.5f);
                }

                // Stop positions match the nine colors in order. The gradient spans exactly
                // 0..height, so the tile mode has no effect inside the drawable.
                return new LinearGradient(0, 0, 0, height, new int[]{c1, c2, c3, c4, c5, c6, c7, c8, c9},
                        new float[]{0f, 0.06f, 0.13f, 0.21f, 0.28f, 0.43f, 0.59f, 0.83f, 1},
                        Shader.TileMode.REPEAT);
            }
        };

        // A PaintDrawable with a RectShape calls the factory whenever its bounds change.
        PaintDrawable p = new PaintDrawable();
        p.setShape(new RectShape());
        p.setShaderFactory(sf);
        return p;

    }


    /**
     * Returns the text shown above an article. The first annotation's "text" is preferred, then
     * its "note", prefixed with a bullet colored like the star. With no annotations, the original
     * origin title is returned, colored with the accent outside card mode. Returns null when there
     * is nothing to show or the JSON cannot be read.
     */
    SpannableStringBuilder annotationString(InoFeedArticle article) {
        String annotation = null;
        if (article.annotations != null && article.annotations.length() > 0) {
            try {
                // Only the first annotation is read; a null or empty "text" falls back to "note".
                if (!article.annotations.getJSONObject(0).isNull("text") && article.annotations.getJSONObject(0).getString("text").length() > 0)
                    annotation = article.annotations.getJSONObject(0).getString("text");
                else if (!article.annotations.getJSONObject(0).isNull("note") && article.annotations.getJSONObject(0).getString("note").length() > 0)
                    annotation = article.annotations.getJSONObject(0).getString("note");
                // An annotation whose text and note are both missing or empty gives null.
                if (annotation != null) {
                    // The bullet and a space come first; only the bullet (index 0) gets the star
                    // color.
                    SpannableStringBuilder annotationSpan = new SpannableStringBuilder("\u25cf " + annotation);
                    annotationSpan.setSpan(new ForegroundColorSpan(Colors.INOSTAR_COLOR[Colors.currentTheme]), 0, 1, 0);
                    return annotationSpan;
                } else return null;
            } catch (JSONException e) {
            }
        } else {
            // When there are no annotations, a non-empty original origin title is used instead.
            if (article.original_origin_title != null && article.original_origin_title.length() > 0) {
                annotation = article.original_origin_title;
                SpannableStringBuilder annotationSpan = new SpannableStringBuilder(annotation);
                // In card mode the span is left uncolored, so the card's text color applies.
                if (viewType != 2)
                    annotationSpan.setSpan(new ForegroundColorSpan(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]), 0, annotation.length(), 0);
                return annotationSpan;
            }
            return null;
        }
        return null;
    }

    /**
     * Bolds the first occurrence of each term in the sentence at the view's own size. A term not
     * found gives indexOf −1, setSpan throws, and that term is skipped. An empty term gives an
     * empty span.
     */
    void SetSuggestionText(TextView textView, String sourceString, String[] terms) {
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        SpannableStringBuilder spannableText = new SpannableStringBuilder(sourceString);

        for (int i = 0; i < terms.length; i++) {
            try {
                // Only the first match is bolded, so a term repeated in the sentence is bolded
                // once.
                int startTitleBlack = sourceString.indexOf(terms[i]);
                int endTitleBlack = startTitleBlack + terms[i].length();
                spannableText.setSpan(new TextAppearanceSpan("sans-serif", Typeface.BOLD, (int) textView.getTextSize(), null,  null), startTitleBlack, endTitleBlack, 0);
            } catch (Exception e) {
            }
        }

        // The view's text is set even if every term failed, so it always shows the plain sentence.
        textView.setText(spannableText);
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, so callers must read articles from the shared Vector
        // rather than through the adapter.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position itself, so ids are not stable across data changes.
        return position;
    }
}
