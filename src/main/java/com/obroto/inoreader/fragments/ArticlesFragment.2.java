package com.obroto.inoreader.fragments;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.KeyListener;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.activities.OfflineSettingsActivity;
import com.obroto.inoreader.activities.UpgradeActivity;
import com.obroto.inoreader.activities.UsersActivity;
import com.obroto.inoreader.adapters.ArticlesAdapter;
import com.obroto.inoreader.customViews.CircleProgressBar;
import com.obroto.inoreader.httpreq.JsonInoArticles;
import com.obroto.inoreader.httpreq.MessageToServer;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoContext;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoOfflineItem;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.listviews.InoListView;
import com.obroto.inoreader.swipetoloadlayout.OnLoadMoreListener;
import com.obroto.inoreader.swipetoloadlayout.OnRefreshListener;
import com.obroto.inoreader.swipetoloadlayout.SwipeToLoadLayout;
import com.obroto.inoreader.swipetoloadlayout.layouts.SwipeLoadMoreFooterView;
import com.obroto.inoreader.swipetoloadlayout.layouts.SwipeRefreshHeaderView;
import com.obroto.inoreader.utils.InoButtonToast;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Article list screen for the item whose id arrives in the fragment arguments. Nearly all list
 * state lives in InoReaderApp.dataManager, not in this fragment, so a new instance carries on from
 * whatever position, continuation and search state the previous one left behind.
 */
public class ArticlesFragment extends Fragment implements AppActionListener, KeyListener {
    public View view;
    public Context context=null;
    boolean themeChanged=false;
    public Activity activity;
    public InoListView list_articles;
    public ArticlesAdapter adapter_articles;
    FragmentManager fragmentManager;
    TextView viewNewArticles;
    int position_counter=0;
    View.OnClickListener userClickListener;
    boolean mScrolling=false;
    MenuItem imageMark;
    TextView tvOfflineSync;
    LinearLayout viewOfflineSync;
    /**
     * Handles to background loads, cancelled or dropped before an article is opened so that a late
     * result cannot refill the list underneath it.
     */
    GetArticlesFromDbTask giafdb=null;
    GetInoArticlesTask giat=null;
    GetNewArticlesCountTask gnat=null;
    Button aboveMark, buttonBottomAction;
    ImageButton buttonMark;
    LinearLayout but_line;
    LinearLayout llButtonMarkAbove;

    int prevFirstVisibleItem=0;
    RelativeLayout screen_frame, rlLoadArticles, rlOffline;
    FrameLayout frameSearchBegin;
    public LinearLayout llRecentSearches=null;
    RelativeLayout rlSearchScope, topBar;
    TextView[] scopeButtons=new TextView[2];
    int scope_idx=0, prev_scope_idx=0;
    RelativeLayout rlSelectedButton;
    LinearLayout viewSelectedButton;
    /**
     * Created together with the fragment. The five-minute new-articles check is scheduled on it at
     * the end of onCreateView.
     */
    Timer newArticlesTimer=new Timer();
    int newArticlesCount=0;
    FrameLayout frameListArticles;
    /**
     * Static, so every instance sees the value set by the most recently created fragment. It is
     * true for the starred, trending, annotated, recently-read and saved-web-pages streams.
     */
    static boolean starScreen;
    Button butUpgrade;
    ImageView imgOffline, imgSettings;
    Animation animHide, animShow, animRotate, animStop;
    CircleProgressBar pbOffline;
    LinearLayout llPbOffline;
    TextView textTitle, textUnreadCount;
    /**
     * Bounds in pixels for the vertical position of the new-articles banner, set from plus and
     * minus 60 dp. At density 2 that gives -120 to 120.
     */
    int maxScroll, minScroll, prevScrollY=0, scrollDif;
    private LocalBroadcastManager bManager;
    private BroadcastReceiver bReceiver;
    InoTagSubscription item, nextSection;
    InoOfflineItem offlineItem;
    boolean refreshArtHighlighters =false;

    private SwipeToLoadLayout swipeToLoadLayout;
    LinearLayout topLine;


    public View.OnClickListener listenerMarkAllAsRead = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            markAllAsRead();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // This calls onCreate again from inside onCreateView, passing null instead of the saved
        // state.
        super.onCreate(null);
        Log.i("INOREADER", "ArticlesFragment onCreateView: " + InoReaderApp.settings.getLocale() + "[" + savedInstanceState + "]");

        view = inflater.inflate(R.layout.articles_fragment, container, false);
        view.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        context=getActivity();
        activity=getActivity();

        setHasOptionsMenu(true);
        // Rebuilds the options menu, so imageMark may still be null at this point. The code below
        // checks it before every use.
        getActivity().invalidateOptionsMenu();

        // Starts a new list from a clean slate: it clears any connection error and leaves catalog
        // mode.
        InoReaderApp.dataManager.connectionProblem=false;
        InoReaderApp.dataManager.catalogSection=false;
        // These lookups use the item_id held before the fragment arguments are copied in further
        // down. If the arguments name a different stream, item and offlineItem refer to the
        // previous one.
        item=InoReaderApp.dataManager.itemWithId(InoReaderApp.dataManager.item_id);
        offlineItem=InoReaderApp.dataManager.getOfflineItem(InoReaderApp.dataManager.item_id);

        viewOfflineSync = (LinearLayout) view.findViewById(R.id.view_offline_sync);
        tvOfflineSync = (TextView) view.findViewById(R.id.tv_offline_sync);
        viewOfflineSync.setVisibility(View.GONE);

        // Holds an int tag of 0, which the offline sync view reads elsewhere.
        viewOfflineSync.setTag(0);

        viewOfflineSync.setBackgroundColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        tvOfflineSync.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

        buttonBottomAction=(Button) view.findViewById(R.id.button_create_active_search);
        buttonBottomAction.setText(activity.getString(R.string.create_active_search));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        drawable.setCornerRadius(UIutils.dp2px(5));
        buttonBottomAction.setBackground(drawable);
        buttonBottomAction.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        // The bottom action is shown only while a search query is active. Its click handler
        // chooses what to do by comparing the button's current label.
        buttonBottomAction.setVisibility((InoReaderApp.dataManager.search_query.isEmpty()?View.GONE:View.VISIBLE));
        buttonBottomAction.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INOREADER", "BUTTON BOTTOM ACTION");
                // Dispatch depends on the exact label text. Changing either string resource
                // changes the behaviour, and a label that matches neither does nothing.
                if(buttonBottomAction.getText().equals(activity.getString(R.string.create_active_search)))
                {
                    createActiveSearch();
                }
                else
                {
                    if(buttonBottomAction.getText().equals(activity.getString(R.string.text_subscribe_channel)))
                    {
                        subscribeToChannel();
                    }
                }
            }
        });


        // user click: go to user's stream
        userClickListener=new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only a Long tag counts as a user id. Views tagged with anything else, or with
                // nothing, ignore the click.
                if (view.getTag() != null && view.getTag().getClass() == Long.class) {
                    Log.i("INOREADER", "ArticlesFragment user click: " + view.getTag());

                    // Saves the current stream on top of mStack so it can be restored when
                    // navigating back, before the fields below are overwritten.
                    InoContext ctx = new InoContext();
                    ctx.folder_id = InoReaderApp.dataManager.folder_id;
                    ctx.item_id = InoReaderApp.dataManager.item_id;
                    ctx.item_title = InoReaderApp.dataManager.item_title;
                    ctx.item_url = InoReaderApp.dataManager.item_url;
                    ctx.item_channel = InoReaderApp.dataManager.item_channel;

                    // Index 0 is the top of the back stack.
                    InoReaderApp.dataManager.mStack.insertElementAt(ctx, 0);

                    // Switches the shared state to the user's channel stream and resets paging,
                    // offset, search and the loaded list. Leaving any of these from the old stream
                    // would mix it into the new one.
                    InoReaderApp.dataManager.folder_id = "user/-/channel/" + view.getTag();
                    InoReaderApp.dataManager.item_id = "user/-/channel/" + view.getTag();
                    InoReaderApp.dataManager.item_title = "";
                    InoReaderApp.dataManager.item_url = "";
                    InoReaderApp.dataManager.item_channel = "";
                    InoReaderApp.dataManager.article_idx = -1;

                    InoReaderApp.dataManager.continuation = "";
                    InoReaderApp.dataManager.art_req_nt = "";
                    InoReaderApp.dataManager.dbOfset = 0;
                    InoReaderApp.dataManager.mListInoArticles.clear();
                    InoReaderApp.dataManager.search_query = "";
                    InoReaderApp.dataManager.search_global = false;
                    InoReaderApp.dataManager.search_term = "";
                    InoReaderApp.dataManager.modeSearch = false;
                    InoReaderApp.dataManager.searchFilter=null;
                    InoReaderApp.dataManager.searchFilter=null;
                    InoReaderApp.dataManager.mDone = false;

                    if (getActivity() instanceof MainActivity) {
                        // Delays header removal by 500 ms so it runs after UsersActivity has
                        // started rather than while this screen is still being left.
                        ArticlesFragment.this.view.postDelayed(new Runnable() {
                            public void run() {
                                RemoveTeamHeader();
                                RemoveChannelHeader();
                            }
                        }, 500);

                        Intent intent = new Intent(getActivity(), UsersActivity.class);
                        startActivity(intent);
                    } else if (getActivity() instanceof UsersActivity) {
                        UsersFragment fragment = new UsersFragment();

                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

                        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                        // commitAllowingStateLoss lets the replace run even after the activity has
                        // saved its state. In that case the transaction can be lost on restore
                        // instead of throwing.
                        ft.replace(R.id.users_frame, fragment).commitAllowingStateLoss();
                    }
                }
            }
        };

        // inoreader broadcast receiver
        bReceiver=new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // getAction() is called for every branch, so an intent with no action would throw
                // here. Every action in the filter below has its own branch.
                if(intent.getAction().equals("com.obroto.inoreader.TREE_UPDATED"))
                {
                    Log.i("INOREADER", "ArticlesFragment Broadcast receive: TREE_UPDATED");

                    // Load-more at the bottom of the list means moving to the next unread section.
                    // It is offered only once the current list is complete, the filter is 1, a
                    // next section exists and the user is logged in.
                    nextSection=InoReaderApp.dataManager.nextSection();

                    if(swipeToLoadLayout != null) swipeToLoadLayout.setLoadMoreEnabled(InoReaderApp.dataManager.mDone && InoReaderApp.settings.GetArticlesFilter() == 1
                            && nextSection != null && InoReaderApp.dataManager.isLogged() ? true : false);

                    reloadArtTags();
                }
                else if(intent.getAction().equals("com.obroto.inoreader.MARK_ALL_CONFIRMATION"))
                {
                    Log.i("INOREADER", "ArticlesFragment Broadcast receive: MARK_ALL_CONFIRMATION");

                    markAllConfirmed();
                }
                else if(intent.getAction().equals("com.obroto.inoreader.REFRESH_ARTICLES"))
                {
                    Log.i("INOREADER", "ArticlesFragment Broadcast receive: REFRESH_ARTICLES");

                    if(adapter_articles != null)
                    {
                        adapter_articles.notifyDataSetChanged();
                    }
                }
                else if(intent.getAction().equals("com.obroto.inoreader.REFRESH_ART_HIGHLIGHTERS"))
                {
                    Log.i("INOREADER", "ArticlesFragment Broadcast receive: REFRESH_ARTICLES");

                    // Reprocesses highlights for every loaded article and records that it happened
                    // in refreshArtHighlighters.
                    for(InoFeedArticle art : InoReaderApp.dataManager.mListInoArticles)
                    {
                        new JsonInoArticles().processHighlightedSetcions(art);
                    }
                    if (adapter_articles != null) {
                        adapter_articles.notifyDataSetChanged();
                    }
                    refreshArtHighlighters =true;
                }

                else if(intent.getAction().equals("com.obroto.inoreader.RELOAD_ARTICLES"))
                {
                    Log.i("INOREADER", "ArticlesFragment Broadcast receive: RELOAD_ARTICLES");

                    // Clears the paging state so GetArticles(true) starts again from the first
                    // page and database offset 0.
                    InoReaderApp.dataManager.mDone=false;
                    InoReaderApp.dataManager.continuation="";
                    InoReaderApp.dataManager.art_req_nt="";
                    InoReaderApp.dataManager.dbOfset=0;

                    GetArticles(true);
                }
                else if(intent.getAction().equals("com.obroto.inoreader.OFFLINE_SYNC"))
                {
                    Log.i("INOREADER", "ArticlesFragment Broadcast receive: OFFLINE_SYNC");

                    if (offlineItem != null) {
                        Log.i("INOREADER", "OFLLINE ITEM PERCENTAGE: " + offlineItem.percentComplete);
                        updateViewOfflineSync(offlineItem);

                    }
                }
                else if(intent.getAction().equals("com.obroto.inoreader.COUNTERS_CHANGED"))
                {
                    Log.i("INOREADER", "ArticlesFragment Broadcast receive: COUNTERS_CHANGED");

                    ShowUnreadValue();
                }
                else if(intent.getAction().equals("com.obroto.inoreader.TOAST_SHOW"))
                {
                    if(InoReaderApp.settings.GetFloatingMarkAll())
                    {
                        // Lifts the floating mark-all button above a toast. Its Y is the parent
                        // height minus the button's height, its bottom margin and the toast
                        // offset. For example, 1000 - 112 - 32 - 150 gives 706.
                        if(buttonMark.getVisibility() == View.VISIBLE){
                            float parentHeight = ((View) buttonMark.getParent()).getHeight();
                            float parentTop = ((View) buttonMark.getParent()).getTop();

                            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) buttonMark.getLayoutParams();

                            int positionY = intent.getIntExtra("TOAST_POS_Y", 0);

                            buttonMark.setY(parentHeight - buttonMark.getHeight() - margins.bottomMargin - positionY);
                        }
                    }
                }
                else if(intent.getAction().equals("com.obroto.inoreader.TOAST_HIDE"))
                {
                    if(InoReaderApp.settings.GetFloatingMarkAll())
                    {
                        if(buttonMark.getVisibility() == View.VISIBLE){
                            // Puts the button back only when neither kind of toast is still
                            // visible, so hiding one toast does not drop the button onto another.
                            if(!InoToast.isShown() && !InoButtonToast.isShown()) {
                                float parentHeight = ((View) buttonMark.getParent()).getHeight();
                                float parentTop = ((View) buttonMark.getParent()).getTop();

                                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) buttonMark.getLayoutParams();

                                int positionY = intent.getIntExtra("TOAST_POS_Y", 0);

                                buttonMark.setY(parentHeight - buttonMark.getHeight() - margins.bottomMargin - positionY);
                            }
                        }
                    }
                }
                else if(intent.getAction().equals("com.obroto.inoreader.CHECK_NEW_ARTICLES"))
                {
                    checkForNewArticles();
                }
            }
        };
        bManager=LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("com.obroto.inoreader.TREE_UPDATED");
        intentFilter.addAction("com.obroto.inoreader.MARK_ALL_CONFIRMATION");
        intentFilter.addAction("com.obroto.inoreader.REFRESH_ARTICLES");
        intentFilter.addAction("com.obroto.inoreader.REFRESH_ART_HIGHLIGHTERS");
        intentFilter.addAction("com.obroto.inoreader.RELOAD_ARTICLES");
        intentFilter.addAction("com.obroto.inoreader.OFFLINE_SYNC");
        intentFilter.addAction("com.obroto.inoreader.COUNTERS_CHANGED");
        intentFilter.addAction("com.obroto.inoreader.TOAST_SHOW");
        intentFilter.addAction("com.obroto.inoreader.TOAST_HIDE");
        intentFilter.addAction("com.obroto.inoreader.CHECK_NEW_ARTICLES");
        // Registered on every onCreateView with a new receiver instance.
        bManager.registerReceiver(bReceiver, intentFilter);
        // ---

        screen_frame=(RelativeLayout)view.findViewById(R.id.articles);
        screen_frame.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        // getArguments() must not be null and must hold item_id. The endsWith checks below would
        // throw on a null id.
        InoReaderApp.dataManager.item_id=getArguments().getString("item_id");
        InoReaderApp.dataManager.item_title=getArguments().getString("item_title");
        InoReaderApp.dataManager.item_url=getArguments().getString("item_url");
        // starred screen?
        if(InoReaderApp.dataManager.item_id.endsWith("state/com.google/starred") ||
                InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending") ||
                InoReaderApp.dataManager.item_id.endsWith("state/com.google/annotated") ||
                InoReaderApp.dataManager.item_id.endsWith("state/com.google/recently-read") ||
                InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages")) starScreen=true;
        else starScreen=false;

        Log.i("INOREADER", "ArticlesFragment: [" + InoReaderApp.dataManager.item_id + "][" + InoReaderApp.dataManager.item_title + "][" + InoReaderApp.dataManager.item_url + "]");

        fragmentManager=getActivity().getSupportFragmentManager();

        aboveMark=(Button)view.findViewById(R.id.buttonMarkFragmentAbove);
        but_line =(LinearLayout)view.findViewById(R.id.button_line);
        rlLoadArticles=(RelativeLayout)view.findViewById(R.id.ll_load_articles);

        setupSearchBar();

        llRecentSearches=(LinearLayout)view.findViewById(R.id.recent_search_laout);
        InitRecentSearches();

        rlSearchScope=(RelativeLayout)view.findViewById(R.id.rl_search_scope);
        rlSearchScope.setVisibility(View.GONE);
        rlSearchScope.setBackgroundColor(Colors.TOPTAB_BACKGROUND_COLOR[Colors.currentTheme]);
        rlSelectedButton =(RelativeLayout)rlSearchScope.findViewById(R.id.rl_search_buttons_bg);
        GradientDrawable border = new GradientDrawable();
        border.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
        border.setCornerRadius(UIutils.dp2px(3));
        rlSelectedButton.setBackground(border);

        viewSelectedButton = (LinearLayout) rlSearchScope.findViewById(R.id.ll_search_selected);

        GradientDrawable background = new GradientDrawable();
        background.setColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        background.setCornerRadius(UIutils.dp2px(3));
        viewSelectedButton.setBackground(background);

        View.OnClickListener onClickListener=new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Scope buttons carry their index as a String tag: "0" searches the user's feeds
                // and "1" is global search. Tapping the selected scope again does nothing.
                if(scope_idx == Integer.parseInt((String) v.getTag())) return;
                // Stops any load still running for the old scope before its results can land in
                // the list.
                cancelArticlesDownload();

                prev_scope_idx = scope_idx;
                scope_idx = Integer.parseInt((String) v.getTag());
                styleScopeButtons(true);

                if(scope_idx != 1)
                {
                    // Returning to feed scope after a global search resets the continuation and
                    // hit count and reloads.
                    if (InoReaderApp.dataManager.search_global) {
                        InoReaderApp.dataManager.search_global = false;
                        InoReaderApp.dataManager.continuation = "";
                        InoReaderApp.dataManager.articlesFound = 0;
                        GetArticles(true);
                    }

                    // Keeps the search start panel visible while no results have arrived yet.
                    if(InoReaderApp.dataManager.mListInoArticles.size() > 0) frameSearchBegin.setVisibility(View.GONE);
                    frameListArticles.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Global search is only for professional users. Everyone else sees
                    // frameSearchBegin, which holds the upgrade button, and no request is made.
                    if(InoReaderApp.dataManager.userInfo != null && InoReaderApp.dataManager.isProfessionalUser())
                    {
                        if (InoReaderApp.dataManager.search_global == false) {
                            InoReaderApp.dataManager.search_global = true;
                            InoReaderApp.dataManager.continuation = "";
                            InoReaderApp.dataManager.articlesFound = 0;
                            GetArticles(true);
                        }
                        frameListArticles.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        frameSearchBegin.setVisibility(View.VISIBLE);
                    }
                }

                setScopeColors();
                UpdateSearchItem();
                if(adapter_articles != null) adapter_articles.notifyDataSetChanged();

                // Saved in the shared state so a recreated fragment can restore this tab, as done
                // near the end of onCreateView.
                InoReaderApp.dataManager.search_tab_idx = scope_idx;
            }
        };

        scopeButtons[0]=(TextView)view.findViewById(R.id.tv_search_subscriptions);
        scopeButtons[0].setTag("0");
        Colors.setTextColorSelector(scopeButtons[0],
                Colors.withAlpha(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme], 0.2f),
                Colors.withAlpha(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], 1.0f));
        scopeButtons[0].setText(getResources().getString(R.string.text_search_in_my_feeds));
        scopeButtons[0].setOnClickListener(onClickListener);
        scopeButtons[1]=(TextView)view.findViewById(R.id.tv_search_global);
        scopeButtons[1].setTag("1");
        Colors.setTextColorSelector(scopeButtons[1],
                Colors.withAlpha(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme], 0.2f),
                Colors.withAlpha(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], 0.5f));
        scopeButtons[1].setText(getResources().getString(R.string.text_global_search));
        scopeButtons[1].setOnClickListener(onClickListener);

        if(InoReaderApp.isTablet)
        {
            // Tablets use a fixed scope text size of 14.
            scopeButtons[0].setTextSize(14);
            scopeButtons[1].setTextSize(14);
        }

        styleScopeButtons(false);

        mScrolling=false;
        InoReaderApp.dataManager.mArticlesLoading=false;
        prevFirstVisibleItem=0;


        // On ChromeOS the first article starts out selected when no article index has been chosen
        // yet.
        if(InoReaderApp.dataManager.article_idx < 0 && InoReaderApp.isChromeOS())
        {
            InoReaderApp.dataManager.article_idx = 0;
        }

        animShow=AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.mark_above_show);
        animHide=AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.mark_above_hide);
        animRotate =AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.reload_rotate);
        animStop=AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.rotate_stop);

        if(InoReaderApp.dataManager.search_query.equals(""))
        {
            getActivity().setTitle(InoReaderApp.dataManager.item_title);
        }

        // A single-feed stream, whose id starts with "feed/", hides the per-article feed title.
        // Every other stream shows it.
        InoReaderApp.dataManager.show_feed_title=(InoReaderApp.dataManager.item_id.startsWith("feed/") ? false : true);

        nextSection=InoReaderApp.dataManager.nextSection();
        frameListArticles=(FrameLayout)view.findViewById(R.id.frame_list_articles);



        swipeToLoadLayout = (SwipeToLoadLayout) view.findViewById(R.id.content_list);
        // The pull-to-refresh header is 50 dp tall. At density 3 that is 150 px.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,(int)((50)*getActivity().getResources().getDisplayMetrics().density));
        ((SwipeRefreshHeaderView)swipeToLoadLayout.headerView()).setLayoutParams(params);
        swipeToLoadLayout.setRefreshEnabled(true);
        swipeToLoadLayout.setOnRefreshListener(new OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A manual refresh discards paging and offset so the list reloads from the top.
                InoReaderApp.dataManager.mDone=false;
                InoReaderApp.dataManager.continuation="";
                InoReaderApp.dataManager.art_req_nt="";
                InoReaderApp.dataManager.dbOfset=0;

                Log.i("INOREADER", "=== 1 ===GetArticles()");
                GetArticles(true);
            }

            @Override
            public void onPrepare(){}
        });

        ((SwipeRefreshHeaderView)swipeToLoadLayout.headerView()).textSwipeToRefresh=getString(R.string.pull_to_refresh_pull_label);
        ((SwipeRefreshHeaderView)swipeToLoadLayout.headerView()).textReleaseToRefresh=getString(R.string.pull_to_refresh_pull_label);
        ((SwipeRefreshHeaderView)swipeToLoadLayout.headerView()).textRefreshing=getString(R.string.pull_to_refresh_refreshing_label);
        ((SwipeRefreshHeaderView)swipeToLoadLayout.headerView()).textComplete="";

        swipeToLoadLayout.setLoadMoreEnabled(InoReaderApp.dataManager.mDone && InoReaderApp.settings.GetArticlesFilter() == 1
                && nextSection != null && InoReaderApp.dataManager.isLogged());
        swipeToLoadLayout.setOnLoadMoreListener(new OnLoadMoreListener()
        {
            @Override
            public void onLoadMore()
            {
                // Ends the footer's loading state straight away, because load-more here opens the
                // next section instead of appending rows.
                swipeToLoadLayout.setLoadingMore(false);
                loadNextUnreadSection();
            }

            @Override
            public void onPrepare(){}
        });
        ((SwipeLoadMoreFooterView)swipeToLoadLayout.footerView()).textReleaseToLoadMore=getString(R.string.go_to_next_section);
        ((SwipeLoadMoreFooterView)swipeToLoadLayout.footerView()).textSwipeToLoadMore=getString(R.string.go_to_next_section);
        ((SwipeLoadMoreFooterView)swipeToLoadLayout.footerView()).textLoadingMore="";


        list_articles=(InoListView)view.findViewById(R.id.swipe_target);

        topLine=(LinearLayout)view.findViewById(R.id.top_line);

        // Inflated without a parent, so its layout params come from where AddTopBarHeader attaches
        // it.
        topBar = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.articles_top_header, null);
        topBar.setClickable(true);
        textTitle = topBar.findViewById(R.id.tv_title);
        textUnreadCount = topBar.findViewById(R.id.tv_unread);
        rlOffline = topBar.findViewById(R.id.top_bar_offline);
        pbOffline = topBar.findViewById(R.id.pb_offline);
        llPbOffline = topBar.findViewById(R.id.ll_pb_offline);
        imgOffline = topBar.findViewById(R.id.img_offline);
        imgOffline.setVisibility(View.GONE);
        rlOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // For professional users, the first tap on a stream that is not yet saved offline
                 // registers it at once, with a count of 100 and flag bit 2 cleared. Any other tap
                 // opens OfflineSettingsActivity for the stream.
                 if (InoReaderApp.dataManager.isProfessionalUser() && !InoReaderApp.dataManager.isSavedOfflineItem(InoReaderApp.dataManager.item_id)) {
                    offlineItem = new InoOfflineItem();

                    offlineItem.id = InoReaderApp.dataManager.item_id;
                    offlineItem.flags &= ~2;
                    offlineItem.count = 100;
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The database write runs on its own thread and its exceptions are
                                // swallowed. The in-memory lists are updated straight away,
                                // whatever the write's outcome.
                                InoReaderApp.db.addOfflineItem(offlineItem);
                            } catch (Exception e) {
                            }

                        }
                    });
                    thread.start();
                    InoReaderApp.dataManager.mOfflineItems.add(offlineItem);
                    // Marks the matching downloaded item as offline. Ids are unique enough that
                    // the first match is enough.
                    for (InoTagSubscription tag : InoReaderApp.dataManager.mDownloadedItems) {
                        if (tag.id.equals(offlineItem.id)) {
                            tag.offline = true;
                            break;
                        }
                    }
                    InoReaderApp.dataManager.syncOfflineItem(offlineItem);
                    updateViewOfflineSync(offlineItem);

                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.obroto.inoreader.REFRESH_ITEMS"));


                } else {
                Intent intent;

                intent = new Intent(getActivity().getApplicationContext(), OfflineSettingsActivity.class);
                intent.putExtra("offline_item_idx", InoReaderApp.dataManager.idxOfflineItem(InoReaderApp.dataManager.item_id));
                intent.putExtra("item_id", InoReaderApp.dataManager.item_id);
                getActivity().startActivity(intent);
                }
            }
        });
        imgSettings = topBar.findViewById(R.id.top_bar_settings);
        imgSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               showItemSettings();
            }
        });

        AddTopBarHeader();
        setupTopView();

        list_articles.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        adapter_articles=new ArticlesAdapter(getActivity(), this, swipeToLoadLayout, InoReaderApp.dataManager.mListInoArticles);

        // Number of cards per row in card view. Phones use 1 in portrait or split screen and 2 in
        // landscape. Tablets use 2 in portrait and 3 in landscape.
        if(!InoReaderApp.isTablet)
        {
            int orientation = InoReaderApp.getScreenOrientation(getActivity());

            // isInMultiWindowMode exists from API 24 (N), so older versions skip the split-screen
            // check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getActivity()!=null && getActivity().isInMultiWindowMode()) {

                // split screen
                if (adapter_articles.cardsPerRow != 1) {
                    adapter_articles.cardsPerRow = 1;
                }
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                if(adapter_articles.cardsPerRow != 1)
                {
                    adapter_articles.cardsPerRow=1;
                }
            }
            else
            {
                if(adapter_articles.cardsPerRow != 2)
                {
                    adapter_articles.cardsPerRow=2;
                }
            }
        }
        else
        {
            adapter_articles.cardsPerRow=(InoReaderApp.getScreenOrientation(getActivity()) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? 2 : 3);
        }

        list_articles.setAdapter(adapter_articles);

        frameSearchBegin=(FrameLayout)view.findViewById(R.id.frame_search_begin);
        frameSearchBegin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

            }
        });
        butUpgrade=(Button)frameSearchBegin.findViewById(R.id.btn_upgrade);

        butUpgrade.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // goto upgrade option
                Intent intent=new Intent(getActivity(), UpgradeActivity.class);
                startActivity(intent);
            }
        });

        // "mark as read" fab button
        buttonMark=(ImageButton)view.findViewById(R.id.but_mark_all);
        buttonMark.setColorFilter(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

        if(InoReaderApp.isTablet)
        {
            buttonMark.setElevation((int) (2 * (getResources().getDisplayMetrics().density)));
        }
        // Trending, annotated and recently-read streams have no mark-all action. Saved web pages
        // reuse the button as an add-page button.
        if(InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending")){

            buttonMark.setVisibility(View.GONE);

        }
        else if(InoReaderApp.dataManager.item_id.endsWith("state/com.google/annotated")){
            buttonMark.setVisibility(View.GONE);

        }
        else if(InoReaderApp.dataManager.item_id.endsWith("state/com.google/recently-read")){
            buttonMark.setVisibility(View.GONE);

        }
        else  if (InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages")){
            buttonMark.setVisibility(View.VISIBLE);
            buttonMark.setImageResource(R.drawable.ic_add_black_24dp);
            buttonMark.setContentDescription("Add");

            ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {

                @Override
                public void getOutline(View view, Outline outline) {
                    try {
                        // Outline is a 56 dp circle, the standard floating button size, so
                        // elevation casts a round shadow. At density 2 that is 112 px.
                        int dp = (int) (56 * getResources().getDisplayMetrics().density);
                        outline.setOval(0, 0, dp, dp);
                    } catch (Exception ignored) {}
                }
            };
            buttonMark.setOutlineProvider(viewOutlineProvider);

            buttonMark.setBackgroundColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            // The background resource replaces the colour set just above, then gets recoloured.
            // The cast assumes border_circle inflates to a GradientDrawable.
            buttonMark.setBackgroundResource(R.drawable.border_circle);
            GradientDrawable firstBackground = (GradientDrawable) buttonMark.getBackground();
            firstBackground.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);

            buttonMark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INOREADER", "Add web page click");

                    final AlertDialog.Builder alert = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);
                    alert.setTitle(getResources().getString(R.string.save_page_title));
                    alert.setMessage(getResources().getString(R.string.save_page_sign));

                    final EditText input = new EditText(getActivity());
                    input.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
// link from clip
                    ClipboardManager ClipMan = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

                    // This compares references, not contents. Any clipboard text, even empty text,
                    // gets copied into the input.
                    if (ClipMan.getText() != "") {


                        input.setText(ClipMan.getText());

                    }
                    alert.setView(input);

                    alert.setPositiveButton(getResources().getString(R.string.button_save), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String url = input.getText().toString();
                            try {
                                // The URL is UTF-8 encoded as a query parameter. UTF-8 is always
                                // supported, so the catch is never reached in practice.
                                String query = InoReaderApp.server_address + "save-web-page?url=" + URLEncoder.encode(url, "utf-8");
                                saveWebPage(query);
                            }
                            catch (UnsupportedEncodingException ex) {
                                // ignore
                            }
                        }
                    });

                    alert.setNegativeButton(getResources().getString(R.string.button_Cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            dialog.dismiss();
                        }
                    });

                    alert.create().show();
                }
            });
        }

        else
        {
            // Temporary visibility. The starScreen and modeSearch branch below sets the final
            // value.
            buttonMark.setVisibility(((InoReaderApp.settings.GetFloatingMarkAll() || InoReaderApp.dataManager.item_id.endsWith("state/com" +
                    ".google/saved-web-pages")) && !InoReaderApp.dataManager.modeSearch ? View.VISIBLE : View.GONE));
            buttonMark.setImageResource(R.drawable.ud_mark_as_read_fab);
            buttonMark.setContentDescription("Mark all as read");

            ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    try {
                        if (getActivity() != null) {
                            int dp = (int) (56 * getActivity().getResources().getDisplayMetrics().density);
                            outline.setOval(0, 0, dp, dp);
                        }
                    } catch (Exception ignored) {
                    }
                }
            };
            buttonMark.setOutlineProvider(viewOutlineProvider);

            buttonMark.setBackgroundColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            buttonMark.setBackgroundResource(R.drawable.border_circle);
            GradientDrawable firstBackground = (GradientDrawable) buttonMark.getBackground();
            firstBackground.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            if (starScreen || InoReaderApp.dataManager.modeSearch) {
                // Because && binds tighter than ||, the button is hidden in search mode, and also
                // when the floating option is off unless this is the saved-web-pages stream.
                buttonMark.setVisibility((!InoReaderApp.settings.GetFloatingMarkAll() && !InoReaderApp.dataManager.item_id.endsWith("state/com" +
                        ".google/saved-web-pages") || InoReaderApp.dataManager.modeSearch ? View.GONE : View.VISIBLE));
                // The floating button and the menu mark-all item exclude each other: the menu item
                // shows only when the floating option is off.
                if (imageMark != null) imageMark.setVisible(!InoReaderApp.settings.GetFloatingMarkAll());
            } else {
                buttonMark.setVisibility(((!InoReaderApp.settings.GetFloatingMarkAll() && !InoReaderApp.dataManager.item_id.endsWith("state/com" +
                        ".google/saved-web-pages")) || InoReaderApp.dataManager.modeSearch ? View.GONE : View.VISIBLE));
                if (imageMark != null) {
// skip starred, trending, annotated, recently read and saved web pages
                    if (!InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages") && !InoReaderApp.dataManager.item_id
                            .endsWith("state/com.google/recently-read") && !InoReaderApp.dataManager.item_id.endsWith("state/com.google/annotated") && !InoReaderApp
                            .dataManager.item_id.endsWith("state/com.google/trending") && !InoReaderApp.dataManager.item_id.endsWith("state/com.google/starred")) {
                        imageMark.setVisible(!InoReaderApp.settings.GetFloatingMarkAll());
                    }
                }
            }

            buttonMark.setOnClickListener(listenerMarkAllAsRead);
            buttonMark.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    longMarkAllAsRead();
                    // Returning false lets the regular click fire after the long-press action.
                    return false;
                }
            });
        }

        // The banner slides between 60 dp above its resting place and 60 dp below it.
        minScroll=(int)((-60) * getResources().getDisplayMetrics().density);
        maxScroll=(int)((60) * getResources().getDisplayMetrics().density);

        viewNewArticles=(TextView)view.findViewById(R.id.view_new_articles);
        // Starts hidden at the upper bound.
        viewNewArticles.setY(minScroll);

        viewNewArticles.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INOREADER", "viewNewArticles click: " + InoReaderApp.dataManager.item_id);

                // Posted so the reload runs after the click has finished. mArticlesLoading is
                // cleared so that a load still marked as running does not block it.
                viewNewArticles.post(new Runnable()
                {
                    public void run()
                    {
                        InoReaderApp.dataManager.continuation="";
                        InoReaderApp.dataManager.art_req_nt="";
                        InoReaderApp.dataManager.mDone=false;
                        InoReaderApp.dataManager.mArticlesLoading=false;
                        InoReaderApp.dataManager.dbOfset=0;

                        GetArticles(true);
                    }

                });
            }
        });

        // position of the current item among the downloaded items
        for(int ii=0;ii<InoReaderApp.dataManager.mDownloadedItems.size();ii++)
        {
            if(InoReaderApp.dataManager.item_id.equals(InoReaderApp.dataManager.mDownloadedItems.get(ii).id))
            {
                position_counter=ii;
                break;
            }
        }

        // open article click
        list_articles.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Log.d("INOREADER", "onItemClick " + position + "[" + adapter_articles.listScrollState + "]");

                // The first tap after a touch scroll only stops the scroll and opens nothing. The
                // state is reset so the next tap goes through.
                if(adapter_articles.listScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
                {
                    // prev state was "touch scroll", fix it here
                    adapter_articles.listScrollState=AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
                    return;
                }

                // Outside search, card view (viewType 2) handles clicks in the adapter instead of
                // here.
                if(InoReaderApp.dataManager.modeSearch || adapter_articles.viewType != 2)
                {
                    try
                    {
                        // Rows include list headers, so header views are subtracted to get the
                        // index into the articles list.
                        position -= list_articles.getHeaderViewsCount(); // fix header

                        // Negative visual values and the values 1001 and 1002 mark rows that are
                        // not articles and cannot be opened.
                        if(position >= 0 && position < InoReaderApp.dataManager.mListInoArticles.size() && InoReaderApp.dataManager.mListInoArticles.get(position).visual >= 0
                                && InoReaderApp.dataManager.mListInoArticles.get(position).visual != 1001 && InoReaderApp.dataManager.mListInoArticles.get(position).visual != 1002)
                        {
                            // check: may be, "don't keep activities" is on ?
                            if (Settings.System.getInt(getActivity().getContentResolver(),
                                    Settings.Secure.ALWAYS_FINISH_ACTIVITIES, 0) == 1)
                            {
                                final AlertDialog.Builder alert = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);
                                alert.setTitle(getResources().getString(R.string.articles_message));
                                alert.setMessage(getResources().getString(R.string.articles_do_not_keep_activity));

                                alert.setPositiveButton(getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        try
                                        {
                                            Intent intent=new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                                            startActivity(intent);
                                        }
                                        catch(Exception ex){}

                                        System.exit(0);
                                    }
                                });

                                alert.create().show();

                                return;
                            }
                            // --
                            if(giafdb != null)
                            {
                                giafdb.cancel(true);
                                giafdb=null;
                            }
                            if(giat != null)
                            {
                                // This reference is dropped without calling cancel, unlike the
                                // other two tasks.
                                giat=null;
                            }
                            if(gnat != null)
                            {
                                gnat.cancel(true);
                                gnat=null;
                            }

                            RemoveLoadingItem();

                            hideKeyboard();

                            final int first=list_articles.getFirstVisiblePosition();
                            // getChildAt takes an index among visible children, so the first
                            // visible position is subtracted. The top offset of the tapped row is
                            // saved so the list can be restored at that point.
                            View v=list_articles.getChildAt(position - first);

                            InoReaderApp.dataManager.articlesScrollY=(v != null ? v.getTop() : 0);
                            InoReaderApp.dataManager.article_idx = position;

                            // call activity
                            OpenArticle(position);
                            // ---
                        }
                    }
                    catch(Exception e)
                    {
                        Log.e("INOREADER", "onItemClick exception2: " + e.toString());
                    }
                }
            }
        });
        // ---

        // article long click: article options menu
        list_articles.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long id)
            {
                Log.i("INOREADER", "list_articles onItemLongClick");

                try
                {
                    int idx=position - list_articles.getHeaderViewsCount(); // fix header
                    if(InoReaderApp.dataManager.viewType != 2)
                    {
                        if(idx >= 0 && idx < InoReaderApp.dataManager.mListInoArticles.size() && InoReaderApp.dataManager.mListInoArticles.get(idx).visual >= 0
                                && InoReaderApp.dataManager.mListInoArticles.get(idx).visual != 1001 &&
                                InoReaderApp.dataManager.mListInoArticles.get(idx).visual != 1002)
                        {
                            openArtItemMenu(idx);
                        }
                    }
                }
                catch(Exception e)
                {
                    Log.e("INOREADER", "onItemLongClick exception: " + e.toString());
                }

                return true;
            }
        });
        // ---

        llButtonMarkAbove=(LinearLayout)view.findViewById(R.id.ll_mark_article_above);
        llButtonMarkAbove.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
        aboveMark.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        aboveMark.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        but_line.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        aboveMark.setAlpha(0.5f);
        llButtonMarkAbove.setVisibility(View.GONE);

        aboveMark.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    int lastVisiblePosition=list_articles.getLastVisiblePosition();
                    List<NameValuePair> articles=new ArrayList<>();

                    articles.add(new NameValuePair("a", "user/-/state/com.google/read"));

                    int cnt=0;
                    // Marks as read every unread article above the last visible row. Like the
                    // scroll handler, this loop uses list positions directly as article indexes,
                    // without taking off header views.
                    for(int ii=0;ii<lastVisiblePosition;ii++)
                    {
                        if(InoReaderApp.dataManager.mListInoArticles.get(ii).visual >= 0 && InoReaderApp.dataManager.mListInoArticles.get(ii).category_readed == 0)
                        {
                            articles.add(new NameValuePair("i", Long.toString(InoReaderApp.dataManager.mListInoArticles.get(ii).id)));
                            InoReaderApp.dataManager.mListInoArticles.get(ii).category_readed=1;

                            cnt++;

                            // reduce counters
                            InoReaderApp.dataManager.decrementUnreadCounters(ii);
                        }
                    }
                    // Always true, since the first entry is the "a" read tag. A request is sent
                    // even when no article ids were added.
                    if(articles.size() > 0)
                    {
                        adapter_articles.notifyDataSetChanged();

                        MessageToServer.SendEditTagToServer(articles, "", -1);
                    }
                    // update the main items' unread counters

                    if(InoReaderApp.dataManager.item_id.contains("/label/") && !InoReaderApp.dataManager.mMainInoItems.get(InoReaderApp.dataManager.selectedItem.main_idx).id.equals("state/com" +
                            ".google/tags") &&
                            !InoReaderApp.dataManager.mMainInoItems.get(InoReaderApp.dataManager.selectedItem.main_idx).id.equals("state/com.google/searches"))
                    {
                        if(InoReaderApp.dataManager.mMainInoItems.get(InoReaderApp.dataManager.selectedItem.main_idx).unread_cnt < InoReaderApp.max_unread_count)
                        {
                            InoReaderApp.dataManager.mMainInoItems.get(InoReaderApp.dataManager.selectedItem.main_idx).unread_cnt -= cnt;
                        }
                        if(InoReaderApp.dataManager.mMainInoItems.get(InoReaderApp.dataManager.selectedItem.main_idx).unread_cnt < 0)
                        {
                            InoReaderApp.dataManager.mMainInoItems.get(InoReaderApp.dataManager.selectedItem.main_idx).unread_cnt=0;
                        }

                        if(InoReaderApp.dataManager.mMainInoItems.get(0).unread_cnt < InoReaderApp.max_unread_count)
                        {
                            InoReaderApp.dataManager.mMainInoItems.get(0).unread_cnt -= cnt;
                        }
                        if(InoReaderApp.dataManager.mMainInoItems.get(0).unread_cnt < 0)
                        {
                            InoReaderApp.dataManager.mMainInoItems.get(0).unread_cnt=0;
                        }
                    }
                    // --
                }
                catch(Exception ex){}
            }
        });

        list_articles.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                if (adapter_articles != null)
                {
                }
            }
        });

        // scroll handling: new articles banner, snapping to the top, mark on scroll
        list_articles.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                if (!isAdded()) return;
                // Pixel scroll offset, including the top padding, used to move the banner in step
                // with the list.
                int dp2px = UIutils.listViewScrollOffset(list_articles)+list_articles.getPaddingTop();
                setBarTitle(false);

                if((newArticlesCount > 0 || (offlineItem != null && offlineItem.addedArticlesCount > 0)) && !InoReaderApp.dataManager.modeSearch)
                {
                    if(prevScrollY != dp2px)
                    {
                        // Positive when scrolling back toward the top. The banner moves by the
                        // same amount within [minScroll, maxScroll], so it drops in when scrolling
                        // up and slides out when scrolling down.
                        scrollDif=prevScrollY - dp2px;

                        float newY = viewNewArticles.getY() + scrollDif;

                        if(newY < minScroll) newY=minScroll;
                        else
                        {
                            if(newY > maxScroll) newY=maxScroll;
                        }

                        viewNewArticles.setY(newY);
                    }
                }
                prevScrollY=dp2px;

                listArticlesScrolled(firstVisibleItem, visibleItemCount, totalItemCount);
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                setBarTitle(false);

                if (scrollState == SCROLL_STATE_IDLE){
                    int offset = UIutils.listViewScrollOffset(list_articles)+list_articles.getPaddingTop();
                    // When scrolling stops less than 24 dp from the top, the list snaps to the
                    // top. Between 24 and 28 dp it eases down to exactly 28 dp. For example, an
                    // offset of 26 dp scrolls 2 dp more over 250 ms.
                    if (offset < UIutils.dp2px(24)){
                        list_articles.smoothScrollToPosition(0);
                     } else if (offset < UIutils.dp2px(28)){
                        list_articles.smoothScrollBy( UIutils.dp2px(28) - offset, 250);
                    }
                }

                adapter_articles.listScrollState=scrollState;
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                {
                    if(InoReaderApp.dataManager.viewType != 2) {
                        Log.i("INOREADER", "=== onScrollStateChanged notify ===");
                        adapter_articles.notifyDataSetChanged();
                    }
                }

                if((newArticlesCount > 0 || (offlineItem != null && offlineItem.addedArticlesCount > 0)) && !InoReaderApp.dataManager.modeSearch)
                {
                    if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                    {
                        // After 100 ms, and only if the list is still idle, the banner finishes
                        // its slide. It goes fully hidden when the last move was downward,
                        // otherwise fully shown.
                        viewNewArticles.postDelayed(new Runnable()
                        {
                             public void run()
                            {
                                if (adapter_articles == null) return;

                                if (adapter_articles.listScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                                    float newY = viewNewArticles.getY();
                                    ValueAnimator newArticlesAnim;

                                    if (newY > minScroll && scrollDif < 0) {
                                        newArticlesAnim = ValueAnimator.ofInt((int) newY, minScroll).setDuration(250);

                                        newArticlesAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                            @Override
                                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                                Integer value = (Integer) valueAnimator.getAnimatedValue();

                                                viewNewArticles.setY(value.intValue());
                                            }
                                        });

                                        AnimatorSet animSet = new AnimatorSet();
                                        animSet.play(newArticlesAnim);
                                        animSet.setInterpolator(new DecelerateInterpolator());
                                        animSet.start();
                                    } else if (newY < maxScroll && scrollDif >= 0) {
                                        newArticlesAnim = ValueAnimator.ofInt((int) newY, maxScroll).setDuration(250);

                                        newArticlesAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                            @Override
                                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                                Integer value = (Integer) valueAnimator.getAnimatedValue();

                                                viewNewArticles.setY(value.intValue());
                                            }
                                        });

                                        AnimatorSet animSet = new AnimatorSet();
                                        animSet.play(newArticlesAnim);
                                        animSet.setInterpolator(new OvershootInterpolator());
                                        animSet.start();
                                    }
                                }
                            }
                        }, 100);
                    }
                }

                if(InoReaderApp.settings.GetMarkOnScroll() && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                {
                    try
                    {
                        Log.d("INOREADER", "SCROLL_STATE_IDLE: " + list_articles.getFirstVisiblePosition() + "[" + adapter_articles.cardsPerRow + "]");
                        List<NameValuePair> articles = new ArrayList<>();
                        int cnt;

                        // In card view one list row holds cardsPerRow articles, so row i covers
                        // articles i*cnt up to i*cnt+cnt-1. For example, with 2 per row and 3 rows
                        // above, articles 0 to 5 are checked.
                        if(adapter_articles.viewType == 2)
                        {
                            cnt=adapter_articles.cardsPerRow;
                        }
                        else
                        {
                            cnt=1;
                        }
                        for (int i = 0; i < list_articles.getFirstVisiblePosition(); i++)
                        {
                            for(int jj=0;jj<cnt;jj++)
                            {
                                int idx = (i * cnt) + jj - list_articles.getHeaderViewsCount(); // fix header
                                // Only articles already seen (category_seen 1), still unread, of
                                // visual 0 and not marked unread by hand are marked read on
                                // scroll.
                                if(idx >= 0 && idx < InoReaderApp.dataManager.mListInoArticles.size() && InoReaderApp.dataManager.mListInoArticles.get(idx).visual == 0 &&
                                        InoReaderApp.dataManager.mListInoArticles.get(idx).category_seen == 1 && InoReaderApp.dataManager.mListInoArticles.get(idx).category_readed == 0 &&
                                        !InoReaderApp.dataManager.mListInoArticles.get(idx).markedAsUnread)
                                {
                                    Log.d("INOREADER", "MARK AS READ ART IDX: " + idx);

                                    InoReaderApp.dataManager.mListInoArticles.get(idx).category_readed=1;

                                    // The read tag is added once for each article here. The
                                    // mark-above path adds it once per request.
                                    articles.add(new NameValuePair("a", "user/-/state/com.google/read"));
                                    articles.add(new NameValuePair("i", Long.toString(InoReaderApp.dataManager.mListInoArticles.get(idx).id)));

                                    // reduce counters
                                    InoReaderApp.dataManager.decrementUnreadCounters(idx);
                                }
                            }
                        }

                        if(articles.size() > 0)
                        {
                            MessageToServer.SendEditTagToServer(articles, null, -1);
                        }
                    }
                    catch(Exception ex){}
                }
            }
        });
        // ---

        Log.i("INOREADER", "===Articles size: " + InoReaderApp.dataManager.mListInoArticles.size());

        // An empty list triggers a fresh first-page load. Otherwise the list is restored to the
        // article that was open last.
        if(InoReaderApp.dataManager.mListInoArticles.size() == 0)
        {
            InoReaderApp.dataManager.continuation="";
            InoReaderApp.dataManager.art_req_nt="";
            InoReaderApp.dataManager.mDone=false;
            InoReaderApp.dataManager.dbOfset=0;

            Log.i("INOREADER", "=== 2 ===GetArticles()");
            GetArticles(true);
        }
        else
        {
            if(InoReaderApp.dataManager.article_idx >= 0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size())
            {
                list_articles.post(new Runnable()
                {
                    public void run()
                    {
                        Log.i("INOREADER", "--- articlesScrollY = " + InoReaderApp.dataManager.articlesScrollY);
                        // scroll to the item

                        try
                        {
                            // A saved offset taller than the list would put the row off screen, so
                            // it falls back to 0.
                            if(InoReaderApp.dataManager.articlesScrollY > list_articles.getHeight())
                            {
                                InoReaderApp.dataManager.articlesScrollY = 0;
                            }
                            Log.i("INOREADER", "====== list_articles.getHeaderViewsCount = " + list_articles.getHeaderViewsCount());

                            // In card view, the article index is turned into a row index. For
                            // example, article 7 with 3 cards per row is row 2.
                            int position = 0;
                            if (!InoReaderApp.isTablet) {
                                if (adapter_articles.viewType == 2 && adapter_articles.cardsPerRow == 2)
                                    position = InoReaderApp.dataManager.article_idx / 2;
                                else position = InoReaderApp.dataManager.article_idx;
                            } else {
                                if (adapter_articles.viewType == 2)
                                    position = InoReaderApp.dataManager.article_idx / adapter_articles.cardsPerRow;
                                else position = InoReaderApp.dataManager.article_idx;
                            }
                                list_articles.setSelectionFromTop(position, InoReaderApp.dataManager.articlesScrollY);
                        }
                        catch(Exception ex){}

                        // Cleared so that a later restore does not reuse this offset.
                        InoReaderApp.dataManager.articlesScrollY=0;
                    }
                });

            }
        }

        handleIntent(getActivity().getIntent());

        if (InoReaderApp.dataManager.modeSearch)
        {
            AddSearchHeader();

            // Only tabs 1 and 2 are restored, since tab 0 is already the default.
            if(InoReaderApp.dataManager.search_tab_idx > 0 && InoReaderApp.dataManager.search_tab_idx < 3)
            {
                scope_idx = InoReaderApp.dataManager.search_tab_idx;
                setScopeColors();
            }
        }
        else RemoveSearchHeader();

        themeChanged = false;
        setTheme();

        // Checks for new articles every 5 minutes, the first time 5 minutes after creation, on the
        // Timer's own thread rather than the UI thread.
        newArticlesTimer.schedule(new TimerTask()
        {
            @Override

            public void run()
            {
                checkForNewArticles();
            }
        }, 300000L, 300000L); // run after 5 minutes, next time every 5 minutes


        reloadArtTags();
        return view;
    }


}
