package com.obroto.inoreader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.KeyListener;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.activities.PageActivity;
import com.obroto.inoreader.activities.WebViewActivity;
import com.obroto.inoreader.adapters.ArticlesAdapter;
import com.obroto.inoreader.customViews.CircleProgressBar;
import com.obroto.inoreader.httpreq.MessageToServer;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoOfflineItem;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.inotypes.SearchFilter;
import com.obroto.inoreader.listviews.InoListView;
import com.obroto.inoreader.swipetoloadlayout.SwipeToLoadLayout;
import com.obroto.inoreader.userlanding.DiveInArticlesActivity;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;
import java.util.ArrayList;
import java.util.List;

public class ArticlesFragment extends Fragment implements AppActionListener, KeyListener {

    int firstVisItem = 0;

    public InoListView list_articles;
    public ArticlesAdapter adapter_articles;
    /**
     * The outer view draws the rounded corners, and the inner view is larger so its corners stay
     * hidden behind them.
     */
    RelativeLayout rlSelectedButton; // button with round corners
    LinearLayout viewSelectedButton; // inside button (it is bigger to hide round corners)
    EditText searchBarEdit;
    ImageButton buttonMark;

    FrameLayout frameSearchBegin;

    public View view;

    MenuItem imageMark;
    MenuItem imageOptions;

    FragmentManager fragmentManager;

    public Activity activity;

    InoTagSubscription item;

    private SwipeToLoadLayout swipeToLoadLayout;

    TextView textTitle;
    TextView textUnreadCount;
    ImageView imgOffline;
    CircleProgressBar pbOffline;
    LinearLayout llPbOffline;

    TextView[] scopeButtons = new TextView[2];
    int scope_idx = 0;

    /**
     * Scope 0 searches the current stream. Other scopes search globally, and non-Pro users see
     * upgrade text with an upgrade button instead.
     */
    void setScopeColors() {
        for (int t=0; t < scopeButtons.length; t++) {

            // Unselected scope text is drawn faded at 20% alpha, selected text at full alpha.
            Colors.setTextColorSelector(scopeButtons[t],
                    Colors.withAlpha(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme], 0.2f),
                    Colors.withAlpha(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], 1.0f)
            );

        }

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
        shape.setCornerRadius(UIutils.dp2px(3.0f));
        rlSelectedButton.setBackground(shape);

        GradientDrawable shape_i = new GradientDrawable();
        shape_i.setColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        shape_i.setCornerRadius(UIutils.dp2px(3.0f));
        viewSelectedButton.setBackground(shape_i);

        if(scope_idx == 0) {
            ((ImageView)frameSearchBegin.findViewById(R.id.img_search)).setImageResource(Colors.empty_search[Colors.currentTheme]);
            ((TextView)frameSearchBegin.findViewById(R.id.tv_time_to_search)).setText(getString(R.string.text_time_to_search));
            ((TextView)frameSearchBegin.findViewById(R.id.tv_search_for)).setText(getString(R.string.text_search_for));
            ((Button)frameSearchBegin.findViewById(R.id.btn_upgrade)).setVisibility(View.GONE);
        } else {
            ((ImageView)frameSearchBegin.findViewById(R.id.img_search)).setImageResource(Colors.global_search_empty[Colors.currentTheme]);
            if(InoReaderApp.dataManager.isProfessionalUser()){
                ((TextView)frameSearchBegin.findViewById(R.id.tv_time_to_search)).setText(getString(R.string.text_time_to_global_search));
                ((TextView)frameSearchBegin.findViewById(R.id.tv_search_for)).setText(getString(R.string.text_search_for_global));
                ((Button)frameSearchBegin.findViewById(R.id.btn_upgrade)).setVisibility(View.GONE);
            } else {
                ((TextView)frameSearchBegin.findViewById(R.id.tv_time_to_search)).setText(getString(R.string.text_global_search));
                ((TextView)frameSearchBegin.findViewById(R.id.tv_search_for)).setText(String.format(getString(R.string.text_search_for_outside), "Inoreader Pro"));
                ((Button)frameSearchBegin.findViewById(R.id.btn_upgrade)).setVisibility(View.VISIBLE);
            }
        }
    }

    public void loadNextUnreadSection()
    {
        // Nothing changes unless the data manager has already picked the next unread section; its
        // ids and title are read below to build the new fragment.
        if ( InoReaderApp.dataManager.prepareNextUnreadSection()) {
            // Only MainActivity hosts main_content_frame and exposes fragmentManager, so other
            // hosts are left alone.
            if (getActivity()!=null && getActivity().getClass() == MainActivity.class) {
                {
                    // The shared article state is reset before the new fragment is created, so the
                    // new fragment starts loading from the beginning of the list instead of
                    // reusing this list, its position or its continuation token.
                    InoReaderApp.dataManager.article_idx = 0;
                    InoReaderApp.dataManager.inoSavedInstance = null;
                    InoReaderApp.dataManager.mListInoArticles.clear();
                    InoReaderApp.dataManager.continuation = "";
                    InoReaderApp.dataManager.mDone = false;
                    InoReaderApp.dataManager.mArticlesLoading = false;

                    ArticlesFragment fragment = new ArticlesFragment();
                    final Bundle args = new Bundle();
                    args.putString("folder_id", InoReaderApp.dataManager.folder_id);
                    args.putString("item_id", InoReaderApp.dataManager.item_id);
                    args.putString("item_title", InoReaderApp.dataManager.item_title);
                    args.putString("item_url", InoReaderApp.dataManager.item_url);
                    fragment.setArguments(args);

                    FragmentTransaction ft = ((MainActivity) getActivity()).fragmentManager.beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);

                    // commitAllowingStateLoss lets the swap run even after the activity has saved
                    // its state; the transaction may then be lost on restore, which is accepted
                    // here.
                    ft.replace(R.id.main_content_frame, fragment).commitAllowingStateLoss();

                }
            }
        } else
            Log.i("INOREADER", "prepareNextUnreadSection not prepared!");
    }

    public void ShowUnreadValue()
    {
        // Any failure here, such as a null item_id or a detached fragment, leaves the label
        // unchanged instead of crashing.
        try {
            // The starred stream shows a total starred count, not an unread count, and skips the
            // unread cap logic.
            if(InoReaderApp.dataManager.item_id.equals("state/com.google/starred")){
                textUnreadCount.setText(InoReaderApp.dataManager.starredCount + " " + getResources().getString(R.string.helpkey_starred));
                return;
            }

            int unread = InoReaderApp.dataManager.getUnredCount(InoReaderApp.dataManager.item_id);

            // A negative unread count or a non-positive cap clears the label. Counts at or above
            // the cap are shown as the cap with a plus, so with a cap of 1000 an unread count of
            // 1500 shows as "1000+".
            if (unread >= 0 && InoReaderApp.max_unread_count > 0) {
                String str_unread = "";
                if (unread < InoReaderApp.max_unread_count)
                    str_unread = unread + "";
                else
                    str_unread = InoReaderApp.max_unread_count + "+";

                textUnreadCount.setText(str_unread+" " + getResources().getString(R.string.item_unread_only));
            }
            else {
                textUnreadCount.setText("");
            }

        } catch (Exception e) {

        }
    }

    void updateViewOfflineSync(final InoOfflineItem item) {
        // Sync progress can arrive after the fragment is detached; view updates are skipped then.
        if(!isAdded())
            return;

        if(item.syncing) {
            imgOffline.setVisibility(View.GONE);
            pbOffline.setVisibility(View.VISIBLE);
            llPbOffline.setVisibility(View.VISIBLE);
            pbOffline.setProgress(item.percentComplete);
        } else {
            // When syncing has finished the progress is still written so the bar holds the final
            // value, the offline icon is restored without a tint, and the newly synced articles
            // are loaded.
            pbOffline.setProgress(item.percentComplete);
            pbOffline.setVisibility(View.GONE);
            llPbOffline.setVisibility(View.GONE);
            imgOffline.setVisibility(View.VISIBLE);
            imgOffline.setImageResource(R.drawable.ud_offline_mode_on);
            imgOffline.setColorFilter(0);

            loadNewOfflineArticles();
        }
    }

    void OpenArticle(int i) {
        // Swipe refresh is stopped first so the spinner does not stay on screen behind the opened
        // page; any failure while opening is ignored.
        try {
            if(swipeToLoadLayout.isRefreshing())
                swipeToLoadLayout.setRefreshing(false);

            if ( InoReaderApp.settings.GetOpenWebDirectly() ) { // open the web page directly

                // Direct web opening needs a working connection; otherwise a red toast is shown
                // for three seconds and nothing is opened.
                if ( InoReaderApp.isOnline() && !InoReaderApp.dataManager.connectionProblem) {
                    // Opening the web page directly counts as reading, so an unread article is
                    // marked read locally, reported to the server and taken off the unread
                    // counters once only.
                    if ( InoReaderApp.dataManager.mListInoArticles.get(i).category_readed == 0 ) {

                        InoReaderApp.dataManager.mListInoArticles.get(i).category_readed = 1;

                        List<NameValuePair> lParametersPairs = new ArrayList<NameValuePair>();

                        lParametersPairs.add(new NameValuePair(InoReaderApp.dataManager.mListInoArticles.get(i).category_readed == 0 ? "r" : "a", "user/-/state/com.google/read"));
                        lParametersPairs.add(new NameValuePair("i", Long.toString(InoReaderApp.dataManager.mListInoArticles.get(i).id)));

                        MessageToServer.SendEditTagToServer(lParametersPairs, null, i);

                        InoReaderApp.dataManager.decrementUnreadCounters(i);
                    }

                    // Browser setting: 2 opens an external browser, 1 uses Chrome Custom Tabs when
                    // they are available, and any other value uses the in-app WebView.
                    if ( InoReaderApp.settings.GetUsedBrowser() == 2 ) { // EXTERNAL BROWSER

                        try {
                            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).canonical)));
                            getActivity().overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
                        } catch (Exception ex) {
                            Log.e("INOREADER", "shouldOverrideUrlLoading EXCEPTION: " + ex.toString());
                        }

                    } else if ( InoReaderApp.settings.GetUsedBrowser() == 1 && InoReaderApp.isChromeTabsAvailable() ) {// CHROME CUSTOM TABS BROWSER

                        InoReaderApp.dataManager.showCustomChromeTabs( InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).canonical, getActivity() );

                    } else {// INTERNAL BROWSER

                        Intent i_web = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
                        i_web.putExtra("link", InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).canonical);
                        getActivity().startActivity(i_web);
                        getActivity().overridePendingTransition(R.anim.internal_browser_show,R.anim.internal_browser_hide);

                    }
                }
                else
                {
                    InoToast.show(activity, activity.getResources().getString(R.string.articles_available_online_mode),
                            Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                }

            } else {

                // Without the direct web setting the article is shown in PageActivity, which reads
                // the selected article from the shared data manager instead of from intent extras.
                Log.i("INOREADER", "===RUN PageActivity");
                Intent i_web = new Intent(getActivity().getApplicationContext(), PageActivity.class);
                getActivity().startActivity(i_web);
                getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
            }
        } catch (Exception e) {}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setOrientation(newConfig.orientation);
        if (view != null) {
            // The menu and action bar are rebuilt on the next frame rather than now, and only
            // while the fragment is still attached to an activity.
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        setHasOptionsMenu(true);
                        getActivity().invalidateOptionsMenu();

                        updateHeaders(false);

                        setActionBarState();
                    }
                }
            });

            // The second, delayed header update runs after the layout for the new orientation has
            // settled, because the immediate post can still see the old sizes.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateHeaders(false);
                }
            }, 250);
        }
    }

    void setActionBarState() {
        // The action bar is hidden while searching because the search bar takes its place.
        if (InoReaderApp.dataManager.modeSearch) {
            hideActionBar();
        } else
            showActionBar();
    }

    void setOrientation(int orientation) {
        Log.i("INOREADER", "ArticlesFragment setOrientation: " + orientation);

        if (InoReaderApp.dataManager.viewType == 2 && adapter_articles != null)
        {
            Log.i("INOREADER", "setOrientation firstVisItem = " + firstVisItem);
            // The card grid keeps one list row per group of cards, so firstVisItem counts rows;
            // the +1 nudges the target past a partly scrolled row before it is rescaled below.
            int position = firstVisItem + 1;

            if(!InoReaderApp.isTablet){
                // Multi-window mode on phones always uses a single column, whatever the
                // orientation, so it is checked before the orientation.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getActivity() != null && getActivity().isInMultiWindowMode()){
                    if (adapter_articles.cardsPerRow != 1) {
                        adapter_articles.cardsPerRow = 1;
                        // Going from two cards per row to one doubles the number of rows above the
                        // same card, so the row index doubles; row 5 becomes row 10.
                        position = position * 2;
                    }
                }
                else if (orientation != Configuration.ORIENTATION_PORTRAIT) { // not portrait mode
                    if (adapter_articles.cardsPerRow != 2) {
                        adapter_articles.cardsPerRow = 2;
                        // Going from one card per row to two halves the row count, using integer
                        // division; row 7 becomes row 3.
                        position = position / 2;
                    }
                } else {
                    if (adapter_articles.cardsPerRow != 1) {
                        adapter_articles.cardsPerRow = 1;
                        position = position * 2;
                    }
                }
            }
            else {

                // On tablets the row index is first turned back into a card index using the old
                // cardsPerRow, then divided by the new one; for example row 4 at 2 per row is card
                // 8, which becomes row 2 at 3 per row.
                int rawFirstVisItem = firstVisItem * adapter_articles.cardsPerRow;

                if (orientation == Configuration.ORIENTATION_PORTRAIT) { // portrait mode
                    adapter_articles.cardsPerRow = 2;
                    position = (int) Math.floor(rawFirstVisItem / 2f);
                } else {
                    adapter_articles.cardsPerRow = 3;
                    position = (int) Math.floor(rawFirstVisItem / 3f);
                }

            }

            adapter_articles.notifyDataSetChanged();

            list_articles.clearFocus();

            final int finalPos = position;

            // The selection is applied after a delay so the list has relaid itself with the new
            // cardsPerRow; setting it at once would target the old row layout.
            list_articles.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i("INOREADER", "=====setSelection to " + finalPos);
                    // A negative article_idx skips the scroll restore, so the list is left where
                    // it is.
                    if (InoReaderApp.dataManager.article_idx >= 0)
                        list_articles.setSelection(finalPos);
                }
            }, 250);
        }

        styleScopeButtons(false);
    }

    /**
     * The mark-all menu item view only exists after the menu is laid out, so the long-press
     * listener is attached on the next frame. The lookup may return null, and then no long press
     * is set.
     */
    void makeMarkImageLongClickable() {
        view.post(new Runnable() {
            @Override
            public void run() {
                if(getActivity()!=null) {
                    View mark_all_view = getActivity().findViewById(R.id.action_mark_as_read);
                    if(mark_all_view!=null) {
                        Log.i("INOREADER", "-=-=-=-=-=-=-=-=-= action_mark_as_read view = " + mark_all_view.toString());
                        mark_all_view.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                Log.i("INOREADER", "action_mark_as_read long press");
                                longMarkAllAsRead();

                                return true;
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i("INOREADER", "ArticlesFragment onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);

        if ((getActivity() instanceof MainActivity)) {
            MainActivity activity = (MainActivity) getActivity();
            // While the navigation drawer is open the drawer owns the menu, so this fragment adds
            // nothing.
            if (activity.mNavigationDrawerFragment.isDrawerOpen()) {
                Log.i("INOREADER", "=== Drawer is Opened");
                return;
            } else
                Log.i("INOREADER", "=== Drawer is NOT Opened");
        }

        // Menu items from a previous pass are cleared so inflating below does not duplicate them.
        menu.clear();

        if (getActivity() != null) {

            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
           actionBar.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));

            if (InoReaderApp.dataManager.modeSearch) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            } else {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            try {

                Drawable upArrow = null;
                // The home icon depends on the host: back arrow in DiveInArticlesActivity,
                // hamburger in MainActivity, otherwise close when at most one screen is on mStack,
                // else back.
                if (getActivity() instanceof DiveInArticlesActivity)
                    upArrow = getResources().getDrawable(R.drawable.ud_back_arrow_black);
                else if (getActivity() instanceof MainActivity)
                    upArrow = getResources().getDrawable(R.drawable.ud_hamburger);
                else {
                    if (InoReaderApp.dataManager.mStack.size() <= 1)
                        upArrow = getResources().getDrawable(R.drawable.ic_close_black_24dp);
                    else
                        upArrow = getResources().getDrawable(R.drawable.ud_back_arrow_black);
                }

                // mutate() keeps the tint from changing the shared drawable used elsewhere in the
                // app.
                upArrow.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
                actionBar.setHomeAsUpIndicator(upArrow);

            } catch (Exception ex) { }

            inflater.inflate(R.menu.menu_fragment_articles, menu);

            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);

                Drawable drawableIcon = item.getIcon();
                if (drawableIcon != null) {
                    // Each icon is mutated before tinting so the theme color applies only to this
                    // menu.
                    drawableIcon.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
                    item.setIcon(drawableIcon);
                }
            }

            imageOptions = menu.findItem(R.id.action_articles_view_type);

            imageMark = menu.findItem(R.id.action_mark_as_read);
            // Saved web pages always use the floating button instead of the toolbar mark-all item.
            if(imageMark != null && InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages")) {
                imageMark.setVisible(false);
                buttonMark.setVisibility(View.VISIBLE);
            } else {
                if (imageMark != null && InoReaderApp.settings.GetFloatingMarkAll() ||
                        InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages") ||
                        InoReaderApp.dataManager.item_id.endsWith("state/com.google/recently-read") ||
                        InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending") ||
                        InoReaderApp.dataManager.item_id.endsWith("state/com.google/annotated") )
                    imageMark.setVisible(false);

                // The floating button follows the floating mark-all setting, but is hidden in
                // search mode and for the recently-read, trending and annotated streams.
                if(buttonMark != null && !InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages") &&
                        !InoReaderApp.dataManager.modeSearch) {
                    buttonMark.setVisibility(InoReaderApp.settings.GetFloatingMarkAll() ? View.VISIBLE : View.GONE);
                    if (InoReaderApp.dataManager.item_id.endsWith("state/com.google/recently-read") ||
                            InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending") ||
                            InoReaderApp.dataManager.item_id.endsWith("state/com.google/annotated"))
                        buttonMark.setVisibility(View.GONE);
                }
            }

            makeMarkImageLongClickable();

            textTitle.setText(InoReaderApp.dataManager.item_title);

            setBarTitle(false);

            MenuItem itemsSearch = menu.findItem(R.id.action_articles_search);
            // These special streams cannot be searched, so the search item is hidden.
            if (InoReaderApp.dataManager.item_id.endsWith("state/com.google/annotated") ||
                    InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending") ||
                    InoReaderApp.dataManager.item_id.endsWith("state/com.google/recently-read") ||
                    InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages") )
                itemsSearch.setVisible(false);

            // Search mode hides the view-type item and shows the search header; normal mode does
            // the reverse.
            if (InoReaderApp.dataManager.modeSearch) {
                imageOptions.setVisible(false);
                AddSearchHeader();
            } else {
                imageOptions.setVisible(true);
                RemoveSearchHeader();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId())
        {
            case R.id.action_articles_view_type:
                Log.i("INOREADER", "ArticlesFragment action_articles_view_type");
                openArticlesMenu();
                return true;
            case R.id.action_mark_as_read:
                Log.i("INOREADER", "ArticlesFragment action_mark_as_read");
                markAllAsRead();
                return true;
            case R.id.action_articles_search:
                Log.i("INOREADER", "ArticlesFragment action_articles_search");

                setupSearchBar();
                searchBarEdit.setText("");

                // A new search starts with a fresh filter whose result scope is the current
                // stream.
                InoReaderApp.dataManager.searchFilter = new SearchFilter();
                InoReaderApp.dataManager.searchFilter.resultsInId = InoReaderApp.dataManager.item_id;
                InoReaderApp.dataManager.searchFilter.resultsInTitle = InoReaderApp.dataManager.item_title;

                setSearchMode(true);

                getActivity().invalidateOptionsMenu();
                return true;
            case R.id.action_articles_close_search:
                Log.i("INOREADER", "ArticlesFragment action_articles_close_search");

                // Closing search clears all search state; rebuilding the menu then restores the
                // normal header and action bar.
                InoReaderApp.dataManager.search_query = "";
                InoReaderApp.dataManager.search_global = false;

                InoReaderApp.dataManager.search_term = "";
                InoReaderApp.dataManager.modeSearch = false;
                InoReaderApp.dataManager.searchFilter = null;

                getActivity().invalidateOptionsMenu();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Focus is cleared before the keyboard is hidden; if nothing has focus the keyboard is left
     * alone.
     */
    void hideKeyboard() {
        Log.i("INOREADER", "hideKeyboard===");
        try {
            View focused_view = getActivity().getCurrentFocus();
            if (focused_view != null) {
                Log.i("INOREADER", "hidingKeyboard===");
                focused_view.clearFocus();

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focused_view.getWindowToken(), 0);
            }
        } catch (Exception ex) {
            Log.e("INOREADER", "hideKeyboard exception: " + ex.toString());
        }
    }

    void showKeyboard(View focused_view) {
        Log.i("INOREADER", "showKeyboard===");
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED keeps the keyboard open until it is hidden explicitly.
            imm.toggleSoftInputFromWindow(focused_view.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception ex) {
            Log.e("INOREADER", "showKeyboard exception: " + ex.toString());
        }
    }

    void hideActionBar() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.hide();
    }

    void showActionBar() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.show();
    }
}
