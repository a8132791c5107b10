/*
 * Runs a three-step editor for one filter rule. Step 0 takes the name and the keep-or-remove mode,
 * step 1 edits match conditions with an all/any scope and a whole-words switch, and step 2 shows a
 * summary before the rule is posted to the server. Edits go into inoFilter, a working rule, while
 * originalFilter keeps the saved entry so createFilterEdit can emit deletes for removed conditions
 * and actions. Step buttons share contentButtonTap, which fills selectedDictionary and choiceIndex
 * and calls showMenu. Menu rows share menuButtonTap, which writes the choice into inoFilter and,
 * through hideMenu(true), redraws the step named by currentStep.
 */
package com.obroto.inoreader.rules;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.inotypes.InoCategory;
import com.obroto.inoreader.inotypes.InoContextWrapper;
import com.obroto.inoreader.inotypes.InoFilterId;
import com.obroto.inoreader.inotypes.InoRule;
import com.obroto.inoreader.inotypes.InoRuleAction;
import com.obroto.inoreader.inotypes.InoRuleCondition;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.inotypes.InoTeam;
import com.obroto.inoreader.jellytogglebutton.JellyToggleButton;
import com.obroto.inoreader.jellytogglebutton.State;
import com.obroto.inoreader.listviews.InoListView;
import com.obroto.inoreader.tooltips.SimpleTooltip;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.MiscUtils;
import com.obroto.inoreader.utils.UIutils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the whole editing session in fields: the step index, the working and saved rules, the open
 * menu's source, and which condition or action row that menu belongs to. Every step view is
 * rebuilt from these fields, so they, not the views, are the state to change.
 */
public class FilterEditActivity extends AppCompatActivity implements AppActionListener {

    /**
     * Tag for this class's log lines, mostly from the two shared click listeners.
     */
    private static String TAG_LOG = "EDIT_FILTER";

    /**
     * Set to this in onCreate. Anonymous listeners and the posted save callback use it wherever
     * they need the activity as a Context, for tooltips, dialogs and the progress indicator.
     */
    Activity activity;
    ScrollView scrollContainer;
    LinearLayout layoutContainer;
    Button butMatchAll;
    Button butMatchAny;
    JellyToggleButton swMatchWhole;

    InoListView listConditions;
    LinearLayout llConditions;

    Button bottomButtonLeft;
    Button bottomButtonRight;

    /**
     * Three step badges, indexed like currentStep; updateSteps restyles all three whenever a step
     * is drawn.
     */
    TextView [] steps = new TextView[3];
    /**
     * 0 is the trigger step, 1 the conditions step and 2 the preview. showTrigger, showConditions
     * and showPreview each set it themselves, and hideMenu, validateStep and onActionBarTap branch
     * on it, so a new step needs a case in each.
     */
    int currentStep = 0;

    /**
     * The entry from the data manager's filter list as it was before editing, or null for a new
     * filter. It also picks the toolbar title and restores the saved target when the user switches
     * back to its filter type.
     */
    InoRule originalFilter;
    /**
     * The rule all edits write into. When editing an existing entry it is a new InoRule built from
     * that entry. For a new filter it is the data manager's filterEdit object itself, so changes
     * land on that object even if the user backs out.
     */
    InoRule inoFilter;
    ConditionsAdapter adapterConditions;

    public Toolbar mToolbar;

    /**
     * Item id passed in the "subscription_id" extra. After a successful save it locates the
     * downloaded item that gets the new rule id, and it decides which article list to reload.
     */
    String subscriptionID;

    RelativeLayout rootView;
    /**
     * Menu source for the target picker, rebuilt from downloaded items or existing filters on
     * every tap of the target button.
     */
    LinkedHashMap<String,String> dictFilterId = new LinkedHashMap<>();
    /**
     * Menu source for an action's parameter picker, rebuilt on every tap. Keys are tag ids or
     * "add_tag" for assign_tag, and "0|0", "1|0" or "2|<team id>" for broadcast.
     */
    LinkedHashMap<String,String> dictActionParams = new LinkedHashMap<>();
    /**
     * Whichever dictionary the open menu shows. menuButtonTap tells menus apart by reference with
     * ==, so this must be the very map instance it is compared with, never a copy. Menu row i is
     * the i-th key in LinkedHashMap insertion order.
     */
    LinkedHashMap<String,String> selectedDictionary = new LinkedHashMap<>();
    /**
     * Keys of the open menu whose value is "DISABLED" are drawn greyed and ignored when tapped; a
     * null value means enabled. It is cleared on every content tap, so only the trigger-type menu
     * ever fills it.
     */
    LinkedHashMap<String,String> dictionaryDisabled = new LinkedHashMap<>();

    /**
     * Position of the current choice within selectedDictionary's key order, or -1 when none
     * matches. showMenu draws the check mark at this row, and menuButtonTap compares the tapped
     * row with it to decide between applying a change and just closing.
     */
    int choiceIndex = -1;

    /**
     * Kept up to date by the global layout listener in initViews; contentButtonTap ignores taps
     * while it is true.
     */
    boolean keyboardVisible = false;
    /**
     * Index into inoFilter.conditions that an open match-field or match-type menu will write to;
     * it is taken from the tapped button's parent tag.
     */
    int selectedConditionIdx;
    /**
     * Index into inoFilter.actions that an open action-type or action-params menu will write to.
     */
    int selectedActionIdx;

    /**
     * Full-screen dimmed overlay holding the choice menu; tapping outside the menu panel closes it
     * without a redraw.
     */
    RelativeLayout viewMenu;
    LinearLayout menuContent;
    ScrollView scrollMenu;

    /**
     * Wraps the base context with the language from settings when one is set, so resources for
     * this activity resolve in that language; an empty setting keeps the system language.
     */
    @Override
    protected void attachBaseContext(Context base) {
        if (InoReaderApp.settings.GetLanguage().length() > 0) {
            super.attachBaseContext(InoContextWrapper.wrap(base, InoReaderApp.settings.GetLanguage()));
        } else
            super.attachBaseContext(base);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Also pushes the stored locale into the resources' configuration before any layout or
        // string is loaded, so setContentView and getString below use it.
        Configuration config = new Configuration(getResources().getConfiguration());
        config.locale = InoReaderApp.settings.getLocale();
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        activity = this;

        // The theme has to be set before super.onCreate and setContentView to take effect. Tablets
        // get a dialog-like full-screen style, without dimming when the caller passes "no_dim" as
        // true. Phones get a theme without an action bar because the layout's own toolbar is used.
        if (InoReaderApp.isTablet) {
            if (getIntent().getBooleanExtra("no_dim", false))
                setTheme(R.style.full_screen_dialog_activity_nodim);
            else
                setTheme(R.style.full_screen_dialog_activity);
        } else
            setTheme(R.style.AppThemeNoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_edit);

        final Window window = getWindow();
        // Below API 35 the system bars are coloured directly. The light-status-bar flag is first
        // cleared and then the theme's own status-text flag is OR-ed back in, so a stale light
        // flag from another theme never survives.
        if (Build.VERSION.SDK_INT < 35 ) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Colors.STATUSBAR_COLOR[Colors.currentTheme]);
            int flags = getWindow().getDecorView().getSystemUiVisibility(); // get current flag
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;   // use bitwise to remove the flag.
            getWindow().getDecorView().setSystemUiVisibility(flags | Colors.STATUSBAR_TEXT_COLOR[Colors.currentTheme]);
            window.setNavigationBarColor(0xff000000);
        } else {
            getWindow().setStatusBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
            getWindow().setNavigationBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);

            // From API 35 the window is drawn behind the system bars. Theme 0 also asks for dark
            // bar icons through the light status and navigation flags; other themes keep light
            // icons.
            int lFlags = 0;
            if (Colors.currentTheme == 0) {
                lFlags=View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            } else {
                lFlags=View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }

            getWindow().getDecorView().setSystemUiVisibility(lFlags);

            final View contentView=findViewById(android.R.id.content);
            // Because content now lays out under the bars, padding equal to the system insets
            // keeps it visible. Top and bottom padding drop to 0 while the fullscreen flag is set,
            // since no bars then cover the content.
            contentView.setOnApplyWindowInsetsListener((view, windowInsets) -> {
                view.setPadding(windowInsets.getSystemWindowInsetLeft(),
                        (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 ? 0 : windowInsets.getSystemWindowInsetTop(),
                        windowInsets.getSystemWindowInsetRight(),
                        (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 ? 0 :windowInsets.getSystemWindowInsetBottom());
                return windowInsets;
            });
        }
        window.getDecorView().setBackgroundColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);


        // Picks what to edit. An index inside mListInoFilters edits a copy of that entry, e.g.
        // filters_item_idx 2 with 5 filters edits a copy of entry 2. Otherwise filterEdit, when
        // present, is edited as a new filter. With neither, the activity finishes and returns
        // before any view is set up, so later code can assume inoFilter is non-null.
        subscriptionID = getIntent().getStringExtra("subscription_id");
        if ((InoReaderApp.dataManager.filters_item_idx >= 0) && (InoReaderApp.dataManager.filters_item_idx < InoReaderApp.dataManager.mListInoFilters.size())){
            originalFilter = InoReaderApp.dataManager.mListInoFilters.get(InoReaderApp.dataManager.filters_item_idx);
            inoFilter = new InoRule(InoReaderApp.dataManager.mListInoFilters.get(InoReaderApp.dataManager.filters_item_idx));
        } else {
            if (InoReaderApp.dataManager.filterEdit != null) {
                originalFilter = null;
                inoFilter = InoReaderApp.dataManager.filterEdit;
            } else {
                finish();
                return;
            }
        }

        mToolbar = findViewById(R.id.toolbar);
        // Toolbar touches are only observed. ACTION_UP triggers onActionBarTap, and returning
        // false lets the event continue to the toolbar's own children, such as the close button.
        mToolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("ZZZ", "=== ACTION BAR TOUCH : " + event.getAction());

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    onActionBarTap();
                }
                return false;
            }
        });

        setSupportActionBar(mToolbar);
        // A null originalFilter means a new filter, which selects the "new" title rather than the
        // "edit" title.
        String title = getString(originalFilter==null?R.string.text_new_filter:R.string.text_edit_filter);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));
        actionBar.setElevation(0);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Replaces the up arrow with a close icon tinted to the top-bar text colour. mutate()
        // gives this drawable its own state so the tint does not spread to other users of the same
        // resource. If anything throws, the default indicator stays.
        try {
            final Drawable upArrow = getResources().getDrawable(R.drawable.ic_close_black_24dp);
            upArrow.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            actionBar.setHomeAsUpIndicator(upArrow);
        } catch (Exception ignored){}

        // The title is coloured through a span over its whole length, so the action bar shows it
        // in the top-bar text colour.
        Spannable text = new SpannableString(title);
        text.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(text);

        // Runs before initViews; the menus and the preview later read the data manager's
        // dictFilterType, dictMatchField, dictMatchType and dictActionType.
        InoReaderApp.dataManager.initDictionaries(activity);

        initViews();
    }

    @Override
    public void onThemeChanged() {

    }

    @Override
    public void onResume(){
        super.onResume();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Only step 1 shows the condition list, so a toolbar tap scrolls that list back to the top
     * there and does nothing on the other steps.
     */
    @Override
    public void onActionBarTap() {
        if (currentStep == 1)
            listConditions.smoothScrollToPosition(0);
    }

    /**
     * The home (close) button reuses the back-key path so both finish with the same exit
     * animation. Passing a null event works because the back branch of onKeyUp never reads it.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onKeyUp(KeyEvent.KEYCODE_BACK, null);
            return true;
        }
        return super.onOptionsItemSelected( item );
    }

    /**
     * The HOME key is answered by launching the launcher through an ACTION_MAIN / CATEGORY_HOME
     * intent and consuming the event.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            Intent i= new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back closes the editor without saving or asking. Nothing is sent to the server; only a
     * successful save in sendEditFilter writes inoFilter back into the filter list.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Does nothing on tablets. On phones it hides the keyboard using the focused view's window
     * token and then clears that focus. Clearing focus also fires the name field's focus listener,
     * which copies the typed name into inoFilter. Failures are logged and ignored.
     */
    void hideKeyboard(){
        Log.i("INOREADER", "hideKeyboard===");
        if (!InoReaderApp.isTablet) {
            try {
                InputMethodManager imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
                //Find the currently focused view, so we can grab the correct window token from it.
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager keyboard = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    view.clearFocus();
                }

            } catch (Exception e) {
                Log.e("INOREADER", "hideKeyboard exception: " + e.toString());
                return;
            }
        }
    }

    /**
     * Requests focus for the view before asking the input method manager to show the keyboard with
     * SHOW_FORCED; the name error tooltip calls it when tapped.
     */
    void showKeyboard(View view){
        Log.i("INOREADER", "showKeyboard===");
        try {
            view.requestFocus();
            view.setFocusableInTouchMode(true);
            InputMethodManager keyboard = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            keyboard.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        } catch (Exception e) {
            Log.e("INOREADER", "showKeyboard exception: " + e.toString());
            return;
        }

    }

    /**
     * Wires the fixed layout and draws step 0. initListeners comes first because contentButtonTap
     * and menuButtonTap are null until it runs, and several views below receive them.
     */
    private void initViews() {
        initListeners();

        rootView = findViewById(R.id.filter_edit_rl);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                // The keyboard counts as open when the strip below the visible frame is over 15%
                // of the root height. With a root of 2000 px, r.bottom 1200 gives 800 > 300, so
                // open. r.bottom 1900 gives 100, so closed; the margin leaves room for a
                // navigation bar.
                if (keypadHeight > screenHeight * 0.15) {
                    // keyboard is opened
                    keyboardVisible = true;
                }
                else {
                    // keyboard is closed
                    keyboardVisible = false;
                }
            }
        });

        steps[0] = findViewById(R.id.tv_step_1);
        steps[1] = findViewById(R.id.tv_step_2);
        steps[2] = findViewById(R.id.tv_step_3);

        bottomButtonLeft = findViewById(R.id.button_left);
        bottomButtonRight = findViewById(R.id.button_right);

        scrollContainer = findViewById(R.id.scroll_container);
        layoutContainer = findViewById(R.id.ll_container);
        llConditions = findViewById(R.id.ll_conditions);

        butMatchAll = findViewById(R.id.button_match_all);
        butMatchAny = findViewById(R.id.button_match_any);
        swMatchWhole = findViewById(R.id.match_words_cb);

        listConditions = findViewById(R.id.list_conditions);
        // The adapter is given inoFilter.conditions itself, so the rows show whatever is added to
        // or changed in that list once notifyDataSetChanged is called.
        adapterConditions = new ConditionsAdapter(activity, inoFilter.conditions);
        listConditions.setAdapter(adapterConditions);


        viewMenu = (RelativeLayout)findViewById(R.id.filter_menu_rl);
        scrollMenu = (ScrollView)findViewById(R.id.scroll_menu);
        menuContent = (LinearLayout)findViewById(R.id.ll_menu_container);

        // Taps on empty background, either the root or the step container, just dismiss the
        // keyboard.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });
        layoutContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        rootView.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        ((LinearLayout)findViewById(R.id.steps_line_ll)).setBackgroundColor(Colors.CONTENT_ACTIVE_D_COLOR[Colors.currentTheme]);

        // The menu overlay starts hidden. Its rounded panel gets a 5 dp corner and clips children
        // to that outline, so row selectors do not draw past the corners.
        viewMenu.setVisibility(View.GONE);
        viewMenu.setBackgroundColor(Colors.DIALOG_DIM_COLOR[Colors.currentTheme]);
        GradientDrawable myGrad = new GradientDrawable();
        myGrad.setColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        myGrad.setCornerRadius(UIutils.dp2px(5));
        scrollMenu.setBackground(myGrad);
        scrollMenu.setClipToOutline(true);

        // A tap that reaches the overlay rather than a row closes the menu without applying
        // anything or redrawing the step.
        viewMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu(false);
            }
        });


        myGrad = new GradientDrawable();
        myGrad.setColor(Colors.CONTENT_ACTIVE_D_COLOR[Colors.currentTheme]);
        myGrad.setCornerRadius(UIutils.dp2px(5));
        bottomButtonLeft.setBackground(myGrad);
        bottomButtonLeft.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        bottomButtonLeft.setText(getString(R.string.text_back));
        // Back steps down without validation, stopping at 0, and then redraws the resulting step;
        // on step 0 showTrigger makes this button invisible.
        bottomButtonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentStep > 0)
                    currentStep--;
                switch (currentStep) {
                    case 0: showTrigger(); break;
                    case 1: showConditions(); break;
                    case 2: showPreview(); break;
                }
            }
        });

        myGrad = new GradientDrawable();
        myGrad.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        myGrad.setCornerRadius(UIutils.dp2px(5));
        bottomButtonRight.setBackground(myGrad);
        bottomButtonRight.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        bottomButtonRight.setText(getString(R.string.text_next));
        // Next validates the current step and stays put on failure. Steps 0 and 1 advance and
        // redraw, so after the increment the step is 1 or 2. On step 2 the same button reads as
        // save and sends the rule.
        bottomButtonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!validateStep())
                    return;

                if (currentStep < 2) {
                    currentStep++;
                    if (currentStep == 0)
                        showTrigger();
                    else if (currentStep == 1)
                        showConditions();
                    else if (currentStep == 2)
                        showPreview();
                } else {
                    sendEditFilter();
                }
            }
        });
        llConditions.setBackgroundColor(Colors.RULE_CONTENT_BG[Colors.currentTheme]);

        llConditions.findViewById(R.id.ll_condition_head_container).setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        ((TextView)llConditions.findViewById(R.id.tv_head_conditions)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ((TextView)llConditions.findViewById(R.id.tv_head_conditions)).setText(getString(R.string.text_conditions));

        // The integer tags on the match buttons are what contentButtonTap switches on; the same
        // listener serves every content button.
        butMatchAll.setText(getString(R.string.text_match_all));
        butMatchAll.setTag(Constants.TAG_BUT_MATCH_ALL);
        butMatchAll.setOnClickListener(contentButtonTap);

        butMatchAny.setText(getString(R.string.text_match_any));
        butMatchAny.setTag(Constants.TAG_BUT_MATCH_ANY);
        butMatchAny.setOnClickListener(contentButtonTap);


        ((TextView)llConditions.findViewById(R.id.text_match_words)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ((TextView)llConditions.findViewById(R.id.text_match_words)).setText(getString(R.string.text_match_whole_words_only));

        llConditions.findViewById(R.id.ll_line_head).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        swMatchWhole.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
        swMatchWhole.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
        swMatchWhole.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
        swMatchWhole.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);
        // matchStrict is stored as the string "1" or "0". It is read here and written back in
        // validateStep() case 1 and before a menu reload redraws this step.
        swMatchWhole.setCheckedImmediately(inoFilter.matchStrict.equals("1")?true:false, false);
        // Nothing happens on toggle; the switch's state reaches inoFilter.matchStrict only when
        // validateStep or hideMenu reads isChecked().
        swMatchWhole.setOnStateChangeListener(new JellyToggleButton.OnStateChangeListener() {
            @Override
            public void onStateChange(float progress, State state, JellyToggleButton jtb) {

            }
        });


        // The list's scrollbar takes the secondary text colour through both its own field and the
        // Colors helper.
        listConditions.scrollBarColor = Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme];
        Colors.setScrollBarColor(listConditions, Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);


        // Every session starts on step 0, whichever filter is being edited.
        showTrigger();
    }

    /**
     * Creates the two listeners shared by all dynamically built buttons. The content listener
     * reads an int tag to tell buttons apart; the menu listener reads the row index from its tag.
     */
    void initListeners() {

        contentButtonTap = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG_LOG, "contentButtonTap: " + v.toString());
                // keyboardVisible only changes on the next layout pass. When the keyboard is up, a
                // first tap merely closes it and a later tap performs the action.
                hideKeyboard();
                if (keyboardVisible) return;

                // A view without a tag yields -1, which matches no branch, so the tap only hides
                // the keyboard.
                int tag = v.getTag()!=null?(int)v.getTag():-1;
                dictionaryDisabled.clear();
                // Trigger type: choiceIndex is the position of inoFilter.filterType among the
                // dictionary keys, e.g. 2 when it equals the third key, or -1 when it matches
                // none.
                if (tag == Constants.TAG_BUT_TRIGGER) {
                    selectedDictionary = InoReaderApp.dataManager.dictFilterType;

                    List keyList = new ArrayList<String>(selectedDictionary.keySet());
                    choiceIndex = -1;

                    for (int i=0; i<selectedDictionary.size(); i++) {
                        if (((String) keyList.get(i)).equals(inoFilter.filterType)) {
                            choiceIndex = i;
                            break;
                        }
                    }

                    // Greys out trigger types with nothing to point at. another_rule needs at
                    // least one existing filter; the others need at least one downloaded item of
                    // that kind. An id starting with "feed/" counts only as a subscription,
                    // because the else-if chain stops there.
                    boolean anotherRuleDisabled = true;
                    if (InoReaderApp.dataManager.mListInoFilters.size() > 0) anotherRuleDisabled = false;

                    boolean subscriptionDisabled = true;
                    boolean folderDisabled = true;
                    boolean tagsDisabled = true;
                    boolean activeDisabled = true;
                    for (InoTagSubscription ti : InoReaderApp.dataManager.mDownloadedItems) {
                        if (ti.id.startsWith("feed/"))
                            subscriptionDisabled = false;
                        else if (ti.type.equals("folder"))
                            folderDisabled = false;
                        else if (ti.type.equals("tag"))
                            tagsDisabled = false;
                        else if (ti.type.equals("active_search"))
                            activeDisabled = false;
                    }
                    // All five keys are written on every tap; enabled types get null, which the
                    // isNullOrEmpty checks treat as enabled.
                    dictionaryDisabled.put("subscription", subscriptionDisabled? "DISABLED":null);
                    dictionaryDisabled.put("folder", folderDisabled? "DISABLED":null);
                    dictionaryDisabled.put("tags", tagsDisabled? "DISABLED":null);
                    dictionaryDisabled.put("active_searches", activeDisabled? "DISABLED":null);
                    dictionaryDisabled.put("another_rule", anotherRuleDisabled? "DISABLED":null);

                    showMenu();
                } else if (tag == Constants.TAG_BUT_TRIGGER_FILTER) {
                    dictFilterId.clear();

                    choiceIndex = -1;
                    if (inoFilter.filterType.equals("folder")) {
                        int i = 0;
                        for (InoTagSubscription ti : InoReaderApp.dataManager.mDownloadedItems) {
                            if (ti.type.equals("folder")) {
                                dictFilterId.put(ti.id, ti.title);
                                if (inoFilter.filterId.id.equals(ti.id)) {
                                    choiceIndex = i;
                                }
                                i++;
                            }
                        }
                    } else if (inoFilter.filterType.equals("subscription")) {
                        int i = 0;
                        for (InoTagSubscription ti : InoReaderApp.dataManager.mDownloadedItems) {
                            if (ti.id.startsWith("feed/")) {
                                dictFilterId.put(ti.id, ti.title);
                                if (inoFilter.filterId.id.equals(ti.id)) {
                                    choiceIndex = i;
                                }
                                i++;
                            }
                        }
                    } else if (inoFilter.filterType.equals("active_searches")) {
                        int i = 0;
                        for (InoTagSubscription ti : InoReaderApp.dataManager.mDownloadedItems) {
                            if (ti.type.equals("active_search")) {
                                dictFilterId.put(ti.id, ti.title);
                                if (inoFilter.filterId.id.equals(ti.id)) {
                                    choiceIndex = i;
                                }
                                i++;
                            }
                        }
                    } else if (inoFilter.filterType.equals("tags")) {
                        int i = 0;
                        for (InoTagSubscription ti : InoReaderApp.dataManager.mDownloadedItems) {
                            if (ti.type.equals("tag")) {
                                dictFilterId.put(ti.id, ti.title);
                                if (inoFilter.filterId.id.equals(ti.id)) {
                                    choiceIndex = i;
                                }
                                i++;
                            }
                        }
                    } else if (inoFilter.filterType.equals("another_rule")) {
                        int i = 0;
                        for (InoRule ti : InoReaderApp.dataManager.mListInoFilters) {
                            dictFilterId.put(ti.id, ti.name);
                            if (inoFilter.filterId.id.equals(ti.id)) {
                                choiceIndex = i;
                            }
                            i++;
                        }
                    }

                    // Assigning the map itself, not a copy, is what lets menuButtonTap recognise
                    // this menu with ==.
                    selectedDictionary = dictFilterId;

                    showMenu();
                }else if (tag == Constants.TAG_BUT_MATCH_ALL) {
                    inoFilter.matchScope = "all";
                    GradientDrawable myGrad = new GradientDrawable();
                    myGrad.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                    myGrad.setCornerRadius(UIutils.dp2px(20));
                    butMatchAll.setBackground(myGrad);
                    butMatchAll.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                    butMatchAny.setBackground(null);
                    butMatchAny.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                }else if (tag == Constants.TAG_BUT_MATCH_ANY) {
                    inoFilter.matchScope = "any";
                    GradientDrawable myGrad = new GradientDrawable();
                    myGrad.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                    myGrad.setCornerRadius(UIutils.dp2px(20));
                    butMatchAny.setBackground(myGrad);
                    butMatchAny.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                    butMatchAll.setBackground(null);
                    butMatchAll.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                }else if (tag == Constants.TAG_BUT_MATCH_FIELD) {
                    InoRuleCondition ti = inoFilter.conditions.get((int)((View)v.getParent()).getTag());
                    selectedConditionIdx = (int)((View)v.getParent()).getTag();

                    selectedDictionary = InoReaderApp.dataManager.dictMatchField;
                    List keyList = new ArrayList<String>(selectedDictionary.keySet());
                    choiceIndex = -1;
                    for (int i=0; i<selectedDictionary.size(); i++) {
                        if (((String) keyList.get(i)).equals(ti.matchField)) {
                            choiceIndex = i;
                            break;
                        }
                    }
                    showMenu();
                }else if (tag == Constants.TAG_BUT_MATCH_TYPE) {
                    InoRuleCondition ti = inoFilter.conditions.get((int)((View)v.getParent()).getTag());
                    selectedConditionIdx = (int)((View)v.getParent()).getTag();

                    selectedDictionary = InoReaderApp.dataManager.dictMatchType;
                    List keyList = new ArrayList<String>(selectedDictionary.keySet());
                    choiceIndex = -1;
                    for (int i=0; i<selectedDictionary.size(); i++) {
                        if (((String) keyList.get(i)).equals(ti.matchType)) {
                            choiceIndex = i;
                            break;
                        }
                    }
                    showMenu();
                }else if (tag == Constants.TAG_BUT_ACTION_TYPE) {
                    InoRuleAction ti = inoFilter.actions.get((int)((View)v.getParent()).getTag());
                    selectedActionIdx = (int)((View)v.getParent()).getTag();
                    selectedDictionary = InoReaderApp.dataManager.dictActionType;
                    List keyList = new ArrayList<String>(selectedDictionary.keySet());
                    choiceIndex = -1;
                    for (int i=0; i<selectedDictionary.size(); i++) {
                        if (((String) keyList.get(i)).equals(ti.type)) {
                            choiceIndex = i;
                            break;
                        }
                    }
                    showMenu();
                }else if (tag == Constants.TAG_BUT_ACTION_PARAMS) {
                    InoRuleAction ti = inoFilter.actions.get((int)((View)v.getParent()).getTag());
                    selectedActionIdx = (int)((View)v.getParent()).getTag();
                    dictActionParams.clear();

                    choiceIndex = -1;
                    // For assign_tag the "add_tag" row sits at index 0 and stays checked unless
                    // params equals a tag id; existing tags follow from index 1.
                    if (ti.type.equals("assign_tag")) {
                        choiceIndex = 0;
                        dictActionParams.put("add_tag", getString(R.string.text_add_new_tag));
                        int i = 1;
                        for (InoTagSubscription ti1 : InoReaderApp.dataManager.mDownloadedItems) {
                            if (ti1.type.equals("tag")) {
                                dictActionParams.put(ti1.id, ti1.title);
                                if (ti.params.equals(ti1.id)) {
                                    choiceIndex = i;
                                }
                                i++;
                            }
                        }
                    }
                    else if (ti.type.equals("broadcast")) {
                        // Broadcast params are "kind|id|text", with optional spaces around the
                        // bars. A third part is kept in addParams so a later choice can be
                        // re-joined with it. E.g. "2|17|note" splits into three parts and
                        // addParams becomes "note".
                        List nlli = Arrays.asList(ti.params.split("\\s*\\|\\s*"));
                        if (nlli.size() == 3)
                            ti.addParams = (String)nlli.get(2);

                        // Public is "0|0" at index 0 and private is "1|0" at index 1. Each team is
                        // "2|<team id>" from index 2 on and is checked when params begins with
                        // that prefix.
                        if (ti.params.startsWith("0|0"))
                            choiceIndex = 0;
                        else if (ti.params.startsWith("1|0"))
                            choiceIndex = 1;
                        dictActionParams.put("0|0", getString(R.string.social_public_label));
                        dictActionParams.put("1|0", getString(R.string.social_private_label));
                        // teams follow the public and private entries
                        int i = 2;
                        for (InoTeam ti0 : InoReaderApp.dataManager.userInfo.teams) {
                            dictActionParams.put("2|" + ti0.id, ti0.name);
                            if (ti.params.startsWith("2|" + ti0.id)) {
                                choiceIndex = i;
                            }
                            i++;
                        }
                    }

                    selectedDictionary = dictActionParams;

                    showMenu();
                }else if (tag == Constants.TAG_BUT_ACTION_CONNECT) {
                    Log.i(TAG_LOG, "BUTTON CONNECT TAP");
                    InoRuleAction ti = inoFilter.actions.get((int)((View)v.getParent()).getTag());
                    selectedActionIdx = (int)((View)v.getParent()).getTag();

                    doConnectWith(ti);


                }else if (tag == Constants.TAG_BUT_ADD_CONDITION) {
                    InoRuleCondition newCondition = new InoRuleCondition();
                    newCondition.matchField = "title_or_content";
                    newCondition.matchType = "match";
                    inoFilter.conditions.add(newCondition);
                    if (inoFilter.conditions.size() < 2) {
                        showConditions();
                    } else {
                        adapterConditions.notifyDataSetChanged();
                        listConditions.post(new Runnable() {
                            @Override
                            public void run() {
                                listConditions.smoothScrollToPosition(adapterConditions.getCount()-2);
                            }
                        });

                    }
                }else if (tag == Constants.TAG_BUT_ADD_ACTION) {

                }
            }
        };

        // Applies the tapped menu row. The tag is the row index and indexes keyList in the same
        // LinkedHashMap order that showMenu used to build the rows.
        menuButtonTap = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG_LOG, "menuButtonTap: " + v.toString());

                int tag = v.getTag()!=null?(int)v.getTag():-1;
                List keyList = new ArrayList<String>(selectedDictionary.keySet());
                List valueList = new ArrayList<String>(selectedDictionary.values());

                // Disabled keys are rejected here as well as drawn greyed, so a tap on one leaves
                // the menu open and changes nothing.
                if (!MiscUtils.isNullOrEmpty(dictionaryDisabled.get(keyList.get(tag)))) {
                    if (dictionaryDisabled.get(keyList.get(tag)).equals("DISABLED"))
                        return;
                }

                // Moves the check mark to the tapped row at once. Rows and separators are both
                // LinearLayouts; only rows hold the image tagged 1234L, so separators return null
                // and are skipped.
                for (int i=0; i<menuContent.getChildCount(); i++) {
                    View vv = menuContent.getChildAt(i);
                    if (!(vv instanceof LinearLayout)) continue;
                    vv = UIutils.findViewWithTag((ViewGroup) vv, 1234L);
                    if (vv != null)
                        vv.setVisibility(menuContent.getChildAt(i) == v ? View.VISIBLE : View.INVISIBLE);
                }

                // Tapping the row already chosen just closes the menu. A new choice is applied
                // according to which dictionary is open, compared by reference. Each branch ends
                // in hideMenu(true) so the step is redrawn with the new values.
                if (choiceIndex != tag) {
                    choiceIndex = tag;
                    // Changing the trigger type resets the target. If the type returns to the
                    // saved filter's type, the saved target is restored as a copy. Otherwise the
                    // first matching downloaded item is taken, or for another_rule the first
                    // filter. With no match the id stays as a fresh InoFilterId leaves it, and
                    // validateStep then rejects an empty id.
                    if (selectedDictionary == InoReaderApp.dataManager.dictFilterType) {
                        inoFilter.filterType = (String)keyList.get(choiceIndex);
                        inoFilter.filterId = new InoFilterId();
                        if ((originalFilter != null) && (originalFilter.filterType.equals(inoFilter.filterType))){
                            inoFilter.filterId = new InoFilterId(originalFilter.filterId);
                        } else {
                            if (inoFilter.filterType.equals("folder")) {
                                for (InoTagSubscription ti : InoReaderApp.dataManager.mDownloadedItems) {
                                    if (ti.type.equals("folder")) {
                                        inoFilter.filterId.id = ti.id;
                                        inoFilter.filterId.title = ti.title;
                                        break;
                                    }
                                }
                            } else if (inoFilter.filterType.equals("subscription")) {
                                for (InoTagSubscription ti : InoReaderApp.dataManager.mDownloadedItems) {
                                    if (ti.id.startsWith("feed/")) {
                                        inoFilter.filterId.id = ti.id;
                                        inoFilter.filterId.title = ti.title;
                                        break;
                                    }
                                }
                            } else if (inoFilter.filterType.equals("active_searches")) {
                                for (InoTagSubscription ti : InoReaderApp.dataManager.mDownloadedItems) {
                                    if (ti.type.equals("active_search")) {
                                        inoFilter.filterId.id = ti.id;
                                        inoFilter.filterId.title = ti.title;
                                        break;
                                    }
                                }
                            } else if (inoFilter.filterType.equals("tags")) {
                                for (InoTagSubscription ti : InoReaderApp.dataManager.mDownloadedItems) {
                                    if (ti.type.equals("tag")) {
                                        inoFilter.filterId.id = ti.id;
                                        inoFilter.filterId.title = ti.title;
                                        break;
                                    }
                                }
                            } else if (inoFilter.filterType.equals("another_rule")) {
                                for (InoRule ti : InoReaderApp.dataManager.mListInoFilters) {
                                    inoFilter.filterId.id = ti.id;
                                    inoFilter.filterId.title = ti.name;
                                    break;
                                }
                            }
                        }

                        hideMenu(true);
                    } else if (selectedDictionary == dictFilterId) {
                        inoFilter.filterId.id = (String)keyList.get(choiceIndex);
                        inoFilter.filterId.title = selectedDictionary.get(keyList.get(choiceIndex));
                        hideMenu(true);
                    } else if (selectedDictionary == InoReaderApp.dataManager.dictMatchField) {
                        InoRuleCondition ti =  inoFilter.conditions.get(selectedConditionIdx);
                        ti.matchField = (String)keyList.get(choiceIndex);
                        hideMenu(true);
                    } else if (selectedDictionary == InoReaderApp.dataManager.dictMatchType) {
                        InoRuleCondition ti =  inoFilter.conditions.get(selectedConditionIdx);
                        ti.matchType = (String)keyList.get(choiceIndex);
                        hideMenu(true);
                    } else if (selectedDictionary == InoReaderApp.dataManager.dictActionType) {
                        InoRuleAction ti =  inoFilter.actions.get(selectedActionIdx);
                        ti.type = (String)keyList.get(choiceIndex);
                        ti.params = "";
                        ti.addParams = "";
                        if (ti.type.equals("assign_tag")) {
                        } else if (ti.type.equals("broadcast")) {
                            ti.params = "1|0|";
                        }
                        hideMenu(true);
                    } else if (selectedDictionary == dictActionParams) {
                        InoRuleAction ti =  inoFilter.actions.get(selectedActionIdx);
                        String key = (String)keyList.get(choiceIndex);
                        if (ti.type.equals("assign_tag")) {
                            if (key.equals("add_tag"))
                                ti.params = ""; // ADD NEW ONE
                            else
                                ti.params = key;
                        }else if (ti.type.equals("broadcast")) {
                            ti.params = key + "|" + ti.addParams; // UPDATE PARAMS
                        }
                        hideMenu(true);
                    }
                } else {
                    hideMenu(false);
                }

            }
        };
    }

    /**
     * Created in initListeners and shared by every menu row and every content button respectively.
     */
    View.OnClickListener menuButtonTap;
    View.OnClickListener contentButtonTap;

    /**
     * True for the five trigger types that need a concrete target; validateStep uses it to require
     * filterId.id for them.
     */
    boolean isTargetWithName(){
        return ((inoFilter.filterType.equals("folder")) || (inoFilter.filterType.equals("subscription")) || (inoFilter.filterType.equals("active_searches")) || (inoFilter.filterType.equals("tags")) || (inoFilter.filterType.equals("another_rule")));
    }
    /**
     * True for condition fields that take typed text; showPreview shows the match type and text
     * only for these.
     */
    boolean isConditionWithValue(InoRuleCondition ri){
        return ((ri.matchField.equals("title")) || (ri.matchField.equals("content")) || (ri.matchField.equals("author")) || (ri.matchField.equals("url_no_domain")) || (ri.matchField.equals("title_or_content")) || (ri.matchField.equals("url")) || (ri.matchField.equals("list_rss_cat")));
    }
    /**
     * Action types whose parameter is free text typed by the user.
     */
    boolean isActionWithValue(InoRuleAction ri){
        return ((ri.type.equals("to_email")) || (ri.type.equals("push_mobile")) || (ri.type.equals("trigger_webhook")));
    }
    /**
     * assign_tag pointing at an existing tag, i.e. with non-empty params.
     */
    boolean isActionWithChoice(InoRuleAction ri){
        return ((ri.type.equals("assign_tag") && (!MiscUtils.isNullOrEmpty(ri.params)) ));
    }
    /**
     * True when a save-to action targets one of six external services that the data manager
     * reports as not yet available, so a connect button is needed.
     */
    boolean isActionWithConnectButton(InoRuleAction ri){
        return ((ri.type.equals("to_pocket") && !InoReaderApp.dataManager.isAvailablePocket()) ||
             (ri.type.equals("to_instapaper") && !InoReaderApp.dataManager.isAvailableInstapaper()) ||
             (ri.type.equals("to_evernote") && !InoReaderApp.dataManager.isAvailableEvernote()) ||
             (ri.type.equals("to_onenote") && !InoReaderApp.dataManager.isAvailableOnenote()) ||
             (ri.type.equals("to_dropbox") && !InoReaderApp.dataManager.isAvailableDropbox()) ||
             (ri.type.equals("to_googledrive") && !InoReaderApp.dataManager.isAvailableGdrive()));
    }
    /**
     * Actions needing both a choice and typed text: assign_tag with empty params (a new tag name)
     * and any broadcast.
     */
    boolean isActionWithChoiceAndValue(InoRuleAction ri){
        return ((ri.type.equals("assign_tag") && (MiscUtils.isNullOrEmpty(ri.params)) ) || (ri.type.equals("broadcast")));
    }


    /**
     * Does nothing if the menu is not showing. Otherwise it fades the overlay out over 250 ms and,
     * when the fade ends, hides it and drops the rows. forceReload redraws the current step so a
     * new choice appears.
     */
    void hideMenu(final boolean forceReload) {
        if (viewMenu.getVisibility() == View.VISIBLE) {
            viewMenu.animate().alpha(0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    viewMenu.setVisibility(View.GONE);
                    menuContent.removeAllViews();
                    // showConditions resets the whole-words switch from matchStrict, so on step 1
                    // the switch is saved first. Otherwise a toggle made before opening the menu
                    // would be undone by the redraw.
                    if (forceReload) {
                        if (currentStep == 1)
                            inoFilter.matchStrict = swMatchWhole.isChecked()?"1":"0";
                        switch (currentStep) {
                            case 0:    showTrigger();    break;
                            case 1:    showConditions();    break;
                            case 2:    showPreview();    break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds one 50 dp row per key of selectedDictionary, in key order, each followed by a 1 dp
     * separator, so menuContent's children alternate row and separator. selectedDictionary,
     * choiceIndex and dictionaryDisabled must be set before the call.
     */
    void showMenu(){

        menuContent.removeAllViews();
        List keyList = new ArrayList<String>(selectedDictionary.keySet());
        List valueList = new ArrayList<String>(selectedDictionary.values());

        for (int i=0; i<selectedDictionary.size(); i++) {
            LinearLayout llLine = new LinearLayout(getApplicationContext());
            RelativeLayout.LayoutParams lpBut = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, UIutils.dp2px(50));
            llLine.setLayoutParams(lpBut);
            llLine.setPadding(UIutils.dp2px(18), 0, UIutils.dp2px(18), 0);
            llLine.setGravity(Gravity.CENTER_VERTICAL);
            Colors.setColorSelector(llLine, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme], 70);

            TextView badge = new TextView(getApplicationContext());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 1f;
            badge.setLayoutParams(params);
            UIutils.setMargins(badge, 0, 0, UIutils.dp2px(8), 0);
            badge.setGravity(Gravity.CENTER_VERTICAL);
            badge.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
            badge.setTextSize(14);
            badge.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            badge.setText((CharSequence)valueList.get(i));
            llLine.addView(badge);


            ImageView badge2 = new ImageView(getApplicationContext());
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params2.weight = 0f;
            badge2.setLayoutParams(params2);
            badge2.setTag(Long.valueOf(1234));
            badge2.setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            badge2.setImageResource(R.drawable.ud_checkbox_checked);
            // Every row has the check image, but it is visible only at choiceIndex; menuButtonTap
            // later finds it by its tag 1234L to move it.
            badge2.setVisibility(choiceIndex==i?View.VISIBLE:View.INVISIBLE);
            llLine.addView(badge2);

            menuContent.addView(llLine);

            if (!MiscUtils.isNullOrEmpty(dictionaryDisabled.get(keyList.get(i)))) {
                if (dictionaryDisabled.get(keyList.get(i)).equals("DISABLED")) {
                    llLine.setEnabled(false);
                }
            }

            // The row's tag is its index i, the value menuButtonTap uses to index the key list.
            llLine.setTag(i);
            llLine.setOnClickListener(menuButtonTap);

            LinearLayout llSeparator = new LinearLayout(getApplicationContext());
            lpBut = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, UIutils.dp2px(1));
            llSeparator.setLayoutParams(lpBut);
            llSeparator.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
            menuContent.addView(llSeparator);
        }

        // Fades in only when hidden; if the menu is already showing, its rows are replaced without
        // a new animation.
        if (viewMenu.getVisibility() != View.VISIBLE) {
            viewMenu.setVisibility(View.VISIBLE);
            viewMenu.setAlpha(0f);
            viewMenu.animate().alpha(1f).setDuration(250).setListener(null);
        }
    }

    /**
     * Restyles the three badges. The current one is filled with the active colour; the others are
     * filled with the root's background so only the 2 dp ring shows. It reads rootView's colour,
     * so each step sets that colour before calling this. The radius 18/2 is integer 9 dp.
     */
    void updateSteps(){
        for (int i=0; i<3; i++) {
            GradientDrawable myGrad = new GradientDrawable();
            if (i == currentStep) {
                myGrad.setColor(Colors.CONTENT_ACTIVE_D_COLOR[Colors.currentTheme]);
                steps[i].setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
            }
            else {
                int backColor = Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme];
                Drawable back = rootView.getBackground();
                if (back instanceof ColorDrawable)
                    backColor = ((ColorDrawable)back).getColor();
                myGrad.setColor(backColor);
                steps[i].setTextColor(Colors.CONTENT_ACTIVE_D_COLOR[Colors.currentTheme]);
            }
            myGrad.setCornerRadius(UIutils.dp2px(18/2));
            myGrad.setStroke(UIutils.dp2px(2), Colors.CONTENT_ACTIVE_D_COLOR[Colors.currentTheme]);
            steps[i].setBackground(myGrad);
        }
    }

    /**
     * Rebuilds step 0 from scratch into layoutContainer: the name label and field, then the type
     * heading and the keep/remove choice.
     */
    void showTrigger(){
        rootView.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        currentStep = 0;
        updateSteps();

        bottomButtonLeft.setVisibility(View.INVISIBLE);
        bottomButtonRight.setText(getString(R.string.text_next));

        scrollContainer.setVisibility(View.VISIBLE);
        llConditions.setVisibility(View.GONE);
        layoutContainer.removeAllViews();

        // One drawable serves as the name field's normal background and is put back on the field
        // when the error tooltip is dismissed.
        GradientDrawable myGrad = new GradientDrawable();
        myGrad.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
        myGrad.setCornerRadius(UIutils.dp2px(4));

        {
            TextView headLabel = new TextView(getApplicationContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            headLabel.setLayoutParams(lp);
            UIutils.setMargins(headLabel, UIutils.dp2px(18), UIutils.dp2px(8), UIutils.dp2px(18), 0);
            headLabel.setTypeface(null, Typeface.NORMAL);
            headLabel.setTextSize(14);
            headLabel.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            headLabel.setText(getString(R.string.text_filter_name));
            layoutContainer.addView(headLabel);
        }

        {
            final EditText headNameEdit = new EditText(getApplicationContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, UIutils.dp2px(40));
            headNameEdit.setLayoutParams(lp);
            UIutils.setMargins(headNameEdit, UIutils.dp2px(18), UIutils.dp2px(4), UIutils.dp2px(18), 0);
            headNameEdit.setPadding(UIutils.dp2px(12), 0, UIutils.dp2px(12), 0);
            headNameEdit.setTypeface(null, Typeface.NORMAL);
            headNameEdit.setTextSize(14);
            headNameEdit.setBackground(myGrad);
            headNameEdit.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            headNameEdit.setMaxLines(1);
            headNameEdit.setSingleLine();
            headNameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
            headNameEdit.setText(inoFilter.name);
            layoutContainer.addView(headNameEdit);

            // The typed name reaches inoFilter on an editor action or on losing focus. A direct
            // tap on "next" reads it from the focused field in validateStep().
            headNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    inoFilter.name = v.getText().toString();
                    return false;
                }
            });
            headNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        inoFilter.name = ((EditText) v).getText().toString();
                    }
                }
            });

            // validateStep sets inputErrorName when the name is empty. The field then gets a red
            // border and an anchored tooltip. Dismissing the tooltip clears the error and restores
            // the normal background; tapping it brings up the keyboard on the field.
            if (!MiscUtils.isNullOrEmpty(inoFilter.inputErrorName)) {
                GradientDrawable errGrad = new GradientDrawable();
                errGrad.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
                errGrad.setCornerRadius(UIutils.dp2px(4));
                errGrad.setStroke(UIutils.dp2px(1), Colors.MAGIC_RED[Colors.currentTheme]);
                headNameEdit.setBackground(errGrad);

                SimpleTooltip tt = new SimpleTooltip.Builder(activity)
                        .anchorView(headNameEdit)
                        .text(inoFilter.inputErrorName)
                        .gravity(Gravity.TOP)
                        .backgroundColor(Colors.MAGIC_RED[Colors.currentTheme])
                        .arrowColor(Colors.MAGIC_RED[Colors.currentTheme])
                        .textColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme])
                        .paddingLeft(16 * getResources().getDisplayMetrics().density)
                        .paddingRight(16 * getResources().getDisplayMetrics().density)
                        .paddingTop(6 * getResources().getDisplayMetrics().density)
                        .paddingBottom(6 * getResources().getDisplayMetrics().density)
                        .arrowWidth(UIutils.dp2px(12))
                        .arrowHeight(UIutils.dp2px(6))
                        .dismissOnOutsideTouch(true)
                        .dismissOnInsideTouch(true)
                        .onDismissListener(new SimpleTooltip.OnDismissListener() {
                            @Override
                            public void onDismiss(SimpleTooltip tt) {
                                inoFilter.inputErrorName = "";
                                tt.getAnchorView().setBackground(myGrad);
                            }
                        })
                        .onClickListener(new SimpleTooltip.OnClickListener() {
                            @Override
                            public void onClick(SimpleTooltip tt) {
                                showKeyboard(tt.getAnchorView());
                            }
                        })
                        .build();
                tt.show();
            }
        }

        // ADD FILTER TYPE LABEL
        {
            TextView headLabel = new TextView(getApplicationContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            headLabel.setLayoutParams(lp);
            UIutils.setMargins(headLabel, UIutils.dp2px(18), UIutils.dp2px(32), UIutils.dp2px(18), 0);
            headLabel.setTypeface(null, Typeface.BOLD);
            headLabel.setTextSize(24);
            headLabel.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            headLabel.setText(getString(R.string.text_choose_filter_type));
            layoutContainer.addView(headLabel);
        }

        // ADD FILTER TYPE CHOICE
        {
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li = (LayoutInflater) getSystemService(inflater);
            // Inflated without a parent, so its layout params come from layoutContainer when it is
            // added. filterMode 1 means keep only matching articles, 0 means remove them.
            final View typeView = li.inflate(R.layout.layout_filter_type, null);

            ((TextView)typeView.findViewById(R.id.tv_keep_only)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            ((TextView)typeView.findViewById(R.id.tv_keep_only)).setText(getString(R.string.text_keep_only_articles));
            ((TextView)typeView.findViewById(R.id.tv_permit_filter)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            ((TextView)typeView.findViewById(R.id.tv_permit_filter)).setText(getString(R.string.text_permit_filter));

            typeView.findViewById(R.id.line_keep_only).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

            ((LinearLayout)typeView.findViewById(R.id.ll_keep_only)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each option sets filterMode and flips both icons directly, without redrawing
                    // the step.
                    inoFilter.filterMode = 1;// permit
                    ((ImageView)typeView.findViewById(R.id.icon_keep_only)).setImageResource(R.drawable.ud_filters_checked);
                    ((ImageView)typeView.findViewById(R.id.icon_keep_only)).setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                    ((ImageView)typeView.findViewById(R.id.icon_remove_articles)).setImageResource(R.drawable.ud_filters_unchecked);
                    ((ImageView)typeView.findViewById(R.id.icon_remove_articles)).setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);

                }
            });

            ((TextView)typeView.findViewById(R.id.tv_remove_articles)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            ((TextView)typeView.findViewById(R.id.tv_remove_articles)).setText(getString(R.string.storage_remove));
            ((TextView)typeView.findViewById(R.id.tv_mute_filter)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            ((TextView)typeView.findViewById(R.id.tv_mute_filter)).setText(getString(R.string.text_mute_filter));

            typeView.findViewById(R.id.line_remove_articles).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

            ((LinearLayout)typeView.findViewById(R.id.ll_remove_articles)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inoFilter.filterMode = 0;// mute
                    ((ImageView)typeView.findViewById(R.id.icon_keep_only)).setImageResource(R.drawable.ud_filters_unchecked);
                    ((ImageView)typeView.findViewById(R.id.icon_keep_only)).setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                    ((ImageView)typeView.findViewById(R.id.icon_remove_articles)).setImageResource(R.drawable.ud_filters_checked);
                    ((ImageView)typeView.findViewById(R.id.icon_remove_articles)).setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);

                }
            });

            // The initial icons follow filterMode: 1 checks "keep only", and any other value
            // checks "remove".
            if (inoFilter.filterMode == 1) {
                ((ImageView)typeView.findViewById(R.id.icon_keep_only)).setImageResource(R.drawable.ud_filters_checked);
                ((ImageView)typeView.findViewById(R.id.icon_keep_only)).setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                ((ImageView)typeView.findViewById(R.id.icon_remove_articles)).setImageResource(R.drawable.ud_filters_unchecked);
                ((ImageView)typeView.findViewById(R.id.icon_remove_articles)).setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            } else {
                ((ImageView)typeView.findViewById(R.id.icon_keep_only)).setImageResource(R.drawable.ud_filters_unchecked);
                ((ImageView)typeView.findViewById(R.id.icon_keep_only)).setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                ((ImageView)typeView.findViewById(R.id.icon_remove_articles)).setImageResource(R.drawable.ud_filters_checked);
                ((ImageView)typeView.findViewById(R.id.icon_remove_articles)).setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            }

            layoutContainer.addView(typeView);
        }


    }

    /**
     * Draws step 1. With conditions, the fixed conditions layout and its list are shown and the
     * scroll container is hidden. With none, an empty-state picture, text and an add button are
     * built in the scroll container instead.
     */
    void showConditions(){
        // The empty state sits on the rule content background; a filled list uses the normal
        // content background.
        rootView.setBackgroundColor(inoFilter.conditions.size()>0 ? Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme] : Colors.RULE_CONTENT_BG[Colors.currentTheme]);

        currentStep = 1;
        updateSteps();
        bottomButtonLeft.setVisibility(View.VISIBLE);
        bottomButtonRight.setText(getString(R.string.text_next));

        GradientDrawable myGrad;
        // Highlights the button matching matchScope; a value that is neither "any" nor "all"
        // leaves both plain.
        if (inoFilter.matchScope.equals("any")) {
            myGrad = new GradientDrawable();
            myGrad.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            myGrad.setCornerRadius(UIutils.dp2px(20));
            butMatchAny.setBackground(myGrad);
            butMatchAny.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
            butMatchAll.setBackground(null);
            butMatchAll.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        } else if (inoFilter.matchScope.equals("all")) {
            myGrad = new GradientDrawable();
            myGrad.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            myGrad.setCornerRadius(UIutils.dp2px(20));
            butMatchAll.setBackground(myGrad);
            butMatchAll.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
            butMatchAny.setBackground(null);
            butMatchAny.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        }else{
            butMatchAll.setBackground(null);
            butMatchAll.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            butMatchAny.setBackground(null);
            butMatchAny.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        }

        swMatchWhole.setCheckedImmediately(inoFilter.matchStrict.equals("1")?true:false, false);

        adapterConditions.notifyDataSetChanged();

        if (inoFilter.conditions.size() > 0) {
            llConditions.setVisibility(View.VISIBLE);
            scrollContainer.setVisibility(View.GONE);
        }else{
            // layoutContainer is cleared only here, since it belongs to the empty state; when
            // conditions exist it is just hidden along with the scroll container.
            llConditions.setVisibility(View.GONE);
            scrollContainer.setVisibility(View.VISIBLE);
            layoutContainer.removeAllViews();


            ImageView emptyImage = new ImageView(getApplicationContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            emptyImage.setLayoutParams(lp);
            emptyImage.setImageResource(Colors.conditions_empty[Colors.currentTheme]);
            layoutContainer.addView(emptyImage);

            TextView emptyLabel = new TextView(getApplicationContext());
            lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            emptyLabel.setLayoutParams(lp);
            UIutils.setMargins(emptyLabel, UIutils.dp2px(18), UIutils.dp2px(18), UIutils.dp2px(18), 0);
            emptyLabel.setGravity(Gravity.CENTER_HORIZONTAL);
            emptyLabel.setTypeface(Typeface.create("sans-serif-medium",Typeface.BOLD));
            emptyLabel.setTextSize(24);
            emptyLabel.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            emptyLabel.setText(getString(R.string.text_set_conditions));
            layoutContainer.addView(emptyLabel);

            emptyLabel = new TextView(getApplicationContext());
            lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            emptyLabel.setLayoutParams(lp);
            UIutils.setMargins(emptyLabel, UIutils.dp2px(18), UIutils.dp2px(18), UIutils.dp2px(18), 0);
            emptyLabel.setGravity(Gravity.CENTER_HORIZONTAL);
            emptyLabel.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
            emptyLabel.setTextSize(13);
            emptyLabel.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            emptyLabel.setText(getString(R.string.text_which_articles_should_rule) + " " + getString(R.string.text_leave_empty_to_match_everything));
            layoutContainer.addView(emptyLabel);

            Button emptyButton = new Button(getApplicationContext());
            lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            emptyButton.setLayoutParams(lp);
            UIutils.setMargins(emptyButton, UIutils.dp2px(18), UIutils.dp2px(18), UIutils.dp2px(18), 0);
            emptyButton.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
            emptyButton.setTextSize(14);
            emptyButton.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            emptyButton.setAllCaps(false);
            emptyButton.setText("+ " + getString(R.string.text_add_condition));
            emptyButton.setBackgroundColor(Color.TRANSPARENT);
            layoutContainer.addView(emptyButton);
            emptyButton.setTag(Constants.TAG_BUT_ADD_CONDITION);
            // The add button shares contentButtonTap through TAG_BUT_ADD_CONDITION.
            emptyButton.setOnClickListener(contentButtonTap);

        }
    }

    /**
     * Draws step 2 as a read-only summary of inoFilter: the name, the mode, the match scope and
     * one line per condition.
     */
    void showPreview(){
        rootView.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        currentStep = 2;
        updateSteps();

        bottomButtonLeft.setVisibility(View.VISIBLE);
        bottomButtonRight.setText(getString(R.string.text_save_filter));

        scrollContainer.setVisibility(View.VISIBLE);
        llConditions.setVisibility(View.GONE);
        layoutContainer.removeAllViews();

        {
            TextView headLabel = new TextView(getApplicationContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            headLabel.setLayoutParams(lp);
            UIutils.setMargins(headLabel, UIutils.dp2px(18), UIutils.dp2px(20), UIutils.dp2px(18), 0);
            headLabel.setTypeface(null, Typeface.BOLD);
            headLabel.setTextSize(28);
            headLabel.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            headLabel.setText(inoFilter.name);
            layoutContainer.addView(headLabel);
        }

        {
            // Mode line: the mode text is bold and the bracketed explanation normal. The second
            // span starts at part1.length()+1 to skip the joining space; with a 9-character part1
            // it runs from 10 to the end.
            String part1 = (inoFilter.filterMode==1?getString(R.string.text_keep_only_articles):getString(R.string.storage_remove));
            String part2 = "(" + (inoFilter.filterMode==1?getString(R.string.text_permit_filter):getString(R.string.text_mute_filter)) + ")";
            String text = part1 + " " + part2;
            Spannable span = new SpannableString(text);
            // Both spans set the size through dp2px(18), because TextAppearanceSpan takes its size
            // in pixels.
            span.setSpan(new TextAppearanceSpan("sans-serif", Typeface.BOLD, UIutils.dp2px(18), null, null), 0,  part1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            span.setSpan(new TextAppearanceSpan("sans-serif", Typeface.NORMAL, UIutils.dp2px(18), null, null), part1.length()+1,  text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            TextView typeLabel = new TextView(getApplicationContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            typeLabel.setLayoutParams(lp);
            UIutils.setMargins(typeLabel, UIutils.dp2px(18), UIutils.dp2px(24), UIutils.dp2px(18), 0);
            typeLabel.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            typeLabel.setText(span);
            layoutContainer.addView(typeLabel);
        }

        {
            LinearLayout llSeparator = new LinearLayout(getApplicationContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, UIutils.dp2px(1));
            llSeparator.setLayoutParams(lp);
            UIutils.setMargins(llSeparator, 0, UIutils.dp2px(18), 0, 0);
            llSeparator.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
            layoutContainer.addView(llSeparator);

        }

        {
            TextView matchLabel = new TextView(getApplicationContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            matchLabel.setLayoutParams(lp);
            UIutils.setMargins(matchLabel, UIutils.dp2px(18), UIutils.dp2px(18), UIutils.dp2px(18), 0);
            matchLabel.setTypeface(null, Typeface.BOLD);
            matchLabel.setTextSize(18);
            matchLabel.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            // Zero conditions read as unconditional whatever matchScope holds; so does an unknown
            // scope.
            if (inoFilter.conditions.size()==0)
                matchLabel.setText(getString(R.string.text_match_unconditionally));
            else if (inoFilter.matchScope.equals("all"))
                matchLabel.setText(getString(R.string.text_match_all_conditions));
            else if (inoFilter.matchScope.equals("any"))
                matchLabel.setText(getString(R.string.text_match_any_condition));
            else
                matchLabel.setText(getString(R.string.text_match_unconditionally));
            layoutContainer.addView(matchLabel);
        }

        // Each condition becomes "field [type] text", with the text bold. A field missing from
        // dictMatchField shows an empty label. Fields without text, such as has_img, leave part2
        // empty, so the bold span covers an empty range at the end.
        for (InoRuleCondition ci : inoFilter.conditions) {
            String part1 = InoReaderApp.dataManager.dictMatchField.get(ci.matchField)!=null?InoReaderApp.dataManager.dictMatchField.get(ci.matchField):"";
            String part2 = "";
            if (isConditionWithValue(ci)) {
                part1 += " " + InoReaderApp.dataManager.dictMatchType.get(ci.matchType);
                part2 = ci.matchText;
            }
            String text = part1 + " " + part2;
            Spannable span = new SpannableString(text);
            span.setSpan(new TextAppearanceSpan("sans-serif", Typeface.NORMAL, UIutils.dp2px(15), null, null), 0,  part1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            span.setSpan(new TextAppearanceSpan("sans-serif", Typeface.BOLD, UIutils.dp2px(15), null, null), part1.length()+1,  text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            TextView condLabel = new TextView(getApplicationContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            condLabel.setLayoutParams(lp);
            UIutils.setMargins(condLabel, UIutils.dp2px(18), UIutils.dp2px(18), UIutils.dp2px(18), 0);
            condLabel.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            condLabel.setText(span);
            layoutContainer.addView(condLabel);
        }


    }

    /**
     * Checks the current step and returns true only when no error message was set. Steps 0 and 1
     * are checked; step 2 has no case and always passes. A dialog appears only for errors with
     * displayError set; for the others the code marks the field or row inline where it can.
     */
    boolean validateStep(){
        String errorMsg = null;
        boolean displayError = false;
        switch (currentStep) {
            case 0:
                if (getCurrentFocus() instanceof EditText)
                    inoFilter.name = ((EditText) getCurrentFocus()).getText().toString();
                // An empty name sets inputErrorName and redraws step 0, which attaches the red
                // border and tooltip to the new field. Checks stop at the first failure, in the
                // order name, type, target.
                if (MiscUtils.isNullOrEmpty(inoFilter.name)) {
                    errorMsg = "Please enter filter name";
                    displayError = false;
                    inoFilter.inputErrorName = getString(R.string.text_please_enter_filter_name);
                    showTrigger();
                }
                else if (MiscUtils.isNullOrEmpty(inoFilter.filterType)) {
                    errorMsg = "Invalid filter type";
                    displayError = true;
                } else
                if (isTargetWithName() && MiscUtils.isNullOrEmpty(inoFilter.filterId.id)) {
                    // Types that isTargetWithName reports as needing a target must have a
                    // non-empty target id by now.
                    errorMsg = "Invalid filter id";
                    displayError = true;
                }
                break;
            case 1:
                // The whole-words switch is saved before the conditions are checked, so it
                // persists even when validation fails.
                inoFilter.matchStrict = swMatchWhole.isChecked()?"1":"0";
                int lineIdx = 0;
                for (InoRuleCondition ti : inoFilter.conditions) {
                    if (InoReaderApp.dataManager.dictMatchField.get(ti.matchField) == null) {
                        errorMsg = "Please enter valid condition match field for condition: " + (lineIdx + 1);
                        displayError = false;
                        break;
                    } else if (!(ti.matchField.equals("has_attach") || ti.matchField.equals("has_img") || ti.matchField.equals("has_video") || ti.matchField.equals("no_img") || ti.matchField.equals("no_video"))) {
                        // Conditions are checked in list order, and the loop breaks at the first
                        // bad one; lineIdx + 1 gives its 1-based number in the message.
                        // Presence-only fields (has_attach, has_img, has_video, no_img, no_video)
                        // skip the type and text checks.
                        if (InoReaderApp.dataManager.dictMatchType.get(ti.matchType) == null) {
                            errorMsg = "Please enter valid condition match type for condition: " + (lineIdx + 1);
                            displayError = true;
                            break;
                        } else if (ti.matchField.equals("list_rss_cat") && !(ti.matchType.equals("match") || ti.matchType.equals("no_match"))) {
                            // list_rss_cat accepts only match or no_match.
                            errorMsg = "Please enter valid condition match type for condition: " + (lineIdx + 1);
                            displayError = true;
                            break;
                        } else if (MiscUtils.isNullOrEmpty(ti.matchText)) {
                            // Empty text sets the condition's inputError for the adapter to draw,
                            // refreshes the list and scrolls to that row instead of showing a
                            // dialog.
                            errorMsg = "Please enter text for condition." + (lineIdx + 1);
                            ti.inputError = getString(R.string.text_please_enter_text_for_condition);
                            displayError = false;
                            adapterConditions.notifyDataSetChanged();
                            listConditions.setSelection(lineIdx);
                            break;
                        }
                    }
                    lineIdx++;
                }
                break;
        }

        // The OK button only closes the dialog; the user stays on the same step.
        if ((errorMsg != null) && (displayError)) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, Colors.dialog_theme[Colors.currentTheme]);
            alertDialog.setTitle(getString(R.string.error_message));
            alertDialog.setMessage(errorMsg);
            alertDialog.setPositiveButton(getResources().getString(R.string.button_OK),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            alertDialog.create().show();
        }


        return errorMsg==null;
    }

    /**
     * Stores the text of an edit field when editing ends. The view must carry an int kind tag and
     * an int index under R.id.btn_tag; the index selects the condition or action the text belongs
     * to.
     */
    public void editTextEndEditing(TextView tv){
        Log.i(TAG_LOG, "editTextEndEditing [" + tv.getTag() + " : " + tv.getTag(R.id.btn_tag) + "]");
        int tag = (int)tv.getTag();
        int tag1 = (int)tv.getTag(R.id.btn_tag);
        if (tag == Constants.TAG_EDIT_RULE_TITLE)
            inoFilter.name = tv.getText().toString();
        else if (tag == Constants.TAG_EDIT_CONDITION)
            inoFilter.conditions.get(tag1).matchText = tv.getText().toString();
        else if (tag == Constants.TAG_EDIT_ACTION) {
            InoRuleAction ti = inoFilter.actions.get(tag1);
            if (ti.type.equals("assign_tag") && (MiscUtils.isNullOrEmpty(ti.params))) {
                ti.addParams = tv.getText().toString();
            }else if (ti.type.equals("broadcast") && (!MiscUtils.isNullOrEmpty(ti.params))) {
                // Broadcast re-joins the first two parts with the new text. E.g. params "1|0|"
                // split to ["1","0"] because trailing empty parts are dropped, and text "hi" gives
                // "1|0|hi".
                ti.addParams = tv.getText().toString();
                List nlli = Arrays.asList(ti.params.split("\\s*\\|\\s*"));
                if (nlli.size() >= 2)
                    ti.params = String.format("%s|%s|%s", (String) nlli.get(0), (String) nlli.get(1), ti.addParams);
            } else if (ti.type.equals("to_email")) {
                // Email params are "address|subject", and only the part before the first bar is
                // replaced, e.g. "a|s" with text "b" gives "b|s". Params without a bar get an
                // empty subject, and empty text leaves params unchanged.
                String to_email = tv.getText().toString();
                String add_subject = "";
                int idx = ti.params.indexOf("|");
                if (idx >= 0)
                    add_subject = ti.params.substring(idx + 1);
                if (tv.getText().toString().length() > 0)
                    ti.params = to_email + "|" + add_subject;
            } else if (ti.type.equals("push_mobile")) {
                ti.params = tv.getText().toString();
            } else if (ti.type.equals("trigger_webhook")) {
                ti.params = tv.getText().toString();
            }
        }

    }

    /**
     * Starts the connection to the external service named by the action type; any other type does
     * nothing.
     */
    void doConnectWith(InoRuleAction ri){
        if (ri.type.equals("to_pocket")){
            InoReaderApp.dataManager.connectWithPocket(activity);
        }else if (ri.type.equals("to_instapaper")){
            InoReaderApp.dataManager.connectWithInstapaper(activity);
        }else if (ri.type.equals("to_evernote")){
            InoReaderApp.dataManager.connectWithEvernote(activity);
        }else if (ri.type.equals("to_onenote")){
            InoReaderApp.dataManager.connectWithOneNote(activity);
        }else if (ri.type.equals("to_dropbox")){
            InoReaderApp.dataManager.connectWithDropBox(activity);
        }else if (ri.type.equals("to_googledrive")){
            InoReaderApp.dataManager.connectWithGoogleDrive(activity);
        }
    }

    /**
     * Builds the save request. Conditions and actions are sent as operation lists: first deletes
     * for saved items whose id no longer occurs in inoFilter, then one insert or update per
     * current item. A JSONException stops building, and the partly filled object is still
     * returned.
     */
    JSONObject createFilterEdit() {
        JSONObject reqSend = new JSONObject();
        try {
            reqSend.put("id", inoFilter.id);
            reqSend.put("name", inoFilter.name);
            reqSend.put("rule_state", inoFilter.ruleState);
            reqSend.put("filter_type", inoFilter.filterType);
            reqSend.put("filter_id", inoFilter.filterId.id);
            reqSend.put("match_scope", inoFilter.matchScope);
            reqSend.put("match_strict", inoFilter.matchStrict);
            reqSend.put("filter_mode", inoFilter.filterMode);

            JSONArray conditions = new JSONArray();
            // Deletes are computed only when editing an existing rule. E.g. saved condition ids 5
            // and 6 with current ids 6 and "0" give [delete 5, update 6, insert 0].
            if (originalFilter != null) {
                for (InoRuleCondition ci : originalFilter.conditions) {
                    boolean condDeleted = true; // The condition has been deleted
                    for (InoRuleCondition cito : inoFilter.conditions) {
                        if (ci.id.equals(cito.id)) {
                            condDeleted = false;
                            break;
                        }
                    }
                    if (condDeleted) {
                        JSONObject cto = new JSONObject();
                        cto.put("operation", "delete");
                        cto.put("condition_id", ci.id);
                        conditions.put(cto);
                    }
                }
            }
            for (InoRuleCondition ci : inoFilter.conditions) {
                JSONObject cto = new JSONObject();
                // An id of "" or "0" means the item has never been saved, so it is sent as an
                // insert.
                cto.put("operation", (ci.id.equals("")||ci.id.equals("0"))?"insert":"update");
                cto.put("condition_id", ci.id);
                cto.put("match_field", ci.matchField);
                cto.put("match_type", ci.matchType);
                cto.put("match_text", ci.matchText);
                conditions.put(cto);
            }
            reqSend.put("conditions", conditions);

            JSONArray actions = new JSONArray();
            if (originalFilter != null) {
                for (InoRuleAction ci : originalFilter.actions) {
                    boolean actionDeleted = true; // The action has been deleted
                    for (InoRuleAction cito : inoFilter.actions) {
                        if (ci.id.equals(cito.id)) {
                            actionDeleted = false;
                            break;
                        }
                    }
                    if (actionDeleted) {
                        JSONObject cto = new JSONObject();
                        cto.put("operation", "delete");
                        cto.put("action_id", ci.id);
                        actions.put(cto);
                    }
                }
            }
            for (InoRuleAction ci : inoFilter.actions) {
                JSONObject cto = new JSONObject();
                cto.put("operation", (ci.id.equals("")||ci.id.equals("0"))?"insert":"update");
                cto.put("action_id", ci.id);
                cto.put("type", ci.type);
                // A new tag (assign_tag with empty params) is sent as a label stream id built from
                // the user id and the name typed into addParams.
                if (ci.type.equals("assign_tag") && MiscUtils.isNullOrEmpty(ci.params)) { // Add new assign tag
                    cto.put("params", "user/" + InoReaderApp.dataManager.userInfo.userId + "/label/" + ci.addParams);
                }else{
                    cto.put("params", ci.params);
                }
                actions.put(cto);
            }
            reqSend.put("actions", actions);

        } catch (JSONException e) {}

        Log.i("INOREADER", "JSON FOR TRANSLATION: " + reqSend.toString());
        return reqSend;
    }

     /**
      * Saves the rule. The request is built on the UI thread, posted from a background thread, and
      * the result is handled back on the main handler. The one-element array carries the response
      * out of the worker, because the anonymous class can only capture effectively final locals.
      */
     void sendEditFilter(){
         final JSONObject json = createFilterEdit();
         final JSONObject[] jsonResult = new JSONObject[1];

        UIutils.showProgress(activity);

        new Thread(new Runnable() {
            public void run() {
                try {
                    final String loginUrl = InoReaderApp.server_address + "rules/set?rule_type=filter";
                    final NetRequests request2web = new NetRequests();
                    // Any exception during the request is swallowed and leaves the slot null,
                    // which is reported as "Server error".
                    jsonResult[0] = request2web.postJSONToUrl(loginUrl, json.toString());
                } catch (Exception e) {}

                InoReaderApp.mainHandler.post(new Runnable() {
                    public void run() {
                        UIutils.hideProgress(activity);

                        String error = null;
                        String ruleId = null;

                        // Success needs a non-null rule_id. Otherwise the server's error field is
                        // shown, or "Unknown error" when there is none; a JSONException while
                        // reading keeps "Parse error".
                        if (jsonResult[0] != null) {
                            error = "Parse error";
                            try {
                                if (!jsonResult[0].isNull("rule_id")) {
                                    ruleId = jsonResult[0].getString("rule_id");
                                    error = null;
                                } else {
                                    if (!jsonResult[0].isNull("error")) {
                                        error = jsonResult[0].getString("error");
                                    }else{
                                        error = "Unknown error";
                                    }
                                }
                            } catch (JSONException e) {}
                        }else{
                            error = "Server error";
                        }

                        if (error == null){
                            InoToast.show(null, getString(R.string.text_feed_filtered), Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);

                            // UPDATE THE RULE
                            if ((InoReaderApp.dataManager.filters_item_idx >= 0) && (InoReaderApp.dataManager.filters_item_idx < InoReaderApp.dataManager.mListInoFilters.size())){
                                // The list entry is replaced by a copy of inoFilter only when an
                                // existing index was edited, so later changes to inoFilter cannot
                                // reach the list.
                                InoReaderApp.dataManager.mListInoFilters.set(InoReaderApp.dataManager.filters_item_idx, new InoRule(inoFilter));
                            }

                            // UPDATE THE FILTERS FOR THE ITEM
                            InoReaderApp.dataManager.ruleEdit = null;

                            // Local broadcasts tell other screens to reload their items and rules.
                            LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent("com.obroto.inoreader.RELOAD_ITEMS"));
                            LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent("com.obroto.inoreader.RELOAD_RULES"));

                            // The downloaded item matching subscriptionID gets the new rule id and
                            // the rule state parsed as an integer.
                            InoTagSubscription ti1 = null;
                            for (InoTagSubscription ti : InoReaderApp.dataManager.mDownloadedItems) {
                                if (ti.id.equals(subscriptionID)) {
                                    ti.filterId = ruleId;
                                    ti.filterState = Integer.parseInt(inoFilter.ruleState);
                                    ti1 = ti;
                                    break;
                                }
                            }
                            // Articles are reloaded only when the open list is affected: it is
                            // this subscription itself, the root stream, or a label that the saved
                            // subscription belongs to.
                            if (InoReaderApp.dataManager.item_id.equals(subscriptionID)) {
                                if(ruleId != null) {
                                    InoReaderApp.dataManager.item_filter_id = ruleId;
                                    InoReaderApp.dataManager.item_filter_status = Integer.parseInt(inoFilter.ruleState);
                                }

                                LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent("com.obroto.inoreader.RELOAD_ARTICLES"));
                            } else if (InoReaderApp.dataManager.item_id.equals("state/com.google/root")) {
                                LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent("com.obroto.inoreader.RELOAD_ARTICLES"));
                            } else {
                                if (ti1 != null) {
                                    if ((InoReaderApp.dataManager.item_id.contains("/label/"))) {
                                        for (InoCategory ci : ti1.inoCategories) {
                                            if (!ci.id.contains("/label/")) continue;

                                            if (ci.id.equals(InoReaderApp.dataManager.item_id)) {
                                                LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent("com.obroto.inoreader.RELOAD_ARTICLES"));
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            // Closes with the same exit animation as back.
                            finish();
                            overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
                        }else{
                            // On failure the error is shown in a toast and the editor stays open
                            // with its edits, so the save can be retried.
                            InoToast.show(null, error, Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                        }

                    }});
            }}).start();
    }

}
