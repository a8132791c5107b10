package com.obroto.inoreader.activities;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.dialogs.HelpDialog;
import com.obroto.inoreader.fragments.ContentFragment;
import com.obroto.inoreader.fragments.NextSectionFragment;
import com.obroto.inoreader.inotypes.CategoriesChild;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoOfflineItem;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.viewpagertransformers.CardTransformer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PageActivity extends AppCompatActivity implements KeyListener, AppActionListener {
        public Activity context = null;
    public PageActivity self  = null;
    boolean mScrolling = false;
    boolean parentMarked = false;

    public ViewPager pager = null;
    public FragmentStatePagerAdapter adapter = null;
    int pagerPreviousItem = -1;

    private BroadcastReceiver bReceiver;
    private LocalBroadcastManager bManager;

    CategoriesChild subscription;
    InoTagSubscription nextSection;

    LinkedHashMap<Integer, Integer> mapArticles = new LinkedHashMap<>();

    ImageView imageUp;
    ImageView imageDown;
    LinearLayout llArrowUp;
    LinearLayout llArrowDown;
    LinearLayout llNavigationArrows;
    FrameLayout fl_load_content;
    TextView tv_loadArticles;
    public Map<Integer, ContentFragment> mPageReferenceMap;
    public View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
                Configuration config = new Configuration(getResources().getConfiguration());
        config.locale = InoReaderApp.settings.getLocale();
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page);
        Log.i("INOREADER", "*****PageActivity onCreate START");

        // A non-null saved state means the system recreated this activity after killing the
        // process; the pager cannot be rebuilt from saved state, so the app is flagged for restart
        // and this activity closes at once.
        if (savedInstanceState != null) {
            InoReaderApp.restart_application = true;
            InoReaderApp.dataManager.loadNextUnreadSection = false;
            InoReaderApp.dataManager.toastAddTop = 0;
            // finish() is followed by return so none of the view lookups or receiver registration
            // below run for a recreated instance; onDestroy code must cope with bReceiver and
            // bManager still being null.
            finish();
            return;
        }
        Window window = getWindow();
        // Below API 35 the bar colours are set directly; from 35 on, content is laid out edge to
        // edge and the insets listener below pads the content view instead.
        if (Build.VERSION.SDK_INT < 35) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Colors.STATUSBAR_COLOR[Colors.currentTheme]);
            int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
            // The light-status-bar bit is cleared first so that a theme whose STATUSBAR_TEXT_COLOR
            // entry lacks it ends up with light icons instead of keeping an earlier dark setting.
            uiOptions &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions | Colors.STATUSBAR_TEXT_COLOR[Colors.currentTheme]);
            window.setNavigationBarColor(Color.BLACK);
        } else {
            getWindow().setStatusBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
            int visibilityFlags;

            if (Colors.currentTheme == 0) {
                visibilityFlags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) {
                    controller.setSystemBarsAppearance(0, 0);
                }
            } else {
                getWindow().setNavigationBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
                visibilityFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            }

            getWindow().getDecorView().setSystemUiVisibility(visibilityFlags);
            // Top padding is dropped while the decor view is in fullscreen mode and bottom padding
            // likewise, so hiding the bars lets content reach the screen edges without leaving an
            // empty band.
            findViewById(android.R.id.content).setOnApplyWindowInsetsListener((v, insets) -> {
                v.setPadding(
                        insets.getSystemWindowInsetLeft(),
                        (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 ? 0 : insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 ? insets.getSystemWindowInsetBottom() : 0
                );
                return insets;
            });
        }
        window.getDecorView().setBackgroundColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
        // This overwrites every system UI flag set above, including the layout-fullscreen flags on
        // API 35 and later; only the theme's status bar text flag remains.
        getWindow().getDecorView().setSystemUiVisibility(Colors.STATUSBAR_TEXT_COLOR[Colors.currentTheme]);

        subscription = (CategoriesChild) getIntent().getSerializableExtra("subscription");
        view = findViewById(R.id.rl_page_activity);
        view.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        self = this;
        context = this;

        initMediaPlayerViews();

        bReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getAction() is dereferenced directly, so every intent sent to this receiver must
                // carry an action; all registered actions below do.
                if (intent.getAction().equals("com.obroto.inoreader.PAGER_REFRESH_ART_STATE")) {
                    Log.i("INOREADER", "PageActivity broadcast receive: PAGER_REFRESH_ART_STATE");
                    setIconsStates(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], InoReaderApp.dataManager.article_idx);
                } else if (intent.getAction().equals("com.obroto.inoreader.PAGER_REFRESH_ARTICLES")) {
                    Log.i("INOREADER", "PageActivity broadcast receive: REFRESH_ARTICLES");
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (intent.getAction().equals("com.obroto.inoreader.PAGER_REFRESH_WEBVIEW")) {
                    Log.i("INOREADER", "PgaeFragment Broadcast receive: PAGER_REFRESH_WEBVIEW");
                    // mPageReferenceMap is keyed by article index (see getItem), so the lookup
                    // uses article_idx, not the pager position.
                    if(mPageReferenceMap.get(InoReaderApp.dataManager.article_idx) != null && mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).htmlContent != null) {
                        mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).refreshWebview(true);
                    }
                } else if (intent.getAction().equals("com.obroto.inoreader.OFFLINE_SYNC")) {
                    Log.i("INOREADER", "PgaeFragment Broadcast receive: OFFLINE_SYNC");
                    InoOfflineItem item = InoReaderApp.dataManager.getOfflineItem(InoReaderApp.dataManager.item_id);
                    if(item!=null) {
                        Log.i("INOREADER", "OFLLINE ITEM PERCENTAGE: "+ item.percentComplete);
                        if (item!=null && !item.syncing) {
                            // New offline articles are only appended when sort order 0 is active,
                            // once the current offline item has finished syncing.
                            if (InoReaderApp.settings.GetArticlesSortOrder() == 0) {
                                loadNewOfflineArticles();
                            }
                        }
                    }
                } else if (intent.getAction().equals("com.obroto.inoreader.REFRESH_ART_HIGHLIGHTERS")) {
                    Log.i("INOREADER", "PageActivity broadcast receive: REFRESH_ART_HIGHLIGHTERS");
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        };

        bManager = LocalBroadcastManager.getInstance(context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obroto.inoreader.PAGER_REFRESH_ART_STATE");
        intentFilter.addAction("com.obroto.inoreader.PAGER_REFRESH_ARTICLES");
        intentFilter.addAction("com.obroto.inoreader.OFFLINE_SYNC");
        intentFilter.addAction("com.obroto.inoreader.PAGER_REFRESH_WEBVIEW");
        intentFilter.addAction("com.obroto.inoreader.REFRESH_ART_HIGHLIGHTERS");
        bManager.registerReceiver(bReceiver, intentFilter);

        tv_loadArticles = view.findViewById(R.id.tv_load_articles);
        tv_loadArticles.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        fl_load_content = view.findViewById(R.id.fl_load_content);
        fl_load_content.setVisibility(View.GONE);
        llNavigationArrows = view.findViewById(R.id.ll_navigation_arrows);
        llArrowUp = view.findViewById(R.id.ll_arrow_up);
        Colors.setColorSelector(llArrowUp, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], .1f));
        llArrowDown = view.findViewById(R.id.ll_arrow_down);
        Colors.setColorSelector(llArrowDown, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], .1f));
        imageUp = view.findViewById(R.id.image_up);
        imageUp.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        imageDown = view.findViewById(R.id.image_down);
        imageDown.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        llArrowUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving up skips one non-zero visual entry at most: if the previous entry is not
                // a plain article (visual 0) the one before it is tried, otherwise the press is
                // ignored. Example: at index 5 with entry 4 a header and entry 3 an article, the
                // index becomes 3.
                if(InoReaderApp.dataManager.article_idx<InoReaderApp.dataManager.mListInoArticles.size() && InoReaderApp.dataManager.article_idx>0) {
                    if(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx-1).visual == 0) {
                        InoReaderApp.dataManager.article_idx--;
                    }else if (InoReaderApp.dataManager.article_idx > 1 && InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx-2).visual == 0)    {
                        InoReaderApp.dataManager.article_idx-=2;
                    }else{
                        return;
                    }
                    // pagerPreviousItem is updated before the page switch so the page listener
                    // treats this as an already-known position.
                    pagerPreviousItem = InoReaderApp.dataManager.article_idx;
                    setActivePage(InoReaderApp.dataManager.article_idx, true);
                }
            }
        });
        llArrowDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving down skips entries with visual 1001 or 1002, again by one step at most;
                // pressing at the last index does nothing.
                if(InoReaderApp.dataManager.article_idx>=0 && InoReaderApp.dataManager.article_idx<(InoReaderApp.dataManager.mListInoArticles.size()-1)) {
                    if(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx+1).visual != 1001 && InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx + 1).visual != 1002) {
                        InoReaderApp.dataManager.article_idx++;
                    }else if(InoReaderApp.dataManager.article_idx<(InoReaderApp.dataManager.mListInoArticles.size()-2) && InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx + 2).visual != 1001 && InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx + 2).visual != 1002) {
                        InoReaderApp.dataManager.article_idx+=2;
                    }else{
                        return;
                    }
                    pagerPreviousItem = InoReaderApp.dataManager.article_idx;
                    setActivePage(InoReaderApp.dataManager.article_idx, true);
                }
            }
        });

        mPageReferenceMap = new HashMap<Integer, ContentFragment>();
        if(InoReaderApp.settings.GetShowPullTip()) {
            showHintDialog();
        }
        mScrolling=false;
        InoReaderApp.dataManager.mContentLoading = false;
        parentMarked = false;

        setTitle("");

        nextSection = InoReaderApp.dataManager.nextSection();

        adapter = new FragmentStatePagerAdapter(getSupportFragmentManager()){
            // The page count holds one extra slot for the "next section" page only when loading is
            // done, filter mode 1 is on, a next section exists and the user is logged in.
            int size = ((InoReaderApp.dataManager.mDone) &&  (InoReaderApp.settings.GetArticlesFilter() == 1) && (nextSection != null)       && InoReaderApp.dataManager.isLogged()) ? InoReaderApp.dataManager.mListInoArticles.size() + 1 : InoReaderApp.dataManager.mListInoArticles.size();
            private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

            @Override
            public int getCount() {
                // getCount rebuilds the position map on every call, so it always reflects the
                // current article list even without notifyDataSetChanged.
                if(mapArticles!=null) {
                    mapArticles.clear();

                    if (InoReaderApp.settings.GetArticlesGroup() != 0) {

                        // map pager positions to article indices, skipping group headers
                        int j=0;
                        for (int i = 0; i < InoReaderApp.dataManager.mListInoArticles.size(); i++) {
                            InoFeedArticle article = InoReaderApp.dataManager.mListInoArticles.get(i);
                            // Group headers have negative visual values and are skipped, except
                            // -108, which is kept as a page; 1001 and 1002 are also skipped.
                            // Example: visuals [-1, 0, 0, 1001, 0] map pager positions 0,1,2 to
                            // indices 1,2,4.
                            if ((article.visual < 0 && article.visual != -108) || (article.visual == 1001 || article.visual == 1002))
                                continue;
                            mapArticles.put(j, i);
                            j++;
                        }
                        size = ((InoReaderApp.dataManager.mDone) && (InoReaderApp.settings.GetArticlesFilter() == 1) && (nextSection != null) && InoReaderApp.dataManager.isLogged()) ? mapArticles.size() + 1 : mapArticles.size();
                    }
                    return size;
                }else{
                    return 0;
                }
            }

            @Override
            public void restoreState(Parcelable state, ClassLoader loader) {
                super.restoreState(state, loader);
            }

            @Override
            public Fragment getItem(int position) {
                try{
                    int realPosition = InoReaderApp.dataManager.mListInoArticles.size(); ;
                    int k=position;
                    if(InoReaderApp.settings.GetArticlesGroup()!=0) {
                        realPosition = mapArticles.size();
                        if (k < realPosition) {
                            k = mapArticles.get(k).intValue();
                        }
                    }

                    if(position<realPosition) {
                        ContentFragment contentFragment = (ContentFragment) ContentFragment.newInstance(k);
                        mPageReferenceMap.put(k, contentFragment);
                        return contentFragment;
                    }else {
                        //return last position Fragment
                        NextSectionFragment fr = (NextSectionFragment) NextSectionFragment.newInstance();
                        return fr;
                    }

                }catch(IllegalStateException e){
                    Log.e("INOREADER", "getItem: "+e.toString());
                }catch(ArrayIndexOutOfBoundsException e){
                    Log.e("INOREADER", "getItem: "+e.toString());
                }catch (NullPointerException e){
                    Log.e("INOREADER", "getItem: "+e.toString());
                }
                // Returning null after a caught exception leaves the pager without a fragment for
                // that position; instantiateItem and isViewFromObject tolerate the null.
                return null;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                if (o == null) {
                    return false;
                }
                return ((Fragment) o).getView() == view;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position){
                try {
                    Fragment fragment = (Fragment) super.instantiateItem(container, position);
                    registeredFragments.put(position, fragment);
                    return  fragment;
                }catch(Exception e){
                    Log.e("INOREADER", "PageActivity instantiateItem exception: "+e.toString());
                    return null;
                }
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                super.destroyItem(container, position, object);
                // This removes by pager position while getItem stores by article index; the two
                // only match when grouping is off.
                mPageReferenceMap.remove(position);
            }

            @Override
            public void notifyDataSetChanged() {

                Log.i("BBB", "=== PageActivity notifyDataSetChanged ===");
                    // size is recomputed here as well as in getCount so the count stays consistent
                    // when grouping is off and getCount returns the stored value unchanged.
                    size = ((InoReaderApp.dataManager.mDone) && (InoReaderApp.settings.GetArticlesFilter() == 1) && (nextSection != null) && InoReaderApp.dataManager.isLogged()) ? InoReaderApp.dataManager.mListInoArticles.size() + 1 : InoReaderApp.dataManager.mListInoArticles.size();

                    mapArticles.clear();

                    if (InoReaderApp.settings.GetArticlesGroup() != 0) {
                        int j = 0;
                        for (int i = 0; i < InoReaderApp.dataManager.mListInoArticles.size(); i++) {
                            InoFeedArticle article = InoReaderApp.dataManager.mListInoArticles.get(i);
                            if ((article.visual < 0 && article.visual != -108) || (article.visual == 1001 || article.visual == 1002))
                                continue;
                            mapArticles.put(j, i);
                            j++;
                        }
                        size = ((InoReaderApp.dataManager.mDone) && (InoReaderApp.settings.GetArticlesFilter() == 1) && (nextSection != null) && InoReaderApp.dataManager.isLogged()) ? mapArticles.size() + 1 : mapArticles.size();
                    }
                    super.notifyDataSetChanged();
            }

            @Override
            public int getItemPosition(Object object){
                // POSITION_NONE makes the pager drop and recreate every page on each
                // notifyDataSetChanged, since positions shift whenever headers are added or
                // removed.
                return POSITION_NONE;
            }
        };

        PageListener pageListener = new PageListener();

        setupNavigationBarListener();
        initBars();

        pager = (ViewPager) view.findViewById(R.id.content_pager);
        pager.setPadding(0, 0, 0, 0);
        // Keeping only one page on each side limits how many ContentFragments, and their web
        // views, stay alive at once.
        pager.setOffscreenPageLimit(1);
        // Saving is off because pager state is never restored; a recreated activity finishes in
        // onCreate instead.
        pager.setSaveEnabled(false);
        pager.setAdapter(adapter);
        if(!InoReaderApp.isKindleFire()) {
            pager.setPageTransformer(false, new CardTransformer());
        }

        pager.setOnPageChangeListener(pageListener);


        // The starting page is only set when article_idx is inside the list; otherwise the pager
        // opens at its default position.
        if(InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size()) {
            pagerPreviousItem = InoReaderApp.dataManager.article_idx;
            setActivePage(InoReaderApp.dataManager.article_idx, false);
        }
        int w = InoReaderApp.getScreenOrientation(self);
        setOrientation(w);

        // The "/article/" item id marks a single-article view whose list still has to be fetched.
        if(InoReaderApp.dataManager.item_id.equals("/article/")){
            GetArticles();
        }
        Log.i("INOREADER", "*****PageActivity onCreate END");
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        Log.i("INOREADER", "PageActivity onKeyMultiple: " + keyCode + "["+repeatCount+"]");
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        int keyCode = event.getKeyCode();
        int keyAction = event.getAction();

        // H and P are consumed on both down and up so the key never reaches views, but the action
        // fires only on ACTION_DOWN to avoid running it twice.
        if (keyCode == KeyEvent.KEYCODE_H) {
            Log.i("INOREADER", "Help!!!");

            if (keyAction == KeyEvent.ACTION_DOWN) {
                new HelpDialog().show(this);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_P) {
            Log.i("INOREADER", "Open Settings");
            if (keyAction == KeyEvent.ACTION_DOWN && event.isAltPressed()) {
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            try {
                // With volume-key navigation off the event goes back to the default handling so
                // the volume still changes.
                if (!InoReaderApp.settings.GetVolumeKeyNavigation()) return super.dispatchKeyEvent(event);

                if(keyAction == KeyEvent.ACTION_DOWN){
                    // The volume keys reuse the arrow click handlers so their bounds checks and
                    // header skipping apply here as well.
                    llArrowUp.performClick();
                }
                return true;
            }catch(ArrayIndexOutOfBoundsException e){

            }
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            try {
                if (!InoReaderApp.settings.GetVolumeKeyNavigation()) return super.dispatchKeyEvent(event);

                if(keyAction == KeyEvent.ACTION_DOWN){
                    llArrowDown.performClick();
                }
                return true;
            }catch(ArrayIndexOutOfBoundsException e){

            }
        }
        // Remaining keys go to keyDispatched first; the system default only runs when it did not
        // handle the event.
        if (keyDispatched(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // HOME starts the launcher in a new task explicitly instead of relying on the default key
        // handling.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
