/*
 * Shows the account's rules in a pull-to-refresh list and lets the user add, open, run, toggle,
 * edit and delete them. getRules fetches the rules on a worker thread and builds InoRule objects
 * with their conditions and actions. Back on the main handler it swaps them into
 * InoReaderApp.dataManager, together with the rule, condition and action limits and the language
 * tables, then updates the empty view and the limit banner. The per-row popup menuMore keeps the
 * chosen row position in its tag, and its click listener reads that tag to pick the rule.
 * changeRuleState, deleteRule and runRule each send one request on a worker thread and report
 * through a toast or dialog on the main thread; a successful state change calls getRules again.
 */
package com.obroto.inoreader.rules;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.UpgradeActivity;
import com.obroto.inoreader.dialogs.UpgradeDialog;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoRule;
import com.obroto.inoreader.inotypes.InoRuleAction;
import com.obroto.inoreader.inotypes.InoRuleCondition;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.listviews.InoListView;
import com.obroto.inoreader.swipetoloadlayout.OnRefreshListener;
import com.obroto.inoreader.swipetoloadlayout.SwipeToLoadLayout;
import com.obroto.inoreader.swipetoloadlayout.layouts.SwipeRefreshHeaderView;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row positions passed to itemClick, moreClick and ruleStateChanged are indexes into
 * InoReaderApp.dataManager.mListInoRules, the same list object that initViews hands to
 * RulesAdapter together with this fragment.
 */
public class RulesFragment extends Fragment implements AppActionListener {

    SwipeToLoadLayout swipeToLoadLayout;
    InoListView listRules;
    RulesAdapter adapterRules;
    ScrollView svEmptyRules;
    FrameLayout flRulesList;
    ImageButton butAddNew;
    Button butUpgrade;
    Button butUpgradeInfo;
    TextView tvUpgradeInfo;
    LinearLayout llUpgradeInfo;

    /**
     * Popup menu for a single row. moreClick positions it and stores the row position as its tag,
     * and while it is visible the first touch on the list only closes it.
     */
    LinearLayout menuMore;

    /**
     * The four popup entries below share one click listener, which tells them apart by comparing
     * the clicked view against these fields.
     */
    TextView moreViewLog;
    TextView moreRunRule;
    TextView moreEditRule;
    TextView moreDeleteRule;

    /**
     * Read once in onCreateView: when the host sets it before the view exists, the first load
     * starts as soon as the views are built. It is then reset so the next view creation does not
     * load again.
     */
    public boolean loadRules = false;

    public RulesFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this flag the framework never calls onCreateOptionsMenu for this fragment, so
        // the action bar would keep the previous screen's title and colors.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_rules,
                container, false);

        // Each color in this fragment comes from a per-theme array indexed by Colors.currentTheme
        // at the time the view is built. The empty onThemeChanged leaves these colors as they are.
        rootView.setBackgroundColor(Colors.RULE_CONTENT_BG[Colors.currentTheme]);

        // initViews must run before the receiver and the loadRules check, because getRules touches
        // swipeToLoadLayout, adapterRules and the empty and banner views that initViews assigns.
        initViews(rootView);

        // A RELOAD_RULES broadcast sent through LocalBroadcastManager in this process triggers a
        // full reload. The receiver compares getAction with no null check, which works because the
        // filter admits only that action.
        bReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.obroto.inoreader.RELOAD_RULES")) {
                    Log.i("INOREADER","Broadcast receive: RELOAD_RULES");

                    getRules();
                }
            }
        };
        bManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obroto.inoreader.RELOAD_RULES");
        bManager.registerReceiver(bReceiver,intentFilter);

        // The flag is cleared before the call, so a getRules that is still running does not see
        // the flag set again.
        if (loadRules == true) {
            loadRules = false;
            getRules();
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Smooth-scrolls to the first row. The method is public so the host can call it when the
     * action bar is tapped.
     */
    public void onActionBarTap() {
        // scroll to top after tap on ActionBar
        listRules.smoothScrollToPosition(0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu_fragment_rules, menu);

        // The cast requires the host to be an AppCompatActivity. The home button is shown as a
        // close icon tinted with the top bar text color.
        ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));
        ab.setDisplayHomeAsUpEnabled(true);

        // mutate() gives this drawable its own state, so the color filter does not tint other
        // users of the same resource. A failure here is swallowed and leaves the default up
        // indicator.
        try {
            Drawable drawable = getResources().getDrawable(R.drawable.ic_close_black_24dp);
            drawable.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            ab.setHomeAsUpIndicator(drawable);
        } catch (Exception ignored) {}

        // Every icon in the inflated menu gets the same mutate and tint treatment. Items without
        // an icon are skipped.
        for(int i = 0; i < menu.size(); i++){
            MenuItem item = menu.getItem(i);
            Drawable drawable = item.getIcon();
            if(drawable != null){
                drawable.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);;
                item.setIcon(drawable);
            }
        }

        // The title is a span over the whole string, so its color follows the theme instead of the
        // action bar style.
        Spannable s = new SpannableString(getResources().getString(R.string.menu_item_rules));
        s.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        ab.setTitle( s );

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {

        super.onStart();

        // Restores the row saved by onStop, but only when the host is RulesActivity. Positions
        // outside the adapter range are ignored: with 10 rules, a saved 3 places row 3 six dp
        // below the top, while -1 or 10 leaves the list where it is.
        if (getActivity() instanceof RulesActivity) {
            int firstVisibleItem = ((RulesActivity)getActivity()).firstVisbleItem;
            if( firstVisibleItem >= 0 && firstVisibleItem < adapterRules.getCount() )
                listRules.setSelectionFromTop( firstVisibleItem, UIutils.dp2px(6) );
        }
    }

    @Override
    public void onStop() {

        super.onStop();

        // Stores the first visible position and the top of a child view in the host activity so
        // onStart can restore them. When there is no such child the saved offset is 0.
        if (getActivity() instanceof RulesActivity) {
            int firstVisibleItem = listRules.getFirstVisiblePosition();
            View v = listRules.getChildAt(firstVisibleItem);
            ((RulesActivity) getActivity()).listRulesScrollOffset = (v == null) ? 0 : v.getTop();
            ((RulesActivity) getActivity()).firstVisbleItem = firstVisibleItem;
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // The receiver is unregistered only here, in onDestroy, and not when the view is
        // destroyed.
        if (bManager!=null & bReceiver!=null) {
            bManager.unregisterReceiver(bReceiver);
        }
    }

    @Override
    public void onThemeChanged() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("INOREADER","RulesFragment onConfigurationChanged");
        // The popup is closed because moreClick placed it using a row offset measured under the
        // old layout.
        hideMenu();
    }

    /**
     * Builds and themes all views and wires the listeners. The list's touch listener reads
     * menuMore, which is assigned further down; that works because the field is read only when a
     * touch arrives, after this method has returned.
     */
    void initViews(final View rootView) {

        ((RelativeLayout)rootView.findViewById(R.id.rules_rl)).setBackgroundColor(Colors.RULE_CONTENT_BG[Colors.currentTheme]);

        butAddNew = (ImageButton) rootView.findViewById(R.id.but_add_new);
        // The add button is shown only to professional users. Everyone else sees only the upgrade
        // paths.
        if (InoReaderApp.dataManager.isProfessionalUser()) {
            butAddNew.setVisibility(View.VISIBLE);
        }
        else {
            butAddNew.setVisibility(View.GONE);
        }
        butAddNew.setColorFilter(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        // On tablets the elevation is 2 dp converted to pixels; for example, density 2.0 gives 4
        // px.
        if (InoReaderApp.isTablet) {
            final float scale = getResources().getDisplayMetrics().density;
            butAddNew.setElevation((int) (scale * 2.0f));
        }
        butAddNew.setImageResource(R.drawable.ic_add_black_24dp);
        butAddNew.setContentDescription("Add");

        // The outline is an oval of width by width, so the shadow is a circle as wide as the
        // button. An exception while computing it is swallowed.
        ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                try {
                    int diameter = view.getWidth();
                    outline.setOval(0, 0, diameter, diameter);
                }
                catch (Exception e) {}
            }
        };

        butAddNew.setOutlineProvider(viewOutlineProvider);

        butAddNew.setBackgroundColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);

        // The background becomes the border_circle resource, and the cast below requires that
        // resource to inflate to a GradientDrawable. Otherwise initViews throws a
        // ClassCastException.
        butAddNew.setBackgroundResource(R.drawable.border_circle);

        ((GradientDrawable)butAddNew.getBackground()).setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);

        butAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the loaded rule count has reached accountMaxRules, the upgrade dialog opens
                // instead of the editor. For example, with a limit of 5 and 5 rules, every tap
                // shows the dialog.
                Log.i("INOREADER","Add new click");

                // Check rules limit
                if (InoReaderApp.dataManager.mListInoRules.size() >= InoReaderApp.dataManager.accountMaxRules) {
                    (new UpgradeDialog()).show(getActivity(),"RuleOverUpgrade");
                }
                else {
                    // An index of -1 together with a fresh InoRule marks a new rule. The edit path
                    // stores a real row index instead and leaves ruleEdit untouched.
                    InoReaderApp.dataManager.rules_item_idx = -1;
                    InoReaderApp.dataManager.ruleEdit = new InoRule();
                    InoReaderApp.dataManager.ruleEdit.filterType="all_articles";

                    Intent intent = new Intent(getActivity(), RuleEditActivity.class);
                    // The no_dim extra is added only on tablets. The custom transition is applied
                    // right after startActivity so the editor opens with the same animation as the
                    // other screens here.
                    if (InoReaderApp.isTablet) intent.putExtra("no_dim",true);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
                }
            }
        });

        // Shown in place of the list when there are no rules. getRules and deleteRule switch
        // between the two views.
        svEmptyRules = (ScrollView) rootView.findViewById(R.id.empty_rules);
        svEmptyRules.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        ((ImageView)svEmptyRules.findViewById(R.id.img_empty_rules)).setImageResource(Colors.rules_empty[Colors.currentTheme]);
        ((TextView)svEmptyRules.findViewById(R.id.tv_empty_rules_title)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ((TextView)svEmptyRules.findViewById(R.id.tv_empty_rules_title)).setText(getString(R.string.menu_item_rules));
        ((TextView)svEmptyRules.findViewById(R.id.tv_empty_rules_subtitle)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ((TextView)svEmptyRules.findViewById(R.id.tv_empty_rules_subtitle)).setText(getString(R.string.text_exec_actions_based) + " " + getString(R.string.text_you_can_automatically));

        // The empty-state upgrade button is the reverse of the add button: hidden for professional
        // users and shown to everyone else.
        butUpgrade = (Button)svEmptyRules.findViewById(R.id.button_upgrade);
        if (InoReaderApp.dataManager.isProfessionalUser()) {
            butUpgrade.setVisibility(View.GONE);
        }
        else {
            butUpgrade.setVisibility(View.VISIBLE);
        }
        butUpgrade.setText(getString(R.string.menu_item_update_plan));
        GradientDrawable upgradeShape = new GradientDrawable();
        upgradeShape.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        upgradeShape.setCornerRadius(UIutils.dp2px(5));
        butUpgrade.setBackground(upgradeShape);
        butUpgrade.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        butUpgrade.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i("INOREADER","Upgrade click");

                Intent intent = new Intent(getActivity(), UpgradeActivity.class);
                startActivity(intent);
            }

        });

        // The limit banner is themed here, but its visibility is decided in getRules, after the
        // rule count and limit are known.
        llUpgradeInfo = (LinearLayout)rootView.findViewById(R.id.ll_upgrade_info);
        tvUpgradeInfo = (TextView)rootView.findViewById(R.id.tv_upgrade_info);
        butUpgradeInfo = (Button)rootView.findViewById(R.id.button_upgrade_info);

        llUpgradeInfo.setBackgroundColor(Colors.MAGIC_FIRE[Colors.currentTheme]);
        tvUpgradeInfo.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        tvUpgradeInfo.setText(getString(R.string.text_you_have_reached_rules));
        GradientDrawable upgradeInfoShape = new GradientDrawable();
        upgradeInfoShape.setColor(Colors.MAGIC_FIRE[Colors.currentTheme]);
        upgradeInfoShape.setCornerRadius(UIutils.dp2px(3));
        upgradeInfoShape.setStroke(UIutils.dp2px(1),Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        butUpgradeInfo.setBackground(upgradeInfoShape);
        butUpgradeInfo.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        butUpgradeInfo.setText(getString(R.string.menu_item_update_plan));
        butUpgradeInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), UpgradeActivity.class);
                startActivity(intent);
            }

        });

        flRulesList = (FrameLayout) rootView.findViewById(R.id.frame_list_rules);

        listRules = (InoListView) rootView.findViewById(R.id.swipe_target);
        listRules.setBackgroundColor(Colors.RULE_CONTENT_BG[Colors.currentTheme]);

        // Single-choice mode keeps one row checked at a time; the row taps themselves arrive
        // through itemClick.
        listRules.setChoiceMode( ListView.CHOICE_MODE_SINGLE );

        listRules.scrollBarColor = Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme];
        Colors.setScrollBarColor(listRules, Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        // The adapter receives the shared rule list directly. Every later load or delete changes
        // that list in place and then calls notifyDataSetChanged.
        adapterRules = new RulesAdapter(this, InoReaderApp.dataManager.mListInoRules);

        listRules.setAdapter(adapterRules);

        // The pull and release labels use the same string, and the completion label is empty, so
        // nothing shows once the refresh ends.
        swipeToLoadLayout = (SwipeToLoadLayout) rootView.findViewById(R.id.content_list);

        ((SwipeRefreshHeaderView)swipeToLoadLayout.headerView()).textSwipeToRefresh = getString(R.string.pull_to_refresh_pull_label);
        ((SwipeRefreshHeaderView)swipeToLoadLayout.headerView()).textReleaseToRefresh = getString(R.string.pull_to_refresh_pull_label);
        ((SwipeRefreshHeaderView)swipeToLoadLayout.headerView()).textRefreshing = getString(R.string.pull_to_refresh_refreshing_label);
        ((SwipeRefreshHeaderView)swipeToLoadLayout.headerView()).textComplete = "";

        // Pull-to-refresh is the only gesture: each pull calls getRules, and loading more at the
        // bottom is turned off.
        swipeToLoadLayout.setRefreshEnabled( true );
        swipeToLoadLayout.setOnRefreshListener( new OnRefreshListener() {
            @Override
            public void onRefresh() {
                getRules();
            }

            @Override
            public void onPrepare() {

            }
        });
        swipeToLoadLayout.setLoadMoreEnabled( false );

        // Set menuMore cover
        listRules.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true while the popup is visible consumes the touch, so a tap outside
                // the popup only closes it and does not also select or scroll the list.
                if (menuMore.getVisibility() == View.VISIBLE) {
                    hideMenu();
                    return true;
                }
                else
                    return false;
            }
        });

        // The popup starts hidden. Its visibility is what showMenu, hideMenu, itemClick and the
        // list touch listener all check.
        menuMore = (LinearLayout) rootView.findViewById(R.id.menu_more);
        menuMore.setVisibility(View.GONE);

        moreViewLog = (TextView) rootView.findViewById(R.id.tv_rule_log);
        moreRunRule = (TextView) rootView.findViewById(R.id.tv_rule_run);
        moreEditRule = (TextView) rootView.findViewById(R.id.tv_rule_edit);
        moreDeleteRule = (TextView) rootView.findViewById(R.id.tv_rule_delete);

        GradientDrawable shapeMenuMore = new GradientDrawable();
        shapeMenuMore.setColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        shapeMenuMore.setCornerRadius(UIutils.dp2px(3));
        menuMore.setBackground(shapeMenuMore);

        // Clipping to the rounded background outline keeps the square backgrounds of the entries
        // from covering the rounded corners.
        menuMore.setClipToOutline(true);

        moreViewLog.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        moreRunRule.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        moreEditRule.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        moreDeleteRule.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        moreViewLog.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        moreRunRule.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        moreEditRule.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        moreDeleteRule.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        // Gives each popup entry a pressed look that uses the theme's selector color over its
        // background color.
        Colors.setColorSelector(moreViewLog, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme], 70);
        Colors.setColorSelector(moreRunRule, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme], 70);
        Colors.setColorSelector(moreEditRule, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme], 70);
        Colors.setColorSelector(moreDeleteRule, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme], 70);

        // on click
        View.OnClickListener moreItemClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag is null until the first moreClick, and then nothing runs. The size check
                // drops a stale position: if the tag is 4 but a reload left 3 rules, no action
                // runs and the popup just closes.
                Log.i("INOREADER","moreButtonClick");

                if (menuMore.getTag() != null) {
                    int item_idx = (int) menuMore.getTag();
                    if (item_idx < InoReaderApp.dataManager.mListInoRules.size()) {
                        if (v == moreViewLog) {
                            // The log screen replaces this fragment in fragment_frame. It commits
                            // without adding to the back stack and passes only the rule id.
                            RuleLogFragment ruleLogFragment = new RuleLogFragment();
                            ruleLogFragment.ruleId = InoReaderApp.dataManager.mListInoRules.get((int) menuMore.getTag()).id;
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                            fragmentTransaction.setCustomAnimations(R.anim.internal_browser_show, R.anim.internal_browser_hide);
                            fragmentTransaction.replace(R.id.fragment_frame, ruleLogFragment).commit();
                        }
                        else if (v == moreRunRule) {

                            // The confirmation text joins four strings with single spaces. The
                            // rule runs only after Yes is tapped.
                            String str = getString(R.string.text_Rule_will_be_applied_to_a_maximum) + " "
                                    + getString(R.string.text_any_external_actions) + " "
                                    + getString(R.string.text_to_run_the_rule) + " "
                                    + getString(R.string.text_do_you_want_to_continue);

                            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(),
                                    Colors.dialog_theme[Colors.currentTheme]);
                            // set dialog title
                            alertDialog.setTitle(null);
                            // set dialog message
                            alertDialog.setMessage(str);
                            alertDialog.setPositiveButton(getResources().getString(R.string.button_Yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            // The position is read from the popup tag again when
                                            // Yes is tapped, not when the dialog opened.
                                            runRule(InoReaderApp.dataManager.mListInoRules.get((int) menuMore.getTag()));
                                        }
                                    });
                            // A null listener only dismisses the dialog, so No leaves the rule
                            // untouched.
                            alertDialog.setNegativeButton(getResources().getString(R.string.button_No), null);

                            alertDialog.show();
                        }
                        else if (v == moreEditRule) {

                            // Editing stores only the row index, so the editor works from the row
                            // at that index in the shared list.
                            InoReaderApp.dataManager.rules_item_idx = (int) menuMore.getTag();

                            Intent intent = new Intent(getActivity(), RuleEditActivity.class);
                            if (InoReaderApp.isTablet) intent.putExtra("no_dim",true);
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
                        }
                        else if (v == moreDeleteRule) {

                            // The title asks for confirmation and the message shows the rule's
                            // name. Deletion starts only from the Yes button.
                            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(),
                                    Colors.dialog_theme[Colors.currentTheme]);
                            // set dialog title
                            alertDialog.setTitle(getResources().getString(R.string.text_are_you_sure_delete_rule) + "?");
                            // set dialog message
                            alertDialog.setMessage(InoReaderApp.dataManager.mListInoRules.get((int) menuMore.getTag()).name);
                            alertDialog.setPositiveButton(getResources().getString(R.string.button_Yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            // As with running, the rule is looked up from the tag
                                            // when Yes is tapped.
                                            deleteRule(InoReaderApp.dataManager.mListInoRules.get((int) menuMore.getTag()));
                                        }
                                    });
                            alertDialog.setNegativeButton(getResources().getString(R.string.button_No),
                                    null);

                            // show alert
                            alertDialog.show();
                        }
                    }
                }

                // Runs after every entry, including after a dialog is shown, so the popup never
                // stays open behind a dialog.
                hideMenu();
            }
        };

        moreViewLog.setOnClickListener(moreItemClickListener);
        moreRunRule.setOnClickListener(moreItemClickListener);
        moreEditRule.setOnClickListener(moreItemClickListener);
        moreDeleteRule.setOnClickListener(moreItemClickListener);
    }

    /**
     * Fades in from transparent over 150 ms. setListener(null) removes the end listener that
     * hideMenu may have left on the shared animator; otherwise that listener would set the popup
     * to GONE when this fade-in ends.
     */
    void showMenu() {
        if (menuMore.getVisibility() != View.VISIBLE) {
            menuMore.setVisibility(View.VISIBLE);
            menuMore.setAlpha(0.f);
            menuMore.animate().alpha(1.0f)
                    .setDuration(150)
                    .setListener(null);
        }
    }

    /**
     * Fades out over 150 ms and sets GONE only when the animation ends. Until then the popup still
     * counts as visible, so calls during the fade start the fade again.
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
     * While the popup is open, a row tap only closes it. Otherwise the tapped index goes into
     * rules_item_idx and the info fragment replaces this one with a slide animation.
     */
    public void itemClick(int position) {
        Log.d("INOREADER","itemClick " + position);
        if (menuMore.getVisibility() == View.VISIBLE) {
            hideMenu();
            return;
        }
        InoReaderApp.dataManager.rules_item_idx = position;
        RuleInfoFragment ruleInfoFragment = new RuleInfoFragment();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        fragmentTransaction.replace(R.id.fragment_frame, ruleInfoFragment).commit();
    }

    /**
     * Rows scrolled out of view give a null view, and then nothing happens. Otherwise the popup's
     * top margin is the row's Y plus 40 dp: a row at y = 300 px on a density 2.0 screen gives 300
     * + 80 = 380 px, with a 12 dp right margin.
     */
    public void moreClick(int position) {
        Log.d("INOREADER","moreClick " + position);
        View v = getViewByPosition(position, listRules);
        if (v != null) {
            float top = v.getY();

            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) menuMore.getLayoutParams();
            rlp.setMargins(0, (int) top + UIutils.dp2px(40),UIutils.dp2px(12),0);
            menuMore.setLayoutParams(rlp);
            // The tag must be set before showMenu, because the popup click listener reads the row
            // from it.
            menuMore.setTag(position);
            showMenu();
        }
    }

    /**
     * The position is used directly as an index into the shared list, so it must be within range.
     */
    public void ruleStateChanged(int position) {
        Log.d("INOREADER","ruleStateChanged " + position);

        changeRuleState(InoReaderApp.dataManager.mListInoRules.get(position));

    }

    /**
     * Converts an adapter position into the child index among the rows on screen. With first
     * visible position 10 and 6 children, positions 10 to 15 map to children 0 to 5, position 12
     * returns child 2, and position 16 returns null.
     */
    public View getViewByPosition(int pos, ListView listView) {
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
     * All parsing happens on a worker thread into local collections. Shared state in dataManager
     * and the views change only in the posted main-thread block, and only partly when the load
     * failed.
     */
    void getRules() {

        final ArrayList<InoRule> rules = new ArrayList<InoRule>();
        // One-element arrays let the background Runnable write results back, because captured
        // locals must be effectively final. Each limit stays 0 when the response has no
        // "max_limits". A limit of 0 then reaches dataManager, and the add-new size check opens
        // the upgrade dialog on every tap.
        final int accountMaxRules[] = new int[1];
        final int accountMaxRuleConditions[] = new int[1];
        final int accountMaxRuleActions[] = new int[1];
        // LinkedHashMap keeps the languages in server order. If a code appears twice, the later
        // name wins but the entry keeps its first position.
        final LinkedHashMap<String,String> dictSupportedLanguages = new LinkedHashMap<String,String>();
        final LinkedHashMap<String,String> dictSupportedLanguagesTranslate = new LinkedHashMap<String,String>();
        final boolean[] failed = {false};

        // During a pull-to-refresh the swipe header already shows progress, so the progress
        // indicator is shown only for other triggers.
        if (!swipeToLoadLayout.isRefreshing()) UIutils.showProgress(getActivity());

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // The request body is null; nr.postJSONToUrl returns the parsed response or
                    // null, and null marks the load as failed.
                    String requestUrl = com.obroto.inoreader.InoReaderApp.server_address + "rules/get";

                    NetRequests nr = new NetRequests();

                    JSONObject response =  nr.postJSONToUrl(requestUrl, null);
                    failed[0] = response == null;

                    if (response != null) {

                        // Language entries missing either their code or their name are skipped one
                        // by one, and the rest of the array is still read.
                        if (!response.isNull("supported-languages")) {
                            JSONArray supported_languages = response.getJSONArray("supported-languages");

                            for (int i=0; i<supported_languages.length(); i++) {

                                JSONObject obj = supported_languages.getJSONObject(i);

                                if (!obj.isNull("code") && !obj.isNull("name")) {

                                    dictSupportedLanguages.put(obj.getString("code"), obj.getString("name"));
                                }
                            }
                        }

                        // The translation table reads its display text from "label", not "name",
                        // and keeps server order the same way.
                        if (!response.isNull("supported-languages-translate")) {
                            JSONArray supported_languages = response.getJSONArray("supported-languages-translate");

                            for (int i=0; i<supported_languages.length(); i++) {

                                JSONObject obj = supported_languages.getJSONObject(i);

                                if (!obj.isNull("code") && !obj.isNull("label")) {

                                    dictSupportedLanguagesTranslate.put(obj.getString("code"), obj.getString("label"));
                                }
                            }
                        }

                        // Each limit is read separately, so a response that has only "rules"
                        // leaves the condition and action limits at 0.
                        if (!response.isNull("max_limits")) {

                            JSONObject max_limits = response.getJSONObject("max_limits");

                            if (!max_limits.isNull("rules")) accountMaxRules[0] = max_limits.getInt("rules");
                            if (!max_limits.isNull("conditions")) accountMaxRuleConditions[0] = max_limits.getInt("conditions");
                            if (!max_limits.isNull("actions")) accountMaxRuleActions[0] = max_limits.getInt("actions");
                        }

                        if (!response.isNull("rules")) {

                            JSONArray jApiRules = response.getJSONArray("rules");

                            for (int i=0; i<jApiRules.length(); i++) {

                                JSONObject jApiRule = jApiRules.getJSONObject(i);

                                // Fields that are null or absent in the JSON keep the defaults of
                                // a new InoRule.
                                InoRule rule = new InoRule();

                                if (!jApiRule.isNull("id")) rule.id = jApiRule.getString("id");
                                if (!jApiRule.isNull("name")) rule.name = jApiRule.getString("name");
                                if (!jApiRule.isNull("rule_state")) rule.ruleState = jApiRule.getString("rule_state");
                                if (!jApiRule.isNull("filter_type")) rule.filterType = jApiRule.getString("filter_type");

                                // Only the id and title of the filter are read here. The
                                // main-thread block may later replace the title when the
                                // referenced item is missing.
                                if (!jApiRule.isNull("filter_id")) {

                                    JSONObject filter_id = jApiRule.getJSONObject("filter_id");

                                    if (!filter_id.isNull("id")) rule.filterId.id = filter_id.getString("id");
                                    if (!filter_id.isNull("title")) rule.filterId.title = filter_id.getString("title");
                                }

                                if (!jApiRule.isNull("match_scope")) rule.matchScope = jApiRule.getString("match_scope");
                                if (!jApiRule.isNull("match_strict")) rule.matchStrict = jApiRule.getString("match_strict");
                                // "rule_today_matches" arrives as a string and goes through
                                // Integer.parseInt. A non-numeric value throws
                                // NumberFormatException, which only the outer catch handles. The
                                // load then counts as failed, and the rules shown stay as they were.
                                if (!jApiRule.isNull("rule_today_matches")) rule.ruleTodayMatches = Integer.parseInt(jApiRule.getString("rule_today_matches"));

                                // Conditions are parsed in their own try: a JSONException stops
                                // the rest of the conditions but keeps those already added and
                                // still keeps the rule.
                                try {
                                    // conditions
                                    if (!jApiRule.isNull("conditions")) {
                                        JSONArray jApiConditions = jApiRule.getJSONArray("conditions");

                                        for (int j = 0; j < jApiConditions.length(); j++) {

                                            JSONObject jApiCondition = jApiConditions.getJSONObject(j);

                                            InoRuleCondition condition = new InoRuleCondition();

                                            if (!jApiCondition.isNull("condition_id"))
                                                condition.id = jApiCondition.getString("condition_id");
                                            if (!jApiCondition.isNull("match_field"))
                                                condition.matchField = jApiCondition.getString("match_field");
                                            if (!jApiCondition.isNull("match_type"))
                                                condition.matchType = jApiCondition.getString("match_type");
                                            if (!jApiCondition.isNull("match_text"))
                                                condition.matchText = jApiCondition.getString("match_text");

                                            rule.conditions.add(condition);
                                        }
                                    }
                                }
                                catch (JSONException ignored) {}

                                // Actions get the same treatment as conditions: a JSONException
                                // ends the action loop, and the rule is still added.
                                try {
                                    // actions
                                    if (!jApiRule.isNull("actions")) {

                                        JSONArray jApiActions = jApiRule.getJSONArray("actions");

                                        for (int j = 0; j < jApiActions.length(); j++) {

                                            JSONObject jApiAction = jApiActions.getJSONObject(j);

                                            InoRuleAction action = new InoRuleAction();

                                            if (!jApiAction.isNull("action_id"))
                                                action.id = jApiAction.getString("action_id");
                                            if (!jApiAction.isNull("type"))
                                                action.type = jApiAction.getString("type");
                                            if (!jApiAction.isNull("params"))
                                                action.params = jApiAction.getString("params");

                                            // Params are normalised per action type. For the three
                                            // export types, empty params become "0". For add_note,
                                            // a leading "0|" is removed, so "0|Read later" becomes
                                            // "Read later". Other types keep their params as they
                                            // came.
                                            if ((action.type.equals("to_instapaper")
                                            || action.type.equals("to_evernote")
                                            || action.type.equals("to_onenote"))) {
                                                if (action.params.isEmpty()) action.params = "0";
                                            }
                                            else if (action.type.equals("add_note")) {
                                                if (action.params.startsWith("0|")) {
                                                    action.params = action.params.substring(2);
                                                }
                                            }

                                            rule.actions.add(action);
                                        }
                                    }
                                }
                                catch (JSONException ignored) {}

                                int a = rule.conditions.size();
                                int b = rule.actions.size();

                                rules.add(rule);
                            }

                            // Rules are sorted by name ignoring case, so "alpha", "Beta", "gamma"
                            // keep that order whatever their case. The sort runs only when the
                            // response had a rules array.
                            Collections.sort(rules, new Comparator<InoRule>() {
                                @Override
                                public int compare(InoRule rule1, InoRule rule2) {
                                    return rule1.name.compareToIgnoreCase(rule2.name);
                                }
                            });
                        }
                    }
                }
                catch (Exception e) {
                    failed[0] = true;
                }

                // This block runs even when the request threw or returned null. In that case an
                // error is shown, and the shared rules, limits and languages are left as they were.
                InoReaderApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // The block can run after the fragment has left its activity; returning
                        // early avoids touching the progress indicator or the views then.
                        if (getActivity() == null) return;
                        UIutils.hideProgress(getActivity());
                        // The swipe header is stopped only if a pull started this load.
                        if (swipeToLoadLayout.isRefreshing()) swipeToLoadLayout.setRefreshing(false);

                        // The language tables are replaced and the translation table saved only
                        // after a successful load. A failure shows a red toast for 3000 ms
                        // instead.
                        if (failed[0])
                            InoToast.show(null, "Cannot load rules", Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                        else {
                            InoReaderApp.dataManager.dictSupportedLanguages.clear();
                            InoReaderApp.dataManager.dictSupportedLanguages.putAll(dictSupportedLanguages);

                            InoReaderApp.dataManager.dictSupportedLanguagesTranslate.clear();
                            InoReaderApp.dataManager.dictSupportedLanguagesTranslate.putAll(dictSupportedLanguagesTranslate);
                            InoReaderApp.dataManager.saveSupportedLanguagesTranslate();
                        }

                        // If filter object on rules is not available
                        for (InoRule rule : rules) {

                            // Titles of unresolved filters are replaced after parsing. A rule that
                            // filters on another rule is checked against the freshly loaded rules,
                            // not the previous list.
                            if (rule.filterType.equals("another_rule")) {

                                boolean ok = false;

                                // An empty filter id counts as not found, so such a rule always
                                // gets the not-available title.
                                if (!rule.filterId.id.isEmpty()) {
                                    for (InoRule r : rules) {
                                        if (r.id.equals(rule.filterId.id)) {
                                            ok = true;
                                            break;
                                        }
                                    }
                                }

                                if (!ok) rule.filterId.title = String.format("(%s)",getString(R.string.text_RULE_NOT_AVAILABLE));
                            }
                            else {

                                // Other filter types are looked up in mDownloadedItems by id. Only
                                // the four types listed below get a replacement title; types such
                                // as all_articles keep theirs even when no match is found.
                                boolean ok = false;

                                if (!rule.filterId.id.isEmpty()) {

                                    for (InoTagSubscription feed : InoReaderApp.dataManager.mDownloadedItems) {
                                        if (feed.id.equals(rule.filterId.id)) {
                                            ok = true;
                                            break;
                                        }
                                    }
                                }

                                if (!ok) {

                                    if (rule.filterType.equals("subscription")) {
                                        rule.filterId.title = String.format("(%s)", getString(R.string.text_SUBSCRIPTION_NOT_AVAILABLE));
                                    }
                                    else if (rule.filterType.equals("active_searches")) {
                                        rule.filterId.title = String.format("(%s)", getString(R.string.text_ACTIVE_SEARCH_NOT_AVAILABLE));
                                    }
                                    else if (rule.filterType.equals("tags")) {
                                        rule.filterId.title = String.format("(%s)", getString(R.string.text_TAG_NOT_AVAILABLE));
                                    }
                                    else if (rule.filterType.equals("folder")) {
                                        rule.filterId.title = String.format("(%s)", getString(R.string.text_FOLDER_NOT_AVAILABLE));
                                    }
                                }
                            }
                        }

                        // The shared list is cleared and refilled in place so it stays the same
                        // object the adapter was given. The limits are copied only on success, so
                        // a failed load keeps the old list and limits.
                        if (!failed[0]) {
                            InoReaderApp.dataManager.mListInoRules.clear();

                            InoReaderApp.dataManager.mListInoRules.addAll(rules);

                            InoReaderApp.dataManager.accountMaxRules = accountMaxRules[0];
                            InoReaderApp.dataManager.accountMaxRuleConditions = accountMaxRuleConditions[0];
                            InoReaderApp.dataManager.accountMaxRuleActions = accountMaxRuleActions[0];
                        }

                        // Runs whether or not the load failed, so the list always reflects the
                        // current shared list.
                        adapterRules.notifyDataSetChanged();

                        // The empty view and the list swap visibility based on the shared list,
                        // which after a failure still holds the earlier rules.
                        if (InoReaderApp.dataManager.mListInoRules.size() > 0) {
                            svEmptyRules.setVisibility(View.GONE);
                            flRulesList.setVisibility(View.VISIBLE);
                        }
                        else {
                            svEmptyRules.setVisibility(View.VISIBLE);
                            flRulesList.setVisibility(View.GONE);
                        }

                        // The banner needs at least one rule and a count at or above the limit.
                        // With a limit of 10 and 10 rules it shows; with no rules it stays hidden
                        // even when the limit is 0. Its upgrade button is hidden for professional
                        // users.
                        if ((InoReaderApp.dataManager.mListInoRules.size() > 0)
                                && (InoReaderApp.dataManager.mListInoRules.size() >= InoReaderApp.dataManager.accountMaxRules)) {

                            llUpgradeInfo.setVisibility(View.VISIBLE);

                            if (InoReaderApp.dataManager.isProfessionalUser()) {
                                butUpgradeInfo.setVisibility(View.GONE);
                            }
                            else {
                                butUpgradeInfo.setVisibility(View.VISIBLE);
                            }
                        }
                        else {

                            llUpgradeInfo.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Sends activate or deactivate depending on the current state, where "1" is active and any
     * other value is treated as inactive. It flips the local state only after a Success status,
     * and then reloads.
     */
    void changeRuleState(final InoRule rule) {

        final String response[] = new String[1];
        final int httpStatus[] = new int[1];

        UIutils.showProgress(getActivity());
        new Thread(new Runnable() {
            public void run() {
                try {
                    String actionType = "";

                    if (rule.ruleState.equals("1")) actionType = "deactivate"; else actionType = "activate";
                    String requestUrl = com.obroto.inoreader.InoReaderApp.server_address + String.format("rules/%s?id=%s", actionType, rule.id);

                    NetRequests nr = new NetRequests();

                    // sendUrlRetStatus writes the HTTP status into httpStatus[0]. If it throws,
                    // the response stays null and the status stays 0.
                    response[0] = nr.sendUrlRetStatus(com.obroto.inoreader.InoReaderApp.dataManager.userKey, requestUrl, httpStatus);
                }
                catch (Exception e) {

                }

                InoReaderApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        UIutils.hideProgress(getActivity());

                        String errorMessage = "Processing exception";

                        try {

                            // Parses only the text from the first "{" to the last "}". A null
                            // response throws NullPointerException and a body with no braces
                            // throws StringIndexOutOfBoundsException; both are caught and leave
                            // "Processing exception" as the message.
                            JSONObject result = new JSONObject(response[0].substring(response[0].indexOf("{"), response[0].lastIndexOf("}") + 1));

                            if (!result.isNull("status") && result.getString("status").equals("Success")) {

                                // The local state is flipped before getRules so the row shows the
                                // new state right away; the reload then replaces the whole list.
                                rule.ruleState = rule.ruleState.equals("1") ? "0" : "1";

                                getRules();
                                errorMessage = null;
                            }
                            else {

                                // A failed status shows the server's error_msg when present,
                                // otherwise "Unknown error".
                                if (!result.isNull("error_msg")) {

                                    errorMessage = result.getString("error_msg");
                                }
                                else {

                                    errorMessage = "Unknown error";
                                }
                            }
                        } catch (JSONException | NullPointerException | StringIndexOutOfBoundsException e) {}

                        // Refreshes the rows even after a failure, so the row drawn from the
                        // unchanged state goes back to its old look.
                        adapterRules.notifyDataSetChanged();

                        if (errorMessage != null) {

                            InoToast.show(null, errorMessage, Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                        }

                        // Notify about rules limit
                        if (httpStatus[0] == 429) {

                            // A 429 status additionally sends an upgrade broadcast with the
                            // FilterOverUpgrade action. It is checked on its own, so both the
                            // toast and the upgrade prompt can appear.
                            Intent intent = new Intent("com.obroto.inoreader.UPGRARDE_ACCOUNT");
                            intent.putExtra("Action", "FilterOverUpgrade");
                            LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(intent);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Success here depends only on HTTP 200 and the body is not read. Any other status parses the
     * body for an "error" field; a status of 0 from a failed request ends at "Processing
     * exception" through the caught NullPointerException.
     */
    void deleteRule(final InoRule rule) {

        final String response[] = new String[1];
        final int httpStatus[] = new int[1];

        UIutils.showProgress(getActivity());
        new Thread(new Runnable() {
            public void run() {
                try {
                    String requestUrl = com.obroto.inoreader.InoReaderApp.server_address + String.format("rules/delete?id=%s",rule.id);

                    NetRequests nr = new NetRequests();

                    response[0] =  nr.sendUrlRetStatus(com.obroto.inoreader.InoReaderApp.dataManager.userKey, requestUrl, httpStatus);
                }
                catch (Exception e) {

                }

                InoReaderApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        UIutils.hideProgress(getActivity());

                        String errorMessage = "Processing exception";

                        try {

                            if (httpStatus[0] != HttpURLConnection.HTTP_OK) {

                                // The same brace-trimming parse as in changeRuleState, used only
                                // for non-200 replies. For example, a 404 whose body holds an
                                // error field shows that field's text.
                                JSONObject result = new JSONObject(response[0].substring(response[0].indexOf("{"), response[0].lastIndexOf("}") + 1));

                                if (!result.isNull("error")) {

                                    errorMessage = result.getString("error");
                                }
                                else {

                                    errorMessage = "Unknown error";
                                }
                            }
                            else {

                                errorMessage = null;
                            }
                        } catch (JSONException | NullPointerException | StringIndexOutOfBoundsException ignored) {}

                        if (errorMessage != null) {

                            InoToast.show(null, errorMessage, Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                        }
                        else {

                            // remove from collections
                            InoReaderApp.dataManager.mListInoRules.remove(rule);
                            // The rule is removed from the shared list in place without a reload,
                            // and the adapter is told so the row disappears.
                            adapterRules.notifyDataSetChanged();

                            // When the last rule goes, the empty view appears at once while the
                            // list fades out over 250 ms. Alpha is reset to 1 after GONE so the
                            // list is opaque the next time it is shown.
                            if (InoReaderApp.dataManager.mListInoRules.size() == 0) {
                                svEmptyRules.setVisibility(View.VISIBLE);
                                flRulesList.animate().alpha(0.f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        flRulesList.setVisibility(View.GONE);
                                        flRulesList.setAlpha(1.f);
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs the rule on the server and shows its statistics in a dialog. A failure shows a toast,
     * and the local rule list is not changed.
     */
    void runRule(final InoRule rule) {

        final String response[] = new String[1];
        final int httpStatus[] = new int[1];

        UIutils.showProgress(getActivity());
        new Thread(new Runnable() {
            public void run() {
                try {
                    String requestUrl = com.obroto.inoreader.InoReaderApp.server_address + String.format("rules/run?id=%s",rule.id);

                    NetRequests nr = new NetRequests();

                    response[0] = nr.sendUrlRetStatus(com.obroto.inoreader.InoReaderApp.dataManager.userKey, requestUrl, httpStatus);

                }
                catch (Exception e) {

                }

                InoReaderApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // As in getRules, the result is dropped when the fragment is no longer
                        // attached to an activity.
                        if (getActivity() == null) return;
                        UIutils.hideProgress(getActivity());

                        String errorMessage = "Processing exception";
                        int total=0,matches=0;
                        double timeSec=0.0;
                        boolean success = false;

                        try {

                            // Same brace-trimming parse as the other calls. total, matches and
                            // time each stay at 0 when missing from a Success reply.
                            JSONObject result = new JSONObject(response[0].substring(response[0].indexOf("{"), response[0].lastIndexOf("}") + 1));

                            if (!result.isNull("status") && result.getString("status").equals("Success")) {

                                success = true;

                                if (!result.isNull("total")) total = result.getInt("total");
                                if (!result.isNull("matches")) matches = result.getInt("matches");
                                if (!result.isNull("time")) timeSec = result.getDouble("time");

                                errorMessage = null;
                            }
                            else {

                                if (!result.isNull("error_msg")) {

                                    errorMessage = result.getString("error_msg");
                                }
                                else {

                                    errorMessage = "Unknown error";
                                }
                            }
                        } catch (JSONException | NullPointerException | StringIndexOutOfBoundsException e) {}

                        if (errorMessage != null) {

                            InoToast.show(null, errorMessage, Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                        }
                        else if (success) {

                            // The match share is matches over total as a percentage with one
                            // decimal: total 200 and matches 37 give 18.5. A total of 0 prints
                            // "0.0" and avoids dividing by zero. Time has two decimals, and both
                            // use the default locale's decimal separator.
                            String text =
                                    String.format(getString(R.string.text_total_articles_s),"" + total) + "\n" +
                                    String.format(getString(R.string.text_matched_articles_s_s),"" + matches,"" + (total>0 ? String.format("%.1f",(float)matches / total * 100.f) : "0.0")) + "\n" +
                                    String.format(getString(R.string.text_processing_time_s_sec), String.format("%.2f", timeSec));

                            final AlertDialog.Builder alertDialog=new AlertDialog.Builder(getActivity(),
                                    Colors.dialog_theme[Colors.currentTheme]);
                            // set dialog title
                            alertDialog.setTitle( getString(R.string.text_rule_ran_successfully));
                            // set dialog message
                            alertDialog.setMessage( text );
                            // The OK listener does nothing; the button only dismisses the
                            // statistics dialog.
                            alertDialog.setPositiveButton( getResources().getString(R.string.button_OK),new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                            // create alert
                            AlertDialog alert=alertDialog.create();
                            // show alert
                            alert.show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Both are set in onCreateView and used in onDestroy to unregister the reload receiver.
     */
    private LocalBroadcastManager bManager;
    private BroadcastReceiver bReceiver;

}
