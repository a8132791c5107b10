/*
 * Shows one discover topic as a list: the header lists the topic's sub-catalogs as tappable rows
 * with up to three feed icons each, and tapping a row opens TopicActivity for that sub-catalog's
 * slug. The topic is looked up by the "TopicIndex" intent extra in the shared
 * InoReaderApp.dataManager.topicItems array, and the screen finishes if it is missing. As the list
 * scrolls, setBarTitle moves the header title into the toolbar once the list passes
 * TITLE_PULL_LIMIT, with cross-fades, and an idle list is snapped out of the band just around that
 * limit. onCreate must run initHeader before setTheme, because setTheme and setBarTitle use the
 * header views and topLine that initHeader and onCreate assign.
 */
package com.obroto.inoreader.userlanding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.adapters.DiscoverAdapter;
import com.obroto.inoreader.components.RoundedImageView;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoContextWrapper;
import com.obroto.inoreader.listviews.InoListView;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverCategoriesActivity extends AppCompatActivity implements AppActionListener {
    /**
     * Log tag; logging in this class uses literal tags instead.
     */
    private static String TAG_LOG = "IR_CAT";

    /**
     * Scroll offset, in dp, at which the header title is treated as scrolled away and shown in the
     * toolbar; dp2px converts it to pixels at each use.
     */
    private static int TITLE_PULL_LIMIT = 34;

    Activity activity;
    private InoListView list_categories;

    public Toolbar mToolbar;
    /**
     * Topic entry taken from dataManager.topicItems; initHeader reads its "title" and
     * "sub_catalogs".
     */
    JSONObject topic;
    int topicIndex;
    /**
     * Slug passed to TopicActivity as "SubTopic"; it is shared by the startup redirect and the row
     * click handlers.
     */
    String subTopic = null;
    /**
     * Title currently set on the toolbar, compared by setBarTitle so the bar is only restyled and
     * animated when the text changes; " " means the header title is still visible.
     */
    String currentTitle = "";
    /**
     * Last state reported by onScrollStateChanged; onScroll uses it to skip title updates while
     * the list is idle.
     */
    int listScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    /**
     * Wraps the base context with the configured language only when one is set; an empty language
     * leaves the system locale in place.
     */
    @Override
    protected void attachBaseContext(Context base) {
        if (InoReaderApp.settings.GetLanguage().length()>0) {
            base = InoContextWrapper.wrap(base, InoReaderApp.settings.GetLanguage());
        }
        super.attachBaseContext(base);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Forces the app's locale onto the resources before any layout is inflated, so strings in
        // the content view come out in that locale.
        Configuration config = new Configuration(getResources().getConfiguration());
        config.locale = InoReaderApp.settings.getLocale();
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        activity = this;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_discover_categories);

        // A restored instance is not rebuilt here; the whole activity stack is restarted, and the
        // return leaves every view field below unassigned.
        if (savedInstanceState != null) {
            try {
                InoReaderApp.restartActivityStack(this);
            } catch (Exception e) {
            }
            return;
        }

        // set colors
        Window window = getWindow();
        // Below API 35 the status bar is recolored and its light-icon flag is replaced by the
        // theme's value; from API 35 the window draws behind the system bars, so the bars get the
        // top-bar color and the content is padded by hand below.
        if (Build.VERSION.SDK_INT < 35) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Colors.STATUSBAR_COLOR[Colors.currentTheme]);
            // Clears only the light-status-bar bit, so the theme's STATUSBAR_TEXT_COLOR value
            // decides it while the other visibility flags are kept.
            int flags = window.getDecorView().getSystemUiVisibility() & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            flags |= Colors.STATUSBAR_TEXT_COLOR[Colors.currentTheme];
            getWindow().getDecorView().setSystemUiVisibility(flags);
            window.setNavigationBarColor(Color.BLACK);
        } else {
            getWindow().setStatusBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
            getWindow().setNavigationBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
            // Theme 0 also gets light status bar icons; every other theme uses the same layout
            // flags without them.
            int flags = Colors.currentTheme == 0 ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | 0x00000010 :  View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

            getWindow().getDecorView().setSystemUiVisibility(flags);
            // pad the content by the system bar insets unless running fullscreen
            findViewById(android.R.id.content).setOnApplyWindowInsetsListener((v, insets) -> {
                // The fullscreen flag is checked each time insets arrive, so a fullscreen window
                // gets no top or bottom padding while the side insets still apply.
                v.setPadding( insets.getSystemWindowInsetLeft(),
                        (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0x0 ? 0 :  insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0x0 ? 0 : insets.getSystemWindowInsetBottom());
                return insets;
            });
        }

        window.getDecorView().setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        mToolbar = findViewById(R.id.toolbar);
        // Taps on the toolbar scroll the list back to the top; returning false lets the toolbar
        // still handle the touch itself, such as the up button.
        mToolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("ZZZ", "=== ACTION BAR TOUCH : " + event.getAction());

                // Only ACTION_UP is acted on, so one tap triggers one scroll instead of one per
                // touch event.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    onActionBarTap();
                }
                return false;
            }
        });

        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setBackgroundDrawable(new ColorDrawable(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]));
        actionBar.setElevation(0);

        // Enabling Up / Back navigation
        actionBar.setDisplayHomeAsUpEnabled(true);
        try {
            Drawable upArrow = getResources().getDrawable(R.drawable.ud_back_arrow_black);
            // mutate() tints this instance of the arrow drawable only, not every user of the same
            // resource; if loading or tinting fails, the default up indicator stays.
            upArrow.mutate().setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            actionBar.setHomeAsUpIndicator(upArrow);
        } catch (Exception e) {

        }

        // Defaults to index 0 when the extra is absent; an index past the array end, a null array,
        // or a bad JSON entry leaves topic null and the activity finishes.
        topicIndex = getIntent().getIntExtra("TopicIndex", 0);
        if (InoReaderApp.dataManager.topicItems != null && topicIndex < InoReaderApp.dataManager.topicItems.length()) {
            try {
                topic = InoReaderApp.dataManager.topicItems.getJSONObject(topicIndex);
            } catch (JSONException je) {
            }
        }
        if (topic == null) {
            finish();
            return;
        }

        subTopic = getIntent().getStringExtra("SubTopic");
        // With a sub-topic extra, TopicActivity is opened straight away, and this screen is still
        // built underneath so back from the topic lands on the category list.
        if (subTopic != null) {
            Intent intent = new Intent(activity, TopicActivity.class);
            intent.putExtra("TopicIndex", topicIndex);
            if (subTopic != null)
                intent.putExtra("SubTopic", subTopic);
            startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            // Cleared so the startup slug is not taken for a later row tap.
            subTopic = null; // Reset
        }

        topLine = findViewById(R.id.top_line);
        // The separator line stays hidden until setBarTitle finds the list scrolled past the title
        // limit.
        topLine.setVisibility(View.INVISIBLE);

        list_categories = findViewById(R.id.list_categories);
        adapter_categories = new DiscoverAdapter();
        list_categories.setAdapter(adapter_categories);
        // initHeader needs list_categories and topic to be set, and it adds the header view with
        // the category rows to the list.
        initHeader();

        list_categories.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                int scroll_Y;

                Log.i("INOREADER", "onScrollStateChanged: " + i);
                listScrollState = i;
                // Recomputes the bar title on every state change, including the final return to
                // idle.
                setBarTitle(false);

                // Snap rule when scrolling stops: below the limit the list returns to the top, and
                // just past it (limit to limit + 8 dp) it moves on to limit + 8 dp. For example,
                // at 2 px per dp the limit is 68 px and the upper edge is 84 px, so an offset of
                // 50 scrolls by -50 and an offset of 75 scrolls by 84 - 75 = 9.
                if (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    scroll_Y = UIutils.listViewScrollOffset(list_categories);
                    if (scroll_Y < UIutils.dp2px(TITLE_PULL_LIMIT)) {
                        list_categories.smoothScrollBy(-scroll_Y, 250);
                    } else if (scroll_Y < UIutils.dp2px(TITLE_PULL_LIMIT + 8)) {
                        list_categories.smoothScrollBy(UIutils.dp2px(TITLE_PULL_LIMIT + 8) - scroll_Y, 250);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // onScroll also fires from layout changes; only scrolls while the list is not idle
                // update the title.
                if (listScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    setBarTitle(false);
                }
            }
        });

        setTheme();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like the back key: onKeyUp finishes with the reverse slide
                // transition. It passes a null event, which the back branch never reads.
                onKeyUp(KeyEvent.KEYCODE_BACK, null);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Starts the launcher's home screen in a new task and consumes the key instead of passing
        // it on.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            // When clicking the Android Home button, instead of closing InoReader, we navigate to Android Home
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Finishes with slide_in_left/slide_out_right, the reverse of the slide used when a topic
        // is opened.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Adapter behind list_categories; setTheme refreshes it so its rows redraw in the current
     * colors.
     */
    private DiscoverAdapter adapter_categories;


    @Override
    public void onActionBarTap() {
        // Scrolls to the top only if the list is not already there; smoothScrollToPosition(0) also
        // scrolls to the header, which sits at position 0.
        int scroll_Y = UIutils.listViewScrollOffset(list_categories);

        if (scroll_Y > 0) {
            list_categories.smoothScrollToPosition(0);
        }
    }

    @Override
    public void onThemeChanged() {
        // Recolors the views in place instead of recreating the activity.
        setTheme();
    }


    /**
     * Shows the header title in the toolbar once the list has scrolled at least TITLE_PULL_LIMIT
     * dp, and " " before that; it also toggles topLine. With force set, the bar is restyled even
     * if the text is unchanged, which setTheme needs after a color change.
     */
    void setBarTitle(boolean force) {
        String title = " ";
        int scroll_Y = UIutils.listViewScrollOffset(list_categories);

        if (scroll_Y < UIutils.dp2px(TITLE_PULL_LIMIT)) {
            topLine.setVisibility(View.INVISIBLE);
        } else {
            title = textTitle.getText().toString();
            topLine.setVisibility(View.VISIBLE);
        }
        if (!currentTitle.equals(title) || force) {
            currentTitle = title;
            final ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            Spannable spannableString = new SpannableString(title);
            spannableString.setSpan(
                    new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]),
                    0,
                    spannableString.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            // Makes the title bold sans-serif at 16 dp; the span ends at title.length(), which is
            // the same as the spannable's length.
            spannableString.setSpan(new TextAppearanceSpan("sans-serif", Typeface.BOLD, UIutils.dp2px(16), null, null), 0, title.length(), 0);

            // The toolbar's title view is found by scanning its children; if none is found the
            // title is set without animation.
            View toolBarTitle = getToolbarTitle();
            if (toolBarTitle != null) {
                // Scrolling back up: the toolbar title fades out and only then is set to " ".
                // currentTitle is read when the animation ends, so the latest value wins, while
                // the header title fades back in.
                if (currentTitle.equals(" ")) {
                    AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                    fadeOut.setDuration(250);
                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            bar.setTitle(currentTitle);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }
                    });
                    toolBarTitle.startAnimation(fadeOut);

                    AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                    fadeIn.setDuration(250);
                    fadeIn.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Resets the view alpha left at 0 by the opposite branch, so the
                            // header title stays visible after the fade-in.
                            textTitle.setAlpha(1.0f);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }
                    });
                    textTitle.startAnimation(fadeIn);
                } else {
                    // Scrolling down: the title is set first so the fade-in shows the new text,
                    // while the header title fades out and is held at alpha 0 so it does not
                    // reappear when its animation clears.
                    bar.setTitle(spannableString);

                    AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                    fadeIn.setDuration(250);
                    toolBarTitle.startAnimation(fadeIn);

                    AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                    fadeOut.setDuration(250);
                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            textTitle.setAlpha(0.0f);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }
                    });
                    textTitle.startAnimation(fadeOut);
                }
            } else {
                bar.setTitle(spannableString);
            }
        }
    }

    /**
     * Returns the first TextView child of the toolbar, taken to be its title view; returns null if
     * the toolbar has no such child.
     */
    private View getToolbarTitle() {
        Toolbar toolBar = (Toolbar) activity.findViewById(com.obroto.inoreader.R.id.toolbar);
        int childCount = toolBar.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = toolBar.getChildAt(i);

            if (child instanceof TextView) {
                return child;
            }
        }
        return null;
    }

    /**
     * Applies the current theme's colors to the list, scrollbar, separator and header texts, then
     * forces setBarTitle so the toolbar title is rebuilt in the new title color. It relies on
     * initHeader having run.
     */
    void setTheme() {
        list_categories.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        Colors.setScrollBarColor(list_categories, Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        adapter_categories.notifyDataSetChanged();
        topLine.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        headerView.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        textTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        textSubtitle.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        setBarTitle(true);
    }

    private void initHeader() {
        // Inflated with no parent, so explicit layout params are set; the header is full width and
        // as tall as its contents.
        headerView = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.item_categories, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        headerView.setLayoutParams(layoutParams);
        textTitle = headerView.findViewById(R.id.tv_categories_title);
        textSubtitle = headerView.findViewById(R.id.tv_categories_subtitle);
        llCategories = headerView.findViewById(R.id.ll_categories);
        // Clears any placeholder children in the layout before the rows are added.
        llCategories.removeAllViews();

        // A JSONException stops adding rows at that point, but the header is still added to the
        // list with the rows built so far.
        try {
            textTitle.setText(topic.getString("title"));

            JSONArray subtopics = topic.getJSONArray("sub_catalogs");
            // setup categories

            for (int i=0; i<subtopics.length(); i++) {
                // Each sub-catalog becomes a 60 dp row with 4 dp vertical margins and a rounded
                // background in the card color.
                RelativeLayout newRow = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.item_category, null);
                RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        UIutils.dp2px(60)
                );
                newRow.setLayoutParams(relLayoutParams);
                UIutils.setMargins(newRow, 0, UIutils.dp2px(4), 0, UIutils.dp2px(4));
                
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(Colors.CARD_DIM_COLOR[Colors.currentTheme]);
                gradientDrawable.setCornerRadius(UIutils.dp2px(5));
                newRow.setBackground(gradientDrawable);

                ((TextView) newRow.findViewById(R.id.main_text)).setText(subtopics.getJSONObject(i).getString("title"));
                ((TextView) newRow.findViewById(R.id.main_text)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                ((ImageView) newRow.findViewById(R.id.right_icon)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

                RoundedImageView[] images = {newRow.findViewById(R.id.img_cat_1), newRow.findViewById(R.id.img_cat_2), newRow.findViewById(R.id.img_cat_3)};
                // A null or missing "feeds" leaves all three icon slots as the layout defines
                // them; otherwise the first min(feed count, 3) slots are shown and loaded with
                // each feed's iconUrl. With 5 feeds, k runs 2, 1, 0; with 1 feed, only slot 0 is
                // used.
                if (!subtopics.getJSONObject(i).isNull("feeds")) {

                    JSONArray feeds = subtopics.getJSONObject(i).getJSONArray("feeds");
                    int max_images = 3;
                    for (int k = Math.min(feeds.length(), max_images)-1; k>=0; k--) {
                        images[k].setVisibility(View.VISIBLE);
                        InoReaderApp.dataManager.imageLoader.DisplayUrlIntoImage(feeds.getJSONObject(k).getString("iconUrl"), images[k]);
                    }
                }

                // The row index is stored as its tag so the shared click logic can find which
                // sub-catalog was tapped.
                newRow.setTag(i);
                newRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clears the shared article list before TopicActivity opens, so the new
                        // screen does not start with articles from a previous topic.
                        InoReaderApp.dataManager.mListInoArticles.clear();

                        currentSubtopic = (int) view.getTag();
                        Intent intent = new Intent(activity, TopicActivity.class);
                        intent.putExtra("TopicIndex", topicIndex);
                        try {
                            // The tapped sub-catalog's "url_slug" becomes the SubTopic extra; if
                            // reading it fails, subTopic keeps whatever value it already had.
                            subTopic = subtopics.getJSONObject(currentSubtopic).getString("url_slug");
                        }
                        catch (JSONException je) {}

                        if (subTopic != null)
                            intent.putExtra("SubTopic", subTopic);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                });
                llCategories.addView(newRow);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Added after setAdapter; the header carries all the category rows, while the adapter
        // supplies the list's own rows.
        list_categories.addHeaderView(headerView);
    }

    /**
     * Large topic title in the header; setBarTitle copies its text to the toolbar and fades it in
     * and out.
     */
    TextView textTitle;
    TextView textSubtitle;
    /**
     * Separator shown under the toolbar only while the header title is scrolled away.
     */
    LinearLayout topLine;
    LinearLayout headerView;
    LinearLayout llCategories;
    /**
     * Index of the last tapped sub-catalog row, taken from that row's tag.
     */
    int currentSubtopic;
}
