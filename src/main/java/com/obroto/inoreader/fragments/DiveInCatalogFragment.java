/*
 * Shows a grid of catalog categories and lets the user select one or more before moving on to the
 * next screen. On creation it either restores the saved grid scroll position or starts a
 * PopListLoad task. That task runs JsonInoItems.GetInoItems off the main thread and then copies
 * the parsed categories into the shared InoReaderApp.dataManager.mCategories list that the adapter
 * displays. Selection flags live on those shared Categories objects, so they outlive the fragment,
 * and the Next button state is recomputed from them at creation and after every tap. Next opens
 * DiveInSubscriptionsFragment for the first selected category.
 */
package com.obroto.inoreader.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.adapters.FeedPopularAdapter;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Categories;
import com.obroto.inoreader.inotypes.CategoriesResult;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.listviews.HeaderGridView;
import com.obroto.inoreader.utils.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiveInCatalogFragment extends Fragment implements AppActionListener
{
    /**
     * Set after the first onCreateView; together with a saved grid state and a non-empty category
     * list it lets later instances skip the network reload.
     */
    public static boolean catalog_created = false;
    /**
     * Categories endpoint, rebuilt on every onCreateView so it follows the current login state.
     */
    public static String POPULAR_ID = "";
    Button buttonNextStep;
    RelativeLayout rlLoading;
    public View view;
    /**
     * The running loader, or null; onPostExecute applies results only while this is non-null and
     * then clears it.
     */
    static PopListLoad popLoad = null;
    /**
     * Static so PopListLoad's onPostExecute can refresh whichever adapter the latest onCreateView
     * created.
     */
    static FeedPopularAdapter adapter;
    HeaderGridView grid_sections;
    /**
     * Grid scroll state captured in onPause and handed back to the grid by the next onCreateView
     * when the catalog is already loaded.
     */
    public static Parcelable stateGrid;
    public Context context = null;
    RelativeLayout rl_NoConnection;
    /**
     * Stays empty for logged-in users; otherwise holds the query string appended to POPULAR_ID.
     */
    String skipAuth = "";
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(null);
        Log.i("INOREADER", "DiveInCatalogFragment onCreateView");
        view = inflater.inflate(R.layout.fragment_divein_catalog, container, false);
        
        // Kept for the offline dialog built later in the Next button handler.
        context = getActivity();
        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();
        
        view.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        
        rlLoading = view.findViewById(R.id.ll_load_content);
        
        // For a signed-out user the URL becomes server_address +
        // "directory/categories?ino=reader&skip_auth=1".
        if(!InoReaderApp.dataManager.isLogged()) skipAuth = "?ino=reader&skip_auth=1";
        
        POPULAR_ID = InoReaderApp.server_address + "directory/categories" + skipAuth;
        
        grid_sections = view.findViewById(R.id.add_drawer_list);
        // Two columns in portrait and three otherwise; onConfigurationChanged repeats the same
        // choice when the device rotates.
        if(InoReaderApp.getScreenOrientation(getActivity()) == Configuration.ORIENTATION_PORTRAIT)
            grid_sections.setNumColumns(2);
        else
            grid_sections.setNumColumns(3);
        
        //// header
        View viewHeader = inflater.inflate(R.layout.header_divein, null);
        ((TextView) viewHeader.findViewById(R.id.divein_title)).setText(getResources().getString(R.string.text_diveincat_title));
        ((TextView) viewHeader.findViewById(R.id.divein_title)).setTextColor(Colors.CONTENT_PRIMARY_TEXT[Colors.currentTheme]);
        ((TextView) viewHeader.findViewById(R.id.divein_subtitle)).setText(getResources().getString(R.string.text_diveincat_subtitle));
        ((TextView) viewHeader.findViewById(R.id.divein_subtitle)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        
        if(InoReaderApp.isTablet)
        {
            ((TextView) viewHeader.findViewById(R.id.divein_subtitle)).setTextSize(14);
        }

        // The header occupies a whole grid row, which is why onItemClick shifts positions by the
        // column count.
        grid_sections.addHeaderView(viewHeader);
        
        // The adapter wraps the shared list itself, so filling that list in onPostExecute and
        // calling notifyDataSetChanged is enough to update the grid.
        adapter = new FeedPopularAdapter(getActivity(), InoReaderApp.dataManager.mCategories);
        grid_sections.setAdapter(adapter);
        
        // Reloading is skipped only when all three conditions hold; an empty category list always
        // triggers a fresh fetch.
        if(catalog_created && stateGrid != null && InoReaderApp.dataManager.mCategories.size() > 0)
        {
            grid_sections.onRestoreInstanceState(stateGrid);
        }
        else
        {
            AddPopulars();
        }
        
        catalog_created = true;
        
        grid_sections.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Grid positions count the header row's cells first: with 2 columns, a tap at
                // position 2 maps to category 0, and taps on the header (positions 0 and 1) become
                // negative and are ignored.
                position -= grid_sections.getNumColumns();
                if(position < 0) return;
                
                // Toggles the flag on the shared object; the adapter is told to redraw at the end
                // of this handler.
                InoReaderApp.dataManager.mCategories.get(position).selected = !InoReaderApp.dataManager.mCategories.get(position).selected;
                // Next is enabled as soon as at least one category is selected, so the scan stops
                // at the first selected one.
                boolean isEnableNextbutton = false;
                for(Categories sect : InoReaderApp.dataManager.mCategories)
                {
                    if(sect.selected)
                    {
                        isEnableNextbutton = true;
                        break;
                    }
                }
                buttonNextStep.setText(getResources().getString(isEnableNextbutton ? R.string.text_next : R.string.text_select_one));
                buttonNextStep.setEnabled(isEnableNextbutton);
                buttonNextStep.setBackgroundColor(isEnableNextbutton ? Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]:Colors.TOPTAB_BACKGROUND_COLOR[Colors.currentTheme]);
                buttonNextStep.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                adapter.notifyDataSetChanged();
            }
        });
        
        //// next step
        boolean isEnableNextbutton = false;
        buttonNextStep = view.findViewById(R.id.but_next);
        // Sets the initial button state from selections already present in the shared list, for
        // example when this screen is shown again.
        for(Categories sect : InoReaderApp.dataManager.mCategories)
        {
            if(sect.selected)
            {
                isEnableNextbutton = true;
                break;
            }
        }

        buttonNextStep.setText(getResources().getString(isEnableNextbutton ? R.string.text_next : R.string.text_select_one));
        buttonNextStep.setEnabled(isEnableNextbutton);
        buttonNextStep.setBackgroundColor(isEnableNextbutton ? Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]:Colors.TOPTAB_BACKGROUND_COLOR[Colors.currentTheme]);
        buttonNextStep.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        
        buttonNextStep.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INOREADER", "buttonNextStep Click");
                // While offline the user only gets an informational dialog and no navigation
                // happens.
                if(!InoReaderApp.isOnline())
                {
                    AlertDialog.Builder adb = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);
                    adb.setTitle(getResources().getString(R.string.articles_message));
                    adb.setMessage(getResources().getString(R.string.articles_available_online_mode));

                    adb.setPositiveButton(getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });
                    AlertDialog ad = adb.create();
                    ad.show();
                    return;
                }

                // Only the lowest-index selected category is passed on, even when several are
                // selected; -1 means none is selected and the click does nothing.
                int numberSection = -1;
                for(int indexSection = 0; indexSection < InoReaderApp.dataManager.mCategories.size(); indexSection++)
                {
                    if(InoReaderApp.dataManager.mCategories.get(indexSection).selected)
                    {
                        numberSection = indexSection;
                        break;
                    }
                }
                
                if(numberSection >= 0)
                {
                    InoReaderApp.dataManager.modeSearch = false;
                    // Resets the subscriptions screen's saved state so it opens fresh for the
                    // newly chosen category.
                    DiveInSubscriptionsFragment.state = null;
                    Fragment fragment = new DiveInSubscriptionsFragment();
                    Bundle args = new Bundle();
                    // The category title is stored under an empty-string key, so whatever reads
                    // these arguments has to use that same key.
                    args.putString("", InoReaderApp.dataManager.mCategories.get(numberSection).title);
                    fragment.setArguments(args);
    
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                    transaction.replace(R.id.add_content_frame, fragment).commit();
                }
            }
        });
        
        //// No connection
        rl_NoConnection = view.findViewById(R.id.rl_no_connection);
        
        setTheme();
        return view;
    }
    
    /**
     * Recolors the offline overlay for the current theme and shows it only if the device is
     * offline at the moment of the call; it runs at creation and on theme changes.
     */
    void setTheme()
    {
        rl_NoConnection.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        ((ImageView) rl_NoConnection.findViewById(R.id.image_no_connection)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        ((TextView) rl_NoConnection.findViewById(R.id.text_no_connecton)).setText(getActivity().getResources().getString(R.string.you_are_offline));
        ((TextView) rl_NoConnection.findViewById(R.id.text_no_connecton)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        ((TextView) rl_NoConnection.findViewById(R.id.text_check_connection)).setText(getActivity().getResources().getString(R.string.check_connection));
        ((TextView) rl_NoConnection.findViewById(R.id.text_check_connection)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        
        rl_NoConnection.setVisibility((InoReaderApp.isOnline()) ? View.GONE : View.VISIBLE);
    }
    
    /**
     * Implemented interface methods
     */
    @Override
    public void onThemeChanged()
    {
        setTheme();
    }
    
    @Override
    public void onActionBarTap()
    {
        // Scrolls the grid back to its first row, the header.
        grid_sections.setSelection(0);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        
        // Uses the new orientation directly with the same 2-or-3 column rule as onCreateView.
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            grid_sections.setNumColumns(2);
        else
            grid_sections.setNumColumns(3);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        Log.i("INOREADER", "DiveInCatalogFragment onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first ensures only this screen's items remain before its own menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.menu_fragment_divein_catalog, menu);
        for(int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            Drawable menuIcon;
            menuIcon = item.getIcon();
            // mutate() gives this item its own drawable state, so the tint does not spread to
            // other users of the same icon resource.
            menuIcon.mutate()
                    .setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            item.setIcon(menuIcon);
        }
        
        ActionBar mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        mActionBar.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));
        mActionBar.setDisplayHomeAsUpEnabled(true);
        // Any failure while loading or tinting the back arrow is swallowed, leaving the default up
        // indicator in place.
        try
        {
            Drawable drawBackArrow;
            drawBackArrow = getResources().getDrawable(R.drawable.ud_back_arrow_black);
            
            drawBackArrow.mutate()
                    .setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            mActionBar.setHomeAsUpIndicator(drawBackArrow);
        } catch(Exception e)
        { }
        
        mActionBar.setTitle("");
        
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        final LayoutInflater inflater1 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View customNav = inflater1.inflate(R.layout.dots_layout, null);
        // The custom view holds three dots; the first is drawn in full color and the other two at
        // 50% alpha, marking this as the first step.
        mActionBar.setCustomView(customNav, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mActionBar.setCustomView(customNav);
        ((TextView) customNav.findViewById(R.id.dot1)).setTextColor(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]);
        ((TextView) customNav.findViewById(R.id.dot2)).setTextColor(Colors.withAlpha(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], 0.5f));
        ((TextView) customNav.findViewById(R.id.dot3)).setTextColor(Colors.withAlpha(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], 0.5f));
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
        }
        return super.onOptionsItemSelected(item);
    }
    
    private void AddPopulars()
    {
        // A new task is created on every call, and its constructor shows the loading overlay
        // immediately.
        popLoad = new PopListLoad(POPULAR_ID, null);
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        popLoad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
    }
    
    @Override
    public void onPause()
    {
        // Saved before pausing so that a later onCreateView can restore the scroll position.
        stateGrid = grid_sections.onSaveInstanceState();
        super.onPause();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        Log.i("INOREADER", "DiveInCatalogFragment onResume");
        // A screen view is reported only when analytics is enabled in the settings.
        if(InoReaderApp.settings.GetEnableGoogleAnalytics())
        {
            ((InoReaderApp) getActivity().getApplication()).trackView(context, "Categories Screen");
        }
        
        // Repeats the action bar setup from onCreateOptionsMenu, so the themed bar, back arrow and
        // step dots are applied again whenever the screen resumes.
        ActionBar mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        mActionBar.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));
        mActionBar.setDisplayHomeAsUpEnabled(true);
        try
        {
            Drawable drawBackArrow;
            drawBackArrow = getResources().getDrawable(R.drawable.ud_back_arrow_black);
            
            drawBackArrow.mutate()
                    .setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            mActionBar.setHomeAsUpIndicator(drawBackArrow);
        } catch(Exception e)
        { }
        
        mActionBar.setTitle("");
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        final LayoutInflater inflater1 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View customNav = inflater1.inflate(R.layout.dots_layout, null);
        mActionBar.setCustomView(customNav, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        ((TextView) customNav.findViewById(R.id.dot1)).setTextColor(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]);
        ((TextView) customNav.findViewById(R.id.dot2)).setTextColor(Colors.withAlpha(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], 0.5f));
        ((TextView) customNav.findViewById(R.id.dot3)).setTextColor(Colors.withAlpha(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], 0.5f));
    }
    
    /**
     * Parser for the catalog response; it is used only from PopListLoad's background thread.
     */
    public class JsonInoItems
    {
        private static final String TAG_title = "title";
        private static final String TAG_iconUrl = "iconUrl";
        
        /**
         * Fetches mUrl through NetRequests and turns each entry of the "categories" array into a
         * Categories object. A null response or any exception sets success to false, and any null
         * title or iconUrl is left unset on that category.
         */
        public CategoriesResult GetInoItems(String mUrl, List<NameValuePair> mPairs)
        {
            CategoriesResult result = new CategoriesResult();
            result.success = true;
            NetRequests networkReq = new NetRequests();
            JSONObject json = null;
            try
            {
                json = networkReq.getJSONFromUrl(mUrl, mPairs);
                
                if(json == null)
                {
                    result.success = false;
                    return result;
                }
                JSONArray subscriptionList = json.getJSONArray("categories");
                
                for(int i = 0; i < subscriptionList.length(); ++i)
                {
                    JSONObject cat = subscriptionList.getJSONObject(i);
                    Categories category = new Categories();
                    
                    if(!cat.isNull(TAG_title))
                        category.title = cat.getString(TAG_title).toString();
                    if(!cat.isNull(TAG_iconUrl))
                        category.iconUrl = cat.getString(TAG_iconUrl).toString();
                    
                    result.Categories.add(category);
                }
            } catch(JSONException e)
            {
                Log.e("INOREADER", "EXCEPTION: " + e.getMessage());
                result.success = false;
                // A response that is exactly {"items":null} has no categories array, so parsing
                // throws, but this case is still reported as a success with an empty list.
                if(json != null && json.toString().equals("{\"items\":null}"))
                    result.success = true;
            } catch(Exception e)
            {
                // Network or other runtime errors also end with success false and whatever
                // categories had been parsed so far.
                Log.e("INOREADER", "EXCEPTION: " + e.getMessage());
                result.success = false;
            }
            return result;
        }
    }
    
    /**
     * One-shot loader: it fetches in the background and then replaces the shared category list on
     * the main thread.
     */
    class PopListLoad extends AsyncTask<String, int[], CategoriesResult>
    {
        String mUrl;
        List<NameValuePair> mPairs;
        
        PopListLoad(String url, List<NameValuePair> pairs)
        {
            mUrl = url;
            mPairs = pairs;
            // The constructor runs on the caller's thread, the main thread in AddPopulars, so the
            // overlay is visible before any background work starts.
            rlLoading.setVisibility(View.VISIBLE);
        }
        
        @Override
        protected CategoriesResult doInBackground(String... arg0)
        {
            JsonInoItems items = new JsonInoItems();
            CategoriesResult result = items.GetInoItems(mUrl, mPairs);
            // If the task was cancelled, the result is emptied and marked failed.
            if(isCancelled())
            {
                result.success = false;
                result.Categories.clear();
            }
            return result;
        }
        
        @Override
        protected void onPostExecute(CategoriesResult result)
        {
            rlLoading.setVisibility(View.GONE);
            
            // An expired session signs the user out instead of showing the results, and only when
            // the host is a MainActivity.
            if(InoReaderApp.expiredAuth)
            {
                if(getActivity() instanceof MainActivity)
                {
                    ((MainActivity) getActivity()).doSignOut(false);
                }
            } else
            {
                // Results are applied only while popLoad is still set, and clearing it marks this
                // result as consumed.
                if(popLoad != null)
                {
                    popLoad = null;
                    
                    // The list is cleared even on failure, so a failed fetch leaves the grid empty
                    // and the Next button state is not recomputed.
                    InoReaderApp.dataManager.mCategories.clear();
                    if(result.Categories.size() > 0)
                    {
                        for(int i = 0; i < result.Categories.size(); i++)
                            InoReaderApp.dataManager.mCategories.add(result.Categories.get(i));
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
