/*
 * Shows the articles of one feed in a pull-to-refresh list, loads them page by page from the
 * stream contents endpoint, and lets the user subscribe to the feed. onCreateView copies the
 * fragment arguments into the shared InoReaderApp.dataManager, builds the list and an optional
 * feed header, and wires the listeners. AddPopArticles builds the request URL and starts a
 * PopArticlesAdd task, which fetches in the background and then replaces or extends
 * dataManager.mListInoArticles on the UI thread. Three flags stop requests from overlapping or
 * firing after the last page: mArticlesLoading, mScrolling and catalogDone. openArticlesMenu opens
 * a side dialog that changes sort order, filter and view type, and each change resets the paging
 * state before reloading.
 */
package com.obroto.inoreader.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.EditSubscriptionsActivity;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.activities.PageActivity;
import com.obroto.inoreader.activities.UsersActivity;
import com.obroto.inoreader.adapters.ArticlesAdapter;
import com.obroto.inoreader.datamanager.DataManager;
import com.obroto.inoreader.dialogs.UpgradeDialog;
import com.obroto.inoreader.httpreq.JsonInoArticles;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.inotypes.CategoriesChild;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.ConnectedUser;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoFeedArticleResult;
import com.obroto.inoreader.inotypes.InoProfile;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.jellytogglebutton.JellyToggleButton;
import com.obroto.inoreader.jellytogglebutton.State;
import com.obroto.inoreader.listviews.ArtRefreshList;
import com.obroto.inoreader.login.DiscoveryActivity;
import com.obroto.inoreader.swipetoloadlayout.OnLoadMoreListener;
import com.obroto.inoreader.swipetoloadlayout.OnRefreshListener;
import com.obroto.inoreader.swipetoloadlayout.SwipeToLoadLayout;
import com.obroto.inoreader.swipetoloadlayout.layouts.SwipeLoadMoreFooterView;
import com.obroto.inoreader.swipetoloadlayout.layouts.SwipeRefreshHeaderView;
import com.obroto.inoreader.userlanding.UserSignInActivity;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

import java.net.URLEncoder;
import java.util.List;

/**
 * As an AppActionListener, this fragment scrolls its list back to the top when the action bar is
 * tapped, and it does nothing on a theme change. Several fields are static, so every instance
 * shares them, and the nested task and the posted runnables reach them without an outer reference.
 */
public class ArtPop extends Fragment implements AppActionListener {

    /**
     * Static list view that the scroll listener, the posted selection runnables and the view-type
     * switches all use. onDestroy sets it to null.
     */
    static ListView listFeeds;
    Context context;
    /**
     * Adapter built in onCreateView over the shared dataManager.mListInoArticles list. Any change
     * to that list must be followed by notifyDataSetChanged on this adapter. onDestroy frees it
     * and sets it to null, which is why RemoveLoadingItem and onPostExecute check it for null
     * first.
     */
    static ArticlesAdapter adaptArticles;
    final int[] prevScrollState = new int[]{0};
    int prevFirstVisibleItem;
    /**
     * Base stream URL for the current feed, without a query string. AddPopArticles appends every
     * parameter to it.
     */
    static String feedName;
    /**
     * Full-screen loading overlay. The PopArticlesAdd constructor shows it for a first-page load
     * that is not a pull-to-refresh, and onPostExecute hides it.
     */
    RelativeLayout rlLoadArticles;
    Button buttonSubscribe;
    /**
     * Catalogue entry passed in the arguments as a Serializable; it may be null. It decides
     * whether the subscribe button shows, supplies the header when feed_idx gives none, and is
     * forwarded to PageActivity and the sign-in screen.
     */
    CategoriesChild subscription;

    /**
     * The page request now in flight, or null. onPostExecute merges results only while this is
     * still non-null, so clearing it throws away a pending result.
     */
    static PopArticlesAdd pfa;

    /**
     * Query suffix that AddPopArticles appends only when no user is logged in. It stays empty
     * until onCreateView fills it.
     */
    String skipAuth;

    /**
     * True while a page load started by the scroll listener is running. onPostExecute appends to
     * the list when this is set and replaces the list when it is clear, except during a
     * pull-to-refresh.
     */
    static boolean mScrolling;

    private SwipeToLoadLayout swipeToLoadLayout;

    /**
     * Fragments are recreated through their public no-argument constructor, so all setup from
     * arguments waits until onCreateView.
     */
    public ArtPop() {
        skipAuth = "";
        buttonSubscribe = null;
    }


    /**
     * Expects arguments carrying item_id, item_title, item_url and an optional subscription.
     * item_url must be non-null because it is URL-encoded below. Loading does not start here: the
     * first page comes from the scroll listener, which fires once the list is laid out.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i("INOREADER","ArtPop onCreateView");

        View root = inflater.inflate(R.layout.art_popular, container, false);
        root.setOnClickListener(null);
        root.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        context = getActivity();

        // Opting into the options menu and invalidating it makes onCreateOptionsMenu rebuild the
        // toolbar items for this fragment.
        this.setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();

        skipAuth = "&ino=reader&skip_auth=1";

        // The arguments are copied into dataManager, not kept locally. addSubscription,
        // openArticlesMenu and the view-style calls read item_id and item_url from there.
        InoReaderApp.dataManager.item_id = getArguments().getString("item_id");
        InoReaderApp.dataManager.item_title = getArguments().getString("item_title");
        InoReaderApp.dataManager.item_url = getArguments().getString("item_url");

        subscription = (CategoriesChild)getArguments().getSerializable("subscription");

        prevFirstVisibleItem = 0;

        // URLEncoder turns the feed URL into a single path segment, so characters such as ':' and
        // '/' become %3A and %2F instead of splitting the path.
        feedName = InoReaderApp.server_address + "stream/contents/feed/" + URLEncoder.encode(InoReaderApp.dataManager.item_url);

        // dataManager is shared across screens. A flag left set by an earlier screen would make
        // AddPopArticles refuse every request, so it is cleared here.
        InoReaderApp.dataManager.mArticlesLoading = false;

        buttonSubscribe = (Button) root.findViewById(R.id.buttonSubscribe);

        GradientDrawable gd = new GradientDrawable();
        // Gives the subscribe button a flat theme-coloured fill with 5dp rounded corners in place
        // of its default background.
        gd.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]); // Changes this drawbale to use a single color instead of a gradient
        gd.setCornerRadius(UIutils.dp2px(5));
        buttonSubscribe.setBackground(gd);
        buttonSubscribe.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

        // The subscription's own flag, when there is one, takes precedence over the global
        // isSubscribed flag for hiding the button.
        if(subscription != null) {
            buttonSubscribe.setVisibility(subscription.subscribedForFeed ? View.GONE : View.VISIBLE);
        } else {
            buttonSubscribe.setVisibility(InoReaderApp.isSubscribed ? View.GONE : View.VISIBLE);
        }


        // ----- SwipeToLoad
        swipeToLoadLayout = root.findViewById(R.id.content_list);

        // A pull-to-refresh clears catalogDone and continuation so paging starts again from the
        // first page. Because the layout is refreshing when the result arrives, onPostExecute
        // clears the old list before adding the new items.
        swipeToLoadLayout.setRefreshEnabled(true);
        swipeToLoadLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onPrepare() {
            }

            @Override
            public void onRefresh() {
                InoReaderApp.dataManager.catalogDone = false;
                InoReaderApp.dataManager.continuation = "";
                AddPopArticles();
            }
        });

        ((SwipeRefreshHeaderView) swipeToLoadLayout.headerView()).textReleaseToRefresh = getString(R.string.pull_to_refresh_release_label);
        ((SwipeRefreshHeaderView) swipeToLoadLayout.headerView()).textSwipeToRefresh = getString(R.string.pull_to_refresh_pull_label);
        ((SwipeRefreshHeaderView) swipeToLoadLayout.headerView()).textRefreshing = getString(R.string.pull_to_refresh_refreshing_label);
        ((SwipeRefreshHeaderView) swipeToLoadLayout.headerView()).textComplete = "";

        // Load-more on the swipe layout is off, and its listener and footer texts are left empty.
        // Paging is driven by listScrolled instead.
        swipeToLoadLayout.setLoadMoreEnabled(false);
        swipeToLoadLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onPrepare() {
            }

            @Override
            public void onLoadMore() {
            }
        });
        ((SwipeLoadMoreFooterView) swipeToLoadLayout.footerView()).textReleaseToLoadMore = "";
        ((SwipeLoadMoreFooterView) swipeToLoadLayout.footerView()).textSwipeToLoadMore = "";
        ((SwipeLoadMoreFooterView) swipeToLoadLayout.footerView()).textLoadingMore = "";

        // ----- SwipeToLoad


        listFeeds = (ListView) root.findViewById(R.id.swipe_target);
        listFeeds.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        Colors.setScrollBarColor(listFeeds,Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        // The density is rounded before it is multiplied, so the padding is 72 times a whole
        // number. Density 1.5 rounds to 2 and gives 144px, density 2.625 rounds to 3 and gives
        // 216px, and density 0.75 rounds to 1 and gives 72px.
        float dpScale = getResources().getDisplayMetrics().density;
        int paddingPixel = 72 * Math.round(dpScale);

        listFeeds.setPadding(0, 0, 0, paddingPixel);
        // With clipToPadding off, rows keep drawing into the bottom padding while scrolling, and
        // the last row can still scroll clear of it.
        listFeeds.setClipToPadding(false);

        // The header data comes from the subscription argument, but a valid dataManager.feed_idx
        // overrides it with that entry of mCategoriesChild.
        CategoriesChild s = subscription;

        if(InoReaderApp.dataManager.feed_idx >= 0 && InoReaderApp.dataManager.feed_idx < InoReaderApp.dataManager.mCategoriesChild.size()) {
            s = InoReaderApp.dataManager.mCategoriesChild.get(InoReaderApp.dataManager.feed_idx);
        }

        // The header is added only when a source exists, so the list has zero or one header view.
        // onItemClick subtracts getHeaderViewsCount to turn a row position into an article index.
        if (s != null) {
            View listHeaderView = inflater.inflate(R.layout.header_articles, null);
            GradientDrawable pop_frm_shape = new GradientDrawable();
            pop_frm_shape.setColor(Color.TRANSPARENT);
            // A transparent fill with a 61dp corner radius and a 3dp stroke draws a rounded ring
            // around the feed icon. The description shown below must be non-null, because its
            // length is read directly.
            pop_frm_shape.setCornerRadius(UIutils.dp2px(61));
            pop_frm_shape.setStroke(UIutils.dp2px(3),Colors.SCELETON_COLOR[Colors.currentTheme]);

            LinearLayout popFrame = (LinearLayout) listHeaderView.findViewById(R.id.pop_frame);
            popFrame.setBackground(pop_frm_shape);

            ImageView imgIco = (ImageView) listHeaderView.findViewById(R.id.pop_img);
            InoReaderApp.dataManager.imageLoader.DisplayCategoriesChildBig(s, imgIco);
            ((TextView) listHeaderView.findViewById(R.id.txt_title)).setText(s.title);
            ((TextView) listHeaderView.findViewById(R.id.txt_title)).setTextColor(Colors.CONTENT_PRIMARY_TEXT[Colors.currentTheme]);
            ((TextView) listHeaderView.findViewById(R.id.txt_subtitle)).setVisibility(s.description.length()>0 ?  View.VISIBLE : View.GONE);
            ((TextView) listHeaderView.findViewById(R.id.txt_subtitle)).setText(s.description);
            ((TextView) listHeaderView.findViewById(R.id.txt_subtitle)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

            ((TextView) listHeaderView.findViewById(R.id.txt_info)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            ((TextView) listHeaderView.findViewById(R.id.txt_info)).setText((UIutils.getIntAbbreviated(s.subscribers) + " " + getString(R.string.text_subscribers) + "       " + UIutils.getIntAbbreviated(s.articlesPerWeek) + " " + getString(R.string.text_articles) + "/" + getString(R.string.text_week)).toUpperCase());
            // The info line shows both counts abbreviated and in upper case, for example
            // subscriber count, then articles count per week.
            listFeeds.addHeaderView(listHeaderView);
        }

        // The adapter works on the shared mListInoArticles list directly. The loading row, the
        // no-articles row and fetched pages are all added to that same list.
        adaptArticles = new ArticlesAdapter(getActivity(),this,swipeToLoadLayout,InoReaderApp.dataManager.mListInoArticles);

        // Cards per row depend on device and orientation: 1 or 2 on phones and 2 or 3 on tablets,
        // in portrait or landscape. setOrientation changes this value again on rotation while the
        // card view is active.
        if(!InoReaderApp.isTablet) {
            adaptArticles.cardsPerRow = (InoReaderApp.getScreenOrientation(getActivity()) == Configuration.ORIENTATION_PORTRAIT) ? 1 : 2;
        } else {
            adaptArticles.cardsPerRow = (InoReaderApp.getScreenOrientation(getActivity()) == Configuration.ORIENTATION_PORTRAIT) ? 2 : 3;
        }

        listFeeds.setAdapter(adaptArticles);

        rlLoadArticles = (RelativeLayout) root.findViewById(R.id.ll_load_articles);

        listFeeds.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
            }
        });

        listFeeds.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The adapter is told the current scroll state. When scrolling stops in any view
                // other than cards (viewType 2), the visible rows are rebound.
                adaptArticles.listScrollState = scrollState;
                if(adaptArticles.listScrollState == SCROLL_STATE_IDLE && InoReaderApp.dataManager.viewType != 2) {
                    Log.i("INOREADER","=== onScrollStateChanged notify ===");
                    adaptArticles.notifyDataSetChanged();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires on every scroll step and also after layout. This is how the first page
                // gets requested.
                listScrolled(firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });

        listFeeds.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Header rows give a negative pos and are ignored. With one header, tapping
                // position 3 opens article 2.
                int pos = position - listFeeds.getHeaderViewsCount();

                try {
                    if (pos >= 0) {

                        // Articles open only when online. Offline, an information dialog is shown
                        // and the click goes no further.
                        if (!InoReaderApp.isOnline()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]) ;
                            builder.setTitle(getResources().getString(R.string.articles_message));
                            builder.setMessage(getResources().getString(R.string.articles_available_online_mode));
                            builder.setPositiveButton(getResources().getString(R.string.button_OK),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(	DialogInterface dialog, int which) {
                                        }
                                    });
                            builder.create().show();
                            return;
                        }

                        if (pos < InoReaderApp.dataManager.mListInoArticles.size()) {

                            // Entries whose visual value is negative are not opened.
                            if (InoReaderApp.dataManager.mListInoArticles.get(pos).visual >= 0) {

                                // A pending page load is cancelled and nulled before leaving, so
                                // its result cannot reshuffle the list behind the page view. The
                                // loading row and flags are reset here because onPostExecute will
                                // not do it.
                                if (pfa != null) {
                                    pfa.cancel(true);
                                    pfa = null;
                                }
                                RemoveLoadingItem();
                                InoReaderApp.dataManager.mArticlesLoading = false;
                                ArtPop.mScrolling = false;

                                // article_idx tells PageActivity which article to show.
                                // onCreateView and onResume also use it to bring the list back to
                                // that article.
                                InoReaderApp.dataManager.article_idx = pos;

                                Intent intentPage = new Intent(getActivity().getApplicationContext(), PageActivity.class);
                                if(subscription != null) {
                                    intentPage.putExtra("subscription",subscription);
                                }
                                getActivity().startActivity(intentPage);
                                // Slides the page in from the right, with this list leaving to the
                                // left.
                                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            }
                        }

                    }
                } catch ( Exception x) {
                    // Any failure while handling the click is logged and swallowed, so the list
                    // stays usable.
                    Log.e("INOREADER","onItemClick exception: " + x.toString());
                }
            }
        });


        // A subscribe tap needs a network and a non-empty item_url. Without a login it opens the
        // sign-in screen instead of subscribing.
        buttonSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (InoReaderApp.isOnline()) {
                    if (InoReaderApp.dataManager.item_url.length() > 0) {

                        if (!InoReaderApp.dataManager.isLogged()) {

                            // article_idx -1 keeps onCreateView's position restore from running
                            // when this screen is shown again, because that check requires an
                            // index of 0 or more.
                            InoReaderApp.dataManager.article_idx = -1;
                            Intent sign = new Intent(getActivity(), UserSignInActivity.class);
                            // The extras ask the sign-in screen to open as a floating window in
                            // account-creation mode. When the feed came from the catalogue, its
                            // name and XML URL are also passed.
                            sign.putExtra("window_is_floating", true);
                            sign.putExtra("CreateAccount", true);
                            if(subscription != null) {
                                sign.putExtra("item_name", subscription.title);
                                sign.putExtra("item_xml_url", subscription.xmlUrl);
                            }
                            startActivity(sign);
                            getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                            return;
                        }

                        addSubscription();
                    }
                } else {
                    // Offline taps only show a red toast for 3000 ms; nothing is queued.
                    InoToast.show((Activity)context,"Network not responding.",Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                }
            }
        });



        adaptArticles.notifyDataSetChanged();

        // The selection is posted so it runs after the list has laid out. In card view, the
        // article index is turned into a row index: on a phone with 2 cards per row, article 7
        // becomes row 3, and on a tablet with 3 cards per row, article 7 becomes row 2.
        if (InoReaderApp.dataManager.article_idx >= 0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size()) {

            listFeeds.post(new Runnable() {
                @Override
                public void run() {
                    int idx;
                    if(!InoReaderApp.isTablet) {
                        idx = ((adaptArticles.viewType == 2) && (adaptArticles.cardsPerRow == 2)) ? (InoReaderApp.dataManager.article_idx / 2) : InoReaderApp.dataManager.article_idx;
                    } else {
                        Log.i("INOREADER", "==== ArtPop: " + InoReaderApp.dataManager.article_idx + " : " + adaptArticles.cardsPerRow);
                        idx = (adaptArticles.viewType == 2) ? (InoReaderApp.dataManager.article_idx / adaptArticles.cardsPerRow) : InoReaderApp.dataManager.article_idx;
                    }
                    listFeeds.setSelection(idx);
                }
            });

        }

        return root;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        // Rotation is handled inside this fragment, so the card grid is reflowed without
        // recreating the view.
        setOrientation(orientation);
    }

    /**
     * Works only in card view, turning the first visible row into the matching row for the new
     * cards-per-row value. On a phone, row 4 becomes firstVisItem 5: portrait gives row 10 and
     * landscape gives row 2. On a tablet, the old cardsPerRow is read before it is reassigned: row
     * 4 at 3 per row is item 12, which becomes row 6 in portrait or row 4 in landscape.
     */
    void setOrientation(int orientation) {
        Log.i("INOREADER","setOrientation: " + orientation);
        if( InoReaderApp.dataManager.viewType == 2) {
            Log.i("INOREADER", "setOrientation firstVisItem = " + listFeeds.getFirstVisiblePosition());
            int firstVisItem = listFeeds.getFirstVisiblePosition() + 1;
            int idx = firstVisItem;
            if(!InoReaderApp.isTablet) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    adaptArticles.cardsPerRow = 1;
                    if (firstVisItem > 0) {
                        idx = firstVisItem * 2;
                    }
                } else {
                    adaptArticles.cardsPerRow = 2;
                    if (firstVisItem > 0) {
                        idx = firstVisItem / 2;
                    }
                }
            } else {
                firstVisItem = (listFeeds.getFirstVisiblePosition()*adaptArticles.cardsPerRow);
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    adaptArticles.cardsPerRow = 2;
                    idx = (int)Math.floor(firstVisItem/2.0f);
                } else {
                    adaptArticles.cardsPerRow = 3;
                    idx = (int)Math.floor(firstVisItem/3.0f);
                }
            }
            // The adapter is refreshed with the new row width first. The selection is delayed 250
            // ms so it lands after the list has laid out the new rows.
            adaptArticles.notifyDataSetChanged();
            listFeeds.clearFocus();

            int finalPos = idx;
            listFeeds.postDelayed(new Runnable() {
                public void run() {
                    Log.i("INOREADER","=====setSelection to " + finalPos);
                    listFeeds.setSelection(finalPos);
                }
            },250);
        }

    }

    @Override
    public void onThemeChanged() {

    }

    @Override
    public void onActionBarTap() {
        // Tapping the action bar scrolls the list smoothly back to the first row, the header
        // included.
        listFeeds.smoothScrollToPosition(0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i("INOREADER","ArtPop onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first stops items inflated by the activity or by an earlier call from piling
        // up. Logged-in users get the article menu, and everyone else gets the discovery menu.
        menu.clear();
        if(InoReaderApp.dataManager.isLogged()) {
            inflater.inflate(R.menu.menu_fragment_artpop, menu);
        }
        else {
            inflater.inflate(R.menu.menu_discovery, menu);
        }
        // Each icon is mutated before the tint is applied, so the colour filter does not change
        // other users of the same drawable resource. Every item in both menus is assumed to have
        // an icon, because getIcon() is used without a check.
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            Drawable drawable = item.getIcon();
            drawable.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            item.setIcon(drawable);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_articles_view_type:
                Log.i("INOREADER","ArticlesFragment action_articles_view_type");
                // The item is disabled for 500 ms so a quick double tap cannot open two option
                // dialogs.
                item.setEnabled(false);
                getView().postDelayed(new Runnable() {
                    public void run() {
                        item.setEnabled(true);
                    }
                }, 500);
                openArticlesMenu();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Switches to the list view only when attached and not already in that view. The first visible
     * row is turned into an item index using the current cardsPerRow, so card row 5 at 2 per row
     * becomes item 10. The chosen style is saved for item_id before cardsPerRow is reset to 1.
     */
    void SetListView() {

        if(isAdded()) {

            if (InoReaderApp.dataManager.viewType != 0) {

                InoReaderApp.dataManager.viewType = 0;

                int firstItem = listFeeds.getFirstVisiblePosition() * adaptArticles.cardsPerRow;

                InoReaderApp.dataManager.setItemViewStyle(InoReaderApp.dataManager.item_id, 0);

                adaptArticles.cardsPerRow = 1;

                adaptArticles.notifyDataSetChanged();

                listFeeds.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                listFeeds.setSelection(firstItem);

                listFeeds.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

            }

        }
    }

    /**
     * Same steps as SetListView, but for view type 1. The row position is turned into an item
     * index before cardsPerRow is set to 1, and the choice is saved for item_id.
     */
    void  SetMagazineView() {

        if(isAdded()) {

            if (InoReaderApp.dataManager.viewType != 1) {

                InoReaderApp.dataManager.viewType = 1;

                int firstItem = listFeeds.getFirstVisiblePosition() * adaptArticles.cardsPerRow;

                InoReaderApp.dataManager.setItemViewStyle(InoReaderApp.dataManager.item_id, 1);

                adaptArticles.cardsPerRow = 1;

                adaptArticles.notifyDataSetChanged();

                listFeeds.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                listFeeds.setSelection(firstItem);
                listFeeds.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

            }
        }
    }

    /**
     * viewType is set to 2 before setOrientation is called, because setOrientation does nothing
     * outside card view. setOrientation then sets cardsPerRow for the current orientation and
     * restores the position.
     */
    void SetCardsView() {

        if(isAdded()) {

            if (InoReaderApp.dataManager.viewType != 2) {

                InoReaderApp.dataManager.viewType = 2;

                listFeeds.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

                InoReaderApp.dataManager.setItemViewStyle(InoReaderApp.dataManager.item_id, 2);

                setOrientation(InoReaderApp.getScreenOrientation(getActivity()));

                if (InoReaderApp.dataManager.modeSearch) {
                    listFeeds.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                } else{
                    listFeeds.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                }

            }
        }
    }

    /**
     * stat 0, 1 and 2 choose all, unread-only and starred-only articles, matching the toasts
     * below. The list and every paging field are cleared, and both loading flags are reset so
     * AddPopArticles is not blocked, then the first page is requested. Any exception is swallowed.
     */
    void SetFilter(int stat) {
        try {
            if(isAdded()) {
                InoReaderApp.settings.SetArticlesFilter(stat);
                InoReaderApp.dataManager.mListInoArticles.clear();
                InoReaderApp.dataManager.article_idx = 0;
                adaptArticles.notifyDataSetChanged();
                InoReaderApp.dataManager.continuation = "";
                InoReaderApp.dataManager.art_req_nt = "";
                InoReaderApp.dataManager.dbOfset = 0;
                InoReaderApp.dataManager.mDone = false;
                ArtPop.mScrolling = false;
                InoReaderApp.dataManager.mArticlesLoading = false;
                Log.i("INOREADER", "=== 5 ===GetArticles()");
                AddPopArticles();

                switch (stat) {
                    case 0:
                        InoToast.show(getActivity(), getActivity().getResources().getString(R.string.articles_all_shown),Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme],3000);
                        break;
                    case 1:
                        InoToast.show(getActivity(), getActivity().getResources().getString(R.string.articles_unread_shown),Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme],3000);
                        break;
                    case 2:
                        InoToast.show(getActivity(), getActivity().getResources().getString(R.string.articles_starred_shown),Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme],3000);
                        break;
                    default:
                        break;
                }
            }
        } catch( Exception e) {
        }
    }


    public void openArticlesMenu(){

        // Builds a new full-screen dialog on each call. It is anchored to the top right and slides
        // in from the right over a 50% dim.
        final Dialog arts = new Dialog(context, R.style.full_screen_dialog);

        arts.getWindow().setDimAmount((float)0.5);
        arts.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationFromRight;

        arts.requestWindowFeature(Window.FEATURE_NO_TITLE);
        arts.setContentView(R.layout.art_options);
        arts.getWindow().getAttributes().gravity = Gravity.RIGHT | Gravity.TOP;

        LinearLayout art_menu_wrapper = (LinearLayout) arts.findViewById(R.id.art_menu_wrapper);
        // The wrapper fills the dialog, so a tap outside the inner menu panel closes it.
        art_menu_wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                arts.dismiss();
            }
        });

        LinearLayout art_menu = (LinearLayout) arts.findViewById(R.id.art_menu);
        art_menu.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        // ---- art_menu height
        DisplayMetrics display = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(display);
        int widthPixels = display.widthPixels;
        int heightPixels = display.heightPixels;
        // Using the larger screen side keeps the panel full height in either orientation. For
        // example, a 1080x2340 screen with a 63px status bar gives a minimum height of 2277.
        int chosenHeight = Math.max(widthPixels,heightPixels);
        art_menu.setMinimumHeight(chosenHeight - InoReaderApp.getStatusBarHeight(getActivity()));

        LinearLayout sort_ll = (LinearLayout) arts.findViewById(R.id.sort_ll);
        LinearLayout title_sort_ll = (LinearLayout) arts.findViewById(R.id.title_sort_ll);
        LinearLayout  separator_sort = (LinearLayout) arts.findViewById(R.id.separator_sort);

        LinearLayout filter_ll = (LinearLayout) arts.findViewById(R.id.filter_ll);
        LinearLayout title_filter_ll = (LinearLayout) arts.findViewById(R.id.title_filter_ll);
        LinearLayout  separator_filter = (LinearLayout) arts.findViewById(R.id.separator_filter);

        LinearLayout title_view_ll = (LinearLayout) arts.findViewById(R.id.title_view_ll);
        LinearLayout list_button = (LinearLayout) arts.findViewById(R.id.list_button);
        LinearLayout magazine_button = (LinearLayout) arts.findViewById(R.id.magazine_button);
        LinearLayout card_button = (LinearLayout) arts.findViewById(R.id.card_button);
        LinearLayout  separator_view = (LinearLayout) arts.findViewById(R.id.separator_view);

        LinearLayout group_by_ll = (LinearLayout) arts.findViewById(R.id.group_by_ll);
        LinearLayout title_group_by_ll = (LinearLayout) arts.findViewById(R.id.title_group_by_ll);
        LinearLayout  separator_group_by = (LinearLayout) arts.findViewById(R.id.separator_group_by);


        LinearLayout notifications_ll = (LinearLayout) arts.findViewById(R.id.notifications);
        LinearLayout title_not_ll = (LinearLayout) arts.findViewById(R.id.title_notifications_ll);
        LinearLayout notification_broadcasts = (LinearLayout) arts.findViewById(R.id.notification_broadcasts);
        LinearLayout notification_comments = (LinearLayout) arts.findViewById(R.id.notification_comments);
        LinearLayout  separator_notifications = (LinearLayout) arts.findViewById(R.id.separator_notifications);

        LinearLayout item_settings = (LinearLayout) arts.findViewById(R.id.item_settings);

        // For channel streams the settings row is hidden unless the host is MainActivity and a
        // connected user with that channel's user id is subscribed. substring(15) drops the
        // 15-character prefix "user/-/channel/" to get that id.
        if (InoReaderApp.dataManager.item_id.startsWith("user/-/channel/")) {
            item_settings.setVisibility(View.GONE);
            if(getActivity() instanceof MainActivity) {
                for (ConnectedUser u : InoReaderApp.dataManager.userInfo.connectedUsers) {
                    if (InoReaderApp.dataManager.item_id.substring(15).equals("" + u.userId)) {
                        if (u.isSubscribedTo) {
                            item_settings.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

        // Saved web pages and starred streams have no read filter, so the filter section is hidden
        // for them.
        if ( InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages") ||
                InoReaderApp.dataManager.item_id.endsWith("state/com.google/starred")) {
            filter_ll.setVisibility(View.GONE);
        } else{
            filter_ll.setVisibility(View.VISIBLE);
        }

        TextView label_sort = (TextView) arts.findViewById(R.id.label_sort);
        TextView label_filter = (TextView) arts.findViewById(R.id.label_filter);
        TextView label_view = (TextView) arts.findViewById(R.id.label_view);
        TextView label_group_by = (TextView) arts.findViewById(R.id.label_group_by);
        TextView label_notifications = (TextView) arts.findViewById(R.id.label_notifications);

        JellyToggleButton cb_broadcasts = (JellyToggleButton)arts.findViewById(R.id.notification_broadcasts_cb);
        JellyToggleButton cb_comments = (JellyToggleButton) arts.findViewById(R.id.notification_comments_cb);

        title_sort_ll.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        label_sort.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        label_sort.setText(getResources().getString(R.string.context_menu_label_sort));
        separator_sort.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

        title_filter_ll.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        label_filter.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        label_filter.setText(getResources().getString(R.string.context_menu_label_filter));
        separator_filter.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);


        title_view_ll.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        label_view.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        label_view.setText(getResources().getString(R.string.context_menu_label_view));
        separator_view.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

        title_group_by_ll.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        label_group_by.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        label_group_by.setText(getResources().getString(R.string.text_group));
        separator_group_by.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

        title_not_ll.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        label_notifications.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        label_notifications.setText(getResources().getString(R.string.settings_notifications_1));
        separator_notifications.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

        TextView latest_txt = (TextView) arts.findViewById(R.id.latest_txt);
        TextView oldest_txt = (TextView) arts.findViewById(R.id.oldest_txt);
        TextView magic_txt = (TextView) arts.findViewById(R.id.magic_txt);

        latest_txt.setText(getResources().getString(R.string.item_newest_first));
        oldest_txt.setText(getResources().getString(R.string.item_oldest_first));

        // Professional users see the plain magic-sort label. Everyone else gets the same label
        // followed by an orange bold " PRO" badge, and the icon turns grey.
        if(InoReaderApp.dataManager.isProfessionalUser()) {

            magic_txt.setText(getResources().getString(R.string.item_magic));
            int tcol = (InoReaderApp.settings.GetArticlesSortOrder() == 2) ?
                            Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme] :
                            Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme];
            magic_txt.setTextColor(tcol);

            ImageView magic_ico = (ImageView) arts.findViewById(R.id.magic_ico);
            magic_ico.setVisibility(View.GONE);
        }
        else {

            String str1 = getResources().getString(R.string.item_magic);

            // Text sizes for TextAppearanceSpan are in pixels, so 14 and 13 are multiplied by the
            // display density.
            int sh = (int)(14 * context.getResources().getDisplayMetrics().density);

            TextAppearanceSpan color1 = new TextAppearanceSpan("sans-serif-medium", Typeface.NORMAL, sh, null, null);

            SpannableStringBuilder sb = new SpannableStringBuilder(str1);

            sb.setSpan(color1, 0, str1.length(), 0);

            ForegroundColorSpan cs = new ForegroundColorSpan((InoReaderApp.settings.GetArticlesSortOrder() == 2) ? Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme] : Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

            sb.setSpan(cs, 0, str1.length(), 0);

            String str2 = " PRO";

            TextAppearanceSpan color3 = new TextAppearanceSpan("sans-serif", Typeface.BOLD, ((int)(13 * context.getResources().getDisplayMetrics().density)), null, null);
            SpannableStringBuilder sb1 = new SpannableStringBuilder(str2);
            // 4 is the length of " PRO", so both spans cover the whole badge.
            sb1.setSpan(color3, 0, 4, 0);
            ForegroundColorSpan cs1 = new ForegroundColorSpan(Colors.MAGIC_ORANGE[Colors.currentTheme]);
            sb1.setSpan(cs1, 0, 4, 0);
            sb.append(sb1);

            magic_txt.setText(sb);

            ImageView magic_ico = (ImageView) arts.findViewById(R.id.magic_ico);
            magic_ico.setColorFilter(Colors.MAGIC_GREY[Colors.currentTheme]);
        }

        // The current sort order is shown as a pill: the active option gets the active colour with
        // background-coloured text, and the others get the select colour. Any unknown value is
        // shown as newest-first.
        switch (InoReaderApp.settings.GetArticlesSortOrder()) {
            case 0:
            default: {
                latest_txt.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                oldest_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                Colors.setShape(latest_txt, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
                Colors.setShape(oldest_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
                Colors.setShape(magic_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
                break;
            }
            case 1: {
                latest_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                oldest_txt.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                Colors.setShape(latest_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
                Colors.setShape(oldest_txt, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
                Colors.setShape(magic_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
                break;
            }
            case 2: {
                latest_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                oldest_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                Colors.setShape(latest_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
                Colors.setShape(oldest_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
                Colors.setShape(magic_txt, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
                break;
            }
        }

        // A one-element array lets the click listener set a flag that onDismiss reads. The upgrade
        // dialog is shown only after the menu has closed.
        final boolean[] postMagic = {false};

        // Every sort change follows the same reset: save the order, clear the list, clear
        // continuation, art_req_nt, dbOfset and mDone, drop both loading flags, reload from the
        // first page, then close the dialog.
        latest_txt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                InoReaderApp.settings.SetArticlesSortOrder(0);
                InoReaderApp.dataManager.mListInoArticles.clear();
                adaptArticles.notifyDataSetChanged();
                InoReaderApp.dataManager.continuation = "";
                InoReaderApp.dataManager.art_req_nt = "";
                InoReaderApp.dataManager.dbOfset = 0;
                InoReaderApp.dataManager.mDone = false;
                ArtPop.mScrolling = false;
                InoReaderApp.dataManager.mArticlesLoading = false;
                Log.i("INOREADER", "=== 3 ===GetArticles()");
                AddPopArticles();
                arts.dismiss();
            }
        });

        oldest_txt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                InoReaderApp.settings.SetArticlesSortOrder(1);
                InoReaderApp.dataManager.mListInoArticles.clear();
                adaptArticles.notifyDataSetChanged();
                InoReaderApp.dataManager.continuation = "";
                InoReaderApp.dataManager.art_req_nt = "";
                InoReaderApp.dataManager.dbOfset = 0;
                InoReaderApp.dataManager.mDone = false;
                ArtPop.mScrolling = false;
                InoReaderApp.dataManager.mArticlesLoading = false;
                Log.i("INOREADER", "=== 4 ===GetArticles()");
                AddPopArticles();
                arts.dismiss();
            }
        });

        // Magic sort is applied only for professional users. Other users just close the menu with
        // postMagic set, so onDismiss offers the upgrade.
        magic_txt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if(InoReaderApp.dataManager.isProfessionalUser()) {
                    InoReaderApp.settings.SetArticlesSortOrder(2);
                    InoReaderApp.dataManager.mListInoArticles.clear();
                    adaptArticles.notifyDataSetChanged();
                    InoReaderApp.dataManager.continuation = "";
                    InoReaderApp.dataManager.art_req_nt = "";
                    InoReaderApp.dataManager.dbOfset = 0;
                    InoReaderApp.dataManager.mDone = false;
                    ArtPop.mScrolling = false;
                    InoReaderApp.dataManager.mArticlesLoading = false;
                    Log.i("INOREADER", "=== 4 ===GetArticles()");
                    AddPopArticles();
                    arts.dismiss();
                } else {
                    arts.dismiss();
                    postMagic[0] = true;
                }
            }
        });

        TextView all_txt = (TextView) arts.findViewById(R.id.all_txt);
        TextView unread_txt = (TextView) arts.findViewById(R.id.unread_txt);
        TextView star_txt = (TextView) arts.findViewById(R.id.star_txt);

        all_txt.setText(getResources().getString(R.string.item_all_articles));
        unread_txt.setText(getResources().getString(R.string.item_unread_only));
        star_txt.setText(getResources().getString(R.string.item_starred_only));

        // The current filter is highlighted the same way as the sort order, with unknown values
        // shown as all articles.
        switch(InoReaderApp.settings.GetArticlesFilter()) {
            case 0:
            default:
                all_txt.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                unread_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                star_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                Colors.setShape(all_txt,Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
                Colors.setShape(unread_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
                Colors.setShape(star_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
                break;
            case 1:
                all_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                unread_txt.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                star_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                Colors.setShape(all_txt,Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
                Colors.setShape(unread_txt, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
                Colors.setShape(star_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
                break;
            case 2:
                all_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                unread_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                star_txt.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                Colors.setShape(all_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
                Colors.setShape(unread_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
                Colors.setShape(star_txt, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
                break;
        }

        // Each filter option goes through SetFilter, which saves the filter, resets paging and
        // reloads.
        all_txt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ArtPop.this.SetFilter(0);
                arts.dismiss();
            }
        });

        unread_txt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ArtPop.this.SetFilter(1);
                arts.dismiss();
            }
        });

        star_txt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ArtPop.this.SetFilter(2);
                arts.dismiss();
            }
        });

        TextView list_txt = (TextView) arts.findViewById(R.id.list_txt);
        TextView magazine_txt = (TextView) arts.findViewById(R.id.magazine_txt);
        TextView card_txt = (TextView) arts.findViewById(R.id.card_txt);

        list_txt.setText(getResources().getString(R.string.menu_item_articles_list_view));
        magazine_txt.setText(getResources().getString(R.string.menu_item_articles_magazine_view));
        card_txt.setText(getResources().getString(R.string.menu_item_articles_card_view));

        TextView txtBroadcasts = (TextView) arts.findViewById(R.id.notification_broadcasts_txt);
        txtBroadcasts.setText(getResources().getString(R.string.text_broadcasts));
        TextView txtComments = (TextView) arts.findViewById(R.id.notification_comments_txt);
        txtComments.setText(getResources().getString(R.string.social_comments_count));

        final ImageView list_ico = (ImageView) arts.findViewById(R.id.list_ico);
        final ImageView magazine_ico = (ImageView) arts.findViewById(R.id.magazine_ico);
        final ImageView card_ico = (ImageView) arts.findViewById(R.id.card_ico);

        // Each view-type button turns the top-bar colour at 10% alpha when pressed, over the
        // content background.
        Colors.setColorSelector(list_button, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme],0.1f), Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        Colors.setColorSelector(magazine_button, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme],0.1f), Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        Colors.setColorSelector(card_button, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme],0.1f), Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        // The active view type is marked by tinting its text and icon with the active colour. Any
        // viewType other than 0 or 1 marks the card view.
        if (InoReaderApp.dataManager.viewType == 0) {
            list_txt.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            magazine_txt.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            card_txt.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            list_ico.setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            magazine_ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            card_ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        } else if (InoReaderApp.dataManager.viewType == 1) {
            list_txt.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            magazine_txt.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            card_txt.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            list_ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            magazine_ico.setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            card_ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        }
        else {
            list_txt.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            magazine_txt.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            card_txt.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            list_ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            magazine_ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            card_ico.setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        }

        // The first visible position is read before the switch and applied again afterwards with
        // no top offset.
        list_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int first =  listFeeds.getFirstVisiblePosition();
                SetListView();
                arts.dismiss();
                listFeeds.setSelectionFromTop(first,0);
            }
        });

        magazine_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int first =  listFeeds.getFirstVisiblePosition();
                SetMagazineView();
                arts.dismiss();
                listFeeds.setSelectionFromTop(first,0);
            }
        });

        card_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int first =  listFeeds.getFirstVisiblePosition();
                SetCardsView();
                arts.dismiss();
                listFeeds.setSelectionFromTop(first,0);
            }
        });

        TextView none_txt = (TextView) arts.findViewById(R.id.none_txt);
        TextView feed_txt = (TextView) arts.findViewById(R.id.feed_txt);
        TextView date_txt = (TextView) arts.findViewById(R.id.date_txt);

        none_txt.setText(getResources().getString(R.string.text_none));
        feed_txt.setText(getResources().getString(R.string.text_by_feed));
        date_txt.setText(getResources().getString(R.string.text_by_date));

        // The current grouping is highlighted the same way as sort and filter, with unknown values
        // shown as none.
        switch (InoReaderApp.settings.GetArticlesGroup()) {
            case 0:
            default: {
                none_txt.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                feed_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                date_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                Colors.setShape(none_txt, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
                Colors.setShape(feed_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
                Colors.setShape(date_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
                break;
            }
            case 1: {
                none_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                feed_txt.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                date_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                Colors.setShape(none_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
                Colors.setShape(feed_txt, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
                Colors.setShape(date_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
                break;
            }
            case 2: {
                none_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                feed_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                date_txt.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                Colors.setShape(none_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
                Colors.setShape(feed_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
                Colors.setShape(date_txt, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
                break;
            }
        }

        // Grouping by feed is greyed out and disabled unless the sort is newest-first, the filter
        // is unread-only and the stream is not a single feed. A folder sorted newest-first with
        // unread-only keeps it enabled, while sorting oldest-first disables it.
        if((InoReaderApp.settings.GetArticlesSortOrder() != 0) ||
                (InoReaderApp.settings.GetArticlesFilter() != 1) ||
                (InoReaderApp.dataManager.item_id.startsWith("feed/"))){

            feed_txt.setTextColor(Colors.withAlpha(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme], 0.6f));
            Colors.setShape(feed_txt, Colors.SEPARATOR_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            feed_txt.setClickable(false);
            feed_txt.setEnabled(false);
        }

        none_txt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                arts.dismiss();
            }
        });

        feed_txt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                arts.dismiss();
            }
        });

        date_txt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                arts.dismiss();
            }
        });

        // Notification switches appear only for team streams once teamInfo is loaded. Their start
        // state comes from the current user's member entry and stays off if the user is not found.
        if (InoReaderApp.dataManager.item_id.startsWith("user/-/team/") && InoReaderApp.dataManager.teamInfo != null) {

            notifications_ll.setVisibility(View.VISIBLE);

            TextView txtBroadcasts1 = (TextView) arts.findViewById(R.id.notification_broadcasts_txt);
            txtBroadcasts1.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            TextView txtComments1 = (TextView) arts.findViewById(R.id.notification_comments_txt);
            txtComments1.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            cb_broadcasts.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
            cb_broadcasts.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
            cb_broadcasts.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
            cb_broadcasts.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);
            cb_comments.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
            cb_comments.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
            cb_comments.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
            cb_comments.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);

            boolean broadcastNotification = false;
            boolean commentNotification = false;

            for (InoProfile p : InoReaderApp.dataManager.teamInfo.members) {
                if (p.id.equals(InoReaderApp.dataManager.userInfo.userId)) {
                    broadcastNotification = p.broadcastNotification;
                    commentNotification = p.commentNotification;
                    break;
                }
            }

            cb_broadcasts.setCheckedImmediately(broadcastNotification);
            cb_comments.setCheckedImmediately(commentNotification);

            cb_broadcasts.setOnStateChangeListener(new JellyToggleButton.OnStateChangeListener() {
                @Override
                public void onStateChange(float progress, State state, JellyToggleButton jtb) {

                    // The listener fires during the toggle animation as well. Only the settled
                    // positions 0 and 1 close the dialog.
                    if ((progress == 0.0f) || (progress == 1.0f)) {
                        arts.dismiss();
                    }
                }
            });

            cb_comments.setOnStateChangeListener(new JellyToggleButton.OnStateChangeListener() {
                @Override
                public void onStateChange(float progress, State state, JellyToggleButton jtb) {

                    if ((progress == 0.0f) || (progress == 1.0f)) {
                        arts.dismiss();
                    }
                }
            });
        }

        Colors.setColorSelector(item_settings, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme],0.1f), Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        // The settings label uses the first prefix that matches, in this order: feed, team,
        // channel or broadcast, folder, then Stream. A "feed/" id is therefore labelled Feed even
        // if it also contains "/label/".
        String itemType;
        if (InoReaderApp.dataManager.item_id.startsWith("feed/")) {
            itemType = "Feed";
        } else if (InoReaderApp.dataManager.item_id.startsWith("user/-/team/")) {
            itemType = "Team";
        } else if (InoReaderApp.dataManager.item_id.startsWith("user/-/channel/") ||
                InoReaderApp.dataManager.item_id.equals("user/-/state/com.google/broadcast")) {
            itemType = "Channel";
        } else if (InoReaderApp.dataManager.item_id.contains("/label/")) {
            itemType = "Folder";
        } else {
            itemType = "Stream";
        }

        TextView settings_txt = (TextView) arts.findViewById(R.id.settings_txt);
        settings_txt.setText(itemType + " " + getResources().getString(R.string.menu_item_content_settings).toLowerCase());
        settings_txt.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ImageView settings_ico = (ImageView) arts.findViewById(R.id.settings_ico);
        settings_ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        // Settings open only from MainActivity. The broadcast stream gets a tag built on the spot,
        // ids starting with "state/com.google/" are looked up in mainHeaderItems, and all others
        // in mDownloadedItems. When nothing matches, the dialog just closes.
        item_settings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (getActivity() instanceof MainActivity) {
                    InoTagSubscription tag = null;
                    if (InoReaderApp.dataManager.item_id.equals("user/-/state/com.google/broadcast")) {
                        tag = new InoTagSubscription(0, "user/-/state/com.google/broadcast", "", getString(R.string.text_my_channel), 0L, "my_channel", "", "my_channel", null);
                    } else if (InoReaderApp.dataManager.item_id.startsWith("state/com.google/")) {
                        for (InoTagSubscription t : InoReaderApp.dataManager.mainHeaderItems) {
                            if (t.id.equals(InoReaderApp.dataManager.item_id)) {
                                tag = t;
                                break;
                            }
                        }
                    } else {
                        for (InoTagSubscription t : InoReaderApp.dataManager.mDownloadedItems) {
                            if (t.id.equals(InoReaderApp.dataManager.item_id)) {
                                tag = t;
                                break;
                            }
                        }
                    }
                    if (tag != null) {
                        MainActivity.mNavigationDrawerFragment.mainItemMenu(tag);
                    }
                    arts.dismiss();
                }
            }
        });

        // The filter visibility is set again here so the unsubscribed check below, which runs
        // later, decides last.
        if ( InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages") ||
                InoReaderApp.dataManager.item_id.endsWith("state/com.google/starred")) {
            filter_ll.setVisibility(View.GONE);
        } else{
            filter_ll.setVisibility(View.VISIBLE);
        }

        // Without a subscription, the sort, filter, grouping, notifications and settings sections
        // are all hidden. This matches AddPopArticles, which sends sort and filter parameters only
        // for subscribed users.
        if (!InoReaderApp.isSubscribed) {
            sort_ll.setVisibility(View.GONE);
            filter_ll.setVisibility(View.GONE);
            group_by_ll.setVisibility(View.GONE);
            notifications_ll.setVisibility(View.GONE);
            item_settings.setVisibility(View.GONE);
        }

        arts.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Every dismissal sets ArtRefreshList.refreshNow, whatever option was chosen. The
                // upgrade dialog is shown only if the fragment is still attached to an activity.
                ArtRefreshList.refreshNow = true;
                if(postMagic[0]) {
                    postMagic[0] = false;
                    if(getActivity() != null) {
                        new UpgradeDialog().show(getActivity(), "sortByMagic");
                    }
                }
            }
        });

        arts.show();

    }


    /**
     * Skipped during a pull-to-refresh. The loading row is added only when the list already holds
     * at least one entry and the last entry is not a loading row, so the list never has two. The
     * row is the shared dataManager.item_load object.
     */
    void AddLoadingItem() {
        Log.i("INOREADER","--- AddLoadingItem ---");
        if(!swipeToLoadLayout.isRefreshing()) {
            int lastPos = InoReaderApp.dataManager.mListInoArticles.size() - 1;
            if((lastPos >= 0) && (lastPos < InoReaderApp.dataManager.mListInoArticles.size())){
                if(InoReaderApp.dataManager.mListInoArticles.get(lastPos).visual != Constants.LISTITEM_LOADING) {
                    InoReaderApp.dataManager.mListInoArticles.add(InoReaderApp.dataManager.item_load);
                    adaptArticles.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Removes at most one entry, and only when the last entry is a loading row. Calling it on an
     * empty list does nothing.
     */
    void RemoveLoadingItem() {
        int lastPos = InoReaderApp.dataManager.mListInoArticles.size() - 1;
        if(lastPos >= 0 && InoReaderApp.dataManager.mListInoArticles.get(lastPos).visual == Constants.LISTITEM_LOADING) {
            InoReaderApp.dataManager.mListInoArticles.remove(lastPos);
            if(adaptArticles!=null) {
                adaptArticles.notifyDataSetChanged();
            }
        }
    }


    /**
     * The check fires once the last visible row reaches the end of the list. With 20 rows, first
     * 15 and 5 visible gives 21 > 20 and loads, while first 14 gives 20 > 20 and does not.
     * totalItemCount includes the header, so a list with only its header still triggers the first
     * load.
     */
    public void listScrolled(int firstVisibleItem,int visibleItemCount,int totalItemCount) {

        if (firstVisibleItem+1 + visibleItemCount > totalItemCount) {

            try {

                prevFirstVisibleItem = firstVisibleItem;

                Log.i("INOREADER","Scrolling AddPopArticles: " + InoReaderApp.dataManager.catalogDone + ":" + ArtPop.mScrolling);
                // A new page is asked for only while catalogDone is false and no scroll load is
                // pending. mScrolling is set before the call so that further scroll callbacks
                // during the request do nothing.
                if ((!InoReaderApp.dataManager.catalogDone) && (!ArtPop.mScrolling)) {
                    ArtPop.mScrolling = true;
                    AddPopArticles();
                }

            } catch(Exception x) {

                Log.e("INOREADER","Scroll exception: " + x.toString());

            }
        }

        prevScrollState[0] = firstVisibleItem;

    }





    /**
     * Does nothing while a load is running. Otherwise it sets the loading flag and builds the
     * request: a page size of 20, the continuation when there is one, pictures, annotations and
     * summaries, and the app credentials. For subscribed users it also adds sort order 1 as r=o
     * and 2 as r=m, filter 1 as excluding read items, and filter 2 as starred only.
     */
    private void AddPopArticles(){

        if (!InoReaderApp.dataManager.mArticlesLoading) {

            InoReaderApp.dataManager.mArticlesLoading = true;

            String myFeed = ArtPop.feedName + "?ino=reader&output=json";

            myFeed = myFeed +"&n=" + "20";

            if(!InoReaderApp.dataManager.continuation.equals("")) {
                myFeed = myFeed + "&c=" + InoReaderApp.dataManager.continuation;
            }
            myFeed = myFeed + "&pictures=1&annotations=1&summaries=1";

            myFeed += "&AppId=YOUR_APP_ID&AppKey=YOUR_APP_KEY";

            if (InoReaderApp.isSubscribed) {

                switch(InoReaderApp.settings.GetArticlesSortOrder()) {
                    case 1:
                        myFeed += "&r=o";
                        break;
                    case 2:
                        myFeed += "&r=m";
                        break;
                }

                switch(InoReaderApp.settings.GetArticlesFilter()) {
                    case 1:
                        myFeed += "&xt=user/-/state/com.google/read";
                        break;
                    case 2:
                        myFeed += "&it=user/-/state/com.google/starred";
                        break;
                }

            }

            if(!InoReaderApp.dataManager.isLogged()) {
                // Logged-out requests get the skip_auth suffix, so the stream can be read without
                // a session.
                myFeed = myFeed + skipAuth;
            }

            Log.i("INOREADER",myFeed);

            // The task is created and stored before AddLoadingItem runs. Its constructor may
            // already have shown the overlay or the loading row for a first page, and
            // AddLoadingItem will not add a second loading row.
            ArtPop.pfa = new PopArticlesAdd(myFeed, null);

            AddLoadingItem();

            ArtPop.pfa.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

        } else {
            Log.i("INOREADER","... Articles Loading ...");
        }
    }

    /**
     * Appends the shared no-articles entry without notifying the adapter. onPostExecute notifies
     * right after calling this.
     */
    public void AddNoArticlesItem() {
        InoReaderApp.dataManager.mListInoArticles.add(InoReaderApp.dataManager.item_no_articles);
    }

    /**
     * Background fetch of one page. The work splits between the caller's thread in the
     * constructor, a pool thread in doInBackground and the UI thread in onPostExecute.
     */
    class PopArticlesAdd extends AsyncTask<String, int[], InoFeedArticleResult> {
        String mUrl;
        List<NameValuePair> mPairs;

        PopArticlesAdd(String url, List<NameValuePair> pairs) {
            mUrl = url;
            mPairs = pairs;
            // Runs on the thread that builds the task. For a first page that is not a
            // pull-to-refresh, search mode shows a loading row and other modes show the
            // full-screen overlay.
            if(( InoReaderApp.dataManager.continuation.isEmpty() ) && (!swipeToLoadLayout.isRefreshing())) {
                if(InoReaderApp.dataManager.modeSearch) {
                    AddLoadingItem();
                } else {
                    rlLoadArticles.post(new Runnable() {
                        @Override
                        public void run() {
                            rlLoadArticles.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }

        @Override
        protected InoFeedArticleResult doInBackground(String... aa) {
            JsonInoArticles jInoArt = new JsonInoArticles();
            InoFeedArticleResult ret = jInoArt.GetInoArticles(mUrl, mPairs, InoReaderApp.magazineImageSize);

            if(isCancelled()) {
                ret.success = false;
                ret.inoFeedArticles.clear();
            }

            for (InoFeedArticle art : ret.inoFeedArticles) {
                art.textContent = Html.fromHtml(art.content).toString().replace('\n', ' ').replace('\u00A0', ' ').replace('\uFFFC', ' ').trim();
                try {
                    art.canBeMarked = InoReaderApp.dataManager.isArtReadUnreadEnabled(art);
                } catch(Exception x) {

                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(InoFeedArticleResult result) {

            if(rlLoadArticles != null ) rlLoadArticles.setVisibility(View.GONE);

            if(InoReaderApp.expiredAuth) {
                if(getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).doSignOut(false);
                }
                return;
            }

            InoReaderApp.dataManager.mArticlesLoading = false;

            RemoveLoadingItem();

            // Results are merged only while pfa is still set. Clearing it, as onItemClick does,
            // makes a late result do nothing here.
            if (ArtPop.pfa != null) {

                ArtPop.pfa = null;

                // A successful page shorter than the requested 20 items ends paging: catalogDone
                // stops listScrolled from asking again.
                if (result.success && result.inoFeedArticles.size() < 20) {
                    InoReaderApp.dataManager.catalogDone = true;
                }

                // The list is replaced unless this was a scroll-triggered page, and it is always
                // replaced during a pull-to-refresh. First loads, filter changes and sort changes
                // therefore replace the list, while scroll pages append to it.
                if (!ArtPop.mScrolling || (swipeToLoadLayout != null && swipeToLoadLayout.isRefreshing())) {
                    InoReaderApp.dataManager.mListInoArticles.clear();
                }

                // An empty page adds the no-articles entry. An empty scroll page appends it after
                // the articles already shown.
                if (result.inoFeedArticles.size() > 0) {

                    for ( int i = 0; i < result.inoFeedArticles.size(); i++ ) {
                        InoReaderApp.dataManager.mListInoArticles.add(result.inoFeedArticles.get(i));
                    }
                } else {
                    AddNoArticlesItem();
                }

                if(adaptArticles != null) {
                    adaptArticles.notifyDataSetChanged();
                }

                if(swipeToLoadLayout != null && swipeToLoadLayout.isRefreshing()) {
                    swipeToLoadLayout.setRefreshing(false);
                }

                // Clearing mScrolling here lets the next scroll to the end request another page,
                // unless catalogDone was set above.
                ArtPop.mScrolling = false;
            }

            InoReaderApp.dataManager.mArticlesLoading = false;

        }
    }



    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A screen view is reported only when analytics is enabled in settings.
        if(InoReaderApp.settings.GetEnableGoogleAnalytics()) {
            InoReaderApp app = (InoReaderApp) getActivity().getApplication();
            app.trackView(context, "Discovery Articles Screen");
        }

        try {
            // A saved offset taller than the list is dropped to 0. The article index is turned
            // into a row the same way as in onCreateView, and the offset is then applied as the
            // row's distance from the top. Any failure is swallowed and the saved offset is
            // cleared either way, so it is used only once.
            if (InoReaderApp.dataManager.articlesScrollY > listFeeds.getHeight()) {
                InoReaderApp.dataManager.articlesScrollY = 0;
            }
            Log.i("INOREADER","====== list_articles.getHeaderViewsCount = " + listFeeds.getHeaderViewsCount());
            int idx;
            if(!InoReaderApp.isTablet) {
                idx = ((adaptArticles.viewType == 2) && (adaptArticles.cardsPerRow == 2)) ? (InoReaderApp.dataManager.article_idx / 2) : InoReaderApp.dataManager.article_idx;
            } else {
                idx = (adaptArticles.viewType == 2)? (InoReaderApp.dataManager.article_idx / adaptArticles.cardsPerRow) : InoReaderApp.dataManager.article_idx;
            }
            listFeeds.setSelectionFromTop(idx, InoReaderApp.dataManager.articlesScrollY);
        } catch (Exception x) {

        }
        InoReaderApp.dataManager.articlesScrollY = 0;
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A fixed entry is written before the superclass saves its state. Nothing in this class
        // reads it back.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The static adapter and list outlive any one instance, so they are freed and set to null
     * here. Callbacks that run after this must check them for null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(ArtPop.adaptArticles != null) {
            ArtPop.adaptArticles.free();
            ArtPop.adaptArticles = null;
        }
        if (ArtPop.listFeeds != null) {
            ArtPop.listFeeds.setAdapter(null);
            ArtPop.listFeeds = null;
        }
    }


    /**
     * The new subscription goes into editSubscriptionId only when that id is a folder label;
     * otherwise no category is sent. The progress indicator shown here is hidden first thing in
     * the callback.
     */
    void addSubscription() {

        String categoryId = null;
        if(InoReaderApp.dataManager.editSubscriptionId.contains("/label/")) {
            categoryId = InoReaderApp.dataManager.editSubscriptionId;
        } else {
            categoryId = null;
        }

        UIutils.showProgress(getActivity());

        InoReaderApp.dataManager.addSubscription(InoReaderApp.dataManager.item_url, categoryId, new DataManager.OnAddSubscriptionListener(){
            @Override
            public void onAddSubscription(int stat, String mes) {
                UIutils.hideProgress(getActivity());

                try {

                    // A 403 whose message starts with overSubscriptionLimit opens the upgrade
                    // dialog with that message and stops.
                    if (stat == 403 && mes != null && (mes.startsWith("overSubscriptionLimit") || mes.startsWith("overSubscriptionLimitHard"))) {
                        UpgradeDialog socDialog = new UpgradeDialog();
                        socDialog.show(getActivity(), mes);
                        return;
                    }

                    // Only a 200 whose message starts with OK counts as success. That case
                    // broadcasts reloads for the item list and the articles, then goes back to the
                    // previous screen. A 200 with any other message does nothing, and any other
                    // status shows a retry toast.
                    if (stat == 200) {
                        if (mes.startsWith("OK")) {

                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.obroto.inoreader.RELOAD_ITEMS"));
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.obroto.inoreader.RELOAD_ARTICLES"));
                            if(getActivity() != null) {
                                // load previous fragment
                                Fragment fragmentLoad;

                                // A search text shorter than 2 characters returns to the
                                // category's FeedPop list; a longer one returns to
                                // CatalogFragment.
                                if (CatalogFragment.searchText.length() < 2) {
                                    fragmentLoad = new FeedPop();
                                    Bundle args = new Bundle();
                                    args.putString("", InoReaderApp.dataManager.category_name);
                                    fragmentLoad.setArguments(args);
                                } else {
                                    fragmentLoad = new CatalogFragment();
                                }

                                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);

                                // The host activity decides which container gets the replacement
                                // fragment. Any other host is simply finished with a slide-out
                                // animation.
                                if(getActivity() instanceof UsersActivity) {
                                    transaction.replace(R.id.users_frame, fragmentLoad).commit();
                                } else if(getActivity() instanceof EditSubscriptionsActivity) {
                                    transaction.replace(R.id.edit_subscriptions_frame, fragmentLoad).commit();
                                } else if(getActivity() instanceof DiscoveryActivity) {
                                    transaction.replace(R.id.add_content_frame, fragmentLoad).commit();
                                } else if(getActivity() instanceof MainActivity) {
                                    transaction.replace(R.id.main_content_frame, fragmentLoad).commit();
                                } else {
                                    getActivity().finish();
                                    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                                }
                            }
                        }
                    } else {
                        InoToast.show(null, getString(R.string.text_error_please_try_again), Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                    }
                }
                catch(Exception x) {

                }
            }
        });
    }

}
