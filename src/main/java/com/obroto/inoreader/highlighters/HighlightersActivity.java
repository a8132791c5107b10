/*
 * Shows the user's highlighters, kept as a JSON array in
 * InoReaderApp.dataManager.userInfo.highlighters, and lets the user add, edit, enable or disable
 * and delete them. onCreate applies the saved locale and theme colors, builds the views in
 * initViews and then calls updateViews, which switches between an empty-state screen and the list.
 * A small floating edit/delete menu is placed next to a row by moreClick, which stores the row
 * position in the menu's tag for the menu's click handler to read. Changes are posted to the
 * server by updataHighlighter on a background thread. A successful reply replaces the shared
 * array, refreshes the screen and sends a local broadcast; a RELOAD_HIGHLIGHTERS local broadcast
 * or onResume also reruns updateViews.
 */
package com.obroto.inoreader.highlighters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoContextWrapper;
import com.obroto.inoreader.listviews.InoListView;
import com.obroto.inoreader.swipetoloadlayout.OnRefreshListener;
import com.obroto.inoreader.swipetoloadlayout.SwipeToLoadLayout;
import com.obroto.inoreader.swipetoloadlayout.layouts.SwipeRefreshHeaderView;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen editor list of highlighters; as an AppActionListener it scrolls the list to the top
 * on a toolbar tap and does nothing on a theme change.
 */
public class HighlightersActivity extends AppCompatActivity implements AppActionListener {
    public Toolbar mToolbar;

    /**
     * Holds this activity so the anonymous listeners and runnables below can use it as a Context
     * without qualifying this.
     */
    Activity activity;
    /**
     * Created in initViews with this activity; updateViews calls notifyDataSetChanged on it after
     * the shared highlighter array changes.
     */
    HighlightersAdapter adapterHighlighters;

    ImageButton butAddNew, butEmptyAddNew;
    FrameLayout flHighlightersList;
    ScrollView svEmptyHighlighters;
    InoListView listHighlighters;
    SwipeToLoadLayout swipeToLoadLayout;
    /**
     * Floating edit/delete menu; while shown, its tag holds the Integer list position it acts on.
     */
    LinearLayout menuMore;
    TextView moreEdit, moreDelete;

    /**
     * Registered in onCreate and unregistered in onDestroy, so the receiver lives only as long as
     * the activity.
     */
    private LocalBroadcastManager bManager;
    private BroadcastReceiver bReceiver;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored language only when that setting is non-empty;
        // otherwise the system context is used unchanged.
        Context newContext = newBase;
        if (InoReaderApp.settings.GetLanguage().length() > 0)
            newContext = InoContextWrapper.wrap(newBase, InoReaderApp.settings.GetLanguage());
        super.attachBaseContext(newContext);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Copies the current configuration with the saved locale and pushes it into the resources
        // before setContentView, so strings inflated from the layout use the chosen locale.
        Configuration configuration = new Configuration(getResources().getConfiguration());
        configuration.locale = InoReaderApp.settings.getLocale();
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());

        activity = this;
        // The theme must be chosen before super.onCreate and setContentView; tablets get a
        // dialog-style full-screen theme.
        if (InoReaderApp.isTablet) {
            setTheme(R.style.full_screen_dialog_activity);
        } else {
            setTheme(R.style.AppThemeNoActionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_highlighters);

        // set color for navigation and statusbar
        Window window = getWindow();
        // Below API 35 the window paints its own status bar color.
        if (Build.VERSION.SDK_INT < 35) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // calculate status bar color
            window.setStatusBarColor(Colors.STATUSBAR_COLOR[Colors.currentTheme]);
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            // The light-status-bar bit is cleared first so that OR-ing in the theme's value can
            // turn it either on or off.
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;   // clear
            flags |= Colors.STATUSBAR_TEXT_COLOR[Colors.currentTheme];
            getWindow().getDecorView().setSystemUiVisibility(flags);
            // navigation bar
            window.setNavigationBarColor(Color.BLACK);
        } else {
            // From API 35 on, both system bars take the toolbar color and the content is laid out
            // behind them.
            getWindow().setStatusBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
            getWindow().setNavigationBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
            // layout behind the system bars; theme 0 also gets light status and navigation bars
            int flags = Colors.currentTheme == 0 ? 10000 : 1792;
            getWindow().getDecorView().setSystemUiVisibility(flags);

            // Pads the content view by the system-bar insets so it is not drawn under the bars;
            // when the fullscreen flag is set, top and bottom padding are zero. The insets are
            // returned so child views still receive them.
            findViewById(android.R.id.content).setOnApplyWindowInsetsListener((view, insets) -> {
                view.setPadding(insets.getSystemWindowInsetLeft(),
                        (getWindow().getDecorView().getSystemUiVisibility() & android.view.View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 ? 0 : insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        (getWindow().getDecorView().getSystemUiVisibility() & android.view.View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 ? 0 : insets.getSystemWindowInsetBottom());
                return insets;
            });

        }
        // The decor background matches the toolbar, so any area the content padding exposes shows
        // the toolbar color.
        window.getDecorView().setBackgroundColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);

        mToolbar = findViewById(R.id.toolbar);
        // Returning false leaves the touch unconsumed, so the toolbar still handles it (for
        // example the close button); only ACTION_UP triggers the scroll to the top.
        mToolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("ZZZ", "=== ACTION BAR TOUCH : " + event.getAction());
                if (event.getAction() == MotionEvent.ACTION_UP)
                    onActionBarTap();
                return false;
            }
        });
        setSupportActionBar(mToolbar);

        ActionBar ab = getSupportActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));
        ab.setElevation(0);
        ab.setDisplayHomeAsUpEnabled(true);
        // mutate keeps the tint from changing other users of the same icon drawable; if loading or
        // tinting throws, the default up indicator stays.
        try {
            Drawable drawable = getResources().getDrawable(R.drawable.ic_close_black_24dp);
            drawable.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            ab.setHomeAsUpIndicator(drawable);
        }catch (Exception e) {}

        // The span covers the whole title, so it is drawn entirely in the toolbar text color.
        Spannable text = new SpannableString(getString(R.string.text_highlighters));
        text.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ab.setTitle(text);

        // initViews must run before updateViews, which reads the views and the adapter it sets up.
        initViews();
        updateViews();

        // Reloads the screen from the shared highlighter array whenever the RELOAD_HIGHLIGHTERS
        // action arrives.
        bReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if( intent.getAction().equals("com.obroto.inoreader.RELOAD_HIGHLIGHTERS")) {
                    Log.i("INOREADER", "Broadcast receive: RELOAD_HIGHLIGHTERS");
                    updateViews();
                    return;
                }
            }
        };
        bManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obroto.inoreader.RELOAD_HIGHLIGHTERS");
        bManager.registerReceiver(bReceiver, intentFilter);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning true keeps the options menu displayable with no per-show changes.
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Refreshes from the shared array each time the activity returns to the front, for example
        // after EditHighlighterActivity closes.
        updateViews();
    }

    @Override
    protected void onDestroy() {
        // Guards against onDestroy running before onCreate reached the registration.
        if (bManager != null && bReceiver != null)
            bManager.unregisterReceiver(bReceiver);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The menu's position is computed from a row's Y offset, which a configuration change
        // invalidates, so the menu is hidden.
        hideMenu();
    }


    @Override
    public void onThemeChanged() {

    }


    @Override
    public void onActionBarTap() {
        // Scrolls the list back to its first row.
        listHighlighters.smoothScrollToPosition(0);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Reapplies the toolbar colors and close icon when the menu is built, then tints every
        // menu item icon that has one.
        ActionBar ab = getSupportActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));
        ab.setDisplayHomeAsUpEnabled(true);
        try {
            Drawable drawable = getResources().getDrawable(R.drawable.ic_close_black_24dp);
            drawable.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            ab.setHomeAsUpIndicator(drawable);
        }catch (Exception e) {}

        for(int i=0; i<menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            Drawable drawable = menuItem.getIcon();
            if(drawable != null) {
                // mutate before tinting so the color filter applies only to this item's icon.
                drawable.mutate();
                drawable.setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
                menuItem.setIcon(drawable);
            }
        }
        Spannable text = new SpannableString(getResources().getString(R.string.text_highlighters));
        text.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ab.setTitle(text);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up/close button goes through the same path as the back key; onKeyUp's back case
            // never reads the null event.
            case android.R.id.home:
                onKeyUp(KeyEvent.KEYCODE_BACK, null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The Home key is handled by starting the launcher in a new task instead of the
            // default handling.
            case KeyEvent.KEYCODE_HOME:
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back closes the screen with the same pair of animations used when opening the
                // editor.
                finish();
                overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }


    /**
     * Looks up and styles every view, wires the add buttons, the list and adapter, the swipe
     * layout and the floating menu; it must run once before updateViews, moreClick or any menu
     * action.
     */
    void initViews() {
        ((RelativeLayout) findViewById(R.id.highlighters_rl)).setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        ((LinearLayout) findViewById(R.id.ll_top_line)).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        butAddNew = (ImageButton) findViewById(R.id.but_add_new);
        // updateViews, run right after initViews, sets this button's visibility again from the
        // highlighter count.
        butAddNew.setVisibility(InoReaderApp.dataManager.isProfessionalUser() ? View.VISIBLE : View.GONE);
        butAddNew.setColorFilter(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        if (InoReaderApp.isTablet) {
            float densityDpi = getResources().getDisplayMetrics().density;
            // Elevation is 2dp in pixels; with a density of 2.0 this gives 4 px.
            butAddNew.setElevation((int)(2f * densityDpi));
        }
        butAddNew.setImageResource(R.drawable.ic_add_black_24dp);
        butAddNew.setContentDescription("Add");
        // Gives the button a circular outline whose diameter is the view's width; any exception
        // leaves the outline unset.
        ViewOutlineProvider vop = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                try {
                    int diameter = view.getWidth();
                    outline.setOval(0, 0, diameter, diameter);
                } catch (Exception e) {
                }
            }
        };
        butAddNew.setOutlineProvider(vop);
        butAddNew.setBackgroundColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        // The background resource replaces the color just set; the cast below requires this
        // resource to inflate as a GradientDrawable, or it throws ClassCastException.
        butAddNew.setBackgroundResource(R.drawable.border_circle);
        ((GradientDrawable) butAddNew.getBackground()).setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        butAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INOREADER", "Add new click");
                addHighlighter();
            }
        });

        // Empty-state screen shown by updateViews when the user has no highlighters; its own add
        // button is styled the same way as the floating one.
        svEmptyHighlighters = (ScrollView) findViewById(R.id.empty_highlighters);
        svEmptyHighlighters.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        ((ImageView) svEmptyHighlighters.findViewById(R.id.img_empty_highlighters)).setImageResource(Colors.highlighters_empty[Colors.currentTheme]);
        ((TextView) svEmptyHighlighters.findViewById(R.id.tv_empty_highlighters_title)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ((TextView) svEmptyHighlighters.findViewById(R.id.tv_empty_highlighters_title)).setText(getString(R.string.text_highlighters));
        ((TextView) svEmptyHighlighters.findViewById(R.id.tv_empty_highlighters_subtitle)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ((TextView) svEmptyHighlighters.findViewById(R.id.tv_empty_highlighters_subtitle)).setText(getString(R.string.text_spot_importants));
        butEmptyAddNew = (ImageButton) findViewById(R.id.button_add_new);
        butEmptyAddNew.setColorFilter(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        if (InoReaderApp.isTablet) {
            float densityDpi = getResources().getDisplayMetrics().density;
            butEmptyAddNew.setElevation((int)(2f * densityDpi));
        }
        butEmptyAddNew.setImageResource(R.drawable.ic_add_black_24dp);
        butEmptyAddNew.setContentDescription("Add");
        vop = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                try {
                    int diameter = view.getWidth();
                    outline.setOval(0, 0, diameter, diameter);
                } catch (Exception e) {
                }
            }
        };
        butEmptyAddNew.setOutlineProvider(vop);
        butEmptyAddNew.setBackgroundColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        butEmptyAddNew.setBackgroundResource(R.drawable.border_circle);
        ((GradientDrawable) butEmptyAddNew.getBackground()).setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        butEmptyAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INOREADER", "Add new click");
                addHighlighter();
            }
        });

        // The list uses the id swipe_target inside the SwipeToLoadLayout and shows one row per
        // element of the shared array through the adapter.
        flHighlightersList = (FrameLayout) findViewById(R.id.frame_list_highlighters);
        listHighlighters = (InoListView) findViewById(R.id.swipe_target);
        listHighlighters.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        listHighlighters.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listHighlighters.scrollBarColor = Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme];
        Colors.setScrollBarColor(listHighlighters, Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        adapterHighlighters = new HighlightersAdapter(this);
        listHighlighters.setAdapter(adapterHighlighters);

        // Pull-to-refresh and load-more are both disabled, so the header texts and the empty
        // listener are never used.
        swipeToLoadLayout = (SwipeToLoadLayout) findViewById(R.id.content_list);
        ((SwipeRefreshHeaderView)swipeToLoadLayout.headerView()).textSwipeToRefresh = getString(R.string.pull_to_refresh_pull_label);
        ((SwipeRefreshHeaderView)swipeToLoadLayout.headerView()).textReleaseToRefresh = getString(R.string.pull_to_refresh_pull_label);
        ((SwipeRefreshHeaderView)swipeToLoadLayout.headerView()).textRefreshing = getString(R.string.pull_to_refresh_refreshing_label);
        ((SwipeRefreshHeaderView)swipeToLoadLayout.headerView()).textComplete = "";
        swipeToLoadLayout.setRefreshEnabled(false);
        swipeToLoadLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
            }
            @Override
            public void onPrepare() {
            }
        });
        swipeToLoadLayout.setLoadMoreEnabled(false);

        // While the floating menu is visible, a touch on the list only dismisses it and is
        // consumed, so it cannot also press a row; menuMore is assigned further down, which is
        // enough because the listener runs only on later touches.
        listHighlighters.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (menuMore.getVisibility() == View.VISIBLE) {
                    hideMenu();
                    return true;
                }
                return false;
            }
        });

        menuMore = (LinearLayout) findViewById(R.id.menu_more);
        menuMore.setVisibility(View.GONE);
        moreEdit = (TextView) findViewById(R.id.tv_edit);
        moreDelete = (TextView) findViewById(R.id.tv_delete);
        // Rounded 3dp background, clipped to its outline so the item selectors do not paint past
        // the corners.
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        gd.setCornerRadius(UIutils.dp2px(3));
        menuMore.setBackground(gd);
        menuMore.setClipToOutline(true);

        moreEdit.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        moreDelete.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        moreEdit.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        moreDelete.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        Colors.setColorSelector(moreEdit, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme], 70);
        Colors.setColorSelector(moreDelete, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme], 70);

        // Shared by Edit and Delete; it acts only if the tagged position is still inside the
        // current array, so a stale tag fails the check instead of throwing. With 3 highlighters,
        // tag 2 passes and tag 3 is skipped.
        View.OnClickListener moreClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INOREADER", "moreButtonClick");

                int posTag = 0;
                if (InoReaderApp.dataManager.userInfo != null && InoReaderApp.dataManager.userInfo.highlighters != null)
                    posTag = InoReaderApp.dataManager.userInfo.highlighters.length();
                if (menuMore.getTag() != null && ((Integer) menuMore.getTag() < posTag)) {

                    // Opens the editor with the selected highlighter serialized as a JSON string
                    // extra.
                    if(v == moreEdit) {
                        try {
                            JSONObject hl = InoReaderApp.dataManager.userInfo.highlighters.getJSONObject((Integer) menuMore.getTag());
                            Intent intent = new Intent(activity, EditHighlighterActivity.class);
                            intent.putExtra("highlighter", hl.toString());
                            startActivity(intent);
                            activity.overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
                        }catch (JSONException jerr) { }

                    } else if (v == moreDelete) {
                        // The name is only used in the confirmation title; if the lookup fails,
                        // the title is formatted with an empty name.
                        String hlName = "";
                        try {
                            JSONObject hl = InoReaderApp.dataManager.userInfo.highlighters.getJSONObject((Integer) menuMore.getTag());
                            hlName = hl.getString("name");
                        } catch (JSONException jerr) { }

                        AlertDialog.Builder alert = new AlertDialog.Builder(activity, Colors.dialog_theme[Colors.currentTheme]);
                        alert.setTitle(String.format(getResources().getString(R.string.text_1125), hlName));
                        alert.setMessage(getResources().getString(R.string.text_1126));
                        // On confirm, the tag is read again at that moment and the entry is copied
                        // through a toString round trip before the delete request, so the shared
                        // array is not passed on directly.
                        alert.setPositiveButton(getResources().getString(R.string.button_Delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    JSONObject hl = InoReaderApp.dataManager.userInfo.highlighters.getJSONObject((Integer) menuMore.getTag());
                                    JSONObject newHl = new JSONObject(hl.toString());
                                    updataHighlighter(newHl, true);
                                } catch (JSONException jerr) { }
                            }
                        });
                        alert.setNegativeButton(getResources().getString(R.string.button_Cancel), null);
                        alert.show();
                    }
                }
                // The menu is hidden after either choice and also when the position check fails.
                hideMenu();
            }
        };
        moreEdit.setOnClickListener(moreClickListener);
        moreDelete.setOnClickListener(moreClickListener);
    }


    /**
     * Shows the list, or the empty screen when the array is empty, and refreshes the adapter; it
     * reads userInfo.highlighters directly, so both must be non-null here.
     */
    void updateViews() {
        if (InoReaderApp.dataManager.userInfo.highlighters.length() > 0) {
            svEmptyHighlighters.setVisibility(View.GONE);
            butAddNew.setVisibility(View.VISIBLE);
            flHighlightersList.setVisibility(View.VISIBLE);
        } else {
            svEmptyHighlighters.setVisibility(View.VISIBLE);
            butAddNew.setVisibility(View.GONE);
            flHighlightersList.setVisibility(View.GONE);
        }
        adapterHighlighters.notifyDataSetChanged();
    }


    /**
     * A row tap while the menu is open only closes the menu; otherwise the tapped highlighter
     * opens in the editor.
     */
    void itemClick(Integer position) {
        if (menuMore.getVisibility() == View.VISIBLE) {
            hideMenu();
            return;
        }
        try {
            JSONObject hl = InoReaderApp.dataManager.userInfo.highlighters.getJSONObject(position);
            Intent intent = new Intent(activity, EditHighlighterActivity.class);
            intent.putExtra("highlighter", hl.toString());
            startActivity(intent);
            activity.overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
        }catch (JSONException jerr) { }
    }


    /**
     * Maps an adapter position to its on-screen child view, or null if the row is scrolled off.
     * With first visible 5 and 4 children, positions 5 to 8 map to children 0 to 3, and position 9
     * gives null.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
        if (pos < firstListItemPosition || pos > lastListItemPosition )
            return null;

        return listView.getChildAt(pos - firstListItemPosition);
    }


    /**
     * Fades the menu in over 150 ms from alpha 0; setListener(null) drops a listener left by
     * hideMenu so it cannot later set the menu to GONE.
     */
    void showMenu() {
        if (menuMore.getVisibility() != View.VISIBLE) {
            menuMore.setVisibility(View.VISIBLE);
            menuMore.setAlpha(0.0f);
            menuMore.animate().alpha(1.0f).setDuration(150).setListener(null);
        }
    }


    /**
     * Fades the menu out over 150 ms and sets it GONE only when the animation ends, so it still
     * counts as visible during the fade.
     */
    void hideMenu() {
        if (menuMore.getVisibility() == View.VISIBLE) {
            menuMore.animate().alpha(0.0f)
                    .setDuration(150)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            menuMore.setVisibility(View.GONE);
                        }
                    });
        }
    }


    /**
     * Places the menu 80dp below the top of the given row and 12dp from the right, stores the
     * position as the tag, then shows it. A row at Y 200 px with density 2.0 gives a top margin of
     * 360 px. Rows that are off screen are ignored.
     */
    public void moreClick(int pos) {
        Log.d("INOREADER", "moreClick " + pos);
        View view = getViewByPosition(pos, listHighlighters);
        if (view != null) {
            float viewY = view.getY();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menuMore.getLayoutParams();
            // The layout params must be RelativeLayout.LayoutParams, which requires the menu's
            // parent to be a RelativeLayout.
            params.setMargins(0, (int)viewY + UIutils.dp2px(80), UIutils.dp2px(12), 0);
            menuMore.setLayoutParams(params);
            menuMore.setTag(pos);
            showMenu();
        }
    }


    /**
     * Builds a template with id 0, enabled 1, color_id 1 and one empty, case-insensitive term, and
     * opens it in the editor; nothing is sent to the server here.
     */
    void addHighlighter() {
        try {
            JSONObject newHl = new JSONObject();
            newHl.put("id", 0);
            newHl.put("enabled", 1);
            newHl.put("color_id", 1);
            JSONArray terms = new JSONArray();
            JSONObject term = new JSONObject();
            term.put("term", "");
            term.put("case_sensitive", 0);
            terms.put(term);
            newHl.put("terms", terms);

            Intent intent = new Intent(activity, EditHighlighterActivity.class);
            intent.putExtra("highlighter", newHl.toString());
            startActivity(intent);
            activity.overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
        }catch (JSONException jerr) { }
    }


    /**
     * Sends a copy with enabled flipped: 1 becomes 0 and any other value becomes 1. The shared
     * array itself changes only when the server reply replaces it.
     */
    void highlighterStateChanged(Integer pos) {
        try {
            JSONObject hl = InoReaderApp.dataManager.userInfo.highlighters.getJSONObject(pos);
            JSONObject newHl = new JSONObject(hl.toString());
            newHl.put("enabled", hl.getInt("enabled") == 1? 0 : 1);
            updataHighlighter(newHl, false);
        }catch (JSONException jerr) { }
    }


    /**
     * Posts the highlighter to the edit or delete endpoint off the main thread, then on the main
     * thread hides the progress and applies the reply. The one-element arrays let the inner
     * runnables write the status and response that the final locals cannot hold.
     */
    public void updataHighlighter(final JSONObject hl, final boolean delete) {
        final int[] httpStatus = new int[1];
        final JSONObject[] response = new JSONObject[1];

        UIutils.showProgress(activity);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The URL is the server address plus the endpoint path and the fixed
                    // new_format=1 query.
                    String serverUrl = InoReaderApp.server_address + (delete? "highlighter/delete" : "highlighter/edit") + "?new_format=1";
                    NetRequests net = new NetRequests();
                    // httpStatus[0] starts at 0 and is handed to the request inside an int[][];
                    // any exception is swallowed, leaving the status at 0 or the response null,
                    // which leads to the failure toast.
                    response[0] = net.postJSONToUrlRetStatus(serverUrl, hl.toString(), new int[][]{httpStatus});
                    Log.i("===---===", "response = " + response[0]);

                } catch (Exception e) { }

                // The result is applied through mainHandler because updating views and the adapter
                // must happen on the main thread.
                InoReaderApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            UIutils.hideProgress(activity);
                            // Success needs status 200 and a response whose class is exactly
                            // JSONObject; a 200 reply without a highlighters array only hides the
                            // progress, with no toast and no refresh.
                            if (httpStatus[0] == 200 && response[0] != null && response[0].getClass() == JSONObject.class) {
                                if (!response[0].isNull("highlighters")) {
                                    // Replaces the shared array with the server's list, then
                                    // refreshes this screen and broadcasts
                                    // REFRESH_ART_HIGHLIGHTERS for other listeners.
                                    InoReaderApp.dataManager.userInfo.highlighters = response[0].getJSONArray("highlighters");
                                    updateViews();
                                    LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent("com.obroto.inoreader.REFRESH_ART_HIGHLIGHTERS"));
                                    return;
                                }
                            } else {
                                InoToast.show(activity, "Request not performed", Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                            }
                        } catch (Exception e) { }
                    }
                });
            }
        });
        thread.start();
    }

}
