/*
 * Shows a read-only summary of one filter rule and lets the user delete it on the server or open
 * the edit screen. The rule is read from the shared data manager's filter list at the stored
 * filters_item_idx, both in onCreate and again in each onResume. onCreate applies the locale,
 * theme, bar colours and toolbar, then initViews wires the two bottom buttons and calls
 * showPreview, which rebuilds the content column from the rule's name, mode, match scope and
 * conditions. Deletion sends the request on a background thread and posts the result to the main
 * handler. On success that handler removes the rule from the shared list, resets the matching
 * subscription's filter fields, broadcasts reload intents and closes the screen.
 */
package com.obroto.inoreader.rules;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoCategory;
import com.obroto.inoreader.inotypes.InoContextWrapper;
import com.obroto.inoreader.inotypes.InoRule;
import com.obroto.inoreader.inotypes.InoRuleCondition;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

import org.json.JSONObject;

public class FilterInfoActivity extends AppCompatActivity implements AppActionListener {

    private static String TAG_LOG = "INFO_FILTER";

    public Toolbar mToolbar;
    /**
     * Subscription id read from the "subscription_id" intent extra. It is handed on to the edit
     * screen, and after a deletion it is used to find and reset the matching downloaded
     * subscription and to decide whether to reload articles.
     */
    String subscriptionID;

    /**
     * Reference to this activity, used as the context for dialogs, the progress indicator and the
     * edit intent inside anonymous listeners and the background thread.
     */
    Activity activity;

    RelativeLayout rootView;
    Button bottomButtonLeft;
    Button bottomButtonRight;
    ScrollView scrollContainer;
    LinearLayout layoutContainer;

    /**
     * Rule being shown. It is reassigned from mListInoFilters in onCreate and onResume, and is
     * read by showPreview, the delete dialog and deleteFilter.
     */
    InoRule inoFilter;

    @Override
    protected void attachBaseContext(Context newBase) {
        // A non-empty language setting wraps the base context so resources resolve in that
        // language; otherwise the system context is used unchanged.
        if (InoReaderApp.settings.GetLanguage().length() > 0) {
            super.attachBaseContext(InoContextWrapper.wrap(newBase, InoReaderApp.settings.GetLanguage()));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Works on a copy of the current configuration, sets the locale from settings and pushes
        // it into the resources before setContentView, so inflated strings use it.
        Configuration config = new Configuration(getResources().getConfiguration());
        config.locale = InoReaderApp.settings.getLocale();
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        activity = this;

        // The theme has to be set before super.onCreate and setContentView to take effect; tablets
        // get the dialog-style full-screen theme.
        if( InoReaderApp.isTablet ) {
            setTheme(R.style.full_screen_dialog_activity);
        }
        else {
            setTheme(R.style.AppThemeNoActionBar);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_info);

        Window window = this.getWindow();

        if( Build.VERSION.SDK_INT < 35 ) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Colors.STATUSBAR_COLOR[Colors.currentTheme]);

            // Clears the light-status-bar bit first, so only the theme's STATUSBAR_TEXT_COLOR
            // entry decides whether it ends up set.
            int flags = getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags | Colors.STATUSBAR_TEXT_COLOR[Colors.currentTheme]);
            window.setNavigationBarColor(Color.BLACK);
        }

        else {
            // On API 35 and above both bars take the top-bar colour, and content padding for the
            // system bars is applied by the insets listener below.
            getWindow().setStatusBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
            getWindow().setNavigationBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
            int flags = Colors.currentTheme == 0 ? 10000 : 1792;
            getWindow().getDecorView().setSystemUiVisibility(flags);

            View rootLayout = findViewById(android.R.id.content);
            // Pads the content view by the system window insets so the layout stays clear of the
            // bars. The top and bottom insets drop to 0 while the fullscreen flag is set. The
            // insets are returned unconsumed, so child views still receive them.
            rootLayout.setOnApplyWindowInsetsListener((v, insets) -> {
                final int paddingStart = insets.getSystemWindowInsetLeft();
                final int paddingTop = ((getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) ? 0 : insets.getSystemWindowInsetTop();
                final int paddingEnd = insets.getSystemWindowInsetRight();
                final int paddingBottom = ((getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) ? 0 : insets.getSystemWindowInsetBottom();
                v.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom);
                return insets;
            });

        }

        window.getDecorView().setBackgroundColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);

        subscriptionID = getIntent().getStringExtra("subscription_id");

        // Bounds check on the shared index. A negative index, or one at or past the list size (for
        // example an emptied list), finishes the activity and returns before any view setup, so
        // initViews never runs without a rule.
        if( InoReaderApp.dataManager.filters_item_idx>=0 && InoReaderApp.dataManager.filters_item_idx<InoReaderApp.dataManager.mListInoFilters.size() ) {
            inoFilter = InoReaderApp.dataManager.mListInoFilters.get(InoReaderApp.dataManager.filters_item_idx);
        }
        else {
            finish();
            return;
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Forwards a finished tap (ACTION_UP) on the toolbar to onActionBarTap. Returning false
        // leaves the touch to the toolbar, so its own buttons still work.
        mToolbar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                com.obroto.inoreader.utils.Log.i("ZZZ", "=== ACTION BAR TOUCH : " + event.getAction());
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    onActionBarTap();
                }
                return false;
            }
        });

        // Setting toolbar as the ActionBar with setSupportActionBar() call
        setSupportActionBar(mToolbar);

        String strTitle = getString(R.string.context_menu_label_filter);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));
        actionBar.setElevation(0);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Tints the close icon with the top-bar text colour. mutate() keeps the tint off other
        // users of the same drawable. Any failure is ignored and the default up indicator stays.
        try {
            Drawable icon = getResources().getDrawable(R.drawable.ic_close_black_24dp);
            icon.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            actionBar.setHomeAsUpIndicator(icon);
        }
        catch (Exception e) {}

        // The title colour is applied as a span over the whole string rather than through a
        // toolbar style.
        Spannable text = new SpannableString(strTitle);
        text.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(text);

        // Must run before initViews, because showPreview looks up condition labels in
        // dictMatchField and dictMatchType.
        InoReaderApp.dataManager.initDictionaries(activity);

        initViews();
    }

    public void onResume() {
        super.onResume();

        // Re-reads the rule at the current index each time the screen returns to the foreground,
        // then rebuilds the preview, so changes to that list entry made while this screen was
        // hidden are shown.
        if( InoReaderApp.dataManager.filters_item_idx>=0 && InoReaderApp.dataManager.filters_item_idx<InoReaderApp.dataManager.mListInoFilters.size() ) {
            inoFilter = InoReaderApp.dataManager.mListInoFilters.get(InoReaderApp.dataManager.filters_item_idx);
        }
        else {
            finish();
        }

        showPreview();
    }

    @Override
    public void onThemeChanged() {

    }

    @Override
    public void onActionBarTap() {
        // Passes the tap to the fragment in fragment_frame only if it implements
        // AppActionListener; otherwise the tap does nothing.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        if(f instanceof AppActionListener) {
            ((AppActionListener)f).onActionBarTap();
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

        switch (item.getItemId())
        {
            // The up/close button is routed through onKeyUp with the back key code and a null
            // event, so it gets the same finish and transition as the back key.
            case android.R.id.home:
            {
                onKeyUp(KeyEvent.KEYCODE_BACK,null);
                return true;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Home key launches the launcher's main intent in a new task and consumes the event.
        if( keyCode == KeyEvent.KEYCODE_HOME ) { // Home key
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Back closes the screen with the same transition pair used when opening the editor and
        // after a successful deletion.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }


    /**
     * Runs on phones only. It returns early when no view has focus; otherwise it hides the soft
     * keyboard for that view's window and clears its focus. Exceptions are logged, not thrown.
     */
    void hideKeyboard() {

        Log.i("INOREADER", "hideKeyboard===");

        if( !InoReaderApp.isTablet ) {
            try {
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);

                View v = getCurrentFocus();
                if( v == null )
                    return;

                inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                v.clearFocus();
            }
            catch (Exception ex) {
                Log.e("INOREADER", "hideKeyboard exception: " + ex.toString());
            }
        }
    }


    /**
     * Focuses the given view and forces the soft keyboard open for it; exceptions are logged.
     */
    void showKeyboard(View v) {

        Log.i("INOREADER", "showKeyboard===");

        try {
            v.requestFocus();
            v.setFocusableInTouchMode(true);
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(v, InputMethodManager.SHOW_FORCED);
        }
        catch (Exception ex) {
            Log.e("INOREADER", "showKeyboard exception: " + ex.toString());
        }
    }

    /**
     * Looks up the layout views, styles and wires both bottom buttons, and draws the first
     * preview.
     */
    private void initViews() {

        rootView = (RelativeLayout) findViewById(R.id.filter_info_rl);
        bottomButtonLeft = (Button) findViewById(R.id.button_left);
        bottomButtonRight = (Button) findViewById(R.id.button_right);

        scrollContainer = (ScrollView) findViewById(R.id.scroll_container);
        layoutContainer = (LinearLayout) findViewById(R.id.ll_container);

        rootView.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        // ---------------------
        // bottom left button
        // ---------------------
        GradientDrawable shape = new GradientDrawable();
        // Delete button: rounded 5dp background in the theme's warning colour.
        shape.setColor(Colors.MAGIC_FIRE[Colors.currentTheme]);
        shape.setCornerRadius( UIutils.dp2px(5) );

        bottomButtonLeft.setBackground(shape);
        bottomButtonLeft.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        bottomButtonLeft.setText( getString(R.string.text_delete_filter) );
        bottomButtonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Confirmation dialog with the rule name as its message. Yes starts deleteFilter;
                // No has a null listener and only dismisses the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, Colors.dialog_theme[Colors.currentTheme]);
                builder.setTitle( getResources().getString( R.string.text_are_you_sure_delete_rule)+"?" );
                builder.setMessage( inoFilter.name);

                builder.setPositiveButton( getResources().getString(R.string.button_Yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteFilter();
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.button_No), null );
                builder.show();
            }
        });

        // ---------------------
        // bottom right button
        // ---------------------
        GradientDrawable shape2 = new GradientDrawable();
        shape2.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        shape2.setCornerRadius( UIutils.dp2px(5) );

        bottomButtonRight.setBackground(shape2);
        bottomButtonRight.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        bottomButtonRight.setText( getString(R.string.text_edit_filter) );
        bottomButtonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the subscription id, plus no_dim on tablets, goes into the intent; the rule
                // itself is not passed as an extra.
                Intent i = new Intent(activity, FilterEditActivity.class);
                i.putExtra("subscription_id", subscriptionID);

                if( InoReaderApp.isTablet ) {
                    // --------------------------------------------
                    // no dim layer in the background in dialog
                    // --------------------------------------------
                    i.putExtra("no_dim", true);
                }

                startActivity(i);
                overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
            }
        });

        showPreview();
    }

    /**
     * Rebuilds the whole preview. removeAllViews comes first because this runs from initViews and
     * again from every onResume, and without it the rows would pile up.
     */
    void showPreview() {

        rootView.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        scrollContainer.setVisibility(View.VISIBLE);

        layoutContainer.removeAllViews();

        // -------------------------
        // rule name
        // -------------------------
        TextView tvRuleName = new TextView(getApplicationContext());
        tvRuleName.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        UIutils.setMargins(tvRuleName, UIutils.dp2px(18), UIutils.dp2px(20), UIutils.dp2px(18), 0);
        tvRuleName.setTypeface(null, Typeface.BOLD);
        tvRuleName.setTextSize( 28 );
        tvRuleName.setTextColor( Colors.CONTENT_MAIN_TEXT[Colors.currentTheme] );
        tvRuleName.setText(inoFilter.name);
        layoutContainer.addView(tvRuleName);

        String sDeletAction;
        String sAdditionalText;

        // filterMode 1 shows the keep-only/permit wording; any other value shows the remove/mute
        // wording.
        if( inoFilter.filterMode==1 ) {
            sDeletAction = getString(R.string.text_keep_only_articles);
            sAdditionalText = "("+getString(R.string.text_permit_filter)+")";
        }
        else {
            sDeletAction = getString(R.string.storage_remove);
            sAdditionalText = "("+getString(R.string.text_mute_filter)+")";
        }

        String finText = sDeletAction+" "+sAdditionalText;

        // Action text is bold and the bracketed part is regular, both in 18dp converted to pixels.
        // For a 6-character action the bold span covers 0–6, the regular span starts at 7, and the
        // space at index 6 is in neither span.
        Spannable spannable = new SpannableString(finText);
        spannable.setSpan(new TextAppearanceSpan( "sans-serif", Typeface.BOLD,  UIutils.dp2px(18), null,null), 0, sDeletAction.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannable.setSpan(new TextAppearanceSpan( "sans-serif", Typeface.NORMAL,   UIutils.dp2px(18), null,null), sDeletAction.length()+1, finText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        TextView tvRuleInfo2 = new TextView(getApplicationContext());
        tvRuleInfo2.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        UIutils.setMargins(tvRuleInfo2, UIutils.dp2px(18), UIutils.dp2px(24), UIutils.dp2px(18), 0);
        tvRuleInfo2.setTextColor( Colors.CONTENT_MAIN_TEXT[Colors.currentTheme] );
        tvRuleInfo2.setText( spannable );
        layoutContainer.addView(tvRuleInfo2);

        // ---------------
        // ruler
        // --------------
        LinearLayout llHorizontal = new LinearLayout(getApplicationContext());
        llHorizontal.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIutils.dp2px(1)));
        UIutils.setMargins(llHorizontal, 0, UIutils.dp2px(18), 0, 0);
        llHorizontal.setBackgroundColor( Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        layoutContainer.addView(llHorizontal);

        // --------------
        // "When"
        // --------------
        TextView tvRuleInfo = new TextView(getApplicationContext());
        tvRuleInfo.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        UIutils.setMargins(tvRuleInfo, UIutils.dp2px(18), UIutils.dp2px(18), UIutils.dp2px(18), 0);
        tvRuleInfo.setTypeface(null, Typeface.BOLD);
        tvRuleInfo.setTextSize( 18 );
        tvRuleInfo.setTextColor( Colors.CONTENT_MAIN_TEXT[Colors.currentTheme] );

        // With no conditions the heading is always the unconditional text, whatever the scope.
        // Otherwise "all" or "any" picks its own text, and any other scope value falls back to the
        // unconditional text.
        if( inoFilter.conditions.size()==0 ) {
            tvRuleInfo.setText(getString(R.string.text_match_unconditionally));
        }
        else if( inoFilter.matchScope.equals("all") ) {
            tvRuleInfo.setText(getString(R.string.text_match_all_conditions));
        }
        else if( inoFilter.matchScope.equals("any") ) {
            tvRuleInfo.setText(getString(R.string.text_match_any_condition));
        }
        else {
            tvRuleInfo.setText(getString(R.string.text_match_unconditionally));
        }

        layoutContainer.addView(tvRuleInfo);

        //.................................
        // dynamically add list of conditions
        //.................................
        for (InoRuleCondition cnd : inoFilter.conditions) {

            String sMatchField = "";
            String sMatchText;

            // Label for the condition's field comes from the dictionary; a field missing from it
            // leaves the label empty.
            if (InoReaderApp.dataManager.dictMatchField.get(cnd.matchField) != null) {
                sMatchField = InoReaderApp.dataManager.dictMatchField.get(cnd.matchField);
            }

            // For these text-matching fields the match-type wording is appended to the label and
            // the condition's text is shown. Every other field shows only its label, with empty
            // text.
            if (cnd.matchField.equals("title") ||
                    cnd.matchField.equals("content") ||
                    cnd.matchField.equals("author") ||
                    cnd.matchField.equals("url_no_domain") ||
                    cnd.matchField.equals("title_or_content") ||
                    cnd.matchField.equals("url") ||
                    cnd.matchField.equals("list_rss_cat")) {
                sMatchField = sMatchField + " " + InoReaderApp.dataManager.dictMatchType.get(cnd.matchType);
                sMatchText = cnd.matchText;
            } else {
                sMatchText = "";
            }

            // Label and text are joined by one space. The label is regular and the text bold from
            // index label length + 1; when the text is empty that bold span starts and ends at the
            // string's end and covers nothing.
            String finText2 = sMatchField + " " + sMatchText;

            Spannable spannable2 = new SpannableString(finText2);
            spannable2.setSpan(new TextAppearanceSpan("sans-serif", Typeface.NORMAL, UIutils.dp2px(15), null, null), 0, sMatchField.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannable2.setSpan(new TextAppearanceSpan("sans-serif", Typeface.BOLD, UIutils.dp2px(15), null, null), sMatchField.length() + 1, finText2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            TextView tvMatchType = new TextView(getApplicationContext());
            tvMatchType.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            UIutils.setMargins(tvMatchType, UIutils.dp2px(18), UIutils.dp2px(18), UIutils.dp2px(18), 0);
            tvMatchType.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            tvMatchType.setText(spannable2);
            layoutContainer.addView(tvMatchType);

        }

    }

    void deleteFilter() {

        // One-element arrays let the background thread store the body and status that the posted
        // main-thread runnable later reads, since captured locals must be effectively final.
        final String []responseBody = new String[1];
        final int [] httpStatus = new int[1];

        // The progress indicator goes up before the thread starts and is hidden first thing in the
        // posted runnable, on both success and failure.
        UIutils.showProgress(activity);

        Thread thread = new Thread() {

            public void run() {

                String requestURL;

                try {
                    // Builds the delete URL from the server address and the rule id.
                    // sendUrlRetStatus returns the body and writes the HTTP status into
                    // httpStatus[0]. An exception is swallowed, leaving the status at 0 and the
                    // body null.
                    requestURL = InoReaderApp.server_address + String.format("rules/delete?id=%s&rule_type=filter", inoFilter.id);
                    NetRequests netRequests = new NetRequests();
                    responseBody[0] = netRequests.sendUrlRetStatus(InoReaderApp.dataManager.userKey, requestURL, httpStatus);
                }
                catch (Exception ex) {
                }

                // Result handling is posted to the main handler because it touches views, toasts
                // and the activity lifecycle.
                InoReaderApp.mainHandler.post(new Runnable() {
                    public void run() {

                        UIutils.hideProgress(activity);

                        // The generic message stays if parsing throws. For example, after a failed
                        // request the status is 0, the null body throws in substring, and
                        // "Processing exception" is shown. A non-200 body is cut from its first
                        // "{" to its last "}" and its "error" value is used. Status 200 sets null,
                        // which means success.
                        String sError = "Processing exception";
                        try {
                            if( httpStatus[0]!=200 ) {
                                String jsonArray = responseBody[0].substring(responseBody[0].indexOf("{"), responseBody[0].lastIndexOf("}")+1);
                                JSONObject jsonObj = new JSONObject(jsonArray);
                                if( !jsonObj.isNull("error") ) {
                                    sError = jsonObj.getString("error");
                                }
                                else {
                                    sError = "Unknown error";
                                }
                            }
                            else {
                                sError = null;
                            }
                        }
                        catch (Exception e) {
                        }

                        if( sError==null ) {
                            // On success the rule is removed from the shared list by equality, and
                            // item and rule lists are told to reload.
                            InoReaderApp.dataManager.mListInoFilters.remove( inoFilter );
                            LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent("com.obroto.inoreader.RELOAD_ITEMS"));
                            LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent("com.obroto.inoreader.RELOAD_RULES"));

                            InoTagSubscription inoTagSubscription = null;
                            // Finds the downloaded subscription with this id, resets its filter id
                            // to "0" and its state to 0, and keeps a reference for the label check
                            // below.
                            for( InoTagSubscription in: InoReaderApp.dataManager.mDownloadedItems ) {
                                if( in.id.equals(subscriptionID) ) {
                                    inoTagSubscription = in;
                                    in.filterId = "0";
                                    in.filterState = 0;
                                    break;
                                }
                            }

                            // Articles reload when the open stream is this subscription, the
                            // all-articles root stream, or a label the subscription belongs to.
                            // The first case also resets the open item's filter id and status.
                            if( InoReaderApp.dataManager.item_id.equals(subscriptionID) ) {
                                InoReaderApp.dataManager.item_filter_id = "0";
                                InoReaderApp.dataManager.item_filter_status = 0;
                                LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent("com.obroto.inoreader.RELOAD_ARTICLES"));
                            }
                            // ----------------------------------------
                            // current view is ALL ARTICLES
                            // ----------------------------------------
                            else if( InoReaderApp.dataManager.item_id.equals("state/com.google/root") ) {
                                LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent("com.obroto.inoreader.RELOAD_ARTICLES"));
                            }
                            // ----------------------------------------
                            // current view is a LABEL of the subscription
                            // ----------------------------------------
                            else if( inoTagSubscription!=null && InoReaderApp.dataManager.item_id.contains("/label/") ) {
                                // Only categories whose id contains "/label/" are compared with
                                // the open stream id, and the first match sends one reload.
                                for( InoCategory in: inoTagSubscription.inoCategories ) {
                                    if( in.id.contains("/label/") ) {
                                        if( in.id.equals(InoReaderApp.dataManager.item_id) ) {
                                            LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent("com.obroto.inoreader.RELOAD_ARTICLES"));
                                            break;
                                        }
                                    }
                                }
                            }
                            // The screen closes only after a successful deletion; on failure it
                            // stays open and the error shows as a red toast for 3000 ms.
                            finish();
                            overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
                        }
                        else {
                            InoToast.show( null, sError, Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                        }
                    }
                });

            }
        };

        thread.start();
    }

}
