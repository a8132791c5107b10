/*
 * Shows the user's tags in a list that reads the data manager's shared tag list, loads that list
 * from the server, and lets the user open, create, pin, rename or delete a tag. getTags fetches on
 * a background thread and posts the result to the main handler. There it refills the shared list
 * and chooses between the empty screen and the list. The adapter calls back into itemClick,
 * moreClick, pinClick and totalAriclesClick. These drive the popup menu and the network actions,
 * and each action posts its outcome back to the main thread, reloading or broadcasting on success.
 * Scrolling snaps the list and moves the header title into the action bar.
 */
package com.obroto.inoreader.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.adapters.TagListAdapter;
import com.obroto.inoreader.dialogs.EditTagDialog;
import com.obroto.inoreader.dialogs.LimitExceededDialog;
import com.obroto.inoreader.dialogs.TagPropertiesDialog;
import com.obroto.inoreader.dialogs.UpgradeDialog;
import com.obroto.inoreader.httpreq.JsonInoItem;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.listviews.InoListView;
import com.obroto.inoreader.swipetoloadlayout.OnRefreshListener;
import com.obroto.inoreader.swipetoloadlayout.SwipeToLoadLayout;
import com.obroto.inoreader.swipetoloadlayout.layouts.SwipeRefreshHeaderView;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements AppActionListener so the activity can forward action-bar taps and theme changes. Most
 * UI state lives in view fields bound once in onCreateView, so every other method assumes that
 * method has already run.
 */
public class TagListFragment extends Fragment implements AppActionListener
{
    private static String TAG_LOG = "IR_TAGLIST";
    /**
     * Extra band past TITLE_PULL_LIMIT, also passed through dp2px. An idle list resting inside
     * this band is scrolled forward to its far edge, so the list does not stop between the two
     * limits.
     */
    private static final int TITLE_PULL_LIMIT_SCROLL = 16;
    /**
     * Offset, passed through dp2px, below which an idle list snaps back to the top and the bar
     * title stays blank.
     */
    private static final int TITLE_PULL_LIMIT = 36;

    public Context mContext = null;
    public TagListAdapter adapterTags;
    public View view;
    LinearLayout headerView;
    ScrollView  svEmptyTags;
    ImageView   ivEmptyTags;
    TextView    tvEmptyTagsTitle;
    TextView    tvEmptyTagsSubtitle;
    ImageButton butEmptyAddNew;
    LinearLayout llTagList;
    LinearLayout topLine;
    TextView textTitle;
    /**
     * Last title pushed to the action bar. A single space marks the blank state used while the
     * header title is in view, and setBarTitle skips work when the new title equals this one.
     */
    String  currentTitle = "";
    SwipeToLoadLayout      swipeToLoadLayout;
    ImageButton     butAddNew;
    InoListView     listTags;
    LinearLayout    menuMore;
    /**
     * Kept so the anonymous click listener can hand this fragment to TagPropertiesDialog.
     */
    Fragment        mFragment;
    TextView        moreTagProperties;
    TextView        moreRenameTag;
    TextView        moreDeleteTag;
    public static Parcelable state;

    /**
     * Last state reported by onScrollStateChanged; onScroll only updates the bar title while this
     * is not idle.
     */
    int listScrollState = 0;

    /**
     * Inflates the layout, binds every view field, wires the listeners and the pull-to-refresh
     * header, applies the theme and starts the first tag load. The adapter is built on the data
     * manager's shared tag list, so any code that refills that list and calls notifyDataSetChanged
     * updates the rows.
     */
    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(null);
        Log.i("INOREADER", "HomeFragment onCreateView");
        view = inflater.inflate(R.layout.fragment_tag_list, container, false);
        mContext = getActivity();
        mFragment = this;
        setHasOptionsMenu(true);
        // Asks the activity to rebuild its menu now that setHasOptionsMenu is on, so
        // onCreateOptionsMenu runs for this fragment.
        getActivity().invalidateOptionsMenu();

        view.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        svEmptyTags = (ScrollView) view.findViewById(R.id.empty_tag_list);
        // The empty screen and the list both start hidden; getTags decides which one becomes
        // visible once its load finishes.
        svEmptyTags.setVisibility(View.GONE);
        svEmptyTags.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        ivEmptyTags = (ImageView) svEmptyTags.findViewById(R.id.img_empty_tag_list);
        tvEmptyTagsTitle = (TextView) svEmptyTags.findViewById(R.id.tv_empty_tag_list_title);
        tvEmptyTagsSubtitle = (TextView) svEmptyTags.findViewById(R.id.tv_empty_tag_list_subtitle);
        butEmptyAddNew = (ImageButton) view.findViewById(R.id.but_empty_add_new);
        butEmptyAddNew.setColorFilter(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        if (InoReaderApp.isTablet)
            butEmptyAddNew.setElevation((int) (2 * getResources().getDisplayMetrics().density));

        butEmptyAddNew.setImageResource(R.drawable.ic_add_black_24dp);
        butEmptyAddNew.setContentDescription("Add new tag");

        // Clips the round button and its shadow to an oval whose size is the view width in both
        // directions, so the shape assumes a square button. For example, a 56-pixel-wide button
        // gets an oval from (0,0) to (56,56).
        ViewOutlineProvider butAddOutlineProvider = new ViewOutlineProvider()
        {
            @Override
            public void getOutline(View view, Outline outline)
            {
                try {
                    int diameter = view.getWidth();
                    outline.setOval(0, 0, diameter, diameter);
                } catch (Exception e) {}
            }
        };
        butEmptyAddNew.setOutlineProvider(butAddOutlineProvider);

        butEmptyAddNew.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INOREADER", "Add empty new click");
                addTag();
            }});

        llTagList = (LinearLayout) view.findViewById(R.id.ll_tag_list);
        llTagList.setVisibility(View.GONE);
        topLine = (LinearLayout) view.findViewById(R.id.top_line);
        topLine.setVisibility(View.INVISIBLE);
        // The list uses the id swipe_target inside the SwipeToLoadLayout. Single choice mode keeps
        // at most one row checked.
        listTags = (InoListView) view.findViewById(R.id.swipe_target);
        listTags.setBackgroundColor(Colors.RULE_CONTENT_BG[Colors.currentTheme]);
        listTags.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        adapterTags = new TagListAdapter(this, InoReaderApp.dataManager.mListInoTags);
        listTags.setAdapter(adapterTags);

        swipeToLoadLayout = (SwipeToLoadLayout) view.findViewById(R.id.content_list);
        ((SwipeRefreshHeaderView)swipeToLoadLayout.headerView()).textSwipeToRefresh = getString(R.string.pull_to_refresh_pull_label);
        ((SwipeRefreshHeaderView)swipeToLoadLayout.headerView()).textReleaseToRefresh = getString(R.string.pull_to_refresh_pull_label);
        ((SwipeRefreshHeaderView)swipeToLoadLayout.headerView()).textRefreshing = getString(R.string.pull_to_refresh_refreshing_label);
        ((SwipeRefreshHeaderView)swipeToLoadLayout.headerView()).textComplete = "";
        // Only pull-down refresh is used. A pull calls getTags, which clears the refreshing state
        // when its result is posted back.
        swipeToLoadLayout.setRefreshEnabled(true);
        swipeToLoadLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh()
            {
                getTags();
            }

            @Override
            public void onPrepare() {}
        });
        swipeToLoadLayout.setLoadMoreEnabled(false);
        // While the popup menu is open, the first touch on the list only closes it. The touch is
        // consumed, so the row under the finger is neither clicked nor scrolled.
        listTags.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (menuMore.getVisibility() == View.VISIBLE) {
                    hideMenu();
                    return true;
                }
                return false;
            }
        });
        // The floating add button stays hidden until getTags finds at least one tag. With no tags,
        // the empty screen's own add button is shown instead.
        butAddNew = (ImageButton) view.findViewById(R.id.but_add_new);
        butAddNew.setVisibility(View.GONE);
        if (InoReaderApp.isTablet)
            butAddNew.setElevation((int) (2 * getResources().getDisplayMetrics().density));

        butAddNew.setImageResource(R.drawable.ic_add_black_24dp);
        butAddNew.setContentDescription("Add new tag");

        ViewOutlineProvider butAddNewOutlineProvider = new ViewOutlineProvider()
        {
            @Override
            public void getOutline(View view, Outline outline)
            {
                try {
                    int diameter = view.getWidth();
                    outline.setOval(0, 0, diameter, diameter);
                } catch (Exception e) {}
            }
        };
        butAddNew.setOutlineProvider(butAddNewOutlineProvider);

        butAddNew.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INOREADER", "Add new click");
                addTag();
            }});

        // Popup menu for a single row; moreClick positions it and stores that row's index in the
        // menu's tag.
        menuMore = (LinearLayout) view.findViewById(R.id.menu_more);
        menuMore.setVisibility(View.GONE);
        moreTagProperties = (TextView) view.findViewById(R.id.tv_tag_properties);
        moreRenameTag = (TextView) view.findViewById(R.id.tv_rename_tag);
        moreDeleteTag = (TextView) view.findViewById(R.id.tv_delete_tag);
        View.OnClickListener moreButtonClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                Log.i("INOREADER", "moreButtonClick");
                // The stored index is checked against the current list size, since a refresh may
                // have shrunk the list while the menu was open. With no valid index the menu just
                // closes.
                if (menuMore.getTag() != null && (int)menuMore.getTag() < InoReaderApp.dataManager.mListInoTags.size()) {
                    if (v == moreTagProperties) {
                        Log.i("INOREADER", "moreButtonClick: moreTagProperties");
                        TagPropertiesDialog tpd = new TagPropertiesDialog();
                        tpd.show(getActivity(), mFragment, InoReaderApp.dataManager.mListInoTags.get((int)menuMore.getTag()));
                    } else if (v == moreRenameTag) {
                        Log.i("INOREADER", "moreButtonClick: moreRenameTag");
                        RenameTag(InoReaderApp.dataManager.mListInoTags.get((int)menuMore.getTag()));
                    } else if (v == moreDeleteTag) {
                        Log.i("INOREADER", "moreButtonClick: moreDeleteTag");
                        DeleteTag(InoReaderApp.dataManager.mListInoTags.get((int)menuMore.getTag()));
                    }
                }
                // The menu closes after every choice, whether or not an action ran.
                hideMenu();
            }
        };
        moreTagProperties.setOnClickListener(moreButtonClick);
        moreRenameTag.setOnClickListener(moreButtonClick);
        moreDeleteTag.setOnClickListener(moreButtonClick);

        // add header
        initHeader();
        // Drives the swap of the header title into the toolbar, and snaps the list so it does not
        // come to rest partly inside the header band.
        listTags.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                Log.i("INOREADER", "onScrollStateChanged: "+scrollState);
                listScrollState = scrollState;
                setBarTitle(false);
                if (scrollState == SCROLL_STATE_IDLE) {
                    int offset = UIutils.listViewScrollOffset(listTags);
                    // Worked case with TITLE_PULL_LIMIT 36 and TITLE_PULL_LIMIT_SCROLL 16. An
                    // offset below dp2px(36) scrolls back by the offset to the top. An offset
                    // between dp2px(36) and dp2px(52) scrolls forward by the rest: dp2px(52) minus
                    // an offset of dp2px(40) gives dp2px(12). Larger offsets are left alone.
                    if (offset < UIutils.dp2px(TITLE_PULL_LIMIT)) {
                        listTags.smoothScrollBy(-offset, 250);
                    } else if (offset < UIutils.dp2px(TITLE_PULL_LIMIT+TITLE_PULL_LIMIT_SCROLL)) {
                        listTags.smoothScrollBy(UIutils.dp2px(TITLE_PULL_LIMIT+TITLE_PULL_LIMIT_SCROLL)-offset, 300);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // onScroll can also fire from layout passes; tying the update to a non-idle scroll
                // state limits title work to real scrolling.
                if (listScrollState != SCROLL_STATE_IDLE)
                    setBarTitle(false);
            }
        });
        // setTheme reads headerView and textTitle, so it must run after initHeader.
        setTheme();

        // First load; the swipe layout is not refreshing yet, so getTags shows the modal progress.
        getTags();

        return view;
    }

    /**
     * A configuration change only rebinds all rows through setOrientation.
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        setOrientation(newConfig.orientation);
    }

    @SuppressLint("LongLogTag")
    void setOrientation(int orientation)
    {
        Log.i("INOREADER", "setOrientation: "+orientation);
        Log.i("INOREADER", "setOrientation firstVisItem = ");
        // The orientation value is only logged; the method's sole effect is redrawing the rows.
        adapterTags.notifyDataSetChanged();
    }

    /**
     * Restyles the support action bar for the current theme and inflates this fragment's menu,
     * tinting each item icon that exists with the top bar text color.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        Log.i("INOREADER","TagListFragment onCreateOptionsMenu");
        ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));
        ab.setDisplayHomeAsUpEnabled(true);

        // Any failure while loading or tinting the hamburger icon is swallowed, and the previous
        // indicator stays in place.
        try {
            Drawable upArrow = getResources().getDrawable(R.drawable.ud_hamburger);
            upArrow.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            ab.setHomeAsUpIndicator(upArrow);
        } catch (Exception e) {}

        inflater.inflate(R.menu.menu_fragment_tag_list, menu);
        for(int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable drawable = item.getIcon();
            if (drawable != null) {
                // mutate gives this item its own drawable state, so the color filter does not
                // carry over to other users of the same resource.
                drawable.mutate();
                drawable.setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
                item.setIcon(drawable);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Returning to this screen clears the data manager's two back-navigation flags, enables the
     * drawer and repeats the action bar styling from onCreateOptionsMenu.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Log.i("INOREADER", "HomeFragment onResume");
        InoReaderApp.dataManager.backToHome = false;
        InoReaderApp.dataManager.backArtToHome = false;
        MainActivity.mNavigationDrawerFragment.setDrawerState(true);

        ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));
        ab.setDisplayHomeAsUpEnabled(true);

        try {
            Drawable upArrow = getResources().getDrawable(R.drawable.ud_hamburger);
            upArrow.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            ab.setHomeAsUpIndicator(upArrow);
        } catch (Exception e) {}
    }

    @Override
    public void onActionBarTap()
    {
        // A tap on the action bar scrolls to the top only when the list is not already there.
        if (UIutils.listViewScrollOffset(listTags) > 0)
            listTags.smoothScrollToPosition(0);
    }

    @Override
    public void onThemeChanged()
    {
        setTheme();
    }

    /**
     * Chooses the bar title from the scroll offset. Below dp2px(TITLE_PULL_LIMIT) the header title
     * is still in view, so the bar gets a blank space and the top separator hides. Past that point
     * the bar shows the header's text and the separator appears. force restyles even when the
     * title has not changed, which setTheme needs after a color change.
     */
    void setBarTitle(boolean force)
    {
        String title;
        if (UIutils.listViewScrollOffset(listTags) < UIutils.dp2px(TITLE_PULL_LIMIT)) {
            topLine.setVisibility(View.INVISIBLE);
            title = " ";
        } else {
            title = textTitle.getText().toString();
            topLine.setVisibility(View.VISIBLE);
        }
        if (currentTitle.equals(title) && !force)
            return;
        currentTitle = title;
        final ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();

        Spannable text = new SpannableString(title);
        text.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // Styles the whole title as bold sans-serif at size dp2px(16f), next to the color span set
        // on the line before.
        text.setSpan(new TextAppearanceSpan("sans-serif", Typeface.BOLD, UIutils.dp2px(16f), null, null), 0, title.length(), 0);
        // The toolbar's title TextView is animated directly; when none is found, the title is set
        // with no animation.
        final View toolbarTitle = getToolbarTitle();

        if (toolbarTitle != null) {
            // Going blank: the toolbar title fades out and the blank is set only when the fade
            // ends, while the header title fades in and is left at full alpha.
            if (currentTitle.equals(" ")) {
                AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.0f);
                animation1.setDuration(250);
                animation1.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // currentTitle is read when the fade ends, so a value set by a later call
                        // in the meantime wins.
                        ab.setTitle(currentTitle);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                toolbarTitle.startAnimation(animation1);

                AlphaAnimation animation2 = new AlphaAnimation(0.0f, 1.0f);
                animation2.setDuration(250);
                animation2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // An AlphaAnimation only changes the drawn alpha for its duration;
                        // setAlpha makes the end value stay.
                        textTitle.setAlpha(1.0f);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                textTitle.startAnimation(animation2);
            } else {
                // Going titled: the text is set first so the fade-in shows it, and the header
                // title fades out and is held at zero alpha afterwards.
                ab.setTitle(text);

                AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
                animation1.setDuration(250);
                toolbarTitle.startAnimation(animation1);

                AlphaAnimation animation2 = new AlphaAnimation(1.0f, 0.0f);
                animation2.setDuration(250);
                animation2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        textTitle.setAlpha(0.0f);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                textTitle.startAnimation(animation2);
            }
        } else {
            ab.setTitle(text);
        }
    }

    /**
     * Returns the first TextView child of the activity's toolbar, used as the title view, or null
     * when the toolbar has none.
     */
    private View getToolbarTitle()
    {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        for (int i = 0, count = toolbar.getChildCount(); i < count; ++i) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView) {
                return child;
            }
        }
        return null;
    }

    /**
     * Recolors every themed view from the Colors tables indexed by currentTheme. It runs at
     * creation and from onThemeChanged, and it reads headerView and textTitle, so initHeader must
     * have run first.
     */
    void setTheme()
    {
        getActivity().invalidateOptionsMenu();
        view.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        ivEmptyTags.setImageResource(Colors.tags_empty[Colors.currentTheme]);
        tvEmptyTagsTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        tvEmptyTagsTitle.setText(getString(R.string.item_tags));
        tvEmptyTagsSubtitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        tvEmptyTagsSubtitle.setText(getString(R.string.text_1066)+" "+getString(R.string.text_1067));
        butEmptyAddNew.setBackgroundColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        // setBackgroundResource replaces the color set just before it. The cast below needs
        // border_circle to inflate as a GradientDrawable, whose fill is then set to the active
        // color.
        butEmptyAddNew.setBackgroundResource(R.drawable.border_circle);
        GradientDrawable drawable = (GradientDrawable) butEmptyAddNew.getBackground();
        drawable.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);

        swipeToLoadLayout.setBackgroundColor(Colors.RULE_CONTENT_BG[Colors.currentTheme]);
        topLine.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        listTags.setBackgroundColor(Colors.RULE_CONTENT_BG[Colors.currentTheme]);
        listTags.scrollBarColor = Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme];
        // The scroll bar color is both stored on the list and applied through
        // Colors.setScrollBarColor.
        Colors.setScrollBarColor(listTags, Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        adapterTags.notifyDataSetChanged();
        headerView.findViewById(R.id.ll_header_tags).setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        textTitle.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        textTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        // Forced, so the bar title picks up the new text color even when its text is unchanged.
        setBarTitle(true);

        butAddNew.setColorFilter(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

        butAddNew.setBackgroundColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        butAddNew.setBackgroundResource(R.drawable.border_circle);
        drawable = (GradientDrawable) butAddNew.getBackground();
        drawable.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);

        // A fresh rounded drawable for the popup menu. setClipToOutline then clips the menu's
        // children to the rounded background.
        drawable = new GradientDrawable();
        drawable.setColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        // set corners
        drawable.setCornerRadius(UIutils.dp2px(3f));
        menuMore.setBackground(drawable);

        menuMore.setClipToOutline(true);

        moreTagProperties.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        moreRenameTag.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        moreDeleteTag.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        moreTagProperties.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        moreRenameTag.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        moreDeleteTag.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        // Each menu entry gets a pressed-state selector built from the selector color and the
        // content background.
        Colors.setColorSelector(moreTagProperties, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme], 70);
        Colors.setColorSelector(moreRenameTag, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme], 70);
        Colors.setColorSelector(moreDeleteTag, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme], 70);
    }

    /**
     * Adds the tag title row as a list header, which shifts list positions by getHeaderViewsCount.
     * textTitle is the text that setBarTitle copies into the action bar.
     */
    void initHeader()
    {
        // add header
        headerView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.item_tag_list, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headerView.setLayoutParams(params);
        textTitle = (TextView) headerView.findViewById(R.id.tv_tags);
        listTags.addHeaderView(headerView);
    }

    /**
     * Fades the menu in from zero alpha, but only if it is not already visible.
     */
    void showMenu()
    {
        if (menuMore.getVisibility() != View.VISIBLE) {
            menuMore.setVisibility(View.VISIBLE);
            menuMore.setAlpha(0.0f);
            // setListener(null) drops the hide listener that hideMenu may have attached to this
            // same animator. Without it, that listener would set the menu GONE at the end of this
            // fade-in.
            menuMore.animate()
                    .alpha(1.0f)
                    .setDuration(150)
                    .setListener(null);
        }
    }

    /**
     * Fades the menu out and sets it GONE only when the fade ends. Until then it still counts as
     * visible to the checks in the touch and click handlers.
     */
    void hideMenu()
    {
        if (menuMore.getVisibility() == View.VISIBLE)
            menuMore.animate()
                    .alpha(0.0f)
                    .setDuration(150)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            super.onAnimationEnd(animation);
                            menuMore.setVisibility(View.GONE);
                        }
                    });
    }

    /**
     * Opens a tag's articles. While the popup menu is open, the click only closes it. Otherwise it
     * resets the data manager's article and search state, points it at the tag, and replaces the
     * main content with a new ArticlesFragment that carries the same values as arguments. position
     * indexes mListInoTags directly, without header rows.
     */
    public void itemClick(int position)
    {
        Log.d("INOREADER","itemClick "+position);
        if (menuMore.getVisibility() == View.VISIBLE) {
            hideMenu();
            return;
        }

        // Clearing the previous article list, index and continuation makes the articles screen
        // start from nothing.
        InoReaderApp.dataManager.article_idx = -1;
        InoReaderApp.dataManager.continuation = "";
        InoReaderApp.dataManager.art_req_nt = "";
        InoReaderApp.dataManager.mListInoArticles.clear();

        InoReaderApp.dataManager.folder_id = "state/com.google/library";
        // Both id and title come from the same shared-list entry, so position must be valid for
        // mListInoTags.
        InoReaderApp.dataManager.item_id = InoReaderApp.dataManager.mListInoTags.get(position).id;
        InoReaderApp.dataManager.item_title = InoReaderApp.dataManager.mListInoTags.get(position).title;
        InoReaderApp.dataManager.item_url = "";
        InoReaderApp.dataManager.search_query = "";
        InoReaderApp.dataManager.search_global = false;
        InoReaderApp.dataManager.search_term = "";
        InoReaderApp.dataManager.modeSearch = false;
        InoReaderApp.isSubscribed = true;

        Fragment articlesFragment = new ArticlesFragment();
        Bundle bundle = new Bundle();
        bundle.putString("folder_id", InoReaderApp.dataManager.folder_id);
        bundle.putString("item_id", InoReaderApp.dataManager.item_id);
        bundle.putString("item_title", InoReaderApp.dataManager.item_title);
        bundle.putString("item_url", InoReaderApp.dataManager.item_url);
        articlesFragment.setArguments(bundle);
        // commitAllowingStateLoss lets the swap go through even after the activity has saved its
        // state.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, articlesFragment).commitAllowingStateLoss();

        InoReaderApp.dataManager.setCurrentSectionIdx();
        // Sent on the local broadcast manager after the section index is updated, so receivers
        // refresh for the new section.
        LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent("com.obroto.inoreader.REFRESH_ITEMS"));
    }

    /**
     * Opens the edit dialog for a new tag. On save, the id is built from the title, so a title
     * News gives user/-/label/News. visual is set to -1 so that pinTag reloads the list instead of
     * flipping a row.
     */
    void addTag()
    {
        EditTagDialog etd = new EditTagDialog();
        InoTagSubscription newtag = new InoTagSubscription();
        newtag.pinned = 1;
        etd.show(getActivity(), newtag, new EditTagDialog.OnEditTagListener() {
            @Override
            public void onSave(InoTagSubscription subscr) {
                Log.d("INOREADER","EditTag: onSave");
                subscr.visual = -1;
                subscr.id = "user/-/label/" + subscr.title;
                // pinned is inverted here because pinTag sends the opposite of its.pinned. A
                // dialog value of 1 becomes 0 here, and pinTag then sends 1, so the server
                // receives the value chosen in the dialog.
                subscr.pinned = subscr.pinned == 1 ? 0 : 1;
                createTag(subscr);
            }
        });
    }

    /**
     * Places the popup menu beside the row whose more button was pressed. The row's list position
     * is offset by the header count, and nothing happens when that row is not on screen.
     */
    public void moreClick(int position)
    {
        Log.d("INOREADER", "moreClick "+position);
        View v = getViewByPosition(listTags.getHeaderViewsCount() + position, listTags);
        if (v != null) {
            float f = v.getY();
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) menuMore.getLayoutParams();
            // The top margin is the row's y plus dp2px(42) and the right margin is dp2px(16). The
            // cast above requires the menu to sit in a RelativeLayout.
            lp.setMargins(0, (int) f + UIutils.dp2px(42), UIutils.dp2px(16), 0);
            menuMore.setLayoutParams(lp);
            // The row index without headers is stored here, and it is what the menu click handler
            // reads back.
            menuMore.setTag(position);
            showMenu();
        }
    }

    /**
     * Toggles the pin state of the tag at this index of the shared list.
     */
    public void pinClick(int position)
    {
        Log.d("INOREADER","pinClick "+position);
        pinTag(InoReaderApp.dataManager.mListInoTags.get(position));
    }

    /**
     * A tap on any row's article total opens the upgrade dialog; the position is only logged.
     */
    public void totalAriclesClick(int position)
    {
        Log.d("INOREADER", "totalAriclesClick "+position);
        UpgradeDialog dlg = new UpgradeDialog();
        dlg.show(getActivity(), "TagArticlesOverUpgrade");
    }

    /**
     * Maps an adapter position to its on-screen child, or returns null when that row is scrolled
     * out of view. For example, first visible position 3 with 5 children covers positions 3 to 7,
     * so position 5 maps to child index 2.
     */
    public View getViewByPosition(int pos, ListView listView)
    {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return null;
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Asks for a new name, prefilled with the current title. An empty name does nothing. A name
     * already used by a folder or a tag shows an error. Any other name is passed to rendelTag in
     * rename mode.
     */
    void RenameTag(final InoTagSubscription its)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Colors.dialog_theme[Colors.currentTheme]);
        builder.setTitle(getResources().getString(R.string.menu_item_main_rename_tag));

        final EditText input = new EditText(getActivity());
        input.setPadding(UIutils.dp2px(20), input.getPaddingTop(), UIutils.dp2px(20), input.getPaddingBottom());
        input.setSingleLine();
        input.setText(its.title);
        input.setSelectAllOnFocus(true);
        input.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String name = input.getText().toString();
                if (name.length() > 0) {
                    if (InoReaderApp.dataManager.folderExists(name) ||
                            InoReaderApp.dataManager.tagExists(name)) {
                        AlertDialog.Builder error = new AlertDialog.Builder(getActivity(), Colors.dialog_theme[Colors.currentTheme]);
                        error.setTitle(getResources().getString(R.string.error_new_folder));
                        error.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        error.show();
                    } else {
                        rendelTag(its, true, name);
                    }
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.button_Cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Asks for confirmation, naming the tag and its type, then calls rendelTag in delete mode.
     */
    void DeleteTag(final InoTagSubscription its)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Colors.dialog_theme[Colors.currentTheme]);
        builder.setTitle(getResources().getString(R.string.menu_item_main_delete_tag));
        builder.setMessage(getResources().getString(R.string.main_delete_folder_question)+" \""+its.title+"\" "+its.type+" ?");

        builder.setPositiveButton(getResources().getString(R.string.button_Yes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rendelTag(its, false, null);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.button_No), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Loads the tag list from the server on a new thread and applies it on the main handler.
     * Results go into a local list and replace the shared list only after a successful request, so
     * the shared list changes only on the main thread, in one clear-and-add step.
     */
    void getTags()
    {
        final List<InoTagSubscription> items = new ArrayList<InoTagSubscription>();
        // A one-element array, so the anonymous Runnables can set and read the flag.
        final boolean[] failed = {false};
        // The modal progress is shown only for loads not started by a pull, since a pull already
        // shows the refresh header.
        if (!swipeToLoadLayout.isRefreshing())
            UIutils.showProgress(getActivity());

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Any exception, whether from the network, the JSON or a parseInt, ends parsing
                // early. The shared list is then left as it was and an error is shown.
                try {
                    String urlStringBuilder = InoReaderApp.server_address +
                            "tag/list?" +
                            "ino=reader" +
                            "&counts=1";
                    JSONObject retJson = new NetRequests().postJSONToUrl(urlStringBuilder, null);
                    // Set true here only when no JSON came back; a thrown exception sets it in the
                    // catch below.
                    failed[0] = retJson == null;
                    // A response with no tags array does not count as a failure: failed stays
                    // false and the shared list becomes empty.
                    if (retJson != null && !retJson.isNull("tags")) {
                        JSONArray jsonFolders = retJson.getJSONArray("tags");
                        for (int indx = 0; indx < jsonFolders.length(); indx ++) {
                            JSONObject jsonFolder = jsonFolders.getJSONObject(indx);
                            if (!jsonFolder.isNull("id")) {
                                String tit = jsonFolder.getString("id");
                                // Only ids containing /label/ become entries, and the title is the
                                // text after it, so user/-/label/News gives News.
                                if (tit.contains("/label/")) {
                                    InoTagSubscription its = new InoTagSubscription();
                                    its.id = jsonFolder.getString("id");
                                    its.title = its.id.substring(its.id.indexOf("/label/") + "/label/".length());
                                    if (!jsonFolder.isNull("sortid"))
                                        its.sortid = jsonFolder.getString("sortid");
                                    if (!jsonFolder.isNull("unread_count"))
                                        its.unread_cnt = Integer.parseInt(jsonFolder.getString("unread_count"));
                                    if (!jsonFolder.isNull("unseen_count"))
                                        its.unseen_cnt = Integer.parseInt(jsonFolder.getString("unseen_count"));

                                    if (!jsonFolder.isNull("type"))
                                        its.type = jsonFolder.getString("type");
                                    if (!jsonFolder.isNull("pinned"))
                                        its.pinned = Integer.parseInt(jsonFolder.getString("pinned"));
                                    if (!jsonFolder.isNull("article_count"))
                                        its.article_count = Integer.parseInt(jsonFolder.getString("article_count"));
                                    if (!jsonFolder.isNull("article_count_today"))
                                        its.article_count_today = Integer.parseInt(jsonFolder.getString("article_count_today"));

                                    // Entries whose type is not tag are dropped after parsing, and
                                    // titles of kept entries go through JsonInoItem.fix_tag_name.
                                    if (its.type.equals("tag")) {
                                        its.title = JsonInoItem.fix_tag_name(its.title);
                                        items.add(its);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    failed[0] = true;
                }

                InoReaderApp.mainHandler.post(new Runnable()
                {
                    public void run()
                    {
                        UIutils.hideProgress(getActivity());
                        // The pull header is cleared whether or not the load worked.
                        if (swipeToLoadLayout.isRefreshing())
                            swipeToLoadLayout.setRefreshing(false);
                        if (failed[0])
                            InoToast.show(null, "Cannot load tags", Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                        else {
                            InoReaderApp.dataManager.mListInoTags.clear();
                            InoReaderApp.dataManager.mListInoTags.addAll(items);
                        }
                        adapterTags.notifyDataSetChanged();
                        // The empty screen and the list with its add button are mutually
                        // exclusive. They are decided from the shared list, which a failed load
                        // leaves as it was.
                        if (InoReaderApp.dataManager.mListInoTags.size() > 0) {
                            svEmptyTags.setVisibility(View.GONE);
                            llTagList.setVisibility(View.VISIBLE);
                            butAddNew.setVisibility(View.VISIBLE);
                        } else {
                            svEmptyTags.setVisibility(View.VISIBLE);
                            llTagList.setVisibility(View.GONE);
                            butAddNew.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Sends the opposite of its.pinned to the server. On success, a tag with visual 0 or more
     * flips pinned locally and redraws; a negative visual, as set by addTag, reloads the whole
     * list instead. Both paths broadcast RELOAD_ITEMS. Status 429 opens the limit dialog, and any
     * other outcome shows an error toast.
     */
    public void pinTag(final InoTagSubscription its)
    {
        final String[] result = {null};
        // Stays -1 when the request throws before a status is set, which falls through to the
        // error toast.
        final int[] ret_status = {-1};
        UIutils.showProgress(getActivity());
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new NameValuePair("label", its.id));
                    // For example, its.pinned 1 sends 0, and any other value sends 1.
                    nameValuePairs.add(new NameValuePair("pinned", Long.toString(its.pinned == 1 ? 0 : 1)));

                    String urlStringBuilder = InoReaderApp.server_address +
                            "tag/pin?" +
                            "ino=reader";
                    NetRequests httpReq = new NetRequests();
                    result[0] = httpReq.sendUrlRetStatus(InoReaderApp.dataManager.userKey, urlStringBuilder, nameValuePairs, ret_status);
                } catch (Exception e) {}

                InoReaderApp.mainHandler.post(new Runnable()
                {
                    public void run()
                    {
                        UIutils.hideProgress(getActivity());
                        // Success needs status 200 and a response body starting with OK.
                        if (ret_status[0] == 200 && result[0] != null && result[0].startsWith("OK")) {
                            if (its.visual >= 0) {
                                its.pinned = its.pinned == 1 ? 0 : 1;
                                adapterTags.notifyDataSetChanged();
                            } else {
                                getTags();
                                listTags.setSelection(adapterTags.getCount()-1);
                            }
                            LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent("com.obroto.inoreader.RELOAD_ITEMS"));
                        } else if (ret_status[0] == 429) {
                            LimitExceededDialog upgradeDialog = new LimitExceededDialog();
                            upgradeDialog.show(getActivity(), "TagOverUpgrade", "ContactSupport");
                        } else {
                            InoToast.show(null, "Cannot pin/unpin tag", Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Renames a tag (recreate true, with newname) or deletes it (recreate false). The source label
     * is rebuilt from its.title rather than taken from its.id. The local database rename or delete
     * runs on the worker thread before the request is sent. On success the list is reloaded and
     * RELOAD_ITEMS is broadcast.
     */
    void rendelTag(final InoTagSubscription its, final boolean recreate, final String newname)
    {
        final String[] result = {null};
        final int[] ret_status = {-1};
        UIutils.showProgress(getActivity());
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    String urlStringBuilder = InoReaderApp.server_address;
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    // For a title News and a newname Sport, s is user/-/label/News and dest is
                    // user/-/label/Sport, and the request goes to rename-tag.
                    nameValuePairs.add(new NameValuePair("s", "user/-/label/" + its.title));
                    if (recreate) {
                        nameValuePairs.add(new NameValuePair("dest", "user/-/label/" + newname));
                        urlStringBuilder += "rename-tag?";
                        InoReaderApp.db.renameFolder(its.title, newname);
                    } else {
                        urlStringBuilder += "disable-tag?";
                        InoReaderApp.db.deleteFolder(its.title);
                    }
                    urlStringBuilder += "ino=reader";

                    NetRequests httpReq = new NetRequests();
                    result[0] = httpReq.sendUrlRetStatus(InoReaderApp.dataManager.userKey, urlStringBuilder, nameValuePairs, ret_status);
                } catch (Exception e) {}

                InoReaderApp.mainHandler.post(new Runnable()
                {
                    public void run()
                    {
                        UIutils.hideProgress(getActivity());
                        if (ret_status[0] == 200 && result[0] != null && result[0].startsWith("OK")) {
                            getTags();
                            LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent("com.obroto.inoreader.RELOAD_ITEMS"));
                        } else {
                            InoToast.show(null, "Cannot rename/delete tag", Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Creates the tag through edit-tag, with the URL-encoded id in the query. On success it chains
     * into pinTag, which shows its own progress and sends the pin state.
     */
    void createTag(final InoTagSubscription its)
    {
        final String[] result = {null};
        final int[] ret_status = {-1};
        UIutils.showProgress(getActivity());
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    String urlStringBuilder = InoReaderApp.server_address +
                            "edit-tag?" +
                            "ino=reader" +
                            "&ac=edit&i=0&a="+InoReaderApp.dataManager.urlEncode(its.id);
                    NetRequests httpReq = new NetRequests();
                    // This overload takes no parameter list; everything it sends is in the URL.
                    result[0] = httpReq.sendUrlRetStatus(InoReaderApp.dataManager.userKey, urlStringBuilder, ret_status);
                } catch (Exception e) {}

                InoReaderApp.mainHandler.post(new Runnable()
                {
                    public void run()
                    {
                        UIutils.hideProgress(getActivity());
                        if (ret_status[0] == 200 && result[0] != null && result[0].startsWith("OK")) {
                            // pinTag gets the same object, whose pin value addTag has already
                            // inverted and whose visual is -1, so it reloads the list.
                            pinTag(its);
                            LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent("com.obroto.inoreader.RELOAD_ITEMS"));
                        } else if (ret_status[0] == 429) {
                            LimitExceededDialog upgradeDialog = new LimitExceededDialog();
                            upgradeDialog.show(getActivity(), "TagOverUpgrade", "ContactSupport");
                        } else {
                            InoToast.show(null, "Cannot create tag", Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                        }
                    }
                });
            }
        }).start();
    }
}
