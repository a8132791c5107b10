package com.obroto.inoreader.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.InoReaderWidget;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.activities.UpgradeActivity;
import com.obroto.inoreader.adapters.AdapterLoggedUsers;
import com.obroto.inoreader.datamanager.DataManager;
import com.obroto.inoreader.dialogs.ContactSupport;
import com.obroto.inoreader.dialogs.PromoDialog;
import com.obroto.inoreader.httpreq.JsonInoItem;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.info.InfoActivity;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.inotypes.InoCategory;
import com.obroto.inoreader.inotypes.InoLoggedUser;
import com.obroto.inoreader.inotypes.InoRule;
import com.obroto.inoreader.inotypes.InoRuleCondition;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.inotypes.InoTagSubscriptionResult;
import com.obroto.inoreader.login.SignInActivity;
import com.obroto.inoreader.highlighters.HighlightersActivity;
import com.obroto.inoreader.rules.FilterEditActivity;
import com.obroto.inoreader.rules.FilterInfoActivity;
import com.obroto.inoreader.rules.RulesActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The drawer: the main items, then the subscription tree (folders with their feeds, and the
 * feeds outside folders) with unread counts; pull to refresh reloads them from the server.
 */
public class NavigationDrawerFragment extends Fragment {
    public SwipeRefreshLayout mListRefreshLayout;
    public View llContactSupport;
    private LinearLayout users;
    private ExpandableListView listItems;
    private final DrawerAdapter adapter = new DrawerAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mListRefreshLayout = view.findViewById(R.id.drawer_refresh);
        mListRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadItems();
            }
        });
        listItems = view.findViewById(R.id.drawer_list);
        listItems.setAdapter(adapter);
        listItems.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v, int group, long id) {
                open(adapter.getGroup(group));
                // Returning false for a folder lets the list expand or collapse it as well as open
                // it; every other row is consumed here, so it only opens.
                return !adapter.getGroup(group).type.equals("folder");
            }
        });
        listItems.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int group, int child, long id) {
                open(adapter.getChild(group, child));
                return true;
            }
        });
        users = view.findViewById(R.id.drawer_users);
        view.findViewById(R.id.drawer_home).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showHome();
            }
        });
        llContactSupport = view.findViewById(R.id.ll_contact_support);
        llContactSupport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new ContactSupport().contactSupport(getActivity());
            }
        });
        view.findViewById(R.id.drawer_add_account).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SignInActivity.class));
            }
        });
        // buildTree shows the rows from the items already held in dataManager before the server
        // answers; loadItems then replaces them.
        buildTree();
        loadItems();
        return view;
    }

    /**
     * Assumes the host is a MainActivity; setDrawerState is the only method here that checks
     * before casting.
     */
    private DrawerLayout drawerLayout() {
        return ((MainActivity) getActivity()).mDrawerLayout;
    }

    /** Lets the user open the drawer (true) or keeps it shut (false); only MainActivity has one. */
    public void setDrawerState(boolean enabled) {
        if (!(getActivity() instanceof MainActivity)) return;
        drawerLayout().setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public boolean isDrawerOpen() {
        return drawerLayout().isDrawerOpen(GravityCompat.START);
    }

    /** The dashboard of feeds with their latest articles. */
    void showHome() {
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, new HomeFragment()).commitAllowingStateLoss();
        drawerLayout().closeDrawer(GravityCompat.START);
    }

    /** Opens a stream in the content frame: the tags list, or the stream's articles. */
    void open(InoTagSubscription item) {
        DataManager dm = InoReaderApp.dataManager;
        // Discover, rules and highlighters return before the stream state below is reset, so the
        // current stream's paging and search survive them.
        if (item.visual == Constants.LISTITEM_DISCOVER) {
            ((MainActivity) getActivity()).showTopics();
            drawerLayout().closeDrawer(GravityCompat.START);
            return;
        }
        // Rules and highlighters open their own activities and leave the drawer open.
        if (item.visual == Constants.LISTITEM_AUTOMATION_RULES || item.visual == Constants.LISTITEM_AUTOMATION_HIGHLIGHTERS) {
            startActivity(new Intent(getActivity(), item.visual == Constants.LISTITEM_AUTOMATION_RULES ? RulesActivity.class : HighlightersActivity.class));
            return;
        }
        Fragment fragment = item.visual == Constants.LISTITEM_TAG_LIST ? new TagListFragment() : new ArticlesFragment();
        // folder_id is the item's own id unless one of its categories is a label; with several
        // labels the last one wins. A feed in "user/-/label/News" gets that label as folder_id.
        dm.folder_id = item.id;
        for (InoCategory c : item.inoCategories) {
            if (c.id.contains("/label/")) dm.folder_id = c.id;
        }
        dm.item_id = item.id;
        dm.item_title = item.title;
        // Only feeds keep a URL; folders, tags and states get "".
        dm.item_url = item.id.startsWith("feed/") ? item.url : "";
        // Paging and search are cleared so the new fragment starts at the first page with no
        // search carried over from the previous stream.
        dm.article_idx = -1;
        dm.continuation = "";
        dm.art_req_nt = "";
        dm.mDone = false;
        dm.mListInoArticles.clear();
        dm.search_query = "";
        dm.search_global = false;
        dm.search_term = "";
        dm.modeSearch = false;
        InoReaderApp.isSubscribed = true;
        Bundle args = new Bundle();
        args.putString(Constants.ARTICLES_FOLDER_ID, dm.folder_id);
        args.putString(Constants.ARTICLES_ITEM_ID, dm.item_id);
        args.putString(Constants.ARTICLES_ITEM_TITTLE, dm.item_title);
        args.putString(Constants.ARTICLES_ITEM_URL, dm.item_url);
        fragment.setArguments(args);
        // commitAllowingStateLoss still commits after the activity has saved its state, at the
        // cost of the change being lost on restore.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, fragment).commitAllowingStateLoss();
        // Called only once dataManager holds the new stream's ids.
        dm.setCurrentSectionIdx();
        drawerLayout().closeDrawer(GravityCompat.START);
    }

    /** The feed, folder or tag's info screen. */
    public void showInfo(InoTagSubscription item) {
        startActivity(new Intent(getActivity(), InfoActivity.class).putExtra("subscription_id", item.id));
    }

    /**
     * A feed's filter: with the filters loaded into mListInoFilters, the feed's own filter opens in
     * FilterInfoActivity (filters_item_idx); a feed without one gets a new filter of that feed,
     * which FilterEditActivity edits as dataManager.filterEdit.
     */
    public void createFilter(final InoTagSubscription item) {
        new AsyncTask<Void, Void, List<InoRule>>() {
            @Override
            protected List<InoRule> doInBackground(Void... params) {
                return loadFilters();
            }

            @Override
            protected void onPostExecute(List<InoRule> filters) {
                DataManager dm = InoReaderApp.dataManager;
                // If the activity is gone by the time the filters arrive, they are dropped and
                // dataManager is left as it was.
                if (getActivity() == null) return;
                dm.mListInoFilters.clear();
                dm.mListInoFilters.addAll(filters);
                dm.filters_item_idx = -1;
                // If several filters share the feed's filterId, the last one wins; -1 means the
                // feed has none.
                for (int i = 0; i < filters.size(); i++) if (filters.get(i).id.equals(item.filterId)) dm.filters_item_idx = i;
                if (dm.filters_item_idx < 0) {
                    // A new filter targets the feed by its id and title; FilterEditActivity is
                    // then started instead of FilterInfoActivity.
                    dm.filterEdit = new InoRule();
                    dm.filterEdit.filterType = "subscription";
                    dm.filterEdit.filterId.id = item.id;
                    dm.filterEdit.filterId.title = item.title;
                }
                startActivity(new Intent(getActivity(), dm.filters_item_idx < 0 ? FilterEditActivity.class : FilterInfoActivity.class).putExtra("subscription_id", item.id));
            }
        }.execute();
    }

    /** The account's filters with their conditions, as rules/get?rule_type=filter lists them. */
    static List<InoRule> loadFilters() {
        List<InoRule> filters = new ArrayList<InoRule>();
        try {
            // Runs on the caller's thread and blocks on the network, so it is called from
            // doInBackground.
            JSONArray rules = new NetRequests().postJSONToUrl(InoReaderApp.server_address + "rules/get?rule_type=filter", null).getJSONArray("rules");
            for (int i = 0; i < rules.length(); i++) {
                JSONObject j = rules.getJSONObject(i);
                InoRule filter = new InoRule();
                // "id", "filter_id" and "conditions" are required: a rule without one of them
                // throws and ends the loop, keeping the rules read before it. Missing optional
                // strings become "" and filter_mode becomes 0.
                filter.id = j.getString("id");
                filter.name = j.optString("name");
                filter.ruleState = j.optString("rule_state");
                filter.filterType = j.optString("filter_type");
                JSONObject target = j.getJSONObject("filter_id");
                filter.filterId.id = target.optString("id");
                filter.filterId.title = target.optString("title");
                filter.filterMode = j.optInt("filter_mode");
                filter.matchScope = j.optString("match_scope");
                filter.matchStrict = j.optString("match_strict");
                JSONArray conditions = j.getJSONArray("conditions");
                for (int k = 0; k < conditions.length(); k++) {
                    JSONObject c = conditions.getJSONObject(k);
                    InoRuleCondition condition = new InoRuleCondition();
                    condition.id = c.optString("condition_id");
                    condition.matchField = c.optString("match_field");
                    condition.matchType = c.optString("match_type");
                    condition.matchText = c.optString("match_text");
                    filter.conditions.add(condition);
                }
                filters.add(filter);
            }
        } catch (Exception e) {
            // No answer or a broken one leaves the filters read so far.
        }
        return filters;
    }

    /** What can be done with a stream: its info, and for a feed a filter. */
    public void mainItemMenu(final InoTagSubscription item) {
        // Only feed ids ("feed/…") get the filter action, so which == 1 can only come from a feed.
        final boolean feed = item.id.startsWith("feed/");
        String[] actions = feed ? new String[]{getString(R.string.menu_item_info), getString(R.string.menu_item_filter)}
                : new String[]{getString(R.string.menu_item_info)};
        new AlertDialog.Builder(getActivity(), Colors.dialog_theme[Colors.currentTheme])
                .setTitle(item.title)
                .setItems(actions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) showInfo(item);
                        else createFilter(item);
                    }
                })
                .show();
    }

    /** Fetches the folders, tags, feeds and counts, then rebuilds the tree and tells the screens (TREE_UPDATED, ITEMS_UPDATED). */
    public void loadItems() {
        // Cleared in onPostExecute before any other check, so it is reset even when the activity
        // is gone or the load failed.
        InoReaderApp.dataManager.mMainLoading = true;
        new AsyncTask<Void, Void, InoTagSubscriptionResult>() {
            @Override
            protected InoTagSubscriptionResult doInBackground(Void... params) {
                return new JsonInoItem().GetInoItems();
            }

            @Override
            protected void onPostExecute(InoTagSubscriptionResult result) {
                DataManager dm = InoReaderApp.dataManager;
                dm.mMainLoading = false;
                // The spinner is stopped before the activity check so it never stays on after a
                // detached load.
                mListRefreshLayout.setRefreshing(false);
                if (getActivity() == null) return;
                // An expired session signs out before the result is looked at, whatever the result
                // holds.
                if (InoReaderApp.expiredAuth) {
                    SignInActivity.revokeAccess = true;
                    ((MainActivity) getActivity()).doSignOut(false);
                    return;
                }
                // A failed load keeps the previous tree and counts.
                if (!result.success) return;
                // Checked before showHome: a LoadingFragment in the content frame marks the first
                // load, which then goes to the home screen.
                boolean first = getActivity().getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof LoadingFragment;
                dm.root_preference = result.root_preference;
                dm.userInfo = result.userInfo;
                dm.mDownloadedItems.clear();
                dm.mDownloadedItems.addAll(result.inoTagSubscriptions);
                InoReaderApp.db.setParamValue("root_preference", dm.root_preference);
                // The total below is read after buildTree, which calls setFolderFeedCounts.
                buildTree();
                // As the article list's refresh does: the widgets read the tree and the total from the database.
                final Vector<InoTagSubscription> items = result.inoTagSubscriptions;
                final int all = dm.getUnredCount("state/com.google/root");
                // The application context is taken on the main thread because getActivity() may be
                // null by the time the thread runs.
                final Context app = getActivity().getApplicationContext();
                new Thread(new Runnable() {
                    public void run() {
                        // Database writes and the widget broadcast run off the main thread.
                        InoReaderApp.db.replaceItems(items);
                        InoReaderApp.db.setParamValue("all_unread_count", Integer.toString(all));
                        // setPackage limits the broadcast to this app's own receivers.
                        app.sendBroadcast(new Intent(InoReaderWidget.UPDATE_COUNTERS_DB).setPackage(app.getPackageName()).putExtra("AllUnreadCount", all));
                    }
                }).start();
                if (first) showHome();
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(Constants.TREE_UPDATED));
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(Constants.ITEMS_UPDATED));
                // A plan that ended or was taken is told once (PlanDialog clears it on the server); a
                // promotion offered to a Free account, until it was seen.
                if (dm.userInfo != null && !(dm.userInfo.plan_end + dm.userInfo.plan_switch).isEmpty())
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(Constants.SHOW_PLAN_POPUP));
                // A promotion is shown only while promoViewed reports it unseen; dataManager keeps
                // it as currentPromo.
                if (result.currentPromo != null && !dm.promoViewed(result.currentPromo)) {
                    dm.currentPromo = result.currentPromo;
                    new PromoDialog().show(getActivity(), result.currentPromo, new PromoDialog.OnPromoDismissListener() {
                        public void onPromoDismissed(boolean showPurchases) {
                            // The dismissal may come after the fragment is detached, hence the
                            // second null check.
                            if (showPurchases && getActivity() != null) startActivity(new Intent(getActivity(), UpgradeActivity.class));
                        }
                    });
                }
            }
        }.execute();
    }

    /** The drawer's rows: main items, then folders and feeds outside folders in the root's order. */
    public void buildTree() {
        // getString needs an attached fragment; loadItems can call this after the fragment has
        // been detached.
        if (!isAdded()) return;
        DataManager dm = InoReaderApp.dataManager;
        dm.setFolderFeedCounts();
        dm.mMainInoItems.clear();
        // The main rows' order is fixed: the counts are set by index, so All articles must stay at
        // 0 and Starred at 1.
        dm.mMainInoItems.add(new InoTagSubscription(Constants.LISTITEM_ALL_ARTICLES, "state/com.google/root", "", getString(R.string.item_all_articles), 0, "", "", "all_items", null));
        dm.mMainInoItems.get(0).unread_cnt = dm.getUnredCount("state/com.google/root");
        dm.mMainInoItems.add(new InoTagSubscription(Constants.LISTITEM_STARRED, "state/com.google/starred", "", getString(R.string.text_read_later), 0, "", "", "starred", null));
        dm.mMainInoItems.get(1).unread_cnt = dm.starredCount;
        dm.mMainInoItems.add(new InoTagSubscription(Constants.LISTITEM_TAG_LIST, "state/com.google/tags", "", getString(R.string.item_all_tagged_articles), 0, "", "", "tags", null));
        dm.mMainInoItems.add(new InoTagSubscription(Constants.LISTITEM_SAVED_WEB_PAGES, "state/com.google/saved-web-pages", "", getString(R.string.item_saved_web_pages), 0, "", "", "saved-web-pages", null));
        dm.mMainInoItems.add(new InoTagSubscription(Constants.LISTITEM_RECENTLY_READ, "state/com.google/recently-read", "", getString(R.string.item_recently_read), 0, "", "", "recently-read", null));
        dm.mMainInoItems.add(new InoTagSubscription(Constants.LISTITEM_ANNOTATED, "state/com.google/annotated", "", getString(R.string.item_annotated), 0, "", "", "annotated", null));
        dm.mMainInoItems.add(new InoTagSubscription(Constants.LISTITEM_DISCOVER, "state/com.google/discover", "", getString(R.string.text_discover), 0, "", "", "discover", null));
        dm.mMainInoItems.add(new InoTagSubscription(Constants.LISTITEM_AUTOMATION_RULES, "state/com.google/rules", "", getString(R.string.item_rules), 0, "", "", "rules", null));
        dm.mMainInoItems.add(new InoTagSubscription(Constants.LISTITEM_AUTOMATION_HIGHLIGHTERS, "state/com.google/highlighters", "", getString(R.string.text_highlighters), 0, "", "", "highlighters", null));
        dm.mainHeaderItems.clear();
        dm.mainHeaderItems.add(new InoTagSubscription(Constants.LISTITEM_LIBRARY, "state/com.google/library", "", getString(R.string.item_home), 0, "", "", "home", null));
        // Copied before folders and feeds are appended, so mainHeaderItems holds Home plus the
        // main items only.
        dm.mainHeaderItems.addAll(dm.mMainInoItems);

        List<InoTagSubscription> root = new ArrayList<InoTagSubscription>();
        for (InoTagSubscription item : dm.mDownloadedItems) {
            // Top-level rows are folders and feeds with no label category; feeds inside folders
            // appear as children through childrenOf.
            if (item.type.equals("folder") || (item.id.startsWith("feed/") && !inFolder(item))) root.add(item);
        }
        // Folders and loose feeds are ordered by root_preference and then filtered; the main rows
        // above are never filtered.
        dm.mMainInoItems.addAll(updated(DataManager.sortBySortIds(root, dm.root_preference)));
        // The adapter reads mMainInoItems live, so it is notified only after the list is fully
        // rebuilt.
        adapter.notifyDataSetChanged();
        showUsers();
    }

    /** The signed-in account first (swipe it to sign out), then the others to switch to. */
    private void showUsers() {
        users.removeAllViews();
        // Before userInfo has loaded, the accounts area stays empty.
        if (InoReaderApp.dataManager.userInfo == null) return;
        final Vector<InoLoggedUser> others = InoReaderApp.dataManager.loggedUsers();
        AdapterLoggedUsers rows = new AdapterLoggedUsers(getActivity(), others);
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, users);
            // Row 0 is the signed-in account and gets no click here; row i shows others[i - 1].
            if (i > 0) {
                final InoLoggedUser user = others.get(i - 1);
                row.findViewById(R.id.rl_logged_user).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        InoReaderApp.dataManager.switchToUser(user);
                        // After switching, the whole activity stack is restarted so every screen
                        // reloads under the new account.
                        InoReaderApp.restartActivityStack(getActivity());
                    }
                });
            }
            users.addView(row);
        }
    }

    /** The rows to show: all of them, or with "Show only updated" those with unread articles. */
    private static List<InoTagSubscription> updated(List<InoTagSubscription> items) {
        List<InoTagSubscription> shown = new ArrayList<InoTagSubscription>();
        // With "Show only updated" off every row is kept; with it on, rows with no unread articles
        // are dropped.
        for (InoTagSubscription item : items) if (item.unread_cnt > 0 || !InoReaderApp.settings.GetShowUpdated()) shown.add(item);
        return shown;
    }

    private static boolean inFolder(InoTagSubscription feed) {
        for (InoCategory c : feed.inoCategories) {
            // A feed counts as in a folder as soon as any of its category ids contains "/label/".
            if (c.id.contains("/label/")) return true;
        }
        return false;
    }

    private class DrawerAdapter extends BaseExpandableListAdapter {
        /**
         * Recomputed on every call, so getChildrenCount and getChild agree only while dataManager
         * and the setting do not change in between.
         */
        private List<InoTagSubscription> children(int group) {
            return updated(InoReaderApp.dataManager.childrenOf(InoReaderApp.dataManager.mMainInoItems.get(group)));
        }

        @Override
        public int getGroupCount() {
            return InoReaderApp.dataManager.mMainInoItems.size();
        }

        @Override
        public int getChildrenCount(int group) {
            return children(group).size();
        }

        @Override
        public InoTagSubscription getGroup(int group) {
            return InoReaderApp.dataManager.mMainInoItems.get(group);
        }

        @Override
        public InoTagSubscription getChild(int group, int child) {
            return children(group).get(child);
        }

        @Override
        public long getGroupId(int group) {
            // Ids are just positions, matching hasStableIds() returning false.
            return group;
        }

        @Override
        public long getChildId(int group, int child) {
            return child;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int group, boolean expanded, View convertView, ViewGroup parent) {
            return row(getGroup(group), convertView, parent, 0);
        }

        @Override
        public View getChildView(int group, int child, boolean last, View convertView, ViewGroup parent) {
            return row(getChild(group, child), convertView, parent, 1);
        }

        private View row(InoTagSubscription item, View convertView, ViewGroup parent, int depth) {
            // Rows are recycled, so every field below is set on each call, including the icon.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drawer, parent, false);
            TextView title = row.findViewById(R.id.drawer_item_title);
            title.setText(item.title);
            // Indent is 16dp for groups and 40dp for children: at density 2.0 that is 32px and
            // 80px.
            row.setPaddingRelative((int) ((16 + 24 * depth) * parent.getResources().getDisplayMetrics().density), 0, row.getPaddingEnd(), 0);
            ((TextView) row.findViewById(R.id.drawer_item_count)).setText(item.unread_cnt > 0 && !InoReaderApp.settings.GetHideUnreadCounts() ? String.valueOf(item.unread_cnt) : "");
            // A feed's icon (the plain one until its own has come), unless "Hide feed icons" is on
            boolean feedIcon = item.id.startsWith("feed/") && !InoReaderApp.settings.GetUseDefaultIcons();
            ImageView icon = row.findViewById(R.id.drawer_item_icon);
            icon.setVisibility(feedIcon ? View.VISIBLE : View.GONE);
            // Reset to the plain icon first so a recycled row never shows the previous feed's
            // image while the new one loads.
            icon.setImageResource(R.drawable.ic_action_feed);
            if (feedIcon) InoReaderApp.dataManager.imageLoader.DisplayImage(item, icon);
            return row;
        }

        @Override
        public boolean isChildSelectable(int group, int child) {
            return true;
        }
    }
}
