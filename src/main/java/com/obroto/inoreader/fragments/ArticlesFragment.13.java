package com.obroto.inoreader.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.fragment.app.Fragment;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.KeyListener;
import com.obroto.inoreader.activities.UpgradeActivity;
import com.obroto.inoreader.adapters.ArticlesAdapter;
import com.obroto.inoreader.components.RoundedImageView;
import com.obroto.inoreader.dialogs.SearchFilterDialog;
import com.obroto.inoreader.dialogs.SelectFromDictDialog;
import com.obroto.inoreader.dialogs.SelectItemDialog;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.inotypes.SearchFilter;
import com.obroto.inoreader.listviews.InoListView;
import com.obroto.inoreader.utils.Log;
import java.util.LinkedHashMap;

public class ArticlesFragment extends Fragment implements AppActionListener, KeyListener
{
    
    public View view;
    public InoListView list_articles;
    public ArticlesAdapter adapter_articles;
    
    
    
    ViewGroup headerSearch = null;
    ViewGroup headerFilter = null;
    ViewGroup headerArtTags = null;
    ViewGroup headerNoInternet = null;
    Flow flowArtTags = null;
    
    
    
    void RemoveFilterHeader() {
        if ( headerFilter == null )
            return;
        
        try {
            // The field is cleared only after a successful removal, so a failed removal keeps the
            // reference and a later call can retry.
            list_articles.removeHeaderView(headerFilter);
            headerFilter = null;
        }
        catch (Exception e) {
            Log.e("INOREADER", "RemoveFilterHeader exception: " + e.toString());
        }
    }
    
    
    void AddArtTagsHeader() {
        // The header is inflated and added only once; later calls only refresh the headers.
        if ( headerArtTags == null ) {
            headerArtTags = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.art_header_tags, list_articles, false);
            flowArtTags = headerArtTags.findViewById(R.id.flow_tags_container);
            // Passing false makes the header not selectable as a list item.
            list_articles.addHeaderView(headerArtTags, null,false);
        }
        updateHeaders(false);
    }
    
    
    void RemoveArtTagsHeader() {
        if ( headerArtTags == null )
            return;
        
        try {
            list_articles.removeHeaderView(headerArtTags);
            headerArtTags = null;
        }
        catch (Exception e) {
            Log.e("INOREADER", "RemoveArtTagsHeader exception: " + e.toString());
        }
    }
    
    
    
    void AddNoInternetHeader() {
        // Added at most once; the click opens the upgrade screen only for non-professional users
        // when the current item is saved offline.
        if ( headerNoInternet == null ) {
            headerNoInternet = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.articles_no_internet_header, list_articles, false);
            
            headerNoInternet.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if ( !InoReaderApp.dataManager.isProfessionalUser()) {
                        if (InoReaderApp.dataManager.isSavedOfflineItem(InoReaderApp.dataManager.item_id) ) {
                            Intent intent = new Intent(getActivity(), UpgradeActivity.class);
                            startActivity(intent);
                        }
                    }
                }
            });
            
            
            list_articles.addHeaderView(headerNoInternet, null,false);
        }
        
    }
    
    
    
    void RemoveNoInternetHeader() {
        if ( headerNoInternet == null )
            return;
        
        try {
            list_articles.removeHeaderView(headerNoInternet);
            headerNoInternet = null;
        }
        catch (Exception e) {
            Log.e("INOREADER", "RemoveNoInternetHeader exception: " + e.toString());
        }
    }
    
    
    int scope_idx = 0;
    
    
    
    void UpdateSearchItem() {
        Log.i("INOREADER","UpdateSearchItem: " + headerSearch);
        if ( headerSearch == null )
            return;
        
        
        try {
            
            // Clamp an out-of-range feed index to 0; an empty child list also ends at 0.
            if ( InoReaderApp.dataManager.feed_idx < 0 || InoReaderApp.dataManager.feed_idx >= InoReaderApp.dataManager.mCategoriesChild.size())
                InoReaderApp.dataManager.feed_idx = 0;
            
            
            ImageView imgView_resultsin = headerSearch.findViewById(R.id.img_resultsin);
            imgView_resultsin.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            
            showResultsInImage((RoundedImageView) headerSearch.findViewById(R.id.img_resultsin));
            
            ((TextView)headerSearch.findViewById(R.id.tv_title_resultsin)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            
            // GET TITLE OF NEWS SOURCE ITEM
            String itemTitle = "";
            // scope_idx 0 searches inside a chosen feed, folder or tag; 1 searches public
            // articles, whose title comes from articlesFrom (0 all, 1 popular, 2 most popular).
            // Any other articlesFrom leaves the title empty.
            if ( scope_idx == 0 ) {
                itemTitle = InoReaderApp.dataManager.searchFilter.resultsInTitle;
            }
            else if ( scope_idx == 1 ) {
                int articlesFrom = InoReaderApp.dataManager.searchFilter.articlesFrom;
                if ( articlesFrom == 0 )
                    itemTitle = getResources().getString(R.string.text_all_sites);
                else if ( articlesFrom == 1 )
                    itemTitle = getResources().getString(R.string.text_popular_sites);
                else if ( articlesFrom == 2 )
                    itemTitle = getResources().getString(R.string.text_most_popular_sites);
            }
            ((TextView)headerSearch.findViewById(R.id.tv_title_resultsin)).setText(itemTitle);
            
            
            /// SET ARROW TO SELECT NEWS SOURCE ITEM
            ImageView imgView_button_arrow_down = headerSearch.findViewById(R.id.button_arrow_down);
            imgView_button_arrow_down.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            
            
            /// SEPARATOR UNDER SEARCH IN
            LinearLayout ll_separator_resultsin = headerSearch.findViewById(R.id.ll_separator_resultsin);
            ll_separator_resultsin.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
            
            
            TextView articlesCountTextView = (TextView) headerSearch.findViewById(R.id.text_articles_count);
            // The count gets a "+" unless foundExact is 1, e.g. 500 found and not exact shows
            // "500+ results".
            articlesCountTextView.setText(InoReaderApp.dataManager.articlesFound + ((InoReaderApp.dataManager.foundExact==1) ? "" : "+") + " " + getResources().getString(R.string.text_results));
            // INVISIBLE rather than GONE keeps the header layout steady when there are no results.
            articlesCountTextView.setVisibility(InoReaderApp.dataManager.articlesFound > 0 ? View.VISIBLE : View.INVISIBLE);
            
            
            
            LinearLayout ll_resultsin_content = headerSearch.findViewById(R.id.ll_resultsin_content);
            // The listener is replaced on every update, so repeated calls never stack handlers.
            ll_resultsin_content.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The filter is created lazily on first click, seeded with the current item as
                    // the search scope.
                    if ( InoReaderApp.dataManager.searchFilter == null ) {
                        InoReaderApp.dataManager.searchFilter = new SearchFilter();
                        
                        InoReaderApp.dataManager.searchFilter.resultsInId = InoReaderApp.dataManager.item_id;
                        InoReaderApp.dataManager.searchFilter.resultsInTitle = InoReaderApp.dataManager.item_title;
                    }
                    
                    
                    if ( scope_idx == 0 ) {
                        SelectItemDialog dialog = new SelectItemDialog();
                        
                        dialog.show(getActivity(), InoReaderApp.dataManager.searchFilter.resultsInId, InoReaderApp.dataManager.searchFilter.resultsInTitle, new SelectItemDialog.OnSelectItemDismissListener() {
                            @Override
                            public void onSelectItemDismissed(String id, String title) {
                                // Selecting the item that is already chosen does nothing, so no
                                // redundant fetch starts.
                                if ( !InoReaderApp.dataManager.searchFilter.resultsInId.equals(id)) {
                                    InoReaderApp.dataManager.searchFilter.resultsInId = id;
                                    InoReaderApp.dataManager.searchFilter.resultsInTitle = title;
                                    
                                    ((TextView)headerSearch.findViewById(R.id.tv_title_resultsin)).setText(InoReaderApp.dataManager.searchFilter.resultsInTitle);
                                    
                                    showResultsInImage((RoundedImageView) headerSearch.findViewById(R.id.img_resultsin));
                                    
                                    // Reset paging state (done flag, continuation token, request
                                    // token and database offset) before fetching, so the new scope
                                    // starts from the first page instead of continuing the old
                                    // one.
                                    InoReaderApp.dataManager.mDone = false;
                                    InoReaderApp.dataManager.continuation = "";
                                    InoReaderApp.dataManager.art_req_nt = "";
                                    InoReaderApp.dataManager.dbOfset = 0;
                                    
                                    GetArticles(true); //true -- Get articles
                                }
                            }
                        });
                    }
                    else if ( scope_idx == 1 ) {
                        // LinkedHashMap keeps insertion order so the dialog lists the choices 0,
                        // 1, 2 in this order; keys match articlesFrom values as strings.
                        LinkedHashMap<String, String> dict = new LinkedHashMap<String, String>();
                        dict.put("0", getResources().getString(R.string.text_all_sites));
                        dict.put("1", getResources().getString(R.string.text_popular_sites));
                        dict.put("2", getResources().getString(R.string.text_most_popular_sites));
                        
                        
                        SelectFromDictDialog dlg = new SelectFromDictDialog();
                        
                        dlg.show(getActivity(), getResources().getString(R.string.text_articles_from), ""+InoReaderApp.dataManager.searchFilter.articlesFrom, dict, new SelectFromDictDialog.OnSelectFromDictDismissListener() {
                            @Override
                            public void onSelectFromDictDismissed( String key ) {
                                // Start from the current value so an unparsable key leaves
                                // articlesFrom unchanged and no reload happens.
                                int val = InoReaderApp.dataManager.searchFilter.articlesFrom;
                                try {
                                    val = Integer.parseInt(key);
                                }
                                catch (NumberFormatException e) {}
                                
                                
                                // Reload only when the chosen source differs; picking the current
                                // entry does nothing.
                                if ( InoReaderApp.dataManager.searchFilter.articlesFrom !=  val ) {
                                    InoReaderApp.dataManager.searchFilter.articlesFrom = val;
                                    
                                    ((TextView)headerSearch.findViewById(R.id.tv_title_resultsin)).setText(dict.get(key));
                                    
                                    showResultsInImage((RoundedImageView) headerSearch.findViewById(R.id.img_resultsin));
                                    
                                    // Same paging reset as for a changed source item; without it
                                    // the request would resume from the previous scope's position.
                                    InoReaderApp.dataManager.mDone = false;
                                    InoReaderApp.dataManager.continuation = "";
                                    InoReaderApp.dataManager.art_req_nt = "";
                                    InoReaderApp.dataManager.dbOfset = 0;
                                    
                                    GetArticles(true); //true -- Get articles
                                }
                            }
                        });
                    }
                }
            });
            
            
            
            ImageView searchFilterImageView = (ImageView) headerSearch.findViewById(R.id.button_search_filter);
            
            
            // The filter icon uses the active color whenever the filter differs from the default,
            // as a hint that results are narrowed.
            searchFilterImageView.setColorFilter(InoReaderApp.dataManager.isDefaultFilter(InoReaderApp.dataManager.search_global) ? Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme] : Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            
            searchFilterImageView.setVisibility(View.VISIBLE);
            searchFilterImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    
                    Log.i("INOREADER", "SEARCH FILTER");
                    
                    // Same lazy creation as the scope click, so the snapshot below always copies a
                    // non-null filter.
                    if ( InoReaderApp.dataManager.searchFilter == null ) {
                        InoReaderApp.dataManager.searchFilter = new SearchFilter();
                        
                        InoReaderApp.dataManager.searchFilter.resultsInId = InoReaderApp.dataManager.item_id;
                        InoReaderApp.dataManager.searchFilter.resultsInTitle = InoReaderApp.dataManager.item_title;
                    }
                    
                    
                    // Copy the filter before the dialog edits it in place; the dismiss callback
                    // compares against this copy to decide whether a new search is needed.
                    lastSearchFilter = new SearchFilter(InoReaderApp.dataManager.searchFilter);
                    
                    
                    SearchFilterDialog dlg = new SearchFilterDialog();
                    dlg.show( getActivity(), new  SearchFilterDialog.OnSearchFilterDismissListener()  {
                        @Override
                        public void onSearchFilterDismissed() {
                            
                            Log.i("INOREADER", "SEARCH FILTER DISMISSED");
                            
                            // A dismissal only triggers a reload when at least one filter field
                            // differs from the snapshot taken on open, so closing the dialog
                            // unchanged keeps the current results and paging state.
                            if (lastSearchFilter == null
                                || !lastSearchFilter.resultsInId.equals(InoReaderApp.dataManager.searchFilter.resultsInId)
                                || lastSearchFilter.articlesFrom != (InoReaderApp.dataManager.searchFilter.articlesFrom)
                                || lastSearchFilter.match != (InoReaderApp.dataManager.searchFilter.match)
                                || lastSearchFilter.searchIn != (InoReaderApp.dataManager.searchFilter.searchIn)
                                || lastSearchFilter.sortBy != (InoReaderApp.dataManager.searchFilter.sortBy)
                                || lastSearchFilter.age != (InoReaderApp.dataManager.searchFilter.age)
                                || lastSearchFilter.rangeFrom != (InoReaderApp.dataManager.searchFilter.rangeFrom)
                                || lastSearchFilter.rangeTo != (InoReaderApp.dataManager.searchFilter.rangeTo)
                                || !lastSearchFilter.sl.equals(InoReaderApp.dataManager.searchFilter.sl)) {
                                
                                adapter_articles.notifyDataSetChanged();
                                // Same paging reset as the scope dialogs, so the changed filter is
                                // fetched from the start.
                                InoReaderApp.dataManager.mDone = false;
                                InoReaderApp.dataManager.continuation = "";
                                InoReaderApp.dataManager.art_req_nt = "";
                                InoReaderApp.dataManager.dbOfset = 0;
                                
                                GetArticles(true); //true -- get articles
                            }
                            // Clear the snapshot so a later dismissal with no new snapshot counts
                            // as changed and reloads.
                            lastSearchFilter = null;
                        }});
                }
            });
            
            
        }
        catch (Exception e) {
            Log.e("INOREADER", "UpdateSearchItem exception: " + e.toString());
        }
        
    }
    
    
    SearchFilter lastSearchFilter;
    
    /**
     * Defaults suit a tinted drawable icon; branches that load a remote icon switch to FIT_CENTER,
     * clear the tint and enable rounding.
     */
    void showResultsInImage( RoundedImageView imgView ) {
        imgView.setScaleType(ImageView.ScaleType.CENTER);
        imgView.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        imgView.notRounded = true;
        
        
        if ( scope_idx == 1 ) {
            imgView.setImageResource(R.drawable.ud_search_public_articles);
            return;
        }
        
        
        // RESULTS IN FEED / FOLDER / TAG/ ...
        if ( InoReaderApp.dataManager.searchFilter.resultsInId.startsWith("state/com.google/root") ) {
            imgView.setImageResource(R.drawable.ud_main_nav_news_feed_black);
        }
        else if ( InoReaderApp.dataManager.searchFilter.resultsInId.startsWith("state/com.google/starred") ) {
            imgView.setImageResource(R.drawable.ud_main_nav_read_later_black);
        }
        else if ( InoReaderApp.dataManager.searchFilter.resultsInId.startsWith("state/com.google/saved-web-pages") ) {
            imgView.setImageResource(R.drawable.ud_saved_web_pages);
        }
        else if ( InoReaderApp.dataManager.searchFilter.resultsInId.startsWith("state/com.google/tags") ) {
            imgView.setImageResource(R.drawable.ud_tree_all_tags);
        }
        else if ( InoReaderApp.dataManager.searchFilter.resultsInId.startsWith("state/com.google/searches") ) {
            imgView.setImageResource(R.drawable.ud_tree_all_active_searches);
        }
        else {
            
            InoTagSubscription selTagSubs = null;
            // Linear search for the first item with a matching id; if none matches, the image
            // keeps whatever it showed before, with the default scale and tint.
            for ( InoTagSubscription item : InoReaderApp.dataManager.mDownloadedItems ) {
                if ( item.id.equals(InoReaderApp.dataManager.searchFilter.resultsInId)) {
                    selTagSubs = item;
                    break;
                }
            }
            
            
            if ( selTagSubs != null ) {
                
                // FEED SUBSCRIPTION
                if ( selTagSubs.id.startsWith("feed/") ) {
                    
                    // Newsletter feeds get a fixed inbox icon instead of a remote feed icon.
                    if ( selTagSubs.feedType.equals("user_newsletter")) {
                        imgView.setImageResource(R.drawable.ud_inbox);
                    }
                    else {
                        imgView.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
                        imgView.setColorFilter(Color.TRANSPARENT);
                        imgView.notRounded = false;
                        
                        InoReaderApp.dataManager.imageLoader.DisplayUrl(selTagSubs.iconUrl, imgView);
                    }
                }
                 
                // LABEL: TAG / ACTIVE SEARCH / FOLDER
                else if (selTagSubs.id.contains("/label/")) {
                    if (selTagSubs.type.equals("tag")) {
                        imgView.setImageResource(R.drawable.ud_tags_tag);
                    }
                    else if (selTagSubs.type.equals("active_search")) {
                        imgView.setImageResource(R.drawable.ud_tree_active_search);
                    }
                    else {
                        imgView.setImageResource(R.drawable.ud_folder_choose);
                    }
                }
                // USER TEAM / USER CHANNEL
                else if ( selTagSubs.id.startsWith("user/-/team/") || selTagSubs.id.startsWith("user/-/channel/")) {
                    imgView.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
                    imgView.setColorFilter(Color.TRANSPARENT);
                    imgView.notRounded = false;
                    
                    InoReaderApp.dataManager.imageLoader.DisplayUrl(selTagSubs.iconUrl, imgView);
                }
            }
        }
        
    }
    
    
    
    void createActiveSearch() {
        // The integer picks the action: 0 creates an active search, 1 subscribes to a channel.
        new CreateActionTask(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }
    
    
    
    
    void subscribeToChannel() {
        new CreateActionTask(1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }
    
    
    
    public boolean getInoItems(String orig) {
        // Only one load runs at a time: a call while loading returns false without starting a
        // task.
        if ( InoReaderApp.dataManager.mMainLoading )
            return false;
        
        Log.i("INOREADER", "getInoItems");
        // The loading flag is set before the online check, so when offline or on a connection
        // problem it stays true and every later call returns false at the guard above until
        // something else clears it.
        InoReaderApp.dataManager.mMainLoading = true;
        
        // If not connected to Internet, return
        if (!InoReaderApp.isOnline() || InoReaderApp.dataManager.connectionProblem)
            return false;
        
        // Returns true only when a task was actually started.
        new GetInoItemsTask(orig).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        
        return true;
    }
    
}
