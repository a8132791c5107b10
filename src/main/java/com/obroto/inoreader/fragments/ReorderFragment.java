/*
 * Lets the user reorder subscriptions and folders by dragging them in a single-column board, and
 * saves each new order to the server. When folder_id is set, it lists that folder's contents using
 * the folder's preference string; otherwise it lists the root using the data manager's
 * root_preference. Each string is a run of 8-character sort ids matched against the downloaded
 * items. A drag that ends at a new position calls sendNewPreference, which joins the sort ids of
 * mItemArray and posts them from a background task. itemsOrderChanged is set once a send starts,
 * and it makes onDestroy broadcast a reload request.
 */
package com.obroto.inoreader.fragments;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.adapters.ReorderAdapter;
import com.obroto.inoreader.dragdroplist.BoardView;
import com.obroto.inoreader.dragdroplist.DragItem;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class ReorderFragment
extends Fragment
{
    /**
     * Id of the folder whose contents are reordered; empty means the root list, which also
     * switches the up indicator to a close icon.
     */
    public String folder_id = "";

    public String shown_folder_id = "";     // if we are reordering results which are showed in subscriptions, need to find and pass here id of folder folder_id which was shown to set the list to that position

    /**
     * Set by addColumnList when folder_id matches a downloaded item; while null, sendNewPreference
     * targets the root stream instead.
     */
    public InoTagSubscription folderItem = null;

    /**
     * Read in onDestroy to decide whether the other lists must be told to reload.
     */
    private boolean itemsOrderChanged = false;

    private  BoardView mBoardView;
    /**
     * Incremented once per addColumnList call.
     */
    private int mColumns;

    /**
     * Rows of the single column, in preference order: a running index from 0 paired with the item.
     * The adapter gets this list, and sendNewPreference reads it.
     */
    private  ArrayList<Pair<Long, InoTagSubscription>> mItemArray = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_reorder, container, false);

        mBoardView = (BoardView) view.findViewById(R.id.board_view_root);
        mBoardView.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        mBoardView.setSnapToColumnsWhenScrolling(true);
        mBoardView.setSnapToColumnWhenDragging(true);
        mBoardView.setSnapDragItemToTouch(true);
        // Custom view drawn under the finger while a row is lifted; see MyDragItem.
        mBoardView.setCustomDragItem(new MyDragItem(getActivity(), R.layout.reorder_item));
        mBoardView.setBoardListener(new BoardView.BoardListener()
        {
            @Override
            public void onItemDragStarted(int column, int row)
            {

            }

            @Override
            public void onItemDragEnded(int fromColumn, int fromRow, int toColumn, int toRow)
            {
                // Dropping an item where it started sends nothing; e.g. row 2 to row 2 in column 0
                // is ignored, while row 2 to row 0 triggers a save.
                if (fromColumn != toColumn || fromRow != toRow)
                {
                    // order changed
                    sendNewPreference();
                }
            }

            @Override
            public void onItemChangedColumn(int oldColumn, int newColumn)
            {

            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Fills the board once the host activity exists; folder_id and shown_folder_id must
        // already be set by this point to take effect.
        addColumnList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_fragment_reorder, menu);

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));
        actionBar.setDisplayHomeAsUpEnabled(true);

        try {
            // Close icon for the root list, back arrow inside a folder; the tint is applied to a
            // mutated copy of the drawable.
            Drawable upArrow = getResources().getDrawable(folder_id.isEmpty() ? R.drawable.ic_close_black_24dp : R.drawable.ud_back_arrow_black);
            upArrow.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            actionBar.setHomeAsUpIndicator(upArrow);
        } catch(Exception e)
        {}
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    private void addColumnList()
    {
        // index numbers rows from 0 in the order they are added; scroll_pos stays -1 unless the
        // shown folder is found in root mode.
        long index = 0;
        int scroll_pos = -1;

        // Folder mode first resolves folder_id to its downloaded item; if none matches, no rows
        // are added.
        if(folder_id != null && !folder_id.isEmpty())
        {
            for(int i=0; i<InoReaderApp.dataManager.mDownloadedItems.size(); i++)
            {
                InoTagSubscription item = InoReaderApp.dataManager.mDownloadedItems.get(i);
                if(item.id.equals(folder_id))
                {
                    folderItem = item;
                    break;
                }
            }

            if(folderItem != null)
            {
                // The preference is consumed 8 characters at a time; e.g. a 24-character string
                // yields sort ids at offsets 0, 8 and 16, in that order.
                for(int i=0; i< folderItem.preference.length();)
                {
                    String sort_id = folderItem.preference.substring(i,i+8);
                    // try to find this sort id in array

                    for(int j=0; j< InoReaderApp.dataManager.mDownloadedItems.size(); j++)
                    {
                        // An item is listed when its sortid matches and it is either a feed or a
                        // label of type folder. The inner loop does not stop at the first match,
                        // so every match is added.
                        if(sort_id.equals(InoReaderApp.dataManager.mDownloadedItems.get(j).sortid) &&
                                (InoReaderApp.dataManager.mDownloadedItems.get(j).id.startsWith("feed/") ||
                                        (InoReaderApp.dataManager.mDownloadedItems.get(j).id.contains("/label") &&
                                        InoReaderApp.dataManager.mDownloadedItems.get(j).type.equals("folder"))))
                        {
                            // found it
                            mItemArray.add(new Pair<>(index++, InoReaderApp.dataManager.mDownloadedItems.get(j)));
                        }
                    }
                    i += 8;
                }
            }
        }
        else
        {
            for (int i = 0; i< InoReaderApp.dataManager.root_preference.length(); )
            {
                String sort_id = InoReaderApp.dataManager.root_preference.substring(i,i+8);
                // try to find this sort id in array

                for(int j=0; j< InoReaderApp.dataManager.mDownloadedItems.size(); j++)
                {
                    if(sort_id.equals(InoReaderApp.dataManager.mDownloadedItems.get(j).sortid) &&
                            (InoReaderApp.dataManager.mDownloadedItems.get(j).id.startsWith("feed/") ||
                             (InoReaderApp.dataManager.mDownloadedItems.get(j).id.contains("/label") &&
                              InoReaderApp.dataManager.mDownloadedItems.get(j).type.equals("folder"))))
                    {
                        // found it
                        mItemArray.add(new Pair<>(index++, InoReaderApp.dataManager.mDownloadedItems.get(j)));

                        // Records the row of the folder that was on screen. index has already been
                        // incremented, hence index-1; e.g. as the third row added, index is 3 and
                        // scroll_pos becomes 2.
                        if(!shown_folder_id.isEmpty() && shown_folder_id.equals(InoReaderApp.dataManager.mDownloadedItems.get(j).id))
                            scroll_pos = (int)(index-1);
                    }
                }
                i += 8;
            }
        }
        
        // The adapter is built over mItemArray with the same row layout MyDragItem inflates.
        final ReorderAdapter listAdapter = new ReorderAdapter(mItemArray, R.layout.reorder_item, R.id.item_layout, true, getActivity());
        mBoardView.addColumnList(listAdapter, null, false);

        // Scrolls column 0 to the recorded row so the previously shown folder is in view; folder
        // mode never sets scroll_pos, so it never scrolls.
        if(scroll_pos >= 0)
            mBoardView.scrollToItem(0, scroll_pos, false);

        mColumns++;
    }

    // what to draw when it is being dragged
    private class MyDragItem extends DragItem
    {

        /**
         * Inflates layoutId as the drag view through DragItem.
         */
        public MyDragItem(Context context, int layoutId)
        {
            super(context, layoutId);
        }

        /**
         * Copies the text, the subscription image and its on-screen size from the pressed row into
         * the drag view, then recolours the reload icon. The card also gets the row's elevation,
         * so the start animation rises from the row's current height.
         */
        @Override
        public void onBindDragView(View clickedView, View dragView)
        {
            ImageView iv = (ImageView) dragView.findViewById(R.id.image_reload_item);
            iv.setColorFilter(Colors.LOGOUT_COLOR);

            CharSequence text = ((TextView) clickedView.findViewById(R.id.text_reload_item)).getText();
            ((TextView) dragView.findViewById(R.id.text_reload_item)).setText(text);

            Drawable sub_image = ((ImageView) clickedView.findViewById(R.id.image_subscription)).getDrawable();
            ImageView image_subscription = (ImageView) dragView.findViewById(R.id.image_subscription);
            image_subscription.setImageDrawable(sub_image);
            image_subscription.getLayoutParams().width =  clickedView.findViewById(R.id.image_subscription).getWidth();
            image_subscription.getLayoutParams().height =  clickedView.findViewById(R.id.image_subscription).getHeight();

            CardView dragCard = (CardView) dragView.findViewById(R.id.card);
            CardView clickCard = (CardView) clickedView.findViewById(R.id.card);
            // Max elevation is raised to 40, the value onStartDragAnimation animates to.
            dragCard.setMaxCardElevation(40);
            dragCard.setCardElevation(clickCard.getCardElevation());
            // CardView is a FrameLayout, so setForeground can be used below api level 23
            dragCard.setForeground(clickedView.getResources().getDrawable(Colors.reorder_view_drag_foreground[Colors.currentTheme]));
            dragCard.setCardBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        }

        @Override
        public void onMeasureDragView(View clickedView, View dragView)
        {
            CardView dragCard = (CardView) dragView.findViewById(R.id.card);
            CardView clickCard = (CardView) clickedView.findViewById(R.id.card);
            // Padding difference between the two cards, added so the drag card's content area
            // matches the row; e.g. drag paddings 20+20 against row paddings 8+8 give widthDiff
            // 24.
            int widthDiff = dragCard.getPaddingLeft() - clickCard.getPaddingLeft() + dragCard.getPaddingRight() - clickCard.getPaddingRight();
            int heightDiff = dragCard.getPaddingTop() - clickCard.getPaddingTop() + dragCard.getPaddingBottom() - clickCard.getPaddingBottom();
            int width = clickedView.getMeasuredWidth() + widthDiff;
            int height = clickedView.getMeasuredHeight() + heightDiff;
            dragView.setLayoutParams(new FrameLayout.LayoutParams(width, height));

            // EXACTLY specs make the drag view take precisely the computed width and height.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
            dragView.measure(widthSpec, heightSpec);
        }

        @Override
        public void onStartDragAnimation(View dragView)
        {
            CardView dragCard = (CardView) dragView.findViewById(R.id.card);
            // Animates the CardElevation property from its current value to 40 over 250 ms,
            // slowing toward the end.
            ObjectAnimator anim = ObjectAnimator.ofFloat(dragCard, "CardElevation", dragCard.getCardElevation(), 40);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(250);
            anim.start();
        }

        @Override
        public void onEndDragAnimation(View dragView)
        {
            CardView dragCard = (CardView) dragView.findViewById(R.id.card);
            // Settles back to 6 when the item is dropped.
            ObjectAnimator anim = ObjectAnimator.ofFloat(dragCard, "CardElevation", dragCard.getCardElevation(), 6);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(250);
            anim.start();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Only when a send was started; LocalBroadcastManager delivers the intent only to
        // receivers inside this app.
        if(itemsOrderChanged)
        {
            // post broadcast to reload lists
            Intent intent = new Intent("com.obroto.inoreader.RELOAD_ITEMS");
            LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(intent);
        }
    }

    void sendNewPreference()
    {
        // When offline, shows a red toast for 3000 ms and sends nothing, so itemsOrderChanged
        // stays unchanged.
        if(!InoReaderApp.isOnline())
        {
            InoToast.show(getActivity(), getActivity().getResources().getString(R.string.articles_available_online_mode), Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
            return;
        }

        // create postData with new preferences
        String postData = "";
        // The value is the sort ids joined with no separator in list order; e.g. "AAAAAAAA" then
        // "BBBBBBBB" gives "AAAAAAAABBBBBBBB".
        for(Pair<Long, InoTagSubscription> sub : mItemArray)
        {
            postData += sub.second.sortid;
        }

        String url = InoReaderApp.server_address+"preference/stream/set";

        List<NameValuePair> postParameters = new ArrayList<>();
        // Root stream when no folder item was resolved, otherwise that folder's id.
        if(folderItem == null)
            postParameters.add(new NameValuePair("s", "user/-/state/com.google/root"));
        else
            postParameters.add(new NameValuePair("s", folderItem.id));
        postParameters.add(new NameValuePair("k", "subscription-ordering"));
        postParameters.add(new NameValuePair("v", postData));

        postParameters.add(new NameValuePair("AppId", "YOUR_APP_ID"));
        postParameters.add(new NameValuePair("AppKey", "YOUR_APP_KEY"));

        // Runs the request off the main thread; constructing the task already sets
        // itemsOrderChanged.
        SendPreferenceTask spTask = new SendPreferenceTask(url, postParameters);
        spTask.execute();
    }

    /**
     * Posts the pairs to url with the user's key in doInBackground, then handles the reply on the
     * main thread.
     */
    class SendPreferenceTask
    extends AsyncTask<String, int[], Boolean>
    {
        String url;
        List<NameValuePair> pairs;
        String answer;

        SendPreferenceTask(String url, List<NameValuePair> pairs)
        {
            this.url = url;
            this.pairs = pairs;

            // Set as soon as the task is created, before the outcome is known, so onDestroy
            // broadcasts a reload whether or not the request succeeds.
            itemsOrderChanged = true;
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            NetRequests netReq = new NetRequests();

            answer = netReq.sendUrl(InoReaderApp.dataManager.userKey, url, pairs);
            // Success means the reply begins with "OK"; a null reply counts as failure.
            if(answer != null && answer.startsWith("OK"))
                return true;
            else
                return false;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            try {
                Log.i("INOREADER", "SendPreferenceTask onPostExecute: "+ success);

                // When authorization has expired, the host activity is closed and the reply is not
                // examined.
                if(InoReaderApp.expiredAuth)
                {
                    getActivity().finish();
                    return;
                }

                answer = answer.trim();
                Log.i("INOREADER", "SendPreferenceTask answer: "+answer);

                if(answer.startsWith("OK"))
                {
                    itemsOrderChanged = true;
                }
            } catch(Exception e)
            {
                // Any exception while handling the reply is logged and otherwise ignored.
                Log.e("INOREADER", "SendPreferenceTask onPostExecute exception: "+e.toString());
            }
        }
    }
}
