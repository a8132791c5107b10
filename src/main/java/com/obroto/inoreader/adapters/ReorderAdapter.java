/*
 * Backs a drag-and-drop list of feeds and folders, where each item is a pair of a stable Long id
 * and the subscription or folder it shows. Binding sizes and fills the row icon by kind: ids
 * starting with "feed/" get a 24dp icon from the app's image loader, and all others get a tinted
 * 40dp folder icon. The small image on each row opens a Yes/No dialog when online, sends an
 * unsubscribe or delete-folder request to the server, then removes the item locally and rebinds
 * the list. Tapping a row whose type is "folder" swaps the reorder frame to a new ReorderFragment
 * for that folder.
 */
package com.obroto.inoreader.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.dragdroplist.DragItemAdapter;
import com.obroto.inoreader.fragments.ReorderFragment;
import com.obroto.inoreader.httpreq.MessageToServer;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class ReorderAdapter extends DragItemAdapter<Pair<Long, InoTagSubscription>, ReorderAdapter.ViewHolder> {
    private int mLayoutId;
    private int mGrabHandleId;
    private FragmentActivity mActivity;
    /**
     * Screen density, used to turn dp sizes into pixels; at density 2.0 the 24dp feed icon becomes
     * 48px and the 40dp folder icon 80px.
     */
    float scale = 1;

    public ReorderAdapter(ArrayList<Pair<Long, InoTagSubscription>> list, int layoutId, int grabHandleId, boolean dragOnLongPress, FragmentActivity activity) {
        super(dragOnLongPress);
        mActivity = activity;
        scale = activity.getResources().getDisplayMetrics().density;
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        // getItemId returns each pair's first value, so with stable ids every item in the list
        // needs a distinct Long.
        setHasStableIds(true);
        setItemList(list);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        // The holder keeps the bound position so onItemClicked can find its item; it is
        // refreshed on the next bind, which follows each drag and removal.
        holder.position = position;

        String text = mItemList.get(position).second.title;
        holder.mText.setText(text);
        // The title doubles as the row view's tag.
        holder.itemView.setTag(text);
        if (mItemList.get(position).second.id.startsWith("feed/")) {
            // The layout params are changed in place rather than replaced, and take effect at the
            // next layout pass.
            holder.mImageSubscription.getLayoutParams().width = (int) (24 * scale);
            holder.mImageSubscription.getLayoutParams().height = (int) (24 * scale);
            // A recycled holder may still carry the folder tint from an earlier bind, so the
            // filter is cleared before the feed icon loads.
            holder.mImageSubscription.setColorFilter(null);
            InoReaderApp.dataManager.imageLoader.DisplayImage(mItemList.get(position).second, holder.mImageSubscription);
        } else {
            holder.mImageSubscription.getLayoutParams().width = (int) (40 * scale);
            holder.mImageSubscription.getLayoutParams().height = (int) (40 * scale);
            holder.mImageSubscription.setImageResource(R.drawable.ic_action_folder_closed);
            holder.mImageSubscription.setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]);
        }

        // A new listener is set on every bind and keeps the position of this bind.
        holder.mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INOREADER", "Image clicked: " + position);
                // Offline, the tap only shows a toast and nothing is sent.
                if (InoReaderApp.isOnline()) {
                    if (mItemList.get(position).second.id.startsWith("feed/")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, Colors.dialog_theme[Colors.currentTheme]);
                        builder.setTitle(mItemList.get(position).second.title);
                        builder.setMessage(mActivity.getResources().getString(R.string.folder_unsubscribe_question));
                        builder.setPositiveButton(mActivity.getResources().getString(R.string.button_Yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                                    nameValuePairs.add(new NameValuePair("ac", "unsubscribe"));
                                    // The unsubscribe request names the feed by its url, not its
                                    // id.
                                    nameValuePairs.add(new NameValuePair("s", mItemList.get(position).second.url));
                                    MessageToServer.SendEditSubscriptionToServer(nameValuePairs, "");
                                    // The item is removed right after the request call, and
                                    // notifyDataSetChanged rebinds every row so each holder's
                                    // position matches the shortened list.
                                    mItemList.remove(position);
                                    notifyDataSetChanged();
                                } catch (Exception e) {
                                }
                            }
                        });
                        builder.setNegativeButton(mActivity.getResources().getString(R.string.button_No), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        });
                        builder.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, Colors.dialog_theme[Colors.currentTheme]);
                        builder.setTitle(mActivity.getResources().getString(R.string.main_delete));
                        // The message is the string resource followed by the quoted title and the
                        // item's type, ending in " ?".
                        builder.setMessage(mActivity.getResources().getString(R.string.main_delete_folder_question) + " \"" + mItemList.get(position).second.title + "\" "  + mItemList.get(position).second.type + " ?");

                        builder.setPositiveButton(mActivity.getResources().getString(R.string.button_Yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                                // The folder is addressed by its title appended to
                                // "user/-/label/", so the title acts as the label name.
                                nameValuePairs.add(new NameValuePair("s","user/-/label/" + mItemList.get(position).second.title));

                                MessageToServer.SendDeleteFolderToServer(nameValuePairs, "");

                                mItemList.remove(position);
                                notifyDataSetChanged();

                            }
                        });
                        builder.setNegativeButton(mActivity.getResources().getString(R.string.button_No), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        });
                        builder.show();
                    }
                } else {
                    String message = mActivity.getResources().getString(R.string.articles_available_online_mode);
                    InoToast.show(mActivity, message, Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                }
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // The id is the pair's first value, not the adapter position, so it stays with the item
        // while it is dragged.
        return mItemList.get(position).first;
    }

    public class ViewHolder extends DragItemAdapter.ViewHolder {
        public TextView mText;
        public ImageView mImage;
        public ImageView mImageSubscription;
        public CardView mCard;
        /**
         * Written in onBindViewHolder and read in onItemClicked to find this row's item.
         */
        public int position;

        public ViewHolder(final View itemView) {
            // The grab handle id from the adapter's constructor goes to the base holder together
            // with the row view.
            super(itemView, mGrabHandleId);
            mCard = (CardView) itemView.findViewById(R.id.card);
            // The card's foreground and background follow the current theme, chosen when the
            // holder is created.
            mCard.setForeground(mCard.getResources().getDrawable(Colors.reorder_view_selector[Colors.currentTheme]));
            mCard.setCardBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
            mImage = (ImageView) itemView.findViewById(R.id.image_reload_item);
            mImage.setColorFilter(Colors.LOGOUT_COLOR);
            mImage.setClickable(true);
            mImageSubscription = (ImageView) itemView.findViewById(R.id.image_subscription);
            mText = (TextView) itemView.findViewById(R.id.text_reload_item);
            mText.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        }

        @Override
        public void onItemClicked(View view) {

            Log.i("INOREADER", "Item clicked: " + position);

            // Only items of type "folder" respond to a tap; feed rows do nothing.
            if (mItemList.get(position).second.type.equals("folder")) {
                // folder with subitems
                ReorderFragment fragment = new ReorderFragment();
                fragment.folder_id = mItemList.get(position).second.id;
                FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                transaction.replace(R.id.reorder_frame, fragment).commit();
            }
        }

        @Override
        public boolean onItemLongClicked(View view) {
            // Returns true for every long press and does nothing else.
            return true;
        }
    }
}
