/*
 * Shows the feeds the server's directory lists under each category the user picked, lets the user
 * toggle which feeds to keep, open a feed's popular articles, or go on to sign-in. onResume fills
 * dataManager.selecetedCategories from the selected entries in dataManager.mCategories and starts
 * one PopFeedsAdd task per category. Each task parses its response through
 * JsonInoItems.GetPopFeeds on a worker thread, then on the UI thread rebuilds the flat
 * dataManager.mCategoriesChild list that the adapter draws. The static list state saved in onPause
 * also marks the list as already populated. onCreateView must run before onResume, which reads
 * buttonNextStep.
 */
package com.obroto.inoreader.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.EditSubscriptionsActivity;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.adapters.DiveInSubscriptionsAdapter;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Categories;
import com.obroto.inoreader.inotypes.CategoriesChild;
import com.obroto.inoreader.inotypes.CategoriesChildResult;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.login.DiscoveryActivity;
import com.obroto.inoreader.login.SignInActivity;
import com.obroto.inoreader.utils.Log;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.obroto.inoreader.InoReaderApp.dataManager;
import static com.obroto.inoreader.inotypes.Colors.CONTENT_ACTIVE_COLOR;
import static com.obroto.inoreader.inotypes.Colors.CONTENT_BACKGROUND_COLOR;
import static com.obroto.inoreader.inotypes.Colors.CONTENT_PRIMARY_TEXT;
import static com.obroto.inoreader.inotypes.Colors.CONTENT_SECONDARY_TEXT;
import static com.obroto.inoreader.inotypes.Colors.TOPBAR_COLOR;
import static com.obroto.inoreader.inotypes.Colors.TOPBAR_TEXT_COLOR;
import static com.obroto.inoreader.inotypes.Colors.TOPTAB_BACKGROUND_COLOR;
import static com.obroto.inoreader.inotypes.Colors.currentTheme;
import static com.obroto.inoreader.inotypes.Colors.dialog_theme;
import static com.obroto.inoreader.inotypes.Colors.setScrollBarColor;
import static com.obroto.inoreader.inotypes.Colors.withAlpha;

public class DiveInSubscriptionsFragment extends Fragment {

    Context context;
    String message;
    /**
     * Holds only the most recently started task; each AddPopFeeds call overwrites it.
     */
    PopFeedsAdd pfa = null;
    DiveInSubscriptionsAdapter adapterFeeds;
    ListView listFeeds;
    /**
     * Static, so it outlives this fragment instance; null means the list has not been populated
     * yet, which makes onResume fetch feeds.
     */
    public static Parcelable state;
    RelativeLayout rlLoading;
    Button buttonNextStep;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INOREADER", "DiveInSubscriptionsFragment onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_divein_subscriptionbs, container, false);
        rootView.setOnClickListener(null);//Keep touches from reaching the views underneath
        context = getActivity();
        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();

        rootView.setBackgroundColor(CONTENT_BACKGROUND_COLOR[currentTheme]);

        rlLoading = (RelativeLayout) rootView.findViewById(R.id.ll_load_content);

        listFeeds = (ListView) rootView.findViewById(R.id.add_cat_list);
        listFeeds.setBackgroundColor(CONTENT_BACKGROUND_COLOR[currentTheme]);
        setScrollBarColor(listFeeds, CONTENT_SECONDARY_TEXT[currentTheme]);

        // The header takes list position 0, so click positions must be shifted by
        // getHeaderViewsCount before indexing dataManager.mCategoriesChild.
        View header = inflater.inflate(R.layout.header_divein, null);
        ((TextView) header.findViewById(R.id.divein_title)).setText(getResources().getString(R.string.text_diveinsub_title));
        ((TextView) header.findViewById(R.id.divein_title)).setTextColor(CONTENT_PRIMARY_TEXT[currentTheme]);
        ((TextView) header.findViewById(R.id.divein_subtitle)).setText("");
        ((TextView) header.findViewById(R.id.divein_subtitle)).setTextColor(CONTENT_SECONDARY_TEXT[currentTheme]);
        ((TextView) header.findViewById(R.id.divein_subtitle)).setVisibility(View.GONE);
        listFeeds.addHeaderView(header);

        message = getActivity().getResources().getString(R.string.subscribed_message);

        // The adapter is given the shared dataManager.mCategoriesChild list itself; onPostExecute
        // clears and refills that same list, so notifyDataSetChanged is enough to redraw.
        adapterFeeds = new DiveInSubscriptionsAdapter(getActivity(), dataManager.mCategoriesChild,
                new DiveInSubscriptionsAdapter.OnImagePlusListener() {
                    @Override
                    public void onItemImagePlusClick(int position) {

                        //Toggle selection and update the button
                        dataManager.mCategoriesChild.get(position).selected =
                                !dataManager.mCategoriesChild.get(position).selected;

                        // After the toggle, any selected row enables Next; deselecting the only
                        // selected feed disables it and shows the select-channel text.
                        boolean newSelected = false;

                        for (CategoriesChild cc : dataManager.mCategoriesChild)
                            if (cc.selected) {
                                newSelected = true;
                                break;
                            }

                        buttonNextStep.setText(getResources().getString(newSelected ?
                                R.string.text_next : R.string.text_select_channel));
                        buttonNextStep.setEnabled(newSelected);
                        buttonNextStep.setBackgroundColor(
                                newSelected ? CONTENT_ACTIVE_COLOR[currentTheme] : TOPTAB_BACKGROUND_COLOR[currentTheme]);
                        buttonNextStep.setTextColor(TOPBAR_TEXT_COLOR[currentTheme]);

                        adapterFeeds.notifyDataSetChanged();
                    }
                });
        listFeeds.setAdapter(adapterFeeds);

        // Puts the scroll position back to where the previous onPause left it.
        if(state!=null)
        {
            Log.i("INOREADER", "DiveInSubscriptionsFragment onRestoreInstanceState ===");
            listFeeds.onRestoreInstanceState(state);
        }

        listFeeds.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {


            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

        listFeeds.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // With one header view, tapping row 1 gives index 0, and tapping the header gives
                // -1, which is ignored.
                int position_idx = position - listFeeds.getHeaderViewsCount();
                if(position_idx < 0) return;
                // Rows whose visual value is negative are not opened.
                if(dataManager.mCategoriesChild.get(position_idx).visual < 0)
                    return;

                // When offline, only a dialog is shown and none of the shared article state below
                // is reset.
                if (!InoReaderApp.isOnline())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, dialog_theme[currentTheme]);
                    builder.setTitle(getResources().getString(R.string.articles_message));
                    builder.setMessage(getResources().getString(R.string.articles_available_online_mode));
                    android.app.AlertDialog ad = builder.create();
                    ad.show();

                    return;
                }

                // Resets the shared article paging state (empty list, empty continuation, not
                // done) so the article screen starts from scratch for this feed.
                dataManager.feed_idx = position_idx;
                dataManager.mListInoArticles.clear();//Remove previously stored content
                dataManager.continuation = "";
                dataManager.mDone=false;

                InoReaderApp.isSubscribed = dataManager.mCategoriesChild.get(position_idx).subscribedForFeed;

                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                //Create new popular fragment
                Fragment fragment = new ArtPop();
                Bundle args = new Bundle();
                // The article screen gets the feed's xmlUrl and title, with an empty item id.
                args.putString("item_url", dataManager.mCategoriesChild.get(position_idx).xmlUrl);
                args.putString("item_id", "");
                args.putString("item_title", dataManager.mCategoriesChild.get(position_idx).title);
                dataManager.selectedItem.main_idx = position_idx;
                fragment.setArguments(args);

                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);

                // The target container depends on the host activity; under any other activity the
                // transaction is never committed and the tap does nothing.
                if(getActivity() instanceof EditSubscriptionsActivity) {
                    ft.replace(R.id.edit_subscriptions_frame, fragment).commit();
                } else if (getActivity() instanceof DiscoveryActivity) {
                    ft.replace(R.id.add_content_frame, fragment).commit();

                } else if (getActivity() instanceof MainActivity) {
                    ft.replace(R.id.main_content_frame, fragment).commit();
                }
            }
        });

        buttonNextStep = (Button) rootView.findViewById(R.id.but_next);

        //Button next step -- must have any categories!!!
        boolean atLeastOneSelected = false;
        // The initial state here is taken from the category selection; onResume then recomputes it
        // from the feed selection.
        for (Categories cc : dataManager.mCategories)
            if (cc.selected) {
                atLeastOneSelected = true;
                break;
            }

        buttonNextStep.setText(getResources().getString(atLeastOneSelected ? R.string.text_next : R.string.text_select_one));
        buttonNextStep.setEnabled(atLeastOneSelected);
        buttonNextStep.setBackgroundColor(
                atLeastOneSelected ? CONTENT_ACTIVE_COLOR[currentTheme] : TOPTAB_BACKGROUND_COLOR[currentTheme]);
        buttonNextStep.setTextColor(TOPBAR_TEXT_COLOR[currentTheme]);
        buttonNextStep.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Log.i("INOREADER", "buttonNextStep Click");

                if (!InoReaderApp.isOnline())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, dialog_theme[currentTheme]);
                    builder.setTitle(getResources().getString(R.string.articles_message));
                    builder.setMessage(getResources().getString(R.string.articles_available_online_mode));
                    builder.setPositiveButton(getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {


                        }
                    });
                    android.app.AlertDialog ad = builder.create();
                    ad.show();

                    return;
                }

                //Launch sign in activity
                SignInActivity.diveInSubscribe = true;

                Intent signIn = new Intent(context, SignInActivity.class);
                startActivity(signIn);
                // Called right after startActivity so the slide animation applies to this
                // transition.
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        return rootView;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i("INOREADER", "DiveInSubscriptionsFragment onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);

        // Drops items added by the host activity or earlier fragments before this fragment
        // inflates its own menu.
        menu.clear();

        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        actionBar.setBackgroundDrawable(new ColorDrawable(TOPBAR_COLOR[currentTheme]));
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Tinting the back arrow can fail silently; any exception leaves the default up indicator
        // in place.
        try {
            Drawable ibc = getResources().getDrawable(R.drawable.ud_back_arrow_black);
            ibc.mutate().setColorFilter(TOPBAR_TEXT_COLOR[currentTheme], PorterDuff.Mode.SRC_IN);
            actionBar.setHomeAsUpIndicator(ibc);
        } catch (Exception e) {
        }

        actionBar.setTitle("");
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.dots_layout, null);
        actionBar.setCustomView(v, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT ));
        actionBar.setCustomView(v);

        // Of the three dots, only the middle one is drawn at full colour; the other two are at
        // half alpha.
        TextView dot1 =(TextView)v.findViewById(R.id.dot1);
        dot1.setTextColor(withAlpha(TOPBAR_TEXT_COLOR[currentTheme],0.5f));
        TextView dot2 =(TextView)v.findViewById(R.id.dot2);
        dot2.setTextColor(TOPBAR_TEXT_COLOR[currentTheme]);
        TextView dot3 =(TextView)v.findViewById(R.id.dot3);
        dot3.setTextColor(withAlpha(TOPBAR_TEXT_COLOR[currentTheme],0.5f));

        inflater.inflate(R.menu.menu_fragment_divein_subscriptions, menu);
        // mutate() keeps the tint from changing the same icon drawn elsewhere from the same
        // resource.
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            Drawable ibc = item.getIcon();
            ibc.mutate().setColorFilter(TOPBAR_TEXT_COLOR[currentTheme], PorterDuff.Mode.SRC_IN);
            item.setIcon(ibc);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        return super.onOptionsItemSelected(menuItem);
    }
	
	
	
	//Resume
    @Override
    public void onResume() {
        super.onResume();

        if (InoReaderApp.settings.GetEnableGoogleAnalytics()) {

            ((InoReaderApp) getActivity().getApplication()).trackView(context, "Discovery Feed Screen");
        }

        // Cleared on every resume, whether or not feeds are fetched.
        dataManager.catalogContent = false;

        // Feeds are fetched only when no list state was saved, so returning from a feed's articles
        // does not refetch.
        if(state == null) {//not populated
            //Populate (refresh) current list of items
            //1. Add selected categories to list
            dataManager.selecetedCategories.clear();
            // Each selected category gets an empty vector as a placeholder; its task replaces it
            // when results arrive.
            for (Categories category : dataManager.mCategories)
                if (category.selected)
                    dataManager.selecetedCategories.put(category.title, new Vector<CategoriesChild>());

            //Populate children
            Iterator<Map.Entry<String, Vector<CategoriesChild>>> iterType =
                    dataManager.selecetedCategories.entrySet().iterator();
            while (iterType.hasNext()) {

                Map.Entry<String, Vector<CategoriesChild>> pair = iterType.next();
                String category = pair.getKey();
                Vector<CategoriesChild> children = pair.getValue();

                //Request children for 'category'
                String recent_ = "category/" + URLEncoder.encode(category);
                // One request per category, all run in parallel on the thread pool, so results can
                // arrive in any order.
                AddPopFeeds(category, recent_);

            } //while
        }

        //Button next step -- must have any categories!!!
        boolean atLeastOneSelected = false;
        // Runs before any task finishes, so it reflects whatever dataManager.mCategoriesChild held
        // before this resume.
        for (CategoriesChild cc : dataManager.mCategoriesChild)
            if (cc.selected) {
                atLeastOneSelected = true;
                break;
            }

        buttonNextStep.setText(getResources().getString(atLeastOneSelected ? R.string.text_next : R.string.text_select_channel));
        buttonNextStep.setEnabled(atLeastOneSelected);
        buttonNextStep.setBackgroundColor(
                atLeastOneSelected ? CONTENT_ACTIVE_COLOR[currentTheme] : TOPTAB_BACKGROUND_COLOR[currentTheme]);
        buttonNextStep.setTextColor(TOPBAR_TEXT_COLOR[currentTheme]);

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onDetach(){
        super.onDetach();
    }

    String skipAuth = "";
    /**
     * Builds the directory request URL for one category and starts a PopFeedsAdd task for it; must
     * run on the UI thread because the task constructor shows the loading view.
     */
    private void AddPopFeeds(String title, String url) {

        String server_host = InoReaderApp.server_address;
        float density = context.getResources().getDisplayMetrics().density;
        // Image size is 50 dp in pixels: a density of 2.0 gives "100".
        String imgSize = String.valueOf((int) (50 * density));
        skipAuth = "&ino=reader&skip_auth=1";

        // The query asks for 3 feeds starting at offset 0; the result looks like server_address +
        // "directory/category/Tech+News?n=3&offset=0&fs=64&is=100&ino=reader&skip_auth=1&AppId=...".
        url = server_host + "directory/" + url + "?n=3&offset=0&fs=64&is=" + imgSize + skipAuth +
                "&AppId=YOUR_APP_ID&AppKey=YOUR_APP_KEY";

        Log.e("INOREADER","Searching:  " + url);

        pfa = new PopFeedsAdd(title, url, null);
        pfa.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }


    /**
     * Fetches one category's feeds on the thread pool, then merges them into the shared list and
     * refreshes the list and the Next button on the UI thread.
     */
    class PopFeedsAdd extends AsyncTask<String, int[], CategoriesChildResult> {

        String mUrl;
        List<NameValuePair> mPairs;
        /**
         * Key under which this task's results are stored in dataManager.selecetedCategories.
         */
        String categoryName = "";

        PopFeedsAdd(String cat, String url, List<NameValuePair> pairList) {
            categoryName = cat;
            mUrl = url;
            mPairs = pairList;
            // Runs in the constructor, so the loading view appears as soon as the task is created,
            // before execute.
            rlLoading.setVisibility(View.VISIBLE);
        }


        @Override
        protected CategoriesChildResult doInBackground(String... arg0) {
            // GetPopFeeds never returns null, so the result fields below can be read without a
            // null check.
            JsonInoItems fInoItems = new JsonInoItems();
            CategoriesChildResult InoResult = fInoItems.GetPopFeeds(mUrl);

            // A cancelled task returns an empty, failed result so onPostExecute changes nothing;
            // otherwise, on success every fetched feed starts out selected.
            if (isCancelled()) {
                InoResult.success = false;
                InoResult.CategoriesChild.clear();
                return InoResult;
            }

            //Set all selected
            if(InoResult.success)
                for (CategoriesChild child : InoResult.CategoriesChild)
                    child.selected = true;

            return InoResult;
        }

        @Override
        // can use UI thread here
        protected void onPostExecute(final CategoriesChildResult InoResult) {
                Log.i("INOREADER", "=-=-=DiveInSubscriptionsFragment onPostExec: BEGIN");
                rlLoading.setVisibility(View.GONE);

                // Only the size is checked, not success, so feeds parsed before a JSON error still
                // appear; an empty result leaves the map and the list untouched.
                if (InoResult.CategoriesChild.size() > 0) {

                    // Replaces this category's placeholder vector with its fetched feeds.
                    dataManager.selecetedCategories.put(categoryName, InoResult.CategoriesChild);

                    //Then reconstruct full list:
                    dataManager.mCategoriesChild.clear();
                    // Rebuilds the whole flat list from every category: with A returning feeds a1,
                    // a2 and B not yet answered, the list becomes header A, a1, a2, header B.
                    Iterator<Map.Entry<String, Vector<CategoriesChild>>> iterType =
                            dataManager.selecetedCategories.entrySet().iterator();
                    while (iterType.hasNext()) {
                        Map.Entry<String, Vector<CategoriesChild>> pair = iterType.next();
                        String category = pair.getKey();

                        // A section row that holds only the category title.
                        CategoriesChild item1 = new CategoriesChild();
                        item1.visual = Constants.LISTITEM_SECTION_TITLE;//Category header row
                        item1.title = category;
                        dataManager.mCategoriesChild.add(item1);
                        Vector<CategoriesChild> feeds = pair.getValue();
                        dataManager.mCategoriesChild.addAll(feeds);//add all to the end
                    }

                    // Feeds arrive pre-selected, so any category with results normally enables
                    // Next.
                    boolean atLeastOneSelected = false;
                    for (CategoriesChild cc : dataManager.mCategoriesChild)
                        if (cc.selected) {
                            atLeastOneSelected = true;
                            break;
                        }

                    // The task can finish after the fragment is detached; the shared data is still
                    // updated, but views and resources are touched only while attached.
                    if(isAdded()) {
                        //Button next step -- must have any categories!!!
                        buttonNextStep.setText(getResources().getString(atLeastOneSelected ? R.string.text_next : R.string.text_select_channel));
                        buttonNextStep.setEnabled(atLeastOneSelected);
                        buttonNextStep.setBackgroundColor(
                                atLeastOneSelected ? CONTENT_ACTIVE_COLOR[currentTheme] : TOPTAB_BACKGROUND_COLOR[currentTheme]);
                        buttonNextStep.setTextColor(TOPBAR_TEXT_COLOR[currentTheme]);

                        adapterFeeds.notifyDataSetChanged();
                    }
                }
            Log.i("INOREADER", "=-=-=DiveInSubscriptionsFragment onPostExec: END");

        }//onPostExecute
    }

    /**
     * Turns the server's directory JSON into CategoriesChild objects.
     */
    public class JsonInoItems {

        // JSON keys
        private static final String
                TAG_title = "title",
                TAG_description = "description",
                TAG_xmlURL = "xmlUrl",
                TAG_iconUrl = "iconUrl",
                TAG_imageUrl = "imageUrl",
                TAG_subscribers = "subscribers",
                TAG_articlesPerWeek = "articlesPerWeek";

        // constructor
        public JsonInoItems() {

        }

        /**
         * Downloads the URL and builds one CategoriesChild per entry of the "feeds" array; success
         * starts true and is cleared on failure, and the list keeps whatever was parsed before an
         * error.
         */
        public CategoriesChildResult GetPopFeeds (String url) {
            NetRequests inoreq = new NetRequests();
            JSONObject json = null;
            CategoriesChildResult InoResult = new CategoriesChildResult ();
            InoResult.success = true;;

            try {
                json = inoreq.getJSONFromUrl(url, null);
                // No response gives a failed result with an empty list.
                if(json==null){
                    InoResult.success = false;
                    return InoResult;
                }

                JSONArray jsonArrayItems;

                // A missing or non-array "feeds" key throws JSONException, handled below.
                jsonArrayItems = json.getJSONArray("feeds");
                for (int i = 0; i < jsonArrayItems.length(); i++) {
                    JSONObject m = jsonArrayItems.getJSONObject(i);

                    CategoriesChild cTemp = new CategoriesChild();

                    //feed
                    if (!m.isNull(TAG_title))
                        cTemp.title = m.getString(TAG_title).toString();
                    if (!m.isNull(TAG_description))
                        cTemp.description = m.getString(TAG_description).toString();
                    if (!m.isNull(TAG_xmlURL))
                        cTemp.xmlUrl = m.getString(TAG_xmlURL).toString();
                    if (!m.isNull(TAG_iconUrl))
                        cTemp.iconUrl = m.getString(TAG_iconUrl).toString();
                    if (!m.isNull(TAG_imageUrl))
                        cTemp.imageUrl = m.getString(TAG_imageUrl).toString();
                    if (!m.isNull(TAG_subscribers))
                        cTemp.subscribers = m.getInt(TAG_subscribers);

                    // An empty string is skipped because getInt cannot parse it and would throw,
                    // aborting the rest of the array.
                    if (!m.isNull(TAG_articlesPerWeek))
                        if (!m.getString(TAG_articlesPerWeek).isEmpty())
                            cTemp.articlesPerWeek = m.getInt(TAG_articlesPerWeek);

                    InoResult.CategoriesChild.add(cTemp);
                }

            } catch (JSONException e) {
                Log.e("INOREADER","EXCEPTION: "+e.getMessage());
                e.printStackTrace();
                // The exact body {"items":null} counts as success with no feeds; any other JSON
                // error marks failure.
                InoResult.success =  false;
                if(json!=null)
                    if (json.toString().equals("{\"items\":null}"))
                        InoResult.success =  true;

            } catch (Exception e) {
                // Any other exception marks failure but keeps the feeds already added.
                Log.e("INOREADER","EXCEPTION: "+e.getMessage());
                InoResult.success = false;
            }

            return InoResult;
        }



    }

    @Override
    public void onPause() {

        super.onPause();
        Log.i("INOREADER", "===DiveInSubscriptionsFragment onPause");
        // Saved on every pause; once set, later onResume calls skip the fetch for as long as the
        // static value stays non-null.
        state = listFeeds.onSaveInstanceState();
    }

}
