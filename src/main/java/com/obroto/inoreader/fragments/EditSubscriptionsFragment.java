/*
 * Shows a reorderable list of subscriptions and folders, either at the top level (empty folder_id)
 * or inside one folder, and sends a new ordering to the server when the user drags a row. initList
 * rebuilds the shared mItemArray from InoReaderApp.dataManager.mDownloadedItems, either sorted by
 * prefix and title when alphabetical sorting is on, or in the order given by a preference string
 * of 8-character sort ids. A drag that changes position calls sendNewPreference, which
 * concatenates the rows' sort ids and posts them through SendPreferenceTask. A local ITEMS_UPDATED
 * broadcast rebuilds the list, and onDestroy broadcasts RELOAD_ITEMS when the order or sort mode
 * changed.
 */
package com.obroto.inoreader.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.adapters.EditSubscriptionsAdapter;
import com.obroto.inoreader.dragdroplist.DragItem;
import com.obroto.inoreader.dragdroplist.DragListView;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.jellytogglebutton.JellyToggleButton;
import com.obroto.inoreader.jellytogglebutton.State;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class EditSubscriptionsFragment extends Fragment {
    /**
     * Empty means the top-level list is edited; otherwise it is matched against item ids in
     * initList to find folderItem.
     */
    public String folder_id = "";
    /**
     * Id of the row to scroll to when the view opens; initList returns its index, or -1 when empty
     * or not found.
     */
    public String shown_folder_id = "";
    private RelativeLayout rlSwitch;
    private TextView txtSwitch;
    private JellyToggleButton swSwitch;
    EditSubscriptionsAdapter listAdapter;
    private LocalBroadcastManager bManager;
    private BroadcastReceiver bReceiver;

    public EditSubscriptionsFragment() {
    }

    /**
     * Set by initList only when an item's id equals folder_id and never cleared there;
     * sendNewPreference uses null to choose the root stream.
     */
    public InoTagSubscription folderItem = null;
        /**
         * Builds the floating view shown while a row is dragged by copying the pressed row's look
         * onto it.
         */
        private static class MyDragItem extends DragItem {
            public MyDragItem(Context context, int layoutId) {
                super(context, layoutId);
            }
            @Override
            public void onBindDragView(View clickedView, View dragView) {
                // The subscription image must hold a BitmapDrawable, or this cast throws while the
                // drag starts.
                Bitmap bmp = ((BitmapDrawable)((ImageView)clickedView.findViewById(R.id.image_subscription)).getDrawable()).getBitmap();

                ((ImageView)dragView.findViewById(R.id.image_subscription)).setImageBitmap(bmp);
                ((ImageView)dragView.findViewById(R.id.image_subscription)).setColorFilter(((ImageView)clickedView.findViewById(R.id.image_subscription)).getColorFilter());
                ((TextView)dragView.findViewById(R.id.text)).setText(((TextView)clickedView.findViewById(R.id.text)).getText());
                ((TextView)dragView.findViewById(R.id.text_unread)).setText(((TextView)clickedView.findViewById(R.id.text_unread)).getText());
                ((ImageView)dragView.findViewById(R.id.image)).setColorFilter(((ImageView)clickedView.findViewById(R.id.image)).getColorFilter());
                ((TextView)dragView.findViewById(R.id.text)).setTextColor(((TextView)clickedView.findViewById(R.id.text)).getTextColors().getDefaultColor());
                ((TextView)dragView.findViewById(R.id.text_unread)).setTextColor(((TextView)clickedView.findViewById(R.id.text_unread)).getTextColors().getDefaultColor());
                // Lifts the dragged copy by 4 density-independent pixels, for example 12 px at
                // density 3.0.
                dragView.setElevation(clickedView.getResources().getDisplayMetrics().density * 4);
                dragView.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
            }
        }
        private DragListView mDragListView;
         /**
          * Handed to the adapter in setupListRecyclerView and refilled in place by initList, so a
          * rebuild only needs a notify on the adapter; each pair's key is the row's position at
          * build time, counting from 0.
          */
         private ArrayList<Pair<Long, InoTagSubscription>> mItemArray = new ArrayList<>();
         /**
          * Set whenever the sort mode changes or a send is started, so onDestroy asks the rest of
          * the app to reload items.
          */
         private boolean itemsOrderChanged=false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs and the action bar gets this screen's title and
        // icons.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_edit_subscriptions, container, false);
        v.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        mDragListView = (DragListView) v.findViewById(R.id.drag_list_view);
        mDragListView.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        DragListView.DragListListenerAdapter listener = new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // Dropping a row back where it started sends nothing; any real move uploads the
                // whole current order.
                if (fromPosition != toPosition) {
                    sendNewPreference();
                }

            }
        };
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        // Manual order only makes sense when the list is not derived alphabetically, so dragging
        // is turned off in that mode.
        mDragListView.setDragEnabled(!InoReaderApp.settings.GetSortAlphabetically());
        mDragListView.setDragListListener(listener);
        rlSwitch = (RelativeLayout)v.findViewById(R.id.rl_switch);
        txtSwitch = (TextView)v.findViewById(R.id.text_switch);
        swSwitch= (JellyToggleButton)v.findViewById(R.id.sw_switch);
        swSwitch.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
        swSwitch.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
        swSwitch.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
        swSwitch.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);

        // Sets the toggle to the stored setting without animation, so the state listener below
        // reacts to user changes only.
        swSwitch.setCheckedImmediately(InoReaderApp.settings.GetSortAlphabetically(), false);
        swSwitch.setOnStateChangeListener(new JellyToggleButton.OnStateChangeListener() {
            @Override
            public void onStateChange(float progress, State state, JellyToggleButton jtb) {
                // react only once the toggle animation has settled
                if(progress!=0&&progress!=1){
                    return;
                }
                InoReaderApp.settings.SetSortAlphabetically(swSwitch.isChecked());
                initList();
                listAdapter.notifyDataSetChanged_();
                // A changed sort mode also changes what other screens should show, so a reload
                // broadcast is sent from onDestroy.
                itemsOrderChanged=true;
            }
        });
        txtSwitch.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        v.findViewById(R.id.ll_divider).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        rlSwitch.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        rlSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the row flips the toggle, which then reaches the state
                // listener above.
                swSwitch.setChecked(!swSwitch.isChecked());
            }
        });

        // Runs before setupListRecyclerView so the adapter is created over an already-filled list;
        // listAdapter is still null here.
        int selIdx = initList();

        setupListRecyclerView();
        if(selIdx>=0) {
            // Posted so the scroll happens after the list has attached its adapter and laid out.
            mDragListView.post(new Runnable() {
                @Override
                public void run() {
                    mDragListView.getRecyclerView().scrollToPosition(selIdx);
                }
            });
        }


        bReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action.equals("com.obroto.inoreader.ITEMS_UPDATED")) {
                    Log.i("INOREADER", "Broadcast receive: RELOAD_ITEMS");
                    // When the adapter has just deleted a row it sets itemDeleted; that one
                    // broadcast is skipped and the flag cleared instead of rebuilding.
                    if(listAdapter!=null&&listAdapter.itemDeleted){
                        listAdapter.itemDeleted=false;
                    } else {
                        initList();
                        listAdapter.notifyDataSetChanged_();
                    }
                }
            }
        };
        // Registered after the adapter exists, so the else branch can call listAdapter;
        // unregistered in onDestroy.
        bManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obroto.inoreader.ITEMS_UPDATED");
        bManager.registerReceiver(bReceiver, intentFilter);
        return v;
    }

    private void setupListRecyclerView() {
        mDragListView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The same mItemArray instance is shared with the adapter; R.id.image is given to it as
        // the drag handle view id.
        listAdapter = new EditSubscriptionsAdapter(mItemArray, R.layout.item_edit_subscriptions, R.id.image, false, getActivity());
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(false);
        // Uses MyDragItem so the floating row keeps the pressed row's image, texts and colours.
        mDragListView.setCustomDragItem(new MyDragItem(getContext(), R.layout.item_edit_subscriptions));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_edit_subscriptions, menu);

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        ColorDrawable colorDrawable = new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]);
        actionBar.setBackgroundDrawable(colorDrawable);
        actionBar.setDisplayHomeAsUpEnabled(true);

        try{
            // A close icon for the top-level list and a back arrow inside a folder; mutate keeps
            // the tint from spreading to other users of the drawable, and any failure leaves the
            // default indicator.
            Drawable d= getResources().getDrawable(folder_id.isEmpty()?R.drawable.ic_close_black_24dp:R.drawable.ud_back_arrow_black);
            Drawable dm = d.mutate();
            dm.setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            actionBar.setHomeAsUpIndicator(dm);
        }catch (Exception e){

        }


        // Tints every menu icon with the top bar text colour for the current theme; items without
        // an icon are skipped.
        for(int i=0; i<menu.size(); i++){
            MenuItem it = menu.getItem(i);
            Drawable dr = it.getIcon();
            if(dr != null) {
                Drawable dm = dr.mutate();
                dm.setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
                it.setIcon(dm);
            }
        }

        Spannable text = new SpannableString(getResources().getString(R.string.menu_item_edit_subscriptions));
        // The title is set as a span so its colour follows the theme instead of the action bar
        // style.
        text.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(text);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears and refills mItemArray for the current folder and sort mode, turns dragging on or off
     * to match, and returns the index of shown_folder_id or -1. sortID is incremented after each
     * add, so sortID-1 is the new row's index: after the third add sortID is 3 and retval becomes
     * 2.
     */
    private int initList() {
        int retval=-1;
        long sortID=0;
        mItemArray.clear();
        if (folder_id == null || folder_id.isEmpty()) {
            if(InoReaderApp.settings.GetSortAlphabetically()){
                Vector<InoTagSubscription> mItems = new Vector<>();
                for (InoTagSubscription ti : InoReaderApp.dataManager.mDownloadedItems) {
                    // At the top level the alphabetical list holds folders plus feeds that belong
                    // to no category.
                    if(ti.type.equals("folder")||(ti.inoCategories.size()==0&&ti.id.startsWith("feed/"))){
                        mItems.add(ti);
                    }
                }
                Collections.sort(mItems, new Comparator<InoTagSubscription>() {
                    @Override
                    public int compare(InoTagSubscription item1, InoTagSubscription item2) {
                        // Ids must be at least three characters long. The comparison is negated,
                        // so items whose three-character prefix sorts later come first, and items
                        // sharing a prefix are ordered by title ignoring case.
                        int compareCategory = -item1.id.substring(0, 3).compareTo(item2.id.substring(0, 3));
                        if (compareCategory == 0)
                            return item1.title.compareToIgnoreCase(item2.title);
                        else
                            return compareCategory;
                    }
                });
                for(InoTagSubscription i: mItems){
                    mItemArray.add(new Pair<Long, InoTagSubscription>(sortID++, i));
                    if(!shown_folder_id.isEmpty()&&shown_folder_id.equals(i.id)){
                        retval=(int)sortID-1;
                    }
                }
            }else {
                // the preference string is a sequence of 8-character sort ids
                int i = 0;
                // The string's length must be a multiple of 8, or substring runs past its end; a
                // length of 24 gives sort ids at 0, 8 and 16.
                while (i < InoReaderApp.dataManager.root_preference.length()) {
                    String sid = InoReaderApp.dataManager.root_preference.substring(i, i + 8);
                    for (int j = 0; j < InoReaderApp.dataManager.mDownloadedItems.size(); j++) {
                        // Every downloaded item with this sort id is added if it is a feed or a
                        // label folder, so one sort id can add more than one row and an unmatched
                        // id adds none.
                        if (sid.equals(InoReaderApp.dataManager.mDownloadedItems.get(j).sortid)
                                && (InoReaderApp.dataManager.mDownloadedItems.get(j).id.startsWith("feed/")
                                || (InoReaderApp.dataManager.mDownloadedItems.get(j).id.contains("/label")
                                && InoReaderApp.dataManager.mDownloadedItems.get(j).type.equals("folder")))) {
                            mItemArray.add(new Pair<Long, InoTagSubscription>(sortID++, InoReaderApp.dataManager.mDownloadedItems.get(j)));
                            if(!shown_folder_id.isEmpty()&&shown_folder_id.equals(InoReaderApp.dataManager.mDownloadedItems.get(j).id)){
                                retval=(int)sortID-1;
                            }
                        }
                    }
                    i += 8;
                }
            }
        } else {
            for(InoTagSubscription fi: InoReaderApp.dataManager.mDownloadedItems){
                if(fi.id.equals(folder_id)){
                    folderItem=fi;
                    break;
                }
            }

            // If no item has folder_id as its id, folderItem stays as it was and, when null, the
            // list is left empty.
            if(folderItem!=null){
                if(InoReaderApp.settings.GetSortAlphabetically()){
                    Vector<InoTagSubscription> mItems = new Vector<>();
                    for (InoTagSubscription ti : InoReaderApp.dataManager.mDownloadedItems) {
                        for (int nCategory = 0; nCategory < ti.inoCategories.size(); nCategory++) {
                            // A feed belongs to the folder when any of its category labels equals
                            // the folder's title.
                            if(ti.id.startsWith("feed/")&& ti.inoCategories.get(nCategory).label.equals(folderItem.title)){
                                mItems.add(ti);
                            }
                        }
                    }
                    Collections.sort(mItems, new Comparator<InoTagSubscription>() {
                        @Override
                        public int compare(InoTagSubscription item1, InoTagSubscription item2) {
                            int compareCategory = -item1.id.substring(0, 3).compareTo(item2.id.substring(0, 3));
                            if (compareCategory == 0)
                                return item1.title.compareToIgnoreCase(item2.title);
                            else
                                return compareCategory;
                        }
                    });
                    for(InoTagSubscription i: mItems){
                        mItemArray.add(new Pair<Long, InoTagSubscription>(sortID++, i));
                        if(!shown_folder_id.isEmpty()&&shown_folder_id.equals(i.id)){
                            retval=(int)sortID-1;
                        }
                    }

                } else {
                    int i = 0;
                    // Same 8-character walk as the top-level branch, over the folder's own
                    // preference string; this branch never sets retval, so no row is scrolled to.
                    while (i < folderItem.preference.length()) {
                        String sid = folderItem.preference.substring(i, i + 8);
                        for (int j = 0; j < InoReaderApp.dataManager.mDownloadedItems.size(); j++) {
                            if (sid.equals(InoReaderApp.dataManager.mDownloadedItems.get(j).sortid)
                                    && (InoReaderApp.dataManager.mDownloadedItems.get(j).id.startsWith("feed/")
                                    || (InoReaderApp.dataManager.mDownloadedItems.get(j).id.contains("/label")
                                    && InoReaderApp.dataManager.mDownloadedItems.get(j).type.equals("folder")))) {
                                mItemArray.add(new Pair<Long, InoTagSubscription>(sortID++, InoReaderApp.dataManager.mDownloadedItems.get(j)));
                            }
                        }
                        i += 8;
                    }
                }


            }


        }
        // Repeated here because initList also runs from the toggle and the broadcast receiver,
        // after onCreateView has set the first value.
        mDragListView.setDragEnabled(!InoReaderApp.settings.GetSortAlphabetically());

        return retval;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both are null if the view was never created, so nothing is unregistered then.
        if(bManager!=null&&bReceiver!=null)
            bManager.unregisterReceiver(bReceiver);
        if(itemsOrderChanged){
            Intent bIntent = new Intent("com.obroto.inoreader.RELOAD_ITEMS");
            // Uses the application context, since the activity may already be going away during
            // onDestroy.
            LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(bIntent);
        }
    }

    /**
     * Sends the current row order for the shown folder, or for the root stream when folderItem is
     * null. While offline it only shows a red toast for 3000 ms and sends nothing.
     */
    void sendNewPreference(){
        if(!InoReaderApp.isOnline()){
            InoToast.show(getActivity(), getActivity().getResources().getString(R.string.articles_available_online_mode), Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
            return;
        }
        String newSidList = "";
        for (Pair<Long, InoTagSubscription> p : mItemArray) {
            InoTagSubscription item = p.second;
            // The value is the plain concatenation of each row's sort id, so three rows give a
            // 24-character string in list order.
            newSidList += item.sortid;
        }

        String url = InoReaderApp.server_address + "preference/stream/set";
        List<NameValuePair> pairs = new ArrayList<>();
        if(folderItem==null)
            pairs.add(new NameValuePair("s", "user/-/state/com.google/root"));
        else
            pairs.add(new NameValuePair("s", folderItem.id));
        pairs.add(new NameValuePair("k", "subscription-ordering"));
        pairs.add(new NameValuePair("v", newSidList));
        pairs.add(new NameValuePair("AppId", "YOUR_APP_ID"));
        pairs.add(new NameValuePair("AppKey", "YOUR_APP_KEY"));
        SendPreferenceTask sendTask = new SendPreferenceTask(url, pairs);
        sendTask.execute();
    }

    /**
     * Posts the ordering off the main thread; success means the server answer starts with OK.
     */
    class SendPreferenceTask extends AsyncTask<String, int[], Boolean> {
        String url;
        List<NameValuePair> pairs;
        String answer;

        SendPreferenceTask(String url, List<NameValuePair> pairs) {
            this.url = url;
            this.pairs = pairs;
            // Set as soon as a send is created, so the reload broadcast in onDestroy happens even
            // if the request later fails.
            itemsOrderChanged=true;
        }


        @Override
        protected Boolean doInBackground(String... strings) {
            NetRequests netRequests = new NetRequests();
            answer =  netRequests.sendUrl(InoReaderApp.dataManager.userKey, url, pairs);
            // A null answer counts as failure here rather than throwing.
            return answer!=null&&answer.startsWith("OK");
        }


        @Override
        protected void onPostExecute(final Boolean success) {
            try {
                Log.i("INOREADER", "SendPreferenceTask onPostExecute: "+success);
                // A null answer makes trim throw; the catch below only logs it, leaving the flag
                // as the constructor set it.
                answer=answer.trim();

                Log.i("INOREADER", "SendPreferenceTask answer: "+answer);
                // The trimmed answer is checked again, so leading whitespace before OK is accepted
                // here even when doInBackground reported failure.
                if(answer.startsWith("OK")){
                    itemsOrderChanged=true;

                }

            } catch (Exception e) {
                Log.e("INOREADER", "SendPreferenceTask onPostExecute exception: " + e.toString());
            }
        }
    }
}
