/*
 * A four-step wizard for editing one rule: the trigger source, then conditions, then actions, then
 * a read-only preview whose last button posts the rule to the server. onCreate takes the rule from
 * the shared data manager, either as a new InoRule built from a listed rule or as the pending new
 * rule, and each step rebuilds its views from that working copy, inoRule. Every choice goes
 * through one pop-up list. contentButtonTap fills selectedDictionary, dictionaryDisabled and
 * choiceIndex, showMenu draws rows from them, and menuButtonTap writes the picked key into the
 * rule before hideMenu redraws the current step. validateStep gates each Next tap. sendEditRule
 * then sends the JSON built by createRuleEdit on a background thread and handles the reply on the
 * main thread.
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
import android.webkit.URLUtil;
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
import com.obroto.inoreader.utils.UIutils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.obroto.inoreader.inotypes.Colors.CONTENT_BACKGROUND_COLOR;
import static com.obroto.inoreader.inotypes.Colors.SELECTOR_COLOR;
import static com.obroto.inoreader.inotypes.Colors.actions_empty;
import static com.obroto.inoreader.inotypes.Colors.conditions_empty;
import static com.obroto.inoreader.inotypes.Colors.setColorSelector;
import static com.obroto.inoreader.inotypes.Colors.setScrollBarColor;
import static com.obroto.inoreader.utils.MiscUtils.isNullOrEmpty;
import static com.obroto.inoreader.utils.MiscUtils.isValidEmail;
import static com.obroto.inoreader.utils.UIutils.dp2px;
import static com.obroto.inoreader.utils.UIutils.findViewWithTag;
import static com.obroto.inoreader.utils.UIutils.setMargins;

/**
 * Implements AppActionListener. Of its callbacks, onActionBarTap is also called directly by the
 * toolbar touch listener set up in onCreate.
 */
public class RuleEditActivity extends AppCompatActivity implements AppActionListener {

    /**
     * Holds this activity for inner listeners that need an Activity, such as dialogs, adapters,
     * tooltips, progress display and the connect calls.
     */
    Activity activity;

    public Toolbar mToolbar;

    /**
     * Step indicator labels. The array index equals the currentStep value that each one marks.
     */
    TextView[] steps = new TextView[4];
    Button bottomButtonLeft;
    Button bottomButtonRight;
    /**
     * Wizard position: 0 trigger, 1 conditions, 2 actions, 3 preview. Each show method assigns it,
     * and the bottom buttons, hideMenu, validateStep and onActionBarTap branch on it.
     */
    int currentStep = 0;

    ScrollView scrollContainer;
    LinearLayout layoutContainer;
    RelativeLayout rootView;

    /**
     * Reused map that is cleared and refilled each time the filter-id menu opens. menuButtonTap
     * recognises it by reference (==), so it has to stay the same instance. The same holds for
     * dictActionParams on the next line.
     */
    LinkedHashMap<String, String> dictFilterId = new LinkedHashMap<>();
    LinkedHashMap<String, String> dictActionParams = new LinkedHashMap<>();

    /**
     * Map behind the open pop-up list. Keys are the values stored into the rule, values are the
     * row labels, and LinkedHashMap iteration order gives the row index. It may point straight at
     * one of the data manager's dictionaries.
     */
    LinkedHashMap<String, String> selectedDictionary = new LinkedHashMap<>();
    /**
     * Keys mapped to "DISABLED" are drawn grey and ignore taps; a null value leaves the row
     * enabled. Every content tap clears it before the branch that opens a menu refills it.
     */
    LinkedHashMap<String, String> dictionaryDisabled = new LinkedHashMap<>();
    /**
     * Row index of the rule's current value within selectedDictionary, or -1 when no key matches.
     * showMenu uses it to place the check mark and scroll offset, and menuButtonTap compares it
     * with the tapped row to tell whether anything changed.
     */
    int choiceIndex = -1;

    /**
     * Single listener for every content control, dispatching on the view's Integer tag
     * (Constants.TAG_BUT_*). For controls inside condition or action rows, the parent view's tag
     * holds the item index.
     */
    View.OnClickListener contentButtonTap;

    Button butMatchAll;
    Button butMatchAny;
    JellyToggleButton swMatchWhole;
    InoListView listConditions;
    /**
     * Index into inoRule.conditions of the condition whose menu is open. menuButtonTap reads it
     * after the row tap, once the menu is already showing.
     */
    int selectedConditionIdx;
    ConditionsAdapter adapterConditions;

    InoListView listActions;
    /**
     * Index into inoRule.actions of the action whose menu or connect button was tapped, read later
     * by menuButtonTap.
     */
    int selectedActionIdx;
    ActionsAdapter adapterActions;

    LinearLayout llActions;
    LinearLayout llConditions;

    // Menu variables
    RelativeLayout viewMenu;
    /**
     * Pop-up list parts: viewMenu is the dimmed backdrop, scrollMenu the rounded panel, and
     * menuContent holds one row plus one separator line per dictionary entry.
     */
    ScrollView scrollMenu;
    LinearLayout menuContent;
    View.OnClickListener menuButtonTap;

    // Rule - current and backup of original
    InoRule inoRule;
    /**
     * inoRule is the working rule that every step edits. originalRule is the list entry being
     * edited, or null for a new rule. It picks the toolbar title and success message, restores the
     * filter id when the trigger type is switched back, and drives the delete operations in
     * createRuleEdit.
     */
    InoRule originalRule;


    /**
     * Set by the global layout listener in initViews. contentButtonTap ignores taps while it is
     * true.
     */
    boolean keyboardVisible = false;

    /**
     * Read from the "from_navigation_tree" intent extra. After a new rule is saved, a true value
     * opens RulesActivity.
     */
    boolean startedFromNvigationTree = false;

    private static String TAG_LOG = "EDIT_RULE";

    @Override
    protected void attachBaseContext(Context newBase) {
        // When the language setting is non-empty, the base context is wrapped so resources resolve
        // in that language; otherwise the context is used unchanged.
        super.attachBaseContext((InoReaderApp.settings.GetLanguage().length() > 0)? InoContextWrapper.wrap(newBase, InoReaderApp.settings.GetLanguage()) : newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The locale is pushed into the resource configuration before super.onCreate and
        // setContentView, so inflated layouts and getString calls below use the app's chosen
        // locale.
        Configuration configuration = new Configuration(getResources().getConfiguration());
        configuration.locale = InoReaderApp.settings.getLocale();
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());

        activity = this;

        // The theme is set before super.onCreate so it applies to this window. Tablets get a
        // dialog-like full-screen style, and the "no_dim" extra selects its variant without
        // dimming.
        if (InoReaderApp.isTablet) {
            if (getIntent().getBooleanExtra("no_dim", false)) {
                setTheme(R.style.full_screen_dialog_activity_nodim);
            }
            else {
                setTheme(R.style.full_screen_dialog_activity);
            }
        }
        else {
            setTheme(R.style.AppThemeNoActionBar);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rule_edit);

        Window w = getWindow();
        // Below API 35 the bars are coloured directly. The light-status-bar bit is cleared, then
        // the theme's STATUSBAR_TEXT_COLOR entry is OR-ed into the visibility flags, so those
        // entries are flag values rather than colours.
        if( Build.VERSION.SDK_INT < 35) {
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(Colors.STATUSBAR_COLOR[Colors.currentTheme]);
            int flags;
            flags = getWindow().getDecorView().getSystemUiVisibility();
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            flags |= Colors.STATUSBAR_TEXT_COLOR[Colors.currentTheme];
            getWindow().getDecorView().setSystemUiVisibility(flags);
            w.setNavigationBarColor(Color.BLACK);
        }
        else {
            // From API 35 the content is laid out behind the system bars. Theme 0 adds the light
            // bar flags, which give dark icons on a light top bar.
            getWindow().setStatusBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
            getWindow().setNavigationBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
            int flags;
            if (Colors.currentTheme == 0) {
                flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                        View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            else {
                flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }
            getWindow().getDecorView().setSystemUiVisibility(flags);

            // Pads the content view by the system bar insets so the layout drawn behind the bars
            // stays clear of them. Top and bottom padding drop to 0 while the fullscreen flag is
            // set.
            View main = findViewById(android.R.id.content);
            main.setOnApplyWindowInsetsListener((view, windowInsets) -> {
                int statusBarHeight = (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 ? 0 : windowInsets.getSystemWindowInsetTop();
                int navBarHeight = (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 ? 0 : windowInsets.getSystemWindowInsetBottom();
                view.setPadding(windowInsets.getSystemWindowInsetLeft(), statusBarHeight, windowInsets.getSystemWindowInsetRight(), navBarHeight);
                return windowInsets;
            });
        }
        // The decor background matches the top bar colour, so any area the content does not cover
        // shows that colour.
        w.getDecorView().setBackgroundColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);


        startedFromNvigationTree = getIntent().getBooleanExtra("from_navigation_tree", false);

        // Manage rule data - edit or new
        if (InoReaderApp.dataManager.rules_item_idx >= 0 && InoReaderApp.dataManager.rules_item_idx < InoReaderApp.dataManager.mListInoRules.size()) {
            // An in-range rules_item_idx means an existing rule is being edited. Edits go to a new
            // InoRule built from the list entry, while originalRule keeps the entry itself for
            // comparison in createRuleEdit. Without an index, the data manager's prepared ruleEdit
            // object is edited directly.
            originalRule = InoReaderApp.dataManager.mListInoRules.get(InoReaderApp.dataManager.rules_item_idx);
            inoRule = new InoRule(InoReaderApp.dataManager.mListInoRules.get(InoReaderApp.dataManager.rules_item_idx));
        }
        else if (InoReaderApp.dataManager.ruleEdit != null) {
            originalRule = null;
            inoRule = InoReaderApp.dataManager.ruleEdit;
        }
        else {
            // finish() does not return from onCreate by itself, so it returns here before
            // inoRule is used.
            finish();
            return;
        }

        // Both lists must be non-null, because the adapters, the preview, validateStep and
        // createRuleEdit all iterate them without null checks.
        if (inoRule.conditions == null) {
            inoRule.conditions = new Vector<InoRuleCondition>();
        }
        if (inoRule.actions == null) {
            inoRule.actions = new Vector<InoRuleAction>();
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Returning false lets the toolbar handle the touch as usual. Each ACTION_UP also runs
        // onActionBarTap, which scrolls the visible list back to its first row.
        mToolbar.setOnTouchListener(new View.OnTouchListener()  {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Log.i("ZZZ", "=== ACTION BAR TOUCH : " + event.getAction());
                if( event.getAction() == MotionEvent.ACTION_UP) {
                    onActionBarTap();
                }
                //true if listener has consumed the event else false
                return false;
            }
        });
        setSupportActionBar(mToolbar);
        // originalRule is null only for a new rule, so the title reads "new rule" in that case and
        // "edit rule" otherwise.
        String title = getString(originalRule == null ? R.string.text_new_rule : R.string.text_edit_rule);
        ActionBar ab = getSupportActionBar();
        Drawable colorDrawable = new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]);
        ab.setBackgroundDrawable(colorDrawable);
        ab.setElevation(0);
        ab.setDisplayHomeAsUpEnabled(true);
        // Tints the close icon with the top bar text colour. If loading or tinting throws, the
        // default up indicator stays.
        try {
            Drawable icon_home = getResources().getDrawable(R.drawable.ic_close_black_24dp);
            icon_home.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            ab.setHomeAsUpIndicator(icon_home);
        } catch (Exception e) {    }

        // The title colour is applied through a span covering the whole string, since setTitle
        // receives styled text instead of a plain colour setting.
        Spannable text = new SpannableString(title);
        text.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ab.setTitle(text);

        // Must run before initViews, because showTrigger reads dictFilterType for its first row
        // and every menu reads one of these dictionaries.
        InoReaderApp.dataManager.initDictionaries(activity);

        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onThemeChanged() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the action rows on every resume. adapterActions is set in initViews, and an
        // onCreate that ends early through finish() never reaches onResume, so it is non-null
        // here.
        adapterActions.notifyDataSetChanged();
    }

    @Override
    public void onActionBarTap() {

        // Only the conditions (1) and actions (2) steps show a list. On the trigger and preview
        // steps a toolbar tap does nothing.
        if( currentStep == 1) {
            listConditions.smoothScrollToPosition(0);
        }
        else if( currentStep == 2) {
            listActions.smoothScrollToPosition(0);
        }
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

        // The toolbar close arrow goes through the same path as the back key, so both close the
        // screen with the same animation. Passing a null event works because the BACK branch never
        // reads it.
        if( item.getItemId() == android.R.id.home) {
            onKeyUp(KeyEvent.KEYCODE_BACK, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The HOME key launches the home screen as a new task and consumes the key, leaving this
        // activity in place.
        if( keyCode == KeyEvent.KEYCODE_HOME) {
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

        // Back closes the editor without saving; the working copy is simply dropped. The paired
        // animations give the slide-out used throughout this screen.
        if( keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Acts only on phones. Clearing focus from the focused view also fires editName's focus
     * listener, which copies the typed name into inoRule.name.
     */
    void hideKeyboard() {
        Log.i("INOREADER", "hideKeyboard===");
        if( !InoReaderApp.isTablet ) {
            InputMethodManager imm;
            try {
                imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                View view1 = getCurrentFocus();
                if (view1 != null) {
                    InputMethodManager imm2 = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm2.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                    view1.clearFocus();
                }
            } catch (Exception e) {
                Log.e("INOREADER", "hideKeyboard exception: " + e.toString());
            }
        }
    }

    /**
     * Requests focus first so the input method has a target view. SHOW_FORCED asks for the
     * keyboard even when the platform would not show it on its own.
     */
    void showKeyboard(View view) {
        Log.i("INOREADER", "showKeyboard===");
        InputMethodManager imm;
        try {
            view.requestFocus();
            view.setFocusableInTouchMode(true);
            imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        } catch (Exception e) {
            Log.e("INOREADER", "showKeyboard exception: " + e.toString());
        }
    }


    /**
     * initListeners must run first: the match buttons below are given contentButtonTap during this
     * method, and a listener field that was not yet set would leave them with no click handler.
     */
    private void initViews() {

        initListeners();

        rootView = findViewById(R.id.rule_edit_rl);
        // Recomputes keyboardVisible on every layout pass by comparing the visible window frame
        // with the full root height.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();

                // The space hidden below the visible frame counts as the keyboard when it exceeds
                // 15% of the screen. For a 2000 px root, a frame bottom of 1100 gives 900 > 300
                // (visible), while 1900 gives 100 (hidden).
                int keypadHeight = screenHeight - r.bottom;

                if (keypadHeight > screenHeight * 0.15) {
                    keyboardVisible = true;
                } else {
                    keyboardVisible = false;
                }
            }
        });

        // Init steps
        steps[0] = findViewById(R.id.tv_step_1);
        steps[1] = findViewById(R.id.tv_step_2);
        steps[2] = findViewById(R.id.tv_step_3);
        steps[3] = findViewById(R.id.tv_step_4);
        bottomButtonLeft = findViewById(R.id.button_left);
        bottomButtonRight = findViewById(R.id.button_right);

        // Init trigger layout
        scrollContainer = findViewById(R.id.scroll_container);
        layoutContainer = findViewById(R.id.ll_container);

        // Init conditions layout
        llConditions = findViewById(R.id.ll_conditions);
        butMatchAll = findViewById(R.id.button_match_all);
        butMatchAny = findViewById(R.id.button_match_any);
        swMatchWhole = findViewById(R.id.match_words_cb);
        listConditions = findViewById(R.id.list_conditions);
        // The adapters are built on inoRule's condition and action lists. Every later add or edit
        // of those lists in this class is followed by notifyDataSetChanged or a show method that
        // calls it.
        adapterConditions = new ConditionsAdapter((RuleEditActivity)activity, inoRule.conditions);
        listConditions.setAdapter(adapterConditions);

        // Init actions layout
        llActions = findViewById(R.id.ll_actions);
        listActions = findViewById(R.id.list_actions);
        adapterActions = new ActionsAdapter((RuleEditActivity)activity, inoRule.actions);
        listActions.setAdapter(adapterActions);

        // Init menu variables
        viewMenu = findViewById(R.id.rule_menu_rl);
        scrollMenu = findViewById(R.id.scroll_menu);
        menuContent = findViewById(R.id.ll_menu_container);

        // Taps on empty parts of the screen or the step container only dismiss the keyboard, which
        // also saves the rule name through the focus listener.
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


        // Init colors
        rootView.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        LinearLayout stepsLine = findViewById(R.id.steps_line_ll);
        stepsLine.setBackgroundColor(Colors.CONTENT_ACTIVE_D_COLOR[Colors.currentTheme]);

        // Init menu
        viewMenu.setVisibility(View.GONE);
        // The menu overlay starts hidden. A tap on the dimmed backdrop closes it without
        // reloading, leaving the rule unchanged.
        viewMenu.setBackgroundColor(Colors.DIALOG_DIM_COLOR[Colors.currentTheme]);

        GradientDrawable drawableMenu = new GradientDrawable();
        drawableMenu.setColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        drawableMenu.setCornerRadius(dp2px(5));
        scrollMenu.setBackground(drawableMenu);
        scrollMenu.setClipToOutline(true);

        viewMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu(false);
            }
        });

        // Bottom buttons
        GradientDrawable drawableActiveD = new GradientDrawable();
        drawableActiveD.setColor(Colors.CONTENT_ACTIVE_D_COLOR[Colors.currentTheme]);
        drawableActiveD.setCornerRadius(dp2px(5));
        bottomButtonLeft.setBackground(drawableActiveD);
        bottomButtonLeft.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        bottomButtonLeft.setText(getString(R.string.text_back));
        // Back steps down one step and redraws it. At step 0 currentStep stays 0 and the trigger
        // step is simply rebuilt, although this button is hidden there.
        bottomButtonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if( currentStep > 0) {
                    currentStep -= 1;
                }

                switch( currentStep) {
                    case 0:
                        showTrigger();
                        break;
                    case 1:
                        showConditions();
                        break;
                    case 2:
                        showActions();
                        break;
                    case 3:
                        showPreview();
                        break;
                }
            }
        });

        GradientDrawable drawableActive = new GradientDrawable();
        drawableActive.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        drawableActive.setCornerRadius(dp2px(5));
        bottomButtonRight.setBackground(drawableActive);
        bottomButtonRight.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        bottomButtonRight.setText(getString(R.string.text_next));
        // Next runs validateStep for the current step. On steps 0 to 2 it advances and draws the
        // next step; on step 3, where the label reads "save rule", it sends the rule instead.
        bottomButtonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if( validateStep()) {

                    if (currentStep < 3) {

                        currentStep++;

                        switch (currentStep) {
                            case 0:
                                showTrigger();
                                break;
                            case 1:
                                showConditions();
                                break;
                            case 2:
                                showActions();
                                break;
                            case 3:
                                showPreview();
                                break;
                        }
                    } else {

                        // Send the rule to the server
                        sendEditRule();
                    }
                }
            }
        });

        // Conditions Layout
        llConditions.setBackgroundColor(Colors.RULE_CONTENT_BG[Colors.currentTheme]);
        // The conditions panel is inflated from the layout and only restyled and relabelled here.
        // Its list contents come from adapterConditions.
        llConditions.findViewById(R.id.ll_condition_head_container).setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        TextView header = llConditions.findViewById(R.id.tv_head_conditions);
        header.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        header.setText(getString(R.string.text_conditions));

        butMatchAll.setText(getString(R.string.text_match_all));
        butMatchAll.setTag(Constants.TAG_BUT_MATCH_ALL);
        butMatchAll.setOnClickListener(contentButtonTap);
        butMatchAny.setText(getString(R.string.text_match_any));
        butMatchAny.setTag(Constants.TAG_BUT_MATCH_ANY);
        butMatchAny.setOnClickListener(contentButtonTap);

        TextView matchWords = llConditions.findViewById(R.id.text_match_words);
        matchWords.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        matchWords.setText(getString(R.string.text_match_whole_words_only));

        llConditions.findViewById(R.id.ll_line_head).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        swMatchWhole.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
        swMatchWhole.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
        swMatchWhole.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
        swMatchWhole.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);

        // The switch shows whether matchStrict equals "1". Its state is written back to the rule
        // only in validateStep and hideMenu, not when it is toggled.
        swMatchWhole.setCheckedImmediately(inoRule.matchStrict.equals("1"), false);
        swMatchWhole.setOnStateChangeListener(new JellyToggleButton.OnStateChangeListener() {
            @Override
            public void onStateChange(float value, State state, JellyToggleButton jtb) {
            }
        });

        // The colour is stored on the list and also applied through setScrollBarColor, so both the
        // InoListView field and the platform scrollbar get it.
        listConditions.scrollBarColor = Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme];
        setScrollBarColor(listConditions, Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        // Actions layout
        llActions.setBackgroundColor(Colors.RULE_CONTENT_BG[Colors.currentTheme]);
        llActions.findViewById(R.id.ll_actions_head_container).setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        TextView header1 = llActions.findViewById(R.id.tv_head_actions);
        header1.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        header1.setText(getString(R.string.text_actions));

        listActions.scrollBarColor = Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme];
        setScrollBarColor(listActions, Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);


        // The wizard always opens on the trigger step, whether the rule is new or being edited.
        showTrigger();
    }

    /**
     * Builds the two listeners shared by all dynamic views. contentButtonTap opens menus or edits
     * lists; menuButtonTap handles a row picked in the open menu.
     */
    void initListeners() {
        contentButtonTap = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i(TAG_LOG, "contentButtonTap: " + v.toString());

                // The keyboard is dismissed first, and a tap made while it was up does nothing
                // else. keyboardVisible still holds the value from the last layout pass, so the
                // first tap only closes the keyboard.
                hideKeyboard();

                if (keyboardVisible) {
                    return;
                }

                // Tags are stored as Integer and unboxed here. An untagged view yields -1, which
                // matches no branch, so the tap only dismisses the keyboard.
                int tag = -1;
                if (v.getTag() != null) {
                    tag = (int) v.getTag();
                }

                // Disabled entries apply only to the menu about to open, so old ones are dropped
                // before a branch adds its own.
                dictionaryDisabled.clear();

                // Trigger type menu: lists every filter type and greys out types the account has
                // nothing for, so a type with no possible target cannot be picked.
                if (tag == Constants.TAG_BUT_TRIGGER) {
                    selectedDictionary = InoReaderApp.dataManager.dictFilterType;

                    // choiceIndex is the position of the rule's current filterType among the
                    // dictionary keys in insertion order. It stays -1 when that type is not a key,
                    // and the menu then shows no check mark.
                    List<String> dictKeys = new ArrayList<>(selectedDictionary.keySet());
                    choiceIndex = -1;
                    for (int i = 0; i < selectedDictionary.size(); i++) {
                        if (dictKeys.get(i).equals(inoRule.filterType)) {
                            choiceIndex = i;
                            break;
                        }
                    }

                    boolean bSubscription = false;
                    boolean bFolder = false;
                    boolean bTags = false;
                    boolean bSearches = false;

                    boolean bAnotherRules = InoReaderApp.dataManager.mListInoRules.size() > 0;
                    boolean bTeams = InoReaderApp.dataManager.userInfo.teams.size() > 0;

                    // Items whose id starts with "feed/" count as subscriptions whatever their
                    // type. All other items are grouped by their type string.
                    for (InoTagSubscription ti : InoReaderApp.dataManager.mDownloadedItems) {
                        if (ti.id.startsWith("feed/")) {
                            bSubscription = true;
                        } else {
                            if (ti.type.equals("folder")) {
                                bFolder = true;
                            } else if (ti.type.equals("tag")) {
                                bTags = true;
                            } else if (ti.type.equals("active_search")) {
                                bSearches = true;
                            }
                        }
                    }
                    dictionaryDisabled.put("subscription", bSubscription ? null : "DISABLED");
                    dictionaryDisabled.put("folder", bFolder ? null : "DISABLED");
                    dictionaryDisabled.put("tags", bTags ? null : "DISABLED");
                    dictionaryDisabled.put("active_searches", bSearches ? null : "DISABLED");
                    // A new rule (empty id) can target another rule if any rule exists. An edited
                    // rule is itself in the list, so it needs at least two, for example 1 listed
                    // rule disables the entry when editing.
                    dictionaryDisabled.put("another_rule", (inoRule.id.isEmpty() ? bAnotherRules : InoReaderApp.dataManager.mListInoRules.size() > 1) ? null : "DISABLED");
                    dictionaryDisabled.put("team_channel", bTeams ? null : "DISABLED");

                    showMenu();
                } else if (tag == Constants.TAG_BUT_TRIGGER_FILTER) {

                    // Target menu for the chosen filter type. The counter i advances only for
                    // entries that are added, so choiceIndex equals the row position: if the third
                    // folder is the current target, choiceIndex is 2.
                    dictFilterId.clear();
                    choiceIndex = -1;
                    int i = 0;
                    if (inoRule.filterType.equals("folder")) {
                        for (InoTagSubscription ti : InoReaderApp.dataManager.mDownloadedItems) {
                            if (ti.type.equals("folder")) {
                                dictFilterId.put(ti.id, ti.title);
                                if (inoRule.filterId.id.equals(ti.id))
                                    choiceIndex = i;
                                i++;
                            }
                        }
                    } else if (inoRule.filterType.equals("subscription")) {
                        for (InoTagSubscription ti : InoReaderApp.dataManager.mDownloadedItems) {
                            if (ti.id.startsWith("feed/")) {
                                dictFilterId.put(ti.id, ti.title);
                                if (inoRule.filterId.id.equals(ti.id))
                                    choiceIndex = i;
                                i++;
                            }
                        }
                    } else if (inoRule.filterType.equals("active_searches")) {
                        for (InoTagSubscription ti : InoReaderApp.dataManager.mDownloadedItems) {
                            if (ti.type.equals("active_search")) {
                                dictFilterId.put(ti.id, ti.title);
                                if (inoRule.filterId.id.equals(ti.id))
                                    choiceIndex = i;
                                i++;
                            }
                        }
                    } else if (inoRule.filterType.equals("tags")) {
                        for (InoTagSubscription ti : InoReaderApp.dataManager.mDownloadedItems) {
                            if (ti.type.equals("tag")) {
                                dictFilterId.put(ti.id, ti.title);
                                if (inoRule.filterId.id.equals(ti.id))
                                    choiceIndex = i;
                                i++;
                            }
                        }
                    } else if (inoRule.filterType.equals("another_rule")) {
                        // The rule being edited is skipped, so it does not appear as a target of
                        // itself.
                        for (InoRule ir : InoReaderApp.dataManager.mListInoRules) {
                            if (!inoRule.id.equals(ir.id)) {
                                dictFilterId.put(ir.id, ir.name);
                                if (inoRule.filterId.id.equals(ir.id))
                                    choiceIndex = i;
                                i++;
                            }
                        }
                    } else if (inoRule.filterType.equals("team_channel")) {
                        for (InoTeam team : InoReaderApp.dataManager.userInfo.teams) {
                            dictFilterId.put(team.id, team.name);
                            if (inoRule.filterId.id.equals(team.id))
                                choiceIndex = i;
                            i++;
                        }
                    }
                    selectedDictionary = dictFilterId;
                    showMenu();
                } else if (tag == Constants.TAG_BUT_MATCH_ALL) {
                    // Match scope is written into the rule immediately; the pill background and
                    // text colours swap to show which of the two buttons is active.
                    inoRule.matchScope = "all";

                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                    drawable.setCornerRadius(dp2px(20));
                    butMatchAll.setBackground(drawable);
                    butMatchAll.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

                    butMatchAny.setBackground(null);
                    butMatchAny.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                } else if (tag == Constants.TAG_BUT_MATCH_ANY) {
                    inoRule.matchScope = "any";

                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                    drawable.setCornerRadius(dp2px(20));
                    butMatchAny.setBackground(drawable);
                    butMatchAny.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

                    butMatchAll.setBackground(null);
                    butMatchAll.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                } else if (tag == Constants.TAG_BUT_MATCH_FIELD) {
                    // The tapped control sits inside a row whose tag is the condition's index. The
                    // index is kept in selectedConditionIdx for the row tap that follows.
                    InoRuleCondition con = inoRule.conditions.get( (int) ((View)v.getParent()).getTag());
                    selectedConditionIdx = (int) ((View)v.getParent()).getTag();
                    selectedDictionary = InoReaderApp.dataManager.dictMatchField;

                    List<String> dictKeys = new ArrayList<>(selectedDictionary.keySet());
                    choiceIndex = -1;
                    for (int i = 0; i < selectedDictionary.size(); i++) {
                        if (dictKeys.get(i).equals(con.matchField)) {
                            choiceIndex = i;
                            break;
                        }
                    }
                    showMenu();
                } else if (tag == Constants.TAG_BUT_MATCH_TYPE) {
                    InoRuleCondition con = inoRule.conditions.get( (int) ((View)v.getParent()).getTag());
                    selectedConditionIdx = (int) ((View)v.getParent()).getTag();
                    selectedDictionary = InoReaderApp.dataManager.dictMatchType;

                    List<String> dictKeys = new ArrayList<>(selectedDictionary.keySet());

                    // Limits the match types for special fields. For "list_rss_cat" every key from
                    // index 2 on is disabled, leaving the first two. For "language" every key
                    // except indices 2 and 3 is disabled.
                    if( con.matchField.equals("list_rss_cat")) {
                        for( int i=2; i < dictKeys.size(); i++) {
                            dictionaryDisabled.put(dictKeys.get(i), "DISABLED");
                        }
                    }
                    else if( con.matchField.equals("language")) {
                        for( int i=0; i < dictKeys.size(); i++) {
                            if( i != 2 && i != 3) {
                                dictionaryDisabled.put(dictKeys.get(i), "DISABLED");
                            }
                        }
                    }

                    choiceIndex = -1;
                    for (int i = 0; i < selectedDictionary.size(); i++) {
                        if (dictKeys.get(i).equals(con.matchType)) {
                            choiceIndex = i;
                            break;
                        }
                    }
                    showMenu();
                } else if (tag == Constants.TAG_BUT_MATCH_LANG) {
                    InoRuleCondition con = inoRule.conditions.get( (int) ((View)v.getParent()).getTag());
                    selectedConditionIdx = (int) ((View)v.getParent()).getTag();
                    selectedDictionary = InoReaderApp.dataManager.dictSupportedLanguages;

                    List<String> dictKeys = new ArrayList<>(selectedDictionary.keySet());
                    choiceIndex = -1;
                    for (int i = 0; i < selectedDictionary.size(); i++) {
                        if (dictKeys.get(i).equals(con.matchText)) {
                            choiceIndex = i;
                            break;
                        }
                    }
                    showMenu();
                } else if (tag == Constants.TAG_BUT_ACTION_TYPE) {
                    // Action type menu. The "broadcast" type is greyed out when the user has no
                    // teams, since its parameter is a team.
                    InoRuleAction act = inoRule.actions.get( (int) ((View)v.getParent()).getTag());
                    selectedActionIdx = (int) ((View)v.getParent()).getTag();
                    selectedDictionary = InoReaderApp.dataManager.dictActionType;

                    List<String> dictKeys = new ArrayList<>(selectedDictionary.keySet());
                    choiceIndex = -1;
                    for (int i = 0; i < selectedDictionary.size(); i++) {
                        if (dictKeys.get(i).equals(act.type)) {
                            choiceIndex = i;
                            break;
                        }
                    }

                    boolean bTeams = InoReaderApp.dataManager.userInfo.teams.size() > 0;
                    dictionaryDisabled.put("broadcast", bTeams ? null : "DISABLED");

                    showMenu();
                } else if (tag == Constants.TAG_BUT_ACTION_PARAMS) {
                    InoRuleAction act = inoRule.actions.get((int) ((View)v.getParent()).getTag());
                    selectedActionIdx = (int) ((View)v.getParent()).getTag();

                    dictActionParams.clear();
                    choiceIndex = -1;
                    // Tag assignment lists a leading "add_tag" row followed by the user's tags, so
                    // tag rows start at index 1. choiceIndex defaults to 0, so the "add new tag"
                    // row is checked when params match no tag.
                    if (act.type.equals("assign_tag")) {
                        choiceIndex = 0;

                        dictActionParams.put("add_tag", getString(R.string.text_add_new_tag));

                        int i = 1;
                        for (InoTagSubscription ti : InoReaderApp.dataManager.mDownloadedItems) {
                            if (ti.type.equals("tag")) {
                                dictActionParams.put(ti.id, ti.title);
                                if (act.params.equals(ti.id))
                                    choiceIndex = i;
                                i++;
                            }
                        }
                    } else if (act.type.equals("broadcast")) {
                        // Broadcast params have the form "2|teamId|text". Splitting on "|" with
                        // optional spaces, for example "2|17|hello", gives three parts, and
                        // "hello" is restored into addParams for the text field. Menu keys are
                        // "2|teamId", and the row whose key starts params is checked.
                        List<String> parts = Arrays.asList(act.params.split("\\s*\\|\\s*"));
                        if( parts.size() == 3) {
                            act.addParams = parts.get(2);
                        }
                        int i = 0;
                        for( InoTeam team : InoReaderApp.dataManager.userInfo.teams) {
                            dictActionParams.put("2|"+team.id, team.name);
                            if( act.params.startsWith("2|" + team.id))
                                choiceIndex = i;
                            i++;
                        }
                    } else if (act.type.equals("translate_article")) {
                        // Translation languages are listed in dictionary order. choiceIndex starts
                        // at 0, so the first language is checked if params match none.
                        choiceIndex = 0;
                        int i = 0;
                        for( Map.Entry<String, String> entry : InoReaderApp.dataManager.dictSupportedLanguagesTranslate.entrySet()) {
                            dictActionParams.put(entry.getKey(), entry.getValue());
                            if( act.params.equals(entry.getKey()))
                                choiceIndex = i;
                            i++;
                        }
                    } else if (act.type.equals("create_summary")) {
                        // Summary prompts come from the user's intelligence_prompts JSON array,
                        // keyed by the numeric "id" as a string and labelled by "name". A JSON
                        // error ends the loop and keeps the rows read so far.
                        choiceIndex = 0;
                        if( InoReaderApp.dataManager.userInfo.intelligence_prompts != null) {
                            int i = 0;
                            try {
                                for( int j=0; j<InoReaderApp.dataManager.userInfo.intelligence_prompts.length(); j++) {
                                    JSONObject object = InoReaderApp.dataManager.userInfo.intelligence_prompts.getJSONObject(j);
                                    String promptId = String.valueOf(object.getInt("id"));
                                    String promptName = object.getString("name");
                                    dictActionParams.put(promptId, promptName);
                                    if( act.params.equals(promptId))
                                        choiceIndex = i;
                                    i++;
                                }
                            } catch (JSONException e) {}
                        }
                    }

                    selectedDictionary = dictActionParams;
                    showMenu();
                } else if (tag == Constants.TAG_BUT_ACTION_CONNECT) {
                    // Starts the account connection for the tapped action's service through
                    // doConnectWith. The rule itself is not changed here.
                    Log.i(TAG_LOG, "BUTTON CONNECT TAP");
                    InoRuleAction act = inoRule.actions.get((int) ((View) v.getParent()).getTag());
                    selectedActionIdx = (int) ((View) v.getParent()).getTag();

                    doConnectWith(act);
                } else if (tag == Constants.TAG_BUT_ADD_CONDITION) {
                    // New conditions start as field "title_or_content" with type "match" and no
                    // text; validateStep later asks for the text.
                    InoRuleCondition newCondition = new InoRuleCondition();
                    newCondition.matchField = "title_or_content";
                    newCondition.matchType = "match";

                    inoRule.conditions.add(newCondition);

                    // A size below 2 after adding means the list was empty, so showConditions
                    // swaps the empty-state panel for the list. Otherwise the adapter is refreshed
                    // and, after the list has handled the change, scrolled to position getCount()
                    // - 2.
                    if( inoRule.conditions.size() < 2) {
                        showConditions();
                    }
                    else {
                        adapterConditions.notifyDataSetChanged();
                        listConditions.post(new Runnable() {
                            public void run() {
                                listConditions.smoothScrollToPosition(adapterConditions.getCount() - 2);
                            }
                        });
                    }
                } else if (tag == Constants.TAG_BUT_ADD_ACTION) {
                    // New actions start as "mark_read", which takes no parameters. The same
                    // empty-to-list switch and scroll as for conditions follow.
                    InoRuleAction newAction = new InoRuleAction();
                    newAction.type = "mark_read";

                    inoRule.actions.add(newAction);
                    if( inoRule.actions.size() < 2) {
                        showActions();
                    }
                    else {
                        adapterActions.notifyDataSetChanged();
                        listActions.post(new Runnable() {
                            public void run() {
                                listActions.smoothScrollToPosition(adapterActions.getCount() - 2);
                            }
                        });
                    }
                }
            }
        };

        menuButtonTap = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i(TAG_LOG, "menuButtonTap: " + v.toString());

                int tag = -1;
                if (v.getTag() != null) {
                    tag = (int) v.getTag();
                }

                // The tag of a menu row is its index into these key and value lists, set in
                // showMenu.
                List<String> dictKeys = new ArrayList<>(selectedDictionary.keySet());
                List<String> dictValues = new ArrayList<>(selectedDictionary.values());

                // Second guard against disabled rows, in addition to showMenu removing their click
                // listener.
                if (!isNullOrEmpty(dictionaryDisabled.get(dictKeys.get(tag))) &&
                        dictionaryDisabled.get(dictKeys.get(tag)).equals("DISABLED")) {
                    return;
                }

                // Moves the check mark to the tapped row. Separator lines are LinearLayouts too
                // but hold no view tagged 1234, hence the null check.
                for (int i = 0; i < menuContent.getChildCount(); i++) {
                    View vcell = menuContent.getChildAt(i);
                    if (vcell instanceof LinearLayout) {
                        View vcheck = findViewWithTag((ViewGroup) vcell, Long.valueOf(1234));
                        if (vcheck != null) {
                            vcheck.setVisibility((vcell == v) ? View.VISIBLE : View.INVISIBLE);
                        }
                    }
                }

                // Tapping the row already checked closes the menu without a reload. Any other row
                // updates the rule and reloads the step when the fade-out ends.
                if (choiceIndex != tag) {

                    choiceIndex = tag;

                    // The target field is chosen by which dictionary instance is showing
                    // (reference comparison), not by its contents. That is why the shared
                    // dictionaries and the two local maps are assigned, not copied.
                    if( selectedDictionary == InoReaderApp.dataManager.dictFilterType) {
                        inoRule.filterType = dictKeys.get(choiceIndex);
                        // A new trigger type starts with an empty target. Switching back to the
                        // original rule's type restores its original target; any other type gets
                        // the first matching item, such as the first folder for "folder", or stays
                        // empty when none exists.
                        inoRule.filterId = new InoFilterId();
                        if( originalRule != null && originalRule.filterType.equals(inoRule.filterType)) {
                            inoRule.filterId = new InoFilterId(originalRule.filterId);
                        }
                        else if( inoRule.filterType.equals("folder")) {
                            for( InoTagSubscription ti : InoReaderApp.dataManager.mDownloadedItems) {
                                if( ti.type.equals("folder")) {
                                    inoRule.filterId.id = ti.id;
                                    inoRule.filterId.title = ti.title;
                                    break;
                                }
                            }
                        }
                        else if( inoRule.filterType.equals("subscription")) {
                            for( InoTagSubscription ti : InoReaderApp.dataManager.mDownloadedItems) {
                                if( ti.id.startsWith("feed/")) {
                                    inoRule.filterId.id = ti.id;
                                    inoRule.filterId.title = ti.title;
                                    break;
                                }
                            }
                        }
                        else if( inoRule.filterType.equals("active_searches")) {
                            for( InoTagSubscription ti : InoReaderApp.dataManager.mDownloadedItems) {
                                if( ti.type.equals("active_search")) {
                                    inoRule.filterId.id = ti.id;
                                    inoRule.filterId.title = ti.title;
                                    break;
                                }
                            }
                        }
                        else if( inoRule.filterType.equals("tags")) {
                            for( InoTagSubscription ti : InoReaderApp.dataManager.mDownloadedItems) {
                                if( ti.type.equals("tag")) {
                                    inoRule.filterId.id = ti.id;
                                    inoRule.filterId.title = ti.title;
                                    break;
                                }
                            }
                        }
                        else if( inoRule.filterType.equals("another_rule")) {
                            // The loop breaks after the first entry, so the first rule in
                            // mListInoRules becomes the default target.
                            for( InoRule ir : InoReaderApp.dataManager.mListInoRules) {
                                inoRule.filterId.id = ir.id;
                                inoRule.filterId.title = ir.name;
                                break;
                            }
                        }
                        else if( inoRule.filterType.equals("team_channel")) {
                            for( InoTeam team : InoReaderApp.dataManager.userInfo.teams) {
                                inoRule.filterId.id = team.id;
                                inoRule.filterId.title = team.name;
                                break;
                            }
                        }
                    }
                    else if( selectedDictionary == dictFilterId) {
                        // The picked row supplies both the target id (its key) and the display
                        // title (its label). For example, row 2 takes the third key and that key's
                        // label.
                        inoRule.filterId.id = dictKeys.get(choiceIndex);
                        inoRule.filterId.title = selectedDictionary.get(dictKeys.get(choiceIndex));
                    }
                    else if( selectedDictionary == InoReaderApp.dataManager.dictMatchField) {
                        // Leaving "language" clears matchText, since a language code is no use as
                        // search text. Entering "language" forces "eq" unless the type is already
                        // "eq" or "no_eq", and sets the text to the first supported language, or
                        // "en" when there is none.
                        InoRuleCondition condition = inoRule.conditions.get(selectedConditionIdx);
                        if( condition.matchField.equals("language") && !dictKeys.get(choiceIndex).equals("language")) {
                            condition.matchText = "";
                        }
                        if( !condition.matchField.equals("language") && dictKeys.get(choiceIndex).equals("language")) {
                            // Set default type eq (Equal to) or not eq (Not equal to)
                            if( !condition.matchType.equals("eq") &&
                                    !condition.matchType.equals("no_eq")) {
                                condition.matchType = "eq";
                            }
                            // Set first language as default
                            if( InoReaderApp.dataManager.dictSupportedLanguages.size() > 0) {
                                List<String> langKeys = new ArrayList<>(InoReaderApp.dataManager.dictSupportedLanguages.keySet());
                                condition.matchText = langKeys.get(0);
                            }
                            else {
                                condition.matchText = "en";
                            }
                        }

                        // Entering "list_rss_cat" forces the type to "match" unless it is already
                        // "match" or "no_match", the only two types validateStep accepts for that
                        // field.
                        if( !condition.matchField.equals("list_rss_cat") && dictKeys.get(choiceIndex).equals("list_rss_cat")) {
                            if( !condition.matchType.equals("match") &&
                                    !condition.matchType.equals("no_match")) {
                                condition.matchType = "match";
                            }
                        }

                        // Assigned last, because the checks above compare the condition's old
                        // field with the newly picked one.
                        condition.matchField = dictKeys.get(choiceIndex);
                    }
                    else if( selectedDictionary == InoReaderApp.dataManager.dictMatchType) {
                        InoRuleCondition condition = inoRule.conditions.get(selectedConditionIdx);
                        condition.matchType = dictKeys.get(choiceIndex);
                    }
                    else if( selectedDictionary == InoReaderApp.dataManager.dictSupportedLanguages) {
                        InoRuleCondition condition = inoRule.conditions.get(selectedConditionIdx);
                        condition.matchText = dictKeys.get(choiceIndex);
                    }
                    else if( selectedDictionary == InoReaderApp.dataManager.dictActionType) {
                        // Changing an action's type drops its old parameters and any typed text,
                        // then fills a type-specific default so the action can pass validation as
                        // it stands.
                        InoRuleAction action = inoRule.actions.get(selectedActionIdx);
                        action.type = dictKeys.get(choiceIndex);
                        action.params = "";
                        action.addParams = "";
                        if( action.type.equals("assign_tag")) {
                            // Tag actions start without parameters
                        }
                        else if( action.type.equals("broadcast")) {
                            if( InoReaderApp.dataManager.userInfo.teams.size() > 0) {
                                // Default broadcast params take the first team with an empty text
                                // part, for example "2|17|". The text is filled in later from
                                // addParams.
                                action.params = "2|" + InoReaderApp.dataManager.userInfo.teams.get(0).id + "|";
                            }
                        }
                        else if( action.type.equals("translate_article")) {
                            if( InoReaderApp.dataManager.dictSupportedLanguagesTranslate.size() > 0) {
                                for( Map.Entry<String, String> entry : InoReaderApp.dataManager.dictSupportedLanguagesTranslate.entrySet()) {
                                    // The loop breaks on its first entry, so it only takes the
                                    // first key in dictionary order.
                                    action.params = entry.getKey();
                                    break;
                                }
                            }
                        }
                        else if( action.type.equals("create_summary")) {
                            if( InoReaderApp.dataManager.userInfo.intelligence_prompts != null &&
                                    InoReaderApp.dataManager.userInfo.intelligence_prompts.length() > 0) {
                                try {
                                    JSONObject object = InoReaderApp.dataManager.userInfo.intelligence_prompts.getJSONObject(0);
                                    action.params = String.valueOf(object.getInt("id"));
                                } catch (JSONException e) {}
                            }
                        }
                    }
                    else if( selectedDictionary == dictActionParams) {
                        // Stores the picked parameter. For tag assignment, picking "add_tag"
                        // clears params, which switches the row to typing a new tag name (held in
                        // addParams). A broadcast keeps its text: team key "2|17" with addParams
                        // "hello" gives "2|17|hello".
                        InoRuleAction action = inoRule.actions.get(selectedActionIdx);
                        String param = dictKeys.get(choiceIndex);
                        if( action.type.equals("assign_tag")) {
                            if( param.equals("add_tag")) {
                                action.params = "";
                            }
                            else {
                                action.params = param;
                            }
                        }
                        else if( action.type.equals("broadcast")) {
                            action.params = param + "|" + action.addParams;
                        }
                        else if( action.type.equals("translate_article")) {
                            action.params = param;
                        }
                        else if( action.type.equals("create_summary")) {
                            action.params = param;
                        }
                    }
                    // Only a real change reloads the step, so the redrawn rows show the new
                    // values.
                    hideMenu(true);
                } else {
                    hideMenu(false);
                }
            }
        };
    }

    /**
     * Filter types whose trigger needs a specific target: only these show the second trigger row
     * and require filterId.id in validateStep.
     */
    boolean isTargetWithName() {
        return (inoRule.filterType.equals("folder") || inoRule.filterType.equals("subscription") || inoRule.filterType.equals("active_searches") ||
                inoRule.filterType.equals("tags") || inoRule.filterType.equals("another_rule") || inoRule.filterType.equals("team_channel"));
    }

    /**
     * Condition fields that carry a match type and a text or language value. Other fields are
     * shown in the preview by their field label alone.
     */
    boolean isConditionWithValue( InoRuleCondition con) {
        return (con.matchField.equals("title") ||
                con.matchField.equals("content") ||
                con.matchField.equals("author") ||
                con.matchField.equals("url_no_domain") ||
                con.matchField.equals("title_or_content") ||
                con.matchField.equals("url") ||
                con.matchField.equals("list_rss_cat") ||
                con.matchField.equals("language"));
    }

    /**
     * Action types whose single parameter is typed text; editTextEndEditing stores the typed value
     * for these in params.
     */
    boolean isActionWithValue( InoRuleAction act) {
        return (act.type.equals("to_email") ||
                act.type.equals("push_mobile") ||
                act.type.equals("trigger_webhook") ||
                act.type.equals("add_note"));
    }

    /**
     * Actions whose parameter is chosen from a list. Tag assignment counts only once an existing
     * tag is selected, meaning params is non-empty.
     */
    boolean isActionWithChoice( InoRuleAction act) {
        return (act.type.equals("assign_tag") && !isNullOrEmpty(act.params) ||
                act.type.equals("translate_article") ||
                act.type.equals("create_summary"));
    }

    /**
     * True only for the seven export types whose account is not yet available in the data manager.
     * validateStep rejects such actions until the account is connected.
     */
    boolean isActionWithConnectButton( InoRuleAction act) {
        return (act.type.equals("to_pocket") && !InoReaderApp.dataManager.isAvailablePocket() ||
                act.type.equals("to_instapaper") && !InoReaderApp.dataManager.isAvailableInstapaper() ||
                act.type.equals("to_evernote") && !InoReaderApp.dataManager.isAvailableEvernote() ||
                act.type.equals("to_onenote") && !InoReaderApp.dataManager.isAvailableOnenote() ||
                act.type.equals("to_dropbox") && !InoReaderApp.dataManager.isAvailableDropbox()  ||
                act.type.equals("to_googledrive") && !InoReaderApp.dataManager.isAvailableGdrive() ||
                act.type.equals("to_raindrop") && !InoReaderApp.dataManager.isAvailableRaindrop());
    }

    /**
     * Actions that combine a choice with typed text: tag assignment with no existing tag picked (a
     * new tag name), and broadcast (team plus message text).
     */
    boolean isActionWithChoiceAndValue( InoRuleAction act) {
        return (act.type.equals("assign_tag") && isNullOrEmpty(act.params) ||
                act.type.equals("broadcast"));
    }

    /**
     * Fades the overlay out over 250 ms and clears its rows only once the animation ends. Calling
     * it while the menu is hidden does nothing, including no reload.
     */
    void hideMenu(boolean doReload) {
        if (viewMenu.getVisibility() == View.VISIBLE) {
            viewMenu.animate().alpha(0.0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    viewMenu.setVisibility(View.GONE);
                    menuContent.removeAllViews();

                    if (doReload) {
                        // On the conditions step, the switch state is saved first, because
                        // showConditions resets the switch from matchStrict and would otherwise
                        // undo an unsaved toggle.
                        if (currentStep == 1)
                            inoRule.matchStrict = swMatchWhole.isChecked() ? "1" : "0";
                        switch (currentStep) {
                            case 0:
                                showTrigger();
                                break;
                            case 1:
                                showConditions();
                                break;
                            case 2:
                                showActions();
                                break;
                            case 3:
                                showPreview();
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Rebuilds every row from selectedDictionary each time, so the same overlay serves all menus.
     * Each row is 50 dp tall, followed by a 1 dp separator line.
     */
    void showMenu() {

        menuContent.removeAllViews();
        List<String> dictKeys = new ArrayList<>(selectedDictionary.keySet());
        List<String> dictValues = new ArrayList<>(selectedDictionary.values());

        for( int i=0; i<selectedDictionary.size(); i++) {

            LinearLayout vcell = new LinearLayout(getApplicationContext());
            vcell.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp2px(50)));
            vcell.setPadding(dp2px(18), 0, dp2px(18), 0);
            vcell.setGravity(Gravity.CENTER_VERTICAL);
            setColorSelector(vcell, SELECTOR_COLOR[Colors.currentTheme], CONTENT_BACKGROUND_COLOR[Colors.currentTheme], 70);

            TextView textView = new TextView(getApplicationContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            textView.setLayoutParams(lp);
            setMargins(textView, 0, 0, dp2px(8), 0);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            textView.setTextSize(14);
            textView.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            textView.setText(dictValues.get(i));
            vcell.addView(textView);

            ImageView checkMark = new ImageView(getApplicationContext());
            LinearLayout.LayoutParams iv_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            iv_lp.weight = 0;
            checkMark.setLayoutParams(iv_lp);
            // The check mark is tagged with a Long, so the view lookup in menuButtonTap, which
            // compares by equals, cannot confuse it with the Integer tags of the rows.
            checkMark.setTag(Long.valueOf(1234));
            checkMark.setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            checkMark.setImageResource(R.drawable.ud_checkbox_checked);
            checkMark.setVisibility( (choiceIndex != i) ? View.INVISIBLE : View.VISIBLE);
            vcell.addView(checkMark);

            menuContent.addView(vcell);
            // The row's tag is its index i, which menuButtonTap uses to look up the key and label.
            vcell.setTag(i);
            vcell.setOnClickListener(menuButtonTap);

            // A disabled row keeps its label, drawn in the secondary colour, but loses its click
            // listener and enabled state.
            if( !isNullOrEmpty(dictionaryDisabled.get(dictKeys.get(i))) &&
                    dictionaryDisabled.get(dictKeys.get(i)).equals("DISABLED")) {
                vcell.setEnabled(false);
                vcell.setOnClickListener(null);
                textView.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            }

            LinearLayout llLine = new LinearLayout(getApplicationContext());
            llLine.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp2px(1)));
            llLine.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
            menuContent.addView(llLine);
        }

        // The fade-in starts only when the overlay is hidden. A menu rebuilt while visible only
        // swaps its rows.
        if( viewMenu.getVisibility() != View.VISIBLE) {
            viewMenu.setVisibility(View.VISIBLE);

            viewMenu.setAlpha(0);
            viewMenu.animate().alpha(1.0f).setDuration(250).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    // Scrolls the panel so the checked row is near the top, for example
                    // choiceIndex 3 gives 3 × dp2px(50). With -1 the offset is negative, and
                    // ScrollView clamps it to the top.
                    int yOffsetScroll = choiceIndex * dp2px(50);
                    scrollMenu.scrollTo(0, yOffsetScroll);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    /**
     * The active step is filled with the accent colour. Inactive steps are filled with rootView's
     * current background, so each show method sets that background before calling this.
     */
    void updateSteps() {
        for( int i=0; i<4; i++) {
            GradientDrawable d = new GradientDrawable();
            if( i == currentStep) {
                d.setColor(Colors.CONTENT_ACTIVE_D_COLOR[Colors.currentTheme]);
                steps[i].setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
            }
            else {
                int color = Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme];
                Drawable background = rootView.getBackground();
                if (background instanceof ColorDrawable)
                    color = ((ColorDrawable) background).getColor();
                d.setColor(color);
                steps[i].setTextColor(Colors.CONTENT_ACTIVE_D_COLOR[Colors.currentTheme]);
            }
            d.setCornerRadius(dp2px(9));
            d.setStroke(dp2px(2), Colors.CONTENT_ACTIVE_D_COLOR[Colors.currentTheme]);
            steps[i].setBackground(d);
        }
    }

    // Select filter type and filter id
    void showTrigger() {
        // The trigger step rebuilds layoutContainer from scratch on every call, from the rule's
        // name, filter type and target, so reloading after a menu choice shows the new values.
        rootView.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        currentStep = 0;
        updateSteps();

        bottomButtonLeft.setVisibility(View.INVISIBLE);
        bottomButtonRight.setText(getString(R.string.text_next));

        scrollContainer.setVisibility(View.VISIBLE);
        llConditions.setVisibility(View.GONE);
        llActions.setVisibility(View.GONE);

        layoutContainer.removeAllViews();

        // Rule name
        GradientDrawable editGrad = new GradientDrawable();
        // editGrad is the normal field background. It is reused by the tooltip's dismiss listener
        // below to remove the red error outline.
        editGrad.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
        editGrad.setCornerRadius(dp2px(4));

        TextView tvTitle = new TextView(getApplicationContext());
        tvTitle.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setMargins(tvTitle, dp2px(18), dp2px(8), dp2px(18), 0);
        tvTitle.setTypeface(null, Typeface.NORMAL);
        tvTitle.setTextSize(14);
        tvTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        tvTitle.setText(getString(R.string.text_rule_name));
        layoutContainer.addView(tvTitle);

        // The name field is created anew on each rebuild. Its text is written back through the
        // editor action, the focus listener, or validateStep.
        EditText editName = new EditText(getApplicationContext());
        editName.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp2px(40)));
        setMargins(editName, dp2px(18), dp2px(4), dp2px(18), 0);
        editName.setPadding(dp2px(12), 0, dp2px(12), 0);
        editName.setTypeface(null, Typeface.NORMAL);
        editName.setTextSize(14);
        editName.setBackground(editGrad);
        editName.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        editName.setMaxLines(1);
        editName.setSingleLine();
        editName.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editName.setText(inoRule.name);
        layoutContainer.addView(editName);

        // IME "done" copies the text into the rule. Returning false lets the platform go on with
        // its default handling of the action.
        editName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                inoRule.name = textView.getText().toString();
                return false;
            }
        });
        // The name is saved when focus leaves the field or the editor action fires; a direct tap
        // on "next" reads it from the focused field in validateStep().
        editName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if( !hasFocus) {
                    inoRule.name = ((EditText)v).getText().toString();
                }
            }
        });

        // A pending name error draws a red outline and a tooltip above the field. Dismissing the
        // tooltip clears inputErrorName, so later rebuilds do not show it again, and tapping it
        // reopens the keyboard on the field.
        if( !isNullOrEmpty(inoRule.inputErrorName)) {
            GradientDrawable editGrad2 = new GradientDrawable();
            editGrad2.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
            editGrad2.setCornerRadius(dp2px(4));
            editGrad2.setStroke(dp2px(1), Colors.MAGIC_RED[Colors.currentTheme]);
            editName.setBackground(editGrad2);

            SimpleTooltip tooltip = new SimpleTooltip.Builder(activity)
                    .anchorView(editName)
                    .text(inoRule.inputErrorName)
                    .gravity(Gravity.TOP)
                    .backgroundColor(Colors.MAGIC_RED[Colors.currentTheme])
                    .arrowColor(Colors.MAGIC_RED[Colors.currentTheme])
                    .textColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme])
                    .paddingLeft(16 * getResources().getDisplayMetrics().density)
                    .paddingRight(16 * getResources().getDisplayMetrics().density)
                    .paddingTop(6 * getResources().getDisplayMetrics().density)
                    .paddingBottom(6 * getResources().getDisplayMetrics().density)
                    .arrowWidth(dp2px(12))
                    .arrowHeight(dp2px(6))
                    .dismissOnOutsideTouch(true)
                    .dismissOnInsideTouch(true)
                    .onDismissListener(new SimpleTooltip.OnDismissListener() {
                        @Override
                        public void onDismiss(SimpleTooltip tooltip) {
                            inoRule.inputErrorName = "";
                            tooltip.getAnchorView().setBackground(editGrad);
                        }
                    })
                    .onClickListener(new SimpleTooltip.OnClickListener() {
                        @Override
                        public void onClick(SimpleTooltip tooltip) {
                            showKeyboard(tooltip.getAnchorView());
                        }
                    })
                    .build();
            tooltip.show();
        }

        // Match title
        tvTitle = new TextView(getApplicationContext());
        tvTitle.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setMargins(tvTitle, dp2px(18), dp2px(32), dp2px(18), 0);
        tvTitle.setTypeface(null, Typeface.BOLD);
        tvTitle.setTextSize(24);
        tvTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        tvTitle.setText(getString(R.string.text_trigger_rule_when));
        layoutContainer.addView(tvTitle);

        // Filter type
        LinearLayout llLine = new LinearLayout(getApplicationContext());
        llLine.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp2px(1)));
        setMargins(llLine, 0, dp2px(18), 0, 0);
        llLine.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        layoutContainer.addView(llLine);

        // The trigger type row shows the label for the current filterType. Tapping it opens the
        // type menu through the TAG_BUT_TRIGGER tag.
        LinearLayout vcell = new LinearLayout(getApplicationContext());
        vcell.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp2px(50)));
        vcell.setPadding(dp2px(18), 0, dp2px(18), 0);
        vcell.setGravity(Gravity.CENTER_VERTICAL);
        setColorSelector(vcell,SELECTOR_COLOR[Colors.currentTheme],CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        TextView textView = new TextView(getApplicationContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.weight = 1;
        textView.setLayoutParams(lp);
        setMargins(textView, 0, 0, dp2px(8), 0);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTypeface(null, Typeface.NORMAL);
        textView.setTextSize(14);
        textView.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        textView.setText(InoReaderApp.dataManager.dictFilterType.get(inoRule.filterType));
        vcell.addView(textView);

        ImageView ivExpand = new ImageView(getApplicationContext());
        LinearLayout.LayoutParams iv_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        iv_lp.weight = 0;
        ivExpand.setLayoutParams(iv_lp);
        ivExpand.setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        ivExpand.setImageResource(R.drawable.ic_chevron_right_black_24dp);
        vcell.addView(ivExpand);

        layoutContainer.addView(vcell);
        vcell.setTag(Constants.TAG_BUT_TRIGGER);
        vcell.setOnClickListener(contentButtonTap);

        llLine = new LinearLayout(getApplicationContext());
        llLine.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp2px(1)));
        llLine.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        layoutContainer.addView(llLine);

        // Filter id
        if( isTargetWithName()) {
            // Shown only for types that need a target; tapping it opens the target list built from
            // the rule's filterType.
            vcell = new LinearLayout(getApplicationContext());
            vcell.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp2px(50)));
            vcell.setPadding(dp2px(18), 0, dp2px(18), 0);
            vcell.setGravity(Gravity.CENTER_VERTICAL);
            setColorSelector(vcell, SELECTOR_COLOR[Colors.currentTheme], CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

            textView = new TextView(getApplicationContext());
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            textView.setLayoutParams(lp);
            setMargins(textView, 0, 0, dp2px(8), 0);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setTypeface(null, Typeface.NORMAL);
            textView.setTextSize(14);
            textView.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            textView.setText(inoRule.filterId.title);
            vcell.addView(textView);

            ivExpand = new ImageView(getApplicationContext());
            iv_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            iv_lp.weight = 0;
            ivExpand.setLayoutParams(iv_lp);
            ivExpand.setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            ivExpand.setImageResource(R.drawable.ic_chevron_right_black_24dp);
            vcell.addView(ivExpand);

            layoutContainer.addView(vcell);
            vcell.setTag(Constants.TAG_BUT_TRIGGER_FILTER);
            vcell.setOnClickListener(contentButtonTap);

            llLine = new LinearLayout(getApplicationContext());
            llLine.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp2px(1)));
            llLine.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
            layoutContainer.addView(llLine);
        }
    }

    void showConditions() {
        // An empty condition list shows a placeholder on RULE_CONTENT_BG, and a non-empty one
        // shows the list on the normal background. The background is set before updateSteps so the
        // step indicators match it.
        rootView.setBackgroundColor((inoRule.conditions.size() > 0) ? Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme] : Colors.RULE_CONTENT_BG[Colors.currentTheme]);

        currentStep = 1;
        updateSteps();

        bottomButtonLeft.setVisibility(View.VISIBLE);
        bottomButtonRight.setText(getString(R.string.text_next));

        llActions.setVisibility(View.GONE);

        // Highlights whichever scope button matches matchScope. Any other value, such as an empty
        // scope, leaves both buttons unhighlighted.
        if( inoRule.matchScope.equals("any")) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            drawable.setCornerRadius(dp2px(20));
            butMatchAny.setBackground(drawable);
            butMatchAny.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

            butMatchAll.setBackground(null);
            butMatchAll.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        }
        else if( inoRule.matchScope.equals("all")) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            drawable.setCornerRadius(dp2px(20));
            butMatchAll.setBackground(drawable);
            butMatchAll.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

            butMatchAny.setBackground(null);
            butMatchAny.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        }
        else {
            butMatchAll.setBackground(null);
            butMatchAll.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            butMatchAny.setBackground(null);
            butMatchAny.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        }
        swMatchWhole.setCheckedImmediately(inoRule.matchStrict.equals("1"), false);
        adapterConditions.notifyDataSetChanged();

        // With conditions, the inflated list panel is shown. Without them, the shared scroll
        // container gets an empty-state message and an "add condition" button tagged
        // TAG_BUT_ADD_CONDITION.
        if( inoRule.conditions.size() > 0) {
            llConditions.setVisibility(View.VISIBLE);
            scrollContainer.setVisibility(View.GONE);
        }
        else {
            llConditions.setVisibility(View.GONE);
            scrollContainer.setVisibility(View.VISIBLE);

            layoutContainer.removeAllViews();

            // Empty icon
            ImageView ivIcon = new ImageView(getApplicationContext());
            ivIcon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ivIcon.setImageResource(conditions_empty[Colors.currentTheme]);
            layoutContainer.addView(ivIcon);

            TextView textView = new TextView(getApplicationContext());
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            setMargins(textView, dp2px(18), dp2px(18), dp2px(18), 0);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            textView.setTextSize(24);
            textView.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            textView.setText(getString(R.string.text_set_conditions));
            layoutContainer.addView(textView);


            textView = new TextView(getApplicationContext());
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            setMargins(textView, dp2px(18), dp2px(18), dp2px(18), 0);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            textView.setTextSize(13);
            textView.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            // The hint joins two strings with a space and says that leaving the list empty makes
            // the rule match everything, which the preview labels as unconditional matching.
            textView.setText(getString(R.string.text_which_articles_should_rule) + " " + getString(R.string.text_leave_empty_to_match_everything));
            layoutContainer.addView(textView);


            Button button = new Button(getApplicationContext());
            button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            setMargins(button, dp2px(18), dp2px(18), dp2px(18), 0);
            button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            button.setTextSize(14);
            button.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            button.setAllCaps(false);
            button.setText("+ " + getString(R.string.text_add_condition));
            button.setBackgroundColor(Color.TRANSPARENT);
            layoutContainer.addView(button);
            button.setTag(Constants.TAG_BUT_ADD_CONDITION);
            button.setOnClickListener(contentButtonTap);
        }
    }

    void showActions() {
        rootView.setBackgroundColor((inoRule.actions.size() > 0) ? Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme] : Colors.RULE_CONTENT_BG[Colors.currentTheme]);

        currentStep = 2;
        updateSteps();

        bottomButtonLeft.setVisibility(View.VISIBLE);
        // On the actions step the right button reads "preview", because the next step is the
        // read-only summary.
        bottomButtonRight.setText(getString(R.string.text_preview));

        llConditions.setVisibility(View.GONE);
        adapterActions.notifyDataSetChanged();

        // Same layout switch as for conditions: the list panel when actions exist, otherwise a
        // placeholder with an "add action" button tagged TAG_BUT_ADD_ACTION.
        if( inoRule.actions.size() > 0) {
            llActions.setVisibility(View.VISIBLE);
            scrollContainer.setVisibility(View.GONE);
        }
        else {
            llActions.setVisibility(View.GONE);
            scrollContainer.setVisibility(View.VISIBLE);

            layoutContainer.removeAllViews();

            // Empty icon
            ImageView ivIcon = new ImageView(getApplicationContext());
            ivIcon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ivIcon.setImageResource(actions_empty[Colors.currentTheme]);
            layoutContainer.addView(ivIcon);

            TextView textView = new TextView(getApplicationContext());
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            setMargins(textView, dp2px(18), dp2px(18), dp2px(18), 0);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            textView.setTextSize(24);
            textView.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            textView.setText(getString(R.string.text_set_actions));
            layoutContainer.addView(textView);


            textView = new TextView(getApplicationContext());
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            setMargins(textView, dp2px(18), dp2px(18), dp2px(18), 0);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            textView.setTextSize(13);
            textView.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            textView.setText(getString(R.string.text_a_rule_without_actions));
            layoutContainer.addView(textView);


            Button button = new Button(getApplicationContext());
            button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            setMargins(button, dp2px(18), dp2px(18), dp2px(18), 0);
            button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            button.setTextSize(14);
            button.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            button.setAllCaps(false);
            button.setText("+ " + getString(R.string.text_add_action));
            button.setBackgroundColor(Color.TRANSPARENT);
            layoutContainer.addView(button);
            button.setTag(Constants.TAG_BUT_ADD_ACTION);
            button.setOnClickListener(contentButtonTap);
        }
    }

    /**
     * Read-only summary built from inoRule: name, trigger, a scope line, one line per condition,
     * then one line per action. The right button turns into "save rule".
     */
    void showPreview() {
        rootView.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        currentStep = 3;
        updateSteps();

        bottomButtonLeft.setVisibility(View.VISIBLE);
        bottomButtonRight.setText(getString(R.string.text_save_rule));

        scrollContainer.setVisibility(View.VISIBLE);
        llConditions.setVisibility(View.GONE);
        llActions.setVisibility(View.GONE);

        layoutContainer.removeAllViews();

        // Rule name
        TextView textView = new TextView(getApplicationContext());
        textView.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setMargins(textView, dp2px(18), dp2px(20), dp2px(18), 0);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextSize(28);
        textView.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        textView.setText(inoRule.name);
        layoutContainer.addView(textView);

        // Filter type and filter id
        textView = new TextView(getApplicationContext());
        textView.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setMargins(textView, dp2px(18), dp2px(24), dp2px(18), 0);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextSize(18);
        textView.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        // Shows the type label followed by the target title, each left out when missing. For
        // example "Folder" plus "News" gives "Folder News", while a type that needs no target
        // shows only its label.
        textView.setText((InoReaderApp.dataManager.dictFilterType.get(inoRule.filterType) == null ? "" : InoReaderApp.dataManager.dictFilterType.get(inoRule.filterType)) + (isNullOrEmpty(inoRule.filterId.title) ? "" : " " + inoRule.filterId.title));
        layoutContainer.addView(textView);

        // Separator
        LinearLayout llLine = new LinearLayout(getApplicationContext());
        llLine.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp2px(1)));
        setMargins(llLine, 0, dp2px(18), 0, 0);
        llLine.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        layoutContainer.addView(llLine);

        // Conditions
        textView = new TextView(getApplicationContext());
        textView.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setMargins(textView, dp2px(18), dp2px(18), dp2px(18), 0);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextSize(15);
        textView.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        // No conditions means unconditional matching whatever matchScope holds. Otherwise the
        // scope picks "all" or "any" wording, with the unconditional text as fallback for any
        // other scope value.
        if( inoRule.conditions.size() == 0) {
            textView.setText(getString(R.string.text_match_unconditionally));
        }
        else if( inoRule.matchScope.equals("all")){
            textView.setText(getString(R.string.text_match_all_conditions));
        }
        else if( inoRule.matchScope.equals("any")){
            textView.setText(getString(R.string.text_match_any_condition));
        }
        else {
            textView.setText(getString(R.string.text_match_unconditionally));
        }
        layoutContainer.addView(textView);

        for( InoRuleCondition con : inoRule.conditions) {

            String s1 = (InoReaderApp.dataManager.dictMatchField.get(con.matchField) != null) ? InoReaderApp.dataManager.dictMatchField.get(con.matchField) : "";
            String s2 = "";
            // Fields with a value add the match type label, and the value goes in bold: the
            // language name for "language", otherwise matchText. Other fields show only their
            // label, followed by a trailing space.
            if (isConditionWithValue(con)) {
                s1 += " " + InoReaderApp.dataManager.dictMatchType.get(con.matchType);
                if( con.matchField.equals("language")) {
                    s2 = InoReaderApp.dataManager.dictSupportedLanguages.get(con.matchText);
                }
                else {
                    s2 = con.matchText;
                }
            }
            String searchString = s1 + " " + s2;

            Spannable spannable = new SpannableString(searchString);
            // The first span covers s1 and the bold span starts one character later, skipping the
            // joining space. For a 14-character s1 and "news", the spans cover 0–14 and 15–19.
            spannable.setSpan(new TextAppearanceSpan("sans-serif", Typeface.NORMAL, dp2px(15), null, null), 0, s1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannable.setSpan(new TextAppearanceSpan("sans-serif", Typeface.BOLD, dp2px(15), null, null), s1.length() + 1, searchString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            textView = new TextView(getApplicationContext());
            textView.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            setMargins(textView, dp2px(18), dp2px(18), dp2px(18), 0);
            textView.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            textView.setText(spannable);
            layoutContainer.addView(textView);
        }

        // Separator
        llLine = new LinearLayout(getApplicationContext());
        llLine.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp2px(1)));
        setMargins(llLine, 0, dp2px(18), 0, 0);
        llLine.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        layoutContainer.addView(llLine);

        // Actions
        textView = new TextView(getApplicationContext());
        textView.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setMargins(textView, dp2px(18), dp2px(18), dp2px(18), 0);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextSize(15);
        textView.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        if( inoRule.actions.size() == 0) {
            textView.setText(getString(R.string.text_no_action));
        }
        else {
            textView.setText(getString(R.string.text_then_complete_the_following_actions));
        }
        layoutContainer.addView(textView);

        for( InoRuleAction act : inoRule.actions) {

            textView = new TextView(getApplicationContext());
            textView.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            setMargins(textView, dp2px(18), dp2px(18), dp2px(18), 0);
            textView.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            if( act.type.equals("assign_tag")) {

                String s1 = InoReaderApp.dataManager.dictActionType.get(act.type);
                // The tag name is the text after the last '/', for example "user/5/label/Work"
                // gives "Work". Params without '/' leave the bold part empty.
                String s2 = act.params.contains("/") ? act.params.substring(act.params.lastIndexOf('/') + 1) : "";
                String searchString = s1 + " " + s2;

                Spannable spannable = new SpannableString(searchString);
                spannable.setSpan(new TextAppearanceSpan("sans-serif", Typeface.NORMAL, dp2px(15), null, null), 0, s1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spannable.setSpan(new TextAppearanceSpan("sans-serif", Typeface.BOLD, dp2px(15), null, null), s1.length() + 1, searchString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                textView.setText(spannable);
            }
            else {
                textView.setTypeface(null, Typeface.NORMAL);
                textView.setTextSize(15);
                textView.setText(InoReaderApp.dataManager.dictActionType.get(act.type));
            }
            layoutContainer.addView(textView);
        }
    }


    /**
     * Checks only the current step and returns true when no error message was set. Errors with
     * showError set appear in a dialog; the others are shown next to the field through inputError
     * or inputErrorName and an adapter refresh or step rebuild.
     */
    boolean validateStep() {

        String errorMessage = null;
        boolean showError = false;

        switch (currentStep) {
            case 0:
                // The name field may still hold focus when Next is tapped, so its text has not
                // gone through the focus listener yet; it is read directly here.
                if (getCurrentFocus() instanceof EditText)
                    inoRule.name = ((EditText) getCurrentFocus()).getText().toString();
                if( isNullOrEmpty(inoRule.name)) {
                    // The error is shown as the field tooltip by rebuilding the trigger step.
                    // showError stays false, so no dialog appears as well.
                    inoRule.inputErrorName = getString(R.string.text_please_enter_rule_name);
                    errorMessage = "Please enter rule name";
                    showTrigger();
                    break;
                }

                if( isNullOrEmpty(inoRule.filterType)) {
                    errorMessage = "Invalid filter type";
                    showError = true;
                    break;
                }
                // A type that needs a target is rejected until a target id is set. Types without a
                // target only need a non-empty filterType.
                if( isTargetWithName() && isNullOrEmpty(inoRule.filterId.id)) {
                    errorMessage = "Invalid filter id";
                    showError = true;
                    break;
                }
                break;

            case 1:
                // The switch state is copied into matchStrict here, on leaving the conditions
                // step, and before a menu reload redraws it; its change listener does nothing.
                inoRule.matchStrict = swMatchWhole.isChecked() ? "1" : "0";
                // idx counts conditions so messages name the 1-based position. The loop stops at
                // the first bad condition, and break leaves only the for loop.
                int idx = 0;
                for( InoRuleCondition con : inoRule.conditions) {

                    // An unknown match field blocks the step without a dialog or field error,
                    // because showError is not set.
                    if( InoReaderApp.dataManager.dictMatchField.get(con.matchField) == null) {
                        errorMessage = "Please enter valid condition match field for condition: " + (idx + 1);
                        break;
                    }
                    // Attachment, image and video presence fields take no type or text, so only
                    // the remaining fields are checked for both.
                    if( !con.matchField.equals("has_attach") &&
                            !con.matchField.equals("has_img") &&
                            !con.matchField.equals("has_video") &&
                            !con.matchField.equals("no_img") &&
                            !con.matchField.equals("no_video")) {
                        if (InoReaderApp.dataManager.dictMatchType.get(con.matchType) == null) {
                            errorMessage = "Please enter valid condition match type for condition: " + (idx + 1);
                            showError = true;
                            break;
                        }
                        if (con.matchField.equals("list_rss_cat") &&
                                !con.matchType.equals("match") &&
                                !con.matchType.equals("no_match")) {
                            errorMessage = "Please enter valid condition match type for condition: " + (idx + 1);
                            showError = true;
                            break;
                        }
                        // Missing text is reported on the row itself. The adapter refresh draws
                        // inputError, and setSelection moves the list to the faulty condition.
                        if (isNullOrEmpty(con.matchText)) {
                            errorMessage = "Please enter text for condition." + (idx + 1);
                            con.inputError = getString(R.string.text_please_enter_text_for_condition);
                            adapterConditions.notifyDataSetChanged();
                            listConditions.setSelection(idx);
                            break;
                        }
                    }
                    idx++;
                }
                break;

            case 2:
                int ia = 0;
                // Same first-error pattern for actions, with ia as the index; dialog errors and
                // row errors differ as for conditions.
                for( InoRuleAction act : inoRule.actions) {

                    if( InoReaderApp.dataManager.dictActionType.get(act.type) == null) {
                        errorMessage = "Please enter type for action: " + (ia + 1);
                        showError = true;
                        break;
                    }
                    if( act.type.equals("assign_tag")) {
                        // A tag action passes when either an existing tag id (params) or a new tag
                        // name (addParams) is present.
                        if( isNullOrEmpty(act.params) && isNullOrEmpty(act.addParams)) {
                            errorMessage = "Please enter tag name for action: " + (ia + 1);
                            act.inputError = getString(R.string.text_please_enter_tag_name);
                            adapterActions.notifyDataSetChanged();
                            listActions.setSelection(ia);
                            break;
                        }
                    }
                    else if( act.type.equals("broadcast")) {
                        if( isNullOrEmpty(act.params)) {
                            errorMessage = "Please enter broadcast name for action: " + (ia + 1);
                            showError = true;
                            break;
                        }
                    }
                    else if( act.type.equals("translate_article")) {
                        if( act.params.length() < 1) {
                            errorMessage = "Please enter translate language for action: " + (ia + 1);
                            showError = true;
                            break;
                        }
                    }
                    else if( act.type.equals("create_summary")) {
                        if( act.params.length() < 1) {
                            errorMessage = "Please enter summary for action: " + (ia + 1);
                            showError = true;
                            break;
                        }
                    }
                    else if( act.type.equals("to_email")) {

                        String strEmail = act.params;
                        String strActionPart = "";

                        int i = act.params.indexOf("|");
                        if( i >= 0) {
                            strEmail = act.params.substring(0, i);
                            strActionPart = act.params.substring(i+1, act.params.length());
                        }

                        if( !isValidEmail(strEmail)) {
                            errorMessage = "Please enter valid email" + (ia + 1);
                            act.inputError = getString(R.string.text_invalid_email);
                            adapterActions.notifyDataSetChanged();
                            listActions.setSelection(ia);
                            break;
                        }
                    }
                    else if( act.type.equals("trigger_webhook")) {
                        // The webhook must be non-empty and pass URLUtil.isValidUrl before the
                        // step can continue.
                        if( isNullOrEmpty(act.params) || !URLUtil.isValidUrl(act.params)) {
                            errorMessage = "Please enter valid webhook URL for action: " + (ia + 1);
                            act.inputError = getString(R.string.text_please_enter_valid_webhook);
                            adapterActions.notifyDataSetChanged();
                            listActions.setSelection(ia);
                            break;
                        }
                    }
                    else if( act.type.equals("add_note")) {
                        if( isNullOrEmpty(act.params)) {
                            errorMessage = "Please enter text for action: " + (ia + 1);
                            act.inputError = getString(R.string.text_please_enter_note);
                            adapterActions.notifyDataSetChanged();
                            listActions.setSelection(ia);
                            break;
                        }
                    }
                    else if( isActionWithConnectButton(act)) {
                        // An action still waiting for its account connection blocks the step. The
                        // row shows "connect your … account" with the service name filled into the
                        // format string.
                        String strUniversal = null;
                        if( act.type.equals("to_pocket")) {
                            strUniversal = "Pocket";
                        }
                        else if( act.type.equals("to_instapaper")) {
                            strUniversal = "Instapaper";
                        }
                        else if( act.type.equals("to_evernote")) {
                            strUniversal = "Evernote";
                        }
                        else if( act.type.equals("to_onenote")) {
                            strUniversal = "Onenote";
                        }
                        else if( act.type.equals("to_dropbox")) {
                            strUniversal = "Dropbox";
                        }
                        else if( act.type.equals("to_googledrive")) {
                            strUniversal = "Google drive";
                        }
                        else if( act.type.equals("to_raindrop")) {
                            strUniversal = "Raindrop";
                        }

                        errorMessage = "Please connect your account for action: " + (ia + 1);
                        if( strUniversal != null) {
                            act.inputError = String.format(getString(R.string.text_connect_your_s_account), strUniversal);
                            adapterActions.notifyDataSetChanged();
                            listActions.setSelection(ia);
                            break;
                        }
                        showError = true;
                        break;
                    }
                    ia++;
                }
                break;

            case 3:
                break;
        }

        // Show error message
        if( errorMessage != null && showError) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, Colors.dialog_theme[Colors.currentTheme]);
            builder.setTitle(getString(R.string.error_message));
            builder.setMessage(errorMessage);
            builder.setPositiveButton(getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                }
            });

            builder.create().show();
        }

        return (errorMessage == null) ? true : false;
    }

    /**
     * Stores a finished text edit into the rule. The view must carry two Integer tags: the edit
     * kind as its main tag and the item position under R.id.btn_tag.
     */
    public void editTextEndEditing(TextView view) {

        Log.i(TAG_LOG, "editTextEndEditing [" + view.getTag() + " : " + view.getTag(R.id.btn_tag) + "]");

        int tag = (int) view.getTag();
        int position = (int) view.getTag(R.id.btn_tag);

        if( tag == Constants.TAG_EDIT_RULE_TITLE) {
            inoRule.name = view.getText().toString();
        }
        else if( tag == Constants.TAG_EDIT_CONDITION) {
            // The position is checked against the list size, so an edit arriving for a row that no
            // longer exists is ignored.
            if( position < inoRule.conditions.size()) {
                InoRuleCondition con = inoRule.conditions.get(position);
                con.matchText = view.getText().toString();
            }
        }
        else if( tag == Constants.TAG_EDIT_ACTION) {
            if( position < inoRule.actions.size()) {
                InoRuleAction act = inoRule.actions.get(position);
                // With no existing tag chosen, the typed text is the new tag name. It is kept in
                // addParams and turned into a label path by createRuleEdit.
                if( act.type.equals("assign_tag") && isNullOrEmpty(act.params)) {
                    act.addParams = view.getText().toString();
                }
                else if( act.type.equals("broadcast") && isNullOrEmpty(act.params)) {
                    // Broadcast text is kept in addParams, which menuButtonTap appends after the
                    // team key when a team is picked.
                    act.addParams = view.getText().toString();
                    List<String> parts = Arrays.asList(act.params.split("\\s*\\|\\s*"));
                    if( parts.size() >= 2) {
                        act.params = String.format("%s|%s|%s", parts.get(0), parts.get(1), act.addParams);
                    }
                }
                else if( act.type.equals("to_email")) {

                    String strEmail = view.getText().toString();
                    String strActionPart = "";

                    int i = act.params.indexOf("|");
                    if( i >= 0) {
                        strActionPart = act.params.substring(i+1);
                    }

                    if( view.getText().toString().length() > 0) {
                        act.params = strEmail + "|" + strActionPart;
                    }
                }
                else if( act.type.equals("push_mobile")) {
                    // For push, webhook and note actions the whole params value is the typed text.
                    act.params = view.getText().toString();
                }
                else if( act.type.equals("trigger_webhook")) {
                    act.params = view.getText().toString();
                }
                else if( act.type.equals("add_note")) {
                    act.params = view.getText().toString();
                }
            }
        }

    }

    /**
     * Starts the data manager's connect flow for the action's export service. Types outside these
     * seven do nothing.
     */
    void doConnectWith(InoRuleAction act) {
        if( act.type.equals("to_pocket")) {
            InoReaderApp.dataManager.connectWithPocket(activity);
        }
        else if( act.type.equals("to_instapaper")) {
            InoReaderApp.dataManager.connectWithInstapaper(activity);
        }
        else if( act.type.equals("to_evernote")) {
            InoReaderApp.dataManager.connectWithEvernote(activity);
        }
        else if( act.type.equals("to_onenote")) {
            InoReaderApp.dataManager.connectWithOneNote(activity);
        }
        else if( act.type.equals("to_dropbox")) {
            InoReaderApp.dataManager.connectWithDropBox(activity);
        }
        else if( act.type.equals("to_googledrive")) {
            InoReaderApp.dataManager.connectWithGoogleDrive(activity);
        }
        else if( act.type.equals("to_raindrop")) {
            InoReaderApp.dataManager.connectWithRaindrop(activity);
        }
    }

    /**
     * Builds the request body for the rules/set call: rule fields at the top, plus "conditions"
     * and "actions" arrays of insert, update and delete operations. If a put throws, the object
     * built so far is returned.
     */
    JSONObject createRuleEdit() {

        JSONObject json_params = new JSONObject();
        try {
            json_params.put("id", inoRule.id);
            json_params.put("name", inoRule.name);
            json_params.put("rule_state", inoRule.ruleState);
            json_params.put("filter_type", inoRule.filterType);
            json_params.put("filter_id", inoRule.filterId.id);
            json_params.put("match_scope", inoRule.matchScope);
            json_params.put("match_strict", inoRule.matchStrict);
            // filter_mode is always sent as the string "0".
            json_params.put("filter_mode", "0");

            JSONArray json_conditions = new JSONArray();

            // Conditions of the original rule whose id is no longer present are sent as deletes.
            // For example, original ids 10 and 11 with current 11 and a new "" give delete 10,
            // update 11, insert "".
            if( originalRule != null) {
                for( InoRuleCondition oc : originalRule.conditions) {
                    boolean bFound = false;
                    for( InoRuleCondition nc : inoRule.conditions) {
                        if( oc.id.equals(nc.id)) {
                            bFound = true;
                            break;
                        }
                    }
                    if( !bFound) {
                        JSONObject json_condition = new JSONObject();
                        json_condition.put("operation", "delete");
                        json_condition.put("condition_id", oc.id);
                        json_conditions.put(json_condition);
                    }
                }
            }
            for( InoRuleCondition nc : inoRule.conditions) {
                JSONObject json_condition = new JSONObject();
                // An id of "" or "0" marks an item the server has not stored yet, so it is
                // inserted; any other id updates the existing item.
                json_condition.put("operation", (nc.id.equals("") || nc.id.equals("0")) ? "insert" : "update");
                json_condition.put("condition_id", nc.id);
                json_condition.put("match_field", nc.matchField);
                json_condition.put("match_type", nc.matchType);
                json_condition.put("match_text", nc.matchText);
                json_conditions.put(json_condition);
            }
            json_params.put("conditions", json_conditions);

            JSONArray json_actions = new JSONArray();

            if( originalRule != null) {
                for (InoRuleAction oa : originalRule.actions) {
                    boolean bFound = false;
                    for (InoRuleAction na : inoRule.actions) {
                        if(oa.id.equals(na.id)) {
                            bFound = true;
                            break;
                        }
                    }
                    if( !bFound) {
                        JSONObject json_action = new JSONObject();
                        json_action.put("operation", "delete");
                        json_action.put("action_id", oa.id);
                        json_actions.put(json_action);
                    }
                }
            }
            for( InoRuleAction na : inoRule.actions) {
                JSONObject json_action = new JSONObject();
                json_action.put("operation", (na.id.equals("")||na.id.equals("0")) ? "insert" : "update" );
                json_action.put("action_id", na.id);
                json_action.put("type", na.type);
                // A tag action without a chosen tag sends a label path built from the typed name,
                // for example userId 5 and "Work" give "user/5/label/Work".
                if( na.type.equals("assign_tag") && isNullOrEmpty(na.params)) {
                    json_action.put("params", "user/" + InoReaderApp.dataManager.userInfo.userId + "/label/" + na.addParams);
                }
                else {
                    String strParams = na.params;
                    // Note params are sent with a "0|" prefix, so "hello" goes out as "0|hello".
                    if( na.type.equals("add_note")) {
                        strParams = "0|" + strParams;
                    }
                    json_action.put("params", strParams);
                }
                json_actions.put(json_action);
            }
            json_params.put("actions", json_actions);

        } catch (JSONException ex) {}

        Log.i("INOREADER", "JSON FOR TRANSLATION: " + json_params.toString());
        return json_params;
    }

    // Network communication with the server
    void sendEditRule() {

        // A one-element array lets the background Runnable hand its result to the main-thread
        // Runnable, since both anonymous classes may only capture effectively final locals.
        final JSONObject[] jsonObj = new JSONObject[1];
        final JSONObject finalJson_params = createRuleEdit();

        // The progress indicator stays up until the main-thread callback hides it, whatever the
        // outcome.
        UIutils.showProgress(activity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The network request runs off the main thread. Any exception leaves
                    // jsonObj[0] null, which the callback reports as "Server error".
                    String url = InoReaderApp.server_address + "rules/set";
                    NetRequests nr = new NetRequests();
                    jsonObj[0] = nr.postJSONToUrl(url, finalJson_params.toString());

                } catch (final Exception ex) {
                }

                // Results are handled on the main thread through mainHandler, because they touch
                // views, toasts and the activity's own lifecycle.
                InoReaderApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UIutils.hideProgress(activity);
                        String strErrorMessage = null;

                        if( jsonObj[0] != null) {
                            // Starts as "Parse error", so a JSONException while reading the reply
                            // leaves that message in place.
                            strErrorMessage = "Parse error";
                            try {
                                // A non-null "rule_id" means success. Otherwise the server's
                                // "error" text is shown, or "Unknown error" when it has none.
                                if (!jsonObj[0].isNull("rule_id")) {
                                    String ruleId = jsonObj[0].getString("rule_id");
                                    strErrorMessage = null;
                                }
                                else {
                                    if (!jsonObj[0].isNull("error")) {
                                        strErrorMessage = jsonObj[0].getString("error");
                                    } else {
                                        strErrorMessage = "Unknown error";
                                    }
                                }
                            } catch (JSONException ex) {}
                        }
                        else {
                            strErrorMessage = "Server error";
                        }

                        if (strErrorMessage != null) {
                            InoToast.show(null, strErrorMessage, Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme],3000);
                        } else {
                            // The success message names the rule and says "created" for a new rule
                            // or "updated" for an edited one, shown in a green toast for 3000 ms.
                            InoToast.show(null, originalRule == null ? String.format(getString(R.string.text_rule_s_created), inoRule.name) :
                                            String.format(getString(R.string.text_rule_s_updated), inoRule.name),
                                            Colors.TEXT_COLOR_POPUP[Colors.currentTheme],Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);

                            // An edited rule's list entry is replaced by a new InoRule built from
                            // the working copy. New rules are not added here; the reload broadcast
                            // that follows lets listeners refresh the list.
                            if (InoReaderApp.dataManager.rules_item_idx >= 0 && InoReaderApp.dataManager.rules_item_idx < InoReaderApp.dataManager.mListInoRules.size()) {
                                InoReaderApp.dataManager.mListInoRules.set(InoReaderApp.dataManager.rules_item_idx, new InoRule(inoRule));
                            }

                            // Sends a local RELOAD_RULES broadcast so receivers inside the app can
                            // reload the rules after the change.
                            LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent("com.obroto.inoreader.RELOAD_RULES"));

                            finish();
                            overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);

                            // A new rule created from the navigation tree opens the rules screen
                            // as well, so the user lands on the list containing it.
                            if( startedFromNvigationTree && originalRule == null) {
                                Intent ad = new Intent(activity, RulesActivity.class);
                                startActivity(ad);
                                activity.overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
                            }

                            // The pending new-rule object is cleared only after a successful save,
                            // so a failed save leaves it in place.
                            InoReaderApp.dataManager.ruleEdit = null;
                        }
                    }
                });
            }
        }).start();
    }

}
