package com.obroto.inoreader.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import androidx.fragment.app.Fragment;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.fragments.ArtPop;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.swipelist.BaseSwipeAdapter;
import com.obroto.inoreader.swipetoloadlayout.SwipeToLoadLayout;
import com.obroto.inoreader.utils.Log;
import java.util.LinkedHashMap;
import java.util.Vector;

public class ArticlesAdapter extends BaseSwipeAdapter {
    public class PositionPair {
        public int offset;
        public int count;
        PositionPair(int offset, int count){
            this.offset = offset;
            this.count = count;
        }
    }
    private final Vector<InoFeedArticle> data;
    private LayoutInflater inflater = null;
    private Activity activity=null;
    private Fragment  fragment=null;
    private SwipeToLoadLayout refresh;
    boolean isLogged = true;
    boolean isChrome = false;
    boolean isArtPop = false;
    boolean boldTexts = false;

    int displayWidth;
    int displayHeight;
    int cardImageMaxSize = 200;

    public int maxLines;
    int MAX_SMALL_LENTGTH;
    int MAX_SMALL_LENTGTH_PORTRAIT;
    int MAX_SMALL_LENTGTH_LANSCAPE;

    public int titleSize;
    public int contentSize;
    public int nickSize;
    public int dateSize;
    int dataSize = 0;
    String newTag = "";
    public int showActionsIdx = -1;
    public int viewType;
    public int cardsPerRow = 1;
    public int listScrollState = 0;
    float readAlpha = 0.5f;
    // row index -> first article offset and number of articles in that row (grouped cards)
    LinkedHashMap<Integer, PositionPair> mapCards = new LinkedHashMap<>();

    public ArticlesAdapter(Activity activity, Fragment fragment, SwipeToLoadLayout refresh, Vector<InoFeedArticle> data)
    {
        viewType = InoReaderApp.dataManager.modeSearch ? 1 : InoReaderApp.dataManager.viewType;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        this.fragment = fragment;
        this.refresh = refresh;
        isLogged = InoReaderApp.dataManager.isLogged();
        isChrome = InoReaderApp.isChromeOS();
        this.data = data;
        dataSize = data.size();
        initFontSizes();
        isArtPop = fragment instanceof ArtPop;


        // Starred, trending and saved-page streams, and the non-subscribed ArtPop case, render
        // text in bold.
        boldTexts = InoReaderApp.dataManager.item_id.endsWith("state/com.google/starred")
                || InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending")
                || InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages")
                || (isArtPop && !InoReaderApp.isSubscribed);

        int pairOffset = 0;
        // cardsPerRow still holds its initial 1 here, so this stays a plain count until
        // notifyDataSetChanged runs with a larger value.
        if (viewType == 2 && cardsPerRow > 1 && dataSize > 1) {
            pairOffset = data.lastElement().visual < 0? 1:0;
            dataSize = (dataSize - 1 - pairOffset)/cardsPerRow + 1 + pairOffset;
        }

        Display display = this.activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The card image limit is the full display width in pixels, reread only when the adapter
        // is built.
        cardImageMaxSize = size.x;
        displayWidth =size.x;
        displayHeight =size.y;

        initMaxLegth();

        readAlpha =Colors.currentTheme == 0? 0.5F:0.4F;
    }

    @Override
    public boolean isEnabled(int position) {
        try {
            // Rows are never clickable while articles load or in card view. In the other views,
            // only entries with a non-negative visual are clickable.
            if (InoReaderApp.dataManager.mArticlesLoading || viewType == 2)
                return false;
            else
                return (data.get(position).visual >= 0);
        } catch (Exception e){
            return false;
        }
    }

    public void free(){
        mapCards.clear();
        mapCards = null;
        activity=null;
       fragment=null;
        refresh=null;
    }

    @Override
    public int getCount() {
        return dataSize;
    }

    // overriden to adjust cards count
    @Override
    public void notifyDataSetChanged(){
        int pairOffset = 0;
        initFontSizes();
        viewType = InoReaderApp.dataManager.modeSearch ? 1 : InoReaderApp.dataManager.viewType;
        readAlpha =Colors.currentTheme == 0? 0.5F:0.4F;

        Log.i("BBB", "=== ArticlesAdapter notifyDataSetChanged :["+data.size()+"]["+InoReaderApp.dataManager.mListInoArticles.size()+"]["+viewType+"]["+cardsPerRow+"]");
        // Open swipe items are closed before the count changes, so none stays open on a shifted
        // position.
        closeAllItems();

        dataSize = data.size();
        if (viewType == 2 && cardsPerRow > 1 && dataSize > 1) {
            pairOffset = data.lastElement().visual < 0? 1:0;
            // This gives the number of card rows. A trailing entry with a negative visual keeps a
            // row of its own. For example, 7 entries, the last negative, and cardsPerRow 2 give
            // (7-1-1)/2+1+1 = 4, which is three pairs plus the trailing row.
            dataSize = (dataSize - 1 - pairOffset)/cardsPerRow + 1 + pairOffset;
        }
        boldTexts = InoReaderApp.dataManager.item_id.endsWith("state/com.google/starred")
                || InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending")
                || InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages")
                || (isArtPop && !InoReaderApp.isSubscribed);


        isLogged = InoReaderApp.dataManager.isLogged();

        // free() sets mapCards to null, so a refresh after free skips grouping instead of
        // throwing.
        if (mapCards != null) {
            mapCards.clear();
            if (viewType == 2 && InoReaderApp.settings.GetArticlesGroup() != 0) {
                int pos = 0;
                int i = 0;
                while (pos < data.size()) {
                    int count;
                    int next;
                    // Entries with a negative visual or visual 1001/1002 always get a row of their
                    // own, with count 1.
                    if (data.get(pos).visual < 0 || data.get(pos).visual == 1001 || data.get(pos).visual == 1002) {
                        next = pos + 1;
                        count = 1;
                    } else {
                        // Only consecutive visual 0 entries are grouped, at most cardsPerRow per
                        // row. Any other visual is skipped and gets no row at all.
                        if (cardsPerRow > 0 && data.get(pos).visual == 0) {
                            int pos2 = pos;
                            int count2 = 0;
                            // The scan stops early at a non-zero visual, so a row can hold fewer
                            // than cardsPerRow cards. For example, with visuals 0,0,5,0 and
                            // cardsPerRow 3, the rows are (offset 0, count 2) and (offset 3, count
                            // 1).
                            for (; pos2 < data.size() && count2 < cardsPerRow && data.get(pos2).visual == 0; pos2++) {
                                count2++;
                            }
                            count = count2;
                            next = pos2;
                        } else {
                            pos++;
                            continue;
                        }
                    }
                    mapCards.put(i, new PositionPair(pos, count));
                    pos = next;
                    i++;
                }
                // When grouping is on, the row count comes from the map and replaces the formula
                // result above.
                dataSize = mapCards.size();
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        if(viewType == 0){
            return R.id.art_item_list_swipe;
        }
        if(viewType == 1) {
            return R.id.art_item_magazine_swipe;
        }

        // Card view and any other view type have no swipe layout.
        return 0;
    }
}
