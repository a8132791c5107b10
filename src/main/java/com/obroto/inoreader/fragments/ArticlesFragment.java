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

/**
 * Fragment that shows the article list with its search, tag, offline-sync and new-article headers,
 * and receives app actions and key events.
 */
public class ArticlesFragment extends Fragment implements AppActionListener, KeyListener
{
    public View view;
    public Activity activity;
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

    boolean loadingNewOfflineArticles;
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
     */
    Timer newArticlesTimer = new Timer();
    int newArticlesCount = 0;
    int oldNewArticlesCount = 0;
    TextView viewNewArticles;

    int scrollStatus;
    int scrollDif;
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
    RelativeLayout rlSearchScope, rlSelectedButton;
    LinearLayout viewSelectedButton;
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
     */
    static boolean starScreen;


}
