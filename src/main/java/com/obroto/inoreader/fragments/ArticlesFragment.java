package com.obroto.inoreader.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.KeyListener;
import com.obroto.inoreader.adapters.ArticlesAdapter;
import com.obroto.inoreader.adapters.RecentSearchesAdapter;
import com.obroto.inoreader.customViews.CircleProgressBar;
import com.obroto.inoreader.inotypes.InoOfflineItem;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.inotypes.SearchFilter;
import com.obroto.inoreader.listviews.InoListView;
import com.obroto.inoreader.swipetoloadlayout.SwipeToLoadLayout;
import java.util.ArrayList;
import java.util.Timer;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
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
import android.view.ViewOutlineProvider;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import androidx.fragment.app.FragmentTransaction;
import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.activities.OfflineSettingsActivity;
import com.obroto.inoreader.activities.UpgradeActivity;
import com.obroto.inoreader.activities.UsersActivity;
import com.obroto.inoreader.httpreq.JsonInoArticles;
import com.obroto.inoreader.httpreq.MessageToServer;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoContext;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.swipetoloadlayout.OnLoadMoreListener;
import com.obroto.inoreader.swipetoloadlayout.OnRefreshListener;
import com.obroto.inoreader.swipetoloadlayout.layouts.SwipeLoadMoreFooterView;
import com.obroto.inoreader.swipetoloadlayout.layouts.SwipeRefreshHeaderView;
import com.obroto.inoreader.utils.InoButtonToast;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.TimerTask;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.inputmethod.InputMethodManager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import com.obroto.inoreader.activities.PageActivity;
import com.obroto.inoreader.activities.WebViewActivity;
import com.obroto.inoreader.userlanding.DiveInArticlesActivity;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import com.obroto.inoreader.search.SearchDatabase;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import com.obroto.inoreader.inotypes.InoCategory;
import java.util.Collections;
import java.util.Comparator;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import com.obroto.inoreader.dialogs.IRMessageBox;
import com.obroto.inoreader.dialogs.UpgradeDialog;
import com.obroto.inoreader.inotypes.ConnectedUser;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.inotypes.InoProfile;
import com.obroto.inoreader.jellytogglebutton.JellyToggleButton;
import com.obroto.inoreader.jellytogglebutton.State;
import com.obroto.inoreader.listviews.ArtRefreshList;
import android.graphics.Point;
import android.graphics.Color;
import android.animation.LayoutTransition;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import com.obroto.inoreader.customViews.CircularTextView;
import com.obroto.inoreader.utils.MiscUtils;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import com.obroto.inoreader.components.RoundedImageView;
import com.obroto.inoreader.dialogs.SearchFilterDialog;
import com.obroto.inoreader.dialogs.SelectFromDictDialog;
import com.obroto.inoreader.dialogs.SelectItemDialog;
import java.util.LinkedHashMap;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.SearchManager;
import android.os.Handler;
import android.text.Html;
import java.util.ListIterator;
import android.text.InputType;
import android.text.Spanned;
import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.obroto.inoreader.inotypes.InoFeedArticleResult;
import com.obroto.inoreader.inotypes.InoEnclosure;
import com.obroto.inoreader.httpreq.JsonInoItem;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.InoTagSubscriptionResult;
import com.obroto.inoreader.login.SignInActivity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment that shows the article list with its search, tag, offline-sync and new-article headers,
 * and receives app actions and key events.
 *
 * Article list screen for the item whose id arrives in the fragment arguments. Nearly all list
 * state lives in InoReaderApp.dataManager, not in this fragment, so a new instance carries on from
 * whatever position, continuation and search state the previous one left behind.
 */
public class ArticlesFragment extends Fragment implements AppActionListener, KeyListener
{
    public View view;
    public Activity activity = null;
    public Context context = null;
    public int oldConfigInt = 0;
    FragmentManager fragmentManager;
    public InoListView list_articles;
    /**
     * Number of article tags shown per page in the tag header.
     */
    private static final int TAGS_PAGE_COUNT = 10;
    InoOfflineItem offlineItem;

    RelativeLayout screen_frame;
    InoTagSubscription item;
    InoTagSubscription nextSection;
    LinearLayout but_line;

    FrameLayout frameListArticles, frameSearchBegin;

    TextView textTitle;
    MenuItem imageOptions, imageMark;
    Button buttonBottomAction;
    ImageView imgSettings;
    Button butUpgrade;
    ImageView searchBarIcon, searchBarClear, searchBarCancel;
    Button aboveMark;
    ImageButton buttonMark;
    TextView textUnreadCount;

    Animation animRotate, animStop, animHide, animShow;

    public ArticlesAdapter adapter_articles;

    boolean themeChanged = false;
    LinearLayout llPbOffline;
    CircleProgressBar pbOffline;
    TextView tvOfflineSync;
    int position_counter=0;
    boolean mScrolling = false;
    /**
     * References to the running background tasks, null while none is running, so a task can be
     * checked or cancelled before another is started.
     *
     * Handles to background loads, cancelled or dropped before an article is opened so that a late
     * result cannot refill the list underneath it.
     */
    GetArticlesFromDbTask giafdb = null;
    GetInoArticlesTask giat = null;
    GetNewArticlesCountTask gnat = null;
    SearchFilter lastSearchFilter;

    /**
     * Tag given to the clear-tags button, kept far above any index a tag button could get so the
     * two never collide.
     */
    private static final int TAG_BUT_CLEAR_TAGS = 1000000;
    private static final int TITLE_PULL_LIMIT = 24;

    /**
     * A one-element array so anonymous listeners can update the previous scroll state in place; a
     * plain local int could not be reassigned from inside them.
     */
    final int[] prevScrollState = {0};
    int firstVisItem=0;
    int prevFirstVisibleItem=0;

    boolean readOlderArts = false;


    public LinearLayout llRecentSearches = null;
    ListView listRecentSearches = null;
    private RecentSearchesAdapter adapterRecentSearches = null;
    ArrayList<String> recentSearces = new ArrayList<>();

    boolean recentSearchTapped = false;

    ImageView imgOffline;

    boolean loadingNewOfflineArticles = false;
    LinearLayout viewOfflineSync;


    boolean isTrending = false;
    int currentTrending = 0;

    LinearLayout lineTopView;
    ViewGroup headerSearch = null;
    ViewGroup headerTeam = null;
    ViewGroup headerChannel= null;
    ViewGroup headerFilter= null;
    ViewGroup headerArtTags = null;
    ViewGroup headerNoInternet = null;
    Flow flowArtTags = null;

    private SwipeToLoadLayout swipeToLoadLayout;
    /**
     * Holds exactly two scope buttons; scope_idx and prev_scope_idx index into this array and must
     * stay within 0 to 1.
     */
    TextView[] scopeButtons = new TextView[2];
    int scope_idx = 0;
    int prev_scope_idx = 0;
    LinearLayout searchBar, searchBarBg;
    EditText searchBarEdit;
    boolean showRecentSearches = false;

    HorizontalScrollView hsvTopView;
    LinearLayout llTopViewContainer;

    String newTag = "";
    /**
     * Created with the fragment, so its thread exists from construction on, whether or not a task
     * is ever scheduled.
     *
     * Created together with the fragment. The five-minute new-articles check is scheduled on it at
     * the end of onCreateView.
     */
    Timer newArticlesTimer = new Timer();
    int newArticlesCount = 0;
    int oldNewArticlesCount = 0;
    TextView viewNewArticles;

    int scrollStatus;
    int scrollDif;
    /**
     * Bounds in pixels for the vertical position of the new-articles banner, set from plus and
     * minus 60 dp. At density 2 that gives -120 to 120.
     */
    int minScroll, maxScroll;
    int lastItem;
    int prevScrollY = 0;
    /**
     * -1 means no article position is saved.
     */
    int savedArticleIdx = -1;
    String currentTitle = "";
    boolean refreshArtHighlighters = false;

    ArrayList<InoTagSubscription> artTags = new ArrayList<>();
    int visibleTagsButtonsCount = 0;

    TextView tvTopTitle;
    RelativeLayout topBar;
    LinearLayout llButtonMarkAbove, topView;
    LinearLayout topLine;
    /**
     * The outer view draws the rounded corners, and the inner view is larger so its corners stay
     * hidden behind them.
     */
    RelativeLayout rlSearchScope, rlSelectedButton; // button with round corners
    LinearLayout viewSelectedButton; // inside button (it is bigger to hide round corners)
    RelativeLayout rlOffline, rlLoadArticles;

    private LocalBroadcastManager bManager;
    private BroadcastReceiver bReceiver;

    /**
     * Shared listener so every mark-all-as-read control runs the same markAllAsRead path.
     */
    public View.OnClickListener listenerMarkAllAsRead = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            markAllAsRead();
        }
    };

    boolean downloadOlderArticles;

    View.OnClickListener userClickListener;
    /**
     * Static, so the value is shared by every instance of this fragment rather than held per
     * screen.
     *
     * Static, so every instance sees the value set by the most recently created fragment. It is
     * true for the starred, trending, annotated, recently-read and saved-web-pages streams.
     */
    static boolean starScreen = false;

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
                                && InoReaderApp.dataManager.mListInoArticles.get(position).visual != Constants.LISTITEM_ART_FEED && InoReaderApp.dataManager.mListInoArticles.get(position).visual != Constants.LISTITEM_ART_DATE)
                        {
                            // check: may be, "don't keep activities" is on ?
                            if (Settings.Global.getInt(getActivity().getContentResolver(),
                                    Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1)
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
                                && InoReaderApp.dataManager.mListInoArticles.get(idx).visual != Constants.LISTITEM_ART_FEED &&
                                InoReaderApp.dataManager.mListInoArticles.get(idx).visual != Constants.LISTITEM_ART_DATE)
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
                    if (offset < UIutils.dp2px(TITLE_PULL_LIMIT)){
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

    void sendSearchQuery(final String query) {
        final String finalQuery = query.trim();

        // Queries that are empty or whitespace only do nothing, not even touching the
        // recent-searches table.
        if (finalQuery.length() > 0) {

            try {
                llRecentSearches.setVisibility(View.GONE);

                // Non-professional users may search only in scope 0. Any other scope shows the
                // start panel again and sends no request.
                if (!InoReaderApp.dataManager.isProfessionalUser() && scope_idx != 0) {
                    frameSearchBegin.setVisibility(View.VISIBLE);
                    return;
                }
                frameSearchBegin.setVisibility(View.GONE);

                setSearchMode(true);
                InoReaderApp.dataManager.search_term = finalQuery;
                // The query is URL-encoded as UTF-8 and stored as a ready-made "&sq=" parameter.
                // search_term keeps the raw text for display.
                InoReaderApp.dataManager.search_query = "&sq=" + URLEncoder.encode(finalQuery, "utf-8");
                // Paging state is reset so GetArticles(true) starts a fresh first page for the new
                // query instead of continuing the previous one.
                mScrolling = false;
                InoReaderApp.dataManager.mDone = false;
                InoReaderApp.dataManager.dbOfset = 0;
                InoReaderApp.dataManager.continuation = "";
                InoReaderApp.dataManager.art_req_nt = "";
                GetArticles(true);
                hideKeyboard();
            } catch (Exception ignored) {
            }

            // The word is saved to the recent-searches table off the UI thread. This runs even if
            // the request above threw, as long as the trimmed query was not empty.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //insert or update word in the recent searches table
                    new SearchDatabase.SearchOpenHelper(context)
                            .addWord(finalQuery, R.drawable.ic_action_clock);
                }
            }).start();
        }
    }

    /**
     * The views and listeners are set up once, guarded by the searchBar null check. The theme
     * colours below are applied on every call, so calling it again after a theme change recolours
     * the bar.
     */
    void setupSearchBar() {
        if (searchBar == null) {
            searchBar = (LinearLayout) view.findViewById(R.id.search_bar);
            searchBarBg = (LinearLayout) searchBar.findViewById(R.id.bar_search_bg);
            searchBarCancel = (ImageView) searchBar.findViewById(R.id.bar_search_cancel);
            searchBarIcon = (ImageView) searchBar.findViewById(R.id.bar_search_icon);
            searchBarEdit = (EditText) searchBar.findViewById(R.id.bar_search_edit);
            searchBarClear = (ImageView) searchBar.findViewById(R.id.bar_search_clear);

            searchBarIcon.setVisibility(View.GONE);
            searchBarEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

            searchBarClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    searchBarEdit.setText("");
                    searchBarClear.setVisibility(View.INVISIBLE);
                }
            });

            searchBarCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    setSearchMode(false);
                    frameListArticles.setVisibility(View.VISIBLE);
                    llRecentSearches.setVisibility(View.GONE);
                    getActivity().invalidateOptionsMenu();
                }
            });

            searchBarEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    final String newText = s.toString();
                    searchBarClear.setVisibility(newText.length() > 0 ? View.VISIBLE : View.INVISIBLE);

                    // A tap on a recent search sets this text itself. The flag makes that one
                    // change hide the suggestions instead of querying for them again, and it
                    // clears itself, so the next keystroke acts as normal.
                    if (recentSearchTapped) {
                        recentSearchTapped = false;
                        llRecentSearches.setVisibility(View.GONE);
                        return;
                    }

                    // Suggestions are read off the UI thread. The list and adapter are only
                    // changed inside the posted runnable on the main handler, since the adapter
                    // has to be updated on the UI thread. It fetches at most 20 matches.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            final ArrayList<String> recent = new SearchDatabase.SearchOpenHelper(context)
                                    .resentWordsStartWith(newText, 20);

                            InoReaderApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        recentSearces.clear();
                                        recentSearces.addAll(recent);
                                        adapterRecentSearches.notifyDataSetChanged();

                                        if (recentSearces.size() > 0)
                                            llRecentSearches.setVisibility(View.VISIBLE);
                                        else
                                            llRecentSearches.setVisibility(View.GONE);
                                    } catch (Exception ignored) {
                                    }
                                }
                            });
                        }
                    }).start();
                }
            });

            searchBarEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        final String query = v.getText().toString();
                        Log.i("INOREADER", "onQueryTextSubmit: " + query);
                        sendSearchQuery(query);

                        return true;
                    }
                    return false;
                }
            });
        }
        searchBar.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
        drawable.setCornerRadius(UIutils.dp2px(5));
        searchBarBg.setBackground(drawable);
        searchBarCancel.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        searchBarIcon.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        searchBarEdit.setTextColor(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]);
        searchBarEdit.setHintTextColor(Colors.withAlpha(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], 0.4f));
        searchBarClear.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
    }

    void InitRecentSearches() {
        listRecentSearches = (ListView) view.findViewById(R.id.list_recent_searches);
        listRecentSearches.setBackgroundColor(Colors.SUBSECTION_BACKGROUND_COLOR[Colors.currentTheme]);
        adapterRecentSearches = new RecentSearchesAdapter(getActivity(), recentSearces,
                new RecentSearchesAdapter.OnViewClickListener() {
                    @Override
                    public void onItemImageClick(final int itemPosition) {
                        Log.i("INOREADER", "onItemImageClick: " + itemPosition);

                        // The position is checked before the background delete. The removal after
                        // it still uses the same index, so it expects the list to be unchanged in
                        // the meantime.
                        if (itemPosition >= 0 && itemPosition < recentSearces.size()) {
                            //delete firstly from base and then delete from list
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    new SearchDatabase.SearchOpenHelper(context)
                                            .deleteWord(recentSearces.get(itemPosition));

                                    InoReaderApp.mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            recentSearces.remove(itemPosition);
                                            adapterRecentSearches.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }).start();
                        }
                    }
                });
        listRecentSearches.setAdapter(adapterRecentSearches);

        listRecentSearches.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                String item = recentSearces.get(position);
                Log.i("INOREADER", "Item click: " + item);
                sendSearchQuery(item);
                // The flag must be set before setText, because setText fires afterTextChanged
                // straight away and reads it.
                try {
                    recentSearchTapped = true;
                    searchBarEdit.setText(item);//also update query text
                } catch (Exception ignored) {
                }
            }
        });
    }

    public void setSearchMode(boolean t) {
        if (imageOptions != null)
            imageOptions.setVisible(!t);//if search mode then hide options

        if (t) {
            topView.setVisibility(View.GONE);
            topBar.setVisibility(View.GONE);
            rlSearchScope.setVisibility(View.VISIBLE);
        } else {
            topView.setVisibility(isTrending ? View.VISIBLE : View.GONE);
            topBar.setVisibility(View.VISIBLE);
            rlSearchScope.setVisibility(View.GONE);
        }

        if (imageMark != null && !InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages")
                && !InoReaderApp.dataManager.item_id.endsWith("state/com.google/recently-read")
                && !InoReaderApp.dataManager.item_id.endsWith("state/com.google/annotated")
                && !InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending")
                && !InoReaderApp.dataManager.item_id.endsWith("state/com.google/starred")) {
            imageMark.setVisible(!InoReaderApp.settings.GetFloatingMarkAll()
                    && !t);//if search mode then hide options
        }

        // Everything below runs only when the mode really changes. Repeat calls with the same flag
        // only refresh the menu and bar visibility, so the saved article list and continuation are
        // not overwritten by an empty search list.
        if (InoReaderApp.dataManager.modeSearch != t) {
            Log.i("INOREADER", "++++ setSearchMode t: ++++");
            InoReaderApp.dataManager.modeSearch = t;

            // Running downloads are cancelled before the article list is swapped, so results for
            // the old mode are not added to the new list.
            cancelArticlesDownload();

            // Every switch resets the scope to 0, the only scope that sendSearchQuery allows for
            // non-professional users.
            scope_idx = 0;

            if (InoReaderApp.dataManager.modeSearch) { //mode search

                hideActionBar();

                searchBar.setVisibility(View.VISIBLE);
                frameSearchBegin.setVisibility(View.VISIBLE);

                InoReaderApp.dataManager.searchFilter = new SearchFilter();
                InoReaderApp.dataManager.searchFilter.resultsInId = InoReaderApp.dataManager.item_id;
                InoReaderApp.dataManager.searchFilter.resultsInTitle = InoReaderApp.dataManager.item_title;

                // modeSearch is true here, so this always picks GONE.
                buttonMark.setVisibility((InoReaderApp.settings.GetFloatingMarkAll()
                        || InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages"))
                        && !InoReaderApp.dataManager.modeSearch ? View.VISIBLE : View.GONE);
                // Combined with false, this always hides the menu mark item in this state.
                if (imageMark != null) imageMark.setVisible(InoReaderApp.settings.GetFloatingMarkAll()
                        && false);

                // The feed's paging state is stashed here and cleared, so search results page from
                // the start. The else branch puts it back when search ends. Both savedContinuation
                // and savedArtReqNT must be non-null by then, or new String throws.
                InoReaderApp.dataManager.savedContinuation = new String(InoReaderApp.dataManager.continuation);
                InoReaderApp.dataManager.savedArtReqNT = new String(InoReaderApp.dataManager.art_req_nt);
                InoReaderApp.dataManager.continuation = "";
                InoReaderApp.dataManager.art_req_nt = "";

                InoReaderApp.dataManager.mCategoriesChild.clear();

                // The visible articles are copied aside before the list is cleared. Leaving search
                // copies them back, so the feed returns without reloading.
                InoReaderApp.dataManager.mSavedListInoArticles.clear();
                InoReaderApp.dataManager.mSavedListInoArticles.addAll(InoReaderApp.dataManager.mListInoArticles);
                InoReaderApp.dataManager.mListInoArticles.clear();

                // The scroll position is saved as an article index, not a row index, so it
                // survives a change in cardsPerRow. For example, first visible row 7 with 3 cards
                // per row gives index 21.
                InoReaderApp.dataManager.articlesScrollIdx = list_articles.getFirstVisiblePosition()
                        * adapter_articles.cardsPerRow;
                int idx = list_articles.getFirstVisiblePosition();
                // getFirstVisiblePosition() counts list rows, while articlesScrollIdx counts
                // articles (row times cardsPerRow), so this child index is only right when
                // cardsPerRow is 1. Otherwise it can point past the visible rows, v comes back
                // null and the saved offset falls back to 0.
                View v = list_articles.getChildAt(InoReaderApp.dataManager.articlesScrollIdx - idx);
                InoReaderApp.dataManager.articlesScrollY = (v == null) ? 0 : (v.getTop());

                InoReaderApp.dataManager.search_query = "";
                InoReaderApp.dataManager.search_global = false;

                if (adapter_articles != null)
                    adapter_articles.notifyDataSetChanged();

                UpdateSearchItem();

                searchBarEdit.requestFocus();

                // simulate a tap on the search field to bring up the keyboard
                searchBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchBarEdit.dispatchTouchEvent(MotionEvent.obtain(
                                SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_DOWN, 0, 0, 0));
                        searchBarEdit.dispatchTouchEvent(MotionEvent.obtain(
                                SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_UP, 0, 0, 0));
                    }
                }, 150);

            } else {
                //exit mode search, will restore articles
                InoReaderApp.dataManager.searchFilter = null;
                frameSearchBegin.setVisibility(View.GONE);

                if (InoReaderApp.dataManager.item_id.endsWith("state/com.google/recently-read")
                        || InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending")
                        || InoReaderApp.dataManager.item_id.endsWith("state/com.google/annotated")) {
                    buttonMark.setVisibility(View.GONE);

                } else {
                    buttonMark.setVisibility((InoReaderApp.settings.GetFloatingMarkAll()
                            || InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages"))
                            && !InoReaderApp.dataManager.modeSearch ? View.VISIBLE : View.GONE);
                    // This always hides the menu mark item, as above.
                    if (imageMark != null) imageMark.setVisible(InoReaderApp.settings.GetFloatingMarkAll()
                            && false);
                }

                InoReaderApp.dataManager.continuation = new String(InoReaderApp.dataManager.savedContinuation);
                InoReaderApp.dataManager.art_req_nt = new String(InoReaderApp.dataManager.savedArtReqNT);
                InoReaderApp.dataManager.savedContinuation = "";
                InoReaderApp.dataManager.savedArtReqNT = "";
                InoReaderApp.dataManager.search_query = "";
                InoReaderApp.dataManager.search_global = false;
                InoReaderApp.dataManager.search_term = "";

                Log.i("INOREADER", "CONTINUATION: " + InoReaderApp.dataManager.continuation);
                InoReaderApp.dataManager.mListInoArticles.clear();
                InoReaderApp.dataManager.mListInoArticles.addAll(InoReaderApp.dataManager.mSavedListInoArticles);
                mScrolling = false;
                InoReaderApp.dataManager.mDone = false;

                if (adapter_articles != null) {
                    adapter_articles.notifyDataSetChanged();

                    // Restoring scroll and hiding the bar are posted, so they run after the
                    // adapter has laid out the restored rows.
                    list_articles.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("INOREADER", "setSearchMode scroll to: " + InoReaderApp.dataManager.articlesScrollIdx);
                            showActionBar();
                            // This turns the saved article index back into a list row. On a tablet
                            // the index is divided by 2 or 3 to match cardsPerRow. On a phone it
                            // is divided by 2 only for two-card grids (viewType 2), else it is
                            // used as is. So index 21 with 3 per row gives row 7.
                            int pos;

                            try {
                                // An offset larger than the list's height would put the target row
                                // off screen, so it is dropped to 0.
                                if (InoReaderApp.dataManager.articlesScrollY > list_articles.getHeight())
                                    InoReaderApp.dataManager.articlesScrollY = 0;

                                Log.i("INOREADER", "====== list_articles.getHeaderViewsCount = " + list_articles.getHeaderViewsCount());
                                if (InoReaderApp.isTablet) {
                                    if (adapter_articles.viewType == 2 && adapter_articles.cardsPerRow == 2)
                                        pos = InoReaderApp.dataManager.articlesScrollIdx / 2;
                                    else if (adapter_articles.viewType == 2 && adapter_articles.cardsPerRow == 3)
                                        pos = InoReaderApp.dataManager.articlesScrollIdx / 3;
                                    else
                                        pos = InoReaderApp.dataManager.articlesScrollIdx / 2;
                                } else {
                                    if (adapter_articles.viewType == 2 && adapter_articles.cardsPerRow == 2)
                                        pos = InoReaderApp.dataManager.articlesScrollIdx / 2;
                                    else
                                        pos = InoReaderApp.dataManager.articlesScrollIdx;
                                }

                                if (InoReaderApp.dataManager.article_idx >= 0)
                                    list_articles.setSelectionFromTop(pos, InoReaderApp.dataManager.articlesScrollY);

                                hideKeyboard();
                            } catch (Exception ignored) {
                            }

                            searchBar.setVisibility(View.GONE);

                            // The offset is used for this one restore only, so a later restore
                            // cannot apply a stale value.
                            InoReaderApp.dataManager.articlesScrollY = 0;//valid only one time
                        }
                    });
                }
            }

            if (InoReaderApp.dataManager.modeSearch) {
                RemoveTopBarHeader();
                AddSearchHeader();

                styleScopeButtons(false);
            } else {
                RemoveSearchHeader();
                AddTopBarHeader();
            }

            if (adapter_articles != null)
                adapter_articles.notifyDataSetChanged();

            updateHeaders(false);
        }
    }


    /**
     * Unlike AddToStars, idx is not range-checked here. A bad index throws and is swallowed by the
     * catch, so nothing happens.
     */
    void MarkUnmarkAsRead(final int idx) {
        try {
            InoReaderApp.trackEvent(context, InoReaderApp.dataManager.category_event_phone,
                    InoReaderApp.dataManager.context_menu, "Mark as read (Articles Fragment)", 1);

            // Items with a negative visual value are skipped, since they are not articles that can
            // be marked.
            if (InoReaderApp.dataManager.mListInoArticles.get(idx).visual >= 0) {
                // The read flag is flipped first, and the server tag, toast text and unread
                // counters all follow its new value. Read (1) adds the read tag and lowers the
                // counters. Unread (0) removes it and raises them.
                InoReaderApp.dataManager.mListInoArticles.get(idx).category_readed =
                        (InoReaderApp.dataManager.mListInoArticles.get(idx).category_readed == 0) ? 1 : 0;
                List<NameValuePair> data = new ArrayList<NameValuePair>();
                data.add(new NameValuePair(InoReaderApp.dataManager.mListInoArticles.get(idx).category_readed == 0 ? "r" : "a", "user/-/state/com.google/read"));
                data.add(new NameValuePair("i", Long.toString(InoReaderApp.dataManager.mListInoArticles.get(idx).id)));

                MessageToServer.SendEditTagToServer(data, (InoReaderApp.dataManager.mListInoArticles.get(idx).category_readed == 0 ?
                        activity.getResources().getString(R.string.articles_marked_as_unread) :
                        activity.getResources().getString(R.string.articles_marked_as_read)), idx);
                if (InoReaderApp.dataManager.mListInoArticles.get(idx).category_readed == 1) {
                    InoReaderApp.dataManager.mListInoArticles.get(idx).markedAsUnread = false;
                    InoReaderApp.dataManager.decrementUnreadCounters(idx);
                } else {
                    InoReaderApp.dataManager.mListInoArticles.get(idx).markedAsUnread = true;
                    InoReaderApp.dataManager.incrementUnreadCounters(idx);
                }

                adapter_articles.notifyDataSetChanged();
            }
        } catch (Exception ignored) {
        }
    }

    void AddToStars(final int idx) {
        try {
            if (idx >= 0 && idx < InoReaderApp.dataManager.mListInoArticles.size() &&
                    InoReaderApp.dataManager.mListInoArticles.get(idx).visual >= 0) {
                final InoFeedArticle art = InoReaderApp.dataManager.mListInoArticles.get(idx);

                // The star flag is toggled, and the server request adds or removes the starred tag
                // to match the new value.
                art.category_fav = (art.category_fav == 0) ? 1 : 0;

                List<NameValuePair> data = new ArrayList<NameValuePair>();
                data.add(new NameValuePair(InoReaderApp.dataManager.mListInoArticles.get(idx).category_fav == 0 ? "r" : "a", "user/-/state/com.google/starred"));
                data.add(new NameValuePair("i", Long.toString(art.id)));

                MessageToServer.SendEditTagToServer(data, (art.category_fav == 0 ?
                        getResources().getString(R.string.content_removed_from_stars) :
                        getResources().getString(R.string.content_added_to_stars)), idx);

                final int fav_val = art.category_fav;

                adapter_articles.notifyDataSetChanged();
                final InoOfflineItem offlineReadLater = InoReaderApp.dataManager.getOfflineItem("state/com.google/starred");

                // Only a new star is downloaded for offline use, and only when an offline entry
                // exists for starred items. Its flag bits 8 and 4 are passed through as the two
                // download options.
                if (offlineReadLater != null && fav_val != 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (InoReaderApp.dataManager.DownloadOfflineArticle(art,
                                    (offlineReadLater.flags & Constants.FLAG_OFFLINE_DOWNLOAD_FULL_CONTENT) != 0,
                                    (offlineReadLater.flags & Constants.FLAG_OFFLINE_DOWNLOAD_IMAGES) != 0)) {
                                InoReaderApp.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter_articles.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens a multi-choice dialog of tags for the article at position and, on Done, sends the
     * added and removed tags in one request. Out-of-range positions and entries with a negative
     * visual are ignored.
     */
    void AddToTags(int position) {
        try {

            if (position < 0 || position >= InoReaderApp.dataManager.mListInoArticles.size())
                return;
            if(InoReaderApp.dataManager.mListInoArticles.get(position).visual<0)
                return;

            InoReaderApp.trackEvent(context, InoReaderApp.dataManager.category_event_tablet, InoReaderApp.dataManager.button_press,"Tag(Page Fragment)", 1L);

            final android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);
            builder.setTitle(getResources().getString(R.string.content_choose_tags));

            // The two lists stay index-aligned: every add to folders_label is paired with an add
            // to folders_selected.
            final ArrayList<String> folders_label = new ArrayList<String>();
            final ArrayList<Boolean> folders_selected = new ArrayList<Boolean>();

            folders_label.clear();
            folders_selected.clear();

            for (int jj = 0; jj < InoReaderApp.dataManager.mDownloadedItems.size(); jj++) {
                // Only tags are offered: entries whose id contains "/label/" but whose type is
                // neither "folder" nor "active_search".
                if (InoReaderApp.dataManager.mDownloadedItems.get(jj).id.contains("/label/") && !InoReaderApp.dataManager.mDownloadedItems.get(jj).type.equals("folder") && !InoReaderApp.dataManager.mDownloadedItems.get(jj).type.equals("active_search")) {
                    folders_label.add(InoReaderApp.dataManager.mDownloadedItems.get(jj).title);
                    folders_selected.add(false);
                }
            }

            Collections.sort(folders_label, new Comparator<String>() {
                public int compare(String s1, String s2) {
                    return s1.compareToIgnoreCase(s2);
                }
            });

            // A tag created earlier through "New tag" but not yet in the downloaded list is
            // appended after sorting and starts out selected, so reopening the dialog still shows
            // it.
            if(!newTag.equals("") && !folders_label.contains(newTag)){
                folders_label.add(newTag);
                folders_selected.add(true);
            }

            final ListView listFolders = new ListView(context);

            final ArrayAdapter<String> adapter_folders = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, folders_label) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    View view = super.getView(position, convertView, parent);

                    try {
                        CheckedTextView textView = (CheckedTextView) view;
                        textView.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme].intValue());
                    } catch (Exception e) {
                    }

                    return view;
                }
            };

            listFolders.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listFolders.setAdapter(adapter_folders);

            for(int jj=0;jj<InoReaderApp.dataManager.mListInoArticles.get(position).inoCategories.size();jj++)
            {
                for(int kk=0;kk<listFolders.getCount();kk++)
                {
                    // Existing tags are matched to rows by exact label text; both lists are marked
                    // so the Done handler can detect what changed.
                    if(InoReaderApp.dataManager.mListInoArticles.get(position).inoCategories.get(jj).label.equals(folders_label.get(kk)))
                    {
                        listFolders.setItemChecked(kk,  true);
                        folders_selected.set(kk, true);
                    }
                }
            }

            builder.setView(listFolders);

            builder.setNeutralButton(getResources().getString(R.string.button_NewTag), new DialogInterface.OnClickListener() {
                   @Override
                    public void onClick(DialogInterface dialog, int which) {

                   }
                });

            builder.setPositiveButton(getResources().getString(R.string.button_Done), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        List<NameValuePair> params = new ArrayList<NameValuePair>();

                        params.add(new NameValuePair("i", Long.toString(InoReaderApp.dataManager.mListInoArticles.get(position).id)));

                        InoReaderApp.dataManager.mListInoArticles.get(position).inoCategories.clear();

                        for(int itemNumber=0;itemNumber<listFolders.getCount();itemNumber++)
                        {
                            // Only rows whose checked state differs from the state captured when
                            // the dialog opened produce an "a" (add) or "r" (remove) entry, so an
                            // unchanged tag is never sent.
                            if(listFolders.isItemChecked(itemNumber)!=folders_selected.get(itemNumber))
                            {

                                if(listFolders.isItemChecked(itemNumber))
                                {
                                    // The label id is "user/-/label/" plus the title, so a tag
                                    // titled "News" becomes "user/-/label/News".
                                    params.add(new NameValuePair("a", "user/-/label/" + folders_label.get(itemNumber)));
                                    InoReaderApp.dataManager.mListInoArticles.get(position).inoCategories.add(new InoCategory("user/-/label/" + folders_label.get(itemNumber), folders_label.get(itemNumber)));
                                    InoReaderApp.dataManager.mListInoArticles.get(position).category_tagged = 1;
                                }
                                else {
                                    params.add(new NameValuePair("r", "user/-/label/" + folders_label.get(itemNumber)));

                                    folders_selected.set(itemNumber, false);
                                    // This flag becomes true when at least one tag is still
                                    // selected; category_tagged drops to 0 only when none is left.
                                    boolean anyChecked = false;

                                    for (int k = 0; k < folders_selected.size(); k++) {
                                        if (folders_selected.get(k).booleanValue()) {
                                            anyChecked = true;
                                        }
                                    }

                                    if (!anyChecked) {
                                        InoReaderApp.dataManager.mListInoArticles.get(position).category_tagged = 0;
                                    }
                                }
                            }

                            // The article's category list was cleared above and is rebuilt here
                            // from folders_selected, which still holds the opening state for rows
                            // just checked and false for rows just unchecked.
                            if(folders_selected.get(itemNumber))
                            {
                                InoReaderApp.dataManager.mListInoArticles.get(position).inoCategories.add(new InoCategory("user/-/label/" + folders_label.get(itemNumber), folders_label.get(itemNumber)));
                            }
                        }

                        MessageToServer.SendEditTagToServer(params,"", position);

                        adapter_articles.notifyDataSetChanged();
                    }
                });

            final android.app.AlertDialog dialog = builder.create();

            dialog.show();

            // The neutral button's click is overridden only after show(), because a listener set
            // through the builder always dismisses the dialog; this one keeps the tag list open
            // while the name prompt runs.
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                       final android.app.AlertDialog.Builder builder_new = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);

                       builder_new.setTitle(getResources().getString(R.string.tag_name));

                       final EditText input_new = new EditText(context);

                       input_new.setSingleLine();

                       InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                       imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                       // The text is pre-filled with the button label and fully selected on focus,
                       // so typing replaces it instead of appending to it.
                       input_new.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                       input_new.setText((getResources()).getString(R.string.button_NewTag));
                       input_new.setSelectAllOnFocus(true);

                       builder_new.setView(input_new);

                       builder_new.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                       {
                           @Override
                           public void onClick(DialogInterface arg0, int arg1)
                           {
                               String value = input_new.getText().toString();

                               InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                               imm.hideSoftInputFromWindow(input_new.getWindowToken(), 0);


                               if (value.length() > 0) {

                                   // A name that already exists as a folder or a tag shows an
                                   // error and is not added; an empty name is silently ignored.
                                   if (InoReaderApp.dataManager.folderExists(value) || InoReaderApp.dataManager.tagExists(value)) {
                                       final android.app.AlertDialog.Builder builder = new AlertDialog.Builder(activity, Colors.dialog_theme[Colors.currentTheme]);
                                       builder.setTitle(getResources().getString(R.string.error_new_folder));
                                       builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(DialogInterface dialog, int which) {
                                                   dialog.cancel();
                                               }
                                           });
                                       builder.show();
                                   } else {
                                       // The new row is appended unselected and then checked, so
                                       // on Done it differs from its opening state and is sent as
                                       // an add.
                                       folders_label.add(value);
                                       folders_selected.add(false);
                                       adapter_folders.notifyDataSetChanged();
                                       listFolders.setItemChecked(folders_label.size() - 1, true);
                                       listFolders.setSelection(folders_label.size() - 1);
                                       newTag = value;
                                   }
                               }

                           }
                       });

                       builder_new.setNegativeButton(getResources().getString(R.string.button_Cancel), new DialogInterface.OnClickListener()
                       {
                           @Override
                           public void onClick(DialogInterface dialog, int which)
                           {
                               InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                               imm.hideSoftInputFromWindow(input_new.getWindowToken(), 0);
                           }
                       });

                       builder_new.show();
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * Marks every unread article before index point as read, in memory and on the server, skipping
     * entries with a negative visual. The request's first entry is the mark-read action and each
     * "i" after it is an article id.
     */
    void MarkAboveAsRead(int point)
    {
        try {

            List<NameValuePair> params = new ArrayList<NameValuePair>();

            params.add(new NameValuePair("a", "user/-/state/com.google/read"));

            for (int ii = 0; ii < point; ii++) {
                if (InoReaderApp.dataManager.mListInoArticles.get(ii).visual < 0)
                    continue;
                if(InoReaderApp.dataManager.mListInoArticles.get(ii).category_readed == 0) {
                    params.add(new NameValuePair("i", Long.toString(InoReaderApp.dataManager.mListInoArticles.get(ii).id)));
                    InoReaderApp.dataManager.mListInoArticles.get(ii).category_readed = 1;
                    InoReaderApp.dataManager.decrementUnreadCounters(ii);
                }
            }

            // the first entry is the "a" action, so only send when articles were added
            if (params.size() > 1) {
                adapter_articles.notifyDataSetChanged();
                MessageToServer.SendEditTagToServer(params,"",-1);
            }
        }
        catch(Exception e){}
    }

    void MarkBelowAsRead(int point)
    {
        try {

            // With sort order 1, the articles after point are marked one by one by id. Sort order
            // 2 does nothing more; every other order continues to the timestamp-based mark-all
            // below.
            if(InoReaderApp.settings.GetArticlesSortOrder()==1) {

                List<NameValuePair> params = new ArrayList<NameValuePair>();

                params.add(new NameValuePair("a", "user/-/state/com.google/read"));

                for (int jj = point + 1; jj < InoReaderApp.dataManager.mListInoArticles.size(); jj++) {
                    {
                        if (InoReaderApp.dataManager.mListInoArticles.get(jj).category_readed == 0) {
                            params.add(new NameValuePair("i", Long.toString(InoReaderApp.dataManager.mListInoArticles.get(jj).id)));
                            InoReaderApp.dataManager.mListInoArticles.get(jj).category_readed = 1;
                            InoReaderApp.dataManager.decrementUnreadCounters(jj);
                        }
                    }
                }

                // the first entry is the "a" action, so only send when articles were added
                if (params.size() > 1) {
                    adapter_articles.notifyDataSetChanged();
                    MessageToServer.SendEditTagToServer(params, "",-1);
                }
            }

            if(InoReaderApp.settings.GetArticlesSortOrder()==2)
            {

            }
            else
            {
                // The timestamp-based mark-all needs a working connection; offline, only a message
                // is shown.
                if (InoReaderApp.isOnline() && !InoReaderApp.dataManager.connectionProblem) {

                    if(InoReaderApp.settings.GetConfirmMarkAllRead()) {

                        final android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);
                        builder.setTitle(getResources().getString(R.string.articles_confirm));
                        builder.setMessage(getResources().getString(R.string.mark_many_articles_as_read_confirmation)+ ". " + getResources().getString(R.string.mark_many_articles_as_read_confirmation_2) + "?");
                        builder.setNegativeButton(getResources().getString(R.string.button_No),new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        builder.setPositiveButton(getResources().getString(R.string.button_Yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // canBeMarked is cleared on every article after point, read or
                                    // not, and counters are decremented only for the ones that
                                    // were unread.
                                    for (int ii = point + 1; ii < InoReaderApp.dataManager.mListInoArticles.size(); ii++) {
                                        InoReaderApp.dataManager.mListInoArticles.get(ii).canBeMarked = false;
                                        if (InoReaderApp.dataManager.mListInoArticles.get(ii).category_readed == 0) {
                                            InoReaderApp.dataManager.mListInoArticles.get(ii).category_readed = 1;
                                            InoReaderApp.dataManager.decrementUnreadCounters(ii);
                                        }
                                    }

                                    adapter_articles.notifyDataSetChanged();

                                    // The server call uses the timestamp of the first article
                                    // after point; when point is the last index nothing is sent,
                                    // even though the local loop simply did nothing.
                                    if (point + 1 < InoReaderApp.dataManager.mListInoArticles.size())
                                        SendMarkAll(InoReaderApp.dataManager.mListInoArticles.get(point + 1).timestampUsec);

                                    dialog.dismiss();
                                }
                            });

                        final AlertDialog dialog = builder.create();
                        dialog.show();

                        // When confirmation is enabled, marking happens only in the Yes handler,
                        // so returning here keeps the unconfirmed path below from running as well.
                        return;
                    }

                    for (int ii = point + 1; ii < InoReaderApp.dataManager.mListInoArticles.size(); ii++) {
                        InoReaderApp.dataManager.mListInoArticles.get(ii).canBeMarked = false;
                        if (InoReaderApp.dataManager.mListInoArticles.get(ii).category_readed == 0) {
                            InoReaderApp.dataManager.mListInoArticles.get(ii).category_readed = 1;
                            InoReaderApp.dataManager.decrementUnreadCounters(ii);
                        }
                    }
                    adapter_articles.notifyDataSetChanged();
                    if (point + 1 < InoReaderApp.dataManager.mListInoArticles.size())
                        SendMarkAll(InoReaderApp.dataManager.mListInoArticles.get(point + 1).timestampUsec);

                } else {

                    final android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);
                    builder.setTitle(getResources().getString(R.string.articles_message));
                    builder.setMessage(getResources().getString(R.string.articles_available_online_mode));
                    builder.setPositiveButton(getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }
        catch(Exception e){}
    }

    /**
     * Asks for confirmation, then deletes the saved page at position and refreshes the list.
     */
    void DeleteArticle(int position)
    {
        try {
            final android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);
            builder.setTitle(InoReaderApp.dataManager.mListInoArticles.get(position).title);
            builder.setMessage(getResources().getString(R.string.confirm_delete_saved_web_page));

            builder.setNegativeButton(getResources().getString(R.string.button_No), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

            builder.setPositiveButton(getResources().getString(R.string.button_Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        InoReaderApp.dataManager.deleteSavedPage(position);
                        adapter_articles.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });

            final AlertDialog dialog = builder.create();
            dialog.show();
        }
        catch(Exception e){}
    }

/**
 * Does nothing in search mode; otherwise it records the article as current before opening the
 * share menu.
 */
public void openArtItemMenu(int article_idx) {

    if (InoReaderApp.dataManager.modeSearch)
        return;

    InoReaderApp.dataManager.article_idx = article_idx;
            openShareMenu();

}

void SetListView()
{
    if(!isAdded())
        return;

    if(InoReaderApp.dataManager.viewType == 0)
        return;

    InoReaderApp.dataManager.viewType = 0;

    // The first visible row index is multiplied by the cards per row to get an article index, so
    // row 3 with 2 cards per row keeps article 6 in view after the switch to one item per row.
    int firstItem = (list_articles.getFirstVisiblePosition())*adapter_articles.cardsPerRow;
    InoReaderApp.dataManager.setItemViewStyle(InoReaderApp.dataManager.item_id, InoReaderApp.dataManager.viewType);

    adapter_articles.cardsPerRow = 1;

    adapter_articles.notifyDataSetChanged();
    // The adapter is notified before and after setSelection so the list has the new row layout
    // when it scrolls and redraws once it is positioned.
    list_articles.setSelection(firstItem);
    adapter_articles.notifyDataSetChanged();
}

void SetMagazineView() {

    if (!isAdded())
        return;

    if (InoReaderApp.dataManager.viewType==1)
        return;

    InoReaderApp.dataManager.viewType = 1;
    int firstItem = (list_articles.getFirstVisiblePosition()) * adapter_articles.cardsPerRow;

    InoReaderApp.dataManager.setItemViewStyle(InoReaderApp.dataManager.item_id, InoReaderApp.dataManager.viewType);

    adapter_articles.cardsPerRow = 1;

    adapter_articles.notifyDataSetChanged();
    list_articles.setSelection(firstItem);
    adapter_articles.notifyDataSetChanged();
}

void SetCardsView() {

    if (!isAdded())
        return;

    if (InoReaderApp.dataManager.viewType==2)
        return;

    InoReaderApp.dataManager.viewType = 2;

    InoReaderApp.dataManager.setItemViewStyle(InoReaderApp.dataManager.item_id, InoReaderApp.dataManager.viewType);

    // Cards view leaves cardsPerRow to setOrientation, which is given the current screen
    // orientation.
    setOrientation(InoReaderApp.getScreenOrientation(getActivity()));

    adapter_articles.notifyDataSetChanged();
}

void SetFilter(int i)
{
    try {
        if (!isAdded())
            return;

        InoReaderApp.settings.SetArticlesFilter(i);

        // Changing the filter resets all paging state (list, index, continuation, database offset,
        // done and loading flags) before a fresh load, so no page from the old filter is appended.
        InoReaderApp.dataManager.mListInoArticles.clear();
        InoReaderApp.dataManager.article_idx = 0;
        adapter_articles.notifyDataSetChanged();
        InoReaderApp.dataManager.continuation = "";
        InoReaderApp.dataManager.art_req_nt = "";
        InoReaderApp.dataManager.dbOfset = 0;
        InoReaderApp.dataManager.mDone = false;
        mScrolling = false;
        InoReaderApp.dataManager.mArticlesLoading = false;

        Log.i("INOREADER","=== 5 ===GetArticles()");
        GetArticles(true);

        // Filter values 0, 1 and 2 show the all, unread and starred toasts; any other value
        // reloads without a toast.
        if (i == 0)
            InoToast.show(activity, activity.getResources().getString(R.string.articles_all_shown), Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);
        else if (i == 1)
            InoToast.show(activity, activity.getResources().getString(R.string.articles_unread_shown), Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);
        else if (i == 2)
            InoToast.show(activity, activity.getResources().getString(R.string.articles_starred_shown), Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);
    }
    catch(Exception e){}
}

void SetGroup(int i)
{
    try {
        if (!isAdded())
            return;

        // The group reset mirrors SetFilter, without a toast.
        InoReaderApp.settings.SetArticlesGroup(i);

        InoReaderApp.dataManager.mListInoArticles.clear();
        InoReaderApp.dataManager.article_idx = 0;
        adapter_articles.notifyDataSetChanged();
        InoReaderApp.dataManager.continuation = "";
        InoReaderApp.dataManager.art_req_nt = "";
        InoReaderApp.dataManager.dbOfset = 0;
        InoReaderApp.dataManager.mDone = false;
        mScrolling = false;
        InoReaderApp.dataManager.mArticlesLoading = false;

        Log.i("INOREADER","=== 5 ===GetArticles()");
        GetArticles(true);
    }

    catch(Exception e){}
}
	

	// ---------------------------------------------------------------------------------
	// Open article menu
	// ---------------------------------------------------------------------------------
	@SuppressWarnings("deprecation")
	public void openArticlesMenu()
	{
		// The menu is a full-screen dialog anchored top-right and slides in from the right; the
		// dim amount of 0.5 keeps the list visible behind it.
		final Dialog dialogMenu = new Dialog(context, R.style.full_screen_dialog);
    	dialogMenu.getWindow().setDimAmount(0.5f);      
		dialogMenu.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationFromRight;
    	dialogMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialogMenu.setContentView(R.layout.art_options);
    	dialogMenu.getWindow().getAttributes().gravity = Gravity.TOP | Gravity.RIGHT;		
		

		LinearLayout art_menu_wrapper = (LinearLayout)dialogMenu.findViewById(R.id.art_menu_wrapper);
        // The wrapper fills the dialog outside the menu panel, so a tap outside the panel closes
        // the menu.
        art_menu_wrapper.setOnClickListener(new View.OnClickListener() 
        {	@Override
        	public void onClick(View v) 
			{
				// close the menu
				dialogMenu.dismiss();
			}
        });
			
		LinearLayout art_menu = (LinearLayout)dialogMenu.findViewById(R.id.art_menu);
		art_menu.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// make the height at least the larger screen dimension
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;
		// Using the larger dimension lets the menu fill the screen height in both orientations
		// without being measured again after rotation.
		art_menu.setMinimumHeight(width > height ? width : height);

		LinearLayout sort_ll = (LinearLayout)dialogMenu.findViewById(R.id.sort_ll);
		LinearLayout title_sort_ll = (LinearLayout)dialogMenu.findViewById(R.id.title_sort_ll);
		LinearLayout separator_sort = (LinearLayout)dialogMenu.findViewById(R.id.separator_sort);
		LinearLayout filter_ll = (LinearLayout)dialogMenu.findViewById(R.id.filter_ll);
		LinearLayout title_filter_ll = (LinearLayout)dialogMenu.findViewById(R.id.title_filter_ll);
		LinearLayout separator_filter = (LinearLayout)dialogMenu.findViewById(R.id.separator_filter);
		LinearLayout title_view_ll = (LinearLayout)dialogMenu.findViewById(R.id.title_view_ll);
		LinearLayout list_ll = (LinearLayout)dialogMenu.findViewById(R.id.list_button);
		LinearLayout magazine_ll = (LinearLayout)dialogMenu.findViewById(R.id.magazine_button);
		LinearLayout card_ll = (LinearLayout)dialogMenu.findViewById(R.id.card_button);
		LinearLayout separator_view = (LinearLayout)dialogMenu.findViewById(R.id.separator_view);
		LinearLayout group_by = (LinearLayout)dialogMenu.findViewById(R.id.group_by_ll);
		LinearLayout title_group_by_ll = (LinearLayout)dialogMenu.findViewById(R.id.title_group_by_ll);
		LinearLayout separator_group_by = (LinearLayout)dialogMenu.findViewById(R.id.separator_group_by);

		LinearLayout notifications = (LinearLayout)dialogMenu.findViewById(R.id.notifications);
		LinearLayout title_notifications_ll = (LinearLayout)dialogMenu.findViewById(R.id.title_notifications_ll);
		LinearLayout notification_broadcasts = (LinearLayout)dialogMenu.findViewById(R.id.notification_broadcasts);
		LinearLayout notification_comments = (LinearLayout)dialogMenu.findViewById(R.id.notification_comments);
		LinearLayout separator_notifications = (LinearLayout)dialogMenu.findViewById(R.id.separator_notifications);

		LinearLayout item_settings = (LinearLayout)dialogMenu.findViewById(R.id.item_settings);
		
		// content settings
		if (InoReaderApp.dataManager.item_id.startsWith("user/-/channel/"))
		{
			item_settings.setVisibility(View.GONE);	
			if (activity instanceof MainActivity)
			{
				// The settings item is shown only for a channel whose user is a connected user
				// this account subscribes to. Otherwise it stays hidden; it is never shown for
				// channels outside MainActivity.
				for (ConnectedUser connectedUser : InoReaderApp.dataManager.userInfo.connectedUsers)
				{
					// substring(15) drops the "user/-/channel/" prefix, which is 15 characters,
					// leaving the id of the channel's user. For "user/-/channel/42", 42 is
					// compared with each connected user's id as text.
					if (InoReaderApp.dataManager.item_id.substring(15).equals(""+connectedUser.userId) && connectedUser.isSubscribedTo)
						item_settings.setVisibility(View.VISIBLE);
				}
			}
		}
			

		// filter for Annotated, Trending, Starred and Saved web Pages is not available - Hide it
		if (InoReaderApp.dataManager.item_id.endsWith("state/com.google/annotated") ||
			InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending") ||
			InoReaderApp.dataManager.item_id.endsWith("state/com.google/starred") ||
			InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages"))
		{
			filter_ll.setVisibility(View.GONE);	
		}
		else
		{
			filter_ll.setVisibility(View.VISIBLE);	
		}				

		TextView label_sort = (TextView)dialogMenu.findViewById(R.id.label_sort);
		TextView label_filter = (TextView)dialogMenu.findViewById(R.id.label_filter);
		TextView label_view = (TextView)dialogMenu.findViewById(R.id.label_view);
		TextView label_group_by = (TextView)dialogMenu.findViewById(R.id.label_group_by);
		TextView label_notifications = (TextView)dialogMenu.findViewById(R.id.label_notifications);
		JellyToggleButton notification_broadcasts_cb = (JellyToggleButton)dialogMenu.findViewById(R.id.notification_broadcasts_cb);
		JellyToggleButton notification_comments_cb = (JellyToggleButton)dialogMenu.findViewById(R.id.notification_comments_cb);

		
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

		title_notifications_ll.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		label_notifications.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		label_notifications.setText(getResources().getString(R.string.settings_notifications_1));
		separator_notifications.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

		
		final TextView latest_txt = (TextView)dialogMenu.findViewById(R.id.latest_txt);
		final TextView oldest_txt = (TextView)dialogMenu.findViewById(R.id.oldest_txt);
		final TextView magic_txt = (TextView)dialogMenu.findViewById(R.id.magic_txt);
		
		latest_txt.setText(getResources().getString(R.string.item_newest_first));
		oldest_txt.setText(getResources().getString(R.string.item_oldest_first));
		
		// PRO users see the plain magic label; others see it with an orange " PRO" suffix. Text
		// sizes are 14dp and 13dp, turned into pixels by the screen density.
		if(InoReaderApp.dataManager.isProfessionalUser())
		{
			magic_txt.setText(getResources().getString(R.string.item_magic));
			// When magic is the current sort, the label uses the background color so it reads on
			// the active shape.
			magic_txt.setTextColor(InoReaderApp.settings.GetArticlesSortOrder() == 2 ? Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme] :	Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
			ImageView magic_ico = (ImageView)dialogMenu.findViewById(R.id.magic_ico);
			magic_ico.setVisibility(View.GONE);
		}
		else
		{
			String stringMagic = getResources().getString(R.string.item_magic);
	        TextAppearanceSpan style = new TextAppearanceSpan("sans-serif-medium", Typeface.NORMAL, (int) (14 * context.getResources().getDisplayMetrics().density), null, null);
	        SpannableStringBuilder builderMagic = new SpannableStringBuilder(stringMagic);
	        builderMagic.setSpan(style, 0, stringMagic.length(), 0);
	        builderMagic.setSpan(new ForegroundColorSpan(InoReaderApp.settings.GetArticlesSortOrder() == 2 ? Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme] :	Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]), 0, stringMagic.length(), 0);

	        String pro = " PRO";
	        TextAppearanceSpan style2 = new TextAppearanceSpan("sans-serif", Typeface.BOLD, (int) (13 * context.getResources().getDisplayMetrics().density), null, null);
	        SpannableStringBuilder builderPro = new SpannableStringBuilder(pro);
	        builderPro.setSpan(style2, 0, pro.length(), 0);
	        builderPro.setSpan(new ForegroundColorSpan(Colors.MAGIC_ORANGE[Colors.currentTheme]), 0, pro.length(), 0);
	        builderMagic.append(builderPro);
	        
			magic_txt.setText(builderMagic);
			
			ImageView magic_ico = (ImageView)dialogMenu.findViewById(R.id.magic_ico);
			magic_ico.setColorFilter(Colors.MAGIC_GREY[Colors.currentTheme]);
			magic_ico.setVisibility(View.GONE);
		}			

    	// Sort order 0 is newest first, 1 is oldest first and 2 is magic; any other value is shown
    	// like 0. The active option gets the accent shape, with the background color for its text.
    	switch (InoReaderApp.settings.GetArticlesSortOrder())
    	{
    		default:
				latest_txt.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
				oldest_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
    			Colors.setShape(latest_txt, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], (UIutils.dp2px(14)));
    			Colors.setShape(oldest_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], (UIutils.dp2px(14)));
    			Colors.setShape(magic_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], (UIutils.dp2px(14)));
    			break;
    			
    		case 1:
				latest_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
				oldest_txt.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
    			Colors.setShape(latest_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], (UIutils.dp2px(14)));
    			Colors.setShape(oldest_txt, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], (UIutils.dp2px(14)));
    			Colors.setShape(magic_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], (UIutils.dp2px(14)));
    			break;
    			
    		case 2:
				latest_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
				oldest_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
    			Colors.setShape(latest_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], (UIutils.dp2px(14)));
    			Colors.setShape(oldest_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], (UIutils.dp2px(14)));
    			Colors.setShape(magic_txt, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], (UIutils.dp2px(14)));
    			break;
    	}
    	
		// This one-element array lets the anonymous listeners set a flag that the dismiss listener
		// reads later.
		final boolean dlg_magic[] = new boolean[] {false}; 	
		
		latest_txt.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				// Changing the sort order restarts paging. The list is emptied, continuation
				// tokens and the database offset are reset, and the done and loading flags are
				// cleared before a full reload.
				InoReaderApp.settings.SetArticlesSortOrder(0);
		    	InoReaderApp.dataManager.mListInoArticles.clear();
		    	adapter_articles.notifyDataSetChanged();
				InoReaderApp.dataManager.continuation = "";
				InoReaderApp.dataManager.art_req_nt = "";		    	
				InoReaderApp.dataManager.dbOfset = 0;
				InoReaderApp.dataManager.mDone = false;
		        mScrolling = false;
				InoReaderApp.dataManager.mArticlesLoading = false;
				Log.i("INOREADER", "=== 3 ===GetArticles()");				
				GetArticles(true);		        
				dialogMenu.dismiss();
			}
		});
		
		oldest_txt.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{	
				InoReaderApp.settings.SetArticlesSortOrder(1);
				InoReaderApp.dataManager.mListInoArticles.clear();
				adapter_articles.notifyDataSetChanged();
				InoReaderApp.dataManager.continuation = "";
				InoReaderApp.dataManager.art_req_nt = "";		    	
				InoReaderApp.dataManager.dbOfset = 0;
				InoReaderApp.dataManager.mDone = false;
		        mScrolling = false;
				InoReaderApp.dataManager.mArticlesLoading = false;
				Log.i("INOREADER", "=== 4 ===GetArticles()");				
				GetArticles(true);		        
				dialogMenu.dismiss();
			}
		});
		
		magic_txt.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{	
				// Non-PRO users get no sort change. The dialog is dismissed first and the flag set
				// after; dismiss() runs the listener later on the UI thread, so it still sees the
				// flag.
				if(InoReaderApp.dataManager.isProfessionalUser())
				{
					InoReaderApp.settings.SetArticlesSortOrder(2);
					// Magic sort and group 2 (by date) cannot be used together, so choosing magic
					// resets grouping to none.
					if(InoReaderApp.settings.GetArticlesGroup() == 2)
						InoReaderApp.settings.SetArticlesGroup(0);
					InoReaderApp.dataManager.mListInoArticles.clear();
					adapter_articles.notifyDataSetChanged();
					InoReaderApp.dataManager.continuation = "";
					InoReaderApp.dataManager.art_req_nt = "";		    	
					InoReaderApp.dataManager.dbOfset = 0;
					InoReaderApp.dataManager.mDone = false;
			        mScrolling = false;
					InoReaderApp.dataManager.mArticlesLoading = false;
					Log.i("INOREADER", "=== 4 ===GetArticles()");				
					GetArticles(true);		        
					dialogMenu.dismiss();
				}
				else
				{
					dialogMenu.dismiss();
					dlg_magic[0] = true;
				}
			}
		});
				
		final TextView all_txt = (TextView)dialogMenu.findViewById(R.id.all_txt);
		final TextView unread_txt = (TextView)dialogMenu.findViewById(R.id.unread_txt);
		final TextView star_txt = (TextView)dialogMenu.findViewById(R.id.star_txt);
		
		all_txt.setText(getResources().getString(R.string.text_all_articles));
		unread_txt.setText(getResources().getString(R.string.item_unread_only));
		star_txt.setText(getResources().getString(R.string.item_starred_only));
		
    	// Filter 0 is all articles, 1 is unread only and 2 is starred only; unknown values are
    	// shown as all.
    	switch (InoReaderApp.settings.GetArticlesFilter())
    	{
    		default:
				all_txt.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
				unread_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
				star_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
    			Colors.setShape(all_txt, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
    			Colors.setShape(unread_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
    			Colors.setShape(star_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
    			break;
    			
    		case 1:
				all_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
				unread_txt.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
				star_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
    			Colors.setShape(all_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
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
		
		all_txt.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				SetFilter(0);	
				dialogMenu.dismiss();
			}
		});		
		
		unread_txt.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				SetFilter(1);			
				dialogMenu.dismiss();
			}
		});
		
		star_txt.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				SetFilter(2);
				dialogMenu.dismiss();
			}
		});

		TextView list_txt = (TextView)dialogMenu.findViewById(R.id.list_txt);
		TextView magazine_txt = (TextView)dialogMenu.findViewById(R.id.magazine_txt);
		TextView card_txt = (TextView)dialogMenu.findViewById(R.id.card_txt);
		
		list_txt.setText(getResources().getString(R.string.menu_item_articles_list_view));
		magazine_txt.setText(getResources().getString(R.string.menu_item_articles_magazine_view));
		card_txt.setText(getResources().getString(R.string.menu_item_articles_card_view));

		TextView notification_broadcasts_txt = (TextView)dialogMenu.findViewById(R.id.notification_broadcasts_txt);
		notification_broadcasts_txt.setText(getResources().getString(R.string.text_broadcasts));
		TextView notification_comments_txt = (TextView)dialogMenu.findViewById(R.id.notification_comments_txt);
		notification_comments_txt.setText(getResources().getString(R.string.social_comments_count));
		
		
		ImageView list_ico = (ImageView)dialogMenu.findViewById(R.id.list_ico);
		ImageView magazine_ico = (ImageView)dialogMenu.findViewById(R.id.magazine_ico);
		ImageView card_ico = (ImageView)dialogMenu.findViewById(R.id.card_ico);

		Colors.setColorSelector(list_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f), Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		Colors.setColorSelector(magazine_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f), Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);	
		Colors.setColorSelector(card_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f), Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);	

		
		// View types 0 and 1 are list and magazine; any other value is shown as cards.
		if (InoReaderApp.dataManager.viewType == 0)
		{
			list_txt.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
			magazine_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
			card_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

			list_ico.setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
			magazine_ico.setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
			card_ico.setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
		}
		else if (InoReaderApp.dataManager.viewType == 1)
		{
			list_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
			magazine_txt.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
			card_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
			
			list_ico.setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
			magazine_ico.setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
			card_ico.setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
		}
		else
		{
			list_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
			magazine_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
			card_txt.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);

			list_ico.setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
			magazine_ico.setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
			card_ico.setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
		}
		
		list_ll.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				// The first visible row is saved before the view type changes and restored after,
				// so the reader keeps their place in the list.
				int index = list_articles.getFirstVisiblePosition();
				SetListView();
				dialogMenu.dismiss();
				list_articles.setSelectionFromTop(index,0);
			}
		});
		
		magazine_ll.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				int index = list_articles.getFirstVisiblePosition();
				SetMagazineView();
				dialogMenu.dismiss();
				list_articles.setSelectionFromTop(index,0);
			}
		});	
		
		card_ll.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				int index = list_articles.getFirstVisiblePosition();
				SetCardsView();
				dialogMenu.dismiss();
				list_articles.setSelectionFromTop(index,0);
			}
		});

		TextView none_txt = (TextView)dialogMenu.findViewById(R.id.none_txt);
		TextView feed_txt = (TextView)dialogMenu.findViewById(R.id.feed_txt);
		TextView date_txt = (TextView)dialogMenu.findViewById(R.id.date_txt);
		
		none_txt.setText(getResources().getString(R.string.text_none));
		feed_txt.setText(getResources().getString(R.string.text_by_feed));
		date_txt.setText(getResources().getString(R.string.text_by_date));

		int artGroup = InoReaderApp.settings.GetArticlesGroup();
    	// Group 0 is none, 1 is by feed and 2 is by date; unknown values are shown as none.
    	switch (artGroup)
    	{
    		default:
				none_txt.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
				feed_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
				date_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
    			Colors.setShape(none_txt, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme],UIutils.dp2px(14));
    			Colors.setShape(feed_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme],UIutils.dp2px(14));
    			Colors.setShape(date_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme],UIutils.dp2px(14));
    			break;
    			
    		case 1:
				none_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
				feed_txt.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
				date_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
    			Colors.setShape(none_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
    			Colors.setShape(feed_txt, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
    			Colors.setShape(date_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
    			break;
	
    		case 2:	
				none_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
				feed_txt.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
				date_txt.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
    			Colors.setShape(none_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
    			Colors.setShape(feed_txt, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
    			Colors.setShape(date_txt, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
    			break;
    	}

		// Group by feed is greyed out when the filter is not unread only, when a single feed is
		// open, or in sections where grouping is not offered. The checks match the reasons given
		// by the feed_txt click handler.
		if (   InoReaderApp.settings.GetArticlesFilter() != 1
			|| InoReaderApp.dataManager.item_id.startsWith("feed/")
			|| InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending")
			|| InoReaderApp.dataManager.item_id.endsWith("state/com.google/annotated")
			|| InoReaderApp.dataManager.item_id.endsWith("state/com.google/recently-read")
			|| InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages")
			)
		{
			feed_txt.setTextColor(Colors.withAlpha(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme], 0.6f));
			Colors.setShape(feed_txt, Colors.SEPARATOR_COLOR[Colors.currentTheme], UIutils.dp2px(14));
		}

		// Group by date is greyed out while sort order 2 (magic) is active; the date_txt click
		// handler refuses it for the same case.
		if (InoReaderApp.settings.GetArticlesSortOrder() == 2)
		{
			date_txt.setTextColor(Colors.withAlpha(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme], 0.6f));
			Colors.setShape(date_txt, Colors.SEPARATOR_COLOR[Colors.currentTheme], UIutils.dp2px(14));
		}

		// This holder keeps the message chosen by a click until the dismiss listener shows it;
		// null means there is nothing to show.
		final String dlg_message[] = new String[] {null}; 	
		
		none_txt.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				SetGroup(0);	
				dialogMenu.dismiss();
			}
		});		
		
		feed_txt.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				// The first matching reason wins: the unread-only filter rule is checked before
				// the single-feed and special-section rules. Only when none applies is the
				// grouping changed.
				if (InoReaderApp.settings.GetArticlesFilter() != 1)
					dlg_message[0] =	context.getString(R.string.text_group_unread_only);
				else if(InoReaderApp.dataManager.item_id.startsWith("feed/"))
					dlg_message[0] =	context.getString(R.string.text_group_folders_only);
				else if(InoReaderApp.dataManager.item_id.endsWith("state/com.google/annotated")   ||
						 InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending")   ||
						 InoReaderApp.dataManager.item_id.endsWith("state/com.google/recently-read")   ||
						 InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages"))
					dlg_message[0] =	context.getString(R.string.text_group_not_avail_section);
				else
					SetGroup(1);
				
				dialogMenu.dismiss();
			}
		});

		date_txt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// not available for magic
				if (InoReaderApp.settings.GetArticlesSortOrder() == 2)
					dlg_message[0] =	context.getString(R.string.text_group_not_avail_magic);
				else
					SetGroup(2);

				dialogMenu.dismiss();
			}
		});

		// team notifications
		if (InoReaderApp.dataManager.item_id.startsWith("user/-/team/") || InoReaderApp.dataManager.teamInfo != null)
		{
			notifications.setVisibility(View.VISIBLE);

			/* ---- invalidate notification switches -----------------------------------------------*/
			notification_broadcasts_txt.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
			notification_comments_txt.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);


			// Notifications : Broadcasts
			notification_broadcasts_cb.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
			notification_broadcasts_cb.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
			notification_broadcasts_cb.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
			notification_broadcasts_cb.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);

			// Notifications : Comments
			notification_comments_cb.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
			notification_comments_cb.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
			notification_comments_cb.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
			notification_comments_cb.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);

			boolean broadcastNotification = false;
			boolean commentNotification = false;

			// The route can be a team stream while teamInfo is still null; then both switches stay
			// off. If the user is not among the members, both also stay off.
			if (InoReaderApp.dataManager.teamInfo != null)
			{
				for (InoProfile prof : InoReaderApp.dataManager.teamInfo.members)
				{
					if (prof.id.equals(InoReaderApp.dataManager.userInfo.userId))
					{
						broadcastNotification = prof.broadcastNotification;
						commentNotification = prof.commentNotification;
						break;
					}
				}
			}

			// The switches are set without animation before the listeners are attached below, so
			// setting the current value sends nothing.
			notification_broadcasts_cb.setCheckedImmediately(broadcastNotification);
			notification_comments_cb.setCheckedImmediately(commentNotification);

			notification_broadcasts_cb.setOnStateChangeListener(new JellyToggleButton.OnStateChangeListener()
			{
				@Override
				public void onStateChange(float progress, State state, JellyToggleButton jtb)
				{
					// The listener is called while the toggle animates; only the end positions 0
					// and 1 count, so one change sends one request with the final checked state.
					if (progress == 0.0f || progress == 1.0f)
					{
						// Type 0 is for broadcasts; the request runs on the thread pool executor
						// so it does not queue behind other AsyncTasks on the serial executor.
						new CreateSendMessageTask(0, notification_broadcasts_cb.isChecked()).
								executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
						dialogMenu.dismiss();
					}
				}
			});

			notification_comments_cb.setOnStateChangeListener(new JellyToggleButton.OnStateChangeListener()
			{
				@Override
				public void onStateChange(float progress, State state, JellyToggleButton jtb)
				{
					// Same rule as the broadcasts switch: only a settled toggle sends its state,
					// here with type 1 for comments.
					if (progress == 0.0f || progress == 1.0f)
					{
						new CreateSendMessageTask(1, notification_comments_cb.isChecked()).
								executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
						dialogMenu.dismiss();
					}
				}
			});
		}

		Colors.setColorSelector(item_settings, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f), Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		String settings = getResources().getString(R.string.menu_item_content_settings);
		TextView settings_txt = (TextView)dialogMenu.findViewById(R.id.settings_txt);
		settings_txt.setText(settings);
		settings_txt.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

		ImageView settings_ico = (ImageView)dialogMenu.findViewById(R.id.settings_ico);
		settings_ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		
		// The item settings are opened first, then the menu is dismissed.
		item_settings.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				showItemSettings();
				dialogMenu.dismiss();
			}
		});
		
		dialogMenu.setOnDismissListener(new DialogInterface.OnDismissListener() 
		{			
			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				// Every way the menu closes sets this refresh flag, including a tap on the dimmed
				// wrapper that changes nothing.
				ArtRefreshList.refreshNow = true;
				
				// dlg_magic is set by the magic sort click for non-PRO users; the upgrade dialog
				// opens only after the menu has closed, and the flag is reset first so a later
				// dismiss does not show it again.
				if(dlg_magic[0])
				{
					dlg_magic[0] = false;
					if (getActivity() != null)
						new UpgradeDialog().show(getActivity(), "sortByMagic");
				}
				else
				{
					// dlg_message is filled by the group-by clicks when grouping is not allowed;
					// the message box opens only after the menu has closed, and never together
					// with the upgrade dialog.
					if (dlg_message[0] != null)
						new IRMessageBox().show(getActivity(), 0, dlg_message[0], null, null, null);
				}
			}
		});
		dialogMenu.show();
	}

    /**
     * Opens the drawer's item menu for the stream whose id is currently in dataManager.item_id.
     */
    void showItemSettings()
    {
        // Only MainActivity hosts the navigation drawer whose item menu is opened here.
        if (activity instanceof MainActivity){
            InoTagSubscription currentFeedItem = null;

            // The broadcast stream has no downloaded entry, so its menu item is built here with a
            // fixed label and id.
            if (InoReaderApp.dataManager.item_id.equals("user/-/state/com.google/broadcast"))
            {
                currentFeedItem = new InoTagSubscription(0,
                        "user/-/state/com.google/broadcast",
                        "",
                        getString(R.string.text_my_channel),
                        0,
                        "my_channel",
                        "",
                        "my_channel",
                        null);
            }
            else if (InoReaderApp.dataManager.item_id.startsWith("state/com.google/")) {
                for (InoTagSubscription item : InoReaderApp.dataManager.mainHeaderItems) {
                    if (item.id.equals(InoReaderApp.dataManager.item_id))
                    {
                        currentFeedItem = item;
                        break;
                    }
                }
            } else {
                for (InoTagSubscription item : InoReaderApp.dataManager.mDownloadedItems) {
                    if (item.id.equals(InoReaderApp.dataManager.item_id))
                    {
                        currentFeedItem = item;
                        break;
                    }
                }
            }

            // If no item matches the current id, no menu is shown.
            if (currentFeedItem != null)
                MainActivity.mNavigationDrawerFragment.mainItemMenu(currentFeedItem);
        }
    }

    /**
     * Asks before marking articles older than the chosen cutoff as read. The cutoff and the
     * request are only applied when the user answers Yes.
     */
    void showConfirmationMarkAll(final int days)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);

        builder.setTitle(getResources().getString(R.string.articles_confirm));
        builder.setMessage(getResources().getString(R.string.mark_many_articles_as_read_confirmation)+". "+
                getResources().getString(R.string.mark_many_articles_as_read_confirmation_2)+"?");

        builder.setNegativeButton(getResources().getString(R.string.button_No),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.setPositiveButton(getResources().getString(R.string.button_Yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        readOlderArts = true;

                        // days uses the menu indices 0 to 4 from longMarkAllAsRead. For any other
                        // value ts keeps its previous value, yet readOlderArts is still set and
                        // the request is still sent.
                        if (days == 0)
                            InoReaderApp.dataManager.ts = System.currentTimeMillis()/1000 - 60*60*24; //1 day
                        else if (days == 1)
                            InoReaderApp.dataManager.ts = System.currentTimeMillis()/1000 - 60*60*24*2; //2 days
                        else if (days == 2)
                            InoReaderApp.dataManager.ts = System.currentTimeMillis()/1000 - 60*60*24*3; //3 days
                        else if (days == 3)
                            InoReaderApp.dataManager.ts = System.currentTimeMillis()/1000 - 60*60*24*7; //1 week
                        else if (days == 4)
                            InoReaderApp.dataManager.ts = System.currentTimeMillis()/1000 - 60*60*24*7*2; //2 weeks

                        SendMarkAll();
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Marks the current stream read. This needs a working connection; otherwise only a notice is
     * shown.
     */
    void markAllAsRead()
    {
        InoReaderApp.trackEvent(context, InoReaderApp.dataManager.category_event_phone,
                InoReaderApp.dataManager.button_press, "Mark all (Articles Fragment)", 1);

        // Both the device online state and the app's own connectionProblem flag must allow it.
        if (InoReaderApp.isOnline() && !InoReaderApp.dataManager.connectionProblem)
        {
            // Saved web pages cannot be marked read in bulk, so only a notice is shown.
            if (InoReaderApp.dataManager.item_id.contains("state/com.google/saved-web-pages"))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);

                builder.setTitle(getResources().getString(R.string.articles_message));
                builder.setMessage(getResources().getString(R.string.articles_func_not_avail));

                builder.setPositiveButton(getResources().getString(R.string.button_OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                AlertDialog dialog = builder.create();

                dialog.show();
            } else if (InoReaderApp.dataManager.item_id.contains("state/com.google/starred"))
            {
                // Starred items are cleared through their own confirmation. The return skips the
                // rest of the method, which is empty after this branch anyway.
                ConfirmClearStars();
                return;
            }
            else {
                // For other sources ts is not set here, so it keeps whatever value it last held.
                if (InoReaderApp.dataManager.isOfflineItem(InoReaderApp.dataManager.item_id))
                {
                    // An offline item marks only up to its newest article time, so articles that
                    // arrive later are not caught. With no known time it falls back to the current
                    // time in seconds.
                    if (offlineItem != null && offlineItem.newestArtTime > 0)
                        InoReaderApp.dataManager.ts = offlineItem.newestArtTime;
                    else
                        InoReaderApp.dataManager.ts = System.currentTimeMillis()/1000;
                }

                if (InoReaderApp.settings.GetConfirmMarkAllRead())
                {
                    ConfirmMarkAllRead();
                }
                else
                {
                    // A plain mark-all covers every article, so readOlderArts is reset from any
                    // earlier long-press choice.
                    readOlderArts = false;
                    SendMarkAll();
                }
            }
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);

            builder.setTitle(getResources().getString(R.string.articles_message));
            builder.setMessage(getResources().getString(R.string.articles_available_online_mode));

            builder.setPositiveButton(getResources().getString(R.string.button_OK),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            AlertDialog dialog = builder.create();

            dialog.show();
        }
    }

    /**
     * Long press: opens a bottom menu to mark only articles older than one day up to two weeks as
     * read.
     */
    void longMarkAllAsRead()
    {
        InoReaderApp.trackEvent(context, InoReaderApp.dataManager.category_event_phone,
                InoReaderApp.dataManager.button_press, "Mark all (Articles Fragment)", 1);

        // refreshArts is set before the online check, so it is set even when only the offline
        // notice is shown.
        InoReaderApp.dataManager.refreshArts = true;

        if (InoReaderApp.isOnline() && !InoReaderApp.dataManager.connectionProblem)
        {
            // A long press offers neither starred nor saved web pages; both get the same
            // not-available notice.
            if (InoReaderApp.dataManager.item_id.contains("state/com.google/starred") ||
                    InoReaderApp.dataManager.item_id.contains("state/com.google/saved-web-pages"))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);

                builder.setTitle(getResources().getString(R.string.articles_message));
                builder.setMessage(getResources().getString(R.string.articles_func_not_avail));

                builder.setPositiveButton(getResources().getString(R.string.button_OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                AlertDialog dialog = builder.create();

                dialog.show();
            }
            else
            {
                // This list is final so the click handlers and the dismiss listener can share it.
                // It carries the chosen index from the menu rows to the dismiss listener.
                final ArrayList<Integer> res = new ArrayList <Integer> ();

                //open menu
                final Dialog dlgMenu = new Dialog ( getActivity(), R.style.full_screen_dialog);
                dlgMenu.getWindow().setDimAmount(0.5F);
                dlgMenu.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;

                // The no-title feature is requested before setContentView, since Android only
                // accepts window features before content is set.
                dlgMenu.requestWindowFeature (Window.FEATURE_NO_TITLE);
                dlgMenu.setContentView (R.layout.dialog_menu_long_mark);
                dlgMenu.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

                LinearLayout ll_menu_mark = dlgMenu.findViewById (R.id.ll_menu_mark);

                Point size = new Point();
                getActivity().getWindowManager().getDefaultDisplay().getSize(size);
                // The shorter screen side is used so the menu has the same minimum width in
                // portrait and landscape.
                int screenWidth = Math.min(size.x, size.y);

                ll_menu_mark.setMinimumWidth(screenWidth);

                LinearLayout ll_wrap_menu_mark = dlgMenu.findViewById (R.id.ll_wrap_menu_mark);
                ll_wrap_menu_mark.setBackgroundColor(Colors.SUBSECTION_TITLE_BACKGROUND_COLOR[Colors.currentTheme]);

                LinearLayout ll_divider = dlgMenu.findViewById (R.id.ll_divider);
                ll_divider.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

                TextView title_menu_mark_txt = dlgMenu.findViewById (R.id.title_menu_mark_txt);
                title_menu_mark_txt.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                TextView txt_mark_one_day = dlgMenu.findViewById (R.id.txt_mark_one_day);
                txt_mark_one_day.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                TextView txt_mark_two_days = dlgMenu.findViewById (R.id.txt_mark_two_days);
                txt_mark_two_days.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                TextView txt_mark_three_days = dlgMenu.findViewById (R.id.txt_mark_three_days);
                txt_mark_three_days.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                TextView txt_mark_one_week = dlgMenu.findViewById (R.id.txt_mark_one_week);
                txt_mark_one_week.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                TextView txt_mark_two_weeks = dlgMenu.findViewById (R.id.txt_mark_two_weeks);
                txt_mark_two_weeks.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                title_menu_mark_txt.setText(getResources().getString(R.string.menu_item_articles_mark_all_as_read));
                txt_mark_one_day.setText(getString(R.string.mark_one_day));
                txt_mark_two_days.setText(getString(R.string.mark_two_days));
                txt_mark_three_days.setText(getString(R.string.mark_three_days));
                txt_mark_one_week.setText(getString(R.string.mark_one_week));
                txt_mark_two_weeks.setText(getString(R.string.mark_two_weeks));

                final RelativeLayout rl_mark_one_day = dlgMenu.findViewById (R.id.rl_mark_one_day);
                final RelativeLayout rl_mark_two_days = dlgMenu.findViewById (R.id.rl_mark_two_days);
                final RelativeLayout rl_mark_three_days = dlgMenu.findViewById (R.id.rl_mark_three_days);
                final RelativeLayout rl_mark_one_week = dlgMenu.findViewById (R.id.rl_mark_one_week);
                final RelativeLayout rl_mark_two_weeks = dlgMenu.findViewById (R.id.rl_mark_two_weeks);

                rl_mark_one_day.setBackground(Colors.getAdaptiveRippleDrawable(Colors.SUBSECTION_TITLE_BACKGROUND_COLOR[Colors.currentTheme],
                        Colors.RIPPLE_COLOR[Colors.currentTheme]));
                rl_mark_two_days.setBackground(Colors.getAdaptiveRippleDrawable(Colors.SUBSECTION_TITLE_BACKGROUND_COLOR[Colors.currentTheme],
                        Colors.RIPPLE_COLOR[Colors.currentTheme]));
                rl_mark_three_days.setBackground(Colors.getAdaptiveRippleDrawable(Colors.SUBSECTION_TITLE_BACKGROUND_COLOR[Colors.currentTheme],
                        Colors.RIPPLE_COLOR[Colors.currentTheme]));
                rl_mark_one_week.setBackground(Colors.getAdaptiveRippleDrawable(Colors.SUBSECTION_TITLE_BACKGROUND_COLOR[Colors.currentTheme],
                        Colors.RIPPLE_COLOR[Colors.currentTheme]));
                rl_mark_two_weeks.setBackground(Colors.getAdaptiveRippleDrawable(Colors.SUBSECTION_TITLE_BACKGROUND_COLOR[Colors.currentTheme],
                        Colors.RIPPLE_COLOR[Colors.currentTheme]));

                LinearLayout title_menu_mark = (LinearLayout) dlgMenu.findViewById(R.id.title_menu_mark);
                // Tapping the title closes the menu without a choice, so the dismiss listener does
                // nothing.
                title_menu_mark.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dlgMenu.dismiss();
                    }
                });

                // each choice is stored and applied once the dialog has been dismissed
                rl_mark_one_day.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The row action runs 200 ms after the tap rather than at once, and the
                        // choice is written to res before dismiss() so the dismiss listener can
                        // see it.
                        rl_mark_one_day.postDelayed(new Runnable() {
                            public void run() {
                                res.add(0);
                                dlgMenu.dismiss();
                            }
                        }, 200);
                    }
                });
                rl_mark_two_days.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        rl_mark_two_days.postDelayed(new Runnable() {
                            public void run() {
                                res.add(1);
                                dlgMenu.dismiss();
                            }
                        }, 200);
                    }
                });
                rl_mark_three_days.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        rl_mark_three_days.postDelayed(new Runnable() {
                            public void run() {
                                res.add(2);
                                dlgMenu.dismiss();
                            }
                        }, 200);
                    }
                });
                rl_mark_one_week.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        rl_mark_one_week.postDelayed(new Runnable() {
                            public void run() {
                                res.add(3);
                                dlgMenu.dismiss();
                            }
                        }, 200);
                    }
                });
                rl_mark_two_weeks.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        rl_mark_two_weeks.postDelayed(new Runnable() {
                            public void run() {
                                res.add(4);
                                dlgMenu.dismiss();
                            }
                        }, 200);
                    }
                });

                dlgMenu.setOnDismissListener (new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss (DialogInterface dialog) {
                        // An empty res means the menu was closed by its title bar, a back press or
                        // an outside touch, so nothing is marked; only the first recorded choice
                        // is used if more than one tap landed.
                        if (res.size() > 0)
                        {
                            int item = res.get(0);
                            // readOlderArts is set here on both paths, so it is already true while
                            // the confirmation dialog waits for an answer, even if the user then
                            // answers No.
                            readOlderArts = true;

                            if (InoReaderApp.settings.GetConfirmMarkAllRead())
                            {
                                showConfirmationMarkAll(item);
                            }
                            else
                            {
                                // The choice index maps to the same cutoffs as in
                                // showConfirmationMarkAll: 0 is one day, 1 two days, 2 three days,
                                // 3 one week, 4 two weeks. Any other index leaves ts unchanged.
                                if (item == 0)
                                    InoReaderApp.dataManager.ts = System.currentTimeMillis()/1000 - 60*60*24; //1 day
                                else if (item == 1)
                                    InoReaderApp.dataManager.ts = System.currentTimeMillis()/1000 - 60*60*24*2; //2 days
                                else if (item == 2)
                                    InoReaderApp.dataManager.ts = System.currentTimeMillis()/1000 - 60*60*24*3; //3 days
                                else if (item == 3)
                                    InoReaderApp.dataManager.ts = System.currentTimeMillis()/1000 - 60*60*24*7; //1 week
                                else if (item == 4)
                                    InoReaderApp.dataManager.ts = System.currentTimeMillis()/1000 - 60*60*24*7*2; //2 weeks

                                SendMarkAll();
                            }
                        }
                    }
                });

                dlgMenu.show();
            }
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);

            builder.setTitle(getResources().getString(R.string.articles_message));
            builder.setMessage(getResources().getString(R.string.articles_available_online_mode));

            builder.setPositiveButton(getResources().getString(R.string.button_OK),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            AlertDialog dialog = builder.create();

            dialog.show();
        }

        // This runs on every path, including the offline and not-available notices.
        makeMarkImageLongClickable();
    }

    /**
     * Builds and shows the bottom-sheet action menu for the article at dataManager.article_idx.
     * The menu needs a working connection, so when offline or after a connection problem it shows
     * a plain alert instead. The article is looked up by index into mListInoArticles, so
     * article_idx must be a valid index there or the get call throws.
     */
    public void openShareMenu() {
        // Both conditions must hold: the device reports online and the data manager has no pending
        // connection problem. Otherwise control falls through to the informational alert.
        if (InoReaderApp.isOnline() && !InoReaderApp.dataManager.connectionProblem) {
            // Uses the fragment's context field, so it must be set before this method is called. A
            // null context here would fail when the dialog is built.
            final Dialog dialogShare = new Dialog(context, R.style.full_screen_dialog);
            // Window attributes are changed before show() so that the animation, dim and bottom
            // gravity apply to the first display.
            dialogShare.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
            dialogShare.getWindow().setDimAmount(.5f);
            // requestWindowFeature must be called before setContentView, or the platform throws.
            dialogShare.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogShare.getWindow().getAttributes().gravity = Gravity.BOTTOM;
            dialogShare.setContentView(R.layout.share_menu);
            // The dialog is shown before its children are looked up and styled. findViewById works
            // once setContentView has run, so the views are themed while already visible.
            dialogShare.show();

            // The article is read once here, but several later checks read mListInoArticles again
            // by the same index. All of them assume the list and article_idx do not change while
            // this method runs.
            InoFeedArticle inoFeedArticle = InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx);

            LinearLayout ll_menu_wrapper = dialogShare.findViewById(R.id.ll_menu_wrapper);
            ll_menu_wrapper.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

            final LinearLayout actions_ll = dialogShare.findViewById(R.id.actions_ll);
            final LinearLayout mark_above_ll = dialogShare.findViewById(R.id.mark_above_ll);
            final LinearLayout mark_ll = dialogShare.findViewById(R.id.mark_ll);
            final LinearLayout mark_below_ll = dialogShare.findViewById(R.id.mark_below_ll);
            final LinearLayout delete_ll = dialogShare.findViewById(R.id.delete_ll);

            final ImageView mark_above_img = dialogShare.findViewById(R.id.mark_above_img);
            final ImageView mark_img = dialogShare.findViewById(R.id.mark_img);
            final ImageView mark_below_img = dialogShare.findViewById(R.id.mark_below_img);
            final ImageView delete_img = dialogShare.findViewById(R.id.delete_img);

            final TextView mark_above_txt = dialogShare.findViewById(R.id.mark_above_txt);
            final TextView mark_txt = dialogShare.findViewById(R.id.mark_txt);
            final TextView mark_below_txt = dialogShare.findViewById(R.id.mark_below_txt);
            final TextView delete_txt = dialogShare.findViewById(R.id.delete_txt);

            // A category_readed value of 0 means the article is shown as unread. The icon and the
            // label offer the opposite action: mark as read when unread, mark as unread otherwise.
            mark_img.setImageResource(inoFeedArticle.category_readed == 0 ? R.drawable.ud_article_mark_as_read : R.drawable.ud_article_mark_as_unread);

            mark_above_txt.setText(getResources().getString(R.string.menu_item_list_articles_mark_above));
            mark_txt.setText(getResources().getString(inoFeedArticle.category_readed == 0 ? R.string.menu_item_list_articles_mark : R.string.menu_item_list_articles_mark_));
            mark_below_txt.setText(getResources().getString(R.string.menu_item_list_articles_mark_below));
            delete_txt.setText(getResources().getString(R.string.menu_item_main_delete_saved_page));

            // Every row gets the same pressed-state selector, the top bar color at 10% alpha, so
            // taps give feedback in the current theme.
            Colors.setColorSelector(mark_above_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));
            Colors.setColorSelector(mark_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));
            Colors.setColorSelector(mark_below_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));
            Colors.setColorSelector(delete_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));

            mark_above_img.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            mark_img.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            mark_below_img.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            delete_img.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            mark_above_txt.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            mark_txt.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            mark_below_txt.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            delete_txt.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            LinearLayout ll_actions_separator = dialogShare.findViewById(R.id.ll_actions_separator);
            ll_actions_separator.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

            // The single mark row is shown only for a subscribed user and an article whose
            // canBeMarked flag is set. The visibility rules below can hide it again but never show
            // it.
            mark_ll.setVisibility(InoReaderApp.isSubscribed && InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).canBeMarked ? View.VISIBLE : View.GONE);
            mark_above_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each click handler reads article_idx at click time, not the value captured
                    // when the menu opened. If the current article changes while the dialog is
                    // open, the action applies to the new index.
                    MarkAboveAsRead(InoReaderApp.dataManager.article_idx);
                    dialogShare.dismiss();
                }
            });

            mark_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MarkUnmarkAsRead(InoReaderApp.dataManager.article_idx);
                    dialogShare.dismiss();
                }
            });

            mark_below_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MarkBelowAsRead(InoReaderApp.dataManager.article_idx);
                    dialogShare.dismiss();
                }
            });

            delete_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DeleteArticle(InoReaderApp.dataManager.article_idx);
                    dialogShare.dismiss();
                }
            });

            // Delete is offered only for saved web pages: either the current stream id ends with
            // the saved-web-pages state or the article itself is flagged as a saved page. In that
            // case all mark actions are hidden instead.
            if (!InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages") && inoFeedArticle.category_saved_web_page == 0) {
                delete_ll.setVisibility(View.GONE);

                // On the star screen none of the mark actions are offered.
                if (starScreen) {
                    mark_above_ll.setVisibility(View.GONE);
                    mark_ll.setVisibility(View.GONE);
                    mark_below_ll.setVisibility(View.GONE);
                } else {
                    // When articles are grouped (group setting 1), "mark below" is hidden unless
                    // the sort order is 1. The first GetArticlesSortOrder call discards its result
                    // and has no effect here.
                    if (InoReaderApp.settings.GetArticlesGroup() == 1) {
                        InoReaderApp.settings.GetArticlesSortOrder();
                        if (InoReaderApp.settings.GetArticlesSortOrder() != 1) {
                            mark_below_ll.setVisibility(View.GONE);
                        }
                    }

                    // Sort orders 1 and 2 also hide "mark below". Combined with the grouped check
                    // above, "mark below" stays visible only when not grouped and the sort order
                    // is neither 1 nor 2.
                    if (InoReaderApp.settings.GetArticlesSortOrder() == 1 || InoReaderApp.settings.GetArticlesSortOrder() == 2) {
                        mark_below_ll.setVisibility(View.GONE);
                    }
                }
            } else {
                mark_above_ll.setVisibility(View.GONE);
                mark_ll.setVisibility(View.GONE);
                mark_below_ll.setVisibility(View.GONE);
            }

            LinearLayout ll_title_share_with = dialogShare.findViewById(R.id.ll_title_share_with);
            ll_title_share_with.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

            TextView share_with = dialogShare.findViewById(R.id.share_with);
            share_with.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            share_with.setText(getResources().getString(R.string.context_menu_label_share));

            LinearLayout ll_title_save_to = dialogShare.findViewById(R.id.ll_title_save_to);
            ll_title_save_to.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

            TextView save_to = dialogShare.findViewById(R.id.save_to);
            save_to.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            save_to.setText(getResources().getString(R.string.context_menu_label_save));

            final LinearLayout fb_ll = dialogShare.findViewById(R.id.fb_ll);
            final LinearLayout messenger_ll = dialogShare.findViewById(R.id.messenger_ll);
            // Messenger, Google+ and Gmail rows are always hidden. Their views are still styled
            // and given click handlers further down, but those handlers can never be reached from
            // this menu.
            messenger_ll.setVisibility(View.GONE);
            final LinearLayout tweet_ll = dialogShare.findViewById(R.id.tweet_ll);
            final LinearLayout g_plus_ll = dialogShare.findViewById(R.id.g_plus_ll);
            g_plus_ll.setVisibility(View.GONE);
            final LinearLayout mail_ll = dialogShare.findViewById(R.id.mail_ll);
            final LinearLayout gmail_ll = dialogShare.findViewById(R.id.gmail_ll);
            gmail_ll.setVisibility(View.GONE);
            final LinearLayout copy_link_ll = dialogShare.findViewById(R.id.copy_link_ll);
            final LinearLayout more_options_ll = dialogShare.findViewById(R.id.more_options_ll);
            final LinearLayout pocket_ll = dialogShare.findViewById(R.id.pocket_ll);
            final LinearLayout insta_ll = dialogShare.findViewById(R.id.insta_ll);
            final LinearLayout googledrive_ll = dialogShare.findViewById(R.id.googledrive_ll);
            final LinearLayout evernote_ll = dialogShare.findViewById(R.id.evernote_ll);
            final LinearLayout one_note_ll = dialogShare.findViewById(R.id.one_note_ll);
            final LinearLayout drop_box_ll = dialogShare.findViewById(R.id.drop_box_ll);
            final LinearLayout rain_drop_ll = dialogShare.findViewById(R.id.rain_drop_ll);

            TextView tv_share_facebook = dialogShare.findViewById(R.id.tv_share_facebook);
            tv_share_facebook.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            TextView tv_share_messenger = dialogShare.findViewById(R.id.tv_share_messenger);
            tv_share_messenger.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            TextView tv_share_twitter = dialogShare.findViewById(R.id.tv_share_twitter);
            tv_share_twitter.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            TextView tv_share_google = dialogShare.findViewById(R.id.tv_share_google);
            tv_share_google.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            TextView tv_share_email = dialogShare.findViewById(R.id.tv_share_email);
            tv_share_email.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            TextView tv_share_gmail = dialogShare.findViewById(R.id.tv_share_gmail);
            tv_share_gmail.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            TextView tv_share_copy_link = dialogShare.findViewById(R.id.tv_share_copy_link);
            tv_share_copy_link.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            TextView tv_share_more = dialogShare.findViewById(R.id.tv_share_more);
            tv_share_more.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            TextView tv_save_pocket = dialogShare.findViewById(R.id.tv_save_pocket);
            tv_save_pocket.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            TextView tv_save_instapaper = dialogShare.findViewById(R.id.tv_save_instapaper);
            tv_save_instapaper.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            TextView tv_save_google_drive = dialogShare.findViewById(R.id.tv_save_google_drive);
            tv_save_google_drive.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            TextView tv_save_evernote = dialogShare.findViewById(R.id.tv_save_evernote);
            tv_save_evernote.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            TextView tv_save_one_note = dialogShare.findViewById(R.id.tv_save_one_note);
            tv_save_one_note.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            TextView tv_save_dropbox = dialogShare.findViewById(R.id.tv_save_dropbox);
            tv_save_dropbox.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            TextView tv_save_raindrop = dialogShare.findViewById(R.id.tv_save_raindrop);
            tv_save_raindrop.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            // Only the share rows get a pressed-state selector here. The save-to service rows keep
            // whatever background the layout defines.
            Colors.setColorSelector(fb_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));
            Colors.setColorSelector(messenger_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));
            Colors.setColorSelector(tweet_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));
            Colors.setColorSelector(g_plus_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));
            Colors.setColorSelector(mail_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));
            Colors.setColorSelector(gmail_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));
            Colors.setColorSelector(more_options_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));
            Colors.setColorSelector(copy_link_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));

            LinearLayout ll_menu_separator = dialogShare.findViewById(R.id.ll_menu_separator);
            ll_menu_separator.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

            // Each "saved" badge mirrors the article's per-service category flag. A value of 0
            // hides the badge and any other value shows it. The same pattern repeats for
            // Instapaper, Google Drive, Evernote, OneNote, Dropbox and Raindrop.
            if (InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_pocket == 0) {
                ImageView pocket_saved = dialogShare.findViewById(R.id.pocket_saved);
                pocket_saved.setVisibility(View.GONE);
            } else {
                ImageView pocket_saved = dialogShare.findViewById(R.id.pocket_saved);
                pocket_saved.setVisibility(View.VISIBLE);
            }

            if (InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_instapaper == 0) {
                ImageView insta_saved = dialogShare.findViewById(R.id.insta_saved);
                insta_saved.setVisibility(View.GONE);
            } else {
                ImageView insta_saved = dialogShare.findViewById(R.id.insta_saved);
                insta_saved.setVisibility(View.VISIBLE);
            }

            if (InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_gdrive == 0) {
                ImageView googledrive_saved = dialogShare.findViewById(R.id.googledrive_saved);
                googledrive_saved.setVisibility(View.GONE);
            } else {
                ImageView googledrive_saved = dialogShare.findViewById(R.id.googledrive_saved);
                googledrive_saved.setVisibility(View.VISIBLE);
            }

            if (InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_evernote == 0) {
                ImageView evernote_saved = dialogShare.findViewById(R.id.evernote_saved);
                evernote_saved.setVisibility(View.GONE);
            } else {
                ImageView evernote_saved = dialogShare.findViewById(R.id.evernote_saved);
                evernote_saved.setVisibility(View.VISIBLE);
            }

            if (InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_onenote == 0) {
                ImageView one_note_saved = dialogShare.findViewById(R.id.one_note_saved);
                one_note_saved.setVisibility(View.GONE);
            } else {
                ImageView one_note_saved = dialogShare.findViewById(R.id.one_note_saved);
                one_note_saved.setVisibility(View.VISIBLE);
            }

            if (InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_dropbox == 0) {
                ImageView drop_box_saved = dialogShare.findViewById(R.id.drop_box_saved);
                drop_box_saved.setVisibility(View.GONE);
            } else {
                ImageView drop_box_saved = dialogShare.findViewById(R.id.drop_box_saved);
                drop_box_saved.setVisibility(View.VISIBLE);
            }

            if (InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_raindrop == 0) {
                ImageView rain_drop_saved = dialogShare.findViewById(R.id.rain_drop_saved);
                rain_drop_saved.setVisibility(View.GONE);
            } else {
                ImageView rain_drop_saved = dialogShare.findViewById(R.id.rain_drop_saved);
                rain_drop_saved.setVisibility(View.VISIBLE);
            }

            fb_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every share or save action passes the current activity to the data manager
                    // and then closes the menu. getActivity() may be null if the fragment was
                    // detached while the dialog stayed open.
                    InoReaderApp.dataManager.SendToFaceBook(getActivity());
                    dialogShare.dismiss();
                }
            });

            messenger_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToMessenger(getActivity());
                    dialogShare.dismiss();
                }
            });

            tweet_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToTwitter(getActivity());
                    dialogShare.dismiss();
                }
            });

            g_plus_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToGooglePlus(getActivity());
                    dialogShare.dismiss();
                }
            });

            mail_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToMail(getActivity());
                    dialogShare.dismiss();
                }
            });

            gmail_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToGMail(getActivity());
                    dialogShare.dismiss();
                }
            });

            copy_link_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.CopyLink(getActivity());
                    dialogShare.dismiss();
                }
            });

            more_options_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.defaultShare(getActivity());
                    dialogShare.dismiss();
                }
            });

            pocket_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToPocket(getActivity());
                    dialogShare.dismiss();
                }
            });

            one_note_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToOneNote(getActivity());
                    dialogShare.dismiss();
                }
            });

            drop_box_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToDropBox(getActivity());
                    dialogShare.dismiss();
                }
            });

            insta_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToInstapaper(getActivity());
                    dialogShare.dismiss();
                }
            });

            googledrive_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToGoogleDrive(getActivity());
                    dialogShare.dismiss();
                }
            });

            evernote_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToEvernote(getActivity());
                    dialogShare.dismiss();
                }
            });

            rain_drop_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToRaindrop(getActivity());
                    dialogShare.dismiss();
                }
            });
        } else {
            // This offline branch shows a themed message saying the action needs online mode. The
            // OK handler is empty because the builder dismisses the dialog on its own when the
            // button is pressed.
            AlertDialog.Builder builder = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);
            builder.setTitle(this.getResources().getString(R.string.articles_message));
            builder.setMessage(this.getResources().getString(R.string.articles_available_online_mode));
            builder.setPositiveButton(this.getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.create().show();
        }
    }

    //----------------------------------------------------------------------------
    void saveWebPage(String url) {
        // Starts a new SaveWebPageTask for the given URL each time it is called. Calling it twice
        // for the same URL starts two separate tasks.
        new SaveWebPageTask(url).execute();
    }
	
	/**
	 * Re-applies the current theme to every view this fragment owns by reading each palette array
	 * at Colors.currentTheme. All fields used here without a null check must already be bound, so
	 * this can only run after the view hierarchy is set up.
	 */
	void setTheme()
	{
		view.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		setupTopView();
		list_articles.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

		// Rows take their colors when they are bound, so the adapter has to rebind them for the
		// new theme to show.
		adapter_articles.notifyDataSetChanged();

        llRecentSearches.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        Button btnFilter=(Button)llRecentSearches.findViewById(R.id.button_search_filter);
        btnFilter.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        TextView tv=(TextView)llRecentSearches.findViewById(R.id.text_search_filter);
        tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        tv=(TextView)llRecentSearches.findViewById(R.id.text_recent_search);
        tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        llRecentSearches.findViewById(R.id.ll_recent_searches_divider).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        // The recent-searches rows are themed in the same way and need the same rebind.
        adapterRecentSearches.notifyDataSetChanged();


        // The search header may not exist, so it is styled only when present.
        if (headerSearch!=null) {
        	headerSearch.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        	TextView tvResultsIn=(TextView)headerSearch.findViewById(R.id.tv_title_resultsin);
        	tvResultsIn.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        }
		// The color is stored on the list as well as applied now, so the list keeps the value and
		// not only the current scrollbar.
		list_articles.scrollBarColor=Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme];
		Colors.setScrollBarColor(list_articles, Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

		Colors.setShape(viewNewArticles, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(50));
		// The text is white in every theme; only the 50 dp rounded background follows the theme.
		viewNewArticles.setTextColor(Color.WHITE);
		
		topLine.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		topBar.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		textTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		textUnreadCount.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
		pbOffline.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
		pbOffline.setTrackColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		llPbOffline.setBackgroundColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
		imgOffline.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		imgSettings.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

		frameSearchBegin.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		TextView tv1=(TextView)frameSearchBegin.findViewById(R.id.tv_time_to_search);
		tv1.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		tv1=(TextView)frameSearchBegin.findViewById(R.id.tv_search_for);
		tv1.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
		
		// The upgrade button may not exist. When it does, each call gives it a new rounded 5 dp
		// background, so no drawable is shared between calls.
		if (butUpgrade!=null)
		{
			GradientDrawable border = new GradientDrawable();
			border.setColor(Colors.CONTENT_GREEN_COLOR[Colors.currentTheme]);
			border.setCornerRadius(UIutils.dp2px(5));
			butUpgrade.setBackground(border);
			butUpgrade.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
		}
		
		updateHeaders(false);
		if (rlSearchScope!=null)
			rlSearchScope.setBackgroundColor(Colors.TOPTAB_BACKGROUND_COLOR[Colors.currentTheme]);
		if (listRecentSearches!=null)
			listRecentSearches.setBackgroundColor(Colors.SUBSECTION_BACKGROUND_COLOR[Colors.currentTheme]);
			
		styleScopeButtons(false);
		setScopeColors();
		setBarTitle(true);
		// The options menu is rebuilt so its items are drawn again. getActivity() returns null if
		// the fragment is detached, so this call needs an attached fragment.
		getActivity().invalidateOptionsMenu();
	}

    // Refreshes the header views above the article list (filter, team, channel and offline notices).
    void     updateHeaders(boolean animate)
    {
        boolean needShowHeaderNoInternet;

        // The offline notice shows for the root stream only (an id ending in
        // "state/com.google/root"), and only when the app is offline or the data manager reports a
        // connection problem.
        if(InoReaderApp.isOnline() && !InoReaderApp.dataManager.connectionProblem )
            needShowHeaderNoInternet = false;
        else
            needShowHeaderNoInternet = InoReaderApp.dataManager.item_id.endsWith("state/com.google/root");

        // Non-professional users also get the notice when viewing an item that has been saved for
        // offline use.
        boolean savedOfflineItem = !InoReaderApp.dataManager.isProfessionalUser() && InoReaderApp.dataManager.isSavedOfflineItem(InoReaderApp.dataManager.item_id);

        if(needShowHeaderNoInternet || savedOfflineItem)
        {
            AddNoInternetHeader();
        }
        else
        {
            RemoveNoInternetHeader();
        }

        // HEADER FILTER
        if(InoReaderApp.dataManager.item_id.startsWith("feed/") &&
                (!MiscUtils.isNullOrEmpty(InoReaderApp.dataManager.item_filter_id) && !InoReaderApp.dataManager.item_filter_id.equals("0") || ( item != null && item.lastStatus == 0 ) ) )
        {
            // The header is inflated and added to the list once, then reused. It is removed and
            // nulled in the else branch below, so it can be added again later.
            if (headerFilter == null)
            {
                headerFilter = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.art_header_filter, list_articles, false);
                list_articles.addHeaderView(headerFilter, null, false);
            }

            headerFilter.setVisibility(View.VISIBLE);

            // A lastStatus of 0 takes priority over every filter status. The header then reports
            // feed issues and links to the feed info.
            if(item != null && item.lastStatus == 0)
            {
                ((LinearLayout) headerFilter.findViewById(R.id.ll_header_filter)).setBackgroundColor(Colors.MAGIC_FIRE[Colors.currentTheme]);
                ((TextView) headerFilter.findViewById(R.id.header_title)).setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                ((TextView) headerFilter.findViewById(R.id.header_title)).setText(getResources().getString(R.string.text_there_are_issues_with_this_feed) + " " + getResources().getString(R.string.text_please_check_it));

                TextView headerLinks = (TextView) headerFilter.findViewById(R.id.header_links);
                headerLinks.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                SpannableString edit = new SpannableString(getResources().getString(R.string.text_check_feed_info));
                edit.setSpan(new UnderlineSpan(), 0, edit.length(), 0);
                headerLinks.setText(edit);
                headerLinks.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Log.i("INOREADER", "Link click: lastStatus = 0");
                        if( getActivity() instanceof MainActivity)
                        {
                            MainActivity mainActivity = (MainActivity) getActivity();
                            MainActivity.mNavigationDrawerFragment.showInfo(item);
                        }

                    }
                });
            }
            else
            if(InoReaderApp.dataManager.item_filter_status == 0)
            {
                ((LinearLayout)headerFilter.findViewById(R.id.ll_header_filter)).setBackgroundColor(Colors.CONTENT_BAND_YELLOW_COLOR[Colors.currentTheme]);
                ((TextView)headerFilter.findViewById(R.id.header_title)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                ((TextView)headerFilter.findViewById(R.id.header_title)).setText(getResources().getString(R.string.text_this_feed_disabled));

                TextView headerLinks = (TextView)headerFilter.findViewById(R.id.header_links);
                headerLinks.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                SpannableString edit = new SpannableString(getResources().getString(R.string.text_edit_or_delete_filter));
                edit.setSpan(new UnderlineSpan(), 0, edit.length(), 0);
                headerLinks.setText(edit);
                headerLinks.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                Log.i("INOREADER", "Link click: status = 0");
                                // The filter editor needs the subscription object, which is looked
                                // up by the current item id. If no downloaded item matches, the
                                // click does nothing.
                                for(InoTagSubscription subsciption : InoReaderApp.dataManager.mDownloadedItems)
                                {
                                    if(subsciption.id.equals(InoReaderApp.dataManager.item_id))
                                    {
                                        MainActivity mainActivity = (MainActivity) getActivity();
                                        MainActivity.mNavigationDrawerFragment.createFilter( subsciption );
                                        break;
                                    }
                                }
                            }
                        }
                );

            }
            else
            if( InoReaderApp.dataManager.item_filter_status == 1)
            {
                ((LinearLayout)headerFilter.findViewById(R.id.ll_header_filter)).setBackgroundColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                ((TextView)headerFilter.findViewById(R.id.header_title)).setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                ((TextView)headerFilter.findViewById(R.id.header_title)).setText(getResources().getString(R.string.text_this_feed_filtered));

                TextView headerLinks = (TextView)headerFilter.findViewById(R.id.header_links);
                headerLinks.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                SpannableString edit = new SpannableString(getResources().getString(R.string.text_edit_or_delete_filter));
                edit.setSpan(new UnderlineSpan(), 0, edit.length(), 0);
                headerLinks.setText(edit);
                headerLinks.setOnClickListener(new View.OnClickListener()
                                               {
                                                   @Override
                                                   public void onClick(View v)
                                                   {
                                                       Log.i("INOREADER", "Link click: status = 1");
                                                       for(InoTagSubscription subsciption : InoReaderApp.dataManager.mDownloadedItems)
                                                       {
                                                           if(subsciption.id.equals(InoReaderApp.dataManager.item_id))
                                                           {
                                                               MainActivity mainActivity = (MainActivity) getActivity();
                                                               MainActivity.mNavigationDrawerFragment.createFilter( subsciption );
                                                               break;
                                                           }
                                                       }
                                                   }
                                               }
                );
            }
            else
            if( InoReaderApp.dataManager.item_filter_status == 2)
            {
                ((LinearLayout)headerFilter.findViewById(R.id.ll_header_filter)).setBackgroundColor(Colors.MAGIC_RED[Colors.currentTheme]);
                ((TextView)headerFilter.findViewById(R.id.header_title)).setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                ((TextView)headerFilter.findViewById(R.id.header_title)).setText(getResources().getString(R.string.text_filtering_disabled));

                TextView headerLinks = (TextView)headerFilter.findViewById(R.id.header_links);
                headerLinks.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                // LinkMovementMethod is needed for the ClickableSpans below to receive taps.
                headerLinks.setMovementMethod(LinkMovementMethod.getInstance());

                String text = getResources().getString(R.string.text_s_or_s);
                String upgrade = InoReaderApp.dataManager.isProfessionalUser() ? getResources().getString(R.string.menu_item_contact_support): getResources().getString(R.string.menu_item_update_now);
                String delete = getResources().getString(R.string.text_delete_this_filter);
                // The formatted text is expected to start with the upgrade or support label,
                // because its span is set from index 0 to that label's length.
                String full_text = String.format(text, upgrade, delete);

                SpannableString ss = new SpannableString(full_text);
                ClickableSpan clickUpgrade = new ClickableSpan()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Log.i("INOREADER", "Link click: status = 2(Upgrade)");
                        // Professional users get the support action (triggered by clicking the
                        // drawer's contact-support row) instead of the upgrade screen.
                        if(InoReaderApp.dataManager.isProfessionalUser())
                        {
                            if (getActivity() instanceof MainActivity)
                            {
                                MainActivity mainActivity = (MainActivity) getActivity();
                                MainActivity.mNavigationDrawerFragment.llContactSupport.performClick();
                            }
                        }
                        else {
                            Intent intent = new Intent(getActivity(), UpgradeActivity.class);
                            startActivity(intent);
                        }
                    }
                };

                ss.setSpan(clickUpgrade, 0, upgrade.length(),0);
                ss.setSpan(new UnderlineSpan(), 0, upgrade.length(),0);
                ss.setSpan(new ForegroundColorSpan( Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]), 0, upgrade.length(),0);

                ClickableSpan clickDelete = new ClickableSpan()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Log.i("INOREADER", "Link click: status = 2(Delete)");
                        for(InoTagSubscription subsciption : InoReaderApp.dataManager.mDownloadedItems)
                        {
                            if(subsciption.id.equals(InoReaderApp.dataManager.item_id))
                            {
                                MainActivity mainActivity = (MainActivity) getActivity();
                                MainActivity.mNavigationDrawerFragment.createFilter( subsciption );
                                break;
                            }
                        }
                    }
                };
                // The delete span is placed at the first occurrence of the delete label in the
                // formatted text.
                int delete_start = full_text.indexOf(delete);
                ss.setSpan(clickDelete, delete_start, delete_start + delete.length(),0);
                ss.setSpan(new UnderlineSpan(), delete_start, delete_start + delete.length(),0);
                ss.setSpan(new ForegroundColorSpan( Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]), delete_start, delete_start + delete.length(),0);
                headerLinks.setText(ss);
            }
        }
        else
        {
            if( headerFilter != null )
            {
                try
                {
                    // removeHeaderView may throw depending on the adapter state. The exception is
                    // logged, and headerFilter is kept set so a later call can retry.
                    list_articles.removeHeaderView(headerFilter);
                    headerFilter = null;
                }
                catch(Exception e)
                {
                    Log.e("INOREADER", "RemoveSearchHeader exception: " + e.toString());
                }
            }
        }

        // HEADER TEAM
        if( headerTeam != null )
        {
            ((TextView)headerTeam.findViewById(R.id.team_name)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            ((TextView)headerTeam.findViewById(R.id.team_description)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            ((LinearLayout)headerTeam.findViewById(R.id.ll_line)).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

            // The team header stays in place but its content is hidden while searching or when no
            // team info is loaded.
            if ( InoReaderApp.dataManager.modeSearch || InoReaderApp.dataManager.teamInfo == null )
            {
                headerTeam.findViewById(R.id.ll_header_team).setVisibility(View.GONE);
            }
            else
            {
                headerTeam.findViewById(R.id.ll_header_team).setVisibility(View.VISIBLE);
                ((TextView) headerTeam.findViewById(R.id.team_name)).setText(InoReaderApp.dataManager.teamInfo.name);
                ((TextView) headerTeam.findViewById(R.id.team_description)).setText(InoReaderApp.dataManager.teamInfo.description);

                // With a description present, the name is kept to one line and the description to
                // two. Without one, the name may use two lines and the description gets none.
                if(InoReaderApp.dataManager.teamInfo.description.length() > 0 )
                {
                    ((TextView) headerTeam.findViewById(R.id.team_name)).setMaxLines(1);
                    ((TextView) headerTeam.findViewById(R.id.team_description)).setMaxLines(2);
                }
                else
                {
                    ((TextView) headerTeam.findViewById(R.id.team_name)).setMaxLines(2);
                    ((TextView) headerTeam.findViewById(R.id.team_description)).setMaxLines(0);
                }

                InoReaderApp.dataManager.imageLoader.DisplayUrl(InoReaderApp.dataManager.teamInfo.image, ((ImageView)headerTeam.findViewById(R.id.team_image)));

                // The layout math needs a measured list width, so before the first layout pass
                // (width 0) the pictures are left untouched. A later call after layout fills them
                // in.
                if(list_articles.getWidth() > 0 && InoReaderApp.dataManager.teamInfo.members.size() > 0)
                {
                    // Computes how many 36dp member pictures fit in one row after 30dp of side
                    // padding is taken off. For example, with a width of 1080px at 3px per dp,
                    // (1080 - 90) / 108 = 9 pictures per row.
                    int kol_pics_in_row = (list_articles.getWidth() - UIutils.dp2px(30))/UIutils.dp2px(36);
                    // Spreads the leftover width evenly as extra gap per picture. In the 1080px
                    // example, (990 - 9 * 108) / 9 = 2px per slot. If fewer than one picture fits,
                    // kol_pics_in_row is 0 and this division throws.
                    int margin = (list_articles.getWidth()- UIutils.dp2px(30) - UIutils.dp2px(36)*kol_pics_in_row)/kol_pics_in_row;

                    ViewGroup teamPicturesContainer = (ViewGroup) headerTeam.findViewById(R.id.team_pictures_container);
                    // animate layout changes of the member pictures when requested
                    teamPicturesContainer.setLayoutTransition( animate ? new LayoutTransition() : null);

                    for(int i = 0; i < InoReaderApp.dataManager.teamInfo.members.size(); ++i)
                    {
                        // When collapsed and there are more members than one row holds, the last
                        // slot of the first row becomes a "+N" bubble instead of a member picture,
                        // and the loop stops there.
                        if(!InoReaderApp.dataManager.teamInfo.picturesExpanded && i == (kol_pics_in_row - 1) && InoReaderApp.dataManager.teamInfo.members.size() > kol_pics_in_row )
                        {
                            // The bubble is found by its -1 tag, which member ids are assumed
                            // never to take. This lets repeated calls reuse it instead of adding a
                            // second one.
                            CircularTextView info_Layout = (CircularTextView) UIutils.findViewWithTag(teamPicturesContainer, -1l );
                            if( info_Layout == null )
                            {
                                info_Layout = new CircularTextView(activity);
                                info_Layout.setStrokeWidth(1);
                                info_Layout.setStrokeColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                                info_Layout.setSolidColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                                info_Layout.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                                info_Layout.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                                info_Layout.setLayoutParams(new ViewGroup.LayoutParams(UIutils.dp2px(30), UIutils.dp2px(30)));

                                info_Layout.setGravity(Gravity.CENTER);
                                info_Layout.setTag(-1l);

                                info_Layout.setOnClickListener( new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        // Expanding is one-way here. The next updateHeaders run
                                        // lays out every member and removes the bubble.
                                        InoReaderApp.dataManager.teamInfo.picturesExpanded = true;
                                        updateHeaders(true);
                                    }
                                });
                                teamPicturesContainer.addView(info_Layout,i);
                            }
                            // N counts the members hidden behind the bubble, including the one
                            // whose slot it takes. For example, with 12 members and 9 per row, the
                            // bubble sits at index 8 and reads "+4" (indexes 8 to 11).
                            info_Layout.setText("+" + (InoReaderApp.dataManager.teamInfo.members.size() - kol_pics_in_row  + 1));
                            // Positions the view by margins. Column is i % per-row times (gap +
                            // 36dp), and row is i / per-row times 36dp.
                            UIutils.setMargins( info_Layout, (i%kol_pics_in_row)*(margin+UIutils.dp2px(36)), (i/kol_pics_in_row)*UIutils.dp2px(36), 0 ,0 );

                            // Drops every child after the bubble so no member pictures from an
                            // earlier expanded state stay visible. It walks from the end so the
                            // indexes of views still to be removed do not shift.
                            for(int k = teamPicturesContainer.getChildCount() - 1; k >= i + 1; --k)
                            {
                                teamPicturesContainer.removeViewAt(k);
                            }
                            break;
                        }

                        InoProfile memb = InoReaderApp.dataManager.teamInfo.members.get(i);
                        // Member ids must be numeric strings. Each picture view is tagged with the
                        // parsed Long, so it can be found and reused on later calls. A non-numeric
                        // id throws NumberFormatException.
                        Long u = Long.parseLong(memb.id);
                        View    user_view =   UIutils.findViewWithTag( teamPicturesContainer, u );
                        // A new view is inserted only if index i is within the current child
                        // count. ViewGroup.addView rejects an index past the end.
                        if( user_view == null && i <= teamPicturesContainer.getChildCount() )
                        {
                            user_view = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.team_profile, null);

                            user_view.setTag(u);
                            user_view.setOnClickListener(userClickListener);
                            teamPicturesContainer.addView(user_view,i);
                        }
                        InoReaderApp.dataManager.imageLoader.DisplayUrl(memb.profilePicture, ((ImageView)user_view.findViewById(R.id.img_profile) ));

                        if( memb.access.equals("admin") )
                        {
                            ((ImageView)user_view.findViewById(R.id.img_admin)).setVisibility(View.VISIBLE);
                            ((ImageView)user_view.findViewById(R.id.img_admin)).setImageResource(Colors.profile_admin[Colors.currentTheme]);
                        }
                        else
                        {
                            ((ImageView)user_view.findViewById(R.id.img_admin)).setVisibility(View.GONE);
                        }

                        UIutils.setMargins( user_view, (i%kol_pics_in_row)*(margin+UIutils.dp2px(36)), (i/kol_pics_in_row)*UIutils.dp2px(36), 0 ,0 );
                    }

                    // Once expanded, every member has a picture, so a "+N" bubble left from the
                    // collapsed state is removed.
                    if(InoReaderApp.dataManager.teamInfo.picturesExpanded)
                    {
                        CircularTextView info_Layout = (CircularTextView)UIutils.findViewWithTag( teamPicturesContainer, -1l );
                        if(info_Layout != null)
                        {
                            teamPicturesContainer.removeView(info_Layout);
                        }
                    }

                }

                headerTeam.requestLayout();
            }
        }

        // HEADER CHANNEL
        if( headerChannel != null )
        {
            ((TextView)headerChannel.findViewById(R.id.user_name)).setTextColor( Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            ((TextView)headerChannel.findViewById(R.id.user_joined)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            ((TextView)headerChannel.findViewById(R.id.user_summary)).setTextColor( Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            GradientDrawable shape =  new GradientDrawable();
            shape.setColor( Colors.SEPARATOR_COLOR[Colors.currentTheme] );
            shape.setCornerRadius( UIutils.dp2px(3) );
            ((LinearLayout)headerChannel.findViewById(R.id.ll_user_subscribed_to_you)).setBackground(shape);
            ((ImageView)headerChannel.findViewById(R.id.img_user_subscribed_to_you)).setColorFilter( Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            ((TextView)headerChannel.findViewById(R.id.txt_user_subscribed_to_you)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

            GradientDrawable shapeConnection =  new GradientDrawable();
            shapeConnection.setColor( Colors.SEPARATOR_COLOR[Colors.currentTheme] );
            shapeConnection.setCornerRadius( UIutils.dp2px(3) );
            ((LinearLayout)headerChannel.findViewById(R.id.ll_connection)).setBackground(shapeConnection);
            ((ImageView)headerChannel.findViewById(R.id.img_connection)).setColorFilter( Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            ((TextView)headerChannel.findViewById(R.id.txt_connection)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

            ((TextView)headerChannel.findViewById(R.id.txt_user_broadcasts_counter)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            ((TextView)headerChannel.findViewById(R.id.txt_user_broadcasts)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            ((TextView)headerChannel.findViewById(R.id.txt_user_subscribers_counter)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            ((TextView)headerChannel.findViewById(R.id.txt_user_subscribers)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            ( (LinearLayout)headerChannel.findViewById(R.id.ll_line)).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

            // As with the team header, the channel content is hidden during search or when no
            // channel profile is loaded.
            if ( InoReaderApp.dataManager.modeSearch || InoReaderApp.dataManager.channelProfile == null )
            {
                headerChannel.findViewById(R.id.ll_header_channel).setVisibility(View.GONE);
            }
            else
            {
                headerChannel.findViewById(R.id.ll_header_channel).setVisibility(View.VISIBLE);

                ((TextView)headerChannel.findViewById(R.id.user_name)).setText(InoReaderApp.dataManager.channelProfile.name);
                ((TextView)headerChannel.findViewById(R.id.user_name)).setMaxLines(2);

                SimpleDateFormat dataFormat = new SimpleDateFormat("MMM yyyy");
                // registeredOn is in seconds and Date expects milliseconds, so it is multiplied by
                // 1000 (for example, 1500000000 becomes 1500000000000).
                String date = dataFormat.format(new Date(InoReaderApp.dataManager.channelProfile.registeredOn * 1000l));
                ((TextView)headerChannel.findViewById(R.id.user_joined)).setText((getString(R.string.text_joined) + " " + date).toUpperCase());

                boolean connected = false;
                boolean subscribed_to_you = false;
                boolean you_subscribed = false;

                if(InoReaderApp.dataManager.channelProfile.summary.length() > 0)
                {
                    ((TextView) headerChannel.findViewById(R.id.user_summary)).setVisibility(View.VISIBLE);
                    ((TextView) headerChannel.findViewById(R.id.user_summary)).setText(InoReaderApp.dataManager.channelProfile.summary);
                }
                else
                {
                    ((TextView) headerChannel.findViewById(R.id.user_summary)).setVisibility(View.GONE);
                }

                // The default is true when the profile is the current user's own. An entry in
                // connectedUsers overrides it.
                you_subscribed = InoReaderApp.dataManager.userInfo.userId.equals(InoReaderApp.dataManager.channelProfile.id);

                if(InoReaderApp.dataManager.userInfo != null )
                {
                    for(ConnectedUser con_user : InoReaderApp.dataManager.userInfo.connectedUsers)
                    {
                        // Connected user ids are numeric while the profile id is a string, so the
                        // id is turned into a string before comparing.
                        if((con_user.userId + "").equals(InoReaderApp.dataManager.channelProfile.id))
                        {
                            subscribed_to_you = con_user.isSubscriber;
                            you_subscribed = con_user.isSubscribedTo;
                            break;
                        }
                    }
                }
                // The connection badge requires a mutual subscription: the channel follows the
                // user and the user follows the channel.
                connected = subscribed_to_you;

                if( subscribed_to_you )
                {
                    (headerChannel.findViewById(R.id.ll_user_subscribed_to_you)).setVisibility(View.VISIBLE);
                    ((TextView) headerChannel.findViewById(R.id.txt_user_subscribed_to_you)).setText(getString(R.string.text_subscribed_to_you).toUpperCase());
                }
                else
                {
                    (headerChannel.findViewById(R.id.ll_user_subscribed_to_you)).setVisibility(View.GONE);
                }

                if( connected && you_subscribed)
                {
                    ((LinearLayout)headerChannel.findViewById(R.id.ll_connection)).setVisibility(View.VISIBLE);
                    ((TextView)headerChannel.findViewById(R.id.txt_connection)).setText(getString(R.string.text_connection).toUpperCase());
                }
                else
                {
                    (headerChannel.findViewById(R.id.ll_connection)).setVisibility(View.GONE);
                }

                // This only ever shows the subscribe button. It is never hidden here, so hiding it
                // is left to other code.
                if(!you_subscribed && !InoReaderApp.dataManager.modeSearch )
                {
                    buttonBottomAction.setVisibility(View.VISIBLE);
                    buttonBottomAction.setText(activity.getString(R.string.text_subscribe_channel));
                }

                if(InoReaderApp.dataManager.channelProfile.broadcasts > 0)
                {
                    (headerChannel.findViewById(R.id.ll_user_broadcasts)).setVisibility(View.VISIBLE);
                    ((TextView)headerChannel.findViewById(R.id.txt_user_broadcasts_counter)).setText(InoReaderApp.dataManager.channelProfile.broadcasts + "");
                    ((TextView)headerChannel.findViewById(R.id.txt_user_broadcasts)).setText(getString(R.string.text_broadcasts));
                }
                else
                {
                    (headerChannel.findViewById(R.id.ll_user_broadcasts)).setVisibility(View.GONE);
                }

                if(InoReaderApp.dataManager.channelProfile.subscribers > 0)
                {
                    (headerChannel.findViewById(R.id.ll_user_subscribers)).setVisibility(View.VISIBLE);
                    ((TextView)headerChannel.findViewById(R.id.txt_user_subscribers_counter)).setText(InoReaderApp.dataManager.channelProfile.subscribers + "");
                    ((TextView)headerChannel.findViewById(R.id.txt_user_subscribers)).setText(getString(R.string.text_subscribers));
                }
                else
                {
                    (headerChannel.findViewById(R.id.ll_user_subscribers)).setVisibility(View.GONE);
                }

                // The subscribers row carries the channel id as its tag so its click handler can
                // tell which profile to open.
                headerChannel.findViewById(R.id.ll_user_subscribers).setTag(InoReaderApp.dataManager.channelProfile.id + "");

                InoReaderApp.dataManager.imageLoader.DisplayUrl(InoReaderApp.dataManager.channelProfile.profilePicture, ((ImageView)headerChannel.findViewById(R.id.user_image)));
            }
        }
        // Tag and offline headers are recolored on every call so theme changes reach them.
        if(headerArtTags != null)
            updateHeaderArtTags();

        if(headerNoInternet != null)
        {
            headerNoInternet.setBackgroundColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            ((ImageView)headerNoInternet.findViewById(R.id.img_no_internet)).setColorFilter( Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
            ((TextView)headerNoInternet.findViewById(R.id.tv_no_internet)).setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
            // The root stream offline case and the saved-offline case use different message texts.
            if( needShowHeaderNoInternet )
            {
                ((TextView)headerNoInternet.findViewById(R.id.tv_no_internet)).setText( getString(R.string.text_1079) + " " + getString(R.string.text_1080) );
            }
            else
            {
                ((TextView)headerNoInternet.findViewById(R.id.tv_no_internet)).setText( getString(R.string.text_1091) + " " + getString(R.string.text_1092) + " " + getString(R.string.text_1093) );
            }
        }

    }

    public void onThemeChanged() { setTheme(); }
    @Override
    public void onActionBarTap()
    {
        // Tapping the action bar scrolls back to the top of the article list.
        list_articles.smoothScrollToPosition(0);
    }

	@Override
	public boolean keyDispatched(KeyEvent e) {
		// When keyboard shortcuts are turned off in settings no key is consumed, so the list and
		// other views keep their default key handling.
		if ( !InoReaderApp.settings.GetKeyboardShortcuts() )
			return false;
		int keyCode = e.getKeyCode();
		int action = e.getAction();
		if ( searchBarEdit != null )
			if ( searchBarEdit.hasFocus()) {
				// typing in the search bar, shortcuts are off
				return false;
			}

		// Every movement branch changes only article_idx and then scrolls the list to follow it;
		// the adapter reads article_idx when it redraws, so the highlight moves only after
		// notifyDataSetChanged runs.
		if ( keyCode == KeyEvent.KEYCODE_DPAD_DOWN ){
			Log.i("INOREADER", "ArrowDown ArtIdx[" + action + "][" + InoReaderApp.dataManager.viewType + "][" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			if ( action == KeyEvent.ACTION_DOWN ){

				// In view type 2 list positions are rows, not articles, so every scroll target is
				// article_idx divided by cardsPerRow. With cardsPerRow 3 and article_idx 7, the
				// row is 2.
				if ( InoReaderApp.dataManager.viewType == 2 ) {

					// cards view: each list row holds cardsPerRow articles
					if (InoReaderApp.dataManager.mListInoArticles.size() > 0 && InoReaderApp.dataManager.article_idx + adapter_articles.cardsPerRow < InoReaderApp.dataManager.mListInoArticles.size()) {
						InoReaderApp.dataManager.article_idx += adapter_articles.cardsPerRow;

						final int articleRow = InoReaderApp.dataManager.article_idx / adapter_articles.cardsPerRow;
						Log.i("INOREADER", "articleRow = " + articleRow + "[" + list_articles.getFirstVisiblePosition() + ":" + list_articles.getLastVisiblePosition() + "]");
						// Focus goes to the list before setSelection so the selection and scroll
						// apply to the list instead of another focused view.
						list_articles.requestFocus();
						// Both bounds are strict, so a row that is only the first or last visible
						// one, and possibly cut off, takes the else branch and is scrolled fully
						// into view. For a row strictly inside, its current top offset is reused
						// so the list does not jump.
						if (articleRow < list_articles.getLastVisiblePosition() && articleRow > list_articles.getFirstVisiblePosition()) {
							int currentPos = list_articles.getFirstVisiblePosition();
							// getChildAt counts from the first visible position, not from the
							// adapter start, hence the subtraction; a null child falls back to
							// offset 0.
							View rowView = list_articles.getChildAt(articleRow - currentPos );
							int offset = rowView != null ? rowView.getTop() : 0;
							Log.i("INOREADER", "=== KD[" + currentPos + "][" + (articleRow - currentPos) + "][" + rowView + "][" + offset + "]");
							list_articles.setSelectionFromTop(articleRow, offset);
						} else {
							Log.i("INOREADER", "=== SetSelection["+articleRow+"]");
							// setSelection jumps at once; the smooth scroll 250 ms later runs
							// after the jump has been laid out and settles the row fully on
							// screen.
							list_articles.setSelection(articleRow);
							list_articles.postDelayed(new Runnable() {
								@Override
								public void run() {
									list_articles.smoothScrollToPosition(articleRow);
								}
							}, 250);
						}
						// The redraw is posted so it runs after the selection change above has
						// been applied to the list.
						list_articles.post(new Runnable() {
							@Override
							public void run() {
								adapter_articles.notifyDataSetChanged();
							}
						});
					}
				}
				else {
					// Outside view type 2 one list position is one article, so article_idx is used
					// directly as the list position. The index never goes past size minus one, and
					// an empty list leaves it unchanged.
					if (InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size() - 1) {
						InoReaderApp.dataManager.article_idx++;
						if (InoReaderApp.dataManager.article_idx < list_articles.getLastVisiblePosition() && InoReaderApp.dataManager.article_idx > list_articles.getFirstVisiblePosition()) {
							int currentPos = list_articles.getFirstVisiblePosition();
							View rowView = list_articles.getChildAt(InoReaderApp.dataManager.article_idx - currentPos);
							int offset = rowView != null ? rowView.getTop() : 0;
							Log.i("INOREADER", "=== KD[" + currentPos + "][" + (InoReaderApp.dataManager.article_idx - currentPos) + "][" + rowView + "][" + offset + "]");
							list_articles.setSelectionFromTop(InoReaderApp.dataManager.article_idx, offset);
						} else {
							list_articles.setSelection(InoReaderApp.dataManager.article_idx);
						}
						list_articles.post(new Runnable() {
							@Override
							public void run() {
								adapter_articles.notifyDataSetChanged();
							}
						});
					}
				}
			}
			// Arrow keys are consumed even when the index cannot move, so the focus does not leave
			// the list at either end.
			return true;
		}

		else if ( keyCode == KeyEvent.KEYCODE_DPAD_UP ){
			Log.i("INOREADER", "ArrowUp ArtIdx[" + action + "][" + InoReaderApp.dataManager.viewType + "][" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			if ( action == KeyEvent.ACTION_DOWN ){
				if ( InoReaderApp.dataManager.viewType == 2 ) {
					// The index moves up a whole row only if that keeps it at zero or above; in
					// the first row it stays put.
					if (InoReaderApp.dataManager.mListInoArticles.size() > 0 && InoReaderApp.dataManager.article_idx - adapter_articles.cardsPerRow >= 0) {
						InoReaderApp.dataManager.article_idx -= adapter_articles.cardsPerRow;

						final int articleRow = InoReaderApp.dataManager.article_idx / adapter_articles.cardsPerRow;
						Log.i("INOREADER", "articleRow = " + articleRow + "[" + list_articles.getFirstVisiblePosition() + ":" + list_articles.getLastVisiblePosition() + "]");
						list_articles.requestFocus();
						if (articleRow < list_articles.getLastVisiblePosition() && articleRow > list_articles.getFirstVisiblePosition()) {
							int currentPos = list_articles.getFirstVisiblePosition();
							View rowView = list_articles.getChildAt(articleRow - currentPos);
							int offset = rowView != null ? rowView.getTop() : 0;
							Log.i("INOREADER", "=== KD[" + currentPos + "][" + (articleRow - currentPos) + "][" + rowView + "][" + offset + "]");
							list_articles.setSelectionFromTop(articleRow, offset);
						} else {
							Log.i("INOREADER", "=== SetSelection[" + articleRow + "]");
							list_articles.setSelection(articleRow);
							list_articles.postDelayed(new Runnable() {
								@Override
								public void run() {
									list_articles.smoothScrollToPosition(articleRow);
								}
							}, 250);
						}
						list_articles.post(new Runnable() {
							@Override
							public void run() {
								adapter_articles.notifyDataSetChanged();
							}
						});
					}
				}
				else {
					if (InoReaderApp.dataManager.article_idx > 0) {
						InoReaderApp.dataManager.article_idx--;
						if (InoReaderApp.dataManager.article_idx < list_articles.getLastVisiblePosition() && InoReaderApp.dataManager.article_idx > list_articles.getFirstVisiblePosition()) {
							int currentPos = list_articles.getFirstVisiblePosition();
							View rowView = list_articles.getChildAt(InoReaderApp.dataManager.article_idx - currentPos);
							int offset = rowView != null ? rowView.getTop() : 0;
							Log.i("INOREADER", "=== KD[" + currentPos + "][" + (InoReaderApp.dataManager.article_idx - currentPos) + "][" + rowView + "][" + offset + "]");
							list_articles.setSelectionFromTop(InoReaderApp.dataManager.article_idx, offset);
						} else {
							list_articles.setSelection(InoReaderApp.dataManager.article_idx);
						}
						list_articles.post(new Runnable() {
							@Override
							public void run() {
								adapter_articles.notifyDataSetChanged();
							}
						});
					}
				}
			}
			return true;
		}

		else if ( keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ){
			Log.i("INOREADER", "ArrowRight ArtIdx[" + action + "][" + InoReaderApp.dataManager.viewType + "][" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			if ( action == KeyEvent.ACTION_DOWN ){
				// Right and left move by a single article even in view type 2; the row is
				// recomputed because the step may cross into the next or previous row.
				if ( InoReaderApp.dataManager.viewType == 2 ) {
					// The size check is redundant with the second condition but keeps the
					// empty-list case explicit.
					if (InoReaderApp.dataManager.mListInoArticles.size() > 0 && InoReaderApp.dataManager.article_idx+1 < InoReaderApp.dataManager.mListInoArticles.size()) {
						InoReaderApp.dataManager.article_idx++;

						final int articleRow = InoReaderApp.dataManager.article_idx / adapter_articles.cardsPerRow;
						Log.i("INOREADER", "articleRow = " + articleRow + "[" + list_articles.getFirstVisiblePosition() + ":" + list_articles.getLastVisiblePosition() + "]");
						if (articleRow < list_articles.getLastVisiblePosition() && articleRow > list_articles.getFirstVisiblePosition()) {
							int currentPos = list_articles.getFirstVisiblePosition();
							View rowView = list_articles.getChildAt(articleRow - currentPos);
							int offset = rowView != null ? rowView.getTop() : 0;
							Log.i("INOREADER", "=== KD[" + currentPos + "][" + (articleRow - currentPos) + "][" + rowView + "][" + offset + "]");
							list_articles.setSelectionFromTop(articleRow, offset);
						} else {
							list_articles.setSelection(articleRow);
							list_articles.postDelayed(new Runnable() {
								@Override
								public void run() {
									list_articles.smoothScrollToPosition(articleRow);
								}
							}, 250);
						}
						list_articles.post(new Runnable() {
							@Override
							public void run() {
								adapter_articles.notifyDataSetChanged();
							}
						});
					}
				}
				else {
					if (InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size() - 1) {
						InoReaderApp.dataManager.article_idx++;
						if (InoReaderApp.dataManager.article_idx < list_articles.getLastVisiblePosition() && InoReaderApp.dataManager.article_idx > list_articles.getFirstVisiblePosition()) {
							int currentPos = list_articles.getFirstVisiblePosition();
							View rowView = list_articles.getChildAt(InoReaderApp.dataManager.article_idx - currentPos);
							int offset = rowView != null ? rowView.getTop() : 0;
							Log.i("INOREADER", "=== KD[" + currentPos + "][" + (InoReaderApp.dataManager.article_idx - currentPos) + "][" + rowView + "][" + offset + "]");
							list_articles.setSelectionFromTop(InoReaderApp.dataManager.article_idx, offset);
						} else {
							list_articles.setSelection(InoReaderApp.dataManager.article_idx);
						}
						list_articles.post(new Runnable() {
							@Override
							public void run() {
								adapter_articles.notifyDataSetChanged();
							}
						});
					}
				}
			}
			return true;
		}

		else if ( keyCode == KeyEvent.KEYCODE_DPAD_LEFT ){
			Log.i("INOREADER", "ArrowLeft ArtIdx[" + action + "][" + InoReaderApp.dataManager.viewType + "][" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			// Left mirrors right: the index stops at 0 and the row shown follows the new index.
			if ( action == KeyEvent.ACTION_DOWN ){

				if ( InoReaderApp.dataManager.viewType == 2 ) {

					if (InoReaderApp.dataManager.mListInoArticles.size() > 0 && InoReaderApp.dataManager.article_idx-1 >= 0) {
						InoReaderApp.dataManager.article_idx--;

						final int articleRow = InoReaderApp.dataManager.article_idx / adapter_articles.cardsPerRow;
						Log.i("INOREADER", "articleRow = " + articleRow + "[" + list_articles.getFirstVisiblePosition() + ":" + list_articles.getLastVisiblePosition() + "]");
						if (articleRow < list_articles.getLastVisiblePosition() && articleRow > list_articles.getFirstVisiblePosition()) {
							int currentPos = list_articles.getFirstVisiblePosition();
							View rowView = list_articles.getChildAt(articleRow - currentPos);
							int offset = rowView != null ? rowView.getTop() : 0;
							Log.i("INOREADER", "=== KD[" + currentPos + "][" + (articleRow - currentPos) + "][" + rowView + "][" + offset + "]");
							list_articles.setSelectionFromTop(articleRow, offset);
						} else {
							list_articles.setSelection(articleRow);
							list_articles.postDelayed(new Runnable() {
								@Override
								public void run() {
									list_articles.smoothScrollToPosition(articleRow);
								}
							}, 250);
						}
						list_articles.post(new Runnable() {
							@Override
							public void run() {
								adapter_articles.notifyDataSetChanged();
							}
						});
					}
				}
				else {
					if (InoReaderApp.dataManager.article_idx > 0) {
						InoReaderApp.dataManager.article_idx--;
						if (InoReaderApp.dataManager.article_idx < list_articles.getLastVisiblePosition() && InoReaderApp.dataManager.article_idx > list_articles.getFirstVisiblePosition()) {
							int currentPos = list_articles.getFirstVisiblePosition();
							View rowView = list_articles.getChildAt(InoReaderApp.dataManager.article_idx - currentPos);
							int offset = rowView != null ? rowView.getTop() : 0;
							Log.i("INOREADER", "=== KD[" + currentPos + "][" + (InoReaderApp.dataManager.article_idx - currentPos) + "][" + rowView + "][" + offset + "]");
							list_articles.setSelectionFromTop(InoReaderApp.dataManager.article_idx, offset);
						} else {
							list_articles.setSelection(InoReaderApp.dataManager.article_idx);
						}
						list_articles.post(new Runnable() {
							@Override
							public void run() {
								adapter_articles.notifyDataSetChanged();
							}
						});
					}
				}
			}
			return true;
		}

		else if ( keyCode == KeyEvent.KEYCODE_ENTER || keyCode == 43 || keyCode == KeyEvent.KEYCODE_SPACE ){
			Log.i("INOREADER", "Enter ArtIdx[" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			if ( action == KeyEvent.ACTION_DOWN ) {
				// Opening needs article_idx inside the list; a negative index or one past the end,
				// for example after the list shrank, does nothing but still consumes the key.
				if (InoReaderApp.dataManager.article_idx >= 0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size()) {
					// Here the bounds include the edges (>= and <=), so an article on the first or
					// last visible line is also brought into view before it opens.
					if ( InoReaderApp.dataManager.article_idx >= list_articles.getLastVisiblePosition() || InoReaderApp.dataManager.article_idx <= list_articles.getFirstVisiblePosition()) {
						list_articles.setSelection(InoReaderApp.dataManager.article_idx);
					}
					// This redraw is not posted, so the highlight is refreshed before OpenArticle
					// runs.
					adapter_articles.notifyDataSetChanged();
					OpenArticle(InoReaderApp.dataManager.article_idx);
				}
			}
			return true;
		}

		else if ( keyCode == KeyEvent.KEYCODE_R ){
			Log.i("INOREADER", "Enter ArtIdx[" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			// Refresh resets the paging state (done flag, continuation, art_req_nt and dbOfset)
			// before GetArticles(true), so loading starts again from the first page instead of
			// going on from the last one.
			if ( action == KeyEvent.ACTION_DOWN ) {
				// The refresh indicator is turned on here, before the request starts.
				swipeToLoadLayout.setRefreshing(true);
				InoReaderApp.dataManager.mDone = false;
				InoReaderApp.dataManager.continuation = "";
				InoReaderApp.dataManager.art_req_nt = "";
				InoReaderApp.dataManager.dbOfset = 0;
				Log.i("INOREADER", "=== 1 ===GetArticles()");
				GetArticles(true);
			}
			return true;
		}

		else if ( keyCode == KeyEvent.KEYCODE_M ){
			Log.i("INOREADER", "M ArtIdx[" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			if ( action == KeyEvent.ACTION_DOWN ) {
				// Every action key from M onward first scrolls to and highlights the current
				// article, then acts on that index, and only when the index is inside the list.
				if (InoReaderApp.dataManager.article_idx >= 0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size()) {
					if (InoReaderApp.dataManager.article_idx < list_articles.getLastVisiblePosition() && InoReaderApp.dataManager.article_idx > list_articles.getFirstVisiblePosition()) {
						int currentPos = list_articles.getFirstVisiblePosition();
						View rowView = list_articles.getChildAt(InoReaderApp.dataManager.article_idx - currentPos);
						int offset = rowView != null ? rowView.getTop() : 0;
						Log.i("INOREADER", "=== KD[" + currentPos + "][" + (InoReaderApp.dataManager.article_idx - currentPos) + "][" + rowView + "][" + offset + "]");
						list_articles.setSelectionFromTop(InoReaderApp.dataManager.article_idx, offset);
					} else {
						list_articles.setSelection(InoReaderApp.dataManager.article_idx);
					}
					list_articles.post(new Runnable() {
						@Override
						public void run() {
							adapter_articles.notifyDataSetChanged();
						}
					});
					// Shift marks the articles below as read, Ctrl marks the ones above, and a
					// plain M toggles only the current one. Shift is checked first, so Shift with
					// Ctrl acts as Shift.
					if ( e.isShiftPressed() )
						MarkBelowAsRead(InoReaderApp.dataManager.article_idx);
					else if (e.isCtrlPressed()) {
						MarkAboveAsRead(InoReaderApp.dataManager.article_idx);
					} else
						MarkUnmarkAsRead(InoReaderApp.dataManager.article_idx);
				}
			}
			return true;
		}

		else if ( keyCode == KeyEvent.KEYCODE_F ){
			Log.i("INOREADER", "F ArtIdx[" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			if ( action == KeyEvent.ACTION_DOWN ) {
				if (InoReaderApp.dataManager.article_idx >= 0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size()) {
					if (InoReaderApp.dataManager.article_idx < list_articles.getLastVisiblePosition() && InoReaderApp.dataManager.article_idx > list_articles.getFirstVisiblePosition()) {
						int currentPos = list_articles.getFirstVisiblePosition();
						View rowView = list_articles.getChildAt(InoReaderApp.dataManager.article_idx - currentPos);
						int offset = rowView != null ? rowView.getTop() : 0;
						Log.i("INOREADER", "=== KD[" + currentPos + "][" + (InoReaderApp.dataManager.article_idx - currentPos) + "][" + rowView + "][" + offset + "]");
						list_articles.setSelectionFromTop(InoReaderApp.dataManager.article_idx, offset);
					} else {
						list_articles.setSelection(InoReaderApp.dataManager.article_idx);
					}
					list_articles.post(new Runnable() {
						@Override
						public void run() {
							adapter_articles.notifyDataSetChanged();
						}
					});
					AddToStars(InoReaderApp.dataManager.article_idx);
				}
			}
			return true;
		}

		else if ( keyCode == KeyEvent.KEYCODE_T ){
			Log.i("INOREADER", "T ArtIdx[" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			if ( action == KeyEvent.ACTION_DOWN ) {
				if (InoReaderApp.dataManager.article_idx >= 0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size()) {
					if (InoReaderApp.dataManager.article_idx < list_articles.getLastVisiblePosition() && InoReaderApp.dataManager.article_idx > list_articles.getFirstVisiblePosition()) {
						int currentPos = list_articles.getFirstVisiblePosition();
						View rowView = list_articles.getChildAt(InoReaderApp.dataManager.article_idx - currentPos);
						int offset = rowView != null ? rowView.getTop() : 0;
						Log.i("INOREADER", "=== KD[" + currentPos + "][" + (InoReaderApp.dataManager.article_idx - currentPos) + "][" + rowView + "][" + offset + "]");
						list_articles.setSelectionFromTop(InoReaderApp.dataManager.article_idx, offset);
					} else {
						list_articles.setSelection(InoReaderApp.dataManager.article_idx);
					}
					list_articles.post(new Runnable() {
						@Override
						public void run() {
							adapter_articles.notifyDataSetChanged();
						}
					});
					AddToTags(InoReaderApp.dataManager.article_idx);
				}
			}
			return true;
		}

		else if ( keyCode == KeyEvent.KEYCODE_A ){
			Log.i("INOREADER", "A ArtIdx[" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			if ( action == KeyEvent.ACTION_DOWN ) {
				if (InoReaderApp.dataManager.article_idx >= 0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size()) {
					if (InoReaderApp.dataManager.article_idx < list_articles.getLastVisiblePosition() && InoReaderApp.dataManager.article_idx > list_articles.getFirstVisiblePosition()) {
						int currentPos = list_articles.getFirstVisiblePosition();
						View rowView = list_articles.getChildAt(InoReaderApp.dataManager.article_idx - currentPos);
						int offset = rowView != null ? rowView.getTop() : 0;
						Log.i("INOREADER", "=== KD[" + currentPos + "][" + (InoReaderApp.dataManager.article_idx - currentPos) + "][" + rowView + "][" + offset + "]");
						list_articles.setSelectionFromTop(InoReaderApp.dataManager.article_idx, offset);
					} else {
						list_articles.setSelection(InoReaderApp.dataManager.article_idx);
					}
					list_articles.post(new Runnable() {
						@Override
						public void run() {
							adapter_articles.notifyDataSetChanged();
						}
					});
					// A without Shift only scrolls to the current article; only Shift+A marks
					// everything as read.
					if ( e.isShiftPressed() )
						markAllAsRead();
				}
			}
			return true;
		}

		else if ( keyCode == KeyEvent.KEYCODE_V ) {
			Log.i("INOREADER", "V ArtIdx[" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			if ( action == KeyEvent.ACTION_DOWN ) {
				if (InoReaderApp.dataManager.article_idx >= 0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size()) {
					if (InoReaderApp.dataManager.article_idx < list_articles.getLastVisiblePosition() && InoReaderApp.dataManager.article_idx > list_articles.getFirstVisiblePosition()) {
						int currentPos = list_articles.getFirstVisiblePosition();
						View rowView = list_articles.getChildAt(InoReaderApp.dataManager.article_idx - currentPos);
						int offset = rowView != null ? rowView.getTop() : 0;
						Log.i("INOREADER", "=== KD[" + currentPos + "][" + (InoReaderApp.dataManager.article_idx - currentPos) + "][" + rowView + "][" + offset + "]");
						list_articles.setSelectionFromTop(InoReaderApp.dataManager.article_idx, offset);
					} else {
						list_articles.setSelection(InoReaderApp.dataManager.article_idx);
					}
					list_articles.post(new Runnable() {
						@Override
						public void run() {
							adapter_articles.notifyDataSetChanged();
						}
					});
					// V opens the article's canonical link in the in-app WebViewActivity, passed
					// as the "link" extra.
					Intent intent = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
					intent.putExtra("link", InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).canonical);
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
				}
			}
			return true;
		}

		else if ( keyCode == KeyEvent.KEYCODE_B ) {
			Log.i("INOREADER", "B ArtIdx[" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			if ( action == KeyEvent.ACTION_DOWN ) {
				if (InoReaderApp.dataManager.article_idx >= 0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size()) {
					if (InoReaderApp.dataManager.article_idx < list_articles.getLastVisiblePosition() && InoReaderApp.dataManager.article_idx > list_articles.getFirstVisiblePosition()) {
						int currentPos = list_articles.getFirstVisiblePosition();
						View rowView = list_articles.getChildAt(InoReaderApp.dataManager.article_idx - currentPos);
						int offset = rowView != null ? rowView.getTop() : 0;
						Log.i("INOREADER", "=== KD[" + currentPos + "][" + (InoReaderApp.dataManager.article_idx - currentPos) + "][" + rowView + "][" + offset + "]");
						list_articles.setSelectionFromTop(InoReaderApp.dataManager.article_idx, offset);
					} else {
						list_articles.setSelection(InoReaderApp.dataManager.article_idx);
					}
					list_articles.post(new Runnable() {
						@Override
						public void run() {
							adapter_articles.notifyDataSetChanged();
						}
					});
					// B hands the canonical link to any app that handles ACTION_VIEW. A failure,
					// for example when no app can open the link, is logged rather than thrown.
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).canonical));
						getActivity().startActivity(intent);
						getActivity().overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
					} catch(Exception loadingEx) {
						Log.e("INOREADER", "shouldOverrideUrlLoading EXCEPTION: " + loadingEx.toString());
					}
				}
			}
		}

		else if ( keyCode == KeyEvent.KEYCODE_1 ){
			Log.i("INOREADER", "1 ArtIdx[" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			if ( action == KeyEvent.ACTION_DOWN ) {
				// The digit keys 1 to 3 switch between list, magazine and cards views; with Shift
				// they call SetFilter with 0 to 2 instead.
				if ( e.isShiftPressed() )
					SetFilter(0);
				else
					SetListView();
			}
			return true;
		}

		else if ( keyCode == KeyEvent.KEYCODE_2 ){
			Log.i("INOREADER", "2 ArtIdx[" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			if ( action == KeyEvent.ACTION_DOWN ) {
				if ( e.isShiftPressed() )
					SetFilter(1);
				else
					SetMagazineView();
			}
			return true;
		}

		else if ( keyCode == KeyEvent.KEYCODE_3 ){
			Log.i("INOREADER", "3 ArtIdx[" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			if ( action == KeyEvent.ACTION_DOWN ) {
				if ( e.isShiftPressed() )
					SetFilter(2);
				else
					SetCardsView();
			}
			return true;
		}

		else if ( keyCode == KeyEvent.KEYCODE_SLASH ){
			// The log tag says 3 but this is the slash key.
			Log.i("INOREADER", "3 ArtIdx[" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			if ( action == KeyEvent.ACTION_DOWN ) {
				// Slash turns on search mode and moves focus into the search bar; from then on the
				// focus check at the top returns false, so typed letters go to the search text and
				// are not taken as shortcuts.
				setSearchMode(true);
				searchBarEdit.setFocusable(true);
				searchBarEdit.requestFocusFromTouch();
			}
			return true;
		}
		// Unhandled keys return false so the activity or system can process them.
		return false;
	}


	void ConfirmClearStars() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);
		builder.setTitle(getResources().getString(R.string.text_clear_all_starred));
		builder.setMessage(getResources().getString(R.string.text_warning_2dots) + " " + getResources().getString(R.string.text_there_is_no_undo));
		builder.setNegativeButton(getResources().getString(R.string.button_No), new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(getResources().getString(R.string.button_Yes), new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The empty string is passed only because execute needs an argument list. The task
				// runs on the shared thread pool, not the serial executor.
				new ArticlesFragment.ClearStarsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	void ConfirmMarkAllRead() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);
		builder.setTitle(getResources().getString(R.string.articles_confirm));
		builder.setMessage(getResources().getString(R.string.articles_mark_all_articles_as_read));
		builder.setNegativeButton(getResources().getString(R.string.button_No), new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(getResources().getString(R.string.button_Yes), new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Clearing readOlderArts here makes SendMarkAll take its in-place path for this
				// confirmation.
				readOlderArts = false;
				ArticlesFragment.this.SendMarkAll();
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Marks the selected section read with a caller-supplied cutoff. It stores date_before as the
	 * shared ts, zeroes the unread count of the item at position_counter, and stamps ts as the
	 * first item time on the matching items. Then it sends the server request for that kind of
	 * section. An index outside the list is caught and logged.
	 */
	void SendMarkAll(long date_before) {
		try{
			InoReaderApp.dataManager.ts = date_before;
			InoTagSubscription item = InoReaderApp.dataManager.mDownloadedItems.get(position_counter);
			item.unread_cnt = 0;
			// Feed ids start with "feed/" and only the item with the same id is stamped. The root
			// id stamps every item, and a label id stamps each item filed under a category with
			// the current title.
			if(InoReaderApp.dataManager.item_id.startsWith("feed/")) {
				for (int x = 0; x < InoReaderApp.dataManager.mDownloadedItems.size(); x++)
					if (InoReaderApp.dataManager.mDownloadedItems.get(x).id.equals(InoReaderApp.dataManager.item_id)) {
						InoReaderApp.dataManager.mDownloadedItems.get(x).firstitemmsec = InoReaderApp.dataManager.ts;
					}
				MessageToServer.SendFeedMarkAllAsReadToServer(InoReaderApp.dataManager.item_url);
				return;
			}else if(InoReaderApp.dataManager.item_id.endsWith("state/com.google/root")){
				for (int x=0;x<InoReaderApp.dataManager.mDownloadedItems.size();x++) {
					InoReaderApp.dataManager.mDownloadedItems.get(x).firstitemmsec = InoReaderApp.dataManager.ts;
				}
				MessageToServer.SendAllMarkAllAsReadToServer();
				return;
			}else if(InoReaderApp.dataManager.item_id.contains("/label/")){
				for (int x = 0; x < InoReaderApp.dataManager.mDownloadedItems.size(); x++)
					for (InoCategory mCategorie : InoReaderApp.dataManager.mDownloadedItems.get(x).inoCategories)
						if (mCategorie.label.equals(InoReaderApp.dataManager.item_title)) {
							InoReaderApp.dataManager.mDownloadedItems.get(x).firstitemmsec = InoReaderApp.dataManager.ts;
						}
				MessageToServer.SendFolderMarkAllAsReadToServer(InoReaderApp.dataManager.item_title);
				return;
			}else if(InoReaderApp.dataManager.item_id.endsWith("state/com.google/tags")) {
				MessageToServer.SendTagsMarkAllAsReadToServer();
				return;
			}else if(InoReaderApp.dataManager.item_id.endsWith("state/com.google/searches")) {
				MessageToServer.SendSearchesMarkAllAsReadToServer();
				return;
			}
		} catch(java.lang.ArrayIndexOutOfBoundsException e){
			Log.e("INOREADER", "SendMarkAll exception: "+e.toString());
		}catch (Exception e){
			Log.e("INOREADER", "SendMarkAll exception: "+e.toString());
		}
	}

	/**
	 * Marks the whole current section read. It first resets counters on the matching list items,
	 * and then either updates the loaded articles in place or, for older articles, flags a
	 * refresh. The id checks use the same order as SendMarkAll(long), so an id that matches more
	 * than one pattern takes the first branch.
	 */
	void SendMarkAll() {
		try{
			if(InoReaderApp.dataManager.item_id.endsWith("state/com.google/root")) {
				for (int x = 0; x < InoReaderApp.dataManager.mDownloadedItems.size(); x++) {
					InoReaderApp.dataManager.mDownloadedItems.get(x).unread_cnt = 0;
					InoReaderApp.dataManager.mDownloadedItems.get(x).firstitemmsec = InoReaderApp.dataManager.ts;
				}
			}else {
				for (int x = 0; x < InoReaderApp.dataManager.mDownloadedItems.size(); x++) {
					if (InoReaderApp.dataManager.item_id.equals(InoReaderApp.dataManager.mDownloadedItems.get(x).id)) {
						InoReaderApp.dataManager.mDownloadedItems.get(x).unread_cnt = 0;
						InoReaderApp.dataManager.mDownloadedItems.get(x).firstitemmsec = InoReaderApp.dataManager.ts;
					}
					// For a label, an item counts as a match when any of its categories has the
					// section's title as its label, not when its id matches.
					if(InoReaderApp.dataManager.item_id.contains("/label/")) {
						for (InoCategory mCategorie : InoReaderApp.dataManager.mDownloadedItems.get(x).inoCategories) {
							if (mCategorie.label.equals(InoReaderApp.dataManager.item_title)) {
								InoReaderApp.dataManager.mDownloadedItems.get(x).unread_cnt = 0;
								InoReaderApp.dataManager.mDownloadedItems.get(x).firstitemmsec = InoReaderApp.dataManager.ts;
							}
						}
					}
				}
			}

			// This path runs when no older-article cutoff was requested. It updates the local list
			// directly, so the screen shows the change without a reload.
			if(!readOlderArts) {
				InoReaderApp.dataManager.ts = InoReaderApp.dataManager.ts;
				// The current time is taken in microseconds: 1,700,000,000,000 ms times 1000 gives
				// 1,700,000,000,000,000, stored after rounding as the first item time.
				double since = System.currentTimeMillis()*1000;
				// mark the current section's first item time with the current time in microseconds
				if(position_counter<InoReaderApp.dataManager.mDownloadedItems.size()) {
					InoReaderApp.dataManager.mDownloadedItems.get(position_counter).firstitemmsec = Math.round(since);
				}

				InoReaderApp.dataManager.mDownloadedItems.get(position_counter).unread_cnt = 0;

				if(InoReaderApp.dataManager.item_id.startsWith("feed/")) {
					MessageToServer.SendFeedMarkAllAsReadToServer(InoReaderApp.dataManager.item_url);
				}else if(InoReaderApp.dataManager.item_id.endsWith("state/com.google/root")) {
					MessageToServer.SendAllMarkAllAsReadToServer();
				}else if(InoReaderApp.dataManager.item_id.contains("/label/")) {
					MessageToServer.SendFolderMarkAllAsReadToServer(InoReaderApp.dataManager.item_title);
				}else if(InoReaderApp.dataManager.item_id.endsWith("state/com.google/tags")) {
					MessageToServer.SendTagsMarkAllAsReadToServer();
				}else if(InoReaderApp.dataManager.item_id.endsWith("state/com.google/searches")) {
					MessageToServer.SendSearchesMarkAllAsReadToServer();
				}

				//mark all articles as read
				for (int x = 0; x < InoReaderApp.dataManager.mListInoArticles.size(); x++) {
					InoReaderApp.dataManager.mListInoArticles.get(x).category_readed = 1;
				}

				//remove read articles
				if(InoReaderApp.settings.GetArticlesFilter() == 1) {
					InoReaderApp.dataManager.mListInoArticles.clear();
					InoReaderApp.dataManager.mListInoArticles.add(InoReaderApp.dataManager.item_no_articles);
				}


				adapter_articles.notifyDataSetChanged();
			}else{
				// For older articles only the server is told, and refreshArts asks for the list to
				// be reloaded later. readOlderArts is then cleared so the next call takes the
				// default path.
				InoReaderApp.dataManager.refreshArts = true;
				if(InoReaderApp.dataManager.item_id.startsWith("feed/")) {
					MessageToServer.SendFeedMarkAllAsReadToServer(InoReaderApp.dataManager.item_url);
				}else if(InoReaderApp.dataManager.item_id.endsWith("state/com.google/root")) {
					MessageToServer.SendAllMarkAllAsReadToServer();
				}else if(InoReaderApp.dataManager.item_id.contains("/label/")) {
					MessageToServer.SendFolderMarkAllAsReadToServer(InoReaderApp.dataManager.item_title);
				}else if(InoReaderApp.dataManager.item_id.endsWith("state/com.google/tags")) {
					MessageToServer.SendTagsMarkAllAsReadToServer();
				}else if(InoReaderApp.dataManager.item_id.endsWith("state/com.google/searches")) {
					MessageToServer.SendSearchesMarkAllAsReadToServer();
				}
				readOlderArts = false;

				adapter_articles.notifyDataSetChanged();
			}
			// The unread counter is refreshed after both paths, and only if no exception was
			// thrown before this point.
			ShowUnreadValue();
		} catch(java.lang.ArrayIndexOutOfBoundsException e){
			Log.e("INOREADER", "SendMarkAll exception: "+e.toString());
		}catch (Exception e){
			Log.e("INOREADER", "SendMarkAll exception: "+e.toString());
		}
	}

	/**
	 * Runs after a mark-all is confirmed. With mark_all_beahaviour at 1 and outside search mode it
	 * moves on to the next unread section, and otherwise it leaves the view as it is.
	 */
	void markAllConfirmed(){

		//go to the next unread section if the mark_all_beahaviour setting says so and not in search mode
		if(InoReaderApp.settings.mark_all_beahaviour == 1 && !InoReaderApp.dataManager.modeSearch){
						Log.i("INOREADER", "== GOTO NEXT UNREAD SECTION: [" + InoReaderApp.dataManager.folder_id+"]["+InoReaderApp.dataManager.item_id+"]");
						// When no next unread section exists, the navigation and paging state is
						// reset to All articles. The article list is cleared so GetArticles starts
						// again from the beginning.
						if(!InoReaderApp.dataManager.setupNextUnreadSection()){
							// we are here - we have no next unread section- return to all articles
							InoReaderApp.dataManager.selectedItem.main_idx = -1;
							InoReaderApp.dataManager.selectedItem.sub_idx = -1;
							InoReaderApp.dataManager.folder_id = "state/com.google/root";
							InoReaderApp.dataManager.item_id = "state/com.google/root";
							InoReaderApp.dataManager.item_title = getResources().getString(R.string.item_all_articles);
							InoReaderApp.dataManager.item_url = "";
							InoReaderApp.dataManager.mDone = false;
							InoReaderApp.dataManager.mArticlesLoading = false;
							InoReaderApp.dataManager.continuation = "";
							InoReaderApp.dataManager.dbOfset = 0;
							InoReaderApp.dataManager.search_query = "";
							InoReaderApp.dataManager.search_global = false;
							InoReaderApp.dataManager.mListInoArticles.clear();
							InoReaderApp.dataManager.articlesScrollY = 0;
							InoReaderApp.dataManager.article_idx = -1;
						}
						textTitle.setText(InoReaderApp.dataManager.item_title);
						setBarTitle(false);
						GetArticles(true); //load articles for next unread section
						adapter_articles.notifyDataSetChanged();
						// Scrolling to the first row is posted so it runs after the list has taken
						// in the new data.
						list_articles.post(new Runnable() {
							public void run() {
								if (list_articles != null) {
									list_articles.setSelectionAfterHeaderView();
								}
							}
						});

		}else{
			//default: stay on the same section
			Log.i("INOREADER", "== STAY ON THE SAME SECTION");
		}
	}

	public void AddNoConnectionItem() {
		InoReaderApp.dataManager.mListInoArticles.add(InoReaderApp.dataManager.item_no_connection);
		adapter_articles.notifyDataSetChanged();
	}

	public void AddNoArticlesItem() {
		if(adapter_articles!=null) {
			InoReaderApp.dataManager.mListInoArticles.add(InoReaderApp.dataManager.item_no_articles);
			adapter_articles.notifyDataSetChanged();
		}
	}

	public void AddNoMoreArticlesItem() {
		if(adapter_articles!=null) {
			InoReaderApp.dataManager.mListInoArticles.add(InoReaderApp.dataManager.item_no_more_articles);
			adapter_articles.notifyDataSetChanged();
		}
	}

	void AddLoadingItem() {
		Log.i("INOREADER", "--- AddLoadingItem ---");
		// No loading row is added while the pull-to-refresh indicator is active.
		if(!swipeToLoadLayout.isRefreshing()) {
			int aSize = InoReaderApp.dataManager.mListInoArticles.size() - 1;
			// Add the loading row only if the list's last row is not already one with visual -101,
			// or if the list is empty in search mode. This keeps a second loading row from
			// stacking up on repeated calls.
			if ((aSize >= 0 && InoReaderApp.dataManager.mListInoArticles.get(aSize).visual != Constants.LISTITEM_LOADING) || (aSize == -1 && InoReaderApp.dataManager.modeSearch)) {
				InoReaderApp.dataManager.mListInoArticles.add(InoReaderApp.dataManager.item_load);
				adapter_articles.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Removes every row whose visual is -101, not only the last one. The iterator is used so rows
	 * can be removed while looping without a concurrent modification error.
	 */
	void RemoveLoadingItem() {
		boolean flag = false;
		Iterator<InoFeedArticle> iterator = InoReaderApp.dataManager.mListInoArticles.iterator();
		while (iterator.hasNext()) {
			InoFeedArticle temp = iterator.next();
			if(temp.visual == Constants.LISTITEM_LOADING) {
				iterator.remove();
				flag = true;
			}
		}
		Log.i("INOREADER", "--- RemoveLoadingItem ---> " + flag);

		// The adapter may not exist yet, so the null check lets this run before the list is set
		// up.
		if(adapter_articles!=null) adapter_articles.notifyDataSetChanged();
	}

	/**
	 * Removes every row with the given visual value.
	 */
	void RemoveNonArticleItem(int visual) {
		boolean flag = false;
		Iterator<InoFeedArticle> iterator = InoReaderApp.dataManager.mListInoArticles.iterator();
		while (iterator.hasNext()) {
			InoFeedArticle temp = iterator.next();
			if(temp.visual == visual) {
				iterator.remove();
				flag = true;
			}
		}
		Log.i("INOREADER", "--- RemoveNonArticleItem:[" + visual + "]"+flag );

		if(adapter_articles!=null) adapter_articles.notifyDataSetChanged();
	}

	/**
	 * Rows with a negative visual are the non-article rows, such as the loading and notice rows,
	 * and all of them are removed.
	 */
	void RemoveNonArticleItems() {
		boolean flag = false;
		Iterator<InoFeedArticle> iterator = InoReaderApp.dataManager.mListInoArticles.iterator();
		while (iterator.hasNext()) {
			InoFeedArticle temp = iterator.next();
			if(temp.visual < 0) {
				iterator.remove();
				flag = true;
			}
		}
		Log.i("INOREADER", "--- RemoveNonArticleItems:"+flag );

		if(adapter_articles!=null) adapter_articles.notifyDataSetChanged();
	}

	public void AddTopBarHeader(){

		Log.i("INOREADER", "AddTopBarHeader: "+topBar );
		// The trending section never gets these header changes, in either the add or the remove
		// method.
		if(InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending")) return;
		if( (topBar != null) && (topBar.getVisibility() == View.VISIBLE)) {
			try {
				list_articles.addHeaderView(topBar, null, false);

				// Remove and re-add each existing header so it ends up below the top bar that was
				// just added. The resulting order is top bar, channel, team, filter.
				if (headerChannel != null) {
					list_articles.removeHeaderView(headerChannel);
					list_articles.addHeaderView(headerChannel, null, false);
				}

				if (headerTeam != null) {
					list_articles.removeHeaderView(headerTeam);
					list_articles.addHeaderView(headerTeam, null, false);
				}
				if (headerFilter != null) {
					list_articles.removeHeaderView(headerFilter);
					list_articles.addHeaderView(headerFilter, null, false);
				}

			}catch (Exception e){
				Log.e("INOREADER", "AddTopBarHeader exception: "+e.toString());
			}
		}
	}

	void RemoveTopBarHeader(){

		Log.i("INOREADER", "RemoveTopBarHeader: "+topBar );

		if(InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending")) return;
		// The top bar header is removed only once the top bar itself has been hidden.
		if( (topBar != null) && (topBar.getVisibility() == View.GONE)) {
			try {
				list_articles.removeHeaderView(topBar);
			} catch (Exception e){
				Log.e("INOREADER", "RemoveTopBarHeader exception: "+e.toString());
			}
		}
	}

	public void AddSearchHeader(){

		Log.i("INOREADER", "AddSearchItem: "+headerSearch );
		buttonBottomAction.setVisibility(View.VISIBLE);
		buttonBottomAction.setText(activity.getString(R.string.create_active_search));
		// Only one search header is ever inflated. The bottom button is still shown and relabelled
		// on every call.
		if(headerSearch != null) return;

		try {
			headerSearch = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.item_search_header, list_articles, false);
			UpdateSearchItem();
			list_articles.addHeaderView(headerSearch, null, false);

			setTheme();
		}catch (Exception e){
			Log.e("INOREADER", "AddSearchHeader exception: "+e.toString());
		}
	}

	void RemoveSearchHeader(){

		Log.i("INOREADER", "RemoveSearchHeader: "+headerSearch );
		buttonBottomAction.setVisibility(View.GONE);
		// The bottom button is hidden even when there is no search header to remove.
		if(headerSearch == null) return;
		try {
			list_articles.removeHeaderView(headerSearch);
			headerSearch = null;
		} catch (Exception e){
			Log.e("INOREADER", "RemoveSearchHeader exception: "+e.toString());
		}

		// The field is cleared even if removing the view failed, so the next AddSearchHeader
		// inflates a new header.
		headerSearch = null;
	}

	void AddChannelHeader(){

		// The header and its click listener are created only once. updateHeaders still runs on
		// every call.
		if(headerChannel == null) {
			headerChannel = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.art_header_channel, list_articles, false);
			list_articles.addHeaderView(headerChannel, null, false);
			headerChannel.findViewById(R.id.ll_user_subscribers).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					InoContext mContext = new InoContext();
					mContext.folder_id = InoReaderApp.dataManager.folder_id;
					mContext.item_id = InoReaderApp.dataManager.item_id;
					mContext.item_title = InoReaderApp.dataManager.item_title;
					mContext.item_url = InoReaderApp.dataManager.item_url;
					mContext.item_channel = InoReaderApp.dataManager.item_channel;
					// The current section is pushed onto the front of mStack before its fields are
					// overwritten with the channel taken from the tapped view's tag.
					InoReaderApp.dataManager.mStack.insertElementAt(mContext, 0);
					InoReaderApp.dataManager.folder_id = "user/-/channel/"+view.getTag();
					InoReaderApp.dataManager.item_id =  "user/-/channel/"+view.getTag();
					InoReaderApp.dataManager.item_title = "";
					InoReaderApp.dataManager.item_url = "";
					InoReaderApp.dataManager.item_channel = view.getTag()+"";

					if(getActivity() instanceof MainActivity) {
						// The team and channel headers are removed after a delay of 500 ms, while
						// the users screen opens.
						ArticlesFragment.this.view.postDelayed(new Runnable() {
							public void run() {
								RemoveTeamHeader();
								RemoveChannelHeader();
							}
						}, 500);

						Intent intent = new Intent(getActivity(), UsersActivity.class);
						intent.putExtra("USER_ID", "" + view.getTag());
						startActivity(intent);
					}else if(getActivity() instanceof UsersActivity){
						UsersFragment mUsersFragment = new UsersFragment();
						final FragmentTransaction fragmentTransaction =
								getActivity().getSupportFragmentManager().beginTransaction();
						fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
						// commitAllowingStateLoss lets the swap go ahead even after the activity
						// has saved its state, at the risk of that change being lost on restore.
						fragmentTransaction.replace(R.id.users_frame, mUsersFragment)
								 .commitAllowingStateLoss();
					}
				}
			});
		}
		updateHeaders(false);
	}

	void RemoveChannelHeader(){
		if(headerChannel == null) return;
		try {
			list_articles.removeHeaderView(headerChannel);
			// The field is set to null only when the removal succeeds, so a failed removal keeps
			// the reference for a later attempt.
			headerChannel = null;
		} catch (Exception e){
			Log.e("INOREADER", "RemoveChannelHeader exception: "+e.toString());
		}
	}

	void AddTeamHeader(){
		// The team header is inflated and attached only if one does not already exist.
		if(headerTeam == null) {
			headerTeam = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.art_header_team, list_articles, false);
			list_articles.addHeaderView(headerTeam, null, false);
		}
		updateHeaders(false);
	}

	void RemoveTeamHeader(){
		if(headerTeam == null) return;
		try {
			list_articles.removeHeaderView(headerTeam);
			headerTeam = null;
		} catch (Exception e){
			Log.e("INOREADER", "RemoveTeamHeader exception: "+e.toString());
		}
	}

	void AddFilterHeader(){
		// The filter header is inflated and attached only if one does not already exist.
		if(headerFilter == null) {
			headerFilter = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.art_header_filter, list_articles, false);
			list_articles.addHeaderView(headerFilter, null, false);
		}
		updateHeaders(false);
	}
    
    
    
    void RemoveFilterHeader() {
        if ( headerFilter == null )
            return;
        
        try {
            // The field is cleared only after a successful removal, so a failed removal keeps the
            // reference and a later call can retry.
            list_articles.removeHeaderView(headerFilter);
            headerFilter = null;
        }
        catch (Exception e) {
            Log.e("INOREADER", "RemoveFilterHeader exception: " + e.toString());
        }
    }
    
    
    void AddArtTagsHeader() {
        // The header is inflated and added only once; later calls only refresh the headers.
        if ( headerArtTags == null ) {
            headerArtTags = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.art_header_tags, list_articles, false);
            flowArtTags = headerArtTags.findViewById(R.id.flow_tags_container);
            // Passing false makes the header not selectable as a list item.
            list_articles.addHeaderView(headerArtTags, null,false);
        }
        updateHeaders(false);
    }
    
    
    void RemoveArtTagsHeader() {
        if ( headerArtTags == null )
            return;
        
        try {
            list_articles.removeHeaderView(headerArtTags);
            headerArtTags = null;
        }
        catch (Exception e) {
            Log.e("INOREADER", "RemoveArtTagsHeader exception: " + e.toString());
        }
    }
    
    
    
    void AddNoInternetHeader() {
        // Added at most once; the click opens the upgrade screen only for non-professional users
        // when the current item is saved offline.
        if ( headerNoInternet == null ) {
            headerNoInternet = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.articles_no_internet_header, list_articles, false);
            
            headerNoInternet.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if ( !InoReaderApp.dataManager.isProfessionalUser()) {
                        if (InoReaderApp.dataManager.isSavedOfflineItem(InoReaderApp.dataManager.item_id) ) {
                            Intent intent = new Intent(getActivity(), UpgradeActivity.class);
                            startActivity(intent);
                        }
                    }
                }
            });
            
            
            list_articles.addHeaderView(headerNoInternet, null,false);
        }
        
    }
    
    
    
    void RemoveNoInternetHeader() {
        if ( headerNoInternet == null )
            return;
        
        try {
            list_articles.removeHeaderView(headerNoInternet);
            headerNoInternet = null;
        }
        catch (Exception e) {
            Log.e("INOREADER", "RemoveNoInternetHeader exception: " + e.toString());
        }
    }
    
    
    
    void UpdateSearchItem() {
        Log.i("INOREADER","UpdateSearchItem: " + headerSearch);
        if ( headerSearch == null )
            return;
        
        
        try {
            
            // Clamp an out-of-range feed index to 0; an empty child list also ends at 0.
            if ( InoReaderApp.dataManager.feed_idx < 0 || InoReaderApp.dataManager.feed_idx >= InoReaderApp.dataManager.mCategoriesChild.size())
                InoReaderApp.dataManager.feed_idx = 0;
            
            
            ImageView imgView_resultsin = headerSearch.findViewById(R.id.img_resultsin);
            imgView_resultsin.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            
            showResultsInImage((RoundedImageView) headerSearch.findViewById(R.id.img_resultsin));
            
            ((TextView)headerSearch.findViewById(R.id.tv_title_resultsin)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            
            // GET TITLE OF NEWS SOURCE ITEM
            String itemTitle = "";
            // scope_idx 0 searches inside a chosen feed, folder or tag; 1 searches public
            // articles, whose title comes from articlesFrom (0 all, 1 popular, 2 most popular).
            // Any other articlesFrom leaves the title empty.
            if ( scope_idx == 0 ) {
                itemTitle = InoReaderApp.dataManager.searchFilter.resultsInTitle;
            }
            else if ( scope_idx == 1 ) {
                int articlesFrom = InoReaderApp.dataManager.searchFilter.articlesFrom;
                if ( articlesFrom == 0 )
                    itemTitle = getResources().getString(R.string.text_all_sites);
                else if ( articlesFrom == 1 )
                    itemTitle = getResources().getString(R.string.text_popular_sites);
                else if ( articlesFrom == 2 )
                    itemTitle = getResources().getString(R.string.text_most_popular_sites);
            }
            ((TextView)headerSearch.findViewById(R.id.tv_title_resultsin)).setText(itemTitle);
            
            
            /// SET ARROW TO SELECT NEWS SOURCE ITEM
            ImageView imgView_button_arrow_down = headerSearch.findViewById(R.id.button_arrow_down);
            imgView_button_arrow_down.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            
            
            /// SEPARATOR UNDER SEARCH IN
            LinearLayout ll_separator_resultsin = headerSearch.findViewById(R.id.ll_separator_resultsin);
            ll_separator_resultsin.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
            
            
            TextView articlesCountTextView = (TextView) headerSearch.findViewById(R.id.text_articles_count);
            // The count gets a "+" unless foundExact is 1, e.g. 500 found and not exact shows
            // "500+ results".
            articlesCountTextView.setText(InoReaderApp.dataManager.articlesFound + ((InoReaderApp.dataManager.foundExact==1) ? "" : "+") + " " + getResources().getString(R.string.text_results));
            // INVISIBLE rather than GONE keeps the header layout steady when there are no results.
            articlesCountTextView.setVisibility(InoReaderApp.dataManager.articlesFound > 0 ? View.VISIBLE : View.INVISIBLE);
            
            
            
            LinearLayout ll_resultsin_content = headerSearch.findViewById(R.id.ll_resultsin_content);
            // The listener is replaced on every update, so repeated calls never stack handlers.
            ll_resultsin_content.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The filter is created lazily on first click, seeded with the current item as
                    // the search scope.
                    if ( InoReaderApp.dataManager.searchFilter == null ) {
                        InoReaderApp.dataManager.searchFilter = new SearchFilter();
                        
                        InoReaderApp.dataManager.searchFilter.resultsInId = InoReaderApp.dataManager.item_id;
                        InoReaderApp.dataManager.searchFilter.resultsInTitle = InoReaderApp.dataManager.item_title;
                    }
                    
                    
                    if ( scope_idx == 0 ) {
                        SelectItemDialog dialog = new SelectItemDialog();
                        
                        dialog.show(getActivity(), InoReaderApp.dataManager.searchFilter.resultsInId, InoReaderApp.dataManager.searchFilter.resultsInTitle, new SelectItemDialog.OnSelectItemDismissListener() {
                            @Override
                            public void onSelectItemDismissed(String id, String title) {
                                // Selecting the item that is already chosen does nothing, so no
                                // redundant fetch starts.
                                if ( !InoReaderApp.dataManager.searchFilter.resultsInId.equals(id)) {
                                    InoReaderApp.dataManager.searchFilter.resultsInId = id;
                                    InoReaderApp.dataManager.searchFilter.resultsInTitle = title;
                                    
                                    ((TextView)headerSearch.findViewById(R.id.tv_title_resultsin)).setText(InoReaderApp.dataManager.searchFilter.resultsInTitle);
                                    
                                    showResultsInImage((RoundedImageView) headerSearch.findViewById(R.id.img_resultsin));
                                    
                                    // Reset paging state (done flag, continuation token, request
                                    // token and database offset) before fetching, so the new scope
                                    // starts from the first page instead of continuing the old
                                    // one.
                                    InoReaderApp.dataManager.mDone = false;
                                    InoReaderApp.dataManager.continuation = "";
                                    InoReaderApp.dataManager.art_req_nt = "";
                                    InoReaderApp.dataManager.dbOfset = 0;
                                    
                                    GetArticles(true); //true -- Get articles
                                }
                            }
                        });
                    }
                    else if ( scope_idx == 1 ) {
                        // LinkedHashMap keeps insertion order so the dialog lists the choices 0,
                        // 1, 2 in this order; keys match articlesFrom values as strings.
                        LinkedHashMap<String, String> dict = new LinkedHashMap<String, String>();
                        dict.put("0", getResources().getString(R.string.text_all_sites));
                        dict.put("1", getResources().getString(R.string.text_popular_sites));
                        dict.put("2", getResources().getString(R.string.text_most_popular_sites));
                        
                        
                        SelectFromDictDialog dlg = new SelectFromDictDialog();
                        
                        dlg.show(getActivity(), getResources().getString(R.string.text_articles_from), ""+InoReaderApp.dataManager.searchFilter.articlesFrom, dict, new SelectFromDictDialog.OnSelectFromDictDismissListener() {
                            @Override
                            public void onSelectFromDictDismissed( String key ) {
                                // Start from the current value so an unparsable key leaves
                                // articlesFrom unchanged and no reload happens.
                                int val = InoReaderApp.dataManager.searchFilter.articlesFrom;
                                try {
                                    val = Integer.parseInt(key);
                                }
                                catch (NumberFormatException e) {}
                                
                                
                                // Reload only when the chosen source differs; picking the current
                                // entry does nothing.
                                if ( InoReaderApp.dataManager.searchFilter.articlesFrom !=  val ) {
                                    InoReaderApp.dataManager.searchFilter.articlesFrom = val;
                                    
                                    ((TextView)headerSearch.findViewById(R.id.tv_title_resultsin)).setText(dict.get(key));
                                    
                                    showResultsInImage((RoundedImageView) headerSearch.findViewById(R.id.img_resultsin));
                                    
                                    // Same paging reset as for a changed source item; without it
                                    // the request would resume from the previous scope's position.
                                    InoReaderApp.dataManager.mDone = false;
                                    InoReaderApp.dataManager.continuation = "";
                                    InoReaderApp.dataManager.art_req_nt = "";
                                    InoReaderApp.dataManager.dbOfset = 0;
                                    
                                    GetArticles(true); //true -- Get articles
                                }
                            }
                        });
                    }
                }
            });
            
            
            
            ImageView searchFilterImageView = (ImageView) headerSearch.findViewById(R.id.button_search_filter);
            
            
            // The filter icon uses the active color whenever the filter differs from the default,
            // as a hint that results are narrowed.
            searchFilterImageView.setColorFilter(InoReaderApp.dataManager.isDefaultFilter(InoReaderApp.dataManager.search_global) ? Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme] : Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            
            searchFilterImageView.setVisibility(View.VISIBLE);
            searchFilterImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    
                    Log.i("INOREADER", "SEARCH FILTER");
                    
                    // Same lazy creation as the scope click, so the snapshot below always copies a
                    // non-null filter.
                    if ( InoReaderApp.dataManager.searchFilter == null ) {
                        InoReaderApp.dataManager.searchFilter = new SearchFilter();
                        
                        InoReaderApp.dataManager.searchFilter.resultsInId = InoReaderApp.dataManager.item_id;
                        InoReaderApp.dataManager.searchFilter.resultsInTitle = InoReaderApp.dataManager.item_title;
                    }
                    
                    
                    // Copy the filter before the dialog edits it in place; the dismiss callback
                    // compares against this copy to decide whether a new search is needed.
                    lastSearchFilter = new SearchFilter(InoReaderApp.dataManager.searchFilter);
                    
                    
                    SearchFilterDialog dlg = new SearchFilterDialog();
                    dlg.show( getActivity(), new  SearchFilterDialog.OnSearchFilterDismissListener()  {
                        @Override
                        public void onSearchFilterDismissed() {
                            
                            Log.i("INOREADER", "SEARCH FILTER DISMISSED");
                            
                            // A dismissal only triggers a reload when at least one filter field
                            // differs from the snapshot taken on open, so closing the dialog
                            // unchanged keeps the current results and paging state.
                            if (lastSearchFilter == null
                                || !lastSearchFilter.resultsInId.equals(InoReaderApp.dataManager.searchFilter.resultsInId)
                                || lastSearchFilter.articlesFrom != (InoReaderApp.dataManager.searchFilter.articlesFrom)
                                || lastSearchFilter.match != (InoReaderApp.dataManager.searchFilter.match)
                                || lastSearchFilter.searchIn != (InoReaderApp.dataManager.searchFilter.searchIn)
                                || lastSearchFilter.sortBy != (InoReaderApp.dataManager.searchFilter.sortBy)
                                || lastSearchFilter.age != (InoReaderApp.dataManager.searchFilter.age)
                                || lastSearchFilter.rangeFrom != (InoReaderApp.dataManager.searchFilter.rangeFrom)
                                || lastSearchFilter.rangeTo != (InoReaderApp.dataManager.searchFilter.rangeTo)
                                || !lastSearchFilter.sl.equals(InoReaderApp.dataManager.searchFilter.sl)) {
                                
                                adapter_articles.notifyDataSetChanged();
                                // Same paging reset as the scope dialogs, so the changed filter is
                                // fetched from the start.
                                InoReaderApp.dataManager.mDone = false;
                                InoReaderApp.dataManager.continuation = "";
                                InoReaderApp.dataManager.art_req_nt = "";
                                InoReaderApp.dataManager.dbOfset = 0;
                                
                                GetArticles(true); //true -- get articles
                            }
                            // Clear the snapshot so a later dismissal with no new snapshot counts
                            // as changed and reloads.
                            lastSearchFilter = null;
                        }});
                }
            });
            
            
        }
        catch (Exception e) {
            Log.e("INOREADER", "UpdateSearchItem exception: " + e.toString());
        }
        
    }
    
    /**
     * Defaults suit a tinted drawable icon; branches that load a remote icon switch to FIT_CENTER,
     * clear the tint and enable rounding.
     */
    void showResultsInImage( RoundedImageView imgView ) {
        imgView.setScaleType(ImageView.ScaleType.CENTER);
        imgView.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        imgView.notRounded = true;
        
        
        if ( scope_idx == 1 ) {
            imgView.setImageResource(R.drawable.ud_search_public_articles);
            return;
        }
        
        
        // RESULTS IN FEED / FOLDER / TAG/ ...
        if ( InoReaderApp.dataManager.searchFilter.resultsInId.startsWith("state/com.google/root") ) {
            imgView.setImageResource(R.drawable.ud_main_nav_news_feed_black);
        }
        else if ( InoReaderApp.dataManager.searchFilter.resultsInId.startsWith("state/com.google/starred") ) {
            imgView.setImageResource(R.drawable.ud_main_nav_read_later_black);
        }
        else if ( InoReaderApp.dataManager.searchFilter.resultsInId.startsWith("state/com.google/saved-web-pages") ) {
            imgView.setImageResource(R.drawable.ud_saved_web_pages);
        }
        else if ( InoReaderApp.dataManager.searchFilter.resultsInId.startsWith("state/com.google/tags") ) {
            imgView.setImageResource(R.drawable.ud_tree_all_tags);
        }
        else if ( InoReaderApp.dataManager.searchFilter.resultsInId.startsWith("state/com.google/searches") ) {
            imgView.setImageResource(R.drawable.ud_tree_all_active_searches);
        }
        else {
            
            InoTagSubscription selTagSubs = null;
            // Linear search for the first item with a matching id; if none matches, the image
            // keeps whatever it showed before, with the default scale and tint.
            for ( InoTagSubscription item : InoReaderApp.dataManager.mDownloadedItems ) {
                if ( item.id.equals(InoReaderApp.dataManager.searchFilter.resultsInId)) {
                    selTagSubs = item;
                    break;
                }
            }
            
            
            if ( selTagSubs != null ) {
                
                // FEED SUBSCRIPTION
                if ( selTagSubs.id.startsWith("feed/") ) {
                    
                    // Newsletter feeds get a fixed inbox icon instead of a remote feed icon.
                    if ( selTagSubs.feedType.equals("user_newsletter")) {
                        imgView.setImageResource(R.drawable.ud_inbox);
                    }
                    else {
                        imgView.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
                        imgView.setColorFilter(Color.TRANSPARENT);
                        imgView.notRounded = false;
                        
                        InoReaderApp.dataManager.imageLoader.DisplayUrl(selTagSubs.iconUrl, imgView);
                    }
                }
                 
                // LABEL: TAG / ACTIVE SEARCH / FOLDER
                else if (selTagSubs.id.contains("/label/")) {
                    if (selTagSubs.type.equals("tag")) {
                        imgView.setImageResource(R.drawable.ud_tags_tag);
                    }
                    else if (selTagSubs.type.equals("active_search")) {
                        imgView.setImageResource(R.drawable.ud_tree_active_search);
                    }
                    else {
                        imgView.setImageResource(R.drawable.ud_folder_choose);
                    }
                }
                // USER TEAM / USER CHANNEL
                else if ( selTagSubs.id.startsWith("user/-/team/") || selTagSubs.id.startsWith("user/-/channel/")) {
                    imgView.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
                    imgView.setColorFilter(Color.TRANSPARENT);
                    imgView.notRounded = false;
                    
                    InoReaderApp.dataManager.imageLoader.DisplayUrl(selTagSubs.iconUrl, imgView);
                }
            }
        }
        
    }
    
    
    
    void createActiveSearch() {
        // The integer picks the action: 0 creates an active search, 1 subscribes to a channel.
        new CreateActionTask(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }
    
    
    
    
    void subscribeToChannel() {
        new CreateActionTask(1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }
    
    
    
    public boolean getInoItems(String orig) {
        // Only one load runs at a time: a call while loading returns false without starting a
        // task.
        if ( InoReaderApp.dataManager.mMainLoading )
            return false;
        
        Log.i("INOREADER", "getInoItems");
        // The loading flag is set before the online check, so when offline or on a connection
        // problem it stays true and every later call returns false at the guard above until
        // something else clears it.
        InoReaderApp.dataManager.mMainLoading = true;
        
        // If not connected to Internet, return
        if (!InoReaderApp.isOnline() || InoReaderApp.dataManager.connectionProblem)
            return false;
        
        // Returns true only when a task was actually started.
        new GetInoItemsTask(orig).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        
        return true;
    }


    public void GetArticles(boolean firstLoad)
    {
        //nothing to load for these items, only stop a pending refresh
        if (InoReaderApp.dataManager.item_id.equals("/article/"))
        {
            if (swipeToLoadLayout.isRefreshing())
                swipeToLoadLayout.setRefreshing(false);
            return;
        }

        if (InoReaderApp.dataManager.modeSearch && InoReaderApp.dataManager.search_query.isEmpty())
        {
            if (swipeToLoadLayout.isRefreshing())
                swipeToLoadLayout.setRefreshing(false);
            return;
        }
        else if (InoReaderApp.dataManager.item_id.isEmpty())
        {
            if (swipeToLoadLayout.isRefreshing())
                swipeToLoadLayout.setRefreshing(false);
            return;
        }
        else if (InoReaderApp.dataManager.mArticlesLoading)
            return;


        // Skipped during pull-to-refresh, so the button is hidden only for other loads.
        if (InoReaderApp.settings.GetShowMarkAboveButton() && !swipeToLoadLayout.isRefreshing())
        {
            //hide Mark All Above when loading or refreshing
            llButtonMarkAbove.setVisibility(View.GONE);
            llButtonMarkAbove.startAnimation(animHide);
        }

        if (newArticlesCount > 0 || (offlineItem != null && offlineItem.addedArticlesCount > 0))
        {
            //reset the new articles counters and move the new articles notice back
            if (InoReaderApp.dataManager.continuation.equals(""))
            {
                oldNewArticlesCount = newArticlesCount =  0;

                if (offlineItem != null)
                    offlineItem.addedArticlesCount = 0;

                // Slides the notice from its current Y back to minScroll over 250 ms.
                ValueAnimator anim = ValueAnimator.ofInt((int)viewNewArticles.getY(), minScroll).setDuration(250);

                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation)
                    {
                        Integer value = (Integer) animation.getAnimatedValue();
                        viewNewArticles.setY(value);
                    }
                });

                AnimatorSet set = new AnimatorSet();
                set.play(anim);
                set.setInterpolator(new DecelerateInterpolator());
                set.start();
            }
        }

        // On the first load the request is tried even when connectionProblem is set. Later loads
        // respect the flag and fall back to the database.
        boolean hasNetwork = firstLoad || !InoReaderApp.dataManager.connectionProblem;
        // Goes to the network unless the user is a professional user with this item marked
        // offline. A pending "&nt=" older-articles request always goes to the network, because
        // art_req_nt is non-empty.
        if (InoReaderApp.isOnline() && hasNetwork && (InoReaderApp.dataManager.userInfo == null || !InoReaderApp.dataManager.isProfessionalUser() ||
                !InoReaderApp.dataManager.isOfflineItem(InoReaderApp.dataManager.item_id) || InoReaderApp.dataManager.art_req_nt.length() > 0))
        {
            //async load articles
            final String oauth = "ino=reader";
            final String output = "output=json";
            final String pictures = "pictures=1";
            final String annotations = "annotations=1";
            final String summaries = "summaries=1";

            final String appId = "AppId=YOUR_APP_ID";
            final String appKey = "AppKey=YOUR_APP_KEY";

            // A new search (no continuation yet) starts from empty lists so results from the
            // previous query are not mixed in.
            if (InoReaderApp.dataManager.continuation.length() < 2 && InoReaderApp.dataManager.modeSearch)
            {
                //clear mListInoArticles and mCategoriesChild lists when starting a new search
                InoReaderApp.dataManager.mListInoArticles.clear();
                InoReaderApp.dataManager.mCategoriesChild.clear();
            }

            // Set before the task starts. While it is true, later calls return early at the
            // mArticlesLoading check above, so two requests never overlap.
            InoReaderApp.dataManager.mArticlesLoading = true;

            String search_item_id = InoReaderApp.dataManager.item_id;
            if (InoReaderApp.dataManager.modeSearch && InoReaderApp.dataManager.searchFilter != null)
            {
                // A global search always queries the root stream. Otherwise the query goes to the
                // stream the search filter names.
                if (InoReaderApp.dataManager.search_global)
                    search_item_id = "state/com.google/root";
                else
                    search_item_id = InoReaderApp.dataManager.searchFilter.resultsInId;
            }

            String str = "";
            if (search_item_id.endsWith("state/com.google/root"))
            {
                    str = InoReaderApp.server_address + "stream/contents?" + oauth + "&" + output + "&" + pictures + "&" + annotations + "&" + summaries;
            }
            else if (search_item_id.endsWith("state/com.google/annotated") || search_item_id.endsWith("state/com.google/annotated"))
            {
                    str = InoReaderApp.server_address+"stream/contents/user/-/"+"state/com.google/annotated"+"?"+ oauth +"&"+output+"&"+pictures+"&"+ annotations +"&"+summaries;
            }
            else if (search_item_id.endsWith("state/com.google/trending"))
            {
                    str = InoReaderApp.server_address+"stream/contents/user/-/"+"state/com.google/trending"+"?"+ oauth +"&"+output+"&"+pictures+"&"+ annotations +"&"+summaries;
                if (currentTrending == 0)
                    str += "&tab=hot";
                else if (currentTrending == 1)
                    str += "&tab=day";
                else if (currentTrending == 2)
                    str += "&tab=top_week";
            }
            else if (search_item_id.endsWith("state/com.google/recently-read"))
            {
                    str = InoReaderApp.server_address + "stream/contents/user/-/" + "state/com.google/recently-read" + "?" + oauth + "&" + output + "&" + pictures + "&" + annotations + "&" + summaries;
            }
            else if (search_item_id.endsWith("state/com.google/saved-web-pages"))
            {
                    str = InoReaderApp.server_address + "stream/contents/user/-/" + "state/com.google/saved-web-pages" + "?" + oauth + "&" + output + "&" + pictures + "&" + annotations + "&" + summaries;
            }
            else if (search_item_id.endsWith("state/com.google/starred"))
            {
                    str = InoReaderApp.server_address + "stream/contents/user/-/" + "state/com.google/starred" + "?" + oauth + "&" + output + "&" + pictures + "&" + annotations + "&" + summaries;
            }
            else if (search_item_id.endsWith("state/com.google/tags"))
            {
                // With no extra download parameters the tags stream path is used. Otherwise the
                // root contents endpoint is used with the parameters appended.
                String tags_params = addDownloadParams();
                if (tags_params.length() == 0)
                {
                        str = InoReaderApp.server_address + "stream/contents/user/-/" + "state/com.google/tags" + "?" + oauth + "&" + output + "&" + pictures + "&" + annotations + "&" + summaries;
                }
                else
                {
                        str = InoReaderApp.server_address+"stream/contents?"+oauth+"&"+output+"&"+pictures+"&"+annotations+"&"+summaries+tags_params;
                }
            }
            else if (search_item_id.endsWith("state/com.google/searches"))
            {
                    str = InoReaderApp.server_address + "stream/contents/user/-/" + "state/com.google/searches" + "?" + oauth + "&" + output + "&" + pictures + "&" + annotations + "&" + summaries;
            }
            else if (search_item_id.startsWith("feed/") || search_item_id.startsWith("user/-/team/") ||
                    search_item_id.equals("user/-/state/com.google/broadcast") || search_item_id.startsWith("user/-/channel/"))
            {
                String itid = "";
                // If encoding fails, itid stays "" and the request goes to "stream/contents/" with
                // no stream id.
                try { itid = URLEncoder.encode(search_item_id, "utf-8"); } catch(Exception e){}
                    str = InoReaderApp.server_address + "stream/contents/" + itid + "?" + oauth + "&" + output + "&" + pictures + "&" + annotations + "&" + summaries;
            }
            else if (search_item_id.contains("/label/"))
            {
                String itid = "";
                try { itid = URLEncoder.encode(search_item_id, "utf-8"); } catch(Exception e){}
                    str = InoReaderApp.server_address + "stream/contents/" + itid + "?" + oauth + "&" + output + "&" + pictures + "&" + annotations + "&" + summaries;
            }

            if (InoReaderApp.dataManager.modeSearch && InoReaderApp.dataManager.searchFilter != null)
                str += "&search_feed_popularity=" + InoReaderApp.dataManager.searchFilter.articlesFrom +
                        "&search_match=" + InoReaderApp.dataManager.searchFilter.match +
                        "&search_filters=" + InoReaderApp.dataManager.searchFilter.searchIn +
                        "&search_order=" + InoReaderApp.dataManager.searchFilter.sortBy +
                        "&search_range=" + InoReaderApp.dataManager.searchFilter.age +
                        "&search_range_from=" + InoReaderApp.dataManager.searchFilter.rangeFrom +
                        "&search_range_to=" + InoReaderApp.dataManager.searchFilter.rangeTo +
                        "&sl=" + InoReaderApp.dataManager.searchFilter.sl;

            int sort_order = InoReaderApp.settings.GetArticlesSortOrder();
            if (sort_order == 1)
                str = str + "&r=o";
            else if (sort_order == 2)
                str = str + "&r=m";

            // The unread-only exclusion is not added in search mode or for annotated items. The
            // starred inclusion is skipped for saved web pages.
            int filter = InoReaderApp.settings.GetArticlesFilter();// 1-unread only, 2-starred
            if (filter == 1)
            {
                //do not add the op in search mode
                if (!InoReaderApp.dataManager.modeSearch && !search_item_id.endsWith("state/com.google/annotated"))
                    str = str + "&xt=user/-/state/com.google/read";
            }
            else if (filter == 2)
            {
                if (!search_item_id.endsWith("state/com.google/saved-web-pages"))
                    str = str + "&it=user/-/state/com.google/starred";
            }

            // Grouping by feed applies only outside search, with unread-only filtering, and for
            // aggregate streams. Single feeds and the listed special states are excluded.
            if (!InoReaderApp.dataManager.modeSearch && InoReaderApp.settings.GetArticlesGroup() == 1 &&
                    InoReaderApp.settings.GetArticlesFilter() == 1 && !search_item_id.startsWith("feed/") &&
                            !search_item_id.endsWith("state/com.google/trending") && !search_item_id.endsWith("state/com.google/annotated") &&
                    !search_item_id.endsWith("state/com.google/recently-read") && !search_item_id.endsWith("state/com.google/saved-web-pages"))
            {
                //grouped per feed
                str = str + "&groupByFeed=1&feedOrder=" + (InoReaderApp.settings.GetSortAlphabetically() ? "0" : "1");
            }

            str = str + "&n=" + InoReaderApp.settings.GetNumberOfArticlesToPreload();
            // search_query already holds its own "&sq=" prefix, as set in handleIntent, so it is
            // appended as is. When not searching it is expected to be empty.
            str = str + InoReaderApp.dataManager.search_query;

            //add global search param
            if (InoReaderApp.dataManager.search_query.length() > 0 && InoReaderApp.dataManager.search_global)
                str = str + "&globalSearch=1";

            if (InoReaderApp.dataManager.userInfo != null && InoReaderApp.dataManager.userInfo.disableSocial != null &&
                    InoReaderApp.dataManager.userInfo.disableSocial.equals("0"))
            {
                //ask for social stats in articles
                str = str + "&likes=1&comments=1";
            }

            if (InoReaderApp.settings.isDisableLoadingImages())
                str = str + "&disableImages=1";

            if (InoReaderApp.dataManager.userInfo != null && InoReaderApp.dataManager.userInfo.imageProxyEnabled.equals("1"))
                str = str + "&imageProxy=1";

            if (!InoReaderApp.dataManager.isFreeOrSupporterUser())
                str = str + "&versions=1";

            str = str + InoReaderApp.dataManager.art_req_nt;

            // Any continuation shorter than two characters counts as none. It is normalised to ""
            // so that no "&c=" is appended and the skeleton branch below is reached.
            if (InoReaderApp.dataManager.continuation.length() < 2)
                InoReaderApp.dataManager.continuation = "";

            str = str + (InoReaderApp.dataManager.continuation.equals("") ? "" : "&c=" + InoReaderApp.dataManager.continuation);
            str = str + "&" + appId + "&" + appKey;
            if (!InoReaderApp.dataManager.isLogged())
                str = str + "&skip_auth=1";

            // When paging, only a loading row is appended to the existing list. Placeholder rows
            // are added only for a fresh, non-offline, non-pull-to-refresh load.
            if (!InoReaderApp.dataManager.continuation.isEmpty()) {
                AddLoadingItem();
            }
            else if (!InoReaderApp.dataManager.isOfflineItem(search_item_id) && !swipeToLoadLayout.isRefreshing())
            {
                filter = InoReaderApp.settings.GetArticlesFilter();
                // At most 20 placeholder rows, cut down to the known unread or starred count so an
                // almost empty stream does not flash a full page. If the count is 0 or negative,
                // none are added.
                int skeletonCount = 20;
                switch(filter)
                {
                    case 1:
                        //unread
                        if (search_item_id.equals("state/com.google/root"))
                            skeletonCount = Math.min(skeletonCount, InoReaderApp.dataManager.getUnredCount("state/com.google/root"));
                        else if (search_item_id.equals("state/com.google/starred"))
                            skeletonCount = Math.min(skeletonCount, InoReaderApp.dataManager.starredCount);
                        else {
                            // Only the first subscription whose id matches limits the count. If no
                            // subscription matches, the cap stays 20.
                            for (InoTagSubscription s: InoReaderApp.dataManager.mDownloadedItems)
                                if (s.id.equals(search_item_id)) {
                                    skeletonCount = Math.min(skeletonCount, s.unread_cnt);
                                    break;
                                }
                        }
                        break;

                    case 2:
                        //starred
                        skeletonCount = Math.min(skeletonCount, InoReaderApp.dataManager.starredCount);
                        break;

                    default:
                        break;
                }
                Log.i("INOREADER", "skeletonCount = " + skeletonCount);
                if (skeletonCount > 0) {
                    for (int i=0; i<skeletonCount; ++i) {
                        InoFeedArticle article = new InoFeedArticle();
                        article.visual = Constants.LISTITEM_ART_SKELETON;
                        InoReaderApp.dataManager.mListInoArticles.add(article);
                    }
                    adapter_articles.notifyDataSetChanged();
                }
            }

            giat = new GetInoArticlesTask(str, null);
            giat.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
        else if (InoReaderApp.dataManager.item_id.equals("state/com.google/root") || InoReaderApp.dataManager.isOfflineItem(InoReaderApp.dataManager.item_id))
        {
            //load local articles for all articles on the column and if the item is marked as offline
            GetArticlesFromDb();
        }
        else
        {
            if (firstLoad)
                showNoConnectionItem();
        }
    }

    public void DownloadOlderArticles()
    {
        Log.i("INOREADER", "DownloadOlderArticles");
        if (!InoReaderApp.isOnline() || InoReaderApp.dataManager.connectionProblem)
        {
            InoToast.show(activity, activity.getResources().getString(R.string.check_connection), Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
            return;
        }

        String search_item_id = InoReaderApp.dataManager.item_id;
        if (InoReaderApp.dataManager.isOfflineItem(search_item_id) && !InoReaderApp.dataManager.mArticlesLoading)
        {
            long nt = 0;

            if (!InoReaderApp.dataManager.modeSearch)
            {
                // Walks backwards from the tail to find the oldest non-favourite article, whose
                // timestampUsec becomes the "&nt=" cutoff. Favourite articles found at the tail on
                // the way are removed from the list. If nothing qualifies, nt stays 0.
                ListIterator<InoFeedArticle> iter = InoReaderApp.dataManager.mListInoArticles.listIterator(InoReaderApp.dataManager.mListInoArticles.size());
                while(iter.hasPrevious())
                {
                    InoFeedArticle article = iter.previous();
                    if (article.visual < 0)
                        continue; //skip non-article items

                    if (article.category_fav == 0)
                    {
                        nt = article.timestampUsec;
                        break;
                    }
                    else
                        iter.remove();  //drop favourite articles from the tail of the list
                }

                // Removing tail items can leave article_idx past the end, so it is clamped to the
                // last index. On an empty list it becomes -1.
                if (InoReaderApp.dataManager.article_idx >= InoReaderApp.dataManager.mListInoArticles.size())
                    InoReaderApp.dataManager.article_idx = InoReaderApp.dataManager.mListInoArticles.size() - 1;

                adapter_articles.notifyDataSetChanged();
            }
            else
            {
                // Search mode has no list tail to page from, so the cutoff is "now", scaled from
                // milliseconds to microseconds to match timestampUsec. For example, 1,000 ms
                // becomes 1,000,000.
                nt = System.currentTimeMillis();
                nt *= 1000;
                InoReaderApp.dataManager.mListInoArticles.clear();
                adapter_articles.notifyDataSetChanged();
            }

            downloadOlderArticles = true;
            InoReaderApp.dataManager.art_req_nt = "&nt=" + Long.toString(nt);
            // "O" is longer than one character, so the continuation check in GetArticles keeps it
            // and sends "&c=O". A shorter value would be reset to "" and treated as a fresh load.
            InoReaderApp.dataManager.continuation = "O";
            InoReaderApp.dataManager.mDone = false;
            // Passes firstLoad=false, so a connection problem makes GetArticles skip the network
            // branch rather than bypass the check.
            GetArticles(false);
        }
    }

    void GetArticlesFromDb()
    {
        //load local articles for all articles on the column and if the item is marked as offline
        if (!InoReaderApp.dataManager.item_id.equals("state/com.google/root") && !InoReaderApp.dataManager.isOfflineItem(InoReaderApp.dataManager.item_id)) {
            showNoConnectionItem();
            return;
        }

        InoReaderApp.dataManager.mArticlesLoading = true;

        // The list is cleared only for the first page (offset 0) and not during a pull-to-refresh.
        // Later pages append to it.
        if (InoReaderApp.dataManager.dbOfset == 0 && !swipeToLoadLayout.isRefreshing())
        {
            InoReaderApp.dataManager.mListInoArticles.clear();
        }

        // Clearing these stops a later GetArticles call from reusing a network continuation or an
        // "&nt=" cutoff after a database load.
        InoReaderApp.dataManager.continuation = "";
        InoReaderApp.dataManager.art_req_nt = "";

        // An empty list shows the full-screen loader. Otherwise a loading row is added at the end.
        if (InoReaderApp.dataManager.mListInoArticles.size() < 1)
            rlLoadArticles.setVisibility(View.VISIBLE);
        else
            AddLoadingItem();

        // Offset 0 starts from the newest article (time and id 0). Later pages continue after the
        // last loaded article.
        Long artTime = InoReaderApp.dataManager.dbOfset == 0 ? 0 : InoReaderApp.dataManager.getLastArtTime();
        Long artId = InoReaderApp.dataManager.dbOfset == 0 ? 0 : InoReaderApp.dataManager.getLastArtId();

        Log.i("INOREADER",  " GetArticlesFromDb: " + InoReaderApp.dataManager.item_id + " : " + InoReaderApp.settings.GetNumberOfArticlesToPreload() + " : " + InoReaderApp.dataManager.dbOfset  + " : " + InoReaderApp.dataManager.search_term  + " : " + artTime + " : " + artId);

        giafdb = new GetArticlesFromDbTask(InoReaderApp.dataManager.item_id, InoReaderApp.settings.GetNumberOfArticlesToPreload(),
                InoReaderApp.dataManager.dbOfset, InoReaderApp.dataManager.search_term, artTime, artId);
        giafdb.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    void loadNewOfflineArticles()
    {
        // A guard so only one background read runs at a time. It is cleared on the main thread
        // once results are posted.
        if (loadingNewOfflineArticles)
            return;

        loadingNewOfflineArticles = true;

        // Fetches only articles newer than the current head. If the list is empty or the first
        // entry is not an article, the time is 0.
        final long artTime = InoReaderApp.dataManager.mListInoArticles.size() > 0 &&
                InoReaderApp.dataManager.mListInoArticles.get(0).visual >= 0 ?
                InoReaderApp.dataManager.mListInoArticles.get(0).timestampUsec : 0;

        Thread th = new Thread()
        {
            @Override
            public void run()
            {
                // Reads at most 200 rows on a background thread so the database work and HTML
                // stripping stay off the UI thread.
                final List<InoFeedArticle> articles = InoReaderApp.db.getArticlesWithParentId(InoReaderApp.dataManager.item_id, 200, -1,
                        InoReaderApp.dataManager.search_term, artTime, 0L);

                for (InoFeedArticle a : articles)
                    a.textContent = Html.fromHtml(a.content).toString().replace('\n', ' ').replace('\u00A0', ' ').replace('\uFFFC', ' ').trim();

                // If the fragment has lost its context, the results are discarded and the guard
                // flag stays set.
                if (context != null)
                {
                    Handler mainHandler = new Handler(context.getMainLooper());
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                loadingNewOfflineArticles = false;

                                if (articles.size() > 0) {
                                    // New articles go in front, so a selected index must shift by
                                    // the number inserted to keep pointing at the same article.
                                    // For example, index 3 with 5 inserted becomes 8.
                                    InoReaderApp.dataManager.mListInoArticles.addAll(0, articles);
                                    if (InoReaderApp.dataManager.article_idx >= 0)
                                        InoReaderApp.dataManager.article_idx += articles.size();
                                    // Lets the pager rebuild its pages after the indexes shifted.
                                    Intent i = new Intent("com.obroto.inoreader.PAGER_REFRESH_ARTICLES");
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                                    adapter_articles.notifyDataSetChanged();
                                }

                                // UI work is done only while the fragment is attached. The end
                                // listener checks again, because detaching can happen during the
                                // 250 ms animation.
                                if (isAdded() && viewOfflineSync.getVisibility() == View.VISIBLE) {
                                    viewOfflineSync.setAlpha(1.f);
                                    viewOfflineSync
                                            .animate()
                                            .setDuration(250)
                                            .setInterpolator(new DecelerateInterpolator(1f))
                                            .translationY(viewOfflineSync.getHeight())
                                            .alpha(0f)
                                            .setListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    super.onAnimationEnd(animation);
                                                    if (!isAdded())
                                                        return;
                                                    viewOfflineSync.setVisibility(View.GONE);
                                                    // Restores the offset and alpha after hiding, so the
                                                    // view appears in place the next time it is shown.
                                                    viewOfflineSync.setTranslationY(0);
                                                    viewOfflineSync.setAlpha(1);
                                                }
                                            });
                                }
                            }
                            catch (Exception e) {}
                        }
                    });
                }
            }
        };
        th.start();
    }

    /**
     * Replaces the whole list with the single shared no-connection entry and stops any refresh
     * spinner.
     */
    void showNoConnectionItem()
    {
        swipeToLoadLayout.setRefreshing(false);
        InoReaderApp.dataManager.mListInoArticles.clear();
        InoReaderApp.dataManager.mListInoArticles.add(InoReaderApp.dataManager.item_no_connection);
        updateHeaders(false);
        adapter_articles.notifyDataSetChanged();
    }

    private void handleIntent(Intent intent_)
    {
        final Intent intent = intent_;
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            // A new search is ignored while either loading task reference is set.
            if (giafdb != null || giat != null)
                return; //already searching

            //searching in articles activity
            String query = intent.getStringExtra(SearchManager.QUERY);

            // The query is stored with its parameter name and URL-encoded, ready to append to the
            // request. If encoding fails, the previous query is kept.
            try {InoReaderApp.dataManager.search_query = "&sq=" + URLEncoder.encode(query, "utf-8");}
            catch(Exception e){}

            refreshArticles();

            Thread thr = new Thread(new Runnable() {
                @Override
                public void run()
                {
                }
            });
            thr.start();
        }
        else if (Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            if (giafdb != null || giat != null)
                return; //already searching
        }
    }


	/**
	 * Handles list scroll events: it triggers paging near the bottom and toggles the mark-above
	 * button. Any exception is logged and swallowed so a scroll event cannot crash the screen.
	 */
	public void listArticlesScrolled(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        try {

            firstVisItem = firstVisibleItem;

            // The extra 1 makes the next page load start one row before the true bottom. For
            // example, first=10, visible=10, total=20 gives 21 > 20, so loading starts.
            if (firstVisibleItem + 1 + visibleItemCount > totalItemCount) {

                prevFirstVisibleItem = firstVisibleItem;
                if (InoReaderApp.dataManager.mListInoArticles.size() > 0) {
                    // A negative visual on the first article marks a placeholder list, and paging
                    // from it is skipped.
                    if (InoReaderApp.dataManager.mListInoArticles.get(0).visual < 0)
                        return;
                }

                // mScrolling keeps a second page request from starting while one is already
                // pending. onStop clears it so paging can resume after the fragment returns.
                if (!InoReaderApp.dataManager.mDone && !mScrolling) {

                    mScrolling = true;
                    Log.i("INOREADER", "=== 8 ===GetArticles(): " + firstVisibleItem + ":" + visibleItemCount + ":" + totalItemCount);
                    GetArticles(false);
                }
            }

            // lastItem is only sampled during touch scrolls or when idle, so a fling does not
            // change which row counts as last.
            if (scrollStatus == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || scrollStatus == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                lastItem = list_articles.getLastVisiblePosition();
            }

            if (InoReaderApp.settings.GetShowMarkAboveButton() && !InoReaderApp.dataManager.mArticlesLoading) {
                // Scrolling down shows the mark-above button and scrolling up hides it.
                // prevScrollState holds the first visible item from the previous callback for this
                // comparison.
                if (firstVisibleItem > prevScrollState[0] && llButtonMarkAbove.getVisibility() == View.GONE) {

                    llButtonMarkAbove.setVisibility(View.VISIBLE);
                    if (lastItem != InoReaderApp.dataManager.mListInoArticles.size() && lastItem != InoReaderApp.dataManager.mListInoArticles.size() - 1) {
                        llButtonMarkAbove.setVisibility(View.VISIBLE);
                    }

                } else if (firstVisibleItem < prevScrollState[0] && llButtonMarkAbove.getVisibility() == View.VISIBLE) {

                    llButtonMarkAbove.setVisibility(View.GONE);
                    llButtonMarkAbove.startAnimation(animHide);
                }
            }

            prevScrollState[0] = firstVisibleItem;

        } catch (Exception e) {
            Log.e("INOREADER", "Scroll exception: " + e.toString());
        }
	}

	/**
	 * Animations are cleared and the receiver unregistered before the adapter is freed. The
	 * exception guard keeps a partly built view from stopping the activity and context from being
	 * released.
	 */
	public void onDestroy() {
		super.onDestroy();

		Log.i("INOREADER", "ArticlesFragment onDestroy: ");
		try {
			if (tvOfflineSync != null) {
				tvOfflineSync.clearAnimation();
			}
			if (viewOfflineSync != null) {
				viewOfflineSync.clearAnimation();
			}
			if (bManager != null & bReceiver != null) {
				bManager.unregisterReceiver(bReceiver);
			}
			bReceiver = null;
			bManager = null;
			if (giafdb != null) {
				// cancel(true) interrupts the running tasks. After this, the fields are nulled so
				// no callback reaches this fragment.
				giafdb.cancel(true);
				giafdb = null;
			}
			if (giat != null) {
				giat = null;
			}
			if (gnat != null) {
				gnat.cancel(true);
				gnat = null;
			}
			RemoveLoadingItem();
			list_articles.setAdapter(null);
			adapter_articles.free();
			adapter_articles = null;
			list_articles = null;
			// A Timer cannot be restarted after cancel, so this fragment's timer is finished for
			// good here.
			newArticlesTimer.cancel();

		} catch (Exception e) {
			Log.e("INOREADER", "ArticlesFragment onDestroy exception: " + e.toString());
		}
		activity = null;
		context = null;
	}


 	public void onDetach() {
		super.onDetach();
		Log.i("INOREADER", "ArticlesFragment onDetach");

	}

	/**
	 * Resets the paging state (done flag, continuation tokens and database offset) before a forced
	 * reload. Otherwise GetArticles would continue from the old page.
	 */
	public void refreshArticles() {
		InoReaderApp.dataManager.mDone = false;
		InoReaderApp.dataManager.continuation = "";
		InoReaderApp.dataManager.art_req_nt = "";
		InoReaderApp.dataManager.dbOfset = 0;
		Log.i("INOREADER", "=== 9 ===GetArticles()");
		GetArticles(true);
	}


	public void onStart() {
        super.onStart();
		Log.i("INOREADER", "ArticlesFragment onStart");

		InoReaderApp.dataManager.item_filter_id = "";
		InoReaderApp.dataManager.item_filter_status = 0;
		// Only feed subscriptions carry a filter. The first one matching the current item supplies
		// the filter id and state.
		for (InoTagSubscription tag : InoReaderApp.dataManager.mDownloadedItems) {
			if (tag.id.startsWith("feed/") && InoReaderApp.dataManager.item_id.equals(tag.id)) {
				InoReaderApp.dataManager.item_filter_id = tag.filterId;
				InoReaderApp.dataManager.item_filter_status = tag.filterState;
				updateHeaders(false);
				break;
			}
		}

		// Banner text for newly added offline articles: "1" uses the singular string, 2 to 19 show
		// the count, and 20 or more show "20+".
		if (offlineItem != null && offlineItem.addedArticlesCount > 0) {
			String sText = "";
			if (offlineItem.addedArticlesCount == 1) {
				sText = "1 " + getResources().getString(R.string.txt_new_article);
			} else {
				if (offlineItem.addedArticlesCount < 20) {
					sText = offlineItem.addedArticlesCount + " " + getResources().getString(R.string.txt_new_articles);
				} else {
					sText = "20+ " + getResources().getString(R.string.txt_new_articles);
				}
			}
			viewNewArticles.setText(sText);
			float fShowY = viewNewArticles.getY();
			// The banner slides down to maxScroll over 250 ms, but only if it is currently above
			// that point.
			if (fShowY < maxScroll) {
				ValueAnimator animator = ValueAnimator.ofInt((int)fShowY, maxScroll).setDuration(250);
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						Integer value = (Integer)animation.getAnimatedValue();
						viewNewArticles.setY(value);
					}
				});

				AnimatorSet animat = new AnimatorSet();
				animat.play(animator);
				animat.setInterpolator(new DecelerateInterpolator());
				animat.start();
			}
		}

    }


	public void onAttach(Context context) {
		super.onAttach(context);

	}

	public void onStop() {
		super.onStop();
		Log.i("INOREADER", "ArticlesFragment onStop");

		// Background loads end when the fragment stops. Clearing mScrolling lets paging start
		// again after a restart.
		if (giafdb != null) {
			giafdb.cancel(true);
			giafdb = null;
		}
		if (giat != null) {
			giat = null;
		}
		if (gnat != null) {
			gnat.cancel(true);
			gnat = null;
		}
		RemoveLoadingItem();
		mScrolling = false;
	}

	public void onResume() {
		super.onResume();

        Log.i("INOREADER", "ArticlesFragment onResume");

        if (InoReaderApp.settings.GetEnableGoogleAnalytics()) {
				InoReaderApp app = (InoReaderApp)getActivity().getApplication();
				app.trackView(context, "Articles Screen");
		}

		setActionBarState();

		MainActivity.mNavigationDrawerFragment.setDrawerState(true);
		InoReaderApp.dataManager.isArticleView = true;
        InoReaderApp.isSubscribed = true;

		ArtRefreshList.refreshNow = true;

		// Starred, trending, annotated, recently-read and saved-web-pages streams count as star
		// screens.
		if (InoReaderApp.dataManager.item_id.endsWith("state/com.google/starred") ||
		    InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending") ||
		    InoReaderApp.dataManager.item_id.endsWith("state/com.google/annotated") ||
		    InoReaderApp.dataManager.item_id.endsWith("state/com.google/recently-read") ||
		    InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages") ) {
			starScreen = true;
		} else {
			starScreen = false;
		}

		for (InoFeedArticle article : InoReaderApp.dataManager.mListInoArticles) {
			if (article.visual == Constants.LISTITEM_LOADING) {
				InoReaderApp.dataManager.mListInoArticles.remove(article);
			}
		}

		adapter_articles.notifyDataSetChanged();
		
		ShowUnreadValue();

		if (InoReaderApp.dataManager.modeSearch) {

			AddSearchHeader();
			// Only tab indexes 1 and 2 change the search scope. Index 0 keeps the current scope.
			if (InoReaderApp.dataManager.search_tab_idx > 0 && InoReaderApp.dataManager.search_tab_idx < 3) {
				scope_idx = InoReaderApp.dataManager.search_tab_idx;
				setScopeColors();
			}
			
		} else {
			RemoveSearchHeader();
		}


		// Scroll to position from last closed folder or feed
		if (InoReaderApp.dataManager.loadNextUnreadSection) {

			InoReaderApp.dataManager.loadNextUnreadSection = false;
			InoReaderApp.dataManager.articlesScrollY = 0;
			savedArticleIdx = -1;
			loadNextUnreadSection();

		} else {
		    try {
                // The position is restored only if the user opened a different article than the
                // one selected at pause.
                if (savedArticleIdx >= 0 && savedArticleIdx != InoReaderApp.dataManager.article_idx) {
                    // An offset larger than the list height would push the row off screen, so the
                    // row is aligned to the top instead.
                    if (InoReaderApp.dataManager.articlesScrollY > list_articles.getHeight()) {
                        InoReaderApp.dataManager.articlesScrollY = 0;
                    }

                    Log.i("INOREADER", "====== list_articles.getHeaderViewsCount = " + list_articles.getHeaderViewsCount());

                    int selPos = InoReaderApp.dataManager.article_idx;
                    // In card view, list rows hold several articles, so the article index is
                    // divided by cards per row. For example, article 7 with 2 cards per row is row
                    // 3. On phones only the 2-per-row layout is divided.
                    if (!InoReaderApp.isTablet) {
                        if (adapter_articles.viewType == 2 && adapter_articles.cardsPerRow == 2) {
                            selPos = InoReaderApp.dataManager.article_idx / 2;
                        } else {
                            selPos = InoReaderApp.dataManager.article_idx;
                        }
                    } else {
                        if (adapter_articles.viewType == 2) {
                            selPos = InoReaderApp.dataManager.article_idx / adapter_articles.cardsPerRow;
                        }
                    }

                    final int finalPos = selPos;
                    if (adapter_articles.viewType == 2) {
                        list_articles.setSelection(finalPos);
                    } else {
                        list_articles.setSelectionFromTop(finalPos, InoReaderApp.dataManager.articlesScrollY);
                    }
                    // The same selection is applied again after 500 ms. Rows laid out after this
                    // resume can shift the first placement.
                    list_articles.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (adapter_articles.viewType == 2) {
                                    list_articles.setSelection(finalPos);
                                } else {
                                    list_articles.setSelectionFromTop(finalPos, InoReaderApp.dataManager.articlesScrollY);
                                }
                            } catch (Exception e) {}
                        }
                    }, 500);

                }
            } catch (Exception e) {}
			// The saved offset is used once and then cleared.
			InoReaderApp.dataManager.articlesScrollY = 0;
		}

		if (InoReaderApp.dataManager.reloadArticles) {

			// These are the same paging resets as refreshArticles. They must happen before
			// GetArticles(true) so the reload starts from the first page.
			InoReaderApp.dataManager.mDone = false;
			InoReaderApp.dataManager.continuation = "";
			InoReaderApp.dataManager.art_req_nt = "";
			InoReaderApp.dataManager.dbOfset = 0;

			// An item id of "/article/" with a folder set means the view came from a single
			// article. It falls back to the folder, and the folder is kept only when it is a
			// label.
			if (InoReaderApp.dataManager.item_id.equals("/article/") && InoReaderApp.dataManager.folder_id.length() > 0) {
				InoReaderApp.dataManager.item_id = InoReaderApp.dataManager.folder_id;
				if (!InoReaderApp.dataManager.folder_id.contains("/label/")) {
					InoReaderApp.dataManager.folder_id = "";
				}
				if (InoReaderApp.dataManager.item_id.equals("state/com.google/root")) {
					InoReaderApp.dataManager.item_title = getResources().getString(R.string.item_all_articles);
				} else {
					for (InoTagSubscription subscription : InoReaderApp.dataManager.mDownloadedItems) {
						if (subscription.id.equals(InoReaderApp.dataManager.item_id)) {
							InoReaderApp.dataManager.item_title = subscription.title;
							break;
						}
					}
				}
			}
			getActivity().invalidateOptionsMenu();

			GetArticles(true);

			// The flag is cleared after the reload has been requested, so later resumes keep the
			// list as it is.
			InoReaderApp.dataManager.reloadArticles = false;
		}
		
		// When a toast is covering the bottom, the floating mark-all button is raised so it sits
		// just above the toast. For example, a parent height of 1000, a button height of 100 and a
		// toast height of 150 give y = 750.
		if (InoReaderApp.settings.GetFloatingMarkAll() && buttonMark.getVisibility() == View.VISIBLE) {
			if (InoToast.isShown() && InoToast.activityToUse == getActivity()) {
				float tbSize = ((View) buttonMark.getParent()).getHeight();
				float tbY = ((View) buttonMark.getParent()).getTop();
				ViewGroup.MarginLayoutParams layoutParameters = (ViewGroup.MarginLayoutParams) buttonMark.getLayoutParams();
				int toastHeight = (int)InoToast.getHeight();
				float fButtonY = buttonMark.getY() + buttonMark.getHeight();
				if (fButtonY > (tbSize - toastHeight)) {
					buttonMark.setY(tbSize - buttonMark.getHeight() - toastHeight);
				}
			} else if (InoButtonToast.isShown() && InoButtonToast.activityToUse == getActivity()) {
				float tbSize = ((View) buttonMark.getParent()).getHeight();
				float tbY = ((View) buttonMark.getParent()).getTop();
				ViewGroup.MarginLayoutParams layoutParameters = (ViewGroup.MarginLayoutParams) buttonMark.getLayoutParams();
				int toastHeight = (int)InoButtonToast.getHeight();
				float fButtonY = buttonMark.getY() + buttonMark.getHeight();
				if (fButtonY > (tbSize - toastHeight)) {
					buttonMark.setY(tbSize - buttonMark.getHeight() - toastHeight);
				}
			}
		}

		textTitle.setText(InoReaderApp.dataManager.item_title);

		updateOfflineUI();
	}

    public void onPause() {
        super.onPause();
        
        Log.i("INOREADER", "ArticlesFragment onPause");

		// Flags are reset on pause so the pull-to-refresh list starts clean when the screen
		// returns.
		ArtRefreshList.refreshNow = true;
		ArtRefreshList.mIsRefreshing = false;

		llButtonMarkAbove.setVisibility(View.GONE);
        
		// Save scroll position
		int firstVisPos = list_articles.getFirstVisiblePosition();
		// The child index is relative to the first visible row. If the selected article is off
		// screen, getChildAt returns null and the offset falls back to 0.
		final View childView = list_articles.getChildAt(InoReaderApp.dataManager.article_idx - firstVisPos);
		if (childView != null) {
			InoReaderApp.dataManager.articlesScrollY = childView.getTop();
		} else {
			InoReaderApp.dataManager.articlesScrollY = 0;
		}
		// onResume compares this index against the current article_idx to decide whether to scroll
		// back.
		savedArticleIdx = InoReaderApp.dataManager.article_idx;
    }
 
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	/**
	 * The offline toggle is shown only for starred, annotated, saved-web-pages, feeds and labels.
	 * A saved offline item shows either sync progress or the "on" icon. Without one, the "off"
	 * icon is tinted with the theme text color.
	 */
	void updateOfflineUI() {

		if (InoReaderApp.dataManager.item_id.startsWith("state/com.google/starred") ||
				InoReaderApp.dataManager.item_id.startsWith("state/com.google/annotated") ||
				InoReaderApp.dataManager.item_id.startsWith("state/com.google/saved-web-pages") ||
				InoReaderApp.dataManager.item_id.startsWith("feed/") ||
				InoReaderApp.dataManager.item_id.contains("/label/")) {

			rlOffline.setVisibility(View.VISIBLE);

			offlineItem = InoReaderApp.dataManager.getSavedOfflineItem(InoReaderApp.dataManager.item_id);

			if (offlineItem != null) {

				if (offlineItem.syncing) {
					pbOffline.setVisibility(View.VISIBLE);
					llPbOffline.setVisibility(View.VISIBLE);
					pbOffline.setProgress(offlineItem.percentComplete);
					imgOffline.setVisibility(View.GONE);
				} else {
					pbOffline.setVisibility(View.GONE);
					llPbOffline.setVisibility(View.GONE);
					imgOffline.setVisibility(View.VISIBLE);
					imgOffline.setImageResource(R.drawable.ud_offline_mode_on);
					// A color filter of 0 clears the theme tint that the "off" state applies.
					imgOffline.setColorFilter(0);
				}

			} else {
				pbOffline.setVisibility(View.GONE);
				llPbOffline.setVisibility(View.GONE);
				imgOffline.setVisibility(View.VISIBLE);
				imgOffline.setImageResource(R.drawable.ud_offline_mode_off);
				imgOffline.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
			}

		} else {
			rlOffline.setVisibility(View.GONE);
		}

	}

	/**
	 * Polls the server for ids of articles newer than the top of the list. It bails out in search
	 * mode, offline, on a connection problem, when not logged in, or once 20 or more new articles
	 * are already counted, since the banner only shows up to "20+".
	 */
	public void checkForNewArticles() {
        if (InoReaderApp.dataManager.modeSearch)
            return;

        if (!InoReaderApp.isOnline())
            return;

        if (InoReaderApp.dataManager.connectionProblem)
            return;

        if (!InoReaderApp.dataManager.isLogged())
            return;

        if (newArticlesCount > 19)
            return;

        // New-article checks only run for sort order 0. With any other order, the first article is
        // not necessarily the newest, so its timestamp is no usable bound.
        if (InoReaderApp.settings.GetArticlesSortOrder() != 0)
            return;

        // With grouping mode 1, only the root stream and single feeds are polled.
        if (InoReaderApp.settings.GetArticlesGroup() == 1 &&
                !InoReaderApp.dataManager.item_id.endsWith("state/com.google/root") &&
                !InoReaderApp.dataManager.item_id.startsWith("feed/")) {
            return;
        }

        try {
            // The newest loaded article's timestampUsec is the lower bound. With an empty list it
            // stays 0.0, so every article in the stream counts as new.
            double timestamp = 0.0;
            if (InoReaderApp.dataManager.mListInoArticles.size() > 0)
                timestamp = InoReaderApp.dataManager.mListInoArticles.get(0).timestampUsec;

            String urlString = "";
            if (InoReaderApp.dataManager.item_id.endsWith("state/com.google/root")) {
                urlString = InoReaderApp.server_address + "stream/items/ids?ino=reader&output=json&s=user/-/state/com.google/root";
            } else if (InoReaderApp.dataManager.item_id.endsWith("state/com.google/starred")) {
                urlString = InoReaderApp.server_address + "stream/items/ids?ino=reader&output=json&s=user/-/state/com.google/starred";
            } else if (InoReaderApp.dataManager.item_id.endsWith("state/com.google/annotated")) {
                urlString = InoReaderApp.server_address + "stream/items/ids?ino=reader&output=json&s=user/-/state/com.google/annotated";
            } else if (InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending")) {
                urlString = InoReaderApp.server_address + "stream/items/ids?ino=reader&output=json&s=user/-/state/com.google/trending";
            } else if (InoReaderApp.dataManager.item_id.endsWith("state/com.google/recently-read")) {
                urlString = InoReaderApp.server_address + "stream/items/ids?ino=reader&output=json&s=user/-/state/com.google/recently-read";
            } else if (InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages")) {
                urlString = InoReaderApp.server_address + "stream/items/ids?ino=reader&output=json&s=user/-/state/com.google/saved-web-pages";
            } else if (InoReaderApp.dataManager.item_id.endsWith("state/com.google/tags")) {
                urlString = InoReaderApp.server_address + "stream/items/ids?ino=reader&output=json&s=user/-/state/com.google/tags";
            } else if (InoReaderApp.dataManager.item_id.endsWith("state/com.google/searches")) {
                urlString = InoReaderApp.server_address + "%@stream/items/ids?ino=reader&output=json&s=user/-/state/com.google/searches";
            } else if (InoReaderApp.dataManager.item_id.startsWith("feed/")) {
                urlString = InoReaderApp.server_address + "stream/items/ids?ino=reader&output=json&s=" + URLEncoder.encode(InoReaderApp.dataManager.item_id);
            } else if (InoReaderApp.dataManager.item_id.contains("/label/")) {
                urlString = InoReaderApp.server_address + "stream/items/ids?ino=reader&output=json&s=" + URLEncoder.encode(InoReaderApp.dataManager.item_id);
            }

            // Item ids that match none of the known streams leave the URL empty, and then no
            // request is sent.
            if (!urlString.isEmpty()) {

                // n=20 caps the response at twenty ids, which matches the "20+" ceiling in
                // onStart. ot takes the timestamp, for example 1.5E15 written by String.valueOf as
                // "1.5E15".
                urlString += "&n=20&includeAllDirectStreamIds=false&ot=" + String.valueOf(timestamp);

                // Articles filter: 1 - unread only, 2 - starred only
                int ixmode = InoReaderApp.settings.GetArticlesFilter();

                // In unread-only mode, annotated streams keep read articles, so the read-state
                // exclusion is not added for them.
                if (ixmode == 1) {
                    // Unread only
                    if (!InoReaderApp.dataManager.item_id.endsWith("state/com.google/annotated")) {
                        urlString += "&xt=user/-/state/com.google/read";
                    }
                } else if (ixmode == 2) {
                    // Starred only
                    urlString += "&it=user/-/state/com.google/starred";
                }

                gnat = new GetNewArticlesCountTask(urlString, null);
                gnat.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }

        } catch (Exception e) {
            return;
        }
    }

    @Override
    public boolean keyDownProcessed(int keyCode, KeyEvent event)
    {
        return false;
    }

    @Override
    public boolean keyUpProcessed(int keyCode, KeyEvent event)
    {
        return false;
    }
    // ------------------------------------------------------------------------------------------------------

    void showDialogSizes()
    {
        final Activity act = getActivity();

        LinearLayout layout = new LinearLayout(act);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText boxTitleSize = new EditText(act);
        boxTitleSize.setText(String.valueOf(adapter_articles.titleSize));
        boxTitleSize.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(boxTitleSize);

        final EditText boxContentSize = new EditText(act);
        boxContentSize.setText(String.valueOf(adapter_articles.contentSize));
        boxContentSize.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(boxContentSize);

        final EditText boxDateSize = new EditText(act);
        boxDateSize.setText(String.valueOf(adapter_articles.dateSize));
        boxDateSize.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(boxDateSize);

        final EditText boxMaxLines = new EditText(act);
        boxMaxLines.setText(String.valueOf(adapter_articles.maxLines));
        boxMaxLines.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(boxMaxLines);

        AlertDialog.Builder builder = new AlertDialog.Builder(act, Colors.dialog_theme[Colors.currentTheme]);
        builder.setView(layout);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Any box left empty makes parseInt throw here; the input type limits entry to
                // digits but not to non-empty text.
                int titleSize = Integer.parseInt(boxTitleSize.getText().toString());
                int contentSize = Integer.parseInt(boxContentSize.getText().toString());
                int dateSize = Integer.parseInt(boxDateSize.getText().toString());
                int maxLines = Integer.parseInt(boxMaxLines.getText().toString());

                Log.i("INOREADER", "Sizes: [" + titleSize + "][" + contentSize + "][" + dateSize + "][" + maxLines +
                        "]");

                adapter_articles.titleSize = titleSize;
                adapter_articles.contentSize = contentSize;
                adapter_articles.dateSize = dateSize;
                adapter_articles.maxLines = maxLines;
                adapter_articles.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    // ------------------------------------------------------------------------------------------------------

    void cancelArticlesDownload()
    {
        RemoveLoadingItem();
        if (giafdb != null)
        {
            giafdb.cancel(true);
            // Calling onPostExecute by hand with an empty result lets the task's own completion
            // code run its cleanup even though cancel() stops the normal callback; the field is
            // then cleared so a later download is not seen as running.
            giafdb.onPostExecute(new ArrayList<>());
            giafdb = null;
        }
        if (giat != null)
        {
            giat.cancel(true);
            // Same pattern for the network task: a failed result is fed in so its end-of-load
            // handling runs once.
            InoFeedArticleResult inofar = new InoFeedArticleResult();
            inofar.success = false;
            giat.onPostExecute(inofar);
            giat = null;
        }
    }

    // ------------------------------------------------------------------------------------------------------

    void styleScopeButtons(boolean anim)
    {
        if (anim)
        {
            // The selector spans one of the scope buttons: width is the container width split
            // evenly, less 2dp on each side, so with a 300px container and two buttons each slot
            // is 150px.
            int btnWidth = rlSelectedButton.getWidth() / scopeButtons.length;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(btnWidth - UIutils.dp2px(4), UIutils.dp2px(28));
            lp.setMargins(prev_scope_idx * btnWidth + UIutils.dp2px(2), UIutils.dp2px(2), UIutils.dp2px(0), UIutils.dp2px(0));

            final RelativeLayout.LayoutParams params = lp;
            final int oldLeftMargin = prev_scope_idx * btnWidth + UIutils.dp2px(2);
            final int newLeftMargin = scope_idx * btnWidth + UIutils.dp2px(2);

            Animation a = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t)
                {
                    // Left margin moves linearly in interpolated time from the old slot to the new
                    // one; the same params object is reused and reapplied on every frame.
                    params.leftMargin = (int) (oldLeftMargin + (newLeftMargin - oldLeftMargin) * interpolatedTime);
                    viewSelectedButton.setLayoutParams(params);
                }
            };
            a.setDuration(250);
            a.setInterpolator(new DecelerateInterpolator(1.0f));
            viewSelectedButton.startAnimation(a);
        }
        else
        {
            // Without animation the width is read after 250ms, presumably after layout, since
            // getWidth() is 0 before the container is measured. The null check covers the view
            // being torn down in that window.
            InoReaderApp.mainHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (rlSelectedButton != null)
                    {
                        int btnWidth = rlSelectedButton.getWidth() / scopeButtons.length;
                        RelativeLayout.LayoutParams lp =
                                new RelativeLayout.LayoutParams(btnWidth - UIutils.dp2px(4), UIutils.dp2px(28));
                        lp.setMargins(scope_idx * btnWidth + UIutils.dp2px(2), UIutils.dp2px(2), UIutils.dp2px(0),
                                UIutils.dp2px(0));
                        viewSelectedButton.setLayoutParams(lp);
                    }
                }
            }, 250);
        }
    }

    // ------------------------------------------------------------------------------------------------------

    void setBarTitle(boolean forced)
    {
        int pos = UIutils.listViewScrollOffset(list_articles);
        int listTop = pos + list_articles.getPaddingTop();
        if (isTrending)
        {
            // In trending mode the top strip scrolls with the list until it is 28dp up, then stays
            // pinned at -28dp, leaving only the lower part in view.
            if (listTop < UIutils.dp2px(28))
            {
                topView.setY(-listTop);
            }
            else
            {
                topView.setY(-UIutils.dp2px(28));
            }
        }

        String newTitle;
        // Below 24dp of scroll the bar shows a blank title (a single space, not empty) and the
        // list's own title stays in view; past that the stream title moves into the action bar.
        if (listTop < UIutils.dp2px(TITLE_PULL_LIMIT))
        {
            topLine.setVisibility(View.INVISIBLE);
            newTitle = " ";
        }
        else
        {
            newTitle = InoReaderApp.dataManager.item_title;
            topLine.setVisibility(isTrending ? View.INVISIBLE : View.VISIBLE);
        }

        // Skips reanimating when the title has not changed, unless the caller forces it.
        if (currentTitle.equals(newTitle) && !forced)
        {
            return;
        }

        TextView titleView = textTitle;
        if (isTrending)
        {
            titleView = tvTopTitle;
        }

        currentTitle = newTitle;
        // The in-list title always shows the stream title; only the action bar switches between it
        // and the blank.
        titleView.setText(InoReaderApp.dataManager.item_title);

        final ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        SpannableString tt = new SpannableString(newTitle);
        tt.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]), 0, tt.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        tt.setSpan(new TextAppearanceSpan("sans-serif", Typeface.BOLD, UIutils.dp2px(16), null, null), 0, newTitle.length(), 0);

        final TextView tt2 = titleView;
        final View toolbarTitle = getToolbarTitle();
        if (toolbarTitle != null)
        {
            // " " here means the list title is in view: the bar title fades in and the in-list
            // title fades out; otherwise the reverse, with the bar title set at the end of its
            // fade-out.
            if (!currentTitle.equals(" "))
            {
                ab.setTitle(tt);

                AlphaAnimation a = new AlphaAnimation(0, 1);
                a.setDuration(250);
                toolbarTitle.startAnimation(a);
                AlphaAnimation b = new AlphaAnimation(1, 0);
                b.setDuration(250);
                b.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        tt2.setAlpha(0);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }
                });
                titleView.startAnimation(b);
            }
            else
            {
                AlphaAnimation a = new AlphaAnimation(1, 0);
                a.setDuration(250);
                a.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        ab.setTitle(currentTitle);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }
                });
                toolbarTitle.startAnimation(a);

                AlphaAnimation b = new AlphaAnimation(0, 1);
                b.setDuration(250);
                b.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        tt2.setAlpha(1.0f);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }
                });
                titleView.startAnimation(b);
            }
        }
        else
        {
            ab.setTitle(tt);
        }


    }

    // ------------------------------------------------------------------------------------------------------

    private View getToolbarTitle()
    {
        // The toolbar's title TextView has no id to look up, so the first TextView child is taken;
        // null means no title view exists yet and the title is set without animation.
        Toolbar tb = (Toolbar) getActivity().findViewById(R.id.toolbar);
        int tc = tb.getChildCount();
        for (int i = 0; i < tc; i ++) {
            View child = tb.getChildAt(i);
            if (child instanceof TextView) {
                return child;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------------------

    void setupTopView()
    {
        topView = (LinearLayout) view.findViewById(R.id.ll_top_view);
        tvTopTitle = (TextView) view.findViewById(R.id.tv_top_title);
        hsvTopView = (HorizontalScrollView) view.findViewById(R.id.hsv_top_view);
        llTopViewContainer = (LinearLayout) view.findViewById(R.id.ll_top_view_container);
        lineTopView = view.findViewById(R.id.line_top_view);

        topView.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        tvTopTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        lineTopView.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

        llTopViewContainer.removeAllViews();
        // Trending is recognised by the stream id suffix; only then are the three subtopic tabs
        // built and the list padded to leave room for the top strip.
        isTrending = InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending");
        if (isTrending)
        {
            tvTopTitle.setText(activity.getString(R.string.text_1037));

            String[] items = new String[3];
            items[0] = activity.getString(R.string.text_1038);
            items[1] = activity.getString(R.string.text_1039);
            items[2] = activity.getString(R.string.text_1040);

            for (int i = 0; i < items.length; i++)
            {
                RelativeLayout rl = (RelativeLayout) LayoutInflater.from(activity)
                        .inflate(R.layout.item_subtopic, null);
                rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT));
                ((TextView)rl.findViewById(R.id.text_subtopic)).setText(items[i]);
                ((TextView)rl.findViewById(R.id.text_subtopic)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                if (currentTrending == i)
                {
                    rl.findViewById(R.id.line_subtopic).setVisibility(View.VISIBLE);
                    rl.findViewById(R.id.line_subtopic).setBackgroundColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                }
                else
                {
                    rl.findViewById(R.id.line_subtopic).setVisibility(View.INVISIBLE);
                }
                // The tab index is kept as the view tag so the click handler can pick the
                // subtopic; a tap rebuilds the tabs to move the underline and reloads articles.
                rl.setTag(i);
                rl.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        currentTrending = (int) v.getTag();
                        setupTopView();
                        refreshArticles();
                    }
                });
                llTopViewContainer.addView(rl);
            }

            // In search mode the strip is hidden and all the trending padding and margins are
            // zeroed, so the list starts at the top.
            if (InoReaderApp.dataManager.modeSearch)
            {
                topView.setVisibility(View.GONE);
                swipeToLoadLayout.setPadding(0, 0, 0, 0);
                list_articles.setPadding(0, 0, 0, 0);
                UIutils.setMargins(list_articles, 0, 0, 0, 0);
                swipeToLoadLayout.headerView().setPadding(0, 0, 0, 0);
            }
            else
            {
                topView.setVisibility(View.VISIBLE);
                swipeToLoadLayout.setPadding(0, UIutils.dp2px(70), 0, 0);
                list_articles.setPadding(0, UIutils.dp2px(28), 0, 0);
                UIutils.setMargins(list_articles, 0, -UIutils.dp2px(20), 0, 0);
                swipeToLoadLayout.headerView().setPadding(0, UIutils.dp2px(20), 0, 0);
            }
        }
        else
        {
            topView.setVisibility(View.GONE);
        }
    }

    // ------------------------------------------------------------------------------------------------------

    void updateHeaderArtTags()
    {
        if (headerArtTags == null)
        {
            return;
        }

        // Every chip is rebuilt from scratch: the container is emptied, the Flow helper's
        // references are cleared and the helper is re-added, since the Flow lives inside the same
        // ConstraintLayout that removeAllViews just cleared.
        ConstraintLayout cl = headerArtTags.findViewById(R.id.cl_tags_container);
        cl.removeAllViews();
        flowArtTags.setReferencedIds(new int[0]);
        cl.addView(flowArtTags);

        // Clear selected tags button
        boolean flagSelected = false;
        for (InoTagSubscription ts : artTags)
        {
            if (ts.selected)
            {
                flagSelected = true;
                break;
            }
        }
        if (flagSelected)
        {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.header_tags_clear, null);
            LinearLayout button = v.findViewById(R.id.ll_clear_selected_tags);

            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(UIutils.dp2px(16));
            gd.setStroke(UIutils.dp2px(1), Colors.SEPARATOR_COLOR[Colors.currentTheme]);
            button.setBackground(gd);
            ImageView icon = button.findViewById(R.id.img_clear_selected_tags);
            icon.setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            TextView text = button.findViewById(R.id.tv_clear_selected_tags);
            text.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            v.setTag(TAG_BUT_CLEAR_TAGS);
            v.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    butTagTap(v);
                }
            });

            // Flow refers to children by id, so each inflated chip needs its own generated id
            // before it is added to both the layout and the Flow.
            v.setId(View.generateViewId());
            cl.addView(v);
            flowArtTags.addView(v);
        }

        // The loop runs to visibleTagsButtonsCount but skips indices past artTags, so a count
        // larger than the list only shows what exists.
        for (int i = 0; i < visibleTagsButtonsCount; i++)
        {
            if (i < artTags.size())
            {
                InoTagSubscription ts = artTags.get(i);
                View v = LayoutInflater.from(getActivity()).inflate(R.layout.header_tags_but, null);
                LinearLayout button = v.findViewById(R.id.ll_tags_button);

                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(UIutils.dp2px(16));

                TextView t1 = (TextView) button.findViewById(R.id.tv_title);
                t1.setText(ts.title);

                if (ts.selected)
                {
                    t1.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

                    gd.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                }
                else
                {
                    t1.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                    gd.setColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
                    gd.setStroke(UIutils.dp2px(1), Colors.SEPARATOR_COLOR[Colors.currentTheme]);
                }
                button.setBackground(gd);

                v.setTag(i);
                v.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        butTagTap(v);
                    }
                });

                v.setId(View.generateViewId());
                cl.addView(v);
                flowArtTags.addView(v);
            }
        }

        // The whole tag header is hidden when there are no tags, including the clear button.
        headerArtTags.setVisibility(artTags.size() == 0 ? View.GONE : View.VISIBLE);

        TextView t1 = (TextView) headerArtTags.findViewById(R.id.tv_show_more_less);
        // The show more/less control only appears with more than 10 tags. Its label gives the next
        // step size: with 23 tags and 10 visible it offers min(10, 13) = 10 more, with 20 visible
        // it offers 3.
        if (artTags.size() <= TAGS_PAGE_COUNT)
        {
            t1.setVisibility(View.GONE);
        }
        else
        {
            t1.setVisibility(View.VISIBLE);
            if (visibleTagsButtonsCount < artTags.size())
            {
                t1.setText(String.format(getString(R.string.text_1064),
                        String.valueOf(Math.min(TAGS_PAGE_COUNT, artTags.size() - visibleTagsButtonsCount))));
            }
            else
            {
                t1.setText(getString(R.string.text_1065));
            }
            t1.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            t1.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    butTagsShowTap();
                }
            });
        }
    }

    // ------------------------------------------------------------------------------------------------------

    void reloadArtTags()
    {
        // Tag chips are only built for the all-tags stream; other streams leave artTags untouched.
        if (InoReaderApp.dataManager.item_id.equals("state/com.google/tags"))
        {
            // First clear the list
            artTags.clear();

            // Now fill it from the source
            for (InoTagSubscription ts : InoReaderApp.dataManager.mDownloadedItems)
            {
                if (ts.type.equals("tag"))
                {
                    artTags.add(ts);
                }
            }

            // Zero means "not set yet": show the first 10 (or fewer if fewer tags). Otherwise keep
            // the user's expanded count but clamp it to the new size, so a shrunken list cannot
            // leave the count past the end.
            if (visibleTagsButtonsCount == 0)
            {
                visibleTagsButtonsCount = Math.min(TAGS_PAGE_COUNT, artTags.size());
            }
            else
            {
                visibleTagsButtonsCount = Math.min(visibleTagsButtonsCount, artTags.size());
            }

            updateHeaderArtTags();
            adapter_articles.notifyDataSetChanged();
        }
    }

    // ------------------------------------------------------------------------------------------------------

    void butTagsShowTap()
    {
        if (visibleTagsButtonsCount < artTags.size())
        {
            // Expands by at most 10 and never past the list size, so 13 of 23 visible becomes 23.
            visibleTagsButtonsCount = Math.min(visibleTagsButtonsCount + TAGS_PAGE_COUNT, artTags.size());
        }
        else
        {
            // Collapsing never goes below 10. From 25 visible of 25 it drops to 15, then 10; a
            // further tap expands again since 10 < 25.
            visibleTagsButtonsCount = Math.max(TAGS_PAGE_COUNT, visibleTagsButtonsCount - TAGS_PAGE_COUNT);
        }

        updateHeaderArtTags();
        adapter_articles.notifyDataSetChanged();
    }

    // ------------------------------------------------------------------------------------------------------

    void butTagTap(View v)
    {
        // Tag 1000000 marks the "clear selected" chip; tag chips carry their index in artTags, so
        // this value must stay above any possible tag count or a real chip would be read as the
        // clear button.
        if ((int) v.getTag() == TAG_BUT_CLEAR_TAGS)
        {
            for (InoTagSubscription ts : artTags)
            {
                ts.selected = false;
            }

            adapter_articles.notifyDataSetChanged();

            // Resetting done flag, continuation, request token and db offset makes the next
            // GetArticles start from the top instead of paging on from the old filter.
            InoReaderApp.dataManager.mDone = false;
            InoReaderApp.dataManager.continuation = "";
            InoReaderApp.dataManager.art_req_nt = "";
            InoReaderApp.dataManager.dbOfset = 0;

            GetArticles(true);
        }
        else if ((int) v.getTag() < artTags.size())
        {
            // Toggles only the tapped tag. The bound check above drops taps on a chip whose index
            // went past the list after a reload shrank artTags.
            artTags.get((int) v.getTag()).selected ^= true;

            updateHeaderArtTags();
            adapter_articles.notifyDataSetChanged();

            InoReaderApp.dataManager.mDone = false;
            InoReaderApp.dataManager.continuation = "";
            InoReaderApp.dataManager.art_req_nt = "";
            InoReaderApp.dataManager.dbOfset = 0;

            GetArticles(true);
        }
    }

    // ------------------------------------------------------------------------------------------------------

    String addDownloadParams()
    {
        String artTagParams = "";

        if (InoReaderApp.dataManager.item_id.equals("state/com.google/tags"))
        {
            for (InoTagSubscription ts : artTags)
            {
                if (ts.selected)
                {
                    // Each selected tag adds one "&s=" parameter with its id URL-encoded; with no
                    // selection, or outside the tags stream, the result is empty and no filter is
                    // sent.
                    artTagParams += "&s=" + InoReaderApp.dataManager.urlEncode(ts.id);
                }
            }
        }

        return artTagParams;
    }

    // ------------------------------------------------------------------------------------------------------

    /**
     * Reads one page of articles from the local database off the UI thread. It adds grouping
     * headers there, then appends the page to the shared article list on the UI thread.
     */
    class GetArticlesFromDbTask extends AsyncTask<String, int[], List<InoFeedArticle>> {

        String fid;
        int limit;
        int ofset;
        String searchTerm;

        Long lastArtTime;
        Long lastArtId;

        GetArticlesFromDbTask(String f, int l, int o, String s, Long lti, Long li) {
            super();
            fid = f;
            limit = l;
            ofset = o;
            searchTerm = s;
            lastArtTime = lti;
            lastArtId = li;
        }

        @Override
        protected List<InoFeedArticle> doInBackground(String... params) {

            List<InoFeedArticle> itemsFromDb = InoReaderApp.db.getArticlesWithParentId(fid, limit, ofset, searchTerm, lastArtTime, lastArtId);
            for (InoFeedArticle inoFeedArticle : itemsFromDb) {
                // Real articles start with category_seen 0, while inserted headers are created
                // with 1.
                inoFeedArticle.category_seen = 0;
                // Builds a one-line plain-text preview. Newlines, non-breaking spaces and object
                // replacement characters left by image tags all become spaces before trimming.
                String decoded = Html.fromHtml(inoFeedArticle.content).toString().replace('\n', ' ').replace('\u00a0', ' ').replace('\ufffc', ' ').trim();
                inoFeedArticle.textContent = decoded;
            }

            // Insert header items (1001 = per feed, 1002 = per date range) between groups of articles
            if (!InoReaderApp.dataManager.modeSearch) {
                if (InoReaderApp.settings.GetArticlesGroup() != 0) {
                    InoFeedArticle lastInoArticle = null;
                    ListIterator<InoFeedArticle> listIterator = itemsFromDb.listIterator(0);
                    while (listIterator.hasNext()) {

                        InoFeedArticle item = listIterator.next();

                        // Feed headers are added only when a filter is active and the current
                        // stream is not a single feed or one of the listed state streams. The
                        // other grouping modes never pass this test.
                        if (InoReaderApp.settings.GetArticlesGroup() == 1 && InoReaderApp.settings.GetArticlesFilter() != 0 && !InoReaderApp.dataManager.item_id.startsWith("feed/") && !InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending") && !InoReaderApp.dataManager.item_id.endsWith("state/com.google/annotated") && !InoReaderApp.dataManager.item_id.endsWith("state/com.google/recently-read") && !InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages")) {
                            if (lastInoArticle != null) {
                                // A header opens only where the feed changes between neighbours.
                                // lastInoArticle is always assigned a real article, never a
                                // header, so consecutive articles of one feed share a single
                                // header.
                                if (lastInoArticle.visual != Constants.LISTITEM_ART_FEED && !lastInoArticle.origin_id.equals(item.origin_id)) {
                                    InoFeedArticle category = new InoFeedArticle();
                                    category.visual = Constants.LISTITEM_ART_FEED;
                                    category.origin_id = item.origin_id;
                                    category.origin_title = item.origin_title;
                                    category.timestampUsec = item.timestampUsec;
                                    category.crawlTimeMsec = item.crawlTimeMsec;
                                    category.category_seen = 1;
                                    category.category_readed = 1;

                                    try {
                                        // The header icon is taken from the first downloaded
                                        // subscription whose id matches the feed. If none matches,
                                        // or the lookup throws, the header keeps no icon.
                                        for (InoTagSubscription sub : InoReaderApp.dataManager.mDownloadedItems) {
                                            if (category.origin_id.equals(sub.id)) {
                                                category.hrefImageUrl = sub.iconUrl;
                                                break;
                                            }
                                        }
                                    } catch (Exception ignored) {
                                    }

                                    // The header replaces the current article, and the article is
                                    // then re-inserted after it. The cursor ends up past both, so
                                    // the next call to next() returns the following article and
                                    // the new header is never visited.
                                    listIterator.set(category);
                                    listIterator.add(item);
                                }
                            } else {
                                try {
                                    // The first article of a batch has no predecessor in this
                                    // batch, so it is compared with the tail of the list already
                                    // shown. An empty list always gets a header. If the last shown
                                    // entry has visual -101, the entry before it is compared
                                    // instead. Any exception here skips the header rather than
                                    // failing the load.
                                    if (InoReaderApp.dataManager.mListInoArticles.size() == 0 || (InoReaderApp.dataManager.mListInoArticles.lastElement().visual == 0 && !InoReaderApp.dataManager.mListInoArticles.lastElement().origin_id.equals(item.origin_id)) || (InoReaderApp.dataManager.mListInoArticles.lastElement().visual == Constants.LISTITEM_LOADING && (InoReaderApp.dataManager.mListInoArticles.size() > 1 && !InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.mListInoArticles.size() - 2).origin_id.equals(item.origin_id)))) {
                                        InoFeedArticle category = new InoFeedArticle();
                                        category.visual = Constants.LISTITEM_ART_FEED;
                                        category.origin_id = item.origin_id;
                                        category.origin_title = item.origin_title;
                                        category.timestampUsec = item.timestampUsec;
                                        category.crawlTimeMsec = item.crawlTimeMsec;

                                        try {
                                            for (InoTagSubscription sub : InoReaderApp.dataManager.mDownloadedItems) {
                                                if (category.origin_id.equals(sub.id)) {
                                                    category.hrefImageUrl = sub.iconUrl;
                                                    break;
                                                }
                                            }
                                        } catch (Exception ignored) {
                                        }

                                        listIterator.set(category);
                                        listIterator.add(item);
                                    }
                                } catch (Exception ignored) {
                                }
                            }

                        }


                        if (InoReaderApp.settings.GetArticlesGroup() == 2) {

                            if (lastInoArticle != null) {
                                // The same rule as feed grouping, but the key is the date range
                                // label from getArticleRange. The label is computed separately for
                                // each side of the comparison.
                                if (lastInoArticle.visual != Constants.LISTITEM_ART_DATE && !InoReaderApp.dataManager.getArticleRange(getActivity(), lastInoArticle).equals(InoReaderApp.dataManager.getArticleRange(getActivity(), item))) {
                                    InoFeedArticle category = new InoFeedArticle();
                                    category.visual = Constants.LISTITEM_ART_DATE;
                                    category.title = InoReaderApp.dataManager.getArticleRange(getActivity(), item);
                                    category.origin_id = item.origin_id;
                                    category.origin_title = item.origin_title;
                                    category.timestampUsec = item.timestampUsec;
                                    category.crawlTimeMsec = item.crawlTimeMsec;
                                    category.category_seen = 1;
                                    category.category_readed = 1;

                                    try {
                                        for (InoTagSubscription sub : InoReaderApp.dataManager.mDownloadedItems) {
                                            if (category.origin_id.equals(sub.id)) {
                                                category.hrefImageUrl = sub.iconUrl;
                                                break;
                                            }
                                        }
                                    } catch (Exception ignored) {
                                    }

                                    listIterator.set(category);
                                    listIterator.add(item);
                                }
                            } else {
                                try {
                                    // The date-range version of the batch-boundary check: an empty
                                    // list gets a header, and otherwise the first item's range is
                                    // compared with the range of the last shown article, or the
                                    // one before a trailing -101 entry.
                                    if (InoReaderApp.dataManager.mListInoArticles.size() == 0 || (InoReaderApp.dataManager.mListInoArticles.lastElement().visual == 0 && !InoReaderApp.dataManager.getArticleRange(getActivity(), InoReaderApp.dataManager.mListInoArticles.lastElement()).equals(InoReaderApp.dataManager.getArticleRange(getActivity(), item))) || (InoReaderApp.dataManager.mListInoArticles.lastElement().visual == Constants.LISTITEM_LOADING && (InoReaderApp.dataManager.mListInoArticles.size() > 1 && !InoReaderApp.dataManager.getArticleRange(getActivity(), InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.mListInoArticles.size() - 2)).equals(InoReaderApp.dataManager.getArticleRange(getActivity(), item))))) {
                                        InoFeedArticle category = new InoFeedArticle();
                                        category.visual = Constants.LISTITEM_ART_DATE;
                                        category.title = InoReaderApp.dataManager.getArticleRange(getActivity(), item);
                                        category.origin_id = item.origin_id;
                                        category.origin_title = item.origin_title;
                                        category.timestampUsec = item.timestampUsec;
                                        category.crawlTimeMsec = item.crawlTimeMsec;
                                        category.category_seen = 1;
                                        category.category_readed = 1;

                                        try {
                                            for (InoTagSubscription sub : InoReaderApp.dataManager.mDownloadedItems) {
                                                if (category.origin_id.equals(sub.id)) {
                                                    category.hrefImageUrl = sub.iconUrl;
                                                    break;
                                                }
                                            }
                                        } catch (Exception ignored) {
                                        }

                                        listIterator.set(category);
                                        listIterator.add(item);
                                    }
                                } catch (Exception ignored) {
                                }
                            }

                        }
                        lastInoArticle = item;
                    }
                }
            }

            return itemsFromDb;
        }

        @Override
        protected void onPostExecute(List<InoFeedArticle> itemsFromDb) {

            InoReaderApp.dataManager.mArticlesLoading = false;
            mScrolling = false;

            Log.i("INOREADER", "GetArticlesFromDbTask onPostExecute");

            // giafdb is null when this task has been detached from the fragment. Its results are
            // dropped, but the loading row is still removed so the list does not keep a spinner.
            if (giafdb == null) {
                Log.i("INOREADER", "DB READ POST EXEC RETURN 111");
                RemoveLoadingItem();
                adapter_articles.notifyDataSetChanged();
                return;
            }
            // The reference is released before the cancel check, so a cancelled task also frees
            // the slot for a new one.
            giafdb = null;

            if (isCancelled()) {
                Log.i("INOREADER", "DB READ POST EXEC RETURN 222");
                RemoveLoadingItem();
                adapter_articles.notifyDataSetChanged();
                return;
            }

            ShowUnreadValue();
            rlLoadArticles.setVisibility(View.GONE);
            RemoveLoadingItem();
            // A pull-to-refresh replaces the list instead of appending. The list is cleared here,
            // after the stale-task checks, so an abandoned refresh leaves the old items in place.
            if (swipeToLoadLayout.isRefreshing()) {
                InoReaderApp.dataManager.mListInoArticles.clear();
                InoReaderApp.dataManager.article_idx = 0;
            }

            updateHeaders(false);

            if (itemsFromDb.size() > 0) {
                int style = InoReaderApp.dataManager.viewType;
                // The view style is recalculated only when nothing is shown yet or the first entry
                // has a negative visual. Otherwise the style already in use is kept.
                if (InoReaderApp.dataManager.mListInoArticles.size() < 1 || InoReaderApp.dataManager.mListInoArticles.get(0).visual < 0) {
                    style = InoReaderApp.dataManager.getItemViewStyle(InoReaderApp.dataManager.item_id);
                    Log.i("INOREADER", "===== item: " + InoReaderApp.dataManager.item_id + " | style: " + style + " | size: " + itemsFromDb.size());
                }

                for (int i = 0; i < itemsFromDb.size(); i++) {
                    InoReaderApp.dataManager.mListInoArticles.add(itemsFromDb.get(i));
                    // An undecided style is resolved by the first article that has a parsed image
                    if (style < 0) {
                        for (InoEnclosure item : itemsFromDb.get(i).enclosure) {
                            if (item.type != null && item.href != null && item.type.equals("parsedImg") && !item.href.equals("")) {
                                // An undecided style of -2 becomes 1 once an article with a parsed
                                // image appears, and any other negative style becomes 2. If no
                                // such image appears, line 253 falls back to 1.
                                if (style == -2) {
                                    style = 1;
                                } else {
                                    style = 2;
                                }
                                break;
                            }
                        }
                    }
                }

                if (style < 0) {
                    InoReaderApp.dataManager.viewType = 1;
                } else {
                    InoReaderApp.dataManager.viewType = style;
                }
            }

            // A page shorter than the preload size means the database has no more rows. The list
            // is marked done, and a closing entry is appended.
            if (itemsFromDb.size() < InoReaderApp.settings.GetNumberOfArticlesToPreload()) {
                Log.i("INOREADER", "==== ARTICLES DONE 1 ====");
                InoReaderApp.dataManager.mDone = true;
                InoReaderApp.dataManager.continuation = "XXXXXXXXXXXXXXXXXXXX";
                // For professional users on an offline stream, the closing entry is the
                // download-older item, added only for sort order 0. Everyone else gets the
                // no-more-articles entry.
                if (InoReaderApp.dataManager.userInfo != null && InoReaderApp.dataManager.isProfessionalUser() && InoReaderApp.dataManager.isOfflineItem(InoReaderApp.dataManager.item_id)) {
                    if (InoReaderApp.settings.GetArticlesSortOrder() == 0) {
                        InoReaderApp.dataManager.mListInoArticles.add(InoReaderApp.dataManager.item_download_older);
                    }
                } else {
                    InoReaderApp.dataManager.mListInoArticles.add(InoReaderApp.dataManager.item_no_more_articles);
                }

            }

            if (swipeToLoadLayout.isRefreshing()) {
                swipeToLoadLayout.setRefreshing(false);
            }

            adapter_articles.notifyDataSetChanged();
            InoReaderApp.dataManager.dbOfset = InoReaderApp.dataManager.dbOfset + itemsFromDb.size();

            mScrolling = false;
            // The articles were already copied by reference into the shared list, so clearing this
            // list only empties the task's own container.
            itemsFromDb.clear();
            // Loading more is allowed only after the current stream is exhausted, filter 1 is
            // active, a next section exists, and the user is logged in.
            swipeToLoadLayout.setLoadMoreEnabled(InoReaderApp.dataManager.mDone && InoReaderApp.settings.GetArticlesFilter() == 1 && nextSection != null && InoReaderApp.dataManager.isLogged());

            if (InoReaderApp.dataManager.modeSearch && InoReaderApp.dataManager.mListInoArticles.size() > 0) {
                frameSearchBegin.setVisibility(View.GONE);
            }

            // Offline sync runs only after the first page, offset 0, and not on later pages.
            if (ofset == 0) {
                if (offlineItem != null) {
                    InoReaderApp.dataManager.syncOfflineItem(offlineItem);
                    updateViewOfflineSync(offlineItem);
                }
            }

        }
    }

    /**
     * Fetches articles from the server. The constructor runs on the calling thread and decides
     * from the current continuation state whether this request starts a new list.
     *
     * Background loader for one page of articles. Extra headers are built off the UI thread;
     * onPostExecute merges the page into the shared article list.
     */
    class GetInoArticlesTask extends AsyncTask<String, int[], InoFeedArticleResult> {
        boolean clearList;
        String mUrl;
        List<NameValuePair> mPairs;

        GetInoArticlesTask(String url, List<NameValuePair> pairs) {
            super();
            clearList = false;
            mUrl = url;
            mPairs = pairs;
            // A spinner row is added only for a fresh search with no continuation yet.
            // Pull-to-refresh has its own indicator, so it is skipped there.
            if (InoReaderApp.dataManager.continuation.isEmpty() && !swipeToLoadLayout.isRefreshing()) {
                if (InoReaderApp.dataManager.modeSearch) {
                    AddLoadingItem();
                }
            }
            // With no continuation and no pending newer-than marker, the result replaces the list
            // instead of extending it.
            if (InoReaderApp.dataManager.continuation.isEmpty() && InoReaderApp.dataManager.art_req_nt.isEmpty()) {
                clearList = true;
            }

            Log.i("INOREADER", "GetInoArticlesTask continuation: " + InoReaderApp.dataManager.continuation);
        }

        @Override
        protected InoFeedArticleResult doInBackground(String... args) {

            // If the task was cancelled while the request ran, the page is emptied and marked
            // failed, so onPostExecute adds nothing from it.
            InoFeedArticleResult result = new JsonInoArticles().GetInoArticles(mUrl, mPairs, InoReaderApp.magazineImageSize);
            if (this.isCancelled()) {
                result.success = false;
                result.inoFeedArticles.clear();
                return result;
            }
            for (InoFeedArticle ifa : result.inoFeedArticles) {
                ifa.category_seen = 0;
                // Builds a one-line plain-text version of the HTML body. Newlines, non-breaking
                // spaces and object-replacement characters become spaces, then the ends are
                // trimmed.
                ifa.textContent = Html.fromHtml(ifa.content).toString().replace('\n', ' ').replace('\u00A0', ' ').replace('\uFFFC', ' ').trim();
                try {
                    // If this check throws, canBeMarked keeps its default and the article is still
                    // kept.
                    ifa.canBeMarked = InoReaderApp.dataManager.isArtReadUnreadEnabled(ifa);
                } catch (Exception ex) {
                }
            }
            // Group headers are never inserted in search mode.
            if (!InoReaderApp.dataManager.modeSearch) {
                if (InoReaderApp.settings.GetArticlesGroup() != 0) {
                    InoFeedArticle lastArt = null;
                    ListIterator<InoFeedArticle> li1 = result.inoFeedArticles.listIterator(0);
                    while (li1.hasNext()) {
                        InoFeedArticle ifa = li1.next();
                        // Grouping by source (group 1) needs a non-zero filter. It is skipped for
                        // single feeds and for the trending, annotated, recently-read and
                        // saved-web-pages streams, because those lists are not grouped by origin.
                        if (InoReaderApp.settings.GetArticlesGroup() == 1 && InoReaderApp.settings.GetArticlesFilter() != 0
                                && !InoReaderApp.dataManager.item_id.startsWith("feed/") && !InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending")
                                && !InoReaderApp.dataManager.item_id.endsWith("state/com.google/annotated") && !InoReaderApp.dataManager.item_id.endsWith("state/com.google/recently-read")
                                && !InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages")) {
                            // lastArt is always the previous real article of this page, never a
                            // header, because it is set from ifa at the end of each pass.
                            if (lastArt != null) {
                                // A source header goes in only where origin_id changes between two
                                // adjacent articles of this page.
                                if (lastArt.visual != Constants.LISTITEM_ART_FEED && !lastArt.origin_id.equals(ifa.origin_id)) {
                                    InoFeedArticle ifaTemp = new InoFeedArticle();
                                    ifaTemp.visual = Constants.LISTITEM_ART_FEED;
                                    ifaTemp.origin_id = ifa.origin_id;
                                    ifaTemp.origin_title = ifa.origin_title;
                                    ifaTemp.timestampUsec = ifa.timestampUsec;
                                    ifaTemp.crawlTimeMsec = ifa.crawlTimeMsec;
                                    ifaTemp.category_seen = 1;
                                    ifaTemp.category_readed = 1;
                                    try {
                                        for (InoTagSubscription url : InoReaderApp.dataManager.mDownloadedItems) {
                                            if (ifaTemp.origin_id.equals(url.id)) {
                                                ifaTemp.hrefImageUrl = url.iconUrl;
                                                break;
                                            }
                                        }
                                    } catch (Exception ex) {
                                    }

                                    // set() puts the header where the article was, and add() puts
                                    // the article back right after it. The cursor then sits past
                                    // the article, so the next next() returns the following item
                                    // and the article is not visited again.
                                    li1.set(ifaTemp);
                                    li1.add(ifa);
                                }
                            } else {
                                // For the first article of a page, the decision depends on the
                                // list already shown. A header is needed on a fresh load or an
                                // empty list. It is also needed when the last shown article
                                // (visual 0) is from another source. When the list ends in a -101
                                // item, the item before it is compared instead.
                                boolean found = false;
                                try {
                                    if (clearList || InoReaderApp.dataManager.mListInoArticles.size() == 0 || (InoReaderApp.dataManager.mListInoArticles.lastElement().visual == 0 && !InoReaderApp.dataManager.mListInoArticles.lastElement().origin_id.equals(ifa.origin_id))
                                            || (InoReaderApp.dataManager.mListInoArticles.lastElement().visual == Constants.LISTITEM_LOADING && InoReaderApp.dataManager.mListInoArticles.size() > 1 && !InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.mListInoArticles.size() - 2).origin_id.equals(ifa.origin_id))) {
                                        found = true;
                                    }
                                } catch (Exception e) {
                                }

                                if (found) {
                                    InoFeedArticle ifaTemp = new InoFeedArticle();
                                    ifaTemp.visual = Constants.LISTITEM_ART_FEED;
                                    ifaTemp.origin_id = ifa.origin_id;
                                    ifaTemp.origin_title = ifa.origin_title;
                                    ifaTemp.timestampUsec = ifa.timestampUsec;
                                    ifaTemp.crawlTimeMsec = ifa.crawlTimeMsec;
                                    ifaTemp.category_seen = 1;
                                    ifaTemp.category_readed = 1;
                                    try {
                                        for (InoTagSubscription url : InoReaderApp.dataManager.mDownloadedItems) {
                                            if (ifaTemp.origin_id.equals(url.id)) {
                                                ifaTemp.hrefImageUrl = url.iconUrl;
                                                break;
                                            }
                                        }
                                    } catch (Exception ex) {
                                    }

                                    li1.set(ifaTemp);
                                    li1.add(ifa);
                                }
                            }
                        }
                        // Group 2 groups by the range returned by getArticleRange, and the header
                        // title shows that range. Groups 1 and 2 exclude each other because both
                        // compare the same setting.
                        if (InoReaderApp.settings.GetArticlesGroup() == 2) {
                            if (lastArt != null) {
                                // As with source headers, a range header goes in only where the
                                // range of two adjacent articles differs.
                                if (lastArt.visual != Constants.LISTITEM_ART_DATE && !InoReaderApp.dataManager.getArticleRange(getActivity(), lastArt).equals(InoReaderApp.dataManager.getArticleRange(getActivity(), ifa))) {
                                    InoFeedArticle ifaTemp = new InoFeedArticle();
                                    ifaTemp.visual = Constants.LISTITEM_ART_DATE;
                                    ifaTemp.title = InoReaderApp.dataManager.getArticleRange(getActivity(), ifa);
                                    ifaTemp.origin_id = ifa.origin_id;
                                    ifaTemp.origin_title = ifa.origin_title;
                                    ifaTemp.timestampUsec = ifa.timestampUsec;
                                    ifaTemp.crawlTimeMsec = ifa.crawlTimeMsec;
                                    ifaTemp.category_seen = 1;
                                    ifaTemp.category_readed = 1;
                                    try {
                                        for (InoTagSubscription url : InoReaderApp.dataManager.mDownloadedItems) {
                                            if (ifaTemp.origin_id.equals(url.id)) {
                                                ifaTemp.hrefImageUrl = url.iconUrl;
                                                break;
                                            }
                                        }
                                    } catch (Exception ex) {
                                    }

                                    li1.set(ifaTemp);
                                    li1.add(ifa);
                                }
                            } else {
                                // Same first-article rule as for source headers, but ranges are
                                // compared instead of origin_id. Exceptions here skip the header.
                                try {
                                    if (clearList || InoReaderApp.dataManager.mListInoArticles.size() == 0 || (InoReaderApp.dataManager.mListInoArticles.lastElement().visual == 0 && !InoReaderApp.dataManager.getArticleRange(getActivity(), InoReaderApp.dataManager.mListInoArticles.lastElement()).equals(InoReaderApp.dataManager.getArticleRange(getActivity(), ifa)))
                                            || (InoReaderApp.dataManager.mListInoArticles.lastElement().visual == Constants.LISTITEM_LOADING && InoReaderApp.dataManager.mListInoArticles.size() > 1) && !InoReaderApp.dataManager.getArticleRange(getActivity(), InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.mListInoArticles.size() - 2)).equals(InoReaderApp.dataManager.getArticleRange(getActivity(), ifa))) {
                                        InoFeedArticle ifaTemp = new InoFeedArticle();
                                        ifaTemp.visual = Constants.LISTITEM_ART_DATE;
                                        ifaTemp.title = InoReaderApp.dataManager.getArticleRange(getActivity(), ifa);
                                        ifaTemp.origin_id = ifa.origin_id;
                                        ifaTemp.origin_title = ifa.origin_title;
                                        ifaTemp.timestampUsec = ifa.timestampUsec;
                                        ifaTemp.crawlTimeMsec = ifa.crawlTimeMsec;
                                        ifaTemp.category_seen = 1;
                                        ifaTemp.category_readed = 1;
                                        try {
                                            for (InoTagSubscription url : InoReaderApp.dataManager.mDownloadedItems) {
                                                if (ifaTemp.origin_id.equals(url.id)) {
                                                    ifaTemp.hrefImageUrl = url.iconUrl;
                                                    break;
                                                }
                                            }
                                        } catch (Exception ex) {
                                        }

                                        li1.set(ifaTemp);
                                        li1.add(ifa);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }

                        // Tracks the real article, not the header, for the next comparison.
                        lastArt = ifa;
                    }
                }
            }

            return result;
        }


        @Override
        protected void onPostExecute(InoFeedArticleResult result) {
            Log.i("INOREADER", "GetArticlesTask onPostExecute: " + result.success);
            // Cleared before any early return, so a finished task never leaves the loading flag
            // set.
            InoReaderApp.dataManager.mArticlesLoading = false;

            mScrolling = false;
            rlLoadArticles.setVisibility(View.GONE);

            // With expired auth the page is dropped and the user is signed out. The list and
            // headers are left untouched.
            if (InoReaderApp.expiredAuth) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).doSignOut(false);
                }

                return;
            }

            // A null giat means the fragment no longer tracks this task. Its result is discarded
            // and only the loading item is removed. Otherwise giat is cleared so a new load can
            // start.
            if (giat == null) {
                RemoveLoadingItem();
                if (adapter_articles != null)
                    adapter_articles.notifyDataSetChanged();

                return;
            }
            else {
                giat = null;
            }

            boolean removed = false;
            // Items with visual 1003 are removed before any new articles are added.
            Iterator<InoFeedArticle> li = InoReaderApp.dataManager.mListInoArticles.iterator();
            while (li.hasNext()) {
                InoFeedArticle ifa = li.next();
                if (ifa.visual == Constants.LISTITEM_ART_SKELETON) {
                    li.remove();
                    removed = true;
                }
            }
            if (removed)
                adapter_articles.notifyDataSetChanged();

            // A cancelled task still cleans up the loading item, but applies no data.
            if (isCancelled()) {
                RemoveLoadingItem();
                adapter_articles.notifyDataSetChanged();
                return;
            }

            ShowUnreadValue();

            // On failure the list is reloaded from the database, starting from offset 0.
            InoReaderApp.dataManager.connectionProblem = !result.success;
            if (!result.success) {
                int ci = 0;
                InoReaderApp.dataManager.dbOfset = ci;
                GetArticlesFromDb();
                return;
            }

            boolean saved_for_later = InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages");
            // Only a fresh, non-search load replaces the list and resets team and channel info.
            // Search results and later pages are appended.
            if (clearList && !InoReaderApp.dataManager.modeSearch) {
                InoReaderApp.dataManager.teamInfo = null;
                InoReaderApp.dataManager.channelProfile = null;
                InoReaderApp.dataManager.mListInoArticles.clear();
                InoReaderApp.dataManager.article_idx = 0;
            }

            // No-internet header is removed only when articles came online (or the stream is not
            // root) and the item is not a saved-offline one for a non-professional user.
            boolean isOnlineArticles = (InoReaderApp.isOnline() && !InoReaderApp.dataManager.connectionProblem) || !InoReaderApp.dataManager.item_id.endsWith("state/com.google/root");
            boolean isDownloadedArticles = !InoReaderApp.dataManager.isProfessionalUser() && InoReaderApp.dataManager.isSavedOfflineItem(InoReaderApp.dataManager.item_id);
            if (isOnlineArticles && !isDownloadedArticles)
                RemoveNoInternetHeader();

            // Exactly one header kind is kept, depending on the stream: tags, channel or
            // broadcast, team, or a feed with a filter other than "0".
            if (InoReaderApp.dataManager.item_id.equals("state/com.google/tags")) {
                RemoveFilterHeader();
                RemoveTeamHeader();
                RemoveChannelHeader();
                AddArtTagsHeader();
            } else {
                if (InoReaderApp.dataManager.item_id.startsWith("user/-/channel/") || InoReaderApp.dataManager.item_id.equals("user/-/state/com.google/broadcast")) {
                    RemoveArtTagsHeader();
                    RemoveFilterHeader();
                    RemoveTeamHeader();
                    AddChannelHeader();
                } else {
                    if (InoReaderApp.dataManager.item_id.startsWith("user/-/team/")) {
                        RemoveArtTagsHeader();
                        RemoveFilterHeader();
                        RemoveChannelHeader();
                        AddTeamHeader();
                    } else {
                        if (InoReaderApp.dataManager.item_id.startsWith("feed") && !MiscUtils.isNullOrEmpty(InoReaderApp.dataManager.item_filter_id)) {
                            if (!InoReaderApp.dataManager.item_filter_id.equals("0")) {
                                RemoveArtTagsHeader();
                                RemoveChannelHeader();
                                RemoveTeamHeader();
                                AddFilterHeader();
                            }
                        }
                    }
                }
            }
            if (buttonBottomAction != null)
                buttonBottomAction.setVisibility(InoReaderApp.dataManager.search_query.isEmpty() ? View.GONE : View.VISIBLE);

            // Team and channel info only replace the stored values when the response carries them.
            // A fresh load has already nulled them above.
            if (result.teamInfo != null) {
                InoReaderApp.dataManager.teamInfo = result.teamInfo;
            }
            if (result.channelProfile != null) {
                InoReaderApp.dataManager.channelProfile = result.channelProfile;
            }

            updateHeaders(false);

            if (result.inoFeedArticles.size() > 0) {

                int style = InoReaderApp.dataManager.viewType;
                // The view style is chosen anew only when the list is empty or starts with a
                // non-article item (visual < 0). Otherwise the current viewType is kept for
                // appended pages.
                if (InoReaderApp.dataManager.mListInoArticles.size() < 1 || InoReaderApp.dataManager.mListInoArticles.get(0).visual < 0) {
                    style = InoReaderApp.dataManager.getItemViewStyle(InoReaderApp.dataManager.item_id);
                    Log.i("INOREADER", "===== item: " + InoReaderApp.dataManager.item_id + " | style: " + style + " | size: " + result.inoFeedArticles.size());
                }

                for (int i = 0; i < result.inoFeedArticles.size(); i++) {
                    InoReaderApp.dataManager.mListInoArticles.add(result.inoFeedArticles.get(i));

                    // A negative style means the style is still undecided. The first appended
                    // article with a non-empty "parsedImg" enclosure settles it: -2 becomes 1, any
                    // other negative value becomes 2.
                    if (style < 0) {
                        for (InoEnclosure enclosure : result.inoFeedArticles.get(i).enclosure) {
                            if (enclosure.type == null || enclosure.href == null)
                                continue;
                            if (enclosure.type.equals("parsedImg") && !enclosure.href.equals("")) {
                                if (style == -2) {
                                    style = 1;
                                } else {
                                    style = 2;
                                }
                                break;
                            }
                        }
                    }
                }

                // If no article had an image, the undecided style falls back to 0.
                if (style < 0)
                    InoReaderApp.dataManager.viewType = 0;
                else
                    InoReaderApp.dataManager.viewType = style;

                // Scrolls to the top after the list is replaced. The scroll is posted so it runs
                // after the adapter update, and it is guarded in case the view is gone by then.
                if (list_articles != null && clearList && InoReaderApp.dataManager.mListInoArticles.size() > 0) {
                    list_articles.post(new Runnable() {
                        public void run() {
                            try {
                                if (list_articles != null) {
                                    list_articles.setSelection(0);
                                }
                            } catch (Exception ex) {
                            }
                        }
                    });
                }
                // A page shorter than the preload count is taken as the end of the stream. For
                // example, 12 items with a preload count of 20 sets mDone and no further page is
                // requested.
                if (result.inoFeedArticles.size() < InoReaderApp.settings.GetNumberOfArticlesToPreload()) {
                    Log.i("INOREADER", "==== ARTICLES DONE 2 ==== [" + result.inoFeedArticles.size() + "]");
                    InoReaderApp.dataManager.mDone = true;
                    InoReaderApp.dataManager.continuation = "XXXXXXXXXXXXXXXXXXXX";
                }

                if (!InoReaderApp.dataManager.search_query.equals("")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String search_text = InoReaderApp.dataManager.search_query.substring(4);
                        }
                    }).start();
                }

                // Highlight sections are processed again for the whole list, not just the new
                // page, and only once per request of the flag.
                if (refreshArtHighlighters) {
                    refreshArtHighlighters = false;

                    for (InoFeedArticle ifa : InoReaderApp.dataManager.mListInoArticles) {
                        JsonInoArticles jia = new JsonInoArticles();
                        jia.processHighlightedSetcions(ifa);
                    }
                }

            } else {
                Log.i("INOREADER", "==== ARTICLES DONE 3 ====");
                InoReaderApp.dataManager.mDone = true;
                InoReaderApp.dataManager.continuation = "XXXXXXXXXXXXXXXXXXXX";

                // The "no more articles" toast shows only when the user explicitly asked for older
                // articles, and the flag is reset so it shows once.
                if (downloadOlderArticles) {
                    downloadOlderArticles = false;
                    InoToast.show(activity, activity.getResources().getString(R.string.no_more_articles_here), Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);
                }
            }

            // Helper items are cleared first, so at most one of the no-articles, no-connection or
            // no-more items is added below.
            RemoveNonArticleItems();

            if (InoReaderApp.dataManager.modeSearch) {
                // The search-begin frame is hidden for professional users or scope 0, and shown
                // otherwise.
                if (InoReaderApp.dataManager.isProfessionalUser() || scope_idx == 0) {
                    frameSearchBegin.setVisibility(View.GONE);
                } else {
                    frameSearchBegin.setVisibility(View.VISIBLE);
                }
            }

            if (InoReaderApp.dataManager.mListInoArticles.size() == 0) {
                // An empty list shows "no articles" when online or when the item is stored
                // offline. Otherwise it shows "no connection".
                if ((InoReaderApp.isOnline() && !InoReaderApp.dataManager.connectionProblem) || InoReaderApp.dataManager.isOfflineItem(InoReaderApp.dataManager.item_id)) {
                    AddNoArticlesItem();
                } else {
                    AddNoConnectionItem();
                }
            } else {
                if (InoReaderApp.dataManager.mDone) {
                    AddNoMoreArticlesItem();
                }
            }

            if (swipeToLoadLayout.isRefreshing())
                swipeToLoadLayout.setRefreshing(false);

            // Pull-to-load-more is only enabled at the end of the stream, with filter 1, a next
            // section to move to, and a logged-in user.
            swipeToLoadLayout.setLoadMoreEnabled(InoReaderApp.dataManager.mDone && InoReaderApp.settings.GetArticlesFilter() == 1 && nextSection != null && InoReaderApp.dataManager.isLogged());

            UpdateSearchItem();
        }

    }


	// Run background task to check new articles count

	class GetNewArticlesCountTask extends AsyncTask<String, int[], Integer > {
		String mUrl;
		List<NameValuePair> mPairs;

		GetNewArticlesCountTask(String url, List<NameValuePair> pairs) {
			mUrl = url;
			mPairs = pairs;
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Any network or parse failure leaves the count at 0, which onPostExecute treats as no
			// new articles.
			Integer newArticlesCount = 0;
			try {
				NetRequests netRequests = new NetRequests();
				JSONObject json = netRequests.getJSONFromUrl(mUrl);

				if (json != null) {
					Log.i("INOREADER", "GetNewArticlesCountTask: " + json.toString());
					// The count is just the number of entries in itemRefs; a missing key throws
					// and yields 0.
					JSONArray jArray = json.getJSONArray("itemRefs");
					newArticlesCount = jArray.length();
				}
			}
			catch (Exception ignored) {}

			return newArticlesCount;
		}



		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (!isCancelled()) {

					Log.i("INOREADER", "New articles count: " + result);

					newArticlesCount = result;

					if (!InoReaderApp.expiredAuth) {
						if (newArticlesCount > 0) {
							// An empty list, or a first article with negative visual, means
							// nothing new is on screen yet, so paging state is reset and the list
							// is reloaded from the start instead of showing the counter.
							if (InoReaderApp.dataManager.mListInoArticles.size() < 1 ||
									InoReaderApp.dataManager.mListInoArticles.get(0).visual < 0.0f
							) {
								InoReaderApp.dataManager.continuation = "";
								InoReaderApp.dataManager.art_req_nt = "";
								InoReaderApp.dataManager.mDone = false;
								InoReaderApp.dataManager.dbOfset = 0;
								GetArticles(true);
							} else {
								// The badge only slides in when the count grows since the last
								// poll, so an unchanged or smaller count leaves it where it is.
								if (newArticlesCount > oldNewArticlesCount) {

									// Show counter
									final String strNewArticles;

									// Counts of 20 and above all read "20+", so the text never
									// shows an exact number past 19.
									if (newArticlesCount == 1)
										strNewArticles = "1 " + getResources().getString(R.string.txt_new_article);
									else if (newArticlesCount < 20)
										strNewArticles = newArticlesCount + " " + getResources().getString(R.string.txt_new_articles);
									else
										strNewArticles = "20+ " + getResources().getString(R.string.txt_new_articles);

									viewNewArticles.setText(strNewArticles);

									float startPosition = viewNewArticles.getY();

									// Animates only while the badge is above maxScroll; a badge
									// already at or below it stays put.
									if (startPosition < maxScroll) {
										// ofInt truncates the float start position, so a Y of 12.7
										// starts the animation from 12.
										ValueAnimator anim = ValueAnimator.ofInt((int) startPosition, maxScroll).setDuration(250);
										anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
											@Override
											public void onAnimationUpdate(ValueAnimator animation) {
												//get the current value
												Integer value = (Integer) animation.getAnimatedValue();
												viewNewArticles.setY(value);
											}
										});

										AnimatorSet animSetXY = new AnimatorSet();
										animSetXY.play(anim);
										animSetXY.setInterpolator(new DecelerateInterpolator());
										animSetXY.start();
									}
								}
							}
						}
					} else {
						// Call SignOut
						if (getActivity() instanceof MainActivity) {
							((MainActivity) getActivity()).doSignOut(false);
						}
						return;
					}
				} else {
					return;
				}
			}
			catch (Exception e) {
				Log.e("INOREADER", "GetNewArticlesCountTask onPostExecute exception: " + e.toString());
			}

			// Recorded after every non-cancelled result, including zero, so a later rise is
			// measured from the last shown value; the expired-auth and cancelled paths return
			// earlier and keep the old value.
			oldNewArticlesCount = newArticlesCount;
		}
	}


	// Save Web Page
	class SaveWebPageTask extends AsyncTask<String, int[], Boolean > {
		String url;
		String resTxt;

		SaveWebPageTask(String url) {
			this.url = url;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;

			NetRequests httpReq = new NetRequests();
			String answer = httpReq.sendUrl(InoReaderApp.dataManager.userKey, url);

			Log.i("INOREADER", "Answer: " + answer);

			if (answer != null) {
				// Any answer containing "Error" counts as handled, so the success toast is shown
				// for it too; the text after "Error=" is kept in resTxt. For "Error=Quota", resTxt
				// is "Quota".
				if (answer.contains("Error")) {
					// Keep the error text
					resTxt = answer.substring(answer.indexOf("Error=") + 6, answer.length());
					result = true;
				}
				else if (answer.equals("OK")) {
					// Show successful toast
					result = true;
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				refreshArticles();

				InoToast.show(activity, activity.getResources().getString(R.string.successful_saved_page_toast),
						Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);
			}
			else {
				InoToast.show(activity, activity.getResources().getString(R.string.error_saved_page_toast),
						Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
			}

			if (resTxt != null && !resTxt.equals("")) {
			}
		}
	}


	// Create active search (actionType 0) or subscribe to channel (actionType 1)
	class CreateActionTask extends AsyncTask<String, int[], Boolean > {
		int actionType;
		String activeSearchId;
		String activeSearchTitle = "";
		String errorMsg;
		int userOutput = 0;
		int needUpgrade = 0;
		ArrayList <Long> arts = new ArrayList<>();

		CreateActionTask(int actionType) {
			this.actionType = actionType;
			// The constructor runs on the caller's thread, so the loading overlay is shown before
			// the task starts.
			rlLoadArticles.setVisibility(View.VISIBLE);

			if (this.actionType == 0) {
				// Article ids are copied here, before the background work, so the request carries
				// the list as it was when the task was built.
				for (InoFeedArticle item : InoReaderApp.dataManager.mListInoArticles) {
					arts.add(item.id);
				}
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;

			try {
				if (actionType == 0) {
					// Create Active Search
					JSONObject jMain = new JSONObject();
					String folderId = "0";
					String filterType = "folder";

					// Feed ids take priority over labels, and both over global search; when none
					// match, the filter stays "folder" with id "0".
					if (InoReaderApp.dataManager.item_id.startsWith("feed/")) {
						filterType = "subscription";
						folderId = InoReaderApp.dataManager.item_id;
					}
					else if (InoReaderApp.dataManager.item_id.contains("/label/")) {
						filterType = "folder";
						folderId = InoReaderApp.dataManager.item_id;
					}
					else if (InoReaderApp.dataManager.search_global) {
						filterType = "public";
						folderId = "0";
					}

					jMain.put("term", InoReaderApp.dataManager.search_term);
					jMain.put("filter_type", filterType);
					jMain.put("filter_id", folderId);
					jMain.put("article_ids", new JSONArray(arts));

					// Unknown match values fall back to all_words, and unknown searchIn values to
					// all.
					switch (InoReaderApp.dataManager.searchFilter.match) {
						case 1:
							jMain.put("search_match", "any_word");
							break;
						case 2:
							jMain.put("search_match", "full_phrase");
							break;
						case 3:
							jMain.put("search_match", "advanced");
							break;
						default:
							jMain.put("search_match", "all_words");
							break;
					}

					switch (InoReaderApp.dataManager.searchFilter.searchIn) {
						case 1:
							jMain.put("search_filters", "contents");
							break;
						case 2:
							jMain.put("search_filters", "titles");
							break;
						default:
							jMain.put("search_filters", "all");
							break;
					}

					// Feed popularity is sent only for global searches.
					if (InoReaderApp.dataManager.search_global) {
						switch (InoReaderApp.dataManager.searchFilter.articlesFrom) {
							case 1:
								jMain.put("search_feed_popularity", "popular_sites");
								break;
							case 2:
								jMain.put("search_feed_popularity", "most_popular_sites");
								break;
							default:
								jMain.put("search_feed_popularity", "all_sites");
								break;
						}
					}

					jMain.put("search_language", InoReaderApp.dataManager.searchFilter.sl);

					Log.i("INOREADER", "JSON FOR CREATE ACTIVE SEARCH: " + jMain.toString());

					String url = InoReaderApp.server_address + "active_search/create";
					NetRequests net = new NetRequests();
					JSONObject responseJSON = net.postJSONToUrl(url, jMain.toString());

					if (responseJSON != null) {
						Log.i("INOREADER", "CREATE ACTIVE SEARCH RETURN JSON: " + responseJSON.toString());

						// A missing or null id means failure; error, userOutput and needUpgrade
						// are then read when present.
						if (responseJSON.isNull("id")) {
							if (!responseJSON.isNull("error")) {
								Object tmp = responseJSON.get("error");
								if (tmp instanceof String) {
									errorMsg = responseJSON.getString("error");
								}
								else if (tmp instanceof JSONArray) {
									JSONArray jErr = responseJSON.getJSONArray("error");
									if (jErr.get(0) instanceof String) {
										errorMsg = (String)jErr.get(0);
									}
								}
							}

							if (!responseJSON.isNull("userOutput")) {
								userOutput = responseJSON.getInt("userOutput");
							}

							if (!responseJSON.isNull("needUpgrade")) {
								needUpgrade = responseJSON.getInt("needUpgrade");
							}
						}
						else { // id = returned id
							activeSearchId = responseJSON.getString("id");
							if (!responseJSON.isNull("title")) {
								activeSearchTitle = responseJSON.getString("title");
							}
							result = true;
						}
					}
				}
				else if (actionType == 1) { // Subscribe
					// Success is any answer starting with "OK".
					String url = InoReaderApp.server_address + "channel/subscribe?id=" + InoReaderApp.dataManager.channelProfile.id;

					NetRequests httpReq = new NetRequests();

					String answer = httpReq.sendJSONToUrl(url, null);

					if (answer != null) {
						if (answer.startsWith("OK")) {
							result = true;
						}
					}
				}
			}
			catch (Exception ignored) {}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Skips all UI work once the fragment is detached, since getResources would fail.
			if (isAdded()) {
				if (actionType == 0) { // Create active search
					if (result) {
						// Go to created active search

						String successTxt = String.format(getResources().getString(R.string.active_search_created), activeSearchTitle);

						InoToast.show(activity, successTxt,
								Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);

						// If getInoItems reports false the overlay is hidden here; otherwise it
						// stays until the items task finishes.
						if (!getInoItems(activeSearchId)) {
							rlLoadArticles.setVisibility(View.GONE);
						}
					} else {
						rlLoadArticles.setVisibility(View.GONE);
						if (errorMsg != null) {
							// An upgrade prompt wins over the error toast; with neither flag set
							// the failure is silent.
							if (needUpgrade == 1)
								new UpgradeDialog().show(activity, "ActiveSearchProUpgrade");
							else if (userOutput == 1)
								InoToast.show(activity, errorMsg,
										Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
						}
					}
				}
				else if (actionType == 1) { // Subscribe
					rlLoadArticles.setVisibility(View.GONE);
					if (result) {
						ConnectedUser user = new ConnectedUser();
						// Throws NumberFormatException if the channel id is not numeric, after the
						// overlay is already hidden.
						user.userId = Integer.parseInt(InoReaderApp.dataManager.channelProfile.id);
						user.isSubscribedTo = true;
						InoReaderApp.dataManager.userInfo.connectedUsers.add(user);

						Intent intent = new Intent("com.obroto.inoreader.RELOAD_ITEMS");
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

						// Paging state is reset so GetArticles reloads from the first page.
						InoReaderApp.dataManager.mDone = false;
						InoReaderApp.dataManager.continuation = "";
						InoReaderApp.dataManager.art_req_nt = "";
						InoReaderApp.dataManager.dbOfset = 0;

						GetArticles(true);
					}
				}
			}
		}
	}


	class GetInoItemsTask extends AsyncTask<String, int[], InoTagSubscriptionResult>{
		String activeSearchId;
		boolean itemsDiff = false;
		List<String> oldInoItemsIds = new ArrayList<>();

		GetInoItemsTask(String activeSearchId) {
			this.activeSearchId = activeSearchId;

			// Ids are taken before the request so the new list can be compared with what was
			// shown.
			for (int i = 0; i < InoReaderApp.dataManager.mDownloadedItems.size(); i++) {
				oldInoItemsIds.add(InoReaderApp.dataManager.mDownloadedItems.get(i).id);
			}
		}

		@Override
		protected InoTagSubscriptionResult doInBackground(String... params) {

			JsonInoItem JResponse = new JsonInoItem();
			InoTagSubscriptionResult Result;
			Result = JResponse.GetInoItems();

			for (InoTagSubscription item : Result.inoTagSubscriptions) {
				// itemsDiff is set only when a returned id is new; removed ids alone do not set
				// it.
				if (!oldInoItemsIds.contains(item.id))
					itemsDiff = true;
				if (InoReaderApp.dataManager.isSavedOfflineItem(item.id))
					item.offline = true;
			}

			// Cleared because the snapshot is not needed once itemsDiff is known.
			oldInoItemsIds.clear();

			return Result;
		}

		@Override
		protected void onPostExecute(InoTagSubscriptionResult Result) {
			InoReaderApp.dataManager.mMainLoading = false;
			rlLoadArticles.setVisibility(View.GONE);

			if (InoReaderApp.expiredAuth) {
				SignInActivity.revokeAccess = true;
				// Call SignOut
				((MainActivity)getActivity()).doSignOut(false);
			}
			else if (Result.success)
			{
				InoReaderApp.dataManager.root_preference = Result.root_preference;

                InoReaderApp.dataManager.userInfo = Result.userInfo;
                if (InoReaderApp.dataManager.userInfo.userId != null) {
                    InoReaderApp.dataManager.userId = InoReaderApp.dataManager.userInfo.userId;
                    InoReaderApp.dataManager.userName = InoReaderApp.dataManager.userInfo.userName;
                    InoReaderApp.dataManager.userEmail = InoReaderApp.dataManager.userInfo.userEmail;
                    InoReaderApp.dataManager.userPictureUrl = InoReaderApp.dataManager.userInfo.profilePicture;
                }

				// An empty result keeps the previous item list and skips the database update.
				if (Result.inoTagSubscriptions.size() > 0)
				{
					Log.i("INOREADER", " =========== CLEAR 7");

					InoReaderApp.dataManager.mDownloadedItems.clear();
					InoReaderApp.dataManager.mDownloadedItems.addAll(Result.inoTagSubscriptions);

					Log.i("INOREADER", "itemsDiff: " + itemsDiff);

					// Replace items
					boolean finalItemsDiff = itemsDiff;
					// Database writes and the counter broadcast run off the main thread.
					Thread t = new Thread(new Runnable() {
						public void run() {
							try {
								// Save root_preference
								InoReaderApp.db.setParamValue("root_preference", InoReaderApp.dataManager.root_preference);

								int allUnreadCount = 0;
								// 1. Counting Unread
								for (int i = 0; i < Result.inoTagSubscriptions.size(); i++) {
									// Only feed subscriptions are summed, so labels and folders do
									// not count unread articles twice.
									if (Result.inoTagSubscriptions.get(i).id.startsWith("feed/")) {
										allUnreadCount += Result.inoTagSubscriptions.get(i).unread_cnt;
									}
								}

								// 2. Update items DataBase
								if (finalItemsDiff)
									InoReaderApp.db.replaceItems(Result.inoTagSubscriptions);

								// 3. Update All unread
								InoReaderApp.db.setParamValue("all_unread_count", Integer.toString(allUnreadCount));

								// 4. Send broadcast message
								Intent intent = new Intent();
								// getActivity may be null by the time this thread runs; the
								// exception is then swallowed and no broadcast is sent.
								intent.setPackage(getActivity().getPackageName());
								intent.setAction("inoreader.intent.action.UPDATE_COUNTERS_DB");
								intent.putExtra("AllUnreadCount", allUnreadCount);
								getActivity().sendBroadcast(intent);
							} catch (Exception ignored) {}
						}
					});
					t.start();
				}

				if (activeSearchId != null) {
					// Set new folder
					// Get new active search title
					String title = "";
					// The title comes from the freshly stored list; if the new search is absent
					// the title stays empty.
					for (InoTagSubscription item : InoReaderApp.dataManager.mDownloadedItems) {
						if (item.id.equals(activeSearchId)) {
							title = item.title;
							break;
						}
					}

					// 1.1. Leave search mode
					setSearchMode(false);

					getActivity().invalidateOptionsMenu();

					// Negative indexes clear the sidebar selection, since the new search is not
					// one of the selected entries.
					InoReaderApp.dataManager.selectedItem.main_idx = -1;
					InoReaderApp.dataManager.selectedItem.sub_idx = -1;

					// All paging and list state is reset before GetArticles so the first page of
					// the new search replaces the old articles.
					InoReaderApp.dataManager.folder_id = activeSearchId;
					InoReaderApp.dataManager.item_id = activeSearchId;
					InoReaderApp.dataManager.item_title = title;
					InoReaderApp.dataManager.item_url = "";
					InoReaderApp.dataManager.mDone = false;
					InoReaderApp.dataManager.mArticlesLoading = false;
					InoReaderApp.dataManager.continuation = "";
					InoReaderApp.dataManager.dbOfset = 0;
					InoReaderApp.dataManager.search_query = "";
					InoReaderApp.dataManager.search_global = false;
					InoReaderApp.dataManager.mListInoArticles.clear();
					InoReaderApp.dataManager.articlesScrollY = 0;
					InoReaderApp.dataManager.article_idx = -1;

					textTitle.setText(InoReaderApp.dataManager.item_title);

					setBarTitle(false);

					// 2. Run Get articles Task
					GetArticles(true);
				}

				Log.i("INOREADER", "Tags and subscription list loaded. Send broadcast: REFRESH_ITEMS");
				// Sent even when the list was empty or unchanged, so listeners refresh from the
				// current items.
				Intent intent = new Intent("com.obroto.inoreader.REFRESH_ITEMS");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

			}
		}
	}


	class ClearStarsTask extends AsyncTask<String, int[], Boolean > {
		String answer;

		ClearStarsTask() {
			// The overlay is shown on the caller's thread before the request starts.
			rlLoadArticles.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			String url = InoReaderApp.server_address + "clear-stars";

			NetRequests httpReq = new NetRequests();
			answer = httpReq.sendUrl(InoReaderApp.dataManager.userKey, url, null);

			if (answer != null) {
				if (answer.startsWith("OK")) {
					result = true;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {

				Log.i("INOREADER", "SubscribeTask onPostExecute: " + result);

				rlLoadArticles.setVisibility(View.GONE);

				// Throws if the request returned null; the catch below only logs, and the overlay
				// is already hidden.
				answer = answer.trim();

				Log.i("INOREADER", "ClearStars answer: " + answer);

				// Reloads both items and articles so star counts and starred lists stay in step.
				if (answer.startsWith("OK")) {
					Intent intent1 = new Intent("com.obroto.inoreader.RELOAD_ITEMS");
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);

					Intent intent2 = new Intent("com.obroto.inoreader.RELOAD_ARTICLES");
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);

				}
			}
			catch (Exception e) {
				Log.e("INOREADER", "SubscribeTask onPostExecute exception: " + e.toString());
			}
		}
	}


	class CreateSendMessageTask extends AsyncTask<String, int[], Boolean > {
		int actionType;
		boolean actionValue;

		CreateSendMessageTask(int actionType, boolean actionValue) {
			this.actionType = actionType;
			this.actionValue = actionValue;
			rlLoadArticles.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;

			try {
				// actionType 0 selects broadcast_notification and any other value
				// comment_notification.
				String url = InoReaderApp.server_address + "team/membership-settings?team_id=" + InoReaderApp.dataManager.teamInfo.id + "&setting=";

				if (actionType == 0) { // broadcast_notification
					url += "broadcast_notification&state=" + (actionValue ? "true" : "false");
				}
				else { // comment_notification
					url += "comment_notification&state=" + (actionValue ? "true" : "false");
				}

				NetRequests httpReq = new NetRequests();
				String answer = httpReq.sendJSONToUrl(url, null);

				if (answer != null) {
					result = answer.startsWith("OK");
				}
			}
			catch (Exception ignored) {}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			rlLoadArticles.setVisibility(View.GONE);

			if (result) {
				// The local member is updated only after the server confirms, and only the first
				// entry matching the user's id.
				for (InoProfile member : InoReaderApp.dataManager.teamInfo.members) {
					if (member.id.equals(InoReaderApp.dataManager.userInfo.userId)) {
						if (actionType == 0) { // broadcast_notification
							member.broadcastNotification = actionValue;
						}
						else { // comment_notification
							member.commentNotification = actionValue;
						}
						break;
					}
				}
			}
		}
	}


}
